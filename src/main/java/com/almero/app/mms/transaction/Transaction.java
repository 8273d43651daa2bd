package com.almero.app.mms.transaction;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One MMS exchange with the MMSC, run by TransactionService: its service start id, its id (the
 * content location or message URI, compared by isEquivalent), its state and result text for the
 * service, the connection settings, and the HTTP POST/GET of PDUs. Requests and responses are
 * logged through transConfig; a running exchange can be interrupted.
 */
public abstract class Transaction extends Observable {
    private static final String TAG = "Transaction";
    private static final boolean LOCAL_LOGV = true;

    public static final int NOTIFICATION_TRANSACTION = 0;
    public static final int RETRIEVE_TRANSACTION     = 1;
    public static final int SEND_TRANSACTION         = 2;
    public static final int READREC_TRANSACTION     = 3;

    private static final String HDR_KEY_ACCEPT = "Accept";
    private static final String HDR_KEY_ACCEPT_LANGUAGE = "Accept-Language";
    private static final String HDR_KEY_CONTENT_TYPE = "Content-Type";
    private static final String HDR_KEY_USER_AGENT = "User-Agent";
    private static final String HDR_VALUE_ACCEPT =
            "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic";
    private static final String HDR_VALUE_CONTENT_TYPE = "application/vnd.wap.mms-message";

    private static final int READ_BUFFER_SIZE = 4096;

    private final int mServiceId;
    protected Context mContext;
    /**
     * What makes two transactions the same work: the content location of a download, the
     * message URI of a send.
     */
    protected String mId;
    protected TransactionState mTransactionState;
    protected TransactionSettings mTransactionSettings;
    /**
     * The worker started by process(); Interrupt() stops it.
     */
    protected Thread mThread;

    private String mResult;
    private volatile boolean mInterrupted = false;
    private volatile HttpRequestBase mCurrentRequest;

    public Transaction(Context context, int serviceId,
            TransactionSettings settings) {
        mContext = context;
        mTransactionState = new TransactionState();
        mServiceId = serviceId;
        mTransactionSettings = settings;
    }

    /**
     * Takes the box the settings name (their BOXTYPEURI) as this transaction's box, or
     * defaultBox when they name none.
     */
    protected void initBoxTypeUri(TransactionSettings settings, Uri defaultBox) {
        if (settings.getBOXTYPEURI().isEmpty()) {
            mTransactionState.setBoxTypeUri(defaultBox);
        } else {
            mTransactionState.setBoxTypeUri(Uri.parse(settings.getBOXTYPEURI()));
        }
    }

    /**
     * Starts the work; the transaction notifies its observers once it has finished.
     */
    public abstract void process();

    public abstract int getType();

    /**
     * The message this transaction works on, in the content://mms/ID form.
     */
    public abstract Uri getUri();

    public TransactionState getState() {
        return mTransactionState;
    }

    public int getServiceId() {
        return mServiceId;
    }

    public TransactionSettings getConnectionSettings() {
        return mTransactionSettings;
    }

    public void setConnectionSettings(TransactionSettings settings) {
        mTransactionSettings = settings;
    }

    /**
     * The text shown to the user when the transaction ends.
     */
    public void setResult(String result) {
        mResult = result;
    }

    public String getResult() {
        return mResult;
    }

    /**
     * Two transactions are equivalent when they are of the same kind and work on the same id.
     */
    public boolean isEquivalent(Transaction transaction) {
        return getClass().equals(transaction.getClass())
                && mId != null && mId.equals(transaction.mId);
    }

    /**
     * True once an interrupt has been accepted, while the worker winds down.
     */
    public boolean isInterrupted() {
        return mInterrupted;
    }

    /**
     * Interrupts the worker and aborts its HTTP exchange. Returns false when there is no running
     * worker to stop.
     */
    public boolean Interrupt() {
        Thread thread = mThread;
        if (thread == null || !thread.isAlive()) {
            return false;
        }
        mInterrupted = true;
        thread.interrupt();
        HttpRequestBase request = mCurrentRequest;
        if (request != null) {
            request.abort();
        }
        if (LOCAL_LOGV) {
            Log.v(TAG, "Interrupt: " + this);
        }
        return true;
    }

    /**
     * Called with every HTTP answer before its status is checked, so that a subclass can keep it
     * for its own status handling.
     */
    public void setResponse(HttpResponse response, byte[] body) {
        if (LOCAL_LOGV) {
            Log.v(TAG, "response: " + response.getStatusLine()
                    + " body: " + (body == null ? 0 : body.length) + " bytes");
        }
    }

    /**
     * Posts the PDU to the MMSC of the connection settings and returns the answer PDU.
     */
    protected byte[] sendPdu(byte[] pdu) throws IOException {
        return sendPdu(pdu, mTransactionSettings.getMmscUrl());
    }

    /**
     * Posts the PDU to the given address (the MMSC, or a message's content location).
     */
    protected byte[] sendPdu(byte[] pdu, String mmscUrl) throws IOException {
        return sendPdu(pdu, mmscUrl, null);
    }

    /**
     * With a message URI, the upload progress of that message is broadcast.
     */
    protected byte[] sendPdu(byte[] pdu, String mmscUrl, Uri progressUri) throws IOException {
        if (pdu == null) {
            throw new IOException("No PDU to send");
        }
        return httpConnection(mmscUrl, false, pdu, progressUri);
    }

    /**
     * Fetches the PDU at url; the download progress of the message at uri is broadcast.
     */
    protected byte[] getPdu(String url, Uri uri) throws IOException {
        return httpConnection(url, true, null, uri);
    }

    private byte[] httpConnection(String url, boolean isGet, byte[] pdu, Uri progressUri)
            throws IOException {
        if (TextUtils.isEmpty(url)) {
            throw new IOException("No MMSC address");
        }
        if (mInterrupted) {
            throw new IOException("Transaction canceled: " + this);
        }

        URI hostUri;
        try {
            hostUri = new URI(url.trim());
        } catch (URISyntaxException e) {
            throw new IOException("Bad MMSC address: " + url);
        }
        HttpHost target = new HttpHost(hostUri.getHost(), hostUri.getPort(),
                hostUri.getScheme() == null ? "http" : hostUri.getScheme());

        String tag = getClass().getSimpleName() + (isGet ? "-get" : "-post");
        transConfig.elaspedtime etime = new transConfig.elaspedtime(progressUri);

        DefaultHttpClient client = createHttpClient();
        HttpRequestBase request;
        if (isGet) {
            request = new HttpGet(url.trim());
        } else {
            HttpPost post = new HttpPost(url.trim());
            ProgressCallbackEntity entity = new ProgressCallbackEntity(mContext, progressUri, pdu);
            entity.setContentType(HDR_VALUE_CONTENT_TYPE);
            post.setEntity(entity);
            request = post;
        }
        addHeaders(request);

        if (mTransactionSettings.isProxySet()) {
            ConnRouteParams.setDefaultProxy(client.getParams(), new HttpHost(
                    mTransactionSettings.getProxyAddress().trim(),
                    mTransactionSettings.getProxyPort()));
        }

        if (LOCAL_LOGV) {
            Log.v(TAG, (isGet ? "GET " : "POST ") + url + " proxy: "
                    + mTransactionSettings.getProxyAddress() + ":"
                    + mTransactionSettings.getProxyPort());
        }
        writeLog(tag + "-httpheader-request", request, target);
        if (pdu != null) {
            writeLog(tag + "-request", pdu);
        }

        mCurrentRequest = request;
        try {
            if (mInterrupted) {
                throw new IOException("Transaction canceled: " + this);
            }
            etime.setStartTime(tag);
            HttpResponse response = client.execute(target, request);
            StatusLine status = response.getStatusLine();
            byte[] body = readBody(response.getEntity(), isGet ? progressUri : null);
            etime.setFinshTime(tag, isGet ? (body == null ? -1 : body.length) : pdu.length);

            writeLog(tag + "-httpheader-response", response, null);
            if (body != null && body.length > 0) {
                writeLog(tag + "-response", body);
            }

            setResponse(response, body);
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("HTTP error: " + status.getStatusCode() + " "
                        + status.getReasonPhrase());
            }
            return body;
        } catch (IllegalStateException e) {
            throw new IOException(e.getMessage());
        } finally {
            mCurrentRequest = null;
            client.getConnectionManager().shutdown();
        }
    }

    private DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, MmsConfig.getHttpSocketTimeout());
        HttpConnectionParams.setSoTimeout(params, MmsConfig.getHttpSocketTimeout());
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        return new DefaultHttpClient(new SingleClientConnManager(params, registry), params);
    }

    /**
     * The standard MMS headers, the UA profile, and the carrier's extra parameters
     * ("name: value|name: value", the line-1 key replaced by this phone's number).
     */
    private void addHeaders(HttpRequestBase request) {
        request.setHeader(HDR_KEY_ACCEPT, HDR_VALUE_ACCEPT);
        request.setHeader(HDR_KEY_ACCEPT_LANGUAGE, getAcceptLanguage());
        if (request instanceof HttpPost) {
            request.setHeader(HDR_KEY_CONTENT_TYPE, HDR_VALUE_CONTENT_TYPE);
        }
        if (!TextUtils.isEmpty(MmsConfig.getUserAgent())) {
            request.setHeader(HDR_KEY_USER_AGENT, MmsConfig.getUserAgent());
        }
        String uaProfUrl = MmsConfig.getUaProfUrl();
        if (!TextUtils.isEmpty(uaProfUrl)) {
            request.setHeader(MmsConfig.getUaProfTagName(), uaProfUrl);
        }

        String httpParams = MmsConfig.getHttpParams();
        if (!TextUtils.isEmpty(httpParams)) {
            String line1Key = MmsConfig.getHttpParamsLine1Key();
            String line1Number = MessageUtils.getFromNumber();
            for (String param : httpParams.split("\\|")) {
                int colon = param.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String name = param.substring(0, colon).trim();
                String value = param.substring(colon + 1).trim();
                if (!TextUtils.isEmpty(line1Key)) {
                    value = value.replace(line1Key, line1Number == null ? "" : line1Number);
                }
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                    request.setHeader(name, value);
                }
            }
        }

        String roamingKey = MmsConfig.getHttpParamsRoamingLocationKey();
        String roamingValue = MmsConfig.getHttpParamsRoamingLocationValue();
        if (!TextUtils.isEmpty(roamingKey) && !TextUtils.isEmpty(roamingValue)
                && SystemHelpers.isNetworkRoaming()) {
            request.setHeader(roamingKey, roamingValue);
        }
    }

    private static String getAcceptLanguage() {
        Locale locale = Locale.getDefault();
        StringBuilder buffer = new StringBuilder();
        buffer.append(locale.getLanguage());
        if (!TextUtils.isEmpty(locale.getCountry())) {
            buffer.append('-').append(locale.getCountry());
        }
        if (!Locale.US.equals(locale)) {
            buffer.append(", ").append(Locale.US.getLanguage()).append('-')
                    .append(Locale.US.getCountry());
        }
        return buffer.toString();
    }

    /**
     * Reads the whole answer; with a message URI, the share read so far is broadcast.
     */
    private byte[] readBody(HttpEntity entity, Uri progressUri) throws IOException {
        if (entity == null) {
            return null;
        }
        long total = entity.getContentLength();
        InputStream in = entity.getContent();
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(total > 0 ? (int) total : READ_BUFFER_SIZE);
        try {
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            long read = 0;
            int len;
            ProgressCallbackEntity.broadcastProgress(mContext, progressUri,
                    ProgressCallbackEntity.PROGRESS_START);
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                read += len;
                if (total > 0) {
                    ProgressCallbackEntity.broadcastProgress(mContext, progressUri,
                            (int) (read * 100 / total));
                }
            }
            ProgressCallbackEntity.broadcastProgress(mContext, progressUri,
                    ProgressCallbackEntity.PROGRESS_COMPLETE);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * The PDU log is a debugging aid; it must not fail the exchange.
     */
    private static void writeLog(String filename, HttpMessage message, HttpHost host) {
        try {
            transConfig.write2InterMemory(filename, message, host);
        } catch (RuntimeException e) {
            Log.w(TAG, "could not log " + filename + ": " + e);
        }
    }

    private static void writeLog(String filename, byte[] content) {
        try {
            transConfig.write2InterMemory(filename, content);
        } catch (RuntimeException e) {
            Log.w(TAG, "could not log " + filename + ": " + e);
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + ": serviceId=" + mServiceId + " id=" + mId;
    }
}
