/*
 * Test screen that seeds the app's private files directory with MMS PDU files copied from raw
 * resources, lists those files, and on a tap asks how many times to push the chosen file. A worker
 * thread then reads the file repeatedly, skips to the first message-type byte, parses the rest as
 * a PDU and persists it to the MMS outbox or inbox. It posts progress to a dialog through a
 * Handler created in onCreate. The fields inputCount, currentCount and flagRead are written by the
 * dialog and the worker and read by the progress runnable, so startDialog runs before each push.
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
import android.widget.ListView;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.R;
import com.almero.app.mms.transaction.MessagingNotification;
import com.almero.app.mms.transaction.SkySendMsgReceiver;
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

public class PushTestActivity extends ListActivity {
	
	private final String TAG = PushTestActivity.class.getSimpleName();
	
	/**
	 * Names of raw resources and of the copies made in the files directory; TEST_MMS is not among
	 * the names onCreate copies.
	 */
	private final String SKT_SAFE_MMS = "safemms";
	private final String TEST_MMS = "testmms";
	private final String TEST_MMS_SEND = "testmms_send";
	private final String TEST_MMS_RECEIVE = "testmms_receive";

	private String mPath;
	private String[] mList;

	private ProgressDialog mProgressDialog;
	private AlertDialog inputDialog = null;
	private Handler progressHandler;
	private Runnable progressRunnable;
	/**
	 * inputCount is the requested total and currentCount the pushes done so far; startDialog
	 * resets both to -1, and progressRunnable compares them to detect the last push.
	 */
	private int inputCount = -1;
	private int currentCount = -1;

	/**
	 * Upper bound for one push run; startPush accepts counts from 0 to this value inclusive.
	 */
	private final int MAX_COUNT  = 500;
	private int selectedPosition = -1;
	
	/**
	 * Checkbox state kept across dialogs; passed to readConfirmMessage for each inbox message, and
	 * when false the new-message indicator is refreshed after a run.
	 */
	private boolean flagRead = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testmenu_main);

		// openFileOutput in writeMMS writes into this same directory, so listing it shows the
		// seeded files.
		mPath = this.getFilesDir().getAbsolutePath();
		File f = new File(mPath);

		if (!f.exists()) {
			f.mkdir();
		}
		
		mList = f.list();
		if(!isExistMMS(mList, SKT_SAFE_MMS)) writeMMS(SKT_SAFE_MMS);
		if(!isExistMMS(mList, TEST_MMS_SEND)) writeMMS(TEST_MMS_SEND);
		if(!isExistMMS(mList, TEST_MMS_RECEIVE)) writeMMS(TEST_MMS_RECEIVE);
		
		// Listed again after writeMMS so the adapter includes files just copied; this order also
		// decides which file mList[pos] names in startPush.
		mList = f.list();
		
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mList));
		
		progressHandler = new Handler();
		// Runs on the main thread each time the worker posts it and only touches the dialog while
		// it is showing; with input 3 the messages read (1/3), (2/3), (3/3), and the last post
		// also toasts Finished.
		progressRunnable = new Runnable() {
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.setMessage("Push!! (" + currentCount + "/" + inputCount + ")");
					if(currentCount == inputCount) {
						Toast.makeText(getApplicationContext(), "Finished!!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		setHeader();
	}
	
	private void setHeader() {
		NomalActionBar actionbar = new NomalActionBar(this, getActionBar());
		actionbar.setActionbar();
		actionbar.setTitle(getResources().getString(R.string.app_label));
	}
	
	/**
	 * Linear search of a directory listing for an exact file name; an empty listing returns false.
	 */
	private boolean isExistMMS(String[] f, String name) {
		if(f.length > 0) {
			for(int i=0; i<f.length; i++) {
				if(f[i].equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks up the raw resource whose name equals the file name and copies its bytes into a
	 * private file of the same name, replacing any earlier copy; IO errors are only logged.
	 */
	private void writeMMS(String name) {
		Resources res = getResources();
		String pname = getPackageName();
		int id = res.getIdentifier(name, "raw", pname);
		InputStream is = this.getResources().openRawResource(id);
		FileOutputStream fos = null;
		byte [] buf = null;
		try {
			// The buffer is sized from available() and filled with a single read call.
			buf = new byte[is.available()];
			is.read(buf);
			is.close();
			fos = this.openFileOutput(name, Context.MODE_PRIVATE);
			fos.write(buf);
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
	 * Resets the counters and remembers the tapped row so the OK handler, which runs later, pushes
	 * the file at that position.
	 */
	private void startDialog(int pos) {
		inputCount = -1;
		currentCount = -1;
		selectedPosition = pos;
		View mView = LayoutInflater.from(this).inflate(R.layout.pdu_push_dialog_view,	null);
		final EditText editText = (EditText) mView.findViewById(R.id.pdu_push_edittext);
		editText.setHint("Max " + MAX_COUNT);
		
		CheckBox checkReadPop = (CheckBox) mView.findViewById(R.id.checkbox_read);
		checkReadPop.setChecked(flagRead);
		checkReadPop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					flagRead = true;
				} else {
					flagRead = false;
				}
			}
		});

		inputDialog = new AlertDialog.Builder(this)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An empty field does nothing; text that is not a number becomes MAX_COUNT
						// + 1 so startPush rejects it with the Max toast, e.g. abc gives 501.
						if(editText.getText().toString() != null && editText.getText().toString().length() != 0) {
							int tempCount;
							try {
								tempCount = Integer.parseInt(editText.getText().toString());
							} catch (NumberFormatException e) {
								tempCount = MAX_COUNT + 1;
							}
							// Set before the push starts so progressRunnable has the total to
							// compare against.
							inputCount = tempCount;
							startPush(tempCount, selectedPosition);
						}
					}
				})
				.setTitle("Push Pdu Count")
				.setView(mView)
				.show();
		inputDialog.setCanceledOnTouchOutside(false);
	}
	
	private void startPush(int count, int pos) {
		// Counts outside 0..MAX_COUNT, including negatives, only show a toast; 0 is accepted and
		// shows the progress dialog but performs no push.
		if (count >= 0 && count <= MAX_COUNT) {
			final int num = count;
			final String fileName = mList[pos];
			pushThread(num, fileName);
		} else {
			Toast.makeText(getApplicationContext(), "Max " + MAX_COUNT, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows a non-cancelable progress dialog, then pushes the file num times on a new thread; each
	 * pass updates currentCount and posts progressRunnable to the main-thread Handler.
	 */
	private void pushThread(final int num, final String fileName) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("Push pdu");
		mProgressDialog.setMessage("Progressing...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		new Thread(new Runnable() {
			public void run() {
				for (int count = 0; count < num; count++) {
					pushMpsparser(fileName);
					currentCount = count+1;
					progressHandler.post(progressRunnable);
                }
				mProgressDialog.dismiss();
				
				// When read-marking is off, the new-message indicator is refreshed once at the end
				// of the run rather than per message.
				if(!flagRead) {
					MessagingNotification.nonBlockingUpdateNewMessageIndicator(getApplicationContext(), !flagRead, false);
				}
			}
		}).start();
	}
	
	
	/**
	 * Persists one copy of the file's message; it runs on the worker thread, so each toast goes
	 * through runOnUiThread.
	 */
	private void pushMpsparser(String fileName) {
		File f = new File(mPath, fileName);
		byte[] data = null;
		try {
			FileInputStream in = new FileInputStream(f);
			data = new byte[in.available()];
			in.read(data);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		ByteArrayInputStream dataStream = new ByteArrayInputStream(data);

		// Scans byte by byte for 0x8C; mark(1) before each read lets reset() step back so the
		// remaining bytes start with that byte. If no such byte is found the stream is drained, d
		// is empty and the Error toast is shown.
		while (dataStream.available() > 0) {
			dataStream.mark(1);
			int temp = dataStream.read() & 0xFF;

			if (temp == 0x8C) { // Message type
				dataStream.reset();
				break;
			}
		}

		byte[] d = new byte[dataStream.available()];
		try {
			dataStream.read(d);
			dataStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if (d.length > 0) {
			Uri uri = null;
			// A null parse result falls through to the Error toast below.
			GenericPdu pdu = new PduParser(d, true).parse();
			if (pdu != null) {
				PduPersister p = PduPersister.getPduPersister(this);
				// A send request goes to the outbox; notification and retrieve-conf messages go to
				// the inbox and are then reported to the read receiver; other types persist
				// nothing, leave uri null and show Push Fail.
				switch (pdu.getMessageType()) {
				case PduHeaders.MESSAGE_TYPE_SEND_REQ:
					try {
						uri = p.persist(pdu, Telephony.Mms.Outbox.CONTENT_URI, true, false, null);
					} catch (MmsException e) {
						e.printStackTrace();
					}
					break;
				case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
				case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
					try {
						uri = p.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, true, false, null);
						readConfirmMessage(uri, flagRead);
					} catch (MmsException e) {
						e.printStackTrace();
					}
					break;
				}
				if (uri == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(PushTestActivity.this, "Push Fail", Toast.LENGTH_LONG).show();
						}
					});
				}
				return;
			}
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PushTestActivity.this, "Error", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Broadcasts an explicit intent to SkySendMsgReceiver carrying the stored message URI in a
	 * one-element rUris array and the extra forTestMenu set to true; the data URI is rnum:1 when
	 * flag is true and rnum:0 otherwise.
	 */
	private void readConfirmMessage(Uri mUri, boolean flag) {
		Uri uri = null;
		if(flag) {
			uri = Uri.parse("rnum:"+ 1);
		} else {
			uri = Uri.parse("rnum:"+ 0);
		}
		Intent sendIntent = new Intent("com.almero.app.mms.READ_MESSAGE_ACTION", uri);
		sendIntent.setClass(this, SkySendMsgReceiver.class);
		String param = mUri.toString();
		String[] rUris = new String[1];
		rUris[0] = param;
		sendIntent.putExtra("rUris", rUris);
		sendIntent.putExtra("forTestMenu", true);
		sendBroadcast(sendIntent);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the count dialog for the tapped row; position indexes mList.
		startDialog(position);
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Same parse and persist steps as pushMpsparser but run on the calling thread, toasting Push
	 * OK or Push Fail directly and sending no read broadcast; id is cast to an index into mList.
	 */
	private void testMpsparser(long id) {
		String fileName = mList[(int) id];
		File f = new File(mPath, fileName);
		byte[] data = null;
		try {
			FileInputStream in = new FileInputStream(f);
			data = new byte[in.available()];
			in.read(data);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		ByteArrayInputStream dataStream = new ByteArrayInputStream(data);

		while (dataStream.available() > 0) {
			dataStream.mark(1);
			int temp = dataStream.read() & 0xFF;

			if (temp == 0x8C) { // Message type
				dataStream.reset();
				break;
			}
		}

		byte[] d = new byte[dataStream.available()];
		try {
			dataStream.read(d);
			dataStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (d.length > 0) {
			Uri uri = null;
			GenericPdu pdu = new PduParser(d, true).parse();
			if (pdu != null) {
				PduPersister p = PduPersister.getPduPersister(this);
				switch (pdu.getMessageType()) {
				case PduHeaders.MESSAGE_TYPE_SEND_REQ:
					try {
						uri = p.persist(pdu, Telephony.Mms.Outbox.CONTENT_URI, true, false, null);
					} catch (MmsException e) {
						e.printStackTrace();
					}
					break;
				case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
				case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
					try {
						uri = p.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, true, false, null);
					} catch (MmsException e) {
						e.printStackTrace();
					}
					break;
				}
				if (uri == null) {
					Toast.makeText(this, "Push Fail", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "Push OK", Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
		Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
	}
}
