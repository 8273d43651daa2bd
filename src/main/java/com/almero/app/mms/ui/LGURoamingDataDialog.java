/*
 * Shows a dialog with a data-roaming switch and a background-data checkbox, loads both from system
 * state when created, and writes both back when the positive button is pressed. The switch
 * listener mirrors the switch into the checkbox, checking and enabling it along with the switch.
 * The mFrist flag keeps that listener inactive while onCreate loads the initial values. Saving
 * sends roaming through InvokeClassPreload and background restriction through NetworkPolicyManager
 * plus a System setting, then shows a toast chosen from the two final states.
 */
package com.almero.app.mms.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkPolicyManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.almero.app.mms.InvokeClassPreload;
import com.almero.app.mms.R;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

class LGURoamingDataDialog extends AlertDialog {
    private static final String TAG = "LGURoamingDataDialog";
    
    private View mView;
    private Context mContext;
    private OnClickListener mListener;

    private TextView mBackgroundDataOnOff;
    private Switch mSwitchDataRoaming;
    private CheckBox mCheckBackground;

    private NetworkPolicyManager mPolicyManager;
    /**
     * True until onCreate has loaded the initial values, so the switch listener ignores that
     * programmatic change.
     */
    private boolean mFrist = true;

    public LGURoamingDataDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mView = getLayoutInflater().inflate(R.layout.lgu_roaming_data_dialog, null);
        setView(mView);
        setInverseBackgroundForced(true);
        setTitle(R.string.data_roaming_popup_title);

        mPolicyManager = NetworkPolicyManager.from(mContext);
        mBackgroundDataOnOff = (TextView)mView.findViewById(R.id.key_text_background_data_onoff);

        mSwitchDataRoaming = (Switch)mView.findViewById(R.id.key_switch_data_onoff);
        mSwitchDataRoaming.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mFrist) {
                    mBackgroundDataOnOff.setEnabled(isChecked);
                    mCheckBackground.setChecked(isChecked);
                    mCheckBackground.setEnabled(isChecked);
                }
            }
        });
        mCheckBackground = (CheckBox)mView.findViewById(R.id.key_checkbox_background);

        mSwitchDataRoaming.setChecked(getDataRoaming());
        mCheckBackground.setChecked(getRestrictBackground());
      
        // With roaming off, the checkbox is forced unchecked and disabled whatever
        // getRestrictBackground returned.
        if(!mSwitchDataRoaming.isChecked()){
          mBackgroundDataOnOff.setEnabled(false);
          mCheckBackground.setChecked(false);
          mCheckBackground.setEnabled(false);
        }
        mFrist = false; 
        
        mListener = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                setDataRoaming(mSwitchDataRoaming.isChecked());
                setRestrictBackground(mCheckBackground.isChecked());
                // Roaming on and restricted shows the update message, and roaming on and
                // unrestricted shows the in-use message. Roaming off shows the blocked message
                // whatever the checkbox says.
                if(mSwitchDataRoaming.isChecked() && mCheckBackground.isChecked()) {
                    Toast.makeText(mContext, R.string.data_roaming_toast_update_msg, android.widget.Toast.LENGTH_SHORT).show();
                } else if (mSwitchDataRoaming.isChecked() && !mCheckBackground.isChecked()) {
                    Toast.makeText(mContext, R.string.data_roaming_toast_data_roaming_use_msg, android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.data_roaming_toast_data_roaming_block_msg, android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        };
        setButton(AlertDialog.BUTTON_POSITIVE,
                mContext.getString(R.string.data_roaming_popup_ok), mListener);
        // AlertDialog installs its view and buttons in its own onCreate, so setView and setButton
        // must come before this call.
        super.onCreate(savedInstanceState);
    }

    /**
     * Left empty, so listeners passed here are never registered and dismissal runs no caller code.
     */
    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        
    }

    /**
     * Get enabled state for data roaming.
     * 
     * @return true if data roaming enabled
     */
    private boolean getDataRoaming() {
        // A missing setting counts as 1, so roaming reads as enabled when DATA_ROAMING was never
        // written.
        boolean dataRoaming = 1 == Settings.Secure.getInt(mContext.getContentResolver(),
                Settings.Secure.DATA_ROAMING, 1);
        Log.d(TAG, "readDataRoaming : "+dataRoaming);
        return dataRoaming;
    }

    /**
     * Set enabled state for data roaming.
     * 
     */
    private void setDataRoaming(boolean enabled) {
        Log.d(TAG, "writeDataRoaming() : "+enabled);
        InvokeClassPreload.setDataRoamingEnabled(enabled);
    }
    
    /**
     * Get restrict state for background data.
     * 
     * @return true if background data is restricted
     */
    private boolean getRestrictBackground() {
        return mPolicyManager.getRestrictBackground();
    }

    /**
     * Set restrict state for background data.
     * 
     */
    private void setRestrictBackground(boolean enabled) {
        // The argument means "restrict": true blocks background data. The policy is set first,
        // then mirrored as 1 or 0 into the System setting. Any exception, including a refused
        // permission, is logged and dropped, so the OK handler still shows its toast.
        try {
            mPolicyManager.setRestrictBackground(enabled);
            Settings.System.putInt(mContext.getContentResolver(), "roaming_data_restrict_background", (enabled ? 1 : 0));
            Log.d(TAG, "setRestrictBackground restrictBackground= " + enabled);
        } catch (Exception e) {
            Log.e(TAG, "setRestrictBackground exception");
        }
    }
}
