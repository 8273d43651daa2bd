/*
 * Shows the stored-message (permbox) list and lets the user re-sort it with a two-level wheel
 * picker. onActivityCreated starts the first query from the getters below. onSortSet turns the
 * picker's (type, option) pair into an ORDER BY string, saves it with setSortOrder, and then
 * either requeries or calls procSort. getMainSortingValue and getSubSortingValue map the saved
 * string back to picker positions. Because of that round trip, the strings written in onSortSet
 * must match the ones compared there exactly, apart from case.
 */
package com.almero.app.mms.ui.msgbox;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.TelephonyExtend;

import com.almero.app.mms.R;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.ui.msgbox.widget.SkyWheelSortingPicker;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;

public class PermboxList extends MsgboxList{
	
	
	protected static final int QUICK_EVENT_SORT_BY_MT = 2;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The initial query is built from the same getters that the requeries in onSortSet use, so
		// every load of this list shares one URI, projection and selection.
		startAsyncQuery(
            getBaseUri(),
            getProjection(), 
            getSelection(),
            getSelectionArgs(),
            getSortOrder());
	}
	@Override
	public Uri getBaseUri() {
		
		// A secret version that is not in secret mode reads from the Conversation URI. Every other
		// case reads from the platform permbox URI.
		return ((SecretManager.isSecretVersion() && !SecretManager.isSecretMode()) ? Conversation.PERMBOX_CONTENT_URI_INCLUDE_SECRET
				: TelephonyExtend.MmsSmsExtend.PERMBOX_CONTENT_URI);
	}

	@Override
	public Uri getUpdateUri() {
		return TelephonyExtend.MmsSmsExtend.THREAD_UPDATE_URI;
	}
	
	@Override
	public String[] getProjection() {
		return new String[] {
				"x_msg_type",
				"date",
				"_id",
				"thread_id",
				"recipient_ids",
				"snippet",
				"read",
				"msg_box",
				"x_sub_msg_type",
				"x_extra_boxtype"
		};
	}

	@Override
	public String getSelection() {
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
	public MsgboxListQueryHandler initQueryHandler() {
		return new MsgboxListQueryHandler(getContext().getContentResolver());
	}

	@Override
	public MsgboxContentObserver initContentObserver() {
		return new MsgboxContentObserver(new Handler());
	}

	@Override
	protected MsgboxListAdapter initAdapter(boolean isAutoQuery) {
		return new CommonMsgBoxListAdapter(getContext(), isAutoQuery);
	}

	@Override
	protected boolean startAsyncQuery(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		// Every query from this list carries token LIST_QUERY_TOKEN, which reaches the query handler's
		// completion callback.
		return startAsyncQuery(LIST_QUERY_TOKEN, uri, projection, selection, selectionArgs, orderBy);
	}
	@Override
	public boolean getIsAutoQuery() {
		return true;
	}

	@Override
	protected int procCalMessageBoxTotalCount() {
		return MsgboxUtil.getMsgPermboxCount(getContext());
	}
	
	//for viewer
	@Override
	protected int getLocationForViewer() {
		return 3;
	}
	
	@Override
	public int getMsgBoxListType() {
		return LIST_TYPE_PERMBOX;
	}

	@Override
	public String initSortOrder() {
		// read ASC puts unread rows (read = 0) ahead of read ones. Within each group, the newest
		// date comes first.
		return "read ASC, date DESC";
	}

	@Override
	protected String getHeaderTitle() {
		return getContext().getResources().getString(R.string.store_msg);
	}
	
	@Override
	protected String[] getMainPickerDisplayedValues() {
		// The array index is the main picker value. It arrives as type in onSortSet and as value
		// in getSubPickerDisplayedValues: 0 is time, 1 is name, 2 is in/out.
		String[] preMenu  = {
			getString(R.string.str_menu_sortby_time),
			getString(R.string.str_menu_sortby_name),
			getString(R.string.inout_msg)
		};
		return preMenu;
	}

	@Override
	protected String[] getSubPickerDisplayedValues(int value) {
		String[] postMenu = new String[2];

		// Sub-option index 1 matches the option == 1 branch of onSortSet. For example, value 2
		// labels index 1 as MO, which sets "msg_box DESC, read ASC, date DESC". Value 0 and any
		// unexpected value fall to the time labels.
		switch (value) {
		case 1:
			postMenu[0] =  getString(R.string.str_sort_name_asc);
			postMenu[1] = getString(R.string.str_sort_name_desc);
			
			break;
		case 2:
			postMenu[0] =  getString(R.string.str_menu_sortby_mt);
			postMenu[1] = getString(R.string.str_menu_sortby_mo);
			
			break;
		default:
			postMenu[0] = getString(R.string.str_sort_recent);
			postMenu[1] = getString(R.string.str_sort_old);
			
		}
		return postMenu;
	}
	
	@Override
	protected int getMainSortingValue() {
		// Only the two msg_box orders set by onSortSet type 2 select main position 2. Any other
		// order is mapped by the superclass.
		if(getSortOrder().equalsIgnoreCase("msg_box ASC, read ASC, date DESC")
			|| getSortOrder().equalsIgnoreCase("msg_box DESC, read ASC, date DESC")){
			return 2;
		}
		return super.getMainSortingValue();

	}
	
	@Override
	protected int getSubSortingValue(int value) {
		// Stays 0 unless the saved order equals the string that option 1 sets for this main value.
		// For example, "read ASC, date DESC" with value 0 gives 0.
		int position = 0;
		switch (value) {

		case 0:
			if (getSortOrder().equalsIgnoreCase("read ASC, date ASC")) {
				position = 1;
			}
			break;
		case 1:

			if (getSortOrder().equalsIgnoreCase("read ASC, x_tag DESC, x_name DESC, date DESC")) {
				position = 1;
			}
			break;
		case 2:

			if (getSortOrder().equalsIgnoreCase("msg_box DESC, read ASC, date DESC")) {
				position = 1;
			}
			break;
		}
		return position;
	}
    
	@Override
	public void onSortSet(SkyWheelSortingPicker view, int type, int option) {
		switch (type) {
		case 0: {
			if (option == 1) {
				setSortOrder("read ASC, date ASC");
			} else {
				setSortOrder("read ASC, date DESC");
			}
			// Set before the requery starts, so the flag is already in place when the new results
			// load.
			setMoveFirstPosition(true);
			
			startAsyncRequery(
					getBaseUri(),
					getProjection(),
					getSelection(), 
					getSelectionArgs(), 
					getSortOrder());
			break;
		}
		case 1: {
			
			if (option == 1) {
				// Name sorting calls procSort instead of starting a requery, and it does not set
				// the move-to-first flag.
				setSortOrder("read ASC, x_tag DESC, x_name DESC, date DESC");
			} else {
				setSortOrder("read ASC, x_tag ASC, x_name ASC, date DESC");
			}
			
			
			procSort();
			
			
			break;
		}
		case 2: {
			
			if (option == 1) {
				setSortOrder("msg_box DESC, read ASC, date DESC");
			} else {
				setSortOrder("msg_box ASC, read ASC, date DESC");
			}
			
			setMoveFirstPosition(true);
			
			startAsyncRequery(
					getBaseUri(),
					getProjection(), 
					getSelection(), 
					getSelectionArgs(), 
					getSortOrder());
			break;
		}
		}
		
	}
}
