package com.almero.app.mms.ui.contentbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;

import java.util.HashMap;

/**
 * Binds a screen to VoicePlaybackService: bindToService starts and binds the service and hands
 * back a token, unbindFromService gives the binding up again.
 */
public class VoicePlayUtils {
    private static final String TAG = "VoicePlayUtils";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /** The binding of each bound context, so a token unbinds exactly what it bound. */
    private static final HashMap<Context, ServiceBinder> sConnectionMap =
            new HashMap<Context, ServiceBinder>();

    /**
     * Stands for one binding; the context it was made on is the one that unbinds.
     */
    public static class ServiceToken {
        ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    /**
     * Starts VoicePlaybackService and binds to it, passing the connection's callbacks on to
     * callback. Returns null when the service cannot be bound.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        ContextWrapper cw = new ContextWrapper(context);
        cw.startService(new Intent(cw, VoicePlaybackService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        if (cw.bindService(new Intent().setClass(cw, VoicePlaybackService.class), sb, 0)) {
            sConnectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        Log.e(TAG, "Failed to bind to service");
        return null;
    }

    /**
     * Undoes bindToService for this token; a null or already released token does nothing.
     */
    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            if (DEBUG) Log.d(TAG, "Trying to unbind with null token");
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        ServiceBinder sb = sConnectionMap.remove(cw);
        if (sb == null) {
            if (DEBUG) Log.d(TAG, "Trying to unbind for unknown Context");
            return;
        }
        cw.unbindService(sb);
    }

    private static class ServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
        }
    }
}
