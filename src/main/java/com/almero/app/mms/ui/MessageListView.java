/*
 * A ListView that can jump to its last row and forwards window focus changes to one registered
 * callback.
 */
package com.almero.app.mms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public final class MessageListView extends ListView {
    private WindowFocusCallBack mWindowFocusCallback = null;
    public interface WindowFocusCallBack {
        public void onWindowFocusChanged(boolean hasFocus);
    }
    
    public MessageListView(Context context) {
        super(context);
    }

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * smoothScrollBy(0, 0) stops any scroll in progress. Always-scroll transcript mode plus
     * invalidateViews then makes the list redraw pinned to the bottom, and the mode stays set
     * afterwards.
     */
    public void scrollToBottom() {
        smoothScrollBy(0, 0);
        setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
        invalidateViews();
    }
    
    /**
     * Passes window focus changes to the given callback.
     */
    public void setWindowFocusCallback(WindowFocusCallBack cb) {
        mWindowFocusCallback = cb;
    }
        
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The callback runs after the ListView has handled the change itself.
        super.onWindowFocusChanged(hasWindowFocus);        
        if(mWindowFocusCallback != null) {
            mWindowFocusCallback.onWindowFocusChanged(hasWindowFocus);
        }     
    }
}
