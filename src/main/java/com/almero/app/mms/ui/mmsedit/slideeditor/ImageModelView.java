/*
 * Subclass of ContentModelView with only constructors; ContainerModelView uses its type to find,
 * limit to one and remove the slide's image.
 */
package com.almero.app.mms.ui.mmsedit.slideeditor;

import android.content.Context;
import android.util.AttributeSet;

public class ImageModelView extends ContentModelView {
    public ImageModelView(Context context) {
        super(context);
    }

    public ImageModelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageModelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
