/*
 * Stand-in for the OEM framework's members of android.telephony.SmsMessage (and of the message
 * it wraps) that the stock class lacks: the CDMA teleservice id, the voicemail count and the DMS
 * flag. The first two come from the wrapped stock CDMA message; a GSM message answers as on a
 * stock phone: the standard teleservice (WMT) and no voicemail count. A stock phone marks no
 * message as DMS.
 */
package android.telephony;

import com.android.internal.telephony.SmsMessageBase;
import com.android.internal.telephony.cdma.sms.SmsEnvelope;

public final class SmsMessageEx {

    private SmsMessageEx() {
    }

    public static int getTeleService(SmsMessage sms) {
        SmsMessageBase wrapped = sms.mWrappedSmsMessage;
        if (wrapped instanceof com.android.internal.telephony.cdma.SmsMessage) {
            return ((com.android.internal.telephony.cdma.SmsMessage) wrapped).getTeleService();
        }
        return SmsEnvelope.TELESERVICE_WMT;
    }

    public static int getNumOfVoicemails(SmsMessage sms) {
        SmsMessageBase wrapped = sms.mWrappedSmsMessage;
        if (wrapped instanceof com.android.internal.telephony.cdma.SmsMessage) {
            return ((com.android.internal.telephony.cdma.SmsMessage) wrapped).getNumOfVoicemails();
        }
        return 0;
    }

    /** The OEM bDmsSms flag of the wrapped message. */
    public static boolean isDmsSms(SmsMessage sms) {
        return false;
    }
}
