/*
 * Base lock-screen activity that holds the current lock mode in mLockState, taken from the MODE
 * extra. It closes itself when a success, failure or stop broadcast arrives. onCreate reads the
 * mode, registers three receivers and inflates the layout, and onDestroy unregisters them and sets
 * the result held in retResult. getIntent is overridden so callers see the current mode, and
 * setHeader and onSetFragmentTransparent adjust the title and content opacity by mode and state.
 */
package com.almero.app.mms.ui.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.dualwindow.DualWindowDetector;

import java.io.File;

public class SettingLockCode extends FingerScanLock
{

    private static final String TAG = "SettingLockCode";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    public static final String MODE = "mode";

    public static final int LOCK_PATTERN = 1;
    public static final int LOCK_NUMBER = 2;
    public static final int LOCK_FINGERPRINT = 3;

    public static final int RESULT_FOR_LOCK_SETTING_PATTERN = 560;
    public static final int RESULT_FOR_LOCK_SETTING_NUMBER = 561;
    public static final int RESULT_FOR_LOCK_CHECK_PATTERN = 562;
    public static final int RESULT_FOR_LOCK_CHECK_NUMBER = 563;
    public static final int RESULT_FOR_LOCK_INIT = 564;
    public static final int RESULT_FOR_LOCK_CHECK_FINGERPRINT = 565;
    public static final int RESULT_FOR_LOCK_SETTING_FINGERPRINT = 566;

    public static final int RESULT_ENROL_OK = 32;
    public static final int RESULT_ADD_ENROL_OK = 33;
    public static final int RESULT_VERIFY_OK = 31;
    public static final int RESULT_OTHER_APP_FINGERSCAN_ETC = -100;
    public static final int RESULT_OTHER_APP_FINGERSCAN_FAIL = 101;

    /**
     * Actions for the fail and success receivers; because the receivers are registered as not
     * exported, only broadcasts from this app reach them.
     */
    public static final String MMS_LOCK_FAIL = "com.almero.app.mms.LOCK_FAIL";
    public static final String MMS_LOCK_SUCCESS = "com.almero.app.mms.LOCK_SUCCESS";

    public static final String UNIQUE_KEY = "unique_key";

    private static final int MAX_WRONG_NUMBER = 5;
    private static final int MIN_LEN = 4;
    private static final int MAX_LEN = 8;
    /**
     * Static, so the value is shared by every instance and outlives each one; it starts at 0,
     * which equals RESULT_CANCELED.
     */
    private static int retResult = 0;

    protected TextView mLockCodeTitle;
    protected LinearLayout mFragment;
    public static final int MESSAGE_MODE_LOCK = 8;

    protected DualWindowDetector mDualDetector = null;

    /**
     * Returns a copy of the launch intent with MODE overwritten by mLockState, so a mode received
     * in onNewIntent shows through while the stored intent stays unchanged.
     */
    @Override
    public Intent getIntent() {
        final Intent superIntent = super.getIntent();
        final Intent modIntent = new Intent(superIntent);

        if (DEBUG) Log.d(TAG, "getIntent() mLockState="+ mLockState);

        modIntent.putExtra(MODE, mLockState);
        return modIntent;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reads super.getIntent because the overridden getIntent would only echo mLockState back;
        // a missing MODE extra falls back to LOCK_PATTERN.
        Intent intent = super.getIntent();
        if (intent != null)
            mLockState = intent.getIntExtra(MODE, LOCK_PATTERN);


        IntentFilter filter = new IntentFilter(MMS_LOCK_SUCCESS);
        // Each of the three receivers registered here must be unregistered in onDestroy, or the
        // activity leaks it.
        registerReceiver(mLockSuccessReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        filter = new IntentFilter(MMS_LOCK_FAIL);
        registerReceiver(mLockFailReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        filter = new IntentFilter(MmsLockUtil.MMS_LOCK_STOP_STATE);
        registerReceiver(mLockStopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        setContentView(R.layout.setting_lock_code);
        mFragment = (LinearLayout) findViewById(R.id.fragment_id);
        mLockCodeTitle = (TextView)findViewById(R.id.main_title);

        if (DEBUG) Log.e(TAG, "########### onCreate ");
    }

    protected void onStop()
    {
        super.onStop();

        if (DEBUG) Log.e(TAG, "########### onStop isFinishing()="+isFinishing());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A single-top relaunch delivers the new mode here; super.onNewIntent does not replace the
        // stored intent, so mLockState is the only record of the new mode.
        if (intent != null)
            mLockState = intent.getIntExtra(MODE, LOCK_PATTERN);
    }

    protected void onDestroy()
    {
        if (DEBUG) Log.e(TAG, "########### onDestroy ");

        unregisterReceiver(mLockSuccessReceiver);
        unregisterReceiver(mLockFailReceiver);
        unregisterReceiver(mLockStopReceiver);

        setResult(retResult);
        super.onDestroy();
    }

    /**
     * Returning false keeps the search key from opening search over the lock screen.
     */
    public boolean onSearchRequested()
    {
        return false;
    }

    public File getSharedPrefsFile(String name) {
        return null;
    }

//------------------------------------------------------------//
//------------------ Launch Activity Result ------------------//
//------------------------------------------------------------//
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Only RESULT_OK passes OK to this screen's caller and closes it; any other result
            // leaves the screen open.
            case RESULT_FOR_LOCK_INIT :
                if (resultCode == RESULT_OK)
                {
                    setResult(RESULT_OK);
                    finish();
                }
                break;

            // The pattern check result is only logged, and the screen stays as it is.
            case RESULT_FOR_LOCK_CHECK_PATTERN :
                if (DEBUG) Log.e(TAG, "RESULT_FOR_LOCK_CHECK_PATTERN resultCode="+resultCode);
                break;

            default :
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        if (DEBUG) Log.e(TAG, "########### onConfigurationChanged() fontScale ");
        super.onConfigurationChanged(newConfig);
    }

    private BroadcastReceiver mLockFailReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if (DEBUG) Log.d(TAG, "########### mLockFailReceiver " + intent);

            // A failure broadcast records RESULT_CANCELED in the shared field before finishing, so
            // onDestroy sets the same result again.
            retResult = RESULT_CANCELED;
            SettingLockCode.this.setResult(retResult);
            finish();
        }
    };

    private BroadcastReceiver mLockSuccessReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if (DEBUG) Log.d(TAG, "########### mLockSuccessReceiver " + intent);

            // A success broadcast records RESULT_OK the same way before finishing.
            retResult = RESULT_OK;
            SettingLockCode.this.setResult(retResult);
            finish();
        }
    };

    private BroadcastReceiver mLockStopReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // A stop broadcast finishes without touching retResult, so onDestroy reports whatever
            // value was stored last.
            finish();
        }
    };



    /**
     * Fingerprint mode shows the in-layout title and ignores str_id. Other modes put str_id into
     * the action bar when one exists and hide the in-layout title.
     */
    public void setHeader(int str_id)
    {
        if(mLockState == LOCK_FINGERPRINT) 
        	mLockCodeTitle.setVisibility(View.VISIBLE);
        else 
        {
        	if(getActionBar() != null) 
        	{
        		NomalActionBar bar = new NomalActionBar(this, getActionBar());
        		bar.setActionbar();
        		bar.setTitle(getResources().getString(str_id));
        	}
        	mLockCodeTitle.setVisibility(View.GONE);
        }

    }
    
    
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch( item.getItemId() )
        {
        // The home or up button closes the screen without setting a result here.
        case android.R.id.home:
        	finish();
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }
    
    public void onWindowAttributesChanged( WindowManager.LayoutParams params ) {

        super.onWindowAttributesChanged(params);
        // Attribute changes reach the dual-window detector only when mDualDetector has been
        // assigned; it starts out null.
        if( mDualDetector != null ) {
            mDualDetector.onWindowAttributesChanged(params);
        }
    }
    
    public void onSetFragmentTransparent(boolean state)
    {
    	if(mFragment != null) 
    	{
    		// View alpha ranges from 0 to 1
    		if(!state)
    			mFragment.setAlpha(1f);
    		else 
    		{
    			// 100 divided by 255 is about 0.39, so the transparent state shows the content at
    			// roughly 39% opacity; false restores full opacity.
    			mFragment.setAlpha(100f / 255f);
    		}
    	}
    }

}
