package com.almero.app.mms.layout;

/**
 * The layout parameters of one screen layout type (e.g. WXGALayoutParameters): the screen's size,
 * the heights given to a slide's image and text regions, and the type with its short name.
 */
public interface LayoutParameters {
    int getWidth();
    int getHeight();
    int getImageHeight();
    int getTextHeight();
    int getType();
    String getTypeDescription();
}
