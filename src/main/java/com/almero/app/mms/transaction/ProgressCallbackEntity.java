package com.almero.app.mms.transaction;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.apache.http.entity.ByteArrayEntity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of an MMS upload. It is written out in pieces and, after each piece, the share sent so
 * far goes out as a PROGRESS_STATUS broadcast that MmsTransactionProgressReceiver keeps per
 * message. Downloads report through {@link #broadcastProgress}.
 */
public class ProgressCallbackEntity extends ByteArrayEntity {
    public static final String PROGRESS_STATUS_ACTION = "com.almero.app.mms.PROGRESS_STATUS";
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_TOKEN = "token";

    public static final int PROGRESS_START = 0;
    public static final int PROGRESS_COMPLETE = 100;

    private static final int DEFAULT_PIECE_SIZE = 4096;

    private final Context mContext;
    private final Uri mUri;
    private final byte[] mContent;

    public ProgressCallbackEntity(Context context, Uri uri, byte[] content) {
        super(content);
        mContext = context;
        mUri = uri;
        mContent = content;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        broadcastProgress(mContext, mUri, PROGRESS_START);

        int pos = 0;
        int totalLen = mContent.length;
        while (pos < totalLen) {
            int len = totalLen - pos;
            if (len > DEFAULT_PIECE_SIZE) {
                len = DEFAULT_PIECE_SIZE;
            }
            outstream.write(mContent, pos, len);
            outstream.flush();

            pos += len;
            broadcastProgress(mContext, mUri, (int) (pos * 100L / totalLen));
        }

        broadcastProgress(mContext, mUri, PROGRESS_COMPLETE);
    }

    /**
     * Nothing is sent without a message URI. The token is the message id.
     */
    public static void broadcastProgress(Context context, Uri uri, int progress) {
        if (context == null || uri == null) {
            return;
        }
        Intent intent = new Intent(PROGRESS_STATUS_ACTION);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_PROGRESS, progress);
        long token = -1;
        try {
            token = ContentUris.parseId(uri);
        } catch (NumberFormatException e) {
            // A box URI without an id carries no token.
        } catch (UnsupportedOperationException e) {
            // Not a hierarchical URI.
        }
        intent.putExtra(EXTRA_TOKEN, token);
        context.sendBroadcast(intent);
    }
}
