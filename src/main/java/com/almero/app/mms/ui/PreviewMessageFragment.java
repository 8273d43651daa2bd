/*
 * Shows one message in a list-style view, read from a ViewerData parcel in the fragment's
 * arguments, and lets the user send or reserve a previewed message from the options menu.
 * onActivityCreated calls initialize, which reads the arguments (initActivityState), picks a
 * content URI and message list, sets up the action bar header and builds the list adapter. onStart
 * then loads the content. For an "mms" message it runs an async query on the URI, and
 * BackgroundQueryHandler copies the first row into a one-row MatrixCursor. Any other type is
 * turned into that cursor straight from the ViewerData. Closing either pops the back stack (thread
 * connected) or asks Viewer to close, and a pop requested while not resumed is deferred to
 * onResume.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.provider.TelephonyExtend;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.UsimManager;
import com.almero.app.mms.data.Viewer;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.ui.widget.ChatActionBar;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

import java.util.Iterator;
import java.util.Map;

/**
 * Fragment whose state is filled in onAttach and onActivityCreated and torn down in onDestroy.
 * Most fields stay null if the fragment removed itself for lack of a view.
 */
public class PreviewMessageFragment extends Fragment {

    /**
     * Gates every debug log call in this class.
     */
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    private static final boolean TRACE = false;
    private static final String TAG = "Mms/previewFragment";

    /**
     * Token shared by startQuery and onQueryComplete, so a new query cancels a pending one and the
     * result reaches the right branch.
     */
    private static final int QUERY_MESSAGE_TOKEN = 9100;

    private ContentResolver mContentResolver;    
    /**
     * Created only in onActivityCreated when a view exists, so it can be null in onDestroy.
     */
    private BackgroundQueryHandler mBackgroundQueryHandler;    

    private Context mApplicationContext;
    /**
     * Cached in onAttach; later steps such as onActivityCreated, onDestroy and sendPreview
     * dereference it without a null check.
     */
    private Activity mActivity;
 
    private ChatActionBar mActionBar;

    /**
     * Chosen in initActivityState from the viewer data location, or the external list when there
     * is none; handed to Viewer.RequestCloseViewer when closing.
     */
    private MessageList mMessageList;
    
    private MessageListView mMsgListView;
    
    private MessageListItemParent mMsgListParent;
    private MessageListAdapter mMsgListAdapter;
    
    /**
     * Read from the "thread_connected" argument; decides whether closing pops this fragment off
     * the back stack or asks Viewer to close.
     */
    private boolean mThreadConnected;
    
    /**
     * Content URI picked per viewer type in initActivityState; queried for mms messages and
     * returned in the result intent by sendPreview.
     */
    private Uri mUri;
    private ViewerData mViewerData;
    /**
     * Set by finishSelf when it runs while not resumed, and consumed by checkPendingRemove in
     * onResume.
     */
    private boolean mPossiblePendingRomove = false;
    /**
     * Registered only for the pull viewer type and unregistered in onDestroy.
     */
    private ContentObserver mMsgObserver = null;
    /**
     * True only for the SMS and MMS preview viewer types; initHeader reads it when it first
     * creates the action bar.
     */
    private boolean mIsPreview = false;

    private boolean isThreadConnected() { return mThreadConnected; }
    /**
     * Returns null here, so every header update passes a null recipient list to the action bar.
     */
    private ContactList getRecipients() {
        return null;
    }
    private void updateHeader(ContactList recipient) {
        // Returns early when the fragment is not attached to the activity, since the header
        // belongs to that activity.
        if(!isAdded()) {
            if(DEBUG) Log.d(TAG,"isAdded="+isAdded());
            return;
        }
        
        if (mActionBar != null) {
            mActionBar.updateHeader(recipient);
        }
    }

    /**
     * The args bundle must carry a "viewer_data" parcel and may carry "thread_connected"; both are
     * read by initActivityState.
     */
    public static PreviewMessageFragment newInstance(Bundle args) {
        PreviewMessageFragment f = new PreviewMessageFragment();
        f.setArguments(args);
        
        return f;
    }    
    
    @Override
    public void onAttach(Activity activity) {    
        super.onAttach(activity);

        if(DEBUG) Log.i(TAG, "");
        
        if (activity != null) {
            mActivity = activity;
            mApplicationContext = activity.getApplicationContext();
        }
    }    

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(DEBUG) Log.i(TAG, "");
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(DEBUG) Log.i(TAG, "");
    }    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Returns no view when there is no container; onActivityCreated then sees getView() == null
     * and removes the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        if(DEBUG) Log.i(TAG, "");

        if (container == null) {
            return null;
        }

        View fragement = inflater.inflate(R.layout.chatting_message_fragment, container, false);

        mMsgListParent = (MessageListItemParent)fragement.findViewById(R.id.history_view_parent);
        mMsgListView = (MessageListView)fragement.findViewById(R.id.history);        

        // Dividers are off, rows don't take focus, and the list neither stacks from the bottom nor
        // auto-scrolls, so the single message is shown from the top.
        mMsgListView.setDivider(null);
        mMsgListView.setItemsCanFocus(false);
        mMsgListView.setMotionEventSplittingEnabled(false);
        mMsgListView.setStackFromBottom(false);
        mMsgListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        
        // Lets rows draw into the list's padding area instead of being clipped at it.
        mMsgListView.setClipToPadding(false);        
        
        return fragement;
    }    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // With no view there is nothing to show, so the fragment removes itself in a transaction
        // and skips all setup below.
        if(getView() == null) {
            if(DEBUG) Log.i(TAG, "onActivityCreated() force return savedInstanceState : " + savedInstanceState);                
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }
        else {        
            // Keeps the soft keyboard hidden while the message is shown.
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            mContentResolver = mApplicationContext.getContentResolver();
            mBackgroundQueryHandler = new BackgroundQueryHandler(mContentResolver);   
            
            // Records the current language so onConfigurationChanged can tell when the locale
            // changes.
            m_SettingLanguageString = getResources().getConfiguration().locale.getLanguage();
            // initialize fails only when there is no viewer data. A connected thread then removes
            // this fragment, and otherwise the user sees an error toast and the viewer is closed.
            if (!initialize(0)) {          
                if(isThreadConnected()) {
                    finishSelf();
                }
                else {
                    Toast.makeText(mApplicationContext, R.string.str_empty_error, Toast.LENGTH_SHORT).show();            
                    Viewer.RequestCloseViewer(mActivity,mMessageList);
                }
                return;
            }

            // The options menu is enabled only after a successful initialize, so
            // onPrepareOptionsMenu runs with viewer data already read.
            setHasOptionsMenu(true);
        }
    }    
    
    /**
     * Creates the ChatActionBar around the activity's action bar on the first call. Later calls
     * rebind it to the current action bar, and setPreview is applied only at creation.
     */
    private void initHeader(boolean isOnActivityCreate) {
        if(!isAdded()) { 
            return;
        }
        
        if (mActionBar == null) {
            mActionBar = new ChatActionBar(mActivity.getActionBar());
            if (mIsPreview) {
                mActionBar.setPreview();
            }
        }
        else {
            mActionBar.initialize(mActivity.getActionBar());
        }
    }
    
    
    /**
     * Used on orientation changes to rebind the header and refresh it.
     */
    private void initAndUpdateHeader() {
        initHeader(false);
        updateHeader(getRecipients());
    }

    
    /**
     * Order matters: initActivityState must run first, because initHeader reads mIsPreview and
     * initMessageList needs mViewerData. Returns false only when the arguments hold no viewer
     * data.
     */
    public boolean initialize(long orgThreadId) {
        boolean success = true;
        
        Bundle argu = getArguments();
        
        initActivityState(argu);

        initHeader(true);

        if(mViewerData == null) {
            success = false;
        }
        else {
            // The adapter starts with no cursor; the content is filled in by loadMessageContent
            // from onStart.
            initMessageList();
            updateHeader(getRecipients());
        }
        
        return success;
    }
    
    @Override 
    public void onStart() {
        super.onStart();

        if(DEBUG) Log.i(TAG, "onStart()");

        // Runs on every start, but loadMessageContent does nothing once the adapter already holds
        // a cursor.
        loadMessageContent();
        updateHeader(getRecipients());
    }

    /**
     * With no viewer data, any cursor is dropped. A message type exactly "mms" starts an async
     * query on mUri. Any other type is built into a one-row cursor at once, but only when the
     * adapter exists.
     */
    public void loadMessageContent() {
            if (mViewerData == null) {
                if (mMsgListAdapter != null && mMsgListAdapter.getCursor() != null) {
                    mMsgListAdapter.changeCursor(null);
                }
            } else {
                if(mMsgListAdapter == null || mMsgListAdapter.getCursor() == null) {
                    if(mViewerData.getMsgType().equals("mms")) {
                        startQuery(MMS_PROJECTION);
                    }
                    else {
                        if(mMsgListAdapter != null) {
                            mMsgListAdapter.changeCursor(buildFromViewerData(mViewerData));
                        }
                    }
                }
            }
    }


    
    /**
     * Finishes a removal that finishSelf deferred because the fragment was not resumed at the
     * time.
     */
    private void checkPendingRemove() {
        if (mPossiblePendingRomove) {
            mPossiblePendingRomove = false;
            finishSelf();
        }
    }



    /**
     * When resumed, pops the back stack immediately only if the thread is connected; a resumed,
     * unconnected fragment is left as is. When not resumed, only the pending flag is set.
     */
    private void finishSelf() {
        if(isResumed()) {
            if(isThreadConnected()) {
                getFragmentManager().popBackStackImmediate();
            }
        }
        else {
            mPossiblePendingRomove = true;
        }

    }


    
    @Override
    public void onResume() {
        super.onResume();

        if(DEBUG) Log.i(TAG, "onResume()");                

        // checkPendingRemove runs after super.onResume, so isResumed() is true and a deferred pop
        // can take place.
        setBackgroundList();
        checkPendingRemove();        
        drawBottomPanel();

        // Makes the activity call onPrepareOptionsMenu again, so the send and reserve items match
        // the current viewer data.
        mActivity.invalidateOptionsMenu();
    }

    
    @Override
    public void onPause() {
        super.onPause();

        if(DEBUG) Log.i(TAG, "onPause()");                
    }

    
    @Override
    public void onStop() {
        super.onStop();

        if(DEBUG) Log.i(TAG, "onStop()");                

    }
    
    /**
     * Turns off the query handler so a late result is dropped, releases the adapter's cursor and
     * the list parent, and unregisters the message observer.
     */
    @Override
    public void onDestroy() {     
        if(DEBUG) Log.i(TAG, "");
        
        super.onDestroy();
        
        // Any context menu still open on the activity is closed before the rest of the teardown.
        mActivity.closeContextMenu();
        
        // Not set up when the fragment removed itself for lack of a view
        if (mBackgroundQueryHandler != null) {
            mBackgroundQueryHandler.setEnable(false);   
        }
        
        if(mMsgListAdapter != null) {
            mMsgListAdapter.changeCursor(null);
        }
        if (mMsgListParent != null) {
            mMsgListParent.onDestroy();
        }
        
        if (mMsgObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mMsgObserver);
            mMsgObserver = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(DEBUG) Log.i(TAG, "");
    }    
    
    /**
     * Language code last seen; set in onActivityCreated and updated when a new locale arrives.
     */
    private String m_SettingLanguageString = null;
    /**
     * On a landscape or portrait change the header is rebound to the activity's action bar. On a
     * language change open menus are closed and rebuilt.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(DEBUG) Log.i(TAG, "onConfigurationChanged() newConfig : " + newConfig);
        if(DEBUG) Log.i(TAG, "onConfigurationChanged() newConfig : " + newConfig.orientation);
        
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || 
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {   
            initAndUpdateHeader();
        }                
        
        // Language changed: refresh the menus
        String SettingLanguageString = newConfig.locale.getLanguage();            
        if(!(m_SettingLanguageString.equals(SettingLanguageString))) {
            m_SettingLanguageString = SettingLanguageString;
            mActivity.closeContextMenu();
            mActivity.invalidateOptionsMenu();
        }

        // The bottom panel is redrawn only while resumed; the list background is reset on every
        // change.
        if(isResumed()){
            drawBottomPanel();
        }
        setBackgroundList();

    }
    
    private void drawBottomPanel() {
 
    }
    
    /**
     * Puts the "pushedSendBtn" flag and the message URI into an intent, sets it as RESULT_OK on
     * the activity, then closes either through finishSelf or through Viewer.
     */
    private void sendPreview() {
        Intent i = new Intent();
        i.setAction("kt.almero.message.mms.preview");
        i.putExtra("pushedSendBtn", true);
        i.putExtra("msg_uri", mUri);
        
        mActivity.setResult(Activity.RESULT_OK, i);     
        
        if(isThreadConnected()) {
            finishSelf();
        }
        else {
            Viewer.RequestCloseViewer(mActivity);
        }
    }
    
    /**
     * Hides every menu group but the preview one. Button mode 4 shows only send, mode 6 shows only
     * reserve, and any other mode or missing viewer data hides the preview group too. For example,
     * mode 6 leaves just the reserve item visible.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            menu.setGroupVisible(R.id.group_deal_with_recv_msg, false);            
            menu.setGroupVisible(R.id.group_deal_with_reply_msg, false);
            menu.setGroupVisible(R.id.group_deal_with_general_msg, false);            
            menu.setGroupVisible(R.id.group_deal_with_preview_msg, true);            
            menu.setGroupVisible(R.id.group_deal_with_usim_msg, false);            
            menu.setGroupVisible(R.id.group_deal_with_spam_msg, false);            
        
            if(mViewerData != null) {
                switch (mViewerData.getButtonMode()) {
                    case 4:
                        setMenuVisible(menu, R.id.menu_preview_send, true);
                        setMenuVisible(menu, R.id.menu_preview_reserve, false);
                        break;                    
                    case 6:
                        setMenuVisible(menu, R.id.menu_preview_send, false);
                        setMenuVisible(menu, R.id.menu_preview_reserve, true);
                        break;
                    default:
                        menu.setGroupVisible(R.id.group_deal_with_preview_msg, false);
                        break;
                }
            }
            else {
                menu.setGroupVisible(R.id.group_deal_with_preview_msg, false);
            }
        }
    }
    
    /**
     * Tolerates a menu that lacks the item, so menus from other layouts don't throw.
     */
    private void setMenuVisible(Menu menu, int menuItemId, boolean visible) {
        MenuItem item = menu.findItem(menuItemId);
        if (item != null) {
            item.setVisible(visible);
        }        
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.preview_frag_menu, menu);
    }

    /**
     * Time of the last click accepted by isClickedButton; 0 until the first call.
     */
    private long mClickEventTime = 0;
    /**
     * Returns true when called less than 1000 ms after the last accepted click, without updating
     * the stored time. With calls at 0, 600 and 1200 ms, only the 600 ms call is true. A zero or
     * negative gap, as after a clock change, counts as a new click.
     */
    public boolean isClickedButton() {
        long currentTime = System.currentTimeMillis();
        long diffTime = currentTime - mClickEventTime;
        if (diffTime > 0 && diffTime < 1000) {
           return true;
        } else {
           mClickEventTime = currentTime;
        }
        return false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            // Send and reserve share one path; the only difference is which item
            // onPrepareOptionsMenu made visible.
            case R.id.menu_preview_send:
            case R.id.menu_preview_reserve:
                sendPreview();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        
        return handled;
    }

    /**
     * Cancels any pending query with the same token first, so only the latest result reaches
     * onQueryComplete. A SQLiteException thrown while starting is passed to
     * SqliteWrapper.checkSQLiteException and yields false.
     */
    private boolean startQuery(String[] projection) {
        boolean result = true;
        
        mBackgroundQueryHandler.cancelOperation(QUERY_MESSAGE_TOKEN);
        try {
            mBackgroundQueryHandler.startQuery(
                                QUERY_MESSAGE_TOKEN, 
                                null, 
                                mUri,
                                projection,
                                null, 
                                null,  
                                null);
        } 
        catch (SQLiteException e) {
            SqliteWrapper.checkSQLiteException(mActivity, e);
            result = false;
        }
        
        return result;
    }

    /**
     * Columns asked of the message URI for mms messages. convertCursor copies them all, but the
     * row builder keeps only those that also appear in MessageListAdapter.PROJECTION.
     */
    static final String[] MMS_PROJECTION = new String[] {
        "_id",
        "thread_id",
        "address",
        "sub",
        "sub_cs",
        "date",
        "read",
        "m_type",
        "msg_box",
        "d_rpt",
        "rr",
        "x_extra_boxtype",        
        "x_sub_msg_type",
        "x_reserve_time",        
        "x_ori_address",   
        "x_auth",
        "x_msg_type",
        "date_sent"
    };
    
    /**
     * Maps ViewerData fields onto the adapter's column names and skips null fields. The message
     * type is written both as transport_type and as x_msg_type. An exception yields null, and the
     * adapter then gets a null cursor.
     */
    private ContentValues convertViewerData(ViewerData d) {         
        try {
            if(d != null) {
                ContentValues values = new ContentValues();
                
                if(d.getMsgType() != null)         values.put("transport_type", d.getMsgType());
                if(d.getId() != null)           values.put("_id", d.getId());
                if(d.getAddress() != null)   values.put("address", d.getAddress());
                if(d.getBody() != null)          values.put("body", d.getBody());
                if(d.getDate() != null)            values.put("date",  d.getDate());
                if(d.getMsgBox() != null)      values.put("type", d.getMsgBox());
                if(d.getExtMsgBox() != null) values.put("x_extra_boxtype", d.getExtMsgBox());      
                if(d.getOriginAddress() != null) values.put("x_ori_address", d.getOriginAddress());                      
                if(d.getMsgType() != null) {
                    values.put("x_msg_type", d.getMsgType());
                }
                
                // USIM viewer type
                if(d.getViewerType() == ViewerData.VIEWER_TYPE_USIM) {
                    // A null USIM status is treated as 0. The derived box type then overrides both
                    // type and x_extra_boxtype set above.
                    int usimStatus = (d.getUsimStatus() == null) ? 0 : d.getUsimStatus();
                    values.put("type", UsimManager.getBoxTypeFromUsimStatus(usimStatus));                            
                    values.put("x_sub_msg_type", UsimManager.getSubMsgTypeFromUsimStatus(usimStatus));                            
                    values.put("x_extra_boxtype", UsimManager.getBoxTypeFromUsimStatus(usimStatus));                            
                    values.put("read", UsimManager.getReadValueFromUsimStatus(usimStatus));  
                    values.put("x_reserve_time", 0L);  
                }                                    

                return values;
            }    
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Builds a one-row MatrixCursor with the adapter's projection. Columns missing from the values
     * stay null, and keys the projection lacks are ignored by RowBuilder.add.
     */
    private Cursor buildFromViewerData(ViewerData d) {
        ContentValues values = convertViewerData(d);
        
        MatrixCursor ret = null;
        
        if(values != null) {
            ret = new MatrixCursor(MessageListAdapter.PROJECTION, 1);
            MatrixCursor.RowBuilder rb = ret.newRow();
            Iterator<Map.Entry<String, Object>> iter = values.valueSet().iterator();        
    
            while(iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
               
                rb.add(entry.getKey(), entry.getValue());
            }
        }
        
        return ret;
    }    

    /**
     * AsyncQueryHandler runs the query on a worker thread and calls onQueryComplete on the thread
     * that created it, here the main thread. mEnable is the switch onDestroy turns off.
     */
    private final class BackgroundQueryHandler extends AsyncQueryHandler {

        private boolean mEnable;
        
        public BackgroundQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
            setEnable(true);
        }
    
        public void setEnable(boolean enable) {
            mEnable = enable;
        }
        
        private boolean isEnable() {
            return mEnable;
        }

        /**
         * Closes the viewer on a null or empty result, on a failed copy or when there is no
         * adapter. A disabled handler drops the result without closing.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch(token) {
                case QUERY_MESSAGE_TOKEN:
                    // Close the viewer when the message can't be shown
                    boolean notMoveFirst = false;
                    try{         
                        if (cursor == null) {
                            notMoveFirst = true;
                            // A break inside the try still runs the finally block, which closes
                            // the cursor and acts on notMoveFirst.
                            break;
                        }
                        // Checked after the null test, so after onDestroy a non-null result is
                        // just closed and nothing else happens.
                        if (!isEnable()) {
                            break;
                        }                        
                        if (cursor.getCount() == 0) {                            
                            notMoveFirst = true;
                            break;
                        }
    
                        // The row is copied into a MatrixCursor first, which is why the source
                        // cursor can be closed in the finally block.
                        Cursor c = buildFromCursor(cursor);             
                        if (c == null || c.getCount() == 0) {
                            notMoveFirst = true;
                            break;
                        }
                        
                        if(mMsgListAdapter != null) {     
                            mMsgListAdapter.changeCursor(c);
                        }
                        else {
                            notMoveFirst = true;
                        }
                    }
                    finally{
                        // Always closed here, since the adapter only ever holds the copy.
                        if(cursor!=null)
                            cursor.close();
                        
                        if(notMoveFirst) {
                            if(isThreadConnected()) {
                                finishSelf();
                            }
                            else {
                                Viewer.RequestCloseViewer(mActivity, mMessageList);
                            }
                        }
                    }
                    
                    break;              
            }            
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
        }

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
		}
    }    

    /**
     * Same one-row build as buildFromViewerData, but fed from the first row of a query result.
     */
    private Cursor buildFromCursor(Cursor cursor) {
        ContentValues values = convertCursor(cursor);
        
        MatrixCursor ret = null;
        
        if(values != null) {
            ret = new MatrixCursor(MessageListAdapter.PROJECTION, 1);
            MatrixCursor.RowBuilder rb = ret.newRow();
            Iterator<Map.Entry<String, Object>> iter = values.valueSet().iterator();        
    
            while(iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
               
                rb.add(entry.getKey(), entry.getValue());
            }
        }
        
        return ret;
    }
    
    /**
     * Copies only the first row, column by column, keeping each value's SQLite type. An empty
     * cursor or an exception yields null.
     */
    private ContentValues convertCursor(Cursor cursor) {   
        if (cursor == null)
            return null;
        
        if (!cursor.moveToFirst())
            return null;
        
        try{   
            ContentValues values = new ContentValues();
            String column;
            int colCount = cursor.getColumnCount();

            for (int i = 0; i < colCount; i++) {
                column = cursor.getColumnName(i);        
                
                switch(cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                        values.putNull(column);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        values.put(column, cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        // Float values are read with getFloat, so they are stored at float
                        // precision.
                        values.put(column, cursor.getFloat(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        values.put(column, cursor.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        values.put(column, cursor.getBlob(i));
                        break;
                }
            }
            
            
            return values;

        } catch(Exception e) {
            e.printStackTrace();
        }
    
        return null;
    }
    

    /**
     * Builds the adapter only once, with no cursor. The footer is added before setAdapter, and no
     * context menu listener is set, so long presses open no menu.
     */
    private void initMessageList() {
        if(mMsgListAdapter == null) {        
            mMsgListAdapter = new MessageListAdapter(mActivity, null, mMsgListView, true, mViewerData);

            mMsgListAdapter.setOnDataSetChangedListener(mDataSetChangedListener);
            mMsgListAdapter.setMsgListItemHandler(mMessageListItemHandler);
            
            addFooterView();
            mMsgListView.setAdapter(mMsgListAdapter);
            mMsgListView.setVisibility(View.VISIBLE);

            mMsgListView.setOnCreateContextMenuListener(null);
            
            setBackgroundList();
        }
    }
    

    /**
     * Both callbacks only log when debugging is on.
     */
    private final MessageListAdapter.OnDataSetChangedListener
            mDataSetChangedListener = new MessageListAdapter.OnDataSetChangedListener() {
        
        @Override
        public void onDataSetChanged(MessageListAdapter adapter) {
            if(DEBUG) Log.w(TAG, "onDataSetChanged");
       
        }

        @Override
        public void onContentChanged(MessageListAdapter adapter) {
            if(DEBUG) Log.w(TAG, "onContentChanged");               
        }
    };

    
    /**
     * Ignores messages while the fragment is being removed or is not resumed, so the list is not
     * touched outside the resumed state.
     */
    private final Handler mMessageListItemHandler = new Handler() {        
        @Override
        public void handleMessage(Message msg) {
            if(isRemoving() || !isResumed()) {
                return;
            }
            switch (msg.what) {
                // list refresh request
                case MessageListItem.MSG_LSIT_SETSELECTION:
                    if(mMsgListView != null) {
                        // Redraws the visible rows in response to a list refresh request from an
                        // item.
                        mMsgListView.invalidateViews();
                    }
                    break;

                default:
                    Log.w(TAG, "Unknown message: " + msg.what);
                    break;
            }
        }
    };
    
    
    private void addFooterView() {
            // Inflated against the list for layout params but not attached, because addFooterView
            // adds it.
            View footer = LayoutInflater.from(mActivity).inflate(R.layout.message_footer, mMsgListView, false);
            mMsgListView.addFooterView(footer);
    }
    
    
    private void setBackgroundList() {
    }
    
    
    /**
     * The bundle must be non-null. The viewer type picks the URI, and the two preview types force
     * the message type and box. Other types choose an SMS or MMS URI by message type, ignoring
     * case.
     */
    private void initActivityState(Bundle argu) {
        mThreadConnected = argu.getBoolean("thread_connected", false);
        mViewerData = argu.getParcelable("viewer_data");
        
        if (mViewerData != null) {
            switch(mViewerData.getViewerType()) {
                case ViewerData.VIEWER_TYPE_PULL:
                    mUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mViewerData.getId());
                    if (mActivity != null) {
                        // Unregisters any observer from an earlier call, so only one stays
                        // registered.
                        if (mMsgObserver != null) {
                            mActivity.getContentResolver().unregisterContentObserver(mMsgObserver);
                        }
                        mMsgObserver = new ContentObserver(new Handler()) {
                            @Override
                            public void onChange(boolean selfChange) {
                            }
                        };

                        // Registered with notifyForDescendants true, so changes under the message
                        // URI are also reported.
                        mActivity.getContentResolver().registerContentObserver(mUri, true, mMsgObserver);
                    }
                    break;
                case ViewerData.VIEWER_TYPE_USIM:
                    mUri = ContentUris.withAppendedId(TelephonyExtend.Icc.CONTENT_URI, mViewerData.getId());
                    break;
                case ViewerData.VIEWER_TYPE_SMS_PREVIEW:
                    // SMS preview uses id 0 and forces type "sms", so loadMessageContent builds
                    // the row from the viewer data rather than querying.
                    mUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI , 0);
                    mViewerData.setMsgType("sms");
                    mViewerData.setMsgBox(1);
                    mIsPreview = true;
                    break;
                case ViewerData.VIEWER_TYPE_MMS_PREVIEW:
                    // MMS preview reads from the temp MMS table, and the forced "mms" type makes
                    // loadMessageContent query it.
                    mUri = ContentUris.withAppendedId(TelephonyExtend.MmsExtend.Temp.CONTENT_URI, mViewerData.getId());
                    mViewerData.setMsgType("mms");
                    mViewerData.setMsgBox(1);
                    mIsPreview = true;
                    break;
                default:
                    if(mViewerData.getMsgType().equalsIgnoreCase("sms")) {
                        mUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, mViewerData.getId());
                    }
                    else {
                        mUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mViewerData.getId());
                    }
                    break;
            }            
            // The message list is picked by the viewer data's location for every viewer type.
            mMessageList = MessageList.get(mViewerData.getLocation());
            
        }
        else {
            // Without viewer data the list is taken from the external list location.
            mMessageList = MessageList.get(MessageList.LOC_EXTERNAL_LIST);
        }
    }
    
}
