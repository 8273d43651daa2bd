/*
 * Decodes images from content Uris, byte streams and resources into bitmaps that fit a requested
 * box, and composes bitmaps and drawables for display. Each decode runs in two passes: a
 * getDecodeOption overload reads only the bounds, generateBitmapOption turns them into a
 * power-of-two sample size with RGB_565, the full decode follows, and the Bitmap overload of
 * resizeImageInside shrinks the result. getInsideSize hands its target size back through the
 * mConvWidth and mConvHeight fields, which the caller reads at once, so calls on one instance must
 * not overlap. Out-of-memory errors are caught and turned into null, an IOException or an
 * unchanged bitmap, with a toast on several paths.
 */
package com.almero.app.mms.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.almero.app.mms.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.HttpClient;

public class ImageUtil {
    /**
     * Stands for no limit when a bound is null. At (1 << 30) - 1 = 1073741823, doubling it in
     * generateBitmapOption gives 2147483646, which still fits in an int, so the loop comparisons
     * stay positive.
     */
    private static final int INFINITE = (1 << 30) - 1;
    public static final int QUALITY = 100;
    /**
     * Checked with matches(), so the whole Uri string must fit: a scheme, a "/video/" segment, and
     * a final "/" followed by one or more digits.
     */
    private static final String VIDEO = "(.+://.+)(/video/)(.+)(/[0-9]+)";
    /**
     * These hold the scaled width and height from getInsideSize, each at least 1. They change only
     * when getInsideSize returns true, so otherwise they still hold an earlier call's values.
     */
    private int mConvWidth;
    private int mConvHeight;
    private HttpClient mHttpClient = null;
    private final Context mContext;
    /**
     * Static counter shared by all instances, cycling 1, 2, ... 999, 0; it separates names made
     * within the same millisecond.
     */
    private static int mPostfix = 0;

    public ImageUtil(Context context) {
        mContext = context;
    }

    /**
     * Joins the current time in milliseconds as hex, an underscore, the counter, and the text
     * after the last '/' as the extension. For "image/jpeg" with the counter at 41, the name ends
     * in "_42.jpeg"; with no '/', lastIndexOf gives -1 and the whole string becomes the extension.
     */
    public static String makeFileName(String fileType) {
        mPostfix = (mPostfix + 1) % 1000;
        int lastSlashPos = fileType.lastIndexOf('/');
        String ext = fileType.substring(lastSlashPos + 1);
        return Long.toHexString(System.currentTimeMillis()) + "_" + mPostfix + "." + ext;
    }

    public void create(OutputStream out, Bitmap src) throws IOException {
        src.compress(CompressFormat.JPEG, QUALITY, out);
    }

    /**
     * Decodes the whole image at RGB_565, then crops a centered region whose shape matches the
     * screen's width-to-height ratio, using as much of the source as that shape allows. Returns
     * null when the data does not decode.
     */
    public Bitmap decodeChattingBubbleBackgroundImage(Uri src, boolean isLandscape)
            throws IOException {
        Bitmap srcBitmap, returnBitmap;
        InputStream is = null;
        try {
            is = mContext.getContentResolver().openInputStream(src);
            Options opt = new Options();
            opt.inPreferredConfig = Config.RGB_565;
            srcBitmap = BitmapFactory.decodeStream(is, null, opt);
        } catch (IllegalArgumentException ex) {
            throw new IOException();
        } catch (OutOfMemoryError e) {
            throw new IOException();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        if (srcBitmap == null) {
            returnBitmap = null;
        } else {
            int srcWidth = srcBitmap.getWidth();
            int srcHeight = srcBitmap.getHeight();
            int destWidth = 0;
            int destHeight = 0;
            int destStartXpos = 0;
            int destStartYpos = 0;
            Configuration configuraton = mContext.getResources().getConfiguration();
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // Without configuration or metrics, a fixed portrait shape is used: width = 0.608 x
            // height, and 1.644 (about 1 / 0.608) for the reverse. A 1000x1000 source gives a
            // 608x1000 crop starting at x = (1000 - 608) / 2 = 196.
            if (configuraton == null || dm == null) {
                destHeight = Math.max(1, srcHeight);
                destWidth = Math.max(1, (int)(destHeight * 0.608f));
                if (destWidth > srcWidth) {
                    destWidth = Math.max(1, srcWidth);
                    destHeight = Math.max(1, (int)(destWidth * 1.644f));
                    destStartXpos = 0;
                    destStartYpos = 0;
                } else {
                    destStartXpos = (srcWidth - destWidth) / 2;
                    destStartYpos = 0;
                }
            } else {
                // hwRatio is screen width over height and whRatio is height over width. Math.max
                // keeps every side at least 1 because createBitmap rejects a zero size.
                float hwRatio = (float)dm.widthPixels / dm.heightPixels;
                float whRatio = (float)dm.heightPixels / dm.widthPixels;
                // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE, which starts from the full
                // source width. On a 1920x1080 screen, a 1000x1000 source gets height 1000 x
                // 0.5625 = 562, centered at y = 219. If the height would exceed the source, the
                // full height is used and the width is centered instead.
                if (configuraton.orientation == 2) {
                    destWidth = Math.max(1, srcWidth);
                    destHeight = Math.max(1, (int)(destWidth * whRatio));
                    if (destHeight > srcHeight) {
                        destHeight = Math.max(1, srcHeight);
                        destWidth = Math.max(1, (int)(destHeight * hwRatio));
                        destStartXpos = (srcWidth - destWidth) / 2;
                        destStartYpos = 0;
                    } else {
                        destStartXpos = 0;
                        destStartYpos = (srcHeight - destHeight) / 2;
                    }
                } else {
                    destHeight = Math.max(1, srcHeight);
                    destWidth = Math.max(1, (int)(destHeight * hwRatio));
                    if (destWidth > srcWidth) {
                        destWidth = Math.max(1, srcWidth);
                        destHeight = Math.max(1, (int)(destWidth * whRatio));
                        destStartXpos = 0;
                        destStartYpos = (srcHeight - destHeight) / 2;
                    } else {
                        destStartXpos = (srcWidth - destWidth) / 2;
                        destStartYpos = 0;
                    }
                }
            }
            try {
                returnBitmap = Bitmap.createBitmap(srcBitmap, destStartXpos, destStartYpos,
                        destWidth, destHeight, null, true);
            } catch (IllegalArgumentException ex) {
                throw new IOException();
            } catch (OutOfMemoryError e) {
                showErrorToast(R.string.str_outofmemory);
                throw new IOException();
            }
        }
        return returnBitmap;
    }

    /**
     * Bounds are set to the intrinsic size so the drawable draws at that size without a view
     * laying it out.
     */
    public Drawable getDrawable(Bitmap src) {
        Drawable bgDrawable = new BitmapDrawable(mContext.getResources(), src);
        bgDrawable.setBounds(0, 0, bgDrawable.getIntrinsicWidth(), bgDrawable.getIntrinsicHeight());
        return bgDrawable;
    }

    /**
     * A null bound removes the limit on that side. The stream is copied to a byte array first
     * because both the bounds pass and the real decode need the data from its start; src is closed
     * here. Returns null on out-of-memory or when the bytes are not an image.
     */
    public Bitmap resizeImageInside(InputStream src, Integer destWidth, Integer destHeight)
            throws IOException {
        if (destWidth == null) {
            destWidth = INFINITE;
        }
        if (destHeight == null) {
            destHeight = INFINITE;
        }
        Bitmap bitmap;
        // InputStream -> byte array
        byte[] data0;
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedInputStream bis = new BufferedInputStream(src);
            byte[] tmpBuff = new byte[1024 * 10];
            int readBytes;
            readBytes = bis.read(tmpBuff);
            while (readBytes != -1) {
                baos.write(tmpBuff, 0, readBytes);
                readBytes = bis.read(tmpBuff);
            }
            data0 = baos.toByteArray();
            bis.close();
            baos.close();
            src.close();
        }

        // Resize Image
        {
            Options opt = getDecodeOption(data0, destWidth, destHeight);
            Bitmap bmp;
            try {
                bmp = BitmapFactory.decodeByteArray(data0, 0, data0.length, opt);
            } catch (OutOfMemoryError e) {
                showErrorToast(R.string.str_outofmemory);
                return null;
            }
            // If the bytes were not an image, bmp is null and the Bitmap overload returns null; a
            // decoded copy that has to be scaled is recycled there.
            bitmap = resizeImageInside(bmp, destWidth, destHeight, true);
        }
        return bitmap;
    }

    public Bitmap resizeImageInside(int resId, Integer destWidth, Integer destHeight)
            throws IOException {
        Bitmap bitmap;
        if (destWidth == null) {
            destWidth = INFINITE;
        }
        if (destHeight == null) {
            destHeight = INFINITE;
        }
        // Resize Image
        {
            Options opt = getDecodeOption(resId, destWidth, destHeight);
            Bitmap bmp;
            try {
                bmp = BitmapFactory.decodeResource(mContext.getResources(), resId, opt);
            } catch (OutOfMemoryError e) {
                showErrorToast(R.string.str_outofmemory);
                return null;
            }
            bitmap = resizeImageInside(bmp, destWidth, destHeight, true);
        }
        return bitmap;
    }

    /**
     * For a Uri matching VIDEO, the bounds are ignored and the method returns the MediaStore mini
     * thumbnail for the first row's _ID, or null when there is no row. Other Uris are opened
     * twice, once for the bounds pass and once to decode, then shrunk to fit; out-of-memory closes
     * the stream and returns null.
     */
    public Bitmap resizeImageInside(Uri src, Integer destWidth, Integer destHeight)
            throws IOException {
        if (destWidth == null) {
            destWidth = INFINITE;
        }
        if (destHeight == null) {
            destHeight = INFINITE;
        }

        Bitmap bitmap;

        if (src.toString().matches(VIDEO)) {
            // Video Uri
            ContentResolver cr = mContext.getContentResolver();
            String[] projection = new String[1];
            projection[0] = MediaStore.Video.VideoColumns._ID;

            Cursor c = Video.query(cr, src, projection);
            if (c.getCount() > 0) {
                c.moveToFirst();
                int cindex = c.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                long id = c.getLong(cindex);
                c.close();
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                c.close();
                bitmap = null;
            }
        } else {// Image Uri
            // Resize Image
            {
                Options opt = getDecodeOption(src, destWidth, destHeight);
                InputStream is = mContext.getContentResolver().openInputStream(src);
                Bitmap bmp;

                try {
                    bmp = BitmapFactory.decodeStream(is, null, opt);
                    is.close();
                } catch (OutOfMemoryError e) {
                    showErrorToast(R.string.str_outofmemory);
                    is.close();
                    return null;
                }
                bitmap = resizeImageInside(bmp, destWidth, destHeight, true);
            }
        }
        return bitmap;
    }

    /**
     * bgImageResize is a two-element in/out array. For an image Uri, both entries must be non-null
     * on entry because they are unboxed; [0] scales destWidth and [1] scales destHeight, but only
     * when choosing the sample size. Both entries are cleared to null and are set again only after
     * a successful decode, so they stay null on failure. The video path leaves the array
     * untouched.
     */
    public Bitmap resizeImageInside(Uri src, Integer destWidth, Integer destHeight, Float[] bgImageResize)
            throws IOException {
        if (destWidth == null) {
            destWidth = INFINITE;
        }
        if (destHeight == null) {
            destHeight = INFINITE;
        }

        Bitmap bitmap = null;

        if (src.toString().matches(VIDEO)) {
            // Video Uri
            ContentResolver cr = mContext.getContentResolver();
            String[] projection = new String[1];
            projection[0] = MediaStore.Video.VideoColumns._ID;

            Cursor c = Video.query(cr, src, projection);
            if (c.getCount() > 0) {
                c.moveToFirst();
                int cindex = c.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                long id = c.getLong(cindex);
                c.close();
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                c.close();
                bitmap = null;
            }
        } else {
            float whRatio = bgImageResize[0];
            float hwRatio = bgImageResize[1];
            bgImageResize[0] = null;
            bgImageResize[1] = null;
            // Casting the float product to int saturates at Integer.MAX_VALUE, as with an
            // unbounded width times 2. Math.min pulls that back to INFINITE so the later doubling
            // cannot overflow. A product that truncates to 0, such as 3 x 0.2, is raised to 1.
            int adjDestWidth = Math.min(INFINITE, (int)(destWidth * whRatio));
            int adjDestHeight = Math.min(INFINITE, (int)(destHeight * hwRatio));
            adjDestWidth = adjDestWidth == 0 ? 1 : adjDestWidth;
            adjDestHeight = adjDestHeight == 0 ? 1 : adjDestHeight;
            
            // Resize Image
            {
                Options opt = getDecodeOption(src, adjDestWidth, adjDestHeight);
                InputStream is = mContext.getContentResolver().openInputStream(src);
                Bitmap bmp;
                try {
                    bmp = BitmapFactory.decodeStream(is, null, opt);
                    is.close();
                } catch (OutOfMemoryError e) {
                    showErrorToast(R.string.str_outofmemory);
                    is.close();
                    return null;
                }
                if (bmp == null) {
                    return null;
                }
                // The final scale uses the unadjusted bounds; the adjusted ones only picked the
                // sample size.
                bitmap = resizeImageInside(bmp, destWidth, destHeight, true);
                // If the decoded bitmap already fit, nothing was scaled, and the new factors are
                // the reciprocals of the incoming ones, so 2.0 becomes 0.5. Otherwise
                // getInsideSize has just set mConvWidth and mConvHeight: an 800x600 decode into a
                // 400x400 box is scaled to 400x300, giving factors 2.0 and 2.0.
                if (bmp.getWidth() <= destWidth && bmp.getHeight() <= destHeight) {
                    bgImageResize[0] = new Float(1.f / whRatio);
                    bgImageResize[1] = new Float(1.f / hwRatio);
                } else {
                    bgImageResize[0] = new Float(bmp.getWidth() / (float)mConvWidth);
                    bgImageResize[1] = new Float(bmp.getHeight() / (float)mConvHeight);
                }
            }

        }
        return bitmap;
    }

    public Bitmap resizeImageInside(Bitmap src, Integer destWidth, Integer destHeight) {
        return resizeImageInside(src, destWidth, destHeight, true);
    }

    /**
     * Returns src itself when it already fits the box; otherwise it returns a copy scaled down
     * with its aspect ratio kept. With recycleSrc true, src is recycled after a successful scale
     * and also on out-of-memory, which returns null; with false, src is left for the caller. A
     * null src gives null.
     */
    public Bitmap resizeImageInside(Bitmap src, Integer destWidth, Integer destHeight,
            boolean recycleSrc) {
        Bitmap resultImage;
        if (src == null) {
            resultImage = null;
        } else {
            resultImage = src;
            if (destWidth == null) {
                destWidth = INFINITE;
            }
            if (destHeight == null) {
                destHeight = INFINITE;
            }
            if (getInsideSize(src.getWidth(), src.getHeight(), destWidth, destHeight)) {
                try {
                    resultImage = Bitmap.createScaledBitmap(src, mConvWidth, mConvHeight, true);
                    if (recycleSrc) {
                        src.recycle();
                    } else {
                        return resultImage;
                    }
                } catch (OutOfMemoryError e) {
                    showErrorToast(R.string.str_outofmemory);
                    if (recycleSrc) {
                        src.recycle();
                    }
                    return null;
                }
            }
        }
        return resultImage;
    }

    /**
     * The bounds-only decode fills outWidth and outHeight without allocating pixels, and
     * generateBitmapOption then switches the same options object to a real decode. Data that does
     * not decode leaves both sizes at -1, which yields sample size 1.
     */
    private Options getDecodeOption(byte[] src, int destWidth, int destHeight) throws IOException {
        Options opt = new Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(src, 0, src.length, opt);

        generateBitmapOption(opt, opt.outWidth, opt.outHeight, destWidth, destHeight);

        return opt;
    }

    private Options getDecodeOption(int resId, int destWidth, int destHeight) {
        Options opt = new Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mContext.getResources(), resId, opt);

        generateBitmapOption(opt, opt.outWidth, opt.outHeight, destWidth, destHeight);

        return opt;
    }

    private Options getDecodeOption(Uri src, int destWidth, int destHeight) throws IOException {
        Options opt = new Options();
        opt.inJustDecodeBounds = true;

        InputStream is = mContext.getContentResolver().openInputStream(src);
        BitmapFactory.decodeStream(is, null, opt);
        is.close();

        generateBitmapOption(opt, opt.outWidth, opt.outHeight, destWidth, destHeight);

        return opt;
    }

    /**
     * The bounds pass consumes the stream, so the same stream cannot be decoded again afterwards
     * unless it is reset.
     */
    private Options getDecodeOption(InputStream src, int destWidth, int destHeight)
            throws IOException {
        Options opt = new Options();
        opt.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(src, null, opt);

        generateBitmapOption(opt, opt.outWidth, opt.outHeight, destWidth, destHeight);

        return opt;
    }

    /**
     * Doubles the sample size while the subsampled image is still more than twice the box on
     * either side, stopping at 32. For a 4000x3000 image and a 480x480 box, the size goes 1, 2, 4,
     * 8; at 8 the image is 500x375, within 960x960, so it decodes at that size. RGB_565 stores two
     * bytes per pixel and no alpha.
     */
    private void generateBitmapOption(Options opt, int srcWidth, int srcHeight, int destWidth,
            int destHeight) {
        int inSampleSize = 1;
        while (srcWidth / inSampleSize > destWidth * 2 || srcHeight / inSampleSize > destHeight * 2) {
            inSampleSize *= 2;
            if (inSampleSize >= 32)
                break;
        }
        opt.inSampleSize = inSampleSize;
        opt.inPurgeable = true;
        opt.inJustDecodeBounds = false;
        opt.inPreferredConfig = Config.RGB_565;
    }

    /**
     * Returns true only when the source is larger than the box on some side. It then stores the
     * source scaled by the smaller of the two ratios, each side at least 1. For 500x375 into
     * 480x480, the ratios are 0.96 and 1.28, so 0.96 gives 480x360. Sources already inside the box
     * are never enlarged.
     */
    private boolean getInsideSize(int srcWidth, int srcHeight, int destWidth, int destHeight) {
        float rwidth = (float)destWidth / srcWidth;
        float rheight = (float)destHeight / srcHeight;
        if (rwidth < 1f || rheight < 1f) {
            if (rwidth < rheight) {
                mConvWidth = (int)(srcWidth * rwidth);
                mConvHeight = (int)(srcHeight * rwidth);
            } else {
                mConvWidth = (int)(srcWidth * rheight);
                mConvHeight = (int)(srcHeight * rheight);
            }
            mConvWidth = mConvWidth == 0 ? 1 : mConvWidth;
            mConvHeight = mConvHeight == 0 ? 1 : mConvHeight;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: ROTATE_90, ROTATE_180 and ROTATE_270
     * give 90, 180 and 270. A null path, an unreadable file, a missing tag or any other value,
     * including the mirrored ones, gives 0.
     */
    public static int GetExifOrientation(String filepath) {
        if (filepath == null)
            return 0;

        int degree = 0;
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (exif != null) {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (ori != -1) {
                switch (ori) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            }
        }

        return degree;
    }

    /**
     * Rotates with a matrix. The input is recycled only when a new bitmap comes back. On
     * out-of-memory, a zero angle or a null bitmap, the input is returned unchanged.
     */
    public static Bitmap GetRotatedBitmap(Bitmap bitmap, int nDegree) {
        if (nDegree == 0 || bitmap == null)
            return bitmap;

        Matrix m = new Matrix();
        m.postRotate(nDegree);

        Bitmap b2 = null;
        try {
            b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (bitmap != b2) {
                bitmap.recycle();
                bitmap = b2;
            }
        } catch (OutOfMemoryError ex) {
        }

        return bitmap;
    }

    /**
     * Stretches src over a new RGB_565 bitmap of the given size, then draws the resId drawable
     * centered on it with the given alpha. Only the width is compared: when the box is narrower
     * than the drawable, the drawable is drawn at half size, so a 120x120 icon in a 100x80 box
     * becomes 60x60 at (20, 10).
     */
    public Bitmap makeupImage(Bitmap src, int resId, int destWidth, int destHeight, int alpha) {

        Bitmap ResizeImage = Bitmap.createBitmap(destWidth, destHeight,
                Bitmap.Config.RGB_565);

        Drawable bgDrawable = new BitmapDrawable(mContext.getResources(), src);
        bgDrawable.setBounds(0, 0, destWidth, destHeight);

        Canvas c = new Canvas(ResizeImage);
        bgDrawable.draw(c);

        Drawable playBtnDrawable = mContext.getResources().getDrawable(resId);
        int newWidth = playBtnDrawable.getIntrinsicWidth();
        int newHeight = playBtnDrawable.getIntrinsicHeight();

        if (destWidth < newWidth) {
            newWidth = newWidth / 2;
            newHeight = newHeight / 2;
        }

        int marginWidth = (ResizeImage.getWidth() - newWidth) / 2;
        int marginHeight = (ResizeImage.getHeight() - newHeight) / 2;
        Rect newBounds = new Rect(marginWidth, marginHeight, marginWidth + newWidth, marginHeight
                + newHeight);

        playBtnDrawable.setBounds(newBounds);
        playBtnDrawable.setAlpha(alpha);
        playBtnDrawable.draw(c);

        return ResizeImage;
    }

    /**
     * Works like the overload above, but the overlay is the play button at full opacity, halved
     * when the box is smaller than it on either side.
     */
    public Bitmap makeupImage(Bitmap src, int destWidth, int destHeight) {

        Bitmap ResizeImage = Bitmap.createBitmap(destWidth, destHeight,
                Bitmap.Config.RGB_565);

        Drawable bgDrawable = new BitmapDrawable(mContext.getResources(), src);
        bgDrawable.setBounds(0, 0, destWidth, destHeight);

        Canvas c = new Canvas(ResizeImage);
        bgDrawable.draw(c);

        Drawable playBtnDrawable = mContext.getResources().getDrawable(
                R.drawable.mms_contents_play_button);
        int newWidth = playBtnDrawable.getIntrinsicWidth();
        int newHeight = playBtnDrawable.getIntrinsicHeight();

        if (destWidth < newWidth || destHeight < newHeight) {
            newWidth = newWidth / 2;
            newHeight = newHeight / 2;
        }

        int marginWidth = (ResizeImage.getWidth() - newWidth) / 2;
        int marginHeight = (ResizeImage.getHeight() - newHeight) / 2;
        Rect newBounds = new Rect(marginWidth, marginHeight, marginWidth + newWidth, marginHeight
                + newHeight);

        playBtnDrawable.setBounds(newBounds);
        playBtnDrawable.draw(c);

        return ResizeImage;
    }

    /**
     * For bitmap drawables, sets mirror or repeat tiling on both axes so the image fills bounds
     * larger than itself; other drawable types are returned unchanged.
     */
    public Drawable getDrawableCheckersImg(int resId, boolean mirrorFitting) {
        Drawable backgroundDrawable = mContext.getResources().getDrawable(resId);

        if (backgroundDrawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable)backgroundDrawable);
            if (mirrorFitting) {
                bitmapDrawable.setTileModeXY(TileMode.MIRROR, TileMode.MIRROR);
            } else {
                bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
            }
            backgroundDrawable = bitmapDrawable;
        }
        return backgroundDrawable;
    }

    /**
     * The aspect ratio is not kept, and null is returned when the Uri does not decode. The Uri is
     * opened a second time because the bounds pass consumed the first stream.
     */
    public Bitmap ImageFit(Uri src, int destWidth, int destHeight) throws IOException {
        // The sample size is chosen for the requested box, and the decoded image is then scaled
        // to destWidth x destHeight.
        Options opt = getDecodeOption(src, destWidth, destHeight);

        InputStream is = mContext.getContentResolver().openInputStream(src);
        Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
        is.close();
        Bitmap resultImage = null;

        if (bmp != null) {
            resultImage = Bitmap.createScaledBitmap(bmp, destWidth, destHeight, true);
            bmp.recycle();
        }

        return resultImage;
    }

    /**
     * Fills the box with list_defocus_bg_color and draws src centered at its intrinsic drawable
     * size, halved when it is wider than the box. A 300x100 drawable in a 200x200 box is drawn
     * 150x50 at (25, 75).
     */
    public Bitmap centerBgImage(Bitmap src, int destWidth, int destHeight) {
        Bitmap ResizeImage;

        int nBackColor = mContext.getResources().getColor(R.color.list_defocus_bg_color);
        ResizeImage = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(ResizeImage);
        c.drawColor(nBackColor);

        Drawable bgDrawable = getDrawable(src);

        int newWidth = bgDrawable.getIntrinsicWidth();
        int newHeight = bgDrawable.getIntrinsicHeight();

        if (destWidth < newWidth) {
            newWidth = newWidth / 2;
            newHeight = newHeight / 2;
        }

        int marginWidth = (ResizeImage.getWidth() - newWidth) / 2;
        int marginHeight = (ResizeImage.getHeight() - newHeight) / 2;
        Rect newBounds = new Rect(marginWidth, marginHeight, marginWidth + newWidth, marginHeight
                + newHeight);

        bgDrawable.setBounds(newBounds);
        bgDrawable.draw(c);

        return ResizeImage;
    }

    /**
     * Pixels for 100 dp, truncated to an int and cached from the first Context passed. A value of
     * 100 means density 1, where both conversions return their input.
     */
    static int nScale = 0;

    /**
     * Converts dp to pixels as nDip x nScale / 100 in integer math: at density 1.5, 10 dp gives 15
     * and 3 dp gives 4 (4.5 truncated). convertToDip reverses it, so 15 px gives 10.
     */
    public static int convertToPx(Context context, int nDip) {
        if (nScale == 0) {
            nScale = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context
                    .getResources().getDisplayMetrics());
        }
        return nScale != 100 ? nScale * nDip / 100 : nDip;
    }

    public static int convertToDip(Context context, int nPx) {
        if (nScale == 0) {
            nScale = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context
                    .getResources().getDisplayMetrics());
        }
        return nScale != 100 ? nPx * 100 / nScale : nPx;
    }

    /**
     * Treats nPx as a dp value and returns pixels: at density 2, an input of 10 returns 20,
     * truncated toward zero.
     */
    public static int convertPixelToDip(Context context, int nPx) {
        int dip = 0;
        dip = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nPx, context
                .getResources().getDisplayMetrics());
        return dip;
    }

    /**
     * The cast requires the resource to be a bitmap drawable; bounds are set to its intrinsic
     * size, as in getVideoIcon.
     */
    public Drawable getXboxIcon() {
        BitmapDrawable xboxIcon = (BitmapDrawable)mContext.getResources().getDrawable(
                R.drawable.xbox);
        xboxIcon.setBounds(0, 0, xboxIcon.getIntrinsicWidth(), xboxIcon.getIntrinsicHeight());
        return xboxIcon;
    }

    public Drawable getVideoIcon() {
        BitmapDrawable vodIcon = (BitmapDrawable)mContext.getResources().getDrawable(
                R.drawable.ic_menu_movie);
        vodIcon.setBounds(0, 0, vodIcon.getIntrinsicWidth(), vodIcon.getIntrinsicHeight());
        return vodIcon;
    }

    /**
     * Recycles the drawable's bitmap, after which the drawable must not be drawn; a null drawable
     * or bitmap is ignored.
     */
    public static void clearBitmap(BitmapDrawable bitmapDrawable) {
        if (bitmapDrawable != null) {
            Bitmap bmp = bitmapDrawable.getBitmap();
            if (bmp != null) {
                bmp.recycle();
            }
        }
    }

    /**
     * Posts the toast through runOnUiThread so it can be called from any thread; when the context
     * is not an Activity, no message is shown.
     */
    private void showErrorToast(final int resId) {
        if ((mContext instanceof Activity) == false)
            return;
        Activity act = (Activity)mContext;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
