/*
 * Debug screen that fills the MMS store with generated test messages. On creation it makes sure
 * two sample PDU files exist in the app's private files directory, copying them from raw resources
 * if needed, and lists them. It then asks for a message count. A background thread repeatedly
 * parses those files, stamps each with a random address and persists it to the Outbox or Inbox
 * through PduPersister. Progress travels back to the main thread through a shared Handler and
 * Runnable. The worker thread and the UI thread share currentCount, inputCount, flagRead and
 * mProgressDialog, and the activity finishes once the reported count reaches the requested one.
 */
package com.almero.app.mms.testmenu;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;
import com.almero.app.mms.R;
import com.almero.app.mms.transaction.MessagingNotification;
import com.almero.app.mms.transaction.SkySendMsgReceiver;
import com.almero.app.mms.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MMSThreadPushTestActivity extends ListActivity {
    
    private final String TAG = "MMSThreadPushTestActivity";
    
    /**
     * Each name serves both as a raw resource name and as the file name of its copy in the files
     * directory.
     */
    private final String TEST_MMS_SEND = "testmms_send";
    private final String TEST_MMS_RECEIVE = "testmms_receive";
    
    private String[] mList;
    private ProgressDialog mProgressDialog;
    private String mPath;
    /**
     * Both counters start at -1 so a fresh run never matches the finish test in progressRunnable
     * before pushing begins; startDialog resets them the same way.
     */
    private int inputCount = -1;
    private int currentCount = -1;
    /**
     * Upper bound on the pushes per run; startPush rejects anything above it, and the
     * parse-failure path deliberately exceeds it.
     */
    private final int MAX_COUNT = 999999;
    private AlertDialog inputDialog = null;
    private Handler progressHandler;
    private Runnable progressRunnable;
    /**
     * Set by the dialog's checkbox and read on the worker thread. It decides whether inserted
     * Inbox messages are reported as read and whether the unread indicator is refreshed
     * afterwards.
     */
    private boolean flagRead = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPath = getFilesDir().getAbsolutePath();
        
        File file = new File(mPath);
        if(!file.exists()) {
            file.mkdir();
        }
        
        // Missing samples are copied from raw resources by writeMMS before the presence check is
        // repeated.
        mList = file.list();
        if(!isExistMMS(mList, TEST_MMS_SEND)) {
            writeMMS(TEST_MMS_SEND);
        }
        if(!isExistMMS(mList, TEST_MMS_RECEIVE)) {
            writeMMS(TEST_MMS_RECEIVE);
        }
        
        // The directory is listed again so that the check and the list adapter both see the files
        // just written.
        mList = file.list();
        if(!isExistMMS(mList, TEST_MMS_SEND) || !isExistMMS(mList, TEST_MMS_RECEIVE)) {
            Toast.makeText(this, "필요한 파일이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
            finish();
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
                android.R.layout.simple_list_item_1, mList);
        
        setListAdapter(adapter);        
        
        progressHandler = new Handler();
        // Always runs on the main thread, because the worker thread only posts it. It reads
        // currentCount as the worker last wrote it and ends the activity when that count equals
        // the requested total.
        progressRunnable = new Runnable() {
            
            @Override
            public void run() {
                if(mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.setMessage("Push!! ("+currentCount+"/"+inputCount+")");
                    if(currentCount == inputCount) {
                        Toast.makeText(getApplicationContext(), "Finished!!",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        };
        
        startDialog();        
    }
    
    private void startDialog() {
        inputCount = -1;
        currentCount = -1;
        View inputView = LayoutInflater.from(this).inflate(
                R.layout.pdu_push_dialog_view, null);
        final EditText editText = (EditText) inputView.findViewById(R.id.pdu_push_edittext);
        editText.setHint("Max "+MAX_COUNT);
        
        CheckBox chkBox = (CheckBox) inputView.findViewById(R.id.checkbox_read);
        chkBox.setChecked(flagRead);
        chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                flagRead = isChecked;
            }
        });
        inputDialog = new AlertDialog.Builder(this)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input just lets the dialog close without pushing anything.
                if(editText.getText().toString() == null || editText.getText().toString().length() == 0 ) {
                    // nothing entered
                } else { 
                    int count;
                    try {
                        count = Integer.parseInt(editText.getText().toString());
                    } catch (NumberFormatException e) {
                        // Input such as "abc" or a number too large for int becomes 1000000. That
                        // is above MAX_COUNT, so startPush shows the limit and finishes.
                        count = MAX_COUNT + 1;
                    }
                    // inputCount is stored before validation, and the progress runnable compares
                    // currentCount against it.
                    inputCount = count;
                    startPush(count);
                }
            }
        })
        .setTitle("MMS Thread")
        .setView(inputView)
        .show();
        
        inputDialog.setCanceledOnTouchOutside(false);
        inputDialog.setCancelable(false);
    }
    
    private void startPush(final int count) {
        
        // For example, -5 or 1000000 is rejected with a toast and the activity closes. Any value
        // from 0 to 999999 proceeds.
        if(count < 0 || count > MAX_COUNT) {
            Toast.makeText(getApplicationContext(), "Max "+MAX_COUNT,
                    Toast.LENGTH_LONG).show();
            finish();
        } else {
            pushThread(count);
        }
    }
    
    private void pushThread(final int count) {
        // The dialog is not cancelable, so the user cannot interrupt the worker loop started
        // below.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("Push pdu");
        mProgressDialog.setMessage("Progressing...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Each iteration inserts up to two messages, one from each sample file, then posts
                // the updated count to the main thread.
                for(int i = 0; i < count; i++) {
                    pushMpsparser();
                    currentCount = i+1;
                    progressHandler.post(progressRunnable);
                }
                mProgressDialog.dismiss();
                
                // The notification indicator is refreshed only for unread runs, and true is passed
                // as the new-message flag.
                if(!flagRead) {
                    MessagingNotification.nonBlockingUpdateNewMessageIndicator(getApplicationContext(),
                            !flagRead, false);
                }
            }
        }).start();
    }
    
    /**
     * Reads the receive sample first and the send sample second. Each one is turned into a PDU,
     * given a shared random address and persisted to the matching mailbox.
     */
    private void pushMpsparser() {
        long startAddress = 1012340000;
        // Math.random()*10000 lies in [0, 10000), so the variation is 1 to 10000.
        int addressVariation = (int)(Math.random()*10000) + 1;
        
        // With a variation of 42, the sum is 1012340042 and the address becomes "01012340042".
        // Both messages from one call share this address.
        String targetAddress = "0" + Long.toString(startAddress+addressVariation);
        
        for(int i = 0; i < 2; i++) {
            File readFile = null;
            byte[] readData = null;
            
            if(i == 0) {
                readFile = new File(mPath, TEST_MMS_RECEIVE);
            } else {
                readFile = new File(mPath, TEST_MMS_SEND);
            }
            
            try {
                FileInputStream fis = new FileInputStream(readFile);
                readData = new byte[fis.available()];
                fis.read(readData);
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            ByteArrayInputStream bais = new ByteArrayInputStream(readData);
            
            // Skip ahead to the first 0x8c byte, where the PDU starts
            while(bais.available() > 0) {
                // The mark is set before every read, so reset rewinds exactly one byte and leaves
                // the 0x8c byte at the head of the stream. If no such byte exists, the stream ends
                // empty and pduBytes has length zero.
                bais.mark(1);
                int in = bais.read() & 0xff;
                if(in == 0x8c) {
                    bais.reset();
                    break;
                }
            }
            
            byte[] pduBytes = new byte[bais.available()];
            try {
                bais.read(pduBytes);
                bais.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            
            if(pduBytes.length > 0) {
                GenericPdu pdu = new PduParser(pduBytes, true).parse();
                Uri uri = null;
                
                if(pdu != null) {
                    // One persister is obtained per parsed PDU and released after its insert,
                    // whether or not the insert succeeded.
                    PduPersister p = PduPersister.getPduPersister(this);
                    int msgType = pdu.getMessageType();
                    switch (msgType) {
                    case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                        try {
                            // A send request gets the random address as its only recipient and is
                            // stored in the Outbox.
                            SendReq sendReq = (SendReq)pdu;
                            EncodedStringValue[] encVal = new EncodedStringValue[1];
                            encVal[0] = new EncodedStringValue(targetAddress);
                            sendReq.setTo(encVal);
                            
                            uri = p.persist(sendReq, Telephony.Mms.Outbox.CONTENT_URI, true, false, null);
                        } catch (MmsException e) {
                            Log.e(TAG,"MmsException e : "+e);
                            break;
                        } 
                        break;
                    case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                    case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                        try {
                            // Incoming types get the random address as sender and are stored in
                            // the Inbox. The read state is then applied through
                            // readConfirmMessage.
                            pdu.setFrom(new EncodedStringValue(targetAddress));
                            uri = p.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, true, false, null);
                            readConfirmMessage(uri, flagRead);
                        } catch (MmsException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                    }
                    
                    if (uri == null) {
                        Log.e(TAG, "uri == null");
                    }
                    
                    p.release();
                    
                    // The loop returns after the second file only when that file parsed to a PDU.
                    if(i == 1) {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Builds an explicit broadcast to SkySendMsgReceiver. The data URI "rnum:1" or "rnum:0"
     * carries the read flag, and the extras carry the single message URI and a marker for this
     * test menu.
     */
    private void readConfirmMessage(Uri mUri, boolean read) {
        Uri uri = null;
        if(read) {
            uri = Uri.parse("rnum:1");
        } else {
            uri = Uri.parse("rnum:0");
        }
        
        Intent i = new Intent("com.almero.app.mms.READ_MESSAGE_ACTION", uri);
        i.setClass(this, SkySendMsgReceiver.class);
        String[] strList = new String[1];
        strList[0] = mUri.toString();
        i.putExtra("rUris", strList);
        i.putExtra("forTestMenu", true);
        sendBroadcast(i);
    }
    
    /**
     * Linear scan for an exact name match. An empty array gives false.
     */
    private boolean isExistMMS(String[] ar, String str) {
        boolean flagExist = false;
        
        if(ar.length > 0) {
            for(int i = 0; i < ar.length; i++) {
                if(ar[i].equals(str)) {
                    flagExist = true;
                }
            }
        }        
        return flagExist;        
    }
    
    /**
     * Looks up the raw resource whose name equals str and copies all of its bytes into a private
     * file of the same name. Errors are logged, not thrown.
     */
    private void writeMMS(String str) {
        Resources r = getResources();
        String packageName = getPackageName();
        int rawID = r.getIdentifier(str, "raw", packageName);
        InputStream is = getResources().openRawResource(rawID);
        
        FileOutputStream fos = null;
        try {
            byte[] readData = new byte[is.available()];
            is.read(readData);
            is.close();
            
            // MODE_PRIVATE creates or overwrites the file in getFilesDir(), which is the directory
            // onCreate lists.
            fos = openFileOutput(str, Context.MODE_PRIVATE);
            fos.write(readData);
            fos.close();
            
        } catch (FileNotFoundException e) {
            Log.e(TAG,"FileNotFoundException : "+e.toString());
        } catch (IOException e) {
            Log.e(TAG,"IOException : "+e.toString());
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG,"IOException : "+e.toString());
                }
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
