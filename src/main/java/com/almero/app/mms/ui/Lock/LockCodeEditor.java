/*
 * EditText for typing a lock code that reports events to an optional EditNotifier set through
 * setNotifier. When the back key is released before the input method handles it, the editor asks
 * the notifier to show the title bar again.
 */
package com.almero.app.mms.ui.Lock;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class LockCodeEditor extends EditText
{
    private Context mContext = null;
    /**
     * May be null; each notify helper checks for null first, so no callback runs until setNotifier
     * is called.
     */
    private EditNotifier mNotifier;

    public LockCodeEditor(Context context) {
        super(context);
        mContext = context;
    }
    public LockCodeEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public LockCodeEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setNotifier(EditNotifier notifier) {
        mNotifier = notifier;
    }
    
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean ret;
        // Super runs first so the usual pre-IME handling, such as closing the keyboard, still
        // happens. Its return value is passed back unchanged, so the notification does not change
        // whether the event is consumed.
        ret = super.dispatchKeyEventPreIme(event);
        
        if( (event.getAction() == KeyEvent.ACTION_UP) )
        {
            // 뒤로 가기 키를 놓으면 타이틀바를 다시 보여줌
            if( (event.getKeyCode() == KeyEvent.KEYCODE_BACK) ) 
            {
                if(event.getAction() == KeyEvent.ACTION_UP)
                {
                	notifyTitleBarLayoutVisibility(true);
                }
            }
        }
        
        return ret;
    }

    private void notifyTitleBarLayoutVisibility(boolean bShow) {
        if (mNotifier != null) {
            mNotifier.notifyTitleBarLayoutVisibility(bShow);
        }
    }
    private void notifyTextChanged() {
        if (mNotifier != null) {
            mNotifier.notifyTextChanged();
        }
    }
    @Override
	public void addTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
	}   
  
    /**
     * Implemented by the screen that hosts the editor to react to title bar visibility and text
     * changes.
     */
    public interface EditNotifier {
        public void notifyTitleBarLayoutVisibility(boolean bShow);
        public void notifyTextChanged();
    }
}
