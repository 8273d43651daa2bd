/*
 * Lists MMS delivery and read reports, newest first, and opens the conversation that holds the
 * sent message a tapped report refers to. onCreate attaches a CursorAdapter with no cursor and
 * starts an asynchronous provider query; BackgroundQueryHandler hands the finished cursor to the
 * adapter, whose change notifications post a message to mHandler that shows or hides the empty
 * label. Contact updates and the secret-update broadcast also go through mHandler: the first
 * redraws rows, the second reruns the query. A tapped row triggers a lookup of the matching sent
 * message, which either opens it or shows a toast.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.Toast;
import com.google.android.mms.pdu.PduHeaders;

public class MmsReportListActivity extends Activity implements
        Contact.UpdateListener {
	
	private final static String TAG = "MmsReportListActivity";
    
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	
    // query token for the report list
    private static final int MESSAGE_LIST_QUERY_TOKEN = 9527;
    
    // sort order for the report query
    public static final String SORT_ORDER_BY_EXTRA_BOXTYPE = Telephony.BaseMmsColumns.DATE
			+ " DESC";
    
    /**
     * Column 6 is a correlated subquery that reads the owning thread's x_secret flag for each row
     * and exposes it as is_secret, so the selection can filter on it and bindView can mark secret
     * rows; the COLUMN_* indices below must stay in step with this array's order.
     */
    static final String[] PROJECTION = new String[] {
            Telephony.Mms._ID, // 0
            Telephony.Mms.THREAD_ID, // 1	
            Telephony.Mms.MESSAGE_TYPE, // 2
            Telephony.Mms.MESSAGE_ID, // 3
            Telephony.Mms.DATE, // 4
            "address", // 5
            "(SELECT x_secret FROM threads WHERE threads._id=thread_id) AS is_secret" // 6
    };
    
    static final int COLUMN_ID = 0;
    static final int COLUMN_THREAD_ID = 1;
    static final int COLUMN_MESSAGE_TYPE = 2;
    static final int COLUMN_MESSAGE_ID = 3;
    static final int COLUMN_DATE = 4;
    static final int COLUMN_ADDRESS = 5;
    static final int COLUMN_SECRET = 6;
    
    /**
     * Created in onCreate before the first query; startReportListQuery and onDestroy both assume
     * it is non-null.
     */
    private BackgroundQueryHandler mBackgroundQueryHandler;
    private ListView mListView = null;
    private ReportListAdapter mListAdapter = null;
    private TextView mEmptyView = null;
    
    /**
     * Message codes understood by mHandler, posted from the contact listener, the adapter's change
     * notifications and the secret broadcast receiver.
     */
    protected final int MSG_ASYNC_UPDATE_CONTACT = 1;
    protected final int MSG_ASYNC_UPDATE_EMPTYTEXT = 2;
    protected final int MSG_ASYNC_UPDATE_CURSOR = 3;
    
    /**
     * Built with no looper argument, so it binds to the thread creating the activity and every
     * case below runs there, where touching views is allowed.
     */
    private final Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ASYNC_UPDATE_CONTACT:
                    if (mListView != null) {
                        // Forces every visible row to rebind, so bindView picks up refreshed
                        // contact names without a new query.
                        mListView.invalidateViews();                        
                    }
                    break;
                case MSG_ASYNC_UPDATE_EMPTYTEXT:
                	showEmptyText();
                	break;
                case MSG_ASYNC_UPDATE_CURSOR:
                	// Rerunning the query applies the current secret mode to the selection.
                	startReportListQuery();
                	break;
                default:
                    break;
            }
        }
    };
    
    private final class BackgroundQueryHandler extends AsyncQueryHandler {
        public BackgroundQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case MESSAGE_LIST_QUERY_TOKEN:
                	// A null cursor leaves the current list unchanged; after onDestroy has cleared
                	// the adapter the cursor has no owner, so it is closed here, otherwise
                	// changeCursor takes it over and closes the previous one.
                	if(cursor != null) {
	                	if(mListAdapter != null) {
	                		mListAdapter.changeCursor(cursor);
	                	} else {
	                		cursor.close();
	                	}
                	}
                    break;
            }
        }
    }
    
    /**
     * Returns true once the query is queued without an SQLiteException; the rows arrive later in
     * onQueryComplete.
     */
    private boolean startReportListQuery() {
    	Uri conv = Telephony.Mms.CONTENT_URI;
        boolean success = false;
        // Cancelling a pending query under the same token keeps an older, slower result from
        // replacing a newer one.
        mBackgroundQueryHandler.cancelOperation(MESSAGE_LIST_QUERY_TOKEN);

        try {
        	// With the value below the sort string becomes "date DESC limit 1000", so at most the
        	// 1000 newest matching rows are returned.
        	String limitOffset = SORT_ORDER_BY_EXTRA_BOXTYPE;
        	int offset = 1000;
        	if (offset > 0) {
        	    StringBuffer sb = new StringBuffer();
        	    sb.append(SORT_ORDER_BY_EXTRA_BOXTYPE);
        	    sb.append(" limit ");
        	    sb.append(offset);
        	    limitOffset =  sb.toString();
        	}
        	
        	// Keeps delivery indications with retrieved status or read-origin indications with
        	// read status; the outer parentheses make an appended secret clause apply to both
        	// alternatives.
        	StringBuffer sb = new StringBuffer();
        	sb.append("( ");
        	sb.append("( ");
        	sb.append(Telephony.Mms.MESSAGE_TYPE);
        	sb.append(" = "); // m_type = 134
        	sb.append(PduHeaders.MESSAGE_TYPE_DELIVERY_IND);
        	sb.append(" AND ");
        	sb.append(Telephony.Mms.Sent.STATUS);
        	sb.append(" = "); // st = 129
        	sb.append(PduHeaders.STATUS_RETRIEVED);
        	sb.append(" )");
        	sb.append(" OR ");
        	sb.append("( ");
        	sb.append(Telephony.Mms.MESSAGE_TYPE);
        	sb.append(" = "); // m_type = 136
        	sb.append(PduHeaders.MESSAGE_TYPE_READ_ORIG_IND);
        	sb.append(" AND ");
        	sb.append(Telephony.Mms.READ_STATUS);
        	sb.append(" = "); // read_status = 128
        	sb.append(PduHeaders.READ_STATUS_READ);
        	sb.append(" )");
        	sb.append(" )");
        	
        	// On a secret-capable build in secret mode, only rows whose is_secret alias from
        	// PROJECTION equals 0 are kept.
        	if (SecretManager.isSecretVersion() && SecretManager.isSecretMode()) {
				sb.append(" AND ");
				sb.append("( ");
				sb.append("is_secret");
				sb.append(" = ");
				sb.append(0);
				sb.append(" )");
			}
        	
        	if(DEBUG) {
        		Log.i(TAG, String.format("isSecretVersion=%b isSecretMode=%b",
						SecretManager.isSecretVersion(), SecretManager.isSecretMode()));
        		Log.i(TAG, sb.toString());
        	}
        	
        	// Selection arguments are null because every value is concatenated into the string as
        	// a numeric constant.
        	mBackgroundQueryHandler.startQuery(MESSAGE_LIST_QUERY_TOKEN,
                    null, conv, PROJECTION, sb.toString(), null, limitOffset);
        	
            success = true;
        } catch (SQLiteException e) {
            // On this path success stays false.
            SqliteWrapper.checkSQLiteException(this, e);
        }
        return success;
    }
    
    private final BroadcastReceiver mSecretReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.almero.action.SECRET_UPDATE")) {
            	// Posts instead of querying directly, so the requery runs through mHandler like
            	// the other updates.
            	mHandler.sendEmptyMessage(MSG_ASYNC_UPDATE_CURSOR);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mms_report_list);
        setHeader();
        mEmptyView = (TextView) findViewById(R.id.empty_msg);
        mListView = (ListView) findViewById(R.id.report_list);
        mListAdapter = new ReportListAdapter(getApplicationContext(), null);
        mListView.setAdapter(mListAdapter);
        mListView.setFastScrollEnabled(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// getItemAtPosition returns the adapter's cursor moved to the clicked row, so the
				// column reads refer to that report.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				startChattingActivity(c.getLong(COLUMN_THREAD_ID), c.getString(COLUMN_MESSAGE_ID));
			}
        });
        
        mBackgroundQueryHandler = new BackgroundQueryHandler(getContentResolver());
        Contact.addListener(this);
        startReportListQuery();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
		IntentFilter filter = new IntentFilter("com.almero.action.SECRET_UPDATE");
    	// Registered here and removed in onStop, so secret updates are handled only while the
    	// activity is started, and the not-exported flag keeps other apps from delivering this
    	// action.
    	registerReceiver(mSecretReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	unregisterReceiver(mSecretReceiver);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the existing cursor on return to the screen; skipped while the first query
        // result has not yet arrived.
        if (mListAdapter.getCursor() != null) {
            mListAdapter.getCursor().requery();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel first so no late result arrives; changeCursor(null) then closes the current
        // cursor, and nulling the adapter makes any result still delivered get closed in
        // onQueryComplete.
        mBackgroundQueryHandler.cancelOperation(MESSAGE_LIST_QUERY_TOKEN);
        mListAdapter.changeCursor(null);
        mListAdapter = null;
        Contact.removeListener(this);
    }
    
    /**
     * The label is hidden only when the adapter's cursor has at least one row; a missing adapter,
     * missing cursor or zero rows shows it.
     */
    private void showEmptyText() {
        if (mEmptyView != null) {
            if ((mListAdapter != null) && (mListAdapter.getCursor() != null)
                    && (mListAdapter.getCursor().getCount() > 0)) {
                mEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void setHeader() {
        NomalActionBar mActionBarManager = new NomalActionBar((Activity) this,
                getActionBar());
        mActionBarManager.setActionbar();
        mActionBarManager.setTitle(getResources().getString(R.string.str_report_title));
    }
    
    /**
     * The true constructor flag turns on automatic requery on content changes; each notification
     * override posts MSG_ASYNC_UPDATE_EMPTYTEXT so the empty label follows every data change.
     */
    private class ReportListAdapter extends CursorAdapter {
        protected LayoutInflater mInflater;

        public ReportListAdapter(Context context, Cursor c) {
            super(context, c, true);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	TextView viewFrom = (TextView) view.findViewById(R.id.from);
        	TextView viewContents = (TextView) view.findViewById(R.id.content);
        	ImageView viewIcon = (ImageView) view.findViewById(R.id.report_icon);
        	TextView viewDate = (TextView) view.findViewById(R.id.date);
        	
        	// The stored date is scaled by 1000 before formatting, e.g. 60 becomes 60000; the long
        	// literal keeps the product in long arithmetic.
        	long date = cursor.getLong(COLUMN_DATE) * 1000L; 
            viewDate.setText(MessageUtils.getFormatedMessageDate(context, date, false, true));
            
            String address = cursor.getString(COLUMN_ADDRESS);
            // Names come from Contact, whose later updates arrive in onUpdate and redraw the rows.
            Contact c = Contact.get(address, false);
            c.reload();
            viewFrom.setText(c.getName());
            
            int msgType = cursor.getInt(COLUMN_MESSAGE_TYPE);
            // delivery report, otherwise read report
            if(msgType == PduHeaders.MESSAGE_TYPE_DELIVERY_IND) {
            	viewContents.setText(getString(R.string.str_report_delivery, address));
            	viewIcon.setImageResource(R.drawable.msg_ic_list_receive);
            } else {
            	viewContents.setText(getString(R.string.str_report_read, address));
            	viewIcon.setImageResource(R.drawable.msg_ic_list_read);
            }
            
            // Only the value 1 counts as secret; any other value clears the right-hand drawable,
            // so a reused row view does not keep the icon from an earlier bind.
            boolean secret = cursor.getInt(COLUMN_SECRET) == 1;
            if(secret) {
            	viewFrom.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_secret_15, 0);
            } else {
            	viewFrom.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the row itself.
            return mInflater.inflate(R.layout.mms_report_list_item, parent, false);
        }

        @Override
        protected void onContentChanged() {
            super.onContentChanged();
            mHandler.sendEmptyMessage(MSG_ASYNC_UPDATE_EMPTYTEXT);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mHandler.sendEmptyMessage(MSG_ASYNC_UPDATE_EMPTYTEXT);
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
            mHandler.sendEmptyMessage(MSG_ASYNC_UPDATE_EMPTYTEXT);
        }
    }
    
    private void startChattingActivity(long threadId, String messageId) {
    	long id = findSendReqId(messageId);
    	// -1 means no single matching sent copy was found, so a toast replaces navigation.
    	if(id != -1L) {
    		ChattingList.startChattingList(this, threadId, "mms",  id);
    	} else {
    		Toast.makeText(getApplicationContext(), R.string.str_moved_save_box, Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Returns the _ID of the single send-request row with this message id and x_extra_boxtype 2,
     * or -1 when zero or several rows match or the query returns null.
     */
    private long findSendReqId(String messageid) {
    	long threadId = -1L;
    	
    	// sqlEscapeString quotes the id and escapes its quotes, so it can be concatenated into the
    	// selection as a string literal.
    	messageid = DatabaseUtils.sqlEscapeString(messageid);
    	Cursor cursor = SqliteWrapper.query(getApplicationContext(), getContentResolver(), Telephony.Mms.CONTENT_URI, 
    			new String[] { Telephony.Mms._ID  }, 
    			Telephony.Mms.MESSAGE_ID + "=" + messageid + " AND " + 
    			Telephony.Mms.MESSAGE_TYPE + "=" + PduHeaders.MESSAGE_TYPE_SEND_REQ + " AND " + 
    			"x_extra_boxtype" + "=" + 2, null, null);
    	
    	if(cursor != null) {
    		try {
    	        if (cursor.getCount() == 1 && cursor.moveToFirst() ) {
    	        	threadId = cursor.getLong(0);
    	        }
    		} finally {
    			// The finally block closes the cursor even if reading it throws.
    			cursor.close();
    		}
    	}
    	return threadId;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onUpdate(Contact updated) {
    	if(DEBUG) Log.w(TAG, "onUpdate()");
        // Posts rather than touching the list here, so the redraw runs on mHandler's thread.
        mHandler.sendEmptyMessage(MSG_ASYNC_UPDATE_CONTACT);
    }
}
