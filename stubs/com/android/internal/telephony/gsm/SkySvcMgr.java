/*
 * Stand-in for com.android.internal.telephony.gsm.SkySvcMgr, the OEM radio service that tells
 * whether the network accepts an SMS or MMS now (and why not: roaming reject, network notice).
 * The stock framework has no such service, so this answers as a phone without it: the network
 * raises no reject and gives no cause.
 */
package com.android.internal.telephony.gsm;

public class SkySvcMgr {

    /** The kind of call asked about. */
    public enum EnumCallType {
        SMS,
        MMS
    }

    /**
     * The answer: isCallOk false blocks the call; cause, when not null, is the text the network
     * gave with its answer.
     */
    public static class CallOkInfo {
        public boolean isCallOk;
        public String cause;

        public CallOkInfo(boolean isCallOk, String cause) {
            this.isCallOk = isCallOk;
            this.cause = cause;
        }
    }

    public SkySvcMgr() {
    }

    /**
     * With no OEM reject service, no network cause ever arrives, so every type is allowed with no
     * cause.
     */
    public CallOkInfo isCallOK(EnumCallType type) {
        return new CallOkInfo(true, null);
    }
}
