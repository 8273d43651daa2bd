package com.almero.app.mms.model;

import com.almero.app.mms.layout.LayoutParameters;
import com.almero.app.mms.layout.WXGALayoutParameters;

import java.util.ArrayList;

/**
 * The slide layout of a slideshow: the root layout's size and the image and text regions. The
 * default puts the image on top and the text below it, sized by the portrait layout parameters.
 */
public class LayoutModel extends Model {
    public static final String IMAGE_REGION_ID = "Image";
    public static final String TEXT_REGION_ID = "Text";

    /** Screen layout type of the portrait WXGA parameters. */
    private static final int DEFAULT_LAYOUT_TYPE = 31;

    private int mLayoutWidth;
    private int mLayoutHeight;
    private RegionModel mImageRegion;
    private RegionModel mTextRegion;

    /**
     * The default layout: image region over the text region.
     */
    public LayoutModel() {
        LayoutParameters params = new WXGALayoutParameters(DEFAULT_LAYOUT_TYPE);
        mLayoutWidth = params.getWidth();
        mLayoutHeight = params.getHeight();
        mImageRegion = createDefaultImageRegion(params);
        mTextRegion = createDefaultTextRegion(params);
    }

    /**
     * A layout read from a SMIL head. The image and text regions are found by their ids (in any
     * case); a missing one gets its default place, and a missing root size the default size.
     */
    public LayoutModel(int layoutWidth, int layoutHeight, ArrayList<RegionModel> regions) {
        LayoutParameters params = new WXGALayoutParameters(DEFAULT_LAYOUT_TYPE);
        mLayoutWidth = (layoutWidth > 0) ? layoutWidth : params.getWidth();
        mLayoutHeight = (layoutHeight > 0) ? layoutHeight : params.getHeight();
        if (regions != null) {
            for (RegionModel region : regions) {
                String id = region.getRegionId();
                if (IMAGE_REGION_ID.equalsIgnoreCase(id)) {
                    mImageRegion = region;
                } else if (TEXT_REGION_ID.equalsIgnoreCase(id)) {
                    mTextRegion = region;
                }
            }
        }
        if (mImageRegion == null) {
            mImageRegion = createDefaultImageRegion(params);
        }
        if (mTextRegion == null) {
            mTextRegion = createDefaultTextRegion(params);
        }
    }

    private static RegionModel createDefaultImageRegion(LayoutParameters params) {
        return new RegionModel(IMAGE_REGION_ID, "meet", 0, 0, params.getWidth(),
                params.getImageHeight());
    }

    private static RegionModel createDefaultTextRegion(LayoutParameters params) {
        return new RegionModel(TEXT_REGION_ID, "scroll", 0, params.getImageHeight(),
                params.getWidth(), params.getTextHeight());
    }

    public int getLayoutWidth() {
        return mLayoutWidth;
    }

    public int getLayoutHeight() {
        return mLayoutHeight;
    }

    public RegionModel getImageRegion() {
        return mImageRegion;
    }

    public RegionModel getTextRegion() {
        return mTextRegion;
    }
}
