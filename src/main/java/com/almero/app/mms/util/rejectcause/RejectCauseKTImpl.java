/*
 * Reports whether MMS can be sent by asking SkySvcMgr for the MMS call status and copying it into
 * a RejectCause. generate maps the status pair (allowed flag, cause text) onto the cause fields.
 * getRejectCause creates one SkySvcMgr on first use and keeps it in a static field shared by every
 * instance.
 */
package com.almero.app.mms.util.rejectcause;

import android.content.Context;

import com.android.internal.telephony.gsm.SkySvcMgr;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.rejectcause.RejectCauseUtil.Factory;
import com.almero.app.mms.util.rejectcause.RejectCauseUtil.RejectCause;

public class RejectCauseKTImpl extends Factory {
    
    private static final String TAG = "RejectCauseKTImpl";
    
    enum EnumSmsMmsType {
        eTypeMMS,
        eTypeSMS
    }
    
    private static final boolean DEBUG = 
            FeatureConfig.isLoggable();
    
    private static SkySvcMgr mSkySvcMgr;

    @Override
    public RejectCause generate(Context context) {
        RejectCause rejectCause = newRejectCause();
        
        SkySvcMgr.CallOkInfo res =
                getRejectCause(EnumSmsMmsType.eTypeMMS);
        
        // A null cause keeps the defaults, no cause and network usable, whatever isCallOk says. A
        // non-null cause is always recorded and isCallOk alone sets canUseNetwork; for example,
        // isCallOk false with a cause text gives hasCause true and canUseNetwork false.
        if (!res.isCallOk && res.cause != null) {
            // When Roaming Reject
            rejectCause.hasCause = true;
            rejectCause.canUseNetwork = false;
            rejectCause.reason = res.cause;
        } else if (res.isCallOk && res.cause != null) {
            // When Network message
            rejectCause.hasCause = true;
            rejectCause.canUseNetwork = true;
            rejectCause.reason = res.cause;
        }

        return rejectCause;
    }
    
    private SkySvcMgr.CallOkInfo getRejectCause(EnumSmsMmsType eType) {
        SkySvcMgr.CallOkInfo OkInfo = null;
        // Created lazily, then reused by all later queries from any instance.
        if (mSkySvcMgr == null)
            mSkySvcMgr = new SkySvcMgr();

        // generate only ever requests MMS; the SMS branch is reached only by other callers of this
        // method.
        switch (eType) {
            case eTypeMMS:
                OkInfo = mSkySvcMgr.isCallOK(SkySvcMgr.EnumCallType.MMS);
                break;

            case eTypeSMS:
                OkInfo = mSkySvcMgr.isCallOK(SkySvcMgr.EnumCallType.SMS);
                break;

            default:
                if (DEBUG)
                    Log.d(TAG, "===> Type Err : " + eType);
                break;
        }

        if (DEBUG) Log.d(TAG, "type " + eType + " -> res bool("
                + OkInfo.isCallOk + ") Str (" + OkInfo.cause + ")");

        return OkInfo;
    }

}
