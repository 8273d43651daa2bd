/*
 * Displays an animated GIF read from a content Uri. setGifImageUri reads the whole stream into a
 * byte array and decodes it into a Movie. onDraw then picks the frame from the time elapsed since
 * the first draw, scales and centres it in the view, and calls invalidate so drawing repeats for
 * as long as the view is drawn.
 */
package com.almero.app.mms.ui.contentbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifAnimatedView extends View {
    /**
     * Uptime of the first onDraw; 0 means the animation has not started.
     */
    private long mMovieStart;
    private Movie mMovie;
    private Uri mUri;
    private Context mContext;

    public GifAnimatedView(Context context) {
        super(context);
        setFocusable(true);
        mContext = context;
        
        // Both constructors draw this view on a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public GifAnimatedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifAnimatedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        mContext = context;
        
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        if (mMovie != null) {
        	Matrix matrix = new Matrix();
        	
        	// Fit scale, e.g. a 900x600 view and a 100x100 movie give 9 and 6, so 6. Since 6 is
        	// above 1, the third-of-view rule then gives min(3, 2) = 2.
        	float wScale = ((float)getWidth())/((float)mMovie.width());
        	float hScale = ((float)getHeight())/((float)mMovie.height());
        	float scale =  Math.min(wScale,hScale);
        	
        	// a movie smaller than the view is scaled to fit a third of the view
        	if (scale > 1.f) {
        		float maxW = (getWidth()/3.0f)/((float)mMovie.width());
        		float maxH = (getHeight()/3.0f)/((float)mMovie.height());
        		scale = Math.min(maxW, maxH);
        	} else if (scale < 1.f) {

        	} else {
        		scale = 1.f;
        	}

        	// Scales around the movie's centre; the draw offsets below are divided by scale
        	// because they are applied before this matrix.
        	matrix.postScale(scale, scale, ((float)mMovie.width())/2.0f, ((float)mMovie.height())/2.0f);

            final int saveCount = canvas.getSaveCount();
            canvas.save();
            if (matrix != null) {
                canvas.concat(matrix);
            }
        	
            int dur = mMovie.duration();
            // A zero duration is replaced by 1000 ms, so the modulo below never divides by zero.
            if (dur == 0) {
                dur = 1000;
            }
            // Elapsed time wraps per loop, e.g. 2500 ms into a 1000 ms movie shows the frame at
            // 500 ms.
            int relTime = (int) ((now - mMovieStart) % dur);
            mMovie.setTime(relTime);
            
            float l = (getWidth()/scale - mMovie.width()/scale)/2.f; 
            float t = (getHeight()/scale - mMovie.height()/scale)/2.f; 
            mMovie.draw(canvas, l, t);
            
            canvas.restoreToCount(saveCount);
            // Requests another draw, which keeps the animation running.
            invalidate();
        }
    }
    
    public void setGifImageUri (Uri uri) {
        mUri = uri;
        setGifDecodeStream ();
    }
    
    private void setGifDecodeStream () {
        byte[] bytes = streamToBytes();
        // Decoding runs on the caller's thread with the whole file held in memory.
        mMovie = Movie.decodeByteArray(bytes, 0, bytes.length);
    }
    
    private byte[] streamToBytes () {
        InputStream is = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream (1024);
        byte[] buffer = new byte[1024];
        int len;
        
        try {
            is = mContext.getContentResolver().openInputStream(mUri);
            // Copies 1024-byte chunks until read returns -1 at end of stream.
            while ((len = is.read(buffer)) >= 0) {
                os.write (buffer, 0, len);
            } 
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return os.toByteArray();
    }
}
