package com.almero.app.mms.ui.contentbox;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the play time of voice recordings whose media store row has none, one at a time on a
 * worker thread, and writes it into the row of the list that shows the recording: the TextView
 * tagged with the recording's URI. Play times found are kept, so a row bound again shows at once.
 */
public class VoiceRecordDurationLoader {
    private static final String TAG = "VoiceRecordDurationLoader";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final HashMap<Uri, Integer> mDurations = new HashMap<Uri, Integer>();
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public VoiceRecordDurationLoader(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Shows the play time of uri in the view under parent tagged with uri, now when it is known,
     * else once it has been read. Nothing happens after destroy().
     */
    public void voiceRecordDurationInfoLoad(final Uri uri, final ViewGroup parent) {
        if (uri == null || parent == null) {
            return;
        }
        Integer known;
        synchronized (mDurations) {
            known = mDurations.get(uri);
        }
        if (known != null) {
            showDuration(uri, parent, known);
            return;
        }
        final ExecutorService executor = mExecutor;
        if (executor == null || executor.isShutdown()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final int duration = readDuration(uri);
                synchronized (mDurations) {
                    mDurations.put(uri, duration);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mExecutor != null) {
                            showDuration(uri, parent, duration);
                        }
                    }
                });
            }
        });
    }

    /**
     * The play time in milliseconds, 0 when the file cannot be read.
     */
    private int readDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mContext, uri);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(value)) {
                return Integer.parseInt(value);
            }
        } catch (RuntimeException e) {
            if (DEBUG) Log.w(TAG, "readDuration: " + uri + " : " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                if (DEBUG) Log.w(TAG, "readDuration: release : " + e);
            }
        }
        return 0;
    }

    /**
     * The row may have been recycled for another recording meanwhile; then no view carries the
     * tag and nothing is written.
     */
    private void showDuration(Uri uri, ViewGroup parent, int duration) {
        View view = parent.findViewWithTag(uri);
        if (view instanceof TextView) {
            if (duration > 0) {
                ((TextView) view).setText(
                        VoiceRecordContentsListItem.getDurationString(mContext, duration + 500));
            } else {
                ((TextView) view).setText("Unknown");
            }
        }
    }

    /**
     * Stops the worker; play times still being read are dropped.
     */
    public void destroy() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        synchronized (mDurations) {
            mDurations.clear();
        }
    }
}
