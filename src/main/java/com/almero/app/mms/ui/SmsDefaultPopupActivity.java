/*
 * Shows a dialog asking the user to make this app the default messaging app, but only on first
 * creation. The activity finishes at once when there is nothing to ask, or else when the dialog or
 * the change request ends. createDefaultSmsAppDialog builds the dialog on demand. Its Yes button
 * launches the system change request for a result, and mWaitForResult decides whether closing the
 * dialog finishes the activity or leaves that to onActivityResult, which reports the outcome in a
 * toast.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

public class SmsDefaultPopupActivity extends Activity {

    private static final String TAG  = SmsDefaultPopupActivity.class.getSimpleName();

    static private final boolean DEBUG = FeatureConfig.isLoggable();

    private final String DEFAULT_MMS_APP_DIRECT = "android.provider.Telephony.ACTION_CHANGE_DEFAULT_OEM_MMS";
    /**
     * Request code that lets onActivityResult match the reply to the change request started from
     * the Yes button.
     */
    private final int RESULT_DEFAULT_MMS_APP_DIRECT = 1000;

    private AlertDialog defaultSmsAppDialog = null;
    /**
     * While true, closing the dialog does not finish the activity, because onActivityResult will
     * do it once the change request answers.
     */
    private boolean mWaitForResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	showDefaultSmsAppDialog(savedInstanceState);
    }

    private void showDefaultSmsAppDialog(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated, and in that case no dialog is
        // built or shown.
        if (savedInstanceState == null) {
            try {
                // default mms app이 아닐 경우에만 다이얼로그 표시
                if (!FeatureConfig.isDefaultSmsApp() && SettingEnvPersister.getDefaultSmsAppPopup()) {
                    if (defaultSmsAppDialog == null) {
                        createDefaultSmsAppDialog();
                    }
                    // Reset before each show, so closing the dialog finishes the activity unless
                    // Yes later starts the change request.
                    mWaitForResult = false;
                    defaultSmsAppDialog.show();
                } else {
                    finish();
                }
            } catch (Exception e) {
                // Any exception from the checks or from building the dialog is only logged, and
                // only when debug logging is on.
                if (DEBUG) Log.d(TAG, "isDefaultSmsApp Exception : " + e.toString());
            }
        }
    }

    private void createDefaultSmsAppDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.popup_title_default_sms_app);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.conversation_defult_sms_app_dialog, null);

        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.default_sms_app_dialog_checkbox);
        // The box means "don't show again", so it shows the inverse of the stored popup setting,
        // and each toggle writes the inverse back; checking it turns the popup off for later
        // launches.
        checkBox.setChecked(!SettingEnvPersister.getDefaultSmsAppPopup());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingEnvPersister.setDefaultSmsAppPopup(!isChecked);
            }
        });

        builder.setView(layout);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every way of closing the dialog reaches here, including No, which has no handler
                // of its own.
                if (!mWaitForResult) {
                    finish();
                }
            }
        });

        builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(DEFAULT_MMS_APP_DIRECT);
                intent.putExtra("package", getPackageName());
                try {
                    startActivityForResult(intent, RESULT_DEFAULT_MMS_APP_DIRECT);
                    // Set only after the call returns, so if no activity handles the action the
                    // flag stays false and the dialog's closing after the click finishes this
                    // activity.
                    mWaitForResult = true;
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });
        builder.setNegativeButton(R.string.str_no, null);
        defaultSmsAppDialog = builder.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code other than RESULT_OK, for example a cancel, is reported as a failed
        // change.
        if (requestCode == RESULT_DEFAULT_MMS_APP_DIRECT) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(SmsDefaultPopupActivity.this, R.string.str_default_sms_app_change_ok, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SmsDefaultPopupActivity.this, R.string.str_default_sms_app_change_fail, Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }
}
