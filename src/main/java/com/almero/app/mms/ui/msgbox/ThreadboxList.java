/*
 * Shows the conversation-thread list as a fragment on top of MsgboxList and supplies its query,
 * sort orders, viewer launching and multi-thread delete. Each thread-opening path primes
 * MessageList for slot 0 with the tapped cursor row, registers a one-shot completion listener,
 * then calls make; the listener builds the chatting fragment or activity once the list is ready.
 * Deletes build a SQL selection of thread ids and go through the async query handler, whose
 * completion callback clears the adapter's delete-progress flag and refreshes the new-message
 * indicators. A private broadcast receiver and a pending flag let a "finish chatting" request pop
 * the back stack now or on the next resume.
 */
package com.almero.app.mms.ui.msgbox;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.TelephonyExtend;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.widget.AbsListView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.data.header.DataHeader;
import com.almero.app.mms.data.header.ThreadDataHeader;
import com.almero.app.mms.transaction.CBSMessagingNotification;
import com.almero.app.mms.transaction.MessagingNotification;
import com.almero.app.mms.ui.ChattingEditorFragment;
import com.almero.app.mms.ui.ChattingList;
import com.almero.app.mms.ui.ChattingMessageFragment;
import com.almero.app.mms.ui.msgbox.actionbar.MsgListActionBarController;
import com.almero.app.mms.ui.msgbox.widget.SkyWheelSortingPicker;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.ui.widget.MsgPopupSimpleListAdapter;
import com.almero.app.mms.util.JoynNotifier;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.Toast;

/**
 * The list can be hidden under a chatting fragment instead of removed, so several overrides check
 * isHidden() and act differently while hidden.
 */
public class ThreadboxList extends MsgboxList{
    private String TAG = "ThreadboxList";
    
    /**
     * Bundle key under which onSaveInstanceState stores whether the fragment was hidden, so
     * onActivityCreated can hide it again after recreation.
     */
    private static final String LIST_IS_HIDDEN = "is_hidden";
    
    /**
     * Every order sorts by x_thread_read ascending first, so that grouping stays ahead of date or
     * name; the _TOG variants reverse only the secondary keys and map to sub-picker value 1 in
     * getSubSortingValue.
     */
    private final static String THREAD_SORT_ORDER_BY_DATE               = "x_thread_read ASC, x_thread_date DESC";
    private final static String THREAD_SORT_ORDER_BY_DATE_TOG           = "x_thread_read ASC, x_thread_date ASC";
    private final static String THREAD_SORT_ORDER_BY_NAME               = "x_thread_read ASC, x_tag ASC, x_name ASC, x_thread_date DESC";
    private final static String THREAD_SORT_ORDER_BY_NAME_TOG           = "x_thread_read ASC, x_tag DESC, x_name DESC, x_thread_date DESC";
    
    /**
     * Non-null only while registered; onDestroyView unregisters it and resets it to null, which
     * lets onActivityCreated tell whether it must register again.
     */
    private BroadcastReceiver mFinishReceiver;

    @Override
    protected MsgboxListAdapter initAdapter(boolean isAutoQuery) {
        return new ThreadboxListAdapter(getContext(), isAutoQuery);
    }

    @Override
    public MsgboxListQueryHandler initQueryHandler() {
        return new ThreadboxListQueryHandler(getContext().getContentResolver());
    }

    @Override
    public MsgboxContentObserver initContentObserver() {
        return new MsgboxContentObserver(new Handler());
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers here for the first creation; a fragment whose view was destroyed and rebuilt
        // skips onCreate, so onActivityCreated re-registers when this field is null.
        registerIntenFilterForChattingFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mFinishReceiver == null) {
            registerIntenFilterForChattingFragment();
        }
        
        // Restores the hidden state saved in onSaveInstanceState; without this a recreated
        // fragment would show over the chatting fragment that had covered it.
        if(savedInstanceState != null){
            Boolean isHidden = savedInstanceState.getBoolean(LIST_IS_HIDDEN,false);
            if(isHidden){
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.hide(this);
                ft.commit(); 
            }
        }
        
        // The first query is posted with a 5 ms delay on the list view instead of run inline,
        // using this class's URI, projection, selection and sort order.
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAsyncQuery(getBaseUri(), 
                                getProjection(), 
                                getSelection(), 
                                getSelectionArgs(), 
                                getSortOrder());
            }
        }, 5);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves isHidden() so the flag survives recreation.
        outState.putBoolean(LIST_IS_HIDDEN, this.isHidden());
    }
    
    /**
     * Adds thread-specific work to the base handler's delete completion; the tokens tell a single
     * delete from the chunks sent by procPartialMultiDelete.
     */
    private final class ThreadboxListQueryHandler extends MsgboxListQueryHandler {
        public ThreadboxListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }
        
        
        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            Log.d(TAG,"ThreadboxList onDeleteComplete");
            
            /**Using Partial Msg Delete function, 
             *  if multiple message delete is requested
             */
            if(token == DELETE_QUERY_TOKEN){
                Log.d(TAG,"token : DELETE_QUERY_TOKEN");
            }else if(token == DELETE_PARTIAL_QUERY_END_TOKEN){
                Log.d(TAG,"token : DELETE_PARTIAL_QUERY_END_TOKEN");
            }else if(token == DELETE_PARTIAL_QUERY_TOKEN){
                Log.d(TAG,"token : DELETE_PARTIAL_QUERY_TOKEN");
            }
            
            // Only a single delete or the last chunk ends the delete progress; intermediate
            // DELETE_PARTIAL_QUERY_TOKEN chunks leave it set so the whole batch counts as one
            // operation.
            if(token == DELETE_QUERY_TOKEN || token == DELETE_PARTIAL_QUERY_END_TOKEN){
                getAdapter().setIsDeleteProgress(false);
                // Indicators are refreshed only when rows were actually deleted; a result of zero
                // leaves them as they are.
                if(result > 0){
                    Log.d(TAG,"ThreadboxList onDeleteComplete final");
                    MessagingNotification.nonBlockingUpdateNewMessageIndicator(getContext(), false, false);
                    CBSMessagingNotification.nonBlockingUpdateNewMessageIndicator(getContext(),false);
                }
            }
        }
    }
    
    /**
     * Set when the finish broadcast arrives while the fragment is not resumed; onResume consumes
     * it and pops the back stack then.
     */
    private boolean mPossiblePendingRomove = false;

    /**
     * Time of the last click accepted by isClickedButton, in milliseconds; zero before the first
     * click.
     */
    private long mClickEventTime = 0;
    @Override
    protected void showDetailViewer(int position){
        Cursor cursor = getCursor(position);
        // Runs only in dual-pane mode and only if MessageList accepts the row for slot 0;
        // otherwise nothing is shown.
        if(cursor == null || isDualPane() == false || MessageList.prepare(cursor, cursor.getPosition(), getLocationForViewer()) == false){
            return;
        }
        
        final ThreadDataHeader mData = new ThreadDataHeader(cursor);
        // A row without a thread id cannot be opened, so the prepared slot is dropped to avoid
        // leaving it half-initialised.
        if(mData.getId() == null){
            MessageList.remove(getLocationForViewer());
            return;
        }
        
        final ViewerData mDualViewerData = new ViewerData();
        mDualViewerData.setId(mData.getId());
        mDualViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
        mDualViewerData.setLocation(getLocationForViewer());
        mDualViewerData.setSortOrder(getSortOrder());
        mDualViewerData.setViewMode(ViewerData.VIEW_MODE_HALF);
        // The listener removes itself after one run, so a later make on the same slot does not
        // replace the details fragment a second time.
        MessageList.addCompleteListener(getLocationForViewer(), new MessageList.CompleteListener() {
            @Override
            public void onMessageListComplete() {
                if (mDualViewerData != null) {
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        Bundle args = new Bundle();
                        
                        // Dual pane: the chatting fragment replaces whatever sits in R.id.details,
                        // with no back-stack entry, so Back does not return to an earlier thread.
                        args.putParcelable("data", Conversation.getUri(mData.getId().longValue()));
                        args.putBoolean("dualpane", true);
                        args.putBoolean("thread_connected", false); 
                        args.putParcelable("viewer_data", mDualViewerData);
                        ChattingMessageFragment details = ChattingMessageFragment.newInstance(args);
                        
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.details,
                                details);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();
                    }
                }
                MessageList.removeCompleteListener(getLocationForViewer());
            }
        });
        MessageList.make(getLocationForViewer());
    }
    
    @Override
    protected void showNewViewer(int position) {
        
        // Debounces taps: a second tap within one second of the last accepted one is ignored, so a
        // double tap does not open two chatting fragments.
        if(isClickedButton()){
            return;
        }
        
        Cursor cursor = getCursor(position);
        // Unlike showDetailViewer this path does not require single-pane mode; it only needs a
        // cursor row that MessageList accepts.
        if(cursor == null || MessageList.prepare(cursor, cursor.getPosition(), getLocationForViewer()) == false){
            return;
        }
        
        final ThreadDataHeader mData = new ThreadDataHeader(cursor);
        if(mData.getId() == null){
            MessageList.remove(getLocationForViewer());
            return;
        }
        
        final ViewerData mDualViewerData = new ViewerData();
        mDualViewerData.setId(mData.getId());
        mDualViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
        mDualViewerData.setLocation(getLocationForViewer());
        mDualViewerData.setSortOrder(getSortOrder());
        mDualViewerData.setViewMode(ViewerData.VIEW_MODE_HALF);
        MessageList.addCompleteListener(getLocationForViewer(), new MessageList.CompleteListener() {
            @Override
            public void onMessageListComplete() {
                if (mDualViewerData != null) {
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        Bundle args = new Bundle();
                        
                        args.putParcelable("data", Conversation.getUri(mData.getId().longValue()));
                        args.putBoolean("dualpane", false);
                        args.putBoolean("thread_connected", true); 
                        args.putParcelable("viewer_data", mDualViewerData);
                        FragmentTransaction ft = fm.beginTransaction();
                        // The editor fragment in R.id.bottom_panel is created only if none is
                        // attached yet, so an existing editor is kept rather than replaced.
                        Fragment newFragment = getFragmentManager().findFragmentById(R.id.bottom_panel);
                        
                        if (newFragment == null) {
                            newFragment = new ChattingEditorFragment();
                            newFragment.setArguments(args);
                            ft.replace(R.id.bottom_panel, newFragment);
                        }
                        
                        ChattingMessageFragment details = ChattingMessageFragment.newInstance(args);  
                        // Single pane: the list is hidden instead of removed and the chatting
                        // fragment is added on top with a back-stack entry, so Back brings the
                        // list back. Allowing state loss lets the commit run even if the listener
                        // fires after state was saved.
                        ft.hide(ThreadboxList.this);
                        ft.add(R.id.created, details);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    }
                }
                MessageList.removeCompleteListener(getLocationForViewer());
            }
        });
        MessageList.make(getLocationForViewer());
    }
    
    @Override
    public boolean isClickedButton() {
        // Example: with the last accepted click at 10,000 ms, a click at 10,600 gives diffTime 600
        // and returns true without updating mClickEventTime; a click at 11,200 gives 1,200, is
        // accepted and becomes the new reference.
        long currentTime = System.currentTimeMillis();
        
        long diffTime = (currentTime - mClickEventTime);
        // A zero or negative difference, such as two calls in the same millisecond or a clock
        // moved backward, counts as a new click.
        if(0 < diffTime && diffTime < 1000){
            return true;
        }
        
        mClickEventTime = currentTime;
        return false;
    }
    
    @Override
    protected void setLeftPaneViewColor(int pos)
    {
        // While hidden behind a chatting fragment the left pane gets no highlight, so no selection
        // colour shows through.
        if(isHidden()){
            mLeftPane.setBackground(null);
            return;
        }else{
            super.setLeftPaneViewColor(pos);
        }
        
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            // Hiding a fragment does not change its lifecycle state, so onPause and onResume are
            // called by hand to stop and restart work tied to visibility.
            onPause();
            mLeftPane.setBackground(null);
        }else{
            onResume();
            // On reappearing the list takes back the action bar and header that the chatting
            // fragment may have changed, then returns to normal, non-selection mode.
            if (mActionBar != null) {
                mActionBar.setActionbar();
                setHeader();
            }
            startNomalMode();
        }
    }
    
    @Override
    protected MsgPopupSimpleListAdapter getContextMenuList(ContactList contactList) {
        MsgPopupSimpleListAdapter adapter = super.getContextMenuList(contactList);
        // Adds the spam-registration entry, id 4, only when the adapter says the contacts can be
        // registered as spam numbers.
        if (getAdapter().canRegisterSpamNumber(contactList)) {
            adapter.addItem(4, getString(R.string.str_spam_register_number));
        }
        return adapter;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Configuration changes are ignored while hidden; the base handling runs only for a
        // visible list.
        if(isHidden()){
        }else{
            super.onConfigurationChanged(newConfig);
        }
    }
    
    /**
     * Returns true once a delete has been started; the rows are removed later by the async
     * handler. Threads are deleted by a selection over getUpdateUri that always includes the fixed
     * x_extra_boxtype filter, and each deleted thread id is also given to mJoynNotifier.
     */
    @Override
    protected boolean procDeleteCheckedItem(Cursor cursor, SparseBooleanArray chkedlist) {
       
        boolean isDeleted = false;
        if (getAdapter() == null || getAdapter().getCursor() == null) {
            return isDeleted;
        }
        
        Cursor mCursor = getAdapter().getCursor();
        int chkedTotalcnt = chkedlist.size();
        // Nothing checked: the user is told to check an item and false is returned without
        // starting a delete.
        if (chkedTotalcnt == 0) {
            Toast.makeText(getActivity(), R.string.str_please_check_item, Toast.LENGTH_SHORT).show();
        }else {
            showProgressPopup(MessageProgressPopup.POPUP_TYPE_SAVING, MessageProgressPopup.SUB_TYPE_DELETE);
            boolean isFirstCondition = true;
            
            String szSelection = new String();
            
            StringBuffer mStringBuffer = new StringBuffer();
            
            mJoynNotifier = new JoynNotifier(getContext(), 
                    "android.intent.message.action.CONTENT_DELETED");
            getAdapter().setIsDeleteProgress(true);
            
            // Above 1500 threads in total the delete is sent in chunks by procPartialMultiDelete,
            // which keeps each selection string short.
            if (getMessageBoxTotalCount() > 1500){
                
                if(procPartialMultiDelete(cursor,chkedlist)){
                    isDeleted = true;
                }
                
            }else{
                int index = 0;
                // This branch holds when the cursor passed in contains every thread in the box, so
                // a selection built from the loaded rows describes the whole box.
                if (getMessageBoxTotalCount() == cursor.getCount()) {
                    if (chkedTotalcnt < mCursor.getCount()) {
                        // The shorter id list is chosen. Example: 10 threads loaded, 3 checked
                        // gives 3 <= 5, so "thread_id IN (a,b,c)"; 8 checked gives 8 > 5, so the
                        // two unchecked threads go into "thread_id NOT IN (x,y)" below.
                        if (chkedTotalcnt <= (mCursor.getCount() / 2)) {
                            for (index = 0; index < chkedTotalcnt; index++) {
                                
                                if (!isFirstCondition)
                                    mStringBuffer.append(",");
                                else {
                                    // The box-type filter and the opening of the IN list are
                                    // written once, before the first id; later ids get only a
                                    // comma.
                                    mStringBuffer.append("(x_extra_boxtype = 1 OR x_extra_boxtype = 2 OR x_extra_boxtype = 3 OR x_extra_boxtype = 4 OR x_extra_boxtype = 5 OR x_extra_boxtype = 6 OR x_extra_boxtype = 100 OR x_extra_boxtype = 103 OR x_extra_boxtype = 110)");
                                    mStringBuffer.append(" AND ");
                                    mStringBuffer.append("thread_id IN (");
                                }
                                
                                isFirstCondition = false;
                                // Keys of the checked array are list positions; moving the adapter
                                // cursor there yields the thread id for that row.
                                mCursor.moveToPosition(chkedlist.keyAt(index));
                                DataHeader mData = new DataHeader(mCursor);
                                mStringBuffer.append(mData.getId());
                                mJoynNotifier.addThread(mData.getId());
                            }
                            mStringBuffer.append(")");
                        } else {
                            // more than half checked: delete by excluding the unchecked threads
                            mCursor.moveToFirst();
                                 while (!mCursor.isAfterLast()) {
                                   
                                 // Checked rows are reported to the notifier but left out of the
                                 // NOT IN list; unchecked rows supply the excluded ids.
                                 if(chkedlist.get(cursor.getPosition()))
                                 {
                                    DataHeader mData = new DataHeader(mCursor);
                                    mJoynNotifier.addThread(mData.getId());
                                 }else{
                                     
                                     if (!isFirstCondition) {
                                         mStringBuffer.append(",");
                                     }else {
                                         mStringBuffer.append("(x_extra_boxtype = 1 OR x_extra_boxtype = 2 OR x_extra_boxtype = 3 OR x_extra_boxtype = 4 OR x_extra_boxtype = 5 OR x_extra_boxtype = 6 OR x_extra_boxtype = 100 OR x_extra_boxtype = 103 OR x_extra_boxtype = 110)");
                                         mStringBuffer.append(" AND ");
                                         mStringBuffer.append("thread_id NOT IN (");
                                     }

                                     isFirstCondition = false;
                                     DataHeader mData = new DataHeader(mCursor);
                                     mStringBuffer.append(mData.getId());
                                 }
                                 mCursor.moveToNext();
                                 }
                                 // Closes the NOT IN list. With no unchecked row it would never
                                 // have been opened, but this branch is reached only when fewer
                                 // rows are checked than the cursor holds.
                                 mStringBuffer.append(")");
                            
                        }
                        szSelection = mStringBuffer.toString();
                        
                        startAsyncDeleteQuery(getUpdateUri(), szSelection, null);
                    } else {
                        // Every loaded row is checked, so no id list is needed: the selection is
                        // only the box-type filter, which deletes all matching threads.
                        for (index = 0; index < chkedTotalcnt; index++) {
                            mCursor.moveToPosition(chkedlist.keyAt(index));
                            
                            DataHeader mData = new DataHeader(mCursor);
                            mJoynNotifier.addThread(mData.getId());
                        }
                        mStringBuffer.append("(x_extra_boxtype = 1 OR x_extra_boxtype = 2 OR x_extra_boxtype = 3 OR x_extra_boxtype = 4 OR x_extra_boxtype = 5 OR x_extra_boxtype = 6 OR x_extra_boxtype = 100 OR x_extra_boxtype = 103 OR x_extra_boxtype = 110)");
                        
                        szSelection = mStringBuffer.toString();
                        
                        startAsyncDeleteQuery(getUpdateUri(), szSelection, null);
                    }
                } else {
                    // Only part of the box is loaded, so NOT IN on loaded rows could catch
                    // unloaded threads; an explicit IN list of the checked ids is used instead.
                    for (index = 0; index < chkedTotalcnt; index++) {
                        if (!isFirstCondition)
                            mStringBuffer.append(",");
                        else {
                            mStringBuffer.append("(x_extra_boxtype = 1 OR x_extra_boxtype = 2 OR x_extra_boxtype = 3 OR x_extra_boxtype = 4 OR x_extra_boxtype = 5 OR x_extra_boxtype = 6 OR x_extra_boxtype = 100 OR x_extra_boxtype = 103 OR x_extra_boxtype = 110)");
                            mStringBuffer.append(" AND ");
                            mStringBuffer.append("thread_id IN (");
                        }

                        isFirstCondition = false;
                        mCursor.moveToPosition(chkedlist.keyAt(index));
                        DataHeader mData = new DataHeader(mCursor);
                        mStringBuffer.append(mData.getId());
                        
                        mJoynNotifier.addThread(mData.getId());
                    }
                   
                    mStringBuffer.append(")");
                    szSelection = mStringBuffer.toString();  
                    
                    startAsyncDeleteQuery(getUpdateUri(), szSelection, null);
                }
                // Set for each branch under the 1500 limit once its async delete is started, even
                // though the result arrives later in onDeleteComplete.
                isDeleted = true;
            }
        }
        return isDeleted;
    }
    
    @Override
    public boolean procPartialMultiDelete(Cursor cursor, final SparseBooleanArray checkedlist){
        
        boolean isDeleted = false;
        int chkedTotalcnt = checkedlist.size();
        if (chkedTotalcnt == 0) {
            Toast.makeText(getActivity(), R.string.str_please_check_item, Toast.LENGTH_SHORT).show();
        }else{
            StringBuffer mStringBuffer = new StringBuffer();
            boolean isFirstCondition = true;
            String szSelection = new String();
            
            Cursor mCursor = getAdapter().getCursor();
        
        int deleteCount = 0;
        for (int index = 0; index < chkedTotalcnt; index++) {

            // Entries whose value is false are skipped, so only checked positions are added to the
            // selection.
            boolean isChecked = checkedlist.valueAt(index);
          
            if (isChecked) {
                if (!isFirstCondition)
                    mStringBuffer.append(",");
                else {
                    mStringBuffer.append("(x_extra_boxtype = 1 OR x_extra_boxtype = 2 OR x_extra_boxtype = 3 OR x_extra_boxtype = 4 OR x_extra_boxtype = 5 OR x_extra_boxtype = 6 OR x_extra_boxtype = 100 OR x_extra_boxtype = 103 OR x_extra_boxtype = 110)");
                    mStringBuffer.append(" AND ");
                    mStringBuffer.append("thread_id IN (");
                }
                isFirstCondition = false;
                mCursor.moveToPosition(checkedlist.keyAt(index));

                DataHeader mData = new DataHeader(mCursor);
                mStringBuffer.append(mData.getId());
                deleteCount++;
              
                // send the delete in chunks of 20 threads
                if(deleteCount >= 20){
                    
                    mStringBuffer.append(")");

                    szSelection = mStringBuffer.toString();
                    // If the twentieth id is also the last entry, this chunk is the end chunk.
                    // Example: 40 checked entries give chunks at index 19 and 39, the second sent
                    // with the end token, which leaves the buffer empty so no extra delete
                    // follows.
                    if (index == chkedTotalcnt -1) {
                        startAsyncDeleteQuery(DELETE_PARTIAL_QUERY_END_TOKEN, getUpdateUri(), szSelection,
                                null); 
                    } else {
                        startAsyncDeleteQuery(DELETE_PARTIAL_QUERY_TOKEN, getUpdateUri(), szSelection,
                                null); 
                    }  
                    // Starting a new buffer and resetting the flag makes the next id reopen the
                    // filter and IN list for a fresh chunk.
                    mStringBuffer = new StringBuffer();
                    deleteCount = 0;
                    isFirstCondition = true;
                }
                
                mJoynNotifier.addThread(mData.getId());
            }
        }
        
        // Leftover ids, fewer than 20, go out as the end chunk. Example: 45 checked entries send
        // two full chunks with the partial token and five ids here with the end token.
        if(mStringBuffer.length() > 0){
                mStringBuffer.append(")");
                
                szSelection = mStringBuffer.toString(); 
            
            startAsyncDeleteQuery(DELETE_PARTIAL_QUERY_END_TOKEN, getUpdateUri(), szSelection,
                    null); 
        }
        
        isDeleted = true;
        
        }
        
        return isDeleted;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Notification state is refreshed only when the list is visible; while hidden the chatting
        // fragment is on screen.
        if(!isHidden()){
            MessagingNotification.setCheckNotification();
            MessagingNotification.nonBlockingUpdateNewMessageIndicator(getActivity(), false, false);
            CBSMessagingNotification.nonBlockingUpdateNewMessageIndicator(getActivity(),false);
        }
        // Handles a finish broadcast that arrived while paused; the back stack is popped now that
        // the fragment is resumed.
        if (mPossiblePendingRomove) {
            mPossiblePendingRomove = false;
            getFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Registered in onCreate, again in onActivityCreated after the view is recreated, and
     * unregistered in onDestroyView.
     */
    private void registerIntenFilterForChattingFragment() {
        // Pops the chatting fragment right away when resumed; otherwise records the request,
        // because popping the back stack at that moment may not be allowed.
        mFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (isResumed()) {
                    getFragmentManager().popBackStackImmediate();
                } else {
                    mPossiblePendingRomove = true;
                }
            }
        };

        IntentFilter finishIntentFilter = new IntentFilter("com.almero.app.mms.FINISH_CHATTING_FRAGMENT_ACTION");
        // Registered as not exported, so only broadcasts from this app's own process reach the
        // receiver.
        getContext().registerReceiver(mFinishReceiver, finishIntentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unRgisterIntenFilterForChattingFragment() {
        // Null means not registered, so a second call does nothing instead of failing on a
        // receiver that is already unregistered.
        if (mFinishReceiver != null) {
            getContext().unregisterReceiver(mFinishReceiver);
            mFinishReceiver = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unRgisterIntenFilterForChattingFragment();
    }
    
    @Override
    public int procCalMessageBoxTotalCount() {
        // Total thread count for the box, compared against the loaded cursor size and the 1500
        // limit in procDeleteCheckedItem.
        return MsgboxUtil.getThreadboxCount(getContext());
    }
    
    @Override
    public String[] getProjection() {
        return Conversation.ALL_THREADS_PROJECTION;
    }

    @Override
    protected int getLocationForViewer() {
        // Slot 0 is the MessageList key used by prepare, make, remove and the completion listeners
        // in this class.
        return 0;
    }

    @Override
    public String getSelection() {
        // Leaves out threads whose message count is zero.
        StringBuffer mBuffer = new StringBuffer();
        mBuffer.append("x_thread_message_count");
        mBuffer.append(" > 0");

        return mBuffer.toString();
    }

    @Override
    public String[] getSelectionArgs() {
        return null;
    }

    @Override
    public Uri getBaseUri() {
        // In the secret version, outside secret mode, the URI that includes secret threads is
        // queried; in every other case it is the normal thread URI.
        if(SecretManager.isSecretVersion() && !SecretManager.isSecretMode()){
            return Conversation.ALL_THREAD_URI_INCLUDE_SECRET;
        }
        
        return Conversation.ALL_THREAD_URI;
    }

    @Override
    public Uri getUpdateUri() {
        // Deletes go to this update URI instead of the query URI from getBaseUri.
        return TelephonyExtend.MmsSmsExtend.THREAD_UPDATE_URI;
    }

    @Override
    public int getCursorCountInFirstLoaded() {
        // Fixed cursor sizes, 500, 100 and 100, returned to MsgboxList for first load, minimum and
        // scroll updates.
        return 500;
    }

    @Override
    public int getMinCursorCount() {
        return 100;
    }

    @Override
    public int getUpdateCursorCountInScroll() {
        return 100;
    }

    @Override
    public int getMsgBoxListType() {
        return LIST_TYPE_THREADBOX;
    }

    @Override
    public boolean getIsAutoQuery() {
        return true;
    }

    @Override
    public String initSortOrder() {
        return THREAD_SORT_ORDER_BY_DATE;
    }
    
    @Override
    protected String getHeaderTitle() {
        return getContext().getResources().getString(R.string.inout_msg);
    }
    
    @Override
    protected String[] getMainPickerDisplayedValues() {
        String[] preMenu = { getString(R.string.str_menu_sortby_time),
                             getString(R.string.str_menu_sortby_name)};     
       
        return preMenu;
    }

    @Override
    protected int getMainSortingValue() {
        // Maps the current order to the main picker: date orders give 0, name orders give 1, and
        // any other string falls back to 0.
        if(getSortOrder().equalsIgnoreCase(THREAD_SORT_ORDER_BY_DATE)||getSortOrder().equalsIgnoreCase(THREAD_SORT_ORDER_BY_DATE_TOG)){
            return 0;            
        }else if(getSortOrder().equalsIgnoreCase(THREAD_SORT_ORDER_BY_NAME) || getSortOrder().equalsIgnoreCase(THREAD_SORT_ORDER_BY_NAME_TOG)){
            return 1;
        }else{
            return 0;
        }
    }

    @Override
    protected int getSubSortingValue(int index) {
        int ret = 0;
        switch (index) {
            case 0:
                // Sub value 1 marks the toggled variant of the main order chosen by index; any
                // other order, or an index other than 0 or 1, gives 0.
                if (getSortOrder().equalsIgnoreCase(THREAD_SORT_ORDER_BY_DATE_TOG)) {
                    ret = 1;
                }
                break;
            case 1:
                if (getSortOrder().equalsIgnoreCase(THREAD_SORT_ORDER_BY_NAME_TOG)) {
                    ret = 1;
                }
                break;
            default:
        }
        return ret;
    }

    @Override
    public void onSortSet(SkyWheelSortingPicker picker, int mainIndex, int subIndex) {
       
        // A new sort ends multi-select mode first, because the checked positions would no longer
        // match the reordered rows.
        if (getListView().getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE) {
            ActionMode actionmode = mActionBar.getActionMode();
            if (actionmode != null) {
                actionmode.finish();
            }
        }
        switch (mainIndex) {
            case 0:
            {
                // Date sort requeries with the chosen order and asks the list to jump back to the
                // first position; name sort instead goes through procSort.
                if(subIndex == 1){
                    setSortOrder(THREAD_SORT_ORDER_BY_DATE_TOG);
                }else{
                    setSortOrder(THREAD_SORT_ORDER_BY_DATE);
                }
                setMoveFirstPosition(true);
                startAsyncRequery(getBaseUri(), 
                                  getProjection(), 
                                  getSelection(), 
                                  getSelectionArgs(), 
                                  getSortOrder());
                
                break;
            }
            case 1:
            {
                if(subIndex == 1){
                    setSortOrder(THREAD_SORT_ORDER_BY_NAME_TOG);
                }else{
                    setSortOrder(THREAD_SORT_ORDER_BY_NAME);
                }
                procSort();
            }
            default:
                break;
        }
    }

    @Override
    protected void deleteMessage() {
        // Opens the chatting list activity for the one checked thread in multi-delete mode with a
        // full-size view, using the same prepare, listen and make sequence as the viewer methods.
        Cursor cursor = getCursor(getChekedPosition());
        if(cursor == null || MessageList.prepare(cursor, cursor.getPosition(), getLocationForViewer()) == false){
            return;
        }
        
        final ThreadDataHeader mData = new ThreadDataHeader(cursor);
        // A row without a thread id drops the prepared slot and opens nothing.
        if(mData.getId() == null){
            MessageList.remove(getLocationForViewer());
            return;
        }
        
        final ViewerData mDeleteViewerData = new ViewerData();
        mDeleteViewerData.setId(mData.getId());
        mDeleteViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
        mDeleteViewerData.setLocation(getLocationForViewer());
        mDeleteViewerData.setSortOrder(getSortOrder());
        mDeleteViewerData.setViewMode(ViewerData.VIEW_MODE_FULL);
        MessageList.addCompleteListener(getLocationForViewer(), new MessageList.CompleteListener() {
            @Override
            public void onMessageListComplete() {
                if (mDeleteViewerData != null) {
                    Intent intent = new Intent(getContext(), ChattingList.class);
                    intent.setData(Conversation.getUri(mData.getId().longValue()));
                    intent.putExtra("viewer_data", mDeleteViewerData);
                    intent.putExtra("multi_delete", true);
                    intent.putExtra("dualpane", false);
                    getActivity().startActivity(intent);
                }
                MessageList.removeCompleteListener(getLocationForViewer());
            }
        });
        MessageList.make(getLocationForViewer());
    }

    @Override
    protected int getMultiActionBarType() {
        // Chooses the multi-check action bar variant that offers the spam menu.
        return MsgListActionBarController.LIST_CHOICE_MODE_MULITI_CHECK_MENU_SPAM;
    }
        
}
