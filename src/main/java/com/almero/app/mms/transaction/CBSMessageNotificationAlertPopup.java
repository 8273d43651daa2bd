package com.almero.app.mms.transaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.MmsUtil;
import com.almero.app.mms.util.RecycleUtils;

/**
 * Dialog-only activity showing the newest KPAS message. It finishes itself when the intent lacks a
 * date or thread id, or when the close broadcast arrives.
 */
public class CBSMessageNotificationAlertPopup extends Activity {

	private static final String TAG = "CBSMessageNotificationAlertPopup";
	private static final boolean DEBUG = FeatureConfig.isLoggable();

	public static final String INTENT_ACTION_CLOSE_NOTI_POPUP = "com.almero.app.mms.action.CLOSE_NOTI_POPUP";

	public static final String INTENT_DATE = "date";
	public static final String INTENT_BODY = "body";
	public static final String INTENT_URI = "uri";
	public static final String INTENT_MSG_TYPE = "msg_type";  
	public static final String INTENT_ADDRESS = "address";
	public static final String INTENT_THREAD_ID = "thread_id";

	private AlertDialog mNewDialog = null;
	private Configuration mConfiguration = null;

	private Long mDate = 0L;
	private String mBody = null;
	private Long mThreadId = 0L;
	private String mAddress = null;

	private View mView = null;

	private boolean bDoneFihishRoutine = false;
	private boolean bDate24HourFormat = false;
	private boolean bCreateNewPopup = false;

	private final BroadcastReceiver mCloseCBSNotiPopupReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals(INTENT_ACTION_CLOSE_NOTI_POPUP))) {
				finish();
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter mIntentFilter = new IntentFilter(INTENT_ACTION_CLOSE_NOTI_POPUP);
		// Unregistered exactly once, in procFinishRoutine. Unregistering twice throws, which the
		// bDoneFihishRoutine flag prevents.
		registerReceiver(mCloseCBSNotiPopupReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);

		// A private copy, so onConfigurationChanged can diff against the previous state.
		mConfiguration = new Configuration(getResources().getConfiguration());
		bDate24HourFormat = DateFormat.is24HourFormat(this);
		bCreateNewPopup = true;
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume rebuilds from getIntent(), so the new intent must replace the old one first.
		setIntent(intent);
		bDate24HourFormat = DateFormat.is24HourFormat(this);
		bCreateNewPopup = true;
	} 

	public void onResume() {
		super.onResume();

		// rebuild the popup when the 12/24 hour setting changed meanwhile
		if (!bCreateNewPopup) {
			boolean bCurrbDate24HourFormat = DateFormat.is24HourFormat(this);
			if (bDate24HourFormat != bCurrbDate24HourFormat) {
				bCreateNewPopup = true;
				bDate24HourFormat = bCurrbDate24HourFormat;
			}
		}

		if (bCreateNewPopup) {
			procMessageNotiPopup(getIntent());
			bCreateNewPopup = false;
		}

		// A null dialog means the intent data was rejected. Finish rather than show an empty
		// window.
		if (mNewDialog != null) {
			mNewDialog.show();
		} else {
			finish();
		}
	}

	public void onPause() {
		super.onPause();

		// Hide rather than dismiss, so the next onResume can show the same dialog again.
		if (mNewDialog != null) mNewDialog.hide();

		// Cleanup can run from onPause, onStop or onDestroy. The flag inside makes it run only
		// once.
		if (isFinishing()) {
			procFinishRoutine();
		}
	}

	public void onStop() {
		super.onStop();

		if (isFinishing()) {
			procFinishRoutine();
		}
	}	

	public void onDestroy() {
		super.onDestroy();
		procFinishRoutine();
	}

	private void procFinishRoutine() {
		if (!bDoneFihishRoutine) {
			if (mNewDialog != null) {
				if (mNewDialog.isShowing()) {
					mNewDialog.dismiss();
				}
			}
			unregisterReceiver(mCloseCBSNotiPopupReceiver);
			RecycleUtils.recursiveRecycle(getWindow().getDecorView());
			RecycleUtils.recursiveRecycle(mView);

			mNewDialog = null;
			mView = null;

			System.gc();

			bDoneFihishRoutine = true;
		}
	}

	private void procMessageNotiPopup(Intent intent) {
		if (intent != null) {
			if (!setMessageDataFromIntent(intent)) {
				finish();
			}
			else {
				createMessageNotiPopup();	
			}
		} else {
			finish();
		}
	}

	private boolean setMessageDataFromIntent(Intent intent) {
		boolean found = false;

		if (intent != null) {
			mDate = intent.getLongExtra(INTENT_DATE, 0);
			mBody = intent.getStringExtra(INTENT_BODY);
			mAddress = getString(R.string.str_kpas_title_name);          
			mThreadId = intent.getLongExtra(INTENT_THREAD_ID, 0);

			// A missing extra reads as 0, so both a date and a thread id are required. mAddress is
			// always the fixed title, never the intent's address.
			if (mDate != 0 && mThreadId != 0) {
				if (TextUtils.isEmpty(mBody)) {
					mBody = getString(R.string.str_list_no_content);                
				}
				found = true;
			}
		}
		return found;
	}

	private void createMessageNotiPopup() {
		if (!setViewer()) {
			finish();
		}
		else {
			// Reuse the dialog that is already showing. setViewer has already refreshed the shared
			// mView, so only the title is updated.
			if ((mNewDialog != null) && (mNewDialog.isShowing())) {
				mNewDialog.setTitle(mAddress);
			}
			else {
				mNewDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.message_ic_disaster)
				.setTitle(mAddress)
				.setView(mView)
				.setNegativeButton(R.string.str_noti_close, new closeClickListener())
				.setPositiveButton(R.string.str_noti_view, new confirmClickListener())
				.setOnKeyListener(new notiPopupKeyListener())                
				.show();
				// An outside touch does not close the popup. Only the buttons or Back do.
				mNewDialog.setCanceledOnTouchOutside(false);
			}      
		}
	}

	private boolean setViewer() {
		boolean result = true;
		LayoutInflater mLayoutInflater = LayoutInflater.from(this);
		if (mView == null) {
			mView = mLayoutInflater.inflate(R.layout.notify_popup_mms_viewer_new, null);
		}
		if (mView != null) {
			TextView mDateView = (TextView)mView.findViewById(R.id.view_date);
			mDateView.setText(MessageUtils.getFormatedMessageDate(this, mDate, true, true));
			TextView mBodyView = (TextView)mView.findViewById(R.id.noti_message);        
			// On low memory, a warning is appended after a blank line.
			if (MemoryUtil.isLowMemory()) {
				mBodyView.setText(String.format("%s\n\n%s", mBody, getString(R.string.str_memory_full_5)));
			} else {
				mBodyView.setText(mBody);
			} 
		} else result = false;
		return result;
	}
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// diff() returns a bit mask, so this case matches only when the font scale is the sole
		// change. The view is re-inflated so the new scale applies.
		switch (mConfiguration.diff(newConfig)){
		case ActivityInfo.CONFIG_FONT_SCALE:
			if (mNewDialog != null) {
				if (mNewDialog.isShowing()) {
					mNewDialog.dismiss();
				}
			}
			RecycleUtils.recursiveRecycle(mView);
			mView = null;
			mNewDialog = null;
			createMessageNotiPopup();
			break;
		default:
			break;
		}

		// Store the new config, so the next diff compares against it.
		mConfiguration.setTo(newConfig);
	}

	private class notiPopupKeyListener implements DialogInterface.OnKeyListener {
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			boolean result = false;
			// Back closes the whole activity, not just the dialog. It returns true to consume the
			// key.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				result = true;
			}
			return result;
		}
	}

	private class closeClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			finish();
		}
	}

	private class confirmClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			Uri uri = Conversation.getUri(mThreadId);       
			MmsUtil.ConfirmNotification(getApplicationContext(), uri, null);          
			finish();
		}
	}
}
