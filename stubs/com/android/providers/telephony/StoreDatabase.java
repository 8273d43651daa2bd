/*
 * Stand-in for the phone's telephony provider database (com.android.providers.telephony, the app
 * that owns content://sms, content://mms, content://mms-sms and the APN list). Holds the tables
 * and columns this messaging app reads and writes, including the OEM x_ columns its data headers
 * use, and the views the combined SMS/MMS lists are read from.
 */
package com.android.providers.telephony;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Schema: sms, pdu (MMS headers), part, addr, threads, canonical_addresses, pending_msgs, icc (USIM
 * messages) and carriers (APNs). The views conv_messages and box_messages put SMS and MMS rows in
 * one list; box_messages gives MMS dates in milliseconds like SMS, conv_messages keeps MMS dates in
 * seconds (the chatting list scales them itself) and adds normalized_date for ordering. Both carry
 * the thread's recipient_ids and x_secret and the first recipient's x_name and x_tag.
 */
class StoreDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mmssms.db";
    private static final int DATABASE_VERSION = 1;

    static final String CONV_VIEW = "conv_messages";
    static final String BOX_VIEW = "box_messages";
    static final String THREAD_VIEW = "thread_list";

    /** x_extra_boxtype values of the messages that make up a conversation. */
    static final String CHAT_BOXES = "(1, 2, 3, 4, 5, 6, 100, 103, 110)";

    private static final String SMS_COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
            + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
            + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT,"
            + " body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
            + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0,"
            + " x_msg_type TEXT DEFAULT 'sms', x_extra_boxtype INTEGER, x_sub_msg_type INTEGER DEFAULT 0,"
            + " x_reserve_time INTEGER DEFAULT 0, x_sender_address TEXT, x_ori_address TEXT,"
            + " x_send_result TEXT, x_send_read_confirm INTEGER DEFAULT 0, x_emotion INTEGER DEFAULT 0,"
            + " x_param_info INTEGER DEFAULT 0, x_tid INTEGER DEFAULT 0, x_auth INTEGER DEFAULT 0";

    private static final String PDU_COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
            + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT,"
            + " sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER,"
            + " v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER,"
            + " st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER,"
            + " read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER,"
            + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0,"
            + " creator TEXT, text_only INTEGER DEFAULT 0,"
            + " address TEXT, body TEXT, x_msg_type TEXT DEFAULT 'mms', x_extra_boxtype INTEGER,"
            + " x_sub_msg_type INTEGER DEFAULT 0, x_reserve_time INTEGER DEFAULT 0,"
            + " x_sender_address TEXT, x_ori_address TEXT, x_send_read_confirm INTEGER DEFAULT 0,"
            + " x_emotion INTEGER DEFAULT 0, x_param_info INTEGER DEFAULT 0, x_auth INTEGER DEFAULT 0";

    private static final String PART_COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
            + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER,"
            + " ctt_t TEXT, _data TEXT, text TEXT";

    private static final String ADDR_COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
            + " address TEXT, type INTEGER, charset INTEGER";

    private static final String THREAD_COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
            + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT,"
            + " snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0,"
            + " type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0,"
            + " x_secret INTEGER DEFAULT 0, x_msg_type TEXT, x_sub_msg_type INTEGER DEFAULT 0,"
            + " x_msg_box INTEGER, x_thread_message_count INTEGER DEFAULT 0,"
            + " x_unread_message_count INTEGER DEFAULT 0, x_recycle_message_count INTEGER DEFAULT 0,"
            + " x_thread_date INTEGER DEFAULT 0, x_thread_read INTEGER DEFAULT 1,"
            + " x_thread_snippet TEXT, x_thread_snippet_cs INTEGER DEFAULT 0,"
            + " x_draft_message_count INTEGER DEFAULT 0, x_rsv_message_count INTEGER DEFAULT 0,"
            + " x_failed_message_count INTEGER DEFAULT 0";

    private static final String CANONICAL_COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, x_name TEXT, x_tag INTEGER";

    private static final String PENDING_COLUMNS =
            "_id INTEGER PRIMARY KEY, proto_type INTEGER, msg_id INTEGER, msg_type INTEGER,"
            + " err_type INTEGER DEFAULT 0, err_code INTEGER DEFAULT 0, retry_index INTEGER DEFAULT 0,"
            + " due_time INTEGER DEFAULT 0, last_try INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1";

    private static final String ICC_COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, index_on_icc INTEGER, address TEXT,"
            + " x_ori_address TEXT, body TEXT, date INTEGER, status INTEGER,"
            + " transport_type TEXT DEFAULT 'sms', service_center_address TEXT, message_class TEXT,"
            + " is_status_report INTEGER DEFAULT 0, type INTEGER, locked INTEGER DEFAULT 0,"
            + " error_code INTEGER DEFAULT 0, read INTEGER DEFAULT 1, x_msg_type TEXT DEFAULT 'sms',"
            + " x_sub_msg_type INTEGER DEFAULT 0, x_extra_boxtype INTEGER DEFAULT 103";

    private static final String CARRIER_COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, numeric TEXT, mcc TEXT, mnc TEXT,"
            + " apn TEXT, user TEXT, server TEXT, password TEXT, proxy TEXT, port TEXT,"
            + " mmsproxy TEXT, mmsport TEXT, mmsc TEXT, authtype INTEGER DEFAULT -1, type TEXT,"
            + " current INTEGER, protocol TEXT, roaming_protocol TEXT, carrier_enabled INTEGER DEFAULT 1,"
            + " bearer INTEGER DEFAULT 0";

    /**
     * The combined columns: name, type (I or T), the SMS expression, the MMS expression. Each is
     * cast so that comparisons with bound text arguments work as on the tables.
     */
    private static final String[][] UNION_COLUMNS = {
        {"_id", "I", "_id", "_id"},
        {"thread_id", "I", "thread_id", "thread_id"},
        {"address", "T", "address", "address"},
        {"body", "T", "body", "body"},
        {"snippet", "T", "body", "sub"},
        {"snippet_cs", "I", "0", "sub_cs"},
        {"subject", "T", "subject", "sub"},
        {"sub", "T", "subject", "sub"},
        {"sub_cs", "I", "NULL", "sub_cs"},
        {"date", "I", "date", "date"},
        {"date_sent", "I", "date_sent", "date_sent"},
        {"read", "I", "read", "read"},
        {"seen", "I", "seen", "seen"},
        {"locked", "I", "locked", "locked"},
        {"sub_id", "I", "sub_id", "sub_id"},
        {"error_code", "I", "error_code", "0"},
        {"type", "I", "type", "msg_box"},
        {"msg_box", "I", "type", "msg_box"},
        {"status", "I", "status", "st"},
        {"st", "I", "status", "st"},
        {"protocol", "I", "protocol", "NULL"},
        {"person", "I", "person", "NULL"},
        {"reply_path_present", "I", "reply_path_present", "NULL"},
        {"service_center", "T", "service_center", "NULL"},
        {"m_type", "I", "NULL", "m_type"},
        {"m_id", "T", "NULL", "m_id"},
        {"m_size", "I", "NULL", "m_size"},
        {"m_cls", "T", "NULL", "m_cls"},
        {"ct_t", "T", "NULL", "ct_t"},
        {"ct_l", "T", "NULL", "ct_l"},
        {"tr_id", "T", "NULL", "tr_id"},
        {"exp", "I", "NULL", "exp"},
        {"pri", "I", "NULL", "pri"},
        {"d_rpt", "I", "NULL", "d_rpt"},
        {"rr", "I", "NULL", "rr"},
        {"rpt_a", "I", "NULL", "rpt_a"},
        {"read_status", "I", "NULL", "read_status"},
        {"retr_st", "I", "NULL", "retr_st"},
        {"resp_st", "I", "NULL", "resp_st"},
        {"text_only", "I", "1", "text_only"},
        {"transport_type", "T", "'sms'", "'mms'"},
        {"x_msg_type", "T", "'sms'", "'mms'"},
        {"x_extra_boxtype", "I", "x_extra_boxtype", "x_extra_boxtype"},
        {"x_sub_msg_type", "I", "x_sub_msg_type", "x_sub_msg_type"},
        {"x_reserve_time", "I", "x_reserve_time", "x_reserve_time"},
        {"x_sender_address", "T", "x_sender_address", "x_sender_address"},
        {"x_ori_address", "T", "x_ori_address", "x_ori_address"},
        {"x_send_result", "T", "x_send_result", "NULL"},
        {"x_send_read_confirm", "I", "x_send_read_confirm", "x_send_read_confirm"},
        {"x_emotion", "I", "x_emotion", "x_emotion"},
        {"x_param_info", "I", "x_param_info", "x_param_info"},
        {"x_tid", "I", "x_tid", "0"},
        {"x_auth", "I", "x_auth", "x_auth"},
    };

    private final Map<String, Set<String>> mColumns = new HashMap<String, Set<String>>();

    StoreDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (" + SMS_COLUMNS + ")");
        db.execSQL("CREATE TABLE pdu (" + PDU_COLUMNS + ")");
        db.execSQL("CREATE TABLE part (" + PART_COLUMNS + ")");
        db.execSQL("CREATE TABLE addr (" + ADDR_COLUMNS + ")");
        db.execSQL("CREATE TABLE threads (" + THREAD_COLUMNS + ")");
        db.execSQL("CREATE TABLE canonical_addresses (" + CANONICAL_COLUMNS + ")");
        db.execSQL("CREATE TABLE pending_msgs (" + PENDING_COLUMNS + ")");
        db.execSQL("CREATE TABLE icc (" + ICC_COLUMNS + ")");
        // APNs sit in the same mmssms.db in this stub, while the platform's telephony provider
        // keeps its carriers table in a separate telephony.db.
        db.execSQL("CREATE TABLE carriers (" + CARRIER_COLUMNS + ")");

        db.execSQL("CREATE VIEW " + CONV_VIEW + " AS " + messagesSelect(false));
        db.execSQL("CREATE VIEW " + BOX_VIEW + " AS " + messagesSelect(true));
        db.execSQL("CREATE VIEW " + THREAD_VIEW + " AS SELECT threads.*, c.x_name AS x_name,"
                + " c.x_tag AS x_tag FROM threads LEFT JOIN canonical_addresses c ON c._id = "
                + firstRecipient("threads.recipient_ids"));
    }

    /**
     * This stub migrates nothing: there is only schema version 1, so a column change needs a fresh
     * database. The platform's MmsSmsDatabaseHelper upgrades its tables step by step from older
     * versions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The column names of a table, read once. */
    synchronized Set<String> columnsOf(String table) {
        Set<String> columns = mColumns.get(table);
        if (columns == null) {
            columns = new HashSet<String>();
            Cursor c = getReadableDatabase().rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (c.moveToNext()) {
                    columns.add(c.getString(1));
                }
            } finally {
                c.close();
            }
            mColumns.put(table, columns);
        }
        return columns;
    }

    /** The id of the first canonical address in a space-separated recipient_ids column. */
    private static String firstRecipient(String column) {
        return "CAST(CASE WHEN instr(" + column + ", ' ') > 0 THEN substr(" + column + ", 1, instr("
                + column + ", ' ') - 1) ELSE " + column + " END AS INTEGER)";
    }

    private static String messagesSelect(boolean msDates) {
        StringBuilder sms = new StringBuilder("SELECT ");
        StringBuilder mms = new StringBuilder("SELECT ");
        for (int i = 0; i < UNION_COLUMNS.length; i++) {
            String[] col = UNION_COLUMNS[i];
            String type = "I".equals(col[1]) ? "INTEGER" : "TEXT";
            String mmsExpr = col[3];
            if (msDates && "date".equals(col[0])) {
                mmsExpr = "date * 1000";
            }
            if (i > 0) {
                sms.append(", ");
                mms.append(", ");
            }
            sms.append("CAST(").append(col[2]).append(" AS ").append(type).append(") AS ").append(col[0]);
            mms.append("CAST(").append(mmsExpr).append(" AS ").append(type).append(") AS ").append(col[0]);
        }
        sms.append(", CAST(date AS INTEGER) AS normalized_date FROM sms");
        mms.append(", CAST(date * 1000 AS INTEGER) AS normalized_date FROM pdu");

        return "SELECT u.*, t.recipient_ids AS recipient_ids, IFNULL(t.x_secret, 0) AS x_secret,"
                + " c._id AS x_canonical_id, c.x_name AS x_name, c.x_tag AS x_tag FROM (" + sms
                + " UNION ALL " + mms + ") u LEFT JOIN threads t ON t._id = u.thread_id"
                + " LEFT JOIN canonical_addresses c ON c._id = " + firstRecipient("t.recipient_ids");
    }
}
