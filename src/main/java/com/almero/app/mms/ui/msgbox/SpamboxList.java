/*
 * Fragment that lists the spam box and lets the user delete or restore single messages. It queries
 * a fixed projection, sorted by ascending read value and then newest first, and binds rows through
 * SpamboxListAdapter. A long press opens a two-entry popup whose choice goes to
 * procChildQuickEvent. Delete issues an async delete on the thread update URI. Restore moves an
 * MMS into the inbox on a background task, and for other types issues an async update on the same
 * URI. Finished updates refresh the new-message indicator, start the recycler and rebuild the
 * options menu, whose delete item is shown only while the spam count is positive.
 */
package com.almero.app.mms.ui.msgbox;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.provider.TelephonyExtend;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.R;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.data.header.CommonDataHeader;
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.transaction.MessagingNotification;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.ui.widget.MsgPopupSimpleListAdapter;
import com.almero.app.mms.util.MessageRecycler;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.cache.ItemCacheUtils;

public class SpamboxList extends MsgboxList {
	/**
	 * Ids of the two popup entries; procChildQuickEvent compares the popup's clicked value against
	 * them.
	 */
	protected static final int QUICK_EVENT_DELETE_MODE = 0;
	protected static final int QUICK_EVENT_RESTORE_MODE = 1;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list query starts as soon as the hosting activity exists, using this class's URI,
		// projection and sort order.
		startAsyncQuery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
	}

	@Override
	public Uri getBaseUri() {
		// The plain spam box URI is used in non-secret builds and in secret mode. Only a secret
		// build outside secret mode switches to the URI that includes secret messages.
		if (!SecretManager.isSecretVersion() || SecretManager.isSecretMode()) {
			return TelephonyExtend.MmsSmsExtend.SPAMBOX_CONTENT_URI;
		} else {
			return SecretManager.getSecretUri(SecretManager.SPAMBOX_CONTENT_URI_INCLUDE_SECRET_TYPE);
		}
	}
	
	@Override
	public Uri getUpdateUri() {
		// Deletes, restores and the update handler all target this URI.
		return TelephonyExtend.MmsSmsExtend.THREAD_UPDATE_URI;
	}
    
	@Override
	public String[] getProjection() {
		// x_msg_type must stay in the projection, because the adapter's getItemId reads it to
		// negate MMS ids.
		return new String[] {"x_msg_type", "date", "_id", "thread_id", "recipient_ids", "snippet", 
				"read", "msg_box", "x_sub_msg_type", "x_extra_boxtype"};
	}
	
	@Override
	public String getSelection() {
		// No selection, so the whole spam box is listed.
		return null;
	}
	
	@Override
	public String[] getSelectionArgs() {
		return null;
	}
	
	@Override
	public int getCursorCountInFirstLoaded() {
		return -1;
	}
	
	@Override
	public int getMinCursorCount() {
        return -1;
	}
	
	@Override
	public int getUpdateCursorCountInScroll() {
        return -1;
	}
	
	@Override
	protected boolean startAsyncQuery(Uri location, String[] projection, String selection, String[] selectionArgs, String orderBy) {
		// Fixed token LIST_QUERY_TOKEN tags this list's query so its completion can be told apart from other
		// tokens.
		return startAsyncQuery(LIST_QUERY_TOKEN, location, projection, selection, selectionArgs, orderBy);
	}
	
	@Override
    public MsgboxListQueryHandler initQueryHandler() {
    	// This subclass reacts to finished updates with notification and menu refreshes.
    	return new SpamboxListQueryHandler(getContext().getContentResolver());
    }
    
    @Override
    public MsgboxContentObserver initContentObserver() {
    	return new MsgboxContentObserver(new Handler());
    }
		
	@Override
	protected MsgboxListAdapter initAdapter(boolean isAutoQuery) {
		return new SpamboxListAdapter(getContext(), isAutoQuery);
	}
	
	@Override
	public boolean getIsAutoQuery() {
		return true;
	}

    @Override
	public int procCalMessageBoxTotalCount() {
		// Also decides in onPrepareOptionsMenu whether the delete item is visible.
		return MsgboxUtil.getMsgSpamboxCount(getContext());
	}
	
	@Override
	protected int getLocationForViewer() {
		return 4;
	}
    
	@Override
	public int getMsgBoxListType() {
		return LIST_TYPE_SPAMBOX;
	}
	
	@Override
	public String initSortOrder() {
		// Rows with a lower read value come first, then by date from newest to oldest.
		return "read ASC, date DESC";
	}

	@Override
	protected String getHeaderTitle() {
		return getContext().getResources().getString(R.string.spambox_msg);
	}
	
	@Override
	protected void setHeader() {
	    // The header is set only when the host layout has the R.id.created container.
	    if (getActivity().findViewById(R.id.created) != null) {
	        super.setHeader();
	    }
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Copied into a final local so the anonymous click listener can capture it.
		final int position1 = position;

		MsgPopupSimpleListAdapter contextMenuListAdatper = getContextMenuList();
		// A new popup list is built on every long press, and the chosen entry is forwarded with
		// the pressed row's position.
		initPopupList(contextMenuListAdatper, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               	procChildQuickEvent(which, position1);
            }
		});
		getPopupList().setTitle(getString(R.string.str_spam_option_title));
		getPopupList().show();
		
		getPopupList().setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
			}
		});
		
		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;	
	}

	protected MsgPopupSimpleListAdapter getContextMenuList() {
		MsgPopupSimpleListAdapter list = new MsgPopupSimpleListAdapter(getContext());
		list.addItem(QUICK_EVENT_DELETE_MODE, getString(R.string.str_delete));
		list.addItem(QUICK_EVENT_RESTORE_MODE, getString(R.string.str_restore));
		
		return list;
	}
	
	private final class SpamboxListQueryHandler extends MsgboxListQueryHandler {
		public SpamboxListQueryHandler(ContentResolver resolver) {
			super(resolver);
		}
		
		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			switch (token) {
			// Every update with token UPDATE_QUERY_TOKEN refreshes the options menu. Only one that changed at
			// least one row also refreshes the new-message indicator and starts the recycler.
			case UPDATE_QUERY_TOKEN:
				// The base handling always runs first; the extra refresh steps are added after it.
				super.onUpdateComplete(token, cookie, result);
				if (result >= 1) {
					MessagingNotification.nonBlockingUpdateNewMessageIndicator(getContext(), false, false, SettingEnvPersister.getAlertRepetition());
					MessageRecycler.startRecycler(getContext());
				}
				getActivity().invalidateOptionsMenu();
				break;
			default:
				super.onUpdateComplete(token, cookie, result);
			}
		}
	}
	
	protected void procChildQuickEvent(int quickMode, int position) {
		// Does nothing for a null or empty cursor, and ignores any mode other than the two quick
		// events.
		Cursor cursor = getCursor(position);
		
		if (cursor == null || cursor.getCount() == 0) {
			return;
		}
		switch (quickMode) {
		case QUICK_EVENT_DELETE_MODE:
			procDeleteQuickEvent(cursor);
			break;
			
		case QUICK_EVENT_RESTORE_MODE:
			procRestoreQuickEvent(cursor);
			break;
		}
	}

	private void procRestoreQuickEvent(Cursor cursor) {
		final MmsSmsDataHeader mData = new MmsSmsDataHeader(cursor);
		
		// The id, message type and box type must all be present, or the restore is dropped.
		if ((mData.getId() == null || mData.getMsgType() == null) || mData.getBoxType() == null) {
			return;
		}
		if (mData.getMsgType().equalsIgnoreCase("mms")) {
			// MMS is moved back into the inbox as a PDU on a background task, so its progress and
			// result messages come from ProcMoveMms.
			new ProcMoveMms(getContext(), mData.getId(), mData.getMsgType(), 
					Telephony.Mms.Inbox.CONTENT_URI).execute();
		} else {
			showProgressPopup(MessageProgressPopup.POPUP_TYPE_SAVING, MessageProgressPopup.SUB_TYPE_RESTORE);
			
			// Builds a where clause such as "(_id = 42) AND (x_msg_type = 'sms')" for id 42, so
			// that only the row of that id and type is matched.
			StringBuffer mBuffer = new StringBuffer();
			mBuffer.append("(");
			mBuffer.append("_id");
			mBuffer.append(" = ");
			mBuffer.append(mData.getId());
			mBuffer.append(") AND (");
			mBuffer.append("x_msg_type");
			mBuffer.append(" = '");
			mBuffer.append(mData.getMsgType());
			mBuffer.append("')");

			// The update carries only the extra box type, set from the row's current box type.
			final CommonDataHeader mCommonData = new CommonDataHeader();
			mCommonData.setExtraBoxType(mData.getBoxType());

			ContentValues values = CommonDataHeader.makeContentValue(mCommonData);
			Uri mUpdate = TelephonyExtend.MmsSmsExtend.THREAD_UPDATE_URI;
			startAsyncUpdateQuery(mUpdate, values, mBuffer.toString(), null);
		}
	}
	
	/**
	 * Shows a progress popup on the UI thread, moves the PDU in the background, then closes the
	 * popup and reports the result on the UI thread.
	 */
	private class ProcMoveMms extends AsyncTask<Void, Void, Boolean> {
		private Context mContext = null;
		private Long mId = null;
		private String mMsgType = null;
		private Uri mTo = null;

		public ProcMoveMms(Context context, long id, String msgType, Uri to) {
			mContext = context;
			mId = id;
			mMsgType = msgType;
			mTo = to;
		}
		
		@Override
        protected void onPreExecute() {
			// The popup says restore when the target is the inbox and move for any other target.
			if (mTo.equals(Telephony.Mms.Inbox.CONTENT_URI)) {
				showProgressPopup(MessageProgressPopup.POPUP_TYPE_SAVING, MessageProgressPopup.SUB_TYPE_RESTORE);
			} else {
				showProgressPopup(MessageProgressPopup.POPUP_TYPE_SAVING, MessageProgressPopup.SUB_TYPE_MOVE);
			}
		}

		@Override
		protected Boolean doInBackground(Void... Unused) {
			// A null type or target ends as failure, which reports 0 in onPostExecute.
			if (mMsgType == null) {
				return false;
			}
			
			if (mTo == null) {
				return false;
			}
			
			if (mMsgType.equalsIgnoreCase("mms")) {
				PduPersister persister = PduPersister.getPduPersister(mContext.getApplicationContext());
				try {
					Uri uri = persister.move(Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, mId.toString()), mTo);
					if (uri != null) {
						return true;
					}
				} catch (MmsException e) {
					e.printStackTrace();
				}
			} else {
				return false;
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean retValue) {
			closeProgressPopup();
			
			// Only success refreshes the indicator and starts the recycler. Both branches report a
			// count, 1 or 0.
			if (retValue) {
				MessagingNotification.nonBlockingUpdateNewMessageIndicator(getContext(), false, false, SettingEnvPersister.getAlertRepetition());
				MessageRecycler.startRecycler(getContext());
				
				showUpdateDoneMsg(1);
			} else {
				showUpdateDoneMsg(0);
			}
		}
	}
	
	private void procDeleteQuickEvent(Cursor cursor) {
		showProgressPopup(MessageProgressPopup.POPUP_TYPE_SAVING, MessageProgressPopup.SUB_TYPE_DELETE);
		
		// Builds the same id-and-type where clause as the SMS restore.
		CommonDataHeader mData = new CommonDataHeader(cursor); 
		StringBuffer mBuffer = new StringBuffer();
		
		if ((mData.getId() == null || mData.getMsgType() == null)) {
			return;
		}
		
		mBuffer.append("(");
		mBuffer.append("_id");
		mBuffer.append(" = ");
		mBuffer.append(mData.getId());
		mBuffer.append(") AND (");
		mBuffer.append("x_msg_type");
		mBuffer.append(" = '");
		mBuffer.append(mData.getMsgType());
		mBuffer.append("')");
		
		// With the PDU load manager enabled, deleting an MMS calls setMessageItemCacheAll on the
		// fragment's ItemCacheUtils, creating that object first if it has none yet.
		if(MmsConfig.isXEnablePduLoadManager()){
			if (mData.getMsgType().equalsIgnoreCase("mms")) {
				if (mItemCacheUtils == null) {
					mItemCacheUtils = new ItemCacheUtils();
					mItemCacheUtils.setMessageItemCacheAll();
				} else {
					mItemCacheUtils.setMessageItemCacheAll();
				}
			}
		}
		
		// The delete runs on the update URI rather than the list query URI.
		startAsyncDeleteQuery(getUpdateUri(), mBuffer.toString(), null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menus are built only when the R.id.created container is present.
		if (menu != null && getActivity().findViewById(R.id.created) != null) {
			inflater.inflate(R.menu.list_normal_spam_menu, menu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (menu != null && getActivity().findViewById(R.id.created) != null) {
			// The spam count is recounted each time the menu is prepared, and the delete item is
			// hidden when the count is zero or negative.
			int mCount = procCalMessageBoxTotalCount();
			
			if ((mCount <= 0)) {
				menu.findItem(R.id.menu_delete).setVisible(false);
			} else {
				menu.findItem(R.id.menu_delete).setVisible(true);
			}
		}
	}
}
