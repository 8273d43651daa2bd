package com.almero.app.mms.ui.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.data.UsimManager;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.ui.RecipientListActivity;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.ui.widget.MsgPopupSimpleListAdapter;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgInfoUtil;
import com.almero.app.mms.util.Toast;
import com.almero.app.mms.util.ViewLinkUrlUtil;
import java.util.ArrayList;
import java.util.Observer;

/**
 * Fragment that shows one message and runs its detail actions: calling, adding to contacts, the
 * move and copy popups, spam registration and marking as read. It is an Observer so it can be
 * added to mObservable while the progress receiver is registered.
 */
public class DetailedMessageFragment extends Fragment implements
        SlideViewInterface, DetailedMessageInterface, View.OnClickListener,
        Observer {

    private static final boolean DEBUG = FeatureConfig.isLoggable();

    private ViewerData mViewerData;
    private Context mApplicationContext;
    private Activity mActivity;

    private String mAddress;
    /**
     * Static, so setting it from one fragment changes it for every instance.
     */
    private static boolean mUseHDIcon = false;
    private TelephonyManager mTelephonyManager;
    private AlertDialog mMainPopup = null;
    private AlertDialog mMsgInfoDialog = null;

    private final IntentFilter mHttpProgressFilter = new IntentFilter();
    private final BroadcastReceiver mHttpProgressReceiver;
    private ProgressUpdater mObservable;
    /**
     * Set only when the receiver was really registered, so unregisterReceiverForProgress never
     * unregisters a receiver that was not registered; unregisterReceiver throws
     * IllegalArgumentException in that case.
     */
    private boolean isRegisteredProgressReceiver;
    private boolean mIsPreviewMode;
    private boolean mIsVoLTE;

    private final PhoneStateListener mPhoneStateListener;

    /**
     * Holds the sub function type and URL taken when the dialog was built, so Yes runs with those
     * values.
     */
    private class OnTwoBtnDialogPositiveBtnListener implements
            DialogInterface.OnClickListener {
        private int mType;
        private String mUrl = null;

        public OnTwoBtnDialogPositiveBtnListener(int val, String url) {
            mType = val;
            mUrl = url;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            procSubFunc(mType, mUrl);
        }
    };

    private class OnTwoBtnDialogNegativeBtnListener implements
            DialogInterface.OnClickListener {
        private int mType;

        public OnTwoBtnDialogNegativeBtnListener(int val) {
            mType = val;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Declining does nothing.
        }
    };

    /**
     * Shows an info dialog and keeps it in mMsgInfoDialog so onStop can dismiss it. getMsgType()
     * must not be null. USIM messages pass true and fill only date, address, USIM status and body.
     */
    private void startMsgInfoActivity() {
        if (getMsgType().equalsIgnoreCase("mms")) {
            MsgInfoUtil.MmsInfoData data = new MsgInfoUtil.MmsInfoData();
            data.mReceiveTime = getDate();
            data.mReserveTime = getReserveTime();
            data.mThreadId = getThreadId();
            data.mBoxType = getCurrentBoxType();
            data.mSubject = getSubject();
            data.mPduType = getPduType();
            data.mMediaSize = getMessageSize();

            mMsgInfoDialog = MsgInfoUtil
                    .ViewMmsInfo(mActivity, data, true);
        } else {
            MsgInfoUtil.SmsInfoData objSms = new MsgInfoUtil.SmsInfoData();

            // Viewer type 4: message stored on the USIM
            if (mViewerData.getViewerType().intValue() == 4) {
                objSms.mReceiveTime = getDate();
                objSms.mAddress = getAddress();
                objSms.mUsimStatus = UsimManager.getUsimStatus(getBoxType(),
                        getRead());
                objSms.mMsgBody = getBody(); // SMS Contents
                mMsgInfoDialog = MsgInfoUtil.ViewSmsInfo(mActivity, objSms,
                        true);
            } else {
                objSms.mReceiveTime = getDate();
                objSms.mAddress = getAddress();
                objSms.mMsgBody = getBody();
                objSms.mBoxType = getBoxType();
                objSms.mExtboxType = getExtraBoxType();
                objSms.mReserveTime = getReserveTime();
                objSms.mSubMsgType = getSubMsgType();
                mMsgInfoDialog = MsgInfoUtil.ViewSmsInfo(mActivity, objSms,
                        false);
            }
        }

    }

    private void startViewLinkUrl() {
        if (!TextUtils.isEmpty(getUrlCallback())) {
            ViewLinkUrlUtil.viewLinkUrl(mActivity, getUrlCallback());
        } else {
            Toast toast = Toast.makeText(mActivity,
                    getString(R.string.str_not_link_url), 0);
            toast.show();
        }
    }

    /**
     * Maps the extra box type for the MMS info dialog: 100 stays 100, 110 becomes 3 and 5 stays 5.
     * Any other value falls back to getBoxType(), which is unboxed here, so a null box type throws
     * NullPointerException.
     */
    private int getCurrentBoxType() {
        int boxType = getExtraBoxType();
        if (boxType == 100) {
            return 100;
        } else if (boxType == 110) {
            return 3;
        } else if (boxType == 5) {
            return 5;
        }

        return getBoxType();
    }

    /**
     * USIM messages take the number from the address. Other messages use the recipients: exactly
     * one recipient with a number and no KPAS address is called. More than one opens the recipient
     * list and returns without calling. Otherwise number stays null and isCallNumber shows the
     * cannot-call toast.
     */
    public void startCallActivity() {
        String number = null;

        if (mViewerData.getViewerType().intValue() == 4) {
            Contact contact = Contact.get(getAddress(), false);
            number = contact.getNumber();
        } else {
            ContactList contactList = ContactList.getByIds(
                    this.getRecipientIds(), false);
            if (contactList != null && contactList.size() == 1
                    && !TextUtils.isEmpty(contactList.get(0).getNumber())
                    && contactList.containsKPASAddress() == false) {
                Contact contact = contactList.get(0);
                number = contact.getNumber();
            } else if (contactList != null && contactList.size() > 1) {
                startRecipientListActivity();
                return;
            }
        }

        // Numbers may be separated with ';', call the first one
        String callNum = number;
        if (number != null) {
            // For example "0101;0102" gives "0101". A number without ';' is used whole.
            String[] mAddress = number.split(";");
            callNum = mAddress[0];
        }

        if (isCallNumber(callNum)) {
            boolean IS_VOLTE = mIsVoLTE;
            // On single LTE models the roaming state decides instead of mIsVoLTE: not roaming
            // counts as VoLTE.
            if (!FeatureConfig.isSingleLTE()) {
                IS_VOLTE = mIsVoLTE;
            } else {
                if (false == TelephonyManager.getDefault().isNetworkRoaming()) {
                    IS_VOLTE = true;
                } else {
                    IS_VOLTE = false;
                }
            }

            if (IS_VOLTE == false) {
                Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri
                        .fromParts("tel", callNum, null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
            } else {
                Intent intent = new Intent(
                        "android.intent.action.CALL_PRIVILEGED",
                        Uri.fromParts("tel", callNum, null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     * Only the first recipient is offered, and an empty number does nothing. Numbers that
     * Telephony.Mms.isEmailAddress accepts go in the "email" extra, all others in "phone".
     */
    private void startAddToContacts() {
            ContactList contactList = ContactList.getByIds(this.getRecipientIds(), false);
            if (contactList != null) {
                Contact contact = contactList.get(0);
                if (contact != null) {
                    String number = contact.getNumber();
                    if (!TextUtils.isEmpty(number)) {
                        Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
                        intent.setType("vnd.android.cursor.item/contact");
                        if (Telephony.Mms.isEmailAddress(number)) {
                            intent.putExtra("email", number);
                        } else {
                            intent.putExtra("phone", number);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        mActivity.startActivity(intent);
                    }
                }
            }
    }
    
    /**
     * One list entry per ';'-separated address; for example "a;b;c" gives three entries.
     * String.split drops trailing empty parts, so "a;b;" gives two. A null or empty address opens
     * nothing.
     */
    private void startRecipientListActivity() {
        ArrayList<String> numberList = new ArrayList<String>();
        if(!TextUtils.isEmpty(getAddress())) { 
            String[] mNumberList = getAddress().split(";");
            int numberSize = mNumberList.length;
            for (int i = 0; i < numberSize; i++) {
                numberList.add(mNumberList[i]);
            }
            Intent intent = new Intent(mActivity, RecipientListActivity.class);
            intent.putExtra("recipientList", numberList);
            startActivity(intent);
        }
        return;
    }
    
    /**
     * Returns false only after showing the cannot-call warning, so callers need no toast of their
     * own.
     */
    private boolean isCallNumber(String number) {
        // An empty number or an e-mail address ('@') cannot be called
        if (TextUtils.isEmpty(number) || number.contains("@")) {
            WarningDoNotCall(mActivity);
        } else {
            return true;
        }
        return false;
    }

    private static void WarningDoNotCall(Context context) {
        Toast toast = Toast.makeText(context,
                context.getString(R.string.msg_cannot_call), 0);
        toast.show();
    }

    /**
     * Only one main popup exists at a time. If one is showing, nothing happens; a dismissed one is
     * dropped and rebuilt. The first item is always added. The USIM items are added only when the
     * USIM check passes. The click handler switches on the adapter's item id, not the position.
     */
    public void openMovePopupInThread() {
        String[] mMenuList = mActivity.getResources().getStringArray(
                R.array.popup_menu_move_in_thread);

        if (mMainPopup != null) {
            if (mMainPopup.isShowing()) {
                return;
            }
            mMainPopup = null;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter(
                mActivity);

        adapter.addItem(mMenuList[0]);

        Log.e("@@@@@@@@@@@@", "@@@@@@@@@@@@ - 222mAddress:" + mAddress);

        String usimMsgAddress = mAddress;
        // On LG vendor builds the USIM check uses the origin address instead of mAddress.
        if (FeatureConfig.isLGVendor()) {
            usimMsgAddress = getOriginAddress();
        }

        if (UsimManager.checkValidDataInUsim(mApplicationContext,
                this.getMsgType(), usimMsgAddress, this.getSubMsgType(),
                this.getBoxType())) {
            adapter.addItem(mMenuList[1]);
            adapter.addItem(mMenuList[2]);
        }

        if (adapter != null) {
            final DialogInterface.OnClickListener popupClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    switch (adapter.getListItemId(arg1)) {
                    case 0:
                        MoveToPerm();
                        break;
                    case 1:
                        MoveToUsim();
                        break;
                    case 2:
                        CopyToUsim();
                        break;
                    }
                }
            };
            builder.setAdapter(adapter, popupClickListener);
            builder.setNegativeButton(R.string.str_cancel, null);
            mMainPopup = builder.create();
            mMainPopup.setTitle(mActivity.getString(R.string.str_move_n_copy));
            mMainPopup.show();
        }
    }

    /**
     * Same rules as openMovePopupInThread, but the first item moves the message back to the
     * thread.
     */
    public void openMovePopupInPerm() {
        String[] mMenuList = mActivity.getResources().getStringArray(
                R.array.popup_menu_move_in_perm);
        if (mMainPopup != null) {
            if (mMainPopup.isShowing()) {
                return;
            }
            mMainPopup = null;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter(
                mActivity);

        adapter.addItem(mMenuList[0]);

        Log.e("@@@@@@@@@@@@", "@@@@@@@@@@@@ - 333mAddress:" + mAddress);

        String usimMsgAddress = mAddress;
        if (FeatureConfig.isLGVendor()) {
            usimMsgAddress = getOriginAddress();
        }

        if (UsimManager.checkValidDataInUsim(mApplicationContext,
                this.getMsgType(), usimMsgAddress, this.getSubMsgType(),
                this.getBoxType())) {
            adapter.addItem(mMenuList[1]);
            adapter.addItem(mMenuList[2]);
        }

        if (adapter != null) {
            final DialogInterface.OnClickListener popupClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    switch (adapter.getListItemId(arg1)) {
                    case 0:
                        MoveToThread();
                        break;
                    case 1:
                        MoveToUsim();
                        break;
                    case 2:
                        CopyToUsim();
                        break;

                    }
                }
            };
            builder.setAdapter(adapter, popupClickListener);
            builder.setNegativeButton(R.string.str_cancel, null);
            mMainPopup = builder.create();
            mMainPopup.setTitle(mActivity.getString(R.string.str_move_n_copy));
            mMainPopup.show();
        }
    }

    /**
     * Every item in the array is always added; no USIM check is made here.
     */
    public void openMovePopupInUsim() {
        String[] mMenuList = mActivity.getResources().getStringArray(
                R.array.popup_menu_save_in_usim);

        if (mMainPopup != null) {
            if (mMainPopup.isShowing()) {
                return;
            }
            mMainPopup = null;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter(
                mActivity);

        for (int i = 0; i < mMenuList.length; i++) {
            adapter.addItem(mMenuList[i]);
        }

        if (adapter != null) {
            final DialogInterface.OnClickListener popupClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    switch (adapter.getListItemId(arg1)) {
                    case 0:
                        MoveToThread();
                        break;
                    case 1:
                        CopyToThread();
                        break;
                    case 2:
                        MoveToPerm();
                        break;
                    }
                }
            };
            builder.setAdapter(adapter, popupClickListener);
            builder.setNegativeButton(R.string.str_cancel, null);
            mMainPopup = builder.create();
            mMainPopup.setTitle(mActivity.getString(R.string.str_move_n_copy));
            mMainPopup.show();
        }
    }

    /**
     * The popup is built only when the menu array has exactly two entries; otherwise nothing is
     * shown. The click handler switches on the raw position, which stays correct because the only
     * item that can be left out is the last one.
     */
    public void openRegisterSpamPopup() {
        String[] mMenuList = mActivity.getResources().getStringArray(
                R.array.popup_menu_register_spam);
        if (mMainPopup != null) {
            if (mMainPopup.isShowing()) {
                return;
            }
            mMainPopup = null;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter(
                mActivity);

        if (mMenuList.length == 2) {
            adapter.addItem(mMenuList[0]);
            // On LG vendor builds the second item is left out for sub message types 303 to 310.
            // getSubMsgType() is read only on those builds, because of short-circuit evaluation.
            if (!(FeatureConfig.isLGVendor() && (this
                    .getSubMsgType().intValue() == 309
                    || this.getSubMsgType().intValue() == 308
                    || this.getSubMsgType().intValue() == 310
                    || this.getSubMsgType().intValue() == 305
                    || this.getSubMsgType().intValue() == 307
                    || this.getSubMsgType().intValue() == 306
                    || this.getSubMsgType().intValue() == 303 || this
                    .getSubMsgType().intValue() == 304))) {
                adapter.addItem(mMenuList[1]);
            }

            if (adapter != null) {
                final DialogInterface.OnClickListener popupClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        switch (arg1) {
                        case 0:
                            // Registering the number asks for confirmation first (15002), then
                            // runs sub function 110.
                            procDialog(R.string.menu_register_spam_num,
                                    R.string.str_register_spam_num_question,
                                    15002, 110, null);
                            break;

                        case 1:
                            procRegisterSpamWord();
                            break;
                        }
                    }
                };
                builder.setAdapter(adapter, popupClickListener);
                builder.setNegativeButton(R.string.str_cancel, null);
                mMainPopup = builder.create();
                mMainPopup.setTitle(mActivity.getString(R.string.str_register_spam));
                mMainPopup.show();
            }
        }
    }

    /**
     * Type 15001 shows a toast and runs the sub function at once, and the title is not used. Type
     * 15002 waits for Yes. Any other dialog type does nothing.
     */
    public void procDialog(int title, int msg, int dialogType, int subfuc,
            String url) {
        final int subFuncType = subfuc;
        final String anchor_url = url;

        switch (dialogType) {
        case 15001:
            // Show the message and run the sub function right away
            Toast toast = Toast.makeText(mActivity, mActivity.getString(msg),
                    0);
            toast.show();
            procSubFunc(subFuncType, anchor_url);
            break;
        case 15002:
            // Ask for confirmation before running the sub function
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title);
            builder.setMessage(mActivity.getString(msg));
            String p_text = mActivity.getString(R.string.str_yes);
            String n_text = mActivity.getString(R.string.str_no);
            builder.setPositiveButton(p_text,
                    new OnTwoBtnDialogPositiveBtnListener(subFuncType,
                            anchor_url));
            builder.setNegativeButton(n_text,
                    new OnTwoBtnDialogNegativeBtnListener(subFuncType));
            builder.show();
            break;
        }
    }

    /**
     * Runs the action chosen in procDialog. Unknown types are ignored.
     */
    private void procSubFunc(int subFuncType, String anchor_url) {
        switch (subFuncType) {
        case 110:
            // Register the sender as a spam number, asking first when it already exists
            if (SpamManagePersister.isExistSpamKeyForAdd(mActivity,
                    "spamnum", getAddress()) == 41) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.menu_register_spam_num);
                builder.setMessage(R.string.str_spam_del_duplicated_items);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            SpamManagePersister.deleteDuplicatedSpam(
                                    mActivity,
                                    "spamnum",
                                    getAddress());
                            fnRegiterSpamNum(false);
                            dialog.cancel();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:

                            dialog.cancel();
                            break;
                        default:
                            break;
                        }
                    }
                };
                builder.setNegativeButton(R.string.no, okListener)
                        .setPositiveButton(R.string.yes, okListener);
                builder.show();
            } else {
                this.fnRegiterSpamNum(false);
            }
            break;
        case 115:

            // The host activity is finished only in single pane mode; in dual pane mode it stays
            // open.
            if (!isDualPane()) {
                mActivity.finish();
            }
            break;
        case 116:
            startSave2MemoActivity();

            break;
        case 117:
            startSave2CalendarActivity();
            break;
        case 118:
            startSaveAttachedFileListActivity();
            break;
        }
    }

    /**
     * Skipped for viewer types 5 and 6 and when read flag, URI or box type is null. Acts only on
     * unread messages (read 0) in box 1 or 101. processRead runs before any read confirmation.
     */
    public void readMessage() {
        if (DEBUG) {
            Log.e(DetailedMessageFragment.class.getSimpleName(),
                    "readConfirm");
        }

        if ((mViewerData.getViewerType().intValue() != 5)
                && (mViewerData.getViewerType().intValue() != 6)) {
            if (this.getRead() != null && this.getUri() != null
                    && this.getBoxType() != null) {
                if ((this.getRead().intValue() == 0)
                        && ((this.getBoxType().intValue() == 1) || (this
                                .getBoxType().intValue() == 101))) {
                    boolean isSms = false;
                    processRead();
                    if (this.getMsgType() != null
                            && this.getMsgType().equalsIgnoreCase(
                                    "sms")) {
                        isSms = true;
                        // An SMS read confirmation is sent only when read confirm is 1 on KT
                        // vendor builds.
                        if ((this.getReadConfirm() != null)
                                && (1 == this
                                        .getReadConfirm().intValue())
                                && (FeatureConfig.isKTVendor())) {
                            processReadConfirm(isSms);
                        }
                    } else {
                        // An MMS read report is processed only when read confirm is 128 and send
                        // read confirm is set to anything but 128.
                        if ((this.getReadConfirm() != null)
                                && (this.getReadConfirm().intValue() == 128)
                                && (this.getSendReadConfirm() != null)
                                && (this.getSendReadConfirm().intValue() != 128)
                                && (this.getUri() != null)) {
                            processReadConfirm(isSms);
                        }
                    }
                }
            }
        }
    }

    /**
     * For viewer types 5 and 6 the menu is left untouched. USIM messages show calls when the
     * address is not empty. Others show calls for one recipient with a number that is neither
     * e-mail nor KPAS, or for more than one recipient, where calling opens the recipient list.
     */
    private void setVisibleVoiceCall(Menu menu) {
        boolean visibleVoiceCall = false;

        if (mViewerData.getViewerType().intValue() == 5
                || mViewerData.getViewerType().intValue() == 6) {
            // Nothing..
        } else if (mViewerData.getViewerType().intValue() == 4) {
            if (!TextUtils.isEmpty(getAddress())) {
                visibleVoiceCall = true;
            }
           
        } else {
            if (!TextUtils.isEmpty(this.getRecipientIds())) {
                ContactList contactList = ContactList.getByIds(
                        this.getRecipientIds(), false);
                if (contactList != null && contactList.size() == 1
                        && !TextUtils.isEmpty(contactList.get(0).getNumber())) {
                    if (contactList.containsEmail()) {
                        visibleVoiceCall = false;
                    } else {
                    	if(contactList.containsKPASAddress() == false) {
                            visibleVoiceCall = true;
                    	}
                    }
                } else if (contactList != null && contactList.size() > 1) {
                    visibleVoiceCall = true;
                }
            }
        }

        if (mViewerData.getViewerType().intValue() != 5
                && mViewerData.getViewerType().intValue() != 6) {
            if (visibleVoiceCall) {
                menu.findItem(R.id.menu_detail_voicecall).setVisible(
                        visibleVoiceCall);
                menu.findItem(R.id.menu_detail_voltecall).setVisible(
                        visibleVoiceCall);
            } else {
                // Hidden call items are removed, not just made invisible, so later findItem calls
                // for them return null.
                menu.removeItem(R.id.menu_detail_voicecall);
                menu.removeItem(R.id.menu_detail_voltecall);
            }
        }
    }

    /**
     * The broadcast and the service state listening happen only outside preview mode and while
     * attached. onPause stops the listening with LISTEN_NONE.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!mIsPreviewMode && mActivity != null) {
            Intent i = new Intent("com.almero.app.lvengine.appcreate");
            i.putExtra("appnum", 12);
            mActivity.sendBroadcast(i);
            if (FeatureConfig.isKTModel() && mTelephonyManager != null) {
                mTelephonyManager.listen(mPhoneStateListener,
                        PhoneStateListener.LISTEN_SERVICE_STATE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!mIsPreviewMode && mActivity != null) {
            // onStop sends the same broadcast again, so a pause followed by a stop sends it twice.
            Intent i = new Intent("com.almero.app.lvengine.appdestroy");
            i.putExtra("appnum", 4);
            mActivity.sendBroadcast(i);
            if (FeatureConfig.isKTModel() && mTelephonyManager != null) {
                mTelephonyManager.listen(mPhoneStateListener,
                        PhoneStateListener.LISTEN_NONE);
            }
        }
    }


    /**
     * The progress receiver lives from onStart to onStop.
     */
    @Override
    public void onStart() {
        registerReceiverForProgress();

        super.onStart();
    }

    @Override
    public void onStop() {
        unregisterReceiverForProgress();

        super.onStop();

        // Both dialogs are dismissed when stopping. mMainPopup keeps its reference, and the open
        // methods drop it once it is no longer showing.
        MsgInfoUtil.DialogDismiss(mMsgInfoDialog);
        mMsgInfoDialog = null;

        if (mMainPopup != null) {
            mMainPopup.dismiss();
        }

        if (!mIsPreviewMode && mActivity != null) {
            Intent i = new Intent("com.almero.app.lvengine.appdestroy");
            i.putExtra("appnum", 4);
            mActivity.sendBroadcast(i);
        }
    }

    /**
     * Registers only in dual pane mode outside preview mode. The receiver and the observer are
     * added together, and the flag records it for the matching unregister.
     */
    private void registerReceiverForProgress() {
        if (!mIsPreviewMode && isDualPane()) {
            mActivity.registerReceiver(mHttpProgressReceiver,
                    mHttpProgressFilter);
            mObservable.addObserver(this);
            isRegisteredProgressReceiver = true;
        }
    }

    /**
     * The flag makes a second call, or a call with no earlier registration, do nothing.
     */
    private void unregisterReceiverForProgress() {
        if (!mIsPreviewMode && isDualPane() && isRegisteredProgressReceiver) {
            mObservable.deleteObserver(this);
            mActivity.unregisterReceiver(mHttpProgressReceiver);
            isRegisteredProgressReceiver = false;
        }
    }

    private void setUseHDIcon(boolean useHDIcon) {
        mUseHDIcon = useHDIcon;
    }
}
