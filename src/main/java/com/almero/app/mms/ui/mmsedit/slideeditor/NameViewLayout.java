/*
 * Wraps one content view with a name label and a remove button for a piece of media. setModelView
 * and setModel both rebuild the display through arrangeViews, which reads the model back from the
 * wrapped view, so the label follows whatever that view holds. A tap on remove reports the model's
 * URI to the ViewLayoutInterface. After clear(), both the wrapped view and the interface are
 * dropped, so taps are ignored until they are set again.
 */
package com.almero.app.mms.ui.mmsedit.slideeditor;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.model.MediaModel;

/**
 * Wrapper for media shown by name (audio): the content view's icon in icon_layout, the media's
 * file name beside it and a remove button. ModelView calls are forwarded to the wrapped view.
 */
public class NameViewLayout extends LinearLayout implements ModelView {
    private LinearLayout mIconLayout;
    private TextView mNameView;
    private ImageButton mBtnRemove;
    private View mMainView;

    private ViewLayoutInterface mViewLayoutInterface;

    public NameViewLayout(Context context) {
        super(context);
        init();
    }

    public NameViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NameViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates into this layout, so icon_layout, file_name and btn_remove must be in the layout.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mmseditor_slide_file_name_shown, this);

        mIconLayout = (LinearLayout) findViewById(R.id.icon_layout);
        mNameView = (TextView) findViewById(R.id.file_name);

        mBtnRemove = (ImageButton) findViewById(R.id.btn_remove);
        // The listener stays for the layout's life; notifyRemoveMedia decides each time whether
        // anyone is told.
        mBtnRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyRemoveMedia();
            }
        });
    }

    public void setModelView(View view) {
        // The new view replaces the old one; arrangeViews detaches the old one from icon_layout
        // before adding this one.
        mMainView = view;
        arrangeViews();
    }

    @Override
    public void setModel(MediaModel model) {
        // A wrapped view that is not a ModelView ignores the model, so getModel then returns null
        // and the name label is left empty.
        if (mMainView instanceof ModelView) {
            ((ModelView) mMainView).setModel(model);
        }

        arrangeViews();
    }

    @Override
    public MediaModel getModel() {
        if (mMainView instanceof ModelView) {
            return ((ModelView) mMainView).getModel();
        }
        return null;
    }

    @Override
    public View getModelView() {
        return mMainView;
    }

    @Override
    public void clear() {
        // With no wrapped view, only the label and the listener are reset.
        if (mMainView != null) {
            if (mMainView instanceof ModelView) {
                ((ModelView) mMainView).clear();
            }
            // Detached here so the same view can later be added to another parent without already
            // having one.
            mIconLayout.removeView(mMainView);
        }
        mMainView = null;
        mNameView.setText(null);
        // Dropping the interface makes any later remove tap a no-op.
        mViewLayoutInterface = null;
    }

    /**
     * One content view lives in icon_layout; the name shows the model's file name, or its source
     * when it has none.
     */
    private void arrangeViews() {
        // Clearing first keeps at most one child and avoids adding a view that already sits in
        // this layout, which addView rejects.
        mIconLayout.removeAllViews();
        if (mMainView != null) {
            mIconLayout.addView(mMainView);
        }

        MediaModel model = getModel();
        String name = null;
        if (model != null) {
            name = model.getName();
            // Example: a model with name "" and a source set shows the source; with neither, the
            // label is empty.
            if (TextUtils.isEmpty(name)) {
                name = model.getSrc();
            }
        }
        mNameView.setText(name);
    }

    public void setViewLayoutInterface(ViewLayoutInterface viewLayoutInterface) {
        mViewLayoutInterface = viewLayoutInterface;
    }

    public ViewLayoutInterface getViewLayoutInterface() {
        return mViewLayoutInterface;
    }

    private void notifyRemoveMedia() {
        if (mViewLayoutInterface != null) {
            // The interface is still told when no model is bound, with a null URI.
            Uri uri = null;

            MediaModel model = getModel();
            if (model != null) {
                uri = model.getUri();
            }

            mViewLayoutInterface.removeMediaView(uri);
        }
    }
}
