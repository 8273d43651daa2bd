/*
 * Holds MMS and SMS settings as static fields with built-in defaults, which init overwrites by
 * reading the XML resource id that FeatureConfig.getConfigResource returns. loadMmsSettings walks
 * the start tags under an mms_config root and sends each one to a single field by its tag (bool,
 * int or string) and by its first attribute's value. Names with no matching branch leave fields
 * unchanged. The getters return whatever is currently stored, so a caller that reads before init
 * sees the defaults. Every string entry is also kept in a map for getString, and showLoadingMsg
 * keeps one progress popup in shared static state.
 */
package com.almero.app.mms.config;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.almero.app.mms.ContentRestrictionException;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MmsConfig {
    private static final boolean LOCAL_LOGV = false;
    private static final String DEFAULT_USER_AGENT = "Android-Mms/2.0";
    private static final String DEFAULT_HTTP_KEY_X_WAP_PROFILE = "x-wap-profile";
        
    // MMS config static variables
    private static int mMmsEnabled = 1; // default to enabled
    /**
     * Default is 1,048,576 (1024 * 1024); getMaxMediaSize subtracts its fixed overhead from this
     * value.
     */
    private static int mMaxMessageSize = 1024 * 1024;
    private static String mEmailGateway = null;
    private static String mSupportVideoResolution = null;
    private static int mMaxImageHeight = 960;  // default value
    private static int mMaxImageWidth = 1280;   // default value
    private static String mSupportLcdSize = "WXGA";   // LCD size
    private static int mRecipientLimit = 20;    // default value
    private static int mMaxSmsByte = 140;
    /**
     * The thread counts below are stored without range checks, so keeping min ≤ default ≤ max
     * depends on the XML entries.
     */
    private static int mDefaultSMSMessagesPerThread = 200;
    private static int mDefaultMMSMessagesPerThread = 20;
    private static int mMinMessageCountPerThread = 2;
    private static int mMaxMessageCountPerThread = 5000;
    private static int mMinimumSlideElementDuration = 5;    // default to 5 sec
    private static boolean mAllowAttachAudio = true;    
    private static int mSmsToMmsTextThreshold = 4;          
    private static boolean mEnableMultipartSMS = false;
    private static boolean mEnableSlideDuration = true; 
    /**
     * -1 marks "not configured": getMaxTextLimit then returns MAX_TEXT_LENGTH, while any value of
     * 0 or more read from maxMessageTextSize is returned unchanged.
     */
    private static int mMaxTextLength = -1;    
    private static boolean mNotifyWapMMSC = false;
    private static boolean mTransIdEnabled = false;    
    private static boolean mMMSResetDataOnRoamingEnabled = false;
    private static boolean xPrefapnEnabled = false;
    /**
     * Defaults to true, but a bool entry whose text is anything other than "true" turns it off,
     * because every bool branch assigns the comparison result instead of keeping the default.
     */
    private static boolean xRetrySchedulerEnabled = true;
    private static boolean xPendingsendNotifyRespIndEnabled = true;
    private static boolean xReadRecTransactionEnabled = true;
    private static boolean xRateControllerEnabled = false;
    private static boolean xMMSRecvFeeinRoamingExisted = false;
    private static boolean xMMSSendFailNotifiEnabled = false;
    private static boolean xMMSDownloadFailNotifiEnabled = false;    // Download Fail Notification Off
    private static boolean xMMSInitAllOverTheWorldAutoDownloadSetupEnabled = false;
    /**
     * Default is 60000 (1 * 60 * 1000); the httpSocketTimeout int entry replaces it.
     */
    private static int mHttpSocketTimeout = 1 * 60 * 1000;
    private static int xMaxProcessNum = 10;        
    private static String mUserAgent = DEFAULT_USER_AGENT;
    private static String mUaProfTagName = DEFAULT_HTTP_KEY_X_WAP_PROFILE;
    private static String mUaProfUrl = null;
    private static String mHttpParams = null;
    private static String mHttpParamsLine1Key = null;
    private static String xHttpParamsRoamingLocationValue = null;
    private static String xHttpParamsRoamingLocationKey = null;    
    /**
     * Default field name, replaced by the xCDMAROAMINGFieldName string entry, which may also set
     * it to null if that entry has no text.
     */
    private static String xCDMAROAMINGFieldName ="SID";
    private static String xWCDMAORGSMROAMINGFieldName = "Device-MCC_MNC";
    /**
     * Kept and returned as one raw comma-separated string; nothing in this class splits or checks
     * it. The xSentRetryScheme string entry replaces it.
     */
    private static String xSentRetryScheme = "0,60000,300000,600000,1800000";
    private static String xRecvRetryScheme = "0,60000,300000,600000,1800000";
    private static int mMaxSizeScaleForPendingMmsAllowed = 4;        
    private static boolean mAliasEnabled = false;    
    private static int mAliasRuleMinChars = 2;    
    private static int mAliasRuleMaxChars = 48;    
    private static int mXMaxSlideNumber = 10;
    private static int mXMaxImageNumber = 10;
    private static int mXMaxVideoNumber = 10;
    private static int mXMaxAudioNumber = 10;
    private static int mXMaxVCardNumber = 3;
    private static int mXMaxVCalendarNumber = 3;
    private static int mXMaxContentNumber = 20;
    private static int mXMaxTextNumber = 10;
    private static int mXRecipientSmsLimit = 20;
    private static int mXFromNumMaxLength = 20;
    private static int mXToEmailMaxLength = 32;
    private static int mXToNumberMaxLength = 20;
    private static int mXToNumRoamingMaxLength = 21;
    /**
     * Stays -1 unless the xAudioMaxPlayTime int entry is present; getXAudioMaxPlayTime returns it
     * as is.
     */
    private static int mXAudioMaxPlayTime = -1;    
    /**
     * Null unless an xAttachableMimeType string entry is loaded.
     */
    private static String mXAttachableMimeType = null;    
    private static boolean mSpamMessageEnabled = true;
    private static boolean mXEnableVCardAttach = true;
    private static boolean mXEnableVCalendarAttach = true;
    private static boolean mXEnableTCloud = false;
    private static boolean mXEnableReadReport = false;
    private static boolean mXEnableDeliveryReport = false;    
    private static boolean mXEditTextMmsLimitKSC5601 = false;
    private static boolean mXEditTextSmsLimitKSC5601 = false;
    private static boolean mXEditTextSmsGsm7Limit140 = false;    
    private static boolean mXEnabledRetrievalAuto = true;
    private static boolean xSendFailNotificationEnabled = false;    
    private static boolean mXEnabledAsyncItemLoad = true;    
    private static boolean mXEnableLED = false;
    private static boolean mXEnableSecret = false;
    private static boolean mXEnableSpamReport = false;
    /**
     * Maps the name attribute of every string entry, exactly as written, to its text, including
     * names that have no dedicated field. A later entry with the same name replaces an earlier
     * one. Lookups in getString are case-sensitive, while the field matching in loadMmsSettings
     * ignores case.
     */
    private static HashMap<String, String> stringFields = new HashMap<String, String>();

    private static final String TAG = "MmsConfig";
    /**
     * The one popup currently owned by showLoadingMsg, or null when none is showing; it is shared
     * by all callers because it is static.
     */
    private static ProgressDialog mProgDlog;

    
    /* Send options */
    public static final int SEND_OPT_MODE_NONE   = 0x00; 
    public static final int SEND_OPT_MODE_RCV    = 0x01; 
    public static final int SEND_OPT_MODE_VENDOR = 0x02; 
    /**
     * SEND_OPT_MODE_ALL equals SEND_OPT_MODE_RCV | SEND_OPT_MODE_VENDOR, since 0x01 | 0x02 = 0x03.
     */
    public static final int SEND_OPT_MODE_ALL    = 0x03; 

   
    private static final int MAX_IMAGE_HEIGHT = 960;
    private static final int MAX_IMAGE_WIDTH = 1280;
    /**
     * Fallback of 30720 (30 * 1024) that getMaxTextLimit returns while mMaxTextLength is negative.
     */
    private static final int MAX_TEXT_LENGTH = 30 * 1024;
    private static final boolean DEBUG = false;
    
    /**
     * Replaces the defaults with values from the XML resource. Parse errors are only logged, so
     * values read before the error stay applied. The call can still throw
     * ContentRestrictionException when MMS ends up enabled with no uaProfUrl.
     */
    public static void init(Context context) {                
        loadMmsSettings(context);
    }

    public static int getSmsToMmsTextThreshold() {
        return mSmsToMmsTextThreshold;
    }

    /**
     * Exactly 1 means enabled; 0 or any other value means disabled.
     */
    public static boolean getMmsEnabled() {
        return (mMmsEnabled == 1) ? true : false;
    }

    public static int getMaxMessageSize() {
        return mMaxMessageSize;
    }
    
    /**
     * Worked example with the default size: 1,048,576 - 35,840 = 1,012,736. If maxMessageSize is
     * configured at 35,840 or less, the result is zero or negative.
     */
    public static int getMaxMediaSize() {
        // reserve 35 KB of the message size for the slideshow overhead
        return getMaxMessageSize() - 35840;
    }
    
    public static boolean getTransIdEnabled() {
        return mTransIdEnabled;
    }

    public static boolean getPrefapnEnabled() {
        return xPrefapnEnabled;
    }

    public static boolean getRetrySchedulerEnabled() {
        return xRetrySchedulerEnabled;
    }
    public static boolean getPendingsendNotifyRespIndEnabled() {
        return xPendingsendNotifyRespIndEnabled;
    }
    public static boolean getMMSRecvFeeinRoamingExisted() {
        return xMMSRecvFeeinRoamingExisted;
    }
    public static boolean getMMSSendFailNotification() {
        return xMMSSendFailNotifiEnabled;
    }    
    public static boolean getMMSDownloadFailNotification() {
        return xMMSDownloadFailNotifiEnabled;
    }
    public static boolean getMMSInitAllOverTheWorldAutoDownloadSetup() {
        return xMMSInitAllOverTheWorldAutoDownloadSetupEnabled;
    }
    
    /**
     * loadMmsSettings never assigns this flag, so this setter and the false default are its only
     * sources. The value persists in static state until it is set again.
     */
    public static void setMMSResetDataOnRoaming(boolean isFlag) {	
        mMMSResetDataOnRoamingEnabled = isFlag;	
    }     
    public static boolean getMMSResetDataOnRoaming() {
        return mMMSResetDataOnRoamingEnabled;
    }
    
    public static String getUserAgent() {
        return mUserAgent;
    }

    public static String getUaProfTagName() {
        return mUaProfTagName;
    }

    /**
     * No default; loadMmsSettings fails with ContentRestrictionException when MMS is enabled and
     * no uaProfUrl text was loaded, so callers only see null here when MMS is disabled or init has
     * not run.
     */
    public static String getUaProfUrl() {
        return mUaProfUrl;
    }
    
    public static String getHttpParams() {
        return mHttpParams;
    }

    public static String getHttpParamsLine1Key() {
        return mHttpParamsLine1Key;
    }

    public static String getHttpParamsRoamingLocationKey() {
        return xHttpParamsRoamingLocationKey;
    }    

    public static String getHttpParamsRoamingLocationValue() {
        return xHttpParamsRoamingLocationValue;
    }

    public static String getCDMAROAMINGFieldName() {
        return xCDMAROAMINGFieldName;
    }    
    
    public static String getWCDMAORGSMROAMINGFieldName() {
        return xWCDMAORGSMROAMINGFieldName;
    }

    public static String getSentRetryScheme() {
        return xSentRetryScheme;
    }

    public static String getRecvRetryScheme() {
        return xRecvRetryScheme;
    }

    public static int getMaxProcessNum() {
          return xMaxProcessNum;
    }

    public static String getEmailGateway() {
        return mEmailGateway;
    }

    public static String getSupportVideoResolution() {
        return mSupportVideoResolution;
    }

    public static int getMaxImageHeight() {
        return mMaxImageHeight;
    }

    public static int getMaxImageWidth() {
        return mMaxImageWidth;
    }

    public static String getSupportLcdSize() {
        return mSupportLcdSize;
    }
        
    public static int getRecipientLimit() {
        return mRecipientLimit;
    }

    public static int getMaxSmsByte() {        
        return mMaxSmsByte;
    }

    /**
     * Examples: maxMessageTextSize 2000 returns 2000; with no such entry the field stays -1 and
     * 30720 is returned; an entry of 0 returns 0.
     */
    public static int getMaxTextLimit() {
        return mMaxTextLength > -1 ? mMaxTextLength : MAX_TEXT_LENGTH;
    }

    public static int getDefaultSMSMessagesPerThread() {
        return mDefaultSMSMessagesPerThread;
    }

    public static int getDefaultMMSMessagesPerThread() {
        return mDefaultMMSMessagesPerThread;
    }

    public static int getMinMessageCountPerThread() {
        return mMinMessageCountPerThread;
    }

    public static int getMaxMessageCountPerThread() {
        return mMaxMessageCountPerThread;
    }

    public static int getHttpSocketTimeout() {
        return mHttpSocketTimeout;
    }

    public static int getMinimumSlideElementDuration() {
        return mMinimumSlideElementDuration;
    }    
    
    public static boolean getMultipartSmsEnabled() {
        return mEnableMultipartSMS;
    }
    
    public static boolean getSlideDurationEnabled() {
        return mEnableSlideDuration;
    }

    public static boolean getNotifyWapMMSC() {
        return mNotifyWapMMSC;
    }
    
    public static boolean getReadRecTransactionEnabled() {
        return xReadRecTransactionEnabled;
    }
    public static boolean getmRateControllerEnabled() {
        return xRateControllerEnabled;
    }	
    
    public static int getMaxSizeScaleForPendingMmsAllowed() {
        return mMaxSizeScaleForPendingMmsAllowed;
    }

    public static boolean isAliasEnabled() {
        return mAliasEnabled;
    }

    public static int getAliasMinChars() {
        return mAliasRuleMinChars;
    }

    public static int getAliasMaxChars() {
        return mAliasRuleMaxChars;
    }

    public static boolean getAllowAttachAudio() {
        return mAllowAttachAudio;
    }

    public static boolean geSendFailNotificationEnabled() {
        return xSendFailNotificationEnabled;
    }

    /**
     * Positions the parser on the root element so that nextElement then moves to its first child.
     * It throws when the document has no start tag at all, or when the first one is not named
     * firstElementName.
     */
    public static final void beginDocument(XmlPullParser parser, String firstElementName) throws XmlPullParserException, IOException {
        int type;
        // The loop body is empty: parser.next() in the condition does all the advancing, skipping
        // text, comments and other events before the first start tag.
        while ((type=parser.next()) != parser.START_TAG
                && type != parser.END_DOCUMENT) {
        }

        if (type != parser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        if (!parser.getName().equals(firstElementName)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() +
                    ", expected " + firstElementName);
        }
    }

    /**
     * Advances to the next START_TAG at any depth, with no tracking of nesting, so children of
     * entries would be returned too. At END_DOCUMENT the parser stays there and getName returns
     * null, which is how loadMmsSettings detects the end.
     */
    public static final void nextElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        int type;
        while ((type=parser.next()) != parser.START_TAG
                && type != parser.END_DOCUMENT) {
        }
    }

    /**
     * Fills the static fields from the configured XML, then checks that required values are
     * present. Entries are applied in document order, so if the same name appears twice the later
     * entry wins.
     */
    private static void loadMmsSettings(Context context) {
        XmlResourceParser parser = null;
        int id = FeatureConfig.getConfigResource(context);
        // getXml runs before the try block, so a failure while fetching the resource is not
        // handled by the catch clauses below.
        parser = context.getResources().getXml(id);
        try {
            // If the root element is not mms_config, the XmlPullParserException goes to the catch
            // below and every field keeps its default.
            beginDocument(parser, "mms_config");        
            while (true) {
                nextElement(parser);
                String tag = parser.getName();
                // nextElement stops only on a start tag or at the end of the document, so a null
                // name means the document is finished.
                if (tag == null) {
                    break;
                }
                // Only the first attribute is read. An entry looks like <bool
                // name="x">true</bool>, and the check below skips the entry unless that attribute
                // is called name, compared without regard to case.
                String name = parser.getAttributeName(0);
                String value = parser.getAttributeValue(0);
                String text = null;
                // Consumes one event. Text is captured only if that event is TEXT, so an empty
                // element leaves text null. A null bool becomes false, a null int makes parseInt
                // throw NumberFormatException, and a null string is stored as null.
                if (parser.next() == XmlPullParser.TEXT) {
                    text = parser.getText();
                }
                
                // Attribute names and values are compared ignoring case, but the tags themselves
                // must match exactly: "bool", "int" or "string" in lower case.
                if ("name".equalsIgnoreCase(name)) {
                    if ("bool".equals(tag)) {
                        if ("enabledMMS".equalsIgnoreCase(value)) {
                            // Example: the text "TRUE" gives 1 (enabled), while "yes" or "1" gives
                            // 0, because only a case-insensitive "true" counts.
                            mMmsEnabled = "true".equalsIgnoreCase(text) ? 1 : 0;
                        } else if ("aliasEnabled".equalsIgnoreCase(value)) {
                            // Every bool branch follows the same rule: only "true" in any case
                            // sets the flag, and any other text or null sets it to false rather
                            // than keeping the default.
                            mAliasEnabled = "true".equalsIgnoreCase(text);
                        } else if ("allowAttachAudio".equalsIgnoreCase(value)) {
                            mAllowAttachAudio = "true".equalsIgnoreCase(text);
                        } else if ("enableMultipartSMS".equalsIgnoreCase(value)) {
                            mEnableMultipartSMS = "true".equalsIgnoreCase(text);
                        } else if ("enableSlideDuration".equalsIgnoreCase(value)) {
                            mEnableSlideDuration = "true".equalsIgnoreCase(text);
                        } else if ("xEnableSpamMessage".equalsIgnoreCase(value)) {
                            mSpamMessageEnabled = "true".equalsIgnoreCase(text);
                        } else if ("xEnableVCardAttach".equalsIgnoreCase(value)) {
                            mXEnableVCardAttach = "true".equalsIgnoreCase(text);
                        } else if ("xEnableVCalendarAttach".equalsIgnoreCase(value)) {
                            mXEnableVCalendarAttach = "true".equalsIgnoreCase(text);
                        } else if ("xEnableTCloud".equalsIgnoreCase(value)) {
                            mXEnableTCloud = "true".equalsIgnoreCase(text);
                        } else if ("xEnableReadReport".equalsIgnoreCase(value)) {
                            mXEnableReadReport = "true".equalsIgnoreCase(text);
                        } else if ("xEnableDeliveryReport".equalsIgnoreCase(value)) {
                            mXEnableDeliveryReport = "true".equalsIgnoreCase(text);
                        } else if ("xEnabledRetrievalAuto".equalsIgnoreCase(value)) {
                            mXEnabledRetrievalAuto = "true".equalsIgnoreCase(text);
                        } else if ("xEditTextMmsLimitKSC5601".equalsIgnoreCase(value)) {
                            mXEditTextMmsLimitKSC5601 = "true".equalsIgnoreCase(text);
                        } else if ("xEditTextSmsLimitKSC5601".equalsIgnoreCase(value)) {
                            mXEditTextSmsLimitKSC5601 = "true".equalsIgnoreCase(text);
                        } else if ("xEditTextSmsGsm7Limit140".equalsIgnoreCase(value)) {
                            mXEditTextSmsGsm7Limit140 = "true".equalsIgnoreCase(text);
                        }
                        else if ("xEnabledSendFailNotification".equalsIgnoreCase(value)) {
                            xSendFailNotificationEnabled = "true".equalsIgnoreCase(text);
                        }
                        else if ("enabledNotifyWapMMSC".equalsIgnoreCase(value)) {
                            mNotifyWapMMSC = "true".equalsIgnoreCase(text);
                        } 
                        else if ("enabledTransID".equalsIgnoreCase(value)) {
                            mTransIdEnabled = "true".equalsIgnoreCase(text);
                        }
                        else if ("xEnabledPrefapn".equalsIgnoreCase(value)) {
                            xPrefapnEnabled = "true".equalsIgnoreCase(text);
                        }
                        else if ("xEnabledRetryScheduler".equalsIgnoreCase(value)) {
                            xRetrySchedulerEnabled = "true".equalsIgnoreCase(text);
                        } 
                        else if ("xEnabledPendingsendNotifyRespInd".equalsIgnoreCase(value)) {
                            xPendingsendNotifyRespIndEnabled = "true".equalsIgnoreCase(text);
                        }
                        else if ("xEnabledReadRecTransaction".equalsIgnoreCase(value)) {
                            xReadRecTransactionEnabled = "true".equalsIgnoreCase(text);
                        }
                        else if ("xEnabledRateController".equalsIgnoreCase(value)) {
                            xRateControllerEnabled = "true".equalsIgnoreCase(text);
                        } 
                        else if ("xExistedMMSRecvFeeinRoaming".equalsIgnoreCase(value)) {
                            xMMSRecvFeeinRoamingExisted = "true".equalsIgnoreCase(text);
                        }
                        else if ("xEnabledMMSSendFailNoti".equalsIgnoreCase(value)) {
                            xMMSSendFailNotifiEnabled = "true".equalsIgnoreCase(text);
                        }
                        else if ("xEnabledMMSDownloadFailNoti".equalsIgnoreCase(value)) {
                            xMMSDownloadFailNotifiEnabled = "true".equalsIgnoreCase(text);
                        }
                        else if ("xMMSInitAllOverTheWorldAutoDownloadSetup".equalsIgnoreCase(value)) {
                            xMMSInitAllOverTheWorldAutoDownloadSetupEnabled = "true".equalsIgnoreCase(text);
                        }
                        else if ("xEnableLED".equalsIgnoreCase(value)) {
                        	mXEnableLED = "true".equalsIgnoreCase(text);
                        }
                        else if ("xEnableSecret".equalsIgnoreCase(value)) {
                        	mXEnableSecret = "true".equalsIgnoreCase(text);
                        }
                        else if ("xEnableSpamReport".equalsIgnoreCase(value)) {
                        	mXEnableSpamReport = "true".equalsIgnoreCase(text);
                        }
                    } else if ("int".equals(tag)) {
                        if ("maxMessageSize".equalsIgnoreCase(value)) {
                            // Each int entry must be plain decimal text. A malformed number throws
                            // NumberFormatException, which reaches the catch below and ends the
                            // loop, so earlier entries stay applied while later ones keep their
                            // defaults.
                            mMaxMessageSize = Integer.parseInt(text);
                        } else if ("maxImageHeight".equalsIgnoreCase(value)) {
                            mMaxImageHeight = Integer.parseInt(text);
                        } else if ("maxImageWidth".equalsIgnoreCase(value)) {
                            mMaxImageWidth = Integer.parseInt(text);
                        } else if ("defaultSMSMessagesPerThread".equalsIgnoreCase(value)) {
                            mDefaultSMSMessagesPerThread = Integer.parseInt(text);
                        } else if ("defaultMMSMessagesPerThread".equalsIgnoreCase(value)) {
                            mDefaultMMSMessagesPerThread = Integer.parseInt(text);
                        } else if ("minMessageCountPerThread".equalsIgnoreCase(value)) {
                            mMinMessageCountPerThread = Integer.parseInt(text);
                        } else if ("maxMessageCountPerThread".equalsIgnoreCase(value)) {
                            mMaxMessageCountPerThread = Integer.parseInt(text);
                        } else if ("recipientLimit".equalsIgnoreCase(value)) {
                            mRecipientLimit = Integer.parseInt(text);
                        } else if ("MaxSmsByte".equalsIgnoreCase(value)) {
                            mMaxSmsByte = Integer.parseInt(text);
                        } else if ("minimumSlideElementDuration".equalsIgnoreCase(value)) {
                            mMinimumSlideElementDuration = Integer.parseInt(text);    
                        } else if ("maxSizeScaleForPendingMmsAllowed".equalsIgnoreCase(value)) {
                            mMaxSizeScaleForPendingMmsAllowed = Integer.parseInt(text);
                        } else if ("aliasMinChars".equalsIgnoreCase(value)) {
                            mAliasRuleMinChars = Integer.parseInt(text);
                        } else if ("aliasMaxChars".equalsIgnoreCase(value)) {
                            mAliasRuleMaxChars = Integer.parseInt(text);
                        } else if ("smsToMmsTextThreshold".equalsIgnoreCase(value)) {
                            mSmsToMmsTextThreshold = Integer.parseInt(text);
                        } else if ("maxMessageTextSize".equalsIgnoreCase(value)) {
                            // maxMessageTextSize feeds mMaxTextLength; a negative value makes
                            // getMaxTextLimit fall back to MAX_TEXT_LENGTH.
                            mMaxTextLength = Integer.parseInt(text);
                        } else if ("xMaxImageNumber".equalsIgnoreCase(value)) {
                            mXMaxImageNumber = Integer.parseInt(text);
                        } else if ("xMaxVideoNumber".equalsIgnoreCase(value)) {
                            mXMaxVideoNumber = Integer.parseInt(text);
                        } else if ("XMaxAudioNumber".equalsIgnoreCase(value)) {
                            mXMaxAudioNumber = Integer.parseInt(text);
                        } else if ("XMaxVCardNumber".equalsIgnoreCase(value)) {
                            mXMaxVCardNumber = Integer.parseInt(text);
                        } else if ("XMaxVCalendarNumber".equalsIgnoreCase(value)) {
                            mXMaxVCalendarNumber = Integer.parseInt(text);
                        } else if ("xMaxContentNumber".equalsIgnoreCase(value)) {
                            mXMaxContentNumber = Integer.parseInt(text);
                        } else if ("xMaxTextNumber".equalsIgnoreCase(value)) {
                            mXMaxTextNumber = Integer.parseInt(text);
                        } else if ("xMaxSlideNumber".equalsIgnoreCase(value)) {
                            mXMaxSlideNumber = Integer.parseInt(text);
                        } else if ("xRecipientSmsLimit".equalsIgnoreCase(value)) {
                            mXRecipientSmsLimit = Integer.parseInt(text);
                        } else if ("xFromNumMaxLength".equalsIgnoreCase(value)) {
                            mXFromNumMaxLength = Integer.parseInt(text);
                        } else if ("xToEmailMaxLength".equalsIgnoreCase(value)) {
                            mXToEmailMaxLength = Integer.parseInt(text);
                        } else if ("xToNumberMaxLength".equalsIgnoreCase(value)) {
                            mXToNumberMaxLength = Integer.parseInt(text);
                        } else if ("xToNumRoamingMaxLength".equalsIgnoreCase(value)) {
                            mXToNumRoamingMaxLength = Integer.parseInt(text);
                        } else if ("xAudioMaxPlayTime".equalsIgnoreCase(value)) {
                            mXAudioMaxPlayTime = Integer.parseInt(text);
                        } else if ("httpSocketTimeout".equalsIgnoreCase(value)) {
                            mHttpSocketTimeout = Integer.parseInt(text);
                        } else if ("xMaxProcessNum".equalsIgnoreCase(value)) {
                            xMaxProcessNum = Integer.parseInt(text);
                        }
                    } else if ("string".equals(tag)) {
                        // The entry is stored before any name matching, so every string entry,
                        // known or not, is reachable through getString under its name as written
                        // in the XML.
                        stringFields.put(value, text);
                        if ("emailGatewayNumber".equalsIgnoreCase(value)) {
                            mEmailGateway = text;
                        } else if ("xSupportVideoResolution".equalsIgnoreCase(value)) {
                            mSupportVideoResolution = text;
                        } else if ("xSupportLcdSize".equalsIgnoreCase(value)) {
                            // Assigned even when text is null, which replaces the non-null
                            // default.
                            mSupportLcdSize = text;
                        } else if ("xAttachableMimeType".equalsIgnoreCase(value)) {
                            mXAttachableMimeType = text;
                        } else if ("userAgent".equalsIgnoreCase(value)) {
                            mUserAgent = text;
                        } else if ("uaProfTagName".equalsIgnoreCase(value)) {
                            mUaProfTagName = text;
                        } else if ("uaProfUrl".equalsIgnoreCase(value)) {
                            mUaProfUrl = text;
                        } else if ("httpParams".equalsIgnoreCase(value)) {
                            mHttpParams = text;
                        } else if ("httpParamsLine1Key".equalsIgnoreCase(value)) {
                            mHttpParamsLine1Key = text;
                        } else if ("xhttpParamsRoamingLocationKey".equalsIgnoreCase(value)) {
                            xHttpParamsRoamingLocationKey = text;
                        } else if ("xhttpParamsRoamingLocationValue".equalsIgnoreCase(value)) {
                            xHttpParamsRoamingLocationValue = text;
                        } else if ("xCDMAROAMINGFieldName".equalsIgnoreCase(value)) {
                            xCDMAROAMINGFieldName = text;
                        } else if ("xWCDMAORGSMROAMINGFieldName".equalsIgnoreCase(value)) {
                            xWCDMAORGSMROAMINGFieldName = text;
                        } else if ("xSentRetryScheme".equalsIgnoreCase(value)) {
                            xSentRetryScheme = text;
                        } else if ("xRecvRetryScheme".equalsIgnoreCase(value)) {
                            xRecvRetryScheme = text;
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Each of these handlers only logs. The loop is abandoned, values already assigned
            // remain, and execution continues to the uaProfUrl check below instead of leaving
            // init.
            Log.e(TAG, "loadMmsSettings caught ", e);
        } catch (NumberFormatException e) {
            Log.e(TAG, "loadMmsSettings caught ", e);
        } catch (IOException e) {
            Log.e(TAG, "loadMmsSettings caught ", e);
        } finally {
        	// Runs on both the normal and the exceptional path, so the resource parser is closed
        	// whether parsing finished or stopped early.
        	parser.close();
        }
        
        // The check runs after parsing and uses the final field values, including defaults left
        // untouched by an early parse error.
        String errorStr = null;
        // mUaProfUrl has no default, so with MMS enabled a uaProfUrl string entry with text is
        // required. Example: if enabledMMS is "false", getMmsEnabled returns false and nothing is
        // thrown even when uaProfUrl is absent.
        if (getMmsEnabled() && (mUaProfUrl == null)) {
            errorStr = "uaProfUrl";
        }
        if (errorStr != null) {
            String err = String.format("MmsConfig.loadMmsSettings mms_config.xml missing %s" +
                            " setting", errorStr); 
            Log.e(TAG, err);
            // Propagates out of init to its caller, while the fields already loaded keep their new
            // values.
            throw new ContentRestrictionException (err);
        }
    }

    public static int getXMaxImageNumber() {
        return mXMaxImageNumber;
    }

    public static int getXMaxVideoNumber() {
        return mXMaxVideoNumber;
    }

    public static int getXMaxAudioNumber() {
        return mXMaxAudioNumber;
    }

    public static int getXMaxVCardNumber() {
        return mXMaxVCardNumber;
    }

    public static int getXMaxVCalendarNumber() {
        return mXMaxVCalendarNumber;
    }

    public static int getXMaxContentNumber() {
        return mXMaxContentNumber;
    }

    public static int getXMaxTextNumber() {
        return mXMaxTextNumber;
    }

    public static int getXMaxSlideNumber() {
        return mXMaxSlideNumber;
    }

    public static int getXRecipientSmsLimit() {
        return mXRecipientSmsLimit;
    }

    public static int getXFromNumMaxLength() {
        return mXFromNumMaxLength;
    }

    public static int getXToEmailMaxLength() {
        return mXToEmailMaxLength;
    }

    public static int getXToNumberMaxLength() {
        return mXToNumberMaxLength;
    }

    public static int getXToNumRoamingMaxLength() {
        return mXToNumRoamingMaxLength;
    }

    public static int getXAudioMaxPlayTime() {
        return mXAudioMaxPlayTime;
    }

    public static String geteXAttachableMimeType() {
        return mXAttachableMimeType;
    }

    public static boolean isXEnableSpamMessage() {
        return mSpamMessageEnabled;
    }

    public static boolean isXEnableVCardAttach() {
        return mXEnableVCardAttach;
    }

    public static boolean isXEnableVCalendarAttach() {
        return mXEnableVCalendarAttach;
    }

    public static boolean isXEnableTCloud() {
        return mXEnableTCloud;
    }

    public static boolean isXEnableReadReport() {
        return mXEnableReadReport;
    }

    public static boolean isXEnableDeliveryReport() {
        return mXEnableDeliveryReport;
    }

    public static boolean isXEditTextMmsLimitKSC5601() {
        return mXEditTextMmsLimitKSC5601;
    }

    public static boolean isXEditTextSmsLimitKSC5601() {
        return mXEditTextSmsLimitKSC5601;
    }

    public static boolean isXEditTextSmsGsm7Limit140() {
        return mXEditTextSmsGsm7Limit140;
    }
    
    public static boolean isXEnableLED() {
    	return mXEnableLED;
    }

    public static boolean isXEnableSecret() {
    	return mXEnableSecret;
    } 
    public static boolean isXEnableSpamReport() {
    	return mXEnableSpamReport;
	}    
    /**
     * Looks up a value stored by loadMmsSettings using an exact, case-sensitive key. It throws
     * IllegalArgumentException when field is null, when the name was never loaded, or when its
     * entry had no text, because each of these yields null from the map.
     */
    public static String getString(String field) throws IllegalArgumentException {

        if(field == null) throw new IllegalArgumentException("field arugument is null");
        String value = stringFields.get(field);        
        if(value == null) throw new IllegalArgumentException("cannot find " + field);
        return value;        
    }

    /**
     * Loading MessageProgressPopup
     * 
     * @param bSet
     */
    public static void showLoadingMsg(Context context, boolean bSet) {

        if(bSet) {
            // The old popup is dismissed before a new one is shown, because replacing the only
            // reference would otherwise leave it on screen with nothing left to dismiss it.
            if(mProgDlog != null) {
                mProgDlog.dismiss();
                mProgDlog = null;
            }
            mProgDlog = MessageProgressPopup.showProgressPopup(context, MessageProgressPopup.SUB_TYPE_LOADING_MESSAGE);
        } else {
            if(mProgDlog != null) {
                mProgDlog.dismiss();
                mProgDlog = null;
            }
        }
    }

    public static boolean isXEnabledRetrievalAuto() {
        return mXEnabledRetrievalAuto;
    }

    /**
     * No XML entry assigns mXEnabledAsyncItemLoad, so this returns its initializer value, true,
     * unless other code changes the field.
     */
    public static boolean isXEnableAsyncItemLoad() {
        return mXEnabledAsyncItemLoad;
    }
    
    /**
     * A constant with no config entry behind it; loading the XML has no effect on this result.
     */
    public static boolean isXEnablePduLoadManager() {
        return true;
    }
    
}
