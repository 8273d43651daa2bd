/*
 * Shows a black overlay panel made of two system windows and fills its lower area with one of
 * three views: a list of new messages and missed calls, a pager for one item, or a single
 * notification view. onStartCommand picks the mode from the intent action. mCurrentWindow records
 * the mode; the close button, the sleep timer, setTitle and onDestroy all branch on it. List data
 * comes back asynchronously through mCompleteListener once startQuery or reQuery finishes. A
 * 6-second inactivity timer, reset by touches, broadcasts a screen-off request and stops the
 * service; onDestroy removes the windows, receivers and shared list state.
 */
package com.almero.app.mms.smartcover;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.ServiceManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.statusbar.IStatusBarService;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;

import java.util.ArrayList;
import java.util.List;

public class SmartCoverService extends Service {
	private static final String TAG = "SmartCoverService";
	
	/**
	 * Action that opens list mode in onStartCommand; a repeat while already in list mode is
	 * ignored.
	 */
	private static final String START_COVER_SERVICE = "com.almero.smartcover.START_INDEPENDENT_APPS.Contact";
	
	/**
	 * Sent by broadcastClose and also received by mReceiver. The EVENT_TYPE extra names the
	 * sender, and SCBroadcastReceiver stops this service only when another sender is named.
	 */
	private static final String SMART_COVER_INTERRRUPT = "com.almero.smartcover.CLOSE_INDEPENDENT_APPS";
	/**
	 * Registered with RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach it; the tMode
	 * extra decides how soon the service stops.
	 */
	public static final String SMART_COVER_INTERRRUPT_FOR_CALL = "com.almero.app.mms.smartcover.interrupt.call";
	private static final String SMART_COVER_INTERRRUPT_TYPE = "EVENT_TYPE";
	
	public static final String T_MODE = "tMode";
	
	private static final String SMART_COVER_NOTI = "com.almero.app.mms.action.SMARTCOVER";
	/**
	 * mReceiver is registered for this action, but SCBroadcastReceiver has no branch for it, so
	 * such a broadcast is only logged.
	 */
	private static final String SMART_COVER_OPEN = "android.intent.action.LID_STATE";

	private static final String ACTION_VOLTE = "com.almero.action.VoLTE_INDICATOR_VISIBLE";

	private static final String ACTION_VPROTECTION = "com.almero.pps.dms.hold.set_enable";
	
	private static final String ACTION_KT_HDVOICE = "com.almero.callmode.HDVoiceOnOff.SETTINGS";

	/**
	 * Built lazily by getAdapter from mList's cache; reQuery sets it to null so the next
	 * getAdapter call wraps the fresh list.
	 */
	private SmartMessageListAdapter mAdapter = null;
	private MessageList mList = null;
	private SmartMessagePager mMessagePager = null;
	private NewMessageQueryHandler mNewMessageQueryHandler = null;
	private WindowManager mWindowManager = null;
	private LinearLayout mBackgroundView = null;
	private LinearLayout mMainView = null;
	private LinearLayout mMainBottom = null;
	private LinearLayout mVProtectionLayout = null;
	private ListView mListView = null;
	private ImageButton mCloseButton = null;
	private Context mContext = null;
	private TextView mTitleView = null;
	private SmartNotiView mSmartNotiView = null;
	private TelephonyManager mTelephonyManager = null;
	private boolean mIsVoLTE = false;
	/**
	 * 9 is the value setVoLTE falls back to when the carrier string is null or unrecognised; it is
	 * passed on to the adapter and the pager.
	 */
	private int mVoLTEVendor = 9;

	private static final int VENDOR_SKT = 5;
	private static final int VENDOR_KT = 8;
	private static final int VENDOR_LGU = 6;
	
	
	private boolean mIsHDVoiceOn = false;
	private boolean mUseHDIcon = false;
	
	private final int CURRENT_WINDOW_NONE = -1;

	private final int CURRENT_WINDOW_LIST = 0;
	private final int CURRENT_WINDOW_VIEWER = 1;
	private final int CURRENT_WINDOW_NOTI = 2;
	private final int CURRENT_WINDOW_VPROTECTION = 3;

	/**
	 * Mode state read by initMainBottomViewForNoti, setTitle, the close button, the sleep runnable
	 * and onDestroy, so it must be updated whenever a different view is put into mMainBottom.
	 */
	private int mCurrentWindow = CURRENT_WINDOW_NONE;
	
	private boolean listQueryComplete = false;
	private Handler mSleepHandler = null;
	private Runnable mSleepRunnable = null;
	
	/**
	 * Milliseconds without touches before mSleepRunnable runs.
	 */
	private int delayForSleep = 6000;

	private final int CALL_STATE_NONE = -1;
	private final int CALL_STATE_IDLE = 0;
	private final int CALL_STATE_BUSY = 1;
	/**
	 * Only equality with CALL_STATE_IDLE is ever tested. Any other value, including a raw off-hook
	 * state that initCallState may copy straight from TelephonyManager, counts as a call in
	 * progress.
	 */
	private int callStateFlag = CALL_STATE_NONE;
	
	private boolean mVProtectionEnable = false;
	/**
	 * Set only by registerVProtectionReceiver; unregisterReceiver checks it so a receiver that was
	 * never registered is not unregistered.
	 */
	private boolean mVProtectionReceiverRegi = false;
	/**
	 * Once created, it also stops showSmartCoverHost from re-enabling the host in onDestroy.
	 */
	private Toast newMessageToast = null;
	/**
	 * While true, showSmartCoverHost sends nothing.
	 */
	private boolean tMode = false;

	private SmartMessageView mSmartMessageViewForNoti = null;

	/**
	 * Runs when the shared new-items list finishes loading. It removes itself first, so it fires
	 * once per startQuery or reQuery.
	 */
	protected MessageList.CompleteListener mCompleteListener = new MessageList.CompleteListener() {
		@Override
		public void onMessageListComplete() {
			Log.d(TAG, "mCompleteListener.onMessageListComplete()");
			MessageList.removeCompleteListener(MessageList.LOC_INBOX_NEW_LIST);
			// With no list stored, nothing can be shown, so the service ends.
			if (setNewCallMessageList(MessageList.get(MessageList.LOC_INBOX_NEW_LIST)) == false) {
				Log.d(TAG, "MessageList.get(MessageList.LOC_INBOX_NEW_LIST) null");
				stopSelf();
				return;
			}
			Log.d(TAG, "mList.size() : " + mList.size());
			listQueryComplete = true;
			// If the mode changed while the query ran, the list is stored but not displayed.
			if (mCurrentWindow == CURRENT_WINDOW_LIST) {
				Log.d(TAG, "getAdapter().getCount() : " + getAdapter().getCount());
				if (getAdapter().getCount() == 0) {
					stopSelf();
				} else {
					Log.i(TAG, "onMessageListComplete() mVProtectionEnable : " + mVProtectionEnable);
					// After reQuery the existing list view is reused; showNewViewer removed it
					// from mMainBottom, so it is added back below.
					if (mListView == null) {
						mListView = new ListView(getApplicationContext());
					}
					// The HD icon and vendor flags are pushed before notifyDataSetChanged so the
					// rows are drawn with the current values.
					getAdapter().setUseHDIcon(mUseHDIcon);
					getAdapter().setVendor(mVoLTEVendor);
					getAdapter().notifyDataSetChanged();
					mListView.setAdapter(getAdapter());
					mMainBottom.addView(mListView);
					setClickListnerToListView();
					setTouchListnerToListView();
					setSleepHandler();
					setTitle();
				}
			}
		}
	};

	private final BroadcastReceiver mReceiver = new SCBroadcastReceiver();

	/**
	 * Derives the VoLTE flag and HD icon flag from the indicator broadcast. On single-LTE models
	 * both are forced off while roaming. Otherwise both need HDVoice true and VoLTEPreferred,
	 * which defaults to true; for example, HDVoice true with VoLTEPreferred absent gives true.
	 */
	private final BroadcastReceiver mVoLTEReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_VOLTE)) {
				// Under isKTModel only the VoLTE flag is set here; the icon flag is changed only
				// by onServiceStateChanged.
				if (FeatureConfig.isKTModel() != false) {
					setVoLTE(intent.getBooleanExtra("HDVoice", false), intent.getStringExtra("MobileCarrier"));
				} else{
					if (FeatureConfig.isSingleLTE() != false){
						setVoLTE(!TelephonyManager.getDefault().isNetworkRoaming() && intent.getBooleanExtra("HDVoice", false), intent.getStringExtra("MobileCarrier"));
						setUseHDIcon(!TelephonyManager.getDefault().isNetworkRoaming() && intent.getBooleanExtra("HDVoice", false));
					} else {
						setVoLTE(intent.getBooleanExtra("HDVoice", false) && intent.getBooleanExtra("VoLTEPreferred", true), intent.getStringExtra("MobileCarrier"));
						setUseHDIcon(intent.getBooleanExtra("HDVoice", false) && intent.getBooleanExtra("VoLTEPreferred", true));
					}
				}
			} else if (intent.getAction().equals(ACTION_KT_HDVOICE)) {
				Log.d(TAG, "ACTION_KT_HDVOICE");
				if (FeatureConfig.isKTModel() != false) {
				}
			}
		}
	};
	
	/**
	 * Maps the carrier string to a vendor code. The code is reset to 9 first, so a null carrier
	 * clears an earlier match. The first two comparisons ignore case but the prefix test does not,
	 * so a carrier starting with a lowercase prefix gets 9.
	 */
	private void setVoLTE(boolean isVoLTE, String vendor) {
		mIsVoLTE = isVoLTE;
		Log.w(TAG, "setVoLTE() mIsVoLTE : " + mIsVoLTE);
		mVoLTEVendor = 9;
		if (vendor != null) {
			if (vendor.equalsIgnoreCase("SKT")) {
				mVoLTEVendor = VENDOR_SKT;
			} else if (vendor.equalsIgnoreCase("KT")) {
				mVoLTEVendor = VENDOR_KT;
			} else if (vendor.startsWith("LG")) {
				mVoLTEVendor = VENDOR_LGU;
			} else {
				mVoLTEVendor = 9; // NONE
			}
		}
	}

	/**
	 * Keeps callStateFlag current for onStartCommand's idle check; the service-state callback
	 * updates the HD icon flag only under isKTModel.
	 */
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				callStateFlag = CALL_STATE_IDLE;
				Log.d(TAG, "PhoneStateListener CALL_STATE_IDLE");
			} else {
				callStateFlag = CALL_STATE_BUSY;
				Log.d(TAG, "PhoneStateListener CALL_STATE_BUSY " + state);
			}
		}

		public void onServiceStateChanged(ServiceState serviceState) {
			if (FeatureConfig.isKTModel() != false) {
				// The icon is shown only when HD voice is on, the phone is in service and it is
				// not roaming; any one of these being false hides it.
				setUseHDIcon(mIsHDVoiceOn && serviceState.getState() == ServiceState.STATE_IN_SERVICE && !TelephonyManager.getDefault().isNetworkRoaming());
			}
		}

	};
	
	/**
	 * One listener subscribes to both service-state and call-state events; initCallState relies on
	 * mTelephonyManager being set here first.
	 */
	private void setTelephonyManger() {
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE);
		if (FeatureConfig.isKTModel() != false) {
		}
	}

	private void unreisterTelephonyManger() {
		if (null != mTelephonyManager) {
			// LISTEN_NONE ends both subscriptions made in setTelephonyManger.
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	private void setUseHDIcon(boolean value){
		mUseHDIcon = value;
	}

	/**
	 * Extra value 1 shows the protection layout and attaches a touch listener that returns true,
	 * so touches on the layout go no further to the views beneath it. Any other value, including
	 * the default 0, hides the layout. mVProtectionLayout is created by initWindow, which the
	 * callers run through checkWindow before registering this receiver.
	 */
	private final BroadcastReceiver mVProtectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "mVProtectionReceiver onReceive");
			if (intent.getAction().equals(ACTION_VPROTECTION)) {
				Log.i(TAG, "mVProtectionReceiver onReceive " + ACTION_VPROTECTION);
				int lockEnable = intent.getIntExtra("SET_DMS_LOCK_ENABLE", 0);
				if (lockEnable == 1) {
					Log.i(TAG, "SET_DMS_LOCK_ENABLE : Enable");
					mVProtectionEnable = true;
					mVProtectionLayout.setVisibility(View.VISIBLE);
					mVProtectionLayout.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
				} else {
					Log.i(TAG, "SET_DMS_LOCK_ENABLE : Disable");
					mVProtectionEnable = false;
					mVProtectionLayout.setVisibility(View.GONE);
				}
			}
		}
	};
	
	private void registerVProtectionReceiver() {
		IntentFilter filter = new IntentFilter(ACTION_VPROTECTION);
		// The permission argument means only broadcasters holding that permission are delivered to
		// this receiver.
		registerReceiver(mVProtectionReceiver, filter, SecretManager.PERMISSION_CHANGE_PROTECTION, null,
				Context.RECEIVER_EXPORTED);
		mVProtectionReceiverRegi = true;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding is not supported.
		return null;
	}

	private void initCallState() {
		// Seeds callStateFlag before any call-state callback arrives, so the first
		// SMART_COVER_NOTI is not treated as a busy line.
		callStateFlag = mTelephonyManager.getCallState();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");
		mContext = getApplicationContext();
		notifyStatusbar(true);
		// Set-up order matters: telephony must exist before initCallState, and the sleep handler
		// must exist before any setSleepHandler call, which does nothing without it.
		registerSmartCoverOpenReceiver();
		registerSmartCoverInterruptReceiver();
		registerSmartCoverInterrupForCallReceiver();
		registerVoLTEReceiver();
		setTelephonyManger();
		initCallState();
		initSleepHandler();
	}

	/**
	 * Shows one cached toast instead of the cover UI and then ends the service.
	 */
	private void showNewMessageToast() {
		if (newMessageToast == null) {
			newMessageToast = com.almero.app.mms.util.Toast.makeText(SmartCoverService.this, getString(R.string.noti_newmsg), Toast.LENGTH_SHORT);
			newMessageToast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 450);
		}
		newMessageToast.show();
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		// A restart with a null intent skips all dispatch and only returns super's start mode.
		if (intent != null) {
			String action = intent.getAction();
			// Every handled start first stops a pending sleep timer and hides the host, whichever
			// action follows.
			cancelSleepHandler();
			hideSmartCoverHost();
			if (action != null) {
				if (action.equalsIgnoreCase(SMART_COVER_NOTI)) {
					Log.d(TAG, "SMART_COVER_NOTI");
					// In the shown code isSmartCoverClosed returns false, so this action reaches
					// the else branch and stops the service.
					if (isSmartCoverClosed()) {
						if (doNotNewMessageNoti()) {
							showNewMessageToast();
						} else {
							if (callStateFlag == CALL_STATE_IDLE) {
								checkWindow();
								registerVProtectionReceiver();
								// Our own receiver also gets this broadcast. Its type extra is
								// this package, so it only hides the host again rather than
								// stopping.
								broadcastClose();
								initMainBottomViewForNoti();
								// Set after initMainBottomViewForNoti, because that method reads
								// the previous mode to decide which view to detach.
								mCurrentWindow = CURRENT_WINDOW_NOTI;
								SmartNotiViewerData viewerData = intent.getParcelableExtra("viewer_data");
								// The notification view is created once and then reset with new
								// data; initMainBottomViewForNoti leaves it attached in
								// notification mode.
								if (mSmartNotiView == null) {
									mSmartNotiView = new SmartNotiView(this, viewerData);
									mSmartNotiView.setCancelScreenOffListener(screenOffListner);
									mMainBottom.addView(mSmartNotiView);
								} else {
									Log.d(TAG, "null != mSmartNotiView");
									mSmartNotiView.reset(viewerData);
									mSmartNotiView.invalidate();
								}
								setSleepHandler();
								setTitle();
							} else {
								Log.d(TAG, "CALL_STATE_BUSY");
								final boolean isSKTCallMode = FeatureConfig.isSKTCallModeModel();
								if (isSKTCallMode != false) {
								}
								stopSelf();
							}
						}
					} else {
						stopSelf();
					}
				} else if (action.equals(START_COVER_SERVICE)) {
					if (mCurrentWindow != CURRENT_WINDOW_LIST) {
						checkWindow();
						initMainBottomViewForNoti();
						registerVProtectionReceiver();
						mCurrentWindow = CURRENT_WINDOW_LIST;
						
						mListView = new ListView(this);
						mListView.setFocusable(false);
						// The list view is attached only after mCompleteListener confirms a
						// non-empty list.
						startQuery();
					}
				} else {
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Tells other cover apps to close; the type extra identifies this package as the sender.
	 */
	private void broadcastClose() {
		Intent intent = new Intent();
		intent.setAction(SMART_COVER_INTERRRUPT);
		intent.putExtra(SMART_COVER_INTERRRUPT_TYPE, "com.almero.app.mms");
		sendBroadcast(intent);
	}

	private boolean isSmartCoverClosed() {
		return false;
	}

	/**
	 * Returns true when a full-screen app is on top, in which case the caller shows only a toast.
	 */
	private boolean doNotNewMessageNoti() {
		boolean isOnTop = false;
		if (isFullScreenPackageOnTop()) {
			Log.d(TAG, "doNotNewMessageNoti() : true");
			isOnTop = true;
		} else {
			Log.d(TAG, "doNotNewMessageNoti() : false");
		}
		return isOnTop;
	}

	/**
	 * Turns the top-package category into a yes/no. Video-call and non-full-screen apps give
	 * false. Movie and DMB give true only when their flip-play setting method returns true, and
	 * both return false in the shown code.
	 */
	private boolean isFullScreenPackageOnTop() {
		boolean isOnTop = false;
		Log.d(TAG, "isFullScreenPackageOnTop()");
		final int currentPackage = isFullScreenPackageOnTopForSmartCover(mContext, (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE));
		Log.d(TAG, "currentPackage : " + currentPackage);
		if (currentPackage == TOP_PACKAGE_NOT_FULLSCREEN || currentPackage == TOP_PACKAGE_VT) {
			isOnTop = false;
		} else if (currentPackage == TOP_PACKAGE_MOVIE) {
			final boolean isShown = isMovieFlipPlaySettingON();
			if (isShown) {
				isOnTop = true;
			}
		} else if (currentPackage == TOP_PACKAGE_DMB) {
			final boolean isShown = isDMBFlipPlaySettingON();
			if (isShown) {
				isOnTop = true;
			}
		}
		return isOnTop;
	}
	
	private final int TOP_PACKAGE_NOT_FULLSCREEN = 0;
	private final int TOP_PACKAGE_VT = 1;
	private final int TOP_PACKAGE_DMB = 2;
	private final int TOP_PACKAGE_MOVIE = 3;
	
	/**
	 * Classifies the top task from getRunningTasks(1) and reads entry 0 without a size check. The
	 * video-call check wins over the package checks, and it needs the KT vendor flag, an active
	 * call and the exact in-call class. The movie category needs both the package and the player
	 * class; DMB needs only the package.
	 */
	private int isFullScreenPackageOnTopForSmartCover(Context context, boolean incall){
		
		ActivityManager activityManager = (ActivityManager) context
				.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		int packageType = TOP_PACKAGE_NOT_FULLSCREEN;
		List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(1);
			
		ActivityManager.RunningTaskInfo runningTaskInfo = info.get(0);
		String packageName = runningTaskInfo.topActivity.getPackageName();
		String className = runningTaskInfo.topActivity.getClassName();
		
		boolean isVTCheck = false;
		if(FeatureConfig.isKTVendor() != false && incall && className.equals("com.android.phone.vt.VTInCallScreen")){
			isVTCheck = true;
		}
		
		// Names have already been copied into locals, so clearing the list does not affect the
		// checks below.
		info.clear();
		
		//VT
		if(isVTCheck){
			packageType = TOP_PACKAGE_VT;
		} else if (packageName.equals("com.almero.app.tdmb")) { 
			packageType = TOP_PACKAGE_DMB;
		} else if (packageName.equals("com.almero.app.movie") && className.equals("com.almero.app.video.ui.player.VideoPlayer")) {
			packageType = TOP_PACKAGE_MOVIE;
		} else {
			packageType = TOP_PACKAGE_NOT_FULLSCREEN;
		}
		
		return packageType;
	}

	private boolean isDMBFlipPlaySettingON() {
		return false;
	}
	
	private boolean isMovieFlipPlaySettingON() {
		return false;
	}

	/**
	 * Detaches whichever view the current mode put into mMainBottom, so the next mode starts with
	 * an empty area. In notification mode the view stays so it can be reused.
	 */
	private void initMainBottomViewForNoti() {
		if (mCurrentWindow == CURRENT_WINDOW_LIST) {
			mMainBottom.removeView(mListView);
		} else if (mCurrentWindow == CURRENT_WINDOW_VIEWER) {
			mMainBottom.removeView(mMessagePager);
		} else if (mCurrentWindow == CURRENT_WINDOW_NOTI) {
			// nothing
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// In viewer mode the windows are removed at once; in any other mode they are removed 130
		// ms later by the runnable below.
		if (mCurrentWindow == CURRENT_WINDOW_VIEWER) {
			if (mWindowManager != null) {
				if (mBackgroundView != null) {
					mWindowManager.removeView(mBackgroundView);
				}
				if (mMainView != null) {
					mWindowManager.removeView(mMainView);
				}
				mWindowManager = null;
			}
		}
		// Re-enables the host unless a toast was shown or tMode is set.
		showSmartCoverHost();
		unreisterTelephonyManger();
		removeSleepHandler();
		unregisterReceiver();
		if (mList != null) {
			mList.newMessageCursorClose();
			mList.newCallCursorClose();
		}
		// Drops the shared list and its listener so a later start begins a fresh query.
		MessageList.remove(MessageList.LOC_INBOX_NEW_LIST);
		MessageList.removeCompleteListener(MessageList.LOC_INBOX_NEW_LIST);
		if (mCurrentWindow != CURRENT_WINDOW_VIEWER) {
			// The runnable runs after super.onDestroy and reads the fields at that time; it
			// removes only windows that still exist.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mWindowManager != null) {
						if (mBackgroundView != null) {
							mWindowManager.removeView(mBackgroundView);
						}
						if (mMainView != null) {
							mWindowManager.removeView(mMainView);
						}
						mWindowManager = null;
					}
				}
			}, 130);
		}
		super.onDestroy();
	}

	private void notifyStatusbar(boolean makeItBlack) {
		IStatusBarService.Stub.asInterface(ServiceManager.getService("statusbar"));
	}

	private void hideSmartCoverHost() {
		Intent intent = new Intent("com.almero.smartcover.ENABLE_HOST");
		intent.putExtra("enable", false);
		sendBroadcast(intent);
	}

	/**
	 * Skipped after a toast or while tMode is set.
	 */
	private void showSmartCoverHost() {
		if (newMessageToast == null && tMode == false) {
			Intent intent = new Intent("com.almero.smartcover.ENABLE_HOST");
			intent.putExtra("enable", true);
			sendBroadcast(intent);
		}
	}

	private void registerSmartCoverOpenReceiver() {
		IntentFilter intentFilter = new IntentFilter(SMART_COVER_OPEN);
		// The same mReceiver is registered for three filters; one unregisterReceiver(mReceiver)
		// call removes all of them.
		registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
	}

	private void registerSmartCoverInterruptReceiver() {
		IntentFilter intentFilter = new IntentFilter(SMART_COVER_INTERRRUPT);
		registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
	}

	private void registerSmartCoverInterrupForCallReceiver() {
		IntentFilter intentFilter = new IntentFilter(SMART_COVER_INTERRRUPT_FOR_CALL);
		registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	private void registerVoLTEReceiver(){
		IntentFilter filter = new IntentFilter(ACTION_VOLTE);
		// The HD voice settings action is added only under isKTModel.
		if (FeatureConfig.isKTModel() != false) {
			filter.addAction(ACTION_KT_HDVOICE);
		}
		registerReceiver(mVoLTEReceiver, filter, Context.RECEIVER_EXPORTED);
	}
	
	private void unregisterReceiver() {
		unregisterReceiver(mReceiver);
		unregisterReceiver(mVoLTEReceiver);
		if (mVProtectionReceiver != null && mVProtectionReceiverRegi) {
			unregisterReceiver(mVProtectionReceiver);
		}
	}

	private void startQuery() {
		// The unread count is passed to the message query; the listener is added after both
		// queries start, and mCompleteListener then delivers the result.
		final int mUnreadMessageCount = MsgboxUtil.getUnreadMessageCount(getApplicationContext());
		getQueryHandler().startNewMessageQuery(mUnreadMessageCount);
		getQueryHandler().startNewCallQuery();
		MessageList.addCompleteListener(MessageList.LOC_INBOX_NEW_LIST, mCompleteListener);
	}

	/**
	 * Reloads after returning from the viewer. It clears the shared list and the adapter and
	 * resets the handler flags before restarting both queries on the same handler instance.
	 */
	private void reQuery() {
		MessageList.remove(MessageList.LOC_INBOX_NEW_LIST);
		if( null != mAdapter ){
			mAdapter = null;
		}
		getQueryHandler().resetFlag();
		final int mUnreadMessageCount = MsgboxUtil.getUnreadMessageCount(getApplicationContext());
		getQueryHandler().startNewMessageQuery(mUnreadMessageCount);
		getQueryHandler().startNewCallQuery();
		MessageList.addCompleteListener(MessageList.LOC_INBOX_NEW_LIST, mCompleteListener);
	}

	/**
	 * Windows are built once and reused across starts until the service is destroyed.
	 */
	private void checkWindow() {
		if (mMainView == null || mBackgroundView == null) {
			initWindow();
		}
	}
	
	/**
	 * Adds two overlay windows: a black background anchored to the bottom, whose fixed height
	 * depends on isOldSmartCoverModel, and the panel inflated from a layout, anchored to the top
	 * and locked to portrait. The child views found below must exist in both layouts.
	 */
	private void initWindow() {
		mMainView = new LinearLayout(this);
		mMainView.setBackgroundColor(Color.BLACK);
		mBackgroundView = new LinearLayout(this);
		mBackgroundView.setBackgroundColor(Color.BLACK);
		WindowManager.LayoutParams mParams = null;

		if (!FeatureConfig.isOldSmartCoverModel()) {
			mParams = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, 1800, LayoutParams.TYPE_SYSTEM_ERROR, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, PixelFormat.TRANSLUCENT);
		} else {
			mParams = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, 2000, LayoutParams.TYPE_SYSTEM_ERROR, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, PixelFormat.TRANSLUCENT);
		}
		mParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		mWindowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
		mWindowManager.addView(mBackgroundView, mParams);
		if (!FeatureConfig.isOldSmartCoverModel()) {
			mMainView = (LinearLayout) View.inflate(this,R.layout.smart_cover_main, null);
			mParams = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, 560, LayoutParams.TYPE_SYSTEM_ERROR, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, PixelFormat.TRANSLUCENT);
			mParams.width = 880;
			mParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			// A vertical margin of 0.025 moves the panel down by 2.5% of the screen height from
			// the top.
			mParams.verticalMargin = 0.025f;
			mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else {
			Log.d(TAG, "FeatureConfig.isOldSmartCoverModel()");
			mMainView = (LinearLayout) View.inflate(this,R.layout.smart_cover_main_ef56, null);
			mParams = new WindowManager.LayoutParams(756, 734, LayoutParams.TYPE_SYSTEM_ERROR, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, PixelFormat.TRANSLUCENT);
			mParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		}
		mMainBottom = (LinearLayout) mMainView.findViewById(R.id.layout_bottom);
		mVProtectionLayout = (LinearLayout) mMainView.findViewById(R.id.layout_vprotection);
		mTitleView = (TextView) mMainView.findViewById(R.id.textView_title);
		// Touching the title resets the sleep timer like any other touch on the panel.
		mTitleView.setOnTouchListener(screenOffListner);
		mCloseButton = (ImageButton) mMainView.findViewById(R.id.button_close);
		mCloseButton.setOnClickListener(mCloseButtonListener);
		mCloseButton.setFocusable(false);
		mWindowManager.addView(mMainView, mParams);
	}

	/**
	 * Keeps the previous mList when the lookup returns null and reports false so the caller can
	 * stop.
	 */
	private boolean setNewCallMessageList(MessageList list) {
		boolean result = false;
		if (list != null) {
			mList = list;
			result = true;
		}
		return result;
	}

	/**
	 * Valid only after mCompleteListener has stored mList.
	 */
	private ArrayList<ViewerData> getNewCallMessageList() {
		return mList.getMessageListCache();
	}


	/**
	 * Sets the title from the mode. In viewer mode the title follows the page currently shown; a
	 * null viewer entry leaves the title unchanged.
	 */
	private void setTitle() {
		if (CURRENT_WINDOW_VIEWER == mCurrentWindow) {
			ViewerData viewerData = mMessagePager.getCurrentViewerData();
			// viewer types 8 and 9 are missed voice and video calls
			if ((viewerData != null)
					&& (8 != viewerData.getViewerType().intValue()
					&& 9 != viewerData.getViewerType().intValue())) {
				mTitleView.setText(R.string.str_cover_title_detailview);
			}
			else if (viewerData != null && 8 == viewerData.getViewerType().intValue()) {
				mTitleView.setText(R.string.str_missed_call_content);
			}
			else if (viewerData != null && 9 == viewerData.getViewerType().intValue()) {
				mTitleView.setText(R.string.str_missed_call_video_content);
			}
		} else if (mCurrentWindow == CURRENT_WINDOW_LIST) {
			mTitleView.setText(R.string.str_cover_title_missed);
		} else if (CURRENT_WINDOW_NOTI == mCurrentWindow) {
			mTitleView.setText(R.string.str_cover_title_noti);
		}
	}

	/**
	 * One handler is created lazily and reused, so reQuery's resetFlag acts on the same instance
	 * that ran the first query.
	 */
	protected NewMessageQueryHandler getQueryHandler() {
		if (null == mNewMessageQueryHandler) {
			mNewMessageQueryHandler = initQueryHandler();
		}
		return mNewMessageQueryHandler;
	}

	public NewMessageQueryHandler initQueryHandler() {
		return new NewMessageQueryHandler(getContentResolver(), getApplicationContext());
	}

	public SmartMessageListAdapter getAdapter() {
		if( null == mAdapter ){
			mAdapter = new SmartMessageListAdapter(getApplicationContext(), getNewCallMessageList());
		}
		return mAdapter;
	}

	private void setClickListnerToListView() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listQueryComplete = false;
				showNewViewer(position);
			}
		});
	}

	private void setTouchListnerToListView() {
		mListView.setOnTouchListener(screenOffListner);
	}

	/**
	 * Replaces the list with a pager opened at the tapped item and records the position in mList.
	 * mViewerData holds the item only while the pager is built and is cleared afterwards.
	 */
	protected void showNewViewer(int position) {
		ArrayList<ViewerData> list = getNewCallMessageList();
		mViewerData = (SmartCoverViewerData) list.get(position);
		if (mViewerData != null) {
			mMainBottom.removeView(mListView);
			mList.setPosition(position);
			mMessagePager = new SmartMessagePager(this, mViewerData, mUseHDIcon, mVoLTEVendor, mIsVoLTE);
			mMessagePager.setFocusable(false);
			// Each page change updates the title and attaches the sleep-timer touch listener to
			// the new page.
			mMessagePager.setOnViewChangedListener(new SmartMessagePager.OnViewChangedListener() {
				@Override
				public void onViewChanged(View view) {
					setTitle();
					((SmartView) view).setCancelScreenOffListener(screenOffListner);
				}
			});
			mMainBottom.addView(mMessagePager);
			mCurrentWindow = CURRENT_WINDOW_VIEWER;
			mViewerData = null;
		}
	}

	/**
	 * Pauses the sleep timer while a finger is down and restarts the full delay on lift or cancel.
	 * For example, pressing at 0 s and lifting at 2 s moves sleep to 8 s. It returns false so the
	 * touched view still handles the event.
	 */
	public View.OnTouchListener screenOffListner = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				cancelSleepHandler();
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				setSleepHandler();
			}
			return false;
		}
	};

	/**
	 * Outside notification mode, the runnable broadcasts a forced screen-off request and stops the
	 * service 400 ms later; in notification mode it stops at once.
	 */
	private void initSleepHandler() {
		if (mSleepHandler == null) {
			mSleepHandler = new Handler();
		}
		if (mSleepRunnable == null) {
			mSleepRunnable = new Runnable() {
				@Override
				public void run() {
					if (mCurrentWindow != CURRENT_WINDOW_NOTI) {
						Intent intent = new Intent("com.almero.smartcover.INTENT_REQUEST_FORCE_TO_OFF_SCREEN");
						sendBroadcast(intent);
						mSleepHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								stopSelf();
							}
						}, 400);
					} else {
						stopSelf();
					}
				}
			};
		}
	}

	/**
	 * Removing the callback before posting keeps at most one pending sleep, and each call restarts
	 * the full delay.
	 */
	public void setSleepHandler() {
		if (mSleepHandler != null && mSleepRunnable != null) {
			mSleepHandler.removeCallbacks(mSleepRunnable);
			mSleepHandler.postDelayed(mSleepRunnable, delayForSleep);
		}
	}

	public void cancelSleepHandler() {
		if (mSleepHandler != null && mSleepRunnable != null) {
			mSleepHandler.removeCallbacks(mSleepRunnable);
		}
	}

	/**
	 * Nulling both fields makes later setSleepHandler and cancelSleepHandler calls do nothing
	 * after onDestroy.
	 */
	private void removeSleepHandler() {
		if (mSleepHandler != null) {
			mSleepHandler.removeCallbacks(mSleepRunnable);
			mSleepHandler = null;
		}
		if (mSleepRunnable != null) {
			mSleepRunnable = null;
		}
	}

	/**
	 * In list, notification or no mode, closing ends the service. In viewer mode it detaches and
	 * clears the pager, then returns to list mode by reQuery if a list view exists; the list
	 * reappears when mCompleteListener fires.
	 */
	View.OnClickListener mCloseButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (CURRENT_WINDOW_NONE == mCurrentWindow) {
				stopSelf();
			} else if (mCurrentWindow == CURRENT_WINDOW_LIST) {
				stopSelf();
				mCurrentWindow = CURRENT_WINDOW_NONE;
			} else if (CURRENT_WINDOW_VIEWER == mCurrentWindow) {
				mMainBottom.removeView(mMessagePager);
				mMessagePager.setOnTouchListener(null);
				mMessagePager.clear();
				mMessagePager = null;
				if (mListView != null) {
					mCurrentWindow = CURRENT_WINDOW_LIST;
					reQuery();
				} else {
					mCurrentWindow = CURRENT_WINDOW_NONE;
					stopSelf();
				}
			} else if (CURRENT_WINDOW_NOTI == mCurrentWindow) {
				mCurrentWindow = CURRENT_WINDOW_NONE;
				stopSelf();
			}
		}
	};

	/**
	 * Handles the two interrupt broadcasts. An interrupt naming another sender, or naming none,
	 * stops the service, while one naming this package only re-hides the host. A call interrupt
	 * stores tMode and stops after 1000 ms when it is true, otherwise at once.
	 */
	protected class SCBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "SCBroadcastReceiver onReceive intent.getAction() : " + intent.getAction());
			if (action.equals(SMART_COVER_INTERRRUPT)) {
				Log.d(TAG, "SMART_COVER_INTERRRUPT");
				String type = intent.getStringExtra(SMART_COVER_INTERRRUPT_TYPE);
				Log.w(TAG, "SMART_COVER_INTERRRUPT_TYPE : " + type);
				Log.d(TAG, "current window : " + mCurrentWindow);
				if (type != null && type.length() != 0) {
					if (!type.equalsIgnoreCase("com.almero.app.mms")) {
						// setTmodeForCallInterrupt returns false, so tMode is cleared here and
						// onDestroy may re-enable the host.
						tMode = setTmodeForCallInterrupt(type);
						Log.w(TAG, "SMART_COVER_INTERRRUPT tMode : "+ tMode);
						stopSelf();
					} else {
						hideSmartCoverHost();
					}
				} else {
					stopSelf();
				}
			} else if (action.equals(SMART_COVER_INTERRRUPT_FOR_CALL)) {
				tMode = intent.getBooleanExtra(T_MODE, false);
				Log.w(TAG, "SMART_COVER_INTERRRUPT_FOR_CALL tMode : " + tMode);
				if (tMode) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							stopSelf();
						}
					}, 1000);
				} else {
					stopSelf();
				}
			}
		}
	}

	private boolean setTmodeForCallInterrupt(String type) {
		return false;
	}

	private SmartCoverViewerData mViewerData = null;
}
