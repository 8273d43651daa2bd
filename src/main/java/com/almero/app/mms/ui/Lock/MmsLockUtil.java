/*
 * Launches the lock-check screen that matches a lock type (pattern, code or fingerprint) and wraps
 * the message-lock settings kept by SettingEnvPersister. startSettingLockActivity picks the screen
 * by type and starts it only when the context is an Activity. Results come back to that activity
 * under REQUEST_LOCKCODE or SettingLockCode.RESULT_FOR_LOCK_CHECK_FINGERPRINT. The boolean helpers
 * read system properties and secure settings to report bumper, fingerprint enrollment and
 * secret-mode state.
 */
package com.almero.app.mms.ui.Lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Settings;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SettingEnvPersister;

public class MmsLockUtil {
	
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	
	/**
	 * Queried by startSettingLockActivity; at least one row here is what lets type 3 launch the
	 * fingerprint screen.
	 */
	public static final Uri TEMPLATE_URI = Uri.parse("content://com.crucialtec.btp/template");
	
	/**
	 * Request code for the pattern and code check screens; the calling activity's onActivityResult
	 * receives their results under this value.
	 */
	public static final int REQUEST_LOCKCODE = 100;
	
	public static final String ACTION_FINGERSCAN_ERASE_ALL = "com.almero.intent.action.FINGERSCAN_ERASE_ALL";
	public static final String ACTION_FINGERSCAN_SCREEN_UPDATE = "com.almero.intent.action.FINGERSCAN_SCREEN_UPDATE";
	public final String ACTION_BUMPER_ON = "com.almero.app.fingerscan.bumper.test.on";
	public final String ACTION_BUMPER_OFF = "com.almero.app.fingerscan.bumper.test.off";
	public final String ACTION_FINGERSCAN_ERASE_ALL_BY_USER = "com.almero.intent.action.FINGERSCAN_ERASE_ALL_BY_USER";
	
	/**
	 * Read by bIsBumperConnect; only the values 0 and 1 are recognised.
	 */
	private static final String KEY_PROPERTY = "persist.finger.bumper.state";
	
	/**
	 * Secure-settings key read by bIsRegFingerPrint, where a value of 1 means enrolled and a
	 * missing key counts as 0.
	 */
	public final String FINGERPRINT_ENROLL = "fingerscan_enroll";
	
	public static final String UNIQUE_KEY = "unique_key";
	private static final String IS_ALREADY_CREATED = "is_already_created";
	
	public final static String MMS_LOCK_STOP_STATE	= "com.almero.app.mms.MMS_LOCK_STOP_STATE";
	
	/**
	 * Reset on each startSettingLockActivity call to this instance's default toString value and
	 * sent as the UNIQUE_KEY extra to the pattern and code screens.
	 */
	public String mLockUniqueKey;
	
	
	protected Context mContext;
	
	public interface TemplateColumn {
        
        String FINGER_INDEX 	= "_finger_index";
        String APP_TITLE 		= "_app_title";
        String COMPONENT_NAME 	= "_component_name";
        String TYPE 			= "_type";
    }
	

	public MmsLockUtil(Context context) {
		mContext = context;
	}

	/**
	 * Type 1 opens the pattern check, 2 the code check, 3 the fingerprint check. Types 1 and 2
	 * return true even when the context is not an Activity and nothing starts. Type 3 with no
	 * templates, or any other type, returns false.
	 */
	public boolean startSettingLockActivity(int type){

		mLockUniqueKey = this.toString();
		
		if(type == 1)
		{
			Intent new_intent = new Intent(mContext, CheckLockPattern.class);
			new_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Mode 3 goes under SettingLockCode.MODE; in SettingLockCode that value equals
			// LOCK_FINGERPRINT.
			new_intent.putExtra(SettingLockCode.MODE, 3);
			new_intent.putExtra(UNIQUE_KEY, mLockUniqueKey);
			if (mContext instanceof Activity) {
				((Activity)mContext).startActivityForResult(new_intent, REQUEST_LOCKCODE);
			}
			return true;
		}
		else if(type == 2)
		{
			Intent new_intent = new Intent(mContext, CheckLockCode.class);
			new_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			new_intent.putExtra(SettingLockCode.MODE, 3);
			new_intent.putExtra(UNIQUE_KEY, mLockUniqueKey);
			if (mContext instanceof Activity) {
				((Activity)mContext).startActivityForResult(new_intent, REQUEST_LOCKCODE);
			}
			return true;
		}
		else if(type == 3)
		{
			// Only the TYPE column is projected because only the row count is used.
			Cursor c = mContext.getContentResolver().query(TEMPLATE_URI, new String[]{ TemplateColumn.TYPE }, null, null, null);
			
			// A null cursor or zero rows means no templates, and the else branch stores lock type
			// 0, which matches none of the types 1 to 3.
			if(c != null && c.getCount() != 0)
			{
				Intent intent = new Intent();
				intent.setAction("com.almero.action.FINGERSCAN");
				if (mContext instanceof Activity) {
					((Activity)mContext).startActivityForResult(intent, SettingLockCode.RESULT_FOR_LOCK_CHECK_FINGERPRINT);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				c.close();
				return true;
			}
			else
				SettingEnvPersister.setChattingStyMsgLockType(0);
			// Covers the non-null but empty cursor; the success branch closes its cursor before
			// returning.
			if (c != null)
				c.close();

			return false;
		}
		return false;
	}

	public int getMmsLockType(){
		return SettingEnvPersister.getChattingStyMsgLockType();
	}
	
	public void setMmsLockCheck(boolean val){
		SettingEnvPersister.setMsgLockCheck(val);
	}
	
	public boolean getMmsLockCheck(){
		return SettingEnvPersister.getMsgLockCheck();
	}

	/**
	 * Returns true only on bumper-cover models whose property is exactly 1; any other value, such
	 * as 2, falls through to false.
	 */
	public boolean bIsBumperConnect() {
		if (FeatureConfig.isBumperCoverModel()) {
			int nProp = SystemProperties.getInt(KEY_PROPERTY, 0);
			if (nProp == 0) {
				return false;
			} else if(nProp == 1) {
				return true;
			}
		} 
		return false;
	}
	
	public boolean bIsRegFingerPrint() {
		int isEnroll = Settings.Secure.getInt(mContext.getContentResolver(), FINGERPRINT_ENROLL, 0);
		if(isEnroll == 1)
			return true;
		else
			return false;
	}

	/**
	 * Returns false when FeatureConfig supplies no property name; otherwise the named property
	 * must equal 1.
	 */
	public boolean bIsSecretMode() {
		
		boolean isSecretMode = false;
		
		String secretPersiste = FeatureConfig.getSecretPersiste();
		
		if(secretPersiste != null)
		{
			int prop = SystemProperties.getInt(secretPersiste, 0);
			if(prop == 1) 
				isSecretMode = true;
			else
				isSecretMode = false;
		}
		
		return isSecretMode;
	}
	
	/**
	 * Opens the enrollment screen; its result returns under RESULT_FOR_LOCK_CHECK_FINGERPRINT, the
	 * same request code that type 3 uses.
	 */
	public void sendFingerPrintIntent() {
		Intent intent = new Intent();
		intent.setAction("com.almero.action.FINGERSCAN_ENROL");
		if (mContext instanceof Activity) {
			((Activity)mContext).startActivityForResult(intent, SettingLockCode.RESULT_FOR_LOCK_CHECK_FINGERPRINT);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

}
