package com.almero.app.mms.ui.mmsedit.spaneditor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.almero.app.mms.R;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.ui.mmsedit.slideeditor.SlideEdit;
import com.almero.app.mms.ui.viewer.MmsImageSpan;

/**
 * An attachment in the span editor: draws its media model as a card (SpanDrawable) on the
 * placeholder character and takes the touches that land on it. A tap reports the model with its
 * type code, a long press its source, URI and content type; while pressed the card is drawn
 * focused.
 */
public class AttachSpan extends ImageSpan implements MediaSpan {

    public interface OnMediaModelListener {
        void onMediaModelOnLongClick(String action, Uri uri, String mediaType);
        void onMediaModelOnClick(int mode, MediaModel model);
    }

    private final Context mContext;
    private MediaModel mModel;
    private SpanDrawable mSpanDrawable;
    private int mWidth;
    private int mHeight;
    private OnMediaModelListener mListener;

    /** Where draw() last put the card, in the text layout's coordinates. */
    private final Rect mBounds = new Rect();
    private boolean mPressed = false;
    private long mDownTime;

    public AttachSpan(Context context, MediaModel model, int width, int height) {
        this(context, model, width, height, new SpanDrawable(context, model, width, height));
    }

    private AttachSpan(Context context, MediaModel model, int width, int height, SpanDrawable drawable) {
        super(drawable.getNomalDrawable(), ImageSpan.ALIGN_BOTTOM);
        mContext = context;
        mModel = model;
        mWidth = width;
        mHeight = height;
        mSpanDrawable = drawable;
    }

    public void setMediaModelListner(OnMediaModelListener listener) {
        mListener = listener;
    }

    @Override
    public MediaModel getModel() {
        return mModel;
    }

    /**
     * Shows another model in place of this one, at the same size.
     */
    public void setModel(MediaModel model) {
        if (mSpanDrawable != null) {
            mSpanDrawable.recycleDrawable();
        }
        mModel = model;
        mSpanDrawable = new SpanDrawable(mContext, model, mWidth, mHeight);
    }

    /**
     * Frees the card's bitmaps. A span still in the text builds them again when it is drawn.
     */
    @Override
    public void clear() {
        if (mSpanDrawable != null) {
            mSpanDrawable.recycleDrawable();
        }
        mPressed = false;
    }

    /**
     * Fits the card to a new screen width, as the editor does for a new attachment.
     */
    public void updateThumbnail(int screenWidthDp) {
        boolean landscape = mContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        mWidth = SpanEdit.getThumbnailWidth(mContext, landscape, screenWidthDp);
        mHeight = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_thumbnail_height);
        if (mSpanDrawable != null) {
            mSpanDrawable.updateDrawable(mWidth, mHeight);
        }
    }

    @Override
    public Drawable getDrawable() {
        if (mSpanDrawable == null) {
            return null;
        }
        if (mSpanDrawable.getNomalDrawable() == null) {
            mSpanDrawable.createDrawable();
        }
        return mPressed ? mSpanDrawable.getFocusedDrawable() : mSpanDrawable.getNomalDrawable();
    }

    /**
     * Sized from the current drawable each time, since the card changes with the model and the
     * screen width.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return MmsImageSpan.measureDrawable(getDrawable(), fm);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
            int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        Rect rect = d.getBounds();
        int transY = bottom - rect.bottom;
        mBounds.set((int) x, transY, (int) x + rect.width(), transY + rect.height());

        canvas.save();
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }

    /**
     * Takes a touch that falls on the card, given the editor's scroll offsets. Returns true while
     * the touch belongs to this span.
     */
    public boolean onTouchEvent(int scrollX, int scrollY, MotionEvent event) {
        int x = (int) event.getX() + scrollX;
        int y = (int) event.getY() + scrollY;
        boolean inside = !mBounds.isEmpty() && mBounds.contains(x, y);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (inside) {
                    mPressed = true;
                    mDownTime = event.getEventTime();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mPressed && !inside) {
                    mPressed = false;
                }
                return mPressed;
            case MotionEvent.ACTION_UP:
                if (mPressed) {
                    mPressed = false;
                    if (inside) {
                        performClick(event.getEventTime() - mDownTime >= ViewConfiguration.getLongPressTimeout());
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                boolean wasPressed = mPressed;
                mPressed = false;
                return wasPressed;
            default:
                return false;
        }
    }

    private void performClick(boolean longClick) {
        if (mListener == null || mModel == null) {
            return;
        }
        if (longClick) {
            mListener.onMediaModelOnLongClick(mModel.getSrc(), mModel.getUri(), mModel.getContentType());
        } else {
            mListener.onMediaModelOnClick(SlideEdit.getTypeCode(mModel), mModel);
        }
    }
}
