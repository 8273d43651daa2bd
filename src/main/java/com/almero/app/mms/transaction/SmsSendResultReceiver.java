package com.almero.app.mms.transaction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Relays a send result to the service handler: EVENT_SEND_COMPLETE on RESULT_OK, EVENT_SEND_FAIL on any other result
 * code. Both messages carry the sender data read from the extras.
 */
public class SmsSendResultReceiver extends BroadcastReceiver {
    private Handler mServiceHandler;
    private SmsSenderService.SmsSenderServiceData SenderData;

    /**
     * Must be set before a broadcast arrives, since onReceive posts to this handler.
     */
    public void setHandler(Handler aHandler) {
        mServiceHandler = aHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;            
        }
        
        Bundle bundle = intent.getExtras();
        // The parcelable is one of this app's own classes, so the bundle needs this class loader
        // to rebuild it.
        bundle.setClassLoader(getClass().getClassLoader());
        SenderData = (SmsSenderService.SmsSenderServiceData) bundle.getParcelable(SmsSendConstants.SMS_SENDER_SERVICE_DATA);

        switch (getResultCode()) {
        case Activity.RESULT_OK:
            Message mMessage = new Message();
            // send complete
            mMessage.what = SmsSendConstants.EVENT_SEND_COMPLETE;
            mMessage.obj = SenderData;
            mServiceHandler.sendMessage(mMessage);
            break;
        default:
            Message mMessage1 = new Message();
            // send fail
            mMessage1.what = SmsSendConstants.EVENT_SEND_FAIL;
            mMessage1.obj = SenderData;
            mServiceHandler.sendMessage(mMessage1);
            break;
        }
    }
}
