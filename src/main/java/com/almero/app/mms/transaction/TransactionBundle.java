package com.almero.app.mms.transaction;

import android.os.Bundle;

/**
 * The request that TransactionService hands from one handler step to the next: the transaction
 * type and message URI (or raw push data), an optional MMSC override, the retry scheduling extras
 * and the network reject cause read when the request came in. It wraps a Bundle, so it travels
 * as intent extras ("type", "uri", "box_type_uri", ...).
 */
public class TransactionBundle {
    public static final String TRANSACTION_TYPE = "type";
    public static final String URI = "uri";
    public static final String PUSH_DATA = "mms-push-data";
    public static final String MMSC_URL = "mmsc-url";
    public static final String PROXY_ADDRESS = "proxy-address";
    public static final String PROXY_PORT = "proxy-port";
    public static final String TRSCH_TYPE = "trsch_type";
    public static final String RETRY_INDEX = "retry_index";
    public static final String BOX_TYPE_URI = "box_type_uri";
    public static final String REJECT_CAUSE = "reject_cause";
    public static final String REJECT_NETWORK_USABLE = "reject_network_usable";
    public static final String REJECT_REASON = "reject_reason";
    public static final String IS_SPAM_REPORT = "is_spam_report";

    private final Bundle mBundle;

    private TransactionBundle(int transactionType) {
        mBundle = new Bundle();
        mBundle.putInt(TRANSACTION_TYPE, transactionType);
    }

    /**
     * A request for the message stored at uri.
     */
    public TransactionBundle(int transactionType, String uri) {
        this(transactionType);
        mBundle.putString(URI, uri);
    }

    /**
     * A notification given as the raw m-notification-ind bytes of a WAP push.
     */
    public TransactionBundle(int transactionType, byte[] pushData) {
        this(transactionType);
        mBundle.putByteArray(PUSH_DATA, pushData);
    }

    /**
     * Wraps intent extras; values missing from them read as the defaults of the getters.
     */
    public TransactionBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public int getTransactionType() {
        return mBundle.getInt(TRANSACTION_TYPE, -1);
    }

    public String getUri() {
        return mBundle.getString(URI);
    }

    public byte[] getPushData() {
        return mBundle.getByteArray(PUSH_DATA);
    }

    public String getMmscUrl() {
        return mBundle.getString(MMSC_URL);
    }

    public String getProxyAddress() {
        return mBundle.getString(PROXY_ADDRESS);
    }

    public int getProxyPort() {
        return mBundle.getInt(PROXY_PORT, -1);
    }

    /**
     * Empty for a request that did not come from the pending-message scan.
     */
    public String getTRSCHType() {
        return mBundle.getString(TRSCH_TYPE, "");
    }

    public void setTRSCHType(String value) {
        mBundle.putString(TRSCH_TYPE, value);
    }

    public int getRetryIndex() {
        return mBundle.getInt(RETRY_INDEX, 0);
    }

    public void setRetryIndex(int value) {
        mBundle.putInt(RETRY_INDEX, value);
    }

    /**
     * The box the message is in, as a URI string; empty when the sender named none.
     */
    public String getBoxTypeUri() {
        return mBundle.getString(BOX_TYPE_URI, "");
    }

    public void setBoxTypeUri(String value) {
        mBundle.putString(BOX_TYPE_URI, value);
    }

    public void setRejectCause(boolean networkUsable, String reason) {
        mBundle.putBoolean(REJECT_CAUSE, true);
        mBundle.putBoolean(REJECT_NETWORK_USABLE, networkUsable);
        mBundle.putString(REJECT_REASON, reason);
    }

    public boolean hasRejectCause() {
        return mBundle.getBoolean(REJECT_CAUSE, false);
    }

    /**
     * Without a reject cause the network counts as usable.
     */
    public boolean getRejectNetworkUsable() {
        return mBundle.getBoolean(REJECT_NETWORK_USABLE, true);
    }

    public String getRejectReason() {
        return mBundle.getString(REJECT_REASON);
    }

    public void setIsSPAMReport(boolean value) {
        mBundle.putBoolean(IS_SPAM_REPORT, value);
    }

    public boolean getIsSPAMReport() {
        return mBundle.getBoolean(IS_SPAM_REPORT, false);
    }
}
