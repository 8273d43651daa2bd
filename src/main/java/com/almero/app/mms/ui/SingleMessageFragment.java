/*
 * Shows a single SMS, MMS or USIM message as a one-row list in a fragment and runs the actions
 * offered in its options menu. initActivityState and initViewerData turn the fragment arguments
 * into a ViewerData, a recipient list and a content URI. loadMessageContent then either builds the
 * row from the ViewerData or queries the provider through BackgroundQueryHandler, whose first
 * result row is copied into a MatrixCursor for MessageListAdapter; an empty result closes the
 * viewer. Each adapter data change marks a read check pending, and ReadHandler runs that check to
 * mark the message read and send read reports or read confirms. Delete, restore and USIM move or
 * copy run as async deletes or AsyncTasks that share one progress popup and report with toasts.
 * Receivers, listeners and the content observer are registered and removed in paired lifecycle
 * callbacks.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.provider.TelephonyExtend;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.FileExistException;
import com.almero.app.mms.MemoryException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.data.UsimManager;
import com.almero.app.mms.data.Viewer;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.data.header.CommonDataHeader;
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.data.header.UsimDataHeader;
import com.almero.app.mms.transaction.CBSMessagingNotification;
import com.almero.app.mms.transaction.MessagingNotification;
import com.almero.app.mms.transaction.MmsMessageSender;
import com.almero.app.mms.transaction.TransactionService;
import com.almero.app.mms.transaction.transConfig;
import com.almero.app.mms.ui.widget.ChatActionBar;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.ui.widget.MsgPopupSimpleListAdapter;
import com.almero.app.mms.util.AddressUtils;
import com.almero.app.mms.util.ContentBoxPersister;
import com.almero.app.mms.util.CustomMenuItem;
import com.almero.app.mms.util.IncomingResponse;
import com.almero.app.mms.util.JoynNotifier;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.MessageRecycler;
import com.almero.app.mms.util.MsgInfoUtil;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.Toast;
import com.almero.app.mms.util.ViewLinkUrlUtil;
import com.almero.app.mms.util.cache.ItemCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SingleMessageFragment extends ChattingBaseFragment  implements
        Contact.UpdateListener, Contact.InvalidCacheListener {
	private static final String TAG = "Mms/singleFragment";
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	private static final boolean TRACE = false;
	
	/**
	 * The what value that mHandler handles by saving a vCalendar part to external storage and then
	 * showing the result code.
	 */
	private static final int EVENT_SAVE_VCALENDAR		= 0;
	
    /**
     * Tokens passed to BackgroundQueryHandler. Each async query, update or delete carries one, the
     * complete callbacks switch on it, and cancelOperation uses it to drop a still-pending request
     * of the same kind before a new one starts.
     */
    private static final int QUERY_MESSAGE_TOKEN        = 9100;
    private static final int DELETE_MESSAGE_TOKEN       = 9700;
    private static final int READ_MESSAGE_TOKEN         = 9900;
    private static final int READ_CONFIRM_MESSAGE_QUERY_TOKEN = 13;
    private static final int COMPLETE_SEND_READ_CONFIRM = 23;

    /**
     * Sub-function code for CommonDialogListener; a click on a dialog built with this code sends a
     * retrieve request for the MMS.
     */
    private static final int SUBFUC_RETRIEVE_MMS = 10012;

    /**
     * List ids for the move-to-USIM and copy-to-USIM popup items; the click listeners in
     * showMoveAndCopySubMenu and showMoveAndCopyMenu switch on these ids, not on row positions.
     */
    private static final int MENU_USIM_MOVE = 1;
    private static final int MENU_USIM_COPY = 2;

    /**
     * Item ids for the context submenu built by showContextSubMenu; a click runs the attached-file
     * list, the memo or the calendar action for the item.
     */
    private static final int MENU_ID_MATCH_TEXT_ATTACHED_FILE   = 1013;
    private static final int MENU_ID_MATCH_TEXT_SAVE_2MEMO      = 1015;
    private static final int MENU_ID_MATCH_TEXT_SAVE_2CALENDAR  = 1016;

    /**
     * What values handled by mMessageListItemHandler, which initMessageList hands to the list
     * adapter through setMsgListItemHandler.
     */
    private static final int MSG_LIST_DELIVERY_CANCEL           = 0x80000010;
    private static final int MSG_LIST_SAVE_VCALENDAR            = 0x40;
    private static final int MSG_SHOW_CONFIRM_DIALOG_LIST_IMG   = 0x80;
    private static final int MSG_LIST_REFRESH                   = 0x100;

    /**
     * Carrier codes stored in mVoLTEVendor by setVoLTE and read by getCallIcon to choose the
     * action bar call icon.
     */
    private static final int VOLTE_VENDOR_SKT  = 5;
    private static final int VOLTE_VENDOR_LG   = 6;
    private static final int VOLTE_VENDOR_KT   = 8;
    private static final int VOLTE_VENDOR_NONE = 9;
	
	/**
	 * Static, so this value and mUseHDIcon are shared by every instance of the fragment in the
	 * process and keep their values across detach and reattach.
	 */
	private static int mVoLTEVendor = VOLTE_VENDOR_NONE;
	private static boolean mUseHDIcon = false;
	
    /**
     * Columns read by readReplySms through getColumnIndex, so these names must match those
     * lookups; startReadConfirmMessageQuery runs the query that uses them.
     */
    private static final String[] READ_CONFIRM_PROJECTION = new String[] {
        "x_msg_type",
        "_id",
        "body",
        "x_sub_msg_type",
        "protocol",
        "x_tid",
    };
    
    /**
     * Used by loadMessageContent for the pull type, the MMS preview type and default types whose
     * message type is not sms. The result row is copied by column name into
     * MessageListAdapter.PROJECTION, so any column listed here but absent from that projection is
     * dropped during the copy.
     */
    static final String[] MMS_PROJECTION = new String[] {
        "_id",
        "thread_id",
        "address",
        "sub",
        "sub_cs",
        "date",
        "read",
        "m_type",
        "msg_box",
        "d_rpt",
        "rr",
        "x_extra_boxtype",
        "x_sub_msg_type",
        "x_reserve_time",
        "x_ori_address",
        "x_auth",
        "x_msg_type",
        "date_sent"
    };

    /**
     * SMS counterpart of MMS_PROJECTION, chosen by loadMessageContent when a default viewer type
     * carries the message type sms.
     */
    static final String[] SMS_PROJECTION = new String[] {
        "_id",
        "thread_id",
        "address",
        "body",
        "date",
        "read",
        "type",
        "x_extra_boxtype",
        "x_sub_msg_type",
        "x_reserve_time",
        "x_ori_address",
        "x_send_read_confirm",
        "x_auth",
        "x_msg_type",
        "date_sent"
    };
	
    /**
     * List chosen in initViewerData; for non-preview types its getViewerData supplies the live
     * ViewerData that this fragment's getViewerData returns.
     */
    private MessageList  mMessageList;
    /**
     * From the thread_connected argument. When true, finishing pops the fragment back stack; when
     * false, the whole viewer is asked to close instead.
     */
    private boolean      mThreadConnected;
    /**
     * ViewerData taken from the arguments, or null when initViewerData finds none in the list.
     * Most code reads the live copy through getViewerData rather than this field.
     */
    private ViewerData   mViewerData;

	/**
	 * Single slot shared by every list popup; each show method refuses to open a second popup
	 * while this one is showing and drops a stale one.
	 */
	private AlertDialog mPopupList = null;
    private Activity mActivity;
    private Context mApplicationContext;
    /**
     * Recipient numbers joined with commas, set in initActivityState. Used as the reply address,
     * for the movable check and as the address of USIM entries.
     */
    private String mAddress = null;
    /**
     * Set by initialize when replying is not possible; onPrepareOptionsMenu hides the reply group
     * while it is true.
     */
    private boolean mHideBottomPanel = false;
    /**
     * True from onStop until the next onStart; isForeground returns its inverse.
     */
    private boolean mStopped = false;
    private boolean mFinishedActivity = false;
    /**
     * Set by finishSelf when the fragment is not resumed, so the pop is deferred;
     * checkPendingRemove in onResume consumes it.
     */
    private boolean mPossiblePendingRomove = false;
    /**
     * Set when the single recipient is a KPAS address; onPrepareOptionsMenu then keeps reply and
     * move hidden.
     */
    private boolean mIsKPASCBSMsg = false;
    /**
     * Observer on the message URI, registered by registerObserver and unregistered in onDestroy.
     */
    private ContentObserver mMsgObserver = null;
    /**
     * True for the SMS and MMS preview types. It turns off read marking and read reports, skips
     * recipient loading and switches the options menu to the preview group.
     */
    private boolean mIsPreview = false;
    /**
     * Language of the locale seen in onActivityCreated; onConfigurationChanged compares the new
     * language against it to detect a language switch.
     */
    private String m_SettingLanguageString = null;
    /**
     * VoLTE flag set by setVoLTE from the indicator broadcast; dialContact reads it when placing
     * the call.
     */
    private boolean mIsVoLTE = false; 
    /**
     * Last HD voice setting received on the carrier model; the phone state listener combines it
     * with the service and roaming state.
     */
    private boolean mIsHDVoiceOn = false;
    
    /**
     * Set by checkSMSOlny when memory is invalid or low. In SMS only mode an email recipient hides
     * the reply panel, and the flag is passed to the from-number editor.
     */
    private boolean mSMSOnly;
    /**
     * One progress popup shared by move, copy, delete and restore; each show method dismisses the
     * current one before replacing it.
     */
    private ProgressDialog mSavingDlog;

    /**
     * Created lazily by deleteSpamMessage for MMS deletes when the PDU load manager is enabled;
     * the data-set listener later purges the cache entries it describes.
     */
    private ItemCacheUtils mItemCacheUtils = null;

    /**
     * Notifier built by deleteSpamMessage and reported in onDeleteComplete once the provider
     * delete has finished.
     */
    private JoynNotifier mJoynNotifier;
	/**
	 * Confirm dialog built by confirmDialog; a new one replaces any that is showing, and onStop
	 * dismisses it.
	 */
	private AlertDialog mAlertDialog;
	private AlertDialog mSelectdialog = null;
	private AlertDialog mMemoryDialog = null;


	/**
	 * Holds either the message info dialog or the memo dialog; it is dismissed on stop and
	 * destroy, and before a memo dialog replaces it.
	 */
	private AlertDialog mMsgInfoDialog;
	/**
	 * Adapter created once in initMessageList. Its cursor is only ever set to null or to a one-row
	 * MatrixCursor built by buildFromCursor or buildFromViewerData, so the list shows at most one
	 * message.
	 */
	private MessageListAdapter mMsgListAdapter;
    private MessageListItemParent mMsgListParent;
    private MessageListView mMsgListView;
    private boolean mPossiblePendingNotification;
    private ContactList mRecipients;
    /**
     * Created in onActivityCreated; every async provider query, update and delete in this fragment
     * goes through it.
     */
    private BackgroundQueryHandler mBackgroundQueryHandler;
    private ContentResolver mContentResolver;
    /**
     * Content URI of the shown message, chosen in initActivityState from the viewer type; queries,
     * read updates and read reports all address it.
     */
    private Uri mUri;
    private MessageItem mSelectedItem;
    /**
     * Item for the single list row, built on first use by getSingleMessageItem and then reused by
     * the detail menu actions.
     */
    private MessageItem mSingleMessageItem;
    
    
    private ChatActionBar mActionBar;
    /**
     * Obtained only on the carrier model; onResume and onPause attach and detach the service state
     * listener through it.
     */
    private TelephonyManager mTelephonyManager;
    
    
    /**
     * Handler given to the list adapter. Messages that arrive while the fragment is being removed
     * or is not resumed are dropped without effect.
     */
    private final Handler mMessageListItemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (isRemoving() || !isResumed()) {
        		return;
        	}
            switch (msg.what) {
                case MSG_LIST_DELIVERY_CANCEL: {
                    // Looks the item up only in the adapter cache with no cursor fallback, so a
                    // message that is not cached yet is ignored.
                    MessageItem msgItem =
                        getMessageItem("mms", (Long) msg.obj, false);
                    if (msgItem != null) {
                        Intent intent =
                        	new Intent(mApplicationContext, TransactionService.class);
                        intent.setAction("android.intent.action.ACTION_DELIVERY_CANCEL");
                        intent.putExtra("uri", msgItem.mMessageUri.toString());
                        mActivity.startService(intent);
                    }
                    break;
                }
                case MSG_LIST_REFRESH:
                	if (mMsgListView != null) {
                		mMsgListView.invalidateViews();
                	}
                	break;
                case MSG_LIST_SAVE_VCALENDAR:
                	// The id travels in arg1, an int; zero or negative values are ignored.
                	long msgId = msg.arg1;
                	if (msgId > 0) {
                		procSaveVcalendar(msgId);
                	}
                	break;
                case MSG_SHOW_CONFIRM_DIALOG_LIST_IMG:
                    MessageItem messageItem =
                        getMessageItem("mms", (Long) msg.obj, false);
                    if (messageItem != null) {
                    	// A Yes click sends a retrieve request for this MMS and redraws the list;
                    	// passing alert as false adds a No button as well.
                    	CommonDialogListener cdl = new CommonDialogListener( messageItem, SUBFUC_RETRIEVE_MMS );
                    	confirmDialog(R.string.roaming_fee_free_title, 
                    			R.string.roaming_fee_free_confirm_dialog_String,
                    			cdl, false);
                    }
                	
                    break;
                    
                default:
                    Log.w(TAG, "Unknown message: " + msg.what);
                    break;
            }
        }
    };
    
    private final IntentFilter mPopupNotiFilter = new IntentFilter();
    {
    	mPopupNotiFilter.addAction( "com.almero.app.mms.action.NOTIFICATION" );
    	mPopupNotiFilter.setPriority(1000);
    }
    
    /**
     * Registered in onActivityCreated and unregistered in onDestroy. Each broadcast updates the
     * VoLTE and HD icon state and invalidates the options menu, so onPrepareOptionsMenu redraws
     * the call icon through getCallIcon.
     */
    private final BroadcastReceiver mVoLTEReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Three rules: the carrier model takes the HDVoice extra alone and leaves the HD icon
        	// flag as it is, single-LTE models also require not roaming, and all others also
        	// require VoLTEPreferred, which counts as true when the extra is absent.
        	if (intent.getAction().equals("com.almero.action.VoLTE_INDICATOR_VISIBLE")) {
                if(FeatureConfig.isKTModel()){
                	setVoLTE(intent.getBooleanExtra("HDVoice",false), intent.getStringExtra("MobileCarrier"));
                	if (DEBUG) Log.d(TAG, "mIsVoLTE : " + mIsVoLTE);
                } else if (FeatureConfig.isSingleLTE()) {
                    setVoLTE( !TelephonyManager.getDefault().isNetworkRoaming() && intent.getBooleanExtra("HDVoice",false), intent.getStringExtra("MobileCarrier"));
                    setUseHDIcon(!TelephonyManager.getDefault().isNetworkRoaming() && intent.getBooleanExtra("HDVoice", false));
                } else {
        			setVoLTE((intent.getBooleanExtra("HDVoice",false) && intent.getBooleanExtra("VoLTEPreferred",true)), intent.getStringExtra("MobileCarrier"));
                    setUseHDIcon(intent.getBooleanExtra("HDVoice", false) && intent.getBooleanExtra("VoLTEPreferred", true));
        		}
        		if (mActivity != null ) mActivity.invalidateOptionsMenu();
        	} else if (intent.getAction().equals("com.almero.callmode.HDVoiceOnOff.SETTINGS")) {
        		if (FeatureConfig.isKTModel()){
        			mIsHDVoiceOn = intent.getBooleanExtra("set", true);
        			setUseHDIcon(mIsHDVoiceOn);
               		if (DEBUG) Log.d(TAG, "mUseHDIcon : " + mUseHDIcon);
        			if (mActivity != null ) mActivity.invalidateOptionsMenu();
        		}
        	}
        }
    };
    
    /**
     * Registered only on KT models, in onResume, and removed in onPause. The HD icon shows only
     * when HD voice is on, the service state is in service and the phone is not roaming.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState state) {
			// Example: HD voice on but the state out of service gives false, so getCallIcon falls
			// back to the plain call icon on the next menu refresh.
			setUseHDIcon(mIsHDVoiceOn && (state.getState() == ServiceState.STATE_IN_SERVICE) && !TelephonyManager.getDefault().isNetworkRoaming());
       		if (DEBUG) Log.d(TAG, "mUseHDIcon : " + mUseHDIcon);
			if (mActivity != null ) mActivity.invalidateOptionsMenu();
		}
	};
	
    /**
     * Registered in onStart and unregistered in onStop, so progress broadcasts reach the adapter
     * only while the fragment is started.
     */
    private final IntentFilter mHttpProgressFilter = new IntentFilter();
    {
        mHttpProgressFilter.addAction( "android.intent.action.TRANSACTION_COMPLETED_ACTION" );
        mHttpProgressFilter.addAction( "com.almero.app.mms.PROGRESS_STATUS" );
    }
    
    private final BroadcastReceiver mHttpProgressReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent != null && mMsgListAdapter != null) {
            	mMsgListAdapter.updateProgress( intent );
            }
        }        
    };
    
    /**
     * Time of the last accepted voice call click, compared by isClickedButton for debouncing; zero
     * means no click yet.
     */
    private long mClickEventTime = 0;
    private boolean isThreadConnected()
	{
		return mThreadConnected;
	}
    
    /**
     * Invalid memory and low memory both force SMS only; otherwise the flag is cleared. initialize
     * calls this before deciding whether the reply panel is hidden.
     */
    public void checkSMSOlny() {
    	if (MemoryUtil.isInvalidMemory())
            mSMSOnly = true;
        else if (MemoryUtil.isLowMemory())
            mSMSOnly = true;
        else
            mSMSOnly = false;
    }
        
    /**
     * Debug helper that prefixes the thread id and a method name read from a fixed depth of the
     * current stack trace, so the name shown depends on how deep the call chain to this method is.
     */
    private static void log(String logMsg) {
        Thread current = Thread.currentThread();
        long tid = current.getId();
        String methodName = current.getStackTrace()[3].getMethodName();
        Log.d(TAG, new StringBuilder(32).append("[").append(tid)
                .append("] [").append(methodName).append("] ").append(logMsg).toString());
    }
    

	/**
	 * Click listener shared by confirm dialogs. mSubFunc selects the action; a code with no case
	 * only dismisses the dialog.
	 */
	private class CommonDialogListener implements DialogInterface.OnClickListener {

        private final MessageItem mMsgItem;
        private final int mSubFunc;

        public CommonDialogListener( MessageItem msgItem, int subfunc ) {
        	mMsgItem = msgItem;
        	mSubFunc = subfunc;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (mSubFunc) {
                case SUBFUC_RETRIEVE_MMS:
                    if (mMsgItem != null) {
                        transConfig.retrieveRequest(mApplicationContext, mMsgItem.mMessageUri);
                    }
                    if( mMsgListView != null ) {
                    	mMsgListView.invalidateViews();
                    }
                    break;
                default:
                    break;
            }
            dialog.dismiss();
        }
    }
	
    /**
     * With the flag false a null cursor is passed, so only an item already in the adapter cache
     * comes back; with true the adapter's current cursor is passed along for items that are not
     * cached.
     */
    private MessageItem getMessageItem(String type, long msgId,
            boolean createFromCursorIfNotInCache) {
        return mMsgListAdapter.getCachedMessageItem(type, msgId,
                createFromCursorIfNotInCache ? mMsgListAdapter.getCursor() : null);
    }
	
    @SuppressWarnings("deprecation")
	private void copyToClipboard(String str) {
        ClipboardManager clip
            = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setText(str);
    }
    
    /**
     * Only one popup may show: a showing popup blocks the call and a closed one is dropped.
     * Disabled menu items are left out, and a click dispatches on the item id rather than the row
     * position, so removed items do not shift the actions.
     */
    private void showContextSubMenu(String title, List<CustomMenuItem> subMenus, final MessageItem msgItem) {

    	if (mPopupList != null) {
    		if (mPopupList.isShowing())
    			return;
    		else
    			mPopupList = null;
    	}
        AlertDialog.Builder builder =  new AlertDialog.Builder(mActivity);

        final MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter(mActivity);
        
        if (adapter != null ) {
    		for ( CustomMenuItem item : subMenus ) {
    			if (item.itemEnable) {
    				adapter.addItem(item.itemId, item.itemName);
    			}
    		}

            builder.setAdapter( adapter, new AlertDialog.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which)  {
                		switch( adapter.getListItemId( which ) ) {
               			case MENU_ID_MATCH_TEXT_ATTACHED_FILE:
               				startSaveAttachedFileListActivity( msgItem );
               				break;           				
               			case MENU_ID_MATCH_TEXT_SAVE_2MEMO:
               				startSave2MemoActivity( msgItem );
               				break;
               			case MENU_ID_MATCH_TEXT_SAVE_2CALENDAR:
               				startSave2CalendarActivity( msgItem);
               				break;
                		}
                	}
              });
            
            builder.setNegativeButton(R.string.str_cancel, null);
            mPopupList = builder.create();
            mPopupList.setTitle(title);
            mPopupList.show();
        }    	
    }
    
    /**
     * Call log items have no info dialog. For the USIM type, the USIM status is derived from the box
     * type and the read flag, where 1 means read and 0 means unread.
     */
    private void startMgInfoActivity( MessageItem msgItem ) {

		if (msgItem.mType.equalsIgnoreCase("calllog")) {
			return;
		}

		if ( msgItem.mType.equalsIgnoreCase( "mms" ) ) {
			MsgInfoUtil.MmsInfoData mmsInfoData = new MsgInfoUtil.MmsInfoData();
			mmsInfoData.mReceiveTime = msgItem.mMessageTimestamp;
			mmsInfoData.mReserveTime = msgItem.mReserveTimestamp;
			mmsInfoData.mThreadId = msgItem.mThreadId;
			mmsInfoData.mBoxType    = msgItem.mBoxType;
			mmsInfoData.mSubject    = msgItem.mSubject;
			mmsInfoData.mPduType    = msgItem.mMessageType;
			mmsInfoData.mMediaSize  = msgItem.mMessageSize;
			
			// The dialog is kept in mMsgInfoDialog so onStop, onDestroy and the memo action can
			// dismiss it.
			mMsgInfoDialog = MsgInfoUtil.ViewMmsInfo(mActivity, mmsInfoData, true );			
		} else {
			MsgInfoUtil.SmsInfoData smsInfoData = new MsgInfoUtil.SmsInfoData();
			
			if( mViewerData.getViewerType().intValue() == ViewerData.VIEWER_TYPE_USIM ) {
				smsInfoData.mReceiveTime = msgItem.mMessageTimestamp;
				smsInfoData.mAddress     = msgItem.mAddress;
				smsInfoData.mOriginAddress   = msgItem.mSmsOriAddress;
				// Example: an unread item gives 0 here, so the status lookup receives the box type
				// with read 0.
				Integer mRead =  (!msgItem.mUnRead) ? 1 : 0;
				smsInfoData.mUsimStatus  = UsimManager.getUsimStatus( msgItem.mBoxType, mRead );
	        	smsInfoData.mMsgBody     = msgItem.mTextBody;
	        	mMsgInfoDialog = MsgInfoUtil.ViewSmsInfo(mActivity, smsInfoData, true );        	
			} else {
				smsInfoData.mReceiveTime = msgItem.mMessageTimestamp;
				smsInfoData.mAddress     = msgItem.mAddress;
				smsInfoData.mOriginAddress   = msgItem.mSmsOriAddress;
	        	// Non-USIM messages show the original body, while the USIM branch above shows the
	        	// text body.
	        	smsInfoData.mMsgBody     = msgItem.mOriginBody;
	        	smsInfoData.mBoxType     = msgItem.mBoxType;
	        	smsInfoData.mExtboxType  = msgItem.mExtBoxType;
	        	smsInfoData.mReserveTime = msgItem.mReserveTimestamp;
	        	smsInfoData.mSubMsgType  = msgItem.mMessageSubType;
	        	
	        	mMsgInfoDialog = MsgInfoUtil.ViewSmsInfo(mActivity, smsInfoData, false );
			}			
		}    	
    }

    private void startSlideShow(MessageItem msgItem) {


        // Playback that uses sound is refused with a toast while a call is ringing or active; when
        // no telephony service is returned the check is skipped and playback starts.
        if (msgItem.isSoundUsedCase() ) {
        	TelephonyManager telephonymanager =
        		(TelephonyManager)mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        	if (telephonymanager != null ) {
	        	int callstate = telephonymanager.getCallState();
	        	if (callstate != TelephonyManager.CALL_STATE_IDLE)
	        	{
	        		Toast.makeText(mApplicationContext, R.string.str_unable_to_play_on_calling, Toast.LENGTH_SHORT).show();
	        		return;
	        	}
        	}
        }
        
        MessageUtils.viewMmsMessageAttachment(mActivity, msgItem.mMessageUri, null);
    }

    /**
     * Passes the message id and its type to DeliveryReportActivity as extras.
     */
    private void showDeliveryReport(long messageId, String type) {
        Intent intent = new Intent(mActivity, DeliveryReportActivity.class);
        intent.putExtra("message_id", messageId);
        intent.putExtra("message_type", type);
        startActivity(intent);
            
    }

    
    private void setUseHDIcon(boolean value) {
    	mUseHDIcon = value; 
	}

    /**
     * The vendor is reset first, so a null carrier string leaves VOLTE_VENDOR_NONE. The first two
     * names match ignoring case, but the third branch is a case-sensitive prefix test, so a string
     * differing from that prefix only in case maps to VOLTE_VENDOR_NONE.
     */
    private void setVoLTE( boolean isVoLTE, String vendor ) { 
    	mIsVoLTE = isVoLTE;
    	mVoLTEVendor = VOLTE_VENDOR_NONE;
		if (vendor != null) {
			if (vendor.equalsIgnoreCase("SKT")) {
				mVoLTEVendor = VOLTE_VENDOR_SKT;
			} else if (vendor.equalsIgnoreCase("KT")) {
				mVoLTEVendor = VOLTE_VENDOR_KT;
			} else if (vendor.startsWith("LG")) {
				mVoLTEVendor = VOLTE_VENDOR_LG;
			} else {
				mVoLTEVendor = VOLTE_VENDOR_NONE;
			}
		}
	}
    
	/**
	 * A vendor icon is returned only when the HD icon flag is on and the vendor is one of the
	 * three known codes; VOLTE_VENDOR_NONE or an off flag falls through to the plain call icon.
	 */
	private int getCallIcon() {
		if (mUseHDIcon) {
			switch (mVoLTEVendor) {
			case VOLTE_VENDOR_SKT:
				return R.drawable.actionbar_icon_call_sk_w;
			case VOLTE_VENDOR_LG:
				return R.drawable.actionbar_icon_call_lg_w;
			case VOLTE_VENDOR_KT:
				return R.drawable.actionbar_icon_call_kt_w;
			}
		} 
		return R.drawable.header_ic_call;
	}

    
    private ContactList getRecipients() {
        return mRecipients;
    }

	/**
	 * Skips when the fragment is not attached, since the action bar belongs to the host activity;
	 * the delayed and posted header refreshes rely on this check.
	 */
	private void updateHeader(ContactList recipients) {
		if (!isAdded()) {
			if (DEBUG)
				Log.d(TAG, "isAdded=" + isAdded());
			return;
		}

		if (mActionBar != null) {
			mActionBar.updateHeader(recipients);
		}
	}
    
    /**
     * Factory that only stores the arguments; initActivityState later reads thread_connected and
     * viewer_data from them.
     */
    public static SingleMessageFragment newInstance(Bundle args) {
        SingleMessageFragment f = new SingleMessageFragment();
        f.setArguments(args);
        return f;
    }
    
	public SingleMessageFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (DEBUG) Log.i(TAG,"");
		if (activity != null) {
			mActivity = activity;
			mApplicationContext = activity.getApplicationContext();
			
			if(FeatureConfig.isKTModel()) {
				mTelephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
				try {
					setUseHDIcon(mIsHDVoiceOn);
				} catch (Exception e) {}
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (DEBUG) Log.i(TAG,"");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG) Log.i(TAG,"");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * Returns no view when there is no container; onActivityCreated then sees a null view and
	 * removes the fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (DEBUG) Log.i(TAG,"");
		if (container == null) {
			return null;
		}
		
        View fragement = inflater.inflate(
                R.layout.chatting_message_fragment, container, false);
        
        mMsgListParent = (MessageListItemParent) fragement.findViewById(R.id.history_view_parent);
        mMsgListView = (MessageListView) fragement.findViewById(R.id.history);
        // Setup for a one-message list: no divider, rows not focusable so clicks reach the item
        // views, anchored at the top and with automatic scrolling off.
        mMsgListView.setDivider(null);
        mMsgListView.setItemsCanFocus(false);
        mMsgListView.setMotionEventSplittingEnabled(false);
        mMsgListView.setStackFromBottom(false);
        mMsgListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);   
        mMsgListView.setClipToPadding(false);
        

		return fragement;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Without a view the fragment removes itself at once, and none of the receivers, handlers
		// or menus below are set up.
		if (this.getView() == null) {
			if (DEBUG) Log.i(TAG,
					"onActivityCreated() force return savedInstanceState : "
							+ savedInstanceState);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(this);
			ft.commit();
			return;
		}
		
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mContentResolver = mApplicationContext.getContentResolver();
        mBackgroundQueryHandler = new BackgroundQueryHandler(mContentResolver);

        // The receiver registered here is unregistered in onDestroy; the HD voice settings action
        // is listened for only on the carrier model.
        final IntentFilter theFilter = new IntentFilter("com.almero.action.VoLTE_INDICATOR_VISIBLE");
		if(FeatureConfig.isKTModel()){
			theFilter.addAction( "com.almero.callmode.HDVoiceOnOff.SETTINGS" );
		}
        mActivity.registerReceiver(mVoLTEReceiver, theFilter, Context.RECEIVER_EXPORTED);
        // Stored so onConfigurationChanged can tell a language switch from other configuration
        // changes.
        m_SettingLanguageString = getResources().getConfiguration().locale.getLanguage();

		// initialize fails when no ViewerData is available. A thread-connected fragment then pops
		// itself; otherwise a toast is shown and the viewer is asked to close. The options menu is
		// enabled only on success.
		if( !initialize(0) ) {
            if (isThreadConnected()) {
            	finishSelf();
            } else {
            	Toast.makeText(mApplicationContext, R.string.str_empty_error, Toast.LENGTH_SHORT).show();
            	Viewer.RequestCloseViewer(mActivity, mMessageList);
            }
		} else {
			setHasOptionsMenu(true);
        }
	}
	
	/**
	 * Builds the action bar wrapper on the first call and rebinds it to the activity's current
	 * action bar on later calls, such as after rotation.
	 */
	private void initHeader( boolean first ) {
		if( !isAdded() ) return;
		
		if( null == mActionBar ) {
			mActionBar = new ChatActionBar(mActivity.getActionBar());
		} else {
			mActionBar.initialize(mActivity.getActionBar());
		}

	}
	
	private void initAndUpdateHeader() {
		initHeader( false );
		updateHeader(getRecipients());
	}
	
    /**
     * Order matters: initActivityState sets mViewerData, the recipients and the URI, and
     * initMessageList needs mViewerData to create the adapter. Returns false when no ViewerData
     * was found, leaving the adapter uncreated.
     */
    public boolean initialize(long originalThreadId) {
        Bundle args = getArguments();
        initActivityState(args);
        initHeader( true );
        
        if (mViewerData != null) {
        	checkSMSOlny();
            initMessageList();
            ContactList recipients = getRecipients();
            // The first matching rule hides the reply panel: no recipients, an email recipient in
            // SMS only mode, a single recipient with an empty number, or a single KPAS address,
            // which also marks the message as that kind for the menu.
            if (recipients == null || recipients.size() == 0) {
    			mHideBottomPanel = true;
            } else if (mSMSOnly && recipients.containsEmail()) {
    			mHideBottomPanel = true;
            } else if (recipients.size() == 1 && TextUtils.isEmpty(recipients.get(0).getNumber())){
    			mHideBottomPanel = true;
            } else if (recipients.size() == 1 && recipients.containsKPASAddress()) {
    			mHideBottomPanel = true;
    			mIsKPASCBSMsg    = true;
            }

            updateHeader(getRecipients());
            return true;
        } else {
            return false;
        }
    }
    
    private boolean isForeground() {
        return !mStopped;
    }

    /**
     * Registers the progress receiver, unregistered in onStop, and reloads the content on every
     * start, so returning from another screen refreshes the row.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG) Log.i(TAG, "onStart()");
        mStopped = false;
        
        mActivity.registerReceiver( mHttpProgressReceiver, mHttpProgressFilter, Context.RECEIVER_NOT_EXPORTED);
        loadMessageContent();
        updateHeader(getRecipients());
    }
    
    /**
     * Also called by the content observer on each provider change.
     */
    public void loadMessageContent() {
        ViewerData data = getViewerData();
        if (data == null) {
            if (mMsgListAdapter != null && mMsgListAdapter.getCursor() != null) {
                mMsgListAdapter.changeCursor(null);
            }
        } else{
        	Log.e(TAG, "data.getViewerType() : "+data.getViewerType());
        	// The USIM and SMS preview types show a row built from the ViewerData, the pull and MMS
        	// preview types query with the MMS projection, and any other type picks the projection
        	// from the message type. A null ViewerData empties the list.
        	switch (data.getViewerType()) {
			case ViewerData.VIEWER_TYPE_USIM:
				if (mMsgListAdapter != null) {
					mMsgListAdapter.changeCursor(buildFromViewerData(data));
				}
				break;
			case ViewerData.VIEWER_TYPE_SMS_PREVIEW:
				if (mMsgListAdapter != null) {
					mMsgListAdapter.changeCursor(buildFromViewerData(data));
				}
				break;
			case ViewerData.VIEWER_TYPE_PULL:
			case ViewerData.VIEWER_TYPE_MMS_PREVIEW:
				startQuery(MMS_PROJECTION);
				break;
			default :
				if (data.getMsgType().equalsIgnoreCase("sms")) {
					startQuery(SMS_PROJECTION);
				} else {
					startQuery(MMS_PROJECTION);
				}
			}
		}
    }

    
    private void checkPendingRemove() {
        if (mPossiblePendingRomove) {
        	mPossiblePendingRomove = false;
        	finishSelf();
        }
    }
    
	/**
	 * When resumed and thread connected, the back stack is popped at once; when resumed but not
	 * thread connected nothing happens. When not resumed, the pop is deferred through
	 * mPossiblePendingRomove until onResume.
	 */
	private void finishSelf() {
		if(isResumed()) {
			if (isThreadConnected()) {
				getFragmentManager().popBackStackImmediate();
			}
		} else {
			mPossiblePendingRomove = true;
		}
	}
	
    /**
     * Attaches the carrier model service state listener and the contact listeners, both removed in
     * onPause. The header refresh is posted 100 ms later; a posted runnable bypasses
     * handleMessage, so the removing and resumed guard there does not apply and updateHeader's
     * isAdded check protects it instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG) Log.i(TAG, "onResume()");

        if ( FeatureConfig.isKTModel() ) {
        	if (mTelephonyManager != null )
        		mTelephonyManager.listen( mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        }
        
        addRecipientsListeners();
        mMessageListItemHandler.postDelayed(new Runnable() {
			@Override
            public void run() {
            	ContactList recipients = getRecipients();
            	updateHeader(recipients);
            }
        }, 100);
        setBackgroundList();
        
        // A removal deferred while the fragment was not resumed runs here, when isResumed is true
        // and the pop can happen.
        checkPendingRemove();
                        
        drawBottomPanel();
        
        // Rebuilds the options menu so onPrepareOptionsMenu sees the current recipients, panel
        // state and call icon.
        mActivity.invalidateOptionsMenu();
        if(mActivity != null){
	        // Announces this screen by broadcast; onPause and onStop each send the matching
	        // destroy broadcast.
	        Intent i = new Intent("com.almero.app.lvengine.appcreate");
	        i.putExtra("appnum" , 12);
	        
	        mActivity.sendBroadcast(i);
        }
    }
    
    /**
     * When the fragment is leaving for good, a read check still waiting in mReadHandler runs now
     * instead of after its delay, so the message is still marked read and reported. This happens
     * before super.onPause.
     */
    @Override
    public void onPause() {
        if (isRemoving() || (mActivity != null && mActivity.isFinishing())) {
            mReadHandler.flush();
        }

        super.onPause();
        if (DEBUG) Log.i(TAG, "onPause()");

        // Detaches the service state listener attached in onResume.
        if ( FeatureConfig.isKTModel() ) {
        	if (mTelephonyManager != null )
        		mTelephonyManager.listen( mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        
        removeRecipientsListeners();
        if(mActivity != null) {
	        Intent i = new Intent("com.almero.app.lvengine.appdestroy");
	        i.putExtra("appnum" , 4);
	        mActivity.sendBroadcast(i);
        }
    }
    
    /**
     * Dismisses every dialog this fragment tracks and unregisters the progress receiver registered
     * in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG) Log.i(TAG, "onStop()");
        mStopped = true;
        
        dismissAlertDialog();
        MsgInfoUtil.DialogDismiss(mMsgInfoDialog);
        mMsgInfoDialog = null;
        
        if (mPopupList != null) {
            if (mPopupList.isShowing()) {
                mPopupList.dismiss();
            }
            mPopupList = null;
        }
        
        
        removeRecipientsListeners();
        mActivity.unregisterReceiver(mHttpProgressReceiver);
        
        if(mActivity != null) {
	        Intent i = new Intent("com.almero.app.lvengine.appdestroy");
	        i.putExtra("appnum" , 4);
	        mActivity.sendBroadcast(i);
        }

    }
    
	/**
	 * Disabling the query handler first makes any query result that arrives later be closed
	 * without touching the list. Clearing the adapter cursor releases the current row, and the
	 * VoLTE receiver, the invalid cache listener and the content observer registered during
	 * creation are removed. mFinishedActivity is set last for mAsyncTrick.
	 */
	@Override
    public void onDestroy() {
    	if (DEBUG) Log.i(TAG, "");
        super.onDestroy();
        mActivity.closeContextMenu();
        mBackgroundQueryHandler.setEnable(false);
        if (mMsgListAdapter != null) {
            mMsgListAdapter.changeCursor(null);
        }

        mActivity.unregisterReceiver(mVoLTEReceiver);
        
        Contact.removeInvalidCacheListener(this);
        
        mMsgListParent.onDestroy();
        
        MsgInfoUtil.DialogDismiss(mMsgInfoDialog);
        mMsgInfoDialog = null;
        
        if (mSavingDlog != null) {
            if (mSavingDlog.isShowing()) {
                mSavingDlog.dismiss();
            }
            mSavingDlog = null;
        }
        if (mPopupList != null)
        {
            if (mPopupList.isShowing()) {
                mPopupList.dismiss();
            }
            mPopupList = null;
        }
        if (mSelectdialog != null)
        {
            if (mSelectdialog.isShowing()) {
                mSelectdialog.dismiss();
            }
            mSelectdialog = null;
        }
        if (mMemoryDialog != null)
        {
            if (mMemoryDialog.isShowing()) {
                mMemoryDialog.dismiss();
            }
            mMemoryDialog = null;
        }
        if (mMsgObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mMsgObserver);
            mMsgObserver = null;
        }
        mFinishedActivity = true;
    }
    
	@Override
	public void onDetach() {
		super.onDetach();
		if (DEBUG) Log.i(TAG,"");
	}
	
    /**
     * Only landscape and portrait values rebuild the header. A language change closes any context
     * menu and rebuilds the options menu so titles reload. The select and memory dialogs are
     * dismissed on every configuration change.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (DEBUG)
			Log.i(TAG, "onConfigurationChanged() newConfig : " + newConfig);
		if (DEBUG)
			Log.i(TAG,
					"onConfigurationChanged() newConfig : "
							+ newConfig.orientation);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			initAndUpdateHeader();
		}

		String SettingLanguageString = newConfig.locale.getLanguage();
		if (!m_SettingLanguageString.equals(SettingLanguageString)) {
			m_SettingLanguageString = SettingLanguageString;

			mActivity.closeContextMenu();

			mActivity.invalidateOptionsMenu();
		}

		if (isResumed()) {
			drawBottomPanel();
		}

		setBackgroundList();

		if (mSelectdialog != null && mSelectdialog.isShowing()) {
			mSelectdialog.dismiss();
		}

		if (mMemoryDialog != null && mMemoryDialog.isShowing()) {
			mMemoryDialog.dismiss();
		}

	}
    
	/**
	 * Example: a group of two recipients, an empty number, a KPAS address or an email recipient
	 * each return false, which hides the voice call item and makes dialRecipient do nothing.
	 */
	private boolean isRecipientCallable() {
		ContactList recipients = getRecipients();
		return (recipients != null && recipients.size() == 1
				&& !TextUtils.isEmpty(recipients.get(0).getNumber())
				&& !recipients.containsKPASAddress() && !recipients.containsEmail());
	}

	private void dialRecipient() {
		if (isRecipientCallable()) {

			ContactList recipients = getRecipients();
			if (recipients != null && recipients.size() == 1)
				dialContact(getRecipients().get(0));
		}
	}
	
	/**
	 * Dials the contact's number with ACTION_CALL_PRIVILEGED. On single-LTE models the VoLTE flag
	 * is replaced by the not-roaming state before the intent is built. A null contact does
	 * nothing.
	 */
	private void dialContact(Contact contact) {
		if (contact != null) {
			String number = contact.getNumber();
			Intent intent;

        	boolean placeVoLTECall = mIsVoLTE;
        	if (FeatureConfig.isSingleLTE()){
        		placeVoLTECall = TelephonyManager.getDefault().isNetworkRoaming() ? false : true;
        	}
        	if(placeVoLTECall)
    			intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.fromParts("tel", number, null));
        	else
        		intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.fromParts("tel", number, null));
			startActivity(intent);
		}
	}
    
    /**
     * Opens the contact card only for contacts stored in the database;
     * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET clears the contact screen from this task when the task
     * is reset.
     */
    private void openContact(Contact contact) {
        if (contact != null && contact.existsInDatabase()) {
	        Intent intent = new Intent(Intent.ACTION_VIEW, contact.getUri());
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	        startActivity(intent);
        }
    }
    
    private void openContact() {
        ContactList recipients = getRecipients();
        if (recipients != null) {
        	Contact contact = recipients.get(0);
        	if ( contact != null ) {
        		openContact(contact);
        	}
        }
    }
    
    /**
     * canOpenContact and canAddToContacts differ only in existsInDatabase, so for one recipient
     * with a number at most one is true; both are false for groups, empty numbers and KPAS
     * addresses.
     */
    private boolean canOpenContact() {
    	ContactList recipients = getRecipients();
        if (recipients != null && recipients.size() == 1) {
        	Contact contact = recipients.get(0);
        	return (contact != null && !TextUtils.isEmpty(contact.getNumber())
                        && contact.existsInDatabase() && !(recipients.containsKPASAddress()));
        }
        return false;
    }
    
    private boolean canAddToContacts() {
    	ContactList recipients = getRecipients();
        if (recipients != null && recipients.size() == 1) {
        	Contact contact = recipients.get(0);
        	return (contact != null && !TextUtils.isEmpty(contact.getNumber())
                        && !contact.existsInDatabase() && !(recipients.containsKPASAddress()));
        }
        return false;
    }
    
    /**
     * Uses the first recipient. The value goes in the EMAIL extra when Mms.isEmailAddress accepts
     * it, otherwise in the PHONE extra, and the insert-or-edit contact screen opens; an empty
     * number does nothing.
     */
    private void addToContacts() {
        ContactList recipients = getRecipients();
        if (recipients != null) {
        	Contact contact = recipients.get(0);
        	if ( contact != null ) {
	        	String data = contact.getNumber();
	        	if (!TextUtils.isEmpty(data)) {
	        		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
	        		intent.setType(Contacts.CONTENT_ITEM_TYPE);
	        		if (Mms.isEmailAddress(data)) {
	        			intent.putExtra(Intents.Insert.EMAIL, data);
	        		} else {
	        			intent.putExtra(Intents.Insert.PHONE, data);
	        		}
	        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		            startActivity(intent);
	        	}
        	}
        }
        
    }
    
    /**
     * Hands the preview result back to the host activity with the message URI and a flag that the
     * send button was pressed; both the send and the reserve menu items end here. The fragment
     * then pops itself when thread connected, otherwise it closes the viewer.
     */
    private void sendPreview() {
    	Intent i = new Intent();
        i.setAction("kt.almero.message.mms.preview");
        i.putExtra("pushedSendBtn", true);
        i.putExtra("msg_uri", mUri);
        mActivity.setResult(Activity.RESULT_OK, i);
        if (isThreadConnected()) {
            finishSelf();
        } else {
        	Viewer.RequestCloseViewer(mActivity);
        }

   }
   
    /**
     * A row is movable when its header exists and isMovable accepts mAddress; a null or closed
     * cursor, or a missing header, counts as not movable.
     */
    private boolean isMoveMsg( int position ) {
        return isMoveMsg( (Cursor) mMsgListAdapter.getItem( position ) );
    }
    
    private boolean isMoveMsg(Cursor cursor) {
    	return ((cursor != null) && !cursor.isClosed()) ? isMoveMsg(mMsgListAdapter.getItemHeader(cursor)) : false;
    }

    private boolean isMoveMsg(MessageListItemHeader data) {
    	return data==null ? false : data.isMovable(mAddress);
    }
    
    /**
     * Counts the adapter rows that cannot be moved; a null cursor gives 0.
     */
    private int checkUnableMoveMsg() {
    	int count = 0;
    	Cursor mCursor = mMsgListAdapter.getCursor();
    	
    	if( mCursor != null ) {
    		mCursor.moveToFirst();
    		do {
	    		if( !isMoveMsg( mCursor ) ) {
	    			count++;
	    		}
    		} while(mCursor.moveToNext());
    	}
    	return count;
    }
    
    /**
     * These menu helpers ignore ids missing from the inflated menu, so a menu resource without an
     * item causes no error.
     */
    private void setMenuVisible(Menu menu, int id, boolean visible) {
    	MenuItem item = menu.findItem(id);
    	if( item != null ) {
    		item.setVisible(visible);
    	}
    }
    
    private void setMenuIcon(Menu menu, int id, int icon) {
    	MenuItem item = menu.findItem(id);
    	if( item != null ) {
    		item.setIcon(icon);
    	}
    }
    
    private void setMenuShowAsActionFlags(Menu menu, int id, int actionEnum) {
    	MenuItem item = menu.findItem( id );
    	if( item != null ) {
    		item.setShowAsActionFlags(actionEnum);
    	}
    }

    /**
     * Inflates the preview_frag_menu resource once; the group and item visibility is set each time
     * in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.preview_frag_menu, menu);
    	
    	getViewerData();
    }

    
    /**
     * Preview mode shows only the preview group. Button mode 4 shows send, 6 shows reserve, and
     * any other mode hides the group. Outside preview, the USIM viewer type shows the USIM group,
     * extra box type 101 the spam group, and everything else the general groups.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	if( menu != null ) {
	    	
	    	if( mIsPreview ) {
	    		
	        	menu.setGroupVisible( R.id.group_deal_with_recv_msg, false);
	        	menu.setGroupVisible( R.id.group_deal_with_reply_msg, false);
	        	menu.setGroupVisible( R.id.group_deal_with_general_msg, false);
	        	menu.setGroupVisible( R.id.group_deal_with_preview_msg, true);
	        	menu.setGroupVisible( R.id.group_deal_with_usim_msg, false);
	        	menu.setGroupVisible( R.id.group_deal_with_spam_msg, false);
	        	
		    	ViewerData data =  getViewerData();
		        if( data != null ) {
		        	switch (data.getButtonMode()) {
		        	
		            case 4:
		            	setMenuVisible(menu, R.id.menu_preview_send, true);
		            	setMenuVisible(menu, R.id.menu_preview_reserve, false);
		                break;	
		                
		            case 6:
		            	setMenuVisible(menu, R.id.menu_preview_send, false);
		            	setMenuVisible(menu, R.id.menu_preview_reserve, true);
		            	break;
	
	            	default:
			        	menu.setGroupVisible( R.id.group_deal_with_preview_msg, false);
		        	}
		        }	        	
	    	} else {
	    		ViewerData data =  getViewerData();
	    		if (data.getViewerType().equals(ViewerData.VIEWER_TYPE_USIM)) {
	            	menu.setGroupVisible( R.id.group_deal_with_usim_msg, true);
	            	menu.setGroupVisible( R.id.group_deal_with_spam_msg, false);

		        	menu.setGroupVisible( R.id.group_deal_with_recv_msg, false);
		        	menu.setGroupVisible( R.id.group_deal_with_reply_msg, false);
		        	menu.setGroupVisible( R.id.group_deal_with_general_msg, false);
		        	menu.setGroupVisible( R.id.group_deal_with_preview_msg, false);
	    		} else if ( data.getExtMsgBox().intValue() == 101) {
	            	menu.setGroupVisible( R.id.group_deal_with_spam_msg, true);
	            	menu.setGroupVisible( R.id.group_deal_with_usim_msg, false);

		        	menu.setGroupVisible( R.id.group_deal_with_recv_msg, false);
		        	menu.setGroupVisible( R.id.group_deal_with_reply_msg, false);
		        	menu.setGroupVisible( R.id.group_deal_with_general_msg, false);
		        	menu.setGroupVisible( R.id.group_deal_with_preview_msg, false);	    			
    	        } else {
	            	menu.setGroupVisible( R.id.group_deal_with_preview_msg, false);
	            	menu.setGroupVisible( R.id.group_deal_with_usim_msg, false);
	            	menu.setGroupVisible( R.id.group_deal_with_spam_msg, false);
		            
	    	    	
	    	    	// Vendor icon when the HD flag is on, plain icon otherwise; the item is then
	    	    	// hidden when the recipient cannot be called.
	    	    	setMenuIcon(menu, R.id.menu_voicecall, getCallIcon());
	    	    	if( !isRecipientCallable() ) {
	    	    		setMenuVisible(menu, R.id.menu_voicecall, false);
	    	    	}
	    	    	
	        		// The reply group shows only when there is a recipient with a number and
	        		// initialize did not hide the panel. Example: one recipient with an empty
	        		// number gives recipientCount 0, so the group is hidden.
	        		boolean visible = (recipientCount() == 0 || mHideBottomPanel)? false : true;
	    	    	menu.setGroupVisible( R.id.group_deal_with_reply_msg, visible);

	    	    	// Move, reply and spam number registration stay hidden in this single message
	    	    	// view, and delete moves to the overflow menu.
	    	    	setMenuVisible(menu, R.id.menu_move, false);
	    	    	setMenuShowAsActionFlags(menu, R.id.menu_chat_delete, MenuItem.SHOW_AS_ACTION_NEVER);
	    	    	setMenuVisible(menu, R.id.menu_reply, false);

	    	    	setMenuVisible(menu, R.id.menu_reg_spam_num, false);
	    	    	
	    	    	if( mIsKPASCBSMsg ) {
	    	    		setMenuVisible(menu, R.id.menu_reply, false);
	    	    		setMenuVisible(menu, R.id.menu_move, false);
	    	    	}
	    	    	
	    	    	// Shows add-contact for an unknown number and view-contact for a stored one.
	    	    	// When neither applies, add-contact is hidden and view-contact keeps the
	    	    	// visibility set in the menu resource.
	    	    	if( !canAddToContacts() ) {
	    	    		setMenuVisible(menu, R.id.menu_add_contact, false);
	    	    		if( canOpenContact() ){
	    	    			setMenuVisible(menu, R.id.menu_view_contact, true);
	    	    		}
	    	    	} else {
	    	    		setMenuVisible(menu, R.id.menu_add_contact, true);
	    	    		setMenuVisible(menu, R.id.menu_view_contact, false);
	    	    	}

		        }
	        }
    	}
    }

	/**
	 * Returns true when the previous accepted click is under a second old, without moving the
	 * stored time. Example: clicks at 0, 500 and 1200 ms give false, true and false, since 1200 is
	 * measured from the click at 0.
	 */
	public boolean isClickedButton() {
		long currentTime = System.currentTimeMillis();
		long diffTime = currentTime - mClickEventTime;

		boolean exceedTime = (0 < diffTime && diffTime < 1000) ? true : false;
		if (exceedTime) {
			return true;
		} else {
			mClickEventTime = currentTime;
		}
		return false;
	}

	/**
	 * Items that return true are consumed here; the others fall through to super after running. A
	 * voice call click within a second of the last accepted one is ignored.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.menu_chat_delete:
			return true;
		case R.id.menu_move:
			showMoveAndCopySubMenu();
			return true;
		case R.id.menu_reply:
			return true;
		
		case R.id.menu_add_contact:
			addToContacts();
			break;
		case R.id.menu_view_contact:
			openContact();
			break;
			
		case R.id.menu_voicecall:
        	if (!isClickedButton()) {
        		dialRecipient();
        	}
        	return true;
        	
        case R.id.menu_detail_forward:
			startComposeMessageActivity( "forward",
					getSingleMessageItem() );
			break;
        case R.id.menu_detail_movecopy:
        	showMoveAndCopySubMenuForUsim();
        	break;
        	
        case R.id.menu_detail_save_memo:
        	startSave2MemoActivity(getSingleMessageItem());
        	break;
        case R.id.menu_detail_msg_info:
        	startMgInfoActivity(getSingleMessageItem());
        	break;
        	
        // The restore task's constructor reads the thread id from the adapter cursor when it is
        // created here.
        case R.id.menu_detail_spam_restore:
        	new ProcRestore().execute();
        	break;
        case R.id.menu_detail_delete:
        	// The USIM viewer type deletes the row under the Icc URI; any other type deletes
        	// through the SMS or MMS provider.
        	boolean isUSIM = false;
        	if (mViewerData.getViewerType().intValue() == ViewerData.VIEWER_TYPE_USIM) {
        		isUSIM = true;
        	}
        	delete(isUSIM);
        	break;
        case R.id.menu_detail_report_spam:
        	Intent intent = new Intent("public.almero.mms.action.REPORT_SPAM");
        	intent.putExtra( "spam.uri", getSingleMessageItem().mMessageUri );
        	startActivity(intent);
        	break;
        case R.id.menu_detail_reply:
        	startComposeMessageActivity( "reply",
					getSingleMessageItem() );
        	break;
        case R.id.menu_preview_send:
        case R.id.menu_preview_reserve:
        	sendPreview();
        	return true;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Both paths finish in BackgroundQueryHandler.onDeleteComplete under DELETE_MESSAGE_TOKEN,
     * where the progress popup is hidden again.
     */
    public void delete(final boolean isUSIM) {
    	if (isUSIM) {
    		deleteUsimMessage();
    	} else {
    		deleteSpamMessage();
    	}
    }

    
    /**
     * Shows the delete progress, picks the SMS or MMS provider URI from the item type, records the
     * item for the content-deleted notice and starts an async delete. For MMS with the PDU load
     * manager on, the item and URI are kept in mItemCacheUtils so onDataSetChanged can purge its
     * cached data after the list changes.
     */
    private void deleteSpamMessage(){
    	showDeletingMsg(true);
    	
        mJoynNotifier = new JoynNotifier( mApplicationContext, "android.intent.message.action.CONTENT_DELETED" );

        Uri deleteUri;
        
        if ("sms".equals(getSingleMessageItem().mType)) {
        	deleteUri = ContentUris.withAppendedId(Sms.CONTENT_URI, getSingleMessageItem().mMsgId);
        } else {
            deleteUri = ContentUris.withAppendedId(Mms.CONTENT_URI, getSingleMessageItem().mMsgId);
            if( MmsConfig.isXEnablePduLoadManager() ) {
            	if( mItemCacheUtils == null ) {
		        	mItemCacheUtils = new ItemCacheUtils( getSingleMessageItem(), deleteUri );
            	} else {
            		mItemCacheUtils.setMessageItemCache( getSingleMessageItem(), deleteUri );
            	}
            }
        }

        // The notice is only reported after the delete completes, in onDeleteComplete.
        mJoynNotifier.add( getSingleMessageItem().mType, getSingleMessageItem().mMsgId);

        mBackgroundQueryHandler.startDelete(
                DELETE_MESSAGE_TOKEN,
                null,
                deleteUri,
                null,
                null);
    }
    
    /**
     * Any USIM status other than USIM_OK shows the SIM read error and deletes nothing. The row is
     * addressed by the ViewerData id under the Icc URI.
     */
    private void deleteUsimMessage() {
        if( UsimManager.checkUsimStatus() != UsimManager.USIM_OK ) {
			Toast.makeText( mActivity, R.string.str_sim_read_error, Toast.LENGTH_SHORT).show();
		} else {
			showDeletingMsg(true);
			Uri deleteUri = ContentUris.withAppendedId(TelephonyExtend.Icc.CONTENT_URI, mViewerData.getId());
			mBackgroundQueryHandler.startDelete(
			        DELETE_MESSAGE_TOKEN,
			        null,
			        deleteUri,
			        null,
			        null);
		}
    }
    
    /**
     * Built once and cached, using the type and id at the adapter cursor's current position, which
     * holds the single row. Returns null when the item cannot be built, so callers that
     * dereference the result need the row to be loaded first.
     */
    private MessageItem getSingleMessageItem() {
    	if( mSingleMessageItem == null ) {
    		Cursor cursor = mMsgListAdapter.getCursor();
	    	final String type = cursor.getString( MessageListAdapter.COLUMN_MSG_TYPE );
	    	final long msgId = cursor.getLong( MessageListAdapter.COLUMN_ID );
	    	
	    	mSingleMessageItem = getMessageItem(type, msgId, true);
    	}

    	if (mSingleMessageItem != null) {
    		Log.d(TAG, "mSingleMessageItem created");
    		return mSingleMessageItem;
    	} else {
    		Log.e(TAG, "Cannot load message item");
    		return null;
    	}
    }
    
    private static final int REQUEST_FROM_ATTACHEDFILE 	= 41;
    private static final int REQUEST_CODE_FROM_EDIT 	= 501;
    
	/**
	 * On return from the from-number editor, stores the edited number together with the current
	 * SIM serial, so the saved number is tied to this SIM, and confirms with a toast.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
    	case REQUEST_FROM_ATTACHEDFILE:
    		break;
    	case REQUEST_CODE_FROM_EDIT:
        	String mFromNumStr = data.getStringExtra("edit_fromnum");        	
        	SettingEnvPersister.setEditFromNumber(mFromNumStr);
        	final String recentSIMInfo = SystemHelpers.getSimSerialNumber();
        	SettingEnvPersister.setSIMSerialNumber(recentSIMInfo);
        	Toast.makeText(mApplicationContext, R.string.str_changed_fromnum, Toast.LENGTH_SHORT).show();

    		break;
    	default :
    		break;
    	}
    }

	/**
	 * Reloads each non-null recipient contact when the contact cache is invalidated.
	 */
	public void onInvalidCache() {
		if (DEBUG)
			Log.i(TAG, "onInvalidCache()");
		ContactList recipients = getRecipients();
		if (recipients != null && recipients.size() > 0) {
			for (Contact contact : recipients) {
				if (contact != null) {
					contact.reload();
				}
			}
		}
	}
    
	/**
	 * The header refresh is posted to the list handler so it runs on that handler's thread; as a
	 * posted runnable it skips the resumed check in handleMessage.
	 */
	public void onUpdate(final Contact updated) {
        mMessageListItemHandler.post(new Runnable() {
            public void run() {
            	ContactList recipients = getRecipients();
            	if (Log.isLoggable("Mms:app", Log.VERBOSE)) {
                    log("[CMA] onUpdate contact updated: " + updated);
                    log("[CMA] onUpdate recipients: " + recipients);
                }
            	updateHeader(recipients);
            }
        });
	}

	private void drawBottomPanel() {

	}

	/**
	 * Two-button form using the Yes and No strings; alert true leaves only the positive button.
	 */
	private void confirmDialog(final int title, final int msg,
			DialogInterface.OnClickListener listener, final boolean alert) {
		confirmDialog(title, msg, R.string.str_yes, R.string.str_no, listener,
				alert);
	}

	/**
	 * Replaces any confirm dialog that is showing, so at most one is tracked in mAlertDialog for
	 * onStop to dismiss. The negative button has no listener and only closes the dialog.
	 */
	private void confirmDialog(final int title, final int msg,
			final int positiveRes, final int negativeRes,
			DialogInterface.OnClickListener listener, final boolean alert) {

		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(positiveRes, listener);
		builder.setCancelable(true);
		if (!alert) {
			builder.setNegativeButton(negativeRes,
					(DialogInterface.OnClickListener) null);
		}
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	private void dismissAlertDialog() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	/**
	 * Cancels a pending message query before starting a new one, so only the latest result reaches
	 * onQueryComplete. Selection and sort are null because mUri already names one message. Returns
	 * false when starting the query throws SQLiteException.
	 */
	private boolean startQuery(final String[] projection) {
		mBackgroundQueryHandler.cancelOperation(QUERY_MESSAGE_TOKEN);
		try {
			mBackgroundQueryHandler.startQuery(QUERY_MESSAGE_TOKEN, null, mUri,
					projection, null, null, null);
			return true;
		} catch (SQLiteException e) {
			SqliteWrapper.checkSQLiteException(mActivity, e);
		}
		return false;
	}

	/**
	 * Clears the read confirm request after the reply was sent. The no_update=yes parameter is
	 * appended to the message URI, and the update sets x_send_read_confirm to 0 where
	 * sms.x_extra_boxtype = 1 AND x_send_read_confirm = 1, after cancelling any pending update of
	 * the same token.
	 */
	private void updateMsgReadReply() {

		Uri mBaseUri = mUri.buildUpon()
				.appendQueryParameter("no_update", "yes").build();

		if (mBaseUri != null) {
			StringBuffer mBuffer = new StringBuffer();
			mBuffer.append("sms.x_extra_boxtype = 1");
			mBuffer.append(" AND ");
			mBuffer.append("x_send_read_confirm");
			mBuffer.append(" = ");
			mBuffer.append(1);

			ContentValues values = new ContentValues();
			values.put("x_send_read_confirm", 0);

			mBackgroundQueryHandler
					.cancelOperation(COMPLETE_SEND_READ_CONFIRM);
			mBackgroundQueryHandler.startUpdate(COMPLETE_SEND_READ_CONFIRM,
					null, mBaseUri, values, mBuffer.toString(), null);
		}

	}

	/**
	 * Reads id, sub type, body, protocol and transaction id from the read confirm row on the
	 * calling thread, formats the body, then calls addResponse on a new thread; a true result
	 * clears the request through updateMsgReadReply. The local mUri shadows the field, and
	 * updateMsgReadReply uses the field.
	 */
	private void readReplySms(Cursor cursor) {
		final long mId = cursor.getLong(cursor
				.getColumnIndex("_id"));
		final Uri mUri = ContentUris.withAppendedId(Sms.CONTENT_URI, mId);

		final int mSubMsgType = cursor.getInt(cursor
				.getColumnIndex("x_sub_msg_type"));
		final String mSnippet = cursor.getString(cursor
				.getColumnIndex("body"));
		final String mBody = MsgboxUtil.getFormatedMessage(
				mApplicationContext, mUri, mSnippet, mSubMsgType);

		final int mProtocol = cursor.getInt(cursor
				.getColumnIndex("protocol"));
		final int mReadConfirmId = cursor.getInt(cursor
				.getColumnIndex("x_tid"));

		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (IncomingResponse.getManager(mApplicationContext).addResponse(
						mProtocol, mReadConfirmId, mBody)) {
					updateMsgReadReply();
				}
			}
		});
		thread.start();
	}

	/**
	 * Only SMS rows get a read confirm; rows of any other type are ignored.
	 */
	private void readReplyMsg(Cursor cursor) {
		final String mType = cursor.getString(cursor
				.getColumnIndex("x_msg_type"));

		if (mType.equalsIgnoreCase("sms")) {
			readReplySms(cursor);
		}
	}

	/**
	 * Acts only on the first list row and only outside preview mode. The USIM status update always
	 * runs, but the provider's read and seen columns are written only when the viewer type is not
	 * the USIM type.
	 */
	private void startReadMessageQuery() {
        if (!mIsPreview && mMsgListAdapter != null && mMsgListAdapter.getCursor() != null) {
            final Cursor cursor = (Cursor)mMsgListAdapter.getItem(0);

            // Only an unread row, read column 0, triggers the updates, so reopening a read message
            // writes nothing.
            if (cursor != null && cursor.getInt(MessageListAdapter.COLUMN_SMS_READ) == 0)
            {
            	ViewerData data = getViewerData();
                // The USIM status update runs as an AsyncTask using the row's box type.
                ProcReadInUsim proc = new ProcReadInUsim(mActivity, mUri, cursor.getInt(MessageListAdapter.COLUMN_SMS_TYPE));
                proc.execute();
                
                if( data == null || data.getViewerType().intValue() != ViewerData.VIEWER_TYPE_USIM) {
                    // read and seen are both set to 1; onUpdateComplete then reports the read and
                    // refreshes the notification indicators.
                    ContentValues readContentValues = new ContentValues(2);
                    readContentValues.put("read", Integer.valueOf(1));
                    readContentValues.put("seen", Integer.valueOf(1));
                    mBackgroundQueryHandler.startUpdate(READ_MESSAGE_TOKEN,
                             null,
                             mUri,
                             readContentValues, null , null );
                }
            }
        }
    }
	
	/**
	 * Finds the newest SMS that still asks for a read confirm: selection sms.x_extra_boxtype = 1
	 * AND x_send_read_confirm = 1, sorted date DESC LIMIT 1, so at most one row. A pending query
	 * of this token is cancelled first, and the result goes to onQueryComplete, which replies only
	 * when the vendor flag checked there is set.
	 */
	private boolean startReadConfirmMessageQuery() {
		mBackgroundQueryHandler.cancelOperation(READ_CONFIRM_MESSAGE_QUERY_TOKEN);

		boolean exeQ = false;
		try {
			StringBuffer mBuffer = new StringBuffer();
			mBuffer.append("sms.x_extra_boxtype = 1");
			mBuffer.append(" AND ");
			mBuffer.append("x_send_read_confirm");
			mBuffer.append(" = ");
			mBuffer.append(1);
			String mSelction = mBuffer.toString();

			mBuffer.setLength(0);
			mBuffer.append("date");
			mBuffer.append(" DESC LIMIT 1");
			String mSortOrder = mBuffer.toString();

			mBackgroundQueryHandler.startQuery(READ_CONFIRM_MESSAGE_QUERY_TOKEN,
					null, mUri, READ_CONFIRM_PROJECTION, mSelction, null,
					mSortOrder);

			exeQ = true;
		} catch (SQLiteException e) {
			SqliteWrapper.checkSQLiteException(mActivity, e);

			if (DEBUG)
				Log.e(TAG, e.getMessage());
		}

		return exeQ;
	}

    /**
     * Runs once; later calls return because the adapter exists. The adapter starts with no cursor
     * and loadMessageContent supplies one in onStart. The footer is added before setAdapter, and
     * the list gets no context menu listener.
     */
    private void initMessageList() {
        if (mMsgListAdapter != null) {
            return;
        }

        mMsgListAdapter = new MessageListAdapter(mActivity, null, mMsgListView, true, mViewerData);
        mMsgListAdapter.setOnDataSetChangedListener(mDataSetChangedListener);
        mMsgListAdapter.setMsgListItemHandler(mMessageListItemHandler);
        addFooterView();
        mMsgListView.setAdapter(mMsgListAdapter);
        mMsgListView.setVisibility(View.VISIBLE);
        mMsgListView.setOnCreateContextMenuListener(null);
        setBackgroundList();
    }

    private void addFooterView() {
        View footer = LayoutInflater.from(mActivity).inflate(R.layout.message_footer, mMsgListView, false);
        mMsgListView.addFooterView(footer);
    }

    private void setBackgroundList() {
    }

    /**
     * Counts recipients only when the first one has a number; otherwise returns 0 even if the list
     * holds more entries.
     */
    private int recipientCount() {
        ContactList recipients = getRecipients();
        if (recipients != null && recipients.size() > 0
                && !TextUtils.isEmpty(recipients.get(0).getNumber())) {
            return recipients.size();
        }
        return 0;
    }

    /**
     * Reads the arguments into state: thread_connected, the ViewerData, and for non-preview types
     * the recipients, by recipient ids when present or else by address. Example: two recipients
     * with numbers A and B give mAddress "A,B". Contact and invalid cache listeners are added at
     * the end so header updates arrive.
     */
    private void initActivityState(Bundle args) {
        mThreadConnected = args.getBoolean("thread_connected", false);
        ViewerData data = initViewerData((ViewerData) args.getParcelable("viewer_data"));

        if (data != null) {
            if (!mIsPreview) {
                if (!TextUtils.isEmpty(data.getRecipientIds())) {
                    mRecipients = ContactList.getByIds(data.getRecipientIds(), false);
                } else if (!TextUtils.isEmpty(data.getAddress())) {
                    mRecipients = ContactList.getByNumbers(data.getAddress(), false, true);
                }

                if (mRecipients != null) {
                    mAddress = getRecipients().formatNumbers(",");
                }
            }

            // Only the pull type and the default types register a content observer. The USIM and
            // preview types do not reload on provider changes. The SMS preview uses id 0 because
            // its content comes from the ViewerData, not from a provider row.
            switch (data.getViewerType()) {
            case ViewerData.VIEWER_TYPE_PULL:
                mUri = ContentUris.withAppendedId(Mms.CONTENT_URI, data.getId());
                registerObserver(mUri);
                break;
            case ViewerData.VIEWER_TYPE_USIM:
                mUri = ContentUris.withAppendedId(TelephonyExtend.Icc.CONTENT_URI, data.getId());
                break;
            case ViewerData.VIEWER_TYPE_SMS_PREVIEW:
                mUri = ContentUris.withAppendedId(Sms.CONTENT_URI, 0);
                data.setMsgType("sms");
                data.setMsgBox(1);
                break;
            case ViewerData.VIEWER_TYPE_MMS_PREVIEW:
                // This reads mViewerData, which for the preview types is the same object as data,
                // because initViewerData keeps the passed value for those types.
                mUri = ContentUris.withAppendedId(TelephonyExtend.MmsExtend.Temp.CONTENT_URI, mViewerData.getId());
                data.setMsgType("mms");
                data.setMsgBox(1);
                break;
            default:
                if (data.getMsgType().equalsIgnoreCase("sms")) {
                    mUri = ContentUris.withAppendedId(Sms.CONTENT_URI, data.getId());
                } else {
                    mUri = ContentUris.withAppendedId(Mms.CONTENT_URI, data.getId());
                }
                registerObserver(mUri);
                break;
            }
        }

        addRecipientsListeners();
        Contact.addInvalidCacheListener(this);
    }

    /**
     * Replaces any earlier observer so only one is registered. Descendant notifications are on, so
     * changes to rows below the URI also reload. The observer's Handler binds to the calling
     * thread's looper, so onChange runs on that thread.
     */
    private void registerObserver(Uri uri) {
        if (mActivity == null) {
            return;
        }

        if (mMsgObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mMsgObserver);
        }

        mMsgObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (DEBUG) Log.w(TAG, "onChange");
                loadMessageContent();
            }
        };
        mActivity.getContentResolver().registerContentObserver(uri, true, mMsgObserver);
    }

	/**
	 * Sends an MMS read report when the message was retrieved, asked for a read report and has not
	 * been reported read, then sets its read status to read in the provider. Returns true only
	 * when a report was sent.
	 */
	private class ProcReadRec extends AsyncTask<Void, Void, Boolean>
    {
        private Context mContext = null;
        
        public ProcReadRec( Context context )
        {
            mContext = context;
        }

        protected Boolean doInBackground( Void... Unused )
        {
            Boolean b = false;
            StringBuffer sb = new StringBuffer();
            // Selection shape: m_type = retrieve-conf AND rr = yes AND ifnull(read_status, 0) <>
            // read, using the PduHeaders constants, so a null read status counts as not yet
            // reported.
            sb.append(Mms.MESSAGE_TYPE);
            sb.append(" = ");
            sb.append(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
            sb.append(" AND ");
            sb.append(Mms.READ_REPORT);
            sb.append(" = ");
            sb.append(PduHeaders.VALUE_YES);
            sb.append(" AND ifnull(");
            sb.append(Mms.READ_STATUS);
            sb.append(", 0) <> ");
            sb.append(PduHeaders.READ_STATUS_READ);
            String selection = sb.toString();
            Cursor c = SqliteWrapper.query(mContext, mContentResolver, mUri, new String[] {Mms.MESSAGE_ID}, selection, null, null);
            if (c == null)
            {
                b = false;
            }
            else
            {
                try
                {
                    if (c.getCount() == 0)
                    {
                        b = false;
                    }
                    else if (c.moveToFirst())
                    {
                        String messageId = c.getString(0);

                        if (TextUtils.isEmpty(messageId))
                        {
                            return false;
                        }

                        // The report goes to the sender address of the message at mUri.
                        String to = AddressUtils.getFrom(mContext, mUri);
                        MmsMessageSender.sendReadRec(mContext, to, messageId, PduHeaders.READ_STATUS_READ);
                        if (!TextUtils.isEmpty(selection))
                        {
                            ContentValues contentValues = new ContentValues(1);
                            contentValues.put(Mms.READ_STATUS, PduHeaders.READ_STATUS_READ);
                            SqliteWrapper.update(mApplicationContext, mContentResolver, mUri, contentValues, null, null);
                        }
                        b = true;
                    }
                }
                finally
                {
                    // The finally closes the cursor on every path, including the early return for
                    // an empty message id.
                    c.close();
                }
            }
            
            return b;
        }
    }
	
	/**
	 * Writes the USIM status for the given box type with read set to 1 to the given URI; the task
	 * result is true when the update changes at least one row.
	 */
	protected class ProcReadInUsim extends AsyncTask<Void, Void, Boolean>
    {
        private Context mContext = null;
        private Uri mUri;
        private int mType;
        
        public ProcReadInUsim( Context context, Uri uri, int type )
        {
            mContext = context;
            mUri = uri;
            mType = type;
        }

        @Override
        protected void onPreExecute()
        {
        }
        
        protected Boolean doInBackground(Void... Unused)
        { 	
        	UsimDataHeader mData = new UsimDataHeader();
        	mData.setStatus( UsimManager.getUsimStatus( mType, 1 ) );
        	ContentValues values = UsimDataHeader.makeContentValue(mData);
        	
    		return ((SmsPersister.update(mContext, mUri, values, null, null) > 0)) ? true : false;
        }
    }
	
    /**
     * Runs provider operations off the UI thread and delivers results on the thread that created
     * it. mEnable starts true in the constructor and is turned off in onDestroy.
     */
    private final class BackgroundQueryHandler extends AsyncQueryHandler {
        private boolean mEnable = false;
        public BackgroundQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
            setEnable(true);
        }

        public void setEnable(boolean value) {
            mEnable = value;
        }

        private boolean isEnable() {
            return mEnable;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch(token) {
            case QUERY_MESSAGE_TOKEN:
                try {
                    // The do/while(false) lets each failure break out to the close-viewer code
                    // below, while the finally closes the provider cursor on every path; the
                    // adapter keeps only the MatrixCursor copy.
                    do {
                        // A disabled handler drops the result without closing the viewer.
                        if (cursor != null && !isEnable()) {
                            return;
                        }

                        // A null or empty result, or one that cannot be copied, ends the viewer:
                        // the fragment pops when thread connected, otherwise the viewer closes.
                        if ((cursor == null) || (cursor.getCount() == 0)) {
                            break;
                        }

                        Cursor mc = buildFromCursor(cursor);

                        if (mc == null || mc.getCount() == 0) {
                            break;
                        }

                        if (mMsgListAdapter != null) {
                            mMsgListAdapter.changeCursor(mc);
                            return;
                        }
                    } while(false);
                } finally {
                    if (cursor != null) cursor.close();
                }

                if (isThreadConnected()) {
                	finishSelf();
                } else {
                	Viewer.RequestCloseViewer(mActivity, mMessageList);
                }
                break;
            case READ_CONFIRM_MESSAGE_QUERY_TOKEN:
                try {
                    do {
                        // Replies only when a row came back and the vendor flag is set;
                        // readReplyMsg reads the columns before returning, so closing the cursor
                        // afterwards does not affect the reply thread.
                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()  && FeatureConfig.isKTVendor()) {
                            readReplyMsg(cursor);
                        }
                    } while( false );
                } finally {
                    if (cursor != null) cursor.close();
                }
                break;
            default :
                break;
            }
        }

        /**
         * Only READ_MESSAGE_TOKEN is handled; results of COMPLETE_SEND_READ_CONFIRM fall to the
         * default case. A positive count reports the read with the URI authority and id and
         * refreshes both notification indicators.
         */
        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            switch(token) {
            case READ_MESSAGE_TOKEN: {
                if (result > 0)
                {
                    JoynNotifier joynNotifier = new JoynNotifier(mApplicationContext,
                            "android.intent.message.action.CONTENT_READ");
                    joynNotifier.add(mUri.getEncodedAuthority(), ContentUris.parseId(mUri)).report();
                    MessagingNotification.nonBlockingUpdateNewMessageIndicator(mApplicationContext, false, false);
                    CBSMessagingNotification.nonBlockingUpdateNewMessageIndicator(mApplicationContext, false);
                }
            	break;
        	}
            default :
                break;
            }
        }

        /**
         * Hides the progress popup, shows the result toast, which finishes the activity after a
         * single deleted row, reports the pending delete notice when one exists and refreshes the
         * new message indicator.
         */
        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            switch(token) {
            case DELETE_MESSAGE_TOKEN:
            	showDeletingMsg(false);
				showProcDoneMsg(result, token);
            	
                if( mJoynNotifier != null ) {
                	mJoynNotifier.report();
                }
                	
        		MessagingNotification.nonBlockingUpdateNewMessageIndicator(mActivity, false, false);

                break;
            default :
                break;
            }
        }
    }

	   
	/**
	 * Delays the read check so marking read and sending reports run once for a burst of data
	 * changes. requestRead queues nothing while a check is pending. Example: changes at 0 ms and
	 * 800 ms with delay queue one check, run at 1500 ms.
	 */
	private class ReadHandler extends Handler {
	    private final int MSG_READ = 1;
	    private final long READ_DELAY = 1500;
	    public void requestRead(boolean now) {
	        if(!hasMessages(MSG_READ)) {
	            if (now) {
	                sendEmptyMessage(MSG_READ);
	            } else {
	                sendEmptyMessageDelayed(MSG_READ, READ_DELAY);
	            }
	        }
	    }

	    /**
	     * Runs a pending check at once and cancels the delayed message; does nothing when none is
	     * queued.
	     */
	    public void flush() {
	        if (hasMessages(MSG_READ)) {
	            removeMessages(MSG_READ);
	            checkPendingNotification();
	        }
	    }

	    @Override
	    public void handleMessage(Message msg) {
	        switch(msg.what) {
	        case MSG_READ:
	            checkPendingNotification();
	            break;
	        default :
	            break;
	        }
	        super.handleMessage(msg);
	    }
	}
	
	/**
	 * Ignores every message once onDestroy has set mFinishedActivity; the switch has only a
	 * default case.
	 */
	private final Handler mAsyncTrick = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!mFinishedActivity) {
				switch(msg.what) {
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Each cursor change marks a read check pending. The first change requests it immediately,
	 * later ones use the 1500 ms delay. With the PDU load manager on, a delete recorded in
	 * mItemCacheUtils purges the whole cache entry or only the thumbnails, then the record is
	 * cleared so the purge runs once.
	 */
	private final MessageListAdapter.OnDataSetChangedListener
    mDataSetChangedListener = new MessageListAdapter.OnDataSetChangedListener() {
        private boolean first = true;
        @Override
        public void onDataSetChanged(MessageListAdapter adapter) {
        	if (DEBUG) Log.w(TAG, "onDataSetChanged");
        	mPossiblePendingNotification = true;
        	mReadHandler.requestRead(first);
        	first = false;

            
        	if( MmsConfig.isXEnablePduLoadManager() ) {
        		if( mItemCacheUtils != null && mItemCacheUtils.isToDeleteMessageItemCache() ) {
    				if( mItemCacheUtils.isToDeleteMessageItemCacheAll() ) {
    					mItemCacheUtils.removeAllFromCache();
    				} else {
    					mItemCacheUtils.removeThumbnailsFromCache();
    				}
    				mItemCacheUtils.clearMessageItemCache();
        		}
        	}

        }
        @Override
        public void onContentChanged(MessageListAdapter adapter) {
        	if (DEBUG) Log.w(TAG, "onContentChanged");
        }
    };

	/**
	 * The save dialog's negative button posts EVENT_SAVE_VCALENDAR here; the save runs on this
	 * handler's thread and showResult turns its code into a toast or dialog.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case EVENT_SAVE_VCALENDAR:
				showResult(saveToSdCard((Uri) msg.obj));
				break;
			}

		}
	};
	
    /**
     * Created with the fragment, so its delayed read checks run on the looper of the thread that
     * constructs the fragment.
     */
    ReadHandler mReadHandler = new ReadHandler();
    
    private void checkPendingNotification() {
        checkPendingNotification(false);
    }

    /**
     * Runs the read reports and the read update once per pending flag, then clears the flag so a
     * repeated flush or delayed message does not repeat them.
     */
    private void checkPendingNotification(boolean hasWindowFocus) {
        if (mPossiblePendingNotification) {
            handleReadReport();
            startReadMessageQuery();
            mPossiblePendingNotification = false;
        }
    }
    
	/**
	 * Copies the first row into a one-row MatrixCursor with the adapter's projection.
	 * MatrixCursor.RowBuilder.add by name ignores columns the projection lacks, and columns not
	 * supplied stay null. Returns null when the source has no first row.
	 */
	private Cursor buildFromCursor(Cursor cursor) {
		final ContentValues cv = convertCursor(cursor);

		if (cv != null) {
			final MatrixCursor cursor2 = new MatrixCursor(
					MessageListAdapter.PROJECTION, 1);
			MatrixCursor.RowBuilder row = cursor2.newRow();

			for (Map.Entry<String, Object> e : cv.valueSet()) {
				row.add(e.getKey(), e.getValue());
			}

			return cursor2;
		}
		return null;
	}

	/**
	 * Integers are stored as long, floats through getFloat and nulls as explicit nulls. Any
	 * exception while reading returns null, which the caller treats like an empty result.
	 */
	private ContentValues convertCursor(Cursor c) {
		if (c != null && c.moveToFirst()) {
			try {
				ContentValues cv = new ContentValues();
				int columns = c.getColumnCount();
				for (int i = 0; i < columns; i++) {
					String column = c.getColumnName(i);

					switch (c.getType(i)) {
					case Cursor.FIELD_TYPE_BLOB:
						cv.put(column, c.getBlob(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						cv.put(column, c.getFloat(i));
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						cv.put(column, c.getLong(i));
						break;
					case Cursor.FIELD_TYPE_NULL:
						cv.putNull(column);
						break;
					case Cursor.FIELD_TYPE_STRING:
						cv.put(column, c.getString(i));
						break;
					default:
						break;
					}
				}

				return cv;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}
	
    /**
     * The preview types keep the passed data and use the external list. Every other type looks up
     * the live ViewerData in the MessageList at the given location. If that list holds none,
     * mViewerData becomes null, which makes initialize() return false.
     */
    private ViewerData initViewerData(ViewerData initValue) {

        ViewerData retValue = initValue;
        mViewerData = initValue; 
        if( mViewerData != null ) {
        	switch( mViewerData.getViewerType() ) {

            case ViewerData.VIEWER_TYPE_SMS_PREVIEW:
            case ViewerData.VIEWER_TYPE_MMS_PREVIEW:
            	mIsPreview = true;
            	mMessageList = MessageList.get( MessageList.LOC_EXTERNAL_LIST );
                break;
	        default:
	        	mMessageList = MessageList.get( mViewerData.getLocation() );
	            retValue = mMessageList.getViewerData();
	            if( retValue == null ) {
	            	mViewerData = null;
	            }
	            break;
        	}
            
        } else {
        	
        	mMessageList = MessageList.get( MessageList.LOC_EXTERNAL_LIST );
            
        }
        return retValue;
    }

    /**
     * Preview mode returns the stored object; other modes return the list's current ViewerData, so
     * changes made to the list are seen here.
     */
    private ViewerData getViewerData() {
		if (mViewerData != null) {
			if (mIsPreview) {
				return mViewerData;
			} else {
				if (mMessageList != null) {
					return mMessageList.getViewerData();
				}
			}
		}
		return null;
	}  
    
    /**
     * Builds the single row used for the USIM and SMS preview types, where nothing is queried. Each
     * field is written only when it is non-null, so missing fields stay null in the MatrixCursor.
     */
    private ContentValues convertViewerData(ViewerData data) {

		try {
			if (data != null) {
				ContentValues values = new ContentValues();

				if (data.getMsgType() != null) {
					values.put("transport_type", data.getMsgType());
				}

				if (data.getId() != null) {
					values.put(Sms._ID, data.getId());
				}

				if (data.getAddress() != null) {
					values.put(Sms.ADDRESS, data.getAddress());
				}

				if (data.getBody() != null) {
					values.put(Sms.BODY, data.getBody());
				}

				if (data.getDate() != null) {
					values.put(Sms.DATE, data.getDate());
				}

				if (data.getMsgBox() != null) {
					values.put(Sms.TYPE, data.getMsgBox());
				}
				if (data.getExtMsgBox() != null) {
					values.put("x_extra_boxtype", data.getExtMsgBox());
				}

				if (data.getOriginAddress() != null) {
					values.put("x_ori_address", data.getOriginAddress());
				}

				if (data.getMsgType() != null) {
					values.put("x_msg_type", data.getMsgType());
				}

				// For the USIM type these puts overwrite the TYPE and x_extra_boxtype set above with
				// values derived from the USIM status. A null status is treated as 0.
				if (data.getViewerType().intValue() == ViewerData.VIEWER_TYPE_USIM) {
					int i = data.getUsimStatus() == null ? 0 : data.getUsimStatus();
					
					values.put(Sms.TYPE, UsimManager.getBoxTypeFromUsimStatus(i));
					values.put("x_sub_msg_type", UsimManager.getSubMsgTypeFromUsimStatus(i));
					values.put("x_extra_boxtype", UsimManager.getBoxTypeFromUsimStatus(i));
					values.put(Sms.READ, UsimManager.getReadValueFromUsimStatus(i));
					values.put("x_reserve_time", 0L);
				}

				return values;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}    
    
	/**
	 * Same one-row MatrixCursor build as buildFromCursor, fed from the ViewerData; a null
	 * conversion returns null, and passing that to changeCursor empties the list.
	 */
	private Cursor buildFromViewerData(ViewerData data) {
		final ContentValues cv = convertViewerData(data);

		if (cv != null) {
			final MatrixCursor cursor2 = new MatrixCursor(
					MessageListAdapter.PROJECTION, 1);
			MatrixCursor.RowBuilder row = cursor2.newRow();

			for (Map.Entry<String, Object> e : cv.valueSet()) {
				row.add(e.getKey(), e.getValue());
			}

			return cursor2;
		}
		return null;
	}

    /**
     * The SMS viewer type sends a read confirm only on KT vendor builds. The MMS and pull types send
     * an MMS read report. Preview mode sends neither.
     */
    private void handleReadReport() {
    	if (!mIsPreview) {
    		ViewerData data = getViewerData();
    		if( data != null ) {
    			switch (data.getViewerType()) {
    	        case ViewerData.VIEWER_TYPE_SMS:
    	        	if( FeatureConfig.isKTVendor() ) {
	    	            startReadConfirmMessageQuery();
    	        	}
    	            break;
    	        case ViewerData.VIEWER_TYPE_MMS:
    	        case ViewerData.VIEWER_TYPE_PULL:
     	            new ProcReadRec( mApplicationContext ).execute();
    	            break;
    	        default:
    	            break;
    	        }
    		}
    	}
    }

    /**
     * Paired with removeRecipientsListeners, called from onPause and onStop.
     */
    private void addRecipientsListeners() {
        Contact.addListener(this);
    }

    private void removeRecipientsListeners() {
        Contact.removeListener(this);
    }
	
    /**
     * Each of these show methods dismisses the current popup before optionally opening a new one,
     * so passing false only hides it.
     */
    private void showMovingMsg( boolean IsShow ) {
        if( mSavingDlog != null ) {
        	mSavingDlog.dismiss();
        }

        if( IsShow ) {
            mSavingDlog = MessageProgressPopup.showProgressPopup( mActivity, MessageProgressPopup.SUB_TYPE_MOVE );
        }    	
    }
    
    private void showCopyingMsg( boolean IsShow ) {
        if( mSavingDlog != null ) {
        	mSavingDlog.dismiss();
        }

        if( IsShow ) {
        	mSavingDlog = MessageProgressPopup.showProgressPopup( mActivity, MessageProgressPopup.SUB_TYPE_COPY );
        }    	
    }
    
    private void showDeletingMsg( boolean IsShow ) {
        if( mSavingDlog != null ) {
        	mSavingDlog.dismiss();
        }
        if( IsShow ) {
            mSavingDlog = MessageProgressPopup.showProgressPopup( mActivity, MessageProgressPopup.SUB_TYPE_DELETE );
        }    	
    }
    
    /**
     * Example: one deleted row shows the single success toast and finishes the host activity;
     * three rows show the count toast and keep it open; zero or less shows the failure toast.
     */
    private void showProcDoneMsg( int result, int token ) {
    	if (result > 0) {
            switch(token) {
            case DELETE_MESSAGE_TOKEN:
                if( result > 1 ) {
				    Toast.makeText( mApplicationContext, getString(R.string.str_several_msg_del_success, result), Toast.LENGTH_SHORT).show();
                } else {
				    Toast.makeText( mApplicationContext, R.string.str_msg_del_success, Toast.LENGTH_SHORT).show();
				    getActivity().finish();
                }
                break;
            default :
                break;
            }	        
    	} else {
            switch(token) {
            case DELETE_MESSAGE_TOKEN:
			    Toast.makeText( mApplicationContext, R.string.str_msg_del_fail, Toast.LENGTH_SHORT).show();
            	break;
            default :
                break;
            }	        
    	}
    }
    
    private void showRestorSpamMsg( boolean IsShow ) {
        if( mSavingDlog != null ) {
        	mSavingDlog.dismiss();
        }
        
        if( IsShow ) {
        	mSavingDlog = MessageProgressPopup.showProgressPopup( mActivity, MessageProgressPopup.SUB_TYPE_RESTORE );
        }    	
    }
    
    /**
     * Moves a spam message back to the inbox. Field initializers run before the constructor body,
     * and both read mViewerData and the adapter cursor on the calling thread when the task is
     * created.
     */
    public class ProcRestore extends AsyncTask<Void, Void, Boolean>
	{
		private long    mThreadId = 0;
		private long    mId = mViewerData.getId();
		private String  mMsgType = mViewerData.getMsgType();
		private Uri     mFromUri = null;
		
		public ProcRestore( )
		{
			MmsSmsDataHeader header = new MmsSmsDataHeader( mMsgListAdapter.getCursor() );
			mThreadId = header.getThreadId();
			if( mViewerData.getMsgType().equalsIgnoreCase("sms") ) {
				mFromUri = ContentUris.withAppendedId(Sms.CONTENT_URI, mViewerData.getId());
			} else {
				mFromUri = ContentUris.withAppendedId(Mms.CONTENT_URI, mViewerData.getId());
			}
		}

		@Override
		protected void onPreExecute()
		{
			showRestorSpamMsg( true );
		}
        
        @Override
		protected Boolean doInBackground(Void... Unused)
		{
            Boolean b;
            
			// An MMS is moved by PduPersister to the inbox URI; any MmsException counts as
			// failure.
			if( mMsgType.equalsIgnoreCase("mms") ) {
				try {
					PduPersister.getPduPersister(mApplicationContext).move( mFromUri, Mms.Inbox.CONTENT_URI ) ;	
					b = true;
				} catch (MmsException e) {
					e.printStackTrace();
					b = false;
				}
			} else {
				// An SMS is updated through the conversation's update URI. Example selection for
				// id 42: _id = 42 AND x_msg_type = 'sms'. The extra box type is set to inbox, and
				// success means at least one row changed; any exception counts as failure.
				Uri mUri = Conversation.getUpdateUri(mThreadId);
				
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
				mData.setExtraBoxType(Sms.MESSAGE_TYPE_INBOX);
				ContentValues values = CommonDataHeader.makeContentValue(mData);
				
				try
		        {
		            b = ( SqliteWrapper.update(mApplicationContext, mApplicationContext.getContentResolver(), mUri,
		                values, mBuffer.toString(), null) <= 0 ) ? false : true;
		        }
		        catch (Exception e)
		        {
		            b = false;
		        }
			}

            return b;
		}

		@Override
		protected void onPostExecute( Boolean retValue )
		{
			showRestorSpamMsg( false );

			// On success the thread id is passed to MessageRecycler before the activity finishes.
			if( retValue ) {
				Toast.makeText( mActivity, R.string.str_popup_msg_restored, Toast.LENGTH_SHORT).show();
				MessageRecycler.startRecycler( getActivity(), mThreadId );
				
				getActivity().finish();

			} else {
				Toast.makeText( mActivity, R.string.str_popup_msg_fail_to_restore, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
    /**
     * Moves the checked phone messages to the USIM; the list is built by prepareUsimDataHeaderList
     * when the popup item is clicked.
     */
    private class ProcMoveToIcc extends AsyncTask<Void, Void, Boolean>
	{
		private Context mContext = null;
		private HashSet<UsimDataHeader> mList = null;

        private boolean      IsSentMsg = false;
        
		public ProcMoveToIcc( Context context, HashSet<UsimDataHeader> list)
		{
			mContext = context;
			mList = list;
		}

		@Override
		protected void onPreExecute()
		{
			showMovingMsg( true );
		}
		
		@Override
		protected Boolean doInBackground(Void... Unused)
		{ 
			// A null list, which prepareUsimDataHeaderList returns when the selection is empty or
			// unreadable, fails with the generic move-failed toast because mStatus stays USIM_OK.
			if (mList == null) {
				return false;
			}
			
            // mStatus records which check failed: USIM_NOT_READY_STATE when the USIM status is not
            // USIM_OK and USIM_FULL when fullCheckUsimBox rejects the count. onPostExecute picks
            // the toast from it. AsyncTask
            // makes fields written in doInBackground visible in onPostExecute.
            if ( UsimManager.checkUsimStatus() != UsimManager.USIM_OK ) {
                mStatus = UsimManager.USIM_NOT_READY_STATE;
                return false;
            }

            if (!MsgboxUtil.fullCheckUsimBox(mApplicationContext, mList.size())) {
                mStatus = UsimManager.USIM_FULL;
                return false;
            }
			
            // On the vendor builds checked here, records whether any entry is sent data, which
            // adds a time stamp note to the success toast.
            if (FeatureConfig.isLGVendor()) {
            	IsSentMsg = UsimManager.checkIsSentData(mList);
            }
            
            
			// SaveToUsimFromPhone is treated as successful only when it returns SAVE_SUCCESS. Here
			// it is called with true, where ProcCopyToIcc passes false.
			return ( UsimManager.SaveToUsimFromPhone(true, mContext, mList) == UsimManager.SAVE_SUCCESS ) ? true : false;
		}

		@Override
		protected void onPostExecute( Boolean retValue )
		{
			showMovingMsg( false );
			
			if( retValue ) {
                if( FeatureConfig.isLGVendor() && (IsSentMsg == true) ) {
                	String result = String.format("%s\n%s", mContext.getString(R.string.str_not_saved_time_stamp), 
                			mContext.getString(R.string.str_move_to_usim_success));
                	Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                } else {
			        Toast.makeText(mContext, R.string.str_move_to_usim_success, Toast.LENGTH_SHORT).show();
                }
			} else {
				switch (mStatus) {
				case UsimManager.USIM_NOT_READY_STATE:
					Toast.makeText( mContext, R.string.str_sim_read_error, Toast.LENGTH_SHORT).show();
					break;
				case UsimManager.USIM_FULL:
					Toast.makeText( mContext, R.string.str_sim_can_save_util20, Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText( mContext, R.string.str_move_to_usim_fail, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
		
		int mStatus = UsimManager.USIM_OK;
	}

    /**
     * Same checks, order and failure toasts as ProcMoveToIcc, but passes false to
     * SaveToUsimFromPhone and uses the copy strings.
     */
    private class ProcCopyToIcc extends AsyncTask<Void, Void, Boolean>
	{
		private Context mContext = null;
		private HashSet<UsimDataHeader> mList = null;
		private boolean      IsSentMsg = false;
		
		public ProcCopyToIcc( Context context, HashSet<UsimDataHeader> list)
		{
			mContext = context;
			mList = list;
		}

		@Override
		protected void onPreExecute()
		{
			showCopyingMsg( true );
		}
		
		@Override
		protected Boolean doInBackground(Void... Unused)
		{ 
			if (mList == null) {
				return false;
			}
            if ( UsimManager.checkUsimStatus() != UsimManager.USIM_OK ) {
                mStatus = UsimManager.USIM_NOT_READY_STATE;
                return false;
            }

            if (!MsgboxUtil.fullCheckUsimBox(mApplicationContext, mList.size())) {
                mStatus = UsimManager.USIM_FULL;
                return false;
            }

            if (FeatureConfig.isLGVendor()) {
            	IsSentMsg = UsimManager.checkIsSentData(mList);
            }
            
			return ( UsimManager.SaveToUsimFromPhone(false, mContext, mList) == UsimManager.SAVE_SUCCESS ) ? true : false;
		}

		@Override
		protected void onPostExecute( Boolean retValue )
		{
			showCopyingMsg( false );
			
			if( retValue ) {
                if( FeatureConfig.isLGVendor() && (IsSentMsg == true) ) {
                	String result = String.format("%s\n%s", mContext.getString(R.string.str_not_saved_time_stamp), 
                			mContext.getString(R.string.str_copy_to_usim_success));
                	Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                } else {
			        Toast.makeText(mContext, R.string.str_copy_to_usim_success, Toast.LENGTH_SHORT).show();
                }
			} else {
				switch (mStatus) {
				case UsimManager.USIM_NOT_READY_STATE:
					Toast.makeText( mContext, R.string.str_sim_read_error, Toast.LENGTH_SHORT).show();
					break;
				case UsimManager.USIM_FULL:
					Toast.makeText( mContext, R.string.str_sim_can_save_util20, Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText( mContext, R.string.str_copy_to_usim_fail, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
		
		int mStatus = UsimManager.USIM_OK;
	}
    
    /**
     * Copies or moves the shown USIM message into the phone. Its fields are read from mViewerData
     * in the constructor, so ViewerData changes after creation do not affect a running task.
     */
    private class ProcMoveAndCopyToThread extends AsyncTask<Void, Void, Boolean>
	{
		private Context mContext = null;
		int mStatus = UsimManager.USIM_OK;
		private int mMode;
		private long mId, mDate;
		private String  mAddress, mOrigAddress, mBody;
		boolean mMove;
		private int mUsimStatus;
		
		public ProcMoveAndCopyToThread( Context context, int mode, boolean move )
		{
			mContext = context;
			mMode = mode;
			mId = mViewerData.getId();
			mAddress = mViewerData.getAddress();
			mOrigAddress = mViewerData.getOriginAddress();
			mBody = mViewerData.getBody();
			mDate = mViewerData.getDate();
			mMove = move;
			mUsimStatus = mViewerData.getUsimStatus();
		}

		@Override
		protected void onPreExecute()
		{
			if( mMove ) {
				showMovingMsg( true );
			} else {
				showCopyingMsg( true );
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... Unused)
		{
            // Only the USIM status is checked; this direction has no capacity check.
            if ( UsimManager.checkUsimStatus() != UsimManager.USIM_OK ) {
                mStatus = UsimManager.USIM_NOT_READY_STATE;
                return false;
            }
                        
			return ( UsimManager.SaveToPhoneFromUsim( mApplicationContext, mMode, mMove, mId, mAddress, mOrigAddress, mBody, mDate, mUsimStatus) == UsimManager.SAVE_SUCCESS ) ? true : false;
		}

		@Override
		protected void onPostExecute( Boolean retValue )
		{
			if( mMove ) {
				showMovingMsg( false );
			} else {
				showCopyingMsg( false );
			}
			
			if( retValue ) {
				// MOVE_MODE_TO_PERM reports the save-to-permanent-box result. MOVE_MODE_TO_THREAD
				// reports a thread move or copy, and only a successful move closes the activity.
				switch( mMode ) {
					case UsimManager.MOVE_MODE_TO_PERM:
						Toast.makeText( mActivity, R.string.str_save_perm_box, Toast.LENGTH_SHORT).show();
						break;
					case UsimManager.MOVE_MODE_TO_THREAD:
						if( mMove ) {
							Toast.makeText( mActivity, R.string.str_move_to_thread_success, Toast.LENGTH_SHORT).show();
							getActivity().finish();
							
						} else {
							Toast.makeText( mActivity, R.string.str_copy_to_thread_success, Toast.LENGTH_SHORT).show();						
						}
						break;
					default :
						break;
				}
			} else {
				switch( mStatus ) {
					case UsimManager.USIM_NOT_READY_STATE:
						Toast.makeText( mActivity, R.string.str_sim_read_error, Toast.LENGTH_SHORT).show();
						break;
					default :
						switch( mMode ) {
							case UsimManager.MOVE_MODE_TO_PERM:
								Toast.makeText( mActivity, R.string.str_fail_save_perm_box, Toast.LENGTH_SHORT).show();
								break;
							case UsimManager.MOVE_MODE_TO_THREAD:
								if( mMove ) {
									Toast.makeText( mActivity, R.string.str_move_to_thread_fail, Toast.LENGTH_SHORT).show();							
								} else {
									Toast.makeText( mActivity, R.string.str_copy_to_thread_fail, Toast.LENGTH_SHORT).show();
								}
								break;
							default :
								break;
						}
						break;
				}
			}
		}
	}
	
    /**
     * Builds one UsimDataHeader per checked row. Returns null when nothing is checked, there is no
     * cursor, or any checked position cannot be reached or has no header, so a partial selection
     * is never used. Status is computed with read 1, only inbox rows keep the origin address, and
     * every entry uses mAddress.
     */
    private HashSet<UsimDataHeader> prepareUsimDataHeaderList() {
    	
        if (mMsgListAdapter == null) {
            return null;
        }

        SparseBooleanArray checkedList = mMsgListAdapter.getCheckedItemPositions();
        if (checkedList == null || checkedList.size() == 0) {
            return null;
        }

        Cursor cursor  = mMsgListAdapter.getCursor();
        if (cursor == null) {
            return null;
        }

        HashSet<UsimDataHeader> mCheckedItemIdList = new HashSet<UsimDataHeader>();

        for (int i = 0; i < checkedList.size(); i++) {
            int pos       = checkedList.keyAt(i);
            boolean checked = checkedList.valueAt(i);
            if (checked) {
                if (!cursor.moveToPosition(pos)) {
                    return null;
                }
                MessageListItemHeader data =  mMsgListAdapter.getItemHeader(cursor);
                if (data == null) {
                    mCheckedItemIdList.clear();
                    return null;
                }
				UsimDataHeader mUsimData = new UsimDataHeader();
				mUsimData.setId(data.getId());
				mUsimData.setDate( data.getSmsDate());
				mUsimData.setBody(data.getSmsBody());
				mUsimData.setStatus(UsimManager.getUsimStatus( data.getBoxType(), 1 ));
				
		        if( data.getBoxType() == Sms.MESSAGE_TYPE_INBOX ) {
		        	mUsimData.setOrigAddress( data.getSmsOriAddress() );
		        }
				mUsimData.setAddress(mAddress);
				
                mCheckedItemIdList.add(mUsimData);

            }
        }
        
		return mCheckedItemIdList;
    }
    
    /**
     * Offers move and copy only when every checked row passes checkValidDataInUsim; the address
     * checked is the row's origin address on the vendor builds tested here, else mAddress. With
     * nothing checked, no cursor or an unreachable position, the adapter comes back empty.
     */
    protected MsgPopupSimpleListAdapter getMoveAndCopyMenuList() {
        MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter( mActivity );

        boolean isValidDataInUsim = true;
        
        SparseBooleanArray checkedList = mMsgListAdapter.getCheckedItemPositions();
        if (checkedList == null || checkedList.size() == 0) {
        	return adapter;
        }

        Cursor cursor  = mMsgListAdapter.getCursor();
        if (cursor == null) {
        	return adapter;
        }

        for (int i = 0; i < checkedList.size(); i++) {
            int pos       = checkedList.keyAt(i);
            boolean checked = checkedList.valueAt(i);
            if (checked) {
                if (!cursor.moveToPosition(pos)) {
                	return adapter;
                }
                MessageListItemHeader data =  mMsgListAdapter.getItemHeader(cursor);

                if (data != null) {
                	String mSmsAddress;
                	
			    	if( FeatureConfig.isLGVendor() ) {
	                	mSmsAddress = data.getSmsOriAddress();
			    	} else {
			    		mSmsAddress = mAddress;
			    	}
			    	if (!UsimManager.checkValidDataInUsim(mApplicationContext, data.getMsgType(), mSmsAddress,
			                        data.getSubMsgType(), data.getBoxType())) {
	                	isValidDataInUsim = false;
	                	break;
	                }
                }
            }
        }
        
        if (isValidDataInUsim) {
			adapter.addItem( MENU_USIM_MOVE, getString(R.string.str_menu_move_to_usim) );
			adapter.addItem( MENU_USIM_COPY, getString(R.string.str_menu_copy_to_usim) );
        }
		return adapter;
    }
    
    /**
     * Fixed adapter with both USIM items, used by the move menu item.
     */
    protected MsgPopupSimpleListAdapter getMoveAndCopyMenuAdapter() {
        MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter( mActivity );

    	adapter.addItem( MENU_USIM_MOVE, getString(R.string.str_menu_move_to_usim) );
    	adapter.addItem( MENU_USIM_COPY, getString(R.string.str_menu_copy_to_usim) );
		return adapter;
    }
    
    /**
     * Fills the list from the popup_menu_save_in_usim array and then removes its last row.
     */
    protected MsgPopupSimpleListAdapter getMoveAndCopyMenuForUsimAdapter() {
            MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter( mActivity );

            String[] mMenuList = mActivity.getResources().getStringArray(R.array.popup_menu_save_in_usim);
            for(int i=0; i < mMenuList.length; i++) {
            	adapter.addItem(mMenuList[i]);
            }
            adapter.removeItem(mMenuList.length-1);
    		return adapter;
    }
    
    /**
     * Popup for the shown USIM message: list ids 0 and 1 move or copy it into a phone thread.
     * Returns false when a popup was already showing or a new one was shown.
     */
    private boolean showMoveAndCopySubMenuForUsim() {

        boolean bShowPopup = false;
    	if (mPopupList != null) {
    		if (mPopupList.isShowing()) {
    			return bShowPopup;
    		}
    		else
    			mPopupList = null;
    	}
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);  
        final MsgPopupSimpleListAdapter adapter = getMoveAndCopyMenuForUsimAdapter();

        if (adapter != null)
        {
        	builder.setAdapter( adapter, new AlertDialog.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which)  
            	{	
            		switch( adapter.getListItemId( which ) )
            		{
            		case 0:
            			moveUsimToThread();
            			break;
            		case 1:
            			copyUsimToThread();
            			break;
            		default:
            			break;
            		}
            	}
            });

        	mPopupList = builder.create();
        	mPopupList.setTitle(R.string.str_move_n_copy);
        	mPopupList.show();
        } else {
        	bShowPopup = true;
        }

        return bShowPopup;
    }
    
    /**
     * Both methods start ProcMoveAndCopyToThread in thread mode and differ only in the move flag.
     */
    public void moveUsimToThread() {
    	Log.e(TAG, "moveUsimToThread()" );
        new ProcMoveAndCopyToThread( mApplicationContext,
        		UsimManager.MOVE_MODE_TO_THREAD, true).execute();
    }
    
    public void copyUsimToThread() {
    	Log.e(TAG, "copyUsimToThread()" );
        new ProcMoveAndCopyToThread( mApplicationContext,
        		UsimManager.MOVE_MODE_TO_THREAD, false).execute();    	
    }
    
    /**
     * Popup that moves or copies the checked rows to the USIM; the selection is read only when an
     * item is clicked.
     */
    private boolean showMoveAndCopySubMenu() {

        boolean bShowPopup = false;
    	if (mPopupList != null) {
    		if (mPopupList.isShowing())
    			return bShowPopup;
    		else
    			mPopupList = null;
    	}
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);  
        final MsgPopupSimpleListAdapter adapter = getMoveAndCopyMenuAdapter();

        if ( adapter != null ) {
        	builder.setAdapter( adapter, new AlertDialog.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which)  
            	{	
            		switch( adapter.getListItemId( which )) {
            			case MENU_USIM_MOVE:
    			            new ProcMoveToIcc( mApplicationContext, prepareUsimDataHeaderList()).execute();
            				break;
            			case MENU_USIM_COPY:
    			            new ProcCopyToIcc( mApplicationContext, prepareUsimDataHeaderList()).execute();
            				break;
            			default:
            				break;
            		}
            	}
            });

        	mPopupList = builder.create();
        	mPopupList.setTitle(R.string.str_move_n_copy);
        	mPopupList.show();
        } else {
        	bShowPopup = true;
        }

        return bShowPopup;
    }
    
    /**
     * Same as showMoveAndCopySubMenu, but the items come from getMoveAndCopyMenuList, so they
     * appear only for a selection that passes the USIM checks.
     */
    private boolean showMoveAndCopyMenu() {

        boolean bShowPopup = false;
    	if (mPopupList != null) {
    		if (mPopupList.isShowing())
    			return bShowPopup;
    		else
    			mPopupList = null;
    	}
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);  
        final MsgPopupSimpleListAdapter adapter = getMoveAndCopyMenuList();

        if ( adapter != null ) {
        	builder.setAdapter( adapter, new AlertDialog.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which)  
            	{	
            		switch( adapter.getListItemId( which )) {
            			case MENU_USIM_MOVE:
    			            new ProcMoveToIcc( mApplicationContext, prepareUsimDataHeaderList()).execute();
            				break;
            			case MENU_USIM_COPY:
    			            new ProcCopyToIcc( mApplicationContext, prepareUsimDataHeaderList()).execute();
            				break;
            			default:
            				break;
            		}
            	}
            });

        	mPopupList = builder.create();
        	mPopupList.setTitle(R.string.str_move_n_copy);
        	mPopupList.show();
        } else {
        	bShowPopup = true;
        }

        return bShowPopup;
    }
    

	/**
	 * Replaces any open info dialog with the memo dialog and keeps it in mMsgInfoDialog for
	 * dismissal on stop and destroy; a null item does nothing.
	 */
	private void startSave2MemoActivity(MessageItem msgItem) {
		if (msgItem != null) {
			MsgInfoUtil.DialogDismiss(mMsgInfoDialog);
			mMsgInfoDialog = MessageUtils.startMemoAOT(mActivity, msgItem.mTextBody);
		}
	}

	private void startSave2CalendarActivity(MessageItem msgItem) {
		MessageUtils.save2Calendar(mActivity, msgItem.mTextBody);
	}
    
    /**
     * Opens the attached file list for the message under REQUEST_FROM_ATTACHEDFILE, whose result
     * onActivityResult ignores.
     */
    private boolean startSaveAttachedFileListActivity(MessageItem msgItem)
    {
    	boolean bRet = true;
	   	Intent i = new Intent(mActivity, AttachedFileSaveListActivity.class);
	   	i.putExtra("msg_uri", msgItem.mMessageUri);
	   	startActivityForResult(i, REQUEST_FROM_ATTACHEDFILE);
	   	
    	return bRet;
    }
    
	private void startViewLinkUrl(Context Context, String url ) {
		ViewLinkUrlUtil.viewLinkUrl(Context, url);
	}
	
    /**
     * Builds the compose intent by action: forward passes the URI plus the original body for SMS,
     * reply passes mAddress, reserve_edit and draft_message pass the URI, and
     * reply_include_origin_msg passes address, URI and SMS body. Any other action opens an empty
     * compose screen. requestCode stays 0, so startActivity is used.
     */
    private boolean startComposeMessageActivity( String action, final MessageItem item )
    {
    	boolean bRet = true;
        Intent intent = new Intent(mActivity, ComposeMessageActivity.class);

        int requestCode = 0;
        if ("forward".compareTo(action) == 0) {
            intent.putExtra("forwarded_message", true);

            intent.putExtra("msg_uri", item.mMessageUri);
            if (item.isSms()) {
            	intent.putExtra("forward_text", true);
            	intent.putExtra("body", item.mOriginBody);
            }
        } else if("reply".compareTo(action) == 0) {
        	String num = mAddress;
            intent.putExtra("address", num);
        } else if("reserve_edit".compareTo(action) == 0) {
			intent.setAction("com.almero.mms.app.RESERVATION_MODIFY");

			intent.putExtra("msg_uri", item.mMessageUri);
        }
		else if( "draft_message".compareTo(action) == 0 ) {

			intent.putExtra("draft_message", true);
			intent.putExtra("msg_uri", item.mMessageUri);

        }
        else if( "reply_include_origin_msg".compareTo(action) == 0 )
        {
        	intent.putExtra("reply_include_origin_message", true);

        	String num = mAddress;
        	intent.putExtra("address", num);

        	intent.putExtra("msg_uri", item.mMessageUri);

        	if (item.isSms()) {
        		intent.putExtra("forward_text", true);
            	intent.putExtra("body", item.mOriginBody);
        	}
        }

        if (requestCode > 0) {
        	startActivityForResult(intent, requestCode);
        } else {
        	startActivity(intent);
        }

    	return bRet;
    }
    
	private void procSaveVcalendar(long msgId) {
		Uri uri = Uri.parse("content://mms/" + msgId + "/part");
		long partId = -1;

		Cursor c = SqliteWrapper.query(mActivity, mActivity
				.getContentResolver(), uri, new String[] { "_id", "ct" }, null,
				null, null);
		if (c != null) {
			if (c.getCount() == 0) {
				c.close();
				return;
			}

			while (c.moveToNext()) {
				partId = c.getInt(c.getColumnIndexOrThrow("_id"));
				if (c.getString(c.getColumnIndexOrThrow("ct"))
						.equalsIgnoreCase("text/x-vCalendar"))
					break;
			}
			c.close();
			showSaveDialog(Uri.parse("content://mms/part/" + partId));
		}
	}

	/**
	 * Replaces any save dialog that is showing. The add-calendar button opens the part's file with
	 * a viewer intent; the save-to-card button posts EVENT_SAVE_VCALENDAR to mHandler.
	 */
	private void showSaveDialog(final Uri uri) {
		if (mSelectdialog != null) {
			if (mSelectdialog.isShowing()) {
				mSelectdialog.cancel();
			}
			mSelectdialog = null;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

		builder.setMessage(getString(R.string.str_popup_msg_save_question))
				.setCancelable(true)
				.setTitle(R.string.str_save)
				.setPositiveButton(R.string.add_calendar,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								saveToCalendar(uri);
							}
						})
				.setNegativeButton(R.string.save_sdcard,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Message msg = mHandler
										.obtainMessage(EVENT_SAVE_VCALENDAR);
								msg.obj = uri;
								mHandler.sendMessage(msg);
							}
						});

		mSelectdialog = builder.create();
		mSelectdialog.show();
	}
	
	/**
	 * Any failure while resolving the file path or starting the viewer shows the save failure
	 * toast.
	 */
	private void saveToCalendar(Uri uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri mCalendarUri = Uri.fromFile(new File(getCalendarString(uri)));
			intent.setDataAndType(mCalendarUri, "text/x-vCalendar"
					.toLowerCase());
			intent.putExtra(Intent.EXTRA_STREAM, mCalendarUri);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			this.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(mActivity, R.string.str_popup_msg_fail_to_save,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Queries the _data column of the part row and returns null when the query yields no row; the
	 * cursor is closed either way.
	 */
	private String getCalendarString(Uri uri) {
		String path = null;
		Cursor cursor = mContentResolver.query(uri, new String[] { "_data" },
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			path = cursor.getString(cursor.getInt(0));
		}

		if (cursor != null) {
			cursor.close();
		}

		return path;
	}
	
	/**
	 * Result codes for showResult: 4 when external storage is not mounted, 1 on a successful
	 * insert, 3 on MemoryException, 5 when the file already exists, and -1 for a false insert or
	 * an IOException.
	 */
	private int saveToSdCard(final Uri uri) {
		int mResult = -1;

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mResult = 4;
		} else {
			try {
				ContentBoxPersister cbp = ContentBoxPersister
						.getContentsBoxPersister(mActivity
								.getApplicationContext());
				if (cbp.insertContentsToSdcard(uri)) {
					mResult = 1;
				}
			} catch (MemoryException e) {
				mResult = 3;
			} catch (FileExistException e) {
				mResult = 5;
			} catch (IOException e) {
			}
		}

		return mResult;
	}
	
	/**
	 * Code 3 opens a storage-full dialog whose Yes opens the package storage manager; it is not
	 * reopened while already showing. Codes with no case do nothing.
	 */
	private void showResult(int state) {

		switch (state) {
		case 4:
			Toast
					.makeText(mActivity, R.string.insert_sd_card,
							Toast.LENGTH_SHORT).show();
			break;
		case -1:
			Toast.makeText(mActivity, R.string.str_popup_msg_fail_to_save,
					Toast.LENGTH_SHORT).show();
			break;
		case 1:
			Toast.makeText(mActivity, R.string.str_popup_msg_saved,
					Toast.LENGTH_SHORT).show();
			break;
		case 6:
			Toast.makeText(mActivity, R.string.str_not_selected_file,
					Toast.LENGTH_SHORT).show();
			break;
		case 5:
			Toast.makeText(mActivity,
					R.string.str_popup_msg_fail_to_already_saved,
					Toast.LENGTH_SHORT).show();
			break;
		case 3: {
			if (mMemoryDialog != null) {
				if (mMemoryDialog.isShowing()) {
					return;
				}
				mMemoryDialog = null;
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					mActivity);

			builder
					.setMessage(R.string.contenxt_box_full)
					.setCancelable(true)
					.setTitle(R.string.lms_rcv_error_memody_title)
					.setPositiveButton(R.string.str_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											Intent.ACTION_MANAGE_PACKAGE_STORAGE);
									startActivity(intent);
								}
							}).setNegativeButton(R.string.str_no,
							(DialogInterface.OnClickListener) null);
			mMemoryDialog = builder.create();
			mMemoryDialog.show();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Seeds the editor with the device number, or the stored edited number when the device reports
	 * none, and passes the SMS only flag. The result returns to onActivityResult under
	 * REQUEST_CODE_FROM_EDIT.
	 */
	private void runFromNumEditActivity() {
		String mFromNumStr = SystemHelpers.getPhoneNumber();
		
		Intent intent = new Intent(getActivity(), FromNumEditActivity.class);
		if(TextUtils.isEmpty(mFromNumStr))
			mFromNumStr = SettingEnvPersister.getEditFromNumber();
		
		intent.putExtra("edit_fromnum", mFromNumStr);
		intent.putExtra("smsonly", mSMSOnly);
		startActivityForResult(intent, REQUEST_CODE_FROM_EDIT);
	}
}
