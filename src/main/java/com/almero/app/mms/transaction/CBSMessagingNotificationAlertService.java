/*
 * Plays a one-shot cell broadcast alert through a started service: an intent carrying the start
 * action makes the service hand off to its inner alert object, which checks the call state and
 * ringer mode and then vibrates, plays a tone, or both. The alert object owns at most one
 * MediaPlayer at a time, and both onDestroy and the next alert release it. When playback finishes,
 * fails or is skipped, the service stops itself, so each alert is meant to run and then end.
 */
package com.almero.app.mms.transaction;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemVibrator;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.util.Log;

import java.io.File;

public class CBSMessagingNotificationAlertService extends Service {
	private static final String TAG = "CBSMessagingNotificationAlertService";
	/**
	 * Created in onCreate, so it is non-null by the time onStartCommand handles an intent.
	 */
	CBSMessageNotificationAlert mCBSMessageNotificationAlert = null;
	/**
	 * Keys for the boolean extras that onStartCommand reads; each defaults to false when the
	 * intent lacks it.
	 */
	public static final String INTENT_FIRST_ALERT = "first_alert";
	public static final String INTENT_ONLY_ONE_ALERT = "only_one_alert";
	public static final String INTENT_ACTION_START_CBS_ALERT = "com.almero.app.mms.action.START_CBS_ALERT";
	
	@Override
	public void onCreate() {
		super.onCreate();
		mCBSMessageNotificationAlert = new CBSMessageNotificationAlert(getBaseContext());
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// A null intent or an empty action starts no alert; the service just stops.
		if(intent == null || TextUtils.isEmpty(intent.getAction())){
			stopSelf();
		} else if(intent.getAction()!= null &&
				intent.getAction().equalsIgnoreCase(INTENT_ACTION_START_CBS_ALERT)){
			boolean bFirstAlert = intent.getBooleanExtra(INTENT_FIRST_ALERT, false);
			boolean bOnlyOneAlert = intent.getBooleanExtra(INTENT_ONLY_ONE_ALERT, false);
			mCBSMessageNotificationAlert.startAlert(bFirstAlert,bOnlyOneAlert);
		} else {
			stopSelf();
		}
		// START_NOT_STICKY means the system does not recreate the service to replay an alert after
		// killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mCBSMessageNotificationAlert != null) {
			// Releases any player still running so the audio resource does not outlive the
			// service.
			mCBSMessageNotificationAlert.stopAlart();
		}
	}
	
	/**
	 * Non-static so that it can call the service's stopSelf and getContentResolver directly.
	 */
	public class CBSMessageNotificationAlert implements MediaPlayer.OnCompletionListener{
	
			/**
			 * The single player in use; it is null whenever nothing is prepared, and it is reset
			 * by stopAlart and onCompletion.
			 */
			private MediaPlayer mMediaPlayer = null;
			
		    /**
		     * Fixed tone played on the voice-call stream during a call; the ringer-mode path uses
		     * its own fallback literal.
		     */
		    private String AlertRing_inCall = "/system/media/audio/messagenotify/VEGA_Message_default.ogg";
		    private Context mContext;
		    private CBSMessageNotificationAlert(Context context) {
		    	mContext = context;
		    }
		    
		    private void stopAlart() {
		    	// stop() is called only while playing, but release() always runs, so a paused or
		    	// prepared player is freed too.
		    	if (mMediaPlayer != null) {
		            if (mMediaPlayer.isPlaying()) {
		                mMediaPlayer.stop();
		            }
		            mMediaPlayer.release();
		            mMediaPlayer = null;
		        }
		    }
		    
		    private void playAlert() {
		        		    	
		    	AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);	
		    	int ringerMode = mAudioManager.getRingerMode();
		    	try {
					
			    	// A null bell type makes the equals calls below throw; the catch block then
			    	// stops the service.
			    	String mTypeAlertBell = SettingEnvPersister.getTypeAlarmBell();
		
					switch(ringerMode)
					
					{
						case AudioManager.RINGER_MODE_NORMAL:
							{
								if(SettingEnvPersister.getAlertVibration() || mTypeAlertBell.equals("vibration")) {
									playVibrator(500);
								}
								
								// With sound on receipt turned off, or a vibration bell type, the
								// alert is only the vibration above.
								if(!SettingEnvPersister.getAlertSoundInRcv() || mTypeAlertBell.equals("vibration")) {
									stopSelf();
									break;
								}
								
								File f = new File(mTypeAlertBell);
								// A bell path that no longer exists falls back to the built-in
								// tone rather than failing in setDataSource.
								if(!f.exists()) {
									mTypeAlertBell =  "/system/media/audio/messagenotify/VEGA_Message_default.ogg";
								}
								
								mMediaPlayer = new MediaPlayer();
								mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION); // Set the Audio palyer Streaming to MSg Notification
    	            			mMediaPlayer.setOnCompletionListener(this);
    	            			
    	            			// Category 3 takes its tone from a stored URI, resolved through
    	            			// the context, instead of the file path.
    	            			if (SettingEnvPersister.getCategotyAlarmBell() == 3) {
        	            			mMediaPlayer.setDataSource(mContext, Uri.parse(SettingEnvPersister.getLGUTypeAlarmBellUri()));
    	            			} else {
        	            			mMediaPlayer.setDataSource(mTypeAlertBell);
    	            			}
    		    		    	// prepare() is synchronous, so start() can follow at once; any
    		    		    	// failure lands in the catch and stops the service.
    		    		    	mMediaPlayer.prepare();
    		    		    	mMediaPlayer.start();
							}
							
							break;
						case AudioManager.RINGER_MODE_SILENT:
							stopSelf();
							break;
						// Vibrate mode always vibrates, whatever the alert settings say, and never
						// plays sound.
						case AudioManager.RINGER_MODE_VIBRATE:
							{
								playVibrator(500);
							}
							stopSelf();
							break;
						// Here a "vibration" bell type does not skip playback; only the
						// sound-on-receipt setting does.
						default:
							if(SettingEnvPersister.getAlertVibration() 
																|| mTypeAlertBell.equals("vibration")) {
								playVibrator(500);
							}
							
							if(!SettingEnvPersister.getAlertSoundInRcv()) {
								break;
							}
							File f = new File(mTypeAlertBell);
							if(!f.exists()) {
								mTypeAlertBell =  "/system/media/audio/messagenotify/VEGA_Message_default.ogg";
							}
							
							mMediaPlayer = new MediaPlayer();
							mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION); // Set the Audio palyer Streaming to MSg Notification
	            			mMediaPlayer.setOnCompletionListener(this);
	            			if (SettingEnvPersister.getCategotyAlarmBell() == 3) {
    	            			mMediaPlayer.setDataSource(mContext, Uri.parse(SettingEnvPersister.getLGUTypeAlarmBellUri()));
	            			} else {
    	            			mMediaPlayer.setDataSource(mTypeAlertBell);
	            			}
	    		    		mMediaPlayer.prepare();
	    		    		mMediaPlayer.start();
							
							
							break;
					}
				} catch (Exception e) {
					if(e != null) {
						Log.e(TAG,e.getMessage());
					}
					stopSelf();
				}
		    }
		    
		    private void playAlertInCall() {
		        try {
		            mMediaPlayer = new MediaPlayer();

					AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL); // Set the Audio palyer Streaming to STREAM_VOICE_CALL
	    			mMediaPlayer.setOnCompletionListener(this);
		            mMediaPlayer.setDataSource(AlertRing_inCall);
		             
		            // The alert volume falls as the call volume rises, e.g. call volume 0 or 1
		            // gives 1.0, 2 gives 0.7, 3 gives 0.5, and 5 falls to the default of 0.2.
		            float set_volume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		            float mVolume = 0;
		            switch((int)set_volume)
		            {
		            	case 2:
		            		mVolume = 0.7f;
		            		break;
		            	case 3:
		            		mVolume = 0.5f;
		            		break;
		            	case 0:
		            	case 1:
		            		mVolume = 1;
		            		break;
		            	default:
		            		mVolume = 0.2f;
		            		break;
		            }
		            
		            mMediaPlayer.setVolume(mVolume, mVolume);
		            mMediaPlayer.prepare();
		            mMediaPlayer.start();
		            
		        } catch (Exception e) {
		        	if(e != null) {
						Log.e(TAG,e.getMessage());
		        	}
		        	stopSelf();
		        }
		    }
		    private void startAlert(boolean bFirstAlert, boolean bOnlyOneAlert) {
		    	
		    	TelephonyManager mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    	
		    	// Both ringing and off-hook count as in a call, since any state other than idle
		    	// takes the in-call branch.
		    	boolean mIncall = (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) ? true : false;

    	        SettingEnvPersister.getAlertRepetition();
    			int mVauleAlarmBellInCall = SettingEnvPersister.getVauleAlarmBellInCall();
    			
    			
    			if(!mIncall){
    				PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
    				// The timed acquire turns the screen on and releases itself after 5000 ms, so
    				// no explicit release is needed.
    				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "MSG-NOTI");
    				wl.acquire(5000); 
    				// Releasing the old player first keeps playAlert from overwriting the field
    				// while an earlier player is still held.
    				stopAlart();
    				
    	    		playAlert();
    			} else {
    				// In a call, setting 1 plays the quiet in-call tone, 0 gives no alert at all,
    				// and any other value only vibrates for 500 ms.
    				switch (mVauleAlarmBellInCall) {
    	             case 1:
    	            	 stopAlart();
    	            	 playAlertInCall();
    	            	 break;
    	             case 0:
    	            	 stopSelf();
    	            	 break;
    	             default:
    	            	 stopAlart();
    	            	 playVibrator(500);
    	            	 stopSelf();
    	             	break;
    	             
    				}
    				
    			}
		    }    
		    private void playVibrator(long mills) {
				// The vibration level comes from a system setting and is 1 when the setting is
				// absent; the stock vibrator takes no level, so it is not applied.
				int vibVol = Settings.System.getInt(getContentResolver(), 
						"notification_vibration_level", 1); 
				Vibrator mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
				
				// The cast assumes the system vibrator service is a SystemVibrator; the duration
				// is in milliseconds.
				SystemVibrator sVibrator = (SystemVibrator)mVibrator;
				sVibrator.vibrate(mills);	
			}
		    
		    @Override
		    public void onCompletion(MediaPlayer mp) {
		        // Only the player this object currently holds is released, yet the service stops
		        // whatever player finished.
		        if (mMediaPlayer.equals(mp)) {
		            if (mMediaPlayer != null) {
		                mMediaPlayer.stop();
		                mMediaPlayer.release();
		                mMediaPlayer = null;
		            }
		        }
		        stopSelf();
		    }
		}	 
}
