/*
 * Test screen that sends one SMS to 20 copies of a single typed number, for checking
 * multi-recipient sending. A Send tap validates both fields, stores the message as one outbox row
 * with 20 recipients through SmsPersister, then starts a sender service with the row URI and the
 * same data as extras. The service is SmsSenderServiceforLGT when FeatureConfig.isLGModel() is
 * true and SmsSenderService otherwise. A "sending" progress dialog is shown only when the row was
 * stored. A broadcast receiver, registered in onCreate and unregistered in onDestroy, closes the
 * dialog when a send report with status 2 or 3 arrives.
 */
package com.almero.app.mms.testmenu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony.Sms;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.transaction.SmsSendConstants;
import com.almero.app.mms.transaction.SmsSenderService;
import com.almero.app.mms.transaction.SmsSenderServiceforLGT;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

public class SMSMultiSendTestActivity extends Activity implements View.OnClickListener {
    /**
     * Takes phone-style input; its one value is copied into all 20 recipient slots when sending.
     */
    private EditText nDestAddrEditText;
    private EditText nBodyEditText;

    /**
     * Passed to the sender service as the option extra; nothing in this class assigns it, so it
     * stays 0.
     */
    private static long SMS_SEND_OPTION = 0;
    /**
     * Number of recipient slots filled per send, so one tap produces one outbox row with 20
     * recipients.
     */
    private static final int SMS_MAX_DESTADDR = 20;
    /**
     * Null whenever no dialog is open; showMessageProgressDialog creates it and
     * dismissMessageProgressDialog clears it again.
     */
    private ProgressDialog mProgDlog = null;
    /**
     * URI of the last outbox row written by onClick; the report receiver needs it non-null before
     * it closes the dialog.
     */
    Uri uri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_sms_multisend_activity);

        // register receiver
        IntentFilter intentFilter = new IntentFilter("com.almero.app.mms.SEND_REPORT");
        // Not exported, so the app's own send reports reach this receiver but other apps cannot
        // deliver to it.
        registerReceiver(mReportntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        init();
        setHeader();
    }

    private void setHeader() {
        NomalActionBar actionBar = new NomalActionBar(this, getActionBar());
        actionBar.setActionbar();
        actionBar.setTitle("SMS 동보전송");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closes any dialog still open before the activity goes away, then the receiver is
        // unregistered and its field cleared.
        dismissMessageProgressDialog();
        super.onDestroy();
        unregisterReceiver(mReportntentReceiver);
        mReportntentReceiver = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void init() {

        nDestAddrEditText = (EditText) findViewById(R.id.DestAddrEditBox);
        nDestAddrEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        nDestAddrEditText.requestFocus();

        // Keeps the keyboard up and resizes the layout so both edit boxes stay reachable while
        // typing.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        nBodyEditText = (EditText) findViewById(R.id.MsgBodyEditBox);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.SendButton) {
            String szFromNum = SystemHelpers.getPhoneNumber();
            String szDestNum = nDestAddrEditText.getText().toString();
            String szMsgBody = nBodyEditText.getText().toString();

            // Either field empty stops the send with a toast; the number itself is not checked for
            // digits here.
            if (TextUtils.isEmpty(szMsgBody) == true || TextUtils.isEmpty(szDestNum) == true) {
                showToast("수신번호 or 메시지 내용이 없습니다");
            } else {
                // Both arrays are indexed in step: slot i holds the same typed number and the
                // result string "1".
                String[] szDestNums = new String[SMS_MAX_DESTADDR];
                String[] mSentResults = new String[SMS_MAX_DESTADDR];

                // Writing the contents of 20 sms usage.
                for (int i = 0; i < SMS_MAX_DESTADDR; i++) {
                    szDestNums[i] = szDestNum;
                    mSentResults[i] = String.valueOf(1);
                }

                // Write SMS to OUTBOX
                uri = SmsPersister.insert(getApplicationContext(), Sms.MESSAGE_TYPE_OUTBOX,
                        szFromNum, szDestNums, mSentResults, szMsgBody, 0, 0);
                // A null uri is only logged and the send request still goes out. With uri null,
                // the report receiver below never closes the dialog, so none is shown.
                if (uri == null) {
                    Log.e("SMSMultiSendTestActivity", "can't savet to OutBox, uri is null!!!");
                }
                Log.e("SMSMultiSendTestActivity", "uri:" + uri);

                // request send SMS
                if (FeatureConfig.isLGModel()) {
                    Intent intent = new Intent(this, SmsSenderServiceforLGT.class);
                    intent.setData(uri);
                    intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_FROM, szFromNum);
                    intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS, szDestNums);
                    intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_BODY, szMsgBody);
                    intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_OPTION, SMS_SEND_OPTION);
                    intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_RESERVE, false);
                    intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_TEST, true);
                    intent.putExtra("s_result", mSentResults);
                    startService(intent);
                } else {
                    Intent intent = new Intent(this, SmsSenderService.class);
                    intent.setData(uri);
                    intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_FROM, szFromNum);
                    intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS, szDestNums);
                    intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_BODY, szMsgBody);
                    intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_OPTION, SMS_SEND_OPTION);
                    intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_RESERVE, false);
                    intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_TEST, true);
                    intent.putExtra("s_result", mSentResults);
                    startService(intent);
                }

                // The dialog depends on the stored URI because the receiver closes it only when
                // uri is non-null.
                if (uri != null) showMessageProgressDialog();
            }
        }
    }

    public void showMessageProgressDialog() {
        // A tap while a dialog is already showing reuses it instead of stacking a second one.
        if (mProgDlog == null || !mProgDlog.isShowing()) {
            mProgDlog = ProgressDialog.show(SMSMultiSendTestActivity.this, null,
                    getString(R.string.str_sending));
            mProgDlog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning false consumes no keys, so the dialog's default key handling still
                    // applies.
                    return false;
                }
            });
        }
    }

    public void dismissMessageProgressDialog() {
        // Safe to call with no dialog open; the null check makes repeated calls do nothing.
        if (mProgDlog != null) {
            mProgDlog.dismiss();
            mProgDlog = null;
        }
    }

    private BroadcastReceiver mReportntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A report without a "status" extra reads as 0 and never closes the dialog.
            int status = intent.getIntExtra("status", 0);

            // The report's own URI is not compared with uri: any report with status 2 or 3 closes
            // the dialog while the stored URI has an authority starting with "sms".
            if ((status == 2 || status == 3)
                    && uri != null && uri.getAuthority().startsWith("sms")) {
                dismissMessageProgressDialog();
            }
        }
    };

}
