/*
 * The constructor finds the image's name and content type, from the path and extension for a file
 * uri or from a provider query otherwise, falling back to the resolver's type, and then reads only
 * the pixel size. getResizedImageAsPart first tries to send the bytes unchanged when the size and
 * type allow, otherwise decodes smaller copies and compresses them to JPEG until one fits the byte
 * limit. Every read opens a new stream on the uri, so the source is read again for each try.
 */
package com.almero.app.mms.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.almero.app.mms.util.Log;
import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.PduPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image to attach to an MMS, given by its uri: its file name, content type and size, and a copy
 * scaled and compressed to fit a message's picture size and byte limit as a PDU part.
 */
public class UriImage {
    private static final String TAG = "UriImage";
    private static final boolean DEBUG = false;

    /** The JPEG quality tried first, and the lowest one tried before the picture is made smaller. */
    private static final int IMAGE_COMPRESSION_QUALITY = 85;
    /**
     * Quality drops in steps of 10 from 85, so 85, 75, 65 and 55 are tried; 45 falls below this
     * floor and ends the round.
     */
    private static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 50;
    /** Rounds of making the picture smaller before giving up. */
    private static final int NUMBER_OF_RESIZE_ATTEMPTS = 4;

    private final Context mContext;
    private final Uri mUri;
    private String mContentType;
    private String mSrc;
    /**
     * Stay 0 when the stream cannot be opened and become -1 from BitmapFactory when the data
     * cannot be decoded; both fail the greater-than-zero checks below.
     */
    private int mWidth;
    private int mHeight;

    public UriImage(Context context, Uri uri) {
        if ((null == context) || (null == uri)) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        mUri = uri;

        // A file uri's name is its last path segment; the extension is lowercased before the type
        // lookup.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            mSrc = uri.getLastPathSegment();
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mContentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension == null ? "" : extension.toLowerCase());
        } else {
            initFromContentUri(uri);
        }
        // Covers a file extension with no known type and a provider that gave no type.
        if (TextUtils.isEmpty(mContentType)) {
            mContentType = context.getContentResolver().getType(uri);
        }
        if (mSrc != null) {
            // Spaces in the name would otherwise go into the part's location, content id and name.
            mSrc = mSrc.replace(' ', '_');
        }
        decodeBoundsInfo();
    }

    private void initFromContentUri(Uri uri) {
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(uri,
                    new String[] { Images.Media.DISPLAY_NAME, Images.Media.MIME_TYPE },
                    null, null, null);
            // Only the first row is read.
            if (c != null && c.moveToFirst()) {
                mSrc = c.getString(0);
                mContentType = c.getString(1);
            }
        } catch (RuntimeException e) {
            // a provider without these columns: the type comes from getType below
            Log.w(TAG, "no name and type for " + uri + ": " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // A provider without a display name still gives a name from the path.
        if (mSrc == null) {
            mSrc = uri.getLastPathSegment();
        }
    }

    private void decodeBoundsInfo() {
        InputStream input = null;
        try {
            input = mContext.getContentResolver().openInputStream(mUri);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Only the header is read: decodeStream returns no bitmap and the sizes land in opt.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, opt);
            mWidth = opt.outWidth;
            mHeight = opt.outHeight;
        } catch (IOException e) {
            Log.e(TAG, "IOException caught while opening stream", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * The image as a JPEG part no wider than widthLimit, no higher than heightLimit and no larger
     * than byteLimit bytes; null when it can't be read or made that small.
     */
    public PduPart getResizedImageAsPart(int widthLimit, int heightLimit, int byteLimit) {
        PduPart part = new PduPart();
        // A null name falls back to "image", which a resized copy turns into "image.jpg".
        String src = (mSrc == null) ? "image" : mSrc;

        // An image that already fits goes as it is (a GIF keeps its animation).
        byte[] original = null;
        // For example, a 640x480 image under 1024x768 limits is read as it is, and readBytes still
        // returns null when it is over byteLimit, which sends it to the resize path.
        if (mContentType != null && mContentType.startsWith("image/")
                && mWidth > 0 && mWidth <= widthLimit && mHeight > 0 && mHeight <= heightLimit) {
            original = readBytes(byteLimit);
        }
        if (original != null) {
            part.setData(original);
            part.setContentType(mContentType.getBytes());
        } else {
            byte[] data = getResizedImageData(widthLimit, heightLimit, byteLimit);
            if (data == null) {
                if (DEBUG) Log.v(TAG, "Resize image failed.");
                return null;
            }
            part.setData(data);
            part.setContentType(ContentType.IMAGE_JPEG.getBytes());
            // "IMG_1.png" becomes "IMG_1.jpg"; a name whose only dot is its first character, such
            // as ".pic", has nothing cut and becomes ".pic.jpg".
            int dot = src.lastIndexOf('.');
            src = ((dot > 0) ? src.substring(0, dot) : src) + ".jpg";
        }
        part.setContentLocation(src.getBytes());
        // The content id is the name in angle brackets.
        part.setContentId(("<" + src + ">").getBytes());
        part.setName(src.getBytes());
        return part;
    }

    /**
     * The image's bytes, or null when it can't be read or is larger than byteLimit.
     */
    private byte[] readBytes(int byteLimit) {
        InputStream input = null;
        try {
            input = mContext.getContentResolver().openInputStream(mUri);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Stops as soon as the total passes byteLimit, so an oversized file is not read to its
            // end.
            while ((n = input.read(buffer)) > 0) {
                os.write(buffer, 0, n);
                if (os.size() > byteLimit) {
                    return null;
                }
            }
            return os.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private byte[] getResizedImageData(int widthLimit, int heightLimit, int byteLimit) {
        // Without a known size no scale can be worked out, so getResizedImageAsPart returns null.
        if (mWidth <= 0 || mHeight <= 0) {
            return null;
        }
        int scaleFactor = 1;
        // A 3000x2000 image with 640x480 limits: at 1, 2 and 4 the width is still over 640 (750 at
        // 4); at 8 it is 375x250, so the first try decodes at 8.
        while ((mWidth / scaleFactor > widthLimit) || (mHeight / scaleFactor > heightLimit)) {
            scaleFactor *= 2;
        }
        if (DEBUG) Log.v(TAG, "getResizedImageData: " + mWidth + "x" + mHeight + " / " + scaleFactor);

        // Each round decodes again from the stream at twice the scale, so after a start of 8 the
        // rounds are 8, 16, 32 and 64; a failed decode ends them all with null.
        for (int attempt = 0; attempt < NUMBER_OF_RESIZE_ATTEMPTS; attempt++, scaleFactor *= 2) {
            Bitmap b = decode(scaleFactor);
            if (b == null) {
                return null;
            }
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                for (int quality = IMAGE_COMPRESSION_QUALITY;
                        quality >= MINIMUM_IMAGE_COMPRESSION_QUALITY; quality -= 10) {
                    // The same buffer is reused for each quality.
                    os.reset();
                    b.compress(Bitmap.CompressFormat.JPEG, quality, os);
                    if (os.size() <= byteLimit) {
                        return os.toByteArray();
                    }
                }
            } finally {
                // The bitmap is recycled on every exit, including the return of a fitting result.
                b.recycle();
            }
        }
        return null;
    }

    private Bitmap decode(int scaleFactor) {
        InputStream input = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize makes the decoder skip pixels, so a factor of 8 gives about an eighth
            // of each side and less memory.
            options.inSampleSize = scaleFactor;
            input = mContext.getContentResolver().openInputStream(mUri);
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "out of memory decoding " + mUri);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
