/*
 * Stores and reads the messaging app's settings in one private SharedPreferences file through
 * static getter and setter pairs, so initPrefs must run before any other method. initPrefs opens
 * the file once and caches it in a static field that every accessor then uses. Each getter returns
 * the stored value or a fixed fallback, and each setter takes a fresh editor, writes its keys and
 * commits synchronously. A few getters combine the stored value with runtime checks from
 * FeatureConfig, MmsConfig and AlertBlockManager. Some setters also change a second setting:
 * enabling the no-callback block can switch spam blocking on, and choosing a speech bubble style
 * sets the emotion background flag.
 */
package com.almero.app.mms.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.util.AlertBlockManager;
import com.almero.app.mms.util.Log;

public class SettingEnvPersister {
    private static Context mContext;
    /**
     * Cached handle to the preferences file, null until initPrefs runs; every accessor
     * dereferences it, so calling any getter or setter first throws NullPointerException.
     */
    private static SharedPreferences mPrefs;
    /**
     * Shared editor slot: initPrefs fills it, and every setter replaces it with a fresh editor
     * from mPrefs before writing, so edits left pending by an earlier call are not committed with
     * the new value.
     */
    private static SharedPreferences.Editor mPrefsEditor;
    private static final String MMSAPK_PREFERENCESNAME = "com.android.mms_preferences";

    /**
     * These key strings are public so other classes can use the same keys; the private keys below
     * are reachable only through this class's accessors.
     */
    public static final String AUTO_RETRIEVAL = "pref_key_mms_auto_retrieval";
    public static final String MSGDISPLAY_IN_RECEIVE = "pref_key_msg_display_in_receive";
    public static final String SPAMMSG_BLOCK = "pref_key_spam_msg_block";
    public static final String SPAM_NO_CALLBACKNUM_BLOCK = "pref_key_spam_no_callback_block";
    public static final String MSG_LOCK_TYPE = "pref_key_msg_lock_type";
    public static final String MSG_LOCK_CHECK = "pref_key_msg_lock_check";
    public static final String LOCK_CODE_NUM = "pref_key_lock_code_num";
    public static final String POPUPDISPLAY_IN_KPAS = "pref_key_popup_display_in_KPAS";
    public static final String POPUPDISPLAY_IN_RECEIVE = "pref_key_popup_display_in_receive";
    public static final String NOTIFICATION_IN_RECEIVE = "pref_key_notificaion_in_receive";
    public static final String VIBRATION = "vibration";
    public static final String RETRIEVAL_DURING_ROAMING = "pref_key_mms_retrieval_during_roaming";
    public static final int RETRIEVAL_DOMESTIC_AUTO = 0;
    public static final int RETRIEVAL_MANUAL = 1;
    public static final int RETRIEVAL_AUTO = 2;

    private static final String READ_REPORT = "pref_key_read_reports";
    private static final String DELIVERY_REPORT = "pref_key_delivery_reports";
    private static final String SPEECH_BUBBLE_STYLE = "pref_key_speech_bubble_style";
    private static final String VIEWER_FONT_SIZE_LEVEL = "pref_key_viewer_fontsize_level";
    private static final String ALERT_VIBRATION = "pref_key_alert_vibration";
    private static final String ALERT_SOUND = "pref_key_alert_sound";
    private static final String ALERT_REPETITION = "pref_key_alert_repetition";
    private static final String LGU_TYPE_ALARM_BELL_URI = "pref_key_lgu_type_alarm_bell_uri";

    private static final String SIM_SERIAL_NUMBER = "pref_key_sim_serial_number";

    /**
     * Speech bubble style codes; setSpeechBubbleStyle treats STYLE_TYPE_1 as the only code that
     * turns the emotion background flag on.
     */
    public static final int STYLE_TYPE_1 = 1;
    public static final int STYLE_TYPE_2 = 2;
    public static final int STYLE_TYPE_3 = 3;
    public static final int STYLE_TYPE_4 = 4;


    /**
     * Key for the flag read by getChattingStyMsgPatternEverChosen, which reads false until a
     * setter stores true.
     */
    private static final String PATTERN_EVER_CHOSEN_KEY = "pref_key_chatting_style_msg_patter_never_chosen";

    /**
     * Stored as an int; its getters fall back to DEFAULT_STYLE (0), which matches none of the
     * STYLE_TYPE codes.
     */
    private static final String CHATTING_STYLE = "pref_key_chatting_style";
    private static final String BUBBLE_BACKGROUND_STYLE = "pref_key_bubble_background_style";
    private static final String CHATTING_STYLE_TRANS = "pref_key_chatting_style_trans";
    private static final String CHATTING_STYLE_BACKGROUND = "pref_key_chatting_style_bg_img";
    private static final String CHATTING_STYLE_SORT = "pref_key_chatting_style_sort";


    private static final String SET_ALARM_BELL = "pref_key_alarm_bell";
    private static final String CATEGOTY_ALARM_BELL = "pref_key_category_alarm_bell";
    private static final String TYPE_ALARM_BELL = "pref_key_type_alarm_bell";
    private static final String TEMP_ALARM_BELL_INFO = "pref_key_temp_alarm_bell_info";
    private static final String TYPE_ALARM_BELL_POSITION = "pref_key_type_alarm_bell_position";
    private static final String SET_ALARM_BELL_IN_CALL = "pref_key_alarm_bell_in_call";

    /**
     * DEFAULT_TRANSPARENCY is returned by getChattingStyTransparency and DEFAULT_BACKGROUND_STYLE
     * by getBubbleBackgroundStyle when their keys are absent.
     */
    public static final int DEFAULT_STYLE = 0;
    public static final int DEFAULT_TRANSPARENCY = 100;
    public static final int DEFAULT_BACKGROUND_STYLE = 6;
    /**
     * Returned by getTypeAlarmBell when no sound path is stored, and again after a null has been
     * stored, since that removes the key.
     */
    public static final String DEFAULT_ALARM_BELL = "/system/media/audio/messagenotify/VEGA_Message_default.ogg";

    /**
     * Category codes for the alarm bell category key; getCategotyAlarmBell falls back to
     * CATEGORY_SKY (0).
     */
    public static final int CATEGORY_SKY = 0;
    public static final int CATEGORY_ANDROID = 1;
    public static final int CATEGORY_EXTERNAL = 2;
    public static final int CATEGORY_LGU = 3;

    /**
     * Values for the alarm bell setting; getVauleAlarmBell returns ALARM_ONCE when nothing is
     * stored.
     */
    public static final int ALARM_NO = 0;
    public static final int ALARM_ONCE = 1;
    public static final int ALARM_2MINUTE = 2;

    /**
     * Values for the in-call alarm setting; getVauleAlarmBellInCall falls back to
     * ALARM_NO_IN_CALL.
     */
    public static final int ALARM_NO_IN_CALL = 0;
    public static final int ALARM_LOW_BELL_IN_CALL = 1;
    public static final int ALARM_VIBRATE_ONCE_IN_CALL = 2;

    private static final String SET_MESSAGE_ID_IN_KPAS = "pref_key_set_message_id_in_KPAS";
    private static final String DISPLAY_MESSAGE_TEXT_IN_KPAS = "pref_key_display_message_text_in_KPAS";

    private static final String ENTER_COMPOSER = "enter_composer_activity";
    private static final String SMSMO_CUR_CALLBACKNUM = "pref_key_current_callback_number";
    private static final String SMSMO_REMAIN_MULTISEND_COUNT = "pref_key_remain_multisend_count";

    private static final String MMS_SLIDE_MODE = "pref_key_mms_slide_mode";
    private static final String LIMIT_MSG_COUNT_ONOFF = "pref_key_limit_message_count_onoff";
    private static final String LIMIT_MSG_COUNT = "pref_key_limit_message_count";

    private static final String CURRENT_APN_NAME = "currnet_apn_name";
    private static final String EDIT_FROM_NUMBER = "pref_key_edit_from_number";
    private static final String ALARM_CONVERT_MMS = "pref_key_alarm_convert_mms";
    private static final String RECV_LGU_PUBLIC_CHANNEL = "pref_key_recv_lgu_public_channel";

    private static final String CHATTING_URL_CONNECTING = "pref_key_chatting_url_connecting";
    private static final String DEFAULT_SMS_APP_POPUP = "pref_key_default_sms_app_popup";
    private static final String CHATTING_STYLE_BUBBLE = "pref_key_chatting_emotion_bubble";
    private static final String READ_IN_POPUP = "pref_key_read_in_popup";
    private static final String IMMEDIATLY_REPLY = "immediatly_reply";

    /**
     * Private constructor: all state is static, so the class is used only through its static
     * methods.
     */
    private SettingEnvPersister() {

    }

    /**
     * Opens the preferences file and caches it with an editor, but only on the first call. Later
     * calls return without effect because mPrefs is already set, so the first caller's context
     * decides which package's file is used.
     */
    public static void initPrefs(Context context) {
        if (mPrefs == null) {
            // The file name is the calling package name plus "_preferences", and MODE_PRIVATE is
            // the standard mode that limits access to the calling app.
            mPrefs = context.getSharedPreferences(
                    context.getPackageName() + "_preferences",
                    Context.MODE_PRIVATE);

            mPrefsEditor = mPrefs.edit();
        }
    }

    /**
     * Defaults to off; this switch and the count are written together by setSettingLimitMsgCount.
     */
    public static boolean getSettingLimitMsgOnOff() {
        return mPrefs.getBoolean(LIMIT_MSG_COUNT_ONOFF, false);
    }

    /**
     * Returns 300 when no limit has been stored.
     */
    public static int getSettingLimitMsgCount() {
        return mPrefs.getInt(LIMIT_MSG_COUNT, 300);
    }

    /**
     * Both keys go into one editor and one commit, so they reach the file in a single step; commit
     * blocks until written, and its boolean result is ignored here.
     */
    public static void setSettingLimitMsgCount(boolean onoff, int value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(LIMIT_MSG_COUNT_ONOFF, onoff);
        mPrefsEditor.putInt(LIMIT_MSG_COUNT, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to false.
     */
    public static boolean getMmsSlideMode() {
        return mPrefs.getBoolean(MMS_SLIDE_MODE, false);
    }

    /**
     * The Boolean is unboxed by putBoolean, so passing null throws NullPointerException; the same
     * holds for every setter here with a Boolean parameter.
     */
    public static void setMmsSlideMode(Boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(MMS_SLIDE_MODE, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean getImmediatlyReply() {
        return mPrefs.getBoolean(IMMEDIATLY_REPLY, true);
    }

    public static void setImmediatlyReply(Boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(IMMEDIATLY_REPLY, value);
        mPrefsEditor.commit();
    }

    /**
     * Reads the flag that setSpeechBubbleStyle keeps in step with the bubble style;
     * setChattingStyleEmotionBgOnOff can still set it on its own.
     */
    public static boolean getChattingStyleEmotionBgOnOff() {
        return mPrefs.getBoolean(CHATTING_STYLE_BUBBLE, false);
    }

    public static void setChattingStyleEmotionBgOnOff(Boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(CHATTING_STYLE_BUBBLE, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean getAlarmConvertMms() {
        return mPrefs.getBoolean(ALARM_CONVERT_MMS, true);
    }

    public static void setAlarmConvertMms(Boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(ALARM_CONVERT_MMS, value);
        mPrefsEditor.commit();
    }

    /**
     * Returns one of the ALARM_ codes, ALARM_ONCE by default; the setter stores any int without
     * checking its range.
     */
    public static int getVauleAlarmBell() {
        return mPrefs.getInt(SET_ALARM_BELL, ALARM_ONCE);
    }

    public static void setVauleAlarmBell(int value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putInt(SET_ALARM_BELL, value);
        mPrefsEditor.commit();
    }

    public static int getCategotyAlarmBell() {
        return mPrefs.getInt(CATEGOTY_ALARM_BELL, CATEGORY_SKY);
    }

    public static void setCategotyAlarmBell(int value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putInt(CATEGOTY_ALARM_BELL, value);
        mPrefsEditor.commit();
    }

    public static String getTypeAlarmBell() {
        return mPrefs.getString(TYPE_ALARM_BELL, DEFAULT_ALARM_BELL);
    }

    /**
     * Stores any string, and a null removes the key, so getTypeAlarmBell then returns
     * DEFAULT_ALARM_BELL again.
     */
    public static void setTypeAlarmBell(String value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putString(TYPE_ALARM_BELL, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to position 0.
     */
    public static int getTypeAlarmBellPosition() {
        return mPrefs.getInt(TYPE_ALARM_BELL_POSITION, 0);
    }

    public static void setTypeAlarmBellPosition(int value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putInt(TYPE_ALARM_BELL_POSITION, value);
        mPrefsEditor.commit();
    }

    /**
     * Decodes the semicolon-joined record from setTempAlarmBellInfo. For example,
     * setTempAlarmBellInfo(2, "bell", 5) stores "2;bell;5", and this returns {"2", "bell", "5"},
     * all strings the caller must parse. Returns null when nothing is stored or after
     * clearTempAlarmBellInfo, and an alarmType that contains ';' yields more than three parts.
     */
    public static String[] getTempAlarmBellInfo() {
        String name = mPrefs.getString(TEMP_ALARM_BELL_INFO, null);
        return name != null ? name.split(";") : null;
    }

    public static void setTempAlarmBellInfo(int category, String alarmType, int pos) {
        mPrefsEditor = mPrefs.edit();
        // String concatenation turns a null alarmType into the text "null" instead of leaving the
        // field empty.
        mPrefsEditor.putString(TEMP_ALARM_BELL_INFO, category + ";" + alarmType + ";" + pos);
        mPrefsEditor.commit();
    }

    /**
     * Putting null through the editor removes the key, which is why getTempAlarmBellInfo returns
     * null afterwards.
     */
    public static void clearTempAlarmBellInfo() {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putString(TEMP_ALARM_BELL_INFO, null);
        mPrefsEditor.commit();
    }

    public static int getVauleAlarmBellInCall() {
        return mPrefs.getInt(SET_ALARM_BELL_IN_CALL, ALARM_NO_IN_CALL);
    }

    public static void setVauleAlarmBellInCall(int value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putInt(SET_ALARM_BELL_IN_CALL, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to false.
     */
    public static boolean getAlertVibration() {
        return mPrefs.getBoolean(ALERT_VIBRATION, false);
    }

    public static void setAlertVibration(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(ALERT_VIBRATION, value);
        mPrefsEditor.commit();
    }

    /** 0 when no message lock is set. */
    public static int getChattingStyMsgLockType() {
        return mPrefs.getInt(MSG_LOCK_TYPE, 0);
    }

    public static void setChattingStyMsgLockType(int value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putInt(MSG_LOCK_TYPE, value);
        mPrefsEditor.commit();
    }

    /** True once the lock was passed, until the last instance finishes. */
    public static boolean getMsgLockCheck() {
        return mPrefs.getBoolean(MSG_LOCK_CHECK, false);
    }

    public static void setMsgLockCheck(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(MSG_LOCK_CHECK, value);
        mPrefsEditor.commit();
    }

    /**
     * Returns null when no lock code has been stored.
     */
    public static String getLockCodeNum() {
        return mPrefs.getString(LOCK_CODE_NUM, null);
    }

    /**
     * Passing null removes the stored code, after which getLockCodeNum returns null.
     */
    public static void setSettingLockCodeNum(String value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putString(LOCK_CODE_NUM, value);
        mPrefsEditor.commit();
    }

    public static int getChattingStyle() {
        // This key is also read and written by getSpeechBubbleStyle and setSpeechBubbleStyle, so
        // both pairs share one stored value.
        return mPrefs.getInt(CHATTING_STYLE, DEFAULT_STYLE);
    }

    public static void setChattingStyle(int value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putInt(CHATTING_STYLE, value);
        mPrefsEditor.commit();
    }

    public static int getBubbleBackgroundStyle() {
        return mPrefs.getInt(BUBBLE_BACKGROUND_STYLE, DEFAULT_BACKGROUND_STYLE);
    }

    public static void setBubbleBackgroundStyle(int value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putInt(BUBBLE_BACKGROUND_STYLE, value);
        mPrefsEditor.commit();
    }

    public static boolean getChattingStySort() {
        return mPrefs.getBoolean(CHATTING_STYLE_SORT, false);
    }

    public static void setChattingStySort(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(CHATTING_STYLE_SORT, value);
        mPrefsEditor.commit();
    }

    /**
     * Returns null when no background image has been stored.
     */
    public static String getChattingStyBackgroundUri() {
        return mPrefs.getString(CHATTING_STYLE_BACKGROUND, null);
    }

    /**
     * A null argument removes the key, so the getter goes back to returning null.
     */
    public static void setChattingStyBackgroundUri(String s) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putString(CHATTING_STYLE_BACKGROUND, s);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to DEFAULT_TRANSPARENCY when never set.
     */
    public static int getChattingStyTransparency() {
        return mPrefs.getInt(CHATTING_STYLE_TRANS, DEFAULT_TRANSPARENCY);
    }

    public static void setChattingStyTransparency(int value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putInt(CHATTING_STYLE_TRANS, value);
        mPrefsEditor.commit();
    }

    public static boolean getChattingStyMsgPatternEverChosen() {
        return mPrefs.getBoolean(PATTERN_EVER_CHOSEN_KEY, false);
    }

    public static void setChattingStyMsgPatternEverChosen(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(PATTERN_EVER_CHOSEN_KEY, value);
        mPrefsEditor.commit();
    }

    /**
     * Delivery and read report flags both default to true.
     */
    public static boolean getDeliveryReports() {
        return mPrefs.getBoolean(DELIVERY_REPORT, true);
    }

    public static void setDeliveryReports(boolean b) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(DELIVERY_REPORT, b);
        mPrefsEditor.commit();
    }

    public static boolean getReadReports() {
        return mPrefs.getBoolean(READ_REPORT, true);
    }

    public static void setReadReports(boolean b) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(READ_REPORT, b);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to true; setSpamNoCallbackNumBlock can also write this key.
     */
    public static boolean getSpamMsgBlock() {
        return mPrefs.getBoolean(SPAMMSG_BLOCK, true);
    }

    public static void setSpamMsgBlock(Boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(SPAMMSG_BLOCK, value);
        mPrefsEditor.commit();
    }

    public static boolean getSpamNoCallbackNumBlock() {
        return mPrefs.getBoolean(SPAM_NO_CALLBACKNUM_BLOCK, false);
    }

    /**
     * Stores the no-callback flag and then, only when enabling it while
     * FeatureConfig.isSKTVendor() is true, turns general spam blocking on if it is off. For
     * example, value true with the spam block stored as false ends with both true after two
     * separate commits, while value false never touches the spam block. Reading the flag first
     * skips a second commit when spam blocking is already on.
     */
    public static void setSpamNoCallbackNumBlock(Boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(SPAM_NO_CALLBACKNUM_BLOCK, value);
        mPrefsEditor.commit();
        if (value && FeatureConfig.isSKTVendor()) {
            if (!getSpamMsgBlock()) {
                setSpamMsgBlock(true);
            }
        }
    }

    /**
     * Combines the stored switch with runtime checks. A stored false returns false at once. A
     * stored true returns false if AlertBlockManager.isMmsAlertBlocked() reports a block, and
     * otherwise returns FeatureConfig.isDefaultSmsApp(). If either check throws, the exception is
     * logged and the method returns true, the stored value it has already read.
     */
    public static boolean getNotificationInRcv() {
        boolean isNotiEnabled = mPrefs.getBoolean(NOTIFICATION_IN_RECEIVE, true);
        if (isNotiEnabled) {
            try {
                if (AlertBlockManager.isMmsAlertBlocked()) {
                    return false;
                }
                return FeatureConfig.isDefaultSmsApp();
            } catch (Exception e) {
                Log.e("SettingEnvPersister", "isDefaultSmsApp Exception : " + e.toString());
                return isNotiEnabled;
            }
        }
        return false;
    }

    /**
     * Returns the raw stored switch without the block and default-app checks that
     * getNotificationInRcv applies.
     */
    public static boolean getNotificationInRcvForMmsApp() {
        return mPrefs.getBoolean(NOTIFICATION_IN_RECEIVE, true);
    }

    public static void setNotificationInRcv(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(NOTIFICATION_IN_RECEIVE, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean getPopupDisplayInRcv() {
        return mPrefs.getBoolean(POPUPDISPLAY_IN_RECEIVE, true);
    }

    public static void setPopupDisplayInRcv(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(POPUPDISPLAY_IN_RECEIVE, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to false.
     */
    public static boolean getReadInPopup() {
        return mPrefs.getBoolean(READ_IN_POPUP, false);
    }

    public static void setReadInPopup(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(READ_IN_POPUP, value);
        mPrefsEditor.commit();
    }

    /**
     * Returns false whenever AlertBlockManager.isSecretAppDisplayMsgAllowed() is false; otherwise
     * returns the stored setting with its vendor-dependent default.
     */
    public static boolean getMsgDisplayInRcv() {
        return AlertBlockManager.isSecretAppDisplayMsgAllowed() ? getMsgDisplayInRcvForMmsApp() :
                false;
    }

    /**
     * Only the fallback depends on the vendor: with no stored value it returns false when
     * FeatureConfig.isSKTVendor() is true and true otherwise; once setMsgDisplayInRcv has stored a
     * value, that value is returned in both cases.
     */
    public static boolean getMsgDisplayInRcvForMmsApp() {
        return FeatureConfig.isSKTVendor() ?
                mPrefs.getBoolean(MSGDISPLAY_IN_RECEIVE, false) :
                mPrefs.getBoolean(MSGDISPLAY_IN_RECEIVE, true);
    }

    public static void setMsgDisplayInRcv(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(MSGDISPLAY_IN_RECEIVE, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean getAutoRetrieval() {
        return mPrefs.getBoolean(AUTO_RETRIEVAL, true);
    }

    public static void setAutoRetrieval(boolean b) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(AUTO_RETRIEVAL, b);
        mPrefsEditor.commit();
    }

    /**
     * The fallback comes from MmsConfig on every call, so while the key is absent the result
     * follows that config; after setRetrievalDuringRoaming the stored value decides.
     */
    public static boolean getRetrievalDuringRoaming() {
        return mPrefs.getBoolean(RETRIEVAL_DURING_ROAMING,
                MmsConfig.getMMSInitAllOverTheWorldAutoDownloadSetup());
    }

    public static void setRetrievalDuringRoaming(boolean b) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(RETRIEVAL_DURING_ROAMING, b);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to level 1.
     */
    public static int getViewerFontSizeLevel() {
        return mPrefs.getInt(VIEWER_FONT_SIZE_LEVEL, 1);
    }

    public static void setViewerFontSizeLevel(int value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putInt(VIEWER_FONT_SIZE_LEVEL, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean getRecvLGUPublicChannel() {
        return mPrefs.getBoolean(RECV_LGU_PUBLIC_CHANNEL, true);
    }

    public static void setRecvLGUPublicChannel(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(RECV_LGU_PUBLIC_CHANNEL, value);
        mPrefsEditor.commit();
    }

    /**
     * Returns null when no sound URI has been stored.
     */
    public static String getLGUTypeAlarmBellUri() {
        return mPrefs.getString(LGU_TYPE_ALARM_BELL_URI, null);
    }

    public static void setLGUTypeAlarmBellUri(String value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putString(LGU_TYPE_ALARM_BELL_URI, value);
        mPrefsEditor.commit();
    }

    /**
     * Returns null until a number is stored.
     */
    public static String getEditFromNumber() {
        return mPrefs.getString(EDIT_FROM_NUMBER, null);
    }

    public static void setEditFromNumber(String value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putString(EDIT_FROM_NUMBER, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to false.
     */
    public static boolean getEnterComposerActivity() {
        return mPrefs.getBoolean(ENTER_COMPOSER, false);
    }

    public static void setEnterComposerActivity(boolean b) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(ENTER_COMPOSER, b);
        mPrefsEditor.commit();
    }

    /**
     * Returns null until a name is stored.
     */
    public static String getCurrentApnName() {
        return mPrefs.getString(CURRENT_APN_NAME, null);
    }

    public static void setCurrentApnName(String value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putString(CURRENT_APN_NAME, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean getPopupDisplayInKPAS() {
        return mPrefs.getBoolean(POPUPDISPLAY_IN_KPAS, true);
    }

    public static void setPopupDisplayInKPAS(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(POPUPDISPLAY_IN_KPAS, value);
        mPrefsEditor.commit();
    }

    /**
     * Stored as a string and defaulting to the text "0" rather than null, so callers that parse it
     * get a number even when it is unset.
     */
    public static String getHiddenMenuSetMessageIDInKPAS() {
        return mPrefs.getString(SET_MESSAGE_ID_IN_KPAS, "0");
    }

    public static void setHiddenMenuSetMessageIDInKPAS(String value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putString(SET_MESSAGE_ID_IN_KPAS, value);
        mPrefsEditor.commit();
    }

    /**
     * Returns null when no text has been stored.
     */
    public static String getHiddenMenuDisplayMessageTextInKPAS() {
        return mPrefs.getString(DISPLAY_MESSAGE_TEXT_IN_KPAS, null);
    }

    public static void setHiddenMenuDisplayMessageTextInKPAS(String value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putString(DISPLAY_MESSAGE_TEXT_IN_KPAS, value);
        mPrefsEditor.commit();
    }

    /**
     * Returns null until a callback number is stored.
     */
    public static String getCurrentEditCallbackNumber() {
        return mPrefs.getString(SMSMO_CUR_CALLBACKNUM, null);
    }

    public static void setCurrentEditCallbackNumber(String value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putString(SMSMO_CUR_CALLBACKNUM, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to 1 when no count has been stored.
     */
    public static int getCurrentSMSMoMsgCount() {
        return mPrefs.getInt(SMSMO_REMAIN_MULTISEND_COUNT, 1);
    }

    public static void setCurrentSMSMoMsgCount(int value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putInt(SMSMO_REMAIN_MULTISEND_COUNT, value);
        mPrefsEditor.commit();
    }

    /**
     * Reads the value written by setSIMSerialNumber, or null if it was never saved.
     */
    public static String getSavedSIMNumber() {
        return mPrefs.getString(SIM_SERIAL_NUMBER, null);
    }

    public static void setSIMSerialNumber(String value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putString(SIM_SERIAL_NUMBER, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to false.
     */
    public static boolean getChattingURLConnecting() {
        return mPrefs.getBoolean(CHATTING_URL_CONNECTING, false);
    }

    public static void setChattingURLConnecting(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(CHATTING_URL_CONNECTING, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean getDefaultSmsAppPopup() {
        return mPrefs.getBoolean(DEFAULT_SMS_APP_POPUP, true);
    }

    public static void setDefaultSmsAppPopup(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(DEFAULT_SMS_APP_POPUP, value);
        mPrefsEditor.commit();
    }

    public static int getSpeechBubbleStyle() {
        return mPrefs.getInt(CHATTING_STYLE, DEFAULT_STYLE);
    }

    /**
     * Unlike setChattingStyle, which writes the same key, this setter also updates the emotion
     * background flag in a second commit. A value of STYLE_TYPE_1 sets the flag true, and any
     * other value, including DEFAULT_STYLE, sets it false.
     */
    public static void setSpeechBubbleStyle(int value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putInt(CHATTING_STYLE, value);
        mPrefsEditor.commit();

        // 따로 관리되는 수신 이모션 옵션을 현재 선택된 말풍선 옵션에 맞춰준다.
        if (value == STYLE_TYPE_1) {
            setChattingStyleEmotionBgOnOff(true);
        } else {
            setChattingStyleEmotionBgOnOff(false);
        }
    }

    /**
     * Defaults to true.
     */
    public static boolean getAlertSoundInRcv() {
        return mPrefs.getBoolean(ALERT_SOUND, true);
    }

    public static void setAlertSoundInRcv(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(ALERT_SOUND, value);
        mPrefsEditor.commit();
    }

    /**
     * Defaults to false.
     */
    public static boolean getAlertRepetition() {
        return mPrefs.getBoolean(ALERT_REPETITION, false);
    }

    public static void setAlertRepetition(boolean value) {
        mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putBoolean(ALERT_REPETITION, value);
        mPrefsEditor.commit();
    }
}
