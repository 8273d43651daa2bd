package com.almero.app.mms.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony.Sms;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.google.android.mms.MmsException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.util.Log;

import java.util.Calendar;
import java.util.Observable;

/**
 * Cursor adapter of the chatting list: one MessageListItem bubble per SMS, MMS or call log row,
 * received rows and sent rows in their own layouts. The rows' MessageItems are kept in a cache
 * keyed by type and id, the checked rows of a choice mode are kept by position, and transaction
 * progress broadcasts are passed on to the bound rows.
 */
public class MessageListAdapter extends CursorAdapter {
    private static final String TAG = "MessageListAdapter";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /**
     * The columns of a list row, as the conversation query and the viewers' one-row cursors lay
     * them out. _id is at 1, read at 6, type at 7 and the message type ("sms", "mms") at 29.
     */
    public static final String[] PROJECTION = new String[] {
        "transport_type",       // 0
        "_id",                  // 1
        "thread_id",            // 2
        "address",              // 3
        "body",                 // 4
        "date",                 // 5
        "read",                 // 6
        "type",                 // 7
        "status",               // 8
        "locked",               // 9
        "error_code",           // 10
        "sub",                  // 11
        "sub_cs",               // 12
        "date_sent",            // 13
        "m_type",               // 14
        "msg_box",              // 15
        "d_rpt",                // 16
        "rr",                   // 17
        "st",                   // 18
        "m_size",               // 19
        "exp",                  // 20
        "x_extra_boxtype",      // 21
        "x_sub_msg_type",       // 22
        "x_reserve_time",       // 23
        "x_ori_address",        // 24
        "x_send_read_confirm",  // 25
        "x_emotion",            // 26
        "x_auth",               // 27
        "seen",                 // 28
        "x_msg_type",           // 29
    };

    static final int COLUMN_MSG_TYPE = 29;
    static final int COLUMN_ID = 1;
    static final int COLUMN_THREAD_ID = 2;
    static final int COLUMN_SMS_ADDRESS = 3;
    static final int COLUMN_SMS_BODY = 4;
    static final int COLUMN_SMS_DATE = 5;
    static final int COLUMN_SMS_READ = 6;
    static final int COLUMN_SMS_TYPE = 7;
    static final int COLUMN_SMS_STATUS = 8;
    static final int COLUMN_SMS_LOCKED = 9;
    static final int COLUMN_SMS_ERROR_CODE = 10;
    static final int COLUMN_MMS_SUBJECT = 11;
    static final int COLUMN_MMS_SUBJECT_CHARSET = 12;
    static final int COLUMN_MMS_DATE_SENT = 13;
    static final int COLUMN_MMS_MESSAGE_TYPE = 14;
    static final int COLUMN_MMS_MESSAGE_BOX = 15;
    static final int COLUMN_MMS_DELIVERY_REPORT = 16;
    static final int COLUMN_MMS_READ_REPORT = 17;
    static final int COLUMN_MMS_STATUS = 18;
    static final int COLUMN_EXTEND_EXTRA_BOXTYPE = 21;
    static final int COLUMN_EXTEND_SUB_MSG_TYPE = 22;
    static final int COLUMN_EXTEND_RESERVE_TIME = 23;
    static final int COLUMN_EXTEND_ORI_ADDRESS = 24;
    static final int COLUMN_EXTEND_READ_CONFIRM = 25;
    static final int COLUMN_EXTEND_EMOTION = 26;
    static final int COLUMN_EXTEND_AUTH = 27;

    private static final int VIEW_TYPE_RECEIVED = 0;
    private static final int VIEW_TYPE_SENT = 1;

    private static final int CACHE_SIZE = 50;

    /**
     * A row view whose text follows a font scale.
     */
    public interface FontScalable {
        void onScale(float fontSize);
    }

    public interface OnDataSetChangedListener {
        void onDataSetChanged(MessageListAdapter adapter);
        void onContentChanged(MessageListAdapter adapter);
    }

    /**
     * How the rows are checked: not at all, for deleting, or for moving or copying to the USIM.
     */
    public static final class Mode {
        public static final int NONE = 0;
        public static final int DELETE = 1;
        public static final int MOVE_OR_COPY = 2;

        private final int mType;

        public Mode(int type) {
            mType = type;
        }

        public boolean isChoiceMode() {
            return mType != NONE;
        }

        public boolean isDelete() {
            return mType == DELETE;
        }

        public boolean isMoveOrCopy() {
            return mType == MOVE_OR_COPY;
        }
    }

    /**
     * Positions of a row's columns in the cursor. The default map is PROJECTION's; a map made from
     * a cursor looks the columns up by name and keeps the PROJECTION position of a column the
     * cursor lacks.
     */
    public static class ColumnsMap {
        public int mColumnMsgType;
        public int mColumnMsgId;
        public int mColumnThreadId;
        public int mColumnSmsAddress;
        public int mColumnSmsBody;
        public int mColumnSmsDate;
        public int mColumnSmsRead;
        public int mColumnSmsType;
        public int mColumnSmsStatus;
        public int mColumnSmsLocked;
        public int mColumnSmsErrorCode;
        public int mColumnMmsSubject;
        public int mColumnMmsSubjectCharset;
        public int mColumnMmsDateSent;
        public int mColumnMmsMessageType;
        public int mColumnMmsMessageBox;
        public int mColumnMmsDeliveryReport;
        public int mColumnMmsReadReport;
        public int mColumnMmsErrorType;
        public int mColumnMmsLocked;
        public int mColumnExtendExtraBoxType;
        public int mColumnExtendSubMsgType;
        public int mColumnExtendReserveTime;
        public int mColumnExtendOriAddress;
        public int mColumnExtendReadConfirm;
        public int mColumnExtendEmotion;
        public int mColumnExtendAuth;

        public ColumnsMap() {
            mColumnMsgType = COLUMN_MSG_TYPE;
            mColumnMsgId = COLUMN_ID;
            mColumnThreadId = COLUMN_THREAD_ID;
            mColumnSmsAddress = COLUMN_SMS_ADDRESS;
            mColumnSmsBody = COLUMN_SMS_BODY;
            mColumnSmsDate = COLUMN_SMS_DATE;
            mColumnSmsRead = COLUMN_SMS_READ;
            mColumnSmsType = COLUMN_SMS_TYPE;
            mColumnSmsStatus = COLUMN_SMS_STATUS;
            mColumnSmsLocked = COLUMN_SMS_LOCKED;
            mColumnSmsErrorCode = COLUMN_SMS_ERROR_CODE;
            mColumnMmsSubject = COLUMN_MMS_SUBJECT;
            mColumnMmsSubjectCharset = COLUMN_MMS_SUBJECT_CHARSET;
            mColumnMmsDateSent = COLUMN_MMS_DATE_SENT;
            mColumnMmsMessageType = COLUMN_MMS_MESSAGE_TYPE;
            mColumnMmsMessageBox = COLUMN_MMS_MESSAGE_BOX;
            mColumnMmsDeliveryReport = COLUMN_MMS_DELIVERY_REPORT;
            mColumnMmsReadReport = COLUMN_MMS_READ_REPORT;
            // The store keeps no pending-error column in its message rows; the row's status
            // stands in for it.
            mColumnMmsErrorType = COLUMN_MMS_STATUS;
            mColumnMmsLocked = COLUMN_SMS_LOCKED;
            mColumnExtendExtraBoxType = COLUMN_EXTEND_EXTRA_BOXTYPE;
            mColumnExtendSubMsgType = COLUMN_EXTEND_SUB_MSG_TYPE;
            mColumnExtendReserveTime = COLUMN_EXTEND_RESERVE_TIME;
            mColumnExtendOriAddress = COLUMN_EXTEND_ORI_ADDRESS;
            mColumnExtendReadConfirm = COLUMN_EXTEND_READ_CONFIRM;
            mColumnExtendEmotion = COLUMN_EXTEND_EMOTION;
            mColumnExtendAuth = COLUMN_EXTEND_AUTH;
        }

        public ColumnsMap(Cursor cursor) {
            this();
            mColumnMsgType = find(cursor, "x_msg_type", mColumnMsgType);
            mColumnMsgId = find(cursor, "_id", mColumnMsgId);
            mColumnThreadId = find(cursor, "thread_id", mColumnThreadId);
            mColumnSmsAddress = find(cursor, "address", mColumnSmsAddress);
            mColumnSmsBody = find(cursor, "body", mColumnSmsBody);
            mColumnSmsDate = find(cursor, "date", mColumnSmsDate);
            mColumnSmsRead = find(cursor, "read", mColumnSmsRead);
            mColumnSmsType = find(cursor, "type", mColumnSmsType);
            mColumnSmsStatus = find(cursor, "status", mColumnSmsStatus);
            mColumnSmsLocked = find(cursor, "locked", mColumnSmsLocked);
            mColumnSmsErrorCode = find(cursor, "error_code", mColumnSmsErrorCode);
            mColumnMmsSubject = find(cursor, "sub", mColumnMmsSubject);
            mColumnMmsSubjectCharset = find(cursor, "sub_cs", mColumnMmsSubjectCharset);
            mColumnMmsDateSent = find(cursor, "date_sent", mColumnMmsDateSent);
            mColumnMmsMessageType = find(cursor, "m_type", mColumnMmsMessageType);
            mColumnMmsMessageBox = find(cursor, "msg_box", mColumnMmsMessageBox);
            mColumnMmsDeliveryReport = find(cursor, "d_rpt", mColumnMmsDeliveryReport);
            mColumnMmsReadReport = find(cursor, "rr", mColumnMmsReadReport);
            mColumnMmsErrorType = find(cursor, "st", mColumnMmsErrorType);
            mColumnMmsLocked = mColumnSmsLocked;
            mColumnExtendExtraBoxType = find(cursor, "x_extra_boxtype", mColumnExtendExtraBoxType);
            mColumnExtendSubMsgType = find(cursor, "x_sub_msg_type", mColumnExtendSubMsgType);
            mColumnExtendReserveTime = find(cursor, "x_reserve_time", mColumnExtendReserveTime);
            mColumnExtendOriAddress = find(cursor, "x_ori_address", mColumnExtendOriAddress);
            mColumnExtendReadConfirm = find(cursor, "x_send_read_confirm", mColumnExtendReadConfirm);
            mColumnExtendEmotion = find(cursor, "x_emotion", mColumnExtendEmotion);
            mColumnExtendAuth = find(cursor, "x_auth", mColumnExtendAuth);
        }

        private static int find(Cursor cursor, String column, int fallback) {
            int index = cursor.getColumnIndex(column);
            return index < 0 ? fallback : index;
        }
    }

    /**
     * Passes progress and completion broadcasts on to the bound rows (MessageListItem.update).
     */
    private static final class ProgressObservable extends Observable {
        void dispatch(Intent intent) {
            setChanged();
            notifyObservers(intent);
        }
    }

    private final LayoutInflater mInflater;
    private final ListView mListView;
    private final ColumnsMap mColumnsMap;
    private final boolean mIsPreview;
    private final LruCache<String, MessageItem> mMessageItemCache;
    private final ProgressObservable mProgressObservable = new ProgressObservable();
    private final SparseBooleanArray mCheckedItems = new SparseBooleanArray();

    private OnDataSetChangedListener mOnDataSetChangedListener;
    private Handler mMsgListItemHandler;
    private Mode mMode = new Mode(Mode.NONE);

    /**
     * useDefaultColumnsMap takes PROJECTION's positions; otherwise they are read from the first
     * cursor. The viewer data tells a preview (viewer types 5 and 6), whose bubbles take no taps.
     */
    public MessageListAdapter(Context context, Cursor c, ListView listView,
            boolean useDefaultColumnsMap, ViewerData viewerData) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
        mListView = listView;
        if (useDefaultColumnsMap || c == null) {
            mColumnsMap = new ColumnsMap();
        } else {
            mColumnsMap = new ColumnsMap(c);
        }
        mIsPreview = viewerData != null && viewerData.getViewerType() != null
                && (viewerData.getViewerType() == ViewerData.VIEWER_TYPE_SMS_PREVIEW
                        || viewerData.getViewerType() == ViewerData.VIEWER_TYPE_MMS_PREVIEW);

        mMessageItemCache = new LruCache<String, MessageItem>(CACHE_SIZE) {
            @Override
            protected void entryRemoved(boolean evicted, String key, MessageItem oldValue,
                    MessageItem newValue) {
                releaseMessageItem(oldValue);
            }
        };

        if (listView != null) {
            listView.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    if (view instanceof MessageListItem) {
                        unbindRow((MessageListItem) view);
                    }
                }
            });
        }
    }

    public void setOnDataSetChangedListener(OnDataSetChangedListener l) {
        mOnDataSetChangedListener = l;
    }

    /**
     * The handler that receives the rows' requests (edit, resend, cancel, check...).
     */
    public void setMsgListItemHandler(Handler handler) {
        mMsgListItemHandler = handler;
    }

    public void setChoiceMode(Mode mode) {
        mMode = (mode == null) ? new Mode(Mode.NONE) : mode;
        mCheckedItems.clear();
        notifyDataSetChanged();
    }

    public Mode getChoiceMode() {
        return mMode;
    }

    public void setItemChecked(int position, boolean checked) {
        if (checked) {
            mCheckedItems.put(position, true);
        } else {
            mCheckedItems.delete(position);
        }
    }

    /**
     * Checks every row, or none.
     */
    public void setAllItemsChecked(boolean checked) {
        mCheckedItems.clear();
        if (checked) {
            for (int i = 0, count = getCount(); i < count; i++) {
                mCheckedItems.put(i, true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The checked rows of the choice mode, by position.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return mCheckedItems;
    }

    public int getCheckedItemCount() {
        return mCheckedItems.size();
    }

    /**
     * Hands a transaction broadcast (progress, completion, send report) to the bound rows.
     */
    public void updateProgress(Intent intent) {
        mProgressObservable.dispatch(intent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (!(view instanceof MessageListItem)) {
            return;
        }
        MessageListItem row = (MessageListItem) view;
        String type = cursor.getString(mColumnsMap.mColumnMsgType);
        long msgId = cursor.getLong(mColumnsMap.mColumnMsgId);
        MessageItem msgItem = getCachedMessageItem(type, msgId, cursor);
        if (msgItem == null) {
            return;
        }
        if (row.getMessageItem() != null && row.getMessageItem() != msgItem) {
            unbindRow(row);
        }
        int position = cursor.getPosition();
        row.setMsgListItemHandler(mMsgListItemHandler);
        row.bind(msgItem, mMode, mCheckedItems.get(position), mIsPreview);
        row.bindSectionHeader(isFirstOfDay(cursor), formatDay(rowDate(cursor)));
        mProgressObservable.addObserver(row);
    }

    private void unbindRow(MessageListItem row) {
        mProgressObservable.deleteObserver(row);
        if (row.getMessageItem() != null) {
            row.unbind();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int layout = getItemViewType(cursor) == VIEW_TYPE_RECEIVED
                ? R.layout.message_list_item_recv : R.layout.message_list_item_send;
        return mInflater.inflate(layout, parent, false);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return cursor == null ? VIEW_TYPE_SENT : getItemViewType(cursor);
    }

    /**
     * Received rows (box 1, inbox) go left, every other box right. A call log row takes the box
     * of its call, with the content flag masked off.
     */
    private int getItemViewType(Cursor cursor) {
        String type = cursor.getString(mColumnsMap.mColumnMsgType);
        int box;
        if ("sms".equals(type)) {
            box = cursor.getInt(mColumnsMap.mColumnSmsType);
        } else {
            box = cursor.getInt(mColumnsMap.mColumnMmsMessageBox) & ~0x1000;
        }
        return box == Sms.MESSAGE_TYPE_INBOX ? VIEW_TYPE_RECEIVED : VIEW_TYPE_SENT;
    }

    /**
     * The item of a row from the cache. Without it in the cache, it is made from the cursor's
     * current row when a cursor is given, else null. With asynchronous item loading a cached
     * item that no longer matches its row (message box, type or slide mode changed) is made anew.
     */
    public MessageItem getCachedMessageItem(String type, long msgId, Cursor c) {
        String key = getKey(type, msgId);
        MessageItem item = mMessageItemCache.get(key);
        if (item != null && c != null && isCursorValid(c) && MmsConfig.isXEnableAsyncItemLoad()) {
            if (item.isInvalid(getItemHeader(c))) {
                mMessageItemCache.remove(key);
                item = null;
            }
        }
        if (item == null && c != null && isCursorValid(c)) {
            try {
                boolean unread = "sms".equals(type) || "mms".equals(type)
                        ? c.getInt(mColumnsMap.mColumnSmsRead) == 0 : false;
                item = new MessageItem(mContext, type, c, mColumnsMap, unread);
                mMessageItemCache.put(key, item);
            } catch (MmsException e) {
                Log.e(TAG, "getCachedMessageItem: ", e);
            }
        }
        return item;
    }

    /**
     * The header (type, id, boxes, dates) of the cursor's current row, or null when it can't be
     * read.
     */
    public MessageListItemHeader getItemHeader(Cursor cursor) {
        if (!isCursorValid(cursor)) {
            return null;
        }
        try {
            return new MessageListItemHeader(cursor, mColumnsMap);
        } catch (MmsException e) {
            if (DEBUG) Log.w(TAG, "getItemHeader: " + e.getMessage());
            return null;
        }
    }

    private static boolean isCursorValid(Cursor cursor) {
        return cursor != null && !cursor.isClosed() && !cursor.isBeforeFirst()
                && !cursor.isAfterLast();
    }

    private static String getKey(String type, long id) {
        return type + id;
    }

    /**
     * An item that leaves the cache stops its PDU load.
     */
    private void releaseMessageItem(MessageItem item) {
        if (item != null) {
            item.cancelPduLoading();
        }
    }

    /**
     * The rows' date, in milliseconds. MMS rows keep seconds.
     */
    private long rowDate(Cursor cursor) {
        long date = cursor.getLong(mColumnsMap.mColumnSmsDate);
        if ("mms".equals(cursor.getString(mColumnsMap.mColumnMsgType))) {
            date *= 1000L;
        }
        return date;
    }

    /**
     * A row opens a day when it is the first row or the row before it is of another day.
     */
    private boolean isFirstOfDay(Cursor cursor) {
        int position = cursor.getPosition();
        if (position == 0) {
            return true;
        }
        long date = rowDate(cursor);
        if (!cursor.moveToPosition(position - 1)) {
            cursor.moveToPosition(position);
            return true;
        }
        long prevDate = rowDate(cursor);
        cursor.moveToPosition(position);
        return !isSameDay(date, prevDate);
    }

    private static boolean isSameDay(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    private String formatDay(long date) {
        return DateUtils.formatDateTime(mContext, date, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    /**
     * Without asynchronous item loading every change makes the items anew from their rows.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (!MmsConfig.isXEnableAsyncItemLoad()) {
            mMessageItemCache.evictAll();
        }
        if (mOnDataSetChangedListener != null) {
            mOnDataSetChangedListener.onDataSetChanged(this);
        }
    }

    /**
     * The store changed under the cursor. The list's owner runs the query again.
     */
    @Override
    protected void onContentChanged() {
        if (getCursor() != null && !getCursor().isClosed()) {
            if (mOnDataSetChangedListener != null) {
                mOnDataSetChangedListener.onContentChanged(this);
            }
        }
    }

    /**
     * The item cache goes with the cursor; a choice of rows stays only while their count does.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        Cursor old = getCursor();
        int oldCount = (old == null || old.isClosed()) ? 0 : old.getCount();
        super.changeCursor(cursor);
        if (cursor == null) {
            mMessageItemCache.evictAll();
        }
        if (cursor == null || cursor.getCount() != oldCount) {
            mCheckedItems.clear();
        }
    }

    /**
     * The uri of the row at position, or null.
     */
    public Uri getMessageUri(int position) {
        Cursor cursor = (Cursor) getItem(position);
        MessageListItemHeader header = getItemHeader(cursor);
        return header == null ? null : header.getUri();
    }
}
