/*
 * Stand-in for the operator's MMS server (MMSC), which the phone reaches over the mobile network.
 * A small HTTP server on 127.0.0.1 built on the framework's MMS PDU parser and composer: it answers
 * a posted m-send-req with an m-send-conf and serves held messages at the content location of the
 * m-notification-ind that announces them. The app finds it through the APN's MMSC (see
 * apnValues).
 */
package com.android.providers.telephony;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.pdu.SendReq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MmsServer {
    private static final String TAG = "MmsServer";
    private static final String PATH = "/mms";
    private static final String MMS_MESSAGE_TYPE = "application/vnd.wap.mms-message";
    /** Held messages expire a week after they are announced. */
    private static final long EXPIRY_SECONDS = 7L * 24 * 60 * 60;

    private final Context mContext;
    private final HttpServer mServer;
    private final Map<String, byte[]> mHeld = new ConcurrentHashMap<String, byte[]>();
    private final List<SendReq> mReceived = new CopyOnWriteArrayList<SendReq>();
    private final AtomicInteger mNextId = new AtomicInteger(1);

    private MmsServer(Context context, HttpServer server) {
        mContext = context;
        mServer = server;
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static MmsServer start(Context context) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final MmsServer mmsc = new MmsServer(context.getApplicationContext(), server);
        server.createContext(PATH, exchange -> mmsc.handle(exchange));
        server.start();
        return mmsc;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The MMSC URL, e.g. http://127.0.0.1:40123/mms. */
    public String getMmscUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    /**
     * An APN row for content://telephony/carriers that routes MMS to this server without a proxy
     * and is the current APN.
     */
    public ContentValues apnValues() {
        ContentValues v = new ContentValues();
        v.put("name", "Loopback MMS");
        v.put("apn", "loopback.mms");
        v.put("type", "default,mms");
        v.put("mmsc", getMmscUrl());
        v.put("mmsproxy", "");
        v.put("mmsport", "");
        v.put("current", 1);
        return v;
    }

    /** The m-send-req PDUs posted so far, oldest first. */
    public List<SendReq> getReceivedRequests() {
        return new ArrayList<SendReq>(mReceived);
    }

    /**
     * Holds a message for retrieval and returns the m-notification-ind that announces it; its
     * content location is where the server serves the m-retrieve-conf.
     */
    public NotificationInd hold(RetrieveConf message) {
        String id = "msg-" + mNextId.getAndIncrement();
        String location = getMmscUrl() + "/" + id;
        if (message.getTransactionId() == null) {
            message.setTransactionId(id.getBytes(StandardCharsets.US_ASCII));
        }
        if (message.getMessageId() == null) {
            message.setMessageId(id.getBytes(StandardCharsets.US_ASCII));
        }
        if (message.getDate() <= 0) {
            message.setDate(System.currentTimeMillis() / 1000);
        }
        byte[] pdu = new PduComposer(mContext, message).make();
        if (pdu == null) {
            throw new IllegalArgumentException("The message cannot be composed as m-retrieve-conf");
        }
        mHeld.put(PATH + "/" + id, pdu);
        try {
            NotificationInd ind = new NotificationInd();
            ind.setTransactionId(("T-" + id).getBytes(StandardCharsets.US_ASCII));
            ind.setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
            ind.setFrom(message.getFrom());
            if (message.getSubject() != null) {
                ind.setSubject(message.getSubject());
            }
            ind.setMessageClass(PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes(StandardCharsets.US_ASCII));
            ind.setMessageSize(pdu.length);
            ind.setExpiry(System.currentTimeMillis() / 1000 + EXPIRY_SECONDS);
            ind.setContentLocation(location.getBytes(StandardCharsets.US_ASCII));
            return ind;
        } catch (InvalidHeaderValueException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds a text message from one address to another; see hold(RetrieveConf). */
    public NotificationInd hold(String from, String to, String subject, String text) {
        try {
            RetrieveConf conf = new RetrieveConf();
            conf.setFrom(new EncodedStringValue(from));
            conf.addTo(new EncodedStringValue(to));
            if (subject != null) {
                conf.setSubject(new EncodedStringValue(subject));
            }
            conf.setContentType("application/vnd.wap.multipart.related".getBytes(StandardCharsets.US_ASCII));
            PduPart part = new PduPart();
            part.setContentType("text/plain".getBytes(StandardCharsets.US_ASCII));
            part.setCharset(CharacterSets.UTF_8);
            part.setContentId("<text_0>".getBytes(StandardCharsets.US_ASCII));
            part.setContentLocation("text_0.txt".getBytes(StandardCharsets.US_ASCII));
            part.setData(text.getBytes(StandardCharsets.UTF_8));
            PduBody body = new PduBody();
            body.addPart(part);
            conf.setBody(body);
            return hold(conf);
        } catch (InvalidHeaderValueException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The wire form of an m-notification-ind, as a WAP push carries it. */
    public byte[] compose(NotificationInd ind) {
        return new WireComposer(mContext).notificationInd(ind);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                // A held message is served again on every GET, even after it has been fetched or
                // its announced expiry has passed, because nothing ever removes entries from
                // mHeld; an operator's MMSC discards a message once it expires.
                byte[] pdu = mHeld.get(path);
                reply(exchange, pdu == null ? 404 : 200, pdu);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, null);
                return;
            }
            byte[] request = readAll(exchange.getRequestBody());
            GenericPdu pdu = new PduParser(request, true).parse();
            if (pdu == null) {
                Log.w(TAG, "Unparsable PDU posted to " + path);
                reply(exchange, 400, null);
                return;
            }
            switch (pdu.getMessageType()) {
                case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                    SendReq req = (SendReq) pdu;
                    mReceived.add(req);
                    String messageId = "mid-" + mNextId.getAndIncrement();
                    // Every m-send-req that parses is accepted with Response-Status Ok and a new
                    // message id, whatever its recipients, size or content; an operator's MMSC can
                    // answer with an error status instead. The id comes from the same counter as
                    // the held-message ids.
                    reply(exchange, 200, new WireComposer(mContext).sendConf(req.getTransactionId(), messageId));
                    break;
                case PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND:
                case PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND:
                case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                    // Notification responses, acknowledgements and read reports get an empty 200
                    // reply and are neither stored nor acted on, so getReceivedRequests never
                    // shows them; an operator's MMSC uses them to track whether a message was
                    // delivered.
                    reply(exchange, 200, new byte[0]);
                    break;
                default:
                    reply(exchange, 400, null);
                    break;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Request failed", e);
            reply(exchange, 500, null);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", MMS_MESSAGE_TYPE);
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (body != null && body.length > 0) {
            out.write(body);
        }
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The framework's composer makes m-send-req and m-retrieve-conf but not the PDUs a server
     * sends; this writes m-send-conf and m-notification-ind with its encoding primitives.
     */
    private static final class WireComposer extends PduComposer {
        private final Context mWireContext;

        WireComposer(Context context) {
            super(context, emptyPdu());
            mWireContext = context;
        }

        private static GenericPdu emptyPdu() {
            try {
                return new SendConf();
            } catch (InvalidHeaderValueException e) {
                throw new IllegalStateException(e);
            }
        }

        byte[] sendConf(byte[] transactionId, String messageId) {
            header(PduHeaders.MESSAGE_TYPE);
            appendOctet(PduHeaders.MESSAGE_TYPE_SEND_CONF);
            header(PduHeaders.TRANSACTION_ID);
            appendTextString(transactionId);
            header(PduHeaders.MMS_VERSION);
            appendShortInteger(PduHeaders.CURRENT_MMS_VERSION);
            header(PduHeaders.RESPONSE_STATUS);
            appendOctet(PduHeaders.RESPONSE_STATUS_OK);
            header(PduHeaders.MESSAGE_ID);
            appendTextString(messageId.getBytes(StandardCharsets.US_ASCII));
            return mMessage.toByteArray();
        }

        byte[] notificationInd(NotificationInd ind) {
            header(PduHeaders.MESSAGE_TYPE);
            appendOctet(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
            header(PduHeaders.TRANSACTION_ID);
            appendTextString(ind.getTransactionId());
            header(PduHeaders.MMS_VERSION);
            appendShortInteger(PduHeaders.CURRENT_MMS_VERSION);
            if (ind.getFrom() != null) {
                WireComposer address = new WireComposer(mWireContext);
                address.appendEncodedString(ind.getFrom());
                byte[] encoded = address.mMessage.toByteArray();
                header(PduHeaders.FROM);
                appendValueLength(encoded.length + 1);
                append(PduHeaders.FROM_ADDRESS_PRESENT_TOKEN);
                arraycopy(encoded, 0, encoded.length);
            }
            if (ind.getSubject() != null) {
                header(PduHeaders.SUBJECT);
                appendEncodedString(ind.getSubject());
            }
            header(PduHeaders.MESSAGE_CLASS);
            appendOctet(PduHeaders.MESSAGE_CLASS_PERSONAL);
            header(PduHeaders.MESSAGE_SIZE);
            appendLongInteger(ind.getMessageSize());
            WireComposer expiry = new WireComposer(mWireContext);
            expiry.append(PduHeaders.VALUE_ABSOLUTE_TOKEN);
            expiry.appendDateValue(ind.getExpiry());
            byte[] encoded = expiry.mMessage.toByteArray();
            header(PduHeaders.EXPIRY);
            appendValueLength(encoded.length);
            arraycopy(encoded, 0, encoded.length);
            header(PduHeaders.CONTENT_LOCATION);
            appendTextString(ind.getContentLocation());
            return mMessage.toByteArray();
        }

        private void header(int field) {
            appendOctet(field);
        }
    }
}
