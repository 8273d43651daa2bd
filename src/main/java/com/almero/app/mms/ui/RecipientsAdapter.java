/*
 * Supplies recipient autocomplete suggestions. runQueryOnBackgroundThread turns the typed text
 * into a four-column MatrixCursor (id, contact id, number, name) filled from a speed-dial lookup,
 * contact phone and email data, the call log and email-domain completions. bindView draws each row
 * with the matched part highlighted, and convertToString turns a chosen row into the text placed
 * in the recipient field. The query stores the typed text in mSearchText, which bindView and
 * setRecipientSpanSytle read afterwards, so highlighting follows the latest query. A parallel list
 * of row values lets existSameContact drop duplicates while the cursor is built, and an optional
 * RecipientsAdaperInterface switches the contact search to phone data only.
 */
package com.almero.app.mms.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.StringUtils;
import com.almero.provider.skycontacts.SkyContacts;

import java.util.ArrayList;
import java.util.Iterator;

public class RecipientsAdapter extends ResourceCursorAdapter {

    /**
     * Column positions in PROJECTION_PHONE, the schema of the cursor runQueryOnBackgroundThread
     * returns; convertToString and bindView read rows through them.
     */
    public final static int CONTACT_ID_INDEX = 1;
    public final static int NUMBER_INDEX     = 2;
    public final static int NAME_INDEX       = 3;
    /**
     * Name length beyond which bindView ellipsizes a name, and also the furthest match start that
     * still gets highlighted.
     */
    public final static int AUTO_LIST_DISP_MAX = 5;

    private final ContentResolver mContentResolver;
    /**
     * Text of the latest query; bindView and setRecipientSpanSytle read it to place the highlight.
     */
    private String mSearchText;

    private final Context mContext;
    /**
     * Columns of the MatrixCursor handed to the list; the index constants above point into it.
     */
    private final static String[] PROJECTION_PHONE = {
        /*      0                1                    2                3         */
        Phone._ID, Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME };
    private final static String[] PROJECTION_CALLLOG = {
        /*      0                1                    2                */
        CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME };

    /**
     * Columns for the phone-and-email filter query used when SMS-only is off; the loop reads them
     * by column name.
     */
    private final static String[] PROJECTION_DATA = {
        /*      0            1            2          3              4           5  */
        Data._ID, Data.MIMETYPE, Data.CONTACT_ID, Data.DISPLAY_NAME, Data.DATA1, Data.DATA1 };

    /**
     * Same columns without the duplicate, for the phone-only query used in SMS-only mode.
     */
    private final static String[] PROJECTION_NUM_DATA = {
        /*      0            1            2          3              4         */
        Data._ID, Data.MIMETYPE, Data.CONTACT_ID, Data.DISPLAY_NAME, Data.DATA1 };

    private final static String SPACE_CHAR       = " ";

    /**
     * Character limit convertToString applies to the name put into the recipient field.
     */
    private static final int NAME_DISP_MAX       = 14;
    /**
     * Cap on rows taken from contacts and the call log together; email-domain rows are not
     * counted.
     */
    private final int SEARCH_LIST_MAX_COUNT  = 100;

    private RecipientsAdaperInterface mRecipientsAdaperInterface;

    /**
     * Adds the parameter with value "true" to a filter URI; both contact searches pass their base
     * URI through here before the search text is appended.
     */
    static public Uri appendKeypadMappingParam(Uri uri) {
        return uri.buildUpon().appendQueryParameter("com.almero.app.contacts.action.EXCLUDE_KEYPAD_MAPPING_RESULT", "true").build();
    }

    public RecipientsAdapter(Context context) {
        // Starts with no cursor; rows arrive once a filter runs runQueryOnBackgroundThread.
        super(context, R.layout.recipient_filter_item, null);
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Without a name, the result is the trimmed number itself; with a name, it is the name cut to
     * NAME_DISP_MAX characters carrying a RecipientsSpan, so the field shows the name but keeps
     * the number or address, contact id and email flag behind it.
     */
    @Override
    public final CharSequence convertToString(Cursor cursor) {
        // Trimmed first, so a number padded with spaces yields the bare address and the emptiness
        // check sees only real content.
        String number = cursor.getString(NUMBER_INDEX).trim();
        CharSequence result = number;

        if (!TextUtils.isEmpty(result)) {
            String contactName = cursor.getString(NAME_INDEX);
            String id = cursor.getString(CONTACT_ID_INDEX);
            if (!TextUtils.isEmpty(contactName)) {
                contactName = StringUtils.ellipsisString(contactName, NAME_DISP_MAX);
                SpannableString out = new SpannableString(contactName);
                int len = out.length();
                RecipientsSpan recipientsSpan = new RecipientsSpan();
                recipientsSpan.displayName = StringUtils.removeCommaChar(contactName);
                recipientsSpan.contactId = id;
                // contactName stays null for rows whose contact id is null or empty, while
                // displayName is filled in every case.
                if (id != null && id.length() > 0) {
                    recipientsSpan.contactName = StringUtils.removeCommaChar(contactName);
                }
                recipientsSpan.isEmail = StringUtils.hasAtSymbol(number);

                if (recipientsSpan.isEmail == false) {
                    recipientsSpan.recipient = number;
                } else {
                    recipientsSpan.recipient = number;
                }
                // The span covers the whole name, so the recipient data stays attached to all of
                // the inserted text.
                out.setSpan(recipientsSpan, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                result = out;
            }
        }
        return result;
    }

    /**
     * Fills one row: the name in the front view, the number or address in the back view, and a
     * single space in the select view.
     */
    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        TextView name   = (TextView) view.findViewById(R.id.recipient_list_item_front);
        TextView number = (TextView) view.findViewById(R.id.recipient_list_item_back);
        TextView select = (TextView) view.findViewById(R.id.recipient_list_item_select);

        String txtName = cursor.getString(NAME_INDEX);
        if (txtName != null && txtName.length() > 0) {
            // With search text, the match is found case-insensitively on the full name, before
            // names longer than AUTO_LIST_DISP_MAX are ellipsized.
            if (TextUtils.isEmpty(mSearchText) == false) {
                int temp = txtName.toLowerCase().indexOf(mSearchText.toLowerCase());
                if (temp != -1) { // label highlighting

                    if (txtName.length() > AUTO_LIST_DISP_MAX) {
                        txtName = StringUtils.ellipsisString(txtName, AUTO_LIST_DISP_MAX);
                    }
                    int len = txtName.length();
                    // Highlights only when the match starts within the first AUTO_LIST_DISP_MAX
                    // characters; e.g. for "Christopher", search "to" matches at 5 and is
                    // highlighted, while "her" matches at 8 and the name is left plain.
                    if (temp <= AUTO_LIST_DISP_MAX) {
                        setRecipientSpanSytle(name, txtName, len, temp, false);
                    } else {
                        name.setText(txtName);
                    }
                } else {
                    if (txtName.length() > AUTO_LIST_DISP_MAX) {
                        txtName = StringUtils.ellipsisString(txtName, AUTO_LIST_DISP_MAX);
                    }
                    name.setText(txtName);
                }
            } else {
                name.setText(txtName);
            }
        } else {
            name.setText(txtName);
        }

        select.setText(SPACE_CHAR);

        String txtNumer = cursor.getString(NUMBER_INDEX);
        if (TextUtils.isEmpty(txtNumer) == false) {
            // Valid phone numbers lose their dashes before matching, so typed digits match a
            // formatted number; e.g. "010-1234-5678" becomes "01012345678" and search "1234" is
            // highlighted from 3 to 7.
            if (StringUtils.isValidPhoneNumber(txtNumer)) {
                txtNumer = txtNumer.replace("-", "");
                if(TextUtils.isEmpty(txtNumer) == false)
                {
                    int temp = txtNumer.indexOf(mSearchText);
                    if (temp != -1) { // label highlighting
                        int len = txtNumer.length();
                        setRecipientSpanSytle(number, txtNumer, len, temp, true);
                    } else {
                        if (StringUtils.isValidPhoneNumber(txtNumer)) {
                            txtNumer = txtNumer.replace("-", "");
                        }
                        number.setText(txtNumer);
                    }
                }
            } else {
                // Text that is not a phone number, such as an email address, is matched as stored
                // and case-sensitively, unlike the name.
                int temp = txtNumer.indexOf(mSearchText);
                if (temp != -1) { // label highlighting
                    int len = txtNumer.length();
                    setRecipientSpanSytle(number, txtNumer, len, temp, true);
                } else {
                    if (StringUtils.isValidPhoneNumber(txtNumer)) {
                        txtNumer = txtNumer.replace("-", "");
                    }
                    number.setText(txtNumer);
                }
            }
        } else {
            number.setText(txtNumer);
        }
    }

    /**
     * Colors text from the match start temp for the length of mSearchText, with foreground and
     * background spans over the same range. The end is clamped to len: e.g. temp 3 with a
     * four-character search in a five-character text colors 3 to 5, not 3 to 7.
     */
    private void setRecipientSpanSytle(TextView tv, String target, int len, int temp, boolean isNumber) {
        SpannableStringBuilder sps = new SpannableStringBuilder(target);
        String search = mSearchText;
        int len_input = search.length();
        int min = (temp + len_input);
        if (min > len) min = len;
        sps.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.compose_autocomplete_text_highlight_color)), temp,
                min, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sps.setSpan(new BackgroundColorSpan(mContext.getResources().getColor(R.color.compose_autocomplete_text_highlight_background_color)), temp,
                min, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(sps);
    }

    /**
     * True only when the whole string is letters, digits, underscores or hyphens followed by one
     * final '@', such as "user@"; "user@mail" and "@" give false.
     */
    private boolean isEmailString(String mAddress) {
        return (mAddress != null) ? mAddress.matches("[0-9a-zA-Z_-]+@") : false;
    }

    /**
     * Each kept entry is [id, contact id, number, name]. A match needs the number to equal the
     * stored number after StringUtils.removeDesh, and, when the new row has a name, the same
     * stored name; a nameless row matches on number alone.
     */
    private boolean existSameContact(ArrayList<ArrayList> lists, String number, String name) {
        Iterator<ArrayList> it = lists.iterator();
        ArrayList temp = null;
        String phoneNumber = null;

        while (it.hasNext()) {
            temp = it.next();
            phoneNumber = StringUtils.removeDesh((String)temp.get(2));
            if (number.equals(phoneNumber)) {
                if (name != null && name.length() > 0) {
                    String listName = (String)temp.get(3);
                    if (name.equals(listName)) {
                        return true;
                    }
                } else {
                    // 번호가 같고 이름이 없을때
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The text is classed as a number pattern, empty or other. Number patterns of four or more
     * characters search contacts and the call log, empty text the call log, other text contacts
     * only, and text like "user@" also gets email-domain rows.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Reset on every query, so a null constraint becomes empty text and highlighting never
        // uses an earlier search.
        mSearchText = "";
        if(null != constraint) {
            mSearchText = constraint.toString();
        }

        int nCount = 0;
        boolean bNumberStyle = true;
        boolean bfindRecentNum = false;

        Cursor cursor  = null;
        // Mirror of the rows added to listCursor, kept so existSameContact can spot duplicates.
        ArrayList<ArrayList> lists = new ArrayList<ArrayList>();

        int len = mSearchText.length();
        MatrixCursor listCursor = new MatrixCursor(PROJECTION_PHONE);

        if (StringUtils.isValidPhoneNumber(mSearchText)) { // 番호 pattern
            bNumberStyle = true;
            // A number pattern of one to three characters never reaches contacts or the call log:
            // it returns either one speed-dial row or an empty cursor.
            if(0 < len && len < 4) {
                if(RecipientsUtils.SPEED_DIAL_UNDER_LEN > len && TextUtils.isDigitsOnly(mSearchText))
                {
                    String number = RecipientsUtils.getSpeedDialNumber(mContentResolver, Integer.parseInt(mSearchText));
                    if (TextUtils.isEmpty(number) == false){
                        RecipientsUtils.getSpeedDialList(mContext, mContentResolver, mSearchText, lists);
                        RecipientsSpan recSpan = RecipientsUtils.getSpanFromNumber(number);
                        listCursor.newRow().add(0).add(recSpan.contactId).add(number).add(recSpan.displayName);
                        // Set to a space so bindView highlights against " " instead of the digits
                        // typed.
                        mSearchText = " ";
                        return listCursor;
                    }
                }
                return listCursor;
            }
        } else if (len == 0) { // Call log 호출
            bfindRecentNum = true;
        } else { 
            // Other text searches contacts only; the call-log block below is skipped.
            bNumberStyle = false;
        }

        boolean mSmsOnly = false;
        if(mRecipientsAdaperInterface !=null) {
            mSmsOnly = mRecipientsAdaperInterface.isSMSOnly();
        }

        String filter = null;
        // Number patterns search by PhoneNumberUtils' network portion, so "010-1234" searches as
        // "0101234"; other text is used as typed.
        if (bNumberStyle) {
            filter = PhoneNumberUtils.extractNetworkPortion(mSearchText);
        } else {
            filter = mSearchText;
        }
        // Quotes are doubled so the search text stays a literal inside the SQL strings
        String escapedSearch = mSearchText.replace("'", "''");
        if (bfindRecentNum == false) {
            if (mSmsOnly) {
                StringBuffer sb = new StringBuffer();
                // Keeps rows whose data1 is longer than four characters or whose name contains the
                // text; the sort puts names starting with the text first, then orders all by name.
                sb.append("LENGTH(").append("data1").append(")>4 OR ").append("display_name").append(" LIKE '%").append(escapedSearch).append("%'");
                Uri BASE_CONTENT_FILTER_URI = appendKeypadMappingParam(Phone.CONTENT_FILTER_URI);
                Uri uriSMS = Uri.withAppendedPath(BASE_CONTENT_FILTER_URI, Uri.encode(filter));
                cursor = mContentResolver.query(
                        uriSMS,
                        PROJECTION_NUM_DATA,
                        sb.toString(),
                        null,
                        "(CASE WHEN display_name LIKE '" + escapedSearch + "%' THEN 0 ELSE 1 END), display_name ASC" );
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("LENGTH(").append("data1").append(")>4 OR ").append("display_name").append(" LIKE '%").append(escapedSearch).append("%'");
                // Without SMS-only, the phones-and-emails filter URI is used, so email addresses
                // appear alongside numbers.
                Uri BASE_CONTENT_FILTER_URI = appendKeypadMappingParam(SkyContacts.PhonesAndEmails.CONTENT_FILTER_URI);

                // When SecretManager reports a secret version outside secret mode, the query
                // carries secret_account=2.
                if (SecretManager.isSecretVersion() && !SecretManager.isSecretMode()){
                    BASE_CONTENT_FILTER_URI = BASE_CONTENT_FILTER_URI.buildUpon().appendQueryParameter("secret_account", "2").build();
                }

                Uri uriMSG = Uri.withAppendedPath(BASE_CONTENT_FILTER_URI, Uri.encode(filter));
                cursor = mContentResolver.query(
                        uriMSG,
                        PROJECTION_DATA,
                        sb.toString(),
                        null,
                        "(CASE WHEN display_name LIKE '" + escapedSearch + "%' THEN 0 ELSE 1 END), display_name ASC" );
            }
        }

        if (cursor != null) {
            // Stops at SEARCH_LIST_MAX_COUNT accepted rows; skipped invalid or duplicate rows do
            // not count toward it.
            while (cursor.moveToNext() && nCount < SEARCH_LIST_MAX_COUNT) {
                String type = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
                String number = null;
                if (type.equals(Phone.CONTENT_ITEM_TYPE)) {
                    number = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                } else {
                    number = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                }
                // E-mail addresses are kept as they are
                if (!number.contains("@")) {
                    // Reject illegal number
                    if (StringUtils.isValidPhoneNumberAdapterView(number))
                        number = StringUtils.removeDeshforAdapter(number);
                    else
                        continue;
                }

                String szName = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
                // Reject duplicate contact
                if (!existSameContact(lists, number, szName)) {
                    ArrayList data = new ArrayList();
                    data.add(Integer.valueOf(cursor.getString(cursor.getColumnIndex(Data._ID))));
                    data.add(cursor.getString(cursor.getColumnIndex(Data.CONTACT_ID)));
                    data.add(number);
                    data.add(szName);
                    lists.add(data);

                    // The cursor row repeats the list entry so both stay in step for later
                    // duplicate checks.
                    listCursor.newRow().add(Integer.valueOf(cursor.getString(cursor.getColumnIndex(Data._ID)))).add(cursor.getString(cursor.getColumnIndex(Data.CONTACT_ID)))
                    .add(number).add(szName);

                    nCount++;
                }
            }
            cursor.close();
        }

        // nCount carries over from the contact rows, so both sources together stay within
        // SEARCH_LIST_MAX_COUNT.
        if ((bNumberStyle || bfindRecentNum)) {
            String phoneNumber = null;
            StringBuffer sb = new StringBuffer();
            // Keeps numbers longer than four characters that contain filter; with empty text the
            // pattern becomes '%%' and every such call qualifies.
            sb.append("LENGTH(").append("number").append(")>4 AND ").append("number").append(" LIKE '%").append(filter).append("%'");

            cursor = mContentResolver.query(CallLog.Calls.CONTENT_URI, PROJECTION_CALLLOG,
                    sb.toString(), null, null);
            if (cursor != null) {
                while (cursor.moveToNext() && nCount < SEARCH_LIST_MAX_COUNT) {
                    phoneNumber = StringUtils.removeDesh(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));

                    // Each call-log number is looked up for a contact name and id, so a number
                    // already listed from contacts under the same name is dropped as a duplicate.
                    RecipientsSpan recSpan = RecipientsUtils.getSpanFromNumber(phoneNumber);
                    String szName = recSpan.contactName;
                    String id = recSpan.contactId;

                    if (!existSameContact(lists, phoneNumber, szName)) {
                        ArrayList data = new ArrayList();
                        data.add(Integer.valueOf(cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID))));
                        // The mirror list stores an empty contact id here, while the cursor row
                        // gets the looked-up id.
                        data.add("");
                        data.add(phoneNumber);
                        data.add(szName);
                        lists.add(data);

                        listCursor.newRow().add(Integer.valueOf(cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID)))).add(id)
                        .add(phoneNumber).add(szName);

                        nCount++;
                    }
                }
                cursor.close();
            }
        }

        // For text like "user@", one row is added per entry of the email_domain array, each being
        // the text followed by that entry, with id 0 and no name; these rows skip the duplicate
        // check and the row cap.
        if (isEmailString(mSearchText)) {
            String[] m_aDomains = mContext.getResources().getStringArray(R.array.email_domain);
            if (m_aDomains != null) {
                int nSize = m_aDomains.length;
                for (int i = 0; i < nSize; i++) {
                    m_aDomains[i] = mSearchText + m_aDomains[i];
                    String number = m_aDomains[i];
                    ArrayList data = new ArrayList();
                    data.add(Integer.valueOf(0));
                    data.add("");
                    data.add(number);
                    data.add("");
                    lists.add(data);

                    listCursor.newRow().add(Integer.valueOf(0)).add("")
                    .add(number).add("");
                }
            }
        }

        return listCursor;
    }

    /**
     * Sets the callback queried on each search; without one, the phones-and-emails search is used.
     */
    public void setRecipientsAdaperInterface(RecipientsAdaperInterface i) {
        mRecipientsAdaperInterface = i;
    }

    /**
     * Lets the host say whether only phone numbers should be searched.
     */
    public interface RecipientsAdaperInterface{
        boolean isSMSOnly();
    }
}
