package com.almero.app.mms.ui.viewer;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.provider.TelephonyExtend;
import android.text.Selection;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.UsimManager;
import com.almero.app.mms.data.Viewer;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.data.header.CommonDataHeader;
import com.almero.app.mms.data.header.UsimDataHeader;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.util.JoynNotifier;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.Toast;
import com.almero.app.mms.util.cache.ItemCacheUtils;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Message detail screen: shows one message body, offers a web search on selected text, and runs
 * delete, move and save-to-USIM jobs off the main thread. Each job pairs increaseAsyncTaskCount in
 * onPreExecute with decreaseAsyncTaskCount in onPostExecute, so the count stays balanced however
 * the job ends.
 */
public class DetailedMessageFragment extends Fragment implements SlideViewInterface, DetailedMessageInterface, View.OnClickListener, Observer {
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /**
     * Static, so the vendor code last set by any instance is shared by all of them. setVoLTE
     * writes it and getCallIcon reads it back.
     */
    private static int mVoLTEVendor = 9;
    private static boolean mUseHDIcon = false;

    private DetailedTextView mBodyTextView;
    private String mBody;
    private String mAddress;
    private Long mDate;
    private Context mApplicationContext = null;
    private Activity mActivity = null;
    private SlideshowModel slideShow = null;

    private ViewerData mViewerData;

    private ScrollView mLayoutScrollView = null;
    private boolean isRegisteredVoLTEReceiver = false;
    private boolean mIsVoLTE = false;
    private Uri mUri;

    private void setVoLTE(boolean pIsVoLTE, String pVendorName) {
        mIsVoLTE = pIsVoLTE;

        // A null vendor name keeps the previous code. Names are matched as follows: "SKT" gives 5
        // and "kt" gives 8, ignoring case; "LGU+" gives 6 because startsWith is case-sensitive;
        // "lgu" and any other name give 9.
        if(pVendorName != null) {
            if(pVendorName.equalsIgnoreCase("SKT"))
                mVoLTEVendor = 5;
            else if(pVendorName.equalsIgnoreCase("KT"))
                mVoLTEVendor = 8;
            else if(pVendorName.startsWith("LG"))
                mVoLTEVendor = 6;
            else
                mVoLTEVendor = 9;
        }
    }

    private final BroadcastReceiver mVoLTEReceiver;

    private void registerReceiverVoLTE() {
        if(mActivity != null) {
            IntentFilter filter = new IntentFilter("com.almero.action.VoLTE_INDICATOR_VISIBLE");
            mActivity.registerReceiver(mVoLTEReceiver, filter);
            isRegisteredVoLTEReceiver = true;
        }
    }

    private void unregisterReceiverVoLTE() {
        // The flag ensures unregisterReceiver is only called after a matching registerReceiver.
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        if(isRegisteredVoLTEReceiver == true && mActivity != null) {
            mActivity.unregisterReceiver(mVoLTEReceiver);
            isRegisteredVoLTEReceiver = false;
        }
    }

    private int getCallIcon() {
        if(DEBUG) Log.e("DetailedMessageFragment", "getCallIcon : " + mVoLTEVendor + " , " + mUseHDIcon);

        // While mUseHDIcon is false, the vendor code is ignored and the plain call icon is always
        // returned.
        if(mUseHDIcon == false)
            return R.drawable.actionbar_icon_call_w;

        switch (mVoLTEVendor) {
        case 5:
            if(DEBUG) Log.e("DetailedMessageFragment", "SKT VENDOR");
            return R.drawable.actionbar_icon_call_sk_w;
        case 8:
            return R.drawable.actionbar_icon_call_kt_w;
        case 6:
            return R.drawable.actionbar_icon_call_lg_w;
        default:
            return R.drawable.actionbar_icon_call_w;
        }
    }

    @Override
    public void setVideoThumbnail(String name, Bitmap bitmap) {
    }

    public void scrollDown() {
        mLayoutScrollView.arrowScroll(View.FOCUS_UP);
    }

    public void scrollUp() {
        mLayoutScrollView.arrowScroll(View.FOCUS_DOWN);
    }

    // Strips object replacement characters (U+FFFC) left in place of media
    private String removeMediaInString(String original) {
        // %c turns 0xFFFC into a single character. U+FFFC is not a regex metacharacter, so the
        // pattern matches it literally.
        Pattern pattern = Pattern.compile(String.format("%c", 0XFFFC));

        Matcher matcher = pattern.matcher(original);
        // When nothing matches, the original string is returned as is.
        if(matcher.find()) {
            String result = matcher.replaceAll("");
            return result.toString();
        }
        else
            return original;
    }

    public class TextSelectionActionMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.detail_text_select_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            CharSequence text = mBodyTextView.getText();
            int startPos = Selection.getSelectionStart(text);
            int endPos = Selection.getSelectionEnd(text);

            // Without focus, any selection range is ignored and the whole body is used.
            if(mBodyTextView.isFocused() == false) {
                startPos = 0;
                endPos = text.length();
            }

            // A selection made backwards has start after end. After ordering them, subSequence
            // always gets a valid range.
            int minPos = Math.min(startPos, endPos);
            endPos = Math.max(startPos, endPos);
            startPos = minPos;

            boolean isConsumed = false;
            CharSequence selection = null;
            // An empty selection leaves selection null. The web search is skipped, but the mode
            // still finishes and the click counts as consumed.
            if(endPos - startPos > 0) {
                selection = text.subSequence(startPos, endPos);
            }

            switch (item.getItemId()) {
                case R.id.web_search: {
                    if(selection != null) {
                        start_web_search(removeMediaInString(selection.toString()));
                    }
                    mode.finish();
                    isConsumed = true;
                }
                break;
                default:
                    break;
            }

            return isConsumed;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    private void start_web_search(String str_search) {
        Intent intent = new Intent();
        intent.setAction (intent.ACTION_WEB_SEARCH);
        // "query" is the extra key that ACTION_WEB_SEARCH handlers read the search text from.
        intent.putExtra ("query", str_search);
        startActivity(intent);
    }

    class ProgressUpdater extends Observable {
        public void updateProgress(Intent progress) {
            // notifyObservers does nothing unless setChanged was called first.
            setChanged();
            notifyObservers(progress);
        }
    }

    public class ProcDelete extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mDeletingDialog = null;
        private long mId = -1;
        private long mThreadId = -1;
        private int mExtraType = -1;
        private String mMsgType= null;
        JoynNotifier joynNotifier;

        public ProcDelete(long id, long threadId, int extraBoxType, String msgType) {
            mId = id;
            mThreadId = threadId;
            mExtraType = extraBoxType;
            mMsgType = msgType;
        }

        @Override
        protected void onPreExecute() {
            increaseAsyncTaskCount();
            mDeletingDialog = MessageProgressPopup.showProgressPopup(mActivity, 21);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            try {
                Uri uri = null;
                // The target boxes 102 (permanent) and 101 (spam) are deleted through the
                // no-update thread URI, and every other box through the update URI.
                if (mExtraType == 102
                        || mExtraType == 101) {

                    uri = Conversation.getNoUpdateUri(mThreadId);
                }
                else {
                    uri = Conversation.getUpdateUri(mThreadId);
                }

                // Matching x_msg_type as well as _id keeps a row of another message type that
                // shares the same _id from being deleted. For example, id 42 and type "sms" give:
                // _id = 42 AND x_msg_type = 'sms'.
                StringBuffer appendWhere = new StringBuffer();
                appendWhere.append("_id");
                appendWhere.append(" = ");
                appendWhere.append(mId);
                appendWhere.append(" AND ");
                appendWhere.append("x_msg_type");
                appendWhere.append(" = '");
                appendWhere.append(mMsgType);
                appendWhere.append("'");

                // The content-deleted notification goes out only when at least one row was
                // removed. Any exception counts as a failed delete.
                if(SqliteWrapper.delete(mApplicationContext, mApplicationContext.getContentResolver(), uri, appendWhere.toString(), null) > 0) {
                    JoynNotifier joynNotifier = new JoynNotifier(mApplicationContext, "android.intent.message.action.CONTENT_DELETED");
                    joynNotifier.add(uri.getEncodedAuthority(),ContentUris.parseId(uri)).report();
                    result = true;
                }
                else result = false;
            } catch (Exception e) {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean retVal) {
            decreaseAsyncTaskCount();
            // The result toast and the viewer close run only while the progress dialog is still
            // showing.
            if(mDeletingDialog != null && mDeletingDialog.isShowing()) {
                mDeletingDialog.dismiss();
                if(retVal) {
                    Toast.makeText(mActivity, R.string.str_msg_del_success, 0).show();

                    // In dual pane the viewer stays open. Otherwise it is closed at the list
                    // position held in mViewerData.
                    if(isDualPane() == false)
                        Viewer.RequestCloseViewer(mActivity, MessageList.get(mViewerData.getLocation().intValue()));
                    // Cached thumbnails are dropped only for messages whose URI authority is
                    // "mms".
                    if (MmsConfig.isXEnablePduLoadManager() && (getUri().getAuthority().equalsIgnoreCase("mms"))) {
                        ItemCacheUtils itemCacheUtils = new ItemCacheUtils();
                        itemCacheUtils.removeThumbnailsFromCache(slideShow,getUri());
                    }
                } else {
                    Toast.makeText(mActivity, R.string.str_msg_del_fail, 0).show();
                }
            }
        }
    }

    public class DeleteProcInUSIM extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mDeletingDialog = null;
        private Uri mUri = null;
        private int mStatus = 10;

        public DeleteProcInUSIM(Uri uri) {
            mUri  = uri;
        }

        @Override
        protected void onPreExecute() {
            increaseAsyncTaskCount();
            mDeletingDialog = MessageProgressPopup.showProgressPopup(mActivity, 21);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean retVal = false;

            // Any USIM status other than 10 is reported as a SIM read error, and no delete is
            // attempted.
            if (UsimManager.checkUsimStatus() != 10) {
                mStatus = 11;
                retVal = false;
            } else {
                // The null selection deletes whatever mUri addresses.
                if(SqliteWrapper.delete(mApplicationContext, mApplicationContext.getContentResolver(), mUri, null, null) > 0) retVal = true;
                else retVal = false;
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(Boolean retVal) {
            decreaseAsyncTaskCount();
            // Unlike ProcDelete, the result toast here is shown even when the dialog is no longer
            // showing.
            if(mDeletingDialog != null && mDeletingDialog.isShowing()) {
                mDeletingDialog.dismiss();
            }
            if(retVal) {
                Toast.makeText(mActivity, R.string.str_msg_del_success, 0).show();
                if(isDualPane() == false)
                    Viewer.RequestCloseViewer(mActivity, MessageList.get(mViewerData.getLocation().intValue()));
            } else {
                // mStatus is written in doInBackground. AsyncTask makes that write visible here on
                // the main thread.
                switch (mStatus) {
                    case 11:
                        Toast.makeText(mActivity, R.string.str_sim_read_error, 0).show();
                        break;
                    default:
                        Toast.makeText(mActivity, R.string.str_msg_del_fail, 0).show();
                        break;
                }
            }
        }
    }

    public class ProcMove extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mMovingDialog = null;
        private Uri mFromUri = null;
        private long mId = -1;
        private long mThreadId = -1;
        private int mTo = -1;
        private int mBoxType = -1;
        private String mMsgType = null;

        public ProcMove(long id, String msgType, long threadId, Uri fromUri, int boxType, int toBox) {
            mId = id;
            mMsgType = msgType;
            mThreadId = threadId;
            mTo = toBox;
            mBoxType = boxType;
            mFromUri = fromUri;
        }

        @Override
        protected void onPreExecute() {
            increaseAsyncTaskCount();
            mMovingDialog = MessageProgressPopup.showProgressPopup(mActivity, 22);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            // Moving to the spam box (101) first checks capacity with fullCheckSpamBox. If the
            // check fails, nothing is moved and the result is false.
            if((mTo == 101) && (!MsgboxUtil.fullCheckSpamBox(mApplicationContext, 1, true))) {
                result = false;
            } else {
                // mMsgType must not be null here. MMS goes through PduPersister.move, and
                // everything else updates the extra box type column.
                if(mMsgType.equalsIgnoreCase("mms")) {
                    try {
                        // Box type 1 maps to the inbox side and 2 to the sent/outbox side. For 102
                        // the targets are the permanent boxes; for -1 they are the regular Inbox
                        // or Sent.
                        if(mTo == 102) {
                            if(mBoxType == 1)  {
                                PduPersister.getPduPersister(mApplicationContext).
                                        move(mFromUri, TelephonyExtend.MmsExtend.PermInbox.CONTENT_URI);

                            } else if(mBoxType == 2){
                                PduPersister.getPduPersister(mApplicationContext).
                                        move(mFromUri, TelephonyExtend.MmsExtend.PermOutbox.CONTENT_URI);
                            }
                        } else if(mTo == -1) {
                            if(mBoxType == 1) {
                                PduPersister.getPduPersister(mApplicationContext).
                                        move(mFromUri, Telephony.Mms.Inbox.CONTENT_URI);
                            }
                            else if(mBoxType == 2) {
                                PduPersister.getPduPersister(mApplicationContext).
                                        move(mFromUri, Telephony.Mms.Sent.CONTENT_URI);
                            }
                        } else if (mTo == 101) {
                            PduPersister.getPduPersister(mApplicationContext).
                                    move(mFromUri, TelephonyExtend.MmsExtend.Spam.CONTENT_URI);
                        }

                        // Reaching this line without an MmsException counts as success, whichever
                        // branch ran.
                        result = true;
                    } catch (MmsException e) {
                        e.printStackTrace();
                        result = false;
                    }
                }
                else {
                    Uri uri = Conversation.getUpdateUri(mThreadId);
                    StringBuffer appendWhere = new StringBuffer();
                    appendWhere.append("_id");
                    appendWhere.append(" = ");
                    appendWhere.append(mId);
                    appendWhere.append(" AND ");
                    appendWhere.append("x_msg_type");
                    appendWhere.append(" = '");
                    appendWhere.append(mMsgType);
                    appendWhere.append("'");

                    CommonDataHeader data = new CommonDataHeader();
                    // mTo becomes the new extra box type, so -1 returns the message to its thread.
                    data.setExtraBoxType(mTo);

                    ContentValues values = CommonDataHeader.makeContentValue(data);

                    int row = 0;
                    try {
                        row = SqliteWrapper.update(mApplicationContext, mApplicationContext.getContentResolver(),
                                uri, values, appendWhere.toString(), null);
                        // Success means at least one row matched both _id and x_msg_type.
                        result = (row > 0) ? true : false;
                    } catch (Exception e) {
                        result = false;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean retVal) {
            decreaseAsyncTaskCount();
            if(mMovingDialog != null && mMovingDialog.isShowing()) {
                mMovingDialog.dismiss();
                if(retVal) {
                    // Target values other than -1, 102 and 101 produce no toast.
                    switch(mTo) {
                        case -1:
                            Toast.makeText(mActivity, R.string.str_move_to_thread_success, 0).show();
                            break;
                        case 102:
                            Toast.makeText(mActivity, R.string.str_save_perm_box, 0).show();
                            break;
                        case 101:
                            Toast.makeText(mActivity, R.string.str_save_spam_box, 0).show();
                            break;
                    }

                    if(isDualPane() == false)
                        Viewer.RequestCloseViewer(mActivity, MessageList.get(mViewerData.getLocation().intValue()));
                } else {
                    switch(mTo) {
                        case -1:
                            Toast.makeText(mActivity, R.string.str_move_to_thread_fail, 0).show();
                            break;
                        case 102:
                            Toast.makeText(mActivity, R.string.str_fail_save_perm_box, 0).show();
                            break;
                        case 101:
                            Toast.makeText(mActivity, R.string.str_save_fail_spam_box, 0).show();
                            break;
                    }
                }
            }
        }

        public class ProcMoveToUsim extends AsyncTask<Void, Void, Boolean> {
            private ProgressDialog mMovingDialog = null;
            private long mId = -1;
            private String mAddress = null;
            private String mOrigAddress = null;
            private String mBody = null;
            private long mDate = -1;
            private int mUsimStatus;
            private boolean IsSentMsg = false;
            int mStatus = 10;

            public ProcMoveToUsim(long id, String address, String body, long date, int usimsmsStatus) {
                mId = id;
                mAddress = address;
                mBody = body;
                mDate = date;
                mUsimStatus = usimsmsStatus;
            }

            public ProcMoveToUsim(long id, String address, String origAddress, String body, long date, int usimsmsStatus) {
                mId = id;
                mAddress = address;
                mOrigAddress = origAddress;
                mBody = body;
                mDate = date;
                mUsimStatus = usimsmsStatus;
            }

            @Override
            protected void onPreExecute() {
                increaseAsyncTaskCount();
                mMovingDialog = MessageProgressPopup.showProgressPopup(mActivity, 22);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean retVal = false;

                // Status 11 means the SIM could not be read and 12 means the USIM box check
                // failed. onPostExecute picks the toast from these codes.
                if (UsimManager.checkUsimStatus() != 10) {
                    mStatus = 11;
                    retVal = false;
                } else if (!MsgboxUtil.fullCheckUsimBox(mApplicationContext, 1)) {
                    mStatus = 12;
                    retVal = false;
                } else {
                    // The sent flag is set only on LG vendor builds, where a USIM status of 5
                    // marks a sent message.
                    if (FeatureConfig.isLGVendor()) {
                        IsSentMsg = (mUsimStatus == 5);
                    }

                    UsimDataHeader data = new UsimDataHeader();
                    data.setId(mId);
                    data.setBody(mBody);
                    data.setDate(mDate);
                    data.setAddress(mAddress);
                    data.setStatus(mUsimStatus);
                    // The five-argument constructor leaves the original address null.
                    data.setOrigAddress(mOrigAddress);

                    // SaveToUsimFromPhone returning 0 means success. Any other value is reported
                    // as a failed move.
                    int result = UsimManager.SaveToUsimFromPhone(true, mApplicationContext, data);
                    if(result == 0) retVal = true;
                    else retVal = false;
                }
                return retVal;
            }

            @Override
            protected void onPostExecute(Boolean retVal) {
                decreaseAsyncTaskCount();
                if(mMovingDialog != null && mMovingDialog.isShowing()) {
                    mMovingDialog.dismiss();
                    if(retVal) {
                        // A sent message on LG builds gets a toast with an extra line saying the
                        // time stamp was not saved, placed before the success text.
                        if(FeatureConfig.isLGVendor() && IsSentMsg) {
                            String retMsg = String.format("%s\n%s", mActivity.getString(R.string.str_not_saved_time_stamp), mActivity.getString(R.string.str_move_to_usim_success));
                            Toast.makeText(mActivity, retMsg, 0).show();
                        } else
                            Toast.makeText(mActivity, R.string.str_move_to_usim_success, 0).show();

                        if(isDualPane() == false)
                            Viewer.RequestCloseViewer(mActivity, MessageList.get(mViewerData.getLocation().intValue()));
                    } else {
                        switch (mStatus) {
                            case 11:
                                Toast.makeText(mActivity, R.string.str_sim_read_error, 0).show();
                                break;
                            case 12:
                                Toast.makeText(mActivity, R.string.str_sim_can_save_util20, 0).show();
                                break;
                            default:
                                Toast.makeText(mActivity, R.string.str_move_to_usim_fail, 0).show();
                                break;
                        }
                    }
                }
            }
        }
    }

    private class OnTwoBtnDialogPositiveBtnListener implements DialogInterface.OnClickListener {
        private int mType = 0;
        private String mUrl = null;
        public OnTwoBtnDialogPositiveBtnListener(int type, String url) {
            mType = type;
            mUrl = url;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Runs the action chosen when the dialog was built, passing the stored type and URL.
            procSubFunc(mType, mUrl);
        }
    }

    private class OnTwoBtnDialogNegativeBtnListener implements DialogInterface.OnClickListener {
        private int mType = 0;
        public OnTwoBtnDialogNegativeBtnListener(int type) {
            mType = type;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // No type has a negative action, so dismissing the dialog does nothing further.
            switch(mType) {
                default:
                    break;
            }
        }
    }

}
