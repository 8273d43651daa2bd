/*
 * Decides whether and how the device LED signals an incoming message. It reads on/off switches and
 * color names from a key/value settings provider, per-contact colors from a personal LED provider,
 * and group colors from a contacts helper created by reflection. Recipient lookups fall back from
 * personal color to group color to the stored message color, and then to a hard-coded color. Color
 * names are matched case-insensitively to shared int[][] patterns or to RGB ints.
 * getNotificationBuilder separately builds a notification builder that carries platform-specific
 * options when the platform offers them.
 */
package com.almero.app.mms.util.led;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.internal.pantech.led.LedInfo;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.SecretManager;
import com.almero.provider.skycontacts.SkyContacts;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * @id LEDUtil.java
 * @brief URI 생성 및 환경설정을 위한 Provider를 접근하는데 사용한다.
 *
 */

public class LEDUtil
{
    private static String TAG  = "LEDUtil";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /**
     * Settings provider used by every on/off and color helper; each row pairs a _name key with a
     * string _value and an _isPro flag.
     */
    private static final String AUTHORITY = "com.almero.apps.SkySetting.SkySettingsOracle";

    private static final String KEY_NAME = "_name";
    private static final String KEY_VALUE = "_value";
    private static final String KEY_ISPROP = "_isPro";

    /**
     * Used for inserts; the read paths build an equal URI from AUTHORITY on each call.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY);

    // for LED Light Menu Key --> keyname DB:Value
    private static final String LEDLightingKeyName = "LEDLighting_OnOff";
    /**
     * Per-feature switch keys; isLEDLightingEnable reads each one together with the master key
     * LEDLightingKeyName.
     */
    public static final String LEDLIGHTING_NAME_CALLMSGNOTI = "LEDLighting_MsgNoti_OnOff";
    public static final String LEDLIGHTING_NAME_CONDITIONCONTROLNOTI = "LEDLighting_ConditionControlNoti_OnOff";
    public static final String LEDLIGHTING_NAME_CONDITIONMISSEDNOTI = "LEDLighting_ConditionMissedNoti_OnOff";

    /**
     * Color-name keys: the message color feeds getDefaultColor and getDefaultPattern, and the
     * condition-control color feeds the AtMotion and getLedColorSetting helpers.
     */
    public static final String LEDLighting_CallMsgColorKeyName = "LEDLighting_MsgNoti_Color";
    public static final String LEDLighting_ConditionControlColorKeyName = "LEDLighting_ConditionControlNoti_Color";

    /**
     * Set once by the static block below; the per-recipient color lookups use it to read a
     * contact's group color.
     */
    private static SkyContacts mSkyContacts;
    /**
     * Stored color names are compared with equalsIgnoreCase, so a stored "RED" or "red" also
     * matches.
     */
    public static final String LED_LIGHT_COLOR_RED = "Red";
    public static final String LED_LIGHT_COLOR_YELLOW = "Yellow";
    public static final String LED_LIGHT_COLOR_GREEN = "Green";
    public static final String LED_LIGHT_COLOR_CYAN = "Cyan";
    public static final String LED_LIGHT_COLOR_BLUE = "Blue";
    public static final String LED_LIGHT_COLOR_MAGENTA = "Magenta";
    public static final String LED_LIGHT_COLOR_WHITE = "White";
    public static final String LED_LIGHT_COLOR_RAINBOW = "Rainbow";

    /**
     * Four rows, each pairing 400 with an RGB value: red, yellow, 0xFF (the value PATTERN_BLUE
     * uses) and magenta. These arrays are public, shared and mutable, so a caller must not change
     * an array it is handed.
     */
    public static final int PATTERN_RAINBOW[][] = {{ 400, 0xFF0000 }, { 400, 0xFFFF00 }, { 400, 0xFF }, { 400, 0xFF00FF },};

    /**
     * Two-row blink shape used for each single color: the color paired with 720, then zero paired
     * with 240.
     */
    public static final int PATTERN_BLUE[][] = { { 720, 0xFF }, { 240, 0x000000 }, };

    public static final int PATTERN_CYAN[][] = { { 720, 0xFFFF }, { 240, 0x000000 }, };

    public static final int PATTERN_GREEN[][] = { { 720, 0xFF00 }, { 240, 0x000000 }, };

    public static final int PATTERN_MAGENTA[][] = { { 720, 0xFF00FF }, { 240, 0x000000 }, };

    public static final int PATTERN_RED[][] = { { 720, 0xFF0000 }, { 240, 0x000000 }, };

    public static final int PATTERN_WHITE[][] = { { 720, 0xFFFFFF }, { 240, 0x000000 }, };

    public static final int PATTERN_YELLOW[][] = { { 720, 0xFFFF00 }, { 240, 0x000000 }, };

    /**
     * Single-row variants that keep only the colored row with 720 and drop the zero row.
     */
    public static final int PATTERN_MOTION_BLUE[][] = { { 720, 0xFF }, };

    public static final int PATTERN_MOTION_CYAN[][] = { { 720, 0xFFFF }, };

    public static final int PATTERN_MOTION_GREEN[][] = { { 720, 0xFF00 }, };

    public static final int PATTERN_MOTION_MAGENTA[][] = { { 720, 0xFF00FF }, };

    public static final int PATTERN_MOTION_RED[][] = { { 720, 0xFF0000 }, };

    public static final int PATTERN_MOTION_WHITE[][] = { { 720, 0xFFFFFF }, };

    public static final int PATTERN_MOTION_YELLOW[][] = { { 720, 0xFFFF00 }, };

    public static final int PATTERN_MOTION[][] = { { 600, 0x0000FF }, };

    private static final String SKYCONTACTS_CLASS_NAME = "com.almero.provider.skycontacts.impl.SkyContactsImpl"; /*@ for SkyContacts Manager */
    
    static {
        // Any load or instantiation failure is rethrown as RuntimeException, which fails class
        // initialization, so no LEDUtil method can then be used.
        try {
            Class<?> cls = Class.forName(SKYCONTACTS_CLASS_NAME);
            mSkyContacts = (SkyContacts) cls.newInstance();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(SKYCONTACTS_CLASS_NAME + " could not be loaded", e);
        } catch (InstantiationException e) {
            throw new RuntimeException(SKYCONTACTS_CLASS_NAME + " could not be instantiated", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(SKYCONTACTS_CLASS_NAME + " could not be instantiated", e);
        }
    }
    
    
    /**
     * @ LED 전체 ON/OFF 및 해당 항목 ON/OFF 환경설정 Setting 값 얻기
     * @param name 확인할 LED 항목 key
     * @return LED ON/OFF(true/false)
     */
    public static boolean isLEDLightingEnable(Context context, String name) {
        int mLEDLightingOnOffValue = 0;
        int mValue = 0;
        // A null name throws NullPointerException here; an empty name is reported as disabled
        // without touching the provider.
        if (name.isEmpty()) return false;

        // Fetches the master switch row and the item row in one query; both must exist for a real
        // answer.
        StringBuffer mSelection = new StringBuffer();
        mSelection.append(KEY_NAME + " = '" + LEDLightingKeyName + "'");
        mSelection.append(" OR ");
        mSelection.append(KEY_NAME + " = '" + name + "'");

        Uri mUri = Uri.parse("content://"+AUTHORITY);

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(mUri, new String[] {KEY_NAME, KEY_VALUE},
                    mSelection.toString(), null, null);

            // A missing cursor or any row count other than 2 writes an "on" value for name and
            // reports enabled. If name equals the master key, only one row matches, so this branch
            // is always taken.
            if (null == cursor || cursor.getCount() != 2) {
                setLEDValue(context, name, true);
                return true;
            }

            if (cursor.moveToFirst()) {
                while (false == cursor.isAfterLast()) {
                    // Rows are told apart by name rather than position, because the provider's row
                    // order is not relied on.
                    if ( (cursor.getString(cursor.getColumnIndex(KEY_NAME))).equalsIgnoreCase(LEDLightingKeyName) ) {
                        // Column 1 is KEY_VALUE by the projection order; values are stored as "1"
                        // or "0".
                        mLEDLightingOnOffValue = Integer.parseInt(cursor.getString(1));
                    } else {
                        mValue = Integer.parseInt(cursor.getString(1));
                    }
                    cursor.moveToNext();
                }
                if (DEBUG) {
                    Log.d(TAG, "getInt LEDLightingOnOffValue = " + mLEDLightingOnOffValue);
                    Log.d(TAG, "getInt name = " + name + " / value = " + mValue );
                }

                // Both switches must read 1: master 1 with item 0 gives false, and master 0 with
                // item 1 also gives false.
                if (mLEDLightingOnOffValue == 1 && mValue == 1) return true;
                else return false;
            }
            // Reached only when the cursor reports two rows but cannot move to the first one; it
            // is treated like a missing row.
            setLEDValue(context, name, true);
        } catch (Exception e) {
            // Covers query failures and non-numeric values alike; either way the item is written
            // as on and the result is true.
            if (e != null) {e.printStackTrace();}
            setLEDValue(context, name, true);
            return true;
        } finally {
            if (cursor != null) cursor.close();
        }

        return true;
    }

    /**
     * @ Notification Builder 체크하기
     * @param context
     * @return NotiBuilder
     */
    public static Notification.Builder getNotificationBuilder(Context context, boolean checkOption, boolean hideIcon, boolean isSecret) {
        Notification.Builder notiBuilder = null;

          // The three option setters are looked up by reflection, so on a platform without them
          // this block throws and the plain builder below is used instead.
          try {
              Class<?> noti = Class.forName("android.app.Notification$Builder");
              Class[] ParamsTypes = { Context.class };
              Object[] param = { context };
              Constructor<?> constructor = noti.getDeclaredConstructor(ParamsTypes);
              Object instance = constructor.newInstance(param);
              Class[] ParamsTypes1 = { boolean.class };
              Method setCheckOption = noti.getMethod("setCheckMissedMessageOption", ParamsTypes1);
              setCheckOption.invoke(instance, checkOption);

              Method setHideIcon = noti.getMethod("setHideIcon", ParamsTypes1);
              setHideIcon.invoke(instance, hideIcon);

              Method setSecretMessage = noti.getMethod("setSecretMessage", ParamsTypes1);
              setSecretMessage.invoke(instance, isSecret);

              // The cast happens only after all three setters succeed, so a failure partway leaves
              // notiBuilder null and the partially configured instance is dropped.
              notiBuilder = (Notification.Builder) noti.cast(instance);
          } catch (Exception e) {
              e.printStackTrace();
          }

          if (notiBuilder == null) {
              notiBuilder = new Notification.Builder(context);
          }

          return notiBuilder;
      }

    /**
     * @ 수신 번호에 대해 LED 알림을 켤지 여부 확인
     * @param context, recipient
     */
    public static boolean isLEDEnabledNumber (Context context, String recipient)
    {
        boolean bSecretContact = false;
        boolean bPlayLEDNotification = false;

        // Secret-contact handling applies only on secret builds and for a non-empty recipient.
        if (!TextUtils.isEmpty(recipient) && SecretManager.isSecretVersion() == true) {
            Contact c = Contact.get(recipient, false);
            bSecretContact = c.isSecret();
            if (bSecretContact) {
                Log.d(TAG, "secret contact alert");
                // For a secret contact the secret LED setting alone decides, and the general
                // switches below are skipped.
                bPlayLEDNotification = SecretManager.isSecretLedNotificationOn(context);
            }
        }

        if (!bSecretContact) {
            // All three must hold: the config flag, the master and message switches (both "1" in
            // the settings provider), and an LED-alarm model.
            if(MmsConfig.isXEnableLED() && isLEDLightingEnable(context, LEDLIGHTING_NAME_CALLMSGNOTI)
                    && FeatureConfig.isLedAlarmModel()) {
                bPlayLEDNotification = true;
            } else {
                bPlayLEDNotification = false;
            }
        }
        return bPlayLEDNotification;
    }

    public static int getColorMessage(Context context, String recipient)
    {
        String ledColorForMessage = null;
        boolean bSecretContact = false;

        // Mirrors isLEDEnabledNumber's secret check, so secret contacts get red whatever their
        // stored color is.
        if (!TextUtils.isEmpty(recipient) && (SecretManager.isSecretVersion() == true)) {
            Contact c = Contact.get(recipient, false);
            bSecretContact = c.isSecret();
        }

        if (bSecretContact) {
            return LedInfo.convertColorStringToValue(LED_LIGHT_COLOR_RED);
        } else {
            // Color names come from the personal, group and default lookup chain and are then
            // converted by LedInfo.
            ledColorForMessage = getColorForAddress(context, recipient);
            return LedInfo.convertColorStringToValue(ledColorForMessage);
        }
    }

    public static String getColorForAddress(Context context, String recipient) {
        String mLedColor = null;

        // Each early exit returns the stored default message color, or "White" when none is
        // stored.
        if (TextUtils.isEmpty(recipient))
        {
            mLedColor = getDefaultColor(context);
            return mLedColor;
        }

        Contact c = Contact.get(recipient, true);
        // Numbers without a saved contact have no personal or group color to look up.
        if(c.getPersonId() <= 0) {
            mLedColor = getDefaultColor(context);
            return mLedColor;
        }

        // getDefaultColor(null) still returns a value: the resolver call throws
        // NullPointerException inside getMessageLedColor, which is caught, so the result falls
        // back to "White".
        if (context == null) {
            mLedColor = getDefaultColor(context);
            return mLedColor;
        }

        StringBuffer mUri = new StringBuffer();
        mUri.append("content://");
        mUri.append("ledpersonalprovider");
        // The personal LED provider keys rows by the contact's lookup URI rather than by raw id.
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(context.getContentResolver(), c.getUri());
        if (lookupUri == null) {
            mLedColor = getDefaultColor(context);
            return mLedColor;
        }
        StringBuffer mSelection = new StringBuffer();
        // Limits the match to person-level entries for this contact; only the first row's _COLOR
        // is used.
        mSelection.append("_URI = '" + lookupUri + "' AND _GROUP = 'person'");

        mLedColor = null;
        Cursor c3 = null;

        try {
            c3 = context.getContentResolver().query(Uri.parse(mUri.toString()),
                    (new String[] {"_COLOR"}), mSelection.toString(), null, null);
            if(c3 != null) {
                if (c3.moveToFirst()) {
                    mLedColor = c3.getString(0);
                    if (DEBUG) Log.d(TAG, "Get Personal Led Light Color : " + mLedColor);
                }
            }
        } catch (Exception e) {
            // A failed personal query skips the group lookup as well and returns the default color
            // directly.
            if (e != null) {e.printStackTrace();}
            mLedColor = getDefaultColor(context);
            return mLedColor;
        } finally {
            if (c3 != null) {
                c3.close();
            }
        }

        // Group color is consulted only when no personal color was found or the stored value was
        // empty.
        if (TextUtils.isEmpty(mLedColor)) {
            mLedColor = mSkyContacts.getGroupLedColor(context.getContentResolver(),
                    c.getPersonId());
            if (!TextUtils.isEmpty(mLedColor)) {
                if (DEBUG) Log.d(TAG, "Get Group Led Light Color : " + mLedColor);
            }
        }

        // Example: no personal row, no group color and no stored message color gives "White".
        if (TextUtils.isEmpty(mLedColor)) {
            if (DEBUG) Log.d(TAG, "Don't Get Led Light Color");
            mLedColor = getDefaultColor(context);
        }
        return mLedColor;
    }

    /**
     * Always red as an int, matching what getColorMessage returns for secret contacts.
     */
    public static int getSecretColor()
    {
        String color = LED_LIGHT_COLOR_RED;
        return LedInfo.convertColorStringToValue(color);
    }

    /**
     * Same personal, group and default lookup chain as getColorForAddress, but it returns a
     * pattern. When nothing is found, the fallback is getDefaultPattern, which ends in Rainbow
     * rather than White.
     */
    public static int[][] getPatternMessage(Context context, String recipient)
    {
        String mLedColor = null;
        int pattern[][] = null;

        if (TextUtils.isEmpty(recipient))
        {
            pattern = getDefaultPattern(context);
            return pattern;
        }

        Contact c = Contact.get(recipient, true);
        if(c.getPersonId() <= 0) {
            pattern = getDefaultPattern(context);
            return pattern;
        }

        if (context == null) {
            pattern = getDefaultPattern(context);
            return pattern;
        }

        StringBuffer mUri = new StringBuffer();
        mUri.append("content://");
        mUri.append("ledpersonalprovider");
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(context.getContentResolver(), c.getUri());
        if (lookupUri == null) {
            pattern = getDefaultPattern(context);
            return pattern;
        }
        StringBuffer mSelection = new StringBuffer();
        mSelection.append("_URI = '" + lookupUri + "' AND _GROUP = 'person'");

        mLedColor = null;
        Cursor c3 = null;

        try {
            c3 = context.getContentResolver().query(Uri.parse(mUri.toString()),
                    (new String[] {"_COLOR"}), mSelection.toString(), null, null);

            if(c3 != null) {
                if (c3.moveToFirst()) {
                    mLedColor = c3.getString(0);
                    if (DEBUG) Log.d(TAG, "Get Personal Led Light Color : " + mLedColor);
                }
            }
        } catch (Exception e) {
            if (e != null) {e.printStackTrace();}
            pattern = getDefaultPattern(context);
            return pattern;
        } finally {
            if (c3 != null) {
                c3.close();
            }
        }

        if (TextUtils.isEmpty(mLedColor)) {
            mLedColor = mSkyContacts.getGroupLedColor(context.getContentResolver(),
                    c.getPersonId());
            if (!TextUtils.isEmpty(mLedColor)) {
                if (DEBUG) Log.d(TAG, "Get Group Led Light Color : " + mLedColor);
            }
        }

        if (TextUtils.isEmpty(mLedColor)) {
            if (DEBUG) Log.d(TAG, "Don't Get Led Light Color");
            return getDefaultPattern(context);
        }

        Log.d(TAG,"color = "+mLedColor);
        // Any unrecognized color name also maps to the rainbow pattern.
        pattern = mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_RED) ? PATTERN_RED :
                      mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_YELLOW) ? PATTERN_YELLOW :
                      mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_GREEN) ? PATTERN_GREEN :
                      mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_CYAN) ? PATTERN_CYAN :
                      mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_BLUE) ? PATTERN_BLUE :
                      mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_MAGENTA) ? PATTERN_MAGENTA :
                      mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_WHITE) ? PATTERN_WHITE :
                      mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_RAINBOW) ? PATTERN_RAINBOW :
                      PATTERN_RAINBOW;
        return pattern;
    }

    /**
     * Returns a fresh single row of six ints holding the given color; it differs from the right
     * variant only in the order of 0 and color in the second and third slots.
     */
    public static int[][] getPatternMotionLeft(int color)
    {
        return new int[][] {{200, 0, color, 200, color, color}};
    }
    
    public static int[][] getPatternMotionRight(int color)
    {
        return  new int[][] {{200, color, 0, 200, color, color}};
    }

    /**
     * The context is not used; the shared red array is returned, so the caller must not modify it.
     */
    public static int[][] getSecretPattern(Context context)
    {
        return PATTERN_RED;
    }

    /**
     * Inserts an on ("1") or off ("0") row into the settings provider; isLEDLightingEnable calls
     * it to store a default of on.
     */
    private static void setLEDValue(Context context, String name, boolean isChecked) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();

        cv.put(KEY_NAME, LEDLightingKeyName);   // Provider에 지정된 KEY_NAME
        cv.put(KEY_NAME, name);                 // Provider에 지정된 DB name
        if (isChecked) cv.put(KEY_VALUE, "1");  // On:1
        else cv.put(KEY_VALUE, "0");            // Off:0
        cv.put(KEY_ISPROP, "false");

        cr.insert(CONTENT_URI, cv);
    }

    /**
     * Stores a color name under the message-color key that getMessageLedColor reads back.
     */
    private static void setLEDColor(Context context, String name) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(KEY_NAME, LEDLighting_CallMsgColorKeyName);
        cv.put(KEY_VALUE, name);
        cv.put(KEY_ISPROP, "false");
        cr.insert(CONTENT_URI, cv);
    }

    /**
     * Returns the stored message color name, or null when the row is absent or the query fails;
     * callers supply their own defaults.
     */
    private static String getMessageLedColor(Context context)
    {
        String color = null;
        Cursor cursor = null;
        StringBuffer mSelection = new StringBuffer();
        mSelection.append(KEY_NAME + " = '" + LEDLighting_CallMsgColorKeyName + "'");

        try {
            cursor = context.getContentResolver().query(Uri.parse("content://"+AUTHORITY), new String[] {KEY_NAME, KEY_VALUE},
                    mSelection.toString(), null, null);
            Log.d(TAG,"Led Message Color count = " + cursor.getCount());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column 1 is KEY_VALUE by the projection; only the first matching row is
                    // read.
                    color = cursor.getString(1);
                    if (DEBUG) Log.d(TAG, "Led Message Color value = " + color);
                }
            }
        }
        catch (Exception e) {
            if (e != null) {e.printStackTrace();}
        } finally {
            if (cursor != null) {cursor.close();}
        }
        return color;
    }

    /**
     * Default used by the color chain: the stored message color, else "White".
     */
    public static String getDefaultColor(Context context) {
        String mLedColor = getMessageLedColor(context);
        if (mLedColor == null)
            mLedColor = LED_LIGHT_COLOR_WHITE;

        return mLedColor;
    }

    public static int[][] getDefaultPattern(Context context)
    {
        String mLedColor = getMessageLedColor(context);
        // For patterns the missing-setting default is Rainbow, so the pattern and color defaults
        // differ for the same empty setting.
        if (mLedColor == null)
            mLedColor = LED_LIGHT_COLOR_RAINBOW;
        Log.d(TAG,"default color = " + mLedColor);

        return mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_RED) ?
                PATTERN_RED :
               mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_YELLOW) ?
                PATTERN_YELLOW :
               mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_GREEN) ?
                PATTERN_GREEN :
               mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_CYAN) ?
                PATTERN_CYAN :
               mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_BLUE) ?
                PATTERN_BLUE :
               mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_MAGENTA) ?
                PATTERN_MAGENTA :
               mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_WHITE) ?
                PATTERN_WHITE :
               mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_RAINBOW) ?
                PATTERN_RAINBOW :
                PATTERN_RAINBOW;
    }

    /**
     * Same read as getMessageLedColor but for the condition-control color key; it returns null
     * when nothing is stored.
     */
    private static String getMessageLedColorAtMotion(Context context)
    {
        String color = null;
        Cursor cursor = null;
        StringBuffer mSelection = new StringBuffer();
        mSelection.append(KEY_NAME + " = '" + LEDLighting_ConditionControlColorKeyName  + "'");

        try {
            cursor = context.getContentResolver().query(Uri.parse("content://"+AUTHORITY), new String[] {KEY_NAME, KEY_VALUE},
                    mSelection.toString(), null, null);
            Log.d(TAG,"Led Message Color count = " + cursor.getCount());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    color = cursor.getString(1);
                    if (DEBUG) Log.d(TAG, "Led Message Color value = " + color);
                }
            }
        }
        catch (Exception e) {
            if (e != null) {e.printStackTrace();}
        } finally {
            if (cursor != null) {cursor.close();}
        }
        return color;
    }

    public static int[][] getDefaultPatternAtMotion(Context context)
    {
        String mLedColor = getMessageLedColorAtMotion(context);
        // Any name not listed below, including this "BLUE" default, ends in PATTERN_BLUE.
        if (mLedColor == null)
            mLedColor = "BLUE";
        Log.d(TAG,"default color = " + mLedColor);

        // Rainbow is not matched here, so a stored "Rainbow" also yields PATTERN_BLUE.
        return mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_RED) ?
                PATTERN_RED :
                mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_YELLOW) ?
                PATTERN_YELLOW :
                mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_GREEN) ?
                PATTERN_GREEN :
                mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_CYAN) ?
                PATTERN_CYAN :
                mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_WHITE) ?
                PATTERN_WHITE :
                mLedColor.equalsIgnoreCase(LED_LIGHT_COLOR_MAGENTA) ?
                PATTERN_MAGENTA :
                PATTERN_BLUE;
    }

    /**
     * Converts the condition-control color name to the RGB value used by the matching
     * PATTERN_MOTION_* row. A missing or unmatched name, Rainbow included, gives 0x0000FF.
     */
    public static int getLedColorSetting(Context context)
    {
        String color = getMessageLedColorAtMotion(context);
        if (color == null)
            color = LED_LIGHT_COLOR_BLUE;

        return color.equalsIgnoreCase(LED_LIGHT_COLOR_RED) ?
                 0xFF0000 :
                color.equalsIgnoreCase(LED_LIGHT_COLOR_YELLOW) ?
                 0xFFFF00 :
                color.equalsIgnoreCase(LED_LIGHT_COLOR_GREEN) ?
                 0x00FF00 :
                color.equalsIgnoreCase(LED_LIGHT_COLOR_CYAN) ?
                 0x00FFFF :
                color.equalsIgnoreCase(LED_LIGHT_COLOR_WHITE) ?
                 0xFFFFFF :
                color.equalsIgnoreCase(LED_LIGHT_COLOR_MAGENTA) ?
                 0xFF00FF :
                 0x0000FF;
    }
}
