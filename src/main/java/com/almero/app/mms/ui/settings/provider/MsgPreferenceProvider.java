/*
 * Exposes messaging preferences to other apps through a content provider. Reads and writes go to
 * SettingEnvPersister. The authority root addresses all eight preferences at once, and each path
 * addresses a single one; the path strings double as cursor column names and ContentValues keys.
 * query returns a one-row MatrixCursor with _ID 0 and the requested values. update writes only the
 * keys valid for the URI and, if anything was written, notifies observers of the root URI. Insert
 * and delete do nothing.
 */
package com.almero.app.mms.ui.settings.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.almero.app.mms.data.SettingEnvPersister;

public class MsgPreferenceProvider extends ContentProvider{
    /**
     * Match codes for the UriMatcher. Each single-key code pairs with one path, column name and
     * SettingEnvPersister getter/setter pair, and those pairings must stay in step across query,
     * getType and update.
     */
    private static final int MSG_PREF_ALL = 0;
	private static final int MSG_PREF_KEY_NOTIFICATION_IN_RECEIVE = 1;
	private static final int MSG_PREF_KEY_POPUP_DISPLAY_IN_RECEIVE = 2;
	private static final int MSG_PREF_KEY_MSG_DISPLAY_IN_RECEIVE = 3;
	private static final int MSG_PREF_KEY_MMS_AUTO_RETRIEVAL = 4;
	private static final int MSG_PREF_KEY_MMS_RETRIEVAL_DURING_ROAMING = 5;
	private static final int MSG_PREF_KEY_SPAM_MSG_BLOCK = 6;
    private static final int MSG_PREF_KEY_SPAM_NO_CALLBACK_BLOCK = 7;
    private static final int MSG_PREF_KEY_MSG_DISASTER = 8;
	
	private static final String AUTHORITY = "com.android.mms.preference";
	private static final String VND_ANDROID_DIR_MESSAGE_PREFERENCE = 
											"vnd.android-dir/message-preference";
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	private static final UriMatcher sURIMatcher = new UriMatcher(-1);
	static {
		// A null path matches the bare authority URI, which query and update treat as the
		// all-preferences request.
		sURIMatcher.addURI(AUTHORITY, null, MSG_PREF_ALL);
		sURIMatcher.addURI(AUTHORITY, 
					"pref_key_notificaion_in_receive", 
					MSG_PREF_KEY_NOTIFICATION_IN_RECEIVE);
		sURIMatcher.addURI(AUTHORITY, 
				"pref_key_popup_display_in_receive", 
				MSG_PREF_KEY_POPUP_DISPLAY_IN_RECEIVE);
		sURIMatcher.addURI(AUTHORITY, 
				"pref_key_msg_display_in_receive", 
				MSG_PREF_KEY_MSG_DISPLAY_IN_RECEIVE);
		sURIMatcher.addURI(AUTHORITY, 
				"pref_key_mms_auto_retrieval", 
				MSG_PREF_KEY_MMS_AUTO_RETRIEVAL);
		sURIMatcher.addURI(AUTHORITY, 
				"pref_key_mms_retrieval_during_roaming", 
				MSG_PREF_KEY_MMS_RETRIEVAL_DURING_ROAMING);
		sURIMatcher.addURI(AUTHORITY, "pref_key_spam_msg_block", MSG_PREF_KEY_SPAM_MSG_BLOCK);
		sURIMatcher.addURI(AUTHORITY, "pref_key_spam_no_callback_block", MSG_PREF_KEY_SPAM_NO_CALLBACK_BLOCK);	
		// The path and key strings must be used exactly as written here, spelling included, by any
		// caller.
		sURIMatcher.addURI(AUTHORITY, "pref_key_popup_display_in_KPAS", MSG_PREF_KEY_MSG_DISASTER);
	}
	
	@Override
	public boolean onCreate() {
		// Returning false only reports that loading did not finish. Each request reads
		// SettingEnvPersister directly, so there is nothing to set up here.
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Every branch of the switch either assigns a new cursor or throws, so ret is non-null
		// when the null check below runs.
		MatrixCursor ret = null;
		switch (sURIMatcher.match(uri)) {
		case MSG_PREF_ALL:
			ret = new MatrixCursor(new String[] {
					BaseColumns._ID,
					"pref_key_notificaion_in_receive",
					"pref_key_popup_display_in_receive", 
					"pref_key_msg_display_in_receive",
					"pref_key_mms_auto_retrieval",
					"pref_key_mms_retrieval_during_roaming",
					"pref_key_spam_msg_block",
					"pref_key_spam_no_callback_block",
					"pref_key_popup_display_in_KPAS"});
			
			// The values are added in the same order as the columns above, starting with _ID 0.
			// Adding or reordering a preference means changing both lists together.
			ret.newRow()
				.add(0)
				.add(SettingEnvPersister.getNotificationInRcv())
				.add(SettingEnvPersister.getPopupDisplayInRcv())
				.add(SettingEnvPersister.getMsgDisplayInRcv())
				.add(SettingEnvPersister.getAutoRetrieval())
				.add(SettingEnvPersister.getRetrievalDuringRoaming())
				.add(SettingEnvPersister.getSpamMsgBlock())
				.add(SettingEnvPersister.getSpamNoCallbackNumBlock())
				.add(SettingEnvPersister.getPopupDisplayInKPAS());
			break;
		case MSG_PREF_KEY_NOTIFICATION_IN_RECEIVE:
			ret = new MatrixCursor(new String[] {
					BaseColumns._ID,
					"pref_key_notificaion_in_receive"
					});
			
			ret.newRow()
				.add(0)
				.add(SettingEnvPersister.getNotificationInRcv());
			break;
		case MSG_PREF_KEY_POPUP_DISPLAY_IN_RECEIVE:
			ret = new MatrixCursor(new String[] {
					BaseColumns._ID,
					"pref_key_popup_display_in_receive"
					});
			
			ret.newRow()
				.add(0)
				.add(SettingEnvPersister.getPopupDisplayInRcv());
			break;
		case MSG_PREF_KEY_MSG_DISPLAY_IN_RECEIVE:
			ret = new MatrixCursor(new String[] {
					BaseColumns._ID,
					"pref_key_msg_display_in_receive"
					});
			
			ret.newRow()
				.add(0)
				.add(SettingEnvPersister.getMsgDisplayInRcv());
			break;
		case MSG_PREF_KEY_MMS_AUTO_RETRIEVAL:
			ret = new MatrixCursor(new String[] {
					BaseColumns._ID,
					"pref_key_mms_auto_retrieval"
					});
			
			ret.newRow()
				.add(0)
				.add(SettingEnvPersister.getAutoRetrieval());
			break;
		case MSG_PREF_KEY_MMS_RETRIEVAL_DURING_ROAMING:
			ret = new MatrixCursor(new String[] {
					BaseColumns._ID,
					"pref_key_mms_retrieval_during_roaming"
					});
			
			ret.newRow()
				.add(0)
				.add(SettingEnvPersister.getRetrievalDuringRoaming());
			break;
		case MSG_PREF_KEY_SPAM_MSG_BLOCK:
			ret = new MatrixCursor(new String[] {
					BaseColumns._ID,
					"pref_key_spam_msg_block"
			});
			ret.newRow()
                    .add(0)
                    .add(SettingEnvPersister.getSpamMsgBlock());
			break;
		case MSG_PREF_KEY_SPAM_NO_CALLBACK_BLOCK:
			ret = new MatrixCursor(new String[] {
					BaseColumns._ID,
					"pref_key_spam_no_callback_block"
			});
			ret.newRow()
                    .add(0)
                    .add(SettingEnvPersister.getSpamNoCallbackNumBlock());
            break;
		case MSG_PREF_KEY_MSG_DISASTER:
		    ret = new MatrixCursor(new String[] {
		            BaseColumns._ID,
		            "pref_key_popup_display_in_KPAS"});
		            
		    ret.newRow()
                    .add(0)
                    .add(SettingEnvPersister.getPopupDisplayInKPAS());
			break;
		default:
			// Unknown paths throw instead of returning an empty cursor.
			throw new IllegalStateException("Unrecognized URI:"+uri);

		}
		if(ret != null){
			// The cursor watches the exact URI it was queried with, while update notifies only
			// CONTENT_URI.
			ret.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case MSG_PREF_ALL:
		case MSG_PREF_KEY_NOTIFICATION_IN_RECEIVE:
		case MSG_PREF_KEY_POPUP_DISPLAY_IN_RECEIVE:
		case MSG_PREF_KEY_MSG_DISPLAY_IN_RECEIVE:
		case MSG_PREF_KEY_MMS_AUTO_RETRIEVAL:
		case MSG_PREF_KEY_MMS_RETRIEVAL_DURING_ROAMING:
		case MSG_PREF_KEY_SPAM_MSG_BLOCK:
		case MSG_PREF_KEY_SPAM_NO_CALLBACK_BLOCK:
		case MSG_PREF_KEY_MSG_DISASTER:
			return VND_ANDROID_DIR_MESSAGE_PREFERENCE;
		default:
			break;
		}
		return "*/*";
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		// Preferences are fixed, so insert creates nothing and returns no URI.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Delete removes nothing and always reports zero rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Used as a flag rather than a count: it becomes 1 if at least one key was written, even
		// when several were.
		int result = 0;
		switch (sURIMatcher.match(uri)) {
		// On the root URI, any subset of the eight keys may be supplied. Each key present is
		// written independently, and unknown keys are ignored.
		case MSG_PREF_ALL:
			if(values.containsKey("pref_key_notificaion_in_receive")){
				SettingEnvPersister.setNotificationInRcv(
						values.getAsBoolean("pref_key_notificaion_in_receive"));
				result = 1;
			}
			if(values.containsKey("pref_key_popup_display_in_receive")){
				SettingEnvPersister.setPopupDisplayInRcv(
						values.getAsBoolean("pref_key_popup_display_in_receive"));
				result = 1;
			}
			if(values.containsKey("pref_key_msg_display_in_receive")){
				SettingEnvPersister.setMsgDisplayInRcv(
						values.getAsBoolean("pref_key_msg_display_in_receive"));
				result = 1;
			}
			if(values.containsKey("pref_key_mms_auto_retrieval")){
				SettingEnvPersister.setAutoRetrieval(
						values.getAsBoolean("pref_key_mms_auto_retrieval"));
				result = 1;
			}
			if(values.containsKey("pref_key_mms_retrieval_during_roaming")){
				SettingEnvPersister.setRetrievalDuringRoaming(
						values.getAsBoolean("pref_key_mms_retrieval_during_roaming"));
				result = 1;
			}
			if(values.containsKey("pref_key_spam_msg_block")){
				SettingEnvPersister.setSpamMsgBlock(
						values.getAsBoolean("pref_key_spam_msg_block"));
                result = 1;
			}
			if(values.containsKey("pref_key_spam_no_callback_block")){
				SettingEnvPersister.setSpamNoCallbackNumBlock(
						values.getAsBoolean("pref_key_spam_no_callback_block"));
                result = 1;
			}		
			if(values.containsKey("pref_key_popup_display_in_KPAS")){
				SettingEnvPersister.setPopupDisplayInKPAS(
						values.getAsBoolean("pref_key_popup_display_in_KPAS"));
				result = 1;
			}
			break;
		// A single-key URI accepts only its own key. Other keys in values are ignored, and if its
		// key is missing the result stays 0.
		case MSG_PREF_KEY_NOTIFICATION_IN_RECEIVE:
			if(values.containsKey("pref_key_notificaion_in_receive")){
				SettingEnvPersister.setNotificationInRcv(
						values.getAsBoolean("pref_key_notificaion_in_receive"));
				result = 1;
			}
			break;
		case MSG_PREF_KEY_POPUP_DISPLAY_IN_RECEIVE:
			if(values.containsKey("pref_key_popup_display_in_receive")){
				SettingEnvPersister.setPopupDisplayInRcv(
						values.getAsBoolean("pref_key_popup_display_in_receive"));
				result = 1;
			}
			break;
		case MSG_PREF_KEY_MSG_DISPLAY_IN_RECEIVE:
			if(values.containsKey("pref_key_msg_display_in_receive")){
				SettingEnvPersister.setMsgDisplayInRcv(
						values.getAsBoolean("pref_key_msg_display_in_receive"));
				result = 1;
			}
			break;
		case MSG_PREF_KEY_MMS_AUTO_RETRIEVAL:
			if(values.containsKey("pref_key_mms_auto_retrieval")){
				SettingEnvPersister.setAutoRetrieval(
						values.getAsBoolean("pref_key_mms_auto_retrieval"));
				result = 1;
			}
			break;
		case MSG_PREF_KEY_MMS_RETRIEVAL_DURING_ROAMING:
			if(values.containsKey("pref_key_mms_retrieval_during_roaming")){
				SettingEnvPersister.setRetrievalDuringRoaming(
						values.getAsBoolean("pref_key_mms_retrieval_during_roaming"));
				result = 1;
			}
			break;
		case MSG_PREF_KEY_SPAM_MSG_BLOCK:
			if(values.containsKey("pref_key_spam_msg_block")){
				SettingEnvPersister.setSpamMsgBlock(
						values.getAsBoolean("pref_key_spam_msg_block"));
				result = 1;
			}
			break;
		case MSG_PREF_KEY_SPAM_NO_CALLBACK_BLOCK:
			if(values.containsKey("pref_key_spam_no_callback_block")){
				SettingEnvPersister.setSpamNoCallbackNumBlock(
						values.getAsBoolean("pref_key_spam_no_callback_block"));
				result = 1;
			}
			break;
		case MSG_PREF_KEY_MSG_DISASTER:
			if(values.containsKey("pref_key_popup_display_in_KPAS")){
				SettingEnvPersister.setPopupDisplayInKPAS(
						values.getAsBoolean("pref_key_popup_display_in_KPAS"));
				result = 1;
			}
			break;
		default:
			// As in query, an unrecognised URI throws rather than reporting zero rows.
			throw new IllegalStateException("Unrecognized URI:"+uri);
		}
		// Observers are notified only when something was written, so an update with no matching
		// keys stays silent.
		if(result > 0){
			notifyChange();
		}
		
		return result;
	}

	private void notifyChange(){
		// Notifies the root CONTENT_URI, whichever URI the update targeted, with no specific
		// observer excluded.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
	}
}
