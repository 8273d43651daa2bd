/*
 * Rebuilds an SMS from the raw PDU in the launching intent and shows its sender and body in a
 * dialog. Any way the dialog closes ends the activity. The phone type chooses how the PDU is
 * parsed. If the user saves, the phone type and error code are also carried into the stored row
 * through SmsMessageData and SmsPersister.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.trans.data.SmsMessageData;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

/**
 * Shows a class-0 (flash) SMS that SmsReceiverService did not store: the "pdu", "phone_type" and
 * "error" extras give the message. Save puts it into the inbox as read; dismiss drops it.
 */
public class ClassZeroActivity extends Activity {
    private static final String TAG = "ClassZeroActivity";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    public static final String EXTRA_PDU = "pdu";
    public static final String EXTRA_PHONE_TYPE = "phone_type";
    public static final String EXTRA_ERROR = "error";

    private SmsMessage mMessage;
    private int mPhoneType;
    private int mError;
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing phone type counts as GSM, so the PDU is parsed as 3GPP unless CDMA is given.
        // The error code defaults to 0 and is only used when saving.
        byte[] pdu = getIntent().getByteArrayExtra(EXTRA_PDU);
        mPhoneType = getIntent().getIntExtra(EXTRA_PHONE_TYPE, TelephonyManager.PHONE_TYPE_GSM);
        mError = getIntent().getIntExtra(EXTRA_ERROR, 0);
        String format = (mPhoneType == TelephonyManager.PHONE_TYPE_CDMA)
                ? SmsMessage.FORMAT_3GPP2 : SmsMessage.FORMAT_3GPP;
        // A missing PDU, or one that createFromPdu cannot parse, leaves mMessage null. The
        // activity then finishes before any dialog is built, which is why onDestroy checks mDialog
        // for null.
        mMessage = (pdu == null) ? null : SmsMessage.createFromPdu(pdu, format);
        if (mMessage == null) {
            Log.e(TAG, "No class 0 message to show");
            finish();
            return;
        }

        String body = mMessage.getDisplayMessageBody();
        if (DEBUG) Log.d(TAG, "class 0 from " + mMessage.getDisplayOriginatingAddress());

        // The title is the sender, and a null or empty body shows as an empty message. Save stores
        // the message before dismissing. Both buttons only dismiss; the dismiss listener is what
        // finishes the activity, so cancelling the dialog with back ends it too.
        mDialog = new AlertDialog.Builder(this)
                .setTitle(mMessage.getDisplayOriginatingAddress())
                .setMessage(TextUtils.isEmpty(body) ? "" : body)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveMessage();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.class_zero_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Removes the dismiss listener first, so a dialog still showing while the activity is
        // destroyed does not call finish again from onDismiss.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Stores the message in the inbox the way SmsReceiverService stores any received SMS, but as
     * read, since it has been shown. Returns the new message's Uri, or null when it was not
     * stored.
     */
    Uri saveMessage() {
        // The receiver already ran the duplicate check on this message.
        SmsMessageData data = new SmsMessageData(this, mMessage, mPhoneType, false);
        // A message with no body produces no insert values, so nothing is inserted and the failure
        // toast shows.
        ContentValues values = (data.getSmsMessageBody() == null) ? null
                : SmsPersister.makeInsertValue(this, data, mError, mPhoneType);
        Uri uri = null;
        if (values != null) {
            // Both fields are set after makeInsertValue, so they replace whatever it put under
            // those keys; READ = 1 stores the message as already read.
            values.put("x_extra_boxtype", Integer.valueOf(1));
            values.put(Telephony.Sms.READ, Integer.valueOf(1));
            uri = SmsPersister.insert(this, values);
        }
        // On success the new Uri and the values go back into SmsMessageData before the toast. A
        // null Uri from the insert takes the same failure branch as a missing body.
        if (uri != null) {
            data.setSmsMessageData(this, uri, values);
            Toast.makeText(this, R.string.str_saved, Toast.LENGTH_SHORT).show();
        } else {
            Log.e(TAG, "Class 0 message not saved");
            Toast.makeText(this, R.string.str_popup_msg_fail_to_save, Toast.LENGTH_SHORT).show();
        }
        return uri;
    }
}
