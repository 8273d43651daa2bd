/*
 * Stand-in for the phone's MMS APN under Robolectric: the radio grants the MMS network feature at
 * once (the framework no longer serves startUsingNetworkFeature to apps) and reports the
 * TYPE_MOBILE_MMS network as connected.
 */
package com.almero.app.mms.transaction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.internal.telephony.PhoneConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(ConnectivityManager.class)
public class MmsApnConnectivityManager extends ShadowConnectivityManager {

    @Implementation
    protected int startUsingNetworkFeature(int networkType, String feature) {
        return PhoneConstants.APN_ALREADY_ACTIVE;
    }

    @Implementation
    protected int stopUsingNetworkFeature(int networkType, String feature) {
        return 1;
    }

    /** Makes the MMS network available, as the TransactionService checks it. */
    public static void connectMms(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mms = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE_MMS, 0, true, NetworkInfo.State.CONNECTED);
        ((ShadowConnectivityManager) Shadow.extract(cm))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS, mms);
    }
}
