/*
 * Contract a message-box list source implements to give MsgboxList its query URIs, projection,
 * selection and sort order. It also supplies the observers and query handler, and the cursor sizes
 * for the first load and for scrolling.
 */
package com.almero.app.mms.ui.msgbox;

import android.net.Uri;

public interface IMsgBoxQuery {
	/**
	 * Distinct token values let the query handler tell list loads (17xx) apart from delete, update
	 * and report operations (18xx).
	 */
	public static final int LIST_QUERY_TOKEN = 1701;
	public static final int UPDATE_LIST_QUERY_TOKEN = 1702;
	public static final int LIST_QUERY_TOKEN_FOR_SECRET_MODE_CHANGE = 1703;

	public static final int DELETE_QUERY_TOKEN = 1802;
	public static final int UPDATE_QUERY_TOKEN = 1803;
	public static final int REPORT_QUERY_TOKEN = 1804;

	public static final int DELETE_PARTIAL_QUERY_TOKEN = 1805;
	public static final int DELETE_PARTIAL_QUERY_END_TOKEN = 1806;
	
	public MsgboxList.MsgboxDataSetObserver initDataSetObserver();
	public MsgboxList.MsgboxListQueryHandler initQueryHandler();
	public MsgboxList.MsgboxContentObserver initContentObserver();
	
	public Uri getUpdateUri();
	public Uri getUpdateUriNotifyNone();
	public Uri getBaseUri();
	public String[] getProjection();
	public String getSelection();
	public String[] getSelectionArgs();
	public String getSortOrder();
	
	public int getUpdateCursorCountInScroll();
	public int getMinCursorCount();	
	public int getCursorCountInFirstLoaded();


}
