/*
 * Shows a read-only list of spam keys that the caller passes as a string list in the FAILED_LIST
 * extra. onCreate finishes at once when that list is missing or empty. Otherwise it sets the
 * action bar title and an empty SpamListAdapter, then posts a 100 ms delayed message to
 * mAsyncTrick. That message runs QueryCursor, which wraps the list in a MatrixCursor and hands it
 * to the adapter. onDestroy closes that cursor, and the home button finishes the activity.
 */
package com.almero.app.mms.ui.spam;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;

import java.util.ArrayList;

public class FailedSpamList extends Activity {
	private static final String TAG = "FailedSpamList";
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	
	private ListView mSpamListView = null;
	private SpamListAdapter mAdapter = null;
	private Cursor 		mCursor;
	
	/**
	 * Intent extra key, read with getStringArrayListExtra, so callers must put an
	 * ArrayList<String> under it.
	 */
	public static final String FAILED_LIST = "failedList";
	private ArrayList<String> mFailedList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgbox_list);
		
		mSpamListView = (ListView)findViewById(R.id.skylistview);
		
		Intent i = getIntent();
		if(i != null) { 
			mFailedList = i.getStringArrayListExtra(FAILED_LIST);
			
			// A null or empty list ends the activity; the isFinishing check below then stops setup
			// before any adapter exists.
			if(mFailedList == null )
				finish();
			else if(mFailedList.size() == 0 )
				finish();			
		}

		// Do not schedule the query when there is nothing to show
		if(isFinishing())
			return;
			
		setHeader();
		initSpamList();
		
		// The handler is created with the main thread's looper, so QueryCursor runs on the UI
		// thread after onCreate has returned.
		mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_TRICK_LOAD_CURSOR, 100);
		
	}
	
	@Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	// mAdapter is still null when onCreate returned early, so nothing is closed in that case.
    	if (mAdapter != null) {
    	    mCursor = mAdapter.getCursor();
    	    if (mCursor != null && !mCursor.isClosed()) { 
    	        mCursor.close();
    	    }
    	    mAdapter.clearAll();
    	}
    	   	
    	super.onDestroy();
    }

    private void setHeader() { 
    	NomalActionBar actionBar = new NomalActionBar(this, this.getActionBar());
		actionBar.setActionbar();
		
		actionBar.setTitle(getResources().getString(R.string.str_failed_list));		
	}

    private void initSpamList() { 
    	mAdapter = new SpamListAdapter(this, "spamnum", 1);
    	mSpamListView.setAdapter(mAdapter);    	
    }
    
	/**
	 * Builds the cursor from mFailedList and swaps it into the adapter; a null or empty cursor
	 * finishes the activity.
	 */
	protected void QueryCursor() { 
		mCursor = LoaderFailedList(mFailedList);
			
		if (mCursor != null) {
			if(mCursor.getCount() <= 0)
	    		finish();		

		    if (mAdapter != null) {
		        // Set the cursor to the list adapter.
		    	mSpamListView.setVisibility(View.VISIBLE);
		        mAdapter.changeCursor(mCursor);
		    }
		} else {
			finish();
		}
	}	

	protected final int EVENT_ASYNC_TRICK_LOAD_CURSOR = 1;

	private final Handler mAsyncTrick = new Handler() {
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case EVENT_ASYNC_TRICK_LOAD_CURSOR:
	        	QueryCursor();
	        	break;
	        default:
	        	break;
	        }
	    }
	};	
	
	/**
	 * list must be non-null, and _id is the list index: a list of "k0" and "k1" gives rows (0,
	 * "k0") and (1, "k1").
	 */
	public static Cursor LoaderFailedList(ArrayList<String> list) { 
		// Build a cursor with one row per failed spam key
    
		MatrixCursor listcursor = new MatrixCursor(new String[] {"_id", "spam_key"});
		for(int i = 0; i < list.size(); i++)
			listcursor.addRow(new Object[] {i, list.get(i)});
    
		return listcursor; 
	}
		
	/**
	 * The home (up) button just finishes this activity; other items go to the base class.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
	
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
