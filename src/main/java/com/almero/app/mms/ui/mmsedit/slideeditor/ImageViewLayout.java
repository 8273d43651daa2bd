/*
 * Wraps one content view with a remove button. The inflated layout supplies an icon container and
 * the button, setModelView places the content view in that container, and ModelView calls are
 * passed on to that view. A click on the button reports the model's Uri through the
 * ViewLayoutInterface set by the owner. clear releases the inner view and detaches both it and the
 * interface.
 */
package com.almero.app.mms.ui.mmsedit.slideeditor;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.almero.app.mms.R;
import com.almero.app.mms.model.MediaModel;

public class ImageViewLayout extends RelativeLayout implements ModelView {
    private LinearLayout mIconLayout;
    private ImageButton mBtnRemove;
    private View mMainView;

    private ViewLayoutInterface mViewLayoutInterface;

    public ImageViewLayout(Context context) {
        super(context);
        init();
    }

    public ImageViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ImageViewLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates into this layout itself, so the icon container and remove button are found among
     * its own children; every constructor runs this.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mmseditor_slide_file_image_shown, this);

        mIconLayout = (LinearLayout) findViewById(R.id.icon_layout);

        mBtnRemove = (ImageButton) findViewById(R.id.btn_remove);
        mBtnRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyRemoveMedia();
            }
        });
    }

    /**
     * Replaces whatever the icon container held with the given view.
     */
    public void setModelView(View view) {
        mMainView = view;
        arrangeViews();
    }

    /**
     * Passes the model on only when an inner view is set and implements ModelView, then places
     * that view in the icon container again.
     */
    @Override
    public void setModel(MediaModel model) {
        if(mMainView != null) {
            if(mMainView instanceof ModelView) {
                ((ModelView)mMainView).setModel(model);
            }
        }

        arrangeViews();
    }

    @Override
    public MediaModel getModel() {
        if(mMainView != null) {
            if(mMainView instanceof ModelView) {
                return ((ModelView)mMainView).getModel();
            }
        }

        return null;    
    }

    @Override
    public View getModelView() {
        return mMainView;
    }

    /**
     * Afterwards getModelView and getModel return null, and remove clicks report nothing because
     * the interface is dropped.
     */
    @Override
    public void clear() {
        if(mMainView != null) {
            if(mMainView instanceof ModelView) {
                ((ModelView)mMainView).clear();
            }
            mIconLayout.removeView(mMainView);
        }
        mMainView = null;
        mViewLayoutInterface = null;
    }

    /**
     * Emptying the container first keeps exactly one inner view in it and avoids adding a view
     * that is still attached here.
     */
    private void arrangeViews() {
        mIconLayout.removeAllViews();
        mIconLayout.addView(mMainView);
    }

    public void setViewLayoutInterface(ViewLayoutInterface viewLayoutInterface) {
        mViewLayoutInterface = viewLayoutInterface;
    }

    public ViewLayoutInterface getViewLayoutInterface() {
        return mViewLayoutInterface;
    }

    /**
     * Sends the model's Uri, or null when no model is reachable; nothing is sent without an
     * interface.
     */
    private void notifyRemoveMedia() {
        if(mViewLayoutInterface != null) {
            Uri uri = null;

            MediaModel model = getModel();
            if(model != null) {
                uri = model.getUri();
            }

            mViewLayoutInterface.removeMediaView(uri);
        }
    }
}
