/*
 * A LinearLayout that feeds every touch event into an optional ScaleGestureDetector before normal
 * child dispatch, so pinch gestures are seen even when children consume the events. The detector
 * exists only after setSacleGestureListener and is dropped by onDestroy. While it is null, touch
 * handling is plain LinearLayout behaviour.
 */
package com.almero.app.mms.ui.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

public class DetailedMessageLinearLayout extends LinearLayout {

    private ScaleGestureDetector mScaleDetector;
    private Context mContext;

    public DetailedMessageLinearLayout(Context context) {
        super(context);
        mContext = context;
    }

    public DetailedMessageLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    /**
     * Replaces any earlier detector and uses the context stored by the constructor.
     */
    public void setSacleGestureListener(ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener) {
        mScaleDetector = new ScaleGestureDetector(mContext, scaleGestureListener);
    }
    
    public void onDestroy() {
        if (mScaleDetector != null) {
            mScaleDetector = null;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// scale gesture is disabled while mScaleDetector is null
        // the detector already received this event in dispatchTouchEvent; only claim the stream here
        return mScaleDetector != null || super.onTouchEvent(event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before super dispatch, so the detector sees events that a child later consumes.
        if (mScaleDetector != null)
            mScaleDetector.onTouchEvent(ev);
        
        return super.dispatchTouchEvent(ev);
    }
    
}
