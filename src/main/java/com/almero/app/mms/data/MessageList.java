/*
 * Keeps, per screen location, a list of ViewerData entries built from a window of a Cursor, lets a
 * viewer step through it, and fills a detailed-message viewer from the SMS and MMS providers.
 * Static calls look up the per-location instance in MessageListCache. A prepare overload or update
 * sets the cursor and the inclusive window mStart..mEnd around mPosition, and make posts to the
 * static Handler. Its proc methods build mListCache, widen it on prevUpdate and nextUpdate, and
 * report through listeners. Calls must come in the order init, prepare, make: make needs
 * isPrepared, and the later update, data-change and position requests need isMaked.
 */
package com.almero.app.mms.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.util.SqliteWrapper;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.header.ChattingDataHeader;
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.data.header.ThreadDataHeader;
import com.almero.app.mms.data.header.UsimDataHeader;
import com.almero.app.mms.smartcover.SmartCoverViewerData;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.viewer.DetailedMessageInterface;
import com.almero.app.mms.ui.widget.MmsQuickContactBadge;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.SecretManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Instances are created only by MessageListCache through the private constructor, which also gives
 * the Boolean flags their first values; each instance serves one location key and carries its own
 * cursor, window bounds, entry list and listeners.
 */
public class MessageList {
	private static final String TAG = "MessageList";
	private static final boolean DEBUG = FeatureConfig.isLoggable();

	/**
	 * Location keys: each value is both the MessageListCache key and the selector for how
	 * procMakeMessageList and the update methods parse cursor rows; a key that none of those
	 * switches handles gets its list removed or its updates blocked.
	 */
	public static final int LOC_CONVERSATION_LIST = 0;
	public static final int LOC_INBOX_LIST = 1;
	public static final int LOC_SENTBOX_LIST = 2;
	public static final int LOC_PERMBOX_LIST = 3;
	public static final int LOC_SPAMBOX_LIST = 4;
	public static final int LOC_CHATIING_LIST = 5;
	public static final int LOC_USIMBOX_LIST = 6;
	public static final int LOC_SEARCH_LIST = 7;
	public static final int LOC_SPAMREPORT_LIST = 10;
	public static final int LOC_COMPOSE_MESSAGE = 8;
	public static final int LOC_EXTERNAL_LIST = 9;
	public static final int LOC_CHATIING_VIEWER = 11;
	public static final int LOC_INBOX_NEW_LIST = 12;

	public static final int UPDATE_TO_PREV = 10;
	public static final int UPDATE_TO_NEXT = 11;

	/**
	 * Returned by moveNextPosition and movePrevPosition: MOVE_OK means mPosition changed inside
	 * the window, UPDATE_LIST means the window edge was reached but more cursor rows exist,
	 * FAIL_UPDATE_LIST means the same but that direction is blocked, NO_MESSAGE means the end of
	 * the cursor was reached.
	 */
	public static final int RESULT_MOVE_OK = 20;
	public static final int RESULT_MOVE_FAIL = 21;
	public static final int RESULT_UPDATE_LIST = 22;
	public static final int RESULT_FAIL_UPDATE_LIST = 23;
	public static final int RESULT_NO_MESSAGE = 24;

	/**
	 * Message codes for mAsyncTrick; each posted message carries the target MessageList in obj.
	 */
	private static final int EVENT_ASYNC_MAKE_MESSAGE_LIST = 0;
	private static final int EVENT_ASYNC_PREV_UPDATE_MESSAGE_LIST = 1;
	private static final int EVENT_ASYNC_NEXT_UPDATE_MESSAGE_LIST = 2;
	private static final int EVENT_DATA_SET_CHANGED = 3;
	private static final int EVENT_GET_NEW_POSITION = 4;

	private static final int EVENT_ASYNC_MAKE_NEW_CALL_MESSAGE_LIST = 10;
	/**
	 * Used only by the merged new-message and call path: the seven-argument prepare stores these,
	 * and procMakeNewCallMessageList reads and closes the cursors and uses newMessageCount to cap
	 * the message rows it reads.
	 */
	private Cursor newCallCursor;
	private Cursor newMessageCursor;
	private int newMessageCount;
	/**
	 * Secret-app state read from SecretManager by the seven-argument prepare; being static, every
	 * instance's merge uses the values from the latest such call.
	 */
	private static boolean isMessageSecretApp = false;
	private static boolean isSecretNotificationOn = false;
	private static boolean isCallSecretApp = false;
	private static boolean isSecretMode = false;

	/**
	 * Set by procDataSetChanged: true when a data change arrived while no DataSetChangedListener
	 * was registered, false once a listener has been told.
	 */
	public static boolean mNeedToUpdateList = false;

	/**
	 * Created without an explicit Looper, so every proc method runs on the looper of the thread
	 * that first initialises this class, one message at a time, which serialises builds and
	 * updates for all locations.
	 */
	private static final Handler mAsyncTrick = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case EVENT_ASYNC_MAKE_MESSAGE_LIST :
					procMakeMessageList((MessageList) msg.obj);
					break;
				case EVENT_ASYNC_PREV_UPDATE_MESSAGE_LIST :
					procPrevUpdate((MessageList) msg.obj);
					break;
				case EVENT_ASYNC_NEXT_UPDATE_MESSAGE_LIST :
					procNextUpdate((MessageList) msg.obj);
					break;
				case EVENT_ASYNC_MAKE_NEW_CALL_MESSAGE_LIST :
					procMakeNewCallMessageList((MessageList) msg.obj);
					break;
				case EVENT_DATA_SET_CHANGED:
					boolean isRequestQuery = (msg.arg1 == 1) ? true : false;
					procDataSetChanged((MessageList)msg.obj, isRequestQuery);
					break;
				case EVENT_GET_NEW_POSITION:
					procGetNewPosition((MessageList) msg.obj);
					break;
			}
		}
	};

	/**
	 * Source cursor for the standard list; mStart, mEnd and mPosition are positions in this
	 * cursor.
	 */
	private Cursor mCursor;
	/**
	 * isMaked turns true after the first procMakeMessageList run and is never set back to false;
	 * isPrepared is true between a prepare or update call and the next build, so a second prepare
	 * before make is ignored.
	 */
	private Boolean isMaked;
	private Boolean isPrepared;
	/**
	 * Set when an update finds the cursor unusable or the location unsupported; the move methods
	 * then answer FAIL_UPDATE_LIST instead of UPDATE_LIST.
	 */
	private Boolean isPrevUpdateBlocked;
	private Boolean isNextUpdateBlocked;
	/**
	 * mCursorSize is the recorded row count; mStart and mEnd are the inclusive cursor positions
	 * held in mListCache; mSize is the window length, 0 meaning the whole cursor, and mUpdateSize
	 * is how many rows each prev or next update adds.
	 */
	private int mCursorSize;
	private int mPosition;
	/**
	 * Result of the last GetNewPosition lookup, -1 when the focused message was not found.
	 */
	private int mNewPosition;
	private int mStart;
	private int mEnd;
	private int mSize;
	private int mLocation;
	private int mUpdateSize;
	private String mSearchString;
	private CompleteListener mCompleteListener;
	private PrevUpdateListener mPrevUpdateListener;
	private NextUpdateListener mNextUpdateListener;
	private DataSetChangedListener mDataSetChangedListener;
	private GetNewPositionListener mGetNewPositionListener;

	/**
	 * Target of GetNewPosition, shared by all instances; a later call overwrites it even while an
	 * earlier delayed lookup is still queued.
	 */
	private static long mFocusedMsgId;
	private static String mFocusedMsgType;

	/**
	 * Must be set by init before any static method runs, since each of them dereferences it.
	 */
	private static MessageListCache mMessageListCache;
	/**
	 * Entries for cursor positions mStart..mEnd in cursor order, so list index i corresponds to
	 * cursor position mStart + i.
	 */
	private ArrayList<ViewerData> mListCache;

	/**
	 * Coordinate getPostViewerDataFromChatting with changeCursor: while the flag is false, a
	 * replacement cursor is moved to the saved position.
	 */
	private static boolean mIsChattingCursorQueryComplete = false;
	private static int mChattingViewerPosition = 0;

	private MessageList() {
	}

	/**
	 * Creates a fresh cache, dropping every existing per-location list.
	 */
	public static void init() {
		mMessageListCache = new MessageListCache();
	}

	/**
	 * Drops every per-location list; the cursors they hold are not closed here.
	 */
	public static void destroy() {
		mMessageListCache.clear();
	}

	/**
	 * Drops the list for one location; a later get creates a new empty, unprepared one.
	 */
	public static void remove(int location) {
		mMessageListCache.remove(location);
	}

	/**
	 * Finds the first entry with the given id and a message type equal ignoring case, removes it,
	 * and shrinks mEnd and mCursorSize by one so the window bounds follow the list. Example: with
	 * mStart 10 and the current entry at list index 4, removing index 2 leaves the current entry
	 * at index 3 and mPosition 13.
	 */
	public static void removeMessage(int location, long id, String msgType) {
		MessageList mMessageList = mMessageListCache.get(location);
		Iterator<ViewerData> it;
		ViewerData mViewerData;
		synchronized(mMessageList.mListCache) {
			it = mMessageList.mListCache.iterator();
		}
		// Captured before the removal so the current entry can be located again afterwards.
		ViewerData mCurrViewerData =  mMessageList.getViewerData();

		while(it.hasNext()) {
			mViewerData = it.next();

			if(mViewerData.getId() == id && mViewerData.getMsgType().equalsIgnoreCase(msgType)) {
				if(mMessageList.mListCache.remove(mViewerData)) {
					// indexOf gives a list index, so mStart is added to get a cursor position. If
					// the removed entry was the current one, mPosition becomes mStart minus 1.
					mMessageList.mPosition = mMessageList.mStart + mMessageList.mListCache.indexOf(mCurrViewerData);
					--mMessageList.mEnd;
					--mMessageList.mCursorSize;
				}

				break;
			}
		}
	}

	/**
	 * Removes the entry at an absolute cursor position; getViewerData returns null outside
	 * mStart..mEnd, and ArrayList.remove(null) then finds nothing, so the counters stay unchanged.
	 */
	public static void removeMessage(int location, int position) {
		MessageList mMessageList = mMessageListCache.get(location);
		ViewerData mViewerData = mMessageList.getViewerData(position);
		ViewerData mCurrViewerData =  mMessageList.getViewerData();

		if(mMessageList.mListCache.remove(mViewerData)) {
			mMessageList.mPosition = mMessageList.mStart + mMessageList.mListCache.indexOf(mCurrViewerData);
			--mMessageList.mEnd;
			--mMessageList.mCursorSize;
		}
	}

	/**
	 * Inserts the message in the given cursor row at the front of the list. Rows without id, type
	 * or sub type are ignored. The viewer type is SMS for type sms, PULL when MessageUtils reports
	 * a pull sub type, otherwise MMS.
	 */
	public static void addMessage(Cursor cursor, int location) {
		MessageList mMessageList = mMessageListCache.get(location);
		ViewerData mViewerData = new ViewerData();
		MmsSmsDataHeader mData = new MmsSmsDataHeader(cursor);

		if (mData.getId() == null || mData.getMsgType() == null || mData.getSubMsgType() == null) {
			return;
		}

		mViewerData.setId(mData.getId());
		mViewerData.setMsgBox(mData.getBoxType());
		mViewerData.setExtMsgBox(mData.getExtraBoxType());
		mViewerData.setMsgType(mData.getMsgType());
		mViewerData.setViewMode(ViewerData.VIEW_MODE_FULL);
		if (mData.getMsgType().equalsIgnoreCase("sms")) {
			mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SMS);
		} else if (MessageUtils.isPullMessage(mData.getSubMsgType())) {
			mViewerData.setViewerType(ViewerData.VIEWER_TYPE_PULL);
		} else {
			mViewerData.setViewerType(ViewerData.VIEWER_TYPE_MMS);
		}
		mViewerData.setAddress(mData.getAddress());
		mViewerData.setRecipientIds(mData.getRecipientIds());
		mViewerData.setDate(mData.getDate());
		mViewerData.setLocation(mMessageList.mLocation);

		// Incrementing mEnd, mCursorSize and mPosition together keeps the same entry current: with
		// mStart 0 and mPosition 3, the old entry moves to list index 4 and mPosition becomes 4.
		synchronized(mMessageList.mListCache) {
			mMessageList.mListCache.add(0, mViewerData);
			mMessageList.mEnd ++;
			mMessageList.mCursorSize ++;
			mMessageList.mPosition ++;
		}
	}

	/**
	 * Prepares a list covering the whole cursor, only when not already prepared. A null or closed
	 * cursor removes this location's list and returns false; otherwise the list is cleared and the
	 * window set to 0..count minus 1, e.g. 30 rows give the window 0..29.
	 */
	public static boolean prepare(Cursor cursor, int position, int location) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if (mMessageList.isPrepared == false) {
			if (cursor == null || cursor.isClosed()) {
				mMessageListCache.remove(location);
			} else {
				mMessageList.mListCache.clear();
				mMessageList.mCursor = cursor;
				mMessageList.mPosition = position;
				mMessageList.mLocation = location;
				mMessageList.mSize = 0;
				mMessageList.mUpdateSize = 0;
				mMessageList.mStart = 0;
				mMessageList.mCursorSize = mMessageList.mCursor.getCount();
				mMessageList.mEnd = mMessageList.mCursorSize - 1;
				mMessageList.isPrepared = true;
				mMessageList.isPrevUpdateBlocked = false;
				mMessageList.isNextUpdateBlocked = false;
				result = true;
			}
		}

		return result;
	}

	/**
	 * Prepares the merged new-message and call list. The secret flags are refreshed on every call.
	 * If the list is already prepared, only the two extra cursors are swapped, closing the
	 * previous ones, and false is returned; otherwise the window is set from cursorSize and true
	 * is returned.
	 */
	public static boolean prepare(int position, int location, int cursorSize, Cursor messageCursor, Cursor callCursor, int newMessageCountFromDB, Context context) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		mMessageList.newMessageCount = newMessageCountFromDB;
		isCallSecretApp = SecretManager.loadSecretApp(context, "com.android.dialer");
		isMessageSecretApp = SecretManager.loadSecretApp(context, "com.almero.app.mms");
		isSecretNotificationOn = SecretManager.isSecretAppsBlockNoti(context);
		isSecretMode = SecretManager.isSecretMode();
		if (mMessageList.isPrepared == true) {
			if (mMessageList.newMessageCursor != null) { mMessageList.newMessageCursor.close(); }
			mMessageList.newMessageCursor = messageCursor;

			if (mMessageList.newCallCursor != null) { mMessageList.newCallCursor.close(); }
			mMessageList.newCallCursor = callCursor;

		} else {
			mMessageList.mListCache.clear();
			mMessageList.mPosition = position;
			mMessageList.mLocation = location;
			mMessageList.mSize = 0;
			mMessageList.mUpdateSize = 0;
			mMessageList.mStart = 0;
			mMessageList.mCursorSize = cursorSize;
			mMessageList.mEnd = mMessageList.mCursorSize - 1;
			mMessageList.isPrepared = true;
			mMessageList.isPrevUpdateBlocked = false;
			mMessageList.isNextUpdateBlocked = false;
			
			mMessageList.newCallCursor = callCursor;
			mMessageList.newMessageCursor = messageCursor;
			result = true;
		}

		return result;
	}

	/**
	 * Prepares a window of at most size rows centred on position. When the cursor has no more than
	 * size rows, the whole cursor is used and mUpdateSize stays 0, so prev and next updates add
	 * nothing.
	 */
	public static boolean prepare(Cursor cursor, int position, int location, int size, int updateSize) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);
		int mHalfPosition;

		if (mMessageList.isPrepared == false) {
			if (cursor == null || cursor.isClosed()) {
				mMessageListCache.remove(location);
			} else {
				mMessageList.mCursor = cursor;
				mMessageList.mLocation = location;
				mMessageList.mPosition = position;

				if (mMessageList.mCursor.getCount() <= size) {
					mMessageList.mSize = 0;
					mMessageList.mUpdateSize = 0;
					mMessageList.mStart = 0;
					mMessageList.mCursorSize = mMessageList.mCursor.getCount();
					mMessageList.mEnd = mMessageList.mCursorSize - 1;
				} else {
					mMessageList.mSize = size;
					mMessageList.mUpdateSize = updateSize;
					mMessageList.mCursorSize = mMessageList.mCursor.getCount();
					// Worked example with 100 rows and size 20: position 50 gives half 10, mStart
					// 40 and mEnd 59; position 5 gives mStart 0 and mEnd 19; position 95 gives
					// mStart 85, and since 104 exceeds 99, mEnd is clamped to 99, leaving a window
					// of 15 rows.
					mHalfPosition = mMessageList.mSize / 2;

					if (mMessageList.mPosition - mHalfPosition > 0) {
						mMessageList.mStart = mMessageList.mPosition - mHalfPosition;
					} else {
						mMessageList.mStart = 0;
					}

					if (mMessageList.mStart + mMessageList.mSize - 1 < mMessageList.mCursorSize - 1) {
						mMessageList.mEnd = mMessageList.mStart + mMessageList.mSize - 1;
					} else {
						mMessageList.mEnd = mMessageList.mCursorSize - 1;
					}
				}

				mMessageList.isPrepared = true;
				mMessageList.isPrevUpdateBlocked = false;
				mMessageList.isNextUpdateBlocked = false;
				result = true;
			}
		}

		return result;
	}

	/**
	 * Because MessageListCache.get creates an absent entry, this and the other listener setters
	 * always return true and may create the list object that a later prepare fills.
	 */
	public static boolean addCompleteListener(int location, CompleteListener l) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if (mMessageList != null) {
			mMessageList.mCompleteListener = l;
			result = true;
		}

		return result;
	}

	public static boolean removeCompleteListener(int location) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if (mMessageList != null) {
			mMessageList.mCompleteListener = null;
			result = true;
		}

		return result;
	}

	public static boolean addPrevUpdateListener(int location, PrevUpdateListener l) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if (mMessageList != null) {
			mMessageList.mPrevUpdateListener = l;
			result = true;
		}

		return result;
	}

	public static boolean removePrevUpdateListener(int location) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if (mMessageList != null) {
			mMessageList.mPrevUpdateListener = null;
			result = true;
		}

		return result;
	}

	public static boolean addNextUpdateListener(int location, NextUpdateListener l) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if (mMessageList != null) {
			mMessageList.mNextUpdateListener = l;
			result = true;
		}

		return result;
	}

	public static boolean removeNextUpdateListener(int location) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if (mMessageList != null) {
			mMessageList.mNextUpdateListener = null;
			result = true;
		}

		return result;
	}

	/**
	 * Never returns null after init: an absent location gets a new empty, unprepared entry.
	 */
	public static MessageList get(int location) {
		return mMessageListCache.get(location);
	}

	/**
	 * Posts an immediate build request when the list is prepared and returns false otherwise; the
	 * build itself happens later on the handler thread and is reported through the
	 * CompleteListener.
	 */
	public static boolean make(int location) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		synchronized(mMessageList) {
			if (mMessageList.isPrepared == true) {
				Message msg = new Message();
				msg.what = EVENT_ASYNC_MAKE_MESSAGE_LIST;
				msg.obj = mMessageList;
				mAsyncTrick.sendMessage(msg);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Posts the merged new-message and call build, gated by isPrepared in the same way as make.
	 */
	public static boolean makeNewCallMessageList(int location) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		synchronized(mMessageList) {
			if (mMessageList.isPrepared == true) {
				Message msg = new Message();
				msg.what = EVENT_ASYNC_MAKE_NEW_CALL_MESSAGE_LIST;
				msg.obj = mMessageList;
				new Bundle();
				mAsyncTrick.sendMessage(msg);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Schedules a backward extension one second later, only once the list has been built; the
	 * outcome reaches the PrevUpdateListener.
	 */
	public static boolean prevUpdate(int location) {
		boolean result = true;
		MessageList mMessageList = mMessageListCache.get(location);

		synchronized(mMessageList) {
			if (mMessageList.isMaked) {
				Message msg = new Message();
				msg.what = EVENT_ASYNC_PREV_UPDATE_MESSAGE_LIST;
				msg.obj = mMessageList;
				mAsyncTrick.sendMessageDelayed(msg, 1000);
			} else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Forward counterpart of prevUpdate, also delayed one second and gated by isMaked.
	 */
	public static boolean nextUpdate(int location) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		synchronized(mMessageList) {
			if (mMessageList.isMaked) {
				Message msg = new Message();
				msg.what = EVENT_ASYNC_NEXT_UPDATE_MESSAGE_LIST;
				msg.obj = mMessageList;
				mAsyncTrick.sendMessageDelayed(msg, 1000);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Stored on the list and copied into every search entry built afterwards, so for
	 * LOC_SEARCH_LIST it has to be set before make.
	 */
	public static void setSearchString(int location, String searchString) {
		MessageList mMessageList = mMessageListCache.get(location);
		mMessageList.mSearchString = searchString;
	}

	/**
	 * Builds mListCache from the new-message and call cursors: message rows up to newMessageCount
	 * and all call rows become SmartCoverViewerData entries, filtered by the secret flags, merged
	 * and ordered newest first. Both cursors are closed after a merge, and the CompleteListener is
	 * called in every case.
	 */
	private static void procMakeNewCallMessageList(MessageList mMessageList) {
		Log.d(TAG, "proc mMessageList.newMessageCount : " + mMessageList.newMessageCount);
		if(mMessageList.newCallCursor != null && mMessageList.newMessageCursor != null
				&& (mMessageList.newCallCursor.isClosed() == false) && (mMessageList.newMessageCursor.isClosed() == false)) {
			if((mMessageList.newMessageCursor.getCount() <= 0) && (mMessageList.newCallCursor.getCount() <= 0)) {
				Log.e(TAG, "procMakeNewCallMessageList Cursor count 0");
			}
			else {
				if(mMessageList.mListCache == null) {
					synchronized(mMessageList.mListCache) {
						mMessageList.mListCache = new ArrayList<ViewerData>();
					}
				} else {
					synchronized(mMessageList.mListCache) {
						mMessageList.mListCache.clear();
					}
				}
				// Message and call List Data Adder
				ArrayList<SmartCoverViewerData> tempList = new ArrayList<SmartCoverViewerData>();
				while(mMessageList.newMessageCursor.moveToNext()) {
					// Stops once newMessageCount rows have been read; a count of 3 reads positions
					// 0, 1 and 2 only.
					if(mMessageList.newMessageCursor.getPosition() >= mMessageList.newMessageCount) { break; }
					SmartCoverViewerData mViewerData = new SmartCoverViewerData();
					MmsSmsDataHeader mData = new MmsSmsDataHeader(mMessageList.newMessageCursor);

					if (mData.getId() == null || mData.getMsgType() == null || mData.getSubMsgType() == null) {
						continue;
					}

					mViewerData.setId(mData.getId());
					mViewerData.setMsgBox(mData.getBoxType());
					mViewerData.setExtMsgBox(mData.getExtraBoxType());
					mViewerData.setMsgType(mData.getMsgType());

					if (mData.getMsgType().equalsIgnoreCase("sms")) {
						mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SMS);
					} else if (MessageUtils.isPullMessage(mData.getSubMsgType())) {
						mViewerData.setViewerType(ViewerData.VIEWER_TYPE_PULL);
					} else { 
						mViewerData.setViewerType(ViewerData.VIEWER_TYPE_MMS);
					}
					mViewerData.setSnippet(mData.getSnippet());
					mViewerData.setAddress(mData.getAddress());
					mViewerData.setRecipientIds(mData.getRecipientIds());
					mViewerData.setDate(mData.getDate());
					mViewerData.setViewMode(ViewerData.VIEW_MODE_FULL);
					mViewerData.setLocation(mMessageList.mLocation);
					mViewerData.setThreadId(mData.getThreadId());

					// A message entry is dropped only when notification blocking is on, the
					// messaging app is marked secret and secret mode is on; in every other
					// combination it is kept.
					if (isSecretNotificationOn) {
						if (isMessageSecretApp) {
							if (!isSecretMode)
								tempList.add(mViewerData);
						} else {
							tempList.add(mViewerData);
						}
					} else {
						tempList.add(mViewerData);
					}

					// These setters run after the entry was added to tempList, which holds the
					// same object, so the snippet and sub type still appear in the merged list; a
					// snippet column replaces the header's snippet.
					int mColumnIndex;
					mColumnIndex = mMessageList.newMessageCursor.getColumnIndex("snippet");
					if(mColumnIndex < 0) {
						Log.d(TAG, "snippet null");
					} else {
						mViewerData.setSnippet(mMessageList.newMessageCursor.getString(mColumnIndex));
					}

					// Get Sub Message Type
					mColumnIndex = mMessageList.newMessageCursor.getColumnIndex("x_sub_msg_type");
					if(mColumnIndex < 0) {
						Log.d(TAG, "subMsgType null");
					} else {
						// Integer.parseInt throws NumberFormatException when this column holds
						// null or a non-numeric value.
						mViewerData.setSubMsgType(Integer.parseInt(mMessageList.newMessageCursor.getString(mColumnIndex)));
					}
				}

				// Call rows are read from the cursor's current position to its end; _id and date
				// are parsed from strings, and the type_ex value chooses between the two new-call
				// viewer types.
				while(mMessageList.newCallCursor.moveToNext()) {
					SmartCoverViewerData mViewerData = new SmartCoverViewerData();
					String id = mMessageList.newCallCursor.getString(mMessageList.newCallCursor.getColumnIndex("_id"));
					mViewerData.setId(Long.parseLong(id));
					mViewerData.setAddress(mMessageList.newCallCursor.getString(mMessageList.newCallCursor.getColumnIndex("number")));
					String date = mMessageList.newCallCursor.getString(mMessageList.newCallCursor.getColumnIndex("date"));
					mViewerData.setDate(Long.parseLong(date));

					String type_extra = mMessageList.newCallCursor.getString(mMessageList.newCallCursor.getColumnIndex("type_ex"));
					if(type_extra.equalsIgnoreCase("3")) {
						mViewerData.setViewerType(ViewerData.VIEWER_TYPE_NEW_VIDEO_CALL);
					} else {
						mViewerData.setViewerType(ViewerData.VIEWER_TYPE_NEW_CALL);
					}
					mViewerData.setLocation(mMessageList.mLocation);
					if (isSecretNotificationOn) {
						// Calls follow the same blocking and secret-mode rule as messages, but
						// they check the dialer's secret flag.
						if (isCallSecretApp) {
							if (!isSecretMode)
								tempList.add(mViewerData);
						} else {
							tempList.add(mViewerData);
						}
					} else {
						tempList.add(mViewerData);
					}
				}
				// sort
				Comparator<ViewerData> mComparator = new Comparator<ViewerData>() {

					private final Collator collator = Collator.getInstance();

					@Override
					public int compare(ViewerData object1, ViewerData object2) {
						// Dates are compared as decimal strings through a Collator; for values
						// with the same digit count, such as 12345 and 12399, this matches numeric
						// order. Sorting ascending and then reversing puts the newest entry first.
						return collator.compare((object1.getDate()) + "", (object2.getDate()) + "");
					}
				};

				Collections.sort(tempList, mComparator);
				Collections.reverse(tempList);

				for (int i = 0; i < tempList.size(); i++) {
					mMessageList.mListCache.add(tempList.get(i));
				}
				// After this, another build without new cursors from prepare takes the
				// closed-cursor branch, only logs, and leaves mListCache as it is.
				if(!mMessageList.newCallCursor.isClosed()) { mMessageList.newCallCursor.close(); }
				if(!mMessageList.newMessageCursor.isClosed()) { mMessageList.newMessageCursor.close(); }
			}
		}
		else {
			Log.e(TAG, "procMakeNewCallMessageList Cursor null");
		}
		if (mMessageList.mCompleteListener != null) {
			mMessageList.mCompleteListener.onMessageListComplete();
		}
	}
	
	/**
	 * Rebuilds mListCache from mCursor rows mStart..mEnd on the handler thread. A null, closed or
	 * empty cursor removes the location's list instead. Each location has its own row parser, and
	 * rows lacking required fields are skipped. Afterwards isMaked is set and isPrepared cleared
	 * so the next prepare is accepted, and the CompleteListener runs even when the list was
	 * removed.
	 */
	private static void procMakeMessageList(MessageList mMessageList) {
		if (mMessageList.mCursor == null) {
			mMessageListCache.remove(mMessageList.mLocation);
		} else if (mMessageList.mCursor.isClosed() || mMessageList.mCursor.getCount() <= 0) {
			mMessageListCache.remove(mMessageList.mLocation);
		} else {

			if(mMessageList.mListCache == null) {
				synchronized(mMessageList.mListCache) {
					mMessageList.mListCache = new ArrayList<ViewerData>();
				}
			} else {
				synchronized(mMessageList.mListCache) {
					mMessageList.mListCache.clear();
				}
			}
			ViewerData mViewerData;
			// Each do-while reads at least the row at mStart and stops after mEnd or past the last
			// row; with the window 40..59, rows 40 through 59 are visited.
			mMessageList.mCursor.moveToPosition(mMessageList.mStart);

			switch (mMessageList.mLocation) {
				// Conversation rows become chatting entries keyed by the row id; only the id is
				// read.
				case LOC_CONVERSATION_LIST :

					do {
						mViewerData = new ViewerData();
						ThreadDataHeader mData = new ThreadDataHeader(mMessageList.mCursor);

						if (mData.getId() != null) {
							mViewerData.setId(mData.getId());
							mViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
							mViewerData.setLocation(mMessageList.mLocation);

							synchronized(mMessageList.mListCache) {
								mMessageList.mListCache.add(mViewerData);
							}

						}
						mMessageList.mCursor.moveToNext();
					} while ((mMessageList.mCursor.isAfterLast() != true) && (mMessageList.mCursor.getPosition() <= mMessageList.mEnd));
					break;

				case LOC_INBOX_LIST :
				case LOC_SENTBOX_LIST :
				case LOC_PERMBOX_LIST :
				case LOC_SPAMBOX_LIST :
				case LOC_CHATIING_LIST :
					do {
						mViewerData = new ViewerData();
						MmsSmsDataHeader mData = new MmsSmsDataHeader(mMessageList.mCursor);

						if (mData.getId() == null || mData.getMsgType() == null || mData.getSubMsgType() == null) {
							// The move before continue matters: continue in a do-while jumps to
							// the loop condition, so without it the same row would be read again
							// without end.
							mMessageList.mCursor.moveToNext();
							continue;
						}

						mViewerData.setId(mData.getId());
						mViewerData.setMsgBox(mData.getBoxType());
						mViewerData.setExtMsgBox(mData.getExtraBoxType());
						mViewerData.setMsgType(mData.getMsgType());

						if (mData.getMsgType().equalsIgnoreCase("sms")) {
							mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SMS);
						} else if (MessageUtils.isPullMessage(mData.getSubMsgType())) {
							mViewerData.setViewerType(ViewerData.VIEWER_TYPE_PULL);
						} else { 
							mViewerData.setViewerType(ViewerData.VIEWER_TYPE_MMS);
						}
						mViewerData.setAddress(mData.getAddress());
						mViewerData.setRecipientIds(mData.getRecipientIds());
						mViewerData.setDate(mData.getDate());
						mViewerData.setViewMode(ViewerData.VIEW_MODE_FULL);
						mViewerData.setLocation(mMessageList.mLocation);

						synchronized(mMessageList.mListCache) {
							mMessageList.mListCache.add(mViewerData);
						}

						mMessageList.mCursor.moveToNext();
					} while ((mMessageList.mCursor.isAfterLast() != true) && (mMessageList.mCursor.getPosition() <= mMessageList.mEnd));
					break;

				// USIM rows need index, transport type, status, address and body; the ICC index
				// becomes the id and the recipient ids are empty.
				case LOC_USIMBOX_LIST :
					do {
						mViewerData = new ViewerData();
						UsimDataHeader mData = new UsimDataHeader(mMessageList.mCursor);

						if (mData.getIndexOnIcc() == null || mData.getTransportType() == null || mData.getStatus() == null || mData.getAddress() == null || mData.getBody() == null) {
							mMessageList.mCursor.moveToNext();
							continue;
						}

						mViewerData.setId(mData.getIndexOnIcc());
						mViewerData.setMsgType(mData.getTransportType());
						mViewerData.setViewerType(ViewerData.VIEWER_TYPE_USIM);
						mViewerData.setAddress(mData.getAddress());
						mViewerData.setOriginAddress(mData.getOrigAddress());
						mViewerData.setRecipientIds("");
						mViewerData.setBody(mData.getBody());
						mViewerData.setDate(mData.getDate());
						mViewerData.setUsimStatus(mData.getStatus());
						mViewerData.setLocation(mMessageList.mLocation);
						mViewerData.setViewMode(ViewerData.VIEW_MODE_FULL);

						synchronized(mMessageList.mListCache) {
							mMessageList.mListCache.add(mViewerData);
						}

						mMessageList.mCursor.moveToNext();
					} while ((mMessageList.mCursor.isAfterLast() != true) && (mMessageList.mCursor.getPosition() <= mMessageList.mEnd));
					break;
				// Search rows: an extra box type of 100, or any value other than 102, yields a
				// chatting entry keyed by thread id, while 102 yields a single-message entry keyed
				// by message id. Either way the message id is kept as row id and the search string
				// is attached.
				case LOC_SEARCH_LIST :
					do {
						mViewerData = new ViewerData();
						MmsSmsDataHeader mData = new MmsSmsDataHeader(mMessageList.mCursor);

						if (mData.getExtraBoxType() == null || mData.getId() == null || mData.getMsgType() == null || mData.getThreadId() == null || mData.getSubMsgType() == null) {
							mMessageList.mCursor.moveToNext();
							continue;
						}

						switch (mData.getExtraBoxType()) {
							case 100:
								mViewerData.setId(mData.getThreadId());
								mViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
								break;

							case 102:
								mViewerData.setId(mData.getId());
								if (mData.getMsgType().equalsIgnoreCase("sms")) {
									mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SMS);
								} else if (MessageUtils.isPullMessage(mData.getSubMsgType())) {
									mViewerData.setViewerType(ViewerData.VIEWER_TYPE_PULL);
								} else { 
									mViewerData.setViewerType(ViewerData.VIEWER_TYPE_MMS);
								 }
								break;

							default:
								mViewerData.setId(mData.getThreadId());
								mViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
								break;
						}

						mViewerData.setRowId(mData.getId());
						mViewerData.setMsgType(mData.getMsgType());
						mViewerData.setSearchString(mMessageList.mSearchString);
						mViewerData.setLocation(mMessageList.mLocation);
						mViewerData.setViewMode(ViewerData.VIEW_MODE_FULL);

						synchronized(mMessageList.mListCache) {
							mMessageList.mListCache.add(mViewerData);
						}

						mMessageList.mCursor.moveToNext();
					} while ((mMessageList.mCursor.isAfterLast() != true) && (mMessageList.mCursor.getPosition() <= mMessageList.mEnd));
					break;
				// Like the conversation case, but with the spam-report viewer type and full view
				// mode.
				case LOC_SPAMREPORT_LIST :
					do {
						mViewerData = new ViewerData();
						ThreadDataHeader mData = new ThreadDataHeader(mMessageList.mCursor);
						if (mData.getId() != null) {
							mViewerData.setId(mData.getId());
							mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SPAMREPORT);
							mViewerData.setLocation(mMessageList.mLocation);
							mViewerData.setViewMode(ViewerData.VIEW_MODE_FULL);
							synchronized(mMessageList.mListCache) {
								mMessageList.mListCache.add(mViewerData);
							}

						}
						mMessageList.mCursor.moveToNext();
					} while ((mMessageList.mCursor.isAfterLast() != true) && (mMessageList.mCursor.getPosition() <= mMessageList.mEnd));
					break;

				// Reads rows through ChattingDataHeader, with the same type rules as the box
				// lists.
				case LOC_CHATIING_VIEWER :
					do {
						mViewerData = new ViewerData();
						ChattingDataHeader mData = new ChattingDataHeader(mMessageList.mCursor);

						if (mData.getId() == null || mData.getMsgType() == null || mData.getSubMsgType() == null) {
							mMessageList.mCursor.moveToNext();
							continue;
						}

						mViewerData.setId(mData.getId());
						mViewerData.setMsgBox(mData.getBoxType());
						mViewerData.setExtMsgBox(mData.getExtraBoxType());
						mViewerData.setMsgType(mData.getMsgType());

						if (mData.getMsgType().equalsIgnoreCase("sms")) {
							mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SMS);
						} else if (MessageUtils.isPullMessage(mData.getSubMsgType())) {
							mViewerData.setViewerType(ViewerData.VIEWER_TYPE_PULL);
						} else {
							mViewerData.setViewerType(ViewerData.VIEWER_TYPE_MMS);
						}
						mViewerData.setAddress(mData.getAddress());
						mViewerData.setRecipientIds(mData.getRecipientIds());
						mViewerData.setDate(mData.getDate());
						mViewerData.setLocation(mMessageList.mLocation);
						mViewerData.setViewMode(ViewerData.VIEW_MODE_FULL);

						synchronized(mMessageList.mListCache) {
							mMessageList.mListCache.add(mViewerData);
						}

						mMessageList.mCursor.moveToNext();
					} while ((mMessageList.mCursor.isAfterLast() != true) && (mMessageList.mCursor.getPosition() <= mMessageList.mEnd));
					break;
				// An unsupported location removes the list, yet the flags below are still set on
				// the detached object.
				default:
					mMessageListCache.remove(mMessageList.mLocation);
					break;
			}
		mMessageList.isMaked = true;
		mMessageList.isPrepared = false;

		}
		if (mMessageList.mCompleteListener != null) {
			mMessageList.mCompleteListener.onMessageListComplete();
		}
	}

	/**
	 * Extends the window backwards by up to mUpdateSize rows, inserting each at the front so the
	 * list stays in cursor order. A null, closed or empty cursor blocks further backward updates.
	 * The PrevUpdateListener is notified except when the two early returns are taken.
	 */
	private static void procPrevUpdate(MessageList mMessageList) {
		if (mMessageList.mCursor == null) {
			mMessageList.isPrevUpdateBlocked = true;
		} else if (mMessageList.mCursor.isClosed() == true || mMessageList.mCursor.getCount() <= 0) {
			mMessageList.isPrevUpdateBlocked = true;
		} else {
			if (mMessageList.mListCache == null) {
				return;
			} else if (mMessageList.mUpdateSize < 0) {
				return;
			} else {
				ViewerData mViewerData;
				// Starts at mStart and steps back before reading, so the first row read is mStart
				// minus 1. With mStart 40 and mUpdateSize 10, rows 39 down to 30 are added and
				// mStart ends at 30; with mUpdateSize 0 the count check stops at once and nothing
				// is added.
				mMessageList.mCursor.moveToPosition(mMessageList.mStart);
				int mUpdateCount = 0;

				switch (mMessageList.mLocation) {
					case LOC_CONVERSATION_LIST :
						do {
							mMessageList.mCursor.moveToPrevious();

							if (mMessageList.mCursor.isBeforeFirst() == true) {
								break;
							} else if (mUpdateCount == mMessageList.mUpdateSize) {
								break;
							}

							mViewerData = new ViewerData();
							ThreadDataHeader mData = new ThreadDataHeader(mMessageList.mCursor);

							if (mData.getId() != null) {
								mViewerData.setId(mData.getId());
								mViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
								mViewerData.setLocation(mMessageList.mLocation);

								// The duplicate check uses ViewerData's equals; the count and
								// mStart advance whether or not the entry was inserted.
								if (mMessageList.mListCache.contains(mViewerData) != true) {
									synchronized(mMessageList.mListCache) {
										mMessageList.mListCache.add(0, mViewerData);
									}

								}

								mUpdateCount ++;
								mMessageList.mStart --;
							}
						} while (true);

						break;

					case LOC_INBOX_LIST :
					case LOC_SENTBOX_LIST :
					case LOC_PERMBOX_LIST :
					case LOC_SPAMBOX_LIST :
					case LOC_CHATIING_LIST :
						do {
							mMessageList.mCursor.moveToPrevious();

							if (mMessageList.mCursor.isBeforeFirst() == true) {
								break;
							} else if (mUpdateCount == mMessageList.mUpdateSize) {
								break;
							}

							mViewerData = new ViewerData();
							MmsSmsDataHeader mData = new MmsSmsDataHeader(mMessageList.mCursor);

							// Skipped rows neither count toward mUpdateSize nor move mStart,
							// though the cursor has already stepped past them.
							if (mData.getId() == null || mData.getMsgType() == null || mData.getSubMsgType() == null) {
								continue;
							}

							mViewerData.setId(mData.getId());
							mViewerData.setMsgBox(mData.getBoxType());
							mViewerData.setExtMsgBox(mData.getExtraBoxType());
							mViewerData.setMsgType(mData.getMsgType());

							if (mData.getMsgType().equalsIgnoreCase("sms")) {
								mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SMS);
							} else if (MessageUtils.isPullMessage(mData.getSubMsgType())) {
								mViewerData.setViewerType(ViewerData.VIEWER_TYPE_PULL);
							} else { 
								mViewerData.setViewerType(ViewerData.VIEWER_TYPE_MMS);
							}
							mViewerData.setLocation(mMessageList.mLocation);
							mViewerData.setViewMode(ViewerData.VIEW_MODE_FULL);

							if (mMessageList.mListCache.contains(mViewerData) != true) {
								synchronized(mMessageList.mListCache) {
									mMessageList.mListCache.add(0, mViewerData);
								}

							}

							mUpdateCount ++;
							mMessageList.mStart --;
						} while (true);

						break;

					case LOC_USIMBOX_LIST :
						do {
							mMessageList.mCursor.moveToPrevious();

							if (mMessageList.mCursor.isBeforeFirst() == true) {
								break;
							} else if (mUpdateCount == mMessageList.mUpdateSize) {
								break;
							}

							mViewerData = new ViewerData();
							UsimDataHeader mData = new UsimDataHeader(mMessageList.mCursor);

							if (mData.getIndexOnIcc() == null || mData.getTransportType() == null || mData.getStatus() == null || mData.getAddress() == null || mData.getBody() == null) {
								continue;
							}

							mViewerData.setId(mData.getIndexOnIcc());
							mViewerData.setMsgType(mData.getTransportType());
							mViewerData.setViewerType(ViewerData.VIEWER_TYPE_USIM);
							mViewerData.setAddress(mData.getAddress());
							mViewerData.setBody(mData.getBody());
							mViewerData.setDate(mData.getDate());
							mViewerData.setUsimStatus(mData.getStatus());
							mViewerData.setLocation(mMessageList.mLocation);

							if (mMessageList.mListCache.contains(mViewerData) != true) {
								synchronized(mMessageList.mListCache) {
									mMessageList.mListCache.add(0, mViewerData);
								}

							}

							mUpdateCount ++;
							mMessageList.mStart --;
						} while (true);

						break;

					case LOC_SEARCH_LIST :
						do {
							mMessageList.mCursor.moveToPrevious();

							if (mMessageList.mCursor.isBeforeFirst() == true) {
								break;
							} else if (mUpdateCount == mMessageList.mUpdateSize) {
								break;
							}

							mViewerData = new ViewerData();
							MmsSmsDataHeader mData = new MmsSmsDataHeader(mMessageList.mCursor);

							if (mData.getExtraBoxType() == null || mData.getId() == null || mData.getMsgType() == null || mData.getThreadId() == null || mData.getSubMsgType() == null) {
								continue;
							}

							switch (mData.getExtraBoxType()) {
								case 100:
									mViewerData.setId(mData.getThreadId());
									mViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
									break;

								case 102:
									mViewerData.setId(mData.getId());
									if (mData.getMsgType().equalsIgnoreCase("sms")) {
										mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SMS);
									} else if (MessageUtils.isPullMessage(mData.getSubMsgType())) {
										mViewerData.setViewerType(ViewerData.VIEWER_TYPE_PULL);
									} else { 
										mViewerData.setViewerType(ViewerData.VIEWER_TYPE_MMS);
									 }
									break;

								default:
									mViewerData.setId(mData.getThreadId());
									mViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
									break;
							}

							mViewerData.setRowId(mData.getId());
							mViewerData.setMsgType(mData.getMsgType());
							mViewerData.setSearchString(mMessageList.mSearchString);
							mViewerData.setLocation(mMessageList.mLocation);

							if (mMessageList.mListCache.contains(mViewerData) != true) {
								synchronized(mMessageList.mListCache) {
									mMessageList.mListCache.add(0, mViewerData);
								}

							}

							mUpdateCount ++;
							mMessageList.mStart --;
						} while (true);

						break;
					case LOC_SPAMREPORT_LIST :
						do {
							mMessageList.mCursor.moveToPrevious();
							if (mMessageList.mCursor.isBeforeFirst() == true) {
								break;
							} else if (mUpdateCount == mMessageList.mUpdateSize) {
								break;
							}

							mViewerData = new ViewerData();
							ThreadDataHeader mData = new ThreadDataHeader(mMessageList.mCursor);

							if (mData.getId() != null) {
								mViewerData.setId(mData.getId());
								mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SPAMREPORT);
								mViewerData.setLocation(mMessageList.mLocation);

								if (mMessageList.mListCache.contains(mViewerData) != true) {
									synchronized(mMessageList.mListCache) {
										mMessageList.mListCache.add(0, mViewerData);
									}
								}

								mUpdateCount ++;
								mMessageList.mStart --;
							}
						} while (true);
						break;

					// Unsupported locations block backward updates, so movePrevPosition answers
					// FAIL_UPDATE_LIST from then on.
					default:
						mMessageList.isPrevUpdateBlocked = true;
						break;
				}
			}
		}

		if (mMessageList.mPrevUpdateListener != null) {
			mMessageList.mPrevUpdateListener.onPrevUpdate();
		}
	}

	/**
	 * Forward mirror of procPrevUpdate: starts at mEnd, steps ahead before reading, appends
	 * entries and advances mEnd. With mEnd 59, mUpdateSize 10 and 100 rows, rows 60 to 69 are
	 * added; near the end the bound on mCursorSize stops the loop after row 99.
	 */
	private static void procNextUpdate(MessageList mMessageList) {
		if (mMessageList.mCursor == null) {
			mMessageList.isNextUpdateBlocked = true;
		} else if (mMessageList.mCursor.isClosed() || mMessageList.mCursor.getCount() <= 0) {
			mMessageList.isNextUpdateBlocked = true;
		} else {
			if (mMessageList.mListCache == null) {
				return;
			} else if (mMessageList.mUpdateSize < 0) {
				return;
			} else {
				ViewerData mViewerData;
				mMessageList.mCursor.moveToPosition(mMessageList.mEnd);
				int mUpdateCount = 0;

				switch (mMessageList.mLocation) {
					case LOC_CONVERSATION_LIST :
						do {
							mMessageList.mCursor.moveToNext();

							// mCursorSize can differ from the cursor's count after addMessage or
							// removeMessage, so this bound keeps reading within the recorded size.
							if (mMessageList.mCursor.getPosition() > (mMessageList.mCursorSize - 1)) {
								break;
							} else if (mMessageList.mCursor.isAfterLast() == true) {
								break;
							} else if (mUpdateCount == mMessageList.mUpdateSize) {
								break;
							}

							mViewerData = new ViewerData();
							ThreadDataHeader mData = new ThreadDataHeader(mMessageList.mCursor);

							if (mData.getId() != null) {
								mViewerData.setId(mData.getId());
								mViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
								mViewerData.setLocation(mMessageList.mLocation);

								if (mMessageList.mListCache.contains(mViewerData) != true) {
									synchronized(mMessageList.mListCache) {
										mMessageList.mListCache.add(mViewerData);
									}

								}

								mUpdateCount ++;
								mMessageList.mEnd ++;
							}
						} while (true);

						break;

					case LOC_INBOX_LIST :
					case LOC_SENTBOX_LIST :
					case LOC_PERMBOX_LIST :
					case LOC_SPAMBOX_LIST :
					case LOC_CHATIING_LIST :
						do {
							mMessageList.mCursor.moveToNext();

							if (mMessageList.mCursor.getPosition() > (mMessageList.mCursorSize - 1)) {
								break;
							} else if (mMessageList.mCursor.isAfterLast() == true) {
								break;
							} else if (mUpdateCount == mMessageList.mUpdateSize) {
								break;
							}

							mViewerData = new ViewerData();
							MmsSmsDataHeader mData = new MmsSmsDataHeader(mMessageList.mCursor);

							if (mData.getId() == null || mData.getMsgType() == null || mData.getSubMsgType() == null) {
								continue;
							}

							mViewerData.setId(mData.getId());
							mViewerData.setMsgBox(mData.getBoxType());
							mViewerData.setExtMsgBox(mData.getExtraBoxType());
							mViewerData.setMsgType(mData.getMsgType());

							if (mData.getMsgType().equalsIgnoreCase("sms")) {
								mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SMS);
							} else if (MessageUtils.isPullMessage(mData.getSubMsgType())) {
								mViewerData.setViewerType(ViewerData.VIEWER_TYPE_PULL);
							} else { 
								mViewerData.setViewerType(ViewerData.VIEWER_TYPE_MMS);
							}
							mViewerData.setLocation(mMessageList.mLocation);
							mViewerData.setViewMode(ViewerData.VIEW_MODE_FULL);

							if (mMessageList.mListCache.contains(mViewerData) != true) {
								synchronized(mMessageList.mListCache) {
									mMessageList.mListCache.add(mViewerData);
								}

							}

							mUpdateCount ++;
							mMessageList.mEnd ++;
						} while (true);

						break;

					case LOC_USIMBOX_LIST :
						do {
							mMessageList.mCursor.moveToNext();

							if (mMessageList.mCursor.getPosition() > (mMessageList.mCursorSize - 1)) {
								break;
							} else if (mMessageList.mCursor.isAfterLast() == true) {
								break;
							} else if (mUpdateCount == mMessageList.mUpdateSize) {
								break;
							}

							mViewerData = new ViewerData();
							UsimDataHeader mData = new UsimDataHeader(mMessageList.mCursor);

							if (mData.getIndexOnIcc() == null || mData.getTransportType() == null || mData.getStatus() == null || mData.getAddress() == null || mData.getBody() == null) {
								continue;
							}

							mViewerData.setId(mData.getIndexOnIcc());
							mViewerData.setMsgType(mData.getTransportType());
							mViewerData.setViewerType(ViewerData.VIEWER_TYPE_USIM);
							mViewerData.setAddress(mData.getAddress());
							mViewerData.setBody(mData.getBody());
							mViewerData.setDate(mData.getDate());
							mViewerData.setUsimStatus(mData.getStatus());
							mViewerData.setLocation(mMessageList.mLocation);

							if (mMessageList.mListCache.contains(mViewerData) != true) {
								synchronized(mMessageList.mListCache) {
									mMessageList.mListCache.add(mViewerData);
								}

							}

							mUpdateCount ++;
							mMessageList.mEnd ++;
						} while (true);

						break;

					case LOC_SEARCH_LIST :
						do {
							mMessageList.mCursor.moveToNext();

							if (mMessageList.mCursor.getPosition() > (mMessageList.mCursorSize - 1)) {
								break;
							} else if (mMessageList.mCursor.isAfterLast() == true) {
								break;
							} else if (mUpdateCount == mMessageList.mUpdateSize) {
								break;
							}

							mViewerData = new ViewerData();
							MmsSmsDataHeader mData = new MmsSmsDataHeader(mMessageList.mCursor);

							if (mData.getExtraBoxType() == null || mData.getId() == null || mData.getMsgType() == null || mData.getThreadId() == null || mData.getSubMsgType() == null) {
								continue;
							}

							switch (mData.getExtraBoxType()) {
								case 100:
									mViewerData.setId(mData.getThreadId());
									mViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
									break;

								case 102:
									mViewerData.setId(mData.getId());
									if (mData.getMsgType().equalsIgnoreCase("sms")) {
										mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SMS);
									} else if (MessageUtils.isPullMessage(mData.getSubMsgType())) {
										mViewerData.setViewerType(ViewerData.VIEWER_TYPE_PULL);
									} else { 
										mViewerData.setViewerType(ViewerData.VIEWER_TYPE_MMS);
									 }
									break;

								default:
									mViewerData.setId(mData.getThreadId());
									mViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
									break;
							}

							mViewerData.setRowId(mData.getId());
							mViewerData.setMsgType(mData.getMsgType());
							mViewerData.setSearchString(mMessageList.mSearchString);
							mViewerData.setLocation(mMessageList.mLocation);

							if (mMessageList.mListCache.contains(mViewerData) != true) {
								synchronized(mMessageList.mListCache) {
									mMessageList.mListCache.add(mViewerData);
								}

							}

							mUpdateCount ++;
							mMessageList.mEnd ++;
						} while (true);

						break;
					case LOC_SPAMREPORT_LIST :
						do {
							mMessageList.mCursor.moveToNext();
							if (mMessageList.mCursor.getPosition() > (mMessageList.mCursorSize - 1)) {
								break;
							} else if (mMessageList.mCursor.isAfterLast() == true) {
								break;
							} else if (mUpdateCount == mMessageList.mUpdateSize) {
								break;
							}

							mViewerData = new ViewerData();
							ThreadDataHeader mData = new ThreadDataHeader(mMessageList.mCursor);

							if (mData.getId() != null) {
								mViewerData.setId(mData.getId());
								mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SPAMREPORT);
								mViewerData.setLocation(mMessageList.mLocation);

								if (mMessageList.mListCache.contains(mViewerData) != true) {
									synchronized(mMessageList.mListCache) {
										mMessageList.mListCache.add(mViewerData);
									}
								}

								mUpdateCount ++;
								mMessageList.mEnd ++;
							}
						} while (true);
						break;

					// Forward updates are blocked for locations without a parser.
					default:
						mMessageList.isNextUpdateBlocked = true;
						break;
				}
			}
		}

		if (mMessageList.mNextUpdateListener != null) {
			mMessageList.mNextUpdateListener.onNextUpdate();
		}
	}

	/**
	 * Moves inside the window when possible; at the window edge it reports whether the caller
	 * should request nextUpdate. With mEnd 59 and 100 rows, position 59 yields UPDATE_LIST and
	 * position 99 yields NO_MESSAGE. mPosition changes only on MOVE_OK.
	 */
	public int moveNextPosition() {
		int result = 0;

		if (mPosition < mEnd) {
			mPosition ++;
			result = RESULT_MOVE_OK;
		} else if (mCursor == null) {
			result = RESULT_MOVE_FAIL;
		} else if (mCursor.isClosed() == true) {
			result = RESULT_MOVE_FAIL;
		} else if (mCursorSize - 1 > mPosition) {
			if (isNextUpdateBlocked) {
				result = RESULT_FAIL_UPDATE_LIST;
			} else {
				result = RESULT_UPDATE_LIST;
			}
		} else {
			result = RESULT_NO_MESSAGE;
		}

		return result;
	}

	/**
	 * Backward counterpart: at mStart with mPosition above 0 it asks for prevUpdate, and at
	 * position 0 there is nothing earlier.
	 */
	public int movePrevPosition() {
		int result = 0;

		if (mPosition > mStart) {
			mPosition --;
			result = RESULT_MOVE_OK;
		} else if (mCursor == null) {
			result = RESULT_MOVE_FAIL;
		} else if (mCursor.isClosed() == true) {
			result =  RESULT_MOVE_FAIL;
		} else if (mPosition > 0) {
			if (isPrevUpdateBlocked) {
				result =  RESULT_FAIL_UPDATE_LIST;
			} else {
				result =  RESULT_UPDATE_LIST;
			}
		} else {
			result =  RESULT_NO_MESSAGE;
		}

		return result;
	}

	public int getPosition() {
		return mPosition;
	}

	/**
	 * Unboxes isMaked, which the cache sets on every entry it creates.
	 */
	public boolean isExistList() {
		return isMaked;
	}
	
	public boolean isPrepared() {
		return isPrepared;
	}

	public int getLocation() {
		return mLocation;
	}

	public int getStart() {
		return mStart;
	}

	/**
	 * Maps the absolute mPosition to a list index, e.g. mPosition 45 with mStart 40 reads index 5;
	 * an index outside the list gives null instead of an exception.
	 */
	public ViewerData getViewerData() {
		ViewerData result = null;

		try {
			result = mListCache.get(mPosition - mStart);
		} catch (IndexOutOfBoundsException ex) {
			if (DEBUG) {Log.e(TAG, ex.getMessage());}
		}

		return result;
	}

	/**
	 * Same mapping for any position, returning null for positions outside mStart..mEnd.
	 */
	public ViewerData getViewerData(int position) {
		ViewerData result = null;

		try {
			if ((position < mStart) || (position > mEnd)) {
			} else {
				result = mListCache.get(position - mStart);
			}
		} catch (IndexOutOfBoundsException ex) {
			if (DEBUG) {Log.e(TAG, ex.getMessage());}
		}
		return result;
	}

	/**
	 * Fills the detailed viewer for the message at an absolute cursor position: the list row
	 * supplies type, id and box data, and a provider query by id supplies address, body and report
	 * fields. Returns false when mCursor is unusable or the query finds no row. mCursor is left at
	 * that position afterwards.
	 */
	public boolean getPostViewerDataFromOthers(Context context, DetailedMessageInterface detailedViewer, int position) {
		Cursor cursor;
		MmsSmsDataHeader dataHeader;
		boolean result = false;
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.moveToPosition(position);
			dataHeader = new MmsSmsDataHeader(mCursor);
			Uri uri;
			String[] projection;
			if (dataHeader.getMsgType().equalsIgnoreCase("sms")) {
				uri = ContentUris.withAppendedId(android.provider.Telephony.Sms.CONTENT_URI, dataHeader.getId());
				// Column order matters: indices 0 to 3 are read the same way for SMS and MMS and 4
				// onward by type, so both projections must keep these positions.
				projection = new String[]{Telephony.Sms.ADDRESS, "x_reserve_time", Telephony.Sms.BODY, "x_ori_address", Telephony.Sms.PROTOCOL, "x_send_read_confirm", "x_tid"};
			} else {
				uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, dataHeader.getId());
				projection = new String[]{"address", "x_reserve_time", "body", "x_ori_address", Telephony.Mms.SUBJECT, Telephony.Mms.SUBJECT_CHARSET, Telephony.Mms.READ_REPORT, Telephony.Mms.READ_STATUS, Telephony.Mms.DELIVERY_REPORT};
			}

			cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, projection, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() == 0) {
					cursor.close();
				} else {
					cursor.moveToFirst();
					detailedViewer.setAddress(cursor.getString(0));
					detailedViewer.setReserveTime(cursor.getLong(1));
					detailedViewer.setBody(cursor.getString(2));
					detailedViewer.setOriginAddress(cursor.getString(3));
					// MMS
					if (dataHeader.getMsgType().equalsIgnoreCase("mms")) {
						String subject = cursor.getString(4);
					
						if (!TextUtils.isEmpty(subject)) {
							// The stored subject is turned back into bytes and decoded with the
							// charset from column 5 through EncodedStringValue.
							final EncodedStringValue v = new EncodedStringValue(cursor.getInt(5), PduPersister.getBytes(subject));
							detailedViewer.setSubject(v.getString());
						}
						detailedViewer.setReadConfirm(cursor.getInt(6));
						detailedViewer.setSendReadConfirm(cursor.getInt(7));
						detailedViewer.setDeliveryConfirm(cursor.getInt(8));
					// SMS
					} else {
						detailedViewer.setProtocol(cursor.getInt(4));
						detailedViewer.setReadConfirm(cursor.getInt(5));
						detailedViewer.setReadConfirmId(cursor.getInt(6));
					}
					cursor.close();
					detailedViewer.setThreadId(dataHeader.getThreadId());
					detailedViewer.setBoxType(dataHeader.getBoxType());
					detailedViewer.setDate(dataHeader.getDate());
					detailedViewer.setExtraBoxType(dataHeader.getExtraBoxType());
					detailedViewer.setRead(dataHeader.getRead());
					detailedViewer.setRecipientIds(dataHeader.getRecipientIds());
					detailedViewer.setSubMsgType(dataHeader.getSubMsgType());
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Chatting-viewer variant that reads the list row through ChattingDataHeader and takes the
	 * recipient ids from the caller. The completion flag is cleared and the position saved before
	 * the cursor moves, so a changeCursor arriving in between moves its new cursor to the same
	 * row.
	 */
	public boolean getPostViewerDataFromChatting(Context context, DetailedMessageInterface detailedViewer, int position, String recipientIds) {
		if (DEBUG) {Log.w(TAG, "getPostViewerDataFromChatting start");}

		Cursor cursor;
		ChattingDataHeader dataHeader;

		boolean result = false;
		if (mCursor != null && !mCursor.isClosed()) {
			mIsChattingCursorQueryComplete = false;
			mChattingViewerPosition = position;
			mCursor.moveToPosition(position);
			dataHeader = new ChattingDataHeader(mCursor);

			mIsChattingCursorQueryComplete = true;

			if (DEBUG) {Log.w(TAG, "getPostViewerDataFromChatting end");}

			Uri uri;
			String[] projection;
			if (dataHeader.getMsgType().equalsIgnoreCase("sms")) {
				uri = ContentUris.withAppendedId(android.provider.Telephony.Sms.CONTENT_URI, dataHeader.getId());
				projection = new String[]{Telephony.Sms.ADDRESS, "x_reserve_time", Telephony.Sms.BODY, "x_ori_address", Telephony.Sms.PROTOCOL, "x_send_read_confirm", "x_tid"};
			} else {
				uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, dataHeader.getId());
				projection = new String[]{"address", "x_reserve_time", "body", "x_ori_address", Telephony.Mms.SUBJECT, Telephony.Mms.SUBJECT_CHARSET, Telephony.Mms.READ_REPORT, Telephony.Mms.READ_STATUS, Telephony.Mms.DELIVERY_REPORT};
			}

			cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, projection, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() == 0) {
					cursor.close();
				}
				else {
					cursor.moveToFirst();

					detailedViewer.setAddress(cursor.getString(0));
					detailedViewer.setReserveTime(cursor.getLong(1));
					detailedViewer.setBody(cursor.getString(2));
					detailedViewer.setOriginAddress(cursor.getString(3));
					// MMS
					if (dataHeader.getMsgType().equalsIgnoreCase("mms")) {
						String subject = cursor.getString(4);
					
						if (!TextUtils.isEmpty(subject)) {
							final EncodedStringValue v = new EncodedStringValue(cursor.getInt(5), PduPersister.getBytes(subject));
							detailedViewer.setSubject(v.getString());
						}
						detailedViewer.setReadConfirm(cursor.getInt(6));
						detailedViewer.setSendReadConfirm(cursor.getInt(7));
						detailedViewer.setDeliveryConfirm(cursor.getInt(8));
					// SMS
					} else {
						detailedViewer.setProtocol(cursor.getInt(4));
						detailedViewer.setReadConfirm(cursor.getInt(5));
						detailedViewer.setReadConfirmId(cursor.getInt(6));
					}
					cursor.close();
					detailedViewer.setThreadId(dataHeader.getThreadId());
					detailedViewer.setBoxType(dataHeader.getBoxType());
					detailedViewer.setDate(dataHeader.getDate());
					detailedViewer.setExtraBoxType(dataHeader.getExtraBoxType());
					detailedViewer.setRead(dataHeader.getRead());
					detailedViewer.setRecipientIds(recipientIds);
					detailedViewer.setSubMsgType(dataHeader.getSubMsgType());
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Chooses the source by entry type: non-USIM entries use the chatting or general path
	 * depending on location, and USIM entries are filled straight from mCursor, with box, sub type
	 * and read state mapped from the USIM status by UsimManager.
	 */
	public boolean getPostViewerData(Context context, DetailedMessageInterface detailedViewer, int position, ViewerData viewerData) {
		boolean result = true;

		if (viewerData.getViewerType() != ViewerData.VIEWER_TYPE_USIM) {

			if (mLocation == LOC_CHATIING_VIEWER) {
				result = getPostViewerDataFromChatting(context, detailedViewer, position, viewerData.getRecipientIds());
			} else {
				result = getPostViewerDataFromOthers(context, detailedViewer, position);
			}

		} else {
			if (mCursor == null) {
				result = false;
			} else if (mCursor.isClosed() == true) {
				result = false;
			} else {
				mCursor.moveToPosition(position);
				UsimDataHeader mData = new UsimDataHeader(mCursor);

				detailedViewer.setAddress(mData.getAddress());
				detailedViewer.setOriginAddress(mData.getOrigAddress());
				detailedViewer.setBody(mData.getBody());
				detailedViewer.setThreadId(0L);
				detailedViewer.setBoxType(UsimManager.getBoxTypeFromUsimStatus(mData.getStatus()));
				detailedViewer.setSubMsgType(UsimManager.getSubMsgTypeFromUsimStatus(mData.getStatus()));
				detailedViewer.setDate(mData.getDate());
				detailedViewer.setExtraBoxType(UsimManager.getBoxTypeFromUsimStatus(mData.getStatus()));
				detailedViewer.setRead(UsimManager.getReadValueFromUsimStatus(mData.getStatus()));
				detailedViewer.setRecipientIds("");
				detailedViewer.setReserveTime(0L);

				// An empty USIM body is replaced by a resource string, one for inbox messages and
				// another for every other box.
				if (TextUtils.isEmpty(mData.getBody()) == true) {
					if (detailedViewer.getBoxType() == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX) {
						detailedViewer.setBody(context.getString(R.string.str_list_default_msg));
					} else {
						detailedViewer.setBody(context.getString(R.string.str_list_no_content));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Counts loaded entries only; totalSize gives the recorded cursor row count.
	 */
	public int size() {
		return mListCache.size();
	}

	public int totalSize() {
		return mCursorSize;
	}

	public static boolean addDataSetChangedListener(int location, DataSetChangedListener l) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if (mMessageList != null) {
			mMessageList.mDataSetChangedListener = l;
			result = true;
		}

		return result;
	}

	public static boolean removeDataSetChangedListener(int location) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if (mMessageList != null) {
			mMessageList.mDataSetChangedListener = null;
			if (DEBUG) {Log.w(TAG, "removeDataSetChangedListener");}
			result = true;
		}

		return result;
	} 

	public static boolean addGetNewPositionListener(int location, GetNewPositionListener l) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if (mMessageList != null) {
			mMessageList.mGetNewPositionListener = l;
			result = true;
		}

		return result;
	}

	public static boolean removeGetNewPositionListener(int location) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if (mMessageList != null) {
			mMessageList.mGetNewPositionListener = null;
			result = true;
		}

		return result;
	}

	/**
	 * Schedules a data-change notice one second later for a built list. An entry whose stored
	 * location differs from the key, such as a freshly created one whose mLocation is still 0 when
	 * asked for key 5, is only logged, and false is returned.
	 */
	public static boolean DataSetChanged(int location, boolean isRequestQuery) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if((mMessageList != null) && (location != mMessageList.getLocation())) {
			Log.w(TAG, "DataSetChanged is false");
		} else {
			synchronized(mMessageList) {
				if (mMessageList.isMaked) {
					Message msg = new Message();
					msg.what = EVENT_DATA_SET_CHANGED;
					msg.obj = mMessageList;
					msg.arg1 = isRequestQuery ? 1 : 0;
					mAsyncTrick.sendMessageDelayed(msg, 1000);
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Stores the focused id and type in the shared statics and schedules the lookup one second
	 * later, only for a built list.
	 */
	public static boolean GetNewPosition(int location, long msgid, String msgtype) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		synchronized(mMessageList) {
			if (mMessageList.isMaked) {
				mFocusedMsgId = msgid;
				mFocusedMsgType = msgtype;
				Message msg = new Message();
				msg.what = EVENT_GET_NEW_POSITION;
				msg.obj = mMessageList;
				mAsyncTrick.sendMessageDelayed(msg, 1000);
				result = true;
			}
		}

		return result;
	}

	/**
	 * When no listener is attached, the change is recorded in mNeedToUpdateList instead of being
	 * dropped.
	 */
	private static void procDataSetChanged(MessageList mMessageList, boolean isRequestQuery) {
		if (mMessageList.mDataSetChangedListener != null) {
			mMessageList.mDataSetChangedListener.onMessageListCursorChanged(isRequestQuery);
			mNeedToUpdateList = false;
		} else {
			mNeedToUpdateList = true;
		}
	}

	/**
	 * Runs the lookup on the handler thread and stores the result for getNewPosition before
	 * telling the listener.
	 */
	private static void procGetNewPosition(MessageList mMessageList) {
		mMessageList.mNewPosition = getReArrangedCurrentMsgIdx(mMessageList);

		if (mMessageList.mGetNewPositionListener != null) {
			mMessageList.mGetNewPositionListener.onCompleteGetNewPosition();
		}
	}

	/**
	 * Same as prepare(cursor, position, location) but reuses the stored mCursor; ignored while the
	 * list is already prepared.
	 */
	public static boolean update(int position, int location) {
		boolean result = false;
		MessageList mMessageList = mMessageListCache.get(location);

		if (mMessageList.isPrepared == false) {
			if (mMessageList.mCursor == null || mMessageList.mCursor.isClosed()) {
				mMessageListCache.remove(location);
			} else {
				mMessageList.mListCache.clear();
				mMessageList.mPosition = position;
				mMessageList.mLocation = location;
				mMessageList.mSize = 0;
				mMessageList.mUpdateSize = 0;
				mMessageList.mStart = 0;
				mMessageList.mCursorSize = mMessageList.mCursor.getCount();
				mMessageList.mEnd = mMessageList.mCursorSize - 1;
				mMessageList.isPrepared = true;
				mMessageList.isPrevUpdateBlocked = false;
				mMessageList.isNextUpdateBlocked = false;
				result = true;
			}
		}

		return result;
	}

	/**
	 * Scans mCursor from the first row for a row whose _id equals mFocusedMsgId and returns its
	 * cursor position, or -1. For USIM the id alone decides; otherwise the type column,
	 * transport_type in the chatting viewer or x_msg_type elsewhere, must equal mFocusedMsgType
	 * ignoring case. E.g. focused id 42 with type mms matches row 7 holding _id 42 and type MMS,
	 * giving 7.
	 */
	public static int getReArrangedCurrentMsgIdx(MessageList mMessageList) {
		Cursor c = mMessageList.mCursor;
		int id = -1;
		if (c == null
				|| c.isClosed()
				|| c.getCount() <= 0
				|| (c.moveToFirst() == false))
			return id;
		while (!c.isAfterLast()) {
			int mColumnIndex = c.getColumnIndex("_id");
			long msgId;
			// Without an _id column every row reads as -1.
			if (mColumnIndex < 0) {
				msgId = -1; 
			} else {
				msgId = c.getLong(mColumnIndex); 
			}
			if(msgId == mFocusedMsgId) {
				if (c.isClosed()) {
					if (DEBUG) { Log.e(TAG, "cursor is closed"); }
					return -1;
				}
				if(mMessageList.mLocation == MessageList.LOC_USIMBOX_LIST) {
					id = c.getPosition();
					return id;
				}
				String msg_type;
				String m_type;
				if (mMessageList.mLocation == MessageList.LOC_CHATIING_VIEWER)	
					m_type = "transport_type";
				else 
					m_type = "x_msg_type"; 

				msg_type = c.getString(c.getColumnIndex(m_type));
				// A row with a matching _id but another message type is passed over and the scan
				// continues.
				if(msg_type.equalsIgnoreCase(mFocusedMsgType)) {
					id = c.getPosition();
					return id;
				}
			}
			c.moveToNext();
		}
		return id;
	}

	public int getNewPosition() {
		return mNewPosition;
	}

	public void setPosition(int p) {
		mPosition = p;
	}

	/**
	 * Replaces mCursor without touching the window bounds or mCursorSize; a null or closed cursor
	 * is ignored. Before any chatting detail read, the saved position is 0 and the flag false, so
	 * a new cursor is moved to its first row.
	 */
	public static void changeCursor(Cursor cursor, int location) {
		if (DEBUG) {Log.w(TAG, "changeCursor");}

		if (cursor == null || cursor.isClosed()) {
		} else {
			MessageList mMessageList = mMessageListCache.get(location);
			mMessageList.mCursor = cursor;

			if (mIsChattingCursorQueryComplete == false) {
				mMessageList.mCursor.moveToPosition(mChattingViewerPosition);
			}

		}
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller show up here.
	 */
	public ArrayList<ViewerData> getMessageListCache() {
		return mListCache;
	}
	
	/**
	 * Returns true only when this call closed the cursor; an already closed cursor gives false.
	 */
	public boolean newMessageCursorClose() {
		if(newMessageCursor.isClosed()) { return false; }
		else { 
			newMessageCursor.close(); 
			return true;
		}
	}
	
	public boolean newCallCursorClose() {
		if(newCallCursor.isClosed()) { return false; }
		else {
			newCallCursor.close();
			return true;
		}
	}

	public interface CompleteListener {
		public void onMessageListComplete();
	}

	public interface PrevUpdateListener {
		public void onPrevUpdate();
	}

	public interface NextUpdateListener {
		public void onNextUpdate();
	}

	public interface DataSetChangedListener {
		public void onMessageListCursorChanged(boolean isRequestQuery);
	}

	public interface GetNewPositionListener {
		public void onCompleteGetNewPosition();
	}

	/**
	 * Location-keyed store of lists; every method locks the cache, so lookups, creation and
	 * removal from different threads do not interleave. get creates absent entries with both flags
	 * false and an empty list, which the unboxing reads of isMaked and isPrepared rely on.
	 */
	private static class MessageListCache {
		private final HashMap<Integer, MessageList> mMessageListsHash = new HashMap<Integer, MessageList>();

		public MessageList get(int location) {
			synchronized(this) {
				MessageList mMessageList = mMessageListsHash.get(location);
				if (mMessageList != null) {
					return mMessageList;
				} else {
					MessageList createdList = new MessageList();
					createdList.isMaked = false;
					createdList.isPrepared = false;
					createdList.mListCache = new ArrayList<ViewerData>();
					mMessageListsHash.put(location, createdList);
					return createdList;
				}
			}
		}

		void clear() {
			synchronized(this) {
				mMessageListsHash.clear();
			}
		}

		void remove(int location) {
			synchronized(this) {
				mMessageListsHash.remove(location);
			}
		}

	}

	/**
	 * Holds an address view, an avatar badge and an address size; as an inner class, each instance
	 * needs an enclosing MessageList.
	 */
	public class ContactData {

		private TextView mAddressView = null;
		private MmsQuickContactBadge mAvatarView = null;
		private int mAddressSize = 0;
		
		public TextView getAddressView() {
			return mAddressView;
		}
		public void setAddressView(TextView v) {
			this.mAddressView = v;
		}
		public MmsQuickContactBadge getAvatarView() {
			return mAvatarView;
		}
		public void setAvatarView(MmsQuickContactBadge v) {
			this.mAvatarView = v;
		}
		public int getAddressSize() {
			return mAddressSize;
		}
		public void setAddressSize(int addressSize) {
			this.mAddressSize = addressSize;
		}
		
	}
}
