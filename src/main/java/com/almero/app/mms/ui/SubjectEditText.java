/*
 * Subject field for the message editor. An input filter caps the text at MAX_SUBJECT_SIZE bytes
 * through StringUtils, and a text watcher reports a byte-style length to the EditNotifier after
 * each change. Touch and back-key handling tell the notifier when the soft keyboard is opened or
 * closed, and a long click suppresses the open report. Every notice is skipped until setNotifier
 * supplies a notifier.
 */
package com.almero.app.mms.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.almero.app.mms.ui.mmsedit.EditNotifier;
import com.almero.app.mms.util.StringUtils;

public class SubjectEditText extends EditText {
	
	/**
	 * Set by the long click listener and cleared on touch up or cancel; it stops a long press from
	 * being reported as opening the keyboard.
	 */
	private boolean mIsLongClick = false;
	private static final int MAX_SUBJECT_SIZE = 40;
		
	private EditNotifier mNotifier = null;
	/**
	 * Time of the last max-text notice, used to allow at most one notice per two seconds.
	 */
	private long mMaxTextEventTime;
	
	public SubjectEditText(Context context) {
        super(context);
        init(context);
    }

    public SubjectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SubjectEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    @Override
    public boolean dispatchKeyEventPreIme (KeyEvent event) {
    	// The parent handles the event first; a back key release then reports the keyboard as
    	// closed without changing the return value.
    	boolean ret = super.dispatchKeyEventPreIme(event);

    	if (event.getAction() == KeyEvent.ACTION_UP &&
    		event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		notifyStatusIME(false);	
    	}

    	return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean result;
    	result = super.onTouchEvent(event);
    	
    	// On release after a plain tap the keyboard is reported open; after a long press nothing
    	// is reported and the flag is reset for the next touch.
    	if (event.getAction() == MotionEvent.ACTION_UP) {
    		cancelLongPress();
    		if (!mIsLongClick) {
    			notifyStatusIME(true);
    		}
    		mIsLongClick = false;
    	}
    	else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
    		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		}
    		mIsLongClick = false;
    	}
    	
    	return result;
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig){
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
    		newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
    		// When rotating with selected text, a synthetic back key down is fed to onKeyDown
    		// before the parent handles the change.
    		if (length() > 0 && hasSelection()) {
    			KeyEvent backKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    			onKeyDown(KeyEvent.KEYCODE_BACK, backKey);
    		}
    	}
    	super.onConfigurationChanged(newConfig);
    }

    public void setNotifier (EditNotifier notifier) {
        mNotifier = notifier;
    }
    
    private void notifyTextChanged(int textlen) {
        if (mNotifier != null) {
            mNotifier.notifyTextLenChanged(textlen);
        }
    }
    
    private void notifyMediaChanged(int mediasize) {
        if (mNotifier != null) {
            mNotifier.notifyMediaSizeChanged(mediasize);
        }
    }
    
    private void notifyMaxText() {
        if (mNotifier != null && isFisrtMaxTextEvent()) {
        	mNotifier.notifyMaxTextInput();
        }
    }
    
    private void notifyStatusIME(boolean active) {
    	if (mNotifier != null) {
    		mNotifier.notifyStatusIME(active);
    	}
    }
    
    /**
     * Starts at zero, so the first call returns true; with later calls at 1500 ms and 2100 ms
     * after it, the first is refused and the second passes because 2100 - 0 is at least 2000.
     */
    private boolean isFisrtMaxTextEvent() {
    	boolean firstMaxTextEvent = false;
    	long currentTime = System.currentTimeMillis();

    	if (currentTime - mMaxTextEventTime >= 2*1000L) {
    		firstMaxTextEvent = true;
    		mMaxTextEventTime = currentTime;
    	}
    	return firstMaxTextEvent;
    }

    private void init(Context context) {
    	// Keeps the keyboard out of full-screen and extract mode and shows Next as its action key.
    	setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
    			| EditorInfo.IME_ACTION_NEXT);
    	setFilters(new InputFilter[] { mInputFilter });
    	addTextChangedListener(mSubjectEditorWatcher);   
    	
    	mIsLongClick = false;
    	setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mIsLongClick = true;
				return false;
			}
		});

    }

    private final TextWatcher mSubjectEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        public void afterTextChanged(Editable s) {
        	if (mNotifier != null) {
        		// A subject of only spaces is reported as length 0 rather than its real length.
        		if(s.toString().trim().length() == 0){
        			mNotifier.notifyTextLenChanged(0);
        		}else{
        			// NewMessage Length Calculation
	    			mNotifier.notifyTextLenChanged(getLength(s.toString()));
        		}
        	}
        }
    };
    
	InputFilter mInputFilter = new InputFilter() {

		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			String exceedString = null;
			// Empty source, as on a deletion, returns null so the edit goes through as typed.
			if (TextUtils.isEmpty(source)) {
				return null;
			}

			/* limit the subject to 40 bytes */
			exceedString = StringUtils.getInpuFilterStringByte(source, start, end, 
						dest, dstart, dend, MAX_SUBJECT_SIZE, false);		
			// Whatever StringUtils returns replaces the typed text; null keeps it unchanged, per
			// the InputFilter contract.
			return exceedString;
		}
	};    
	
    /**
     * Counts each char above 128 as 2 and the rest as 1, so "ab" plus two Hangul letters gives 6;
     * char 128 itself counts as 1.
     */
    private int getLength(String str) {
        int bytes = 0;
        for (int i = 0; i < str.length(); i++) {
            bytes += getLength(str.charAt(i));
        }
        return bytes;
    }

    private int getLength(char c) {
        return (c > 128? 2 : 1);
    }
}
