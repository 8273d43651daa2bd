/*
 * Stand-in for the phone's message store: the telephony provider (another app on the phone, not
 * this one) behind content://sms, content://mms, content://mms-sms and the OEM TelephonyExtend
 * URIs, plus the APN list at content://telephony/carriers that the MMS settings are read from,
 * and content://mmssdk/secretbox, which the OEM store answers as content://mms-sms/secretbox.
 * One ContentProvider over SQLite; the start and the tests register it with Robolectric for the
 * authorities sms, mms, mms-sms, telephony and mmssdk.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.TelephonyExtend;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.mms.pdu.PduPersister;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * SMS rows keep their box in type and the OEM box in x_extra_boxtype (1 inbox, 2 sent, 3 draft,
 * 4 outbox, 5 failed, 6 queued, 100 reserved, 101 spam, 102 permanent, 110 unsent draft); MMS rows
 * keep it in msg_box and x_extra_boxtype. Every change to a message recomputes its thread's
 * snippet, date, counts and read state, and notifies observers of the message, its thread and
 * every list URI.
 */
public class TelephonyStore extends ContentProvider {
    private static final String TAG = "TelephonyStore";

    /** MMS box codes, stored in msg_box; the two permanent boxes keep 1 or 2 there. */
    private static final int MMS_BOX_TEMP = 0;
    private static final int MMS_BOX_INBOX = 1;
    private static final int MMS_BOX_SENT = 2;
    private static final int MMS_BOX_OUTBOX = 4;
    private static final int MMS_BOX_FAILED = 5;
    private static final int MMS_BOX_RESERVE = 100;
    private static final int MMS_BOX_SPAM = 101;
    private static final int MMS_BOX_PERM_INBOX = 1021;
    private static final int MMS_BOX_PERM_OUTBOX = 1022;
    private static final int EXTRA_BOX_PERM = 102;

    private static final int M_TYPE_SEND_REQ = 128;
    private static final int M_TYPE_NOTIFICATION_IND = 130;
    private static final int M_TYPE_RETRIEVE_CONF = 132;
    private static final int ADDR_FROM = 137;
    private static final int PROTO_SMS = 0;
    private static final int PROTO_MMS = 1;
    private static final long PLACEHOLDER_THREAD_ID = Long.MAX_VALUE;

    private static final Uri SMS_ROOT = Uri.parse("content://sms");
    private static final Uri MMS_ROOT = Uri.parse("content://mms");
    private static final Uri MMS_SMS_ROOT = Uri.parse("content://mms-sms/");
    private static final Uri CARRIERS_ROOT = Uri.parse("content://telephony/carriers");

    /** The mms-sms lists that observers watch; each is notified when a message changes. */
    private static final String[] LIST_PATHS = {
        "conversations", "inbox", "inbox/new", "sentbox", "spambox", "permbox", "reservebox",
        "failedbox", "searchbox", "chatting", "threadbox", "thread_update", "recycle"
    };

    private static final String[] CANONICAL_ADDRESS_PROJECTION = {"address", "_id", "x_name", "x_tag"};

    private StoreDatabase mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new StoreDatabase(getContext());
        registerOemBoxes();
        return true;
    }

    /**
     * The OEM framework's PduPersister accepts its extra boxes as persist and move targets; the
     * stock one knows only inbox, sent, drafts and outbox. Adds the OEM box URIs with the codes
     * this store keeps in msg_box.
     */
    @SuppressWarnings("unchecked")
    private static void registerOemBoxes() {
        try {
            Field field = PduPersister.class.getDeclaredField("MESSAGE_BOX_MAP");
            field.setAccessible(true);
            Map<Uri, Integer> boxes = (Map<Uri, Integer>) field.get(null);
            boxes.put(TelephonyExtend.MmsExtend.Failed.CONTENT_URI, MMS_BOX_FAILED);
            boxes.put(TelephonyExtend.MmsExtend.Temp.CONTENT_URI, MMS_BOX_TEMP);
            boxes.put(TelephonyExtend.MmsExtend.Spam.CONTENT_URI, MMS_BOX_SPAM);
            boxes.put(TelephonyExtend.MmsExtend.Reserve.CONTENT_URI, MMS_BOX_RESERVE);
            boxes.put(TelephonyExtend.MmsExtend.PermInbox.CONTENT_URI, MMS_BOX_PERM_INBOX);
            boxes.put(TelephonyExtend.MmsExtend.PermOutbox.CONTENT_URI, MMS_BOX_PERM_OUTBOX);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "PduPersister does not take the OEM boxes", e);
        }
    }

    // ---------------------------------------------------------------- query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // This stub serves every caller without checks. On a phone, reading the SMS and MMS store
        // needs the READ_SMS permission, and message writes only take effect for the default SMS
        // app.
        String authority = uri.getAuthority();
        List<String> seg = uri.getPathSegments();
        Cursor c;
        Uri root;
        if ("sms".equals(authority)) {
            c = querySms(seg, projection, selection, selectionArgs, sortOrder);
            root = SMS_ROOT;
        } else if ("mms".equals(authority)) {
            c = queryMms(seg, projection, selection, selectionArgs, sortOrder);
            root = MMS_ROOT;
        } else if ("mms-sms".equals(authority)) {
            c = queryMmsSms(uri, seg, projection, selection, selectionArgs, sortOrder);
            root = MMS_SMS_ROOT;
        } else {
            c = queryCarriers(seg, projection, selection, selectionArgs, sortOrder);
            root = CARRIERS_ROOT;
        }
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), root);
        }
        return c;
    }

    private Cursor querySms(List<String> seg, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Where w = new Where();
        String table = "sms";
        int n = seg.size();
        if (n >= 1 && "icc".equals(seg.get(0))) {
            if (n == 2 && "count".equals(seg.get(1))) {
                return count("icc", w.add(selection, selectionArgs));
            }
            table = "icc";
            if (n == 2) {
                w.add("index_on_icc = ?", seg.get(1));
            }
        } else if (n == 2 && "conversations".equals(seg.get(0))) {
            w.add("thread_id = ?", seg.get(1));
        } else if (n >= 1 && isId(seg.get(n - 1))) {
            w.add("_id = ?", seg.get(n - 1));
        } else if (n == 1) {
            int type = smsBoxOf(seg.get(0));
            if (type < 0) {
                return null;
            }
            w.add("type = " + type);
        }
        return select(table, projection, w.add(selection, selectionArgs), sortOrder);
    }

    private Cursor queryMms(List<String> seg, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Where w = new Where();
        int n = seg.size();
        String table = "pdu";
        if (n >= 1 && "part".equals(seg.get(0))) {
            table = "part";
            if (n == 2) {
                w.add("_id = ?", seg.get(1));
            }
        } else if (n == 2 && "part".equals(seg.get(1))) {
            table = "part";
            w.add("mid = ?", seg.get(0));
        } else if (n == 2 && "addr".equals(seg.get(1))) {
            table = "addr";
            w.add("msg_id = ?", seg.get(0));
        } else if (n >= 1 && isId(seg.get(n - 1))) {
            w.add("_id = ?", seg.get(n - 1));
        } else if (n == 1) {
            int box = mmsBoxOf(seg.get(0));
            if (box < 0) {
                return null;
            }
            w.add(mmsBoxWhere(box));
        }
        return select(table, projection, w.add(selection, selectionArgs), sortOrder);
    }

    private Cursor queryMmsSms(Uri uri, List<String> seg, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int n = seg.size();
        String first = n > 0 ? seg.get(0) : "";
        Where w = new Where();
        if ("conversations".equals(first) && n == 1) {
            addSecretMode(w, uri);
            return select(StoreDatabase.THREAD_VIEW, projection, w.add(selection, selectionArgs),
                    TextUtils.isEmpty(sortOrder) ? "date DESC" : sortOrder);
        }
        if ("conversations".equals(first) && n == 2) {
            w.add("thread_id = ?", seg.get(1)).add("x_extra_boxtype IN " + StoreDatabase.CHAT_BOXES);
            // The view keeps MMS dates in seconds; order by the normalized date instead.
            String order = TextUtils.isEmpty(sortOrder) ? "normalized_date ASC"
                    : sortOrder.replaceAll("\\bdate\\b", "normalized_date");
            return select(StoreDatabase.CONV_VIEW, projection, w.add(selection, selectionArgs), order);
        }
        if ("threadID".equals(first)) {
            return queryThreadId(uri, projection);
        }
        if ("canonical-addresses".equals(first)) {
            return select("canonical_addresses", projection, w.add(selection, selectionArgs), sortOrder);
        }
        if ("canonical-address".equals(first) && n == 2) {
            w.add("_id = ?", seg.get(1));
            return select("canonical_addresses", projection == null ? CANONICAL_ADDRESS_PROJECTION
                    : projection, w.add(selection, selectionArgs), sortOrder);
        }
        if ("pending".equals(first)) {
            addPendingParameters(w, uri);
            return select("pending_msgs", projection, w.add(selection, selectionArgs), sortOrder);
        }
        if ("threadbox".equals(first)) {
            w.add(n == 3 ? "x_unread_message_count > 0" : "x_thread_message_count > 0");
            addSecretMode(w, uri);
            return count(StoreDatabase.THREAD_VIEW, w.add(selection, selectionArgs));
        }
        if ("recycle".equals(first) && n == 2) {
            w.add(recycleWhere(), seg.get(1));
            return select(StoreDatabase.BOX_VIEW, projection, w.add(selection, selectionArgs), sortOrder);
        }
        if ("thread_update".equals(first)) {
            if (n == 2) {
                w.add("thread_id = ?", seg.get(1));
            }
            return select(StoreDatabase.BOX_VIEW, projection, w.add(selection, selectionArgs), sortOrder);
        }

        String path = TextUtils.join("/", seg);
        boolean isCount = path.endsWith("/count");
        if (isCount) {
            path = path.substring(0, path.length() - "/count".length());
        }
        String box = boxWhere(path);
        if (box == null) {
            Log.w(TAG, "Unknown URI " + uri);
            return null;
        }
        w.add(box);
        addSecretMode(w, uri);
        if ("searchbox".equals(path)) {
            addSearch(w, uri);
        }
        w.add(selection, selectionArgs);
        return isCount ? count(StoreDatabase.BOX_VIEW, w)
                : select(StoreDatabase.BOX_VIEW, projection, w, sortOrder);
    }

    private Cursor queryCarriers(List<String> seg, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Where w = new Where();
        if (seg.size() == 2) {
            String which = seg.get(1);
            // This stub treats preferapn like current and returns every row whose current column
            // is set. The platform's provider answers preferapn with the single preferred APN, the
            // _id it stores per subscription.
            if ("current".equals(which) || "preferapn".equals(which)) {
                w.add("current IS NOT NULL");
            } else {
                w.add("_id = ?", which);
            }
        }
        return select("carriers", projection, w.add(selection, selectionArgs), sortOrder);
    }

    /**
     * content://mms-sms/threadID?recipient=a&recipient=b: the thread of exactly those addresses,
     * created (with their canonical addresses) when missing unless query=true is given.
     */
    private Cursor queryThreadId(Uri uri, String[] projection) {
        List<String> recipients = uri.getQueryParameters("recipient");
        boolean create = !"true".equals(uri.getQueryParameter("query"));
        long threadId;
        synchronized (this) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                threadId = threadFor(db, recipients, create);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        String[] columns = projection == null ? new String[] {"_id"} : projection;
        if (threadId <= 0) {
            return new MatrixCursor(columns, 0);
        }
        return select("threads", columns, new Where().add("_id = ?", String.valueOf(threadId)), null);
    }

    // ---------------------------------------------------------------- insert

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String authority = uri.getAuthority();
        List<String> seg = uri.getPathSegments();
        int n = seg.size();
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        synchronized (this) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            Changes changes = new Changes();
            Uri result = null;
            db.beginTransaction();
            try {
                if ("sms".equals(authority)) {
                    if (n >= 1 && "icc".equals(seg.get(0))) {
                        result = insertIcc(db, v);
                    } else if (n == 0) {
                        result = insertSms(db, v, -1, changes);
                    } else if (n == 1 && smsBoxOf(seg.get(0)) > 0) {
                        result = insertSms(db, v, smsBoxOf(seg.get(0)), changes);
                    }
                } else if ("mms".equals(authority)) {
                    if (n == 2 && "part".equals(seg.get(1))) {
                        v.put("mid", Long.parseLong(seg.get(0)));
                        result = insertPart(db, v, changes);
                    } else if (n == 1 && "part".equals(seg.get(0))) {
                        result = insertPart(db, v, changes);
                    } else if (n == 2 && "addr".equals(seg.get(1))) {
                        result = insertAddr(db, Long.parseLong(seg.get(0)), v, changes);
                    } else if (n == 0) {
                        Integer box = v.getAsInteger("msg_box");
                        result = insertPdu(db, v, box == null ? MMS_BOX_INBOX : box, changes);
                    } else if (n == 1 && mmsBoxOf(seg.get(0)) >= 0) {
                        result = insertPdu(db, v, mmsBoxOf(seg.get(0)), changes);
                    }
                } else if ("mms-sms".equals(authority)) {
                    if (n == 1 && "pending".equals(seg.get(0))) {
                        long id = db.insert("pending_msgs", null, v);
                        result = id < 0 ? null : ContentUris.withAppendedId(uri, id);
                    }
                } else if (n == 1 && "carriers".equals(seg.get(0))) {
                    long id = db.insert("carriers", null, v);
                    result = id < 0 ? null : ContentUris.withAppendedId(CARRIERS_ROOT, id);
                    changes.items.add(CARRIERS_ROOT);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (result == null) {
                Log.w(TAG, "insert failed: " + uri);
            } else {
                changes.items.add(result);
            }
            notifyChanges(changes);
            return result;
        }
    }

    private Uri insertSms(SQLiteDatabase db, ContentValues v, int box, Changes changes) {
        smsBoxColumn(v);
        Integer type = box > 0 ? Integer.valueOf(box) : v.getAsInteger("type");
        if (type == null) {
            type = 1;
        }
        v.put("type", type);
        if (v.getAsInteger("x_extra_boxtype") == null) {
            v.put("x_extra_boxtype", type);
        }
        v.put("x_msg_type", "sms");
        if (!v.containsKey("date")) {
            v.put("date", System.currentTimeMillis());
        }
        if (!v.containsKey("read")) {
            v.put("read", type == 1 ? 0 : 1);
        }
        Long threadId = v.getAsLong("thread_id");
        if (threadId == null || threadId <= 0) {
            threadId = threadFor(db, splitAddresses(v.getAsString("address")), true);
            v.put("thread_id", threadId);
        }
        long id = db.insert("sms", null, v);
        if (id < 0) {
            return null;
        }
        changes.threads.add(threadId);
        updateThreads(db, changes, false);
        return ContentUris.withAppendedId(SMS_ROOT, id);
    }

    private Uri insertIcc(SQLiteDatabase db, ContentValues v) {
        long id = db.insert("icc", null, v);
        if (id < 0) {
            return null;
        }
        if (v.getAsLong("index_on_icc") == null) {
            ContentValues index = new ContentValues();
            index.put("index_on_icc", id);
            db.update("icc", index, "_id = ?", new String[] {String.valueOf(id)});
            return ContentUris.withAppendedId(TelephonyExtend.Icc.CONTENT_URI, id);
        }
        return ContentUris.withAppendedId(TelephonyExtend.Icc.CONTENT_URI, v.getAsLong("index_on_icc"));
    }

    private Uri insertPdu(SQLiteDatabase db, ContentValues v, int box, Changes changes) {
        v.put("msg_box", box);
        putMmsBox(v, v.containsKey("x_extra_boxtype"));
        v.put("x_msg_type", "mms");
        if (!v.containsKey("date")) {
            v.put("date", System.currentTimeMillis() / 1000);
        }
        if (!v.containsKey("read")) {
            v.put("read", (box == MMS_BOX_INBOX || box == MMS_BOX_SPAM) ? 0 : 1);
        }
        Long threadId = v.getAsLong("thread_id");
        if (threadId != null && !isThread(threadId)) {
            v.remove("thread_id");
        }
        long id = db.insert("pdu", null, v);
        if (id < 0) {
            return null;
        }
        syncPending(db, id);
        refreshMmsText(db, id);
        if (threadId != null && isThread(threadId)) {
            changes.threads.add(threadId);
        }
        updateThreads(db, changes, false);
        return ContentUris.withAppendedId(MMS_ROOT, id);
    }

    private Uri insertPart(SQLiteDatabase db, ContentValues v, Changes changes) {
        long id = db.insert("part", null, v);
        if (id < 0) {
            return null;
        }
        Long mid = v.getAsLong("mid");
        if (mid != null) {
            refreshMmsText(db, mid);
            addThreadOf(db, mid, changes);
            updateThreads(db, changes, false);
        }
        return Uri.parse("content://mms/part/" + id);
    }

    private Uri insertAddr(SQLiteDatabase db, long msgId, ContentValues v, Changes changes) {
        v.put("msg_id", msgId);
        long id = db.insert("addr", null, v);
        if (id < 0) {
            return null;
        }
        refreshMmsAddress(db, msgId, changes);
        updateThreads(db, changes, false);
        return Uri.parse("content://mms/" + msgId + "/addr/" + id);
    }

    // ---------------------------------------------------------------- update

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String authority = uri.getAuthority();
        List<String> seg = uri.getPathSegments();
        int n = seg.size();
        String first = n > 0 ? seg.get(0) : "";
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        synchronized (this) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            Changes changes = new Changes();
            int count = 0;
            db.beginTransaction();
            try {
                Where w = new Where();
                if ("sms".equals(authority)) {
                    if ("icc".equals(first)) {
                        if (n == 2) {
                            w.add("index_on_icc = ?", seg.get(1));
                        }
                        count = v.size() == 0 ? 0 : db.update("icc", v, w.add(selection, selectionArgs).sql(),
                                w.args());
                    } else if (smsWhere(seg, w)) {
                        count = updateSms(db, v, w.add(selection, selectionArgs), changes);
                    }
                } else if ("mms".equals(authority)) {
                    if ("part".equals(first) || (n == 2 && "part".equals(seg.get(1)))) {
                        partWhere(seg, w);
                        count = updatePart(db, v, w.add(selection, selectionArgs), changes);
                    } else if (mmsWhere(seg, w)) {
                        count = updatePdu(db, v, w.add(selection, selectionArgs), changes);
                    }
                } else if ("mms-sms".equals(authority)
                        || ("mmssdk".equals(authority) && "secretbox".equals(first))) {
                    count = updateMmsSms(db, uri, seg, v, selection, selectionArgs, changes);
                } else if ("carriers".equals(first)) {
                    if (n == 2) {
                        w.add("_id = ?", seg.get(1));
                    }
                    count = db.update("carriers", v, w.add(selection, selectionArgs).sql(), w.args());
                    changes.items.add(CARRIERS_ROOT);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (count > 0) {
                changes.items.add(uri);
                notifyChanges(changes);
            }
            return count;
        }
    }

    private int updateMmsSms(SQLiteDatabase db, Uri uri, List<String> seg, ContentValues v,
            String selection, String[] selectionArgs, Changes changes) {
        int n = seg.size();
        String first = n > 0 ? seg.get(0) : "";
        Where w = new Where();
        if ("thread_update".equals(first) || "conversations".equals(first)) {
            if (n == 2) {
                w.add("thread_id = ?", seg.get(1));
            }
            return writeMessages(db, w.add(selection, selectionArgs), v, changes);
        }
        if ("secretbox".equals(first) && n == 2 && v.containsKey("x_secret")) {
            ContentValues secret = new ContentValues();
            secret.put("x_secret", v.getAsInteger("x_secret"));
            changes.threads.add(Long.parseLong(seg.get(1)));
            return db.update("threads", secret, "_id = ?", new String[] {seg.get(1)});
        }
        if ("canonical-address".equals(first) || "canonical-addresses".equals(first)) {
            if (n == 2) {
                w.add("_id = ?", seg.get(1));
            }
            return db.update("canonical_addresses", v, w.add(selection, selectionArgs).sql(), w.args());
        }
        if ("pending".equals(first)) {
            addPendingParameters(w, uri);
            return db.update("pending_msgs", v, w.add(selection, selectionArgs).sql(), w.args());
        }
        if ("boot_complete".equals(first)) {
            // Messages still sending when the phone went down did not go out.
            collectThreads(db, "SELECT thread_id FROM sms WHERE type IN (4, 6)", null, changes.threads);
            ContentValues failed = new ContentValues();
            failed.put("type", 5);
            failed.put("x_extra_boxtype", 5);
            int count = db.update("sms", failed, "type IN (4, 6)", null);
            updateThreads(db, changes, false);
            return count;
        }
        Log.w(TAG, "update not supported: " + uri);
        return 0;
    }

    private int updateSms(SQLiteDatabase db, ContentValues v, Where w, Changes changes) {
        smsBoxColumn(v);
        if (v.size() == 0) {
            return 0;
        }
        collectThreads(db, "SELECT thread_id FROM sms" + w.clause(), w.args(), changes.threads);
        int count = db.update("sms", v, w.sql(), w.args());
        Long threadId = v.getAsLong("thread_id");
        if (threadId != null) {
            changes.threads.add(threadId);
        }
        updateThreads(db, changes, false);
        return count;
    }

    private int updatePdu(SQLiteDatabase db, ContentValues v, Where w, Changes changes) {
        if (v.containsKey("msg_box")) {
            putMmsBox(v, v.containsKey("x_extra_boxtype"));
        }
        if (v.size() == 0) {
            return 0;
        }
        List<Long> ids = collectPdus(db, w, changes);
        int count = db.update("pdu", v, w.sql(), w.args());
        Long threadId = v.getAsLong("thread_id");
        if (threadId != null) {
            changes.threads.add(threadId);
        }
        for (long id : ids) {
            syncPending(db, id);
            changes.items.add(ContentUris.withAppendedId(MMS_ROOT, id));
        }
        updateThreads(db, changes, false);
        return count;
    }

    private int updatePart(SQLiteDatabase db, ContentValues v, Where w, Changes changes) {
        if (v.size() == 0) {
            return 0;
        }
        Set<Long> mids = new HashSet<Long>();
        collectThreads(db, "SELECT mid FROM part" + w.clause(), w.args(), mids);
        int count = db.update("part", v, w.sql(), w.args());
        Long newMid = v.getAsLong("mid");
        if (newMid != null) {
            mids.add(newMid);
        }
        for (long mid : mids) {
            refreshMmsText(db, mid);
            addThreadOf(db, mid, changes);
        }
        updateThreads(db, changes, false);
        return count;
    }

    // ---------------------------------------------------------------- delete

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String authority = uri.getAuthority();
        List<String> seg = uri.getPathSegments();
        int n = seg.size();
        String first = n > 0 ? seg.get(0) : "";
        synchronized (this) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            Changes changes = new Changes();
            int count = 0;
            db.beginTransaction();
            try {
                Where w = new Where();
                if ("sms".equals(authority)) {
                    if ("icc".equals(first)) {
                        if (n == 2) {
                            w.add("index_on_icc = ?", seg.get(1));
                        }
                        count = db.delete("icc", w.add(selection, selectionArgs).sql(), w.args());
                    } else if (smsWhere(seg, w)) {
                        w.add(selection, selectionArgs);
                        collectThreads(db, "SELECT thread_id FROM sms" + w.clause(), w.args(),
                                changes.threads);
                        count = db.delete("sms", w.sql(), w.args());
                        updateThreads(db, changes, true);
                    }
                } else if ("mms".equals(authority)) {
                    if ("part".equals(first) || (n == 2 && "part".equals(seg.get(1)))) {
                        partWhere(seg, w);
                        count = deleteParts(db, w.add(selection, selectionArgs), changes);
                    } else if (n == 2 && "addr".equals(seg.get(1))) {
                        w.add("msg_id = ?", seg.get(0));
                        count = db.delete("addr", w.add(selection, selectionArgs).sql(), w.args());
                        refreshMmsAddress(db, Long.parseLong(seg.get(0)), changes);
                    } else if (mmsWhere(seg, w)) {
                        count = deletePdus(db, w.add(selection, selectionArgs), changes);
                    }
                } else if ("mms-sms".equals(authority)) {
                    count = deleteMmsSms(db, uri, seg, selection, selectionArgs, changes);
                } else if ("carriers".equals(first)) {
                    if (n == 2) {
                        w.add("_id = ?", seg.get(1));
                    }
                    count = db.delete("carriers", w.add(selection, selectionArgs).sql(), w.args());
                    changes.items.add(CARRIERS_ROOT);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (count > 0) {
                changes.items.add(uri);
                notifyChanges(changes);
            }
            return count;
        }
    }

    private int deleteMmsSms(SQLiteDatabase db, Uri uri, List<String> seg, String selection,
            String[] selectionArgs, Changes changes) {
        int n = seg.size();
        String first = n > 0 ? seg.get(0) : "";
        Where w = new Where();
        if ("thread_update".equals(first) || "conversations".equals(first)) {
            if (n == 2) {
                w.add("thread_id = ?", seg.get(1));
            }
            return writeMessages(db, w.add(selection, selectionArgs), null, changes);
        }
        if ("recycle".equals(first) && n == 2) {
            w.add(recycleWhere(), seg.get(1));
            return writeMessages(db, w.add(selection, selectionArgs), null, changes);
        }
        if ("canonical-addresses".equals(first)) {
            return deleteUnusedCanonicalAddresses(db, w.add(selection, selectionArgs));
        }
        if ("pending".equals(first)) {
            addPendingParameters(w, uri);
            return db.delete("pending_msgs", w.add(selection, selectionArgs).sql(), w.args());
        }
        if ("boot_complete".equals(first)) {
            // Messages left in the temporary box by an editor that did not close go.
            return deletePdus(db, w.add("msg_box = " + MMS_BOX_TEMP), changes);
        }
        Log.w(TAG, "delete not supported: " + uri);
        return 0;
    }

    private int deletePdus(SQLiteDatabase db, Where w, Changes changes) {
        List<Long> ids = collectPdus(db, w, changes);
        for (long id : ids) {
            String[] arg = {String.valueOf(id)};
            deleteParts(db, new Where().add("mid = ?", arg[0]), null);
            db.delete("addr", "msg_id = ?", arg);
            db.delete("pending_msgs", "msg_id = ? AND proto_type = " + PROTO_MMS, arg);
            db.delete("pdu", "_id = ?", arg);
            changes.items.add(ContentUris.withAppendedId(MMS_ROOT, id));
        }
        updateThreads(db, changes, true);
        return ids.size();
    }

    private int deleteParts(SQLiteDatabase db, Where w, Changes changes) {
        Set<Long> mids = new HashSet<Long>();
        Cursor c = db.rawQuery("SELECT mid, _data FROM part" + w.clause(), w.args());
        try {
            while (c.moveToNext()) {
                mids.add(c.getLong(0));
                String data = c.getString(1);
                if (data != null && !new File(data).delete()) {
                    Log.w(TAG, "part file not deleted: " + data);
                }
            }
        } finally {
            c.close();
        }
        int count = db.delete("part", w.sql(), w.args());
        if (changes != null) {
            for (long mid : mids) {
                refreshMmsText(db, mid);
                addThreadOf(db, mid, changes);
            }
            updateThreads(db, changes, false);
        }
        return count;
    }

    /** Canonical addresses that no thread uses any more (and that match the selection) go. */
    private int deleteUnusedCanonicalAddresses(SQLiteDatabase db, Where w) {
        Set<String> used = new HashSet<String>();
        Cursor c = db.rawQuery("SELECT recipient_ids FROM threads", null);
        try {
            while (c.moveToNext()) {
                String ids = c.getString(0);
                if (ids != null) {
                    Collections.addAll(used, ids.trim().split(" +"));
                }
            }
        } finally {
            c.close();
        }
        int count = 0;
        c = db.rawQuery("SELECT _id FROM canonical_addresses" + w.clause(),
                w.args());
        try {
            while (c.moveToNext()) {
                String id = c.getString(0);
                if (!used.contains(id)) {
                    count += db.delete("canonical_addresses", "_id = ?", new String[] {id});
                }
            }
        } finally {
            c.close();
        }
        return count;
    }

    /**
     * Updates (values non-null) or deletes the SMS and MMS rows of the combined list that the
     * selection picks, e.g. "_id = 42 AND x_msg_type = 'sms'".
     */
    private int writeMessages(SQLiteDatabase db, Where w, ContentValues values, Changes changes) {
        List<Long> smsIds = new ArrayList<Long>();
        List<Long> mmsIds = new ArrayList<Long>();
        Cursor c = db.rawQuery("SELECT x_msg_type, _id, thread_id FROM " + StoreDatabase.BOX_VIEW
                + w.clause(), w.args());
        try {
            while (c.moveToNext()) {
                ("mms".equals(c.getString(0)) ? mmsIds : smsIds).add(c.getLong(1));
                changes.threads.add(c.getLong(2));
            }
        } finally {
            c.close();
        }
        int count = 0;
        if (values == null) {
            for (long id : smsIds) {
                count += db.delete("sms", "_id = ?", new String[] {String.valueOf(id)});
                changes.items.add(ContentUris.withAppendedId(SMS_ROOT, id));
            }
            for (long id : mmsIds) {
                count += deletePdus(db, new Where().add("_id = ?", String.valueOf(id)), changes);
            }
            updateThreads(db, changes, true);
            return count;
        }
        ContentValues smsValues = new ContentValues(values);
        smsBoxColumn(smsValues);
        smsValues.keySet().retainAll(mOpenHelper.columnsOf("sms"));
        ContentValues mmsValues = new ContentValues(values);
        mmsValues.keySet().retainAll(mOpenHelper.columnsOf("pdu"));
        for (long id : smsIds) {
            if (smsValues.size() > 0) {
                count += db.update("sms", smsValues, "_id = ?", new String[] {String.valueOf(id)});
                changes.items.add(ContentUris.withAppendedId(SMS_ROOT, id));
            }
        }
        for (long id : mmsIds) {
            if (mmsValues.size() > 0) {
                count += updatePdu(db, new ContentValues(mmsValues),
                        new Where().add("_id = ?", String.valueOf(id)), changes);
            }
        }
        updateThreads(db, changes, false);
        return count;
    }

    // ---------------------------------------------------------------- part files

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        if (!"mms".equals(uri.getAuthority()) || seg.size() != 2 || !"part".equals(seg.get(0))) {
            throw new FileNotFoundException("No file at " + uri);
        }
        String id = seg.get(1);
        String data = null;
        synchronized (this) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT _data FROM part WHERE _id = ?", new String[] {id});
            try {
                if (!c.moveToFirst()) {
                    throw new FileNotFoundException("No part " + uri);
                }
                data = c.getString(0);
            } finally {
                c.close();
            }
            if (data == null) {
                if (!mode.contains("w")) {
                    throw new FileNotFoundException("No data in " + uri);
                }
                // The part file is only created here, under the app's files/parts directory, when
                // a part without _data is first opened for writing. The platform's MMS provider
                // creates the PART_ file in its parts directory when the part row is inserted.
                File dir = new File(getContext().getFilesDir(), "parts");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Cannot make " + dir);
                }
                File file = new File(dir, "PART_" + id);
                try {
                    if (!file.exists() && !file.createNewFile()) {
                        throw new FileNotFoundException("Cannot make " + file);
                    }
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                }
                data = file.getPath();
                ContentValues v = new ContentValues();
                v.put("_data", data);
                db.update("part", v, "_id = ?", new String[] {id});
            }
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if ("mms".equals(uri.getAuthority()) && seg.size() == 2 && "part".equals(seg.get(0))) {
            Cursor c = mOpenHelper.getReadableDatabase().rawQuery("SELECT ct FROM part WHERE _id = ?",
                    new String[] {seg.get(1)});
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- threads and addresses

    /**
     * The thread of exactly these addresses, or 0 for none. Creates the thread and the canonical
     * addresses when create is set.
     */
    private long threadFor(SQLiteDatabase db, List<String> addresses, boolean create) {
        if (addresses == null || addresses.isEmpty()) {
            return 0;
        }
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String address : addresses) {
            long id = canonicalId(db, address, create);
            if (id <= 0) {
                return 0;
            }
            ids.add(id);
        }
        String recipientIds = TextUtils.join(" ", ids);
        Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids = ?", new String[] {recipientIds});
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        if (!create) {
            return 0;
        }
        ContentValues v = new ContentValues();
        v.put("recipient_ids", recipientIds);
        v.put("date", System.currentTimeMillis());
        v.put("x_thread_date", System.currentTimeMillis());
        v.put("type", ids.size() > 1 ? 1 : 0);
        return db.insert("threads", null, v);
    }

    private long canonicalId(SQLiteDatabase db, String address, boolean create) {
        // In this stub, a phone number matches a stored address only when both reduce to the same
        // digit string through addressKey. The platform's thread lookup compares numbers with
        // SQLite's PHONE_NUMBERS_EQUAL, a looser match, so two numbers can share a canonical
        // address there but get two separate ones here.
        String key = addressKey(address);
        Cursor c = db.rawQuery("SELECT _id, address FROM canonical_addresses", null);
        try {
            while (c.moveToNext()) {
                if (key.equals(addressKey(c.getString(1)))) {
                    return c.getLong(0);
                }
            }
        } finally {
            c.close();
        }
        if (!create) {
            return 0;
        }
        ContentValues v = new ContentValues();
        v.put("address", address.trim());
        return db.insert("canonical_addresses", null, v);
    }

    /** Phone numbers compare by their digits ("010-1234-5678" is "01012345678"), emails by case. */
    private static String addressKey(String address) {
        String a = address == null ? "" : address.trim();
        if (a.indexOf('@') >= 0) {
            return a.toLowerCase();
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            char ch = a.charAt(i);
            if (Character.isDigit(ch) || (ch == '+' && digits.length() == 0)) {
                digits.append(ch);
            }
        }
        return digits.length() > 0 ? digits.toString() : a.toLowerCase();
    }

    private static List<String> splitAddresses(String address) {
        List<String> list = new ArrayList<String>();
        if (address != null) {
            for (String a : address.split("[,;]")) {
                if (a.trim().length() > 0) {
                    list.add(a.trim());
                }
            }
        }
        return list;
    }

    private static boolean isThread(long threadId) {
        return threadId > 0 && threadId != PLACEHOLDER_THREAD_ID;
    }

    private void updateThreads(SQLiteDatabase db, Changes changes, boolean removeEmpty) {
        for (long threadId : changes.threads) {
            if (isThread(threadId)) {
                updateThread(db, threadId, removeEmpty);
            }
        }
    }

    /** Recomputes a thread's list columns from its messages. */
    private void updateThread(SQLiteDatabase db, long threadId, boolean removeEmpty) {
        String[] arg = {String.valueOf(threadId)};
        String chat = "x_extra_boxtype IN " + StoreDatabase.CHAT_BOXES;
        int total;
        int chats;
        int unread;
        int recycle;
        int drafts;
        int reserved;
        int failed;
        Cursor c = db.rawQuery("SELECT COUNT(*), TOTAL(" + chat + "),"
                + " TOTAL(x_extra_boxtype = 1 AND read = 0), TOTAL(" + recycleBoxes() + "),"
                + " TOTAL(x_extra_boxtype IN (3, 110)), TOTAL(x_extra_boxtype = 100),"
                + " TOTAL(x_extra_boxtype = 5) FROM " + StoreDatabase.BOX_VIEW + " WHERE thread_id = ?", arg);
        try {
            c.moveToFirst();
            total = c.getInt(0);
            chats = c.getInt(1);
            unread = c.getInt(2);
            recycle = c.getInt(3);
            drafts = c.getInt(4);
            reserved = c.getInt(5);
            failed = c.getInt(6);
        } finally {
            c.close();
        }
        if (total == 0) {
            if (removeEmpty) {
                db.delete("threads", "_id = ?", arg);
            }
            return;
        }
        ContentValues v = new ContentValues();
        c = db.rawQuery("SELECT snippet, snippet_cs, msg_box, x_msg_type, x_sub_msg_type, date FROM "
                + StoreDatabase.BOX_VIEW + " WHERE thread_id = ? ORDER BY (" + chat + ") DESC,"
                + " date DESC, _id DESC LIMIT 1", arg);
        try {
            c.moveToFirst();
            v.put("snippet", c.getString(0));
            v.put("snippet_cs", c.getInt(1));
            v.put("x_thread_snippet", c.getString(0));
            v.put("x_thread_snippet_cs", c.getInt(1));
            v.put("x_msg_box", c.getInt(2));
            v.put("x_msg_type", c.getString(3));
            v.put("x_sub_msg_type", c.getInt(4));
            v.put("date", c.getLong(5));
            v.put("x_thread_date", c.getLong(5));
        } finally {
            c.close();
        }
        c = db.rawQuery("SELECT COUNT(*) FROM part JOIN pdu ON part.mid = pdu._id WHERE pdu.thread_id = ?"
                + " AND part.ct NOT IN ('text/plain', 'application/smil')", arg);
        try {
            c.moveToFirst();
            v.put("has_attachment", c.getInt(0) > 0 ? 1 : 0);
        } finally {
            c.close();
        }
        v.put("message_count", total);
        v.put("x_thread_message_count", chats);
        v.put("x_unread_message_count", unread);
        v.put("x_recycle_message_count", recycle);
        v.put("x_draft_message_count", drafts);
        v.put("x_rsv_message_count", reserved);
        v.put("x_failed_message_count", failed);
        v.put("read", unread == 0 ? 1 : 0);
        v.put("x_thread_read", unread == 0 ? 1 : 0);
        v.put("error", failed > 0 ? 1 : 0);
        db.update("threads", v, "_id = ?", arg);
    }

    private static String recycleBoxes() {
        return "x_extra_boxtype IN (1, 2) AND locked = 0";
    }

    /** The messages of a thread (one ? argument) that the message limit may remove. */
    private static String recycleWhere() {
        return "thread_id = ? AND " + recycleBoxes();
    }

    private static void addThreadOf(SQLiteDatabase db, long msgId, Changes changes) {
        collectThreads(db, "SELECT thread_id FROM pdu WHERE _id = ?", new String[] {String.valueOf(msgId)},
                changes.threads);
    }

    /** The ids of the pdu rows w selects; their threads go into changes. */
    private static List<Long> collectPdus(SQLiteDatabase db, Where w, Changes changes) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.rawQuery("SELECT _id, thread_id FROM pdu" + w.clause(), w.args());
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                changes.threads.add(c.getLong(1));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private static void collectThreads(SQLiteDatabase db, String sql, String[] args, Set<Long> out) {
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    out.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
    }

    /** pdu.body holds the message's text parts, the text the lists and searches use. */
    private static void refreshMmsText(SQLiteDatabase db, long msgId) {
        String[] arg = {String.valueOf(msgId)};
        StringBuilder text = new StringBuilder();
        Cursor c = db.rawQuery("SELECT text FROM part WHERE mid = ? AND ct = 'text/plain' ORDER BY seq, _id", arg);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("body", text.length() > 0 ? text.toString() : null);
        db.update("pdu", v, "_id = ?", arg);
    }

    /**
     * pdu.address holds the sender of a received message or the recipients of a sent one. A
     * message stored without a thread gets the thread of those addresses.
     */
    private void refreshMmsAddress(SQLiteDatabase db, long msgId, Changes changes) {
        String[] arg = {String.valueOf(msgId)};
        int box;
        int type;
        long threadId;
        Cursor c = db.rawQuery("SELECT msg_box, m_type, thread_id FROM pdu WHERE _id = ?", arg);
        try {
            if (!c.moveToFirst()) {
                return;
            }
            box = c.getInt(0);
            type = c.isNull(1) ? 0 : c.getInt(1);
            threadId = c.isNull(2) ? 0 : c.getLong(2);
        } finally {
            c.close();
        }
        boolean received = type == M_TYPE_NOTIFICATION_IND || type == M_TYPE_RETRIEVE_CONF
                || (type == 0 && (box == MMS_BOX_INBOX || box == MMS_BOX_SPAM));
        String types = received ? "(" + ADDR_FROM + ")" : "(151, 130, 129)";
        List<String> addresses = new ArrayList<String>();
        c = db.rawQuery("SELECT address FROM addr WHERE msg_id = ? AND type IN " + types + " ORDER BY _id", arg);
        try {
            while (c.moveToNext()) {
                String a = c.getString(0);
                if (!TextUtils.isEmpty(a) && !"insert-address-token".equals(a)) {
                    addresses.add(a);
                }
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("address", addresses.isEmpty() ? null : TextUtils.join(",", addresses));
        if (!isThread(threadId) && !addresses.isEmpty()) {
            threadId = threadFor(db, addresses, true);
            v.put("thread_id", threadId);
        }
        db.update("pdu", v, "_id = ?", arg);
        changes.threads.add(threadId);
        changes.items.add(ContentUris.withAppendedId(MMS_ROOT, msgId));
    }

    /**
     * An m-send-req in the outbox waits to be sent and a received m-notification-ind waits to be
     * retrieved: each keeps a pending_msgs row for the transaction service; others keep none.
     */
    private static void syncPending(SQLiteDatabase db, long msgId) {
        String[] arg = {String.valueOf(msgId)};
        int box = -1;
        int type = 0;
        Cursor c = db.rawQuery("SELECT msg_box, m_type FROM pdu WHERE _id = ?", arg);
        try {
            if (c.moveToFirst()) {
                box = c.getInt(0);
                type = c.isNull(1) ? 0 : c.getInt(1);
            }
        } finally {
            c.close();
        }
        boolean pending = (box == MMS_BOX_OUTBOX && type == M_TYPE_SEND_REQ)
                || ((box == MMS_BOX_INBOX || box == MMS_BOX_SPAM) && type == M_TYPE_NOTIFICATION_IND);
        String where = "msg_id = ? AND proto_type = " + PROTO_MMS;
        if (!pending) {
            db.delete("pending_msgs", where, arg);
            return;
        }
        c = db.rawQuery("SELECT _id FROM pending_msgs WHERE " + where, arg);
        try {
            if (c.moveToFirst()) {
                return;
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("proto_type", PROTO_MMS);
        v.put("msg_id", msgId);
        v.put("msg_type", type);
        v.put("err_type", 0);
        v.put("err_code", 0);
        v.put("retry_index", 0);
        v.put("due_time", 0);
        v.put("last_try", 0);
        db.insert("pending_msgs", null, v);
    }

    // ---------------------------------------------------------------- boxes

    private static int smsBoxOf(String name) {
        switch (name) {
            case "inbox": return 1;
            case "sent": return 2;
            case "draft": return 3;
            case "outbox": return 4;
            case "failed": return 5;
            case "queued": return 6;
            default: return -1;
        }
    }

    private static int mmsBoxOf(String name) {
        switch (name) {
            case "inbox": return MMS_BOX_INBOX;
            case "sent": return MMS_BOX_SENT;
            case "drafts": return 3;
            case "outbox": return MMS_BOX_OUTBOX;
            case "failed": return MMS_BOX_FAILED;
            case "temp": return MMS_BOX_TEMP;
            case "reserve": return MMS_BOX_RESERVE;
            case "spam": return MMS_BOX_SPAM;
            case "perminbox": return MMS_BOX_PERM_INBOX;
            case "permoutbox": return MMS_BOX_PERM_OUTBOX;
            default: return -1;
        }
    }

    private static String mmsBoxWhere(int box) {
        if (box == MMS_BOX_PERM_INBOX) {
            return "msg_box = 1 AND x_extra_boxtype = " + EXTRA_BOX_PERM;
        }
        if (box == MMS_BOX_PERM_OUTBOX) {
            return "msg_box = 2 AND x_extra_boxtype = " + EXTRA_BOX_PERM;
        }
        return "msg_box = " + box;
    }

    /**
     * Turns the box code in msg_box into the stored msg_box and, unless given, x_extra_boxtype.
     */
    private static void putMmsBox(ContentValues v, boolean keepExtra) {
        Integer box = v.getAsInteger("msg_box");
        if (box == null) {
            return;
        }
        int stored = box;
        int extra = box;
        if (box == MMS_BOX_PERM_INBOX) {
            stored = MMS_BOX_INBOX;
            extra = EXTRA_BOX_PERM;
        } else if (box == MMS_BOX_PERM_OUTBOX) {
            stored = MMS_BOX_SENT;
            extra = EXTRA_BOX_PERM;
        }
        v.put("msg_box", stored);
        if (!keepExtra) {
            v.put("x_extra_boxtype", extra);
        }
    }

    /** SMS rows keep the box the message headers call msg_box in type. */
    private static void smsBoxColumn(ContentValues v) {
        if (v.containsKey("msg_box")) {
            if (!v.containsKey("type")) {
                v.put("type", v.getAsInteger("msg_box"));
            }
            v.remove("msg_box");
        }
    }

    /** The mms-sms box lists, by path. */
    private static String boxWhere(String path) {
        switch (path) {
            case "inbox": return "x_extra_boxtype = 1";
            case "inbox/new": return "x_extra_boxtype = 1 AND read = 0";
            case "inbox/kpas": return "x_extra_boxtype = 1 AND read = 0 AND x_sub_msg_type = 400";
            case "inbox/unread_excluding_kpas":
                return "x_extra_boxtype = 1 AND read = 0 AND x_sub_msg_type <> 400";
            case "sentbox": return "x_extra_boxtype IN (2, 3, 5, 100, 110)";
            case "spambox": return "x_extra_boxtype = 101";
            case "permbox": return "x_extra_boxtype = 102";
            case "reservebox": return "x_extra_boxtype = 100";
            case "failedbox": return "x_extra_boxtype = 5";
            case "chatting": return "x_extra_boxtype IN " + StoreDatabase.CHAT_BOXES;
            case "searchbox": return "x_extra_boxtype IN (1, 2, 3, 4, 5, 6, 100, 101, 102, 103, 110)";
            default: return null;
        }
    }

    /** Where for sms table URIs; false for a URI that names no SMS rows. */
    private static boolean smsWhere(List<String> seg, Where w) {
        int n = seg.size();
        if (n == 0) {
            return true;
        }
        if (n == 2 && "conversations".equals(seg.get(0))) {
            w.add("thread_id = ?", seg.get(1));
            return true;
        }
        if (isId(seg.get(n - 1))) {
            w.add("_id = ?", seg.get(n - 1));
            return true;
        }
        int type = n == 1 ? smsBoxOf(seg.get(0)) : -1;
        if (type > 0) {
            w.add("type = " + type);
            return true;
        }
        return false;
    }

    /** Where for pdu table URIs; false for a URI that names no MMS rows. */
    private static boolean mmsWhere(List<String> seg, Where w) {
        int n = seg.size();
        if (n == 0) {
            return true;
        }
        if (isId(seg.get(n - 1))) {
            w.add("_id = ?", seg.get(n - 1));
            return true;
        }
        int box = n == 1 ? mmsBoxOf(seg.get(0)) : -1;
        if (box >= 0) {
            w.add(mmsBoxWhere(box));
            return true;
        }
        return false;
    }

    private static void partWhere(List<String> seg, Where w) {
        if (seg.size() == 2 && "part".equals(seg.get(0))) {
            w.add("_id = ?", seg.get(1));
        } else if (seg.size() == 2) {
            w.add("mid = ?", seg.get(0));
        }
    }

    private static boolean isId(String segment) {
        return TextUtils.isDigitsOnly(segment) && segment.length() > 0;
    }

    /**
     * No secret_mode parameter leaves secret threads out, secret_mode=false takes all and
     * secret_mode=only takes the secret ones alone.
     */
    private static void addSecretMode(Where w, Uri uri) {
        String mode = uri.getQueryParameter("secret_mode");
        if ("false".equals(mode)) {
            return;
        }
        w.add("only".equals(mode) ? "x_secret = 1" : "x_secret = 0");
    }

    /** pattern and search_type (text, address, text_and_address; all_message takes all). */
    private static void addSearch(Where w, Uri uri) {
        String pattern = uri.getQueryParameter("pattern");
        String type = uri.getQueryParameter("search_type");
        if (TextUtils.isEmpty(pattern) || TextUtils.isEmpty(type) || "all_message".equals(type)) {
            return;
        }
        String like = "%" + pattern + "%";
        String text = "IFNULL(body, '') LIKE ? OR IFNULL(sub, '') LIKE ?";
        String address = "IFNULL(address, '') LIKE ? OR IFNULL(x_name, '') LIKE ?";
        if ("text".equals(type)) {
            w.add(text, like, like);
        } else if ("address".equals(type)) {
            w.add(address, like, like);
        } else {
            w.add(text + " OR " + address, like, like, like, like);
        }
    }

    /** content://mms-sms/pending?protocol=mms&message=ID */
    private static void addPendingParameters(Where w, Uri uri) {
        String protocol = uri.getQueryParameter("protocol");
        if ("mms".equals(protocol)) {
            w.add("proto_type = " + PROTO_MMS);
        } else if ("sms".equals(protocol)) {
            w.add("proto_type = " + PROTO_SMS);
        }
        String message = uri.getQueryParameter("message");
        if (message != null) {
            w.add("msg_id = ?", message);
        }
    }

    // ---------------------------------------------------------------- SQL

    private Cursor select(String table, String[] projection, Where w, String sortOrder) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null || projection.length == 0 ? "*" : TextUtils.join(", ", projection));
        sql.append(" FROM ").append(table);
        sql.append(w.clause());
        if (!TextUtils.isEmpty(sortOrder) && sortOrder.trim().length() > 0) {
            // Lists append their row limit to the order, and with no order it stands alone.
            String order = sortOrder.trim();
            sql.append(order.regionMatches(true, 0, "limit", 0, 5) ? " " : " ORDER BY ").append(order);
        }
        return mOpenHelper.getReadableDatabase().rawQuery(sql.toString(), w.args());
    }

    private Cursor count(String table, Where w) {
        return mOpenHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) AS _count FROM " + table
                + w.clause(), w.args());
    }

    private void notifyChanges(Changes changes) {
        ContentResolver resolver = getContext().getContentResolver();
        Set<Uri> uris = new java.util.LinkedHashSet<Uri>(changes.items);
        if (!changes.threads.isEmpty()) {
            uris.add(SMS_ROOT);
            uris.add(MMS_ROOT);
            uris.add(MMS_SMS_ROOT);
            for (String path : LIST_PATHS) {
                uris.add(Uri.withAppendedPath(MMS_SMS_ROOT, path));
            }
            for (long threadId : changes.threads) {
                if (isThread(threadId)) {
                    uris.add(Uri.parse("content://mms-sms/conversations/" + threadId));
                }
            }
        }
        for (Uri uri : uris) {
            resolver.notifyChange(uri, null);
        }
    }

    /** The threads and rows one write touched. */
    private static final class Changes {
        final Set<Long> threads = new TreeSet<Long>();
        final Set<Uri> items = new java.util.LinkedHashSet<Uri>();
    }

    /** WHERE clauses joined with AND, with their arguments in order. */
    private static final class Where {
        private final StringBuilder mSql = new StringBuilder();
        private final List<String> mArgs = new ArrayList<String>();

        Where add(String clause, String... args) {
            if (TextUtils.isEmpty(clause)) {
                return this;
            }
            if (mSql.length() > 0) {
                mSql.append(" AND ");
            }
            mSql.append('(').append(clause).append(')');
            if (args != null) {
                Collections.addAll(mArgs, args);
            }
            return this;
        }

        boolean isEmpty() {
            return mSql.length() == 0;
        }

        /** The clause for update and delete: null for all rows. */
        String sql() {
            return mSql.length() == 0 ? null : mSql.toString();
        }

        /** The clause for a SELECT: empty for all rows. */
        String clause() {
            return mSql.length() == 0 ? "" : " WHERE " + mSql;
        }

        String[] args() {
            return mArgs.toArray(new String[mArgs.size()]);
        }
    }
}
