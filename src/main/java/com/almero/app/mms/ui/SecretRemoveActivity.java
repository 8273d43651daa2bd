/*
 * Deletes the stored messages of the threads that belong to the phone numbers in the "numbers"
 * extra, then finishes with a result. handleIntent maps each number to a thread id through
 * SecretManager and passes the set to deleteSecretMessage. That method builds one selection and
 * starts an asynchronous delete through the lazily created MsgQueryHandler while a progress popup
 * is shown. onDeleteComplete closes the popup, reports the threads through the JoynNotifier and
 * finishes with RESULT_OK; a missing extra finishes with RESULT_CANCELED.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.TelephonyExtend;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.util.JoynNotifier;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.SecretManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SecretRemoveActivity extends Activity {
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	private static String TAG = SecretRemoveActivity.class.getSimpleName();
	private static final int DELETE_QUERY_TOKEN = 14;

	/**
	 * Created for each delete and given every thread id in the selection, so the completion
	 * callback reports exactly the threads that were deleted.
	 */
	protected JoynNotifier mJoynNotifier;

	private AsyncQueryHandler mQueryHandler = null;
	public ProgressDialog mProgressPopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	private void handleIntent(Intent intent) {
		ArrayList<String> numbers =	intent.getStringArrayListExtra("numbers");
		if(numbers == null) {
			setResult(Activity.RESULT_CANCELED);	//요청을 취소한다
			finish();
			return;
		}
		String phoneNumbers = "";

		boolean first = true;
		Set<Long> threadIds = new HashSet<Long>();
		for(String number : numbers) {
			if(!first) {
				phoneNumbers += ", ";
			}

			// -1 means the number has no thread, so it is skipped; the set drops duplicate ids.
			long threadId = SecretManager.getThreadId(this, number);
			if(threadId != -1) {
				threadIds.add(threadId);
			}

			phoneNumbers += number;
			first = false;
		}

		Log.d(TAG,"removing : "+phoneNumbers);

		// With no threads there is nothing to delete; the deleteSecretMessage call below then does
		// nothing because it checks for an empty set.
		if(threadIds.size() == 0) {
			setResult(Activity.RESULT_OK);
			finish();
		}

		deleteSecretMessage(threadIds);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The popup is dismissed here and in onDestroy so it does not outlive the window; a second
		// call does nothing once mProgressPopup is null.
		closeProgressPopup();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeProgressPopup();
	}

	protected void deleteSecretMessage(Set<Long> threadIds) {
		if(threadIds.size() > 0) {
			mJoynNotifier = new JoynNotifier(this, "android.intent.message.action.CONTENT_DELETED");
			boolean first = true;
			StringBuffer mStringBuffer = new StringBuffer();
			for(long threadId : threadIds) {
				if(!first) {
					mStringBuffer.append(",");
				} else {
					// Example: threads {5, 9} give "(x_extra_boxtype = 1 OR ... = 110) AND
					// thread_id IN (5,9)". The box-type clause is written once before the first
					// id, and the id order follows the HashSet.
					mStringBuffer.append("(x_extra_boxtype = 1 OR x_extra_boxtype = 2 OR x_extra_boxtype = 3 OR x_extra_boxtype = 4 OR x_extra_boxtype = 5 OR x_extra_boxtype = 6 OR x_extra_boxtype = 100 OR x_extra_boxtype = 103 OR x_extra_boxtype = 110)");

					mStringBuffer.append(" AND ");
					mStringBuffer.append("thread_id IN (");
				}
				first = false;
				mStringBuffer.append(threadId);
				mJoynNotifier.addThread(threadId);
			}
			mStringBuffer.append(")");

			showProgressPopup(MessageProgressPopup.SUB_TYPE_DELETE);

			getQueryHandler().startDelete(DELETE_QUERY_TOKEN,
					null,
					TelephonyExtend.MmsSmsExtend.THREAD_UPDATE_URI,
					mStringBuffer.toString(),
					null);
		}
	}

	protected AsyncQueryHandler getQueryHandler() {
		if(mQueryHandler == null) {
			mQueryHandler = initQueryHandler();
		}
		return mQueryHandler;
	}

	public AsyncQueryHandler initQueryHandler() {
		return new MsgQueryHandler(getContentResolver());
	}

	protected void showProgressPopup(int sub_type) {
		closeProgressPopup();
		mProgressPopup = MessageProgressPopup.showProgressPopup(this, sub_type);
	}
	protected void closeProgressPopup() {
		if(mProgressPopup != null) {
			mProgressPopup.dismiss();
		}
		mProgressPopup = null;
	}

	private final class MsgQueryHandler extends AsyncQueryHandler {
		public MsgQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}
		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			// The deleted row count is not checked; every completion of this token ends with
			// RESULT_OK.
			switch (token) {
			case DELETE_QUERY_TOKEN:
				closeProgressPopup();
				if(mJoynNotifier != null) {
					mJoynNotifier.report();
				}
				setResult(Activity.RESULT_OK);
				finish();
				break;
			default:
				super.onDeleteComplete(token, cookie, result);
			}
		}

	}
}
