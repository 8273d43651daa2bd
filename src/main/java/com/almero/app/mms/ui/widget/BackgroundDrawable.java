/*
 * Draws a bitmap scaled uniformly so it covers the drawable's whole bounds, with scaling anchored
 * at the top-left corner. Construction clamps tiling and marks the scale matrix stale, and each
 * bounds change marks it stale again. draw rebuilds the matrix lazily from the bitmap and bounds
 * sizes, then concatenates it onto the canvas before the normal bitmap drawing.
 */
package com.almero.app.mms.ui.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.almero.app.mms.config.FeatureConfig;

import java.io.InputStream;

public class BackgroundDrawable extends BitmapDrawable {
    static final String TAG = BackgroundDrawable.class.getSimpleName();
    static final boolean DEBUG = FeatureConfig.isLoggable();
    
    /**
     * Cached scale matrix. draw rebuilds it when mApplyMatrix is set or while it is still null.
     */
    private Matrix mResizeMatrix = null;
    private boolean mApplyMatrix;
    
    public BackgroundDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        init();
    }

    public BackgroundDrawable(Resources res, InputStream is) {
        super(res, is);
        init();
    }

    public BackgroundDrawable(Resources res, String filepath) {
        super(res, filepath);
        init();
    }

    private void init() {
        setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mApplyMatrix = true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mApplyMatrix = true;
    }

    /**
     * The scale is the larger of the width and height ratios. For example, bounds of 1080x1920
     * over a 540x1280 bitmap give sx 2.0 and sy 1.5, so the scale is 2.0 and the bitmap overflows
     * vertically instead of leaving a gap. Scaling pivots at (0,0).
     */
    private Matrix adjustMatrix() {
        float[] values = new float[9];
        Matrix tempMatrix = new Matrix();
        tempMatrix.getValues(values);

        Bitmap bmp = getBitmap();
        int bWidth = bmp.getWidth();
        int bHeight = bmp.getHeight();

        Rect bounds = getBounds();
        float sx = (float) bounds.width() / bWidth;
        float sy = (float) bounds.height() / bHeight;

        // Scale to cover the whole bounds, keeping the aspect ratio
        float scale = Math.max(sx, sy);
        if (DEBUG) {
            Log.d(TAG, String.format("view[w=%d,h=%d] bmp[w=%d,h=%d] scale[x=%f,y=%f] scale=%f alpha=%b opacity=%d", bounds.width(), bounds.height(), bWidth, bHeight, sx, sy, scale, bmp.hasAlpha(), getOpacity()));
        }
        tempMatrix.setScale(scale, scale, 0, 0);
        return tempMatrix;
    }

    @Override
    public void draw(Canvas canvas) {
        // Restoring to the saved count keeps the scale from leaking into whatever the caller draws
        // next.
        int saveCount = canvas.getSaveCount();
        canvas.save();

        if (mApplyMatrix || mResizeMatrix == null) {
            mResizeMatrix = adjustMatrix();
            mApplyMatrix = false;
        }
        canvas.concat(mResizeMatrix);
        super.draw(canvas);

        canvas.restoreToCount(saveCount);
    }
}
