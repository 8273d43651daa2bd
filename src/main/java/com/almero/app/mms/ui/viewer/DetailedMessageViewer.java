/*
 * Shows messages one per page in a ViewPager and lets the user move through them, reply, edit,
 * resend or send. The intent's ViewerData picks the mode: preview mode shows a single fragment
 * built from that data. List mode pages through the window of a MessageList chosen by the data's
 * location, where pager item plus the list's start gives the list index. Pager items become
 * DetailedMessageFragments through ViewerPagerAdapter, which records them in mFragmentMap and
 * picks mCurrentPage. Each time the pager settles, the header, bottom button and read state are
 * refreshed, and ViewPageNotifier moves the list position or asks for a wider window. Pinch
 * gestures change the shared font level, transaction-progress broadcasts are relayed to every live
 * fragment through an Observable, and camera or sensor motion gestures can flip pages while the
 * phone is idle.
 */
package com.almero.app.mms.ui.viewer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.Viewer;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.ui.ChattingList;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.RecipientListActivity;
import com.almero.app.mms.ui.spam.SpamEditor;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.ui.widget.MmsQuickContactBadge;
import com.almero.app.mms.ui.widget.MsgButtonItem;
import com.almero.app.mms.ui.widget.MsgButtonLayout;
import com.almero.app.mms.util.ChattingStyle;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;
import com.almero.app.mms.util.dualwindow.DualWindowUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * Registered as a SensorEventListener only by IRSensorRegister and removed by IRSensorUnregister,
 * both run through mCtlHandler.
 */
public class DetailedMessageViewer extends Activity implements SensorEventListener  {
    private static final String TAG = "DetailedMessageViewer";
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    private static final boolean LOCAL_LOGV = DEBUG;

    private ViewPager mPager;
    private ViewerPagerAdapter mPageAdapter;
    private ViewerData mViewerData;
    /**
     * Keys are pager item indexes, not MessageList indexes. Entries are added in instantiateItem
     * and removed in destroyItem, so the map holds only fragments the adapter currently keeps
     * alive. Values are stored as Object and cast back to DetailedMessageFragment wherever they
     * are read.
     */
    private final HashMap<Integer, Object> mFragmentMap = new HashMap<Integer, Object>();        
    private Context mContext;
    private ImageView mCloseViewerButton;
    private MessageList mMessageList;
    private DetailedMessageFragment mCurrentPage;
    /**
     * Fine pinch counter with four steps per font level; onScale moves it within 0..19 and changes
     * the font level only when value/4 changes. Starting at level 2 gives 8, so pinching out
     * reaches a new level at 12.
     */
    private int m_nScaleValue = FontLevel.getFontSizeLevel() * 4;
    private boolean mIsPreviewMode = false;
    private boolean mIsSearchMode = false;
    private boolean mIsEnableMotion = false;
    private boolean mIsUnknownErrorOccured = false;
    /**
     * Makes onCreateOptionsMenu post the initial header load only once in list mode; later menu
     * rebuilds return without reloading.
     */
    private boolean mIsFirst = true;
    private boolean mIsLandscapeCloseButton = false;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    private MmsQuickContactBadge mAvatarView;
    private TextView mAddressView;
    private TextView mNumberView;
    private LinearLayout mNumberLayout;
    private ViewGroup mActionBarViewGroup;
    protected String  mSettingLanguageString = null;
    
    private MsgButtonLayout mButtonLayout;
    private TelephonyManager mTelephonyManager;
    
    /**
     * Last ViewPager scroll state, written by ViewerPageChangeListener. motionNext and motionPrev
     * move only while it equals SCROLL_STATE_IDLE, which is also its initial value.
     */
    private int mPageState = 0;
    
    // for Focus
    private boolean isFocusMode = false;
    
    private int mPosition;
    private ProgressDialog mProgDlog;
    /**
     * Message id and type used to find the current message again after the list changes; set by
     * setCurrentPositionInfo and passed to MessageList.GetNewPosition.
     */
    private long focused_id;
    private String focused_msgType;
    
    // Motion Recognition
    private KeyguardManager mKeyGuardManager = null;
    private BroadcastReceiver mKeyguardBroadcastReceiver = null;
    private SensorManager mSensorManager = null;
    private Sensor mSensorMotioRecog = null;
    private MotionRecogObserver mMotionRecogObserver = null;
    /**
     * Maps the contact shown in the header to a ContactData that holds the header views.
     * loadHeader adds an entry on every header load; onDestroy clears it and sets it to null.
     */
    private HashMap<Contact, MessageList.ContactData> mContactMap = new HashMap<Contact, MessageList.ContactData>();    
    private ViewPageNotifier mViewPageNotifer;
    private MsgButtonItem mMsgButtonItem = null;
    
    /**
     * Gesture codes passed as the mode to GestureDetectedForFlicking, which acts only on
     * COMMAND_LEFT and COMMAND_RIGHT.
     */
    private static final int COMMAND_NONE = -1;
    private static final int COMMAND_LEFT = 0;
    private static final int COMMAND_RIGHT = 1;
    private static final int COMMAND_SCROLL_UP = 2;
    private static final int COMMAND_SCROLL_DOWN = 3;
    private static final int COMMAND_ZOOMIN_CW = 4;
    private static final int COMMAND_ZOOMOUT_CCW = 5;
    private static final int COMMAND_BACK_WAVE = 6;
    
    /**
     * Sensor type number passed to SensorManager.getDefaultSensor and matched against
     * event.sensor.getType() in onSensorChanged.
     */
    private static final int SENSOR_TYPE_MOTION_RECOG = 24;
    
    private static final int SENSOR_VALUE_UNKNOWN = 0;
    private static final int SENSOR_VALUE_PROXIMITY_MODE = -255;
    private static final int SENSOR_VALUE_RIGHT = 2;
    private static final int SENSOR_VALUE_LEFT = 3;
    private static final int SENSOR_VALUE_UP = 4;
    private static final int SENSOR_VALUE_DOWN = 5;
    private static final int SENSOR_VALUE_FORWARD = 6;
    private static final int SENSOR_VALUE_BACKWARD = 7;
    private static final int SENSOR_VALUE_CW = 8;
    private static final int SENSOR_VALUE_CCW = 9;     
    private static final int SENSOR_VALUE_WAVE = 10;    
   
    /**
     * Loaded by reflection in InitVTSGestureDetector and built with its no-argument constructor; a
     * missing class or failed construction is rethrown as a RuntimeException.
     */
    private static final String SKY_MOTION_CLASS_NAME = "android.vts.motion.VTSAPI";
    private Object VTSEngine = null;
    private VTS_GDHandler mGDEventHandler;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    /**
     * VTS_CONST_VALUE and VTS_INIT_DONE hold the same value. The handler switches on
     * VTS_CONST_VALUE, so the message queued by doneInit is handled in that case.
     */
    private static final int VTS_CONST_VALUE = 7777;
    private static final int VTS_INIT_DONE = 7777;
    private static final int VTS_DETECTION_START = 7778;
    private static final int VTS_GESTURE_DETECTED = 7779;
    private static final int VTS_DETECTION_STOP = 7780;
    private static final int VTS_ERROR_DETECTED = 7781;
    private static final int VTS_STATUS_CHANGE_DETECTED = 7782;

    private MotionDetectorSettingObserver mMotionDetectorSettingObserver = null;
    private static final String SMART_COVER_OPEN = "android.intent.action.LID_STATE";
    
    /**
     * Motion is treated as switched on only when this equals 2; InitVTSGestureDetector,
     * checkCameraWorking and onResume all test for that value.
     */
    private int mMotionEnableSetting = 0;
    private boolean mCameraWorking = false;
    
    private boolean requestStopVTS = false;

    /**
     * Passed as the type to motionNext and motionPrev to choose which toast text announces a move.
     */
    private static final int ToastBackTouch = 1;
    private static final int ToastMotionRecognize = 2;    
    
    private static final int MSG_HANDLER_MOTION_ENABLE = 111;
    private static final int MSG_HANDLER_MOTION_DISABLE = 222;
    
    private static final int PORTRAIT_ORIENTATIONS = 1;
    private static final int LANDSCAPE_ORIENTATIONS = 2;
    private static final int REVERSE_LANDSCAPE_ORIENTATIONS = 3;
    private static final int AUTOMATIC_ORIENTATIONS = 0;

    private static final int BACK_CAMERA = 0;
    private static final int FRONT_CAMERA = 1;
    
    private static final int LOAD_INITIAL_HEADER = 101;

    /**
     * Last call state seen by phoneStateListener; kept so the next callback can detect the change
     * from off-hook to idle.
     */
    int phone_state = 0;
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Captured before the switch overwrites phone_state. Any non-idle state pauses motion
            // input, but only off-hook followed by idle, the end of an active call, resumes it. A
            // ringing call that goes straight to idle leaves motion paused until focus or resume
            // brings it back.
            int ex_phone_state = phone_state;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                phone_state = TelephonyManager.CALL_STATE_IDLE;
                break;
                case TelephonyManager.CALL_STATE_RINGING:
                phone_state = TelephonyManager.CALL_STATE_RINGING;
                break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                phone_state = TelephonyManager.CALL_STATE_OFFHOOK;
                break;
                default:
                break;
            }
            if (phone_state != TelephonyManager.CALL_STATE_IDLE) {
                if(FeatureConfig.isIRSensorModel() == false) {
                    unregisterMotionDetectorSettingObserver();
                    ReleaseVTSGestureDetector();
                }
                else {
                    IRSensorPause();
                }
            }
            if (ex_phone_state == TelephonyManager.CALL_STATE_OFFHOOK && phone_state == TelephonyManager.CALL_STATE_IDLE) {
                if(FeatureConfig.isIRSensorModel() == false) {
                    InitVTSGestureDetector();
                }
                else {
                    IRSensorResume();
                }
            }
        }
    };

    /**
     * Filled in an instance initializer so the filter already holds both actions when onStart
     * calls registerBroadcastForProgress.
     */
    private final IntentFilter mHttpProgressFilter = new IntentFilter();
    {
        mHttpProgressFilter.addAction("android.intent.action.TRANSACTION_COMPLETED_ACTION");
        mHttpProgressFilter.addAction("com.almero.app.mms.PROGRESS_STATUS");
    }

    /**
     * Relays each progress or transaction-complete broadcast to mObservable, whose observers are
     * the fragments added in instantiateItem.
     */
    private final BroadcastReceiver mHttpProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                mObservable.updateProgress(intent);
            }
        }
    };

    private ProgressUpdater mObservable = new ProgressUpdater();
    /**
     * setChanged must come first because Observable.notifyObservers delivers nothing unless the
     * changed flag is set, and the flag is cleared after each notification. The intent is passed
     * as the argument to every observing fragment.
     */
    class ProgressUpdater extends Observable {

        public ProgressUpdater() {
        }

        public void updateProgress(Intent progress) {
            setChanged();
            notifyObservers(progress);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        

        mSettingLanguageString = getResources().getConfiguration().locale.getLanguage();

        if( getIntent() != null ) {
            // Without viewer_data the activity finishes before any layout is inflated, so none of
            // the fields set below are initialised on that path.
            mViewerData = getIntent().getParcelableExtra("viewer_data");
            if(mViewerData == null) {
                finish();
                return;
            }
            
            // Viewer type 5 or 6 selects preview mode: one page built from mViewerData, with no
            // MessageList, phone listener or motion input.
            mIsPreviewMode = (5 == mViewerData.getViewerType().intValue()) || (6 == mViewerData.getViewerType().intValue());
            
            if (!mIsPreviewMode) {
                // Location 7 is search mode, where the pager holds one page and horizontal flings
                // move through the list via Viewer. Motion input is also off for location 5. The
                // landscape close button is off for locations 11 and 4 and in search mode.
                mIsSearchMode = mViewerData.getLocation().intValue() == 7;
                mIsEnableMotion = mViewerData.getLocation().intValue() != 5 
                && !mIsSearchMode;

                mIsLandscapeCloseButton =
                     mViewerData.getLocation().intValue() != 11 
                && mViewerData.getLocation().intValue() != 4 
                && !mIsSearchMode;
            }
            else {
                mIsEnableMotion = false;
            }
            
            setContentView(R.layout.detailed_message_viewer);
            initLayout();

            // The application context is used for toasts and system services, so it stays valid
            // after this activity is destroyed.
            mContext = getApplicationContext();
            initTouch();

            // The adapter is attached before mMessageList is assigned. Until then getCount reports
            // one page, and the item index is set only after the list exists.
            mPageAdapter = new ViewerPagerAdapter(getFragmentManager());
            mPager.setAdapter(mPageAdapter);
            mPager.setOnPageChangeListener(new ViewerPageChangeListener());
            if (!mIsPreviewMode) {
                mMessageList = MessageList.get(mViewerData.getLocation());        
                // Converts the list index into a pager item by removing the window start. List
                // position 25 with window start 20 opens pager item 5.
                int nStartPosition = mMessageList.getPosition() - mMessageList.getStart();
                mPager.setCurrentItem(nStartPosition);
                
                mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                
                // The telephony manager is fetched only in list mode, and every later use of it is
                // guarded by the same list-mode and motion conditions.
                if(mIsEnableMotion) {
                    if(mViewerData.getLocation().intValue() != 6){
                        // Location 6 never gets a data-set listener, so list changes there are not
                        // reloaded while the viewer is open; onResume applies the same rule.
                        MessageList.addDataSetChangedListener(mViewerData.getLocation(), mDataSetChangedListener);
                    }
                
                    if(FeatureConfig.isIRSensorModel() == false) {
                        InitVTSGestureDetector();
                    }
                }
            }
        }
        else {
            finish();
        }
    }

    /**
     * The scale detector is always built, but the fling detector exists only in search mode, where
     * swipes must go through Viewer because the pager has a single page. dispatchTouchEvent checks
     * both for null.
     */
    private void initTouch() {
        mScaleDetector = new ScaleGestureDetector(this, new SimpleOnScaleGestureListener());
        if (mIsSearchMode) {
            mGestureDetector = new GestureDetector(this, new SimpleOnGestureListener());
        }
        
        mViewPageNotifer =  new ViewPageNotifier();
    }

    private void initLayout() {
        mPager = (ViewPager) findViewById(R.id.pager);
        initHeader();
        mButtonLayout = (MsgButtonLayout)findViewById(R.id.fullmode_ex_button);
        mCloseViewerButton = (ImageView) findViewById(R.id.close_button_image_view);
        mCloseViewerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button routes through Viewer with the current list instead of calling
                // finish directly.
                Viewer.RequestCloseViewer(DetailedMessageViewer.this, mMessageList);
            }
        });
        // Starts with no button items; initializeButtonLayout adds the single item once a current
        // page is known.
        mButtonLayout.BtnItemListClear();
    }

    private void initHeader() {
        ActionBar actionBar = getActionBar(); 

        // Preview uses its own action bar layout with the home area shown. List mode builds a
        // left-aligned custom header whose avatar, address and number views are wired up below.
        if (mIsPreviewMode) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            mActionBarViewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.preview_actionbar, null);
            actionBar.setCustomView(mActionBarViewGroup);

        }
        else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
            mActionBarViewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.detailed_actionbar, null);
            actionBar.setDisplayShowHomeEnabled(false);

            actionBar.setCustomView(mActionBarViewGroup, 
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 
                            Gravity.LEFT | Gravity.CENTER_VERTICAL));
            mActionBarViewGroup.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            
            mAvatarView = (MmsQuickContactBadge) mActionBarViewGroup.findViewById(R.id.avatar);
            mAddressView = (TextView) mActionBarViewGroup.findViewById(R.id.address);
            mAddressView.setSelected(true);

            // Tapping either the name or the number opens the same contact handling in
            // onClickAddress.
            mAddressView.setOnClickListener( 
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            if (view == null) {
                                return;
                            }
                            onClickAddress();
                        }});
            mNumberLayout = (LinearLayout) mActionBarViewGroup.findViewById(R.id.numberLayout);
            mNumberView = (TextView) mActionBarViewGroup.findViewById(R.id.number);
            mNumberView.setSelected(true);
            
            mNumberView.setOnClickListener( 
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            if (view == null) {
                                return;
                            }
                            onClickAddress();
                        }});
        }
    }
    /**
     * Viewer type 4 shows the page's single address: a saved contact opens by URI, otherwise the
     * badge opens by number. Other types resolve recipient ids: one recipient with a number and no
     * KPAS address opens its quick contact, and two or more open the recipient list. Empty ids or
     * an empty list do nothing.
     */
    private void onClickAddress() {
        if(mCurrentPage != null){            
            if (mViewerData.getViewerType().intValue() == 4) {
                if (!TextUtils.isEmpty(mCurrentPage.getAddress())) {
                    Contact contact = Contact.get(mCurrentPage.getAddress(), false);
                    if (contact.existsInDatabase()) {
                        ContactsContract.QuickContact.showQuickContact(DetailedMessageViewer.this, findViewById(R.id.message_viewer), contact.getUri(), ContactsContract.QuickContact.MODE_LARGE, null);
                    } else {
                        mAvatarView.showQuickContact(DetailedMessageViewer.this, findViewById(R.id.message_viewer), contact.getNumber(), ContactsContract.QuickContact.MODE_LARGE, null);
                    }
                }                
            } else {
                if (!TextUtils.isEmpty(mCurrentPage.getRecipientIds())) {
                    ContactList recipients = ContactList.getByIds(mCurrentPage.getRecipientIds(), false);
                    if (recipients == null || recipients.size() <= 0) {
                        return;
                    }
                    int size = recipients.size();
                    if (size == 1) {
                        if (!TextUtils.isEmpty(recipients.get(0).getNumber()) && !recipients.containsKPASAddress()) {
                            if (recipients.get(0).existsInDatabase())
                                ContactsContract.QuickContact.showQuickContact(DetailedMessageViewer.this, findViewById(R.id.message_viewer), recipients.get(0).getUri(), ContactsContract.QuickContact.MODE_LARGE, null);
                            else
                                mAvatarView.showQuickContact(DetailedMessageViewer.this, findViewById(R.id.message_viewer), recipients.get(0).getNumber(), ContactsContract.QuickContact.MODE_LARGE, null);
                        }
                    } else if (size > 1) {
                        startRecipientListActivity();
                    }
                }
            }
        }
    }
    /**
     * A missing current page flags an unknown error, so onDestroy shows the closing toast, and the
     * viewer closes through Viewer.
     */
    private void loadHeader() {
        if(mCurrentPage == null) {
            if(DEBUG)
                Log.e(TAG, "CurrentPage is null");
            mIsUnknownErrorOccured = true;
            Viewer.RequestCloseViewer(this, mMessageList);
            return;
        }
        
        if (mIsPreviewMode || mViewerData.getViewerType().intValue() == 5
                || mViewerData.getViewerType().intValue() == 6) { // 이 타입은 헤더를 사용하지 않는다
            return;
        }
        
        // Viewer type 4 takes the header from getAddress as one contact; an empty address shows
        // the no-reply label, the default avatar and no number row.
        if (mViewerData.getViewerType().intValue() == 4) {
            if (!TextUtils.isEmpty(mCurrentPage.getAddress())) {
                Contact contact = Contact.get(mCurrentPage.getAddress(), false);
                MessageList messageList = MessageList.get(mViewerData.getLocation());
                // The ContactData is created as an inner object of the location's MessageList and
                // records the header views and address count. It is stored in mContactMap under
                // the contact before updateContact fills in the views.
                MessageList.ContactData mContactData = messageList.new ContactData();
                mContactData.setAddressSize(1);
                mContactData.setAddressView(mAddressView);
                mContactData.setAvatarView(mAvatarView);
                mContactMap.put(contact, mContactData);                
                updateContact(contact, 1);
            } else {
                mAddressView.setText(R.string.str_list_no_reply_num);
                mAvatarView.assignContactUri(null);
                mAvatarView.setImageDrawable(getResources().getDrawable(R.drawable.thumbnail_contact_list_default_01));
                mNumberLayout.setVisibility(View.GONE);
            }
            return;
        }

        // The first recipient represents the whole list, and the count selects single or group
        // display in updateContact. A KPAS recipient gets its own label and icon; anything else
        // falls back to the no-reply label.
        if (!TextUtils.isEmpty(mCurrentPage.getRecipientIds())) {
            ContactList recipients = ContactList.getByIds(mCurrentPage.getRecipientIds(), false);
            if (recipients != null && recipients.size() > 0 && !TextUtils.isEmpty(recipients.get(0).getNumber())
                    && !recipients.containsKPASAddress()) {
                MessageList messageList = MessageList.get(mViewerData.getLocation());
                MessageList.ContactData mContactData = messageList.new ContactData();
                mContactData.setAddressSize(recipients.size());
                mContactData.setAddressView(mAddressView);
                mContactData.setAvatarView(mAvatarView);
                mContactMap.put(recipients.get(0), mContactData);
                updateContact(recipients.get(0), recipients.size());
            } else if(recipients.containsKPASAddress()) {
                mAddressView.setText(R.string.str_kpas_title_name);
                mAvatarView.assignContactUri(null);
                mAvatarView.setImageDrawable(getResources().getDrawable(R.drawable.message_list_disaster_default));
                mNumberLayout.setVisibility(View.GONE);
            } else {
                mAddressView.setText(R.string.str_list_no_reply_num);
                mAvatarView.assignContactUri(null);
                mAvatarView.setImageDrawable(getResources().getDrawable(R.drawable.thumbnail_contact_list_default_01));
                mNumberLayout.setVisibility(View.GONE);
            }
        } else {
            mAddressView.setText(R.string.str_list_no_reply_num);
            mAvatarView.assignContactUri(null);
            mAvatarView.setImageDrawable(getResources().getDrawable(R.drawable.thumbnail_contact_list_default_01));
            mNumberLayout.setVisibility(View.GONE);
        }
    } 
    
    /**
     * Rebuilds the bottom bar from scratch with one button whose mode is later read by
     * ButtonClickListener. Box type 3 or 110 gives edit (14), 5 resend (13), 100 send now (12),
     * and anything else reply (3). Returns false, leaving the bar empty, when there is no current
     * page or box type.
     */
    private boolean initializeButtonLayout () {
        int extra_box;
        boolean isSetReplyButton = false;
        mButtonLayout.BtnItemListClear();
        MsgButtonItem.OnBtnClickListener listener =  new ButtonClickListener();
        if (mIsPreviewMode) {
            // In preview the button is send-reserved (mode 6) when the button mode is 6 and plain
            // send (mode 4) otherwise; both reach btnSend.
            if (mViewerData.getButtonMode().intValue() == 6) {
                mMsgButtonItem = mButtonLayout.add(listener);
                mMsgButtonItem.setMode(6);
                mMsgButtonItem.setText(getResources().getString(R.string.reserve_msg));
                mMsgButtonItem.getView().setEnabled(true);
                
            } else {
                mMsgButtonItem = mButtonLayout.add(listener);
                mMsgButtonItem.setMode(4);
                mMsgButtonItem.setText(getResources().getString(R.string.str_send));
                mMsgButtonItem.getView().setEnabled(true);
            }
            
            mButtonLayout.show();
            mButtonLayout.setVisibility(View.VISIBLE);
        }else {
            if (mCurrentPage == null || mCurrentPage.getExtraBoxType() == null) {
                return false;
            }
            extra_box  = (int)mCurrentPage.getExtraBoxType();
            if (extra_box == 3 || extra_box == 110) {
                mMsgButtonItem = mButtonLayout.add(listener);
                mMsgButtonItem.setMode(14);
                mMsgButtonItem.setText(getResources().getString(R.string.str_edit));
                mMsgButtonItem.getView().setEnabled(true);
            }
            else if (extra_box == 5) {
                mMsgButtonItem = mButtonLayout.add(listener);
                mMsgButtonItem.setMode(13);
                mMsgButtonItem.setText(getResources().getString(R.string.str_resend));
                mMsgButtonItem.getView().setEnabled(true);
            }
            else if (extra_box == 100) {
                mMsgButtonItem = mButtonLayout.add(listener);
                mMsgButtonItem.setMode(12);
                mMsgButtonItem.setText(getResources().getString(R.string.str_immediately_send));
                mMsgButtonItem.getView().setEnabled(true);
            }
            else{
                mMsgButtonItem = mButtonLayout.add(listener);
                mMsgButtonItem.setMode(3);
                mMsgButtonItem.setText(getResources().getString(R.string.str_reply));
                mMsgButtonItem.getView().setEnabled(true);
                isSetReplyButton = true;
            }
            
            mButtonLayout.show();
            
            // Pages with an address decide visibility from the sub message type and the KPAS
            // check. Pages without one show the bar only when the first resolved recipient has a
            // number.
            if (mCurrentPage.getAddress() != null && !TextUtils.isEmpty(mCurrentPage.getAddress())) {
                /* LG Vendor - hide the button for these sub message types */
                if( FeatureConfig.isLGVendor() ) {                
                    // When FeatureConfig.isLGVendor() is true, a null sub type or any listed sub
                    // type hides the bar; other sub types hide it only for a KPAS address.
                    if( (mCurrentPage.getSubMsgType() == null)) {
                        mButtonLayout.setVisibility(View.GONE);
                    } else
                    {
                        switch (mCurrentPage.getSubMsgType()) {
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
    
                        default :
                        {
                            if (StringUtils.isKPASAddress(mCurrentPage.getAddress())) {
                                mButtonLayout.setVisibility(View.GONE);
                            } else {
                                mButtonLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                        }
                    }
                } else
                {
                    // Otherwise the bar is hidden only for sub type 400 or a KPAS address.
                    if (((mCurrentPage.getSubMsgType() != null) && (mCurrentPage.getSubMsgType().intValue() == 400))
                            || StringUtils.isKPASAddress(mCurrentPage.getAddress())) {
                        mButtonLayout.setVisibility(View.GONE);
                    } else {
                        mButtonLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                ContactList recipients = ContactList.getByIds(mCurrentPage.getRecipientIds(), false);
                if (recipients != null && recipients.size() > 0 && !TextUtils.isEmpty(recipients.get(0).getNumber())) {
                    mButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    mButtonLayout.setVisibility(View.GONE);
                }
            }
            // In landscape a reply button is always hidden, while edit, resend and send-now stay
            // visible. The close button appears only in landscape and only when
            // mIsLandscapeCloseButton is set.
            mCloseViewerButton.setVisibility(View.GONE); 
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if(isSetReplyButton)
                    mButtonLayout.setVisibility(View.GONE);
                if( mIsLandscapeCloseButton )                    
                    mCloseViewerButton.setVisibility(View.VISIBLE);
            }
            else {                
                mCloseViewerButton.setVisibility(View.GONE); 
            }
        }
        
        return true;
    }
    
    /**
     * Runs on every page settle. It reuses the item made by initializeButtonLayout and changes
     * only its mode, text and visibility, by the same rules. It returns false before that item
     * exists and leaves the close button as it is.
     */
    private boolean updateButtonLayout ( ) {
        int extra_box;
        boolean isSetReplyButton = false;
        if (!mIsPreviewMode) {
            if (mCurrentPage == null || mCurrentPage.getExtraBoxType() == null) {
                return false;
            }
            if(mMsgButtonItem == null)
                return false;
            extra_box  = (int)mCurrentPage.getExtraBoxType();
            if (extra_box == 3 || extra_box == 110) {
                mMsgButtonItem.setMode(14);
                mMsgButtonItem.setText(getResources().getString(R.string.str_edit));
                mMsgButtonItem.getView().setEnabled(true);
            }
            else if (extra_box == 5) {
                mMsgButtonItem.setMode(13);
                mMsgButtonItem.setText(getResources().getString(R.string.str_resend));
                mMsgButtonItem.getView().setEnabled(true);
            }
            else if (extra_box == 100) {
                mMsgButtonItem.setMode(12);
                mMsgButtonItem.setText(getResources().getString(R.string.str_immediately_send));
                mMsgButtonItem.getView().setEnabled(true);
            }
            else{
                mMsgButtonItem.setMode(3);
                mMsgButtonItem.setText(getResources().getString(R.string.str_reply));
                mMsgButtonItem.getView().setEnabled(true);
                isSetReplyButton = true;
            }
            
            mButtonLayout.show();
            if (mCurrentPage.getAddress() != null && !TextUtils.isEmpty(mCurrentPage.getAddress())) {
                /* LG Vendor - hide the button for these sub message types */
                if( FeatureConfig.isLGVendor() ) {                    
                    if( mCurrentPage.getSubMsgType() == null) {                                        
                        mButtonLayout.setVisibility(View.GONE);
                    } else
                    {
                        switch (mCurrentPage.getSubMsgType()) {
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

                        default :
                        {
                            if (StringUtils.isKPASAddress(mCurrentPage.getAddress())) {
                                mButtonLayout.setVisibility(View.GONE);
                            } else {
                                mButtonLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        break;                    
                        }
                    }                
                } else
                {
                    if (((mCurrentPage.getSubMsgType() != null) && (mCurrentPage.getSubMsgType().intValue() == 400))
                            || StringUtils.isKPASAddress(mCurrentPage.getAddress())) {
                        mButtonLayout.setVisibility(View.GONE);
                    } else {
                        mButtonLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                ContactList recipients = ContactList.getByIds(mCurrentPage.getRecipientIds(), false);
                if (recipients != null && recipients.size() > 0 && !TextUtils.isEmpty(recipients.get(0).getNumber())) {
                    mButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    mButtonLayout.setVisibility(View.GONE);
                }
            }
            
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if(isSetReplyButton)
                    mButtonLayout.setVisibility(View.GONE);
            }
        }
        
        return true;
    }

    /**
     * For one recipient the avatar comes from the contact, with its rank image as the fallback.
     * The number row is shown only for contacts saved in the database; unsaved ones are bound to
     * the badge by number. For a group the label takes the first name and size - 1, so three
     * recipients show the name and 2, and the avatar opens the recipient list.
     */
    private void updateContact(Contact contact, int size){
        if (size == 1) {            
            Drawable avatarDrawable = contact.getAvatar(this,getResources().getDrawable(MsgboxUtil.getRankImage(contact)));                    

            if (contact.existsInDatabase()) {
                mAvatarView.assignContactUri(contact.getUri());
                mNumberLayout.setVisibility(View.VISIBLE);
                mNumberView.setText(contact.getNumber());
            } else {
                mAvatarView.assignContactFromPhone(contact.getNumber(), true);
                mNumberLayout.setVisibility(View.GONE);
            }
            mAddressView.setText(contact.getName());            
            mAvatarView.setImageDrawable(avatarDrawable);
        } else {
            mAvatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startRecipientListActivity();
                }
            });
            mNumberLayout.setVisibility(View.GONE);
            mAddressView.setText(getResources().getString(R.string.str_recipients, contact.getName(), size - 1));            
            mAvatarView.setImageDrawable(getResources().getDrawable(R.drawable.thumbnail_contact_list_default_group));
        }
    }

    /**
     * Single-pointer events go to the fling detector and then to normal dispatch. Multi-pointer
     * events go only to the scale detector after clearing focus spans, so the pager never pages
     * during a pinch. The two caught exceptions are logged and leave result true, which marks the
     * event handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        boolean result = true;
        try {
            if (e.getPointerCount() == 1) {
                if (mGestureDetector != null)
                    mGestureDetector.onTouchEvent(e);
             } else {
                 if (mScaleDetector != null) {
                     if (mCurrentPage != null)
                         mCurrentPage.clearFocusSpans();
                     result = mScaleDetector.onTouchEvent(e);
                     return result;
                 }
            }
            result = super.dispatchTouchEvent(e);
        } catch (ArrayIndexOutOfBoundsException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }
        return result;
    }
    
    @Override
    protected void onStart() {
        // Receivers are registered here and removed in onStop, so progress and cover broadcasts
        // arrive only while the activity is visible.
        registerBroadcastForProgress();
        registerBroadcastForFlip();
        super.onStart();
    }

    @Override
    public File getSharedPrefsFile(String name) {
        return null;
    }
    
    @Override
    protected void onResume() {
        // Call-state listening and the data-set listener run only while resumed in list mode with
        // motion on. A reload that MessageList flagged while the viewer was paused is replayed
        // once here, and the flag is cleared so it does not repeat.
        if (!mIsPreviewMode && mIsEnableMotion) {
            mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            if (mViewerData.getLocation().intValue() != 6) {
                MessageList.addDataSetChangedListener(mViewerData.getLocation(), mDataSetChangedListener);
                if (MessageList.mNeedToUpdateList) {
                    mDataSetChangedListener.onMessageListCursorChanged(false);
                    MessageList.mNeedToUpdateList = false;
                }
            }
            if(FeatureConfig.isIRSensorModel() == true) {
                IRSensorResume();
            }
            // When motion is switched on but a call is active, a toast explains that motion input
            // is unavailable during calls.
            if (mMotionEnableSetting == 2) {
                if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    Toast.makeText(mContext, R.string.str_motion_calling, Toast.LENGTH_SHORT).show();
                }
            }
        }
        
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        // Undoes onResume: call-state listening stops, the data-set listener is removed, and the
        // camera engine is released or the sensor paused.
        if (!mIsPreviewMode && mIsEnableMotion) {
            mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            MessageList.removeDataSetChangedListener(mViewerData.getLocation());
            
            if(FeatureConfig.isIRSensorModel() == false) {
                unregisterMotionDetectorSettingObserver();
                ReleaseVTSGestureDetector();
            }
            else {
                IRSensorPause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterBroadcastForProgress();
        unregisterBroadcastForFlip();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Repeats the pause cleanup in case onPause did not complete it, and drops the phone
        // listener so it cannot call back.
        if (!mIsPreviewMode && mIsEnableMotion) {
            if(FeatureConfig.isIRSensorModel() == false) {
                unregisterMotionDetectorSettingObserver();
                ReleaseVTSGestureDetector();
            }
            mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
            MessageList.removeDataSetChangedListener(mViewerData.getLocation());
            stopLightPattern();

        }
        if(mIsUnknownErrorOccured) {
            if(DEBUG)
                Log.e(TAG, "UnknownErrorOccured finish");
            // Uses the application context, which is still valid after super.onDestroy.
            Toast.makeText(mContext, R.string.str_finish_detailed_viewer, Toast.LENGTH_SHORT).show();
        }
        if(mFragmentMap != null) {
            mFragmentMap.clear();
        }
        
        if (mContactMap != null) {
            mContactMap.clear();
            mContactMap = null;
        }

        super.onDestroy();
        // Called after super.onDestroy so any list-building progress dialog owned by this activity
        // is dismissed.
        showMakeListMsg(this, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(DEBUG)
            Log.e(TAG,"onActivityResult");
        // REQUEST_FROM_SPAM_EDITOR: RESULT_OK shows a toast chosen by old_spam_deleted. On the two
        // vendors checked, it also moves the page to spam unless its box type is 101.
        switch (requestCode) {
        case DetailedMessageFragment.REQUEST_FROM_SPAM_EDITOR:
            if (resultCode == RESULT_OK) {
                // 스팸 등록 성공 및, 스팸으로 이동
                if (FeatureConfig.isKTVendor() || FeatureConfig.isLGVendor()) {
                    if (data != null) {
                        if (data.getBooleanExtra("old_spam_deleted", false)) {
                            Toast.makeText(mContext, R.string.str_exceed_spam_text_delete_old_spam, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.str_register_spam_text, Toast.LENGTH_SHORT).show();
                        }
                        if (mCurrentPage != null && mCurrentPage.getExtraBoxType().intValue() != 101) {
                            mCurrentPage.MoveToSpam();
                        }
                    }
                }
            } else if (resultCode == SpamEditor.RESULT_CODE_NOK) {
                //스팸 등록 실패
                if (data != null && data.getIntExtra("save_mode", SpamEditor.EDIT_MODE) == SpamEditor.ADD_MODE) {
                    Toast.makeText(mContext, R.string.str_fail_register_spam, Toast.LENGTH_SHORT).show();
                } 
            } else if (resultCode == SpamEditor.RESULT_CODE_NOK_AND_MOVE_TO_SPAMBOX) {
                if (FeatureConfig.isKTVendor() || FeatureConfig.isLGVendor()) {
                    if (data != null && data.getIntExtra("save_mode", SpamEditor.EDIT_MODE) == SpamEditor.ADD_MODE) {
                        if (mCurrentPage != null && mCurrentPage.getExtraBoxType().intValue() != 101) {
                            mCurrentPage.MoveToSpam();
                        }
                    }
                }
            }
            break;
        case DetailedMessageFragment.REQUEST_FROM_COMPOSER:
            // Finishes only on result code RESULT_COMPOSER_SEND_OK.
            if (resultCode == DetailedMessageFragment.RESULT_COMPOSER_SEND_OK) {
                finish();
            }
            break;
        }
    }
    
    /**
     * Measured pager width, or 0 before the pager is set up or before its first measure pass.
     */
    public int getChildWidth() {
        return mPager != null? mPager.getMeasuredWidth() : 0;
    }

    /**
     * In preview the button bar is built here. In list mode the first call posts
     * LOAD_INITIAL_HEADER, and the header, buttons and read marking run once the handler picks it
     * up after this call returns. Only that first list-mode call reports the menu as consumed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean consumed = false;
        if (mIsPreviewMode) {
            initializeButtonLayout();
        } else {
            if (mIsFirst) {
                mIsFirst = false;
                m_handler.sendEmptyMessage(LOAD_INITIAL_HEADER);
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Without a current page there is nothing to relayout, so the viewer closes.
        if (mCurrentPage == null) {
            Viewer.RequestCloseViewer(this, mMessageList);
            super.onConfigurationChanged(newConfig);
            return;
        }
        // Rebuilds the bottom bar because its visibility and the close button depend on the new
        // orientation.
        initializeButtonLayout();
        if(FeatureConfig.isIRSensorModel() == false) {
            if (mIsEnableMotion) {
            }
        }
        String settingLanguageString = newConfig.locale.getLanguage();

        // On a locale change only the preview title is reset; list-mode header text is refreshed
        // on the next header load.
        if( !mSettingLanguageString.equals(settingLanguageString) ) {
            mSettingLanguageString = settingLanguageString;
            if(mIsPreviewMode) {
                TextView spinnerTitle = (TextView)mActionBarViewGroup.findViewById(R.id.spinner_title);
                if (spinnerTitle != null) {
                    spinnerTitle.setText(R.string.preview);
                    mActionBarViewGroup.invalidate ();
                    mActionBarViewGroup.requestLayout ();
                }
            }
        }

        super.onConfigurationChanged(newConfig);
        if (mIsEnableMotion) {
            // While the motion engine exists, an orientation change jumps to item 0 and back
            // without animation, so the pager lays out the same page again.
            if((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) && VTSEngine != null) {
                    int idx = mPager.getCurrentItem();
                    mPager.setCurrentItem(0, false);
                    mPager.setCurrentItem(idx, false);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus starts the camera engine one second later when none exists and the camera
        // is free, or resumes the sensor path. Losing focus releases the engine or pauses the
        // sensor. The delayed start rechecks hasWindowFocus inside InitVTSGestureDetector, so it
        // does nothing if focus was lost meanwhile.
        if (mIsEnableMotion) {
            if (hasFocus) {
                if(FeatureConfig.isIRSensorModel() == false && VTSEngine == null) {
                    if (checkCameraWorking() == false) {
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run( ) {                            
                                InitVTSGestureDetector();
                            }            
                        }, 1000);
                    }
                } else {
                    IRSensorResume();
                }
            } else {
                if(FeatureConfig.isIRSensorModel() == false) {
                    unregisterMotionDetectorSettingObserver();            
                    ReleaseVTSGestureDetector();
                } else {
                    IRSensorPause();
                }
            }
        }
    }
    
    /**
     * Builds the list from the page's semicolon-separated address, so "a;b;c" passes three
     * entries; an empty address starts nothing.
     */
    private void startRecipientListActivity() {
        ArrayList<String> recipients = new ArrayList<String>();
        if (mCurrentPage != null && !TextUtils.isEmpty(mCurrentPage.getAddress())) {
             String [] addressList = mCurrentPage.getAddress().split(";");
             int sizeCount = addressList.length;
             for (int i = 0; i < sizeCount; i++) {
                 recipients.add(addressList[i]);
             }
             Intent intent = new Intent(mContext, RecipientListActivity.class);
             intent.putExtra("recipientList", recipients);
             startActivity(intent);
        }

    }

    /**
     * Public entry for other components to close the viewer; it sets the error flag, so onDestroy
     * shows the closing toast.
     */
    public void requestCloseViewer() {
        mIsUnknownErrorOccured = true;
        Viewer.RequestCloseViewer(this, mMessageList);
    }
    
    /**
     * Setting the field to null makes repeated calls, from pause, destroy, focus loss and call
     * changes, do nothing.
     */
    private void unregisterMotionDetectorSettingObserver()
    {
        if (mMotionDetectorSettingObserver != null) {
            getContentResolver().unregisterContentObserver(mMotionDetectorSettingObserver);
            mMotionDetectorSettingObserver = null;
        }
    }
    
    /**
     * Starts the engine only with window focus, motion switched on (2) and no call in progress,
     * and only if none exists, so repeated calls never create a second one. requestStopVTS is
     * cleared first so the new engine's init message is not treated as a stop.
     */
    private void InitVTSGestureDetector()
    {
        if (hasWindowFocus() == true) {
            if (mMotionEnableSetting == 2) { 
                if(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE )
                {           	
                mSurfaceView = (SurfaceView)findViewById(R.id.vts_surface);
                mSurfaceHolder = mSurfaceView.getHolder();
                mPageState = 0;
                if(VTSEngine == null)
                {
                    requestStopVTS = false;
                    mGDEventHandler = new VTS_GDHandler();
                    try
                    {
                        Class<?> ObjectClass = Class.forName(SKY_MOTION_CLASS_NAME);
                        VTSEngine = ObjectClass.newInstance();
                    }catch (ClassNotFoundException ex) {
                        throw new RuntimeException(SKY_MOTION_CLASS_NAME + "could not be loaded", ex);
                    }catch (InstantiationException ex) {
                        throw new RuntimeException(SKY_MOTION_CLASS_NAME + "could not be instantiated", ex);
                    }catch (IllegalAccessException ex) {
                        throw new RuntimeException(SKY_MOTION_CLASS_NAME + "illegal Access", ex);
                    }
         
                    SetOnVTSEventListener();
                    }
                }
            }
        }
    }
    
    /**
     * Marks a stop request and drops the engine; VTS_GDHandler ignores every message once the
     * engine is null.
     */
    private void ReleaseVTSGestureDetector()
    {
        if(VTSEngine != null)
        {
            wrapper_StopVTS();
            VTSEngine = null;
        }
    }
    
    
    private void wrapper_StopVTS()
    {
        requestStopVTS = true;
        if(VTSEngine != null)
        {
        }
    }
    
    private void SetOnVTSEventListener(){
    }

    /**
     * Delivers engine events on the main thread. The helper methods queue a message, and
     * handleMessage acts on them only while an engine exists.
     */
    private class VTS_GDHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
        	
        	boolean reverse = false;
        	
            if(VTSEngine != null)
            {
                switch(msg.what)
                {
                case VTS_CONST_VALUE:
                    {
                        if( requestStopVTS == false ){
                        }
                            
                        requestStopVTS = false;
                    }
                    break;
                // When the display is rotated to ROTATION_270, reverse swaps the meaning of left
                // and right in GestureDetectedForFlicking.
                case VTS_GESTURE_DETECTED:
                	boolean isShowingToast = true;
                	
                	if( getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270 )
                		reverse = true;
                	
                	GestureDetectedForFlicking(msg.arg1, reverse, isShowingToast);
                    break;
                case VTS_DETECTION_STOP:
                    // When detection stops, stopLightPattern is called to end the light effect.
                    stopLightPattern();
                    break;
                case VTS_ERROR_DETECTED:
                    break;
                case VTS_STATUS_CHANGE_DETECTED:
                    break;
                default:
                    break;
                }
            }
        }
        /**
         * The init notice is queued one second late; the other helpers queue immediately with the
         * sub code in arg1.
         */
        public void doneInit()
        {
            Message msg = new Message();
            msg.what = VTS_CONST_VALUE;
            msg.obj = 0;
            sendMessageDelayed(msg, 1000);
        }
        public void detectionStart(int sub)
        {
            Message msg = new Message();
            msg.what = VTS_DETECTION_START;
            msg.arg1 = sub;
            msg.obj = 0;
            sendMessage(msg);
        }
        public void gestureDetected(int sub)
        {
            Message msg = new Message();
            msg.what = VTS_GESTURE_DETECTED;
            msg.arg1 = sub;
            msg.obj = 0;
            sendMessage(msg);
        }
        public void detectionStop()
        {
            Message msg = new Message();
            msg.what = VTS_DETECTION_STOP;
            msg.obj = 0;
            sendMessage(msg);
        }
        public void errorDetected(int sub)
        {
            Message msg = new Message();
            msg.what = VTS_ERROR_DETECTED;
            msg.arg1 = sub;
            msg.obj = 0;
            sendMessage(msg);
        }
        public void statusChangeDetected(int sub)
        {
            Message msg = new Message();
            msg.what = VTS_STATUS_CHANGE_DETECTED;
            msg.arg1 = sub;
            sendMessage(msg);
        }
    };

    private class MotionDetectorSettingObserver extends ContentObserver {
        public MotionDetectorSettingObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
        }
    }

    /**
     * Returns true whenever motion is not switched on (setting other than 2). In dual-window mode
     * the camera check is deferred 400 ms and mCameraWorking is reset to false first, so this call
     * returns false and the late check only updates the field and may toast. Otherwise the camera
     * is checked now and the result returned.
     */
    public boolean checkCameraWorking()
    {
        boolean result = true;

        if (mMotionEnableSetting == 2) {
            if (DualWindowUtils.isDualWindow(DetailedMessageViewer.this)) {
                mCameraWorking = false;
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run( ){    
                        if (isWorking()) {
                            Toast.makeText(mContext, R.string.str_motion_aot_camera, Toast.LENGTH_SHORT).show();                
                            mCameraWorking = true;
                        } else {
                            mCameraWorking = false;
                        }
                    }     
                }, 400);    
            } else {
                if (DetailedMessageViewer.isWorking()) {
                    Toast.makeText(mContext, R.string.str_motion_aot_camera, Toast.LENGTH_SHORT).show();                
                    mCameraWorking = true;
                } else {
                    mCameraWorking = false;
                }
            }
            result = mCameraWorking;
        }

        return result;
    }

    /**
     * Calls a static Camera.isRunning by reflection and treats a nonzero low byte as running. If
     * the method is missing or throws, the result is false.
     */
    public static boolean isWorking() {
        try {
            Method isRunning = Camera.class.getMethod("isRunning");
            if (isRunning != null) {
                int ret = (Integer)isRunning.invoke(null);
                return (ret & 0xFF) != 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Moves only while the pager is idle. The target is compared with the last list index: with
     * start 20, current item 9 and totalSize 30, the target is 30, above 29, so only the
     * last-message toast appears. With isShowingToast false a toast appears only at the end.
     */
    private void motionNext(boolean isShowingToast, int type) {
        if (mPageState == ViewPager.SCROLL_STATE_IDLE) {
            int newPage = mPager.getCurrentItem() + 1;
            int currectedNewPage = newPage + mMessageList.getStart();

            if (currectedNewPage > mMessageList.totalSize() - 1) {
                if (isShowingToast) {
                    if (type == ToastBackTouch) {
                        Toast.makeText(mContext, R.string.str_backtrack_last, Toast.LENGTH_SHORT).show();
                    } else if (type == ToastMotionRecognize) {
                        Toast.makeText(mContext, R.string.str_motion_last, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, R.string.str_last_message, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (isShowingToast) {
                    if (type == ToastBackTouch) {
                        Toast.makeText(mContext, R.string.str_backtrack_next, Toast.LENGTH_SHORT).show();
                    } else if (type == ToastMotionRecognize) {
                        Toast.makeText(mContext, R.string.str_motion_next, Toast.LENGTH_SHORT).show();
                    }
                }
                mPager.setCurrentItem(newPage);
            }
        }
    }

    /**
     * Mirror of motionNext: with start 0 on item 0 the target is -1, so the first-message toast
     * appears and the page stays.
     */
    private void motionPrev(boolean isShowingToast, int type) {
        if (mPageState == ViewPager.SCROLL_STATE_IDLE) {
            int newPage = mPager.getCurrentItem() - 1;
            int currectedNewPage = newPage + mMessageList.getStart();
            if (currectedNewPage < 0) {
                if (isShowingToast) {
                    if (type == ToastBackTouch) {
                        Toast.makeText(mContext, R.string.str_backtrack_first, Toast.LENGTH_SHORT).show();
                    } else if (type == ToastMotionRecognize) {
                        Toast.makeText(mContext, R.string.str_motion_first, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, R.string.str_first_message, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (isShowingToast) {
                    if (type == ToastBackTouch) {
                        Toast.makeText(mContext, R.string.str_backtrack_previous, Toast.LENGTH_SHORT).show();
                    } else if (type == ToastMotionRecognize) {
                        Toast.makeText(mContext, R.string.str_motion_previous, Toast.LENGTH_SHORT).show();
                    }
                }
                mPager.setCurrentItem(newPage);
            }
        }
    }

    /**
     * Does nothing once finishing. With one message it only toasts. Otherwise left moves to the
     * next page and right to the previous, swapped when reverse is true; toasts are always
     * requested here.
     */
    private void GestureDetectedForFlicking(int mode, boolean reverse, boolean isNeedPlaySound) {
        if (isFinishing()) return;
        boolean isShowingToast = true;

        switch (mode) {
        case COMMAND_LEFT:
            if(FeatureConfig.isSlideLed())
                startLightWithLeftPattern();
            else
                startLightPattern();

            if (mMessageList.totalSize() == 1) {
                Toast.makeText(mContext,R.string.str_motion_only_one_message, Toast.LENGTH_SHORT).show();                
            } else {
				if( reverse ) {
                	motionPrev(isShowingToast, ToastMotionRecognize);
				}
				else {
					motionNext(isShowingToast, ToastMotionRecognize);
				}
            }
            break;

        case COMMAND_RIGHT:
            if(FeatureConfig.isSlideLed())
                startLightWithRightPattern();
            else
                startLightPattern();

            if (mMessageList.totalSize() == 1) {
                Toast.makeText(mContext,R.string.str_motion_only_one_message, Toast.LENGTH_SHORT).show();                
            } else {
				if( reverse ) {
                	motionNext(isShowingToast, ToastMotionRecognize);
				}
				else {
					motionPrev(isShowingToast, ToastMotionRecognize);
				}
            }
            break;
        }
    }

    /**
     * Prefixes the message with the thread id and a method name read from the current stack.
     */
    private static void log(String logMsg) {
        Thread current = Thread.currentThread();
        long tid = current.getId();
        StackTraceElement[] stack;
        stack = current.getStackTrace();
        String methodName = stack[3].getMethodName();

        String logbuffer = String.format("[%d] [%s] %s", tid, methodName, logMsg);
        Log.d(TAG, logbuffer);
    }

    /**
     * Falls back to the id and type the viewer was opened with when no page is current yet.
     */
    private void setCurrentPositionInfo() {
        if (mCurrentPage == null) {
            focused_id = mViewerData.getId();
            focused_msgType = mViewerData.getMsgType();
        } else {
            focused_id = mCurrentPage.getMsgId();
            focused_msgType = mCurrentPage.getMsgType();
        }
    }

    /**
     * Negative positions clamp to 0. The completion listener is registered before make, so a
     * completion delivered during make is not missed. When update returns false nothing is
     * rebuilt.
     */
    private void remakeMessageList(int position, int location) {
        int start;
        if (position < 0) {
            start = 0;
        } else {
            start = position;
        }

        if (MessageList.update(start, location)) {
            MessageList.addCompleteListener(location,mCompleteListener);
            MessageList.make(location);
        }
    }

    /**
     * Records the focused message, registers the listener and then asks MessageList where that
     * message now sits; the answer arrives in mGetNewPositionListener.
     */
    private void updateMessageList(int location) {
        setCurrentPositionInfo();
        MessageList.addGetNewPositionListener(location, mGetNewPositionListener);
        MessageList.GetNewPosition(location, focused_id, focused_msgType);
    }
    /**
     * Entry point of the reload chain: progress dialog, then GetNewPosition, then
     * remakeMessageList, then onMessageListComplete. Changes are ignored with no current page,
     * after a close request, or while finishing.
     */
    private final MessageList.DataSetChangedListener mDataSetChangedListener = new MessageList.DataSetChangedListener() {
        @Override
        public void onMessageListCursorChanged(boolean requestQuery) {
            if (mCurrentPage == null || mCurrentPage.isRequestClose || isFinishing() ){
                return;
            }
            showMakeListMsg(DetailedMessageViewer.this, true);
            updateMessageList(mViewerData.getLocation());
        }
    };


    private final MessageList.GetNewPositionListener mGetNewPositionListener = new MessageList.GetNewPositionListener() {
        @Override
        public void onCompleteGetNewPosition() {
            // A negative position means the focused message is no longer in the list, so the page
            // is marked for close and the viewer closes. Either way the progress dialog is
            // dismissed and the listener removed.
            mPosition = mMessageList.getNewPosition();
            if (!isFinishing()){
                if (mPosition >= 0) {
                    remakeMessageList(mPosition, mViewerData.getLocation());
                } else {
                    if (!isFinishing()){
                        if(mCurrentPage != null) {
                            mCurrentPage.isRequestClose = true;
                        }
                        Viewer.RequestCloseViewer(DetailedMessageViewer.this, mMessageList);
                    }
                }
            }
            showMakeListMsg(DetailedMessageViewer.this, false);
            MessageList.removeGetNewPositionListener(mViewerData.getLocation());
        }
    };

    /**
     * Reattaching the adapter makes the pager rebuild its pages from the new window before moving
     * to the list position without animation; the header is then reloaded through m_handler.
     */
    protected final MessageList.CompleteListener mCompleteListener = new MessageList.CompleteListener() {
        @Override
        public void onMessageListComplete() {
            if (!isFinishing()){
                showMakeListMsg(DetailedMessageViewer.this, false);
                if (mViewerData != null) {
                    mPager.setAdapter(mPageAdapter);
                    mPager.setCurrentItem(mMessageList.getPosition() - mMessageList.getStart(), false);
                    m_handler.sendEmptyMessage(LOAD_INITIAL_HEADER);
                }
                MessageList.removeCompleteListener(mViewerData.getLocation());
            }
        }
    };

    /**
     * Shares mProgDlog with showMakeLoadMsg and dismisses any open dialog before showing a new
     * one, so at most one progress dialog is open.
     */
    public void showMakeListMsg(Context context, boolean isShow) {
        if (isShow) {
            if (mProgDlog != null) {
                mProgDlog.dismiss();
                mProgDlog = null;
            }
            mProgDlog = MessageProgressPopup.showProgressPopup(context, MessageProgressPopup.SUB_TYPE_MAKE_MESSAGE_LIST);
        } else {
            if (mProgDlog != null) {
                mProgDlog.dismiss();
                mProgDlog = null;
            }
        }
    }

    /**
     * Loading-message variant shown while the pager settles; hiding it dismisses whichever dialog
     * is currently in mProgDlog.
     */
    public void showMakeLoadMsg(Context context, boolean isShow) {
        if (isShow) {
            if (mProgDlog != null) {
                mProgDlog.dismiss();
                mProgDlog = null;
            }
            mProgDlog = MessageProgressPopup.showProgressPopup(context, MessageProgressPopup.SUB_TYPE_LOADING_MESSAGE);
        } else {
            if (mProgDlog != null) {
                mProgDlog.dismiss();
                mProgDlog = null;
            }
        }
    }



    // Loads the header and buttons of the current page once the options menu is created
    private Handler m_handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(LOAD_INITIAL_HEADER == msg.what && !isFinishing()) {
                mCurrentPage = (DetailedMessageFragment)mFragmentMap.get(mPager.getCurrentItem());
                if (mCurrentPage == null) {
                    if (DEBUG)
                        Log.e(TAG, "CurrentPage is null");
                    mIsUnknownErrorOccured = true;
                    Viewer.RequestCloseViewer(DetailedMessageViewer.this, mMessageList);
                } else{
                    loadHeader();
                    initializeButtonLayout();
                    mCurrentPage.readMessage();
                }
            }
        }
    };

    /**
     * Keeps the MessageList position in step with the pager and asks for a wider window when the
     * user reaches either edge of the loaded range.
     */
    private class ViewPageNotifier {
        /**
         * Runs when an earlier window has loaded. It removes itself, reattaches the adapter so
         * pages are rebuilt, steps the list back through Viewer, then shows the position relative
         * to the new start.
         */
        private MessageList.PrevUpdateListener mPrevUpdateListener = new MessageList.PrevUpdateListener() {
            @Override
            public void onPrevUpdate() {
                if (!isFinishing()){
                    MmsConfig.showLoadingMsg(DetailedMessageViewer.this, false);
                    MessageList.removePrevUpdateListener(mViewerData.getLocation());
                    mPager.setAdapter(mPageAdapter);
                    Viewer.RequestPrevViewer(DetailedMessageViewer.this, mMessageList);
                    int currentPosition = mMessageList.getPosition() - mMessageList.getStart();
                    mPager.setCurrentItem(currentPosition);
                }
            }
        };

        /**
         * Same as the previous-window listener but steps the list forward after the later window
         * loads.
         */
        private MessageList.NextUpdateListener mNextUpdateListener = new MessageList.NextUpdateListener() {
            @Override
            public void onNextUpdate() {
                if (!isFinishing()){
                    MmsConfig.showLoadingMsg(DetailedMessageViewer.this, false);
                    MessageList.removeNextUpdateListener(mViewerData.getLocation());
                    mPager.setAdapter(mPageAdapter);
                    Viewer.RequestNextViewer(DetailedMessageViewer.this, mMessageList);
                    int currentPosition = mMessageList.getPosition() - mMessageList.getStart();
                    mPager.setCurrentItem(currentPosition);
                }
            }
        };

        /**
         * Compares pager item plus start with the list position to see which way the user moved
         * and tells Viewer. At an edge with no move, the window is extended: start 20 and size 10
         * cover 20..29, so settling on item 0 at position 20 requests previous, and
         * RESULT_UPDATE_LIST triggers prevUpdate.
         */
        public void onPageChanged(int newPage) {
            int resultValue = 0;

            if (mMessageList != null) {
                int currentPage = mMessageList.getPosition();    
                int correctedPage = newPage + mMessageList.getStart();

                if (mMessageList.totalSize() == 1) {
                    Toast.makeText(mContext, R.string.str_only_one_message, Toast.LENGTH_SHORT).show();
                } else if (correctedPage > currentPage) {
                    resultValue = Viewer.RequestNextViewer(DetailedMessageViewer.this, mMessageList);
                } else if (correctedPage < currentPage) {
                    resultValue = Viewer.RequestPrevViewer(DetailedMessageViewer.this, mMessageList);
                } else if (newPage == 0) {
                    resultValue = Viewer.RequestPrevViewer(DetailedMessageViewer.this, mMessageList);
                     processPrevScrollResult(resultValue);
                } else if (newPage == mMessageList.size() - 1) {
                    resultValue = Viewer.RequestNextViewer(DetailedMessageViewer.this, mMessageList);
                    processNextScrollResult(resultValue);
                }

                // A corrected page that still differs from the list position after the requests is
                // only logged.
                if (correctedPage != mMessageList.getPosition()) {
                    if (DEBUG) {
                            Log.e(TAG, "^^^^^^^^^^^^^^^^^^^Emergency^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^" + resultValue);
                            Log.e(TAG, "correctedPage :" + correctedPage + " , mMessageList.getPosition()" + mMessageList.getPosition());
                    }
                }
            }
        }
        /**
         * RESULT_UPDATE_LIST shows loading and waits for mPrevUpdateListener. A failed update and
         * no earlier message each toast; other results do nothing.
         */
        private void processPrevScrollResult(int resultValue) {
            switch (resultValue) {
            case MessageList.RESULT_UPDATE_LIST:
                MmsConfig.showLoadingMsg(DetailedMessageViewer.this, true);
                MessageList.addPrevUpdateListener(mViewerData.getLocation(), mPrevUpdateListener);
                MessageList.prevUpdate(mViewerData.getLocation());
                break;

            case MessageList.RESULT_FAIL_UPDATE_LIST:
                Toast.makeText(mContext, R.string.str_no_message, Toast.LENGTH_SHORT).show();
                break;

            case MessageList.RESULT_NO_MESSAGE:
                Toast.makeText(mContext, R.string.str_first_message, Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
            }
        }

        /**
         * Mirror of processPrevScrollResult for the later window; no message means the last one
         * was reached.
         */
        private void processNextScrollResult(int resultValue) {
            switch (resultValue) {
            case MessageList.RESULT_UPDATE_LIST:
                MmsConfig.showLoadingMsg(DetailedMessageViewer.this, true);
                MessageList.addNextUpdateListener(mViewerData.getLocation(), mNextUpdateListener);
                MessageList.nextUpdate(mViewerData.getLocation());
                break;
            case MessageList.RESULT_FAIL_UPDATE_LIST:
                Toast.makeText(mContext, R.string.str_no_message, Toast.LENGTH_SHORT).show();
                break;
            case MessageList.RESULT_NO_MESSAGE:
                Toast.makeText(mContext, R.string.str_last_message, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    }

    private class ViewerPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {
        }
        /**
         * Settling shows the loading dialog and idle hides it. On idle outside search mode the
         * page at the current item becomes mCurrentPage, its header and buttons refresh, it is
         * marked read and ViewPageNotifier updates the list position.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            mPageState = state;
            switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                showMakeLoadMsg(DetailedMessageViewer.this, false);
                if (!mIsSearchMode) {
                    mCurrentPage = (DetailedMessageFragment)mFragmentMap.get(mPager.getCurrentItem());
                    if(mCurrentPage != null) {
                        loadHeader();
                        updateButtonLayout();
                    
                        mCurrentPage.readMessage();
                        mViewPageNotifer.onPageChanged(mPager.getCurrentItem());
                    }
                }
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                showMakeLoadMsg(DetailedMessageViewer.this, true);
                break;
            } 
        }
    };

    /**
     * Ignores clicks less than 600 ms after the last accepted one, and ignored clicks do not move
     * that time. Accepted at 1000, a click at 1400 is dropped and one at 1700 is taken. A zero or
     * negative difference, from the same millisecond or a clock change, is accepted.
     */
    private class ButtonClickListener implements MsgButtonItem.OnBtnClickListener {
        private long EventTime = 0;
        @Override
        public void onClick(MsgButtonItem item) {            
            long CurrentTime = System.currentTimeMillis();
            long diffTime = CurrentTime - EventTime;
            if (0 < diffTime && diffTime < 600) {
                return;
            }else{
                EventTime = CurrentTime;
            }
            if (mCurrentPage == null) {
                return;
            }

            // Modes are set by the button layout methods. Send now (12) opens the conversation and
            // closes the viewer, and resend (13) does the same but keeps the viewer open. Reply
            // (3) needs a message type, edit (14) opens the draft and finishes, and 4 or 6 send
            // the preview.
            switch(item.getMode()) {
            case 12:
                Intent chatIntent = new Intent(DetailedMessageViewer.this, ChattingList.class);
                chatIntent.setData(Conversation.getUri(mCurrentPage.getThreadId()));
                chatIntent.putExtra("prompt_delivery", true);                
                chatIntent.putExtra("isResend", false);
                chatIntent.putExtra("isSms", mCurrentPage.getMsgType().equalsIgnoreCase("sms"));
                chatIntent.putExtra("msg_uri", mCurrentPage.getUri());
                startActivity(chatIntent);
                finish();
                break;
            case 3:
                if ( mCurrentPage.getMsgType() != null ) {
                    mCurrentPage.startComposeMessageActivity("reply", mCurrentPage.getUri());
                }
                break;
            case 4:
            case 6:
                mCurrentPage.btnSend();
                break;
            case 13:
                Intent resendIntent = new Intent(DetailedMessageViewer.this, ChattingList.class);
                resendIntent.setData(Conversation.getUri(mCurrentPage.getThreadId()));
                resendIntent.putExtra("prompt_delivery", true);                
                resendIntent.putExtra("isResend", true);
                resendIntent.putExtra("isSms", mCurrentPage.getMsgType().equalsIgnoreCase("sms"));
                resendIntent.putExtra("msg_uri", mCurrentPage.getUri());
                startActivity(resendIntent);

                break;
            case 14:
                mCurrentPage.startComposeMessageActivity("draft_message", mCurrentPage.getUri());
                finish();
                break;
            }

        }        
    }

    /**
     * Page count is the loaded window size, or 1 in search mode or while there is no list.
     */
    private class ViewerPagerAdapter extends FragmentStatePagerAdapter  {
        private LayoutInflater mInflater;

        public ViewerPagerAdapter(FragmentManager fm) {
            super(fm);
            mInflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            if (mIsSearchMode || mMessageList == null) {
                return 1;
            }
            
            return mMessageList.size();
        }

        /**
         * Maps the pager item to list index item + start; search mode always uses the list
         * position. If getPostViewerData fails the viewer closes with the error flag. Returns null
         * when there is no viewer data for that index.
         */
        @Override
        public Fragment getItem(int position) {   
            int correctedPosition;
            DetailedMessageFragment f = null;
            if (mMessageList != null) {
                if (mIsSearchMode) {
                    correctedPosition = mMessageList.getPosition();
                } else {
                    correctedPosition = position + mMessageList.getStart();    
                }
                ViewerData viewerData = mMessageList.getViewerData(correctedPosition);
                if (viewerData != null) {
                    f = DetailedMessageFragment.newInstance(viewerData);
                    if (mMessageList.getPostViewerData(DetailedMessageViewer.this, f, correctedPosition,
                            mViewerData) == false) {
                        if (!isFinishing()) {
                            if (DEBUG)
                                Log.e(TAG, "getPostViewerData is false");
                            mIsUnknownErrorOccured = true;
                            Viewer.RequestCloseViewer(DetailedMessageViewer.this, mMessageList);
                        }
                    }
                }
            } else if (mIsPreviewMode && mViewerData != null){
                f = DetailedMessageFragment.newInstance(mViewerData);
            }    
            return f;
        }
        
        /**
         * After an error, null is returned without creating a fragment. Each fragment is recorded
         * by item, subscribed to progress updates, and becomes mCurrentPage when none is set and
         * it sits at the current item.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mIsUnknownErrorOccured) {
                if (DEBUG)
                    Log.e(TAG, "instantiateItem : Unknown Error Occured");
                return null;
            }    
            DetailedMessageFragment f = (DetailedMessageFragment)super.instantiateItem(container, position);
            mFragmentMap.put(position, f);
            mObservable.addObserver(f);

            if (mCurrentPage == null && mPager.getCurrentItem() == position) {
                mCurrentPage = f;
                MmsConfig.showLoadingMsg(DetailedMessageViewer.this, false);
            }
            return f;
        }

        /**
         * Drops the fragment from the map and from progress updates, then clears it.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            DetailedMessageFragment f = (DetailedMessageFragment) mFragmentMap.get(position);
            mFragmentMap.remove(position);
            mObservable.deleteObserver(f);
            f.clear();
        }
    }

    /**
     * A fling counts as a page change when horizontal travel exceeds 120 px, vertical drift stays
     * under 200 px and horizontal speed exceeds 200. From x 400 to 250, with small drift and fast
     * enough, it goes to the next message; the opposite direction goes back. The event is reported
     * handled whenever both events exist.
     */
    private class SimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_Y_DISTANCE = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        private static final int SWIPE_MIN_X_DISTANCE = 120;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            boolean handled = false;
            if (e1 != null && e2 != null) {
                if (e1.getX() - e2.getX() > SWIPE_MIN_X_DISTANCE && Math.abs(e1.getY() - e2.getY()) < SWIPE_MIN_Y_DISTANCE
                     && Math.abs(vX) > SWIPE_THRESHOLD_VELOCITY) {
                    Viewer.RequestNextViewer(DetailedMessageViewer.this, mMessageList);
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_X_DISTANCE
                    && Math.abs(e1.getY() - e2.getY()) < SWIPE_MIN_Y_DISTANCE && Math.abs(vX) > SWIPE_THRESHOLD_VELOCITY) {
                    Viewer.RequestPrevViewer(DetailedMessageViewer.this, mMessageList);
                }                    
                handled = true;

            }
            return handled;
        }
    }

    private class SimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Velocity is span change divided by the time delta, and small slow changes are
            // ignored. Each fast step moves m_nScaleValue by one, and the font level changes only
            // when value/4 changes: 8 to 9 stays at level 2, while 11 to 12 moves to level 3. At
            // 19 or 0 the counter stops and each step tries the level directly.
            if (!ChattingStyle.isSimpleHomeMode()) {
                float distance = Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan());
                float velocity = distance / detector.getTimeDelta();

                if ((velocity *100) > 20) {
                    if (detector.getScaleFactor() > 1) {
                        if (m_nScaleValue < 19) {
                            int oldIndex = m_nScaleValue / 4;
                            m_nScaleValue++;
                            int sIndex = m_nScaleValue / 4;
                            if (oldIndex == sIndex) {
                                return true;
                            }
                        }

                        int level = FontLevel.getFontSizeLevel();
                        if (level < FontLevel.MAX_FONT_SIZE_LEVEL) {
                            level++;
                            FontLevel.setFontSizeLevel(level);
                            // Only the visible page resizes during the pinch; onScaleEnd brings
                            // the other cached pages to the same level.
                            DetailedMessageFragment viewerFragment = (DetailedMessageFragment)mFragmentMap.get(mPager.getCurrentItem());
                            if (viewerFragment != null) {
                              viewerFragment.setTextSize(FontLevel.mFontSizeTable[level]);
                            }
                        }
                    } else {
                        if (m_nScaleValue > 0) {
                            int oldIndex = m_nScaleValue / 4;
                            m_nScaleValue--;
                            int sIndex = m_nScaleValue / 4;
                            if (oldIndex == sIndex) {
                                return true;
                            }
                        }

                        int level = FontLevel.getFontSizeLevel();
                        if (level > FontLevel.MIN_FONT_SIZE_LEVEL) {
                            level--;
                            FontLevel.setFontSizeLevel(level);
                            DetailedMessageFragment viewerFragment = (DetailedMessageFragment)mFragmentMap.get(mPager.getCurrentItem());
                            if (viewerFragment != null) {
                              viewerFragment.setTextSize(FontLevel.mFontSizeTable[level]);
                            }
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Applies the final level to every fragment the adapter holds, so pages next to the
            // current one show the same size when swiped to.
            if (!ChattingStyle.isSimpleHomeMode()) {
                int level = FontLevel.getFontSizeLevel();                
                Set<Map.Entry<Integer, Object>> viewerSet = mFragmentMap.entrySet();
                Iterator<Map.Entry<Integer, Object>> iter = viewerSet.iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, Object> entry = iter.next();
                    DetailedMessageFragment viewerFragment = (DetailedMessageFragment)entry.getValue();
                    viewerFragment.setTextSize(FontLevel.mFontSizeTable[level]);
                }
            }
        }
    }

    /**
     * Logs its creation and each change.
     */
    private class MotionRecogObserver extends ContentObserver {
        public MotionRecogObserver(Handler handler) {
            super(handler);
            Log.d(TAG, "MotionRecogObserver()");
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d(TAG, "MotionRecogObserver - onChange()");
        }
    }
    
    /**
     * A lid-state broadcast with value false (cover closed) releases the camera engine; opening
     * the cover does not restart it.
     */
    private final BroadcastReceiver mSmartFlipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SMART_COVER_OPEN)) {
                boolean open = intent.getBooleanExtra("value", false);
                 // cover close
                if (!open) {
                    if(FeatureConfig.isIRSensorModel() == false) {
                        unregisterMotionDetectorSettingObserver();
                        ReleaseVTSGestureDetector();
                    }
                }
            }
        }
    };

    /**
     * Registration and unregistration test the same condition, so receivers stay paired. The cover
     * receiver is exported, while the progress receiver below is not.
     */
    private void registerBroadcastForFlip() {
        if (mIsEnableMotion && isEnableMotionRecognition()) {
            IntentFilter intentFilter = new IntentFilter(SMART_COVER_OPEN);
            registerReceiver(mSmartFlipReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
    }
    private void unregisterBroadcastForFlip() {
        if (mIsEnableMotion && isEnableMotionRecognition()) {
            unregisterReceiver(mSmartFlipReceiver);
        }
    }

    /**
     * Tracks registration so unregisterBroadcastForProgress never unregisters twice, which would
     * throw IllegalArgumentException.
     */
    private boolean isRegisteredProgressReceiver = false;

    private void registerBroadcastForProgress() {
        if(!mIsPreviewMode){
            registerReceiver(mHttpProgressReceiver, mHttpProgressFilter, Context.RECEIVER_NOT_EXPORTED);
            isRegisteredProgressReceiver = true;
        }
    }

    private void unregisterBroadcastForProgress() {
        if (!mIsPreviewMode) {
            if (isRegisteredProgressReceiver) {
                unregisterReceiver(mHttpProgressReceiver);
                isRegisteredProgressReceiver = false;
            }
        }
    }

    private void startLightPattern(){}

    private void stopLightPattern() {}
    
    private void startLightWithRightPattern() {}
    private void startLightWithLeftPattern() {}

    /**
     * Sensor enable and disable requests run on this handler. Callers remove pending messages of
     * the same kind first, so repeated requests collapse into one.
     */
    private Handler mCtlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Handler - handleMessage() = " + msg.what);

            switch(msg.what) {
                case MSG_HANDLER_MOTION_ENABLE:
                    if(isEnableMotionRecognition()) {
                        IRSensorRegister();
                    }
                    break;

                case MSG_HANDLER_MOTION_DISABLE:
                    IRSensorUnregister();
                    break;
            }
        }
    };

    /**
     * Returns early once a SensorManager is held. If the sensor type is missing, the manager is
     * kept anyway, so later calls also return early until IRSensorUnregister clears it. On success
     * a motion-status broadcast with motion 1 and the package name is sent.
     */
    private void IRSensorRegister() {
        if(DEBUG) Log.e(TAG, "getMotionRecogSensor()");

        if(mSensorManager != null) {
            Log.e(TAG, "Already get a reference to the sensor service!");
            return;
        }
        mSensorManager  = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorMotioRecog = mSensorManager.getDefaultSensor(SENSOR_TYPE_MOTION_RECOG);
        if (mSensorMotioRecog == null) {
            Log.e(TAG, "Failure! No Motion Recognition.");
        }
        else {
            mSensorManager.registerListener(this, mSensorMotioRecog, SensorManager.SENSOR_DELAY_NORMAL);
            Intent iconIntent = new Intent();
            iconIntent.putExtra("motion", 1);
            iconIntent.putExtra("package",getApplicationContext().getPackageName());
            iconIntent.setAction("com.almero.action.motionstatus");
            getApplicationContext().sendBroadcast(iconIntent);
        }
    }
    
    /**
     * Broadcasts motion 0 only if the sensor was registered, and always clears the manager so a
     * later register can start again.
     */
    private void IRSensorUnregister() {
        if(DEBUG) Log.e(TAG, "freeMotionRecogSensor()");

        if(mSensorMotioRecog != null) {
            mSensorManager.unregisterListener(this);
            mSensorMotioRecog = null;
            Intent iconIntent = new Intent();
            iconIntent.putExtra("motion", 0);
            iconIntent.putExtra("package", getApplicationContext().getPackageName());
            iconIntent.setAction("com.almero.action.motionstatus");
            getApplicationContext().sendBroadcast(iconIntent);
        }
        mSensorManager = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Left and right recognition commands flip pages through GestureDetectedForFlicking without
     * reversal, and a back-wave finishes the activity. Events from other sensor types are ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int recogCommand = COMMAND_NONE;
        boolean soundFlag = false;
        String soundPath = null;

        getContentResolver();

        if(event.sensor.getType() == SENSOR_TYPE_MOTION_RECOG) {
            if(mSensorMotioRecog != null) {
                if (soundFlag) {
                    MessageUtils.startPlayback(this, soundPath);
                }

                if (recogCommand == COMMAND_LEFT || recogCommand == COMMAND_RIGHT) {
                    GestureDetectedForFlicking(recogCommand, false,false);
                }

                if (recogCommand == COMMAND_BACK_WAVE) {
                    finish();
                }
            }
        }
    }
    
    private boolean isEnableMotionRecognition() {
        boolean result = false;

        return result;
    }
    
    /**
     * The receiver is created on the first registration and set to null on unregistration. On
     * ACTION_USER_PRESENT it queues the sensor enable when motion recognition is on.
     */
    private void controlKeyguardBroadcastReceiver(boolean bRegister) {
        Log.d(TAG, "controlKeyguardBroadcastReceiver() = "+bRegister);

        if(bRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);

            if (mKeyguardBroadcastReceiver == null) {
                mKeyguardBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction(); 
                        Log.d(TAG, "KeyguardBroadcast - onReceive() = " + intent);
    
                        if(action != null) {
                            if(action.equals(Intent.ACTION_SCREEN_OFF)) {
                                Log.d(TAG, "ACTION_SCREEN_OFF:");
                            }
                            else if(action.equals(Intent.ACTION_SCREEN_ON)) {
                                Log.d(TAG, "ACTION_SCREEN_ON:");
                            }
                            else if(action.equals(Intent.ACTION_USER_PRESENT)) {
                                Log.d(TAG, "ACTION_USER_PRESENT:");

                                if(isEnableMotionRecognition()) {
                                    mCtlHandler.removeMessages(MSG_HANDLER_MOTION_ENABLE);
                                    Message msg = mCtlHandler.obtainMessage(MSG_HANDLER_MOTION_ENABLE);
                                    mCtlHandler.sendMessage(msg);
                                }  
                                controlMotionRecogObserver(true);                         
                            }
                        }
                    }
                };
            }

            if (mKeyguardBroadcastReceiver != null) {
                registerReceiver(mKeyguardBroadcastReceiver, intentFilter);
            }
        }
        else {
            if (mKeyguardBroadcastReceiver != null) {
                unregisterReceiver(mKeyguardBroadcastReceiver);
                mKeyguardBroadcastReceiver = null;
            }                
        }
    }

    private void controlMotionRecogObserver(boolean bRegister) {
        Log.d(TAG, "controlMotionRecogObserver() = "+bRegister);
    }

    /**
     * While the keyguard restricts input, sensor start waits for the unlock broadcast; otherwise
     * it is queued now.
     */
    private void IRSensorResume() {
        if(mKeyGuardManager == null) {
            mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        }

        Log.d(TAG, "KeyGuard = "+mKeyGuardManager.inKeyguardRestrictedInputMode());

        if (mKeyGuardManager.inKeyguardRestrictedInputMode()) {
            controlKeyguardBroadcastReceiver(true);
        }
        else {
            if(isEnableMotionRecognition()) {
                mCtlHandler.removeMessages(MSG_HANDLER_MOTION_ENABLE);
                Message msg = mCtlHandler.obtainMessage(MSG_HANDLER_MOTION_ENABLE);
                mCtlHandler.sendMessage(msg);
            }
            controlMotionRecogObserver(true);
        }
    }

    /**
     * Drops the unlock receiver and queues the sensor disable, replacing any disable already
     * pending.
     */
    private void IRSensorPause() {
        controlKeyguardBroadcastReceiver(false);        

        // Motion recognition        
        controlMotionRecogObserver(false);
        mCtlHandler.removeMessages(MSG_HANDLER_MOTION_DISABLE);
        Message msg = mCtlHandler.obtainMessage(MSG_HANDLER_MOTION_DISABLE);
        mCtlHandler.sendMessage(msg);
    }

    /**
     * Raises the font level by one when below the maximum, applies it to the current page and then
     * to every cached page, and toasts. Returns false in simple home mode.
     */
    private boolean motion_zoomin() {
    	boolean handled = false;
        if (!ChattingStyle.isSimpleHomeMode()) {
            int level = FontLevel.getFontSizeLevel();
            if (level < FontLevel.MAX_FONT_SIZE_LEVEL) {
                level++;
                FontLevel.setFontSizeLevel(level);
                DetailedMessageFragment viewerFragment = (DetailedMessageFragment)mFragmentMap.get(mPager.getCurrentItem());
                if (viewerFragment != null) {
                    viewerFragment.setTextSize(FontLevel.mFontSizeTable[level]);
                }
            }

            Set<Map.Entry<Integer, Object>> viewerSet = mFragmentMap.entrySet();
            Iterator<Map.Entry<Integer, Object>> iter = viewerSet.iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, Object> entry = iter.next();
                DetailedMessageFragment viewerFragment = (DetailedMessageFragment)entry.getValue();
                viewerFragment.setTextSize(FontLevel.mFontSizeTable[level]);
            }
            Toast.makeText(mContext, R.string.str_motion_zoomin, Toast.LENGTH_SHORT).show();

            handled = true;
        }

        return handled;
    }

    /**
     * Mirror of motion_zoomin: lowers the level by one when above the minimum, applies it to all
     * cached pages and toasts.
     */
    private boolean motion_zoomout() {
    	boolean handled = false;
        if (!ChattingStyle.isSimpleHomeMode()) {
            int level = FontLevel.getFontSizeLevel();
            if (level > FontLevel.MIN_FONT_SIZE_LEVEL) {
                level--;
                FontLevel.setFontSizeLevel(level);
                DetailedMessageFragment viewerFragment = (DetailedMessageFragment)mFragmentMap.get(mPager.getCurrentItem());
                if (viewerFragment != null) {
                  viewerFragment.setTextSize(FontLevel.mFontSizeTable[level]);
                }
            }

            Set<Map.Entry<Integer, Object>> viewerSet = mFragmentMap.entrySet();
            Iterator<Map.Entry<Integer, Object>> iter = viewerSet.iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, Object> entry = iter.next();
                DetailedMessageFragment viewerFragment = (DetailedMessageFragment)entry.getValue();
                viewerFragment.setTextSize(FontLevel.mFontSizeTable[level]);
            }

            Toast.makeText(mContext, R.string.str_motion_zoomout, Toast.LENGTH_SHORT).show();
            
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events whose source equals 64 are consumed unless isFocusMode is set; all others
        // follow normal dispatch.
        if(event.getSource() == 64 && !isFocusMode) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
