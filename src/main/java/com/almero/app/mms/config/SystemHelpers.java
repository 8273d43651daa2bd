package com.almero.app.mms.config;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.GenericPduEx;
import com.google.android.mms.pdu.PduHeaders;
import com.almero.app.mms.InvokeClassPreload;
import com.almero.app.mms.R;
import com.almero.app.mms.util.DownloadManager;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.MessageLog;
import com.almero.app.mms.util.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/** 
 * 이 클래스는 시스템의 정보를 얻기위해 제공하는 유틸이다. 
 * TelephonyManager를 이용하여 만들어 놓았으므로 사용시에 참고하면된다.
 */
public class SystemHelpers {
    private static final String TAG = "SystemHelpers";
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    
    private static Context sContext;
    
    public static final String STI_WAP = "STI";
    public static final String TYPE = "C";
    public static final String LGT_WAP = "LGT";
    public static final String SKT_WAP = "SKT";
    public static final String KTF_WAP = "KTF";
    public static final String HSP_WAP = "HSP";
    public static final String IRM_WAP = "I";
    public static final String MANUFACTURER = "SK";
    public static final String WAP_010 = "010";
    public static final int SIM_ABSENTSTATE = 1;
    //  히든메뉴에서 전송 실패시 사용할 MessageLog의 코드 값
    public static final int SMSTRANSFER_OK = 10;
    /**
     * Failure codes are negative and success is a positive 10, so the sign tells the two apart.
     */
    public static final int SMSTRANSFER_ERR_AUTH = -12;
    public static final int SMSTRANSFER_ERR_REG = -11;
    public static final int SMSTRANSFER_ERR_NOSERVICE = -13;
    public static final int SMSTRANSFER_ERR_EVDOONLY = -14;
    public static final int SMSTRANSFER_ERR_LOWSTORAGE = -15;
    public static final int SMSTRANSFER_ERR_FORBIDDEN_SIM = -17;
    public static final int SMSTRANSFER_ERR_REJECT_CAUSE = -16;
    
    private static final HashMap<Integer, String> NETTYPE_SERVICETYPE_MAP;
    private static final HashMap<String, String> MODELNAME_MODELCODE_MAP;
    private static final HashMap<String, String> MODELNAME_WAPVER_MAP;
    private static final HashMap<String, String> MODELNAME_LLCDPIXCEL_MAP;
    private static final HashMap<String, String> MODELNAME_LCDSIZE_MAP;
    private static final HashMap<String, String> MODELNAME_LCDCOLOR_MAP;
    
    public static final int SKT_PLMN_MCC = 450;
    
    private static final String MNC_LGU = "06";
    private static final String MNC_SKT = "05";
    private static final String MNC_JAP = "440";
    
    private static boolean m_bInbound = false;
    
    public static final String INFRAWARE = "46";
    
    private static final String MNC_KT = "08";
    private static final String MCC_KR = "450";

    static {
        // Only GPRS, HSDPA and LTE are mapped; get for any other network type returns null.
        NETTYPE_SERVICETYPE_MAP = new HashMap<Integer, String>();
        NETTYPE_SERVICETYPE_MAP.put(TelephonyManager.NETWORK_TYPE_GPRS, "B");
        NETTYPE_SERVICETYPE_MAP.put(TelephonyManager.NETWORK_TYPE_HSDPA, "8");
        NETTYPE_SERVICETYPE_MAP.put(TelephonyManager.NETWORK_TYPE_LTE, "F");

        // All model maps share the same model-name keys, and a model missing from a map gets null
        // from it.
        MODELNAME_MODELCODE_MAP = new HashMap<String, String>();
        MODELNAME_MODELCODE_MAP.put("IM-A740S", "B6");
        MODELNAME_MODELCODE_MAP.put("IM-A800S", "B8");
        MODELNAME_MODELCODE_MAP.put("IM-A810S", "B9");
        MODELNAME_MODELCODE_MAP.put("IM-A830S", "BA");
        MODELNAME_MODELCODE_MAP.put("IM-A840S", "BB");

        MODELNAME_WAPVER_MAP = new HashMap<String, String>();
        MODELNAME_WAPVER_MAP.put("IM-A740S", "11");
        MODELNAME_WAPVER_MAP.put("IM-A800S", "46");
        MODELNAME_WAPVER_MAP.put("IM-A810S", "46");
        MODELNAME_WAPVER_MAP.put("IM-A830S", "46");
        MODELNAME_WAPVER_MAP.put("IM-A840S", "46");

        MODELNAME_LLCDPIXCEL_MAP = new HashMap<String, String>();
        MODELNAME_LLCDPIXCEL_MAP.put("IM-A740S", "320454");
        MODELNAME_LLCDPIXCEL_MAP.put("IM-A800S", "800999");
        MODELNAME_LLCDPIXCEL_MAP.put("IM-A810S", "800999");
        MODELNAME_LLCDPIXCEL_MAP.put("IM-A830S", "720999");
        MODELNAME_LLCDPIXCEL_MAP.put("IM-A840S", "720999");

        MODELNAME_LCDSIZE_MAP = new HashMap<String, String>();
        MODELNAME_LCDSIZE_MAP.put("IM-A740S", "4422");
        MODELNAME_LCDSIZE_MAP.put("IM-A800S", "3539");
        MODELNAME_LCDSIZE_MAP.put("IM-A810S", "3539");
        MODELNAME_LCDSIZE_MAP.put("IM-A830S", "3539");
        MODELNAME_LCDSIZE_MAP.put("IM-A840S", "3539");

        MODELNAME_LCDCOLOR_MAP = new HashMap<String, String>();
        MODELNAME_LCDCOLOR_MAP.put("IM-A740S", "16");
        MODELNAME_LCDCOLOR_MAP.put("IM-A800S", "24");
        MODELNAME_LCDCOLOR_MAP.put("IM-A810S", "24");
        MODELNAME_LCDCOLOR_MAP.put("IM-A830S", "24");
        MODELNAME_LCDCOLOR_MAP.put("IM-A840S", "24");

    }

    /** 
     * 이 함수는 시스템 Context를 초기에 전해받는다. 
     */
    public static void init(Context context) {
        // Must run before any method that uses sContext, or those calls throw
        // NullPointerException. The context is held in a static field for the life of the process.
        sContext = context;
    }

    /**
     * This method is used to check if the Build is the emulator build
     */
    public static boolean isEmulator() {
        // True only when ro.kernel.qemu is exactly "1".
        return "1".equals(SystemProperties.get("ro.kernel.qemu"));
    }

    /** 
     * 이 함수는 TelephonyManager의 인스턴스를 반환한다. 
     * 
     * @return TelephonyManager. TelephonyManager의 인스턴스
     * @see TelephonyManager
     */
    public static TelephonyManager TelephonyManager_getDefault() {
        return (TelephonyManager)sContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** 
     * 이 함수는 시스템의 IMEI 정보를 반환한다. 
     * 
     * @return String. IMEI 정보를 반환한다. 
     */
    public static String getImei() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr.getDeviceId();
    }

    /** 
     * 이 함수는 USIM의 IMSI를 반환한다. IMSI는 모바일 국가 코드(MCC)와 모바일네트워크코드(MNC)로 시작한다. 
     * MCC = 450은, 한국이 속함을 의미하고, SKT일 경우, MNC=05, KTF일 경우, MNC=08이다. 
     * 
     * @return String. IMSI 정보(Number)를 반환한다. 
     */
    public static String getImsi() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr.getSubscriberId();
    }

    /** 
     * 이 함수는 IMSI_L 정보(IMSI의 마지막 8자리)를 반환한다. 
     * 
     * @return String. IMSI_L 정보를 반환한다. 
     */
    public static String getImsiLow() {
        String low = null;
        String imsi = getImsi();
        if (imsi != null) {
            int len = imsi.length();
            // Returns null for a missing IMSI or one shorter than 8 digits. A 15-digit IMSI keeps
            // its last 8 digits, so "450051234567890" gives "34567890".
            if (len >= 8) {
                low = imsi.substring(len - 8);
            }
        }
        return low;
    }

    /** 
     * 이 함수는 사용중인 전화번호를 반환한다. 
     * 
     * @return String. 전화번호 정보를 반환한다. 
     */
    public static String getPhoneNumber() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        String myNum = tmgr.getLine1Number();
        if (myNum != null) {
            // Every "+82" is replaced, so "+821012345678" becomes "01012345678". A missing number
            // yields "" here, whereas getLine1Number returns the raw value, which may be null.
            myNum = myNum.replace("+82", "0");
        } else {
            myNum = "";
        }
        return myNum;
    }

    /** 
     * 이 함수는 단말의 MMS 버전 정보를 반환한다. 
     * 
     * @return String. MMS version정보를 반환한다. 
     */
    public static String getMmsVersion() {
        PackageManager pm = sContext.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(sContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi.versionName;
    }

    /** 
     * 이 함수는 단말에서 사용중인 네트워크의 국가 ISO 코드를 반환한다. 
     * 
     * @return String. 네트워크의 국가 ISO 코드를 반환한다. 
     */
    public static String getNetworkCountry() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr.getNetworkCountryIso();
    }

    /** 
     * 이 함수는 사용 중인 네트워크 타입 이름을 반환한다. 
     * 
     * @return String. 네트워크 타입 이름을 반환한다. 
     */
    public static String getNetworkTypeName() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr.getNetworkTypeName();
    }

    /** 
     * 이 함수는 현재 단말이 로밍 상태임을 반환한다. 
     * 
     * @return boolean. 현재 단말이 모바일 네트워크로 로밍 상태이면 true를 반환하고, 아닐 경우 false를 반환한다. 
     */
    public static boolean isNetworkRoaming() {
        boolean result = false;   
        ConnectivityManager connectivity = (ConnectivityManager)sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivity != null){
            final NetworkInfo mobData = connectivity.getActiveNetworkInfo();
            if(mobData != null){
                // Roaming is reported only while the active network is mobile. With Wi-Fi or no
                // active network this returns false even if the radio is roaming.
                if(mobData.getType() == ConnectivityManager.TYPE_MOBILE){
                    if(TelephonyManager.getDefault().isNetworkRoaming())
                        result = true;
                }
            }
        }
        return result;
    }

    /** 
     * 이 함수는 현재 단말이 사용 중인 네트워크의 사용이 가능한 여부를 USIM 상태로 확인해 준다. 
     *
     * @return boolean. USIM 상태가 READY인 경우 true, 아닐 경우 false를 반환한다. 
     */
    public static boolean isNetworkAvailable() {
        // Only a READY SIM counts. Registration and data connectivity are not checked.
        return SystemHelpers.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** 
     * 이 함수는 현재 단말의 소프트웨어버전 정보를 반환한다. 
     * 
     * @return String. 단말의 소프트웨어버전 정보를 반환한다. 
     */
    public static String getDeviceSoftwareVersion() {

        String version = null;
        try {
            // A RuntimeException from the property read is swallowed, leaving version null so that
            // it becomes "0".
            version = SystemProperties.get("ro.build.version.sw_version");
        } catch (RuntimeException ex) {
        }

        // Null becomes "0" and "UNKNOWN" in any letter case becomes "". Anything longer than 8
        // characters is cut to its first 8, so "ABCDEFGHIJ" gives "ABCDEFGH". An empty value
        // passes through unchanged.
        if (version == null) {
            version = "0";
        } else if (version.equalsIgnoreCase("UNKNOWN")) {
            version = "";
        } else if (version.length() > 8) {
            version = version.substring(0, 8);
        }
        return version;
    }

    /** 
     * 이 함수는 사용중인 폰의 타입을 반환한다. 
     * 
     * @return String. GSM, NONE 또는 CDMA를 반환한다. 
     */
    public static String getPhoneType() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        int type = tmgr.getPhoneType();
        switch (type) {
            case TelephonyManager.PHONE_TYPE_NONE:
                return "NONE";
            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA";
            default:
                return "NONE";
        }
    }

    /** 
     * 이 함수는 사용중인 전화번호를 반환한다. 
     * 
     * @return String. 전화번호 정보를 반환한다. 
     */
    public static String getLine1Number() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr.getLine1Number();
    }

    /** 
     * 이 함수는 모바일 국가 코드(MCC)과 사용 중인 네트워크의 모바일 네트워크코드(MNC)를 반환한다. 
     * MCC = 450은, 한국이 속함을 의미하고, SKT의 경우, MNC=05, KTF 경우, MNC=08이다. 
     * 
     * @return String. 네트워크 사업자 코드(MCC+MNC)를 반환한다. 
     */
    public static String getNetworkOperator() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr.getNetworkOperator();
    }

    /** 
     * 이 함수는 단말의 현재 Cell 위치를 반환한다. 
     * 
     * @return CellLocation. Cell 위치 정보를 반환한다. 
     */
    public static CellLocation getCellLocation() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr.getCellLocation();
    }

    /** 
     * 단말의 Air Mode를 체크하는 함수로서 
     * Settings의 Air Mode 설정값을 읽어 확인하고 On일 경우 true 반환, 
     * Off일 경우 false 반환 
     * 
     * @return boolean. True 일 경우 - air mode가 활성화된 경우, 
     * false 일 경우 - air mode가 비활성화된 경우 
     */
    public static boolean getAirPlaneMode() {
        try {
            // A missing setting counts as airplane mode off; only the value 1 means on.
            return Settings.System.getInt(sContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) == 1;
        } catch (Settings.SettingNotFoundException e) {
        }
        return false;
    }

    /** 
     * 단말에서 USIM이 삽입되어 있는지 확인하는 함수로서 
     * @return boolean. True 일 경우 - USIM이 삽입된 경우, 
     * false 일 경우 - USIM이 삽입되지 않은 경우 
     */
    public static boolean hasIccCard() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr.hasIccCard();
    }

    /** 
     * 단말에서 GSM network를 사용중인지 알려주는 함수로서 
     * @return boolean. True 일 경우 - 사용중인 경우, 
     * false 일 경우 - 미 사용중인 경우 
     */
    public static boolean isCurrentGsm() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        int type = tmgr.getNetworkType();
        switch (type) {
            // Only NETWORK_TYPE_UMTS yields true; every other type, GPRS and EDGE included, yields
            // false.
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            default:
                return false;
        }
    }

    /** 
     * 이 함수는 MMS Outbound만을 위한 로직이다. 
     * 
     * @return boolean.
     * 
     */
    public static boolean isCurrentOutbound() {
        return !isCurrentInbound();
    }
    
    /** 
     * USIM 삽입후 Network Operator Name을 얻기전 Setting에서 바로 접속시 get 함수 
     *
     * @return boolean 
     * 
     */
    public static boolean getBound() {
        Log.d(TAG, " get fInbound" + m_bInbound);
        return m_bInbound;
    }

    /** 
     * 이 함수는 Setting이 되자마자 바로 Inbound 여부를 얻기 위한 set 함수.
     */
    public static void setBound() {
        
        if (isEmulator())
            return;
        final TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);

        final String strNetwork = tmgr.getNetworkOperator();

        // The flag changes only when an operator string is present. An empty reading keeps the
        // last known value for isCurrentInbound to fall back on.
        if (strNetwork != null && !strNetwork.equals("")) {
            if (strNetwork.startsWith(String.valueOf(SKT_PLMN_MCC))) {
                Log.d(TAG, "Inbound set true");
                m_bInbound = true;
            } else {
                m_bInbound = false;
            }
        }
  }

    /** 
     * 단말에서 현재 Inbound 상태 인지를 정보를 반환하는 함수  
     * 
     * @return boolean. True 일 경우 - 국내 Inbound, 
     * false 일 경우 - 국내 Inbound 가 아닌 경우
     * 
     */
    public static boolean isCurrentInbound() {
        // Emulator builds always count as inbound, so isCurrentOutbound is false there.
        if (isEmulator())
            return true;

        final TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);

        final String strNetwork = tmgr.getNetworkOperator();

        // A null or empty operator means no registered network, and then the flag cached by
        // setBound decides. A non-empty operator always overrides the cache, and any operator
        // starting with "450" counts as inbound.
        if (strNetwork != null && !strNetwork.equals("")) {
            if (strNetwork.startsWith(String.valueOf(SKT_PLMN_MCC))) {
                return true;
            }
        } else {
            if (true == m_bInbound) {
                Log.d(TAG," shield room  & Inbound return true");
                return true;
            }
        }
        return false;
    }
    
    /** 
     * 단말에서 현재 일본 Outbound 상태 인지를 정보를 반환하는 함수  
     * 
     * @return boolean. True 일 경우 - 일본 Outbound, 
     * false 일 경우 - 일본 Outbound 가 아닌 경우
     * 
     */
    public static boolean isCurrentJapaneseBound() {
        // Emulator builds also count as Japanese-bound.
        if (isEmulator()) return true;
        final TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        final String strNetwork = tmgr.getNetworkOperator();
        
        if (strNetwork.startsWith(String.valueOf(MNC_JAP))) {
            Log.w(TAG, "===> japan bound");
            return true;
        }
        return false;
    }

    /**
     * 이 함수는 현재 단말에 삽입된 USIM MNC가 SKT로 등록되어 있는지 확인해 주는 함수이다.
     * USIM 상태가 READY가 아닌 경우는 true를 반환한다.
     * 
     * @return boolean. 사용중인 네트워크가 SKT일 경우는 true이고, 아닐 경우는 false이다.
     * 
     * @see SystemHelpers
     */
    public static boolean isSKTNetwork() {
        final TelephonyManager telephonyManager = (TelephonyManager) sContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM that is not READY counts as SKT. Otherwise the SIM operator, not the registered
        // network, must equal "45005" exactly.
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY)
            return true;
        final String strNetwork = telephonyManager.getSimOperator();
        Log.d(TAG, "isSKTNetwork? strNetwork=" + strNetwork);
        if (strNetwork != null) {
            if (strNetwork.equals("45005")) {
                return true;
            }
        }
        return false;
    }

    /** 
     * 단말의 SMS Only Mode를 체크하는 함수로서 항상 false를 반환한다. 
     * 
     * @return boolean. false - 일반상태
     */
    public static boolean isSmsOnlyMode() {
        return false;
    }

    public static boolean isGsmRoamingMode() {
        if (isEmulator())
            return false;

        // Requires the type name to be exactly "GSM", whereas isCdmaRoamingMode matches any name
        // starting with "CDMA".
        if (isNetworkRoaming() && getNetworkTypeName().equals("GSM")) {
            return true;
        }
        return false;
    }

    /** 
     * 단말의 Uim 상태를 체크하는 함수로서 
     * getSimState를 이용하여 현재 Uim의 상태, Ready인지, Absent인지 등... 을 확인하며 
     * Ready일경우 Uim이 있는것으로 판정할 수 있다. 
     */
    public static int getSimState() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr.getSimState();

    }

    public static boolean isSimStateABSENT() {
        boolean isABSENT = false;
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        int type = tmgr.getSimState();
        // SIM_ABSENTSTATE has the value of TelephonyManager.SIM_STATE_ABSENT, so only a missing
        // card matches. Other not-ready states return false.
        if (type == SIM_ABSENTSTATE) {
            isABSENT = true;
        }
        return isABSENT;
    }

    public static boolean isValid3G() {
        ConnectivityManager connectivity = (ConnectivityManager) sContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reflects the mobile data setting, not whether a data connection is actually up.
        return connectivity.getMobileDataEnabled();
    }

    public static boolean isValidDataRoaming(Context context) {
        boolean isValid = true;

        boolean isAllocateinRoaming = TelephonyManager.getDefault().isNetworkRoaming();

        // When not roaming the result is always true. Vendors 5, 6 and 8 use the data roaming
        // setting; all others use whether the MMS mobile network is available.
        if (isAllocateinRoaming) {
            switch (FeatureConfig.getVendor()) {
                case FeatureConfig.VENDOR_SKT:
                case FeatureConfig.VENDOR_LG:
                case FeatureConfig.VENDOR_KT:
                    isValid = isValidDataRoamingSKT(context);
                    break;
                default:
                    {
                        ConnectivityManager connectionManager = (ConnectivityManager) sContext
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        isValid = connectionManager
                                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isAvailable();
                        Log.d(TAG,
                                "Data On => getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS).isAvailable() is "
                                        + isValid);
                    }
                    break;

            }
        }

        return isValid;
    }

    private static boolean inDataRoamingAndDataEnable(Context context) {
        boolean reVal = false;

        // True only when roaming and data use in roaming is valid. isValidDataRoaming alone
        // returns true when not roaming, hence the second roaming check.
        boolean isValid = isValidDataRoaming(context);

        if (isValid) {
            boolean isAllocateinRoaming = TelephonyManager.getDefault().isNetworkRoaming();

            if (isAllocateinRoaming) {
                reVal = true;
            }
        }
        return reVal;
    }

    private static boolean isValidDataRoamingSKT(Context context) {
        boolean isAvailable = true;

        if (!InvokeClassPreload.getDataRoamingEnabled()) {
            isAvailable = false;
            Log.w(TAG, "3G off in Roaming => isNetworkAvailable return " + isAvailable);
        }
        return isAvailable;
    }

    private static boolean isValidDataRoamingKT(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) sContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity.getMobileDataEnabled();
    }

    private static boolean isValidDataRoamingLgt(Context context) {
        return isValidDataRoamingKT(context);
    }

    public static boolean isCheckDataRoamingMenuLgt(Context context) {

        boolean connectionMode = true;
        boolean isRoamingDataCheck = false;
        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Returns false without a telephony service and true when not roaming. While roaming it
        // needs DATA_ROAMING above 0, and a missing setting counts as off.
        if (telephony == null) {
            connectionMode = false;
        } else {
            try {
                Log.w(TAG,
                        "==> roaming data svc menu :  "
                                + Settings.Global.getInt(context.getContentResolver(),
                                        Settings.Global.DATA_ROAMING));
                isRoamingDataCheck = (Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.DATA_ROAMING) > 0);
            } catch (Settings.SettingNotFoundException e) {
            }

            Log.w(TAG, "==> isNetworkRoaming=" + telephony.isNetworkRoaming()
                    + " isRoamingDataCheck = " + isRoamingDataCheck);

            if (telephony.isNetworkRoaming()) {
                // roming check on
                if (!isRoamingDataCheck) {
                    // data roaming menu off
                    connectionMode = false;
                }
            }
        }

        return connectionMode;
    }

    public static boolean isCdmaRoamingMode() {
        if (isEmulator())
            return false;

        boolean mode_roaming_cdma = false;

        if (isNetworkRoaming()) {
            Log.w(TAG, "==> getNetworkTypeName() : " + getNetworkTypeName());
            if (getNetworkTypeName().startsWith("CDMA")) {
                Log.w(TAG, "==> CDMA area roaming");
                mode_roaming_cdma = true;
            }
        }

        return mode_roaming_cdma;
    }

    public static boolean isLGTCdmaLTEMode() {
        if (isEmulator())
            return false;

        boolean mode_roaming_cdma_lte = false;

        Log.w(TAG, "==> getNetworkTypeName() : " + getNetworkTypeName());
        // Not tied to roaming: any type name starting with "CDMA" or "LTE" returns true. Emulator
        // builds return false.
        if (getNetworkTypeName().startsWith("CDMA") || getNetworkTypeName().startsWith("LTE")) {
            Log.w(TAG, "==>LGT CDMA/LTE area");
            mode_roaming_cdma_lte = true;
        }

        return mode_roaming_cdma_lte;
    }

    public static String getRoamingSID_Lgt() {
        return SystemProperties.get("ril.cdma.sid");
    }

    public static boolean isInVoiceCall() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean vcall_state = false;
        // Only OFFHOOK counts as being in a call, so a ringing phone returns false.
        if (tmgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            vcall_state = true;
        }

        Log.d(TAG, "isInVoiceCall getCallState value : " + tmgr.getCallState());
        Log.d(TAG, "isInVoiceCall: " + vcall_state);
        return vcall_state;
    }

    public static boolean isSmsReg() {

        // A missing property reads as 0; only exactly 1 counts as true.
        int t_mode = SystemProperties.getInt("ril.cdma.maintreq", 0);
        Log.d(TAG, "ril.cdma.maintreq=" + t_mode);
        return (t_mode == 1);
    }

    public static boolean isSmsAuth() {

        int t_mode = SystemProperties.getInt("ril.cdma.authlock", 0);
        Log.d(TAG, "ril.cdma.authlock=" + t_mode);
        return (t_mode == 1);
    }

    public static boolean isEvdoOnlyMode() {

        // A missing setting reads as 10, which is neither 6 nor 11, so both EVDO checks then
        // return false.
        int t_mode = Settings.Global.getInt(sContext.getContentResolver(),
                Settings.Global.PREFERRED_NETWORK_MODE, 10);

        Log.d(TAG, "persist.radio.prefmode= " + t_mode);

        if (t_mode == 6) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNoService() {
        return (DownloadManager.getInstance().IsNosvc());
    }

    public static boolean is1XNoSVC() {
        TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isNoSVC = tm.isNetworkRoaming();
        Log.e(TAG, "###isNoSVC : " + isNoSVC);
        return isNoSVC;
    }

    public static boolean is1xOnlyMode(Context context) {
        TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_1xRTT) {
            Log.w(TAG, "===> 1x Only Mode");
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSMSoverIMSAvailable() {
        boolean bEnable = false;
        try {
            // A new instance is created on every call. Load and instantiation failures become
            // RuntimeException. A missing method or an exception inside the call is printed, and
            // the result stays false.
            Class<?> cIMS = Class.forName("com.almero.framework.ims.util.impl.ImsInterfaceImpl");
            Method mMethod = cIMS.getMethod("isSMSoverIMSAvailable");
            bEnable = (Boolean) mMethod.invoke(cIMS.newInstance());
        } catch (ClassNotFoundException cnfe) {
            throw new RuntimeException("com.almero.framework.ims.util.impl.ImsInterfaceImpl could not be loaded", cnfe);
        } catch (InstantiationException ie) {
            throw new RuntimeException("com.almero.framework.ims.util.impl.ImsInterfaceImpl could not be instantiated",
                    ie);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException("com.almero.framework.ims.util.impl.ImsInterfaceImpl could not be instantiated",
                    iae);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (DEBUG)
            Log.d(TAG, "===> isSMSoverIMSAvailable : " + bEnable);
        return bEnable;

    }

    public static boolean isEvdoLTEOnlyMode() {
        int t_mode = Settings.Global.getInt(sContext.getContentResolver(),
                Settings.Global.PREFERRED_NETWORK_MODE, 10);

        Log.d(TAG, "persist.radio.prefmode= " + t_mode);

        // Mode 11 is accepted as well as 6, so this is true whenever isEvdoOnlyMode is.
        if (t_mode == 6) {
            return true;
        } else if (t_mode == 11) {
            return true;
        }
        return false;
    }

    public static int isLGURejectCause() {
        int reject_cause = 0;

        int csreject = InvokeClassPreload.getCSrejectCause();
        int psreject = InvokeClassPreload.getPSrejectCause();
        Log.w(TAG, "===> isLGURejectCause cs: " + csreject + "  ps:" + psreject);
        // One cause is picked from the two domains. A positive CS cause wins; a negative CS cause
        // yields 0 without looking at PS; only a zero CS cause falls through to the PS cause. For
        // example cs=0, ps=15 gives 15, while cs=-1, ps=15 gives 0.
        if (csreject != 0) {
            if (csreject > 0) {
                reject_cause = csreject;
            }
        } else {
            reject_cause = psreject;
        }
        return reject_cause;

    }

    /** 
     * 단말의 SMS Send 가능여부를 체크하는 함수로서 
     * 현재 단말의 Rejectcause, EVDO only, no service, low storage에 대한 Message를 반환한다.
     * 
     * @param checkMem boolean. true일 경우 low storage 여부를 함께 확인한다.
     * 
     * @return MessageLog 
     * - 리턴값의 코드가 SMSTRANSFER_OK(10)일 경우 Send가 가능한 상태이다.
     * - 그 외의 경우 음수 코드와 함께 사용자에게 보여줄 메세지가 들어 있다.
     */
    public static MessageLog isLGUSmsSendEnable(boolean checkMem) {
        MessageLog return_msg;
        String userMessage = "";
        // A forbidden vendor short-circuits every other check, low storage included, and always
        // returns SMSTRANSFER_ERR_FORBIDDEN_SIM.
        if (FeatureConfig.isLGForbiddenVendor()) {
            // forbidden LG Vendor
            userMessage = sContext.getString(R.string.forbidden_sim_change_card);
            return_msg = new MessageLog(SMSTRANSFER_ERR_FORBIDDEN_SIM, userMessage);
        } else {
            // Inbound only. EVDO-only mode is checked before IMS availability, so when both fail
            // the caller sees SMSTRANSFER_ERR_EVDOONLY.
            if (!isCurrentOutbound()) {
                if (isEvdoOnlyMode()) {
                    userMessage = sContext.getString(R.string.error_evdo_only_sendsms_fail);
                    return_msg = new MessageLog(SMSTRANSFER_ERR_EVDOONLY, userMessage);
                    return return_msg;
                }

                // isSMSoverIMSAvailable throws RuntimeException when the IMS class cannot be
                // loaded or instantiated, and nothing here catches it.
                if (!isSMSoverIMSAvailable()) {
                    userMessage = sContext.getString(R.string.tstoast_noservice_fail);
                    return_msg = new MessageLog(SMSTRANSFER_ERR_NOSERVICE, userMessage);
                    return return_msg;
                }
            }
            if (isCurrentOutbound()) {
                int reject_cause = isLGURejectCause();
                // for LGU+ reject cause startega
                int reject_cause_cs = InvokeClassPreload.getCSrejectCause();

                // Branch order matters, since the first match wins. Cause 2 is tested in both the
                // combined and the raw CS value. Causes 11, 12, 13 and 15 are tested only in the
                // combined value. Cause 17 is tested in the combined value, and 16 or 22 in the
                // raw CS value. With cs=0 and ps=13 the combined cause is 13, so the
                // roaming-not-allowed message is shown.
                if ((reject_cause == 2)
                        || (reject_cause_cs == 2)) {

                    userMessage = sContext.getString(R.string.str_roaming_reject_cause_lgu_imsi_unknown_hlr,
                            reject_cause);
                    return_msg = new MessageLog(SMSTRANSFER_ERR_REJECT_CAUSE, userMessage);
                    return return_msg;
                } else if ((reject_cause == 11) || (reject_cause == 12) || (reject_cause == 13)
                        || (reject_cause == 15)) {
                    userMessage = sContext.getString(R.string.str_roaming_not_allowed, reject_cause);
                    return_msg = new MessageLog(SMSTRANSFER_ERR_REJECT_CAUSE, userMessage);
                    return return_msg;

                } else if ((reject_cause == 17) || (reject_cause_cs == 16)
                        || (reject_cause_cs == 22)) {

                    userMessage = sContext.getString(R.string.str_roaming_network_failure, reject_cause);
                    return_msg = new MessageLog(SMSTRANSFER_ERR_REJECT_CAUSE, userMessage);
                    return return_msg;

                } else if ((reject_cause_cs > 22)) {

                    userMessage = sContext.getString(R.string.str_roaming_reject_cause_etc, reject_cause_cs);
                    return_msg = new MessageLog(SMSTRANSFER_ERR_REJECT_CAUSE, userMessage);
                    return return_msg;

                } else {
                    if (isEvdoLTEOnlyMode()) {
                        userMessage = sContext.getString(R.string.error_evdo_lte_only_sendsms_fail);
                        return_msg = new MessageLog(SMSTRANSFER_ERR_EVDOONLY, userMessage);
                        return return_msg;
                    }
                    if (isNoService()) {
                        /** LG U+ Spec NO Service */
                        userMessage = sContext.getString(R.string.tstoast_noservice_fail);
                        return_msg = new MessageLog(SMSTRANSFER_ERR_NOSERVICE, userMessage);
                        return return_msg;
                    }
                }
            }

            // Storage is checked last, only after all network checks pass and only when checkMem
            // is true. Success carries a null message, so callers must test the code before using
            // the text.
            if (checkMem && MemoryUtil.isInvalidMemory()) {
                userMessage = sContext.getString(R.string.str_send_error_memoryfull);
                return_msg = new MessageLog(SMSTRANSFER_ERR_LOWSTORAGE, userMessage);
            } else {
                return_msg = new MessageLog(SMSTRANSFER_OK, null);
            }
        }

        return return_msg;
    }

    /** 
     * MMS Roaming 시에 PopUp 조건을 체크하는 메소드이다.
     * 조건에 맞으면 사용자에게 PopUp을 출력하도록 Broadcast를 보내어 Data 설정을 하도록 안내한다.
     *
     * @param context
     * @return boolean. Roaming Data Service 불가 또는 Mobile Data 비활성인 경우 Broadcast를 보내고 true, 그 외: false
     */
    public static boolean isNetworkUnavailablePopupInRoaming(Context context) {
        Intent intent = new Intent("com.almero.mms.action.MMS_NOTI");
        intent = generateIntent4NetworkUnavailablePopupInRoaming(context, intent);

        if (intent == null) {
            return false;
        } else {
            context.sendBroadcast(intent);
            return true;
        }
    }
    
    public static boolean isNetworkUnavailablePopupInRoaming(Context context, GenericPdu pdu) {
        Intent intent = new Intent("com.almero.mms.action.MMS_NOTI");
        intent = generateIntent4NetworkUnavailablePopupInRoaming(context, intent);

        if (intent == null) {
            return false;
        } else {
            // Works like the one-argument form but also attaches the PDU subject, so pdu must not
            // be null.
            intent.putExtra("subject", GenericPduEx.getHeaderString(pdu, PduHeaders.SUBJECT));
            Log.d(TAG, "subject : " + GenericPduEx.getHeaderString(pdu, PduHeaders.SUBJECT));
            context.sendBroadcast(intent);
            return true;
        }
    }
    
    private static Intent generateIntent4NetworkUnavailablePopupInRoaming(Context context, Intent intent) {
        // The roaming check comes first, so type 2 wins when both fail. isValidDataRoaming is true
        // when not roaming, so type 2 is sent only while roaming. Type 1 can also be sent at home
        // when mobile data is off. A null result means no popup is needed.
        if (!isValidDataRoaming(context)) {
            // Roaming DataService Disable
            intent.putExtra("type", 2);
        } else {
            if (!isValid3G()) {
                // 3G service Disable
                intent.putExtra("type", 1);
            } else {
                intent = null;
            }
        }
        return intent;
    }

    /**
     * MMS Roaming 시에 Roaming 중 DataService를 사용할 수 있도록 사용자가 동의하는 PopUp을 출력한다.
     * 
     * @param context
     */
    public static void callConsentofRoamingDataPopup(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the context may not be an Activity. An
        // ActivityNotFoundException is not caught here and reaches the caller.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClassName("com.android.systemui", "com.android.systemui.statusbar.easysetting.RoamingDataPopup");
        // The flag is sent as the String "1", not an int, so a receiver must read it with
        // getStringExtra.
        intent.putExtra("OnOff_flags", String.valueOf(1));
        context.startActivity(intent);
    }

    /** 
     * for LGT, MMS Roaming 시에 사용자에게 명시적 동의를 얻기 위한 Roaming Data PopUp을 출력한다.
     * PopUp을 찾을 수 없으면 Toast를 출력한다.
     * 
     * @param context
     */
    public static void callRoamingDataPopupLGU(Context context) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClassName("com.android.systemui", "com.android.systemui.statusbar.easysetting.RoamingDataPopupLGU");
        intent.putExtra("OnOff_flags", String.valueOf(1));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When the popup activity is absent, a toast is shown instead of throwing.
            Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
        }
    }

    /** 
     * MMS Roaming 시에 Data 를 사용하지 못하도록 요청하는 부분이다. 
     * Roaming 중 DataService를 사용하고 있다면, Data Service 요청 Broadcast를 보낸다.
     *
     * @param fReset boolean. 해당 설정 변경 요구를 하고자 할 때 이 값을 true주면서 함수를 호출한다. false를 주면서 함수를 호출하면 해당 설정 변경이 필요하지 않음을 의미한다. 
     * @param context
     */

    public static void resetDataOnRoaming(boolean fReset, Context context) {
        if (fReset) {
            {
                Intent intent = new Intent("com.almero.mms.action.MMS_NOTI");
                // The broadcast fires only for vendor 5 and then clears the MmsConfig flag, so it
                // goes out once until the flag is set again. For other vendors the flag is left as
                // it was.
                if (inDataRoamingAndDataEnable(context) && MmsConfig.getMMSResetDataOnRoaming()) {
                    switch (FeatureConfig.getVendor()) {
                        case FeatureConfig.VENDOR_SKT:
                            intent.putExtra("type", 4);
                            context.sendBroadcast(intent);
                            MmsConfig.setMMSResetDataOnRoaming(false);
    
                            break;
                    }
                }
            }
        } else {
            // Passing false only clears the flag and sends nothing.
            MmsConfig.setMMSResetDataOnRoaming(false);
        }
    }

    public static boolean isOutofControloverNetworkData(Context context) {
        return InvokeClassPreload.getPolicyDataEnabled();
    }
    
    /** 
     * 이 함수는 USIM의 모바일 국가 코드(MCC)과 모바일네트워크코드(MNC)를 반환한다. 
     * MCC = 450, MNC=05 은 SKT 단말, MCC = 450, MNC=06-> LGT, MCC = 450, MNC=08 -- > KTF
     * 
     * @return String. 네트워크 종류
     */
    public static String getOperator() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        // This is the SIM's operator code, unlike getNetworkOperator, which reports the network
        // currently registered.
        return tmgr.getSimOperator();
    }
    
    public static String getSimSerialNumber() {
        TelephonyManager tmgr = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr.getSimSerialNumber();
    }
}
