/*
 * Declares the visibility, reset and size calls that implementing views share.
 */
package com.almero.app.mms.ui;

public interface ViewInterface {
    void setVisibility(boolean visible);
    void reset();
    int getWidth();
    int getHeight();
}
