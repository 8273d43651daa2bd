/*
 * Decides whether an incoming message should be silenced under the device's do-not-disturb
 * settings, which it reads from a content provider rather than from the system directly. isSilent
 * fetches the config and mode through the nested NotificationAPIByProvider. It then either checks
 * the sender through isSenderAllowed and Contact, or goes through the exit-type check. Each
 * provider read issues one query per path and uses only the first row. The remaining private
 * helpers only format the schedule and write the settings to the log.
 */
package com.almero.app.mms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.service.notification.Condition;
import android.service.notification.ZenModeConfig;
import android.service.notification.ZenModeConfigEx;
import android.text.TextUtils;

import com.almero.app.mms.data.Contact;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NotificationUtils {
	private static final String TAG = "NotificationUtils";

    /**
     * Monday-first order, so makeReservedDays lists the selected days Monday through Sunday
     * whatever order sleepMode stores them in.
     */
    public static final int[] DAYS = new int[] {Calendar.MONDAY,
        Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
        Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
    
    public static final int CALL_ALERT		= 0;
    public static final int MESSAGE_ALERT	= 0;
    
    /**
     * Returns false whenever the provider yields no config row, so missing data never silences.
     * With a config, mode 0 never silences and mode 1 depends on allowMessages. Any other value
     * silences, including the -1 that getZenModeSetting returns when it reads no row.
     */
    public static boolean isSilent(Context context, int type, String address) {
    	boolean isSilent = false;
    	ZenModeConfigEx config = NotificationAPIByProvider.getZenModeConfig(context);
    	if (config != null) {
			int zenModeSetting = NotificationAPIByProvider.getZenModeSetting(context, 0);
			switch(zenModeSetting) {
			case 0:	// all
				break;
			case 1:	// important only
				// When messages are allowed in important-only mode, only senders that fail
				// isSenderAllowed are silenced.
				if(config.allowMessages) {
					//need to check address
					if (!isSenderAllowed(config, address)) {
						isSilent = true;
					}
				} else {
					// isExitTypeTimeIn returns true on every path, so in mode 1 with messages
					// disallowed the message is always silent.
					isSilent = isExitTypeTimeIn(context, config);
				}
				break;
			default:	// all silent
				isSilent = true;
				break;
			}
    	}
    	
    	return isSilent;
    }
    
    /**
     * Reads the exit type from the provider. For the downtime type it runs isDownTimeIn only for
     * that method's log output, and the result is true either way.
     */
    private static boolean isExitTypeTimeIn(Context context, ZenModeConfigEx config) {
    	int exitType = NotificationAPIByProvider.getExitType(context);
    	switch (exitType) {
    	case NotificationAPIByProvider.EXITTYPE_DOWNTIME:
    		// downtime state is only logged; every exit type counts as in time
    		isDownTimeIn(config);
    		break;
		default:
			break;
    	}
    	return true;
    }
    
    
    private static boolean isDownTimeIn(ZenModeConfigEx config) {
    	                
        // Times become minutes since midnight, e.g. 22:30 gives 1350 and 07:00 gives 420. Because
        // start >= end, that window crosses midnight, and equal start and end are also treated as
        // crossing.
        int start = config.sleepStartHour * 60 + config.sleepStartMinute;
        int end = config.sleepEndHour * 60 + config.sleepEndMinute;
        final boolean nextDay = start >= end;
        boolean isTimeIn = false;
        
        // A null result from tryParseDays skips the loop entirely, leaving isTimeIn false.
        int[] days = ZenModeConfigEx.tryParseDays(config.sleepMode);

        // check current status
    	Calendar currDate = Calendar.getInstance();
    	int currDay = currDate.get(Calendar.DAY_OF_WEEK);
    	int currHour = currDate.get(Calendar.HOUR_OF_DAY);
    	int currMin = currDate.get(Calendar.MINUTE);
    	// Same minutes-since-midnight scale as start and end, e.g. 23:15 gives 1395.
    	int currentTime = currHour * 60 + currMin;
    	
    	Log.d(TAG, "currDay: " + currDay + "currHour: " + currHour + "currMin: " + currMin);

    	// The first listed day that matches, either as the window's own day or as the day after
    	// it, decides the result, and the loop breaks there.
    	for (int i = 0; days != null && i < days.length; i++) {
    		Log.d(TAG, "days : " + days[i]);
            if (currDay == days[i]) {     	
            	if (!nextDay) {
            		if (start <= currentTime && currentTime <= end) {
            			isTimeIn = true;
            		}
            		break;
            	} else {
            		// The upper bound of 1440 exceeds any currentTime (at most 1439), so on the
            		// start day only start <= currentTime matters.
            		if (start <= currentTime && currentTime <= (24 * 60)) {
            			isTimeIn = true;
            		}
            		break;
            	}               	
            } else if (nextDay && currDay == (days[i] % 7) + 1) {
            	if (currentTime <= end) {
            		isTimeIn = true;
            	}
            	break;
            }
        }
    	Log.d(TAG, "isDownTimeIn : " + isTimeIn);
    	return isTimeIn;
    }
        
	/**
	 * allowMessagesFrom 0 allows anyone, 1 requires a contact that exists in the database, and 2 requires
	 * a starred contact. Any other value disallows the sender.
	 */
	private static boolean isSenderAllowed(ZenModeConfig config, String address) {
		boolean allow = false;
		switch(config.allowMessagesFrom) {
		//0 anyone
		//1 contacts
		//2 starred
		case 0:
			allow = true;
			break;
		case 1:
			Contact contact = Contact.get(address, false);
			if (contact.existsInDatabase()) {
				allow = true;
			}
			break;
		case 2:
			Contact contact1 = Contact.get(address, false);
			if (contact1.isStarred()) {
				allow = true;
			}
			break;
		}
		return allow;
	}
	
	/**
	 * Writes the mode, call and message permissions, sender rule, exit condition and schedule to
	 * the log under Korean labels, and changes nothing. Any mode other than 0 or 1 gets the mode-2
	 * label, and any sender rule other than 0 or 1 gets the starred label.
	 */
	private static void test(Context context) {
    	ZenModeConfigEx config = NotificationAPIByProvider.getZenModeConfig(context);
    	
    	if (config != null) {
    		String toastConfig;
    		
    		Log.d(TAG, "방해 금지 모드 상태 ====================>");
    		Log.d(TAG, "알림 차단 및 수신 =====================>");
    		
    		int zenModeSetting =  NotificationAPIByProvider.getZenModeSetting(context, 0);
    		switch(zenModeSetting) {
    		case 0:
    			toastConfig = "모든 알림 받기(0)";
    			break;
    		case 1:
    			toastConfig = "중요 앱 알림만 받기(1)";
    			break;
    		default:	//2
    			toastConfig = "모든 알림 무음으로 받기(알림포함)(2)";
    			break;
    		}
    		Log.d(TAG, "전화 및 알림 : " + toastConfig);
    		
    		Log.d(TAG, "중요 앱(알림) 선택====================>");
    		Log.d(TAG, "전화 수신 : " + config.allowCalls);
    		Log.d(TAG, "메시지 수신 : " + config.allowMessages);
    		
    		switch (config.allowMessagesFrom) {
    		case 0:
    			toastConfig = "누구나(0)";
    			break;
    		case 1:
    			toastConfig = "주소록에 있는 사용자만(1)";
    			break;
    		default:	//2
    			toastConfig = "별표 표시한 주소록에 있는 사용자(2)";
    			break;
    		}
    		Log.d(TAG, "통화/메시지 발신자 : " + toastConfig);
    		
    		Log.d(TAG, "exit condition : " + NotificationAPIByProvider.getExitCondition(context));
    		Log.d(TAG, "예약 시간 :");
    		// The returned string is discarded; this call contributes only its three log lines.
    		makeReservedInfo(config); 
    	}
	}
	
	/**
	 * Formats the end time without zero padding, e.g. hour 7 and minute 5 give "7:5". It marks the
	 * next day with the same start >= end rule as isDownTimeIn, so 22:00 to 07:30 gives "7:30
	 * (next day)".
	 */
	private static String makeReservedEndTime(ZenModeConfigEx config) {
		int start = config.sleepStartHour * 60 + config.sleepStartMinute;
		int end = config.sleepEndHour * 60 + config.sleepEndMinute;
		final boolean nextDay = start >= end;
		StringBuilder endText = new StringBuilder()
        .append(config.sleepEndHour).append(":").append(config.sleepEndMinute);
		if (nextDay) {
			endText.append(" (next day)");
		}
		return endText.toString();
	}
	
    /**
     * sb receives nothing, so the return value is an empty string; the useful work is the three
     * log calls.
     */
    private static String makeReservedInfo(ZenModeConfigEx config) {
    	StringBuilder sb = new StringBuilder();
    	Log.d(TAG, "\t\t반복 : " + makeReservedDays(config));
    	Log.d(TAG, "\t\t시작 : " + config.sleepStartHour + ":" + config.sleepStartMinute);
    	Log.d(TAG, "\t\t종료 : " + makeReservedEndTime(config));

        return sb.toString();
    }
    
    /**
     * Returns full weekday names in the default locale, joined by ", " in DAYS order. A day
     * repeated in the parsed array still appears once, because the outer loop walks DAYS. Returns
     * "none" for a null config, a null or empty parse, or days that match nothing in DAYS.
     */
    private static String makeReservedDays(ZenModeConfigEx config) {
        if (config != null) {
            // The pattern "EEEE" yields the full weekday name, e.g. "Monday" in an English locale.
            final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEEE");
            int[] days = ZenModeConfigEx.tryParseDays(config.sleepMode);
            if (days != null && days.length != 0) {
                StringBuilder sb = new StringBuilder();
                Calendar c = Calendar.getInstance();
                for (int i = 0; i < DAYS.length; i++) {
                    final int day = DAYS[i];
                    boolean matched = false;
                    for (int j = 0; j < days.length; j++) {
                        if (day == days[j]) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        continue;
                    }
                    // Setting DAY_OF_WEEK moves the calendar within its current week; only the
                    // weekday name is formatted, so the actual date is irrelevant.
                    c.set(Calendar.DAY_OF_WEEK, day);
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(DAY_FORMAT.format(c.getTime()));
                }
                if (sb.length() > 0) {
                    return sb.toString();
                }
            }
        }
        return "none";
    }
	
    /**
     * Every read method queries URI + "/" + a match path, reads only the first row, and prints and
     * swallows any exception. It closes the cursor in finally and keeps its initial default when
     * the provider returns no cursor or no row.
     */
    public static class NotificationAPIByProvider {
		private final static String URI = "content://notification_provider";
		
		private final static String MATCH_ZENMODE_SETTING = "zenmode_setting";
		private final static String MATCH_ZENMODE_CONFIG = "zenmode_config";
		private final static String MATCH_NOTIFICATION_BLOCKED = "notification_blocked";
		private final static String MATCH_SENSITIVE = "sensitive";
		private final static String MATCH_HIGH_PRIORITY = "high_priority";
		private final static String MATCH_EXIT_CONDITION = "exit_condition";
		
		//constant values
		//zenmode_setting.
		//0. All
		//1. Important
		//2. All(Silent)
		private final static String COLUMN_NAME_ZENMODE_SETTING = "zenmode_setting";
		
		//zenmode_config
		private final static String COLUMN_NAME_ZENMODE_CONFIG_ALLOW_CALLS		= "zenmode_config_allow_calls";
		private final static String COLUMN_NAME_ZENMODE_CONFIG_ALLOW_MESSAGES	= "zenmode_config_allow_messages";
		private final static String COLUMN_NAME_ZENMODE_CONFIG_ALLOW_FROM		= "zenmode_config_allow_from";
		private final static String COLUMN_NAME_ZENMODE_CONFIG_SLEEP_MODE		= "zenmode_config_sleep_mode";
		private final static String COLUMN_NAME_ZENMODE_CONFIG_SLEEP_START_HOUR		= "zenmode_config_sleep_start_hour";
		private final static String COLUMN_NAME_ZENMODE_CONFIG_SLEEP_START_MINUTE	= "zenmode_config_sleep_start_minute";
		private final static String COLUMN_NAME_ZENMODE_CONFIG_SLEEP_END_HOUR		= "zenmode_config_sleep_end_hour";
		private final static String COLUMN_NAME_ZENMODE_CONFIG_SLEEP_END_MINUTE		= "zenmode_config_sleep_end_minute";
		
		//notification_blocked.
		private final static String COLUMN_NAME_NOTIFICATION_BLOCKED = "notification_blocked";
		
		//sensitive.
		private final static String COLUMN_NAME_SENSITIVE = "sensitive";
		
		//high_priority.
		private final static String COLUMN_NAME_HIGH_PRIORITY = "high_priority";
		
		//exit_condition
		private final static String EXITTYPE_COUNTDOWN_ID			= "condition://android/countdown";
		private final static String EXITTYPE_DOWNTIME_ID			= "condition://android/downtime";
		
		private final static String COLUMN_NAME_EXIT_CONDITION_ID		= "exit_condition_id";
		private final static String COLUMN_NAME_EXIT_CONDITION_SUMMARY	= "exit_condition_summary";
		private final static String COLUMN_NAME_EXIT_CONDITION_STATE	= "exit_condition_state";
		private final static String COLUMN_NAME_EXIT_CONDITION_FLAGS	= "exit_condition_flags";
		
		/**
		 * Values returned by getExitType; isExitTypeTimeIn branches on EXITTYPE_DOWNTIME.
		 */
		public final static int EXITTYPE_NONE 			= 0;
		public final static int EXITTYPE_COUNTDOWN 		= 1;
		public final static int EXITTYPE_DOWNTIME 		= 2;
		
		/**
		 * Passed as the projection in getExitType, so only the id column is requested.
		 */
		private static String[] EXIT_SELECTION = {COLUMN_NAME_EXIT_CONDITION_ID};
		
		//API
	    /**
	     * get Zen mode settings.
	     * @param context
	     * @return Zen mode settings, -1 if not available
	     */
	    public static int getZenModeSetting(Context context, int defaultSetting) {
	    	// Returns -1, not defaultSetting, when there is no cursor or no row. isSilent then
	    	// falls into its silent branch.
	    	int setting = -1;
	    	ContentResolver resolver = context.getContentResolver();
			Uri uri = Uri.parse(URI + "/" + MATCH_ZENMODE_SETTING);
	    	// No projection, selection or sort order is sent; the provider decides which row comes
	    	// first.
	    	Cursor cursor = resolver.query(uri, null, null, null, null);
	    	
	    	if (cursor != null) {
	            try {
	            	if (cursor.moveToNext()) {
	            		setting = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ZENMODE_SETTING));
	            	}
	            }catch (Exception e) {
	                e.printStackTrace();
	            }finally {
	                if(cursor != null && !cursor.isClosed())
	                    cursor.close();
	            }
	        }
	    	return setting;
	    }
	    
	    /**
	     * get Zen mode configurations
	     * @param context
	     * @return Zen mode configurations
	     */
	    public static ZenModeConfigEx getZenModeConfig(Context context) {
	    	// Stays null when the provider gives no cursor or row, and isSilent then never
	    	// silences.
	    	ZenModeConfigEx config = null;
	    	
	    	ContentResolver resolver = context.getContentResolver();
			Uri uri = Uri.parse(URI + "/" + MATCH_ZENMODE_CONFIG);
	    	Cursor cursor = resolver.query(uri, null, null, null, null);
			
	    	if (cursor != null) {
	            try {
	            	if (cursor.moveToNext()) {
	            		// The object exists before any column is read, so an exception on a later
	            		// column returns a config with only the earlier fields set.
	            		config = new ZenModeConfigEx();
	            		
	            		// Flags are stored as text. Boolean.parseBoolean gives true only for
	            		// "true" ignoring case, and false for null or anything else.
	            		config.allowCalls = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ZENMODE_CONFIG_ALLOW_CALLS)));
	            		config.allowMessages = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ZENMODE_CONFIG_ALLOW_MESSAGES)));
	            		// isSenderAllowed reads this value: 0, 1 and 2 each have a rule, and any
	            		// other value disallows the sender.
	            		config.allowMessagesFrom = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ZENMODE_CONFIG_ALLOW_FROM));
	            		
	            		// Raw day string, later parsed by ZenModeConfigEx.tryParseDays in
	            		// isDownTimeIn and makeReservedDays.
	            		config.sleepMode = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ZENMODE_CONFIG_SLEEP_MODE));
	            		config.sleepStartHour = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ZENMODE_CONFIG_SLEEP_START_HOUR));
	            		config.sleepStartMinute = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ZENMODE_CONFIG_SLEEP_START_MINUTE));
	            		config.sleepEndHour = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ZENMODE_CONFIG_SLEEP_END_HOUR));
	            		config.sleepEndMinute = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ZENMODE_CONFIG_SLEEP_END_MINUTE));
	            	}
	            }catch (Exception e) {
	                e.printStackTrace();
	            }finally {
	                if(cursor != null && !cursor.isClosed())
	                    cursor.close();
	            }
	        }
	    	
	    	return config;
	    }
	    
	    /**
	     * get whether notification of package blocked or not.
	     * @param context
	     * @param pkg
	     * @return isBlocked
	     */
	    public static boolean getNotificationsBanned(Context context, String pkg) {
	    	// False is also the result when the provider has no answer, so an unreachable provider
	    	// reads as not blocked.
	    	boolean blocked = false;
	    	ContentResolver resolver = context.getContentResolver();
			Uri uri = Uri.parse(URI + "/" + MATCH_NOTIFICATION_BLOCKED);
	    	// The package name goes in the selection position with no selection arguments, so the
	    	// provider itself interprets it.
	    	Cursor cursor = resolver.query(uri, null, pkg, null, null);
	    	
	    	if (cursor != null) {
	            try {
	            	if (cursor.moveToNext()) {
	            		blocked = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NOTIFICATION_BLOCKED)));
	            	}
	            }catch (Exception e) {
	                e.printStackTrace();
	            }finally {
	                if(cursor != null && !cursor.isClosed())
	                    cursor.close();
	            }
	        }
	    	
	    	return blocked;
	    }
	    
	    /**
	     * get whether notification of package is high priority or not.
	     * @param context
	     * @param pkg
	     * @return isHighPriority
	     */
	    public static boolean getHighPriority(Context context, String pkg) {
	    	boolean highProirity = false;
	    	ContentResolver resolver = context.getContentResolver();
			Uri uri = Uri.parse(URI + "/" + MATCH_HIGH_PRIORITY);
	    	// Same query shape as getNotificationsBanned: the package is the selection, and false
	    	// is returned when no row is read.
	    	Cursor cursor = resolver.query(uri, null, pkg, null, null);
	    	
	    	if (cursor != null) {
	            try {
	            	if (cursor.moveToNext()) {
	            		highProirity = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HIGH_PRIORITY)));
	            	}
	            }catch (Exception e) {
	                e.printStackTrace();
	            }finally {
	                if(cursor != null && !cursor.isClosed())
	                    cursor.close();
	            }
	        }
	    	
	    	return highProirity;
	    }
	    
	    /**
	     * get whether notification of package is sensitive or not.
	     * @param context
	     * @param pkg
	     * @return isSensitive
	     */
	    public static boolean getSensitive(Context context, String pkg) {
	    	boolean sensitive = false;
	    	ContentResolver resolver = context.getContentResolver();
			Uri uri = Uri.parse(URI + "/" + MATCH_SENSITIVE);
	    	// Same query shape again; sensitivity defaults to false when nothing is read.
	    	Cursor cursor = resolver.query(uri, null, pkg, null, null);
	    	
	    	if (cursor != null) {
	            try {
	            	if (cursor.moveToNext()) {
	            		sensitive = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SENSITIVE)));
	            	}
	            }catch (Exception e) {
	                e.printStackTrace();
	            }finally {
	                if(cursor != null && !cursor.isClosed())
	                    cursor.close();
	            }
	        }
	    	
	    	return sensitive;
	    }
	    
	    /**
	     * get exit condition
	     * @param context
	     * @return exit condition
	     */
	    public static Condition getExitCondition(Context context) {
	    	Condition condition = null;
	    	ContentResolver resolver = context.getContentResolver();
			Uri uri = Uri.parse(URI + "/" + MATCH_EXIT_CONDITION);
	    	// All columns are requested here, while getExitType queries the same path asking only
	    	// for the id.
	    	Cursor cursor = resolver.query(uri, null, null, null, null);
	    	
	    	if (cursor != null) {
	            try {
	            	if (cursor.moveToNext()) {
	            		// Stays null if any exception is thrown here.
	            		Uri id = Uri.parse(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EXIT_CONDITION_ID)));
	            		String summary = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EXIT_CONDITION_SUMMARY));
	            		// Only id, summary, state and flags come from the provider; both text
	            		// lines are empty and icon is -1.
	            		String line1 = "";
	            		String line2 = "";
	            		int icon = -1;
	            		int state = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_EXIT_CONDITION_STATE));
	            		int flags = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_EXIT_CONDITION_FLAGS));
	            		
	            		condition = new Condition(id, summary, line1, line2, icon, state, flags);
	            	}
	            }catch (Exception e) {
	                e.printStackTrace();
	            }finally {
	                if(cursor != null && !cursor.isClosed())
	                    cursor.close();
	            }
	        }
	    	return condition;
	    }
	    
	    /**
	     * get exit type
	     * @param context
	     * @return exit type
	     */
	    public static int getExitType(Context context) {
	    	int exitType = EXITTYPE_NONE;
	    	ContentResolver resolver = context.getContentResolver();
			Uri uri = Uri.parse(URI + "/" + MATCH_EXIT_CONDITION);
	    	// Null selection and sort order, so the exit type depends on whichever row the
	    	// provider returns first.
	    	Cursor cursor = resolver.query(uri, EXIT_SELECTION, null, null, null);
	    	
	    	if (cursor != null) {
	            try {
	            	if (cursor.moveToNext()) {
	            		String id = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EXIT_CONDITION_ID));
	        			// A null or empty id leaves EXITTYPE_NONE. Any non-empty id that does not
	        			// start with the countdown prefix, including the downtime id, counts as
	        			// downtime.
	        			if (!TextUtils.isEmpty(id)) {
	        				if (id.startsWith(EXITTYPE_COUNTDOWN_ID)) {
	        					exitType = EXITTYPE_COUNTDOWN;
	        				} else {
	        					exitType = EXITTYPE_DOWNTIME;
	        				}
	        			}
	            	}
	            }catch (Exception e) {
	                e.printStackTrace();
	            }finally {
	                if(cursor != null && !cursor.isClosed())
	                    cursor.close();
	            }
	        }
	    	return exitType;
	    }
	    	    
	}
}
