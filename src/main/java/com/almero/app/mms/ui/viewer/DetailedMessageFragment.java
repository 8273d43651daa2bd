package com.almero.app.mms.ui.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.ui.widget.MsgButtonLayout;
import com.almero.app.mms.util.ChattingStyle;
import com.almero.app.mms.util.Log;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class DetailedMessageFragment extends Fragment
        implements SlideViewInterface, DetailedMessageInterface,
                View.OnClickListener, Observer {
    public static final int REQUEST_FROM_SPAM_EDITOR = 9901;
    public static final int REQUEST_FROM_COMPOSER = 9902;
    public static final int RESULT_COMPOSER_SEND_OK = 9003;
    public static final int DISP_TIME = 2000;

    private static final String TAG = "DetailedMessageFragment";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    private static final int READ_MESSAGE = 101;
    private static final int RETRIVE_COMPLETE_MESSAGE = 102;
    private static final int LOAD_DATA = 103;
    private static final int PRESENT_DATA = 104;

    private ViewerData mViewerData;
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

    private Uri mUri;
    private Long mThreadId;
    private Integer mSubMsgType;
    private Integer mBoxType;
    private Integer mExtraBoxType;
    private Integer mProtocol;
    private String mAddress;
    private String mOriginAddress;
    private Integer mRead;
    private Integer mDeliveryConfirm;
    private Integer mReadConfirm;
    private Integer mSendReadConfirm;
    private String mRecipientIds;
    private Integer mReadConfirmId;
    private String mSubject;
    private String mBody;
    private boolean mDualPane;
    private boolean isTextCopy = true;
    private int mPduType;
    private long mMessageSize;
    private Long mReserveTime;
    private long mExpiryTime;

    private RelativeLayout mSubTitle;

    /* for message's date display */
    private Long mDate;

    private OnViewCreatedListener mViewCreatedListener;
    private Activity mActivity;
    private Context mApplicationContext;

    private View mDetailedMessageView;
    private DetailedTextView mBodyTextView;
    private MsgButtonLayout mButtonLayout;
    private AlertDialog mRoamingConfirmDialog;
    private ContentObserver mMsgObserver = null;

    public interface OnViewCreatedListener {
        public void onViewCreated(Fragment viewInstance, int request);
    };

    private HashMap<Contact, MessageList.ContactData> mContactMap = new HashMap<Contact, MessageList.ContactData>();

    // Cursor Data Save String
    private static final String SAVE_T_ID = "thread_id";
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

    int mPosition;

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


    private ScrollView mLayoutScrollView;
    private DetailedMessageLinearLayout mDetailedMessageLinearLayout;


    /* for main popup support */
    private AlertDialog mMainPopup = null;

    private AlertDialog mMsgInfoDialog = null;


    private boolean mIsSaveAvailble = false;

    /**
     * Computed once, when the instance is built. For example, a font size level of 2 gives 8.
     */
    private int m_nScaleValue = FontLevel.getFontSizeLevel() * 4;

    private float mSettingFontScale = 0;
    private String mSettingLanguageString = null;
    public boolean mIsSimpleMode = false;

    private boolean mIsSmsOnlyMode = false;

    private boolean mIsSlideShowCase = false;
    private SlideshowModel slideShow = null;
    private String[] mVoiceCommands = null;

    private boolean mIsSoundUsedCase = false;



    protected View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            Button conntectButton = (Button) mDetailedMessageView.findViewById(R.id.connect_button);
            // Only the connect button is handled here. Clicks from any other view fall through and
            // do nothing.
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
                // These two types pass the message body to connectUrlCallback instead of the URL
                // callback.
                case 303:
                case 304:
                    String body = getBody();
                    int msg = getSubMsgType();
                    MessageUtils.connectUrlCallback(mActivity, body, msg);
                    break;
                case 312:
                    MessageUtils.connectLGUFOTA(mActivity);
                    break;
                // Unlisted sub message types do nothing.
                default:
                    break;
                } // switch
            }
        }
    };



    private int mAsyncTaskCount = 0;

    /**
     * This handler is built without a Looper, so it runs on the thread that created the fragment.
     * LOAD_DATA moves work off that thread, and PRESENT_DATA brings the result back to it.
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

                case RETRIVE_COMPLETE_MESSAGE:
                    // Retrieval-complete messages are ignored outside dual pane. In dual pane, the
                    // viewer data is refreshed first and then a reload is queued.
                    if (isDualPane()) {
                        if (DEBUG)
                            Log.e(TAG, "RETRIVE_COMPLETE_MESSAGE");
                        getPostViewerDataForMmsUpdate(mActivity, mUri);
                        m_handler.sendEmptyMessage(LOAD_DATA);
                    }
                    break;

                case LOAD_DATA:
                    // loadData runs on a new thread each time. It reads mUri when the thread runs,
                    // not when the message was posted, so a later change to mUri is what gets
                    // loaded.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadData(mUri);
                        }
                    }).start();
                    break;

                case PRESENT_DATA:
                    present();
                    // The options menu is rebuilt after every present() so that its items match
                    // the data just shown. This needs mActivity to be set, which happens in
                    // onAttach.
                    mActivity.invalidateOptionsMenu();
                    break;

                default :
                    break;
            }
        }
    };

    private final IntentFilter mHttpProgressFilter = new IntentFilter();

    {
        mHttpProgressFilter.addAction("android.intent.action.TRANSACTION_COMPLETED_ACTION");
        mHttpProgressFilter.addAction("com.almero.app.mms.PROGRESS_STATUS");
    }

    private final BroadcastReceiver mHttpProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress broadcasts reach observers only in dual pane mode. Null intents are
            // dropped.
            if(intent != null) {
                if (isDualPane()) {
                    if (DEBUG)
                        Log.e(TAG, "onReceive");
                    mObservable.updateProgress(intent);
                }
            }
        }
    };

    class ProgressUpdater extends Observable {
        public void updateProgress(Intent progress)  {
            // java.util.Observable only notifies observers after setChanged(). Without this call,
            // updates would never reach them.
            setChanged();
            notifyObservers(progress);
        }
    };

    private ProgressUpdater mObservable = new ProgressUpdater();

    private boolean isRegisteredProgressReceiver = false;
    public boolean isRequestClose = false;

    private boolean mIsPreviewMode = false;

    private boolean isRegisteredVoLTEReceiver = false;
    private boolean mIsVoLTE = false;
    private boolean mIsHDVoiceOn = false;
    /**
     * These are static, so every instance of this fragment shares one value. A change made by one
     * fragment's receiver is seen by all of them.
     */
    private static int mVoLTEVendor = 9;
    private static boolean mUseHDIcon = false;
    private static final String ACTION_VOLTE = "com.almero.action.VoLTE_INDICATOR_VISIBLE";
    private static final String ACTION_KT_HDVOICE = "com.almero.callmode.HDVoiceOnOff.SETTINGS";
    private final BroadcastReceiver mVoLTEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_VOLTE)) {
                // On KT models, the HDVoice extra is taken as it is. The HD icon is driven
                // separately by the HD voice setting broadcast and by service-state changes.
                if (FeatureConfig.isKTModel()) {
                    setVoLTE(intent.getBooleanExtra("HDVoice", false),
                            intent.getStringExtra("MobileCarrier"));
                    if (DEBUG)
                        Log.e(TAG, "mIsVoLTE : " + mIsVoLTE);
                } else if (FeatureConfig.isSingleLTE()) {
                    // On single-LTE models, roaming forces both VoLTE and the HD icon off,
                    // whatever the broadcast says.
                    setVoLTE(!TelephonyManager.getDefault().isNetworkRoaming() && intent.getBooleanExtra("HDVoice", false),
                            intent.getStringExtra("MobileCarrier"));
                    setUseHDIcon(TelephonyManager.getDefault().isNetworkRoaming() ? false : intent.getBooleanExtra("HDVoice", false));
                } else {
                    // On other models, both need HDVoice set. VoLTEPreferred counts as true when
                    // the extra is absent.
                    setVoLTE(intent.getBooleanExtra("HDVoice", false) && intent.getBooleanExtra("VoLTEPreferred", true),
                            intent.getStringExtra("MobileCarrier"));
                    setUseHDIcon(intent.getBooleanExtra("HDVoice", false) && intent.getBooleanExtra("VoLTEPreferred", true));
                }

                if (mActivity != null)
                    mActivity.invalidateOptionsMenu();

            } else if (action.equals(ACTION_KT_HDVOICE)) {
                if (FeatureConfig.isKTModel()) {
                    // HD voice counts as on when the "set" extra is absent.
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
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // The HD icon shows only when HD voice is on, the phone is in service and it is not
            // roaming. Any one of these failing hides it.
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

    public DetailedMessageFragment(ViewerData data) {
        super();

        mViewerData = data;

        // The position is taken here only when data is given. onCreate sets it again from the
        // arguments.
        if (mViewerData != null)
            mPosition = mViewerData.getLocation();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both references are kept only when a non-null activity is passed in.
        if (activity != null) {
            mActivity = activity;
            mApplicationContext = activity.getApplicationContext();
        }
    }

    public void setOnViewCreatedListener(OnViewCreatedListener l) {
        mViewCreatedListener = l;
    }

    /**
     * The data goes both into the field and into the arguments bundle. Only the bundle survives
     * recreation, and onCreate reads from it in either case.
     */
    public static DetailedMessageFragment newInstance(ViewerData data) {
        DetailedMessageFragment dmf = new DetailedMessageFragment(data);
        Bundle b = new Bundle();
        b.putParcelable("viewer_data", data);
        dmf.setArguments(b);
        return dmf;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Arguments must carry "viewer_data", as newInstance sets them. The framework rebuilds the
        // fragment through the empty constructor, so the data is read back here rather than taken
        // from the field.
        mViewerData = (ViewerData) getArguments().getParcelable("viewer_data");

        mPosition = mViewerData.getLocation();

        mIsSmsOnlyMode = SystemHelpers.isSmsOnlyMode();

        // 10001: dual pane view mode
        if (mViewerData.getViewMode().intValue() == 10001) {
            mDualPane = true;
        } else {
            mDualPane = false;
        }

        // A saved bundle exists only when the fragment is recreated. On first creation, the fields
        // keep their defaults.
        if (bundle != null) {
            getDataAll(bundle);
        }

        // These are the language and font scale at creation time. The fields keep them until they
        // are set again.
        mSettingLanguageString = getResources().getConfiguration().locale.getLanguage();
        mSettingFontScale = getResources().getConfiguration().fontScale;
        mIsSimpleMode = ChattingStyle.isSimpleHomeMode();
    }

}
