/*
 * Shows the recipients passed in the RECIPIENT_LIST intent extra as a list and places a call when
 * a row is tapped. The adapter posts EVENT_CALL messages carrying the number to mCallHandler,
 * which picks the VoLTE or voice path from isVoLTE, or from roaming state on single-LTE builds. A
 * broadcast receiver, and on isKTModel builds a service-state listener, push VoLTE and HD-icon
 * flags into the adapter and redraw the rows. Teardown runs once through procFinishRoutine, from
 * whichever of onPause, onStop or onDestroy reaches it first.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;

import java.util.ArrayList;

/**
 * Registers itself with Contact as a cache listener in onCreate so that onInvalidCache can redraw
 * rows; procFinishRoutine removes that registration.
 */
public class RecipientListActivity extends Activity implements Contact.InvalidCacheListener {
	public static final String RECIPIENT_LIST ="recipientList";

	private ListView mListView = null;
	private RecipientListAdapter mAdapter = null;
	private ArrayList<String> mRecipientList = null;
	private Configuration mConfiguration = null;
	/**
	 * Set once procFinishRoutine has run, so the teardown is not repeated when several lifecycle
	 * callbacks each see isFinishing().
	 */
	private boolean bDoneFihishRoutine = false;

	private static final int EVENT_CALL = 1;
	private TelephonyManager mTelephonyManager = null;
	private Cursor mCursor = null;
    private boolean isVoLTE = false;
    /**
     * Last value of the 'set' extra from ACTION_KT_HDVOICE; mPhoneStateListener combines it with
     * service state and roaming to decide the HD icon.
     */
    private boolean mIsHDVoiceOn = false;
    
    private static final String ACTION_VOLTE = "com.almero.action.VoLTE_INDICATOR_VISIBLE";
	private static final String ACTION_KT_HDVOICE = "com.almero.callmode.HDVoiceOnOff.SETTINGS";

	private Handler mCallHandler = new Handler () {
		@Override
        public void handleMessage (Message msg) {
            // Starts from the receiver's last VoLTE flag; on single-LTE builds home-network status
            // replaces it, so a roaming device always takes the voice path.
            boolean volte = isVoLTE;
            switch (msg.what) {
            case EVENT_CALL:
                String number = (String)msg.obj;
                if( FeatureConfig.isSingleLTE() ) {
                	if( TelephonyManager.getDefault().isNetworkRoaming() == false ) {
                		volte = true;
                	} else {
                		volte = false;
                	}
                }
                // Both paths send ACTION_CALL_PRIVILEGED and build the tel URI with
                // Uri.fromParts, which encodes the number.
                if(volte)
                {
                	placeVoLTECall(number);
                }
                else
                {
                	placeVoiceCall(number);
                }
                break;
            default:
                break;
            }
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipient_list);

		final Intent intent = getIntent();
		if( intent != null ) {
			// A missing or empty list finishes the activity, but finish() only requests the close,
			// so the rest of onCreate still runs.
			mRecipientList = intent.getStringArrayListExtra(RECIPIENT_LIST);
			//  Nothing in List, Go Back
			if( mRecipientList == null ) {
				finish();
			} else if( mRecipientList.size() == 0 ) {
				finish();
			}
		} else {
			finish();
		}

		mListView = (ListView)findViewById(R.id.recipient_list);
        // A copy of the current configuration, kept as the baseline that onConfigurationChanged
        // diffs against.
        mConfiguration = new Configuration(getResources().getConfiguration());
		Contact.addInvalidCacheListener(this);
        setHeader();
        // Runs after mListView is found; on isKTModel builds it also sets mTelephonyManager, which
        // onResume needs to start the service-state listener.
        initRecipientList();

        // ACTION_VOLTE is always received; ACTION_KT_HDVOICE is added only on isKTModel builds.
        // onDestroy unregisters the receiver.
        IntentFilter intentFilter = new IntentFilter(ACTION_VOLTE); 
        if( FeatureConfig.isKTModel() ) {
        	intentFilter.addAction(ACTION_KT_HDVOICE);
        }
        registerReceiver(mVoLTEReceiver, intentFilter, Context.RECEIVER_EXPORTED);

	}

	@Override
	public void onResume() {
		super.onResume();
		if( FeatureConfig.isKTModel() ) {
			if( mTelephonyManager != null ) {
				// Service-state updates arrive only while the activity is in the foreground;
				// onPause stops them with LISTEN_NONE.
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if( FeatureConfig.isKTModel() ) {
			if( mTelephonyManager != null ) {
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		}
		// The guard flag in procFinishRoutine means calling it here and again from onStop or
		// onDestroy does the work only once.
		if (isFinishing()) {
			procFinishRoutine();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (isFinishing()) {
			procFinishRoutine();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mVoLTEReceiver);

		// Drops a queued call request so that no call starts after the activity is gone.
		mCallHandler.removeMessages(EVENT_CALL);

		procFinishRoutine();
	}

	private void procFinishRoutine() {
		if(!bDoneFihishRoutine){
			if( mAdapter != null ) {
				mAdapter.clearAll();
			}
			if( mRecipientList != null ) {
				mRecipientList.clear();
			}
			Contact.removeInvalidCacheListener(this);
			System.gc();
			bDoneFihishRoutine = true;
		}
	}

	private void setHeader() {
		final NomalActionBar actionbar = new NomalActionBar(this, this.getActionBar());
		actionbar.setActionbar();
		actionbar.setTitle(getResources().getString(R.string.str_recipient_list));
	}

	private void initRecipientList() {
    	// The adapter's row click posts EVENT_CALL to the handler passed here.
    	mAdapter = new RecipientListAdapter(this, mCallHandler, mRecipientList);
    	if( FeatureConfig.isKTModel() ){
    		mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); //For KT HD Voice
			try {
				// On this first run the value is false, because the receiver that sets
				// mIsHDVoiceOn is registered only after this call.
				mAdapter.setUseHDIcon(mIsHDVoiceOn);
			} catch (Exception e) {

			}
		}
    	if( mListView != null ) {
    		mListView.setAdapter(mAdapter);
    	}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // diff returns a bitmask and the switch needs an exact match, so only a change in font
        // scale alone redraws the rows; font scale together with orientation gives a different
        // mask.
        int diff = mConfiguration.diff(newConfig);
        switch (diff) {
        case ActivityInfo.CONFIG_FONT_SCALE:
        	if( mListView != null && mAdapter != null) {
        		mListView.invalidateViews();
        	}
        	break;
        }
        // The baseline is updated on every change so the next diff compares against the latest
        // configuration.
        mConfiguration.setTo(newConfig);
    }

	@Override
	public void onInvalidCache() {
    	if( mListView != null ) {
    		// Redrawing rebinds the visible rows through getView, which picks up the fresh contact
    		// data.
    		mListView.invalidateViews();
    	}
	}

	private final BroadcastReceiver mVoLTEReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ACTION_VOLTE)) {
				if (FeatureConfig.isKTModel()){
					if (mAdapter != null) {
						// isKTModel builds set only the VoLTE state here; the HD icon follows
						// ACTION_KT_HDVOICE and service state instead.
						isVoLTE = intent.getBooleanExtra("HDVoice", false);
						mAdapter.setVoLTE(isVoLTE, intent.getStringExtra("MobileCarrier"));
						if (mListView != null) {
							mListView.invalidateViews();
						}
					}
				} 
				else if(FeatureConfig.isSingleLTE()) {
					// Single-LTE builds force both flags false while roaming; isVoLTE is left
					// unchanged because mCallHandler recomputes it from roaming.
					mAdapter.setVoLTE(TelephonyManager.getDefault().isNetworkRoaming()?false:intent.getBooleanExtra("HDVoice", false), intent.getStringExtra("MobileCarrier"));
					mAdapter.setUseHDIcon(TelephonyManager.getDefault().isNetworkRoaming()?false:intent.getBooleanExtra("HDVoice", false));
		            if (mListView != null) {
		            	mListView.invalidateViews();
		            }
		        }
				else {
					if (mAdapter != null) {
						// HDVoice defaults to false and VoLTEPreferred to true, so a broadcast
						// that carries only HDVoice=true counts as VoLTE.
						isVoLTE = (intent.getBooleanExtra("HDVoice", false) && intent.getBooleanExtra("VoLTEPreferred", true));
						mAdapter.setVoLTE(isVoLTE, intent.getStringExtra("MobileCarrier"));
						mAdapter.setUseHDIcon(isVoLTE);
						if (mListView != null) {
							mListView.invalidateViews();
						}
					}
				}
			}
			else if(intent.getAction().equals(ACTION_KT_HDVOICE)) {
				if (FeatureConfig.isKTModel()){
					// The 'set' extra defaults to true when it is absent.
					mIsHDVoiceOn = intent.getBooleanExtra("set", true);
					mAdapter.setUseHDIcon(mIsHDVoiceOn);
					if (mListView != null) {
						mListView.invalidateViews();
					}
				}
			}
		}
	};

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			if (mAdapter != null) {
				// The HD icon shows only when the setting is on, the radio is in service and the
				// device is not roaming; for example, with the setting on but out of service it is
				// hidden.
				mAdapter.setUseHDIcon(mIsHDVoiceOn && (serviceState.getState() == ServiceState.STATE_IN_SERVICE) && (TelephonyManager.getDefault().isNetworkRoaming() == false));
				if (mListView != null) {
					mListView.invalidateViews();
				}
			}
		}
	};

	private void placeVoiceCall(final String phoneNumber) {
		final Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.fromParts("tel", phoneNumber, null));
		// FLAG_ACTIVITY_NEW_TASK lets the call screen start in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
    }

	private void placeVoLTECall(final String phoneNumber) {
		final Intent intent;
		intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.fromParts("tel", phoneNumber, null));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
