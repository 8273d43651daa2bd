package com.almero.app.mms.transaction;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony.TextBasedSmsColumns;
import android.text.TextUtils;
import android.util.Log;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.util.MessageRecycler;
import com.almero.app.mms.util.StringUtils;

/**
 * The service class used to deliver - without confirmation - SMS from the
 * respond via message capability.
 */
public class SmsNoConfirmationSendService extends IntentService {
    private static final String TAG = "Mms/NoConfirmationSendService";

    private static final String RESPOND_VIA_MESSAGE_ACTION = "android.intent.action.RESPOND_VIA_MESSAGE";

    public SmsNoConfirmationSendService() {
        super(SmsNoConfirmationSendService.class.getName());
        setIntentRedelivery(true);
    }

    private String[] getDestMember(String address) {
        String[] dest = address.split(";");
        if(dest == null || dest.length == 0) 
            dest = null;
        else {
            for(int i = 0; i < dest.length; i ++) {
                dest[i] = StringUtils.removeDesh(dest[i]);
            }
        }
        return dest;
    }
    
    public static String getRecipients(Uri uri) {
        String base = uri.getSchemeSpecificPart();
        int pos = base.indexOf('?');
        return (pos == -1) ? base : base.substring(0, pos);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "NoConfirmationSendService onHandleIntent");

        String action = intent.getAction();
        if (!RESPOND_VIA_MESSAGE_ACTION.equals(action)) {
            Log.d(TAG, "NoConfirmationSendService onHandleIntent wrong action: " + action);
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d(TAG, "NoConfirmationSendService onHandleIntent wrong action: " + action);
            return;
        }

        // The message body of the request
        String message = extras.getString(Intent.EXTRA_TEXT);
        Uri intentUri = intent.getData();
        String recipients = getRecipients(intentUri);
        if (TextUtils.isEmpty(recipients)) {
            Log.e(TAG, "Called to send SMS but no dest number");
            return;
        }
        else if (extras.getBoolean("showUI", false)) {
            // Showing a compose UI is not supported; the message is sent anyway
            Log.e(TAG, "TODO...");
        }

        // Send the SMS which was requested
        sendSMSViaAction(this, message, recipients);
    }


    /**
     * Stores the message in the outbox and starts the sender service for it.
     *
     * @param context the context used to store and send the message
     * @param text the body of the message to send
     * @param address the destinations of the message, separated by ';'
     */
    private void sendSMSViaAction(Context context, String text, String address) {

        String[] dest = getDestMember(address);
        String[] sendResult = SmsPersister.initSentResult(dest);
        String from = SystemHelpers.getPhoneNumber(); 
        
        Uri mUri = SmsPersister.insert(context, 
                                    TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX, 
                                    from, dest, sendResult, 
                                    text == null ? "" : text, 0L, 0L);        
        
        if(mUri != null) {
            new Thread(new Runnable() {
                public void run() {
                    MessageRecycler.startRecycler(context, mUri);
                }
            }).start();
            
            if(FeatureConfig.isLGModel()) {
                Intent mSenderServiceIntent = new Intent(context, SmsSenderServiceforLGT.class);
                mSenderServiceIntent.setData(mUri);
                mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_FROM, from);
                mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS, dest);
                mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_OPTION, 0);
                mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_SEND_RESULT, sendResult);
                context.startService(mSenderServiceIntent); 
            }
            else {
                Intent mSenderServiceIntent = new Intent(context, SmsSenderService.class);
                mSenderServiceIntent.setData(mUri);
                mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_FROM, from);
                mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS, dest);
                mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_OPTION, 0);
                mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_SEND_RESULT, sendResult);
                context.startService(mSenderServiceIntent); 
            }
        }
    }
}
