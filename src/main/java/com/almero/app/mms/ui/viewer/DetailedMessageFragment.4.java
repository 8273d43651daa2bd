package com.almero.app.mms.ui.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.data.UsimManager;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.data.header.UsimDataHeader;
import com.almero.app.mms.transaction.MmsTransactionProgressReceiver;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.ui.widget.MsgButtonItem;
import com.almero.app.mms.ui.widget.MsgButtonLayout;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class DetailedMessageFragment extends Fragment implements SlideViewInterface, DetailedMessageInterface, View.OnClickListener, Observer {

    private static final boolean DEBUG = FeatureConfig.isLoggable();

    private Activity mActivity;
    private Context mApplicationContext;
    private DetailedTextView mBodyTextView;
    private MsgButtonLayout mButtonLayout;
    private Long mDate;
    private DetailedMessageLinearLayout mDetailedMessageLinearLayout;
    private View mDetailedMessageView;
    private boolean mDualPane;
    private long mExpiryTime;
    public MmsController mMmsController;
    private int mPduType;
    private Long mReserveTime;
    private AlertDialog mRoamingConfirmDialog;
    private RelativeLayout mSubTitle;
    private Uri mUri;
    private boolean mIsSoundUsedCase = false;
    private ViewerData mViewerData;

    protected class ProcReadInUsim extends AsyncTask<Void, Void, Boolean> {
    private Context mContext = null;
        private Uri mUri;
        private int mType;

    public ProcReadInUsim(Context context, Uri uri, int type) {
        mContext = context;
        mUri = uri;
            mType = type;
    }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... Unused) {
            boolean retValue = false;

            // Store the USIM message status as read.
            UsimDataHeader mData = new UsimDataHeader();
            // The second argument 1 asks for the read variant of the status for this box type.
            mData.setStatus(UsimManager.getUsimStatus(mType, 1));
            ContentValues values = UsimDataHeader.makeContentValue(mData);
            if (SmsPersister.update(mContext, mUri, values, null, null) > 0) {
                retValue = true;
            }

            return Boolean.valueOf(retValue);
        }

        @Override
        protected void onPostExecute(Boolean retValue) {
            // The message is marked read locally only when the update changed at least one row.
            if (retValue) {
                setRead(1);
            }
        }
    }

    private boolean initializeButtonLayout() {
        mButtonLayout.BtnItemListClear();

        MsgButtonItem.OnBtnClickListener listener = new ButtonClickListener();

        boolean isSetReplyButton = false;
        // Viewer types 5 and 6 get a send button instead of the box dependent buttons.
        if (mViewerData.getViewerType().intValue() == 5
            || mViewerData.getViewerType().intValue() == 6) {
            if (mViewerData.getButtonMode().intValue() == 6) {
                MsgButtonItem itemReserve = mButtonLayout.add(listener);
                itemReserve.setMode(6);
                itemReserve.setText(mActivity.getResources().getString(R.string.reserve_msg));
                itemReserve.getView().setEnabled(true);
            } else {
                MsgButtonItem itemSend = mButtonLayout.add(listener);
                itemSend.setMode(4);
                itemSend.setText(mActivity.getResources().getString(R.string.str_send));
                itemSend.getView().setEnabled(true);
            }

            mButtonLayout.show();
            mButtonLayout.setVisibility(View.VISIBLE);
        } else {
            if (getExtraBoxType() == null) {
                if (DEBUG) Log.e("DetailedMessageFragment", "extraBoxType is null");
                // False is returned only here, when a non-send viewer has no extra box type; the
                // layout has been cleared but no buttons were added.
                return false;
            }

            int boxType = getExtraBoxType();

            switch (boxType) {
            case 3:
            case 110:
                MsgButtonItem itemEdit = mButtonLayout.add(listener);
                itemEdit.setMode(14);
                itemEdit.setText(mActivity.getResources().getString(R.string.str_edit));
                itemEdit.getView().setEnabled(true);
                break;
            case 5:
                MsgButtonItem itemResend = mButtonLayout.add(listener);
                itemResend.setMode(13);
                itemResend.setText(mActivity.getResources().getString(R.string.str_resend));
                itemResend.getView().setEnabled(true);
                break;
            case 100:
                MsgButtonItem itemImmedSend = mButtonLayout.add(listener);
                itemImmedSend.setMode(12);
                itemImmedSend.setText(mActivity.getResources().getString(R.string.str_immediately_send));
                itemImmedSend.getView().setEnabled(true);
                break;
            default:
                    MsgButtonItem item = mButtonLayout.add(listener);
                    item.setMode(3);
                    item.setText(mActivity.getResources().getString(R.string.str_reply));
                    item.getView().setEnabled(true);
                    isSetReplyButton = true;
                    break;
            }

            mButtonLayout.show();

            if(getAddress() != null && !TextUtils.isEmpty(getAddress())) {
                if (FeatureConfig.isLGVendor()) {
                    if (getSubMsgType() != null) {
                        switch (getSubMsgType()) {
                            case 3:
                            case 4:
                            case 302:
                            case 303:
                            case 304:
                            case 305:
                            case 306:
                            case 307:
                            case 308:
                            case 309:
                            case 310:
                            case 400:
                                mButtonLayout.setVisibility(View.GONE);
                                break;
                            default:
                                if(StringUtils.isKPASAddress(getAddress())) {
                                    mButtonLayout.setVisibility(View.GONE);
                                } else {
                                    mButtonLayout.setVisibility(View.VISIBLE);
                                }
                                break;

                        }
                    } else {
                        mButtonLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (((getSubMsgType() != null) && (getSubMsgType().intValue() == 400))
                        || StringUtils.isKPASAddress(getAddress())) {
                        mButtonLayout.setVisibility(View.GONE);
                    } else {
                        mButtonLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // With no address, the reply target falls back to the first recipient, and the
                // buttons are hidden unless that recipient has a number.
                ContactList recipients = ContactList.getByIds(getRecipientIds(), false);
                if ((recipients == null) || (recipients.size() <= 0) ||
                    TextUtils.isEmpty(recipients.get(0).getNumber())) {
                    mButtonLayout.setVisibility(View.GONE);
                } else {
                    mButtonLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // These two checks must stay after all the visibility decisions above: they override them,
        // so single pane never shows the buttons, and a reply button is never shown in landscape.
        if (!isDualPane()) {
            mButtonLayout.setVisibility(View.GONE);
        }

        if (isSetReplyButton && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mButtonLayout.setVisibility(View.GONE);
        }

        return true;
    }

    private void initializeSubjectLayout() {
            // Any URI whose text contains "mms" is treated as a multimedia message and gets a
            // subject row.
            if (mUri.toString().contains("mms")) {
                mDetailedMessageView.findViewById(R.id.title)
                        .setVisibility(View.VISIBLE);
                ((TextView)mDetailedMessageView.findViewById(R.id.title_1))
                            .setText(R.string.str_subject);

                TextView subject = ((TextView) mDetailedMessageView
                        .findViewById(R.id.title_2));
                subject.setSelected(true);

                if (getSubject() != null) {
                    subject.setText(getSubject());
                } else {
                    // A missing subject shows the no-title text in square brackets.
                    subject.setText("[" + getString(R.string.str_list_no_title) + "]");
                }
            }
    }

    private void setDateOnSubTitle() {
        if (mSubTitle != null) {
            TextView dateView = (TextView) mSubTitle.findViewById(R.id.date);
            if (getDate() != null) {
                // Box type 100 shows the reserved send time, all others the message date; a time
                // of 0 shows the no-date text instead of a formatted date.
                long nTime = (100 == getExtraBoxType().intValue()) ? mReserveTime : mDate;
                if (0 == nTime) {
                    dateView.setText(R.string.str_no_date);
                } else {
                    Date date = new Date(nTime);
                    int i = DateFormat.is24HourFormat(mActivity) ? R.string.viewer_date_format24 : R.string.viewer_date_format;
                    SimpleDateFormat dateFormate = new SimpleDateFormat(mActivity.getResources().getString(i));
                    String strDate = String.format("%s", dateFormate.format(date));
                    dateView.setText(strDate);
                }
            }
        }
    }

    private void initializeSubTitleLayout() {
        if (getExtraBoxType() == null) {
            // In dual pane the viewer is left open with the subtitle hidden; only single pane
            // closes it.
            if (!isDualPane()) {
                if (DEBUG) Log.e("DetailedMessageFragment", "extraBoxType is null");
                ((DetailedMessageViewer) mActivity).requestCloseViewer();
            }
        } else {
            mSubTitle = (RelativeLayout) mDetailedMessageView.findViewById(R.id.subtitle);
            mSubTitle.setVisibility(View.VISIBLE);
            ImageView statusView = (ImageView) mSubTitle.findViewById(R.id.statusIcon);
            statusView.setImageResource(getMessageStatusIcon());

            setDateOnSubTitle();

            if (100 == getExtraBoxType().intValue()) {
                mSubTitle.findViewById(R.id.reserveIcon).setVisibility(View.VISIBLE);
            }

            // Delivery and read icons are skipped for extra box type 1.
            if (1 != getExtraBoxType().intValue()) {
                if (mViewerData.getMsgType().equalsIgnoreCase("sms")) {
                    if (getReadConfirm() != null) {
                        // For SMS the read confirm value is a code: 1 delivery, 2 read, 3 both.
                        // Other values show no icon.
                        switch (getReadConfirm()) {
                        case 1:
                            mSubTitle.findViewById(R.id.deliveryIcon).setVisibility(View.VISIBLE);
                            break;

                        case 2:
                            mSubTitle.findViewById(R.id.readConfimIcon).setVisibility(View.VISIBLE);
                            break;

                        case 3:
                            mSubTitle.findViewById(R.id.deliveryIcon).setVisibility(View.VISIBLE);
                            mSubTitle.findViewById(R.id.readConfimIcon).setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                        }
                    }
                } else {
                    // For MMS each field is checked on its own, and only the value 128 shows its
                    // icon.
                    if ((getDeliveryConfirm() != null)
                        && (getDeliveryConfirm().intValue() == 128)) {
                        mSubTitle.findViewById(R.id.deliveryIcon).setVisibility(View.VISIBLE);
                    }
                    if ((getReadConfirm() != null)
                        && (getReadConfirm().intValue() == 128)) {
                        mSubTitle.findViewById(R.id.readConfimIcon).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void initScaleTouch() {
        // Pinch zoom is attached only in dual pane, and releaseScaleTouch undoes it only in the
        // same case.
        if(isDualPane()) {
            mDetailedMessageLinearLayout.setSacleGestureListener(new SimpleOnScaleGestureListener());
        }
    }

    private void releaseScaleTouch() { 
        if(isDualPane() && mDetailedMessageLinearLayout != null) {
            mDetailedMessageLinearLayout.onDestroy();
        }
    }

    public  boolean btnSend() {
        final boolean pushedTitleBtn = true;
        Intent i = new Intent();
        i.setAction("kt.almero.message.mms.preview");
        i.putExtra("pushedSendBtn", pushedTitleBtn);
        i.putExtra("msg_uri", getUri()); 
        mActivity.setResult(Activity.RESULT_OK, i);
        // Single pane finishes the activity so the result is delivered; dual pane keeps the viewer
        // open.
        if(!isDualPane()) {
            mActivity.finish();
        }
        return true;
    }

    private void downloadConfirminRoaming() {
        // create dialog
        if (mRoamingConfirmDialog != null) {
            if (mRoamingConfirmDialog.isShowing()) {
                return;
            }
            mRoamingConfirmDialog = null;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(mActivity.getString(R.string.roaming_fee_free_title));
        builder.setMessage(mActivity.getString(R.string.roaming_fee_free_confirm_dialog_String));
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming starts the download and shows the progress layout at 0; cancel only
                // closes the dialog.
                MessageUtils.downloadPullMessage(mActivity, getUri());
                mMmsController.setProgressLayout(0, null);
            }
        });
        builder.setNegativeButton(R.string.str_cancel, null);
        mRoamingConfirmDialog = builder.create();
        mRoamingConfirmDialog.show();
    }

    public void startSlideShow() {
        // Playback runs only after a tag has been set on the view.
        if (mDetailedMessageView.getTag() != null) {
            // When the slide show uses sound, playback is refused while a call is not idle.
            if (mIsSoundUsedCase) {
                TelephonyManager telephonymanager =
                        (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonymanager != null &&
                        telephonymanager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    Toast.makeText(getActivity(), R.string.str_unable_to_play_on_calling, 0).show();
                } else {
                    MessageUtils.viewMmsMessageAttachment(mActivity, mUri, null);
                }
            } else {
                MessageUtils.viewMmsMessageAttachment(mActivity, mUri, null);
            }
        }
    }

    private void setSubjectforMmsPreview() {
        
        if(mUri != null) {
            Cursor cursor = SqliteWrapper.query(mActivity, mActivity.getContentResolver(),
                                                 mUri, new String[] {"sub", "sub_cs"}, null,
                                                 null, null);
            String subjectText ;
            int charset = 0;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    subjectText = cursor.getString(0);
                    if (!TextUtils.isEmpty(subjectText)) {
                         // The subject is decoded again with the charset stored in sub_cs; an
                         // empty subject leaves the current subject unchanged.
                         charset = cursor.getInt(1);

                        EncodedStringValue v = new EncodedStringValue(charset, PduPersister.getBytes(subjectText));
                        setSubject(v.getString());
                    }
                }
                cursor.close();
            }
        }
    }

    @Override
    public void update(Observable observable, Object obj) {         
        Intent intent = (Intent)(obj);
        Uri uri = (Uri)intent.getParcelableExtra("uri");
        
        // Only the ids are compared, so mUri must be set and parseable as an id before this
        // observer receives anything; obj is always cast to an Intent.
        if (uri != null && ContentUris.parseId(uri) == ContentUris.parseId(mUri)) {   
            if(mMmsController == null) return;
        
            if (intent.getAction().equals("android.intent.action.TRANSACTION_COMPLETED_ACTION")) {
                if (DEBUG) Log.e("DetailedMessageFragment", "TRANSACTION_COMPLETED_ACTION");
                // State 1 is treated as success; any other state, including a missing extra read
                // as 0, hides the progress and offers the download button again.
                int state = intent.getIntExtra("state", 0);
                switch (state) {
                    case 1:
                        if (DEBUG) Log.e("DetailedMessageFragment", "[MQS ADD] hide - update, TransactionState.SUCCESS");
                        mMmsController.hideProgressLayout(); 
                        if(isDualPane()) {
                            // Only the dual pane view posts 102 to m_handler after a successful
                            // transaction.
                            m_handler.sendEmptyMessage(102);
                        }
                        break;
                    default:
                        if (DEBUG) Log.e("DetailedMessageFragment", "[MQS ADD] hide - update, default");
                        mMmsController.hideProgressLayout();
                        mMmsController.showDownloadButtonIfNeed();
                        break;
                }
            } else {
                if (intent.getAction().equals("com.almero.app.mms.PROGRESS_STATUS")) {        
                    int progress = MmsTransactionProgressReceiver.getProgress(uri);
                    mMmsController.setProgressLayout(progress, R.string.str_cancel); 
                    if (DEBUG) Log.e("DetailedMessageFragment", "PROGRESS_STATUS_ACTION progress :"+progress);            
                }
            }
        }
    }

    private int getMessageStatusIcon() {  
        int boxType = 0;    
        int resId = R.drawable.message_list_icon_a_bg;
        // Switching on the Integer unboxes it, so this must only run once the extra box type is
        // known to be non-null, as in initializeSubTitleLayout.
        switch (getExtraBoxType()){
            // Extra box types are mapped onto the plain box types used below: 100 to 2, 101 to 1,
            // 110 to 3. Type 5 has no case in the second switch and keeps the default icon.
            case 5:
                boxType = 5;
                break;
            case 100:
                boxType = 2;
                break;
            case 101:
                boxType = 1;
                break;
            case 110:
                boxType = 3;
                break;
            default:
                boxType = getBoxType();
                break;
        }
        switch (boxType) {
        case 1:
            resId = R.drawable.message_icon_sms_recive_arrow;
            break;
        case 2:
            resId = R.drawable.message_icon_sms_send_arrow;
            break;
        case 3:
            resId = R.drawable.message_list_icon_c_bg;
            break;
        case 4:
            resId = R.drawable.message_icon_sms_sending_arrow;
            break;
        default:
            break;
        }
        return resId;
    }

    public void clearFocusSpans() {
        Editable mEditable = mBodyTextView.getEditableText();   
        // Empty text has no spans to deselect, so it returns early.
        if ( (mEditable == null) || (mEditable.length() == 0) ) {
            return;
        }       
        MmsImageSpan[] spans = mEditable.getSpans(0, mEditable.length(), MmsImageSpan.class);
        for (MmsImageSpan is : spans) {
            is.setSelected(false);
            mBodyTextView.invalidate();
        }
    }

    public void processRead() {
        // Viewer type 4 shows a message stored on the USIM.
        if (mViewerData.getViewerType().intValue() == 4) {
            new ProcReadInUsim(mActivity, getUri(), getBoxType()).execute();
        } else {
            new ProcRead(mActivity, mUri).execute();
        }
    }

    public void processReadConfirm(boolean isSms) {
        if (isSms) {
            new ProcSendReadConfirmInKTSms(mActivity, getUri(), getProtocol(), getReadConfirmId(), getFormatedBody()).execute();
        } else {
            new ProcSendReadConfirmInMms(mActivity, getUri()).execute();
        }        
    }

    private static void log(String logMsg) {
        Thread current = Thread.currentThread();
        long tid = current.getId();
        StackTraceElement[] stack = current.getStackTrace();
        // Index 3 names a frame a fixed depth above this method, so calling log through another
        // helper shifts which method name is printed. A stack shorter than four frames throws
        // here.
        String methodName = stack[3].getMethodName();
        String logbuffer = String.format("[%d] [%s] %s",
            tid,
            methodName,
            logMsg);
        Log.d("DetailedMessageFragment", logbuffer);
    }

    private static void logPduBody(final PduBody pb) {
        final int size = pb.getPartsNum();
        PduPart part;
        for (int i = 0; i < size; i++) {
            part = pb.getPart(i);
            // Part numbers in the log start at 1.
            log( "["+(i+1) +"]part.getCharset() : " + part.getCharset());
            if (part.getContentDisposition() != null) {
                log( "["+(i+1) +"]part.getContentDisposition() : " + new String(part.getContentDisposition()));
            }
            if (part.getContentId() != null) {
                log( "["+(i+1) +"]part.getContentId() : " + new String(part.getContentId()));
            }
            if (part.getContentLocation() != null) {
                log( "["+(i+1) +"]part.getContentLocation() : " + new String(part.getContentLocation()));
            }
            if (part.getContentTransferEncoding() != null) {
                log( "["+(i+1) +"]part.getContentTransferEncoding() : " + new String(part.getContentTransferEncoding()));
            }
            if (part.getContentType() != null) {
                log( "["+(i+1) +"]part.getContentType() : " + new String(part.getContentType()));
            }
            if (part.getDataUri() != null) {
                log( "["+(i+1) +"]part.getDataUri() : " + part.getDataUri());
            }
            if (part.getFilename() != null) {
                log( "["+(i+1) +"]part.getFilename() : " + new String(part.getFilename()));
            }
            if (part.getName() != null) {
                log( "["+(i+1) +"]part.getName() : " + new String(part.getName()));
            }
            if (part.getData() != null) {
                log( "["+(i+1) +"]part.getData() : " + new String(part.getData()));
            }
        }
    }

    public boolean isExpired() {
        boolean isMmsType = ((getMsgType() != null) && getMsgType().equalsIgnoreCase("mms")) ? true : false;
        // Only a not yet downloaded notification (PDU type 130) can expire.
        boolean isDownLoaded = (mPduType != 130) ? true : false;
        // mExpiryTime is in seconds and the current time in milliseconds, so it is scaled by 1000
        // first; for example, 1,700,000,000 s becomes 1,700,000,000,000 ms. A zero expiry never
        // expires, and only an MMS that is still a type 130 notification can report true.
        long expirationDate = mExpiryTime * 1000;

        if (0 == expirationDate  || expirationDate >= System.currentTimeMillis() || !isMmsType || isDownLoaded) {
            return false;
        }
        else {
            return true;
        }
    }
        
    private boolean canAddToContacts() {
        ContactList recipients = ContactList.getByIds(getRecipientIds(), false);
        // Adding to contacts needs exactly one recipient with a number that is not yet in the
        // database and is not a KPAS address.
        if (recipients != null && recipients.size() == 1){
            Contact contact = recipients.get(0);
            if (contact != null
                && !TextUtils.isEmpty(contact.getNumber())
                && !contact.existsInDatabase()
                && !recipients.containsKPASAddress()) {
                return true;
            }
        }

        return false;
    }

    private boolean isDualPane() {
        return mDualPane;
    }

    public boolean getViewerData(Context context, Cursor cursor, int position, ViewerData viewerData) {
        boolean retValue = true;

        // A null or closed cursor yields false without touching viewerData.
        if((cursor == null) || (cursor.isClosed())){
            return false;
        }

        if (viewerData.getViewerType().intValue() == 4) {
            // USIM messages have no thread, recipients or reserve time, so these are set to 0 or
            // empty. Box type, extra box type, sub type and read value are all derived from the
            // one USIM status.
            cursor.moveToPosition(position);
            UsimDataHeader mData = new UsimDataHeader(cursor);
            setAddress(mData.getAddress());
            setOriginAddress(mData.getOrigAddress());
            setBody(mData.getBody());
            setThreadId((long) 0);
            setBoxType(UsimManager.getBoxTypeFromUsimStatus(mData.getStatus()));
            setSubMsgType(UsimManager.getSubMsgTypeFromUsimStatus(mData.getStatus()));
            setDate(mData.getDate());
            setExtraBoxType(UsimManager.getBoxTypeFromUsimStatus(mData.getStatus()));
            setRead(UsimManager.getReadValueFromUsimStatus(mData.getStatus()));
            setRecipientIds("");
            setReserveTime((long) 0);
            // An empty body is replaced with placeholder text: the default message text for box
            // type 1, otherwise the no-content text.
            if (TextUtils.isEmpty(mData.getBody())) {
                if (getBoxType().intValue() == 1) {
                    setBody(context.getString(R.string.str_list_default_msg));
                } else {
                    setBody(context.getString(R.string.str_list_no_content));
                }
            }
        } else {
            // Location 11 reads the data through the chatting path, which also takes the recipient
            // ids.
            if (viewerData.getLocation().intValue() == 11) {
                retValue = getPostViewerDataFromChatting(context, cursor, viewerData.getRecipientIds());
            } else {
                retValue = getPostViewerData(context, cursor);
            }
        }

        return retValue;
    }
}
