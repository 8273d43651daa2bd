package com.almero.app.mms.ui.mmsedit.spaneditor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import com.almero.app.mms.model.MediaModel;

/**
 * A span that shows a line of information about a media model (for example a part the editor
 * cannot attach) as a framed label. It is not an attachment: its model is neither sent nor
 * counted in the media size.
 */
public class InfoSpan extends ReplacementSpan implements MediaSpan {
    private static final int PADDING = 8;

    private MediaModel mModel;
    private final String mInfo;

    public InfoSpan(MediaModel model, String info) {
        mModel = model;
        mInfo = (info != null) ? info : "";
    }

    @Override
    public MediaModel getModel() {
        return mModel;
    }

    @Override
    public void clear() {
        mModel = null;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            fm.ascent = pfm.ascent - PADDING;
            fm.descent = pfm.descent + PADDING;
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        return Math.round(paint.measureText(mInfo)) + PADDING * 2;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
            int top, int y, int bottom, Paint paint) {
        float width = paint.measureText(mInfo) + PADDING * 2;
        Paint.Style oldStyle = paint.getStyle();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(new RectF(x, top, x + width, bottom), PADDING, PADDING, paint);
        paint.setStyle(oldStyle);
        canvas.drawText(mInfo, x + PADDING, y, paint);
    }
}
