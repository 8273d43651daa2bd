/*
 * Lets a list item layout feed its touch events to an optional scale detector and an optional
 * gesture detector. dispatchTouchEvent hands every event to whichever detectors are set and stores
 * their results, then does the normal dispatch to children. onTouchEvent reports those stored
 * results instead of handling the event itself. The detectors must therefore be set through the
 * setters before events arrive.
 */
package com.almero.app.mms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

public class MessageListItemParent extends LinearLayout  {
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector      mGestureDetector;
    private boolean mScaleHandled;
    private boolean mGestureHandled;
    
    private Context mContext;
    
    public MessageListItemParent(Context context) {
        super(context);
        mContext = context;
    }

    public MessageListItemParent(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Only the first listener creates a detector. Later calls are ignored until
     * destroySacleGestureListener clears it.
     */
    public void setSacleGestureListener(ScaleGestureDetector.SimpleOnScaleGestureListener l) {
        if(mScaleDetector == null) {
            mScaleDetector = new ScaleGestureDetector(mContext, l);
        }
    }

    public void setGestureListener(GestureDetector.SimpleOnGestureListener l) {
        if(mGestureDetector == null) {
            mGestureDetector = new GestureDetector(mContext, l);
        }
    }
    
    public void destroySacleGestureListener() {
        if(mScaleDetector != null) {
            mScaleDetector = null;
        }
    }
    
    public void destroyGestureListener() {
        if(mGestureDetector != null) {
            mGestureDetector = null;
        }
    }
    
    /**
     * Drops both detectors, so touch handling returns to plain LinearLayout behavior.
     */
    public void onDestroy() {
        destroySacleGestureListener();
        destroyGestureListener();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(mScaleDetector == null && mGestureDetector == null) {
            return super.onTouchEvent(ev);
        }
        
        // The detectors already saw this event in dispatchTouchEvent, so only their results are
        // returned here. When a scale detector is set, its result wins.
        if(mScaleDetector != null) {
            return mScaleHandled;
        }
        
        if(mGestureDetector != null) {
            return mGestureHandled;
        }
        
        return super.onTouchEvent(ev);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Detectors run before super, so they see each event, including events a child consumes
        // that never reach onTouchEvent.
        if(mScaleDetector != null) {
            mScaleHandled = mScaleDetector.onTouchEvent(ev);
        }
        
        if(mGestureDetector != null) {
            mGestureHandled = mGestureDetector.onTouchEvent(ev);
        }
        
        return super.dispatchTouchEvent(ev);
    }
}
