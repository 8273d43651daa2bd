package com.almero.app.mms.ui.mmsedit.slideeditor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Marker subclass: the container identifies video content, type code 3, by this type alone.
 */
public class VideoModelView extends ContentModelView {
    public VideoModelView(Context context) {
        super(context);
    }

    public VideoModelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoModelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
