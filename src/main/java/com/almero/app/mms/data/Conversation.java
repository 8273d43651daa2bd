package com.almero.app.mms.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Threads;
import android.provider.TelephonyExtend;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.almero.app.mms.data.header.ThreadDataHeader;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.SecretManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A conversation thread of the message store (content://mms-sms/conversations): its id, its
 * recipients and its message count, looked up by thread id, by thread uri or by recipients. Looking
 * one up by recipients finds the thread of exactly that recipient set, or makes it
 * (Threads.getOrCreateThreadId). Also the thread uris and projections the lists use.
 */
public class Conversation {
    private static final String TAG = "Conversation";
    private static final boolean DEBUG = false;

    /** The threads table itself, one row per thread. */
    public static final Uri ALL_THREAD_URI =
            Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
    /** The same with the secret persons' threads, for secret builds outside secret mode. */
    public static final Uri ALL_THREAD_URI_INCLUDE_SECRET =
            ALL_THREAD_URI.buildUpon().appendQueryParameter("secret_mode", "false").build();
    /** Thread rows for lookups by column (ids, counts). */
    public static final Uri SIMPLE_THREAD_URI =
            Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
    public static final Uri PERMBOX_CONTENT_URI_INCLUDE_SECRET =
            SecretManager.getSecretUri(SecretManager.PERMBOX_CONTENT_URI_INCLUDE_SECRET_TYPE);

    public static final String[] ID_PROJECTION = new String[] {
        Threads._ID,
    };

    /** The thread columns that ThreadDataHeader reads. */
    public static final String[] ALL_THREADS_PROJECTION = new String[] {
        Threads._ID, Threads.DATE, Threads.READ, Threads.MESSAGE_COUNT, Threads.RECIPIENT_IDS,
        Threads.SNIPPET, Threads.SNIPPET_CHARSET, Threads.TYPE, Threads.ERROR,
        Threads.HAS_ATTACHMENT, "x_thread_message_count", "x_unread_message_count",
        "x_recycle_message_count", "x_thread_date", "x_thread_read", "x_thread_snippet",
        "x_thread_snippet_cs", "x_msg_box", "x_draft_message_count", "x_rsv_message_count",
        "x_failed_message_count", "x_msg_type", "x_sub_msg_type",
    };

    private final Context mContext;
    private long mThreadId;
    private ContactList mRecipients;
    private int mMessageCount;

    private Conversation(Context context) {
        mContext = context;
        mThreadId = 0;
        mRecipients = new ContactList();
        mMessageCount = 0;
    }

    /**
     * A conversation with no thread and no recipients yet.
     */
    public static Conversation createNew(Context context) {
        return new Conversation(context);
    }

    /**
     * The conversation of thread threadId; with no such thread, one with that id, no recipients
     * and no messages. allowQuery lets the recipients' contacts be looked up on this thread.
     */
    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        Conversation conv = new Conversation(context);
        conv.mThreadId = threadId;
        if (threadId > 0) {
            conv.load(allowQuery);
        }
        return conv;
    }

    /**
     * The conversation a uri names: a thread uri (content://mms-sms/conversations/ID), or an
     * smsto:/sms:/mmsto:/mms: uri whose recipients are looked up or given a thread. A null uri
     * gives a new conversation.
     */
    public static Conversation get(Context context, Uri uri, boolean allowQuery) {
        if (uri == null) {
            return createNew(context);
        }
        if (uri.getPathSegments().size() >= 2 && "conversations".equals(uri.getPathSegments().get(0))) {
            try {
                long threadId = Long.parseLong(uri.getPathSegments().get(1));
                return get(context, threadId, allowQuery);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid URI: " + uri);
            }
        }
        String recipients = getRecipients(uri);
        return get(context, ContactList.getByNumbers(recipients, allowQuery, true), allowQuery);
    }

    /**
     * The conversation of exactly these recipients, whose thread is found or made now. No
     * recipients give a new conversation.
     */
    public static Conversation get(Context context, ContactList recipients, boolean allowQuery) {
        if (recipients == null || recipients.size() < 1) {
            return createNew(context);
        }
        Set<String> numbers = new HashSet<String>(recipients.getNumberList());
        long threadId = Threads.getOrCreateThreadId(context, numbers);
        if (DEBUG) Log.d(TAG, "thread " + threadId + " for " + numbers);
        Conversation conv = get(context, threadId, allowQuery);
        if (conv.mRecipients.isEmpty()) {
            conv.mRecipients = recipients;
        }
        return conv;
    }

    /**
     * The uri of thread threadId, as the chatting screens take it.
     */
    public static Uri getUri(long threadId) {
        return ContentUris.withAppendedId(Threads.CONTENT_URI, threadId);
    }

    /**
     * Update and delete of a thread's messages (selected by _id and x_msg_type) that refresh the
     * thread's date, snippet and counts afterwards.
     */
    public static Uri getUpdateUri(long threadId) {
        return ContentUris.withAppendedId(TelephonyExtend.MmsSmsExtend.THREAD_UPDATE_URI, threadId);
    }

    /**
     * The same for messages outside the conversation (permanent box, spam box), which leave the
     * thread's date, snippet and counts as they are.
     */
    public static Uri getNoUpdateUri(long threadId) {
        return getUpdateUri(threadId).buildUpon().appendQueryParameter("update_thread", "false")
                .build();
    }

    private static String getRecipients(Uri uri) {
        String base = uri.getSchemeSpecificPart();
        int pos = base.indexOf('?');
        String recipients = (pos == -1) ? base : base.substring(0, pos);
        return PhoneNumberUtils.replaceUnicodeDigits(recipients).replace(',', ';');
    }

    private void load(boolean allowQuery) {
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), SIMPLE_THREAD_URI,
                ALL_THREADS_PROJECTION, Threads._ID + "=?",
                new String[] { String.valueOf(mThreadId) }, null);
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                ThreadDataHeader data = new ThreadDataHeader(c);
                mRecipients = ContactList.getByIds(data.getRecipientIds(), allowQuery);
                Integer count = data.getThreadMessageCount();
                if (count == null) {
                    count = data.getMessageCount();
                }
                mMessageCount = (count == null) ? 0 : count;
            } else {
                Log.w(TAG, "no thread " + mThreadId);
            }
        } finally {
            c.close();
        }
    }

    public long getThreadId() {
        return mThreadId;
    }

    public ContactList getRecipients() {
        return mRecipients;
    }

    /**
     * The thread's messages as the conversation lists count them.
     */
    public int getThreadMessageCount() {
        return mMessageCount;
    }

    /**
     * The thread belongs to a person registered as secret.
     */
    public boolean isSecretPerson() {
        return mThreadId > 0 && SecretManager.isSecretPerson(mContext, mThreadId);
    }
}
