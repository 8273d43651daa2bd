/*
 * Holds the names shared by the incoming-result content provider and its callers: the authority,
 * the SQLite table name, the content URI and the column keys.
 */
package com.almero.app.mms.provider.noti;

import android.net.Uri;
import android.provider.BaseColumns;

public class MmsNotiField {
	/**
	 * Implementing BaseColumns supplies the _ID column name, which the provider uses as the
	 * autoincrement primary key.
	 */
	public static final class MmsIncomingRes implements BaseColumns {
		public static final String AUTHORITY = "mmsnoti";
		
		public static final String TABLE_NAME = "incoming_res";
		/**
		 * The path segment here is incomingRes, not the table name, and it is the path the
		 * provider's URI matcher registers.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "incomingRes");		
		
		public static final String MSG_TYPE = "msg_type";
		public static final String MSG_URL = "msg_url";
		public static final String RES_CODE = "res_code";
		public static final String DATE = "date";
		public static final String RETRY_INDEX = "retry_index";
		public static final String PROTOCOL_ID = "pid";
		public static final String READCONFIRM_ID = "read_id";
		public static final String MSG_BODY = "msg_body";
		public static final String SYNC_FLAG = "s_flag";		

	}
}
