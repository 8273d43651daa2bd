package com.almero.app.mms.layout;

/**
 * WXGALayoutParameters specifies layout parameters for WXGALayout.
 * WXGALayoutParameters is one of LayoutParameters, 
 * and has responsibility for layout parameters depending on screen layout type.
 * 
 */
public class WXGALayoutParameters implements LayoutParameters {
    private static final String TAG = "WXGALayoutParameters";
    private static final boolean DEBUG     = false;
    private static final boolean LOCAL_LOGV = false;
    // landscape screen layout width x height 
    private static final int LAYOUT_WIDTH_LANDSCAPE  = 1280;
    private static final int LAYOUT_HEIGHT_LANDSCAPE  = 720;
    // portrait screen layout width x height 
    private static final int LAYOUT_WIDTH_PORTRAIT  = 720;
    private static final int LAYOUT_HEIGHT_PORTRAIT  = 1280;

    private static final int IMAGE_HEIGHT_LANDSCAPE  = 720 * 3 / 4;
    private static final int TEXT_HEIGHT_LANDSCAPE  = 720 / 4;
    private static final int IMAGE_HEIGHT_PORTRAIT  = 1280 * 5 / 8;
    private static final int TEXT_HEIGHT_PORTRAIT  = 1280 * 3 / 8;
    
    private int mType = -1;
    
    public WXGALayoutParameters(int layoutType) {
        // 30: WXGA landscape, 31: WXGA portrait
        if (layoutType != 30 && layoutType != 31) {
            throw new IllegalArgumentException("Bad layout type detected: " + layoutType);
        }
        mType = layoutType;
    }

    /**
     * get width of screen layout type.
     */
    @Override
    public int getWidth() {
        return (mType == 30) ? LAYOUT_WIDTH_LANDSCAPE : LAYOUT_WIDTH_PORTRAIT;
    }
    
    /**
     * get height of screen layout type.
     */
    @Override
    public int getHeight() {
        return (mType == 30) ? LAYOUT_HEIGHT_LANDSCAPE : LAYOUT_HEIGHT_PORTRAIT;
    }

    /**
     * get image height of slide of screen layout type.
     */
    @Override
    public int getImageHeight() {
        return (mType == 30) ? IMAGE_HEIGHT_LANDSCAPE : IMAGE_HEIGHT_PORTRAIT ;
    }
    
    /**
     * get text height of slide of pic+txt in screen layout type.
     */
    @Override
    public int getTextHeight() {
        return (mType == 30) ? TEXT_HEIGHT_LANDSCAPE : TEXT_HEIGHT_PORTRAIT ;
    }
    
    /**
     * get screen layout type.
     */
    @Override
    public int getType() {
        return mType;
    }
    
    /**
     * get screen layout type string value.
     */
    @Override
    public String getTypeDescription() {
        return (mType == 30) ? "WXGA-L" : "WXGA-P" ;
    }
}
