/*
 * Abstract ImageView that holds one MediaModel and shows it through a drawable built for the
 * model's type. setModel picks an ImageDrawable, AudioDrawable, VideoDrawable, VCardDrawable or
 * VCalendarDrawable, has it build its content and displays its normal state; clear recycles that
 * drawable. Subclasses add only constructors, and ContainerModelView tells media kinds apart by
 * which subclass a view is. As a ModelView it reports itself as its model view, so unwrapping
 * stops here.
 */
package com.almero.app.mms.ui.mmsedit.slideeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.model.AudioModel;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.VCalendarModel;
import com.almero.app.mms.model.VCardModel;
import com.almero.app.mms.model.VideoModel;
import com.almero.app.mms.ui.mmsedit.drawable.AudioDrawable;
import com.almero.app.mms.ui.mmsedit.drawable.DrawableInterface;
import com.almero.app.mms.ui.mmsedit.drawable.ImageDrawable;
import com.almero.app.mms.ui.mmsedit.drawable.VCalendarDrawable;
import com.almero.app.mms.ui.mmsedit.drawable.VCardDrawable;
import com.almero.app.mms.ui.mmsedit.drawable.VideoDrawable;
import com.almero.app.mms.util.Log;

public abstract class ContentModelView extends ImageView implements ModelView {
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    private static final String TAG = "ContentModelView";

    /**
     * Model last passed to setModel; clear leaves it in place, so getModel still returns it after
     * the drawable is released.
     */
    private MediaModel mModel;

    private boolean mbIsSelect = false;

    /**
     * Drawable wrapper for the current model; null before the first setModel and after clear.
     */
    private DrawableInterface mDrawable = null;

    /**
     * Target size for image and video drawables, read from dimension resources in every
     * constructor because the fields are final.
     */
    private final int CONTENT_HEIGHT;
    private final int CONTENT_WIDTH;

    private final int VCARD_HEIGHT;
    private final int VCARD_WIDTH;

    /**
     * Square size used for the icon-style drawables of audio, vCard and vCalendar models.
     */
    private final int COMPLEX_ICON_SIZE;

    public ContentModelView(Context context) {
        super(context);
        
        CONTENT_HEIGHT = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_content_height);
        CONTENT_WIDTH = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_content_width);
        
        VCARD_HEIGHT = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_height);
        VCARD_WIDTH = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_width);
        
        COMPLEX_ICON_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_complex_icon_size);

        initialize();
    }

    public ContentModelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        CONTENT_HEIGHT = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_content_height);
        CONTENT_WIDTH = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_content_width);
        
        VCARD_HEIGHT = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_height);
        VCARD_WIDTH = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_width);
        
        COMPLEX_ICON_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_complex_icon_size);

        initialize();
    }

    public ContentModelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        CONTENT_HEIGHT = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_content_height);
        CONTENT_WIDTH = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_content_width);
        
        VCARD_HEIGHT = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_height);
        VCARD_WIDTH = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_width);
        
        COMPLEX_ICON_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_complex_icon_size);

        initialize();
    }

    private void initialize() {

    }

    /**
     * The model's class picks the drawable and the size it is built at: an AudioModel gets an
     * AudioDrawable of COMPLEX_ICON_SIZE by COMPLEX_ICON_SIZE, while a VideoModel gets
     * CONTENT_WIDTH by CONTENT_HEIGHT. The drawable is created at once and its normal state
     * becomes the image, so the view shows the media as soon as this returns.
     */
    @Override
    public void setModel(MediaModel model) {
        mModel = model;

        if(model instanceof ImageModel) {
            mDrawable = new ImageDrawable(mContext, model.getUri(), CONTENT_WIDTH, CONTENT_HEIGHT);
        } else if ( model instanceof AudioModel) {
            mDrawable = new AudioDrawable(mContext, model.getUri(), COMPLEX_ICON_SIZE, COMPLEX_ICON_SIZE);
        } else if(model instanceof VideoModel) {
            mDrawable = new VideoDrawable(mContext, model.getUri(), CONTENT_WIDTH, CONTENT_HEIGHT);
        } else if ( model instanceof VCardModel) {
            mDrawable = new VCardDrawable(mContext, model.getUri(), COMPLEX_ICON_SIZE, COMPLEX_ICON_SIZE);
        } else if ( model instanceof VCalendarModel) {
            mDrawable = new VCalendarDrawable(mContext, model.getUri(), COMPLEX_ICON_SIZE, COMPLEX_ICON_SIZE);
        } 

        mDrawable.createDrawable();
        setImageDrawable(mDrawable.getNomalDrawable());
    }

    @Override
    public MediaModel getModel() {
        return mModel;
    }

    /**
     * Releases the drawable and drops the reference; a second call does nothing because of the
     * null check.
     */
    @Override
    public void clear() {
        if(mDrawable != null) {
            mDrawable.recycleDrawable();
            mDrawable = null;
        }
    }

    /**
     * Returns this, so ContainerModelView.findModelView leaves a content view unchanged.
     */
    @Override
    public View getModelView() {
        return this;
    }

    /**
     * Prefixes the message with the thread id and the name of a method taken from a fixed depth of
     * the current stack trace.
     */
    private static void log(String logMsg){
        Thread current = Thread.currentThread();
        long tid = current.getId();
        StackTraceElement[] stack = current.getStackTrace();
        String methodName = stack[3].getMethodName();

        String logbuffer = String.format("[%d] [%s] %s", tid, methodName, logMsg);
        Log.d(TAG, logbuffer);
    }
}
