/*
 * Subclass of ContentModelView with only constructors; ContainerModelView uses its type to find,
 * count and remove audio, which addMedia appends last.
 */
package com.almero.app.mms.ui.mmsedit.slideeditor;

import android.content.Context;
import android.util.AttributeSet;

public class AudioModelView extends ContentModelView {
    
    public AudioModelView(Context context) {
        super(context);
    }

    public AudioModelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioModelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
