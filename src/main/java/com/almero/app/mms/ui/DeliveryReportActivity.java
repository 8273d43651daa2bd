/*
 * Shows one sent SMS or MMS as a list of its recipients, each with the delivery or read status it
 * has reported. onCreate reads the message id and type from the intent and closes the screen when
 * either is missing. It then fills the list once, synchronously, from getReportItems, which picks
 * the SMS or MMS path by the type string. The SMS path gives every address of the row the row's
 * single status. The MMS path reads the message's report flags and recipients, loads the stored
 * delivery and read report messages that carry its message id, and matches them to recipients by
 * phone number.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.mms.pdu.PduHeaders;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recipients of one sent message ("message_id", "message_type" sms or mms) with the
 * delivery or read report each has given: an SMS row's status, or the delivery and read report
 * PDUs stored for an MMS's message id.
 */
public class DeliveryReportActivity extends ListActivity {
    private static final String TAG = "DeliveryReportActivity";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /**
     * Callers put the id as a long and the type as a string; only "sms" takes the SMS path, and
     * any other non-null type is read as MMS.
     */
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static final String[] SMS_PROJECTION = {
        Telephony.Sms.ADDRESS,  // 0
        Telephony.Sms.STATUS    // 1
    };

    private static final String[] MMS_PROJECTION = {
        Telephony.Mms.MESSAGE_ID,       // 0
        Telephony.Mms.DELIVERY_REPORT,  // 1
        Telephony.Mms.READ_REPORT       // 2
    };

    /**
     * Column 2 is read for delivery reports and column 3 for read reports; getMmsReports picks
     * between them by the row's message type.
     */
    private static final String[] REPORT_PROJECTION = {
        Telephony.Mms._ID,           // 0
        Telephony.Mms.MESSAGE_TYPE,  // 1
        Telephony.Mms.STATUS,        // 2
        Telephony.Mms.READ_STATUS    // 3
    };

    private static final String[] ADDR_PROJECTION = {
        Telephony.Mms.Addr.ADDRESS,  // 0
        Telephony.Mms.Addr.TYPE      // 1
    };

    private long mMessageId;
    private String mMessageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_report_activity);

        // A missing id defaults to -1, so the check below rejects it; an id of 0 passes.
        mMessageId = getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1L);
        mMessageType = getIntent().getStringExtra(EXTRA_MESSAGE_TYPE);
        if (DEBUG) Log.d(TAG, "message " + mMessageType + " " + mMessageId);
        if (mMessageId < 0 || mMessageType == null) {
            // finish() does not stop onCreate, so the return is needed to skip the queries with a
            // bad id.
            finish();
            return;
        }

        NomalActionBar actionBar = new NomalActionBar((Activity) this, getActionBar());
        actionBar.setActionbar();
        actionBar.setTitle(getString(R.string.delivery_header_title));

        // The rows are built only here; a report stored while the screen is open shows after it is
        // opened again.
        setListAdapter(new DeliveryReportAdapter(this, getReportItems()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    List<DeliveryReportItem> getReportItems() {
        return "sms".equals(mMessageType) ? getSmsReportItems() : getMmsReportItems();
    }

    /**
     * One row per address of the SMS (a message to several numbers keeps them ';'-separated, as
     * StringUtils.getStringArrayToString joins them; ',' is read too), all with the row's status.
     */
    private List<DeliveryReportItem> getSmsReportItems() {
        List<DeliveryReportItem> items = new ArrayList<DeliveryReportItem>();
        Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, mMessageId);
        Cursor c = SqliteWrapper.query(this, getContentResolver(), uri, SMS_PROJECTION,
                null, null, null);
        if (c == null) {
            return items;
        }
        try {
            if (c.moveToFirst()) {
                // A null status column is passed as -1, which equals Telephony.Sms.STATUS_NONE and
                // so reads as no report.
                String status = getSmsStatusText(c.isNull(1) ? -1 : c.getInt(1));
                String addresses = c.getString(0);
                if (!TextUtils.isEmpty(addresses)) {
                    // For example, "010-1111;010-2222, " gives two rows; the blank piece after the
                    // trailing ", " trims to empty and is skipped.
                    for (String address : addresses.split("[;,]")) {
                        address = address.trim();
                        if (address.length() > 0) {
                            items.add(new DeliveryReportItem(getRecipientText(address), status));
                        }
                    }
                }
            }
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * The checks run from the highest range down. For example, -1 gives none, 64 or more gives
     * failed, and 32 to 63 gives pending. Anything else, such as 0 (complete) or another negative
     * value, gives received.
     */
    private String getSmsStatusText(int status) {
        if (status == Telephony.Sms.STATUS_NONE) {
            return getString(R.string.delivery_status_none);
        } else if (status >= Telephony.Sms.STATUS_FAILED) {
            return getString(R.string.delivery_status_failed);
        } else if (status >= Telephony.Sms.STATUS_PENDING) {
            return getString(R.string.delivery_status_pending);
        }
        return getString(R.string.delivery_status_received);
    }

    /**
     * One row per recipient (To, Cc, Bcc) of the MMS. A read report from that recipient wins over
     * its delivery report; with neither, the row says pending when a report was asked for.
     */
    private List<DeliveryReportItem> getMmsReportItems() {
        List<DeliveryReportItem> items = new ArrayList<DeliveryReportItem>();
        Uri msgUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mMessageId);

        String mmsMessageId = null;
        boolean reportAsked = false;
        Cursor c = SqliteWrapper.query(this, getContentResolver(), msgUri, MMS_PROJECTION,
                null, null, null);
        if (c == null) {
            return items;
        }
        try {
            // A message id with no MMS row gives an empty list, with no recipient rows at all.
            if (!c.moveToFirst()) {
                return items;
            }
            // The MMS Message-ID header, not the row id, is the key that report messages carry.
            mmsMessageId = c.getString(0);
            // Rows fall back to pending when either a delivery report or a read report was
            // requested (VALUE_YES); otherwise they fall back to none.
            reportAsked = (!c.isNull(1) && c.getInt(1) == PduHeaders.VALUE_YES)
                    || (!c.isNull(2) && c.getInt(2) == PduHeaders.VALUE_YES);
        } finally {
            c.close();
        }

        List<String> recipients = new ArrayList<String>();
        // From is left out, so the sender never gets a row; recipients keep the store's order.
        c = SqliteWrapper.query(this, getContentResolver(),
                Uri.withAppendedPath(msgUri, "addr"), ADDR_PROJECTION,
                Telephony.Mms.Addr.TYPE + " IN (?, ?, ?)",
                new String[] { String.valueOf(PduHeaders.TO), String.valueOf(PduHeaders.CC),
                        String.valueOf(PduHeaders.BCC) }, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String address = stripAddressType(c.getString(0));
                    if (!TextUtils.isEmpty(address)) {
                        recipients.add(address);
                    }
                }
            } finally {
                c.close();
            }
        }

        List<MmsReport> reports = getMmsReports(mmsMessageId);
        for (String recipient : recipients) {
            String status = null;
            String delivery = null;
            for (MmsReport report : reports) {
                // This is a loose number comparison rather than string equality, so differently
                // formatted forms of one number still match.
                if (!PhoneNumberUtils.compare(recipient, report.address)) {
                    continue;
                }
                // A read report overrides the delivery status, and when several match, the last
                // one in cursor order wins. Only the first matching delivery report is kept.
                if (report.type == PduHeaders.MESSAGE_TYPE_READ_ORIG_IND) {
                    status = getReadStatusText(report.status);
                } else if (delivery == null) {
                    delivery = getMmsDeliveryStatusText(report.status);
                }
            }
            // For example, a delivery report of retrieved with no read report gives received.
            // Adding a read report of read gives read. With no reports, the row shows pending if
            // d_rpt or rr was yes, else none.
            if (status == null) {
                status = (delivery != null) ? delivery
                        : getString(reportAsked ? R.string.delivery_status_pending
                                : R.string.delivery_status_none);
            }
            items.add(new DeliveryReportItem(getRecipientText(recipient), status));
        }
        return items;
    }

    /**
     * status holds read_status for a read report and st for a delivery report; address is the
     * reporting recipient's number.
     */
    private static class MmsReport {
        int type;
        int status;
        String address;
    }

    /**
     * The delivery reports (m-delivery-ind, from the recipient in To) and read reports
     * (m-read-orig-ind, from the recipient in From) stored for one MMS message id.
     */
    private List<MmsReport> getMmsReports(String mmsMessageId) {
        List<MmsReport> reports = new ArrayList<MmsReport>();
        // Without a Message-ID nothing can match, so every row falls back to pending or none.
        if (TextUtils.isEmpty(mmsMessageId)) {
            return reports;
        }
        // The query is not limited to one box; any stored delivery or read report message with
        // this Message-ID counts.
        Cursor c = SqliteWrapper.query(this, getContentResolver(), Telephony.Mms.CONTENT_URI,
                REPORT_PROJECTION,
                Telephony.Mms.MESSAGE_ID + " = ? AND " + Telephony.Mms.MESSAGE_TYPE + " IN (?, ?)",
                new String[] { mmsMessageId,
                        String.valueOf(PduHeaders.MESSAGE_TYPE_DELIVERY_IND),
                        String.valueOf(PduHeaders.MESSAGE_TYPE_READ_ORIG_IND) },
                null);
        if (c == null) {
            return reports;
        }
        try {
            while (c.moveToNext()) {
                MmsReport report = new MmsReport();
                report.type = c.getInt(1);
                boolean isRead = report.type == PduHeaders.MESSAGE_TYPE_READ_ORIG_IND;
                int column = isRead ? 3 : 2;
                // A null status reads as 0, which matches no named PDU status, so it maps to
                // failed for a delivery report and to deleted unread for a read report.
                report.status = c.isNull(column) ? 0 : c.getInt(column);
                // Each report costs one more query on its own addr rows. A read report names the
                // recipient in From, while a delivery report names it in To.
                report.address = getReportAddress(c.getLong(0),
                        isRead ? PduHeaders.FROM : PduHeaders.TO);
                // A report with no address of that type cannot be matched, so it is dropped.
                if (report.address != null) {
                    reports.add(report);
                }
            }
        } finally {
            c.close();
        }
        return reports;
    }

    private String getReportAddress(long reportId, int addressType) {
        Uri uri = Uri.withAppendedPath(
                ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, reportId), "addr");
        Cursor c = SqliteWrapper.query(this, getContentResolver(), uri, ADDR_PROJECTION,
                Telephony.Mms.Addr.TYPE + " = ?", new String[] { String.valueOf(addressType) },
                null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first address of the requested type is used; a null cursor or no rows gives
            // null.
            return c.moveToFirst() ? stripAddressType(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    /** "010-1234-5678/TYPE=PLMN" gives "010-1234-5678". */
    private static String stripAddressType(String address) {
        if (address == null) {
            return null;
        }
        // An address with no "/TYPE=" is returned as is. One that starts with it becomes empty,
        // which the recipient loop drops.
        int index = address.indexOf("/TYPE=");
        return (index >= 0) ? address.substring(0, index) : address;
    }

    private String getMmsDeliveryStatusText(int status) {
        // Retrieved and forwarded map to received, deferred and indeterminate to pending, and
        // expired to expired. Every other value, such as rejected, unreachable or unrecognized,
        // maps to failed.
        switch (status) {
            case PduHeaders.STATUS_RETRIEVED:
            case PduHeaders.STATUS_FORWARDED:
                return getString(R.string.delivery_status_received);
            case PduHeaders.STATUS_DEFERRED:
            case PduHeaders.STATUS_INDETERMINATE:
                return getString(R.string.delivery_status_pending);
            case PduHeaders.STATUS_EXPIRED:
                return getString(R.string.delivery_status_expired);
            default:
                return getString(R.string.delivery_status_failed);
        }
    }

    private String getReadStatusText(int readStatus) {
        // Only READ_STATUS_READ counts as read; any other value shows deleted unread.
        return getString(readStatus == PduHeaders.READ_STATUS_READ ? R.string.delivery_status_read
                : R.string.delivery_status_deleted_unread);
    }

    private String getRecipientText(String address) {
        Contact contact = Contact.get(address, false);
        String name = contact.getName();
        // A name that is empty, or that compares equal to the number itself, shows the bare
        // address. Otherwise the row reads, for example, "Office (010-1234-5678)".
        if (TextUtils.isEmpty(name) || PhoneNumberUtils.compare(name, address)) {
            return address;
        }
        return name + " (" + address + ")";
    }

    private static class DeliveryReportAdapter extends ArrayAdapter<DeliveryReportItem> {
        private final LayoutInflater mInflater;

        DeliveryReportAdapter(Context context, List<DeliveryReportItem> items) {
            // The layout passed here is unused by the overridden getView, but the same layout is
            // inflated there, so the two must stay in step.
            super(context, R.layout.delivery_report_list_item, items);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; both TextViews are set on every call, so no
            // text from an earlier position remains.
            View view = (convertView != null) ? convertView
                    : mInflater.inflate(R.layout.delivery_report_list_item, parent, false);
            DeliveryReportItem item = getItem(position);
            ((TextView) view.findViewById(R.id.recipient)).setText(item.recipient);
            ((TextView) view.findViewById(R.id.status)).setText(item.status);
            return view;
        }
    }
}
