/*
 * Answers feature and device questions for the messaging app using system properties, the SIM
 * operator code and the product model held by Product. The model vendor (from the last letter of
 * ro.product.model), the operator code and the SIM vendor are computed lazily and cached in static
 * fields. init clears those caches and fills them again. getVendor reads the operator first; when
 * no operator code of at least five characters is available, it falls back to the model vendor and
 * a card type property. getConfigResource turns the resolved vendor into the name of a
 * vendor-specific XML config resource, falling back to a shared default.
 */
package com.almero.app.mms.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Telephony;
import android.text.TextUtils;

import com.android.internal.widget.LockPatternUtils;
import com.almero.app.mms.MmsApp;
import com.almero.app.mms.R;
import com.almero.app.mms.util.Log;

public class FeatureConfig {

    private static final String MMSCONFIGNAME = "xml/mms_config_";
    private static final String TAG = "FeatureConfig";
    private static final boolean DEBUG = isLoggable();

    /**
     * True on builds where ro.debuggable is false or not set.
     */
    public static final boolean RELEASE_VERSION = !isDebuggable();
    public static final boolean TARGET = !SystemHelpers.isEmulator();
    /**
     * Level 2 is passed to Log.isLoggable, so a release build can still log when the "Mms:app" tag
     * is enabled at that level.
     */
    public static final boolean LOGGABLE = Log.isLoggable("Mms:app", 2);
    private static final boolean STRICTMODE = Log.isLoggable("Mms:strict", 2);

    private static final boolean SKY_LTE_CBS = true;

	//Message Lock Feature
    public static final boolean MESSAGE_LOCK = true;

    public static boolean IS_NEWCONTACT_SUPPORT = false;

    public static boolean isDebuggable() {
        return SystemProperties.getBoolean("ro.debuggable", false);
    }

    public static boolean isEngMode() {
		return isDebuggable();
    }

    public static boolean isTarget() {
        return TARGET;
    }

    public static boolean isEmulator() {
        return !TARGET;
    }

    public static boolean isLoggable() {
        // True on any debuggable build, and on a release build only when LOGGABLE is set.
        return !RELEASE_VERSION || LOGGABLE;
    }

    public static boolean isStrictMode() {
        return STRICTMODE;
    }

    public static boolean isReleaseVersion() {
        return RELEASE_VERSION;
    }

    public static boolean isEnableLteCBS() {
        return SKY_LTE_CBS;
    }

    /**
     * Decided by the model name's suffix alone, not by the inserted SIM.
     */
    public static boolean isSingleLTE() {
        return isLGModel();
    }

    public static final int GSDI_CARD_TYPE_INIT           = -1;  /* Card type initial value */
    public static final int GSDI_CARD_TYPE_NONE           = 0;   /* Card type none */
    public static final int GSDI_CARD_TYPE_PLMN_USIM      = 1;   /* SKT USIM CARD */
    public static final int GSDI_CARD_TYPE_SKT_EMPTY_USIM = 2;   /* SKT USIM CARD */
    public static final int GSDI_CARD_TYPE_KT_EMPTY_USIM  = 3;   /* KT USIM CARD  */
    public static final int GSDI_CARD_TYPE_RUIM           = 4;   /* RUIM CARD     */
    public static final int GSDI_CARD_TYPE_OTHER_MNC_USIM = 5;   /* SKT USIM CARD for roaming */
    public static final int GSDI_CARD_TYPE_OTHER_MCC_USIM = 6;   /* SKT USIM CARD for roaming */
    public static final int GSDI_CARD_TYPE_TEST_USIM      = 7;   /* SKT Real TEST USIM CARD */
    public static final int GSDI_CARD_TYPE_SIM            = 8;   /* SIM CARD */
    public static final int GSDI_CARD_TYPE_UNKNOWN        = 9;   /* UNKNOWN CARD */
    public static final int GSDI_CARD_TYPE_ONCHIP         = 10;
	public static final int GSDI_CARD_TYPE_FORBIDDEN      = 11;  /* No Service CARD (LGT) */
	public static final int GSDI_CARD_TYPE_ALLOWABLE      = 12;  /* LG U+ Empty Card */
    public static final int GSDI_CARD_TYPE_LG_EMPTY_HOME  = 13;
    public static final int GSDI_CARD_TYPE_LGU_USIM  = 20;    
	
    /**
     * Zeroing the caches makes the following calls re-read the properties; getModel runs first so
     * the model cache is ready for getVendor's fallback branches.
     */
    public static void init(Context context) {
        MODELVENDOR = 0;
        USIMVENDOR = 0;
        MODEL_NAME = null;
        OPERATOR = null;
        getModel();
        getVendor();
        getOperator();
    }

    /**
     * Builds a resource name from the lowercased vendor name, e.g. VENDOR_KT gives
     * "xml/mms_config_kt", and looks it up in this package. An outbound or unresolved vendor has
     * no name, so it goes straight to the default.
     */
    public static int getConfigResource(Context context) {
        int resource = 0;
        String vendor = getVendorName(getVendor());
        if (DEBUG) Log.d(TAG, "getVendorName "+vendor);
        if (vendor != null) {
            resource = context.getResources().getIdentifier(MMSCONFIGNAME+vendor.toLowerCase(),
                    null, context.getPackageName());
        }
        // getIdentifier yields 0 when no resource of that name exists, so a vendor without its own
        // file also uses R.xml.mms_config.
        if (resource <= 0) {
            resource = R.xml.mms_config;
        }
        return resource;
    }

    public static final String VENDORNAME_SKT = "SKT";
    public static final String VENDORNAME_KT = "KT";
    public static final String VENDORNAME_LG = "LG";
    public static final String VENDORNAME_UNKNOWN = "unknown";

    public static final int VENDOR_SKT = 5;
    public static final int VENDOR_KT = 8;
    public static final int VENDOR_LG = 6;
    public static final int VENDOR_OUTBOUND = 9;

    /**
     * A value of 0 means the model vendor has not been worked out yet; once it is set, the system
     * property is not read again until init.
     */
    private static int MODELVENDOR = 0;
    private static String MODEL_NAME = null;
    public static int getModel() {
        if (MODELVENDOR == 0) {
            if (TextUtils.isEmpty(MODEL_NAME)) MODEL_NAME = SystemProperties.get("ro.product.model", "unknown");
            // Only the last character matters. The fallback string "unknown" ends in none of S, K
            // or L, so it maps to VENDOR_OUTBOUND.
            if(MODEL_NAME.endsWith("S")) MODELVENDOR = VENDOR_SKT;
            else if(MODEL_NAME.endsWith("K")) MODELVENDOR = VENDOR_KT;
            else if(MODEL_NAME.endsWith("L")) MODELVENDOR = VENDOR_LG;
            else MODELVENDOR = VENDOR_OUTBOUND;
        }
        return MODELVENDOR;
    }
    public static boolean isSKTModel() { return (getModel() == VENDOR_SKT); }
    public static boolean isKTModel() { return (getModel() == VENDOR_KT); }
    public static boolean isLGModel() { return (getModel() == VENDOR_LG); }

    /**
     * Returns null for VENDOR_OUTBOUND and any other value not listed, which callers such as
     * getConfigResource check for.
     */
    public static String getVendorName(int vendor) {
       String value = null;
       switch (vendor) {
           case VENDOR_SKT:
               value = VENDORNAME_SKT;
               break;
           case VENDOR_KT:
               value = VENDORNAME_KT;
               break;
           case VENDOR_LG:
               value = VENDORNAME_LG;
               break;
       }
       return value;
    }

    /**
     * Cached SIM vendor; 0 means not resolved, and getVendor retries on every call while it stays
     * 0.
     */
    private static int USIMVENDOR = 0;
    public static int getVendor() {
        getOperator();
        if (USIMVENDOR == 0) {
            // Five characters is the shortest MCC plus MNC code, the form procGetVender parses.
            if ((OPERATOR != null) && (OPERATOR.length() >= 5)) {
                /* read properity when power on but operator is not ready */
                USIMVENDOR = procGetVender();
            } else {
                // A second read gives the operator one more chance to appear before the code falls
                // back to the model and card type.
                getOperator();
                if ((OPERATOR != null) && (OPERATOR.length() >= 5)) {
                    /* read properity when power on but operator is not ready */
                    USIMVENDOR = procGetVender();
                } else if (isLGModel()) { // if LG Model..
                    // On LG models, card type GSDI_CARD_TYPE_ALLOWABLE (12) is treated as
                    // outbound, and any other value, including a missing property (0), as LG.
                    if (SystemProperties.getInt("telephony.uicc.cardtype", 0) == GSDI_CARD_TYPE_ALLOWABLE) {
                        USIMVENDOR = VENDOR_OUTBOUND;
                    } else {
                        USIMVENDOR = VENDOR_LG;
                    }
                } else if (isKTModel()) { // if KT Model..
                    int CardType = SystemProperties.getInt("gsm.usim.cardtype", 0);
                    if (CardType == GSDI_CARD_TYPE_OTHER_MCC_USIM){
                        USIMVENDOR = VENDOR_OUTBOUND;
                    } else if (CardType == 0 || CardType == GSDI_CARD_TYPE_UNKNOWN){
                        USIMVENDOR = 0;
                    } else {
                        USIMVENDOR = VENDOR_KT;
                    }
                } else if (isSKTModel()) { // if SKT Model..
                    if (SystemProperties.getInt("gsm.usim.cardtype", 0) == GSDI_CARD_TYPE_OTHER_MCC_USIM){
                        USIMVENDOR = VENDOR_OUTBOUND;
                    } else {
                        USIMVENDOR = VENDOR_SKT;
                    }
                } else {
                    USIMVENDOR = VENDOR_OUTBOUND;
                }
            }
        }
        return USIMVENDOR;
    }

    private static String OPERATOR = null;
    /**
     * Callers check that OPERATOR has at least five characters first. Examples: "45005" or "45011"
     * give VENDOR_SKT, "45008" or "45002" give VENDOR_KT, "45006" gives VENDOR_LG, and "45003" or
     * any code not starting with 450 stays VENDOR_OUTBOUND.
     */
    public static int procGetVender() {
        int cardvender = VENDOR_OUTBOUND;
        if (OPERATOR.startsWith("450")) {	// Korean Mobile Country Code
            if (OPERATOR.endsWith("05") || OPERATOR.endsWith("11")) {
                cardvender = VENDOR_SKT;
            } else if (OPERATOR.endsWith("08") || OPERATOR.endsWith("02")) {
                cardvender = VENDOR_KT;
            } else if (OPERATOR.endsWith("06")) {
                cardvender = VENDOR_LG;
            }
        }

        return cardvender;
    }

    public static String getOperator() {
        // The operator is fetched again only while it is missing or too short to hold a full code;
        // a complete value stays cached until init.
        if (OPERATOR == null || OPERATOR.length() < 5) {
            /* read properity when power on but operator is not ready */
            if (!SystemHelpers.hasIccCard()) return OPERATOR;
            OPERATOR = SystemHelpers.getOperator();
        }
        return OPERATOR;
    }

    public static boolean isSKTVendor() { return (getVendor() == VENDOR_SKT); }
    public static boolean isKTVendor() { return (getVendor() == VENDOR_KT); }
    public static boolean isLGVendor() { return (getVendor() == VENDOR_LG); }
    public static boolean isOutboundVendor() {return (getVendor() == VENDOR_OUTBOUND); }

    /**
     * Depends only on the LG model suffix and the uicc card type being GSDI_CARD_TYPE_FORBIDDEN
     * (11), not on the cached SIM vendor.
     */
    public static boolean isLGForbiddenVendor() {
	return (isLGModel() && 
		SystemProperties.getInt("telephony.uicc.cardtype", 0) == GSDI_CARD_TYPE_FORBIDDEN); 
    }

    public static boolean isIRSensorModel() {
        return Product.isEF56Models();
    }

    public static boolean isSlideLed() {
        return Product.isEF60Models();
    }

    public static boolean isSecretVersion() {
		return false;
    }

    public static boolean isLedAlarmModel() {
        // Uses the numeric order of Product constants: e.g. EF59S (591) qualifies, while EF56S
        // (561) is excluded by the family check.
        return Product.isAfterModel(Product.EF52S) && !Product.isEF56Models();
    }

    public static boolean isSmartCoverModel() {
        // For example, EF60S (601) gives true, EF63K (632) false because of the family exclusion,
        // and EF78S (781) true.
        return !Product.isEF63Models() && Product.isAfterModel(Product.EF56S);
    }

    public static boolean isOldSmartCoverModel() {
        return Product.isEF56Models();
    }

    public static boolean isSecretDoubleLockRemoved() {
        return Product.isAfterModel(Product.EF63S);
    }

    // Sense Voice Recognition
    public static boolean isVoiceRecognitionRemoved() {
        return Product.isEF63Models();
    }

    public static boolean isBumperCoverModel() {
        return Product.isEF63Models();
    }

    public static boolean isDefaultSmsApp() throws Exception{

        Context context = MmsApp.getApplication().getApplicationContext();

        String defaultPkg = Telephony.Sms.getDefaultSmsPackage(context);
        String mmsPkgName = context.getPackageName();
        
        // Compares package names ignoring case, using the application context from MmsApp rather
        // than a caller-supplied one.
        return defaultPkg.equalsIgnoreCase(mmsPkgName);
        
    }

    public static boolean isLockPatternSecure(Context mContext) {
        LockPatternUtils mLockPatternUtils = new LockPatternUtils(mContext);
        // Asks about the lock of the user this process runs as.
        return mLockPatternUtils.isSecure(UserHandle.myUserId());
    }

    public static String getSecretPersiste() {
        String key = null;
        // Any model numbered 630 or higher passes, so EF63 and later families such as EF65 and
        // EF78 all use the first key. When neither branch applies, the result is null.
        if (Product.isAfterModel(Product.EF63Models)) {
            key = "persist.sky.kg.secretmode";
        } else if (isSecretVersion()) {
            key = "persist.vega.secretmode";
        }
        return key;
    }

    public static boolean isSKTCallModeModel() {
        // Needs both a model number from EF60S (601) upward and an SKT suffix in ro.product.model.
        return Product.isAfterModel(Product.EF60S) && isSKTModel();
    }

    public static boolean isTalkAppModel(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo app = pm.getApplicationInfo("com.almero.talk", 0);
            if (app != null) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
