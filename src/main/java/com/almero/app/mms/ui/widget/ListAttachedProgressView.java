/*
 * Shows either a text label or a progress spinner in the same framed slot. The constructor
 * inflates the layout into this view and starts in text mode. setVisibleOfProgress switches
 * between the two modes while the outer frame stays visible.
 */
package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almero.app.mms.R;

public final class ListAttachedProgressView extends FrameLayout {
    private FrameLayout mPrgoressView;
    private ProgressBar mProgress;
    private TextView mTextView;
    private Context mContext;

    public ListAttachedProgressView(final Context context) {
        this(context, null);
    }

    public ListAttachedProgressView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListAttachedProgressView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_attached_progress_view, this);
        mPrgoressView = (FrameLayout)findViewById(R.id.progress_view);
        mTextView = (TextView)findViewById(R.id.text_view);
        mProgress = (ProgressBar)findViewById(R.id.progress);
        
        // The view starts in text mode, the same state that setVisibleOfProgress(false) produces.
        mPrgoressView.setVisibility(VISIBLE);
        mTextView.setVisibility(VISIBLE);
        mProgress.setVisibility(GONE);
    }
    
    /**
     * Null or empty text is ignored, leaving the previous label in place.
     */
    public void setText(String text) {
        if (!TextUtils.isEmpty(text)) {
            mTextView.setText(text);
        }
    }
    
    /**
     * true hides the label and shows the spinner; false restores the constructor's text mode.
     */
    public void setVisibleOfProgress(boolean isVisibilty) {
        if (isVisibilty) {
            mPrgoressView.setVisibility(VISIBLE);
            mTextView.setVisibility(GONE);
            mProgress.setVisibility(VISIBLE);
        } else {
            mPrgoressView.setVisibility(VISIBLE);
            mTextView.setVisibility(VISIBLE);
            mProgress.setVisibility(GONE);
        }
    }
}
