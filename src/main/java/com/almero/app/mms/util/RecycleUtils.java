package com.almero.app.mms.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Lets a finished screen's pictures go: drops the backgrounds and images of a view tree and empties
 * its groups, so their bitmaps can be collected without waiting for the views.
 */
public class RecycleUtils {

    private RecycleUtils() {
    }

    /**
     * Clears root and everything below it; null is ignored. An AdapterView keeps its children,
     * which its adapter owns.
     */
    public static void recursiveRecycle(View root) {
        if (root == null) {
            return;
        }
        root.setBackground(null);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                recursiveRecycle(group.getChildAt(i));
            }
            if (!(root instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
        if (root instanceof ImageView) {
            ((ImageView) root).setImageDrawable(null);
        }
    }
}
