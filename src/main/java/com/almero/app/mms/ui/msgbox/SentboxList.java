/*
 * Lists sent messages: the query starts once the fragment's activity is created, using a fixed
 * column list, no selection, and rows sorted by x_extra_boxtype and then by date, both descending.
 * Rows are shown by CommonMsgBoxListAdapter and refreshed through a MsgboxContentObserver.
 */
package com.almero.app.mms.ui.msgbox;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.TelephonyExtend;

import com.almero.app.mms.R;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;

//Sentbox list
public class SentboxList extends MsgboxList {
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		startAsyncQuery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
		
	}

	@Override
    public Uri getBaseUri() {
        // The secret-inclusive sent box URI is used only when the build is a secret version and
        // secret mode is off; in every other case the plain sent box URI is queried.
        return SecretManager.isSecretVersion() && !SecretManager.isSecretMode() ? SecretManager.getSecretUri(SecretManager.SENTBOX_URI_INCLUDE_SECRET_TYPE): 
				TelephonyExtend.MmsSmsExtend.SENTBOX_CONTENT_URI;
    }
	
	@Override
	public Uri getUpdateUri() {
		return TelephonyExtend.MmsSmsExtend.THREAD_UPDATE_URI;
	}
	
	@Override
    public String[] getProjection() {
		
		String[] projection = {
				
				"x_msg_type", "date", "_id",
				"thread_id",  "recipient_ids",
				"snippet", "read",
				"msg_box", "x_sub_msg_type", "x_extra_boxtype"};
		
		return projection;
	}
	
	@Override
	public String getSelection() {
	    // Null selection and arguments leave it to the URI alone to decide which rows are
	    // returned.
	    return null;
	}
	
	@Override
    public String[] getSelectionArgs() {
	    return null;
    }
	
	/**
	 * Paging counts for MsgboxList: 500 rows at first load, with 100 as the minimum and as the
	 * step when scrolling.
	 */
	@Override
    public int getCursorCountInFirstLoaded() {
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
		return MsgboxUtil.getMsgSentboxCount(getContext());
	}
    
    @Override
    protected int getLocationForViewer() {
        return 2;
    }
    
    @Override
	public int getMsgBoxListType() {
		return LIST_TYPE_OUTBOX;
	}

	@Override
	public String initSortOrder() {
		// Rows are grouped by x_extra_boxtype, highest first, and within each group the newest
		// date comes first.
		return "x_extra_boxtype DESC,date DESC";
	}
	
	@Override
	protected String getHeaderTitle() {
		return getContext().getResources().getString(R.string.sentbox_msg);
	}

}
