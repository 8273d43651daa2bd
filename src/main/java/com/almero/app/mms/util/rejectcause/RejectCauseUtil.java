/*
 * Picks a vendor-specific reject-cause builder from FeatureConfig flags and gives callers a
 * RejectCause saying whether MMS may use the network. getRejectInfo builds through the chosen
 * Factory and falls back to an empty cause if that throws.
 */
package com.almero.app.mms.util.rejectcause;

import android.content.Context;

import com.almero.app.mms.config.FeatureConfig;

public class RejectCauseUtil {
    
    private static Factory getFactory() {
        // Vendor and model checks must both pass. KT is tested before LG, and anything else gets
        // SimpleFactory, whose cause reports no rejection.
        if (FeatureConfig.isKTVendor() && FeatureConfig.isKTModel())
            return new RejectCauseKTImpl();
        else if (FeatureConfig.isLGVendor() && FeatureConfig.isLGModel())
            return new RejectCauseLGImpl();
        else
            return new SimpleFactory();
    }
    
    public static RejectCause getRejectInfo(Context context) {
        RejectCause rejectCause = null;
        try {
            rejectCause = getFactory().generate(context);
        } catch (Exception e) {
            // Any exception from the chosen builder yields the default cause, so callers receive a
            // non-null result.
            rejectCause = new SimpleFactory().generate(context);
        }
        
        return rejectCause;
    }
    
    private static class SimpleFactory extends Factory{

        @Override
        public RejectCause generate(Context context) {
            return newRejectCause();
        }
    }
    
    abstract static class Factory {
        public RejectCause newRejectCause() {
            return new RejectCause();
        }
        
        public abstract RejectCause generate(Context context);
    }
    public static class RejectCause {
        boolean hasCause = false;
        boolean canUseNetwork = true;
        String reason = null;
        
        private RejectCause() {};
        
        public boolean hasRejectCause() {
            return hasCause;
        } 
        
        public boolean canUseNetwork() {
            // The network counts as usable whenever there is no cause. For example, hasCause false
            // with canUseNetwork false still returns true; only hasCause true with canUseNetwork
            // false returns false.
            return !hasCause || (hasCause && canUseNetwork);  
        }
        
        public String getReason() {
            return reason;
        }
    };
}
