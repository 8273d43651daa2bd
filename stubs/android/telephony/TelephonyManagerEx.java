/*
 * Stand-in for the OEM framework's TelephonyManager.getLine2Number(), the second number of the
 * operator's dual number service, which the stock TelephonyManager lacks. A stock phone has no
 * second number.
 */
package android.telephony;

public final class TelephonyManagerEx {

    private TelephonyManagerEx() {
    }

    /** The dual number of the line; null when the line has none. */
    public static String getLine2Number(TelephonyManager tm) {
        return null;
    }
}
