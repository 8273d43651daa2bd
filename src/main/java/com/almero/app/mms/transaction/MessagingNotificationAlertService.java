/*
 * Plays the incoming-message alert as a started service and stops the service once the alert is
 * over. The alert can be a sound, a vibration or a screen wake-up. onStartCommand takes a
 * START_ALERT intent, clears pending timeouts and, while holding the service lock, calls the inner
 * alert object. That object checks the notification and secret-contact settings, the call state
 * and the ringer mode, then picks an in-call tone, a vibration or a notification sound. When a
 * sound starts, the service stays alive until the player completes or a one-minute timeout on a
 * background handler thread releases it; otherwise it stops at once, and mMediaPlayer is guarded
 * by the same service lock on both threads.
 */
package com.almero.app.mms.transaction;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemVibrator;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.SecretManager;

import java.io.File;

@SuppressLint("HandlerLeak")
public class MessagingNotificationAlertService extends Service {

    private static final String TAG = "MessagingNotificationAlertService";
    /**
     * Gates only the debug log of the final alert decision in startAlert.
     */
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    public static final String INTENT_ACTION_START_ALERT = "com.almero.app.mms.action.START_ALERT";
    public static final String INTENT_FIRST_ALERT = "first_alert";
    public static final String INTENT_ONLY_ONE_ALERT = "only_one_alert";
    public static final String INTENT_ADDRESS = "address";

    private static final int LED_NOTIFICATION_DURATION = 3000;
    /**
     * One-minute cap on a notification sound, used as the delay of the EVENT_STOP_SOUND_ALERT
     * message posted when playback starts.
     */
    private static final int SOUND_NOTIFICATION_MAX_DURATION = 60000;

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private Context mContext = null;

    /**
     * The single player shared by all alert paths; it is null when nothing plays, and each new
     * alert calls stopAlart before creating a replacement.
     */
    private MediaPlayer mMediaPlayer = null;
    private MessageNotificationAlert mMessageNotificationAlert = null;

    private static final int EVENT_STOP_SERVICE = 1;
    private static final int EVENT_STOP_SOUND_ALERT = 2;
    
    /**
     * Static and written only for first alerts, so later repeat alerts reuse the last first-alert
     * address for the secret-contact check.
     */
    private static String mRecentAddress = null;

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;
        mMessageNotificationAlert = new MessageNotificationAlert(getBaseContext());

        // Create a HandlerThread here because it should not use the main thread.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // The handler runs on this background thread, so timeout handling touches mMediaPlayer off
        // the main thread, hence the shared lock.
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    public class MessageNotificationAlert implements MediaPlayer.OnCompletionListener {

        private int mCallState = TelephonyManager.CALL_STATE_IDLE;

        private String AlertRing_inCall 
            = "/system/media/audio/messagenotify/VEGA_Message_default.ogg";

        private MessageNotificationAlert(Context con) {
            if (mContext == null) {
                mContext = con;
            }
        }

        /**
         * Stops the player only if it is playing, then always releases it and clears the field;
         * with no player it does nothing.
         */
        private void stopAlart() {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        /**
         * Returns true when no sound is left playing (silent mode, vibrate only, sound disabled,
         * or any exception), which makes startAlert stop the service. It returns false once a
         * player has started, leaving the stop to onCompletion or the timeout.
         */
        private boolean playAlert() {

            boolean retVal = true;
            int ringerMode = AudioManager.RINGER_MODE_NORMAL;
            AudioManager mAudioManager = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);
            ringerMode = mAudioManager.getRingerMode();

            try {

                String mTypeAlertBell = SettingEnvPersister.getTypeAlarmBell();

                switch (ringerMode) {
                    case AudioManager.RINGER_MODE_SILENT:
                        break;

                    case AudioManager.RINGER_MODE_VIBRATE:
                        playVibrator(500L);
                        break;

                    default:
                        // In normal mode vibration and sound are independent settings; for
                        // example, a bell type of "vibration" with sound enabled vibrates and
                        // skips the player, so retVal stays true.
                        if (SettingEnvPersister.getAlertVibration() 
                                || mTypeAlertBell.equals("vibration")) {
                            playVibrator(500L);
                        }

                        // A vibration bell type is only the vibration above.
                        if (SettingEnvPersister.getAlertSoundInRcv()
                                && !mTypeAlertBell.equals("vibration")) {

                            // Fall back to the default sound if the selected file is missing.
                            File f = new File(mTypeAlertBell);
                            if (!f.exists()) {
                                mTypeAlertBell 
                                    = "/system/media/audio/messagenotify/VEGA_Message_default.ogg";
                            }

                            mMediaPlayer = new MediaPlayer();
                            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                            mMediaPlayer.setOnCompletionListener(this);
                            // Category 3 plays from a stored URI instead of the file path, so the
                            // missing-file fallback above has no effect on it.
                            if(SettingEnvPersister.getCategotyAlarmBell() == 3){                                
                                Uri LguUri = Uri.parse(SettingEnvPersister.getLGUTypeAlarmBellUri());
                                mMediaPlayer.setDataSource(mContext, LguUri);
                            }else{
                            mMediaPlayer.setDataSource(mTypeAlertBell);
                            }
                            // prepare is synchronous; if it or setDataSource throws, control jumps
                            // to the catch with retVal still true.
                            mMediaPlayer.prepare();
                            mMediaPlayer.start();

                            // The message carries this exact player, so the handler releases it
                            // only if it is still the current one.
                            mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(
                                    EVENT_STOP_SOUND_ALERT, mMediaPlayer),
                                    SOUND_NOTIFICATION_MAX_DURATION);

                            retVal = false;

                        }
                }
            } catch (Exception Ex) {
                if (Ex != null) {
                    Log.e(TAG, Ex.getMessage());
                }
            }

            return retVal;
        }

        /**
         * Returns false when the tone started and true when setup failed, matching startAlert's
         * rule that true means the service stops at once. Playback uses the voice-call stream so
         * the tone goes where the call audio goes.
         */
        private boolean playAlertInCall() {

            boolean retVal = false;
            try {

                mMediaPlayer = new MediaPlayer();
                AudioManager mAudioManager = (AudioManager) mContext
                        .getSystemService(Context.AUDIO_SERVICE);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setDataSource(AlertRing_inCall);

                // The louder the call volume, the lower the player gain: stream volume 0 or 1
                // gives 1.0, 2 gives 0.7, 3 gives 0.5, and 4 or more gives 0.2.
                float mVolume = 0;
                int set_volume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                switch (set_volume) {
                    case 0:
                    case 1:
                        mVolume = 1.0f;
                        break;
                    case 2:
                        mVolume = 0.7f;
                        break;
                    case 3:
                        mVolume = 0.5f;
                        break;
                    default:
                        mVolume = 0.2f;
                        break;
                }

                mMediaPlayer.setVolume(mVolume, mVolume);
                mMediaPlayer.prepare();
                mMediaPlayer.start();

            } catch (Exception Ex) {
                if (Ex != null) {
                    Log.e(TAG, Ex.getMessage());
                }

                retVal = true;
            }

            return retVal;
        }

        /**
         * startAlarm starts true and is replaced only by the playback helpers, so every path that
         * plays no sound ends with stopSelf.
         */
        private void startAlert(boolean bFirstAlert, boolean bOnlyOneAlert) {
            boolean startAlarm = true;
            
            boolean bAlert = SettingEnvPersister.getNotificationInRcv();
            
            // The secret check runs only when an address is known and the secret build is active;
            // it can only turn a permitted alert off, never on.
            if (!TextUtils.isEmpty(mRecentAddress) && SecretManager.isSecretVersion()) {
                Contact contact = Contact.get(mRecentAddress, false);

                if (contact.isSecret()) {
                    Log.d(TAG, "secret contact alert");
                    if (!SecretManager.isSecretMessageReceiveAllowed(mContext)) {
                        bAlert = false;
                    }
                }
            }

            if (DEBUG) Log.d(TAG, "bAlert : " + bAlert);
            
            if (bAlert) {
                TelephonyManager mTelephonyManager = 
                    (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                mCallState = mTelephonyManager.getCallState();

                // Alert or not on notification
                boolean mVauleAlarmBell = SettingEnvPersister.getAlertRepetition();
                int mVauleAlarmBellInCall = SettingEnvPersister.getVauleAlarmBellInCall();

                // Repetition is scheduled by broadcast unless the intent asked for a single alert.
                if (mVauleAlarmBell && (bOnlyOneAlert == false)) {
                    // Set repetitive Alert
                    Intent alertIntent = new Intent("com.almero.app.mms.action.SET_2MIN_ALERT");
                    alertIntent.setClass(mContext, Message2MinReceiver.class);
                    mContext.sendBroadcast(alertIntent);
                }

                // During a call the in-call setting decides: 1 plays the quiet tone, 2 vibrates,
                // and 0 or any other value does nothing. Every other call state gets the normal
                // alert.
                switch (mCallState) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        switch (mVauleAlarmBellInCall) {
                            case 1:
                                stopAlart();
                                startAlarm = playAlertInCall();
                                break;
                            case 2:
                                stopAlart();
                                // startAlarm stays true here, so the service stops right after
                                // starting the 500 ms vibration.
                                playVibrator(500);
                                break;
                            case 0:
                            default:
                                break;
                        }
                        break;

                    default:
                        if (bFirstAlert == true) {
                            Log.d(TAG, "request to acquire wake lock and turn screen on. ");                            
                            // turn screen on and keep it on for 5 seconds.
                            final PowerManager pm = 
                                (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                            PowerManager.WakeLock mMsgNotificationWakeLock 
                            = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                    "MSG-NOTI");
                            // The timed acquire releases itself after 5000 ms, so no explicit
                            // release is needed.
                            mMsgNotificationWakeLock.acquire(5000);
                            
                            Log.d(TAG, "wake lock is acquired and screen is turned on");                        

                        }
                        stopAlart();
                        startAlarm = playAlert();
                        break;
                }
            }

            if (startAlarm) {
                stopSelf();
            }

        }

        /**
         * The vibration strength setting (1 when absent) is read, but the stock vibrator takes no
         * level, so it is not applied.
         */
        private void playVibrator(long mills) {
            int vibVol = Settings.System.getInt(getContentResolver(),
                    "notification_vibration_level",
                    1);

            SystemVibrator vibrator = 
                (SystemVibrator)(Vibrator)mContext
                                                .getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(mills);

        }

        /**
         * Cancels the pending timeout first, then releases the player only if it is the current
         * one. The service is stopped even when the player is stale.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mServiceHandler != null) {
                if (mServiceHandler.hasMessages(EVENT_STOP_SOUND_ALERT)) {
                    mServiceHandler.removeMessages(EVENT_STOP_SOUND_ALERT);
                }
            }

            synchronized (MessagingNotificationAlertService.this) {
                if (mMediaPlayer != null && mMediaPlayer.equals(mp)) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }

            stopSelf();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_NOT_STICKY keeps the system from restarting the service with a null intent.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent.getAction() != null 
             && intent.getAction().equalsIgnoreCase(INTENT_ACTION_START_ALERT)) {
            // Clears timeouts left by a previous alert so they cannot stop the service or release
            // the new player early.
            if (mServiceHandler.hasMessages(EVENT_STOP_SERVICE)) {
                mServiceHandler.removeMessages(EVENT_STOP_SERVICE);
            }

            if (mServiceHandler.hasMessages(EVENT_STOP_SOUND_ALERT)) {
                mServiceHandler.removeMessages(EVENT_STOP_SOUND_ALERT);
            }

            boolean bFirstAlert = intent.getBooleanExtra(INTENT_FIRST_ALERT, false);
            boolean bOnlyOneAlert = intent.getBooleanExtra(INTENT_ONLY_ONE_ALERT, false);
            if (bFirstAlert) {
                mRecentAddress = intent.getStringExtra(INTENT_ADDRESS);
            }
            // Holding the service lock while startAlert creates or releases mMediaPlayer keeps the
            // handler thread from touching it at the same time.
            synchronized (this) {
                mMessageNotificationAlert.startAlert(bFirstAlert, bOnlyOneAlert);
            }
        } else {
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    /**
     * Releases any playing sound, then quits the looper so the handler thread ends. Setting the
     * handler to null makes a late onCompletion skip its timeout cleanup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMessageNotificationAlert != null) {
            synchronized (this) {
                mMessageNotificationAlert.stopAlart();
            }
            mMessageNotificationAlert = null;
        }

        mServiceLooper.quit();
        mServiceHandler = null;

    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {
                case EVENT_STOP_SERVICE:
                    stopSelf();
                    break;

                case EVENT_STOP_SOUND_ALERT:
                    // The sound notification has played for a long time.
                    // Now this module will release it forcibly.
                    Log.i(TAG, "[MessagingNotificationAlertService]"
                            + "Notification sound is stopped, because maximun duration is 1 minute.");
                    synchronized (MessagingNotificationAlertService.this) {
                        // The identity check skips stale timeouts whose player was already
                        // replaced or released.
                        if (mMediaPlayer != null && mMediaPlayer == message.obj) {
                            mMediaPlayer.stop();
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                            stopSelf();
                        }
                    }
                    break;
            }

        }
    }

}
