/*
 * Asks the user to confirm a spam report and, on yes, sends a spam report message for the URI
 * passed in the "spam.uri" extra. onCreate first turns the request away with a toast and finishes
 * when spam reporting is disabled, the device is currently outbound, or the vendor is outbound;
 * otherwise it reads the URI and shows the dialog. Dismissing the dialog in any way finishes the
 * activity.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.transaction.MessageSender;
import com.almero.app.mms.transaction.MmsMessageSender;
import com.almero.app.mms.util.Toast;

public class SpamReportActivity extends Activity {

	private Uri mUri;
    private AlertDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (!MmsConfig.isXEnableSpamReport()) {
            Toast.makeText(this, R.string.str_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else if (SystemHelpers.isCurrentOutbound()) {
            Toast.makeText(this, R.string.lms_error_roaming, Toast.LENGTH_SHORT).show();
            finish();
        } else if (FeatureConfig.isOutboundVendor()) {
            Toast.makeText(this, R.string.str_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            handleIntent(getIntent());
            reportDialog();
        }
	}
	
	private void handleIntent(Intent inetent) {
		if(inetent.hasExtra("spam.uri")){
			mUri = (Uri)inetent.getParcelableExtra("spam.uri");
		}
	}

	private void reportDialog() {
        // Returns while a dialog is already showing; otherwise the old dialog is dropped and a
        // fresh one is built.
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                return;
            }
            mDialog = null;
        }
        
		int resId;
		// A missing URI or authority finishes with no dialog; "sms" or "mms" (any case) picks the
		// message wording, and any other authority picks the call-log wording.
		String auth = mUri != null ? mUri.getAuthority() : null;
		if (TextUtils.isEmpty(auth)) {
		    finish();
		    return;
		} else {
            if (auth.equalsIgnoreCase("sms")
                    || auth.equalsIgnoreCase("mms")) {
                resId = R.string.str_report_spam_dialog;
            } else {
                resId = R.string.str_report_spam_dialog_calllog;
            }
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.str_report_spam)
                .setMessage(resId)
                .setNegativeButton(R.string.str_no, null)
                .setPositiveButton(R.string.str_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendSpamMessage();
                            }
                        });
        mDialog = builder.create();
        // Finishing on dismiss covers yes, no and cancel alike, so the activity never stays open
        // without its dialog.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        mDialog.show();
	}
	
	/**
	 * Called from the yes button on the UI thread; argument and MMS exceptions are only printed,
	 * so a failed report gives the user no notice.
	 */
	private void sendSpamMessage() {
        try {
            MessageSender sender = new MmsMessageSender(getApplicationContext(),
                    mUri, 0L);
            sender.sendSPAMReportMessage();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (MmsException e) {
            e.printStackTrace();
        }
	}
}
