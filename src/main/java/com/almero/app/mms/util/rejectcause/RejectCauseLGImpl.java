/*
 * Builds an MMS reject cause from the CS and PS reject codes read through InvokeClassPreload.
 * generate checks the CS code first and reads the PS code only when the CS code is 0. A nonzero
 * code from either marks the network unusable and is turned into a localized message by
 * getMmsCsReject or getMmsPsReject. Each message string is formatted with the numeric code as its
 * argument.
 */
package com.almero.app.mms.util.rejectcause;

import android.content.Context;

import com.almero.app.mms.InvokeClassPreload;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.rejectcause.RejectCauseUtil.Factory;
import com.almero.app.mms.util.rejectcause.RejectCauseUtil.RejectCause;

public class RejectCauseLGImpl extends Factory {
    
    private static final String TAG = "RejectCauseLGImpl";
    
    private static final boolean DEBUG = 
            FeatureConfig.isLoggable();

    @Override
    public RejectCause generate(Context context) {
        RejectCause rejectCause = newRejectCause();
        
        // Get RejectCause
        int nCsRejCause = InvokeClassPreload.getCSrejectCause();

        // A nonzero CS code wins and the PS code is then never read, so a device rejected on both
        // reports only the CS message.
        switch (nCsRejCause) {
            case 0:
                // Get PsRejectCause
                int nPsRejCause = InvokeClassPreload.getPSrejectCause();
                switch (nPsRejCause) {
                    // 0 for both codes means no rejection, leaving the default RejectCause with
                    // hasCause false and canUseNetwork true.
                    case 0: // Succeed
                        break;

                    default:
                        if (DEBUG)
                            Log.w(TAG, "==> ps reject( " + nPsRejCause + " )");

                        rejectCause.hasCause = true;
                        rejectCause.canUseNetwork = false;
                        
                        String PsCause = 
                        		getMmsPsReject(context, nPsRejCause);
                        rejectCause.reason = PsCause;
                        break;
                }
                
                break;

            default:
                if (DEBUG)
                    Log.w(TAG, "==> cs reject( " + nCsRejCause + " )");
                
                rejectCause.hasCause = true;
                rejectCause.canUseNetwork = false;
                
                String CsCause = 
                		getMmsCsReject(context, nCsRejCause);
                rejectCause.reason = CsCause;
        }
        
        return rejectCause;
    }
    
    /**
     * getMmsCsReject
     * 
     * @category Explain Reject Cause according to a Cs
     * @param nCause : Cs Reject Cause
     * @return String : Reject string
     * 
     */
    private String getMmsCsReject(Context context, int nCause) {
        // The empty initial value is always overwritten, since every switch path, default
        // included, assigns it.
        String sStr = "";

        // CS codes 11, 12 and 13 share one message resource with PS codes 8, 12 and 13. Every
        // other code, 8 included, uses the default resource; for example, CS 8 gives the default
        // text with 8 filled in.
        switch (nCause) {

            case 11:
            case 12:
            case 13:
                sStr = context.getString(R.string.str_roaming_RejectCause_8_11_12_13, nCause);
                break;
            default:
                sStr = context.getString(R.string.str_roaming_RejectCause_default, nCause);
                if (DEBUG) Log.d(TAG, "===> Reject Err : " + nCause);
                break;
        }

        if (DEBUG) Log.d(TAG, "cs reject : " + sStr);
        return sStr;
    }

    /**
     * getMmsPsReject
     * 
     * @category Explain Reject Cause according to a Ps
     * @param nCause : Ps reject cause
     * @return String : Reject string
     * 
     */
    private String getMmsPsReject(Context context, int nCause) {

        String str = "";

        // Code 11 maps to a PS-only resource rather than the shared one used for CS 11. Codes 7,
        // 14 and 17 have their own resources, and anything unlisted falls to the default; for
        // example, PS 9 yields the default text with 9 filled in.
        switch (nCause) {

            case 7:
                str = context.getString(R.string.str_roaming_RejectCause_7, nCause);
                break;
            case 8:
            case 12:
            case 13:
                str = context.getString(R.string.str_roaming_RejectCause_8_11_12_13, nCause);
                break;
            case 11:
                str = context.getString(R.string.str_roaming_PsRejectCause_11, nCause);
                break;
            case 14:
                str = context.getString(R.string.str_roaming_RejectCause_14, nCause);
                break;
            case 17:
                str = context.getString(R.string.str_roaming_RejectCause_17, nCause);
                break;
            default:
                str = context.getString(R.string.str_roaming_RejectCause_default, nCause);
                if (DEBUG) Log.d(TAG, "===> Reject Err : " + nCause);
                break;
        }

        if (DEBUG) Log.w(TAG, "ps reject : " + str);
        return str;
    }

}
