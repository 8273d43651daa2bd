/*
 * Shows one message thread as a bottom-stacked list of bubbles and keeps it current while the
 * screen is up. onActivityCreated reads the arguments into the conversation, the thread id and the
 * one-time start-up requests, and then builds the adapter. onStart registers the progress receiver
 * and starts the cursor query. Each finished query comes back through BackgroundQueryHandler to
 * onMessagesLoaded, which swaps the adapter's cursor, marks the thread read and, on the first load
 * only, picks the starting row and runs any pending delete-mode or send-now request. Bubbles call
 * back through mMessageListItemHandler with codes that carry an MMS flag bit, and every
 * confirmation dialog shares the single mDialog slot.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.provider.TelephonyExtend;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.google.android.mms.MmsException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.transaction.MessagingNotification;
import com.almero.app.mms.transaction.MmsMessageSender;
import com.almero.app.mms.transaction.SmsSenderService;
import com.almero.app.mms.transaction.SmsSenderServiceforLGT;
import com.almero.app.mms.transaction.TransactionService;
import com.almero.app.mms.transaction.transConfig;
import com.almero.app.mms.ui.widget.ChatActionBar;
import com.almero.app.mms.util.JoynNotifier;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;
import com.almero.app.mms.util.cache.ItemCacheUtils;

import java.util.ArrayList;

/**
 * The messages of one thread, oldest first, as chat bubbles. It marks the thread read while shown,
 * follows the store and the send and transfer broadcasts, answers the bubbles' buttons (edit a
 * draft, change a reservation, resend, cancel, download) and deletes chosen messages in a choice
 * mode. Its arguments: the thread ("thread_id", or its uri in "data"), and optionally the viewer
 * data of the list it was opened from, "multi_delete" to open in the choice mode, "msg_uri" with
 * "prompt_delivery" (and "isResend") to offer sending that message at once, and "select_msg_type"
 * with "select_msg_id" to show that message.
 */
public class ChattingMessageFragment extends ChattingBaseFragment implements Contact.UpdateListener {
    private static final String TAG = "Mms/chattingFragment";
    /**
     * Gates only the warning for unknown bubble message codes in mMessageListItemHandler.
     */
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /**
     * The tokens tell the handler's three kinds of operation apart. cancelOperation drops only a
     * pending request with the same token, and onQueryComplete closes any cursor that does not
     * carry QUERY_MESSAGE_TOKEN.
     */
    private static final int QUERY_MESSAGE_TOKEN = 9100;
    private static final int DELETE_MESSAGE_TOKEN = 9700;
    private static final int MARK_READ_TOKEN = 9900;

    /** Box codes of the store (x_extra_boxtype / msg_box). */
    private static final int BOX_OUTBOX = 4;
    /**
     * sendNow compares an MMS's msg_box with BOX_RESERVED to pick the reserve table as the source
     * box. BOX_OUTBOX is written into both type and x_extra_boxtype of an SMS that is sent again.
     */
    private static final int BOX_RESERVED = 100;

    /** Taps on the call button closer than this (ms) count once. */
    private static final int MIN_CLICK_INTERVAL = 1000;

    /**
     * Sending progress of an SMS, for its bubble: status 1 sending (progress = recipients done),
     * 2 sent, 3 failed. MessageListItem reads the broadcast.
     */
    public static final class Report {
        /**
         * This is also one of the three actions in mProgressFilter, so this fragment's own
         * receiver passes these reports to the adapter as well.
         */
        public static final String ACTION_SEND_REPORT = "com.almero.app.mms.SEND_REPORT";

        /**
         * The class is used only through its static method.
         */
        private Report() {
        }

        /**
         * setPackage limits delivery to receivers of this app. For example, sendReport(context,
         * uri, 1, 2) tells the bubble for uri that two recipients are done so far.
         */
        public static void sendReport(Context context, Uri uri, int status, int progress) {
            Intent intent = new Intent(ACTION_SEND_REPORT);
            intent.setPackage(context.getPackageName());
            intent.putExtra("uri", uri);
            intent.putExtra("status", status);
            intent.putExtra("progress", progress);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Set in onAttach. It is used for dialogs, starting activities and services, the receiver
     * registration and the action mode.
     */
    private Activity mActivity;
    /**
     * Content queries, toasts and service intents go through the application context rather than
     * the activity.
     */
    private Context mApplicationContext;
    private ContentResolver mContentResolver;
    /**
     * Null until onActivityCreated, so startQuery, markAsRead and onDestroy check it before use.
     */
    private BackgroundQueryHandler mQueryHandler;

    private Conversation mConversation;
    /**
     * A value of 0 or less means the conversation has no thread yet. startQuery and markAsRead
     * then do nothing until updateListForLastMessage finds the thread.
     */
    private long mThreadId;
    /**
     * Passed to the adapter. Its view mode can also start the screen in delete mode.
     */
    private ViewerData mViewerData;

    private MessageListView mMsgListView;
    /**
     * Gets its own onDestroy call when the fragment is destroyed.
     */
    private MessageListItemParent mMsgListParent;
    private MessageListAdapter mMsgListAdapter;
    /**
     * Stays null in a two-pane screen or when the activity has no action bar, and updateHeader
     * then does nothing.
     */
    private ChatActionBar mActionBar;

    /**
     * Non-null exactly while the delete choice mode runs. onDestroyActionMode clears it, which
     * lets startDeleteMode start the mode again.
     */
    private ActionMode mActionMode;
    /**
     * Holds the one confirmation dialog that is showing. A new dialog dismisses the previous one
     * through dismissDialog.
     */
    private AlertDialog mDialog;

    /**
     * True until the first cursor arrives. Later loads only check whether the thread became empty.
     */
    private boolean mFirstLoad = true;
    /**
     * When true, closeSelf pops the back stack instead of finishing the activity.
     */
    private boolean mThreadConnected;
    private boolean mDualPane;
    /**
     * Set when closeSelf runs while the fragment is not resumed; onResume then performs the close.
     */
    private boolean mPendingClose;
    /**
     * Consumed by the first load, so delete mode starts once only.
     */
    private boolean mStartInDeleteMode;
    /**
     * Consumed by the first load, so the send-now question appears once only.
     */
    private Uri mPromptUri;
    private boolean mPromptResend;
    /**
     * Together with mSelectMsgId, this names the message that the first load scrolls to. An empty
     * type or an id of 0 or less falls back to the newest row.
     */
    private String mSelectMsgType;
    private long mSelectMsgId;
    /**
     * The time of the last call tap that was accepted. It starts at 0, so the first tap always
     * passes.
     */
    private long mClickEventTime;
    /**
     * True between onResume and onPause. markAsRead and closeSelf depend on it.
     */
    private boolean mResumed;

    /**
     * The arguments are read only later, in onActivityCreated.
     */
    public static ChattingMessageFragment newInstance(Bundle args) {
        ChattingMessageFragment f = new ChattingMessageFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * The platform recreates fragments through the public no-argument constructor, so state
     * travels in the arguments.
     */
    public ChattingMessageFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApplicationContext = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without a container no view is made. onActivityCreated then sees a null view and removes
        // the fragment.
        if (container == null) {
            return null;
        }
        View fragment = inflater.inflate(R.layout.chatting_message_fragment, container, false);
        mMsgListParent = (MessageListItemParent) fragment.findViewById(R.id.history_view_parent);
        mMsgListView = (MessageListView) fragment.findViewById(R.id.history);
        // Stacking from the bottom in normal transcript mode keeps the newest bubble at the
        // bottom. The list follows new rows only while it is already scrolled to the end.
        mMsgListView.setDivider(null);
        mMsgListView.setItemsCanFocus(false);
        mMsgListView.setStackFromBottom(true);
        mMsgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        mMsgListView.setClipToPadding(false);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Nothing else gets set up here, so the rest of the code checks its fields for null.
        if (getView() == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        mContentResolver = mApplicationContext.getContentResolver();
        mQueryHandler = new BackgroundQueryHandler(mContentResolver);

        // This must run before updateHeader and the adapter, which read mConversation, mDualPane
        // and mViewerData.
        initArguments(getArguments());

        // Beside the list of a two-pane screen the action bar stays the list's.
        if (!mDualPane && mActivity.getActionBar() != null) {
            mActionBar = new ChatActionBar(mActivity.getActionBar());
        }
        updateHeader();

        // The adapter starts with no cursor and gets one in onMessagesLoaded.
        mMsgListAdapter = new MessageListAdapter(mActivity, null, mMsgListView, true, mViewerData);
        mMsgListAdapter.setOnDataSetChangedListener(mDataSetChangedListener);
        mMsgListAdapter.setMsgListItemHandler(mMessageListItemHandler);
        // The footer is added as not selectable, and it is added before setAdapter.
        View footer = LayoutInflater.from(mActivity).inflate(R.layout.message_footer, mMsgListView,
                false);
        mMsgListView.addFooterView(footer, null, false);
        mMsgListView.setAdapter(mMsgListAdapter);

        // Paired with removeListener in onDestroy.
        Contact.addListener(this);
        setHasOptionsMenu(true);
    }

    /**
     * Picks the conversation in this order: a positive thread_id, then the uri in data, then a new
     * conversation. For example, thread_id 0 with no data gives a new conversation, and mThreadId
     * is whatever that conversation reports.
     */
    private void initArguments(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        long threadId = args.getLong("thread_id", 0);
        Uri data = (Uri) args.getParcelable("data");
        if (threadId > 0) {
            mConversation = Conversation.get(mApplicationContext, threadId, false);
        } else if (data != null) {
            mConversation = Conversation.get(mApplicationContext, data, false);
        } else {
            mConversation = Conversation.createNew(mApplicationContext);
        }
        mThreadId = mConversation.getThreadId();
        mViewerData = (ViewerData) args.getParcelable("viewer_data");
        mThreadConnected = args.getBoolean("thread_connected", false);
        mDualPane = args.getBoolean("dualpane", false);

        // Delete mode is requested either by the flag or by the viewer data's view mode.
        mStartInDeleteMode = args.getBoolean("multi_delete", false)
                || (mViewerData != null && mViewerData.getViewMode() != null
                        && mViewerData.getViewMode() == 10002);
        // msg_uri and isResend are read only when prompt_delivery is true.
        if (args.getBoolean("prompt_delivery", false)) {
            mPromptUri = (Uri) args.getParcelable("msg_uri");
            mPromptResend = args.getBoolean("isResend", false);
        }
        mSelectMsgType = args.getString("select_msg_type");
        mSelectMsgId = args.getLong("select_msg_id", 0);
    }

    /**
     * The thread this fragment shows; 0 for none.
     */
    public long getThreadId() {
        return mThreadId;
    }

    public ContactList getRecipients() {
        // Returns null when there is no conversation.
        return mConversation == null ? null : mConversation.getRecipients();
    }

    private void updateHeader() {
        // isAdded prevents touching the action bar once the fragment is detached.
        if (isAdded() && mActionBar != null) {
            mActionBar.updateHeader(getRecipients());
        }
    }

    /**
     * Built in an instance initializer. It is registered in onStart and unregistered in onStop.
     */
    private final IntentFilter mProgressFilter = new IntentFilter();
    {
        mProgressFilter.addAction("android.intent.action.TRANSACTION_COMPLETED_ACTION");
        mProgressFilter.addAction("com.almero.app.mms.PROGRESS_STATUS");
        mProgressFilter.addAction(Report.ACTION_SEND_REPORT);
    }

    /**
     * Any of the three actions is handed unchanged to the adapter's updateProgress, which finds
     * the affected bubble.
     */
    private final BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && mMsgListAdapter != null) {
                mMsgListAdapter.updateProgress(intent);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered as not exported. Each registration here is matched by the
        // unregister in onStop.
        mActivity.registerReceiver(mProgressReceiver, mProgressFilter, Context.RECEIVER_NOT_EXPORTED);
        // Every start queries the thread again, so changes made while the screen was stopped show
        // up.
        startQuery();
        updateHeader();
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        // A close that was requested while paused is finished here, before the thread is marked
        // read.
        if (mPendingClose) {
            mPendingClose = false;
            closeSelf();
            return;
        }
        // markAsRead needs mResumed, which is set just above.
        markAsRead();
    }

    /**
     * Leaves the thread: placed over a thread list (thread_connected) it goes back to the list,
     * now or on the next resume; on its own screen the screen closes.
     */
    private void closeSelf() {
        if (mThreadConnected) {
            if (mResumed) {
                // Posted, so no fragment transaction is running when the back stack pops.
                mMessageListItemHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded() && getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                });
            } else {
                // The back stack is popped on the next onResume.
                mPendingClose = true;
            }
        } else if (!mDualPane) {
            // In a two-pane screen without thread_connected, the fragment stays in place.
            mActivity.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, markAsRead stays inactive and closeSelf defers.
        mResumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in onStart.
        mActivity.unregisterReceiver(mProgressReceiver);
        // No dialog stays up once the screen has stopped.
        dismissDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Contact.removeListener(this);
        if (mQueryHandler != null) {
            // Cancelling drops a pending query. Disabling makes any result that still arrives get
            // closed instead of reaching the adapter.
            mQueryHandler.cancelOperation(QUERY_MESSAGE_TOKEN);
            mQueryHandler.setEnable(false);
        }
        if (mMsgListAdapter != null) {
            // Detaches the adapter from its cursor.
            mMsgListAdapter.changeCursor(null);
        }
        if (mMsgListParent != null) {
            mMsgListParent.onDestroy();
        }
        if (mActionMode != null) {
            // Finishing the mode runs onDestroyActionMode, which checks isAdded before it shows
            // the editor again.
            mActionMode.finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus, for example after a dialog, marks the thread read again. markAsRead
        // still requires the fragment to be resumed.
        if (hasFocus) {
            markAsRead();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes Back while delete mode runs, so Back only leaves the choice
        // mode.
        if (mActionMode != null) {
            mActionMode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onUpdate(Contact updated) {
        // Posting runs updateHeader on the looper of the thread that created the fragment, not on
        // the caller's thread.
        mMessageListItemHandler.post(new Runnable() {
            @Override
            public void run() {
                updateHeader();
            }
        });
    }

    /**
     * Queries the thread's messages again.
     */
    private void startQuery() {
        // With no thread or before setup, there is nothing to load.
        if (mThreadId <= 0 || mQueryHandler == null) {
            return;
        }
        // Cancels an earlier pending query, so only the latest request delivers a cursor.
        mQueryHandler.cancelOperation(QUERY_MESSAGE_TOKEN);
        try {
            mQueryHandler.startQuery(QUERY_MESSAGE_TOKEN, null, Conversation.getUri(mThreadId),
                    MessageListAdapter.PROJECTION, null, null, null);
        } catch (SQLiteException e) {
            SqliteWrapper.checkSQLiteException(mActivity, e);
        }
    }

    /**
     * After a message was sent from the editor: the list reloads and shows the newest message.
     */
    public void updateListForLastMessage() {
        // When the conversation was new, the first message created its thread. That thread is
        // looked up by recipients so that queries and marking read can start.
        if (mThreadId <= 0 && mConversation != null) {
            // The first message of a new conversation made its thread.
            ContactList recipients = mConversation.getRecipients();
            if (recipients != null && !recipients.isEmpty()) {
                mConversation = Conversation.get(mApplicationContext, recipients, false);
                mThreadId = mConversation.getThreadId();
            }
        }
        if (mMsgListView != null) {
            // Scrolls now, because the new cursor arrives asynchronously through startQuery.
            mMsgListView.scrollToBottom();
        }
        startQuery();
    }

    /**
     * Marks the thread's unread messages read while it is on screen.
     */
    private void markAsRead() {
        // Runs only while resumed, so a thread is marked read only while it is on screen.
        if (mThreadId <= 0 || mQueryHandler == null || !mResumed) {
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put("read", 1);
        values.put("seen", 1);
        // Repeated calls from onResume, focus changes and every load collapse into one pending
        // update.
        mQueryHandler.cancelOperation(MARK_READ_TOKEN);
        // The "read = 0" filter touches only unread rows. When it changes any, onUpdateComplete
        // refreshes the new-message indicator.
        mQueryHandler.startUpdate(MARK_READ_TOKEN, null, Conversation.getUri(mThreadId), values,
                "read = 0", null);
    }

    private final MessageListAdapter.OnDataSetChangedListener mDataSetChangedListener =
            new MessageListAdapter.OnDataSetChangedListener() {
        @Override
        public void onDataSetChanged(MessageListAdapter adapter) {
            // Keeps the checked count in the choice-mode title up to date.
            updateActionModeTitle();
        }

        @Override
        public void onContentChanged(MessageListAdapter adapter) {
            // A change in the store triggers a fresh query of the thread.
            startQuery();
        }
    };

    private void onMessagesLoaded(Cursor cursor) {
        // The cursor is swapped before the first-load steps, because those steps select rows of
        // the new list.
        mMsgListAdapter.changeCursor(cursor);
        markAsRead();
        if (!mFirstLoad) {
            // For example, a later load that returns 0 rows closes the screen. The first load
            // never closes it, even when it is empty.
            if (cursor.getCount() == 0) {
                // The last message of the thread is gone.
                closeSelf();
            }
            return;
        }
        mFirstLoad = false;
        // Selects the requested message when it is found, otherwise the last row. With 5 rows, row
        // 4 is selected; with 0 rows, Math.max keeps the selection at 0.
        int position = findMessagePosition(cursor, mSelectMsgType, mSelectMsgId);
        if (position >= 0) {
            mMsgListView.setSelection(position);
        } else {
            mMsgListView.setSelection(Math.max(0, cursor.getCount() - 1));
        }
        if (mStartInDeleteMode) {
            mStartInDeleteMode = false;
            startDeleteMode();
        }
        if (mPromptUri != null) {
            // The field is cleared before the dialog opens, so no later load can ask again.
            Uri uri = mPromptUri;
            mPromptUri = null;
            promptSendNow(uri, mPromptResend);
        }
    }

    /**
     * Scans rows in order until moveToPosition fails past the end. For example, type "mms" with id
     * 42 found at row 3 returns 3. A missing type, an id of 0 or less, or a null cursor returns
     * -1.
     */
    private int findMessagePosition(Cursor cursor, String type, long id) {
        if (TextUtils.isEmpty(type) || id <= 0 || cursor == null) {
            return -1;
        }
        for (int i = 0; cursor.moveToPosition(i); i++) {
            if (type.equals(cursor.getString(MessageListAdapter.COLUMN_MSG_TYPE))
                    && cursor.getLong(MessageListAdapter.COLUMN_ID) == id) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ requests of the bubbles

    private final Handler mMessageListItemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Requests that arrive after the fragment is detached are ignored.
            if (!isAdded()) {
                return;
            }
            // The MMS bit is split off the code. For example, MSG_LIST_EDIT with the MMS mask set
            // gives type "mms", and the switch then sees MSG_LIST_EDIT.
            boolean isMms = (msg.what & MessageListItem.MSG_LIST_MMS_MASK) != 0;
            String type = isMms ? "mms" : "sms";
            switch (msg.what & ~MessageListItem.MSG_LIST_MMS_MASK) {
            case MessageListItem.MSG_LIST_EDIT:
                // For these requests, msg.obj carries the message id as a Long.
                editDraft(messageUri(type, (Long) msg.obj));
                break;
            case MessageListItem.MSG_LIST_MODIFY:
                modifyReservation(messageUri(type, (Long) msg.obj));
                break;
            case MessageListItem.MSG_LIST_RESEND:
                promptSendNow(messageUri(type, (Long) msg.obj), true);
                break;
            case MessageListItem.MSG_LIST_CANCEL:
                cancelSending(type, messageUri(type, (Long) msg.obj));
                break;
            case MessageListItem.MSG_LIST_CHECK:
                // msg.obj is the row view, and arg1 tells whether it was checked.
                checkRow((View) msg.obj, msg.arg1 == MessageListItem.MSG_LIST_CHECKED);
                break;
            case MessageListItem.MSG_LIST_VCALENDAR:
                // Here the message id arrives in arg1 rather than in obj.
                viewVcalendar(msg.arg1);
                break;
            case MessageListItem.MSG_LIST_RETRIEVE:
                // Downloads concern only MMS, so the type is fixed here.
                confirmRoamingRetrieve(messageUri("mms", (Long) msg.obj));
                break;
            case MessageListItem.MSG_LSIT_SETSELECTION:
                // Code name as defined by MessageListItem; msg.obj is the bubble's view.
                keepLastRowShown((View) msg.obj);
                break;
            default:
                if (DEBUG) Log.w(TAG, "Unknown message: " + msg.what);
                break;
            }
        }
    };

    private static Uri messageUri(String type, long id) {
        return ContentUris.withAppendedId("mms".equals(type) ? Mms.CONTENT_URI : Sms.CONTENT_URI, id);
    }

    /**
     * A draft goes into this screen's editor, or into the composer when there is none.
     */
    private void editDraft(Uri uri) {
        // The editor, when present, is the fragment in the bottom_panel container of this screen.
        Fragment editor = getFragmentManager().findFragmentById(R.id.bottom_panel);
        if (editor instanceof ChattingEditorFragment && editor.isVisible()) {
            ((ChattingEditorFragment) editor).editMessage(uri);
        } else {
            Intent intent = new Intent(mActivity, ComposeMessageActivity.class);
            intent.putExtra("draft_message", true);
            intent.putExtra("msg_uri", uri);
            startActivity(intent);
        }
    }

    private void modifyReservation(Uri uri) {
        // The composer opens in its reservation-modify action with the message uri.
        Intent intent = new Intent(mActivity, ComposeMessageActivity.class);
        intent.setAction(ComposeMessageActivity.ACTION_RESERVATION_MODIFY);
        intent.putExtra("msg_uri", uri);
        startActivity(intent);
    }

    /**
     * An MMS being sent or downloaded is stopped by the transaction service, an SMS to several
     * recipients by its sender service.
     */
    private void cancelSending(String type, Uri uri) {
        // The MMS uri goes in a string extra, while the SMS uri goes in the intent data. Each
        // matches what its service is sent.
        Intent intent;
        if ("mms".equals(type)) {
            intent = new Intent(mApplicationContext, TransactionService.class);
            intent.setAction("android.intent.action.ACTION_DELIVERY_CANCEL");
            intent.putExtra("uri", uri.toString());
        } else {
            // The same sender class choice is made in sendNow.
            intent = new Intent(mApplicationContext, FeatureConfig.isLGModel()
                    ? SmsSenderServiceforLGT.class : SmsSenderService.class);
            intent.setAction("com.almero.app.mms.SMS_CANCEL_SEND_ACTION");
            intent.setData(uri);
        }
        mActivity.startService(intent);
    }

    /**
     * Asks before sending a failed (resend) or reserved (send at once) message again.
     */
    private void promptSendNow(final Uri uri, boolean resend) {
        // A null uri, for example a missing msg_uri argument, shows nothing.
        if (uri == null) {
            return;
        }
        // Only one dialog shows at a time; the title and message follow the resend flag.
        dismissDialog();
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(resend ? R.string.str_resend : R.string.str_immediately_send)
                .setMessage(resend ? R.string.chat_resend_confirm : R.string.chat_send_now_confirm)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendNow(uri);
                    }
                })
                .setNegativeButton(R.string.str_no, null)
                .create();
        mDialog.show();
    }

    /**
     * Puts a failed or reserved message back in the outbox and hands it to its sender.
     */
    private void sendNow(Uri uri) {
        // In airplane mode nothing is changed, and only a toast is shown.
        if (SystemHelpers.getAirPlaneMode()) {
            Toast.makeText(mApplicationContext, R.string.tstoast_airplain, Toast.LENGTH_SHORT).show();
            return;
        }
        // Uris from messageUri have authority "mms" or "sms". Any uri whose authority is not "mms"
        // takes the SMS branch.
        if ("mms".equals(uri.getAuthority())) {
            // The source box depends on the stored box. For example, 100 selects the reserve
            // table. Any other value, including -1 for a row that was not found, selects the draft
            // box.
            int box = queryInt(uri, "msg_box");
            Uri boxUri = (box == BOX_RESERVED) ? TelephonyExtend.MmsExtend.Reserve.CONTENT_URI
                    : Mms.Draft.CONTENT_URI;
            try {
                new MmsMessageSender(mApplicationContext, uri, 0, boxUri).sendMessage(mThreadId);
            } catch (MmsException e) {
                Log.e(TAG, "sendNow: " + uri, e);
                Toast.makeText(mApplicationContext, R.string.str_send_failed, Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            // The SMS moves to the outbox with its reservation time cleared, and it is dated now.
            ContentValues values = new ContentValues(4);
            values.put("type", BOX_OUTBOX);
            values.put("x_extra_boxtype", BOX_OUTBOX);
            values.put("x_reserve_time", 0L);
            values.put("date", System.currentTimeMillis());
            // The sender service starts only when the update changed at least one row.
            if (SqliteWrapper.update(mApplicationContext, mContentResolver, uri, values, null,
                    null) > 0) {
                Intent intent = new Intent(mApplicationContext, FeatureConfig.isLGModel()
                        ? SmsSenderServiceforLGT.class : SmsSenderService.class);
                intent.setData(uri);
                mActivity.startService(intent);
            }
        }
    }

    /**
     * Returns the first row's value of the one column, or -1 when the cursor is null or empty. The
     * cursor is always closed.
     */
    private int queryInt(Uri uri, String column) {
        Cursor c = SqliteWrapper.query(mApplicationContext, mContentResolver, uri,
                new String[] { column }, null, null, null);
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * Downloading while roaming costs; it starts only after the user agrees.
     */
    private void confirmRoamingRetrieve(final Uri uri) {
        // Replaces any open dialog. Nothing is requested unless the user confirms.
        dismissDialog();
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.roaming_fee_free_title)
                .setMessage(R.string.roaming_fee_free_confirm_dialog_String)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the request, the bubbles are redrawn so they reflect the new
                        // download state.
                        transConfig.retrieveRequest(mApplicationContext, uri);
                        if (mMsgListView != null) {
                            mMsgListView.invalidateViews();
                        }
                    }
                })
                .setNegativeButton(R.string.str_no, null)
                .create();
        mDialog.show();
    }

    /**
     * Opens the calendar part of an MMS in the calendar.
     */
    private void viewVcalendar(long msgId) {
        // Lists the parts of the MMS and takes the first part whose content type matches
        // text/x-vCalendar, ignoring case.
        Cursor c = SqliteWrapper.query(mApplicationContext, mContentResolver,
                Uri.parse("content://mms/" + msgId + "/part"), new String[] { "_id", "ct" }, null,
                null, null);
        if (c == null) {
            return;
        }
        long partId = -1;
        try {
            while (c.moveToNext()) {
                if ("text/x-vCalendar".equalsIgnoreCase(c.getString(1))) {
                    partId = c.getLong(0);
                    break;
                }
            }
        } finally {
            c.close();
        }
        // When no calendar part exists, partId stays -1 and nothing opens.
        if (partId > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("content://mms/part/" + partId), "text/x-vcalendar");
            // Lets the viewer read the part uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(mApplicationContext, R.string.str_popup_msg_fail_to_connect,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A bubble at the bottom that grew after its MMS loaded stays in view.
     */
    private void keepLastRowShown(View row) {
        // Returns early when the list view or row is null.
        if (mMsgListView == null || row == null) {
            return;
        }
        int position = mMsgListView.getPositionForView(row);
        int last = mMsgListAdapter.getCount() - 1;
        // Only the last two rows count. For example, with 10 rows (last = 9), a row at position 8
        // or 9 makes the list select row 9; a row at position 7 changes nothing.
        if (position != AbsListView.INVALID_POSITION && position >= last - 1) {
            mMsgListView.setSelection(last);
        }
    }

    // ------------------------------------------------------------------ options menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_frag_recv_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Call shows only for a single recipient that is not an email address. Add-contact and
        // view-contact depend on whether that contact exists in the database, and delete needs at
        // least one message.
        boolean callable = isRecipientCallable();
        setMenuVisible(menu, R.id.menu_voicecall, callable);
        Contact contact = getSingleRecipient();
        boolean known = contact != null && contact.existsInDatabase();
        setMenuVisible(menu, R.id.menu_add_contact, contact != null && !known);
        setMenuVisible(menu, R.id.menu_view_contact, known);
        setMenuVisible(menu, R.id.menu_chat_delete, mMsgListAdapter != null
                && mMsgListAdapter.getCount() > 0);
    }

    /**
     * Items missing from the menu are skipped.
     */
    private static void setMenuVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_voicecall:
            // A repeated tap within the interval places no second call.
            if (!isClickedButton()) {
                dialRecipient();
            }
            return true;
        case R.id.menu_chat_delete:
            startDeleteMode();
            return true;
        case R.id.menu_add_contact:
            addToContacts();
            return true;
        case R.id.menu_view_contact:
            Contact contact = getSingleRecipient();
            if (contact != null && contact.existsInDatabase()) {
                // Checked again here, because the contact may have changed since the menu was
                // prepared.
                startActivity(new Intent(Intent.ACTION_VIEW, contact.getUri()));
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The one recipient of the thread with a number, or null.
     */
    private Contact getSingleRecipient() {
        // Yields a contact only for exactly one recipient, with no containsKPASAddress match and a
        // non-empty number; every other case gives null.
        ContactList recipients = getRecipients();
        if (recipients != null && recipients.size() == 1 && !recipients.containsKPASAddress()) {
            Contact contact = recipients.get(0);
            if (contact != null && !TextUtils.isEmpty(contact.getNumber())) {
                return contact;
            }
        }
        return null;
    }

    private boolean isRecipientCallable() {
        Contact contact = getSingleRecipient();
        // Email recipients cannot be dialed.
        return contact != null && !contact.isEmail();
    }

    /**
     * Repeated taps within a second count once.
     */
    private boolean isClickedButton() {
        // Returns true for a tap to ignore. For example, with a tap accepted at 5000 ms, a tap at
        // 5600 ms (diff 600) is ignored and 5000 is kept. A tap at 6100 ms (diff 1100) is
        // accepted. A diff of 0 or less is also accepted and resets the time.
        long now = System.currentTimeMillis();
        long diff = now - mClickEventTime;
        if (diff > 0 && diff < MIN_CLICK_INTERVAL) {
            return true;
        }
        mClickEventTime = now;
        return false;
    }

    private void dialRecipient() {
        Contact contact = getSingleRecipient();
        if (contact != null) {
            // The number is dialed through a tel: uri. A missing dialer produces a toast instead
            // of a crash.
            Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED,
                    Uri.fromParts("tel", contact.getNumber(), null));
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(mApplicationContext, R.string.msg_cannot_call, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    private void addToContacts() {
        Contact contact = getSingleRecipient();
        if (contact == null) {
            return;
        }
        String number = contact.getNumber();
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(Contacts.CONTENT_ITEM_TYPE);
        // An email address fills the email field, and anything else fills the phone field.
        if (Mms.isEmailAddress(number)) {
            intent.putExtra(Intents.Insert.EMAIL, number);
        } else {
            intent.putExtra(Intents.Insert.PHONE, number);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
    }

    // ------------------------------------------------------------------ choice mode (delete)

    /**
     * Shows a check box on every bubble; the action bar deletes the checked messages. The editor
     * stays hidden meanwhile.
     */
    private void startDeleteMode() {
        // Does nothing while the mode is already running or before the adapter exists.
        if (mActionMode != null || mMsgListAdapter == null) {
            return;
        }
        mActionMode = mActivity.startActionMode(mDeleteModeCallback);
    }

    private final ActionMode.Callback mDeleteModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.choice_mode_menu, menu);
            // The adapter shows a check box on each bubble from now on; the editor panel is
            // hidden.
            mMsgListAdapter.setChoiceMode(new MessageListAdapter.Mode(MessageListAdapter.Mode.DELETE));
            setEditorShown(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Everything counts as checked only when the counts match and the list is not empty.
            // So an empty list shows check_all, and spam is never offered.
            boolean all = mMsgListAdapter.getCheckedItemCount() == mMsgListAdapter.getCount()
                    && mMsgListAdapter.getCount() > 0;
            setMenuVisible(menu, R.id.check_all, !all);
            setMenuVisible(menu, R.id.release_all, all);
            setMenuVisible(menu, R.id.spam, false);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.delete:
                confirmDeleteChecked();
                return true;
            case R.id.check_all:
                mMsgListAdapter.setAllItemsChecked(true);
                // invalidate runs onPrepareActionMode again, which swaps check_all and
                // release_all.
                mode.invalidate();
                return true;
            case R.id.release_all:
                mMsgListAdapter.setAllItemsChecked(false);
                mode.invalidate();
                return true;
            default:
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets startDeleteMode run again. The isAdded check covers the case
            // where onDestroy finished the mode.
            mActionMode = null;
            if (mMsgListAdapter != null) {
                mMsgListAdapter.setChoiceMode(null);
            }
            if (isAdded()) {
                setEditorShown(true);
            }
        }
    };

    private void updateActionModeTitle() {
        if (mActionMode != null) {
            // The title is the number of checked messages, for example "3".
            mActionMode.setTitle(String.valueOf(mMsgListAdapter.getCheckedItemCount()));
            mActionMode.invalidate();
        }
    }

    private void checkRow(View row, boolean checked) {
        // The row view is mapped back to its list position. A view that is no longer in the list
        // changes nothing.
        int position = mMsgListView.getPositionForView(row);
        if (position == AbsListView.INVALID_POSITION) {
            return;
        }
        mMsgListAdapter.setItemChecked(position, checked);
        updateActionModeTitle();
    }

    private void setEditorShown(boolean shown) {
        // getFragmentManager can be null, and then nothing happens.
        Fragment editor = getFragmentManager() == null ? null
                : getFragmentManager().findFragmentById(R.id.bottom_panel);
        if (editor instanceof ChattingEditorFragment) {
            if (shown) {
                ((ChattingEditorFragment) editor).showEditorPanel();
            } else {
                ((ChattingEditorFragment) editor).hideEditorPanel();
            }
        }
    }

    private void confirmDeleteChecked() {
        // With nothing checked, a toast asks the user to check an item, and no dialog opens.
        if (mMsgListAdapter.getCheckedItemCount() == 0) {
            Toast.makeText(mApplicationContext, R.string.str_please_check_item, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        dismissDialog();
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.str_delete)
                .setMessage(R.string.chat_delete_checked_confirm)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteChecked();
                    }
                })
                .setNegativeButton(R.string.str_no, null)
                .create();
        mDialog.show();
    }

    /**
     * Deletes the checked messages of the thread in one request; the thread's date, snippet and
     * counts follow.
     */
    private void deleteChecked() {
        // Builds one selection with an OR clause per message. Two checked rows, for example SMS 12
        // and MMS 40, give "(_id = ? AND x_msg_type = ?) OR (_id = ? AND x_msg_type = ?)" with
        // arguments "12", "sms", "40", "mms".
        SparseBooleanArray checked = mMsgListAdapter.getCheckedItemPositions();
        Cursor cursor = mMsgListAdapter.getCursor();
        if (cursor == null || checked.size() == 0) {
            return;
        }
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();
        JoynNotifier joynNotifier = new JoynNotifier(mApplicationContext,
                "android.intent.message.action.CONTENT_DELETED");
        ItemCacheUtils itemCacheUtils = new ItemCacheUtils();
        for (int i = 0; i < checked.size(); i++) {
            // The array can hold false entries and positions the cursor no longer has; both are
            // skipped.
            if (!checked.valueAt(i) || !cursor.moveToPosition(checked.keyAt(i))) {
                continue;
            }
            MessageListItemHeader header = mMsgListAdapter.getItemHeader(cursor);
            if (header == null) {
                continue;
            }
            if (where.length() > 0) {
                where.append(" OR ");
            }
            where.append("(_id = ? AND x_msg_type = ?)");
            args.add(String.valueOf(header.getId()));
            args.add(header.getMsgType());
            // The notifier collects each deleted message and is passed as the cookie, so
            // onDeleteComplete can report it.
            joynNotifier.add(header.getMsgType(), header.getId());
            // Cached thumbnails of MMS slideshows are dropped when the PDU load manager is
            // enabled.
            if ("mms".equals(header.getMsgType()) && MmsConfig.isXEnablePduLoadManager()) {
                MessageItem item = mMsgListAdapter.getCachedMessageItem("mms", header.getId(), null);
                if (item != null) {
                    itemCacheUtils.removeThumbnailsFromCache(item.getSlideshow(), header.getUri());
                }
            }
        }
        // If no row produced a clause, no request is sent.
        if (args.isEmpty()) {
            return;
        }
        // The delete goes to the thread's update uri, and its count arrives in onDeleteComplete.
        mQueryHandler.startDelete(DELETE_MESSAGE_TOKEN, joynNotifier,
                Conversation.getUpdateUri(mThreadId), where.toString(),
                args.toArray(new String[args.size()]));
        // The mode ends as soon as the request is queued, without waiting for the result.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * The field is set to null whether or not the dialog was showing.
     */
    private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * An inner class, so results reach the fragment's fields directly. Every cursor it receives
     * ends up either in the adapter or closed, except a null one.
     */
    private final class BackgroundQueryHandler extends AsyncQueryHandler {
        /**
         * Turned off in onDestroy, so a late query result is closed instead of used.
         */
        private boolean mEnable = true;

        BackgroundQueryHandler(ContentResolver resolver) {
            super(resolver);
        }

        void setEnable(boolean enable) {
            mEnable = enable;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Only message queries carry cursors to keep; any other token's cursor is closed.
            if (token != QUERY_MESSAGE_TOKEN) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            // A result that arrives after destroy or detach, or before the adapter exists, is
            // closed.
            if (!mEnable || !isAdded() || mMsgListAdapter == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            if (cursor == null) {
                return;
            }
            onMessagesLoaded(cursor);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            // Only a mark-read update that changed at least one row refreshes the indicator.
            if (token == MARK_READ_TOKEN && result > 0) {
                MessagingNotification.nonBlockingUpdateNewMessageIndicator(mApplicationContext,
                        false, false);
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            if (token != DELETE_MESSAGE_TOKEN) {
                return;
            }
            // result is the number of rows deleted. For example, 3 shows the several-messages
            // toast with 3, 1 shows the single-message toast, and 0 shows the failure toast.
            if (result > 0) {
                if (cookie instanceof JoynNotifier) {
                    ((JoynNotifier) cookie).report();
                }
                if (result > 1) {
                    Toast.makeText(mApplicationContext,
                            mApplicationContext.getString(R.string.str_several_msg_del_success, result),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mApplicationContext, R.string.str_msg_del_success,
                            Toast.LENGTH_SHORT).show();
                }
                MessagingNotification.nonBlockingUpdateNewMessageIndicator(mApplicationContext,
                        false, false);
            } else {
                Toast.makeText(mApplicationContext, R.string.str_msg_del_fail, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
