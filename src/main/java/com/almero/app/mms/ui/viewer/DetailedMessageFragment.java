/*
 * Displays one stored SMS, MMS or USIM message and carries out the actions offered on it.
 * onCreateView picks the content Uri from the ViewerData viewer type and posts LOAD_DATA. A worker
 * thread then loads the PDU or body and posts PRESENT_DATA, which renders text, thumbnails or
 * download controls on the handler's thread. The message fields, filled by the getPostViewerData
 * family or restored from the Bundle, drive the option menu, the button bar and the action
 * methods. In dual pane mode the view can also watch its Uri and follow download broadcasts, while
 * in single pane mode finished actions close the viewer.
 */
package com.almero.app.mms.ui.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.provider.TelephonyExtend;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.HideReturnsTransformationMethod;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.almero.app.mms.InvokeClassPreload;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.data.UsimManager;
import com.almero.app.mms.data.Viewer;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.data.header.ChattingDataHeader;
import com.almero.app.mms.data.header.CommonDataHeader;
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.data.header.UsimDataHeader;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.transaction.CBSMessagingNotification;
import com.almero.app.mms.transaction.MessagingNotification;
import com.almero.app.mms.transaction.MmsMessageSender;
import com.almero.app.mms.transaction.MmsTransactionProgressReceiver;
import com.almero.app.mms.ui.AttachedFileSaveListActivity;
import com.almero.app.mms.ui.ChattingList;
import com.almero.app.mms.ui.ComposeMessageActivity;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.Presenter;
import com.almero.app.mms.ui.PresenterFactory;
import com.almero.app.mms.ui.RecipientListActivity;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.ui.spam.SpamEditor;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.ui.widget.MsgButtonItem;
import com.almero.app.mms.ui.widget.MsgButtonLayout;
import com.almero.app.mms.ui.widget.MsgPopupSimpleListAdapter;
import com.almero.app.mms.util.AddressUtils;
import com.almero.app.mms.util.ChattingStyle;
import com.almero.app.mms.util.DownloadManager;
import com.almero.app.mms.util.IncomingResponse;
import com.almero.app.mms.util.JoynNotifier;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.MessageLinkify;
import com.almero.app.mms.util.MessageRecycler;
import com.almero.app.mms.util.MsgInfoUtil;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;
import com.almero.app.mms.util.ViewLinkUrlUtil;
import com.almero.app.mms.util.cache.ItemCacheUtils;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Viewer fragment for one message. It loads fields from the provider, saves and restores them
 * through a Bundle, and starts move, copy, delete, restore, spam and compose actions.
 * It is an Observer so it can be added to mObservable while the progress receiver is registered.
 * Its inner tasks copy or move messages between the USIM and phone storage, restore recycled
 * messages, and record read state. Each job pairs increaseAsyncTaskCount in
 * onPreExecute with decreaseAsyncTaskCount in onPostExecute, so the count stays balanced however
 * the job ends. Background work uses mApplicationContext, while UI feedback uses mActivity.
 */
public class DetailedMessageFragment extends Fragment
        implements SlideViewInterface, DetailedMessageInterface,
                View.OnClickListener, Observer {
    /**
     * Request codes for mActivity.startActivityForResult. procRegisterSpamWord uses 9901 for the
     * spam editor and every compose launch uses 9902. The results therefore arrive in the hosting
     * activity's onActivityResult, not in this fragment.
     */
    public static final int REQUEST_FROM_SPAM_EDITOR = 9901;
    public static final int REQUEST_FROM_COMPOSER = 9902;
    public static final int RESULT_COMPOSER_SEND_OK = 9003;
    public static final int DISP_TIME = 2000;

    private static final String TAG = "DetailedMessageFragment";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /**
     * What codes for m_handler. LOAD_DATA leads to loadData on a new thread, which ends by posting
     * PRESENT_DATA. RETRIVE_COMPLETE_MESSAGE re-reads the read flag and sub type and then posts
     * LOAD_DATA. READ_MESSAGE runs readMessage.
     */
    private static final int READ_MESSAGE = 101;
    private static final int RETRIVE_COMPLETE_MESSAGE = 102;
    private static final int LOAD_DATA = 103;
    private static final int PRESENT_DATA = 104;

    /**
     * Descriptor of the shown message. onCreate always takes it from the arguments Bundle, so a
     * fragment rebuilt through the empty constructor still gets it, as long as it was made by
     * newInstance or given a "viewer_data" argument. Its viewer type, view mode, location and
     * message type decide most branches below.
     */
    private ViewerData mViewerData;
    /**
     * Created in present() only for an MMS notification PDU, and replaced on every such present.
     * It stays null for other messages, and update() ignores progress broadcasts while it is null.
     */
    public MmsController mMmsController;
    private Menu mMenu;

    private static final int MAIN_MENU_GROUP = 0;

    private static final int MENU_REPLY = R.id.menu_detail_reply;
    private static final int MENU_FORWARD = R.id.menu_detail_forward;
    private static final int MENU_MSG_INFO = R.id.menu_detail_msg_info;
    private static final int MENU_VIEWLINKURL = R.id.menu_detail_viewlinkurl;
    private static final int MENU_SAVE_MEMO = R.id.menu_detail_save_memo;
    private static final int MENU_SAVE_ATTACH_FILES = R.id.menu_detail_save_attach_files;
    private static final int MENU_ADD_CONTACT = R.id.menu_detail_add_contact;
    private static final int MENU_DELETE = R.id.menu_detail_delete;
    private static final int MENU_SLIDESHOW = R.id.menu_detail_slideshow;
    private static final int MENU_MOVE = R.id.menu_detail_move;
    private static final int MENU_MOVE_N_COPY = R.id.menu_detail_movecopy;
    private static final int MENU_REPORT_SPAM = R.id.menu_detail_report_spam;
    private static final int MENU_EDIT = R.id.menu_detail_edit;
    private static final int MENU_SPAM_REGISTER = R.id.menu_detail_spam_register;
    private static final int MENU_SPAM_RESTORE = R.id.menu_detail_spam_restore;
    private static final int MENU_VOICECALL = R.id.menu_detail_voicecall;
    private static final int MENU_VOLTECALL = R.id.menu_detail_voltecall;

    private static final int OPTMENU_TEMP = 1001;

    /**
     * Content Uri of the shown message, set in onCreateView and again by loadData. present(),
     * loadData and initializeSubjectLayout treat any Uri whose text contains "mms" as an MMS.
     */
    private Uri mUri;
    private Long mThreadId;
    /**
     * The boxed message fields below stay null until getViewerData, getPostViewerData,
     * getPostViewerDataFromChatting or getDataAll fills them. Code that switches on them or
     * unboxes them, such as onPrepareOptionsMenu, setDataAll and getMessageStatusIcon, needs them
     * filled first.
     */
    private Integer mSubMsgType;
    private Integer mBoxType;
    private Integer mExtraBoxType;
    private Integer mProtocol;
    private String mAddress;
    private String mOriginAddress;
    private Integer mRead;
    private Integer mDeliveryConfirm;
    /**
     * For SMS, getPostViewerData fills mReadConfirm from x_send_read_confirm and mReadConfirmId
     * from x_tid. For MMS, mReadConfirm comes from rr, mSendReadConfirm from read_status and
     * mDeliveryConfirm from d_rpt.
     */
    private Integer mReadConfirm;
    private Integer mSendReadConfirm;
    private String mRecipientIds;
    private Integer mReadConfirmId;
    private String mSubject;
    private String mBody;
    /**
     * True when the ViewerData view mode is 10001. It decides whether the viewer closes after an
     * action, whether the button bar and pinch zoom are used, and whether state is written to the
     * Bundle at all.
     */
    private boolean mDualPane;
    /**
     * Chooses the body's movement method in initBodyTextView. True makes the text selectable with
     * the web-search action mode; false uses BubbleLinkMethod instead.
     */
    private boolean isTextCopy = true;
    /**
     * PDU type recorded by loadData. It stays 0 for SMS and when the PDU type is not handled, and
     * isExpired treats only 130 as a not yet downloaded notification.
     */
    private int mPduType;
    /**
     * Media size of the slideshow, shown in the MMS info dialog. loadData sets it only for send
     * and retrieve PDUs that yield a slideshow.
     */
    private long mMessageSize;
    private Long mReserveTime;
    /**
     * Expiry from the notification PDU. isExpired multiplies it by 1000 before comparing it with
     * System.currentTimeMillis, so it is held in seconds, and 0 means no expiry.
     */
    private long mExpiryTime;

    /**
     * Subtitle row, looked up in initializeSubTitleLayout. Until then setDateOnSubTitle does
     * nothing, which lets onConfigurationChanged call it before the first present.
     */
    private RelativeLayout mSubTitle;

    /* for message's date display */
    private Long mDate;

    private OnViewCreatedListener mViewCreatedListener;
    private Activity mActivity;
    private Context mApplicationContext;

    /**
     * Root of the inflated layout. Its tag is shared: present() stores the SlideshowModel there
     * for slideshows and MmsController stores its view holder there. startSlideShow runs only
     * while the tag is non-null, and clear() empties it.
     */
    private View mDetailedMessageView;
    private DetailedTextView mBodyTextView;
    private MsgButtonLayout mButtonLayout;
    /**
     * Only one roaming confirmation is kept. downloadConfirminRoaming returns while it is showing
     * and replaces it otherwise.
     */
    private AlertDialog mRoamingConfirmDialog;
    /**
     * Content observer on mUri, registered in onCreateView only for non-preview dual pane viewers
     * of type 3 and unregistered in onDestroy.
     */
    private ContentObserver mMsgObserver = null;

    /**
     * Callback told from onViewCreated, with this fragment and mPosition as the request value, so
     * the host can match the view to its list position.
     */
    public interface OnViewCreatedListener {
        public void onViewCreated(Fragment viewInstance, int request);
    };

    private HashMap<Contact, MessageList.ContactData> mContactMap = new HashMap<Contact, MessageList.ContactData>();

    // Cursor Data Save String
    private static final String SAVE_T_ID = "thread_id";
    /**
     * Bundle keys. setDataAll and getDataAll spell out the same strings as literals rather than
     * using these constants, so a key has to change in all three places together.
     */
    private static final String SAVE_SUB_MSGTYPE = "sub_msg_type";
    private static final String SAVE_BOX_TYPE = "box_type";
    private static final String SAVE_E_BOX_TYPE = "extra_box_type";
    private static final String SAVE_PROTOCOL = "protocol";
    private static final String SAVE_ADDR = "address";
    private static final String SAVE_ORI_ADDR = "origin_addr";
    private static final String SAVE_READ = "read";
    private static final String SAVE_DELIVERY_CONFIRM = "d_confirm";
    private static final String SAVE_READ_CONFIRM = "r_confirm";
    private static final String SAVE_SEND_READ_CONFIRM = "sr_confirm";
    private static final String SAVE_RECIPIENT_ID = "recipient_ids";
    private static final String SAVE_READ_CONFIRM_ID = "r_confirm_id";
    private static final String SAVE_SUBJECT = "subject";
    private static final String SAVE_BODY = "body";

    private static final String SAVE_RESERVE_TIME = "reserve_time";

    /* for message's date display */
    private static final String SAVE_DATE = "date";

    /**
     * Location index from ViewerData, passed to the OnViewCreatedListener as its request value.
     */
    int mPosition;

    /**
     * Sub function codes for procDialog and procSubFunc. procSubFunc acts on REG_SPAM_NUM,
     * DISMISS_SEND_FAIL, SAVE_2_MEMO, SAVE_2_SCHEDULER and SAVE_ATTACHED_FILE. Any other code,
     * such as SUBFUNC_ERROR_MSG, matches no case and does nothing.
     */
    public static final int SUBFUC_SMIL_ANCHOR = 0x71;

    public static final int SUBFUNC_REG_SPAM_NUM = 0x6E;
    public static final int SUBFUNC_SAVE_LETTER  = 0x6F;

    public static final int SUBFUNC_ERROR_MSG  = 0x72;
    public static final int SUBFUNC_DISMISS_SEND_FAIL  = 0x73;

    public static final int SUBFUNC_SAVE_2_MEMO  = 0x74;
    public static final int SUBFUNC_SAVE_2_SCHEDULER  = 0x75;
    public static final int SUBFUNC_SAVE_ATTACHED_FILE  = 0x76;

    /* confirmation dialog */
    public static final int DIALOG_NO_BUT = 15001;
    public static final int DIALOG_2_BUT_YES_NO = 15002;


    /**
     * Scroll container for the body, moved one arrow step by scrollDown and scrollUp.
     */
    private ScrollView mLayoutScrollView;
    private DetailedMessageLinearLayout mDetailedMessageLinearLayout;


    /* for main popup support */
    private AlertDialog mMainPopup = null;

    /**
     * Last info or memo dialog opened. It is dismissed through MsgInfoUtil on language or font
     * changes, in onStop and in onDestroyView, and is replaced when another one opens.
     */
    private AlertDialog mMsgInfoDialog = null;


    /**
     * Copied from the slideshow in loadData. isSaveAttachedFilesAvailable needs it true before it
     * offers saving attached files.
     */
    private boolean mIsSaveAvailble = false;

    /**
     * Pinch counter that moves one step per qualifying scale event. Starting it at the font level
     * times 4 makes every four steps equal one font level, as traced in
     * SimpleOnScaleGestureListener.
     */
    private int m_nScaleValue = FontLevel.getFontSizeLevel() * 4;

    /**
     * Font scale and language captured in onCreate. onConfigurationChanged compares the new
     * configuration with them and stores the new values.
     */
    private float mSettingFontScale = 0;
    private String mSettingLanguageString = null;
    /**
     * Simple home mode fixes the body at the largest font in initBodyTextView and makes onScale
     * ignore pinches.
     */
    public boolean mIsSimpleMode = false;

    /**
     * SMS-only mode, read once in onCreate. The menu builders use it to hide forward and
     * report-spam for MMS.
     */
    private boolean mIsSmsOnlyMode = false;

    /**
     * Slideshow state from loadData. mIsSlideShowCase shows the slideshow menu item and makes
     * present() store slideShow in the view tag; mIsSoundUsedCase makes startSlideShow refuse to
     * play during a call.
     */
    private boolean mIsSlideShowCase = false;
    private SlideshowModel slideShow = null;
    private String[] mVoiceCommands = null;

    private boolean mIsSoundUsedCase = false;



    /**
     * Click handler for the connect button, chosen by sub message type. 3 and 4 open the voice and
     * video boxes, and the 5/100/302/305-310 group opens the URL that getUrlCallback extracts. 303
     * and 304 hand over the raw body instead of a URL, and 312 uses its own MessageUtils
     * connector. Other types do nothing.
     */
    protected View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            // The clicked view is compared with the connect button found in the current layout,
            // and any other view is ignored.
            Button conntectButton = (Button) mDetailedMessageView.findViewById(R.id.connect_button);
            if (v.equals(conntectButton)) {
                switch(getSubMsgType()) {
                case 3:
                    MessageUtils.connectVoiceBox(mActivity);
                    break;
                case 4:
                    MessageUtils.connectVideoBox(mActivity);
                    break;
                case 5:
                case 100:
                case 302:
                case 305:
                case 306:
                case 307:
                case 308:
                case 309:
                case 310:
                    String url = getUrlCallback();
                    int msgType = getSubMsgType();
                    MessageUtils.connectUrlCallback(mActivity, url, msgType);
                    break;
                case 303:
                case 304:
                    String body = getBody();
                    int msg = getSubMsgType();
                    MessageUtils.connectUrlCallback(mActivity, body, msg);
                    break;
                case 312:
                    MessageUtils.connectLGUFOTA(mActivity);
                    break;
                default:
                    break;
                } // switch
            }
        }
    };



    /**
     * Number of move, copy, delete and restore tasks in flight. It changes only through the
     * synchronized increase and decrease methods, and the read tasks leave it alone.
     */
    private int mAsyncTaskCount = 0;

    /**
     * Created with the no-argument Handler, so messages run on the looper of the thread that
     * constructed the fragment. Posting instead of calling keeps present() and the menu work off
     * the loading thread.
     */
    private Handler m_handler             = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case READ_MESSAGE:
                    readMessage();
                    break;

                // Handled only in dual pane mode. The read flag and sub type are re-queried on
                // this thread before the full reload, so the menu and controls built afterwards
                // see the downloaded state.
                case RETRIVE_COMPLETE_MESSAGE:
                    if (isDualPane()) {
                        if (DEBUG)
                            Log.e(TAG, "RETRIVE_COMPLETE_MESSAGE");
                        getPostViewerDataForMmsUpdate(mActivity, mUri);
                        m_handler.sendEmptyMessage(LOAD_DATA);
                    }
                    break;

                case LOAD_DATA:
                    // Each LOAD_DATA starts a new plain thread, and nothing stops an earlier one,
                    // so two quick refreshes can each post PRESENT_DATA. loadData checks isAdded
                    // first, so a detached fragment loads nothing.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadData(mUri);
                        }
                    }).start();
                    break;

                case PRESENT_DATA:
                    // Rendering is followed by invalidateOptionsMenu so the menu is rebuilt from
                    // the fields loadData just filled.
                    present();
                    mActivity.invalidateOptionsMenu();
                    break;

                default :
                    break;
            }
        }
    };

    /**
     * Actions handled by mHttpProgressReceiver. The initializer block below fills the filter when
     * the instance is built, before any constructor body runs.
     */
    private final IntentFilter mHttpProgressFilter = new IntentFilter();

    {
        mHttpProgressFilter.addAction("android.intent.action.TRANSACTION_COMPLETED_ACTION");
        mHttpProgressFilter.addAction("com.almero.app.mms.PROGRESS_STATUS");
    }

    /**
     * Forwards each broadcast to mObservable, which calls update() on this fragment. The receiver
     * is registered only for dual pane non-preview views, and the dual pane check here repeats
     * that condition.
     */
    private final BroadcastReceiver mHttpProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                if (isDualPane()) {
                    if (DEBUG)
                        Log.e(TAG, "onReceive");
                    mObservable.updateProgress(intent);
                }
            }
        }
    };

    /**
     * Observable used as a relay from the broadcast receiver to update().
     */
    class ProgressUpdater extends Observable {
        public void updateProgress(Intent progress)  {
            // java.util.Observable.notifyObservers does nothing unless the changed flag is set, so
            // setChanged must come first on every call.
            setChanged();
            notifyObservers(progress);
        }
    };

    private ProgressUpdater mObservable = new ProgressUpdater();

    /**
     * Lets unregisterReceiverForProgress skip the call when onStart did not register, since
     * unregistering a receiver that is not registered throws.
     */
    private boolean isRegisteredProgressReceiver = false;
    /**
     * Set to true by MoveToPerm, MoveToUsim, MoveToThread, MoveToSpam, CopyToThread, CopyToUsim,
     * Delete and Restore once their own checks pass and just before their task starts.
     */
    public boolean isRequestClose = false;

    /**
     * True for viewer types 5 and 6. It skips the content observer, the progress and VoLTE
     * receivers and the lifecycle broadcasts, and onActivityCreated gives such views no options
     * menu.
     */
    private boolean mIsPreviewMode = false;

    private boolean isRegisteredVoLTEReceiver = false;
    /**
     * Set by setVoLTE from the indicator broadcast.
     */
    private boolean mIsVoLTE = false;
    private boolean mIsHDVoiceOn = false;
    /**
     * mVoLTEVendor and mUseHDIcon are static, so every instance of the fragment shares whatever
     * value any instance received last.
     */
    private static int mVoLTEVendor = 9;
    private static boolean mUseHDIcon = false;
    private static final String ACTION_VOLTE = "com.almero.action.VoLTE_INDICATOR_VISIBLE";
    private static final String ACTION_KT_HDVOICE = "com.almero.callmode.HDVoiceOnOff.SETTINGS";
    /**
     * Reacts to two broadcasts. The VoLTE indicator sets mIsVoLTE and the HD icon, combining the
     * HDVoice extra with roaming or with VoLTEPreferred depending on the model. The HD voice
     * settings broadcast updates mIsHDVoiceOn only on the model checked first. Both rebuild the
     * menu so the call icon follows.
     */
    private final BroadcastReceiver mVoLTEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_VOLTE)) {
                if (FeatureConfig.isKTModel()) {
                    setVoLTE(intent.getBooleanExtra("HDVoice", false),
                            intent.getStringExtra("MobileCarrier"));
                    if (DEBUG)
                        Log.e(TAG, "mIsVoLTE : " + mIsVoLTE);
                } else if (FeatureConfig.isSingleLTE()) {
                    // On this model, roaming turns both VoLTE and the HD icon off, whatever the
                    // HDVoice extra says.
                    setVoLTE(!TelephonyManager.getDefault().isNetworkRoaming() && intent.getBooleanExtra("HDVoice", false),
                            intent.getStringExtra("MobileCarrier"));
                    setUseHDIcon(TelephonyManager.getDefault().isNetworkRoaming() ? false : intent.getBooleanExtra("HDVoice", false));
                } else {
                    // Otherwise both need HDVoice and VoLTEPreferred. A missing VoLTEPreferred
                    // counts as true, so HDVoice alone is enough when that extra is absent.
                    setVoLTE(intent.getBooleanExtra("HDVoice", false) && intent.getBooleanExtra("VoLTEPreferred", true),
                            intent.getStringExtra("MobileCarrier"));
                    setUseHDIcon(intent.getBooleanExtra("HDVoice", false) && intent.getBooleanExtra("VoLTEPreferred", true));
                }

                if (mActivity != null)
                    mActivity.invalidateOptionsMenu();

            } else if (action.equals(ACTION_KT_HDVOICE)) {
                if (FeatureConfig.isKTModel()) {
                    // A missing extra counts as on.
                    mIsHDVoiceOn = intent.getBooleanExtra("set", true);
                    setUseHDIcon(mIsHDVoiceOn);
                    if (DEBUG)
                        Log.e(TAG, "mUseHDIcon : " + mUseHDIcon);

                    if (mActivity != null)
                        mActivity.invalidateOptionsMenu();
                }
            }

        }
    };
    private TelephonyManager mTelephonyManager;
    /**
     * Shows the HD icon only while HD voice is on, the service state is in service and the network
     * is not roaming. It is registered in onResume and removed in onPause under the same model
     * check.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            setUseHDIcon(mIsHDVoiceOn && (serviceState.getState() == ServiceState.STATE_IN_SERVICE)
                    && !TelephonyManager.getDefault().isNetworkRoaming());
            if (DEBUG)
                Log.d(TAG, "mUseHDIcon : " + mUseHDIcon);

            if (mActivity != null)
                mActivity.invalidateOptionsMenu();
        }
    };

    public DetailedMessageFragment() {
        super();

        // Empty constructor for recreation by the framework; "mViewerData" stays null here.
    }

    /**
     * Keeps the data directly as well, but onCreate replaces mViewerData and mPosition from the
     * arguments, so newInstance is the path that survives recreation.
     */
    public DetailedMessageFragment(ViewerData data) {
        super();

        mViewerData = data;

        if (mViewerData != null)
            mPosition = mViewerData.getLocation();
    }


    /**
     * Both contexts are captured here. They stay null if the framework passes a null activity, and
     * every later use of mActivity depends on this call.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity != null) {
            mActivity = activity;
            mApplicationContext = activity.getApplicationContext();
            mTelephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        }
    }

    public void setOnViewCreatedListener(OnViewCreatedListener l) {
        mViewCreatedListener = l;
    }

    /**
     * Puts the data in the arguments Bundle as well as the constructor, because the framework
     * recreates fragments through the empty constructor and onCreate reads the data only from the
     * arguments.
     */
    public static DetailedMessageFragment newInstance(ViewerData data) {
        DetailedMessageFragment dmf = new DetailedMessageFragment(data);
        Bundle b = new Bundle();
        b.putParcelable("viewer_data", data);
        dmf.setArguments(b);
        return dmf;
    }

    /**
     * Reads the descriptor back, sets dual pane from view mode 10001 and restores saved fields.
     * getArguments() must hold "viewer_data"; otherwise mViewerData is null and the next line
     * fails.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        mViewerData = (ViewerData) getArguments().getParcelable("viewer_data");

        mPosition = mViewerData.getLocation();

        mIsSmsOnlyMode = SystemHelpers.isSmsOnlyMode();

        // 10001: dual pane view mode
        if (mViewerData.getViewMode().intValue() == 10001) {
            mDualPane = true;
        } else {
            mDualPane = false;
        }

        // A Bundle is passed only on recreation. getDataAll restores fields only in dual pane
        // mode, so single pane views start with the fields unset.
        if (bundle != null) {
            getDataAll(bundle);
        }

        // Captured for onConfigurationChanged, which reloads only when the language differs from
        // this value.
        mSettingLanguageString = getResources().getConfiguration().locale.getLanguage();
        mSettingFontScale = getResources().getConfiguration().fontScale;
        mIsSimpleMode = ChattingStyle.isSimpleHomeMode();
    }

    /**
     * Returns null when there is no container, when inflation fails or when the button bar cannot
     * be built, and onActivityCreated then removes the fragment. Otherwise it wires the views and
     * posts the first LOAD_DATA. For non-preview views it also registers the observer and the
     * VoLTE receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        View v = null;
        if (container == null) {
            return null;
        }

        // The viewer type of the ViewerData decides which message the detail view shows.
        if (5 == mViewerData.getViewerType().intValue()){
            if(mViewerData.getViewerType().intValue() == 4){
                mUri = ContentUris.withAppendedId(TelephonyExtend.Icc.CONTENT_URI,  0L);
            } else {
                mUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI,  0L);
            }
            // Preview types get an Uri with id 0 and take the body from ViewerData rather than
            // from a stored row.
            setBody(mViewerData.getBody());
            mIsPreviewMode = true;
        }
        else if (6 == mViewerData.getViewerType().intValue()){
            // The temporary MMS preview is addressed by its ViewerData id. Its subject is read now
            // because present() shows it in the subject line.
            mUri = ContentUris.withAppendedId(TelephonyExtend.MmsExtend.Temp.CONTENT_URI, mViewerData.getId());
            setSubjectforMmsPreview();
            mIsPreviewMode = true;
        }
        else {
            // Stored messages: "sms" maps to the SMS table, or to the ICC table for viewer type 4,
            // and anything else maps to the MMS table. Each Uri has the ViewerData id appended.
            if (mViewerData.getMsgType().equalsIgnoreCase("sms")) {
                if(mViewerData.getViewerType().intValue() == 4){
                    mUri = ContentUris.withAppendedId(TelephonyExtend.Icc.CONTENT_URI, mViewerData.getId());
                }else {
                        mUri= ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, mViewerData.getId());
                }
            }
            else {
                mUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mViewerData.getId());
            }

            mIsPreviewMode = false;
        }
        if (mUri != null) {         
            try{
                // An InflateException here is reported as out of memory and ends the whole
                // activity, not just this fragment.
                v = inflater.inflate(R.layout.detailed_message_view, container, false);
            }catch(InflateException ie){
                Toast.makeText(getActivity(), R.string.str_finish_because_outofmemory, Toast.LENGTH_SHORT).show();
                mActivity.finish();
                return null;
            }

            mDetailedMessageView = v;
            mDetailedMessageLinearLayout = (DetailedMessageLinearLayout) v.findViewById(R.id.detailed_msg_linear_layout);
            mBodyTextView        = (DetailedTextView)                    v.findViewById(R.id.text_view);
            mButtonLayout        = (MsgButtonLayout)                     v.findViewById(R.id.ex_button);
            mLayoutScrollView    = (ScrollView)                          v.findViewById(R.id.layout_scroll_view);
            
            mDetailedMessageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            
            
            // Setting body text view
            initBodyTextView();
            
            // Make sure buttons and BtnItemList is cleared.
            mButtonLayout.BtnItemListClear();
            
            // For viewer types other than 5 and 6, the extra box type must already be set before
            // the view is created, by getViewerData, a getPostViewerData method or a restored
            // Bundle. Otherwise this returns false, a single pane viewer asks to close and no view
            // is returned.
            if (!initializeButtonLayout()) {
                if(!isDualPane()) {
                    ((DetailedMessageViewer)mActivity).requestCloseViewer();
                }
                return null;
            }
            // LOAD_DATA is sent here and again after every observed change, so it is the refresh
            // path for the shown content.
            m_handler.sendEmptyMessage(LOAD_DATA);

            if(mIsPreviewMode == false)  {            
                if (isDualPane() && mViewerData.getViewerType().intValue() == 3 ) {
                    // Reload the viewer data whenever the shown message changes.
                    mActivity.getContentResolver().registerContentObserver(mUri,
                            true, mMsgObserver = new ContentObserver(new Handler()) {
                                @Override
                                public void onChange(boolean selfChange) {
                                    if (DEBUG) { Log.e("DetailedMessageFragment", "onChange :" + mUri.toString()); }
                                    // The data is reloaded before LOAD_DATA is sent, so the
                                    // refresh works on the new data.
                                    getPostViewerDataForMmsUpdate(mActivity, mUri);
                                    m_handler.sendEmptyMessage(LOAD_DATA);
                                }
                            });
                    if (DEBUG) { Log.e("DetailedMessageFragment", "registerContentObserver : " + mMsgObserver + " , " + this); }
                }

                // The voice command list is loaded only when FeatureConfig reports voice
                // recognition as present.
                if(FeatureConfig.isVoiceRecognitionRemoved() == false) {
                    mVoiceCommands = getResources().getStringArray(R.array.local_voice_call_commands);
                }

                // Unregistered in onDestroyView, which checks isRegisteredVoLTEReceiver so that
                // previews, which never registered, are skipped.
                registerReceiverVoLTE();

            }
        }
        initScaleTouch();

        return v;
    }

    /**
     * setDataAll writes only in dual pane mode and unboxes the message fields, so they must be
     * loaded before the state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            setDataAll(outState);
        }
    }

    /**
     * Item OPTMENU_TEMP is added with no title. onPrepareOptionsMenu shows it at the start and hides
     * it again at the end.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.detail_frag_menu, menu);

        // setVisibleVoiceCall removes both call items when no callable number exists, so later
        // findItem calls for them return null.
        setVisibleVoiceCall(menu);
        mMenu = menu;

        // mMenu is assigned before READ_MESSAGE is sent.
        if (isDualPane()) {
            // In dual pane mode, creating the menu is what triggers marking the message read.
            // Posting defers that until this callback returns.
            m_handler.sendEmptyMessage(READ_MESSAGE);
        }
        menu.add(0, OPTMENU_TEMP, 0, null);
    }
    
    /**
     * Builds a flat menu with fixed titles in place of the inflated one; every item is added to
     * group 0 with order 0.
     */
    public void createOptionMenu(Menu menu) {
        if (menu != null) {
            menu.clear();
            menu.findItem(-12345);
            menu.add(0, R.id.menu_detail_slideshow, 0, R.string.str_slideshow);
            menu.add(0, R.id.menu_detail_spam_restore, 0, R.string.str_restore);
            menu.add(0, R.id.menu_detail_forward, 0, R.string.str_forward);
            menu.add(0, R.id.menu_detail_delete, 0, R.string.str_delete);       
            menu.add(0, R.id.menu_detail_save_attach_files, 0, R.string.str_save_attached_file);
            menu.add(0, R.id.menu_detail_save_memo, 0, R.string.str_save_to_memo);       
            menu.add(0, R.id.menu_detail_edit, 0, R.string.str_edit);        
            menu.add(0, R.id.menu_detail_move, 0, R.string.str_move_msg);       
            menu.add(0, R.id.menu_detail_movecopy, 0, R.string.str_move_n_copy);       
            menu.add(0, R.id.menu_detail_msg_info, 0, R.string.str_msg_info);        
            menu.add(0, R.id.menu_detail_spam_register, 0, R.string.str_register_spam);        
            menu.add(0, R.id.menu_detail_viewlinkurl, 0, R.string.str_qmenu_view_link_url);
            menu.add(0, R.id.menu_detail_add_contact, 0, R.string.str_add_num_menu);        
            menu.add(0, R.id.menu_detail_report_spam, 0, R.string.str_report_spam);            
        }
    }

    /**
     * Each invalidateOptionsMenu makes the framework call onCreateOptionsMenu again on a freshly
     * inflated menu, so this method only needs to hide items. Reply and the call items are hidden
     * by address, pane and orientation rules, then the action items are all hidden, and the
     * createMenu_ method picked by box type shows its own set.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            menu.findItem(OPTMENU_TEMP).setVisible(true);
            // Reply is hidden when there is no address and the first recipient has no number, or
            // when the address is a KPAS address.
            if(getAddress() == null || TextUtils.isEmpty(getAddress())) {
                ContactList recipients = ContactList.getByIds(getRecipientIds(), false);
                if(recipients == null || recipients.size() <= 0 || TextUtils.isEmpty(recipients.get(0).getNumber())) {
                    menu.findItem(R.id.menu_detail_reply).setVisible(false);
                }
            } else if(StringUtils.isKPASAddress(getAddress()) == true) {
                menu.findItem(R.id.menu_detail_reply).setVisible(false);
            }
            
            MenuItem mn_voicecall = menu.findItem(R.id.menu_detail_voicecall);
            MenuItem mn_voltecall = menu.findItem(R.id.menu_detail_voltecall);
            
            // Location 11 in dual pane hides reply, both call items and both move items before the
            // box rules run. In single pane, reply is hidden only in portrait.
            if(isDualPane()) {
                if(mViewerData.getLocation().intValue() == 11) {
                    menu.findItem(R.id.menu_detail_reply).setVisible(false);
                    mn_voicecall.setVisible(false);
                    mn_voltecall.setVisible(false);
                    menu.findItem(R.id.menu_detail_movecopy).setVisible(false);
                    menu.findItem(R.id.menu_detail_move).setVisible(false);
                }
            } else {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    menu.findItem(R.id.menu_detail_reply).setVisible(false);
                }
            }
            // With the HD icon on, the plain call item is hidden and the VoLTE item gets the
            // vendor icon from getCallIcon. Otherwise the VoLTE item is hidden, so at most one
            // call item shows.
            if(mn_voicecall != null && mn_voltecall != null) {
                if(mUseHDIcon == true) {
                    mn_voicecall.setVisible(false);
                    mn_voltecall.setIcon(getCallIcon());
                } else {
                    mn_voltecall.setVisible(false);
                }
            }

            // initialize Menu
            menu.findItem(R.id.menu_detail_slideshow).setVisible(false);
            menu.findItem(R.id.menu_detail_save_attach_files).setVisible(false);
            menu.findItem(R.id.menu_detail_save_memo).setVisible(false);
            menu.findItem(R.id.menu_detail_msg_info).setVisible(false);
            menu.findItem(R.id.menu_detail_spam_register).setVisible(false);
            menu.findItem(R.id.menu_detail_forward).setVisible(false);
            menu.findItem(R.id.menu_detail_delete).setVisible(false);
            menu.findItem(R.id.menu_detail_spam_restore).setVisible(false);
            menu.findItem(R.id.menu_detail_move).setVisible(false);
            menu.findItem(R.id.menu_detail_movecopy).setVisible(false);
            menu.findItem(R.id.menu_detail_edit).setVisible(false);
            menu.findItem(R.id.menu_detail_viewlinkurl).setVisible(false);
            menu.findItem(R.id.menu_detail_add_contact).setVisible(false);  
            menu.findItem(R.id.menu_detail_report_spam).setVisible(false);
            
            // Slideshow
            if(isSlideShowCase()) {
                menu.findItem(R.id.menu_detail_slideshow).setVisible(true);
            }
            
            // Add-contact is decided by a helper of its own; canAddToContacts needs exactly one
            // recipient that is not yet a contact.
            if(canAddToContacts() == false) {
                menu.findItem(R.id.menu_detail_add_contact).setVisible(false);
            } else {
                menu.findItem(R.id.menu_detail_add_contact).setVisible(true);
            }
            
            // Box type picks the menu builder, and extra box type refines boxes 1, 2 and 4. For
            // example, box 1 with extra 101 uses createMenu_spam, box 2 with extra 100 uses
            // createMenu_reserve and with 110 createMenu_draft, and box 4 with extra 5 uses
            // createMenu_failbox. The boxed type must be non-null for the switch.
            switch(getBoxType()) {
                case 1:
                    switch( getExtraBoxType()) {
                        case 101:
                            createMenu_spam(menu);
                            break;
                        default:
                            createMenu_inbox(menu);
                            break;
                    }
                    break;
                case 2:
                    switch( getExtraBoxType()) {
                        case 100:
                            createMenu_reserve(menu);
                            break;
                        case 110:                         
                            createMenu_draft(menu);
                            break;
                        default:
                            createMenu_sentbox(menu);
                            break;
                    }
                    break;
                case 3:
                    createMenu_draft(menu);
                    break;
                case 4:
                    if(getExtraBoxType().intValue() == 5) {
                        createMenu_failbox(menu);
                    } else {
                        createMenu_outbox(menu);
                    }
                    break;
                case 5:
                    createMenu_failbox(menu);
                    break;
                case 103:
                    createMenu_usim(menu);
                    break;
                case 100:
                    createMenu_reserve(menu);
                    break;
                case 101:
                    createMenu_spam(menu);
                    break;
                default:
                    break;
            }
            
            menu.findItem(OPTMENU_TEMP).setVisible(false);

            // In the secret version, a conversation of a secret person loses the move, copy and
            // spam items even after the box builder showed them. The thread id must be set for
            // this lookup.
            if(SecretManager.isSecretVersion()) {
                Conversation conv = Conversation.get(mApplicationContext, getThreadId().longValue(), false);
                if(conv.isSecretPerson()) {
                    menu.findItem(R.id.menu_detail_move).setVisible(false);
                    menu.findItem(R.id.menu_detail_movecopy).setVisible(false);
                    menu.findItem(R.id.menu_detail_spam_register).setVisible(false);
                    menu.findItem(R.id.menu_detail_report_spam).setVisible(false);
                }
            }
        }
        
        super.onPrepareOptionsMenu(menu);
    }
    
    
    /**
     * Dispatches menu items to the action methods. Every branch still returns super's result, so
     * the framework does not see the item as handled by this method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            
            case R.id.menu_detail_slideshow:
                startSlideShow();
                break;
                
            case R.id.menu_detail_spam_restore:
                Restore();
                break;
                
            case R.id.menu_detail_forward:
                startComposeMessageActivity("forward", getUri());
                break;
                
            case R.id.menu_detail_delete:
                // Viewer type 4 deletes the ICC row through DeleteProcInUSIM; everything else
                // deletes through the conversation Uri in ProcDelete.
                boolean isUSIM=false;
                if(mViewerData.getViewerType() .intValue() == 4){
                    isUSIM=true;
                }
                Delete(isUSIM);
                break;
                
            case R.id.menu_detail_save_memo:
                startSave2MemoActivity();
                break;
                
            case R.id.menu_detail_save_attach_files:
                startSaveAttachedFileListActivity();
                break;
                
            case R.id.menu_detail_spam_register:
                openRegisterSpamPopup();
                break;
                
            case R.id.menu_detail_movecopy:
            case R.id.menu_detail_move:
                // Both move items open a popup picked by where the message is. Viewer type 4 gets
                // the USIM list, extra box type 102 gets the list for that box, and the rest get
                // the thread list.
                if(mViewerData.getViewerType() .intValue() == 4) {
                    openMovePopupInUsim();
                } else if (getExtraBoxType().intValue() == 102) {
                    openMovePopupInPerm();
                } else {
                    openMovePopupInThread();
                }
                break;
                
            case R.id.menu_detail_msg_info:
                startMsgInfoActivity();
                break;
                
            case R.id.menu_detail_edit:
                startComposeMessageActivity("draft_message", getUri());
                break;
    
            case R.id.menu_detail_viewlinkurl:
                startViewLinkUrl();
                break;
    
            case R.id.menu_detail_voicecall:
            case R.id.menu_detail_voltecall:
                startCallActivity();
                break;
    
            case R.id.menu_detail_add_contact:
                startAddToContacts();
                break;
    
            case R.id.menu_detail_report_spam:
                // Report spam hands the message Uri to another activity through an action string.
                Intent number_intent = new Intent("public.almero.mms.action.REPORT_SPAM");
                number_intent.putExtra("spam.uri", getUri());
                startActivity(number_intent);
                break;
            case R.id.menu_detail_reply:
                    startComposeMessageActivity("reply", getUri());
                    break;            
            default:
                break;
        } // end of switch
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Inbox menu. Sub types are first sorted into three vendor groups and a 400 flag. Forward is
     * then turned off for pull messages, for SMS-only MMS, for callback-URL and 3/4 sub types on
     * one vendor, for any vendor group on the other, and for 400. The move items, spam
     * registration, report spam and link URL follow below.
     */
    private void createMenu_inbox(Menu menu) {
        boolean enable = true;
        boolean isLGUVMNMessage = false;
        boolean isLGUPUSHMessage = false;
        boolean isLGUCBSMessage = false;
        boolean isShowLinkUrl = false;
        boolean isKPASCBSMsg = false;
        
        // The three group flags are set only on this vendor and only with a known sub type;
        // elsewhere they stay false.
        if(FeatureConfig.isLGVendor() == true && getSubMsgType() != null) {
            switch(getSubMsgType().intValue()) {
                case 3:
                case 4:
                    isLGUVMNMessage = true;
                    break;
                case 302:
                    isLGUCBSMessage = true;
                    break;
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                    isLGUPUSHMessage = true;
                    break;
                case 308:
                case 309:
                case 310:
                    isLGUPUSHMessage = true;
                    isShowLinkUrl = true;
                    break;
            }
        }

        if(getSubMsgType() != null && getSubMsgType().intValue() == 400) {
            isKPASCBSMsg = true;
        }  
        
        if(getMsgType() != null) {
            
            if(getMsgType().equalsIgnoreCase("mms")) {
                if(mIsSmsOnlyMode == true || (getSubMsgType() != null && MessageUtils.isPullMessage(getSubMsgType().intValue()) == true)) {
                    enable = false;
                }
            } else {
                if(getSubMsgType() != null && MessageUtils.isPullMessage(getSubMsgType().intValue()) == true) {
                    enable = false;
                }

                if(FeatureConfig.isKTVendor() == true) {
                    if(getSubMsgType() != null && (MsgboxUtil.isCallbackUrlMessage(mActivity, getSubMsgType(), getBody()) == true
                            || getSubMsgType().intValue() == 3 || getSubMsgType().intValue() == 4)) {
                        enable = false;
                    }
                } else if(isLGUVMNMessage == true || isLGUPUSHMessage == true || isLGUCBSMessage == true) {
                    enable = false;
                }

                if(isKPASCBSMsg == true) {
                    enable = false;
                }
            }
        }
        // Forward is hidden and disabled together, so a visible forward item is usable.
        menu.findItem(R.id.menu_detail_forward).setVisible(enable);
        menu.findItem(R.id.menu_detail_forward).setEnabled(enable);

        if(!isDualPane()) {
            menu.findItem(R.id.menu_detail_delete).setVisible(true);
            menu.findItem(R.id.menu_detail_delete).setEnabled(true);
        }
        
        // enable is reused for each item below, and each helper result replaces it.
        enable = isSaveAttachedFilesAvailable();
        menu.findItem(R.id.menu_detail_save_attach_files).setVisible(enable);
        menu.findItem(R.id.menu_detail_save_attach_files).setEnabled(enable);

        enable = isSaveToMemoAvailable();
        menu.findItem(R.id.menu_detail_save_memo).setVisible(enable);
        menu.findItem(R.id.menu_detail_save_memo).setEnabled(enable);
        
        // Reset before the move block so report spam starts from true; the move block itself does
        // not read it.
        enable=true;
        if( isDualPane() && mViewerData.getLocation().intValue() == 11) {
            menu.findItem(R.id.menu_detail_move).setVisible(false);
            menu.findItem(R.id.menu_detail_movecopy).setVisible(false);
        } else  if( mViewerData.getViewerType() .intValue() == 4 || ( getMsgType() != null && getMsgType().equalsIgnoreCase( "sms") )) {
            if(isKPASCBSMsg == false) {
                menu.findItem(R.id.menu_detail_movecopy).setVisible(true);
                menu.findItem(R.id.menu_detail_movecopy).setEnabled(true);
            }
        } else {
            menu.findItem(R.id.menu_detail_move).setVisible(true);
            menu.findItem(R.id.menu_detail_move).setEnabled(true);
            if(getSubMsgType() != null && MessageUtils.isPullMessage(getSubMsgType().intValue()) == true) {
                menu.findItem(R.id.menu_detail_move).setEnabled(false);
            }
        } 

        menu.findItem(R.id.menu_detail_msg_info).setVisible(true);
       
        boolean visiblity = true;
        
        // Spam registration is hidden for extra box type 102, for USIM messages, for the first two
        // vendor groups, for a push message without an address and for sub type 400.
        if(getExtraBoxType().intValue() == 102) {
            visiblity = false;
        } else if(mViewerData.getViewerType() .intValue() == 4) {
            visiblity = false;
        } else if(isLGUVMNMessage == true || isLGUCBSMessage == true || (isLGUPUSHMessage == true && TextUtils.isEmpty(getAddress()))) {
            visiblity = false;
        } else if(isKPASCBSMsg == true) {
            visiblity = false;
        }
        
        menu.findItem(R.id.menu_detail_spam_register).setVisible(visiblity);
        
        // Report spam needs a non-pull message, SMS-only mode off and MmsConfig's spam report
        // switch on.
        if(mIsSmsOnlyMode == true || (getSubMsgType() != null && MessageUtils.isPullMessage(getSubMsgType().intValue()) == true)) {
            enable = false;
        }
        
        if(MmsConfig.isXEnableSpamReport() == false) {
            enable = false;
        }
        menu.findItem(R.id.menu_detail_report_spam).setVisible(enable);
 
        if(isLGUPUSHMessage == true && TextUtils.isEmpty(getAddress())) {
        }
        
        // Only the 308-310 vendor group shows the link URL item.
        if(isShowLinkUrl) {
            menu.findItem(R.id.menu_detail_viewlinkurl).setVisible(true);
            menu.findItem(R.id.menu_detail_viewlinkurl).setEnabled(true);
        }
    }
    
    /**
     * Sent box menu. Forward is off for SMS-only MMS, pull messages, callback-URL messages and sub
     * types 3 and 4. A KPAS address turns forward off and also hides move-and-copy.
     */
    private void createMenu_sentbox(Menu menu) {
        boolean enable = true;
        boolean isKPASCBSMsg = false;
        
        if(getMsgType() != null) {
            if(getMsgType().equalsIgnoreCase("mms")) {
                if(mIsSmsOnlyMode == true || (getSubMsgType() != null && MessageUtils.isPullMessage(getSubMsgType().intValue()) == true)) {
                    enable = false;
                }
            } else  {
                if(getSubMsgType() != null && (MessageUtils.isPullMessage(getSubMsgType().intValue()) == true
                        || MsgboxUtil.isCallbackUrlMessage(mActivity, getSubMsgType(), getBody()) == true
                        || getSubMsgType().intValue() == 3 || getSubMsgType().intValue() == 4)) {
                    enable = false;
                }

                if(getAddress() != null
                        && TextUtils.isEmpty(getAddress()) == false && StringUtils.isKPASAddress(getAddress()) == true) {
                    isKPASCBSMsg = true;
                    enable = false;
                }
            }
        }

        menu.findItem(R.id.menu_detail_forward).setVisible(enable);
        menu.findItem(R.id.menu_detail_forward).setEnabled(enable);

        if(!isDualPane()) {
            menu.findItem(R.id.menu_detail_delete).setVisible(true);
            menu.findItem(R.id.menu_detail_delete).setEnabled(true);
        }

        enable = isSaveAttachedFilesAvailable();
        menu.findItem(R.id.menu_detail_save_attach_files).setVisible(enable);
        menu.findItem(R.id.menu_detail_save_attach_files).setEnabled(enable);

        enable = isSaveToMemoAvailable();
        menu.findItem(R.id.menu_detail_save_memo).setVisible(enable);
        menu.findItem(R.id.menu_detail_save_memo).setEnabled(enable);

        if( isDualPane() && mViewerData.getLocation().intValue() == 11) {
            menu.findItem(R.id.menu_detail_move).setVisible(false);
            menu.findItem(R.id.menu_detail_movecopy).setVisible(false);
        } else 
        if( mViewerData.getViewerType() .intValue() == 4 || ( getMsgType() != null && getMsgType().equalsIgnoreCase( "sms") )) {
            if(isKPASCBSMsg == true) {
                menu.findItem(R.id.menu_detail_movecopy).setVisible(false);
                menu.findItem(R.id.menu_detail_movecopy).setEnabled(false);
            } else {
                menu.findItem(R.id.menu_detail_movecopy).setVisible(true);
                menu.findItem(R.id.menu_detail_movecopy).setEnabled(true);
            }
        } else {
            menu.findItem(R.id.menu_detail_move).setVisible(true);
            menu.findItem(R.id.menu_detail_move).setEnabled(true);
        }
        
        menu.findItem(R.id.menu_detail_msg_info).setVisible(true);
    }

	/**
	 * Spam box menu, where restore is always shown. Forward is off in SMS-only mode or for pull
	 * MMS, for vendor sub types 303-310 in SMS, and for pull, callback-URL or 3/4 SMS. Report spam
	 * is then worked out afresh in the reused flag.
	 */
	private void createMenu_spam(Menu menu) {

		boolean bShowForward = true;
		boolean isVzwSpecialMessage = false;
		boolean isLguPushMessage = false;

		if (FeatureConfig.isLGVendor() && getSubMsgType() != null) {
			switch (getSubMsgType()) {
			case 303 :
			case 304 :
			case 305 :
			case 306 :
			case 307 :
				isVzwSpecialMessage = true;
				break;

			case 308 :
			case 309 :
			case 310 :
				isVzwSpecialMessage = true;
				isLguPushMessage = true;
				break;
			}
		}

		menu.findItem(R.id.menu_detail_spam_restore).setVisible(true);

		if (getMsgType() != null) {
			if (getMsgType().equalsIgnoreCase("mms")) {
				if (mIsSmsOnlyMode) {
					bShowForward = false;
				} else if (getSubMsgType() != null) {
					if (MessageUtils.isPullMessage(getSubMsgType()) == true)
						bShowForward = false;
				}
			} else if (isVzwSpecialMessage) {
				bShowForward = false;
			} else if (getSubMsgType() != null) {
				if (MessageUtils.isPullMessage(getSubMsgType()) == true)
					bShowForward = false;
				else
					if (MsgboxUtil.isCallbackUrlMessage(mActivity, getSubMsgType(),
									getBody())
							|| getSubMsgType() == 3
							|| getSubMsgType() == 4) {
						bShowForward = false;
					}
			}

		}
		menu.findItem(R.id.menu_detail_forward).setVisible(bShowForward);
		menu.findItem(R.id.menu_detail_forward).setEnabled(bShowForward);

		if (! isDualPane() )
			menu.findItem(R.id.menu_detail_delete).setVisible(true);

		menu.findItem(R.id.menu_detail_msg_info).setVisible(true);

		// Link URL menu for the push messages that carry a URL
		if (isLguPushMessage) {
			menu.findItem(R.id.menu_detail_viewlinkurl).setVisible(true);
			menu.findItem(R.id.menu_detail_viewlinkurl).setEnabled(true);
		}
		// From here on bShowForward decides the report spam item, with nothing carried over from
		// the forward decision.
		bShowForward = true;

		if (mIsSmsOnlyMode) {
			bShowForward = false;
		} else if (getSubMsgType() != null) {
			if (MessageUtils.isPullMessage(getSubMsgType()) == true)
				bShowForward = false;
		}

		if (!MmsConfig.isXEnableSpamReport()) {
			bShowForward = false;
		}
		menu.findItem(R.id.menu_detail_report_spam).setVisible(bShowForward);
	}

	/**
	 * Reserved messages add edit and message info. As in every builder here, delete appears only
	 * in single pane.
	 */
	private void createMenu_reserve(Menu menu) {
		if (! isDualPane() )
			menu.findItem(R.id.menu_detail_delete).setVisible(true);

		menu.findItem(R.id.menu_detail_edit).setVisible(true);
		menu.findItem(R.id.menu_detail_msg_info).setVisible(true);

	}

	/**
	 * Draft, outbox and failbox offer only delete, and only in single pane.
	 */
	private void createMenu_draft(Menu menu) {
		if (! isDualPane() )
			menu.findItem(R.id.menu_detail_delete).setVisible(true);
	}

	private void createMenu_outbox(Menu menu) {
		if (! isDualPane() )
			menu.findItem(R.id.menu_detail_delete).setVisible(true);
	}

	private void createMenu_failbox(Menu menu) {
		if (! isDualPane() )
			menu.findItem(R.id.menu_detail_delete).setVisible(true);
	}

	/**
	 * USIM messages get delete, edit and message info.
	 */
	private void createMenu_usim(Menu menu) {
		if (! isDualPane() )
			menu.findItem(R.id.menu_detail_delete).setVisible(true);

		menu.findItem(R.id.menu_detail_edit).setVisible(true);
		menu.findItem(R.id.menu_detail_msg_info).setVisible(true);
	}

	/**
	 * Attachments can be saved only for an MMS in box 1, outside extra box 101, whose slideshow
	 * allows saving. getMsgType must be non-null here.
	 */
	private boolean isSaveAttachedFilesAvailable() {
		boolean save_attached = false;
		if (getMsgType().equalsIgnoreCase("mms")
				&& getExtraBoxType().intValue() != 101
				&& isSaveAvailable() == true
				&& getBoxType().intValue() == 1) {
			save_attached = true;
		}

		return save_attached;
	}

	/**
	 * Memo saving needs a non-empty body that StringUtils.hasText accepts.
	 */
	private boolean isSaveToMemoAvailable() {
		boolean save_to_memo = false;

		if (!TextUtils.isEmpty(getBody())
				&& StringUtils.hasText(getBody().toString()))
			save_to_memo = true;

		return save_to_memo;
	}

	/**
	 * The listener is told first, before super runs, with mPosition as its request value.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (mViewCreatedListener != null)
			mViewCreatedListener.onViewCreated(this, mPosition);

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onCreateView returns null when it gives up. The fragment then removes itself with a new
		// transaction, so no empty pane stays in the manager.
		if (this.getView() == null) {
			if(DEBUG) Log.i("DetailedMessageFragment", "onActivityCreated() force return savedInstanceState : " + savedInstanceState);
			FragmentTransaction ft =  getFragmentManager().beginTransaction();
			ft.remove(this);
			ft.commit();
			return;
		}

		// Previews never call setHasOptionsMenu, so onCreateOptionsMenu, and with it READ_MESSAGE,
		// never runs for them.
		if(mViewerData.getViewerType() == 5
				|| mViewerData.getViewerType() == 6) {
			return;
		}

		setHasOptionsMenu(true);
	}

    @Override 
    public void onConfigurationChanged(Configuration newConfig) {
        String phoneLanguage = null;
        float phoneFontScale = 0.0f;

        // Orientation decides reply visibility in the menu and in the button bar, so both are
        // rebuilt, together with the date and subject, on every configuration change.
        mActivity.invalidateOptionsMenu(); 

        setDateOnSubTitle();
        initializeSubjectLayout();
        // Its false result is ignored here, and the bar is then left empty.
        initializeButtonLayout();

        phoneLanguage = newConfig.locale.getLanguage();
        phoneFontScale = newConfig.fontScale;

        // This compares against the language stored earlier, so mSettingLanguageString must be
        // non-null before the first configuration change. Only a language change posts
        // LOAD_DATA. A font-scale change only closes the open dialogs.
        if (!mSettingLanguageString.equals(phoneLanguage)) {
            mSettingLanguageString = phoneLanguage;
            MsgInfoUtil.DialogDismiss(mMsgInfoDialog);

            if (mMainPopup != null)
                mMainPopup.dismiss();

            m_handler.sendEmptyMessage(LOAD_DATA);
        }

        if (mSettingFontScale != phoneFontScale) {
            mSettingFontScale = phoneFontScale;

            MsgInfoUtil.DialogDismiss(mMsgInfoDialog);

            if (mMainPopup != null)
                mMainPopup.dismiss();
        }

        super.onConfigurationChanged(newConfig);
    }       

	/**
	 * The SlideViewInterface media callbacks below are empty, so media calls from the presenter
	 * change nothing in this view.
	 */
	@Override
	public void reset() {

	}

	@Override
	public void setVisibility(boolean visible) {

	}

	@Override
	public void setImage(String name, Bitmap bitmap) {

	}

	@Override
	public void setGifAnimateImage(Uri uri) {

	}

	@Override
	public void setImageRegionFit(String fit) {
	}

	@Override
	public void setImageVisibility(boolean visible, String srcType) {

	}

	@Override
	public void setVideo(String name, Uri video) {

	}

	@Override
	public void setVideoVisibility(boolean visible) {
	}

	@Override
	public void startVideo() {

	}

	@Override
	public void stopVideo() {

	}

	@Override
	public void pauseVideo() {

	}

	@Override
	public void seekVideo(int seek) {

	}

	@Override
	public void setAudio(Uri audio, String name,
			Map<String, ?> preferences) {

	}

	@Override
	public void startAudio() {

	}

	@Override
	public void stopAudio() {

	}

	@Override
	public void pauseAudio() {

	}

	@Override
	public void seekAudio(int seek) {
	}

	@Override
	public void setText(String name, String text) {
	}

	@Override
	public void setTextVisibility(boolean visible) {
	}

	/**
	 * Runs on the thread started for LOAD_DATA. For MMS it loads the PDU: a notification gives
	 * expiry and type, and a send request or retrieved message gives the slideshow and its flags.
	 * It ends by posting PRESENT_DATA, except when the Uri is null, the fragment is detached or
	 * the slideshow is null.
	 */
	private void loadData(Uri uri) {

		if (uri == null || !isAdded())
			return;

		mUri = uri;

		// The Uri text decides the path. Any Uri containing "mms" loads a PDU; everything else
		// only formats the SMS body.
		if (mUri.toString().contains("mms")) {
			PduPersister persister = PduPersister.getPduPersister(mActivity);
			try {
				GenericPdu pdu = persister.load(uri);
				int type = pdu.getMessageType();

				if (type == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
					getFormatedBody();
					NotificationInd noti = (NotificationInd) pdu;
					mExpiryTime = noti.getExpiry();
					mPduType = type;
				} else if (type == PduHeaders.MESSAGE_TYPE_SEND_REQ
						|| type == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
					if (DEBUG)
						logPduBody(((MultimediaMessagePdu) pdu).getBody());

					slideShow = SlideshowModel.createFromPduBody(mActivity, ((MultimediaMessagePdu) pdu).getBody());

					mPduType = type;

					// A null slideshow returns before PRESENT_DATA is posted, so no completion
					// message goes out and the size, save and slideshow flags keep their earlier
					// values.
					if (slideShow == null) {
						return;
					}
					// Size, save flag, slideshow flag and sound flag all come from the new
					// slideshow. present(), the menu builders and the info dialog read them
					// afterwards.
					mMessageSize = slideShow.getMediaSize();
					mIsSaveAvailble = slideShow.isSaveAvailable();
					mIsSlideShowCase = slideShow.isSlideShowCase();

					mIsSoundUsedCase = slideShow.isSoundUsedCase();
				} else
					throw new MmsException();
			} catch (MmsException e) {
				e.printStackTrace();
			}
		} else {
			getFormatedBody();
		}

		m_handler.sendEmptyMessage(PRESENT_DATA);
	}

	/**
	 * Runs on the handler thread after loadData. MMS notifications show their formatted text and
	 * get a fresh MmsController bound to the current SMS-only state; send and retrieve PDUs are
	 * drawn by the thumbnail presenter. Any exception is printed, and the subject line is still
	 * filled. SMS shows the body and, with a sub type, the connect button. Previews skip the
	 * subtitle.
	 */
	private void present() {

		if (!isAdded())
			return;

		if (mUri.toString().contains("mms")) {
			try {
				if (mPduType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
					setText(getFormatedBody());
					// A new controller is made on each present. It finds and reuses the view
					// holder kept in the root view's tag.
					mMmsController = new MmsController(mDetailedMessageView);
					mMmsController.bind(SystemHelpers.isSmsOnlyMode());

				} else if (mPduType == PduHeaders.MESSAGE_TYPE_SEND_REQ
						|| mPduType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
					if (slideShow == null) {
						return;
					}

					// Storing the slideshow in the tag is what lets startSlideShow run.
					if (isSlideShowCase()) {
						mDetailedMessageView.setTag(slideShow);
					}

					Presenter presenter = PresenterFactory.getPresenter(
							"MmsThumbnailPresenter", mActivity, this, slideShow);

					presenter.present();
				} else {
					throw new MmsException();
				}
			} catch (Exception e) {
				if (DEBUG)
					Log.e("DetailedMessageFragment", "exception in present()");
				e.printStackTrace();
			}

			initializeSubjectLayout();
		} else {
			setText(getFormatedBody());
			if (getSubMsgType() != null)
				layoutConnectButton();
		}

		if (6 != mViewerData.getViewerType() && 5 != mViewerData.getViewerType())
			initializeSubTitleLayout();
	}

	/**
	 * Labels the connect button by sub type: 3 and 4 get the voice and video labels, 312 the
	 * upgrade label and the URL group the URL label. 302 gets the label only when getUrlCallback
	 * finds a URL, so without one the button keeps its layout visibility. Types not listed leave
	 * the button untouched.
	 */
	private void layoutConnectButton() {
		Button btn = null;

		switch (getSubMsgType()) {
		case 3: {
			btn = getConnectButton();
			if (btn != null) {
				btn.setText(R.string.str_viewer_str_connect_voice);
			}
			break;
		}
		case 4: {
			btn = getConnectButton();
			if (btn != null) {
				btn.setText(R.string.str_viewer_str_connect_video);
			}
			break;
		}
		case 5:
		case 100:
		case 303:
		case 304:
		case 305:
		case 306:
		case 307:
		case 308:
		case 309:
		case 310: {
			btn = getConnectButton();
			if (btn != null) {
				btn.setText(R.string.str_viewer_str_connect_urlcb);
			}
			break;
		}
		case 302: {
			if (!TextUtils.isEmpty(getUrlCallback())) {
				btn = getConnectButton();
				btn.setText(R.string.str_viewer_str_connect_urlcb);
			}
			break;
		}
		case 312:
		{
			btn = getConnectButton();
			if (btn != null) {
				btn.setText(R.string.str_upgrade);
			}
			break;
		}
		}
	}

	/**
	 * Looks the button up in the current view, attaches btnClickListener and shows it only when a
	 * sub type is set. Returns null before the view exists.
	 */
	private Button getConnectButton() {
		if (mDetailedMessageView != null) {
			Button btn = (Button) mDetailedMessageView.findViewById(R.id.connect_button);
			if (btn != null) {
				btn.setOnClickListener(btnClickListener);
				if (getSubMsgType() != null)
					btn.setVisibility(View.VISIBLE);
				else
					btn.setVisibility(View.GONE);
			}
			return btn;
		}
		return null;
	}

	/**
	 * Drops the contact map and the root view tag, which also stops startSlideShow from finding a
	 * slideshow.
	 */
	public void clear() {
		if (mContactMap != null) {
			mContactMap.clear();
			mContactMap = null;
		}
		mDetailedMessageView.setTag(null);
	}

	/**
	 * The clicked view's tag must be a SlideshowModel. Attachment types 2, 3 and 4 open the
	 * attachment viewer, and any other type is ignored.
	 */
	@Override
	public void onClick(View v) {
		SlideshowModel sm = (SlideshowModel) v.getTag();
		int nAttachType = MessageUtils.getAttachmentType(sm);
		switch (nAttachType) {
		case 2:
		case 3:
		case 4: {
			MessageUtils.viewMmsMessageAttachment(mActivity, mUri, sm);
			break;
		}
		}
	}

	/**
	 * Height of the laid-out view, or 0 before the view exists.
	 */
	@Override
	public int getHeight() {
		return (mDetailedMessageView != null ? mDetailedMessageView.getHeight() : 0);
	}

	/**
	 * Reports a fixed width from the viewer_width dimension rather than a measured one.
	 */
	@Override
	public int getWidth() {
		int width = mActivity.getResources().getDimensionPixelSize(R.dimen.viewer_width);

		return width;
	}

	/**
	 * Null is shown as empty text instead of being passed to the linkifier.
	 */
	@Override
	public void setText(CharSequence body) {
        if (body == null) {
            mBodyTextView.setText("");
        } else {
            CharSequence text = MessageLinkify.SkyMmsAddLinks(body);
            mBodyTextView.setText(text);
        }
    }
    
    /**
     * Sets the body font from FontLevel's table: the largest level in simple mode, the saved level
     * otherwise. For example, at level 2 the size is mFontSizeTable[2] in dip. The text copy flag
     * then picks selectable text with TextSelectionActionMode, or BubbleLinkMethod.
     */
    private void initBodyTextView() {
    	mBodyTextView.setSelected(true);
    	
    	int nFontSize;
    	if(mIsSimpleMode == true) {
    		nFontSize = FontLevel.mFontSizeTable[FontLevel.MAX_FONT_SIZE_LEVEL];
    	} else {
    		nFontSize = FontLevel.mFontSizeTable[FontLevel.getFontSizeLevel()];
    	}
    	mBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nFontSize);

        mBodyTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        if (isTextCopy) {
            TextSelectionActionMode textSelectionMode = new TextSelectionActionMode();
            mBodyTextView.setTextIsSelectable(true);
            mBodyTextView.setCustomSelectionActionModeCallback(textSelectionMode);
            mBodyTextView.setMovementMethod(DetailedMovementMethod.getInstance());
        } else {
            mBodyTextView.setMovementMethod(BubbleLinkMethod.getInstance());
        }
    }

	@Override
	public boolean isSlideViewMode(){
		return false;
	}

	/**
	 * Applies a dip size, as onScale does after a level change. Does nothing before the view
	 * exists.
	 */
	public void setTextSize(int fontsize) {
		if (mBodyTextView != null)
			mBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
	}

	/**
	 * Removes every MmsImageSpan from the body's editable text and unregisters the content
	 * observer. mActivity must still be set here for the unregister call.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mBodyTextView != null)
		{
			Editable edit = mBodyTextView.getEditableText();
			if (edit != null)
			{
				MmsImageSpan[] spans = edit.getSpans(0, edit.length(), MmsImageSpan.class);
				for (MmsImageSpan span: spans)
				{
					edit.removeSpan(span);
				}
			}
		}

		if (mMsgObserver != null ) {
			if (DEBUG)
				Log.d("DetailedMessageFragment", "unregisterContentObserver :" + mMsgObserver);
			
			mActivity.getContentResolver().unregisterContentObserver(mMsgObserver);
			mMsgObserver = null;
		}

	}

	/**
	 * Dismisses both dialogs, unregisters the VoLTE receiver and releases the pinch listener. The
	 * progress receiver is handled in onStop instead.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
        MsgInfoUtil.DialogDismiss(mMsgInfoDialog);
        mMsgInfoDialog = null;
		
        if (mMainPopup != null) {
            mMainPopup.dismiss();
            mMainPopup = null;
        }
		unregisterReceiverVoLTE();
		
		releaseScaleTouch();
	}

    /**
     * Message type comes from the ViewerData, not from the loaded fields, so it is known before
     * any load.
     */
    public String getMsgType() {
        return mViewerData.getMsgType();
    }

    public Long getMsgId() {
        return mViewerData.getId();
    }

    public Long getDate() {
        return mDate;
    }
    
    public void setDate(Long date) {
        this.mDate = date;
    }
    
    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getRecipientIds() {
        return mRecipientIds;
    }

    public void setRecipientIds(String recipient_id) {
        this.mRecipientIds = recipient_id;
    }
    
    public Integer getExtraBoxType() {
        return mExtraBoxType;
    }
    
    public void setExtraBoxType(Integer extra_box_type) {
        this.mExtraBoxType = extra_box_type;
    }
    
    public Integer getSubMsgType() {
        return mSubMsgType;
    }
    
    public void setSubMsgType(Integer sub_msg_type) {
        this.mSubMsgType = sub_msg_type;
    }
    
    public Integer getBoxType() {
        return mBoxType;
    }

    public void setBoxType(Integer box_type) {
        this.mBoxType = box_type;
    }

    /**
     * A null reserve time reads as 0 here. setDataAll and the info dialog use this getter.
     */
    public Long getReserveTime() {
        return mReserveTime != null ? mReserveTime : 0;
    }

	public void setReserveTime(Long reserve_time) {
		this.mReserveTime = reserve_time;
	}

	public Integer getRead() {
		return mRead;
	}

	public void setRead(Integer read) {
		this.mRead = read;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		this.mSubject = subject;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		this.mBody = body;
	}

	public Long getThreadId() {
		return mThreadId;
	}

	public void setThreadId(Long thread_id) {
		this.mThreadId = thread_id;
	}

	public String getOriginAddress() {
		return mOriginAddress;
	}
	
	public void setOriginAddress(String originAddress) {
		this.mOriginAddress = originAddress;
	}

    public Integer getReadConfirm() {
        return mReadConfirm;
    }

    public void setReadConfirm(int readConfirm) {
        this.mReadConfirm = readConfirm;
    }

	public Integer getReadConfirmId() {
		return mReadConfirmId;
	}

	public void setReadConfirmId(int mReadConfirmId) {
		this.mReadConfirmId = mReadConfirmId;
	}

	public Integer getSendReadConfirm() {
        return mSendReadConfirm;
    }

    public void setSendReadConfirm(int sendReadConfirm) {
        this.mSendReadConfirm = sendReadConfirm;
    }

    public Integer getDeliveryConfirm() {
        return mDeliveryConfirm;
    }

    public void setDeliveryConfirm(int deliveryConfirm) {
        this.mDeliveryConfirm = deliveryConfirm;
    }

	public Integer getProtocol() {
		return mProtocol;
	}

	public void setProtocol(int protocol) {
		this.mProtocol = protocol;
	}
	
    public boolean isSaveAvailable() {
        return mIsSaveAvailble;
    }

    public boolean isSlideShowCase() {
        return mIsSlideShowCase;
    }

	public Uri getUri() {
		return mUri;
	}

    public int getPduType() {
        return mPduType;
    }

    public long getMessageSize() {
        return mMessageSize;
    }

    /**
     * Extracted from the body by sub type on every call; nothing is cached.
     */
    public String getUrlCallback() {
        return MsgboxUtil.getCallbackUrl(mActivity,getBody(),getSubMsgType());
    }

    /**
     * With a sub type, the body is formatted by MsgboxUtil for that type and Uri. Without one, the
     * raw body is returned.
     */
    public String getFormatedBody() {
        if( getSubMsgType() != null ) {
			return MsgboxUtil.getFormatedMessage(mActivity,
					mUri, getBody(), getSubMsgType());
		} else
			return getBody();
    }

    /**
     * Builds the button bar. Previews get one send button, mode 6 with reserve text or mode 4, and
     * both call btnSend. Other views get one button by extra box type: edit (mode 14) for 3 and
     * 110, resend (13) for 5, send now (12) for 100, and reply (3) otherwise. Returns false only
     * when a non-preview view has no extra box type.
     */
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

            // With an address, the bar is hidden for vendor sub types, sub type 400 and KPAS
            // addresses. On the vendor checked first, a null sub type also hides it.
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
                // Without an address, the bar shows only when the first recipient has a number to
                // reply to.
                ContactList recipients = ContactList.getByIds(getRecipientIds(), false);
                if ((recipients == null) || (recipients.size() <= 0) ||
                    TextUtils.isEmpty(recipients.get(0).getNumber())) {
                    mButtonLayout.setVisibility(View.GONE);
                } else {
                    mButtonLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // Single pane hides the bar whatever was decided above, previews included.
        if (!isDualPane()) {
            mButtonLayout.setVisibility(View.GONE);
        }

        // A reply button is also hidden in landscape; the other buttons stay.
        if (isSetReplyButton && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mButtonLayout.setVisibility(View.GONE);
        }

        return true;
    }

    /**
     * Only MMS has a subject line. A null subject shows the no-title string in square brackets.
     */
    private void initializeSubjectLayout() {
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
                    subject.setText("[" + getString(R.string.str_list_no_title) + "]");
                }
            }
    }

    /**
     * Extra box type 100 shows the reserve time, and other types show the message date. A value of
     * 0 shows str_no_date; any other value is formatted with the 24-hour or 12-hour pattern from
     * resources, as the device setting chooses.
     */
    private void setDateOnSubTitle() {
        if (mSubTitle != null) {
            TextView dateView = (TextView) mSubTitle.findViewById(R.id.date);
            if (getDate() != null) {
                // Unboxes mReserveTime or mDate directly, so with extra box type 100 the reserve
                // time must be set; only getDate() is null-checked above.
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

    /**
     * A null extra box type closes a single pane viewer. Otherwise the subtitle shows the status
     * icon, the date and, for extra box 100, the reserve icon. For every extra box type except 1,
     * the delivery and read icons follow the confirm fields.
     */
    private void initializeSubTitleLayout() {
        if (getExtraBoxType() == null) {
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

            if (1 != getExtraBoxType().intValue()) {
                if (mViewerData.getMsgType().equalsIgnoreCase("sms")) {
                    // For SMS, the read confirm value selects the icons: 1 is delivery, 2 is read
                    // and 3 is both. For example, 3 shows both icons, while 0 or any other value
                    // shows none.
                    if (getReadConfirm() != null) {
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
                    // For MMS each field is checked on its own, and only VALUE_YES shows its icon.
                    if ((getDeliveryConfirm() != null)
                        && (getDeliveryConfirm().intValue() == PduHeaders.VALUE_YES)) {
                        mSubTitle.findViewById(R.id.deliveryIcon).setVisibility(View.VISIBLE);
                    }
                    if ((getReadConfirm() != null)
                        && (getReadConfirm().intValue() == PduHeaders.VALUE_YES)) {
                        mSubTitle.findViewById(R.id.readConfimIcon).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Pinch zoom is wired only in dual pane mode, and releaseScaleTouch undoes it under the same
     * check.
     */
    private void initScaleTouch() {
        if(isDualPane()) {
            mDetailedMessageLinearLayout.setSacleGestureListener(new SimpleOnScaleGestureListener());
        }
    }

    private void releaseScaleTouch() { 
        if(isDualPane() && mDetailedMessageLinearLayout != null) {
            mDetailedMessageLinearLayout.onDestroy();
        }
    }

    /**
     * Returns the preview Uri to the calling activity with RESULT_OK and a pushed-send flag, then
     * ends the activity in single pane. Always returns true.
     */
    public  boolean btnSend() {
        final boolean pushedTitleBtn = true;
        Intent i = new Intent();
        i.setAction("kt.almero.message.mms.preview");
        i.putExtra("pushedSendBtn", pushedTitleBtn);
        i.putExtra("msg_uri", getUri()); 
        mActivity.setResult(Activity.RESULT_OK, i);
        if(!isDualPane()) {
            mActivity.finish();
        }
        return true;
    }

    /**
     * On OK, starts the pull download and sets the progress row to 0 with no button; cancel does
     * nothing. It is called only from MmsController's button, so mMmsController is set.
     */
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
                MessageUtils.downloadPullMessage(mActivity, getUri());
                mMmsController.setProgressLayout(0, null);
            }
        });
        builder.setNegativeButton(R.string.str_cancel, null);
        mRoamingConfirmDialog = builder.create();
        mRoamingConfirmDialog.show();
    }

    /**
     * Needs the tag set by present(). When the slideshow has sound and the phone is not idle, a
     * toast is shown instead of playback.
     */
    public void startSlideShow() {
        if (mDetailedMessageView.getTag() != null) {
            if (mIsSoundUsedCase) {
                TelephonyManager telephonymanager =
                        (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonymanager != null &&
                        telephonymanager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    Toast.makeText(getActivity(), R.string.str_unable_to_play_on_calling, Toast.LENGTH_SHORT).show();
                } else {
                    MessageUtils.viewMmsMessageAttachment(mActivity, mUri, null);
                }
            } else {
                MessageUtils.viewMmsMessageAttachment(mActivity, mUri, null);
            }
        }
    }

    /**
     * Reads sub and sub_cs for the preview Uri and decodes the subject with its charset through
     * EncodedStringValue. An empty subject leaves mSubject unchanged.
     */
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
                         charset = cursor.getInt(1);

                        EncodedStringValue v = new EncodedStringValue(charset, PduPersister.getBytes(subjectText));
                        setSubject(v.getString());
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Observer callback, reached through mObservable from the progress receiver. The broadcast is
     * matched to this message by the numeric id at the end of each Uri. A completed transaction
     * hides the progress row: state 1 also posts RETRIVE_COMPLETE_MESSAGE in dual pane, and any
     * other state shows the download button again for pull messages. A progress broadcast sets the
     * bar with Cancel text.
     */
    @Override
    public void update(Observable observable, Object obj) {         
        Intent intent = (Intent)(obj);
        Uri uri = (Uri)intent.getParcelableExtra("uri");
        
        if (uri != null && ContentUris.parseId(uri) == ContentUris.parseId(mUri)) {   
            if(mMmsController == null) return;
        
            if (intent.getAction().equals("android.intent.action.TRANSACTION_COMPLETED_ACTION")) {
                if (DEBUG) Log.e("DetailedMessageFragment", "TRANSACTION_COMPLETED_ACTION");
                int state = intent.getIntExtra("state", 0);
                switch (state) {
                    case 1:
                        if (DEBUG) Log.e("DetailedMessageFragment", "[MQS ADD] hide - update, TransactionState.SUCCESS");
                        mMmsController.hideProgressLayout(); 
                        if(isDualPane()) {
                            // Only the dual pane view posts RETRIVE_COMPLETE_MESSAGE to m_handler
                            // after a successful transaction.
                            m_handler.sendEmptyMessage(RETRIVE_COMPLETE_MESSAGE);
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

    /**
     * Maps the extra box type to an icon box first, then falls back to the box type. For example,
     * extra 101 counts as box 1 and gets the receive arrow, extra 110 counts as 3 and extra 100 as
     * 2, while extra 102 falls to the box type. Unknown values keep the default icon.
     */
    private int getMessageStatusIcon() {  
        int boxType = 0;    
        int resId = R.drawable.message_list_icon_a_bg;
        switch (getExtraBoxType()){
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

    /**
     * Deselects every MmsImageSpan in the body and redraws. An empty or missing editable returns
     * at once.
     */
    public void clearFocusSpans() {
        Editable mEditable = mBodyTextView.getEditableText();   
        if ( (mEditable == null) || (mEditable.length() == 0) ) {
            return;
        }       
        MmsImageSpan[] spans = mEditable.getSpans(0, mEditable.length(), MmsImageSpan.class);
        for (MmsImageSpan is : spans) {
            is.setSelected(false);
            mBodyTextView.invalidate();
        }
    }

    /**
     * USIM messages update their status through ProcReadInUsim with the current box type. All
     * others set read and seen through ProcRead on mUri.
     */
    public void processRead() {
        // Viewer type 4 shows a message stored on the USIM.
        if (mViewerData.getViewerType().intValue() == 4) {
            new ProcReadInUsim(mActivity, getUri(), getBoxType()).execute();
        } else {
            new ProcRead(mActivity, mUri).execute();
        }
    }

    /**
     * The SMS path unboxes protocol and read confirm id, which getPostViewerData fills only for
     * SMS. The MMS path needs only the Uri.
     */
    public void processReadConfirm(boolean isSms) {
        if (isSms) {
            new ProcSendReadConfirmInKTSms(mActivity, getUri(), getProtocol(), getReadConfirmId(), getFormatedBody()).execute();
        } else {
            new ProcSendReadConfirmInMms(mActivity, getUri()).execute();
        }        
    }

    /**
     * Debug logger that prefixes the thread id and a method name taken from a fixed depth of the
     * current stack.
     */
    private static void log(String logMsg) {
        Thread current = Thread.currentThread();
        long tid = current.getId();
        StackTraceElement[] stack = current.getStackTrace();
        String methodName = stack[3].getMethodName();
        String logbuffer = String.format("[%d] [%s] %s",
            tid,
            methodName,
            logMsg);
        Log.d("DetailedMessageFragment", logbuffer);
    }

    /**
     * Logs every part of the PDU body with a 1-based index, turning each byte field into a String
     * with the default charset. loadData calls it only when DEBUG is on.
     */
    private static void logPduBody(final PduBody pb) {
        final int size = pb.getPartsNum();
        PduPart part;
        for (int i = 0; i < size; i++) {
            part = pb.getPart(i);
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

    /**
     * True only for an MMS still at PDU type 130 whose non-zero expiry has passed. For example,
     * mExpiryTime 1000 gives 1,000,000 ms, which is earlier than the current clock, so the message
     * counts as expired. mExpiryTime 0 never expires.
     */
    public boolean isExpired() {
        boolean isMmsType = ((getMsgType() != null) && getMsgType().equalsIgnoreCase("mms")) ? true : false;
        // Only a not yet downloaded notification (PDU type 130) can expire.
        boolean isDownLoaded = (mPduType != 130) ? true : false;
        long expirationDate = mExpiryTime * 1000;

        if (0 == expirationDate  || expirationDate >= System.currentTimeMillis() || !isMmsType || isDownLoaded) {
            return false;
        }
        else {
            return true;
        }
    }
        
    /**
     * True only for exactly one recipient that has a number, is not yet in the contacts database
     * and is not a KPAS address.
     */
    private boolean canAddToContacts() {
        ContactList recipients = ContactList.getByIds(getRecipientIds(), false);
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

    /**
     * Fills the message fields from a list cursor and has to run before the view is created.
     * Viewer type 4 reads the USIM row at position directly, location 11 uses the chatting layout
     * with the ViewerData recipient ids, and anything else uses the common layout. Returns false
     * for a null or closed cursor, or when the re-query gives no row.
     */
    public boolean getViewerData(Context context, Cursor cursor, int position, ViewerData viewerData) {
        boolean retValue = true;

        if((cursor == null) || (cursor.isClosed())){
            return false;
        }

        if (viewerData.getViewerType().intValue() == 4) {
            cursor.moveToPosition(position);
            UsimDataHeader mData = new UsimDataHeader(cursor);
            setAddress(mData.getAddress());
            setOriginAddress(mData.getOrigAddress());
            setBody(mData.getBody());
            // USIM messages have no thread, so 0 is stored. Box type and extra box type both come
            // from the same USIM status.
            setThreadId((long) 0);
            setBoxType(UsimManager.getBoxTypeFromUsimStatus(mData.getStatus()));
            setSubMsgType(UsimManager.getSubMsgTypeFromUsimStatus(mData.getStatus()));
            setDate(mData.getDate());
            setExtraBoxType(UsimManager.getBoxTypeFromUsimStatus(mData.getStatus()));
            setRead(UsimManager.getReadValueFromUsimStatus(mData.getStatus()));
            setRecipientIds("");
            setReserveTime((long) 0);
            // An empty USIM body is replaced by a placeholder: box 1 gets the default message
            // string and other boxes get the no-content string.
            if (TextUtils.isEmpty(mData.getBody())) {
                if (getBoxType().intValue() == 1) {
                    setBody(context.getString(R.string.str_list_default_msg));
                } else {
                    setBody(context.getString(R.string.str_list_no_content));
                }
            }
        } else {
            if (viewerData.getLocation().intValue() == 11) {
                retValue = getPostViewerDataFromChatting(context, cursor, viewerData.getRecipientIds());
            } else {
                retValue = getPostViewerData(context, cursor);
            }
        }

        return retValue;
    }

	/**
	 * Reads the list header from the cursor's current row, then re-queries the single message by
	 * its id for columns the list does not carry. Returns false when the query gives no cursor or
	 * no row, and the cursor is closed in both cases.
	 */
	public boolean getPostViewerData(Context context, Cursor c) {
		MmsSmsDataHeader cTmp = new MmsSmsDataHeader(c);

		Cursor cr = null;
		Uri uri = null;
		String[] projection = null;

		if ( cTmp.getMsgType().equalsIgnoreCase("sms") == true ) {
			uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, cTmp.getId());
			// Column indexes differ by type. For SMS, index 4 is protocol, 5 is
			// x_send_read_confirm and 6 is x_tid. For MMS, 4 and 5 are subject and charset, 6 is
			// rr, 7 is read_status and 8 is d_rpt. The setters below depend on this order.
			projection = new String [ ] {
					"address",					// 0
					"x_reserve_time",			// 1
					"body",						// 2
					"x_ori_address", 			// 3
					"protocol",					// 4
					"x_send_read_confirm",		// 5
					"x_tid",					// 6
			};
		} else {
			uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, cTmp.getId());
			projection = new String [ ] {
					"address",					// 0
					"x_reserve_time",			// 1
					"body",						// 2
					"x_ori_address",			// 3
					"sub",						// 4
					"sub_cs",					// 5
					"rr",						// 6
					"read_status",				// 7
					"d_rpt",					// 8
			};
		}

		boolean ok = false;
		if ((cr = SqliteWrapper.query(context, context.getContentResolver(),
				uri, projection, null, null, null)) != null) {
			if (cr.getCount() == 0) {
				cr.close();
			} else {
				cr.moveToFirst();
				/* Update Info */
				this.setAddress(cr.getString(0));
				this.setReserveTime(cr.getLong(1));
				this.setBody(cr.getString(2));
				this.setOriginAddress(cr.getString(3));


				if (cTmp.getMsgType().equalsIgnoreCase("mms") == true) {
					String subject = cr.getString(4);
					if (!TextUtils.isEmpty(subject)) {
						EncodedStringValue v = new EncodedStringValue(
								cr.getInt(5), PduPersister.getBytes(subject));
						this.setSubject(v.getString());
					}

					// For MMS, rr goes to the read confirm, read_status to the send read confirm
					// and d_rpt to the delivery confirm. readMessage and the subtitle icons read
					// them back in that sense.
					this.setReadConfirm(cr.getInt(6));
					this.setSendReadConfirm(cr.getInt(7));
					this.setDeliveryConfirm(cr.getInt(8));
				} else {
					// For SMS, x_send_read_confirm becomes the read confirm and x_tid becomes the
					// read confirm id, which processReadConfirm passes to the SMS response task.
					this.setProtocol(cr.getInt(4));
					this.setReadConfirm(cr.getInt(5));
					this.setReadConfirmId(cr.getInt(6));
				}
				cr.close();
				
				// The remaining fields come from the list header, not from the re-query.
				this.setThreadId(cTmp.getThreadId());
				this.setBoxType(cTmp.getBoxType());

				this.setDate(cTmp.getDate());
				this.setExtraBoxType(cTmp.getExtraBoxType());

				this.setRead(cTmp.getRead());

				this.setRecipientIds(cTmp.getRecipientIds());
				this.setSubMsgType(cTmp.getSubMsgType());
				ok = true;
			}
		}
		return ok; 
	}

	/**
	 * Same as getPostViewerData for rows of the chatting layout, except that the recipient ids
	 * come from the argument instead of the cursor.
	 */
	public boolean getPostViewerDataFromChatting(Context context, Cursor c, String recipientIds) {
		ChattingDataHeader cTmp = new ChattingDataHeader(c);

		Cursor cr = null;
		Uri uri = null;
		String[] projection = null;

		if ( cTmp.getMsgType().equalsIgnoreCase("sms") == true ) {
			uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, cTmp.getId());
			projection = new String [ ] {
					"address",					// 0
					"x_reserve_time",			// 1
					"body",						// 2
					"x_ori_address", 			// 3
					"protocol",					// 4
					"x_send_read_confirm",		// 5
					"x_tid",					// 6
			};
		} else {
			uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, cTmp.getId());
			projection = new String [ ] {
					"address",					// 0
					"x_reserve_time",			// 1
					"body",						// 2
					"x_ori_address",			// 3
					"sub",						// 4
					"sub_cs",					// 5
					"rr",						// 6
					"read_status",				// 7
					"d_rpt",					// 8
			};
		}

		boolean ok = false;
		if ((cr = SqliteWrapper.query(context, context.getContentResolver(),
				uri, projection, null, null, null)) != null) {
			if (cr.getCount() == 0) {
				cr.close();
			} else {
				cr.moveToFirst();
				/* Update Info */
				this.setAddress(cr.getString(0));
				this.setReserveTime(cr.getLong(1));
				this.setBody(cr.getString(2));
				this.setOriginAddress(cr.getString(3));


				if (cTmp.getMsgType().equalsIgnoreCase("mms") == true) {
					String subject = cr.getString(4);
					if (!TextUtils.isEmpty(subject)) {
						EncodedStringValue v = new EncodedStringValue(
								cr.getInt(5), PduPersister.getBytes(subject));
						this.setSubject(v.getString());
					}

					this.setReadConfirm(cr.getInt(6));
					this.setSendReadConfirm(cr.getInt(7));
					this.setDeliveryConfirm(cr.getInt(8));
				} else {
					this.setProtocol(cr.getInt(4));
					this.setReadConfirm(cr.getInt(5));
					this.setReadConfirmId(cr.getInt(6));
				}
				cr.close();
				
				this.setThreadId(cTmp.getThreadId());
				this.setBoxType(cTmp.getBoxType());

				this.setDate(cTmp.getDate());
				this.setExtraBoxType(cTmp.getExtraBoxType());

				this.setRead(cTmp.getRead());

				this.setRecipientIds(recipientIds);
				this.setSubMsgType(cTmp.getSubMsgType());
				ok = true;
			}
		}
		return ok; 
	}

	/**
	 * Re-reads only read and x_sub_msg_type for the Uri. The observer and the download-complete
	 * path call it before LOAD_DATA, so the controls see the sub type after a finished download.
	 * Returns false when nothing is found.
	 */
	public boolean getPostViewerDataForMmsUpdate(Context context, Uri contentUri) {
		if(DEBUG) Log.e("DetailedMessageFragment", "getPostViewerDataForMmsUpdate uri :" + contentUri.toString());

		Cursor cr = null;
		String[] projection = new String [ ] {
				"read",							// 0
				"x_sub_msg_type",				// 1
		};

		boolean ok = false;
		if ((cr = SqliteWrapper.query(context, context.getContentResolver(),
				contentUri, projection, null, null, null)) != null) {
			if (cr.isClosed())		{}
			if (cr.getCount() == 0) 	cr.close();
			else {
				cr.moveToFirst();
				this.setRead(cr.getInt(0));
				this.setSubMsgType(cr.getInt(1));
				cr.close();
				ok = true;
			}
		}
		return ok; 
	}

	/**
	 * Saves the loaded fields only in dual pane mode; single pane writes nothing. The getters are
	 * unboxed, so every field used here must be non-null. The MMS and SMS branches save the
	 * confirm fields each type fills.
	 */
	private void setDataAll(Bundle out) {
		if ( mViewerData.getViewMode().intValue() == 10001 ) {
			if ( mViewerData.getViewerType().intValue() != 4 ) {	// general
				out.putString("address", this.getAddress());
				out.putLong("reserve_time", this.getReserveTime());
				out.putString("body", this.getBody());
				out.putString("origin_addr", this.getOriginAddress());

				if (this.getMsgType().equalsIgnoreCase("mms") == true) {
					out.putString("subject", this.getSubject());

					out.putInt("r_confirm", this.getReadConfirm());
					out.putInt("sr_confirm", this.getSendReadConfirm());
					out.putInt("d_confirm", this.getDeliveryConfirm());
				} else {
					out.putInt("protocol",  this.getProtocol());
					out.putInt("r_confirm", this.getReadConfirm());
					out.putInt("r_confirm_id", this.getReadConfirmId());
				}
				out.putLong("thread_id", this.getThreadId());
				out.putInt("box_type", this.getBoxType());
				out.putLong("date", this.getDate());
				out.putInt("extra_box_type", this.getExtraBoxType());
				out.putInt("read", this.getRead());
				out.putString("recipient_ids", this.getRecipientIds());
				out.putInt("sub_msg_type", this.getSubMsgType());

			} else { // USIM
				out.putString("address", this.getAddress());
				out.putString("origin_addr", this.getOriginAddress());
				out.putString("body", this.getBody());
				out.putLong("thread_id", this.getThreadId());

				out.putInt("box_type", this.getBoxType());
				out.putInt("sub_msg_type", this.getSubMsgType());
				out.putLong("date", this.getDate());
				out.putInt("extra_box_type", this.getExtraBoxType());
				out.putInt("read", this.getRead());
				out.putString("recipient_ids", this.getRecipientIds());
				out.putLong("reserve_time", this.getReserveTime());

				// The placeholder body is set on the field after the Bundle is written, so the
				// saved body stays empty and getDataAll derives the placeholder again on restore.
				if (TextUtils.isEmpty(this.getBody()))
					if (this.getBoxType().intValue() == 1)
						this.setBody(mActivity.getString(R.string.str_list_default_msg));
					else
						this.setBody(mActivity.getString(R.string.str_list_no_content));
			}
		}
	}

	/**
	 * Mirrors setDataAll, with 0 or null for missing keys. In the USIM branch, missing recipient
	 * ids become an empty string instead of null, and an empty body gets the same placeholder as
	 * in getViewerData.
	 */
	private void getDataAll(Bundle in) {
		if ( mViewerData.getViewMode().intValue() == 10001 ) {
			if ( mViewerData.getViewerType().intValue() != 4 ) {	// general
				this.setAddress(in.getString("address", null));
				this.setReserveTime(in.getLong("reserve_time", 0));
				this.setBody(in.getString("body", null));
				this.setOriginAddress(in.getString("origin_addr", null));
				if (this.getMsgType().equalsIgnoreCase("mms") == true) {
					this.setSubject(in.getString("subject", null));
					this.setReadConfirm(in.getInt("r_confirm", 0));
					this.setSendReadConfirm(in.getInt("sr_confirm", 0));
					this.setDeliveryConfirm(in.getInt("d_confirm", 0));
				} else {
					this.setProtocol(in.getInt("protocol", 0));
					this.setReadConfirm(in.getInt("r_confirm", 0));
					this.setReadConfirmId(in.getInt("r_confirm_id", 0));
				}

				this.setThreadId(in.getLong("thread_id", 0));
				this.setBoxType(in.getInt("box_type", 0));
				this.setDate(in.getLong("date", 0));
				this.setExtraBoxType(in.getInt("extra_box_type", 0));
				this.setRead(in.getInt("read", 0));

				this.setRecipientIds(in.getString("recipient_ids", null));
				this.setSubMsgType(in.getInt("sub_msg_type", 0));

			} else {	// usim
				this.setAddress(in.getString("address", null));
				this.setOriginAddress(in.getString("origin_addr", null));
				this.setBody(in.getString("body", null));
				this.setThreadId(in.getLong("thread_id", 0));
				this.setBoxType(in.getInt("box_type", 0));

				this.setSubMsgType(in.getInt("sub_msg_type", 0));
				this.setDate(in.getLong("date", 0));
				this.setExtraBoxType(in.getInt("extra_box_type", 0));
				this.setRead(in.getInt("read", 0));

				this.setRecipientIds(in.getString("recipient_ids", ""));
				this.setReserveTime(in.getLong("reserve_time", 0));
				if (TextUtils.isEmpty(this.getBody()))
					if (this.getBoxType().intValue() == 1)
						this.setBody(mActivity.getString(R.string.str_list_default_msg));
					else
						this.setBody(mActivity.getString(R.string.str_list_no_content));
			}
		}
	}

	/**
	 * Called from onPreExecute and onPostExecute of the move, copy, delete and restore tasks;
	 * synchronized on the fragment.
	 */
	private synchronized void increaseAsyncTaskCount() {
		mAsyncTaskCount++;
	}

	private synchronized void decreaseAsyncTaskCount() {
		mAsyncTaskCount--;
	}

	/**
	 * Registers the sender number, or a no-callback entry when there is no address, and toasts the
	 * result. On two vendor builds, result codes 0, 1, 3 and 7 move the message to box 101 when a
	 * move is requested or the code is a valid move type, unless it is already there.
	 */
	public void fnRegiterSpamNum(boolean requestMove) {
		int v = 0;
		if (TextUtils.isEmpty(this.getAddress()))
			v = SpamManagePersister.addNoCallbackNum(mActivity);
		else		
			v = SpamManagePersister.addSpam(mActivity, "spamnum", this.getAddress());
		int resID = SpamManagePersister.getResultStringUsingReturnValue("spamnum", v);
		Toast.makeText(mActivity, resID, Toast.LENGTH_SHORT).show();
		if(FeatureConfig.isKTVendor() || FeatureConfig.isLGVendor()) {
			if ( v == 0 || v == 1 || v == 3 || v == 7 ) {
				if (requestMove || SpamManagePersister.isValidMoveType(v) ) {
					// 101: spam box
					if ( this.getExtraBoxType().intValue() != 101 ) {
						new ProcMove(this.getMsgId(), this.getMsgType(), this.getThreadId(), this.getUri(), this.getBoxType(),
								101).execute();
					}
				}
			}
		}
	}

	/**
	 * MMS uses the stored body, and SMS uses the body formatted for its sub type, which must be
	 * non-null. An empty result only toasts "no message". Otherwise the spam editor opens in add
	 * mode with line breaks replaced in the key, and its result returns under
	 * REQUEST_FROM_SPAM_EDITOR.
	 */
	public void procRegisterSpamWord() {
		String mBody = null;
		if (this.getMsgType().equalsIgnoreCase("mms") == true)
			mBody = this.getBody();
		else
			mBody = MsgboxUtil.getFormatedMessage(mActivity, this.getBody(), this.getSubMsgType().intValue());

		if ( TextUtils.isEmpty(mBody)) {
			procDialog(R.string.menu_register_spam_text, R.string.str_no_message, DIALOG_NO_BUT, SUBFUNC_ERROR_MSG, null);
		} else {
			Intent i = new Intent(mActivity, SpamEditor.class);

			i.putExtra("spam_id", this.getId());
			String mSpamKey = MsgboxUtil.replaceAllpatternCRLFInText(mBody);
			i.putExtra("spam_key", mSpamKey);
			i.putExtra("spam_type", "spamtext");
			i.putExtra("save_mode", SpamEditor.ADD_MODE);
			i.putExtra("call_location", SpamEditor.LOC_OTHER_LIST);

			mActivity.startActivityForResult(i, REQUEST_FROM_SPAM_EDITOR);
		}
	}

	/**
	 * The permanent box takes at most 400 messages: with 399 stored the move runs, and with 400 a
	 * toast refuses it. USIM messages go there through MoveProcInUSIM mode 0; others move with
	 * ProcMove to 102.
	 */
	public void MoveToPerm() {
		if (MsgboxUtil.getMsgPermboxCount(mActivity) >= 400)
			Toast.makeText(mActivity, R.string.str_popup_cannotsave_permbox, Toast.LENGTH_SHORT).show();
		else {
			isRequestClose = true;
			if ( mViewerData.getViewerType().intValue() == 4 ) {	// USIM
				(new MoveProcInUSIM(0, this.getMsgId(), this.getAddress(), this.getOriginAddress(),
						this.getBody(), this.getDate(),  UsimManager.getUsimStatus(this.getBoxType(), this.getRead())) ).execute();
			} else {
				new ProcMove(this.getMsgId(), this.getMsgType(), this.getThreadId(), this.getUri(), this.getBoxType(),
						102).execute();
			}
		}
	}

	/**
	 * A SIM that is not ready stops the move with a toast, or silently on the emulator. The USIM
	 * status is built from the box type and read flag, both unboxed.
	 */
	public void MoveToUsim() {
		if(SystemHelpers.getSimState() != TelephonyManager.SIM_STATE_READY) {
			if(!SystemHelpers.isEmulator())
				Toast.makeText(mActivity, R.string.str_sim_read_error, Toast.LENGTH_SHORT).show();
			return;
		}
		isRequestClose = true;
		new ProcMoveToUsim(
				this.getMsgId().longValue(), this.getAddress(), this.getOriginAddress(),
				this.getBody(), this.getDate().longValue(),
				UsimManager.getUsimStatus(this.getBoxType().intValue(), this.getRead().intValue()) ).execute();
	}

	/**
	 * Returns the message to its thread: USIM messages through MoveProcInUSIM mode 1, others
	 * through ProcMove with target -1.
	 */
	public void MoveToThread() {
		if ( mViewerData.getViewerType().intValue() == 4 ) {	// USIM
			isRequestClose = true;
			(new MoveProcInUSIM(1,
					this.getMsgId(), this.getAddress(), this.getOriginAddress(), this.getBody(), this.getDate(),
					UsimManager.getUsimStatus(this.getBoxType(), this.getRead())) ).execute();
		} else {
			isRequestClose = true;
			(new ProcMove(this.getMsgId(), this.getMsgType(), this.getThreadId(), this.getUri(), this.getBoxType(),
					-1)).execute();
		}
	}

	public void MoveToSpam() {
		isRequestClose = true;
		new ProcMove(this.getMsgId(), this.getMsgType(), this.getThreadId(), this.getUri(), this.getBoxType(),
				101).execute();
	}

	/**
	 * Only USIM messages can be copied to the thread; for any other viewer type the call does
	 * nothing.
	 */
	public void CopyToThread() {
		if ( mViewerData.getViewerType().intValue() == 4 ) {	// USIM
			isRequestClose = true;
			(new CopyProcInUSIM(1,
					this.getMsgId(), this.getAddress(), this.getOriginAddress(), this.getBody(), this.getDate(),
					UsimManager.getUsimStatus(this.getBoxType(), this.getRead())) ).execute();
		}
	}
	public void CopyToUsim() {
		if(SystemHelpers.getSimState() != TelephonyManager.SIM_STATE_READY) {
			if(!SystemHelpers.isEmulator())
				Toast.makeText(mActivity, R.string.str_sim_read_error, Toast.LENGTH_SHORT).show();
			return;
		}
		isRequestClose = true;
		new ProcCopyToUsim(
				this.getMsgId().longValue(), this.getAddress(), this.getOriginAddress(),
				this.getBody(), this.getDate().longValue(),
				UsimManager.getUsimStatus(this.getBoxType().intValue(), this.getRead().intValue()) ).execute();
	}

	/**
	 * The USIM path deletes by Uri. The other path needs id, thread id, extra box type and message
	 * type to build the delete.
	 */
	public void Delete(boolean isUSIM) {
		isRequestClose = true;
		if ( isUSIM )
			(new DeleteProcInUSIM(this.getUri())).execute();
		else
			(new ProcDelete(this.getMsgId(), this.getThreadId(), this.getExtraBoxType(), this.getMsgType())).execute();
	}

	public void Restore() {
		isRequestClose = true;
		(new ProcRestore(this.getMsgId(), this.getMsgType(), this.getThreadId(), this.getUri())).execute();
	}

	/**
	 * Starts the composer for one action, named by a string. Forward passes the MMS Uri or the
	 * formatted SMS body, reply resolves the address, and edit passes the draft Uri. Returns false
	 * only when reply has no address to use; an unknown action still opens an empty composer.
	 */
	public boolean startComposeMessageActivity(String action, Uri uri) {
		Intent intent = new Intent(mActivity, ComposeMessageActivity.class);
		if (action.compareTo("forward") == 0) {
			intent.putExtra("forwarded_message", true);
			if (this.getMsgType().equalsIgnoreCase("mms") == true)
				intent.putExtra("msg_uri", uri);
			else {
				intent.putExtra("forward_text", true);
				intent.putExtra("body", this.getFormatedBody());
			}

		} else if (action.compareTo("reply") == 0) {
			String actStr = this.getAddress();
			if(actStr != null && TextUtils.indexOf(actStr,';') > -1){
				  intent.setAction("android.intent.action.ContactsMultiSend");
				  
				  String[] arrTmp = actStr.split(";");
				  ArrayList<ContentValues> array = new ArrayList<ContentValues>();
				  ContentValues cv;
				  for(String num : arrTmp) {
					  cv = new ContentValues();
					  if (Telephony.Mms.isEmailAddress(num)) {
						  cv.put("isEmail", true);
						  cv.put("email", num);
					  } else {
						  cv.put("isEmail", false);
						  cv.put("phone", num);
					  }
					  array.add(cv);
				  }
				  intent.putParcelableArrayListExtra("TONUMBER", array);
			}else if(actStr == null){
				if (this.isDualPane() == false) {
					String classStr = this.getRecipientIds();
					if (TextUtils.isEmpty(classStr)) {
						procDialog(R.string.popup_title_info, R.string.str_no_cb_num, DIALOG_NO_BUT,
								SUBFUNC_ERROR_MSG, null);
						return false;
					}
					intent.putExtra("address", ContactList.getByIds(classStr, false).get(0).getNumber());
				}
			}else{
				// An empty address cannot be replied to. Single pane tells the user, and both
				// panes return false without starting the composer.
				if (actStr.length() == 0) {
					if (this.isDualPane() == false) {
						procDialog(R.string.popup_title_info, R.string.str_no_cb_num, DIALOG_NO_BUT,
								SUBFUNC_ERROR_MSG, null);
					}
					return false;
				}
	
				intent.putExtra("address", actStr);
			}

		} else if (action.compareTo("media_reply") == 0) {
			intent.putExtra("reply_attached_media", true)
			.putExtra("media_uri", uri);
			intent.putExtra("address", this.getAddress());
		} else if (action.compareTo("reply_include_origin_msg") == 0) {
			intent.putExtra("exit_on_sent", true)
				.putExtra("reply_include_origin_message", true);
				intent.putExtra("msg_uri", uri);
			intent.putExtra("address", this.getAddress());
		} else if (action.compareTo("draft_message") == 0) {
			intent.putExtra("draft_message", true)
				.putExtra("msg_uri", uri);
		} else if (action.compareTo("reply_callback") == 0)
			intent.putExtra("address", this.getAddress());

		else if (action.compareTo("reply_attch_theme") == 0) {
			intent.putExtra("reply_attch_theme", true);
			intent.putExtra("address", this.getAddress());
		}
		// An unrecognised action still starts compose, with no extras added. Results return under
		// request code REQUEST_FROM_COMPOSER.
		mActivity.startActivityForResult(intent, REQUEST_FROM_COMPOSER);

		return true;
	}

	/**
	 * Reached only through SUBFUNC_SAVE_2_SCHEDULER. Builds the body the same way as the memo path
	 * and hands it to MessageUtils.save2Calendar.
	 */
	private void startSave2CalendarActivity() {
		String mBody = null;
		if (this.getMsgType().equalsIgnoreCase("mms") == true)
			mBody = this.getBody();
		else
			mBody = MsgboxUtil.getFormatedMessage(mActivity, this.getBody(), this.getSubMsgType().intValue());

		if (TextUtils.isEmpty(mBody))
			procDialog(R.string.str_save_to_memo, R.string.str_no_message, DIALOG_NO_BUT, SUBFUNC_ERROR_MSG, null);
		else
			MessageUtils.save2Calendar(mActivity, mBody);
	}
	/**
	 * The previous info dialog is closed first because the memo dialog takes over mMsgInfoDialog.
	 */
	private void startSave2MemoActivity() {
		String mBody = null;
		if (this.getMsgType().equalsIgnoreCase("mms") == true)
			mBody = this.getBody();
		else
			mBody = MsgboxUtil.getFormatedMessage(mActivity, this.getBody(), this.getSubMsgType().intValue());

		if (TextUtils.isEmpty(mBody))
			procDialog(R.string.str_save_to_memo, R.string.str_no_message, DIALOG_NO_BUT, SUBFUNC_ERROR_MSG, null);
		else {
			MsgInfoUtil.DialogDismiss(mMsgInfoDialog);
			mMsgInfoDialog = MessageUtils.startMemoAOT(mActivity, mBody);
		}
	}

	private boolean startSaveAttachedFileListActivity() {
		Intent i = new Intent(mActivity, AttachedFileSaveListActivity.class);

		i.putExtra("msg_uri", this.getUri());
		mActivity.startActivity(i);

		return true;
	}

    /**
     * Positive button of the yes/no dialog: runs the stored sub function with its URL.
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

    /**
     * Fills the info data from the loaded fields. MMS uses getCurrentBoxType and the media size. A
     * USIM SMS passes its USIM status instead of box types, while other SMS pass box, extra box,
     * reserve time and sub type. The dialog is kept in mMsgInfoDialog so it can be dismissed
     * later.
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

    /**
     * Opens the callback URL, or shows a no-link toast when the body has none.
     */
    private void startViewLinkUrl() {
        if (!TextUtils.isEmpty(getUrlCallback())) {
            ViewLinkUrlUtil.viewLinkUrl(mActivity, getUrlCallback());
        } else {
            android.widget.Toast toast = Toast.makeText(mActivity,
                    getString(R.string.str_not_link_url), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Box type for the info dialog: extra 100 stays 100, extra 110 becomes 3, extra 5 stays 5, and
     * anything else uses the box type. For example, extra 110 with box 2 reports 3.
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
     * USIM messages call the contact behind the address. Others call a single recipient whose
     * number is not a KPAS address, while more than one recipient opens the recipient list
     * instead. The number then goes through isCallNumber, which toasts when it is empty or an
     * e-mail address.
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
        // For example, "123;456" dials 123.
        if (number != null) {
            String[] mAddress = number.split(";");
            callNum = mAddress[0];
        }

        if (isCallNumber(callNum)) {
            boolean IS_VOLTE = mIsVoLTE;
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
     * Offers the first recipient's number, or e-mail address, to the contacts insert-or-edit
     * screen. Nothing happens when there is no number.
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
     * Splits the address on ';' and opens the recipient list, so "123;456" gives two entries. An
     * empty address opens nothing.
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
     * The false path shows the warning toast itself, so callers just skip the call.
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
        android.widget.Toast toast = Toast.makeText(context,
                context.getString(R.string.msg_cannot_call), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Move popup for a thread message. The first array entry is always listed, and the two USIM
     * entries are added only when UsimManager accepts the message. Clicks are dispatched by the
     * adapter's item id.
     */
    public void openMovePopupInThread() {
        String[] mMenuList = mActivity.getResources().getStringArray(
                R.array.popup_menu_move_in_thread);

        // Only one list popup exists at a time: a showing one blocks a new one, and a dismissed
        // one is dropped and rebuilt.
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

        // On one vendor, the original address is checked for USIM storage instead of the shown
        // address.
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
     * Same list as the thread popup, but item 0 moves the message back to its thread instead of to
     * the permanent box.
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
     * The USIM popup lists every entry from the array, and item ids 0, 1 and 2 map to move to
     * thread, copy to thread and save to the permanent box.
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
     * The spam popup is built only when the array has exactly two entries. The second entry, word
     * registration, is left out for vendor sub types 303-310. Clicks switch on the row position,
     * which still matches because the omitted row is the last one.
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
            if (!(FeatureConfig.isLGVendor() && this.getSubMsgType() != null && (this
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
                            // Registering the number asks for confirmation first, then runs
                            // SUBFUNC_REG_SPAM_NUM.
                            procDialog(R.string.menu_register_spam_num,
                                    R.string.str_register_spam_num_question,
                                    DIALOG_2_BUT_YES_NO, SUBFUNC_REG_SPAM_NUM, null);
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
     * Type DIALOG_NO_BUT shows a toast and runs the sub function at once, and the title is not
     * used. Type DIALOG_2_BUT_YES_NO waits for Yes. Any other dialog type does nothing.
     */
    public void procDialog(int title, int msg, int dialogType, int subfuc,
            String url) {
        final int subFuncType = subfuc;
        final String anchor_url = url;

        switch (dialogType) {
        case DIALOG_NO_BUT:
            // Show the message and run the sub function right away
            android.widget.Toast toast = Toast.makeText(mActivity, mActivity.getString(msg),
                    Toast.LENGTH_SHORT);
            toast.show();
            procSubFunc(subFuncType, anchor_url);
            break;
        case DIALOG_2_BUT_YES_NO:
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
     * Runs a sub function chosen by procDialog. Spam number registration first checks whether an
     * existing entry already covers the number: if so, it asks to delete the duplicates before
     * registering, and otherwise it registers at once. Registration passes false, so the spam-box
     * move depends only on the result code.
     */
    private void procSubFunc(int subFuncType, String anchor_url) {
        switch (subFuncType) {
        case SUBFUNC_REG_SPAM_NUM:
            // Register the sender as a spam number, asking first when it already exists
            if (SpamManagePersister.isExistSpamKeyForAdd(mActivity,
                    "spamnum", getAddress()) == SpamManagePersister.ADD_DENY_INCLUDED_IN_EXISTING_SPAM_NUM) {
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
        case SUBFUNC_DISMISS_SEND_FAIL:

            // Closing after a send failure applies only in single pane.
            if (!isDualPane()) {
                mActivity.finish();
            }
            break;
        case SUBFUNC_SAVE_2_MEMO:
            startSave2MemoActivity();

            break;
        case SUBFUNC_SAVE_2_SCHEDULER:
            startSave2CalendarActivity();
            break;
        case SUBFUNC_SAVE_ATTACHED_FILE:
            startSaveAttachedFileListActivity();
            break;
        }
    }

    /**
     * Marks an unread message in box 1 or 101 as read and, when asked for, sends a read reply.
     * Previews and messages whose read, Uri or box fields are unset are skipped. SMS replies are
     * sent only on one vendor, with read confirm 1.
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
                        if ((this.getReadConfirm() != null)
                                && (1 == this
                                        .getReadConfirm().intValue())
                                && (FeatureConfig.isKTVendor())) {
                            processReadConfirm(isSms);
                        }
                    } else {
                        // An MMS read report is processed only when read confirm is VALUE_YES and
                        // send read confirm is anything but READ_STATUS_READ.
                        if ((this.getReadConfirm() != null)
                                && (this.getReadConfirm().intValue() == PduHeaders.VALUE_YES)
                                && (this.getSendReadConfirm() != null)
                                && (this.getSendReadConfirm().intValue() != PduHeaders.READ_STATUS_READ)
                                && (this.getUri() != null)) {
                            processReadConfirm(isSms);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether the call items stay. Previews change nothing, and USIM messages need an
     * address. Others need one recipient with a number that is neither e-mail nor KPAS, or more
     * than one recipient, which startCallActivity sends to the recipient list. Items that do not
     * qualify are removed, not hidden.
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
                menu.removeItem(R.id.menu_detail_voicecall);
                menu.removeItem(R.id.menu_detail_voltecall);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Non-preview views send an app-create broadcast and, on the model checked first, start
        // listening to service state. onPause sends the app-destroy broadcast and stops listening.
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
     * The progress receiver lives from onStart to onStop, and only for dual pane non-preview
     * views.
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

    private void registerReceiverForProgress() {
        if (!mIsPreviewMode && isDualPane()) {
            // Not exported, so broadcasts from other apps are not delivered. The fragment is added
            // as observer at the same time, so update() sees what the receiver forwards.
            mActivity.registerReceiver(mHttpProgressReceiver,
                    mHttpProgressFilter, Context.RECEIVER_NOT_EXPORTED);
            mObservable.addObserver(this);
            isRegisteredProgressReceiver = true;
        }
    }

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

    /**
     * Stores the VoLTE flag and maps the carrier name to a vendor code. Two names matched exactly,
     * ignoring case, give 5 and 8, a name starting with a third prefix gives 6, and any other name
     * gives 9. A null name keeps the previous code.
     */
    private void setVoLTE(boolean pIsVoLTE, String pVendorName) {
        mIsVoLTE = pIsVoLTE;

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

    private void registerReceiverVoLTE() {
        if(mActivity != null) {
            IntentFilter filter = new IntentFilter("com.almero.action.VoLTE_INDICATOR_VISIBLE");
            filter.addAction(ACTION_KT_HDVOICE);
            // Exported, so indicator broadcasts from outside this app can reach it.
            mActivity.registerReceiver(mVoLTEReceiver, filter, Context.RECEIVER_EXPORTED);
            isRegisteredVoLTEReceiver = true;
        }
    }

    private void unregisterReceiverVoLTE() {
        if(isRegisteredVoLTEReceiver == true && mActivity != null) {
            mActivity.unregisterReceiver(mVoLTEReceiver);
            isRegisteredVoLTEReceiver = false;
        }
    }

    /**
     * Without the HD icon the plain call icon is used. With it, the vendor code picks one of three
     * vendor icons, and code 9 or any other code falls back to the plain icon.
     */
    private int getCallIcon() {
        if(DEBUG) Log.e("DetailedMessageFragment", "getCallIcon : " + mVoLTEVendor + " , " + mUseHDIcon);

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
        // The pattern is that single character. replaceAll strips every occurrence, and text
        // without one is returned as the same object.
        Pattern pattern = Pattern.compile(String.format("%c", 0XFFFC));

        Matcher matcher = pattern.matcher(original);
        if(matcher.find()) {
            String result = matcher.replaceAll("");
            return result.toString();
        }
        else
            return original;
    }

    /**
     * Selection action mode for the body text with a single web-search item. Other items are left
     * to the default handling by returning false.
     */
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

            // When the body is not focused, the whole text is searched. Start and end are put in
            // order, so a selection from 10 back to 4 becomes 4 to 10. An empty range skips the
            // search but still closes the mode.
            if(mBodyTextView.isFocused() == false) {
                startPos = 0;
                endPos = text.length();
            }

            int minPos = Math.min(startPos, endPos);
            endPos = Math.max(startPos, endPos);
            startPos = minPos;

            boolean isConsumed = false;
            CharSequence selection = null;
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

    /**
     * Starts a web search with the text under the "query" extra that ACTION_WEB_SEARCH reads.
     */
    private void start_web_search(String str_search) {
        Intent intent = new Intent();
        intent.setAction (intent.ACTION_WEB_SEARCH);
        intent.putExtra ("query", str_search);
        startActivity(intent);
    }

    /**
     * Deletes one stored message through its conversation Uri: extra box types 101 and 102 use the
     * no-update Uri and the rest use the update Uri. The selection matches id and type, for
     * example "_id = 42 AND x_msg_type = 'sms'". A deleted row is reported through the notifier
     * with the conversation Uri's authority and id.
     */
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
            mDeletingDialog = MessageProgressPopup.showProgressPopup(mActivity, MessageProgressPopup.SUB_TYPE_DELETE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            try {
                Uri uri = null;
                if (mExtraType == 102
                        || mExtraType == 101) {

                    uri = Conversation.getNoUpdateUri(mThreadId);
                }
                else {
                    uri = Conversation.getUpdateUri(mThreadId);
                }

                StringBuffer appendWhere = new StringBuffer();
                appendWhere.append("_id");
                appendWhere.append(" = ");
                appendWhere.append(mId);
                appendWhere.append(" AND ");
                appendWhere.append("x_msg_type");
                appendWhere.append(" = '");
                appendWhere.append(mMsgType);
                appendWhere.append("'");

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
            // The toast, the close request and the cache clean-up happen only while the progress
            // dialog is still showing, so a dialog dismissed elsewhere suppresses them.
            if(mDeletingDialog != null && mDeletingDialog.isShowing()) {
                mDeletingDialog.dismiss();
                if(retVal) {
                    Toast.makeText(mActivity, R.string.str_msg_del_success, Toast.LENGTH_SHORT).show();

                    if(isDualPane() == false)
                        Viewer.RequestCloseViewer(mActivity, MessageList.get(mViewerData.getLocation().intValue()));
                    // For MMS with the PDU load manager on, the cached thumbnails of this
                    // slideshow are dropped as well.
                    if (MmsConfig.isXEnablePduLoadManager() && (getUri().getAuthority().equalsIgnoreCase("mms"))) {
                        ItemCacheUtils itemCacheUtils = new ItemCacheUtils();
                        itemCacheUtils.removeThumbnailsFromCache(slideShow,getUri());
                    }
                } else {
                    Toast.makeText(mActivity, R.string.str_msg_del_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Deletes the ICC row by Uri on a ready card. Unlike ProcDelete, its result toast and close
     * request do not depend on the dialog still showing.
     */
    public class DeleteProcInUSIM extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mDeletingDialog = null;
        private Uri mUri = null;
        private int mStatus = UsimManager.USIM_OK;

        public DeleteProcInUSIM(Uri uri) {
            mUri  = uri;
        }

        @Override
        protected void onPreExecute() {
            increaseAsyncTaskCount();
            mDeletingDialog = MessageProgressPopup.showProgressPopup(mActivity, MessageProgressPopup.SUB_TYPE_DELETE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean retVal = false;

            // Any USIM status other than USIM_OK is reported as a SIM read error, and no delete
            // is attempted.
            if (UsimManager.checkUsimStatus() != UsimManager.USIM_OK) {
                mStatus = UsimManager.USIM_NOT_READY_STATE;
                retVal = false;
            } else {
                if(SqliteWrapper.delete(mApplicationContext, mApplicationContext.getContentResolver(), mUri, null, null) > 0) retVal = true;
                else retVal = false;
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(Boolean retVal) {
            decreaseAsyncTaskCount();
            if(mDeletingDialog != null && mDeletingDialog.isShowing()) {
                mDeletingDialog.dismiss();
            }
            if(retVal) {
                Toast.makeText(mActivity, R.string.str_msg_del_success, Toast.LENGTH_SHORT).show();
                if(isDualPane() == false)
                    Viewer.RequestCloseViewer(mActivity, MessageList.get(mViewerData.getLocation().intValue()));
            } else {
                switch (mStatus) {
                    case UsimManager.USIM_NOT_READY_STATE:
                        Toast.makeText(mActivity, R.string.str_sim_read_error, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(mActivity, R.string.str_msg_del_fail, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Moves one message to box 102, to 101 or back to its thread (-1). A failed spam box check
     * makes a move to 101 fail before anything is touched. MMS moves go through PduPersister to a
     * table picked by target and current box, while SMS moves write the target as the extra box
     * type on the conversation Uri. The per-target toasts follow only while the dialog is showing.
     */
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
            mMovingDialog = MessageProgressPopup.showProgressPopup(mActivity, MessageProgressPopup.SUB_TYPE_MOVE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            if((mTo == 101) && (!MsgboxUtil.fullCheckSpamBox(mApplicationContext, 1, true))) {
                result = false;
            } else {
                if(mMsgType.equalsIgnoreCase("mms")) {
                    try {
                        // For targets 102 and -1, only box types 1 and 2 have a table. result is
                        // true whenever no MmsException is thrown.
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
                    data.setExtraBoxType(mTo);

                    ContentValues values = CommonDataHeader.makeContentValue(data);

                    int row = 0;
                    try {
                        row = SqliteWrapper.update(mApplicationContext, mApplicationContext.getContentResolver(),
                                uri, values, appendWhere.toString(), null);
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
                    switch(mTo) {
                        case -1:
                            Toast.makeText(mActivity, R.string.str_move_to_thread_success, Toast.LENGTH_SHORT).show();
                            break;
                        case 102:
                            Toast.makeText(mActivity, R.string.str_save_perm_box, Toast.LENGTH_SHORT).show();
                            break;
                        case 101:
                            Toast.makeText(mActivity, R.string.str_save_spam_box, Toast.LENGTH_SHORT).show();
                            break;
                    }

                    if(isDualPane() == false)
                        Viewer.RequestCloseViewer(mActivity, MessageList.get(mViewerData.getLocation().intValue()));
                } else {
                    switch(mTo) {
                        case -1:
                            Toast.makeText(mActivity, R.string.str_move_to_thread_fail, Toast.LENGTH_SHORT).show();
                            break;
                        case 102:
                            Toast.makeText(mActivity, R.string.str_fail_save_perm_box, Toast.LENGTH_SHORT).show();
                            break;
                        case 101:
                            Toast.makeText(mActivity, R.string.str_save_fail_spam_box, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Negative button listener; it does nothing for any type.
     */
    private class OnTwoBtnDialogNegativeBtnListener implements DialogInterface.OnClickListener {
        private int mType = 0;
        public OnTwoBtnDialogNegativeBtnListener(int type) {
            mType = type;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch(mType) {
                default:
                    break;
            }
        }
    }

    /**
     * Copies a USIM message into phone storage in copy mode, with the mode given by the caller (1
     * from CopyToThread). A return code of 0 means success, and any other code fails.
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
        private int mStatus = UsimManager.USIM_OK;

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
            increaseAsyncTaskCount();
            mCopyingDialog = MessageProgressPopup.showProgressPopup(
                    mActivity, MessageProgressPopup.SUB_TYPE_COPY);
        }

        @Override
        protected Boolean doInBackground(Void... Unuused) {
            if (UsimManager.checkUsimStatus() != UsimManager.USIM_OK) {
                mStatus = UsimManager.USIM_NOT_READY_STATE;
                return false;
            } else {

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
                        Toast.LENGTH_SHORT).show();
                if (!isDualPane()) {
                    Viewer.RequestCloseViewer(
                            mActivity,
                            MessageList.get(mViewerData.getLocation()));
                }
            } else {
                switch (mStatus) {
                case UsimManager.USIM_NOT_READY_STATE: // simcard busy ...
                    Toast.makeText(mActivity, R.string.str_sim_read_error,
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(mActivity, R.string.str_copy_to_thread_fail,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    }

    /**
     * Moves a USIM message into phone storage. Mode 0 targets the permanent box and mode 1 the
     * thread, with matching toasts. A card that is not ready reports a SIM read error.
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

        int mStatus = UsimManager.USIM_OK;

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
                    mActivity, MessageProgressPopup.SUB_TYPE_MOVE);
        }

        @Override
        protected Boolean doInBackground(Void... Unuused) {
            if (UsimManager.checkUsimStatus() != UsimManager.USIM_OK) {
                mStatus = UsimManager.USIM_NOT_READY_STATE;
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
                switch (mMode) {
                case 0:
                    Toast.makeText(mActivity, R.string.str_save_perm_box,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(mActivity, R.string.str_move_to_thread_success,
                            Toast.LENGTH_SHORT).show();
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
                case UsimManager.USIM_NOT_READY_STATE: // simcard busy ...
                    Toast.makeText(mActivity, R.string.str_sim_read_error,
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    if (mMode == 0) {
                        Toast.makeText(mActivity, R.string.str_fail_save_perm_box,
                                Toast.LENGTH_SHORT).show();
                    } else if (mMode == 1) {
                        Toast.makeText(mActivity, R.string.str_move_to_thread_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Copies a phone message to the USIM. Status, id, body, date and addresses are packed into a
     * UsimDataHeader for UsimManager. On one vendor, a message with USIM status 5 gets the
     * str_not_saved_time_stamp line in front of its success toast.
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
        int mStatus = UsimManager.USIM_OK;

        /**
         * This constructor leaves mOrigAddress null. The six-argument one below is what the copy
         * entry point uses.
         */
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
                    mActivity, MessageProgressPopup.SUB_TYPE_COPY);
        }

        @Override
        protected Boolean doInBackground(Void... Unused) {
            // The card state is checked before the box capacity, so a busy card reports
            // USIM_NOT_READY_STATE (read error) even when the box is also full. USIM_FULL is
            // returned only for a ready card whose box check fails.
            if (UsimManager.checkUsimStatus() != UsimManager.USIM_OK) {
                mStatus = UsimManager.USIM_NOT_READY_STATE;
                return false;
            }else if (!MsgboxUtil.fullCheckUsimBox(
                    mApplicationContext, 1)) {
                mStatus = UsimManager.USIM_FULL;
                return false;
            }else {
                if (FeatureConfig.isLGVendor()) { //LG_USIM_BACKUP(Begin)
                    // Only USIM status 5 sets the flag that adds the extra line to the success
                    // toast.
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
                        String result = String.format("%s\n%s", timeStamp, success);
                        Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
                    } else { //LG_USIM_BACKUP(End)
                        Toast.makeText(mActivity, R.string.str_copy_to_usim_success, Toast.LENGTH_SHORT).show();
                    }

                    if (!isDualPane()) {
                        Viewer.RequestCloseViewer(mActivity,
                                MessageList.get(mViewerData.getLocation()));
                    }
                }else {
                    switch (mStatus) {
                        case UsimManager.USIM_NOT_READY_STATE: // simcard busy ...
                            Toast.makeText(mActivity, R.string.str_sim_read_error,
                                    Toast.LENGTH_SHORT).show();
                        break;
                        case UsimManager.USIM_FULL: // sim full ...
                            Toast.makeText(mActivity, R.string.str_sim_can_save_util20,
                                    Toast.LENGTH_SHORT).show();
                        break;
                        default:
                            Toast.makeText(mActivity, R.string.str_copy_to_usim_fail,
                                Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Same as ProcCopyToUsim, but it passes move mode true to UsimManager and uses the move
     * strings.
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
        int mStatus = UsimManager.USIM_OK;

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
                    mActivity, MessageProgressPopup.SUB_TYPE_MOVE);
        }
        @Override
        protected Boolean doInBackground(Void... Unused) {
            if (UsimManager.checkUsimStatus() != UsimManager.USIM_OK) {
                mStatus = UsimManager.USIM_NOT_READY_STATE;
                return false;
            }else if (!MsgboxUtil.fullCheckUsimBox(
                    mApplicationContext, 1)){
                mStatus = UsimManager.USIM_FULL;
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
                        Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
                    } else { //LG_USIM_BACKUP(End)
                        Toast.makeText(mActivity, R.string.str_move_to_usim_success, Toast.LENGTH_SHORT).show();
                    }

                    if (!isDualPane()) {
                        Viewer.RequestCloseViewer(mActivity,
                            MessageList.get(mViewerData.getLocation()));
                    }
                }else {
                    switch (mStatus) {
                        case UsimManager.USIM_NOT_READY_STATE: // simcard busy ...
                            Toast.makeText(mActivity, R.string.str_sim_read_error,
                                Toast.LENGTH_SHORT).show();
                        break;
                        case UsimManager.USIM_FULL: // sim full ...
                            Toast.makeText(mActivity, R.string.str_sim_can_save_util20,
                                Toast.LENGTH_SHORT).show();
                        break;
                        default:
                            Toast.makeText(mActivity, R.string.str_move_to_usim_fail,
                                Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Restores a message from the recycle box. MMS moves to the inbox table through PduPersister,
     * and SMS gets extra box type 1 on its conversation row. On success the recycler is started
     * for the thread.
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
                    mActivity, MessageProgressPopup.SUB_TYPE_RESTORE);
        }
        @Override
        protected Boolean doInBackground(Void... Unused) {
            if (mMsgType.equalsIgnoreCase("mms")) { // message box is message recycle bin
                try {
                    PduPersister.getPduPersister(mApplicationContext).move(mFromUri, Telephony.Mms.Inbox.CONTENT_URI);
                } catch (MmsException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;

            } else { // message box is common sqlite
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
                mData.setExtraBoxType(1);
                ContentValues values = CommonDataHeader.makeContentValue(mData);
                try {
                    int ret = SqliteWrapper.update(mApplicationContext,
                        mApplicationContext.getContentResolver(),
                        mUri, values, mBuffer.toString(), null);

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
                    Toast.makeText(mActivity, R.string.str_popup_msg_restored, Toast.LENGTH_SHORT).show();

                    if (!isDualPane()) {
                        Viewer.RequestCloseViewer(mActivity,
                            MessageList.get(mViewerData.getLocation()));
                    }

                    MessageRecycler.startRecycler(getActivity(), mThreadId);
                }else {
                    Toast.makeText(mActivity, R.string.str_popup_msg_fail_to_restore, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends an MMS read report. It reads the Message-ID, finds the sender with
     * AddressUtils.getFrom and sends READ_STATUS_READ. On success, the read_status column and
     * mSendReadConfirm are set to read, so readMessage will not send a second report. The task
     * count is left alone.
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

            Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                    mUri, new String[] {Telephony.Mms.MESSAGE_ID},
                    null, null, null);

            if (c == null) {
                return false;
            }

            String messageId;
            try {
                // A missing row ends the task with false, and the finally still closes the cursor.
                if (c.getCount() == 0) {
                    return false;
                }

                c.moveToNext();
                messageId = c.getString(0);
            } finally {
                c.close();
            }

            String target = AddressUtils.getFrom(mContext, mUri);

            MmsMessageSender.sendReadRec(mContext, target, messageId, PduHeaders.READ_STATUS_READ);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean retValue) {
            if (retValue) {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(Telephony.Mms.READ_STATUS, PduHeaders.READ_STATUS_READ);

                SqliteWrapper.update(mContext, mContext.getContentResolver(),
                        mUri, contentValues, null, null);

                setSendReadConfirm(PduHeaders.READ_STATUS_READ);
            }
       }
    }

    /**
     * Sets read and seen to 1 on the message Uri and, when a row changed, reports it through the
     * notifier. Afterwards the field is set to read and both notification indicators are refreshed
     * without blocking.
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


            ContentValues readContentValues = new ContentValues(2);
            readContentValues.put(Telephony.Sms.READ, 1);
            readContentValues.put(Telephony.Sms.SEEN, 1);
            String selection = null;
            try {
                boolean updated = SqliteWrapper.update(mContext, mContext.getContentResolver(),
                        mUri, readContentValues, selection, null) > 0;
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
            if (retValue) {

                DetailedMessageFragment.this.setRead(1);

                MessagingNotification.nonBlockingUpdateNewMessageIndicator(mContext, false, false);

                // application of Cell Broadcast Message
                CBSMessagingNotification.nonBlockingUpdateNewMessageIndicator(mContext, false);
            }
        }
    }

    /**
     * Writes a USIM status built from the box type with read 1. On success the read field is set
     * to 1.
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

    /**
     * Adds a read response with protocol, id and body through IncomingResponse, then clears
     * x_send_read_confirm on the row. onPostExecute sets the read confirm field to 0 whatever the
     * result.
     */
    protected class ProcSendReadConfirmInKTSms extends 	AsyncTask<Void, Void, Boolean>{
    	private Context mContext = null;
    	private Uri mUri;
    	private int mProtocol;
    	private int mReadConfirmId;
    	private String mBody;
    	
    	public ProcSendReadConfirmInKTSms(Context context, Uri uri, int protocol, int readConfirmId, String body){
    		mContext = context;
    		mUri = uri;
    		mProtocol = protocol;
    		mReadConfirmId = readConfirmId;
    		mBody = body;
    	}

		@Override
		protected void onPreExecute() {}

		@Override 
		protected Boolean doInBackground(Void... params) {
			Boolean result;
			IncomingResponse res = IncomingResponse.getManager(mContext);
			if (res.addResponse(mProtocol, mReadConfirmId, mBody)) {
				ContentValues values = new ContentValues();
				values.put("x_send_read_confirm", Integer.valueOf(0));
				
				if( SqliteWrapper.update(mContext,
			     	mContext.getContentResolver(), mUri, values, null, null) > 0 ){
					result = true;
				}
				else result = false;
			}
			else result = false;
			return result;
		}

		@Override
		protected void onPostExecute(Boolean retValue) {
			setReadConfirm(0);
		}
    }
	
	/**
	 * Drives the download row for an MMS notification: the progress bar and one action button
	 * whose text switches between download and cancel. The view holder lives in the root view's
	 * tag, and clicks read the current progress from MmsTransactionProgressReceiver.
	 */
	public class MmsController {
		private boolean isSMSOnly;
		
		private MmsControlViewHolder mViewHolder ;
				
		public class MmsControlViewHolder{
			public LinearLayout mProgressLayout;
			public ProgressBar mProgress;
			public Button mButtonForProgress;
		}
		
		/**
		 * Reuses the holder from the tag when present, but looks the three views up again each
		 * time and always attaches the click listener.
		 */
		public MmsController(View v) {
			mViewHolder = (MmsControlViewHolder)v.getTag();
			
			if (mViewHolder == null) {
				mViewHolder = new MmsControlViewHolder();
				v.setTag(mViewHolder);
			}
			
			mViewHolder.mProgressLayout = (LinearLayout)v.findViewById(R.id.download_layout);
			mViewHolder.mProgress = (ProgressBar)v.findViewById(R.id.download_progress);
			mViewHolder.mButtonForProgress = (Button)v.findViewById(R.id.btn_download_action);
			
			mViewHolder.mButtonForProgress.setOnClickListener(mButtonForProgressListener);
		}
		
		/**
		 * For pull messages, progress -101 or box type 5 shows the download button, a positive
		 * progress shows the bar with Cancel, and anything else hides the row. SMS hides the row,
		 * and other MMS leave it as it is.
		 */
		public void bind(boolean smsonly){
			isSMSOnly = smsonly;
			if (MessageUtils.isPullMessage(getSubMsgType())) {
				int progress = MmsTransactionProgressReceiver.getProgress(getUri());
				int boxtype = getBoxType();
				if ((progress == -101 || boxtype == 5)) {
					showDownloadButtonIfNeed();
				} else if (progress > 0) {
					setProgressLayout(progress, R.string.str_cancel);
				}else {
					if (DEBUG) Log.e("DetailedMessageFragment", "[MQS ADD] hide - bind");
					hideProgressLayout();
				}
			} else if (getMsgType().equalsIgnoreCase("sms")) {
				hideProgressLayout();
			} 
		} 
		
		public void hideProgressLayout() {
			setButton(null);
			mViewHolder.mProgressLayout.setVisibility(View.GONE);
		}
		
		public void showDownloadButtonIfNeed() {
			if( MessageUtils.isPullMessage(getSubMsgType())) {
				mViewHolder.mProgressLayout.setVisibility(View.VISIBLE);
				setButton(R.string.str_viewer_str_download_msg);
				mViewHolder.mProgress.setVisibility(View.GONE);	
			}			
		}
		
		/**
		 * In SMS-only mode the row shows with a dead button. Otherwise, progress -100 to 0 removes
		 * the button, positive or -101 shows it with the given text, and the bar is updated. For
		 * example, progress 0 with null text, as after starting a download, shows the row with no
		 * button and leaves the bar as it was.
		 */
		public void setProgressLayout(Integer progress,	Integer buttonText) {
			mViewHolder.mProgressLayout.setVisibility(View.VISIBLE);
			
			if (isSMSOnly) {
				mViewHolder.mButtonForProgress.setOnClickListener(null);
				mViewHolder.mButtonForProgress.setEnabled(false);
				mViewHolder.mButtonForProgress.setFocusable(false);
			} else {
				if( progress != null && (-100 <= progress) && (progress <= 0)){
					setButton(null);
				}
				else if ( progress != null && progress > 0){
					setButton(buttonText);
				}
				else if( progress != null && (progress == -101)){
					setButton(buttonText);
				}
				setProgress(progress);
				
				mViewHolder.mProgressLayout.invalidate();
			}			
		}

		/**
		 * Null hides the bar. A positive value shows it and moves it only for changes of 10 or
		 * more: at 30, a value of 35 is skipped and 40 is drawn. Zero and negative values change
		 * nothing.
		 */
		public void setProgress(Integer progress){
			if( progress == null ){
				mViewHolder.mProgress.setVisibility(View.GONE);
			}
			else if(progress > 0 ) {
				mViewHolder.mProgress.setVisibility(View.VISIBLE);
				mViewHolder.mProgress.setIndeterminate(false);
				int pre = mViewHolder.mProgress.getProgress();
				if (Math.abs(progress-pre) >= 10){
					mViewHolder.mProgress.setProgress(progress);
				}
			} 
		}
		
		/**
		 * The argument is a string resource id for the button text, not a progress value. Null
		 * hides and disables the button and removes its listener.
		 */
		public void setButton(Integer progress){
			
			if( progress == null ){
				mViewHolder.mButtonForProgress.setOnClickListener(null);
				mViewHolder.mButtonForProgress.setVisibility(View.GONE);
				mViewHolder.mButtonForProgress.setEnabled(false);
				mViewHolder.mButtonForProgress.setFocusable(false);
			}
			else {
				mViewHolder.mButtonForProgress.setOnClickListener(mButtonForProgressListener);
				mViewHolder.mButtonForProgress.setText( progress);
				mViewHolder.mButtonForProgress.setVisibility(View.VISIBLE);
				mViewHolder.mButtonForProgress.setEnabled(true);
				mViewHolder.mButtonForProgress.setFocusable(true);
			}
			
		}
			
		/**
		 * For a pull message at progress -101 the checks run in order. Low memory shows the memory
		 * dialog, an expired message toasts, roaming on one vendor asks first, and an outbound
		 * phone on one model without data roaming sends a notice broadcast; otherwise the download
		 * starts. A positive progress stops the download, then the row hides. Other states just
		 * hide the row.
		 */
		public View.OnClickListener mButtonForProgressListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				final int progress = MmsTransactionProgressReceiver.getProgress(getUri());
				
		        if( MessageUtils.isPullMessage(getSubMsgType())) {
		    		if( progress == -101 ){ // Download
		    			if(MemoryUtil.isLowMemory()){
		    				MessageUtils.showManageMemoryDialog(mActivity, R.string.lms_rcv_error_memody_title,
		    						R.string.str_memory_full_retrieve);
		    				return;
		    			}else if( (FeatureConfig.isKTVendor() ||FeatureConfig.isLGVendor())
									&& isExpired() )
		            	{
		            		if(FeatureConfig.isLGVendor()) {
		            			Toast.makeText(mActivity, 
		            					R.string.lms_rcv_error_expire_lgu,
		            					Toast.LENGTH_SHORT).show();
		            		}else {
		            			Toast.makeText(mActivity, 
		            					R.string.lms_rcv_error_expire,
		            					Toast.LENGTH_SHORT).show();
		            		}
		            		
		            		if (FeatureConfig.isKTVendor()){
		            			PduPersister p = PduPersister.getPduPersister( mActivity);
		        				// On this vendor the expired message's row is deleted by its Uri.
		        				mActivity.getContentResolver().delete(getUri(), null, null);
		            		}
		            		return;
		            	} 
		    			else if( FeatureConfig.isSKTVendor() && DownloadManager.isRoaming()){
		    				downloadConfirminRoaming();
		    				return;
		            	} 
		    			else if( FeatureConfig.isLGModel() && SystemHelpers.isCurrentOutbound() && !InvokeClassPreload.getDataRoamingEnabled()) {
		            			Intent intent = new Intent("com.almero.mms.action.MMS_NOTI");
		            			intent.putExtra("type", 5);
		            			mActivity.sendBroadcast(intent);
		            			return;
		            	} else {
		    				MessageUtils.downloadPullMessage(mActivity, getUri());	
	    					mMmsController.setProgressLayout(0,null);
	    					return;
						}
		    		} else if (progress > 0){ // Cancel
		    			MessageUtils.downloadStopPullMessage(mActivity, getUri());
		    		}
		    	}	            	
		        
		        if (DEBUG) {Log.e("DetailedMessageFragment", "[MQS ADD] hide - onclick");}
		        MmsController.this.hideProgressLayout();
		    }
		};
	}

	/**
	 * Button bar clicks, debounced: a click within 600 ms of the last accepted one is dropped. For
	 * example, of clicks at 1000 and 1400 ms only the first counts, and one at 1700 ms is
	 * accepted. A gap of zero or less, as after a clock change, is accepted too.
	 */
	private class ButtonClickListener implements MsgButtonItem.OnBtnClickListener {

		private long EventTime = 0 ;
		
		@Override
		public void onClick(MsgButtonItem btnItem) {
			long CurrentTime = System.currentTimeMillis();
			long diffTime = CurrentTime - EventTime;
			
			// ignore clicks that follow the previous one within 600 ms
			if( diffTime <= 0 || diffTime >= 600 ){
				EventTime = CurrentTime;
			} else {
				return;
			}
					
			// Mode 3 replies: MMS through the compose reply path, SMS with just the address. Modes
			// 4 and 6 return the preview, 12 and 13 open the conversation to send now or resend,
			// and 14 edits the draft. Modes 12 to 14 close a single pane viewer afterwards.
			switch(btnItem.getMode()) {
				case 3:
					if (getMsgType() == null)
						break;
					if (getMsgType().equalsIgnoreCase("mms"))
						startComposeMessageActivity("reply",getUri());
					else {
						Intent intent = new Intent(mActivity, ComposeMessageActivity.class);
						intent.putExtra("address", getAddress());
						mActivity.startActivityForResult(intent,REQUEST_FROM_COMPOSER);
					}
					break;
				case 4:
				case 6:
					btnSend();
					break;
				case 12:
					Intent chatIntent = new Intent(mActivity, ChattingList.class);
					chatIntent.setData(Conversation.getUri(getThreadId()));
					chatIntent.putExtra("prompt_delivery", true);
					chatIntent.putExtra("isResend", false);
					chatIntent.putExtra("isSms", getMsgType().equalsIgnoreCase("sms"));
					chatIntent.putExtra("msg_uri", getUri());
				       
					mActivity.startActivity(chatIntent);
					if (!isDualPane()) mActivity.finish();
					break;
				case 13:
					Intent resendIntent = new Intent(mActivity, ChattingList.class);
					resendIntent.setData(Conversation.getUri(getThreadId()));
					resendIntent.putExtra("prompt_delivery", true);
					resendIntent.putExtra("isResend", true);
					resendIntent.putExtra("isSms", getMsgType().equalsIgnoreCase("sms"));
					resendIntent.putExtra("msg_uri", getUri());
				       
					mActivity.startActivity(resendIntent);
					if (!isDualPane()) mActivity.finish();
					break;
				case 14:
					startComposeMessageActivity("draft_message",getUri());
					if (!isDualPane()) mActivity.finish();
					break;
			}
		}
	}

	//for Pinch Zoom 
	private class SimpleOnScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		/**
		 * Acts only on fast pinches, where the span change divided by the time delta, times 100,
		 * must exceed 20. For example, 30 px in 100 ms gives 0.3, which times 100 is 30, so it
		 * counts. The counter then moves one step, and the font level changes only when counter/4
		 * changes: from 8, steps to 9, 10 and 11 do nothing and 12 raises the level. At 19 or 0
		 * the counter stops, and every fast pinch changes the level directly.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mIsSimpleMode)
				return true;

			float mPrivCurSpan = Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan());
			float mGap = 20;
			float mSpeed = mPrivCurSpan/detector.getTimeDelta();

			if ( 100f*mSpeed > mGap ){
				if (detector.getScaleFactor() > 1) {
					if ( m_nScaleValue < 19 ){
						int oldIndex = m_nScaleValue / 4;
						m_nScaleValue++;

						int setIndex = m_nScaleValue / 4;

						if ( oldIndex == setIndex)
							return true;
					}

					int currentLevel = FontLevel.getFontSizeLevel();
					if (currentLevel < FontLevel.MAX_FONT_SIZE_LEVEL) {
						FontLevel.setFontSizeLevel(++currentLevel);
						setTextSize(FontLevel.mFontSizeTable[currentLevel]);
					}
				} else { 
					if ( m_nScaleValue > 0 ){
						int oldIndex = m_nScaleValue / 4;
						m_nScaleValue--;

						int setIndex = m_nScaleValue / 4;

						if ( oldIndex == setIndex)
							return true;
					}

					int currentLevel = FontLevel.getFontSizeLevel();
					if (currentLevel > FontLevel.MIN_FONT_SIZE_LEVEL) {
						FontLevel.setFontSizeLevel(--currentLevel);
						setTextSize(FontLevel.mFontSizeTable[currentLevel]);
					}
				}
			}

			return true;
		}

		/**
		 * Returning true lets the detector go on to deliver onScale events.
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}
	}
}
