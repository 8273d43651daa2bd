/*
 * Plays one audio file at a time for clients bound through the IVoicePlaybackService stub, which
 * forwards openFile, play, pause, stop and audio-focus requests to the private methods below. A
 * client must open a path successfully before play has any effect, because play, stop and pause
 * act on the inner player only when it is initialized or playing. MultiPlayer wraps a MediaPlayer
 * and posts completion and error events to mMediaplayerHandler. Audio-focus changes and
 * storage-removal broadcasts are also handled by the service. The handler broadcasts completion
 * and focus events to the clients registered in mCallbacks. The service forwards focus changes to
 * clients and does not pause playback itself when focus is lost.
 */
package com.almero.app.mms.ui.contentbox;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class VoicePlaybackService extends Service {
    /**
     * Gates every debug and info log line in this class.
     */
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    private static final String TAG = "VoicePlaybackService";

    // Message ID
    private static final int PLAY_COMPLETE = 1;
    /**
     * Sent straight after PLAY_COMPLETE, so the timed wake lock taken in the completion listener
     * is released only after the completion broadcast has run.
     */
    private static final int RELEASE_WAKELOCK = 2;
    private static final int SDCARD_ACCESS_ERROR = 3;
    /**
     * arg1 of this message carries the AudioManager focus-change code.
     */
    private static final int FOCUSCHANGE = 4;

    /**
     * Created once by registerExternalStorageListener in onCreate, then unregistered and set to
     * null in onDestroy.
     */
    private BroadcastReceiver mUnmountReceiver = null;
    /**
     * Partial wake lock, set non-reference-counted in onCreate, so a single release ends it
     * however many times acquire ran.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Holds the most recent start id from onStartCommand and stays -1 while the service has only
     * been bound; onUnbind passes it to stopSelf.
     */
    private int mServiceStartId = -1;
    private String mFileToPlay;
    /**
     * Set by play and cleared by pause, stop and completion; it is read and written inside
     * synchronized (this) blocks because binder calls and handler messages can run on different
     * threads.
     */
    private boolean mIsPlaying = false;
    /**
     * Static and shared with ServiceStub, which registers clients on it directly; it is created in
     * onCreate, then killed and set to null in onDestroy.
     */
    private static RemoteCallbackList<IVoicePlaybackServiceCallback> mCallbacks = null;
    private MultiPlayer mPlayer;

    /**
     * A Handler built without a Looper uses the thread that constructs the service. All broadcasts
     * therefore run there one at a time, which RemoteCallbackList needs because broadcasts must
     * not overlap.
     */
    private Handler mMediaplayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PLAY_COMPLETE:
                onPlayCompleted();
                break;
            case RELEASE_WAKELOCK:
                mWakeLock.release();
                break;
            case SDCARD_ACCESS_ERROR:
                Toast.makeText(VoicePlaybackService.this, getString(R.string.error_app_internal), android.widget.Toast.LENGTH_SHORT).show();
                break;
            // Only full or transient loss and gain are forwarded to clients. Other focus
            // changes, such as ducking, are ignored.
            case FOCUSCHANGE:
            	switch (msg.arg1) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                	onAbandonAudioFocus();
            		break;
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                	onRequestAudioFocus();
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    };

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        	// AudioManager may call this on another thread, so the code is passed through the
        	// handler instead of broadcasting here.
        	mMediaplayerHandler.obtainMessage(FOCUSCHANGE, focusChange, 0).sendToTarget();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered before the player exists. An unmount broadcast calls stop,
        // which reads mPlayer, and it can only arrive after onCreate returns.
        registerExternalStorageListener();

        mPlayer = new MultiPlayer();
        // The handler must be set before any file is opened, because the completion and error
        // listeners post to it.
        mPlayer.setHandler(mMediaplayerHandler);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        mWakeLock.setReferenceCounted(false);

        // The callback list is recreated on each onCreate because onDestroy kills it and sets it
        // to null.
        mCallbacks = new RemoteCallbackList<IVoicePlaybackServiceCallback>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Focus is dropped first so AudioManager stops calling the listener while the service is
        // shutting down.
        abandonAudioFocus();

        mPlayer.release();
        mPlayer = null;
        // Pending messages are dropped before mCallbacks is set to null, so a queued PLAY_COMPLETE
        // cannot broadcast on a null list. Because this also removes a queued RELEASE_WAKELOCK,
        // the wake lock is released explicitly below.
        mMediaplayerHandler.removeCallbacksAndMessages(null);
        // delete receiver when service destroy
        if (mUnmountReceiver != null) {
            unregisterReceiver(mUnmountReceiver);
            mUnmountReceiver = null;
        }
        mWakeLock.release();
        mCallbacks.kill();
        mCallbacks = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same stub instance.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mServiceStartId = startId;
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // stopSelf(int) stops the service only if no later start request has arrived. Returning
        // true makes the system call onRebind when a client binds again.
        stopSelf(mServiceStartId);
        return true;
    }

    private final IBinder mBinder = new ServiceStub(this);

    /**
     * Holds the service through a WeakReference so the binder object does not keep the service
     * object alive. Its methods may run on binder threads, which is why the service's playback
     * methods lock on the service.
     */
    static class ServiceStub extends IVoicePlaybackService.Stub {
        WeakReference<VoicePlaybackService> mService;

        ServiceStub(VoicePlaybackService service) {
            mService = new WeakReference<VoicePlaybackService>(service);
        }

        @Override
        public void openFile(String path) {
            mService.get().open(path);
        }

        @Override
        public boolean isPlaying() {
            return mService.get().isPlaying();
        }

        @Override
        public void stop() {
            mService.get().stop();
        }

        @Override
        public void pause() {
            mService.get().pause();
        }

        @Override
        public void play() {
            mService.get().play();
        }

        @Override
        public String getPath() {
            return mService.get().getPath();
        }

        @Override
        public boolean registerCallback(IVoicePlaybackServiceCallback cb) throws RemoteException {
            // A null callback is rejected with false and never reaches the list.
            if (cb != null) {
                return mCallbacks.register(cb);
            } else {
                return false;
            }
        }

        @Override
        public boolean unregisterCallback(IVoicePlaybackServiceCallback cb) throws RemoteException {
            if (cb != null) {
                return mCallbacks.unregister(cb);
            } else {
                return false;
            }
        }
        
        @Override
        public void requestAudioFocus() throws RemoteException {
        	mService.get().requestAudioFocus();
        }
        
        @Override
        public void abandonAudioFocus() throws RemoteException {
        	mService.get().abandonAudioFocus();
        }
    }

    /**
     * Drops audio focus and stops playback whatever volume storagePath names, so a file on removed
     * storage is never left open.
     */
    private void closeExternalStorageFiles(String storagePath) {
    	abandonAudioFocus();
        stop();
    }

    private void registerExternalStorageListener() {
        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The null check on the action is not needed for matching, because only the
                    // three actions added to the filter below can reach this receiver.
                    if (action.equals(Intent.ACTION_MEDIA_EJECT)
                            || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                            || action.equals(Intent.ACTION_MEDIA_SHARED)) {
                        closeExternalStorageFiles(intent.getData().getPath());
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media mount broadcasts carry a file: URI. A filter with no data scheme would not
            // match intents that carry data, so this scheme is required.
            iFilter.addDataScheme("file");
            registerReceiver(mUnmountReceiver, iFilter);
        }
    }

    /**
     * A null path is ignored and the current state is kept. If prepare fails, stop clears
     * mFileToPlay, so getPath returns null after a failed open.
     */
    private void open(String path) {
        synchronized (this) {
            if (path != null) {
                mFileToPlay = path;
                mPlayer.setDataSource(mFileToPlay);
                if (!mPlayer.isInitialized()) {
                    stop();
                    if (DEBUG) Log.d(TAG, "Failed to open file for playback");
                }
            }
        }
    }

    /**
     * Does nothing until open has initialized the player. Calling it while playing calls start
     * again and leaves mIsPlaying true.
     */
    private void play() {
    	synchronized (this) {
            if (mPlayer.isInitialized()) {
                mPlayer.start();

                if (!mIsPlaying) {
                    mIsPlaying = true;
                }
            }
        }
    }

    /**
     * Acts only when mIsPlaying is true, so pausing twice or before play is harmless.
     */
    private void pause() {
    	synchronized (this) {
            if (isPlaying()) {
                mPlayer.pause();
                mIsPlaying = false;
            }
        }
    }

    private boolean isPlaying() {
        synchronized (this) {
            return mIsPlaying;
        }
    }

    /**
     * Returns the last successfully opened path, or null after stop or a failed open; it is read
     * without the lock.
     */
    private String getPath() {
        return mFileToPlay;
    }

    private void stop() {
        synchronized (this) {
            // The player is reset only if it holds a prepared file, but the path and the playing
            // flag are cleared in every case.
            if (mPlayer.isInitialized()) {
                mPlayer.stop();
            }
            mFileToPlay = null;
            mIsPlaying = false;
        }
    }

    /**
     * The flag is cleared under the lock, then clients are notified outside it. A RemoteException
     * from one client is printed and the loop goes on to the others.
     */
    private void onPlayCompleted() {
        synchronized (this) {
            mIsPlaying = false;
        }
        final int N = mCallbacks.beginBroadcast();
        if (DEBUG) Log.i(TAG, "mCallbacks.beginBroadcast() = " + N);
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onPlayCompleted();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }
    
    private void onRequestAudioFocus() {
        // Same broadcast pattern as onPlayCompleted, run on the handler when focus is gained.
        final int N = mCallbacks.beginBroadcast();
        if (DEBUG) Log.i(TAG, "mCallbacks.beginBroadcast() = " + N);
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onRequestAudioFocus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }
    
    private void onAbandonAudioFocus() {
        // Same broadcast pattern, run on the handler on full or transient focus loss.
        final int N = mCallbacks.beginBroadcast();
        if (DEBUG) Log.i(TAG, "mCallbacks.beginBroadcast() = " + N);
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onAbandonAudioFocus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }

    private void requestAudioFocus() {
        if (mAudioFocusListener != null) {
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Requests transient focus on the music stream and ignores the result. Later focus
            // changes reach clients through mAudioFocusListener and the handler.
            mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    private void abandonAudioFocus() {
        if (mAudioFocusListener != null) {
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    /**
     * Wraps one MediaPlayer. mIsInitialized is true only after a successful prepare, and false
     * after a reset, a failed open or an unknown error.
     */
    private class MultiPlayer {
        private MediaPlayer mMediaPlayer = new MediaPlayer();
        private Handler mHandler;
        private boolean mIsInitialized = false;

        MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // acquire a wakelock until the notify message has been delivered
                mWakeLock.acquire(30000);
                // The wake lock lasts at most 30000 ms even if RELEASE_WAKELOCK is never handled.
                mHandler.sendEmptyMessage(PLAY_COMPLETE);
                mHandler.sendEmptyMessage(RELEASE_WAKELOCK);
            }
        };

        MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                boolean returnValue = false;

                // Only MEDIA_ERROR_UNKNOWN is handled. The player is replaced by a fresh
                // MediaPlayer, whose listeners are attached again on the next setDataSource, and
                // an error toast is shown 2000 ms later. Returning true stops MediaPlayer from
                // also calling the completion listener. Other errors return false, so MediaPlayer
                // calls onCompletion, which posts PLAY_COMPLETE.
                switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    mIsInitialized = false;
                    mMediaPlayer.release();
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setWakeMode(VoicePlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(SDCARD_ACCESS_ERROR), 2000);

                    returnValue = true;
                    break;
                default:
                    if (DEBUG) Log.d(TAG, "Error: " + what + "," + extra);
                    break;
                }

                return returnValue;
            }
        };

        public MultiPlayer() {
            // With a partial wake mode, the player holds the CPU awake while playing.
            mMediaPlayer.setWakeMode(VoicePlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
        }

        /**
         * prepare() is synchronous. Only IOException and IllegalArgumentException are caught; they
         * leave the player reset for the next file and uninitialized. Other exceptions reach the
         * caller.
         */
        public void setDataSource(String path) {
            try {
                // The path is parsed as a URI, so both content: and file: strings are accepted.
                mMediaPlayer.setDataSource(VoicePlaybackService.this, Uri.parse(path));
                mMediaPlayer.setOnCompletionListener(listener);
                mMediaPlayer.setOnErrorListener(errorListener);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.prepare();
            } catch (IOException ex) {
                mMediaPlayer.reset();
                mIsInitialized = false;
                return;
            } catch (IllegalArgumentException ex) {
                mMediaPlayer.reset();
                mIsInitialized = false;
                return;
            }
            // Reached only when prepare returned normally.
            mIsInitialized = true;
        }

        public boolean isInitialized() {
           return mIsInitialized;
        }

        public void start() {
            mMediaPlayer.start();
        }

        public void stop() {
            // reset puts the MediaPlayer back to its idle state, so setDataSource can be called
            // for the next file.
            mMediaPlayer.reset();
            mIsInitialized = false;
        }

        public void release() {
            // The player is reset before release so mIsInitialized ends up false.
            stop();
            mMediaPlayer.release();
        }

        public void pause() {
            mMediaPlayer.pause();
        }

        public void setHandler(Handler handler) {
            mHandler = handler;
        }
    }

}
