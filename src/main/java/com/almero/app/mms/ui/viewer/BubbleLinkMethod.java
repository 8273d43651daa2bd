/*
 * A link movement method that, after the standard link handling, reads the text selection on
 * finger down to tell whether a link was hit. LinkMovementMethod selects a touched link's range on
 * down and clears the selection otherwise. With no selection, the parent view takes its pressed
 * state from its children and the down is reported unhandled. With a selection, the parent stops
 * mirroring child states and the selection is cleared again.
 */
package com.almero.app.mms.ui.viewer;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almero.app.mms.config.FeatureConfig;

public class BubbleLinkMethod extends LinkMovementMethod{
	private static String TAG = "BubbleLinkMethod";
    private static final boolean DEBUG = FeatureConfig.isLoggable() ;
    private static BubbleLinkMethod sInstance;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        ViewGroup p = (ViewGroup) widget.getParent();
        // Super must run before the selection is read, because it is what sets or clears that
        // selection.
        boolean ret = super.onTouchEvent(widget, buffer, event);
        int start = Selection.getSelectionStart(buffer);
        int end = Selection.getSelectionEnd(buffer);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN :
        	// Both ends at -1 means there is no selection, so no link was under the finger.
        	if (start == -1 && end == -1) {
        		if (p != null) {
        			p.setAddStatesFromChildren(true);
        		}
        		// Returns false even when super reported the event as handled.
        		return false;
        	} else { // Selection
        		if (p != null) {
                    p.setAddStatesFromChildren(false);
                }
        		// Clears the link range that super just selected, so the selection does not stay
        		// set after the down.
        		Selection.removeSelection(buffer);
        	}
        	break;
        } 
        return ret;
    }
    
    /**
     * Creates one shared instance on first call; later calls return that same object.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new BubbleLinkMethod();
        }
        return sInstance;
    }
    
}
