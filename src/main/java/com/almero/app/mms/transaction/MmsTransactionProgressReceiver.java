/*
 * Tracks the transaction state and progress of each MMS message in one shared map, keyed by the
 * number in the last path segment of the message URI. A single receiver instance, created on first
 * use, is registered for progress and transaction-completed broadcasts. onReceive normalizes the
 * URI with transConfig.change2BasicUri and passes it to setProgress or setState. setProgress
 * creates or updates an entry, state 0 keeps it, and any other non-negative state drops it.
 * getProgress reads the entry back and returns NONE when there is none.
 */
package com.almero.app.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.almero.app.mms.util.Log;

import java.util.HashMap;

public class MmsTransactionProgressReceiver extends BroadcastReceiver {

	private static final String TAG = "MmsTransactionProgressReceiver";
	private static final boolean DEBUG = false;
	private static final boolean LOCAL_LOGV = true;
	/**
	 * Returned by getProgress when the URI is null or no entry exists for its id, so callers can
	 * tell "not tracked" apart from a real progress value.
	 */
	public static final int NONE = -101;
	
	/**
	 * Holds one message's last transaction state and progress, updated in place so either value
	 * can change while the other is kept.
	 */
	private static class State {
		private int transactionstate;
		private int progress;
		
		public State(int transactionstate, int progress) {
			this.transactionstate = transactionstate;
			this.progress = progress;
		}
		
		public void setValue(int transactionstate, int progress) {
			this.transactionstate = transactionstate;
			this.progress = progress;
		}
		
		public int getTransactionState() {
			return this.transactionstate;
		}
		
		public int getProgress() {
			return this.progress;
		}
	}

	/**
	 * Shared by every static method and by registration, so the same instance that is registered
	 * also owns the map that the static setters update.
	 */
	private static MmsTransactionProgressReceiver mInstance;
	
	private final HashMap<Long, State> mMmsTransactionStates =
			new HashMap<Long, State>();
	
	private MmsTransactionProgressReceiver() {
		
	}
	
	private static MmsTransactionProgressReceiver getInstance() {
		if (mInstance == null) {
			mInstance = new MmsTransactionProgressReceiver();
		}
		return mInstance;
	}
	
	public static void setState(Uri uri, int transactionState) {
		if (uri != null) {
			if (LOCAL_LOGV) {
				Log.v(TAG, "uri: " + uri.toString());
				Log.v(TAG, "transactionState: " + transactionState);
			}
			
			// Unlike setProgress, this does not normalize the URI itself; ids only match when the
			// caller passes an already normalized URI, as onReceive does.
			Long id = getInstance().getId(uri);

			switch(transactionState) {
			// State 0 keeps the entry and its progress, creating one with progress 0 when the
			// message has no entry yet.
			case 0:
				State S = getInstance().mMmsTransactionStates.get(id);
				if (S == null) {
					getInstance().mMmsTransactionStates.put(id, new State(transactionState, 0));
				} else {
					S.setValue(transactionState, S.getProgress());
				}
				break;
			default: 
				// A negative state, such as the -1 onReceive uses when the state extra is missing,
				// only logs and leaves any entry in place.
				Log.e(TAG, "transactionState: " + transactionState);
				// Any other non-negative state ends tracking of the transaction
				if (transactionState >= 0) {
					
					State state = getInstance().mMmsTransactionStates.remove(id);
					if (state == null) {
						Log.e(TAG, 
							String.format("%s(id:%d) is Not in Hashmap", uri.toString(), id));
					} else {
						Log.v(TAG, 
								String.format("%s(id:%d) remove in Hashmap", uri.toString(), id));
					}
				}
				break;
			}
		}
	}

	public static void setProgress(Uri reqUri, int progress) {
		if (reqUri != null) {
			// Normalizes so that a request URI and its basic form map to the same id as in
			// getProgress.
			Uri uri = transConfig.change2BasicUri(reqUri);
			if (LOCAL_LOGV) {
				Log.v(TAG, "uri: " + uri.toString());
				Log.v(TAG, "progress: " + progress);
				getInstance();
			}
			
			Long id = getInstance().getId(uri);
			
			State S = getInstance().mMmsTransactionStates.get(id);
			if (S == null) {
				// Progress can arrive before any state broadcast, so the new entry starts at state
				// 0.
				getInstance().mMmsTransactionStates.put(id, new State(0, progress));
			} else {
				S.setValue(S.getTransactionState(), progress);
			}
		}
	}

	/**
	 * Drops the entry without normalizing the URI first, so a non-basic URI may miss an entry
	 * stored under its basic form.
	 */
	private static void remove(Uri reqUri) {
		if (reqUri != null) {
			MmsTransactionProgressReceiver ins = getInstance();
			
			Long id = ins.getId(reqUri);

			State S = ins.mMmsTransactionStates.get(id);
			
			if (S != null) {
				ins.mMmsTransactionStates.remove(id);
			}
		}
	}

	public static int getProgress(Uri reqUri) {
		int progress = NONE;
		if (reqUri != null) {
			Uri uri = transConfig.change2BasicUri(reqUri);
			
			Long id = getInstance().getId(uri);
			State S = getInstance().mMmsTransactionStates.get(id);
			if (S != null) {
				progress = S.progress;
			}
		}
		return progress;
	}
	
	/**
	 * Long.parseLong throws NumberFormatException when the last segment is missing or not numeric.
	 */
	private Long getId(Uri uri) {
		return Long.parseLong(uri.getLastPathSegment());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent != null) {
			
			Uri uri = null;
			if(intent.getAction().equals("com.almero.app.mms.PROGRESS_STATUS")) {
		        int progress = -1;
		        long token = -1;
		        
		        // When the extra is missing, uri stays null and setProgress ignores the broadcast.
		        if(intent.getExtra("uri") == null) 
		        	Log.e(TAG, "ProgressCallbackEntity.EXTRA_URI == null");
	            else uri = transConfig.change2BasicUri((Uri)intent.getExtra("uri"));
		        
		        progress = intent.getIntExtra("progress", -1);
				token  = intent.getLongExtra("token", -1);
				
				setProgress(uri, progress);
			}
			else if (intent.getAction().equals("android.intent.action.TRANSACTION_COMPLETED_ACTION")) {
				
		        if (intent.getExtra("uri") == null) 
		        	Log.e(TAG, "TransactionService.STATE_URI == null");
	            else uri = transConfig.change2BasicUri((Uri) intent.getExtra("uri"));
				
		        // Defaults to -1 when the extra is missing, which setState treats as a negative
		        // state and only logs.
		        int transactionstate = intent.getIntExtra("state", -1);
		        
		        setState(uri, transactionstate);
			}
		}

	}
	
	public static void registerForTransactionProgress(Context context) {
		// Unregistering first means repeated calls leave a single registration; the
		// IllegalArgumentException thrown when the receiver was not yet registered is swallowed.
		unRegisterForTransactionProgress(context);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.almero.app.mms.PROGRESS_STATUS");
		intentFilter.addAction("android.intent.action.TRANSACTION_COMPLETED_ACTION");
		if (LOCAL_LOGV) 
			Log.v(TAG, "registerForConnectionStateChanges");
		
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
		context.registerReceiver(getInstance(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	public static void unRegisterForTransactionProgress(Context context) {
		if (LOCAL_LOGV) 
			Log.v(TAG, "unRegisterForConnectionStateChanges");
		try {
			context.unregisterReceiver(getInstance());
		} catch (IllegalArgumentException e) {
			//ignore
		}
	}
}
