/*
 * Keeps the messaging app's secret-mode state in static fields and answers whether threads,
 * numbers and apps are marked secret. Registration and notification flags come from a secret
 * settings provider through SystemProperty, which loads them once and reloads only after its read
 * flag is cleared; the app-list result is cached the same way through mReadSecretApp.
 * registerSecretAppObserver installs content observers that clear these caches and, while
 * registration is on, a broadcast receiver that unlocks the app (updateMms) or locks and closes it
 * (killMms) on unlock, screen-off and secret-switch broadcasts. destroy reverses that
 * registration. getSecretUri builds message-provider URIs carrying a secret_mode parameter and
 * caches each one after its first use.
 */
package com.almero.app.mms.util;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.provider.Telephony;
import android.provider.TelephonyExtend;
import android.text.TextUtils;

import com.almero.app.mms.MmsApp;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.Product;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.SettingEnvPersister;

public class SecretManager {
    private static final String TAG = "SecretManager";
    private static final boolean DEBUG = false;

    /**
     * Boolean extra read from ACTION_SET_INDICATOR broadcasts; a false or missing value locks the
     * app again if it is currently unlocked.
     */
    private static final String SET_INDICATOR = "secretSet";
    public  static final String mPackageName = "com.almero.app.mms"; 

    public  static final int RESULT_OTHER_APP_FINGERSCAN_FAIL = 101;
    public  static final int RESULT_VERIFY_OK = 31;
    public  static final int RESULT_ENROL_OK = 32;
    public  static final int RESULT_ADD_ENROL_OK = 33;
    /**
     * States of mReadSecretApp: INIT before any observer exists, READ_NEED when the cached app
     * flag is stale, READ after loadSecretApp has run. isSecretApp reloads for any value below
     * READ.
     */
    private static final int SECRETAPP_INIT = -1;
    private static final int SECRETAPP_READ_NEED = 0;
    private static final int SECRETAPP_READ = 1;
    
    /**
     * Actions handled by the receiver built in controlKeyguardBroadcastReceiver, together with the
     * screen and user-present system actions.
     */
    private static final String ACTION_SWITCH_SECRETMODE = "com.almero.settings.secret.switch.action.EASY.SWITCH_SECRETMODE";
    private static final String ACTION_CHANGE_REGISTRATION = "com.almero.settings.secret.action.CHANGE_REGISTRATION";
    private static final String ACTION_SET_INDICATOR = "com.almero.secretmode.set";
    /**
     * Sent by updateMms right after secret mode is cleared, so listeners can refresh what they
     * show.
     */
    public static final String ACTION_UPDATE = "com.almero.action.SECRET_UPDATE";
    /**
     * Held by the device's own apps that switch secret mode or the lock protection; the
     * receivers of those broadcasts take them from no other app.
     */
    public static final String PERMISSION_CHANGE_PROTECTION = "com.almero.app.mms.permission.CHANGE_PROTECTION";
    /**
     * True only when the model-dependent system property equals exactly 1; an absent property
     * reads as 0 and gives false. The context argument is not used.
     */
    public static boolean isSecretMenuAccessible(Context context) {
        boolean ret = false;

        if (Product.isAfterModel(631))
            ret = (1 == SystemProperties.getInt("persist.sky.kg.secretmode", 0));
        else
            ret = (1 == SystemProperties.getInt("persist.vega.secretmode", 0));
        return ret;
    }

    /**
     * Starts true. updateMms sets it to false to unlock, and it is set back to true before killMms
     * closes the app, so false means the unlocked state.
     */
    private static boolean mIsSecretMode = true;
    /**
     * Read once when the class loads; isSecretVersion and destroy use this value rather than
     * asking FeatureConfig again.
     */
    private static boolean mIsSecretVersion = FeatureConfig.isSecretVersion();

    /**
     * add for secret app mode
     */
    private static int mReadSecretApp = SECRETAPP_INIT;
    /**
     * Result of the last loadSecretApp call, valid only while mReadSecretApp equals
     * SECRETAPP_READ.
     */
    private static boolean mIsSecretApp = false;
    /**
     * Held so destroy can unregister the observers; each registerSecretAppObserver call replaces
     * both references.
     */
    private static ContentObserver mObserver = null;
    private static ContentObserver mSecretSettingObserver = null;
    /**
     * Returns true only when the app is unlocked (mIsSecretMode false) while the system switch
     * reads 0; with fix set it also relocks by setting mIsSecretMode back to true. Example:
     * unlocked and property 0 gives true and the mode becomes true; property 1, or an already
     * locked app, gives false and changes nothing.
     */
    public static boolean isSecretModeCollapsed(boolean fix) {
        // The same switch that isSecretMenuAccessible reads: its key depends on the model.
        final int secretModeUsable = SystemProperties.getInt(Product.isAfterModel(631)
                ? "persist.sky.kg.secretmode" : "persist.vega.secretmode", 0);
        boolean result = true;
        
        if(!mIsSecretMode && secretModeUsable == 0)
        {
            if(fix)
            {
                mIsSecretMode = true;
            }
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * On a secret version the first call, or the first after read was cleared, queries the
     * provider; later calls return the cached flag. On other versions nothing is loaded and the
     * default false is returned.
     */
    public static boolean isSecretRegistered(Context context) {
        if (isSecretVersion() && !SystemProperty.read)
            update(context);
        return SystemProperty.is_registration;
    }
    
    /**
     * Loads the same way as isSecretRegistered, but this flag defaults to true until the provider
     * has been read.
     */
    public static boolean isSecretAppsBlockNoti(Context context){
    	if (isSecretVersion() && !SystemProperty.read)
            update(context);
    	return SystemProperty.is_apps_block_noti;
    }
    
    /**
     * Reloads whatever the read flag says; if the provider returns no cursor both flags keep their
     * values and read stays false, so the next lazy check tries again.
     */
    public static void update(Context context){
    	SystemProperty.loadPropery(context);
    }
    
    public static void setSecretMode(boolean set) {
        mIsSecretMode = set;
    }

    public static boolean isSecretMode() {
        return mIsSecretMode;
    }

    /** The message lock stands behind the secret lock, so the app is locked twice. */
    public static boolean isDoubleLocked(Context context) {
        // Any stored lock type other than 0 counts as double locked; the context argument is not
        // used.
        return SettingEnvPersister.getChattingStyMsgLockType() != 0;
    }

    /**
     * Queried with recipient and query=true parameters by isSecretPerson and getThreadId to find
     * the thread for an address.
     */
    private static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://mms-sms/threadID");

    /**
     * The single column read back; a value of 1 marks the thread as secret.
     */
    private static final String[] MESSAGE_SECRET_PROJECTION = new String[] {
        "x_secret",
    };

    /**
     * Queries the threads URI that keeps secret threads in its results (secret_mode=false), so a
     * secret thread is not filtered out of its own lookup. Only an x_secret of 1 in the first row
     * gives true; no row, a null cursor or an exception gives false.
     */
    public static boolean isSecretPerson (Context context, long lthreadID ) {
        Cursor cursor = null;
        int nSecret = 0;
        // The id is a long, so appending it directly yields a selection such as "_id=42" with no
        // argument binding needed.
        StringBuffer where = new StringBuffer();
        where.append("_id=");
        where.append(lthreadID);

        String selection = where.toString();
        try {
            cursor = context.getContentResolver().query(getSecretUri(SIMPLE_THREAD_URI_INCLUDE_SECRET_TYPE), MESSAGE_SECRET_PROJECTION,
                selection, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    nSecret =  cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            if (e != null)
                Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return (1 == nSecret);
    }

    /**
     * Same check as the thread-id overload, but the thread is found from the recipient address
     * through the threadID URI, and x_secret is read from its first row.
     */
    public static boolean isSecretPerson (Context context, String strRecipient) {
        Cursor cursor = null;
        int nSecret = 0;

        Uri.Builder builder = THREAD_ID_CONTENT_URI.buildUpon();

        builder.appendQueryParameter("recipient", strRecipient);
        builder.appendQueryParameter("query", "true");

        Uri uri = builder.build();
        try {
            cursor = context.getContentResolver().query(uri, MESSAGE_SECRET_PROJECTION, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    nSecret =  cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            if (e != null)
                Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return (1 == nSecret);
    }

    // for CallerId Secret Check
    private static final String CALLER_ID_SELECTION = "PHONE_NUMBERS_EQUAL_FOR_MESSAGE"
            + "("
            + Phone.NUMBER
            + ",?"
            + ")"
            + " AND "
            + Data.MIMETYPE
            + "='" + Phone.CONTENT_ITEM_TYPE + "'";

    private static final String CALLER_ID_LGU_SELECTION = "PHONE_NUMBERS_EQUAL_FOR_LGU_MESSAGE"
            + "("
            + Phone.NUMBER
            + ",?"
            + ")"
            + " AND "
            + Data.MIMETYPE
            + "='" + Phone.CONTENT_ITEM_TYPE + "'";

    /**
     * Compares both sides in upper case so an address matches whatever its letter case, and
     * restricts the match to email data rows.
     */
    private static final String EMAIL_SELECTION = "UPPER(" + Email.DATA + ")" + "=UPPER(?)" + " AND "
            + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'";

    /**
     * Phone and email lookups hit the same Data table; only the selection, which pins the MIME
     * type, tells them apart.
     */
    private static final Uri PHONES_WITH_PRESENCE_URI = Data.CONTENT_URI;
    private static final Uri EMAIL_WITH_PRESENCE_URI = Data.CONTENT_URI;

    public static boolean isSecretNumber (Context context, String strNumber) {
        if (!isSecretRegistered(context))
            return false;

        if (TextUtils.isEmpty(strNumber))
            return false;

        Cursor cursor = null;
        int nSecret = 0;
        String[] projection = new String[] {
                Phone.CONTACT_ID
        };
        Uri queryUri = PHONES_WITH_PRESENCE_URI;
        String selection = CALLER_ID_SELECTION;
        if (Telephony.Mms.isEmailAddress(strNumber)) {
            queryUri = EMAIL_WITH_PRESENCE_URI;
            selection = EMAIL_SELECTION;
        } 
        queryUri = queryUri.buildUpon().appendQueryParameter("secret_account", "1").build();
        try {
            cursor = context.getContentResolver().query(queryUri,
                                             projection, selection, new String[] { strNumber }, null);
            if (cursor != null) {
                nSecret = cursor.getCount();
            }
        } catch (Exception e) {
            if (e != null)
                Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (nSecret > 0) {
            Log.e(TAG, "isSecretNumber : true");
            return true;
        } else {
            Log.e(TAG, "isSecretNumber : false");
            return false;
        }
    }

    public static boolean isSecretVersion() {
        return mIsSecretVersion;
    }

    /**
     * Starts the fingerprint screen with request code 0, so the answer arrives in the owner
     * fragment's onActivityResult; the from_secret_panel extra tells the scanner where the request
     * came from.
     */
    public static void doFingerScan(Fragment owner){
        Intent intent = new Intent();
        intent.setAction("com.almero.action.FINGERSCAN");
        intent.putExtra("from_secret_panel", true);
        owner.startActivityForResult(intent, 0);
    }

    /**
     * The thread id is appended as a path segment and no selection is given, so the URI alone
     * picks the secretbox row whose x_secret becomes 1.
     */
    public static void setSecretPersonOn (Context context, long threadID) {
        Uri secretUri = ContentUris.withAppendedId(Uri.parse("content://mms-sms/secretbox"), threadID);
        ContentValues values = new ContentValues(1);
        values.put("x_secret", 1);
        final ContentResolver resolver = context.getContentResolver();
        SqliteWrapper.update(context, resolver, secretUri, values, null, null);
    }

    /**
     * Mirror of setSecretPersonOn that writes 0, taking the thread out of the secret set.
     */
    public static void setSecretPersonOff (Context context, long threadID) {
        Uri secretUri = ContentUris.withAppendedId(Uri.parse("content://mms-sms/secretbox"), threadID);
        ContentValues values = new ContentValues(1);
        values.put("x_secret", 0);
        final ContentResolver resolver = context.getContentResolver();
        SqliteWrapper.update(context, resolver, secretUri, values, null, null);
    }


    public static long getThreadId(Context context, String strRecipients) {
        Uri.Builder builder = THREAD_ID_CONTENT_URI.buildUpon();
        String recipient = strRecipients;

        if (Telephony.Mms.isEmailAddress(strRecipients))
            recipient = Telephony.Mms.extractAddrSpec(strRecipients);

        builder.appendQueryParameter("recipient", recipient);
        builder.appendQueryParameter("query", "true");

        Uri uri = builder.build();
        Cursor cursor = SqliteWrapper.query(
                context, context.getContentResolver(),
                uri, new String[] {"_id"}, null, null, null);

        if (cursor != null) {
            try {
                // The finally block closes the cursor even when the id is returned from inside the
                // try.
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }


    /**
     * A missing setting is caught and leaves 0, so false is returned; only a stored 1 gives true.
     */
    public static boolean isSecretMessageReceiveAllowed(Context context) {
        int nSecret = 0;
        try {
            nSecret = Settings.System.getInt(context.getContentResolver(), "android.contacts.SECRET_SEND_TO_SMS");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return (1 == nSecret) ? true : false;
    }

    /**
     * Same pattern as isSecretMessageReceiveAllowed for the LED setting: absent or any value other
     * than 1 gives false.
     */
    public static boolean isSecretLedNotificationOn(Context context) {
        int nSecret = 0;
        try {
            nSecret = Settings.System.getInt(context.getContentResolver(), "android.contacts.SECRET_LED_NOTIFICATION");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return (1 == nSecret) ? true : false;
    }

    /**
     * Starts at -1 so an absent setting returns -1, which callers can tell apart from any stored
     * icon value.
     */
    public static int getSecretNotificationIcon(Context context) {
        int nSecret = -1;
        try {
            nSecret = Settings.System.getInt(context.getContentResolver(), "com.android.contacts.SECRET_SMS_ICON");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return nSecret;
    }

    /**
     * Counts threads through the secret_mode=only URI, so only secret threads are counted; any
     * count above zero gives true.
     */
    public static boolean isSecretMessageExist(Context context) {
        return MsgboxUtil.getMsgboxCount(context, getSecretUri(THREAD_COUNT_URI_ONLY_SECRET_TYPE)) > 0;
    }

    /**
     * Scans every row of the secret apps table and returns true if any row's first column equals
     * this app's package name, the same literal as mPackageName. A null or empty cursor, or an
     * exception, gives false.
     */
    public static boolean loadSecretApp(Context context) {
        boolean isSecret = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SECRET_APP_CHECK_URI,
                    null,
                    null,
                    null,
                    null);
            if (null != cursor && cursor.getCount() > 0) {
                int num = cursor.getCount();
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(0);
                    if (pkgName.equals("com.almero.app.mms")) {
                        isSecret = true;
                    }
                }
            }
        } catch (Exception e) {
            if (e != null)
                Log.e(TAG, e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return isSecret;
    }
    
    /**
     * Same scan as loadSecretApp(Context) but for the given package name, compared with equals, so
     * the match is exact and case-sensitive.
     */
    public static boolean loadSecretApp(Context context, String name) {
        boolean isSecret = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SECRET_APP_CHECK_URI, null, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                int num = cursor.getCount();
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(0);
                    if (pkgName.equals(name)) {
                        isSecret = true;                        
                    }
                }
            }
        } catch (Exception e) {
            if (e != null)
                Log.e(TAG, e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return isSecret;
    }

    /**
     * Marks the app cache stale and watches the apps table (descendant URIs included) so any
     * change marks it stale again. The second observer clears SystemProperty.read and then
     * registers or removes the broadcast receiver according to the freshly read registration. The
     * final check registers the receiver at once when registration is already on.
     */
    public  static void registerSecretAppObserver(final Context context) {
        mReadSecretApp = SECRETAPP_READ_NEED;
        context.getContentResolver().registerContentObserver(
                /* URI: */SECRET_APP_CHECK_URI, true, mObserver = new ContentObserver(new Handler()) {
                    public void onChange(boolean selfChange) {
                        mReadSecretApp = SECRETAPP_READ_NEED;
                    }
                });
        
        context.getContentResolver().registerContentObserver(
                SECRET_PROPERTY_URI, true, mSecretSettingObserver = new ContentObserver(new Handler()) {
                        public void onChange(boolean selfChange) {
                            // Cleared before isSecretRegistered so the check below reloads from
                            // the provider instead of returning the cached flag.
                            SystemProperty.read = false;
                            
                            if(isSecretRegistered(context))
                                controlKeyguardBroadcastReceiver(context, true);
                            else
                                controlKeyguardBroadcastReceiver(context, false);
                        }
                    });
        
        if(isSecretRegistered(context))
            controlKeyguardBroadcastReceiver(context, true);
    }

    /**
     * Marks both caches stale so the next query reloads, unregisters the observers and, on a
     * secret version, removes the receiver, which also resets the thumbnail.
     */
    public static void destroy(Context context) {
        mReadSecretApp = SECRETAPP_READ_NEED;
        SystemProperty.read = false;
        if (mObserver != null) {
            context.getContentResolver().unregisterContentObserver(
                      mObserver);
            mObserver = null;
        }
        
        if (mSecretSettingObserver != null) {
            context.getContentResolver().unregisterContentObserver(
                    mSecretSettingObserver);
            mSecretSettingObserver = null;
        }
        
        if(mIsSecretVersion )
            controlKeyguardBroadcastReceiver(context, false);
    }

    /**
     * Reloads when the state is INIT (-1) or READ_NEED (0), both below READ (1). Example: after
     * the apps observer fires the state is 0, so the next call queries again and sets it to 1.
     */
    public static boolean isSecretApp(Context context) {
        if(mReadSecretApp < SECRETAPP_READ ) {
            mIsSecretApp = loadSecretApp(context);
            mReadSecretApp = SECRETAPP_READ;
        } 
        Log.d(TAG, "isSecretApp() : "+mIsSecretApp);
        return mIsSecretApp;
    }

    /**
     * Screen, user-present and the three secret actions all go to one receiver; priority 999
     * places it early when these arrive as ordered broadcasts.
     */
    private static class keyGuardFilter extends IntentFilter {
        public keyGuardFilter() {
            addAction(Intent.ACTION_SCREEN_OFF);
            addAction(Intent.ACTION_SCREEN_ON);
            addAction(Intent.ACTION_USER_PRESENT);
            addAction(SecretManager.ACTION_SWITCH_SECRETMODE);
            addAction(SecretManager.ACTION_CHANGE_REGISTRATION);
            addAction(SecretManager.ACTION_SET_INDICATOR);
            setPriority(999);
        }
    }

    /**
     * The one shared receiver; null whenever it is not registered, which lets
     * controlKeyguardBroadcastReceiver create it lazily and avoid unregistering twice.
     */
    private static BroadcastReceiver mKeyguardBroadcastReceiver = null;
    /**
     * With bRegister set, on a secret version with registration on, an enabled system switch
     * unlocks the app (mode false) before the receiver is registered. The receiver object is
     * created once and reused. With bRegister cleared, the receiver is unregistered if present and
     * the thumbnail is reset to normal.
     */
    private static void controlKeyguardBroadcastReceiver(final Context context, boolean bRegister ) {
        if( bRegister ) {
            if( isSecretVersion() && isSecretRegistered(context) ) 
            {
                if(isSecretMenuAccessible(context) ) 
                {
                    setSecretMode(false);
                }
            }

            IntentFilter filter = new keyGuardFilter();

            if( mKeyguardBroadcastReceiver == null) {
                mKeyguardBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if( action == null )
                            return;

                        if ( action.equals(ACTION_SWITCH_SECRETMODE)){
                            // The extra defaults to true. With registration on, true unlocks and
                            // broadcasts ACTION_UPDATE; false locks and closes the app, but only
                            // if it is unlocked.
                            boolean result = intent.getBooleanExtra("is_secret_mode", true);
                            
                            if(isSecretRegistered(context)){
                                if (result) {
                                    updateMms(context);
                                    makeRecentAppThumbnailSecret(context);
                                } else if (!isSecretMode()) {
                                    setSecretMode( true );
                                    killMms(context);
                                }
                            }
                        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                            // Screen-off while unlocked sends the task to the background, only
                            // when the receiving context is the MmsApp instance.
                            if (!isSecretMode() && (context instanceof MmsApp)){
                                ((MmsApp)context).moveTaskToBack();
                            }
                        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {

                        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                            // On unlock of the device the state is re-evaluated against the system
                            // switch by switchSecretMode.
                            if(isSecretRegistered(context))
                                switchSecretMode(context);
                        } else if (action.equals(ACTION_CHANGE_REGISTRATION)) {
                            // Registration changed elsewhere, so the cached flag is dropped and
                            // the check below reloads it.
                            SystemProperty.read = false;
                            if(isSecretRegistered(context))
                                makeRecentAppThumbnailSecret(context);
                            else
                                makeRecentAppThumbnailNormal(context);
                        } else if (action.equals(ACTION_SET_INDICATOR)) {
                            // A missing extra counts as false, which locks and closes an unlocked
                            // app.
                            boolean result = intent.getBooleanExtra(SET_INDICATOR, false);
                            if (!result && !isSecretMode() ) {
                                setSecretMode(true);
                                killMms(context);
                            }
                        }
                    }
                };
            } 
            
            if(mKeyguardBroadcastReceiver != null)
                context.registerReceiver(mKeyguardBroadcastReceiver, filter, PERMISSION_CHANGE_PROTECTION, null,
                        Context.RECEIVER_EXPORTED);
        } else {
            if(mKeyguardBroadcastReceiver != null) {
                context.unregisterReceiver(mKeyguardBroadcastReceiver);
                mKeyguardBroadcastReceiver = null;
            }
                
            makeRecentAppThumbnailNormal(context);
        }
    }
    
    /**
     * When unlocked, relocks and closes the app if the system switch has been turned off. When
     * locked, unlocks and broadcasts ACTION_UPDATE if the switch is on. In the other two cases
     * nothing changes.
     */
    public static void switchSecretMode(Context context) {
        if (!isSecretMode()) {
            if(isSecretModeCollapsed(true)){
                killMms(context);
            }
        } else {
            if (isSecretMenuAccessible(context)) {
                updateMms(context);
                makeRecentAppThumbnailSecret(context);
            }
        }
    }
    
    /**
     * The app is closed only when the context is MmsApp, but the Contact cache is cleared in every
     * case.
     */
    private static void killMms(Context context){
    	if (context instanceof MmsApp){
    		((MmsApp) context).killMms();
    	}
        Contact.clear();
    }
    
    private static void updateMms(Context context){
        // The mode is cleared before the broadcast goes out, so code reading isSecretMode on
        // receipt of ACTION_UPDATE sees the unlocked state.
        setSecretMode(false);
        Intent intent = new Intent(ACTION_UPDATE);
        context.sendBroadcast(intent);
    }

    public static void makeRecentAppThumbnailSecret(Context context) {
    }

    public static void makeRecentAppThumbnailNormal(Context context) {
    }
    
    public static boolean isSmartCoverClosed() {
        return false;
    }



    /**
     * Settings table read by SystemProperty and watched by the second observer in
     * registerSecretAppObserver.
     */
    public static final Uri SECRET_PROPERTY_URI = Uri.parse("content://com.almero.app.secret.settings/table_secret_mode_settings");
    /**
     * Table of package names whose first column loadSecretApp compares against; also watched by
     * the apps observer.
     */
    public static final Uri SECRET_APP_CHECK_URI = Uri.parse("content://com.almero.app.secret.settings/table_secret_apps_settings");
    
    /**
     * Cache of the two flags from the settings table's first row, plus read, which tells the lazy
     * checks whether a load has happened.
     */
    private static class SystemProperty
    {
        private static final int PERSON_REGISTRATION_INDEX = 0;
        private static final int SECRET_APP_BLOCK_NOTI_INDEX = 1;
        private static String[] SECRET_PROPERTY_PROJECTION = null;
        static
        {
            // The column order must match the two index constants, 0 for registration and 1 for
            // notification blocking.
            SECRET_PROPERTY_PROJECTION = new String[]{"is_registration", "is_apps_block_noti"};
        }
        
        private static boolean is_registration = false;
        private static boolean is_apps_block_noti = true;
        private static boolean read = false;
        
        /**
         * Reads only the first row. If the table is empty the flags keep their previous values but
         * read still becomes true, so no retry happens until read is cleared; if the cursor is
         * null read stays false.
         */
        private static void loadPropery(Context context)
        {
            Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    SECRET_PROPERTY_URI, SECRET_PROPERTY_PROJECTION, null, null, null);

            if (cursor != null) {
                try {
                    boolean isMoved = cursor.moveToFirst();
                    if( true == isMoved )
                    {
                        is_registration = cursor.getInt(PERSON_REGISTRATION_INDEX) == 1;
                        is_apps_block_noti = cursor.getInt(SECRET_APP_BLOCK_NOTI_INDEX) == 1;
                    }
                    read = true;
                } finally {
                    cursor.close();
                }
            }
        }
    }
    
    
    // code for secret mode uri
    public static final int INBOX_URI_INCLUDE_SECRET_TYPE        = 0;
    public static final int INBOX_COUNT_URI_INCLUDE_SECRET_TYPE  = 1;
    public static final int SPAMBOX_CONTENT_URI_INCLUDE_SECRET_TYPE = 2;
    public static final int SPAMBOX_COUNT_URI_INCLUDE_SECRET_TYPE = 3;
    public static final int SENTBOX_URI_INCLUDE_SECRET_TYPE  = 4;
    public static final int SENTBOX_COUNT_URI_INCLUDE_SECRET_TYPE  = 5;
    public static final int THREAD_COUNT_URI_INCLUDE_SECRET_TYPE = 6;
    public static final int THREAD_COUNT_URI_ONLY_SECRET_TYPE = 7;
    public static final int PERMBOX_COUNT_URI_INCLUDE_SECRET_TYPE = 8;
    public static final int SIMPLE_THREAD_URI_INCLUDE_SECRET_TYPE = 9;
    public static final int PERMBOX_CONTENT_URI_INCLUDE_SECRET_TYPE = 10;
    /**
     * One lazily built URI per type code; each stays null until getSecretUri first asks for it.
     */
    private static Uri INBOX_URI_INCLUDE_SECRET = null;
    private static Uri INBOX_COUNT_URI_INCLUDE_SECRET = null;
    private static Uri SPAMBOX_CONTENT_URI_INCLUDE_SECRET = null;
    private static Uri SPAMBOX_COUNT_URI_INCLUDE_SECRET = null;    
    private static Uri SENTBOX_URI_INCLUDE_SECRET = null;
    private static Uri SENTBOX_COUNT_URI_INCLUDE_SECRET = null;
    private static Uri THREAD_COUNT_URI_INCLUDE_SECRET = null;
    private static Uri THREAD_COUNT_URI_ONLY_SECRET = null;
    private static Uri PERMBOX_COUNT_URI_INCLUDE_SECRET = null;
    private static Uri SIMPLE_THREAD_URI_INCLUDE_SECRET = null;
    private static Uri PERMBOX_CONTENT_URI_INCLUDE_SECRET = null;
    
    /**
     * Builds the URI for a type code on first request and returns the cached one after that. Every
     * code appends secret_mode=false except THREAD_COUNT_URI_ONLY_SECRET_TYPE, which appends
     * secret_mode=only. Example: code 7 yields the thread-count URI with secret_mode=only that
     * isSecretMessageExist uses. Any code outside 0 to 10 returns null.
     */
    public static Uri getSecretUri(final int uriType)
    {
        Uri uri = null;
        switch(uriType)
        {
            case INBOX_URI_INCLUDE_SECRET_TYPE:
                if(INBOX_URI_INCLUDE_SECRET == null)
                {
                    INBOX_URI_INCLUDE_SECRET = TelephonyExtend.MmsSmsExtend.INBOX_CONTENT_URI.buildUpon().appendQueryParameter("secret_mode", "false").build();
                }
                uri = INBOX_URI_INCLUDE_SECRET;
                break;
            case INBOX_COUNT_URI_INCLUDE_SECRET_TYPE:
                if(INBOX_COUNT_URI_INCLUDE_SECRET == null)
                {
                    INBOX_COUNT_URI_INCLUDE_SECRET = TelephonyExtend.MmsSmsExtend.INBOX_COUNT_URI.buildUpon().appendQueryParameter("secret_mode", "false").build();
                }
                uri = INBOX_COUNT_URI_INCLUDE_SECRET;
                break;
            case SPAMBOX_CONTENT_URI_INCLUDE_SECRET_TYPE:
                if(SPAMBOX_CONTENT_URI_INCLUDE_SECRET == null)
                {
                    SPAMBOX_CONTENT_URI_INCLUDE_SECRET = TelephonyExtend.MmsSmsExtend.SPAMBOX_CONTENT_URI.buildUpon().appendQueryParameter("secret_mode", "false").build();
                }
                uri = SPAMBOX_CONTENT_URI_INCLUDE_SECRET;
                break;
            case SPAMBOX_COUNT_URI_INCLUDE_SECRET_TYPE:
                if(SPAMBOX_COUNT_URI_INCLUDE_SECRET == null)
                {
                    SPAMBOX_COUNT_URI_INCLUDE_SECRET = TelephonyExtend.MmsSmsExtend.SPAMBOX_COUNT_URI.buildUpon().appendQueryParameter("secret_mode", "false").build();
                }
                uri = SPAMBOX_COUNT_URI_INCLUDE_SECRET;
                break;    
            case SENTBOX_URI_INCLUDE_SECRET_TYPE:
                if(SENTBOX_URI_INCLUDE_SECRET == null)
                {
                    SENTBOX_URI_INCLUDE_SECRET = TelephonyExtend.MmsSmsExtend.SENTBOX_CONTENT_URI.buildUpon().appendQueryParameter("secret_mode", "false").build();
                }
                uri = SENTBOX_URI_INCLUDE_SECRET;
                break;    
            case SENTBOX_COUNT_URI_INCLUDE_SECRET_TYPE:
                if(SENTBOX_COUNT_URI_INCLUDE_SECRET == null)
                {
                    SENTBOX_COUNT_URI_INCLUDE_SECRET = TelephonyExtend.MmsSmsExtend.SENTBOX_COUNT_URI.buildUpon().appendQueryParameter("secret_mode", "false").build();
                }
                uri = SENTBOX_COUNT_URI_INCLUDE_SECRET;
                break;    
            case THREAD_COUNT_URI_INCLUDE_SECRET_TYPE:
                if(THREAD_COUNT_URI_INCLUDE_SECRET == null)
                {
                    THREAD_COUNT_URI_INCLUDE_SECRET = TelephonyExtend.MmsSmsExtend.THREAD_COUNT_URI.buildUpon().appendQueryParameter("secret_mode", "false").build();
                }
                uri = THREAD_COUNT_URI_INCLUDE_SECRET;
                break;
            case THREAD_COUNT_URI_ONLY_SECRET_TYPE:
                if(THREAD_COUNT_URI_ONLY_SECRET == null)
                {
                    THREAD_COUNT_URI_ONLY_SECRET = TelephonyExtend.MmsSmsExtend.THREAD_COUNT_URI.buildUpon().appendQueryParameter("secret_mode", "only").build();
                }
                uri = THREAD_COUNT_URI_ONLY_SECRET;
                break;
            case PERMBOX_COUNT_URI_INCLUDE_SECRET_TYPE:
                if(PERMBOX_COUNT_URI_INCLUDE_SECRET == null)
                {
                    PERMBOX_COUNT_URI_INCLUDE_SECRET = TelephonyExtend.MmsSmsExtend.PERMBOX_COUNT_URI.buildUpon().appendQueryParameter("secret_mode", "false").build();
                }
                uri = PERMBOX_COUNT_URI_INCLUDE_SECRET;
                break;
            case SIMPLE_THREAD_URI_INCLUDE_SECRET_TYPE:
                if(SIMPLE_THREAD_URI_INCLUDE_SECRET == null)
                {
                    // Adds simple=true as well as secret_mode, giving the threads URI that
                    // isSecretPerson queries by _id.
                    SIMPLE_THREAD_URI_INCLUDE_SECRET = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple","true").appendQueryParameter("secret_mode", "false").build();
                }
                uri = SIMPLE_THREAD_URI_INCLUDE_SECRET;
                break;
            case PERMBOX_CONTENT_URI_INCLUDE_SECRET_TYPE:
                if(PERMBOX_CONTENT_URI_INCLUDE_SECRET == null)
                {
                    PERMBOX_CONTENT_URI_INCLUDE_SECRET = TelephonyExtend.MmsSmsExtend.PERMBOX_CONTENT_URI.buildUpon().appendQueryParameter("secret_mode", "false").build();
                }
                uri = PERMBOX_CONTENT_URI_INCLUDE_SECRET;
                break;
            // Unknown codes fall through with uri still null, and that null is returned.
            default:
                break;    
        }
        return uri;
    }
}
