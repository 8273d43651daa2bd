/*
 * Broadcast receiver that returns at once when FeatureConfig.isSmartCoverModel() is false and
 * otherwise does nothing more with the intent.
 */
package com.almero.app.mms.smartcover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.almero.app.mms.config.FeatureConfig;

public class StartStopServiceReceiver extends BroadcastReceiver {
	
    @Override
	public void onReceive(Context context, Intent intent) {
    	
    	if(!FeatureConfig.isSmartCoverModel()) return;
    }
}
