/*
 * Inbox list of the message box: supplies the base MsgboxList with what it queries (URI, columns,
 * no filter, date sort) and how many rows it loads. The first query starts once the activity
 * exists. Changes are watched through a content observer, and updates go to the thread update URI.
 * The header count comes from MsgboxUtil rather than from the list's cursor.
 */
package com.almero.app.mms.ui.msgbox;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.TelephonyExtend;

import com.almero.app.mms.R;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;

/**
 * Inbox list: the received SMS and MMS of every conversation, unread first and newest first,
 * sortable by time, name or type.
 */
public class InboxList extends MsgboxList {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each query argument comes from the getters below, so a subclass or later change to them
		// alters this first load.
		startAsyncQuery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
	}

	@Override
	public Uri getBaseUri() {
		// In a secret build outside secret mode, the list reads the inbox URI that includes secret
		// rows.
		return SecretManager.isSecretVersion() && !SecretManager.isSecretMode() ? SecretManager.getSecretUri(SecretManager.INBOX_URI_INCLUDE_SECRET_TYPE) :
				TelephonyExtend.MmsSmsExtend.INBOX_CONTENT_URI;
	}

	@Override
	public Uri getUpdateUri() {
		return TelephonyExtend.MmsSmsExtend.THREAD_UPDATE_URI;
	}

	@Override
	public String[] getProjection() {
		return new String[] {
				"x_msg_type", "date", "_id",
				"thread_id", "recipient_ids",
				"snippet", "read",
				"msg_box", "x_sub_msg_type", "x_extra_boxtype"};
	}

	@Override
	public String getSelection() {
		// Null selection and arguments mean no filter beyond what the base URI returns.
		return null;
	}

	@Override
	public String[] getSelectionArgs() {
		return null;
	}

	@Override
	public int getCursorCountInFirstLoaded() {
		// The first load asks for up to 500 rows, then 100 more each time scrolling needs them,
		// with 100 as the least kept.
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
	public MsgboxContentObserver initContentObserver() {
		return new MsgboxContentObserver(new Handler());
	}

	@Override
	public MsgboxListQueryHandler initQueryHandler() {
		return new MsgboxListQueryHandler(getContext().getContentResolver());
	}

	@Override
	protected MsgboxListAdapter initAdapter(boolean isAutoQuery) {
		return new CommonMsgBoxListAdapter(getContext(), isAutoQuery);
	}

	@Override
	public boolean getIsAutoQuery() {
		return true;
	}

	@Override
	protected int procCalMessageBoxTotalCount() {
		// The header total is counted apart from the cursor, so it can differ from the rows loaded
		// so far.
		return MsgboxUtil.getMsgInboxCount(getContext());
	}

	@Override
	protected int getLocationForViewer() {
		return 1;
	}

	@Override
	public int getMsgBoxListType() {
		return LIST_TYPE_INBOX;
	}

	@Override
	public String initSortOrder() {
		// The list starts sorted by date; the sort can be switched to name or type later.
		return SORT_ORDER_BY_DATE;
	}

	@Override
	protected String getHeaderTitle() {
		return getContext().getResources().getString(R.string.inbox_msg);
	}
}
