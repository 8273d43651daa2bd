/*
 * Test screen that sends a chosen number of SMS or MMS messages to one typed number and tracks
 * progress in a dialog. onCreate copies a raw MMS file into app storage once and registers a
 * receiver for SMS send reports and MMS transaction completions. A Send tap validates input, then
 * runs sendRunnable on a new thread. For SMS it writes and queues every message in one loop. For
 * MMS it sends one message per run and the receiver posts sendRunnable again after each
 * completion. The shared counters mInputCount and mCurrentCount drive the dialog text
 * ("(current/total)"), and exitRunnable closes the dialog one second after the last completion.
 */
package com.almero.app.mms.testmenu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.transaction.MessageSender;
import com.almero.app.mms.transaction.MmsMessageSender;
import com.almero.app.mms.transaction.SmsSendConstants;
import com.almero.app.mms.transaction.SmsSenderService;
import com.almero.app.mms.transaction.SmsSenderServiceforLGT;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class SMSSendTestActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SMSSendTestActivity";

    private EditText nDestAddrEditText;
    private EditText nSendCountText;
    private RadioButton mSmsRadioButton;

    /**
     * Passed as the option extra to the SMS sender service; no code in this class assigns it.
     */
    private static long SMS_SEND_OPTION = 0;

    /**
     * Created on each valid Send tap; exitRunnable dismisses it and sets it back to null.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Both counters are -1 until the first valid Send tap sets the target and resets progress to
     * 0; the receiver increments mCurrentCount once per counted completion.
     */
    private int mInputCount = -1;
    private int mCurrentCount = -1;
    /**
     * Kept in a field so the receiver can post it again for each next MMS; posting it through
     * progressHandler runs it on the main thread, not on a new thread.
     */
    private Runnable sendRunnable;
    /**
     * Created on the main thread in onCreate, so runnables posted to it from the receiver or the
     * send thread run on the main thread.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;
    private Runnable exitRunnable;

    /**
     * Name shared by the raw resource, the copied file in the files directory, and the file
     * sendMmsMessage reads.
     */
    private final String TEST_MMS_SEND = "testmms_send";
    private String mPath;
    /**
     * Last SMS outbox URI written by the SMS loop; each loop iteration overwrites it.
     */
    Uri uri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_sms_send_test_activity);

        // getFilesDir is the same directory openFileOutput writes to, so the file copied by
        // writeMMS is found here later.
        mPath = getFilesDir().getAbsolutePath();
        File file = new File(mPath);
        if (!file.exists()) // 원하는 경로에 폴더가 있는지 확인
            file.mkdir();

        // The copy happens only when the file is absent, so later launches keep the existing file
        // instead of rewriting it.
        String[] mList = file.list();
        if (isExistMMS(mList, TEST_MMS_SEND) == false) {
            writeMMS(TEST_MMS_SEND);
        }

        // register receiver
        IntentFilter intentFilter = new IntentFilter("com.almero.app.mms.SEND_REPORT");
        intentFilter.addAction("android.intent.action.TRANSACTION_COMPLETED_ACTION");
        // The second action is needed for MMS: MMS progress is counted from transaction
        // completions, not from SEND_REPORT broadcasts.
        registerReceiver(mReportntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        init();

        progressHandler = new Handler();
        // Runs on the main thread to rewrite the dialog text; with 3 of 5 done it shows the
        // sending string plus " (3/5)".
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.setMessage(getString(R.string.str_sending) + " ("
                            + mCurrentCount + "/" + mInputCount + ")");

                    // The toast appears only on the update where the count reaches the target,
                    // e.g. 5/5.
                    if (mCurrentCount == mInputCount) {
                        Toast.makeText(getApplicationContext(), "Finished!!", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        };

        // Posted with a 1000 ms delay after the last completion, or at once when MMS persisting
        // fails; it does nothing if no dialog is showing.
        exitRunnable = new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        };

        setHeader();
    }

    private void setHeader() {
        NomalActionBar actionBar = new NomalActionBar(this, getActionBar());
        actionBar.setActionbar();
        actionBar.setTitle("Message 전송 테스트");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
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

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        nSendCountText = (EditText) findViewById(R.id.MsgSendCountBox);
        mSmsRadioButton = (RadioButton) findViewById(R.id.SmsRadioButton);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.SendButton) {
            final String szFromNum = SystemHelpers.getPhoneNumber();
            final String szDestNum = nDestAddrEditText.getText().toString();
            final String szSendCount = nSendCountText.getText().toString();
            // Chooses the loop below: checked sends SMS, unchecked sends MMS.
            final boolean isSms = mSmsRadioButton.isChecked() ? true : false;

            if (TextUtils.isEmpty(szDestNum)) {
                Toast.makeText(getApplicationContext(), "Insert Destination Address",
                        Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(szSendCount)) {
                Toast.makeText(getApplicationContext(), "Insert Send Count", Toast.LENGTH_SHORT)
                        .show();
            } else if (!TextUtils.isDigitsOnly(szDestNum)) {
                Toast.makeText(getApplicationContext(), "Invalid Destination Address format",
                        Toast.LENGTH_SHORT).show();
            } else if (!TextUtils.isDigitsOnly(szSendCount)) {
                Toast.makeText(getApplicationContext(), "Invalid Send Count format",
                        Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(szSendCount) == false) {
                int nCount = 0;
                try {
                    nCount = Integer.parseInt(szSendCount);
                } catch (NumberFormatException e) {
                    showToast("Invalid Send Count format");
                }

                // A count of 0 passes the digit checks but sends nothing and shows no dialog.
                if (nCount > 0) {
                    mInputCount = nCount;
                    mCurrentCount = 0;

                    // ProgressDialog Create
                    mProgressDialog = new ProgressDialog(this);
                    mProgressDialog.setTitle("Sending Message");
                    mProgressDialog.setMessage("Progressing...");
                    // Not cancelable, so only exitRunnable closes it.
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();

                    // Sending Task
                    sendRunnable = new Runnable() {
                        public void run() {
                            String[] szDestNums = new String[1];
                            String[] mSentResults = new String[1];
                            if (isSms) { // SMS 처리
                                // All SMS messages are written and queued in one pass; completions
                                // arrive later through SEND_REPORT and only advance the counter.
                                for (int i = 0; i < mInputCount; i++) {

                                    // SMS Write
                                    szDestNums[0] = szDestNum;
                                    mSentResults[0] = String.valueOf(1);
                                    // Bodies are numbered from 1, so with a count of 3 they read
                                    // "SMS Send Test 1 times" through "SMS Send Test 3 times".
                                    String szMsgBody = String.format("SMS Send Test %d times",
                                            i + 1);
                                    // The same one-element arrays are reused for every iteration,
                                    // each holding the single destination and result "1".
                                    uri = SmsPersister.insert(getApplicationContext(),
                                            Sms.MESSAGE_TYPE_OUTBOX, szFromNum, szDestNums,
                                            mSentResults, szMsgBody, 0, 0);
                                    if (uri == null) {
                                        Log.e("SMSMultiSendTestActivity",
                                                "can't savet to OutBox, uri is null!!!");
                                    }
                                    Log.e("SMSMultiSendTestActivity", "uri:" + uri);

                                    // send SMS
                                    if (FeatureConfig.isLGModel()) {
                                        Intent intent = new Intent(SMSSendTestActivity.this,
                                                SmsSenderServiceforLGT.class);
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
                                        Intent intent = new Intent(SMSSendTestActivity.this,
                                                SmsSenderService.class);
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
                                }
                            } else { // MMS 처리
                                // Each run sends a single MMS; the number comes from completions
                                // so far, so after 2 completions the subject is "MMS Send Test 3
                                // times".
                                String szSubject = String.format("MMS Send Test %d times",
                                        mCurrentCount + 1);
                                szDestNums[0] = szDestNum;
                                sendMmsMessage(TEST_MMS_SEND, szDestNums, szSubject);
                            }
                        }
                    };
                    // Only the first run happens on this background thread; later MMS runs come
                    // from the receiver.
                    Thread sendThread = new Thread(sendRunnable);
                    sendThread.start();
                }
            } else {
                showToast("수신번호 or 메시지 내용이 없습니다");
            }
        }
    }

    /**
     * Looks the resource up by name in "raw" and copies its bytes into a private file of the same
     * name in the files directory.
     */
    private void writeMMS(String mFileName) {
        Resources myResources = getResources();
        String mPackageName = getPackageName();

        int resID = myResources.getIdentifier(mFileName, "raw", mPackageName);
        InputStream in = getResources().openRawResource(resID);

        FileOutputStream fos = null;
        try {
            // The whole resource is read into a buffer sized from available(), with one read call.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();

            fos = openFileOutput(mFileName, Context.MODE_PRIVATE);
            fos.write(buffer);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException : " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "IOException : " + e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException : " + e.toString());
                }
            }
        }
    }

    /**
     * Linear scan that returns true if any entry equals the name; an empty list returns false.
     */
    private boolean isExistMMS(String[] mList, String mFileName) {
        boolean mResult = false;
        if (mList.length > 0) {
            for (int i = 0; i < mList.length; i++) {
                if (mList[i].equals(mFileName)) {
                    mResult = true;
                }
            }
        }
        return mResult;
    }

    /**
     * Loads the stored PDU file, sets its subject, recipients and date, persists it as a draft MMS
     * and hands it to MmsMessageSender. Returns the persisted URI, or null with a toast on
     * failure.
     */
    private Uri sendMmsMessage(String mFileName, String[] mNumList, String subject) {
        Uri messageUri = null;

        File mFile = new File(mPath, mFileName); // 파일 읽을 경로 및 파일이름

        byte[] transferData = null;

        FileInputStream in;
        try {
            in = new FileInputStream(mFile);
            // The file is read whole into a buffer sized from available(); on any exception
            // transferData stays null.
            transferData = new byte[in.available()];
            in.read(transferData);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Scans byte by byte for 0x8C; the mark before each read lets reset() put that byte back,
        // so the kept data starts with it.
        ByteArrayInputStream mByteArrayInputStream = new ByteArrayInputStream(transferData);
        // Remove the stuff before the m-type header
        while (mByteArrayInputStream.available() > 0) {
            mByteArrayInputStream.mark(1);
            int tempRead = mByteArrayInputStream.read() & 0xFF;
            if (tempRead == 0x8C) {
                mByteArrayInputStream.reset();
                break;
            }
        }

        // If no 0x8C byte was found the stream is exhausted, this array is empty and the method
        // falls through to the "Error" toast.
        byte[] mPduDataAfterRemovedHeader = new byte[mByteArrayInputStream.available()];
        try {
            mByteArrayInputStream.read(mPduDataAfterRemovedHeader);
            mByteArrayInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mPduDataAfterRemovedHeader.length > 0) {
            SendReq sendReq = null;
            // The parsed PDU is cast straight to SendReq and then edited.
            GenericPdu pdu = new PduParser(mPduDataAfterRemovedHeader, true).parse();
            sendReq = (SendReq) pdu;
            // Only the first number is used later for the thread id, but every entry is set as a
            // To address.
            EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(mNumList);
            // set subject
            if (!TextUtils.isEmpty(subject)) {
                sendReq.setSubject(new EncodedStringValue(subject.toString()));
            }

            // set destination addresses
            if (encodedNumbers != null) {
                sendReq.setTo(encodedNumbers);
            }

            // MMS가 전송 요청 될 때 Message class에 현재시간 세팅
            sendReq.setDate(System.currentTimeMillis() / 1000L);

            if (sendReq != null) {
                PduPersister persister = PduPersister.getPduPersister(this);
                int msgType = sendReq.getMessageType();
                switch (msgType) {
                    case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                        try {
                            // Persisted under the MMS draft URI; the returned URI is what
                            // MmsMessageSender sends.
                            messageUri = persister.persist(sendReq, Telephony.Mms.Draft.CONTENT_URI, true, false, null);
                            MessageSender sender = new MmsMessageSender(getApplicationContext(),
                                    messageUri, sendReq.getMessageSize());
                            Set<String> recipients = new HashSet<String>();
                            recipients.add(mNumList[0]);
                            // The thread is looked up or created from the first recipient only.
                            long threadId = Telephony.Threads.getOrCreateThreadId(getApplicationContext(),
                                    recipients);
                            sender.sendMessage(threadId);
                        } catch (MmsException e) {
                            e.printStackTrace();
                            // On failure the dialog is closed through the main-thread handler,
                            // since this may run on the background thread.
                            progressHandler.post(exitRunnable);
                        }
                        break;
                    default:
                        break;
                }
                // Both returns give the same value; a null URI additionally shows "Push Fail" on
                // the UI thread.
                if (messageUri == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SMSSendTestActivity.this, "Push Fail", Toast.LENGTH_LONG).show();
                        }
                    });
                    return messageUri;
                }
                return messageUri;
            }
        }
        // Reached when the PDU bytes were empty after trimming.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SMSSendTestActivity.this, "Error", Toast.LENGTH_LONG).show();
            }
        });
        return null;
    }

    /**
     * Counts completed sends for both message kinds and, for MMS, starts the next send.
     */
    private BroadcastReceiver mReportntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                // SMS reports count only when a "uri" extra is present and "status" is 2 or 3; a
                // missing status reads as 0 and is ignored.
                if (intent.getAction().equals("com.almero.app.mms.SEND_REPORT")) {
                    Uri msgUri = (Uri) intent.getParcelableExtra("uri");
                    if (msgUri != null) {
                        int status = intent.getIntExtra("status", 0);

                        if (status == 2 || status == 3) {
                            Log.e(TAG, "msgUri : " + msgUri.toString());
                            Log.e(TAG, "mCurrentCount : " + mCurrentCount);
                            // The counter changes on the main thread, while progressRunnable and
                            // later sendRunnable runs read it.
                            mCurrentCount++;

                            progressHandler.post(progressRunnable);

                            // Once the count reaches the target, for example 5 of 5, the dialog
                            // closes after one second.
                            if (mCurrentCount == mInputCount)
                                progressHandler.postDelayed(exitRunnable, 1000);
                        }
                    }
                } else if (intent.getAction().equals(
                        "android.intent.action.TRANSACTION_COMPLETED_ACTION")) {
                    Uri msgUri = (Uri) intent.getParcelableExtra("uri");
                    if (msgUri != null) {
                        // MMS completions carry their result in "state", and only 1 or 2 count.
                        int status = intent.getIntExtra("state", 0);

                        if (status == 1 || status == 2) {
                            Log.e(TAG, "msgUri : " + msgUri.toString());
                            Log.e(TAG, "mCurrentCount : " + mCurrentCount);
                            mCurrentCount++;

                            progressHandler.post(progressRunnable);

                            // Only completions whose URI authority starts with "mms" trigger the
                            // next send, and only while fewer than the target have completed. With
                            // a target of 3, completions 1 and 2 each start one more MMS, and
                            // completion 3 starts none.
                            if (msgUri.getAuthority().startsWith("mms")
                                    && mCurrentCount < mInputCount)
                                progressHandler.post(sendRunnable);

                            if (mCurrentCount == mInputCount)
                                progressHandler.postDelayed(exitRunnable, 1000);
                        }
                    }
                }
            }
        }
    };

}
