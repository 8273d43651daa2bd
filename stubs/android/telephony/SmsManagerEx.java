/*
 * Stand-in for the OEM framework's SmsManager.sendTextMessage form that also takes a callback
 * number and the count of messages still to send, which the stock SmsManager lacks. It sends
 * through the stock form: a stock phone sets no callback number of its own.
 */
package android.telephony;

import android.app.PendingIntent;

public final class SmsManagerEx {

    private SmsManagerEx() {
    }

    public static void sendTextMessage(SmsManager smsManager, String destinationAddress,
            String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent,
            String callbackNumber, int remainCount) {
        smsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
    }
}
