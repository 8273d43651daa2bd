package com.almero.app.mms.model;

/**
 * One SMIL region of the slide layout: where a slide's image/video or text is shown, in pixels of
 * the root layout.
 */
public class RegionModel extends Model {
    private final String mRegionId;
    private String mFit;
    private int mLeft;
    private int mTop;
    private int mWidth;
    private int mHeight;

    public RegionModel(String regionId, String fit, int left, int top, int width, int height) {
        mRegionId = regionId;
        mFit = fit;
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
    }

    public String getRegionId() {
        return mRegionId;
    }

    public String getFit() {
        return mFit;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
