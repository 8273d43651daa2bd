/*
 * Writes a call-log entry for an SMS or MMS message. The uri form of saveCallLog reads the
 * message's date and addresses on a new thread, either from the SMS provider or from the MMS PDU,
 * and passes them to one of the procSaveCallLog overloads. The other two saveCallLog forms take
 * values the caller already has and also do the work on a new thread. Each procSaveCallLog skips
 * email addresses, reduces the address to its network number, checks for secret numbers on secret
 * builds, looks up caller info, and adds the call-log row, marking it as roaming when the network
 * is roaming.
 */
package com.almero.app.mms.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog$CallsEx;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import android.telecom.CallerInfo;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.GenericPduEx;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.almero.app.mms.R;
import com.almero.app.mms.data.header.SmsDataHeader;

public class MmsCallLogUtil {
    /**
     * Used as the number when an address has no network portion; because its value is null, both
     * the caller-info lookup and addCall then get a null number.
     */
    public static final String NO_NUMBER_CALLER_INFO = null;
    /**
     * Aliases of the platform call-log types, passed unchanged as the type argument through to
     * addCall.
     */
    public static final int INCOMING_TYPE = CallLog.Calls.INCOMING_TYPE;
    public static final int OUTGOING_TYPE = CallLog.Calls.OUTGOING_TYPE;
    
    /**
     * Set only by the first getInstance call; contexts passed to later calls are ignored.
     */
    private Context mContext = null;
    private static MmsCallLogUtil mInstance = null;
    
    private static final boolean FEATURE_TALK = false;
    
    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static MmsCallLogUtil getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new MmsCallLogUtil(context);
        }
        return mInstance;
    }
    
    private MmsCallLogUtil(Context context) {
        mContext = context;
    }
    
    /**
     * A null uri does nothing. Otherwise all provider and PDU work runs on a new thread, so this
     * returns before any row is written, and failures only surface as a printed MmsException
     * trace.
     */
    public void saveCallLog(final Uri uri, final int type) {
        if(uri != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long date = 0;
                    String address = null;
                    // The uri authority picks the source: "sms" reads the SMS row, "mms" loads the
                    // PDU, and an empty or other authority ends the run.
                    String msgType = uri.getAuthority();
                    long id = 0;
                    String[] address_list = null;
                    
                    if(!TextUtils.isEmpty(msgType)) {
                        try {
                            // The last path segment must be a positive message id, which is stored
                            // with the log entry.
                            id = Long.parseLong(uri.getLastPathSegment());
                            if(id <= 0)
                                return;
                            
                        } catch (NumberFormatException e) {
                            return;
                        }
                        
                        if(msgType.equalsIgnoreCase("sms")) {
                            String[] projection = new String[] {
                                                              "date",
                                                              "address",
                                                      };

                            Cursor msg_cursor = null;
                            
                            try {
                                msg_cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri, projection, null, null, null);
                                if (msg_cursor != null && msg_cursor.getCount() > 0) {
                                    if(msg_cursor.moveToFirst()) {
                                        SmsDataHeader smsHeader = new SmsDataHeader(msg_cursor);
                                                
                                        // A row missing either its address or its date writes
                                        // nothing.
                                        if(smsHeader.getAddress() == null || smsHeader.getDate() == null)
                                            return;

                                        date = (long)smsHeader.getDate();
                                        address = smsHeader.getAddress();
                                        // Several recipients in one address string are separated
                                        // by ";", so "111;222" yields two entries.
                                        address_list = address.split(";");
                                    }
                                }
                            } catch (Exception e) {
                                return;
                            } finally {
                                if (msg_cursor != null) {
                                    msg_cursor.close();
                                }
                            }
                        } else if (msgType.equalsIgnoreCase("mms")) {
                            PduPersister p = null;
                            GenericPdu pdu = null;
                            
                            try {
                                p = PduPersister.getPduPersister(mContext);
                                pdu = p.load(uri);

                                // Only notification, retrieve-confirmation and send-request PDUs
                                // set an address. The two incoming kinds use the From header, a
                                // send request joins all To recipients, and any other type leaves
                                // address null, which ends the run at the check below.
                                switch (pdu.getMessageType()) {
                                    case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND: {
                                        NotificationInd nInd = (NotificationInd) pdu;
                                        address = AddressUtils.getFrom(mContext, nInd.getFrom(), uri);
                                        date = GenericPduEx.getDate(nInd);
                                        break;
                                    }
                                    case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF: {
                                        RetrieveConf retrieveConf = (RetrieveConf) pdu;
                                        address = AddressUtils.getFrom(mContext, retrieveConf.getFrom(), uri);
                                        date = retrieveConf.getDate();
                                        break;
                                    }
                                    case PduHeaders.MESSAGE_TYPE_SEND_REQ: {
                                        SendReq sendReq = (SendReq) pdu;
                                        date = sendReq.getDate();
                                        address = EncodedStringValue.concat(sendReq.getTo());
                                        break;
                                    }
                                }
                                
                                if (address == null)
                                    return;
                                
                                // Splitting happens before the date is scaled, e.g. a PDU date of
                                // 5 seconds becomes 5000.
                                address_list = address.split(";");
                                // MMS dates are stored in seconds
                                date *= 1000;
                            } catch (MmsException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    
                    // More than one address goes to the array overload and exactly one goes to the
                    // single overload; only the single overload applies the str_kpas_title_name
                    // caller-info override.
                    if(address_list != null && address_list.length > 0) {
                        if(address_list.length > 1)
                            procSaveCallLog(address_list, date, msgType, id, type);
                        else
                            procSaveCallLog(address_list[0], date, msgType, id, type);
                    } else if (address != null) {
                        procSaveCallLog(address, date, msgType, id, type);
                    }
                }
            }).start();
        }
    }
    
    /**
     * Skips the provider and PDU lookups: the given values go straight to procSaveCallLog on a new
     * thread.
     */
    public void saveCallLog(final String[] address_list, final long date, final String msgType, final long msgID, final int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                procSaveCallLog(address_list, date, msgType, msgID, type);
            }
        }).start();
    }
    
    public void saveCallLog(final String address, final long date, final String msgType, final long msgID, final int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                procSaveCallLog(address, date, msgType, msgID, type);
            }
        }).start();
    }
    
    /**
     * Writes one call-log row per non-email address, each with the same date, type, message id and
     * type name; an empty array writes nothing.
     */
    private void procSaveCallLog(String[] address_list, long date, String msgType, long msgID, int type) {
        if(address_list.length > 0) {
            for(String address : address_list) {
                if(Telephony.Mms.isEmailAddress(address))
                    continue;
                
                CallerInfo ci = null;
                // Keeps only the dialable network portion, e.g. "+1 (555) 010-0000" becomes
                // "+15550100000".
                String hidden_number = PhoneNumberUtils.extractNetworkPortion(address);
                boolean b_secret = false;

                if(TextUtils.isEmpty(hidden_number)) {
                    hidden_number = MmsCallLogUtil.NO_NUMBER_CALLER_INFO;
                } else {
                    // The secret check runs only on secret builds and only for a non-empty number;
                    // otherwise b_secret stays false.
                    if(SecretManager.isSecretVersion()) {
                        b_secret = SecretManager.isSecretNumber(mContext, hidden_number);
                    }
                }
                ci = CallerInfo.getCallerInfo(mContext, hidden_number);

                // Both branches add the same row; when roaming, the extra record gets mRoaming set
                // to 1 before addCall.
                if(TelephonyManager.getDefault().isNetworkRoaming()) {
                    // The message type is stored upper-cased, e.g. "mms" becomes "MMS".
                    CallLog$CallsEx callEx = new CallLog$CallsEx(1, msgID, msgType.toUpperCase(), b_secret);
                    callEx.mRoaming = 1;
                    CallLog$CallsEx.addCall(ci, mContext, hidden_number, 1, type, date, 0, callEx);
                } else {
                    CallLog$CallsEx.addCall(ci, mContext, hidden_number, 1, type, date, 0, new CallLog$CallsEx(1, msgID, msgType.toUpperCase(), b_secret));
                }
            }
        }
    }
    
    /**
     * Follows the same steps as the array overload for one address, plus the caller-info override
     * below.
     */
    private void procSaveCallLog(String address, long date, String msgType, long msgID, int type) {
        if(Telephony.Mms.isEmailAddress(address))
            return;

        CallerInfo ci = null;
        String hidden_number = PhoneNumberUtils.extractNetworkPortion(address);
        boolean b_secret = false;
        
        if(TextUtils.isEmpty(hidden_number)) {
            hidden_number = MmsCallLogUtil.NO_NUMBER_CALLER_INFO;
        } else {
            if(SecretManager.isSecretVersion()) {
                b_secret = SecretManager.isSecretNumber(mContext, hidden_number);
            }
        }
        ci = CallerInfo.getCallerInfo(mContext, hidden_number);

        // When the raw address equals the str_kpas_title_name string, the looked-up caller info is
        // replaced by a new one whose cnapName is that string, so the entry carries that name
        // whatever the number lookup found.
        if(address.equalsIgnoreCase(mContext.getResources().getString(R.string.str_kpas_title_name))) {
            ci = new CallerInfo();
            ci.cnapName = mContext.getResources().getString(R.string.str_kpas_title_name);
        }
        
        if(TelephonyManager.getDefault().isNetworkRoaming()) {
            CallLog$CallsEx callEx = new CallLog$CallsEx(1, msgID, msgType.toUpperCase(), b_secret);
            callEx.mRoaming = 1;
            CallLog$CallsEx.addCall(ci, mContext, hidden_number, 1, type, date, 0, callEx);
        } else {
            CallLog$CallsEx.addCall(ci, mContext, hidden_number, 1, type, date, 0, new CallLog$CallsEx(1, msgID, msgType.toUpperCase(), b_secret));
        }
    }
}
