/*
 * Fills the message stores with bulk test conversations when the button is pressed, or at launch
 * when a nonzero threadNum extra is given. It checks the counts, then a background thread creates
 * one conversation per iteration, each with a random peer address. For each message round, a
 * conversation gets an inbox MMS and an outbox MMS parsed from two PDU files, plus an inbox SMS
 * row and a sent SMS row. initForMMS copies those PDU files from raw resources into the app's
 * files directory beforehand. Progress goes back through currentCount and a Runnable posted to a
 * main-thread Handler, which closes the activity when currentCount equals inputCount.
 */
package com.almero.app.mms.testmenu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;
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
import com.almero.app.mms.transaction.SkySendMsgReceiver;
import com.almero.app.mms.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MmsSMSPushTestActivity extends Activity{
    private final String TAG							= "MmsSMSPushTestActivity";
    
    private final String TEST_MMS_SEND					= "testmms_send";
    private final String TEST_MMS_RECEIVE				= "testmms_receive";
    
    private EditText edittext;
    private EditText edittextMsg;
    private Button button;
    
    private Handler progressHandler;
    private ProgressDialog mProgressDialog;
    private Runnable progressRunnable;
    
    /**
     * Target conversation count; the progress Runnable compares currentCount against it to decide
     * when to finish.
     */
    private int inputCount								= -1;
    /**
     * Written by the push thread and read by progressRunnable on the main thread.
     */
    private int currentCount							= -1;
    private final int MAX_COUNT							= 10000;
    
    private String[]mList = null;
    private String mPath = null;
    
    

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.testmenu_mms_sms_push);
        edittext = (EditText)findViewById(R.id.mmssms_push_count_edittext);
        edittextMsg = (EditText)findViewById(R.id.mmssms_push_count_msg_edittext);
        button = (Button)findViewById(R.id.mmssms_push_count_button);
        

        // finish() only schedules closing, so the rest of onCreate still runs after a failed
        // setup.
        if (!initForMMS()) {
        	finish();
        }
        
        
        // Created on the main thread, so posted Runnables run there and may touch the dialog and
        // show toasts.
        progressHandler = new Handler();
        progressRunnable = new Runnable(){
			
			@Override
			public void run() {
				
				if(mProgressDialog !=null){
					if(mProgressDialog.isShowing()){
						mProgressDialog.setMessage("Push!! ("+currentCount+"/"+inputCount+")");
						
						// After the last iteration, currentCount equals inputCount, so the
						// activity closes right after showing the final count.
						if(currentCount == inputCount){
							Toast.makeText(getApplicationContext(), "Finished!!", Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}
			}
		};
        
        
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(edittext.getText()!=null && edittext.getText().length()!=0
						&& edittextMsg.getText()!=null && edittextMsg.getText().length()!=0){
					try {
						int count = Integer.parseInt(edittext.getText().toString());
						// inputCount is stored before the message count is parsed, so a bad second
						// field leaves it changed even though nothing is pushed.
						inputCount = count;
						int countMsg = Integer.parseInt(edittextMsg.getText().toString());
						startPush(count,countMsg);
					} catch (NumberFormatException e) {
						// Any unparsable entry, including a number too big for an int, shows the
						// same limit message.
						Toast.makeText(getApplicationContext(), "Max "+MAX_COUNT, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
        
        
        Intent intent = getIntent();
        int threadNum = intent.getIntExtra("threadNum", 0);
        int msgNum = intent.getIntExtra("msgNum", 0);
        
        Log.e(TAG, "threadNum : "+threadNum);
        Log.e(TAG, "msgNum : "+msgNum);
        
        if(threadNum!=0){
        	inputCount = threadNum;
        	
        	// A launch that gives only threadNum defaults to one message round per conversation.
        	if(msgNum==0)
        		msgNum = 1;
        	
        	startPush(threadNum,msgNum);
        }
        
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
      
    }
    
    private void startPush(int num, int numMsg){
    	
    	// Both counts must be within 0 to 10000 inclusive; for example, 10001 shows the limit
    	// toast and closes the activity, and 0 starts a thread that does no work.
    	if(num>=0 && num<=MAX_COUNT){
    		if(numMsg>=0 && numMsg<=MAX_COUNT)
    			pushThread(num, numMsg);
    		else{
        		Toast.makeText(getApplicationContext(), "Max "+MAX_COUNT, Toast.LENGTH_LONG).show();
        		finish();
        	}
    	}
    	else{
    		Toast.makeText(getApplicationContext(), "Max "+MAX_COUNT, Toast.LENGTH_LONG).show();
    		finish();
    	}
    }
    
    private void pushThread(final int num, final int numMsg){
    	
    	mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("Push MMS & SMS Thread");
		mProgressDialog.setMessage("Progressing...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				// Iterations run one after another; after each conversation, currentCount becomes
				// i+1 and a progress update is posted.
				for(int i=0;i<num;i++){
					pushMpsparser(i, numMsg);
					
					currentCount = i+1;
					progressHandler.post(progressRunnable);
				}
				mProgressDialog.dismiss();
			}
		}).start();
    }
    
    
    private void pushMpsparser(int index, int Msg){
    	
    	// Peer address for the whole conversation is this base plus a random 1..10000, prefixed
    	// with "0"; for example, RandomAddr 5 gives "01012340005".
    	long addr=1012340000L;
    	
    	int RandomAddr = (int)(Math.random()*10000)+1;
    	
    	String formatAddr ="0"+ Long.toString(RandomAddr+addr);
    	
    	for(int j=0;j<Msg;j++){
			// i == 0 handles the receive PDU file and i == 1 the send file, so each round stores
			// an incoming MMS before an outgoing one.
			for(int i=0;i<2;i++){
				
				File f = null;
				
				if (i == 0) {
					f = new File(mPath, TEST_MMS_RECEIVE);
				} else {
					f = new File(mPath, TEST_MMS_SEND);
				}
				
				byte[] data = null;
				
				try {
					FileInputStream in = new FileInputStream(f);
					// Reads the whole file in one call, sized by available().
					data = new byte[in.available()];
					in.read(data);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
				
				// Skip ahead to the message-type header (0x8C) where the PDU starts
				while (dataStream.available() > 0) {
					// mark(1) followed by reset() puts the header byte back so the parser sees the
					// PDU from its message-type field; if no such byte is found, the stream is
					// used up and d is empty.
					dataStream.mark(1);
					int temp = dataStream.read() & 0xff;
					if (temp == PduHeaders.MESSAGE_TYPE) {
						dataStream.reset();
						break;
					}
				}
				
				byte[] d = new byte[dataStream.available()];
				
				try {
					dataStream.read(d);
					dataStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Input with no message-type byte is skipped without any error toast.
				if (d.length > 0) {
					Uri uri = null;
					GenericPdu pdu = new PduParser(d, true).parse();
					if (pdu != null) {
						PduPersister p = PduPersister.getPduPersister(this);
						
						switch (pdu.getMessageType()) {
							// A send request gets the random address as recipient and goes to the
							// MMS outbox.
							case PduHeaders.MESSAGE_TYPE_SEND_REQ:
								try {
									SendReq sendPdu = (SendReq) pdu;
									EncodedStringValue[] ens = {new EncodedStringValue(formatAddr)};
									sendPdu.setTo(ens);
									uri = p.persist(sendPdu,
										Telephony.Mms.Outbox.CONTENT_URI, true, false, null);
								} catch (MmsException e) {
									e.printStackTrace();
								}
								break;
							// Incoming PDUs get the random address as sender, go to the MMS inbox,
							// and are then marked read through a broadcast.
							case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
							case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
								try {
									
									pdu.setFrom(new EncodedStringValue(formatAddr));

									uri = p.persist(pdu,
										Telephony.Mms.Inbox.CONTENT_URI, true, false, null);
									readConfirmMessage(uri,true);
								} catch (MmsException e) {
									e.printStackTrace();
								}
								break;
							default:
								break;
						}
						
						if (uri == null) {
							// This runs on the push thread, which has no looper for a toast.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MmsSMSPushTestActivity.this, "Push Fail", Toast.LENGTH_LONG).show();
								}
							});
						}
						
						p.release();	
					}
				}
			}
			
			/*SMS*/
			
			Uri CONTENT_URI_INBOX = Uri.parse("content://sms/inbox");
			// Each round adds one inbox row and one sent row to the SMS store.
			Uri CONTENT_URI_SENTBOX = Uri.parse("content://sms/sent");
			
			ContentResolver contentResolver= getContentResolver();
			ContentValues values = new ContentValues();
			// The same ContentValues carries read, address and x_ori_address into the sent row;
			// only the fields put again below change.
			values.put("read",1);
			
			/*In*/
			values.put("address", "0"+Long.toString(RandomAddr+addr));
			// The body uses the conversation index, not the round j, so every round in a
			// conversation repeats the same text.
			values.put("body", "In_Test_"+index);
			values.put("date",System.currentTimeMillis());
			values.put("x_ori_address", "0"+Long.toString(RandomAddr+addr));
			values.put("x_extra_boxtype", 1);
			values.put("x_sub_msg_type",1);
			contentResolver.insert(CONTENT_URI_INBOX, values);
			
			/*Sent*/
			values.put("body", "Sent_Test_"+index);
			values.put("date",System.currentTimeMillis());
			values.put("x_extra_boxtype", 2);
			values.put("x_send_result", 0);
			values.put("x_sub_msg_type",0);
			
			contentResolver.insert(CONTENT_URI_SENTBOX, values);
    	}
    }
    
    private void readConfirmMessage(Uri mUri, boolean read)
	{
		Uri uri;
		
		// The read flag travels only as the data Uri, "rnum:1" for read and "rnum:0" for unread.
		if(read)
			uri = Uri.parse("rnum:1");
		else
			uri = Uri.parse("rnum:0");
		Intent sendIntent = new Intent("com.almero.app.mms.READ_MESSAGE_ACTION",uri);
		// An explicit class sends the broadcast only to SkySendMsgReceiver; rUris holds the single
		// persisted message Uri.
		sendIntent.setClass(this, SkySendMsgReceiver.class);
		String[] rUris = new String[1];
		rUris[0] = mUri.toString();
		sendIntent.putExtra("rUris", rUris);
		
		sendIntent.putExtra("forTestMenu",true);
		
		sendBroadcast(sendIntent);
	}
    
    private boolean initForMMS() {
        mPath = getFilesDir().getAbsolutePath();

        File file = new File(mPath);

        if (!file.exists()) {
            file.mkdir();
        }
        // The directory is listed again after writing, so success depends on the files actually
        // being on disk.
        mList = file.list();

        if (!isExistMMS(mList, TEST_MMS_SEND)) {
            writeMMS(TEST_MMS_SEND);
        }

        if (!isExistMMS(mList, TEST_MMS_RECEIVE)) {
            writeMMS(TEST_MMS_RECEIVE);
        }

        mList = file.list();

        if (isExistMMS(mList, TEST_MMS_SEND) && isExistMMS(mList, TEST_MMS_RECEIVE)) {
            return true;
        } else {
            Toast.makeText(this, "필요한 파일이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    private boolean isExistMMS(String[] mList, String fileName) {
        boolean flag = false;

        // Returns true if any entry equals fileName exactly.
        if (mList.length > 0) {
            for (int i = 0; i < mList.length; i++) {
                if (mList[i].equals(fileName)) {
                    flag = true;
                }
            }
        }

        return flag;
    }

    private void writeMMS(String fileName) {

        Resources res = getResources();
        String packageName = getPackageName();
        // The raw resource is found by the same name as the target file, so the two PDU file names
        // must match resource names.
        int resID = res.getIdentifier(fileName, "raw", packageName);

        InputStream is = getResources().openRawResource(resID);
        FileOutputStream fos = null;
        try {
            byte[] data = new byte[is.available()];

            is.read(data);

            is.close();

            // MODE_PRIVATE replaces any earlier contents; the file lands in getFilesDir(), the
            // same directory that initForMMS lists.
            fos = openFileOutput(fileName, MODE_PRIVATE);
            fos.write(data);
            fos.close();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException : " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "IOException : " + e.toString());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException : " + e.toString());
            }
        }
    }

}
