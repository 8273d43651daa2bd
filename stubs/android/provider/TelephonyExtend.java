/*
 * Stand-in for android.provider.TelephonyExtend, the OEM framework's extension of
 * android.provider.Telephony that the stock framework lacks. Only the content URIs that the app
 * uses: the OEM MMS boxes, the combined SMS/MMS box and count URIs and the USIM (ICC) store. They
 * point at the authorities that the phone's message store stand-in
 * (com.android.providers.telephony.TelephonyStore) serves: sms, mms and mms-sms.
 */
package android.provider;

import android.net.Uri;

public final class TelephonyExtend {

    private TelephonyExtend() {
    }

    /**
     * The OEM MMS boxes beside Telephony.Mms.Inbox, Sent, Draft and Outbox. PduPersister accepts
     * them as insert and move targets once the store has registered them.
     */
    public static final class MmsExtend {

        private MmsExtend() {
        }

        public static final class Failed {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/failed");
        }

        /** Messages being edited or previewed: kept out of every list. */
        public static final class Temp {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/temp");
        }

        public static final class Spam {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/spam");
        }

        /** Messages waiting for their reserved send time. */
        public static final class Reserve {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/reserve");
        }

        /** Received messages kept in the permanent box. */
        public static final class PermInbox {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/perminbox");
        }

        /** Sent messages kept in the permanent box. */
        public static final class PermOutbox {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/permoutbox");
        }
    }

    /**
     * Lists over SMS and MMS together. A COUNT_URI answers one row whose _count column holds the
     * number of messages (or threads) in that box.
     */
    public static final class MmsSmsExtend {

        private MmsSmsExtend() {
        }

        public static final Uri INBOX_CONTENT_URI = Uri.parse("content://mms-sms/inbox");
        public static final Uri INBOX_COUNT_URI = Uri.parse("content://mms-sms/inbox/count");
        /** Unread received messages. */
        public static final Uri NEWINCOMINGMSG_URI = Uri.parse("content://mms-sms/inbox/new/count");
        /** Unread public alert (KPAS cell broadcast) messages. */
        public static final Uri NEW_KPASMSG_URI = Uri.parse("content://mms-sms/inbox/kpas/count");
        public static final Uri UNREAD_EXCLUDINGKPAS_COUNT_URI =
                Uri.parse("content://mms-sms/inbox/unread_excluding_kpas/count");

        public static final Uri SENTBOX_CONTENT_URI = Uri.parse("content://mms-sms/sentbox");
        public static final Uri SENTBOX_COUNT_URI = Uri.parse("content://mms-sms/sentbox/count");
        public static final Uri SPAMBOX_CONTENT_URI = Uri.parse("content://mms-sms/spambox");
        public static final Uri SPAMBOX_COUNT_URI = Uri.parse("content://mms-sms/spambox/count");
        public static final Uri PERMBOX_CONTENT_URI = Uri.parse("content://mms-sms/permbox");
        public static final Uri PERMBOX_COUNT_URI = Uri.parse("content://mms-sms/permbox/count");
        public static final Uri RESERVEVBOX_CONTENT_URI = Uri.parse("content://mms-sms/reservebox");
        public static final Uri RESERVEVBOX_COUNT_URI = Uri.parse("content://mms-sms/reservebox/count");
        public static final Uri FAILEDBOX_COUNT_URI = Uri.parse("content://mms-sms/failedbox/count");

        /** Query parameters: pattern and search_type (text, address, text_and_address, all_message). */
        public static final Uri SEARCHBOX_URI = Uri.parse("content://mms-sms/searchbox");
        public static final Uri SEARCHBOX_COUNT_URI = Uri.parse("content://mms-sms/searchbox/count");

        /** Every message that belongs to a conversation (not spam, not permanent, not temporary). */
        public static final Uri CHATTING_CONTENT_URI = Uri.parse("content://mms-sms/chatting");

        /** Threads with at least one conversation message, and those with unread ones. */
        public static final Uri THREAD_COUNT_URI = Uri.parse("content://mms-sms/threadbox/count");
        public static final Uri UNREAD_THREAD_COUNT_URI =
                Uri.parse("content://mms-sms/threadbox/unread/count");

        /**
         * Update and delete over SMS and MMS rows together; selections name _id and x_msg_type
         * ("sms" or "mms") to pick rows.
         */
        public static final Uri THREAD_UPDATE_URI = Uri.parse("content://mms-sms/thread_update");

        /** Appended with a thread id: the messages of that thread that message limits may remove. */
        public static final Uri MESSAGE_RECYCLE_URI = Uri.parse("content://mms-sms/recycle");

        /** Update: messages left sending at shutdown become failed. Delete: temporary MMS go. */
        public static final Uri BOOT_COMPLETE_URI = Uri.parse("content://mms-sms/boot_complete");
    }

    /** SMS stored on the USIM. */
    public static final class Icc {

        private Icc() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://sms/icc");
        public static final Uri COUNT_URI = Uri.parse("content://sms/icc/count");
    }
}
