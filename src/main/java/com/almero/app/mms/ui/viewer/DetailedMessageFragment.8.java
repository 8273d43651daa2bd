package com.almero.app.mms.ui.viewer;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.view.View;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.data.UsimManager;
import com.almero.app.mms.data.Viewer;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.data.header.CommonDataHeader;
import com.almero.app.mms.data.header.UsimDataHeader;
import com.almero.app.mms.transaction.CBSMessagingNotification;
import com.almero.app.mms.transaction.MessagingNotification;
import com.almero.app.mms.transaction.MmsMessageSender;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.util.AddressUtils;
import com.almero.app.mms.util.JoynNotifier;
import com.almero.app.mms.util.MessageRecycler;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.Toast;
import java.util.Observer;

/**
 * Detail view for one message. Its inner tasks copy or move messages between the USIM and phone
 * storage, restore recycled messages, and record read state. Background work uses
 * mApplicationContext, while UI feedback uses mActivity.
 */
public class DetailedMessageFragment extends Fragment implements SlideViewInterface,
DetailedMessageInterface, View.OnClickListener, Observer {
    
    private Uri mUri;

    private Context mApplicationContext;

    private Activity mActivity;

    private ViewerData mViewerData;

    /**
     * Copies a USIM message into phone storage and leaves it on the card. The progress popup is
     * shown before the background work starts and dismissed when it ends.
     */
    public class CopyProcInUSIM extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mCopyingDialog = null;

        private int mMode;
        private long mId;
        private String mAddress;
        private String mOrigAddress;
        private String mBody;
        private long mDate;
        private int mUsimStatus;
        /**
         * 10 is the untouched value. Only 11 is ever written here, so every other failure falls
         * through to the generic copy-failed toast.
         */
        private int mStatus = 10;

        public CopyProcInUSIM(int mode, long id,
                String address, String origAddress,
                String body, long date, int usimStatus) {

            mMode = mode;
            mId = id;
            mAddress = address;
            mOrigAddress = origAddress;
            mBody = body;
            mDate = date;
            mUsimStatus = usimStatus;
        }

        @Override
        protected void onPreExecute() {
            // Paired with decreaseAsyncTaskCount in onPostExecute. AsyncTask runs both on the UI
            // thread. A cancelled task gets onCancelled instead of onPostExecute, so the count is
            // not lowered on that path.
            increaseAsyncTaskCount();
            mCopyingDialog = MessageProgressPopup.showProgressPopup(
                    mActivity, 23);
        }

        @Override
        protected Boolean doInBackground(Void... Unuused) {
            if (UsimManager.checkUsimStatus() != 10) {
                mStatus = 11;
                return false;
            } else {

                // A return of 0 is the only success. The third argument false keeps the USIM copy;
                // the move task passes true.
                int ret = UsimManager.SaveToPhoneFromUsim(mApplicationContext, mMode,
                        false, /* copy_mode */
                        mId, mAddress, mOrigAddress, mBody, mDate,
                        mUsimStatus);

                if (ret != 0) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean retValue) {
            decreaseAsyncTaskCount();
            if (mCopyingDialog != null && mCopyingDialog.isShowing()) {
                mCopyingDialog.dismiss();
            }

            if (retValue) {
                Toast.makeText(mActivity, R.string.str_copy_to_thread_success,
                        0).show();
                // Only the single-pane layout closes the viewer, returning to the list at
                // mViewerData's location. In dual pane the detail view stays open.
                if (!isDualPane()) {
                    Viewer.RequestCloseViewer(
                            mActivity,
                            MessageList.get(mViewerData.getLocation()));
                }
            } else {
                switch (mStatus) {
                case 11: // simcard busy ...
                    Toast.makeText(mActivity, R.string.str_sim_read_error,
                            0).show();
                    break;
                default:
                    Toast.makeText(mActivity, R.string.str_copy_to_thread_fail,
                            0).show();
                    break;
                }
            }
        }
    }

    /**
     * Same flow as CopyProcInUSIM, but the message is moved. mMode also selects which success or
     * failure text is shown.
     */
    public class MoveProcInUSIM extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mMovingDialog = null;

        private int mMode;
        private long mId;
        private String mAddress;
        private String mOrigAddress;
        private String mBody;
        private long mDate;
        private int mUsimStatus;

        int mStatus = 10;

        public MoveProcInUSIM(int mode, long id,
                String address, String origAddress,
                String body, long date, int usimStatus) {

            mMode = mode;
            mId = id;
            mAddress = address;
            mOrigAddress = origAddress;
            mBody = body;
            mDate = date;
            mUsimStatus = usimStatus;
        }

        @Override
        protected void onPreExecute() {
            increaseAsyncTaskCount();
            mMovingDialog = MessageProgressPopup.showProgressPopup(
                    mActivity, 22);
        }

        @Override
        protected Boolean doInBackground(Void... Unuused) {
            if (UsimManager.checkUsimStatus() != 10) {
                mStatus = 11;
                return false;
            } else {
                int ret = UsimManager.SaveToPhoneFromUsim(mApplicationContext, mMode,
                        true, /* move_mode */
                        mId, mAddress, mOrigAddress, mBody, mDate,
                        mUsimStatus);

                if (ret != 0) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean retValue) {
            decreaseAsyncTaskCount();
            if (mMovingDialog != null && mMovingDialog.isShowing()) {
                mMovingDialog.dismiss();
            }

            if (retValue) {
                // Mode 0 and mode 1 each get their own success text. Any other mode shows no
                // toast, but the viewer below is still closed.
                switch (mMode) {
                case 0:
                    Toast.makeText(mActivity, R.string.str_save_perm_box,
                            0).show();
                    break;
                case 1:
                    Toast.makeText(mActivity, R.string.str_move_to_thread_success,
                            0).show();
                    break;
                default:
                    break;
                }

                if (!isDualPane()) {
                    Viewer.RequestCloseViewer(
                            mActivity,
                            MessageList.get(mViewerData.getLocation()));
                }
            } else {
                switch (mStatus) {
                case 11: // simcard busy ...
                    Toast.makeText(mActivity, R.string.str_sim_read_error,
                            0).show();
                    break;
                default:
                    // Modes other than 0 and 1 show no failure toast at all.
                    if (mMode == 0) {
                        Toast.makeText(mActivity, R.string.str_fail_save_perm_box,
                                0).show();
                    } else if (mMode == 1) {
                        Toast.makeText(mActivity, R.string.str_move_to_thread_fail,
                                0).show();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Copies a phone message onto the USIM and keeps the phone copy. The five-argument constructor
     * leaves mOrigAddress null, and that null is passed on to setOrigAddress.
     */
    public class ProcCopyToUsim extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mCopyingDialog = null;

        private long mId;
        private String mAddress;
        private String mOrigAddress;
        private String mBody;
        private long mDate;
        private int mUsimStatus;
        private boolean IsSentMsg = false; //LG_USIM_BACKUP
        int mStatus = 10;

        public ProcCopyToUsim(long id, String address, String body,
                long date, int usimStatus) {
            mId = id;
            mAddress = address;
            mBody = body;
            mDate = date;
            mUsimStatus = usimStatus;
        }

        public ProcCopyToUsim(long id, String address,
                String origaddress, String body, long date, int usimStatus) {
            mId = id;
            mAddress = address;
            mOrigAddress = origaddress;
            mBody = body;
            mDate = date;
            mUsimStatus = usimStatus;
        }
        @Override
        protected void onPreExecute() {
            increaseAsyncTaskCount();
            mCopyingDialog = MessageProgressPopup.showProgressPopup(
                    mActivity, 23);
        }

        @Override
        protected Boolean doInBackground(Void... Unused) {
            // The card state is checked before the box capacity, so a busy card reports 11 (read
            // error) even when the box is also full. 12 is returned only for a ready card whose
            // box check fails.
            if (UsimManager.checkUsimStatus() != 10) {
                mStatus = 11;
                return false;
            }else if (!MsgboxUtil.fullCheckUsimBox(
                    mApplicationContext, 1)) {
                mStatus = 12;
                return false;
            }else {
                // IsSentMsg is written only here, on the worker thread. It is read in
                // onPostExecute, which AsyncTask runs after doInBackground has returned. It stays
                // false unless the vendor check passes and the status is 5.
                if (FeatureConfig.isLGVendor()) { //LG_USIM_BACKUP(Begin)
                    if (mUsimStatus == 5)
                        IsSentMsg = true;
                } //LG_USIM_BACKUP(End)

                UsimDataHeader mData = new UsimDataHeader();
                mData.setId(mId);
                mData.setBody(mBody);
                mData.setDate(mDate);
                mData.setAddress(mAddress);
                mData.setStatus(mUsimStatus);
                mData.setOrigAddress(mOrigAddress);

                int ret = UsimManager.SaveToUsimFromPhone(
                        false, //move_mode
                        mApplicationContext,
                        mData);
                if (ret != 0) {
                    return false;
                }else {
                    return true;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean retValue) {
            decreaseAsyncTaskCount();
            if (mCopyingDialog != null && mCopyingDialog.isShowing()) {
                mCopyingDialog.dismiss();

                if (retValue) {
                    if (FeatureConfig.isLGVendor() && IsSentMsg) { //LG_USIM_BACKUP(Begin)
                        String timeStamp = mActivity.getString(R.string.str_not_saved_time_stamp);
                        String success = mActivity.getString(R.string.str_copy_to_usim_success);
                        // Two lines in one toast, e.g. the time-stamp note followed by the success
                        // text on the next line.
                        String result = String.format("%s\n%s", timeStamp, success);
                        Toast.makeText(mActivity, result, 0).show();
                    } else { //LG_USIM_BACKUP(End)
                        Toast.makeText(mActivity, R.string.str_copy_to_usim_success, 0).show();
                    }

                    if (!isDualPane()) {
                        Viewer.RequestCloseViewer(mActivity,
                                MessageList.get(mViewerData.getLocation()));
                    }
                }else {
                    switch (mStatus) {
                        case 11: // simcard busy ...
                            Toast.makeText(mActivity, R.string.str_sim_read_error,
                                    0).show();
                        break;
                        case 12: // sim full ...
                            Toast.makeText(mActivity, R.string.str_sim_can_save_util20,
                                    0).show();
                        break;
                        default:
                            Toast.makeText(mActivity, R.string.str_copy_to_usim_fail,
                                0).show();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Same checks and status codes as ProcCopyToUsim, but the phone copy is moved to the USIM
     * instead of copied.
     */
    public class ProcMoveToUsim extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mMovingDialog = null;

        private long mId;
        private String mAddress;
        private String mOrigAddress;
        private String mBody;
        private long mDate;
        private int mUsimStatus;
        private boolean IsSentMsg = false; //LG_USIM_BACKUP
        int mStatus = 10;

        public ProcMoveToUsim(long id, String address, String body,
                long date, int usimStatus) {
            mId = id;
            mAddress = address;
            mBody = body;
            mDate = date;
            mUsimStatus = usimStatus;
        }

        public ProcMoveToUsim(long id, String address,
                String origaddress, String body, long date, int usimStatus) {
            mId = id;
            mAddress = address;
            mOrigAddress = origaddress;
            mBody = body;
            mDate = date;
            mUsimStatus = usimStatus;
        }

        @Override
        protected void onPreExecute() {
            increaseAsyncTaskCount();
            mMovingDialog = MessageProgressPopup.showProgressPopup(
                    mActivity, 22);
        }
        @Override
        protected Boolean doInBackground(Void... Unused) {
            if (UsimManager.checkUsimStatus() != 10) {
                mStatus = 11;
                return false;
            }else if (!MsgboxUtil.fullCheckUsimBox(
                    mApplicationContext, 1)){
                mStatus = 12;
                return false;
            }else {
                if (FeatureConfig.isLGVendor()) { //LG_USIM_BACKUP(Begin)
                    if (mUsimStatus == 5)
                        IsSentMsg = true;
                } //LG_USIM_BACKUP(End)

                UsimDataHeader mData = new UsimDataHeader();
                mData.setId(mId);
                mData.setBody(mBody);
                mData.setDate(mDate);
                mData.setAddress(mAddress);
                mData.setStatus(mUsimStatus);
                mData.setOrigAddress(mOrigAddress);

                // true selects move; ret 0 is the only success.
                int ret = UsimManager.SaveToUsimFromPhone(true, //move_mode
                        mApplicationContext,
                        mData);
                if (ret != 0) {
                    return false;
                }else {
                    return true;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean retValue) {
            decreaseAsyncTaskCount();
            if (mMovingDialog != null && mMovingDialog.isShowing()) {
                mMovingDialog.dismiss();

                if (retValue) {
                    if (FeatureConfig.isLGVendor() && IsSentMsg) { //LG_USIM_BACKUP(Begin)
                        String timeStamp = mActivity.getString(R.string.str_not_saved_time_stamp);
                        String success = mActivity.getString(R.string.str_move_to_usim_success);
                        String result = String.format("%s\n%s", timeStamp, success);
                        Toast.makeText(mActivity, result, 0).show();
                    } else { //LG_USIM_BACKUP(End)
                        Toast.makeText(mActivity, R.string.str_move_to_usim_success, 0).show();
                    }

                    if (!isDualPane()) {
                        Viewer.RequestCloseViewer(mActivity,
                            MessageList.get(mViewerData.getLocation()));
                    }
                }else {
                    switch (mStatus) {
                        case 11: // simcard busy ...
                            Toast.makeText(mActivity, R.string.str_sim_read_error,
                                0).show();
                        break;
                        case 12: // sim full ...
                            Toast.makeText(mActivity, R.string.str_sim_can_save_util20,
                                0).show();
                        break;
                        default:
                            Toast.makeText(mActivity, R.string.str_move_to_usim_fail,
                                0).show();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves a message out of the recycle box back to its normal place. On success the viewer
     * closes in single pane and the recycler restarts for mThreadId.
     */
    public class ProcRestore extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mRestoringDialog = null;

        private long mId;
        private String mMsgType;
        private Uri mFromUri = null;
        private long mThreadId;

        public ProcRestore(long id, String msgType, long threadId, Uri fromuri) {
            mId = id;
            mMsgType = msgType;
            mThreadId = threadId;
            mFromUri  = fromuri;
        }

        @Override
        protected void onPreExecute() {
            increaseAsyncTaskCount();
            mRestoringDialog = MessageProgressPopup.showProgressPopup(
                    mActivity, 24);
        }
        @Override
        protected Boolean doInBackground(Void... Unused) {
            // The type is compared ignoring case. MMS is moved as a PDU from mFromUri into the MMS
            // inbox. Every other type stays in place, and only its extra box type is updated.
            if (mMsgType.equalsIgnoreCase("mms")) { // message box is message recycle bin
                try {
                    PduPersister.getPduPersister(mApplicationContext).move(mFromUri, Telephony.Mms.Inbox.CONTENT_URI);
                } catch (MmsException e) {
                    e.printStackTrace();
                }

                return true;

            } else { // message box is common sqlite
                // This local mUri hides the fragment field of the same name inside this branch.
                Uri mUri = Conversation.getUpdateUri(mThreadId);

                // Restricts the update to one id of this message type. For example, id 42 and type
                // sms give: _id = 42 AND x_msg_type = 'sms'.
                StringBuffer mBuffer = new StringBuffer();
                mBuffer.append("_id");
                mBuffer.append(" = ");
                mBuffer.append(mId);
                mBuffer.append(" AND ");
                mBuffer.append("x_msg_type");
                mBuffer.append(" = '");
                mBuffer.append(mMsgType);
                mBuffer.append("'");

                CommonDataHeader mData = new CommonDataHeader();
                // Only the extra box type is set on the header before it is turned into content
                // values.
                mData.setExtraBoxType(1);
                ContentValues values = CommonDataHeader.makeContentValue(mData);
                try {
                    int ret = SqliteWrapper.update(mApplicationContext,
                        mApplicationContext.getContentResolver(),
                        mUri, values, mBuffer.toString(), null);

                    // Zero matched rows counts as failure, the same as an exception thrown by the
                    // update.
                    if (ret <= 0) {
                        return false;
                    }else {
                        return true;
                    }
                }catch (Exception e){
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean retValue) {
            decreaseAsyncTaskCount();
            if (mRestoringDialog != null && mRestoringDialog.isShowing()) {
                mRestoringDialog.dismiss();
                if (retValue) {
                    Toast.makeText(mActivity, R.string.str_popup_msg_restored, 0).show();

                    if (!isDualPane()) {
                        Viewer.RequestCloseViewer(mActivity,
                            MessageList.get(mViewerData.getLocation()));
                    }

                    MessageRecycler.startRecycler(getActivity(), mThreadId);
                }else {
                    Toast.makeText(mActivity, R.string.str_popup_msg_fail_to_restore, 0).show();
                }
            }
        }
    }

    /**
     * Sends a read report for the MMS at mUri. READ_STATUS is stored locally only after the send
     * call returns true.
     */
    protected class ProcSendReadConfirmInMms extends AsyncTask<Void, Void, Boolean> {

        private Context mContext = null;
        private Uri mUri;

        public ProcSendReadConfirmInMms(Context context, Uri uri) {
            super();
            mContext = context;
            mUri = uri;
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Boolean doInBackground(Void... Unused) {

            // Only the message id is projected, and only the first row is used.
            Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                    mUri, new String[] {Telephony.Mms.MESSAGE_ID},
                    null, null, null);

            if (c == null) {
                return false;
            }

            String messageId;
            // The finally block closes the cursor on both the empty-result return and the normal
            // path.
            try {
                if (c.getCount() == 0) {
                    return false;
                }

                // A fresh cursor starts before the first row, so this lands on row 0. The count
                // check above guarantees that row exists.
                c.moveToNext();
                messageId = c.getString(0);
            } finally {
                c.close();
            }

            String target = AddressUtils.getFrom(mContext, mUri);

            // Runs on the worker thread. The provider update and setSendReadConfirm follow in
            // onPostExecute on the UI thread, and only when this returns true.
            MmsMessageSender.sendReadRec(mContext, target, messageId, PduHeaders.READ_STATUS_READ);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean retValue) {
            if (retValue) {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(Telephony.Mms.READ_STATUS, PduHeaders.READ_STATUS_READ);

                // With a null selection, the update applies to whatever mUri addresses.
                SqliteWrapper.update(mContext, mContext.getContentResolver(),
                        mUri, contentValues, null, null);

                setSendReadConfirm(PduHeaders.READ_STATUS_READ);
            }
       }
    }

    /**
     * Marks the message at mUri as read. On success it sends a Joyn content-read report and
     * refreshes the new-message indicators.
     */
    protected class ProcRead extends AsyncTask<Void, Void, Boolean> {

        private Context mContext = null;
        private Uri mUri;
        public ProcRead(Context context, Uri uri) {
            super();
            mContext = context;
            mUri = uri;
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Boolean doInBackground(Void... Unused) {


            // Both read and seen are set to 1, so the message is neither unread nor counted as
            // new.
            ContentValues readContentValues = new ContentValues(2);
            readContentValues.put(Telephony.Sms.READ, 1);
            readContentValues.put(Telephony.Sms.SEEN, 1);
            String selection = null;
            try {
                boolean updated = SqliteWrapper.update(mContext, mContext.getContentResolver(),
                        mUri, readContentValues, selection, null) > 0;
                // The report is sent only when at least one row changed. parseId reads the last
                // path segment of mUri, so the URI must end in a numeric id; otherwise it throws
                // NumberFormatException, which the catch below turns into false, and setRead is
                // skipped.
                if (updated) {
                    // reg report for joyn msg
                    JoynNotifier joynNotifier = new JoynNotifier(mContext, "android.intent.message.action.CONTENT_READ");
                    joynNotifier.add(
                            mUri.getEncodedAuthority(),
                            ContentUris.parseId(mUri)
                            )
                        .report();

                    return true;
                }else {
                    return false;
                }
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean retValue) {
            // Fragment state and indicators change only when the provider update succeeded. Both
            // indicator refreshes are non-blocking calls.
            if (retValue) {

                DetailedMessageFragment.this.setRead(1);

                MessagingNotification.nonBlockingUpdateNewMessageIndicator(mContext, false, false);

                // application of Cell Broadcast Message
                CBSMessagingNotification.nonBlockingUpdateNewMessageIndicator(mContext, false);
            }
        }
    }

    /**
     * Read marking for USIM messages. The new status comes from getUsimStatus with the message
     * type and 1, and is written through SmsPersister.
     */
    protected class ProcReadInUsim extends AsyncTask<Void, Void, Boolean> {

        private Context mContext = null;
        private Uri mUri;
        private int mType;

        public ProcReadInUsim(Context context, Uri uri, int type) {
            super();
            mContext = context;
            mUri = uri;
            mType = type;
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Boolean doInBackground(Void... Unused) {

            UsimDataHeader mData = new UsimDataHeader();
            mData.setStatus(UsimManager.getUsimStatus(mType,1));
            ContentValues values = UsimDataHeader.makeContentValue(mData);

            // Success means at least one row was changed.
            if (SmsPersister.update(mContext, mUri, values, null, null) > 0) {
                return true;
            }else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean retValue) {
            if (retValue) {
                DetailedMessageFragment.this.setRead(1);
            }
        }
    }
}
