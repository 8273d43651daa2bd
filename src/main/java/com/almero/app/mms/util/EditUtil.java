/*
 * Shared base for a message composer screen. It wires the send, attach and history buttons, builds
 * the attach and context popup menus, turns picked media into checked, resized and stored
 * attachments, and turns the editor's content into SMS rows or MMS send requests. A subclass
 * supplies the concrete MmsEdit view and two content rules, and most other work goes through
 * mEditor, whose live counts feed ContentsCount and so decide which attach items are offered.
 * Picker results come back with the REQUEST_CODE_* values and are added through setMedia, which
 * returns an error code. Sending, reserving and loading run on plain threads that report to a
 * caller's Handler with the EVENT_* and LOAD_MESSAGE_* codes, and all temporary parts share one
 * time-based message id until removeTempPart clears it.
 */
package com.almero.app.mms.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.provider.TelephonyExtend;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.mms.ContentType;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.GenericPduEx;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.PduPersisterEx;
import com.google.android.mms.pdu.SendReq;
import com.almero.app.mms.AudioPlayTimeException;
import com.almero.app.mms.ContentRestrictionException;
import com.almero.app.mms.ExceedMessageSizeException;
import com.almero.app.mms.OutofCountException;
import com.almero.app.mms.R;
import com.almero.app.mms.ResolutionException;
import com.almero.app.mms.UnsupportContentTypeException;
import com.almero.app.mms.VideoResolutionException;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.dom.smil.parser.SmilXmlSerializer;
import com.almero.app.mms.model.AudioModel;
import com.almero.app.mms.model.ContentRestriction;
import com.almero.app.mms.model.ContentRestrictionFactory;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.model.SmilHelper;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.model.VCalendarModel;
import com.almero.app.mms.model.VCardModel;
import com.almero.app.mms.model.VideoModel;
import com.almero.app.mms.transaction.MessageSender;
import com.almero.app.mms.transaction.MmsMessageSender;
import com.almero.app.mms.transaction.SmsSendConstants;
import com.almero.app.mms.transaction.SmsSenderService;
import com.almero.app.mms.transaction.SmsSenderServiceforLGT;
import com.almero.app.mms.ui.ChattingEditorFragment;
import com.almero.app.mms.ui.ComposeOptionSetActivity;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.SlideDurationEditActivity;
import com.almero.app.mms.ui.SubjectEditText;
import com.almero.app.mms.ui.mmsedit.AttachSupportedContent;
import com.almero.app.mms.ui.mmsedit.ContentsCount;
import com.almero.app.mms.ui.mmsedit.EditNotifier;
import com.almero.app.mms.ui.mmsedit.MmsEdit;
import com.almero.app.mms.ui.mmsedit.component.AttachListPopupWindow;
import com.almero.app.mms.ui.mmsedit.pickerui.SlidePickerActivity;
import com.almero.app.mms.ui.mmsedit.pickerui.SpanPickerActivity;
import com.almero.app.mms.ui.mmsedit.slideeditor.SlideModelEdit;
import com.almero.app.mms.ui.mmsedit.spaneditor.AttachSpan;
import com.almero.app.mms.ui.mmsedit.spaneditor.SpanEdit;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.ui.widget.MsgPopupSimpleListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.w3c.dom.smil.SMILDocument;

/**
 * Subclasses implement createEditorView, checkMessageContents and skipTextModel. Both constructors
 * call createEditorView before init, and the hosting activity must already contain every view that
 * init looks up by id.
 */
public abstract class EditUtil {
    private static final String TAG = "EditUtil";
  /**
   * Because this is a compile-time true, LOG always formats and writes its line; a false value
   * would turn every LOG call into a no-op.
   */
  private static final boolean DEBUG = true;  
    protected Context mContext;
    protected MmsEdit mEditor;
    protected Fragment mFragment;
    private IEditUtil mIEditUtil;
    private ContentsCount mContentsCounter;
    /**
     * Last message type decided by updateCounter. isSmsState, isMmsState and the memory checks
     * read it, and updateCounter compares the new type against it to detect a switch from SMS to
     * MMS.
     */
    private int mMsgType = MESSAGE_TYPE_SMS;
    protected OnMediaModelChangeListener mMediaModelChangeListener = null;
    private boolean mReadReport = false;
    private boolean mDeliveryReport = false;
    /**
     * Set through setFromNumByDualnum. When a vendor flag in FeatureConfig is on, true makes SMS
     * sending take the sender number from SettingEnvPersister instead of the phone number.
     */
    private boolean mFromnumSetByDual = false;
    /**
     * Reservation time in milliseconds, 0 meaning none. It is filled from the send option screen
     * or a loaded draft and cleared by reset.
     */
    private long mReserveTime = 0;
    /**
     * Index of the slide last opened through onSlideContextMenu; -1 means none, and the slide menu
     * ignores delete and duration choices while it is -1.
     */
    private int mSelectSlideIndex = -1;
    /**
     * Editor content type of the media last clicked, mapped to a MEDIA_* value only when the user
     * picks Change in the media menu.
     */
    private int mSelectType = MEDIA_UNKNOWN;
    /**
     * Model of the media last clicked; the media menu reads it and clears it after any choice.
     */
    private MediaModel mSelectModel = null;
    /**
     * 0 until getTempMessageId first needs it; after that a millisecond timestamp used as the
     * owning message id of every temporary part until removeTempPart sets it back to 0.
     */
    private long mTempMessageId;
    /**
     * At most one single-button or two-button dialog is kept here; each compose call dismisses the
     * previous one before building a new one.
     */
    private AlertDialog mComposeAlertDialog;
    /**
     * Progress popup shared by send, load and resize; showProgDlgMsg closes an old one first, and
     * changeDialogMsg only changes its text while it is showing.
     */
    private ProgressDialog mProgDlog;
    /**
     * Recipient text restored from a loaded draft; for MMS drafts it is each address followed by
     * ';'.
     */
    private String mLoadMessageAddress;
    
    private ImageButton mSendButton;
    private ImageButton mAttachButton;
    private TextView mTextCounter;
    private View mHistoryButton;
    private AttachListPopupWindow mMenuDialog;
    private View mDivideBar;
    private View mEditorPannel;
    /**
     * Inputs to updateByIME: whether the soft keyboard is up, and whether the history button may
     * be shown at all.
     */
    private boolean mImeActive = false;
    private boolean mHistoryButtonEnable = false;
    /**
     * Set by checkSMSOlny when storage is short; while true the attach button shows only a toast
     * and the body length is capped at the SMS byte limit.
     */
    private boolean mSMSOnly = false;
    
    /**
     * Suffixes shown in the text counter: after the SMS count, or alone for MMS.
     */
    private static final String MSGINFO_SMS_TYPE = "SMS";
    private static final String MSGINFO_MMS_TYPE = "MMS";
    
    protected SubjectEditText mSubjectEditor;
    protected LinearLayout mSubjectLayout;
    /**
     * Given to the subject editor only when createSubjectView builds it, so setSubjectNotifier
     * must run before the subject is shown for that editor to receive it.
     */
    private EditNotifier mSubjectNotifier = null;
    
    /**
     * What values for the callback Handler used while attaching; in this class only
     * EVENT_CALLBACK_ATTACH_EDITOR is sent, with the prepared MediaModel as obj.
     */
    public static final int EVENT_CALLBACK_ATTACH_MEDIA              = 100;
    public static final int EVENT_CALLBACK_ATTACH_VCARD              = 101;
    public static final int EVENT_CALLBACK_ATTACH_START              = 102;
    public static final int EVENT_CALLBACK_ATTACH_END                = 103;
    public static final int EVENT_CALLBACK_ATTACH_EDITOR             = 104;
    public static final int EVENT_CALLBACK_ATTACH_TEXT               = 110;
    public static final int EVENT_CALLBACK_ATTACH_ONLY_TEXT          = 111;
    public static final int EVENT_CALLBACK_ATTACH_BYTE               = 112;
    
    /**
     * What values sent by the threaded load: ATTACH carries the slideshow in obj and the load type
     * in arg1, SELECT_UI carries the URI, TOAST_MSG a string resource in arg1, and FINISH marks a
     * failure or the end of loadSlideshowModelForHandler.
     */
    public static final int LOAD_MESSAGE_ATTACH                      = 10;
    public static final int LOAD_MESSAGE_FINISH                      = 11;
    public static final int LOAD_MESSAGE_SELECT_UI                   = 12;
    public static final int LOAD_MESSAGE_TOAST_MSG                   = 20;
    
    /**
     * Load types passed through loading; DRAFT restores recipients, reserve time and report flags,
     * and FORWARD prefixes the subject with FW.
     */
    public static final int LOAD_TYPE_DRAFT                          = 1;
    public static final int LOAD_TYPE_FORWARD                        = 2;
    public static final int LOAD_TYPE_EDIT                           = 3;
    public static final int LOAD_TYPE_ORIGIN_REPLY                   = 4;
    
    public static final int TOAST_MSG_QUEUED                         = 0;
    public static final int TOAST_MSG_EXPIRED                        = 1;
    
    // String for sending UI data
    public static final String MMSMSG_URI                            = "mmsmsg_uri";
    /**
     * The SMS keys hold the same strings as the MMS keys, so a Bundle written under one name is
     * read under the other.
     */
    public static final String SMSMSG_URI                            = "mmsmsg_uri";
    public static final String MMSMSG_RECIPIENTS                     = "mmsmsg_recipients";
    public static final String SMSMSG_RECIPIENTS                     = "mmsmsg_recipients";
    public static final String MMSMSG_THREADID                       = "mmsmsg_threadid";    
     
    // send, reserve, preview
    public static final int EVENT_MMSMSG_ERROR_MESSAGE               = -1;
    /**
     * What values posted to the caller's Handler by progressMmsMessage, progressSmsMessage and
     * progressReserveMessage; -1 reports a failure to store or to send.
     */
    public static final int EVENT_MMSMSG_SEND_MESSAGE                = 0;
    public static final int EVENT_MMSMSG_RESERVE_MESSAGE             = 1;
    public static final int EVENT_MMSMSG_PREVIEW_MESSAGE             = 2;
    public static final int EVENT_MMSMSG_DRAFT_MESSAGE               = 3;
    public static final int EVENT_MMSMSG_ADD_CONTACT                 = 4;
    
    /**
     * The leading zeros make these octal literals; every digit is below 8, so the values are
     * simply 0 to 6.
     */
    public static final int MEDIA_UNKNOWN                            = 00000;
    public static final int MEDIA_IMAGE                              = 00001;
    public static final int MEDIA_VIDEO                              = 00002;
    public static final int MEDIA_SOUND                              = 00003;
    public static final int MEDIA_VCARD                              = 00004;
    public static final int MEDIA_VCALENDAR                          = 00005;
    public static final int MEDIA_TEXT                               = 00006;
    
    /**
     * Keys for getMenuPopupListMethod; any other value makes it throw.
     */
    public static final int MENU_POPUPLIST_ATTACH                    = 00000;
    public static final int MENU_POPUPLIST_CONTACT                   = 00001;
    public static final int MENU_POPUPLIST_SLIDE_EDIT                = 00002;
    public static final int MENU_POPUPLIST_MEDIA_MODEL               = 00003;
    public static final int MENU_POPUPLIST_EDITOR_ADD                = 00004;
    
    /**
     * The two values getMessageType can return; updateCounter switches on exactly these.
     */
    public static final int MESSAGE_TYPE_SMS = 1;
    public static final int MESSAGE_TYPE_MMS = 3;
    
    /**
     * Kinds of MMS work for makeMmsMessage and progressMmsMessage; the kind selects the provider
     * box the request is stored in and the message the Handler gets afterwards.
     */
    public static final int MMS_MESSAGE_SEND = 1;
    public static final int MMS_MESSAGE_RESERVE = 2;
    public static final int MMS_MESSAGE_PREVIEW = 3;
    public static final int MMS_MESSAGE_DRAFT = 4;
    public static final int MMS_MESSAGE_SYSTEM_RESTART = 5;
    
    public static final int SLIDE_DURATION_MIN = 1000;
    public static final int SLIDE_DURATION_MAX = 100000;
    
    // Dialog Kind
    public static final int DIALOG_TWO_BTN                           = 00002;
    /**
     * composeTwoBtnDialog shows OK and Cancel for DIALOG_TWO_OK_BTN and Yes and No for any other
     * kind. These share values with DIALOG_NORMAL and DIALOG_FOCUS_CHANGE_TO, which do not clash
     * because kind and type are separate arguments.
     */
    public static final int DIALOG_TWO_OK_BTN                        = 00003;
    
    public static final int DIALOG_NORMAL                            = 00002;    
    /**
     * Passed as type: single-button dialogs act on exit, focus change, wrong number and invalid
     * number, while two-button dialogs act on exit, paging, memory and picker types when the
     * positive button is pressed.
     */
    public static final int DIALOG_EXIT                              = 00001;
    public static final int DIALOG_FOCUS_CHANGE_TO                   = 00003;
    public static final int DIALOG_RSV_SET_PAGING                    = 00006;
    public static final int DIALOG_EXIT_NO_SAVE_DRAFT                = 00007;
    public static final int DIALOG_SEND_PAGING                       = 8;
    public static final int DIALOG_HAS_WRONG_NUM                     = 9;
    public static final int DIALOG_MMS_MEMORY                        = 11;    
    
    public static final int DIALOG_INVALID_EDIT_TONUMBER             = 15;
    public static final int DIALOG_SEND_PICKER_UI                    = 14;
    
    // Intent Kind
    public static final int REQUEST_CODE_TAKE_PICTURE                = 11;
    public static final int REQUEST_CODE_ATTACH_IMAGE                = 10;
    public static final int REQUEST_CODE_TAKE_VIDEO                  = 13;
    public static final int REQUEST_CODE_ATTACH_VIDEO                = 12;
    public static final int REQUEST_CODE_RECORD_SOUND                = 15;
    public static final int REQUEST_CODE_ATTACH_SOUND                = 14;
    public static final int REQUEST_CODE_ADD_VCARD                   = 18;
    public static final int REQUEST_CODE_SEND_OPTION_SET             = 19;
    public static final int REQUEST_CODE_ATTACH_DRAWING              = 20;
    public static final int REQUEST_CODE_ATTACH_MULTI_IMAGE          = 21;
    public static final int REQUEST_CODE_ATTACH_MULTI_VIDEO          = 22;
    public static final int REQUEST_CODE_ATTACH_CLIPBOARD            = 23;
    public static final int REQUEST_CODE_ADD_VCALENDAR               = 24;
    public static final int REQUEST_CODE_ATTACH_GALLERY              = 25;
    public static final int REQUEST_CODE_TAKE_CAMERA                 = 26;
    public static final int REQUEST_CODE_PHONEBOOK_FOR_MSGBODY       = 200;
    public static final int REQUEST_CODE_EMAIL_FOR_MSGBODY           = 201;
    public static final int REQUEST_CODE_PDUPART_PICKER              = 301;
    public static final int REQUEST_CODE_SLIDE_PICKER                = 302;    
    public static final int REQUEST_CODE_FROM_EDIT                   = 501;
    public static final int REQUEST_CODE_SLIDE_DURATION              = 401;

    // Ok is 0
    public static final int OK                                       = 0;
    /**
     * Not an error: getTokenAttachmentError returns resource 0 for it, as for OK.
     */
    public static final int DOING_RESIZE                             = -1000;
    // Error Code
    public static final int UNKNOWN_ERROR                            = -1;
    public static final int UNSUPPORTED_TYPE                         = -2;
    public static final int UNSUPPORTED_RESOLUTION                   = -3;      
    public static final int NONE_EXISTED_URI                         = -4;
    public static final int VIDEO_SIZE_EXCEEDED                      = -20;
    public static final int IMAGE_TOO_LARGE                          = -10;
    public static final int IMAGE_COUNT_EXCEEDED                     = -11;
    public static final int SOUND_COUNT_EXCEEDED                     = -12;
    public static final int VIDEO_COUNT_EXCEEDED                     = -13;
    public static final int CONTENT_COUNT_EXCEEDED                   = -14;
    public static final int MESSAGE_SIZE_EXCEEDED                    = -30;
    public static final int SOUND_PLAY_TIME_EXCEEDED                  = -50;
    public static final int DUPLICATED_MEDIA                         = -40;
    public static final int HAS_NOT_AVAILABLE_VCARD                  = -60;
        
    // Names of temporary parts
    private static final String FILE_PREFIX = "FILE_";
    private static final String VCARD_FILE_PREFIX = "VCARD_FILE_";
    private static final String VCARD_FILE_EXTENSION = ".vcf";
    
    public static final String DEFAULT_INPUT_METHOD_ID = "com.google.android.googlequicksearchbox/com.google.android.voicesearch.ime.VoiceInputMethodService";
    
    // SMS Send Option Confirm Define
    private static final int SMS_NOT_OPTION_SET = 00000;
    /**
     * Values of the SMS confirm option: delivery adds 1 and read adds 2, so 3 means both.
     * readSmsMessage compares against these exact values.
     */
    private static final int SMS_RECEIVE_CONFIRM_ONLY = 00001;
    private static final int SMS_READ_CONFIRM_ONLY = 00002;
    private static final int SMS_CONFIRM_OPTION_ALL = 00003;
        
    /**
     * Item ids for the attach popup window filled in intiAttachMenu. The anonymous
     * attachPopupListMehod declares its own ATTACH_MENU_CONTACT and ATTACH_MENU_VOICE_RECODE,
     * which hide these two inside that block.
     */
    final private int ATTACH_MENU_GALLERY = 10;
    final private int ATTACH_MENU_CAMERA = 20;
    final private int ATTACH_MENU_MUSIC = 30;
    final private int ATTACH_MENU_VOICE_RECODE = 40;
    final private int ATTACH_MENU_CONTACT = 50;
    final private int ATTACH_MENU_CALENDAR = 60;
        
    /**
     * Column index of x_send_read_confirm in SMS_BODY_PROJECTION, read by readSmsMessage next to
     * the SMS_*_INDEX constants.
     */
    private static final int SMS_SEND_OPTION = 3;
    /**
     * Type 3 is the draft type in the SMS provider, so deletes with this clause touch only drafts.
     */
    private static final String SMS_DRAFT_WHERE = "type=3";

    public static final int EVENT_SMSMSG_INSERT = 1;
    
    /**
     * Last popup built by composeMenuPopupList, kept so dismissMenuPopupList can close it.
     */
    private AlertDialog menu_popupList = null;
    
    /**
     * Implemented by the host: onMediaModelChangeReqest gets a MEDIA_* type and the media source
     * when Change is picked in the media menu, and onMessageLoadComplete runs after a message has
     * been loaded.
     */
    public interface OnMediaModelChangeListener {
        public void onMediaModelChangeReqest(int type, String path);
        public void onMessageLoadComplete();
    }

    /**
     * Each popup kind pairs a builder that fills the adapter with a handler that receives the
     * chosen item id; the ids are private to each implementation.
     */
    public interface MenuPopoupListMethod {
        public void initPopupList(MsgPopupSimpleListAdapter adapter, boolean smsOnly);
        public void selectPopupList(int list_id);
    }

    /**
     * Single-button dialog listener. OK only dismisses and the follow-up runs in onDismiss, so it
     * also runs when back closes the dialog or when a new compose call dismisses this one.
     */
    private class OnDialogSingleCloseButtonListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
        private int mType;
        
        public OnDialogSingleCloseButtonListener(int type) {
            mType = type;
        }
        
        public void onDismiss(DialogInterface dialog) {
            onFinishDialog();
        }

        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
            }
        }

        /**
         * Types not listed here only close the dialog.
         */
        private void onFinishDialog() {
            switch (mType) {           
                case DIALOG_EXIT :
                    if(mIEditUtil != null) {
                        mIEditUtil.finishActivity();
                    }
                    break;
        
                case DIALOG_FOCUS_CHANGE_TO :
                    if (mIEditUtil != null) {
                        mIEditUtil.requestFocusRecipientsEditor();
                    }
                    break;
                case DIALOG_HAS_WRONG_NUM :
                       if (mIEditUtil != null) {
                           mIEditUtil.viewToNumList();
                       }
                       break; 
                case DIALOG_INVALID_EDIT_TONUMBER: {
                    if(mIEditUtil != null) {
                        mIEditUtil.removeRecipientsEditorText();
                        mIEditUtil.requestFocusRecipientsEditor();
                    }
                    break;
                }
            }
        }
    };    

    /**
     * Acts for the positive button only; composeTwoBtnDialog gives the negative button a null
     * listener, so it just closes.
     */
    private class OnTwoBtnDialogPositiveBtnListener implements DialogInterface.OnClickListener {
        private int mType;
        
        public OnTwoBtnDialogPositiveBtnListener(int type) {
            mType = type;
        }
        
        public void onClick(DialogInterface dialog, int which) {
            
            switch (mType) {
                case DIALOG_MMS_MEMORY :
                {
                    // Opens the system screen for managing storage so the user can free space for
                    // MMS.
                    Intent intent = new Intent("android.intent.action.MANAGE_PACKAGE_STORAGE");
                    ((Activity)mContext).startActivity(intent);
                    break;
                }
                case DIALOG_EXIT :
                case DIALOG_EXIT_NO_SAVE_DRAFT:
                    if(mIEditUtil != null) {
                        mIEditUtil.finishActivity();
                    }
                    break;
                case DIALOG_SEND_PAGING :
                    if(mIEditUtil != null) {
                        mIEditUtil.sendMessage(true);
                    }
                    break;
                case DIALOG_RSV_SET_PAGING :
                    if(mIEditUtil != null) {
                        mIEditUtil.reserveMessage(true);
                    }
                    break;
                case DIALOG_SEND_PICKER_UI :
                    runPickerActivity();
                    break;
                default :
                    break;
            }
        }
    };
        
    /**
     * createEditorView runs inside this base constructor, before any subclass field initializer,
     * so an implementation must not rely on its own instance fields. init comes after it because
     * the counter callbacks and listeners read mEditor.
     */
    public EditUtil(Fragment fragment) {
        mFragment = fragment;
        // The activity is read once here, so the fragment must already be attached for mContext to
        // be usable as an Activity.
        mContext = fragment.getActivity();
        mEditor = createEditorView();
        mEditor.setEditActionListener(mEditActionListener);
        init();
    }
        
    /**
     * Form used without a fragment; init casts the context to Activity, so it must be one.
     */
    public EditUtil(Context context) {
        mContext = context;
        mEditor = createEditorView();
        mEditor.setEditActionListener(mEditActionListener);
        init();
    }
    
    /**
     * Connects ContentsCount to the editor's live counts, so each getEnable*Count always reflects
     * the current attachments. It then finds the bottom-bar views in the activity, expects each to
     * exist, and sets the click listeners for send, attach and history.
     */
    private void init() {
        mContentsCounter = new ContentsCount(new ContentsCount.Attached() {
            @Override
            public int attachedImage() {
                return mEditor.getImageCount();
            }

            @Override
            public int attachedVideo() {
                return mEditor.getVideoCount();
            }

            @Override
            public int attachedAudio() {
                return mEditor.getAudioCount();
            }

            @Override
            public int attachedVCard() {
                return mEditor.getVCardCount();
            }

            @Override
            public int attachedVCalendar() {
                return mEditor.getVCalendarCount();
            }

            @Override
            public int attachedTotal() {
                return mEditor.getMediaCount();
            }
        });
        mSendButton = (ImageButton) ((Activity) mContext).findViewById(R.id.send_button);
        mSendButton.setOnClickListener(mBtnListener);
        mAttachButton = (ImageButton)((Activity) mContext).findViewById(R.id.attach_button);
        mAttachButton.setOnClickListener(mBtnListener);
        mTextCounter = (TextView)((Activity) mContext).findViewById(R.id.text_counter);
        mHistoryButton = ((Activity) mContext).findViewById(R.id.history_button);
        // History finishes the activity, guarded by the same click throttle as the other buttons.
        mHistoryButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // ignore fast repeated clicks
                if (isClickedButton()) return;
                if(mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }});
        mDivideBar = ((Activity) mContext).findViewById(R.id.layout_bar);
        mEditorPannel = ((Activity) mContext).findViewById(R.id.editor_panel) ;   
        setSendButtonText();
    }
    
    /**
     * Returns the view if it already exists, else inflates its ViewStub. After inflation the stub
     * is gone from the layout, so later calls must find the view by viewId; only an Activity
     * context can search views, hence the exception.
     */
    protected final View getStubView(int stubId, int viewId){
        if(!(mContext instanceof Activity)) {
            throw new IllegalArgumentException();
        }
        View view = ((Activity)mContext).findViewById(viewId);
        if(view == null){
            ViewStub stub = (ViewStub)((Activity) mContext).findViewById(stubId);
            view = stub.inflate();
        }
        return view;
    }

    /**
     * checkMessageContents decides whether a loaded slideshow can enter this editor directly or
     * needs the picker; skipTextModel marks media that survive part selection even when their
     * source is not selected.
     */
    protected abstract MmsEdit createEditorView();
    protected abstract boolean checkMessageContents(SlideshowModel model);
    protected abstract boolean skipTextModel(MediaModel media);
    
    public void setOnMediaModelChangeListener(OnMediaModelChangeListener listener) {
        mMediaModelChangeListener = listener;
    }
    
    public OnMediaModelChangeListener getOnMediaModelChangeListener() {
        return mMediaModelChangeListener;
    }
     
    /**
     * Called lazily by showSubject. It also hands over mSubjectNotifier and the default hint,
     * because hideSubject drops both view references and the next show sets them up again.
     */
    private void createSubjectView() {
        mSubjectLayout = (LinearLayout) getStubView(R.id.compose_view_subject_editor_stub, R.id.compose_view_subject_editor);
        mSubjectEditor = (SubjectEditText)mSubjectLayout.findViewById(R.id.subject_editor);
        mSubjectEditor.setNotifier(mSubjectNotifier);
        setSubjectHint(R.string.subject_hint);
    }
    
    public void setEditUtilInterface(IEditUtil editUtil) {
        mIEditUtil = editUtil;
    }
    
    /**
     * Resolves the title resource and builds the same dialog as the String form.
     */
    public void composeMenuPopupList(int title_id, final int type, final boolean smsOnly) {
        composeMenuPopupList(mContext.getString(title_id), type, smsOnly);
        
    }
    
    /**
     * Builds a fresh list dialog each time. The chosen MenuPopoupListMethod fills the adapter;
     * taps on disabled rows are ignored, and an enabled row passes its list id, not its position,
     * back to the same method.
     */
    public void composeMenuPopupList(String title, final int type, final boolean smsOnly) {
        
        final MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter(mContext);
        final MenuPopoupListMethod method = getMenuPopupListMethod(type);
        method.initPopupList(adapter, smsOnly);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {     
            @Override   
            public void onClick(DialogInterface dialog, int which) {
                if(adapter.isItemEnabled(which)) {
                    method.selectPopupList(adapter.getListItemId(which));
                }
            }
        });
        builder.setTitle(title);
        builder.setNegativeButton(android.R.string.cancel, null);
        menu_popupList = builder.create();
        menu_popupList.show();

    }

    /**
     * Maps a MENU_POPUPLIST_* key to its implementation; an unknown key throws RuntimeException.
     */
    protected MenuPopoupListMethod getMenuPopupListMethod(int type) {
        MenuPopoupListMethod method;
        switch (type) {
            case MENU_POPUPLIST_ATTACH:      method = attachPopupListMehod;     break;
            case MENU_POPUPLIST_CONTACT:     method = contactPopupListMehod;    break;
            case MENU_POPUPLIST_SLIDE_EDIT:  method = slidePopupListMehod;      break;
            case MENU_POPUPLIST_MEDIA_MODEL: method = mediamodelPopupListMehod; break;
            case MENU_POPUPLIST_EDITOR_ADD:  method = editorPopupListMehod;     break;
            default:
                throw new RuntimeException("not used type");
        }
        return method;
    }

    /**
     * Offers only what still fits: each media entry appears when ContentsCount reports at least
     * one free slot of that kind. In SMS-only mode the media entries are skipped and only the
     * contact entry is added.
     */
    private MenuPopoupListMethod attachPopupListMehod = new MenuPopoupListMethod (){

        @Override
        public void initPopupList(MsgPopupSimpleListAdapter adapter, boolean smsOnly) {
            if (!smsOnly) {
                if (getEnableImageCount() > 0) {
                    addAttachMenuClipboard(ATTACH_MENU_CLIPBOARD, adapter);
                    addAttachMenuPhoto(ATTACH_MENU_PHOTO, adapter);                     
                }
                if (getEnableImageCount() > 0)
                    addAttachMenuCamera(ATTACH_MENU_TAKE_PICTURE, adapter);
                if (getEnableVideoCount() > 0 )    
                    addAttachMenuVideo(ATTACH_MENU_VIDEO, adapter);
                if (getEnableVideoCount() > 0)
                    addAttachMenuCamcorder(ATTACH_MENU_CAMCORDER, adapter);
                if (getEnableSoundCount() > 0) {
                    addAttachMenuVoiceSound(ATTACH_MENU_VOICE_SOUND, adapter);
                    addAttachMenuVoiceRecord(ATTACH_MENU_VOICE_RECODE, adapter);
                }
                if (getEnableImageCount() > 0)
                    addAttachMenuDrawing(ATTACH_MENU_DRAW, adapter);
            } 
            // Added even in SMS-only mode, since it leads to the contact menu whose number and
            // e-mail entries insert plain text.
            addAttachMenuContact(ATTACH_MENU_CONTACT, adapter);
            if (MmsConfig.isXEnableVCalendarAttach()) {
                if (!smsOnly && getEnableVCalendarCount() > 0)
                    addAttachMenuVCalendar(ATTACH_MENU_VCALENDAR, adapter);
            }
        }

        // Local to this anonymous class. ATTACH_MENU_CONTACT and ATTACH_MENU_VOICE_RECODE here
        // hide the outer fields, so inside this block they are 6 and 5, not 50 and 40.
        private static final int ATTACH_MENU_PHOTO          = 0;
        private static final int ATTACH_MENU_TAKE_PICTURE   = 1;
        private static final int ATTACH_MENU_VIDEO          = 2;
        private static final int ATTACH_MENU_CAMCORDER      = 3;
        private static final int ATTACH_MENU_VOICE_SOUND    = 4;
        private static final int ATTACH_MENU_VOICE_RECODE   = 5;
        private static final int ATTACH_MENU_CONTACT        = 6;
        private static final int ATTACH_MENU_DRAW           = 7;
        private static final int ATTACH_MENU_CLIPBOARD      = 8;
        private static final int ATTACH_MENU_VCALENDAR      = 9;
        
        @Override
        public void selectPopupList(int list_id) {
            switch (list_id) {
                case ATTACH_MENU_PHOTO:         photo_attach();     break;
                case ATTACH_MENU_TAKE_PICTURE:  take_picture();     break;
                case ATTACH_MENU_VIDEO:         video_attach();     break;
                case ATTACH_MENU_CAMCORDER:     record_video();     break;
                case ATTACH_MENU_VOICE_SOUND:   sound_attach();     break;
                case ATTACH_MENU_VOICE_RECODE:  record_attach();    break;
                case ATTACH_MENU_VCALENDAR:     vcalendar_attach(); break; 
                // Opens a second popup instead of a picker, with the current SMS-only state
                // deciding whether the vCard item appears.
                case ATTACH_MENU_CONTACT:       composeMenuPopupList(R.string.str_attach_contact, MENU_POPUPLIST_CONTACT, isSMSOnly());  break;
                case ATTACH_MENU_DRAW:          drawing_attach();   break;
                case ATTACH_MENU_CLIPBOARD:     clipboard_attach(); break;
            }
        }        
    };
    
    /**
     * Number and e-mail entries are always offered; the vCard entry needs the config switch, a
     * non-SMS-only mode and a free vCard slot.
     */
    private MenuPopoupListMethod contactPopupListMehod = new MenuPopoupListMethod (){

        @Override
        public void initPopupList(MsgPopupSimpleListAdapter adapter, boolean smsOnly) {
            addDecorateMenuPhoneNum(CONTACT_MENU_PHONE_NUM, adapter);
            addDecorateMenuPhoneEmail(CONTACT_MENU_PHONE_EMAIL, adapter);
            if (MmsConfig.isXEnableVCardAttach()) {
                if (!smsOnly && getEnableVCardCount() > 0)
                    addAttachMenuVCard(CONTACT_MENU_VCARD, adapter);
            }
        }

        private static final int CONTACT_MENU_PHONE_NUM   = 0;
        private static final int CONTACT_MENU_PHONE_EMAIL = 1;
        private static final int CONTACT_MENU_VCARD       = 2;
        
        @Override
        public void selectPopupList(int list_id) {
            switch (list_id) {
                case CONTACT_MENU_PHONE_NUM:    phone_num_attach();     break;
                case CONTACT_MENU_PHONE_EMAIL:  phone_email_attach();   break;
                case CONTACT_MENU_VCARD:        vcard_attach();         break;
            }
        }        
    };
    
    /**
     * Subject add or remove is offered only outside SMS-only mode.
     */
    private MenuPopoupListMethod editorPopupListMehod = new MenuPopoupListMethod (){

        @Override
        public void initPopupList(MsgPopupSimpleListAdapter adapter, boolean smsOnly) {
            addEditorMenuContact(EDITOR_ADD_MENU_CONTACT, adapter);
            if (!smsOnly) {
                addDecorateMenuSubject(EDITOR_ADD_MENU_SUBJECT, adapter);
            }
            addDecorateMenuPhoneNum(EDITOR_ADD_MENU_NUMBER, adapter);
            addDecorateMenuPhoneEmail(EDITOR_ADD_MENU_EMAIL, adapter);
        }

        private static final int EDITOR_ADD_MENU_CONTACT    = 0;
        private static final int EDITOR_ADD_MENU_SUBJECT    = 1;
        private static final int EDITOR_ADD_MENU_NUMBER     = 2;
        private static final int EDITOR_ADD_MENU_EMAIL      = 3;
        
        @Override
        public void selectPopupList(int list_id) {
            switch (list_id) {
                case EDITOR_ADD_MENU_CONTACT:    add_contact();      break;
                // subject_view toggles the subject; updateByIME then re-evaluates the history
                // button, which hides while a subject shows.
                case EDITOR_ADD_MENU_SUBJECT :   subject_view();     
                                                 updateByIME();     break;
                case EDITOR_ADD_MENU_NUMBER:     phone_num_attach(); break;
                case EDITOR_ADD_MENU_EMAIL:      phone_email_attach();break;
            }
        }        
    };
    
    /**
     * Does nothing when no attach menu is open.
     */
    public void closeAttachMenu() {
        if(mMenuDialog != null) {
            mMenuDialog.dismiss();
            mMenuDialog = null;
        }
    }
    
    /**
     * Uses the outer ATTACH_MENU_* ids, which mAttachItemSelectedListener switches on.
     */
    private void intiAttachMenu(AttachListPopupWindow menu ) {
        menu.AddItem(ATTACH_MENU_GALLERY, mContext.getString(R.string.str_attachFile_gallery),  R.drawable.msg_ic_add_gallery );
        menu.AddItem(ATTACH_MENU_CAMERA,  mContext.getString(R.string.str_attachFile_camera),   R.drawable.msg_ic_add_camera );
        menu.AddItem(ATTACH_MENU_MUSIC,   mContext.getString(R.string.str_attachFile_music),    R.drawable.msg_ic_add_music );
        menu.AddItem(ATTACH_MENU_CONTACT, mContext.getString(R.string.str_attachFile_contacts), R.drawable.msg_ic_add_contacts );
        menu.AddItem(ATTACH_MENU_CALENDAR, mContext.getString(R.string.str_attachFile_calendar), R.drawable.msg_ic_add_calendar );
        menu.AddItem(ATTACH_MENU_VOICE_RECODE, mContext.getString(R.string.str_attachFile_add_rec), R.drawable.msg_ic_add_rec );       
    }
    
    /**
     * Each entry checks its remaining count first and shows a toast instead of opening a picker
     * when that kind is full. The popup is dismissed and dropped after any tap, including one on
     * an id not handled here.
     */
    private AttachListPopupWindow.OnItemSelected mAttachItemSelectedListener = new AttachListPopupWindow.OnItemSelected() {
        public void onClick(int id) {
            switch (id) {
                // Gallery and camera share one check, since either an image or a video can come
                // back from them.
                case ATTACH_MENU_GALLERY :
                    if (enableAttachImageVideo()) {
                        gallery_attach();
                    } else {
                        Toast.makeText(mContext, R.string.str_fail_attach_max_count_image_video, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ATTACH_MENU_CAMERA:
                    if (enableAttachImageVideo()) {
                        take_camera();
                    } else {
                        Toast.makeText(mContext, R.string.str_fail_attach_max_count_image_video, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ATTACH_MENU_MUSIC:
                    if (getEnableSoundCount() > 0) {
                        sound_attach();
                    } else {
                        Toast.makeText(mContext, R.string.str_fail_attach_max_count_sound, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ATTACH_MENU_VOICE_RECODE:
                    if (getEnableSoundCount() > 0) {
                        record_attach();
                    } else {
                        Toast.makeText(mContext, R.string.str_fail_attach_max_count_sound, Toast.LENGTH_SHORT).show();
                    }
                    break;            
                case ATTACH_MENU_CONTACT:
                    if (getEnableVCardCount() > 0) {
                        vcard_attach();
                    } else {
                        Toast.makeText(mContext, R.string.str_fail_attach_max_count_vcard, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ATTACH_MENU_CALENDAR:
                    if (getEnableVCalendarCount() > 0) {
                        vcalendar_attach();
                    } else {
                        Toast.makeText(mContext, R.string.str_fail_attach_max_count_vcalendar, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            if(mMenuDialog != null) {
                mMenuDialog.dismiss();
                mMenuDialog = null;
            }
        }
        // True when at least one image or one video slot is free; for example 0 images and 2
        // videos left still allow the gallery.
        private boolean enableAttachImageVideo() {
            boolean enableImage = false;
            boolean enableVideo = false;
            
            if (getEnableImageCount() > 0) {
                enableImage = true;
            }
            if (getEnableVideoCount() > 0) {
                enableVideo = true;
            }
            return enableImage || enableVideo;
        }
    };
    
    /**
     * Send and attach share the one-second guard in isClickedButton with history and the editor
     * callbacks, so a tap on any of them blocks the others for that second.
     */
    private View.OnClickListener mBtnListener = new View.OnClickListener() {
        public void onClick(View v) {
            // ignore fast repeated clicks
            if (isClickedButton() || v == null) return;
            if (v.equals(mSendButton)) {
                if (mIEditUtil != null) {
                    mIEditUtil.composeSendMessage();
                }
            } else if (v.equals(mAttachButton)) {
                showAttachMenu();
            }
        }
    };
    
    /**
     * Both items act on mSelectSlideIndex, set by onSlideContextMenu just before this popup opens.
     */
    private MenuPopoupListMethod slidePopupListMehod = new MenuPopoupListMethod (){

        private static final int SLIDE_MENU_SLIDE_DELETE        = 0;
        private static final int SLIDE_MENU_SET_DURATION        = 1;
        
        @Override
        public void initPopupList(MsgPopupSimpleListAdapter adapter, boolean smsOnly) {
            addSlideMenuSlideDelete(SLIDE_MENU_SLIDE_DELETE, adapter);
            addSlideMenuSetDuration(SLIDE_MENU_SET_DURATION, adapter);
        }
        
        @Override
        public void selectPopupList(int selectId) {
            
            switch (selectId) {
                case SLIDE_MENU_SLIDE_DELETE:
                    if (-1 != mSelectSlideIndex) {
                        // delete the selected slide
                        mEditor.removeSlide(mSelectSlideIndex);
                    }
                    break;

                case SLIDE_MENU_SET_DURATION:
                    if (-1 != mSelectSlideIndex) {
                        // edit the duration of the selected slide
                        showDurationDialog();
                    }
                    break;
            }
        }
    };
    
    /**
     * Kept so dismissMenuPopupList can close an open duration dialog.
     */
    private AlertDialog mDialogDuration = null;    
    /**
     * The dialog works in whole seconds; multiplying by 1000 turns the result back into the
     * milliseconds the editor stores.
     */
    SlideDurationEditActivity.OnDurationSetListener durationListener = new SlideDurationEditActivity.OnDurationSetListener() {
    
        public void onDurationSet(int id, int dur) {
            setDuration(id, dur * 1000);
        }
    };
    
    /**
     * Turns the slide's millisecond duration into whole seconds with integer division, so 5500 ms
     * opens as 5 and saving 5 writes back 5000. The slide index and total count are passed along
     * for the dialog.
     */
    private void showDurationDialog() {
        int duration = mEditor.getDuration(mSelectSlideIndex);
        
        mDialogDuration =
                new SlideDurationEditActivity(mContext, 0, durationListener,
                        (duration / 1000),
                        mSelectSlideIndex, mEditor.getTotalSlideCount());
        // Asks for the soft keyboard to be shown as soon as the dialog opens.
        mDialogDuration.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        mDialogDuration.show();
    }
        
    /**
     * Acts on mSelectModel and mSelectType, set by onMediaModelClickEvent before this popup opens.
     */
    private MenuPopoupListMethod mediamodelPopupListMehod = new MenuPopoupListMethod (){

        private static final int MEDIA_MODEL_MENU_MEDIA_CHANGE  = 0;
        private static final int MEDIA_MODEL_MENU_MEDIA_DELETE  = 1;
        private static final int MEDIA_MODEL_MENU_MEDIA_VIEW    = 2;

        @Override
        public void initPopupList(MsgPopupSimpleListAdapter adapter, boolean smsOnly) {
            addMediaModelMenuMediaChange(MEDIA_MODEL_MENU_MEDIA_CHANGE, adapter);
            addMediaModelMenuMediaDelete(MEDIA_MODEL_MENU_MEDIA_DELETE, adapter);
            // View is offered only for image, audio and video types and application/ogg.
            if (mSelectModel != null && isPreviewFile(mSelectModel.getContentType())) {
                addMediaModelMenuMediaView(MEDIA_MODEL_MENU_MEDIA_VIEW, adapter);
            }
        }        
        
        private boolean isPreviewFile(String mimeType) {
            if (TextUtils.isEmpty(mimeType)) {
                return false;
            }
            if (mimeType.startsWith("image/") ||
                    mimeType.startsWith("audio/") ||
                    mimeType.startsWith("video/") ||
                    mimeType.equalsIgnoreCase("application/ogg") ){
                return true;
            }
            return false;
        }
        
        @Override
        public void selectPopupList(int selectId) {
            switch (selectId) {              
                case MEDIA_MODEL_MENU_MEDIA_CHANGE:
                    // Types that match no case below reach the listener as MEDIA_UNKNOWN.
                    int editUtilType = EditUtil.MEDIA_UNKNOWN;
                    
                    // map the editor's media type to the EditUtil media type
                    switch(mSelectType){
                        case MmsEdit.SLIDE_CONTENT_IMAGE:
                            editUtilType = EditUtil.MEDIA_IMAGE;
                            break;
                        case MmsEdit.SLIDE_CONTENT_VIDEO:
                            editUtilType = EditUtil.MEDIA_VIDEO;
                            break;
                        case MmsEdit.SLIDE_CONTENT_AUDIO:
                            editUtilType = EditUtil.MEDIA_SOUND;
                            break;
                        case MmsEdit.SLIDE_CONTENT_VCARD:
                            editUtilType = EditUtil.MEDIA_VCARD;
                            break;
                        case MmsEdit.SLIDE_CONTENT_VCALENDAR:
                            editUtilType = EditUtil.MEDIA_VCALENDAR;
                            break;                      
                    }
                    // Needs both a listener and a selected model; otherwise Change does nothing.
                    if(getOnMediaModelChangeListener() != null && mSelectModel != null) {
                        getOnMediaModelChangeListener().onMediaModelChangeReqest(
                                editUtilType, mSelectModel.getSrc());
                    }
                    break;
                case MEDIA_MODEL_MENU_MEDIA_DELETE:
                    if (mSelectModel != null) {
                        // delete the selected media
                        mEditor.removeMedia(mSelectModel.getSrc());
                    }
                    break;
                case MEDIA_MODEL_MENU_MEDIA_VIEW:
                    if (mSelectModel != null) {
                        LOG("mSelectModel.getUri() : " + mSelectModel.getUri());
                        LOG("mSelectModel.getContentType() : " + mSelectModel.getContentType());
                    }
                    
                    if (mSelectModel != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (ContentType.isImageType(mSelectModel.getContentType())) {
                            intent.setDataAndType(mSelectModel.getUri(), mSelectModel.getContentType());
                            intent.putExtra("gallery_photoview", "callby_message");
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        } else if (ContentType.isAudioType(mSelectModel.getContentType()) ||
                                "application/ogg".equals(mSelectModel.getContentType()) ) {
                            intent.setDataAndType(mSelectModel.getUri(), "audio/*");
                            String title = ContentsUtil.getMediaTitle(mContext, mSelectModel.getUri());
                            if (title != null) {
                                intent.putExtra("com.almero.app.music.content_title", title);
                            }
                            
                        } else if (ContentType.isVideoType(mSelectModel.getContentType())) {
                            intent.setData(mSelectModel.getUri());
                            intent.putExtra("DisableShare", true);
                        }
                        // With no app able to view the content, a toast replaces the crash.
                        try {
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
            
            // Cleared after any choice so a later menu cannot act on a stale model.
            mSelectModel = null;
         }        
    };
    
    /**
     * Photo always uses the multi-select picker.
     */
    private void photo_attach() {
        photo_multi_attach();
    }
    
    /**
     * Two vendor flags choose the single-video picker; everything else gets the multi-select
     * picker with the remaining video count.
     */
    private void video_attach() {
        if (!FeatureConfig.isSKTVendor() && !FeatureConfig.isLGVendor()) {
            video_multi_attach();
        } else {             
            video_single_attach();
        }        
    }

    /**
     * Each attach helper has two forms: the fragment form is used whenever this object was built
     * from a fragment, otherwise only the context is given; the request code tells the result
     * handler what came back.
     */
    public void photo_single_attach() {
        if (mFragment != null) {
            MessageUtils.selectImage(mContext, mFragment, REQUEST_CODE_ATTACH_IMAGE);
        } else {
            MessageUtils.selectImage(mContext, REQUEST_CODE_ATTACH_IMAGE);
        }
    }
    
    public void video_single_attach() {
        if (mFragment != null) {
            MessageUtils.selectVideo(mContext, mFragment, REQUEST_CODE_ATTACH_VIDEO);
        } else {
            MessageUtils.selectVideo(mContext, REQUEST_CODE_ATTACH_VIDEO);
        }
    }

    /**
     * The remaining image count from ContentsCount is passed to the helper with the request code.
     */
    public void photo_multi_attach() {
        if (mFragment != null) {
            MessageUtils.selectMultiImage(mContext, mFragment, REQUEST_CODE_ATTACH_MULTI_IMAGE, getEnableImageCount());
        } else {
            MessageUtils.selectMultiImage(mContext, REQUEST_CODE_ATTACH_MULTI_IMAGE, getEnableImageCount());
        }
    }
    
    public void video_multi_attach() {
        if (mFragment != null) {
            MessageUtils.selectMultiVideo(mContext, mFragment, REQUEST_CODE_ATTACH_MULTI_VIDEO, getEnableVideoCount());
        } else {
            MessageUtils.selectMultiVideo(mContext, REQUEST_CODE_ATTACH_MULTI_VIDEO, getEnableVideoCount());
        }
    }
    
    /**
     * Hands over the remaining image, video and combined counts; the combined count follows the
     * vendor rule in getEnableImageVideoCount.
     */
    protected void  gallery_attach() {
        if (mFragment != null) {
            MessageUtils.gallery_attach(mContext, 
                    mFragment, 
                    REQUEST_CODE_ATTACH_GALLERY, 
                    getEnableImageCount(), 
                    getEnableVideoCount(),
                    getEnableImageVideoCount());
        } else {
            MessageUtils.gallery_attach(mContext, 
                    REQUEST_CODE_ATTACH_GALLERY, 
                    getEnableImageCount(), 
                    getEnableVideoCount(),
                    getEnableImageVideoCount());            
        }
    }
    
    /**
     * The current total media size is passed to the camera helper together with the request code.
     */
    protected void take_camera() {
        if (mFragment != null) {
            MessageUtils.take_camera(mContext, 
                    mFragment, 
                    REQUEST_CODE_TAKE_CAMERA,
                    mEditor.getMediaSize());
        } else {
            MessageUtils.take_camera(mContext, 
                    REQUEST_CODE_TAKE_CAMERA,
                    mEditor.getMediaSize());
        }
    }
    
    protected void take_picture() {
        if (mFragment != null) {
            MessageUtils.takePicture(mContext, mFragment, REQUEST_CODE_TAKE_PICTURE);
        } else {
            MessageUtils.takePicture(mContext, REQUEST_CODE_TAKE_PICTURE);
        }
    }
    /**
     * Like take_camera, the current total media size goes to the recording helper.
     */
    protected void record_video() {
        if (mFragment != null) {
            MessageUtils.recordVideo(mContext, mFragment, REQUEST_CODE_TAKE_VIDEO, 
                    mEditor.getMediaSize());
        } else {
            MessageUtils.recordVideo(mContext, REQUEST_CODE_TAKE_VIDEO, 
                    mEditor.getMediaSize());
        }
    }
    public void sound_attach() {
        if (mFragment != null) {
            MessageUtils.selectAudio(mContext, mFragment, REQUEST_CODE_ATTACH_SOUND);
        } else {
            MessageUtils.selectAudio(mContext, REQUEST_CODE_ATTACH_SOUND);
        }
    }

    /**
     * Voice recording also receives the current media size.
     */
    public void record_attach() {
        if (mFragment != null) {
            MessageUtils.recordSound(mContext, mFragment, REQUEST_CODE_RECORD_SOUND,
                    mEditor.getMediaSize());
        } else {
            MessageUtils.recordSound(mContext, REQUEST_CODE_RECORD_SOUND,
                    mEditor.getMediaSize());
        }
    }
    
    public void vcard_attach() {
        if (mFragment != null) {
            MessageUtils.selectVCard(mContext, mFragment, REQUEST_CODE_ADD_VCARD);
        } else {
            MessageUtils.selectVCard(mContext, REQUEST_CODE_ADD_VCARD);
        }
    }

    public void vcalendar_attach() {
        if (mFragment != null) {
            MessageUtils.selectVCalendar(mContext, mFragment, REQUEST_CODE_ADD_VCALENDAR);
        } else {
            MessageUtils.selectVCalendar(mContext, REQUEST_CODE_ADD_VCALENDAR);
        }
    }
    
    public void drawing_attach() {
        if (mFragment != null) {
            MessageUtils.drawing(mContext, mFragment, REQUEST_CODE_ATTACH_DRAWING);
        } else {
            MessageUtils.drawing(mContext, REQUEST_CODE_ATTACH_DRAWING);
        }
    }
    
    public void phone_num_attach() {
        if (mFragment != null) {
            MessageUtils.selectPhoneNum(mContext, mFragment, REQUEST_CODE_PHONEBOOK_FOR_MSGBODY);
        } else {
            MessageUtils.selectPhoneNum(mContext, REQUEST_CODE_PHONEBOOK_FOR_MSGBODY);
        }
    }
    
    public void phone_email_attach() {
        if (mFragment != null) {
            MessageUtils.selectPhoneEmail(mContext, mFragment, REQUEST_CODE_EMAIL_FOR_MSGBODY);
        } else {
            MessageUtils.selectPhoneEmail(mContext, REQUEST_CODE_EMAIL_FOR_MSGBODY);
        }
    }

    /**
     * The remaining image count is passed, as clipboard content is attached as images.
     */
    private void clipboard_attach() {
        if (mFragment != null) {
            MessageUtils.selectClipboard(mContext, mFragment, REQUEST_CODE_ATTACH_CLIPBOARD, getEnableImageCount());
        } else {
            MessageUtils.selectClipboard(mContext, REQUEST_CODE_ATTACH_CLIPBOARD, getEnableImageCount());
        }
    }
    
    /**
     * When the subject holds focus, focus moves to the body first so it does not stay on a view
     * that is about to hide.
     */
    public void subject_view() {
        if (isSubjectShowing()) {
            if (hasSubjectFocus()) {
                setFocus();
            }
            hideSubject();
        } else {
            showSubject();
        }
    }
    
    /**
     * Delegates to the host; nothing happens when no IEditUtil is set.
     */
    private void add_contact() {
        if (mIEditUtil != null) {
            mIEditUtil.goComposerForContact();
        }
    }
    protected void addAttachMenuPhoto(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_attach_photo));
    }
    protected void addAttachMenuVideo(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_attach_video));
    }
    protected void addAttachMenuCamera(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_take_picture));
    }
    protected void addAttachMenuCamcorder(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_record_video));
    }
    protected void addAttachMenuVoiceSound(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_attach_music));
    }
    protected void addAttachMenuVoiceRecord(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_voice_record));
    }
    protected void addAttachMenuContact(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_attach_contact));
    }
    protected void addAttachMenuVCard(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_attach_vcard));
    }
    protected void addAttachMenuVCalendar(int menu_id,MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_attach_vcalendar));
    }
    
    protected void addAttachMenuDrawing(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_attach_drawing));
    }
    
    protected void addDecorateMenuPhoneNum(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_phone_num));
    }
    protected void addDecorateMenuPhoneEmail(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_phone_email));
    }
    
    protected void addAttachMenuClipboard(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.str_attach_clipboard));
    }
    
    /**
     * The label depends on the current state: remove when a subject shows, add otherwise.
     */
    protected void addDecorateMenuSubject(int menu_id, MsgPopupSimpleListAdapter adapter) {
        if (isSubjectShowing()) {
            adapter.addItem(menu_id, mContext.getString(R.string.str_delete_subject));
        } else {
            adapter.addItem(menu_id, mContext.getString(R.string.add_subject));
        }
    }
        
    protected void addEditorMenuContact(int menu_id, MsgPopupSimpleListAdapter adapter) {
        adapter.addItem(menu_id, mContext.getString(R.string.menu_add_contact));
    }
    protected void addSlideMenuSlideDelete(int menu_id, MsgPopupSimpleListAdapter adapter) {
       adapter.addItem(menu_id, mContext.getString(R.string.slide_delete));
    }
    protected void addSlideMenuSetDuration(int menu_id, MsgPopupSimpleListAdapter adapter) {
       adapter.addItem(menu_id, mContext.getString(R.string.slide_set_duration));
    }

    protected void addMediaModelMenuMediaChange (int menu_id, MsgPopupSimpleListAdapter adapter){
        adapter.addItem(menu_id, mContext.getString(R.string.mediamodel_change));
    }
    protected void addMediaModelMenuMediaDelete (int menu_id, MsgPopupSimpleListAdapter adapter){
        adapter.addItem(menu_id, mContext.getString(R.string.mediamodel_delete));
    }
    protected void addMediaModelMenuMediaView (int menu_id, MsgPopupSimpleListAdapter adapter){
        adapter.addItem(menu_id, mContext.getString(R.string.mediamodel_view));
    }
    
    /**
     * In SMS-only mode only a toast appears. Otherwise any open menu is closed and a new one is
     * anchored to the divider bar.
     */
    private void showAttachMenu() {
        
        if(isSMSOnly()) {
            Toast.makeText(mContext, R.string.str_sms_only_mode, Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (mMenuDialog != null) {
            mMenuDialog.dismiss();
            mMenuDialog = null;
        }
        
        mMenuDialog = new AttachListPopupWindow(mContext, mDivideBar);
        intiAttachMenu(mMenuDialog);
        mMenuDialog.setOnItemSelected(mAttachItemSelectedListener);
        mMenuDialog.show();
    }        


    /**
     * Resolves the message resource and shows the String form.
     */
    public void composeSingleDialog(final int title_id,final int message_id, final int type) {
        composeSingleDialog(title_id, mContext.getString(message_id), type);
    }
    
    /**
     * A showing previous dialog is dismissed first; if it was a single-button dialog, its
     * onDismiss action runs at that point. One listener object serves both as the OK handler and
     * as the dismiss listener.
     */
    public void composeSingleDialog(final int title_id,final String message, final int type) {
        if(mComposeAlertDialog != null) {
            if(mComposeAlertDialog.isShowing()) {
                  mComposeAlertDialog.dismiss();
            }
            mComposeAlertDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        OnDialogSingleCloseButtonListener listener = new OnDialogSingleCloseButtonListener(type);
        
        builder .setTitle(title_id)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        mComposeAlertDialog = builder.create();
        mComposeAlertDialog.setOnDismissListener(listener);
        mComposeAlertDialog.show();
    }
    
    public void composeTwoBtnDialog(final int title_id,final int message_id, final int dialog_kind, final int type ) {
        composeTwoBtnDialog(title_id, mContext.getString(message_id), dialog_kind, type);
    }
    
    /**
     * Replaces any previous dialog; the positive button runs the action for type, while the
     * negative button just closes.
     */
    public void composeTwoBtnDialog(final int title_id,final String message, final int dialog_kind, final int type ) {
        if(mComposeAlertDialog != null) {
            if(mComposeAlertDialog.isShowing()) {
                  mComposeAlertDialog.dismiss();
            }
            mComposeAlertDialog = null;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder .setTitle(title_id)
                .setMessage(message);
        
        String p_text = mContext.getString(R.string.str_yes);
        String n_text = mContext.getString(R.string.str_no);
        
        if(dialog_kind == DIALOG_TWO_OK_BTN) {
            p_text = mContext.getString(android.R.string.ok);
            n_text = mContext.getString(android.R.string.cancel);
        }

        builder.setPositiveButton(p_text, new OnTwoBtnDialogPositiveBtnListener(type));
        builder.setNegativeButton(n_text, null);
 
        mComposeAlertDialog = builder.create();
        mComposeAlertDialog.show();
    }
    
    /**
     * Only a showing dialog is dismissed and forgotten; a hidden one stays referenced.
     */
    public void dismissAlertDialog() {
        if(mComposeAlertDialog != null && mComposeAlertDialog.isShowing()) {
            mComposeAlertDialog.dismiss();
            mComposeAlertDialog = null;
        }
    }
    
    /**
     * The picker starts when this notice is dismissed by any means, OK or back.
     */
    public void composePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder .setTitle(R.string.popup_title_info)
                .setMessage(R.string.str_fail_msg_load_and_select_ui)
                .setNegativeButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        runPickerActivity();
                    }
                });
        builder.show();
    }
    
    /**
     * Closes the list popup and the duration dialog if they are showing; the references are kept.
     */
    public void dismissMenuPopupList() {
        if (menu_popupList != null) {
            if (menu_popupList.isShowing()) {
                menu_popupList.dismiss();
            }
        }
        if (mDialogDuration != null) {
            if (mDialogDuration.isShowing()) {
                mDialogDuration.dismiss();
            }
        }        
    }
        
    /**
     * Lazily takes the current time in milliseconds, so every temporary part of this compose
     * session is stored under the same id until removeTempPart resets it.
     */
    private long getTempMessageId() {
        if(0 == mTempMessageId) {
            mTempMessageId = System.currentTimeMillis();
        }            
        return mTempMessageId;
    }
    
    private static final String mAudioUri = "content://media/external/audio/media";
    private static final String mVideoUri = MediaStore.Video.Media.getContentUri("external").toString();
    private static final String mImageUri = MediaStore.Images.Media.getContentUri("external").toString();
    
    /**
     * Returns MEDIA_UNKNOWN for a null URI, for a file URI whose extension maps to no mime type,
     * and for any type not recognised below.
     */
    public static int getMediaType(final String mimeTypeSetFromIntentValue, final Uri mediaUri) {
        int type = MEDIA_UNKNOWN;
        
        if (mediaUri == null) {
            return type;
        }
        boolean isWildCardMimeType = "*/*".equals(mimeTypeSetFromIntentValue);
        final String scheme = mediaUri.getScheme();
        String mimeType = mimeTypeSetFromIntentValue;
        // For file URIs the extension decides the type and the passed mime type is ignored; a file
        // URI never starts with the content bases, so the wildcard branch cannot match it.
        if (scheme.equals("file")) {
            mimeType = getMimeTypeFromFileUri(mediaUri);
            if (TextUtils.isEmpty(mimeType)) {
                //return type unknown
                return type;
            }
        }    
        
        if (mimeType.startsWith("image/") ||
                (isWildCardMimeType && mediaUri.toString().startsWith(mImageUri))){
            type = MEDIA_IMAGE;
        } else if (mimeType.startsWith("video/") ||
                (isWildCardMimeType && mediaUri.toString().startsWith(mVideoUri))) {
            type = MEDIA_VIDEO;
        } else if (mimeType.startsWith("audio/") ||
                (isWildCardMimeType && mediaUri.toString().startsWith(mAudioUri)) ) {
            type = MEDIA_SOUND;
        } else if (mimeType.startsWith("text/x-v_card".toLowerCase()) || 
                mimeType.startsWith("text/x-vCard".toLowerCase()) ||
                mimeType.startsWith("text/x-vcard")) {
            type = MEDIA_VCARD;
        } else if (mimeType.equalsIgnoreCase("text/x-vCalendar")
                || mimeType.equalsIgnoreCase("text/x-vcalendar")) {
            type = MEDIA_VCALENDAR;
        }        
        
        return type;        
    }    
    
    /**
     * The library helper gets the lower-cased path; when it finds no extension, the text after the
     * last dot is used. The extension is lower-cased again for the lookup, so .JPG maps like .jpg,
     * and a path without a dot returns null.
     */
    private static String getMimeTypeFromFileUri(Uri mediaUri) {
        String mimeType = null;
        String path = mediaUri.getPath();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = MimeTypeMap.getFileExtensionFromUrl(path.toLowerCase());
        if (TextUtils.isEmpty(extension)) {
            int dotPos = path.lastIndexOf('.');
            if (0 <= dotPos) {
                extension = path.substring(dotPos + 1);
            }
        } 
        if (!TextUtils.isEmpty(extension)) {
            mimeType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
        }               
        
        return mimeType;
    }

    /**
     * Throws when no slot of the given kind is left; a type outside the five listed, such as
     * MEDIA_TEXT, keeps enableCount at 0 and always throws.
     */
    private void checkAttachedContentsCount(int mediaType) throws OutofCountException {        
  
        int enableCount = 0;
        
        switch(mediaType) {
            case MEDIA_VCARD : 
                enableCount = getEnableVCardCount(); break;
            case MEDIA_VCALENDAR :
                enableCount = getEnableVCalendarCount(); break;
            case MEDIA_IMAGE :
                enableCount = getEnableImageCount(); break;
            case MEDIA_VIDEO :
                enableCount = getEnableVideoCount(); break;
            case MEDIA_SOUND :   
                enableCount = getEnableSoundCount(); break;
        }
        
        if (enableCount < 1) {
            throw new OutofCountException("Null content type to be check", mediaType);
        }            
    }
    
    /**
     * Projects the message size after adding increasedSize and removing reducedSize. For example
     * 200000 current, 100000 added and 50000 removed gives 250000, which must not exceed
     * MmsConfig.getMaxMediaSize().
     */
    public void checkMessageSize(int increasedSize, int reducedSize) throws ContentRestrictionException {           
        int currentMessageSize = mEditor.getMediaSize();
        LOG("currentMessageSize : " + currentMessageSize);
        LOG("increaseSize : " + increasedSize);
        LOG("MmsConfig.getMaxMediaSize() : " + MmsConfig.getMaxMediaSize());
        // Negative values, or removing more than is present, fail as a general restriction rather
        // than a size overflow.
        if (currentMessageSize < 0 || increasedSize < 0 || reducedSize < 0 || currentMessageSize < reducedSize) {
            throw new ContentRestrictionException("Negative message size or increase size");
        }
        int totalMessageSize = currentMessageSize + increasedSize - reducedSize;

        // The negative test catches int overflow when a very large increase wraps the sum below
        // zero.
        if (totalMessageSize < 0 || totalMessageSize > MmsConfig.getMaxMediaSize()) {
            throw new ExceedMessageSizeException(
                    "ExceedMessageSizeException messageSize :" + currentMessageSize + ", increaseSize :" + increasedSize + ", MmsConfig.getMaxMediaSize():" + MmsConfig.getMaxMediaSize());
        }
    }

    

    /**
     * Builds the model in the slideshow's region and applies the resize rules below.
     */
    private ImageModel getImageModelByResolution(Uri uri, Handler callbackHandler) throws MmsException {
        ImageModel image = new ImageModel(mContext, uri, mEditor.getSlideshowRegion());
        return getImageModelByResolution(image, callbackHandler);
    }
    
    /**
     * Returns the same model or a resized replacement; an image that cannot be decoded fails with
     * an MmsException.
     */
    private ImageModel getImageModelByResolution(ImageModel image, Handler callbackHandler) throws MmsException {
        // Original dimensions are read before any resize, and the resolution check below uses
        // these values.
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= 0 || height <= 0) {
            throw new MmsException("fail to decode image");
        }
        boolean doneResize = false;
        if (EditAttachUtil.isResizeJPEG(image)) {
            String path = EditAttachUtil.findFilePath(mContext, image.getUri());
            int degrees = ImageUtil.GetExifOrientation(path);            
            // A JPEG goes through getResizedModel when it exceeds the per-media limit or its EXIF
            // orientation is not 0, so rotated photos are always rewritten.
            if (image.getMediaSize() > MmsConfig.getMaxMediaSize() || degrees != 0) {            
                image = getResizedModel(image, callbackHandler);
                doneResize = true;
            } 
            
            // If the original resolution is refused, a resize happens unless one already did.
            try {
                ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
                cr.checkResolution(width, height);
            } catch (ResolutionException e) {
                if (!doneResize) {
                    image = getResizedModel(image, callbackHandler);
                }
            }
        } else if (EditAttachUtil.isResizePNG(image)) {
            image = getResizedModel(image, callbackHandler);
        }
        
        return image;
    }
    
    /**
     * Updates the progress text before and after the resize through the handler; a null handler
     * skips the text. The resized part is stored under the temp message id, and a null URI becomes
     * an MmsException that setMedia reports as UNKNOWN_ERROR.
     */
    private ImageModel getResizedModel(ImageModel image, Handler callbackHandler) throws MmsException {
        
        if (callbackHandler != null) {
            changeDialogMsg(callbackHandler, R.string.str_ready_resizing);        
        }
        Uri resizeUri = EditAttachUtil.getResizedUri(mContext,
                image.getUri(), 
                image,
                getTempMessageId());
        if (callbackHandler != null) {
            changeDialogMsg(callbackHandler, R.string.str_ready_attaching);   
        }
        if (resizeUri == null) {
            throw new MmsException("resize fail");
        }
        
        return new ImageModel(mContext,  
                resizeUri, 
                mEditor.getSlideshowRegion());        
    }
    
    /**
     * Returns OK or one of the negative codes; callers turn a code into text with
     * getTokenAttachmentError. An empty replaceSrc counts as a new attachment, not a replacement.
     */
    public int setMedia(int type, Uri uri, String replaceSrc, Handler callbackHandler) {
        
        int result = OK;
        try {
            if (TextUtils.isEmpty(replaceSrc)) {
                insertMedia(type, uri, null, callbackHandler);
            } else {
                insertMedia(type, uri, replaceSrc, callbackHandler);
            }
        } catch (OutofCountException e) {
            e.printStackTrace();
            switch (e.getType()) {
                case MEDIA_IMAGE : result = IMAGE_COUNT_EXCEEDED; break;
                case MEDIA_SOUND : result = SOUND_COUNT_EXCEEDED; break;
                case MEDIA_VIDEO : result = VIDEO_COUNT_EXCEEDED; break;
                default          : result = CONTENT_COUNT_EXCEEDED;
            }
        } catch (UnsupportContentTypeException e) {
            // The specific exceptions are caught before MmsException and
            // ContentRestrictionException so each keeps its own code; only unmatched cases fall to
            // UNKNOWN_ERROR.
            e.printStackTrace();
            result = UNSUPPORTED_TYPE;
        } catch (ExceedMessageSizeException e) {
            e.printStackTrace();
            result = MESSAGE_SIZE_EXCEEDED;
        } catch (ResolutionException e) {
            e.printStackTrace();
            result = IMAGE_TOO_LARGE;
        } catch (VideoResolutionException e) {
            e.printStackTrace();
            result = UNSUPPORTED_RESOLUTION;
        } catch (AudioPlayTimeException e) {
            e.printStackTrace();
            result = SOUND_PLAY_TIME_EXCEEDED;
        } catch (MmsException e) {
            e.printStackTrace();
            result = UNKNOWN_ERROR;
        } catch (ContentRestrictionException e) {
            e.printStackTrace();
            result = UNKNOWN_ERROR;
        }
        
        return result;
    }
    
    /**
     * Builds the model for the media type, checks count, support and size, converts it to a stored
     * part, then either inserts it, replaces replaceSrc, or posts it to the handler. Any failed
     * check throws before the editor changes.
     */
    private void insertMedia(int type, Uri uri, String replaceSrc, Handler callbackHandler)
            throws MmsException, ContentRestrictionException {

        MediaModel model = null;
        switch (type) {
            case MEDIA_IMAGE: model = getImageModelByResolution(uri, callbackHandler); break;
            case MEDIA_VIDEO: model = new VideoModel(mContext, uri, mEditor.getSlideshowRegion()); break;
            case MEDIA_SOUND: model = new AudioModel(mContext, uri); break;
            case MEDIA_VCARD: model = new VCardModel(mContext, uri); break;
            case MEDIA_VCALENDAR: model = new VCalendarModel(mContext, uri); break;
            default:
                throw new IllegalArgumentException("Unknown Media type=" + type
                        + ", uri=" + uri);
        }
        // A replacement keeps the number of items, so the count check applies only to new media.
        if (replaceSrc == null) {
            checkAttachedContentsCount(type);            
        }        
        AttachSupportedContent.checkSupportedMedia(mContext, model);

        // For a replacement the old item's size is subtracted: swapping a 300000-byte image for a
        // 500000-byte one needs only 200000 bytes of headroom. If replaceSrc matches no media, no
        // size check runs.
        if (replaceSrc == null) {        
            checkMessageSize(model.getMediaSize(), 0);
        } else {
            MediaModel oldMedia = mEditor.getMediaModel(replaceSrc);
            if (oldMedia != null) {
                int reducedSize = oldMedia.getMediaSize();
                checkMessageSize(model.getMediaSize(), reducedSize);
            }
        }
        
        // The name is adjusted against the current medias, the model is converted into a part
        // under the temp message id, and the name is processed again on the converted model.
        EditAttachUtil.modifyFileName(type, model, mEditor.getMedias());
                        
        model = EditAttachUtil.changeToPduPart(mContext, 
                model, 
                type, 
                mEditor.getSlideshowRegion(),
                getTempMessageId());
        
        EditAttachUtil.processHangulName(model, mEditor.getMedias());

        // With a handler the editor is not touched here, and replaceSrc does not travel with the
        // message.
        if (callbackHandler != null) {
            sendModelToAttachEditor(model, callbackHandler);
        } else if (replaceSrc == null) {
            mEditor.insertMedia(model);
        } else {
            mEditor.changeMedia(model, replaceSrc);
        }
    }
   
    /**
     * The model rides as obj of an EVENT_CALLBACK_ATTACH_EDITOR message.
     */
    private void sendModelToAttachEditor(MediaModel model, Handler callbackHandler) {
        Message msg = callbackHandler.obtainMessage(EVENT_CALLBACK_ATTACH_EDITOR, model);
        callbackHandler.sendMessage(msg);    
    }
    
    /**
     * Maps a setMedia code to a string resource; OK and DOING_RESIZE give 0, meaning no message,
     * and an unknown code throws IllegalArgumentException.
     */
    public int getTokenAttachmentError(int error) {
        
        int resId = 0;
        
        switch (error) {
            case OK:
                break;
            case DOING_RESIZE:
                break;
            case DUPLICATED_MEDIA:
                resId = R.string.exist_content_cannot_attach;
                break;
            case HAS_NOT_AVAILABLE_VCARD:
                resId = R.string.has_not_available_card;
                break;
            case IMAGE_COUNT_EXCEEDED:
                resId = R.string.image_attachment_canbe_upto;
                break;
            case MESSAGE_SIZE_EXCEEDED:
                resId = R.string.attachment_exceeded_capacity;
                break;
            case NONE_EXISTED_URI:
                resId = R.string.exist_deleted_media;
                break;
            case SOUND_COUNT_EXCEEDED:
                resId = R.string.sound_attachment_canbe_upto;
                break;
            case SOUND_PLAY_TIME_EXCEEDED:
                resId = R.string.attachment_exceeded_capacity;
                break;
            case UNSUPPORTED_RESOLUTION:
                resId = R.string.vod_attachment_unsupported_resolution;
                break;
            case UNSUPPORTED_TYPE:
                resId = R.string.lms_rcv_error_not_support_type;
                break;
            case UNKNOWN_ERROR:
                resId = R.string.vod_attachment_error;
                break;
            case VIDEO_COUNT_EXCEEDED:
                resId = R.string.vod_attachment_canbe_upto;
                break;
            case IMAGE_TOO_LARGE:
                resId = R.string.attachment_exceeded_capacity;
                break;
            case VIDEO_SIZE_EXCEEDED:
                resId = R.string.attachment_exceeded_capacity;
                break;                
            case CONTENT_COUNT_EXCEEDED:
                resId = R.string.content_attachment_canbe_upto;
                break;
            default:
                throw new IllegalArgumentException("unknown error " + error);
        }
        
        return resId;
    }

    /**
     * Remaining slots as computed by ContentsCount from the editor's current counts.
     */
    public int getEnableImageCount() {
        return mContentsCounter.enableImage();
    }
    
    public int getEnableVideoCount() {
        return mContentsCounter.enableVideo();
    }
    public int getEnableSoundCount(){
        return mContentsCounter.enableAudio();
    }
    
    public int getEnableVCardCount(){
        return mContentsCounter.enableVCard();
    }
    
    public int getEnableVCalendarCount() {
        return mContentsCounter.enableVCalendar();
    }

    /**
     * One vendor flag uses the sum of both remaining counts, otherwise the larger one: 3 images
     * and 2 videos left give 5 or 3.
     */
    private int getEnableImageVideoCount() {
        int sum = getEnableImageCount() + getEnableVideoCount();
        return (FeatureConfig.isSKTVendor()
                    ? sum : Math.max(getEnableImageCount(), getEnableVideoCount()));
    }    
    
    /**
     * Reads the contact's lookup key and builds the vCard URI from it.
     */
    private Uri getVCardUriFromUri(Uri uri) {
        Uri vcardUri = null;
        LOG("uri : " + uri);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String lookupKey = cursor.getString(0);
                // The URI is returned only when a query on it yields at least one row; otherwise
                // the result stays null.
                Uri sharedUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                Cursor c = SqliteWrapper.query(mContext, cr, sharedUri, null, null, null, null);
                if (c != null) {
                    int count = c.getCount();
                    c.close();
                    if (count > 0) {
                        vcardUri = sharedUri;
                    }
                }
            }
            cursor.close();
        }
        return vcardUri;
    }
    
    /**
     * Joins every usable contact into one vCard part stored under the temp message id; returns the
     * part URI, or null when no bytes were read.
     */
    public Uri createVCardPart(ArrayList<Uri> uriList) {
        ContentResolver cr = mContext.getContentResolver();
        InputStream input = null;
        String contactName = null;
        String fileName = null;
        Uri uri = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int attachCount = 0;
        int length = uriList.size();
        
        for (int i = 0; i < length; i++) {
            Uri dataUri = uriList.get(i);
            // Contact and lookup URIs are turned into vCard URIs; vCard URIs are used as they are,
            // and anything else is skipped.
            if (dataUri.toString().startsWith(ContactsContract.Contacts.CONTENT_LOOKUP_URI.toString())
                    || dataUri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
                uri = getVCardUriFromUri(dataUri);
            } else if (dataUri.toString().startsWith(ContactsContract.Contacts.CONTENT_VCARD_URI.toString())) {
                uri = dataUri;
            } else {
                continue;
            }
            LOG("dataUri : " + dataUri);
            LOG("uri : " + uri);
            if (uri == null) {
                continue;
            }
            
            // name the part after the time the first contact is attached
            if (i == 0 && uri.getScheme().equals("content")) {
                SimpleDateFormat dataFormate = new SimpleDateFormat("yyyyMMddHHmmss");
                Date currDate = new Date(System.currentTimeMillis());
                contactName = VCARD_FILE_PREFIX + dataFormate.format(currDate) + VCARD_FILE_EXTENSION;
            }
            
            // Each readable contact is appended to one buffer, so several contacts become a single
            // part; a failed read is logged and the loop moves on.
            try {
                input = cr.openInputStream(uri);
                byte[] buf = new byte[1024];
                int size;
                while ((size = input.read(buf)) != -1) {
                    baos.write(buf, 0, size);
                }
                attachCount++;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        
        // Without a timestamp name, the last path segment of the last resolved URI is used, and
        // no_name when even that is empty.
        if (!TextUtils.isEmpty(contactName)) {
            fileName = contactName;
        } else if (uri != null && !TextUtils.isEmpty(uri.toString())) {
            fileName = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = "no_name";
        }
        
        Uri partUri = null;
        // No part is stored when nothing was read, so null tells the caller no contact was usable.
        if (baos.size() != 0) {
            PduPart part = new PduPart();
            part.setData(baos.toByteArray());
            part.setContentType("text/x-vCard".getBytes());
            part.setName(fileName.getBytes());
            partUri = EditAttachUtil.saveTempPart(mContext, part, getTempMessageId());
        }
        return partUri;
    }
    
    /**
     * Looks up is_restricted for each contact id taken from the URI's last segment and returns
     * true as soon as one id has no row; the flag's value itself does not change the result. A
     * null or empty list returns false.
     */
    public boolean checkVcardRestricted(ArrayList<Uri> uriList) {
        if (uriList == null || uriList.size() == 0) {
            return false;
        }
        Cursor mCursor = null;
        for (int i = 0; i < uriList.size(); i++) {
            int mrestricted = -1;
            String id = uriList.get(i).getLastPathSegment();
            try {
                mCursor = mContext.getContentResolver().query(ContactsContract.RawContactsEntity.CONTENT_URI,
                        new String[] { "is_restricted" }, "contact_id=?", new String[] { id }, null);
                if (mCursor != null && mCursor.moveToFirst()) {
                    mrestricted = mCursor.getInt(0);
                }
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
            LOG("mrestricted " + mrestricted);
            if (-1 == mrestricted) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Stores raw bytes as a temporary part and returns its URI; null data or mime type returns
     * null.
     */
    public Uri createByteToPart(final byte [] data, final String mimeType) {
        Uri sUri = null;
        if (data != null && mimeType != null) {
            SimpleDateFormat dataFormate = new SimpleDateFormat("yyyyMMddHHmmss");
            Date currDate = new Date(System.currentTimeMillis());

            String extension = EditAttachUtil.getExtensionFromMimeType(mimeType);
            // The name is FILE_, a yyyyMMddHHmmss stamp, a dot and the lower-cased extension
            // EditAttachUtil gives for the mime type.
            String name = FILE_PREFIX + dataFormate.format(currDate) + "."
                    + extension.toLowerCase();
            
            PduPart part = new PduPart();        
            part.setData(data);                          
            part.setContentType(mimeType.getBytes());    
            part.setContentLocation(name.getBytes()); 
            sUri = EditAttachUtil.saveTempPart(mContext, part,  getTempMessageId());              
        } 
        return sUri;
    }

    /**
     * Records whether the sender number was chosen through the dual-number feature; SMS sending
     * reads it with a vendor flag.
     */
    public void setFromNumByDualnum(boolean bsetFromNum) {
        mFromnumSetByDual = bsetFromNum;
    }
    
    public boolean isChangedFromNumByDualnum() {
        return mFromnumSetByDual;
    }
    
    /**
     * Fills recipients, subject, reservation and report headers; a null recipient set or empty
     * subject leaves that header unset.
     */
    private void makeSendReqHeader(SendReq req, final String[] recipientSet, 
            final String subjectStr, final long rsvTime){
        
        if (recipientSet != null) {
            EncodedStringValue[] encodedstrings = EncodedStringValue.encodeStrings(recipientSet);
            if (encodedstrings != null) {
                req.setTo(encodedstrings);
            }
        }
        
        if (!TextUtils.isEmpty(subjectStr)) {
            req.setSubject(new EncodedStringValue(subjectStr.toString()));
        }
         
        // Reservation time and a size of media bytes plus text bytes are written only for reserved
        // messages; the text bytes use the platform default charset.
        if (rsvTime > 0) {
            GenericPduEx.setReservedTime(req, rsvTime);            
            req.setMessageSize(mEditor.getMediaSize()
                            + mEditor.getOnlyText().getBytes().length);
        }           
        
        // Each report header needs both the config switch and the user's choice.
        if(MmsConfig.isXEnableReadReport() && getReadReport()) { 
            try {
                req.setReadReport(PduHeaders.VALUE_YES);
            } catch (InvalidHeaderValueException e) {
                e.printStackTrace();
            }
        }
        
        if(MmsConfig.isXEnableDeliveryReport() && getDeliveryReport()) { 
            try {
                req.setDeliveryReport(PduHeaders.VALUE_YES);
            } catch (InvalidHeaderValueException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The editor builds the slideshow, SMIL describes its layout, and both go into the body.
     */
    private PduBody toPduBody(boolean makeSingleText) {           
        // Create a new SlideshowModel instance from incoming buffers.
        SlideshowModel slideShow = makeSlideShowModel(makeSingleText);

        SMILDocument smilDocument = SmilHelper.getDocument(slideShow);

        // make PduBody from slideShow and smil.
        return makePduBody(mContext, slideShow, smilDocument, false);
    }
        
    /**
     * Adds one part per media whose makePduPart result is not null, then inserts the serialized
     * SMIL as part 0 so it comes first.
     */
    private PduBody makePduBody(
            Context context, SlideshowModel slideshow,
            SMILDocument smil, boolean append) {
        PduBody pb = new PduBody();

        // For each slide, create a new PduPart encapsulating its media/text.
        for (SlideModel slide : slideshow) {
            for (MediaModel media : slide) {
                PduPart part = EditAttachUtil.makePduPart(media);
                if (part != null) {
                    pb.addPart(part);
                }
            }
        }
                
        // Create the PduPart for the smil document and add it to the list
        // of parts for this PDU.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SmilXmlSerializer.serialize(smil, out);

        PduPart smilPart = new PduPart();
        smilPart.setContentId("smil".getBytes());
        smilPart.setContentLocation("smil.xml".getBytes());
        smilPart.setContentType(ContentType.APP_SMIL.getBytes());
        smilPart.setData(out.toByteArray());
        pb.addPart(0, smilPart);
        
        logPduBody(pb);
        
        return pb;
    }
    
    /**
     * Builds the send request from the editor's current content; nothing is stored here.
     */
    public SendReq createMmsMessage(int messageType, final String[] recipientSet, 
                            final String subjectString, final long reserveTime) {
        SendReq sendReq = new SendReq();
        
        boolean makeSingleText = false;
        // && binds tighter than ||, so the span editor always makes a single text, and otherwise
        // only a max text number of 1 with send, reserve or preview does; drafts keep separate
        // texts.
        if (mEditor instanceof SpanEdit || 
                MmsConfig.getXMaxTextNumber() == 1 &&
                (MMS_MESSAGE_SEND == messageType || MMS_MESSAGE_RESERVE == messageType || MMS_MESSAGE_PREVIEW == messageType)) {
            makeSingleText = true;
        }
        
        makeSendReqHeader(sendReq, recipientSet, subjectString, reserveTime);
        PduBody pb = toPduBody(makeSingleText);
        
        sendReq.setBody(pb);
        return sendReq;
    }
    
   /**
    * Debug dump of each slide's media; other model types get a warning and no details.
    */
   private void logSlideshowModel(SlideshowModel slideshow) {
       for (int i = 0; i < slideshow.size(); i++) {
           SlideModel slide = slideshow.get(i);
           
           LOG("### SlideModel:" + i);
           
           for (MediaModel media : slide) {
               if (media instanceof TextModel) {
                   TextModel text = (TextModel) media;                   
                   LOG("# TextModel");
                   
                   LOG("text.getTag() : " + text.getTag());
                   LOG("text.getText() : " + text.getText());
                            
               } else if (media instanceof ImageModel) {
                   LOG("# ImageModel");
                       
               } else if (media instanceof VideoModel) {
                   LOG("# VideoModel");

               } else if (media instanceof AudioModel) {
                   LOG("# AudioModel");
                   
               } else {
                   Log.w(TAG, "Unsupport media: " + media);
                   continue;
               }
               
               LOG("media.getSrc() : " + media.getSrc());
               LOG("media.getContentType() : " + media.getContentType());
               LOG("media.getUri() : " + media.getUri());
               LOG("media.getDuration() : " + media.getDuration());
            }
        }
    }

   /**
    * Debug dump of every style span with its range and text; a one-character size span on a
    * newline prints as New Line.
    */
   private void logSpanData(Editable data) {
       int spanStart = 0;
       int spanEnd = 0;
       String type;
       LOG( " START");

       CharacterStyle[] Style = data.getSpans(0, data.length(), CharacterStyle.class);       
       for (int j = 0; j < Style.length; j++) {
           spanStart = data.getSpanStart(Style[j]);
           spanEnd = data.getSpanEnd(Style[j]);
           if (Style[j] instanceof StyleSpan) {
               StyleSpan tmp = (StyleSpan) Style[j];
               type = "MmsContentSpan";
               if (tmp.getStyle() == Typeface.NORMAL) {
                   type = "NORMAL";
               } else if ( Typeface.BOLD == tmp.getStyle()) {
                   type = "BOLD";
               } else if ( Typeface.ITALIC == tmp.getStyle()) {
                   type = "ITALIC";
               } else if ( Typeface.BOLD_ITALIC == tmp.getStyle()) {
                   type = "BOLD_ITALIC";
               }
               LOG("StyleSpan:" + type + ",start:" + spanStart
                       + ",end:" + spanEnd + "[" + data.subSequence(spanStart, spanEnd) + "]");
           }
           if (Style[j] instanceof AbsoluteSizeSpan) {
               AbsoluteSizeSpan tmp = (AbsoluteSizeSpan) Style[j];
               String text = data.subSequence(spanStart, spanEnd).toString();
               if (spanEnd - spanStart == 1 && data.charAt(spanStart) == '\n') {
                   text = "New Line";
               }
               LOG("AbsoluteSizeSpan:" + tmp.getSize() + ",start:" + spanStart
                       + ",end:" + spanEnd + "[" + text + "]");
           }
           if (Style[j] instanceof ForegroundColorSpan) {
               int color = ((ForegroundColorSpan) Style[j]).getForegroundColor();
               LOG("ForegroundColorSpan:" + color + ",start:" + spanStart
                       + ",end:" + spanEnd + "[" + data.subSequence(spanStart, spanEnd) + "]");
           }
           if (Style[j] instanceof TypefaceSpan) {
               LOG("TypefaceSpan" + "," + "start:" + spanStart + "," + "end:"
                       + spanEnd + "[" + data.subSequence(spanStart, spanEnd) + "]");
           }
           if (Style[j] instanceof SuperscriptSpan) {
               LOG("SuperscriptSpan" + "," + "start:" + spanStart + "," + "end:"
                       + spanEnd + "[" + data.subSequence(spanStart, spanEnd) + "]");
           }
           if (Style[j] instanceof SubscriptSpan) {
               LOG("SubscriptSpan" + "," + "start:" + spanStart + "," + "end:"
                       + spanEnd + "[" + data.subSequence(spanStart, spanEnd) + "]");
           }
           if (Style[j] instanceof StrikethroughSpan) {
               LOG("StrikethroughSpan" + "," + "start:" + spanStart + "," + "end:"
                       + spanEnd + "[" + data.subSequence(spanStart, spanEnd) + "]");
           }
           if (Style[j] instanceof UnderlineSpan) {
               LOG("UnderlineSpan" + "," + "start:" + spanStart + "," + "end:"
                       + spanEnd + "[" + data.subSequence(spanStart, spanEnd) + "]");
           }
           if (Style[j] instanceof AttachSpan) {
               type = "AttachSpan";
               if (((AttachSpan) Style[j]).getModel() instanceof ImageModel) {
                   type = "ImageModelSpan";
               } else if (((AttachSpan) Style[j]).getModel() instanceof VideoModel) {
                   type = "VideoSpan";
               } else if (((AttachSpan) Style[j]).getModel() instanceof AudioModel) {
                   type = "SoundSpan";
               }
               LOG("MmsContentSpan" + "," + "start:" + spanStart + "," + "end:"
                       + spanEnd + "[" + type+ "]");
           }
       }  
       LOG( " END");
   }
   /**
    * Debug dump of each part's headers; the data bytes become a String in the default charset, so
    * binary parts print as noise.
    */
   private static void logPduBody(PduBody body) {
       int count = body.getPartsNum();
       LOG("part total : "+ count);
       for(int i = 0; i < count; i++){
           PduPart part = body.getPart(i);
           LOG("["+(i+1)+"]part.getCharset() : "+part.getCharset());
        
           if(part.getContentDisposition() != null)
               LOG("["+(i+1)+"]part.getContentDisposition() : "+new String(part.getContentDisposition()));
           
           if(part.getContentId() != null)
               LOG("["+(i+1)+"]part.getContentId() : "+new String(part.getContentId()));
                      
           if(part.getContentLocation() != null)
               LOG("["+(i+1)+"]part.getContentLocation() : "+new String(part.getContentLocation()));
            
           if(part.getContentTransferEncoding() != null)
               LOG("["+(i+1)+"]part.getContentTransferEncoding() : "+new String(part.getContentTransferEncoding()));
                           
           if(part.getContentType() != null)
               LOG("["+(i+1)+"]part.getContentType() : "+new String(part.getContentType()));
            
           if(part.getDataUri() != null)
               LOG("["+(i+1)+"]part.getDataUri() : "+String.valueOf(part.getDataUri()));
            
           if(part.getFilename() != null)
               LOG("["+(i+1)+"]part.getFilename() : "+new String(part.getFilename()));
            
           if(part.getName() != null)
               LOG("["+(i+1)+"]part.getName() : "+new String(part.getName()));
            
           if(part.getData() != null)
               LOG("["+(i+1)+"]part.getData() : "+new String(part.getData()));
        }
   }
      
    /**
     * Prefixes each line with the thread id and caller name; the fixed index 3 assumes LOG is
     * called directly, so a wrapper would log its own name instead.
     */
    private static void LOG(String logMsg) {
        if (DEBUG) {
            Thread thread = Thread.currentThread();
            long tid = thread.getId();
    
            StackTraceElement emt[] = thread.getStackTrace();        
            //emt[0] : getStackTrace()        // System.dalvik
            //emt[1] : getStackTrace()
            //emt[2] : LOG()            
            //emt[3] : caller
            String methodname = emt[3].getMethodName();
            
            String logbuffer = String.format("[%d] [%s] %s", tid, methodname, logMsg);
            
            Log.d(TAG, logbuffer);
        }
    }
    
    /**
     * Builds the request and stores it; returns the new message URI, or null when storing fails or
     * the type matches no case.
     */
    public Uri makeMmsMessage(int messageType,
            final String[] recipientSet,
            final String subjectStr, 
            final long rsvTime) {
        
        SendReq sendReq = createMmsMessage(messageType, recipientSet, subjectStr, rsvTime);
        
        if (sendReq == null) {
            return null;
        }
        
        PduPersister persister = PduPersister.getPduPersister(mContext.getApplicationContext());
        Uri mmsUri = null;

        try {
            // SEND and DRAFT both store into the draft box, and progressMmsMessage sends SEND from
            // there. RESERVE goes to the reserve box and PREVIEW and SYSTEM_RESTART to the temp
            // box.
            switch (messageType) {
                case MMS_MESSAGE_SEND:                    
                    mmsUri = PduPersisterEx.persist(mContext, sendReq, Telephony.Mms.Draft.CONTENT_URI);
                    break;
               
                case MMS_MESSAGE_RESERVE:
                    mmsUri = PduPersisterEx.persist(mContext, sendReq, TelephonyExtend.MmsExtend.Reserve.CONTENT_URI);
                    break;
                    
                case MMS_MESSAGE_PREVIEW:
                    mmsUri = PduPersisterEx.persist(mContext, sendReq, TelephonyExtend.MmsExtend.Temp.CONTENT_URI);
                    break;
                    
                case MMS_MESSAGE_DRAFT:
                    mmsUri = PduPersisterEx.persist(mContext, sendReq, Telephony.Mms.Draft.CONTENT_URI);
                    break;

                case MMS_MESSAGE_SYSTEM_RESTART:
                    mmsUri = PduPersisterEx.persist(mContext, sendReq, TelephonyExtend.MmsExtend.Temp.CONTENT_URI);
                    break;
            }
        } catch (MmsException e) {
            e.printStackTrace();
            mmsUri = null;
        }
        return mmsUri;
    }
    
    /**
     * Shows progress, then builds, stores and for SEND sends on a new thread; the caller learns
     * the result only through handler messages.
     */
    public void progressMmsMessage(
            final int messageType,
            final Handler handler,
            final String[] recipientSet,
            final String subjectStr, 
            final long rsvTime) {
        
        // Drafts are saved without the progress popup.
        if(MMS_MESSAGE_DRAFT != messageType) {
            showProgDlgMsg(R.string.str_ready, R.string.str_ready_message);
        }

        if (MMS_MESSAGE_SEND == messageType) {
            // Recipients go to MessageUtils.send119Application before the thread starts.
            MessageUtils.send119Application(mContext, recipientSet);
        }
        
        // This thread reads mEditor while building the message, so the editor should not be
        // cleared before the request is made.
        new Thread(new Runnable() {
            public void run() {
                final Uri mmsUri = makeMmsMessage(messageType, recipientSet, subjectStr, rsvTime);
                
                LOG("progressMmsMessage() type : " + messageType);
                LOG("progressMmsMessage() to : " + recipientSet);
                LOG("progressMmsMessage() subject : " + subjectStr);
                LOG("progressMmsMessage() rsvTime : " + rsvTime);
                LOG("progressMmsMessage() mmsUri : " + mmsUri);
                
                if (mmsUri == null) {
                    handler.sendEmptyMessage(EVENT_MMSMSG_ERROR_MESSAGE);
                    return;
                }

                // The thread id comes from the recipients; with none it is 0 and sendMms skips
                // sending.
                long threadId = getThreadId(mContext, recipientSet);
                MessageRecycler.startRecycler(mContext.getApplicationContext(), threadId);
                
                Message msg = handler.obtainMessage();
                Bundle args = new Bundle();
                // SEND and RESERVE return recipients and thread id, PREVIEW returns the stored
                // URI, and drafts carry no data.
                switch (messageType) {
                    case MMS_MESSAGE_SEND:  
                        if (!sendMms(mmsUri, threadId)) {
                            handler.sendEmptyMessage(EVENT_MMSMSG_ERROR_MESSAGE);
                            return;
                        }
                        msg.what = EVENT_MMSMSG_SEND_MESSAGE;
                        args.putStringArray(MMSMSG_RECIPIENTS, recipientSet);
                        args.putLong(MMSMSG_THREADID, threadId);
                        msg.setData(args);
                        break;
                        
                    case MMS_MESSAGE_RESERVE:
                        sendIntentForReserve();                                
                        msg.what = EVENT_MMSMSG_RESERVE_MESSAGE;
                        args.putStringArray(MMSMSG_RECIPIENTS, recipientSet);
                        args.putLong(MMSMSG_THREADID, threadId);
                        msg.setData(args);
                        break;
                        
                    case MMS_MESSAGE_PREVIEW:                                                
                        msg.what = EVENT_MMSMSG_PREVIEW_MESSAGE;
                        args.putParcelable(MMSMSG_URI, mmsUri);
                        msg.setData(args);
                        break;
                        
                    case MMS_MESSAGE_SYSTEM_RESTART:
                    case MMS_MESSAGE_DRAFT:
                        msg.what = EVENT_MMSMSG_DRAFT_MESSAGE;
                        break;
                }
                handler.sendMessage(msg);
            }
        }).start();            
    }
    
    /**
     * Public form of sendMms; its result is dropped.
     */
    public void sendIntentForSendMms(Uri mmsUri, long threadId) {
        sendMms(mmsUri, threadId);
    }

    /**
     * Returns true without sending when threadId is 0, and false only when MmsMessageSender
     * throws. The size is media bytes plus default-charset text bytes.
     */
    private boolean sendMms(Uri mmsUri, long threadId) {
        if (0 != threadId) {
            // MMS send
            long messageSize = mEditor.getMediaSize()
                    + getOnlyText().getBytes().length;
            MessageSender sender = new MmsMessageSender(mContext.getApplicationContext(), mmsUri,
                    messageSize);
            try {
                sender.sendMessage(threadId);
            } catch (MmsException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Posts to the UI thread so background threads can show a toast; with a non-Activity context
     * nothing is shown.
     */
    private void showToastOnActivity(final int msgId) {
        if( mContext instanceof Activity) {
            ((Activity)mContext).runOnUiThread((new Runnable() {
                public void run() {
                    Toast.makeText(mContext.getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
                }
            }));
        }
    }
    
    /**
     * Asks ReserveManager to refresh and confirms with a toast; used after both MMS and SMS
     * reservations.
     */
    public void sendIntentForReserve() {
        ReserveManager.getInstance(mContext.getApplicationContext()).requestRefresh();
        showToastOnActivity(R.string.str_set_reserve_msg);
    }
    
    /**
     * getThreadId can create a thread for new recipients; with none it returns 0 and nothing is
     * deleted.
     */
    public void deleteDraftSmsMessage(final String[] recipientSet) {
        long threadId = getThreadId(mContext, recipientSet);
        deleteDraftSmsMessage(threadId);        
    }
    
    public void deleteDraftSmsMessage(long threadId) {
        if (threadId > 0) {
            SqliteWrapper.delete(mContext, 
                    mContext.getContentResolver(),
                    ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId),
                    SMS_DRAFT_WHERE, null);
        }
    }
    
    public void deleteDraftMmsMessage(final String[] recipientSet) {
        long threadId = getThreadId(mContext, recipientSet);
        deleteDraftMmsMessage(threadId);
    }
    
    /**
     * threadId is a long, so the built where clause holds only digits; 0 or below deletes nothing.
     */
    public void deleteDraftMmsMessage(long threadId) {
        final String whereClause = "thread_id = " + threadId;

        if(threadId > 0) {
            SqliteWrapper.delete(mContext, 
                    mContext.getContentResolver(),
                    Telephony.Mms.Draft.CONTENT_URI,
                    whereClause, null);
        }
    }

    /**
     * Inserts the prepared row on a new thread; on failure only a toast and a log appear, and the
     * handler gets no message.
     */
    public void progressReserveMessage(final Handler activityHandler, 
            final String from, final String[] dest, final String [] mSendResult, 
            final String body, final ContentValues values ) 
    {        
        new Thread(new Runnable() {
            final String [] to_number = dest;
            public void run() {            
                Uri mUri = SmsPersister.insert(mContext, values);
                
                if(mUri == null){
                    showToastOnActivity(R.string.str_popup_msg_fail_to_save);
                    Log.e(TAG, "can't savet to OutBox, uri is null!!!"); 
                } else {                
                    MessageRecycler.startRecycler(mContext, mUri);
                    sendIntentForReserve();
                                
                    Message msg = activityHandler.obtainMessage(EVENT_MMSMSG_RESERVE_MESSAGE);    
                    Bundle args = new Bundle();
                    args.putStringArray(MMSMSG_RECIPIENTS, to_number);
                    args.putLong(MMSMSG_THREADID, getThreadId(mContext, to_number));
                    msg.setData(args);                
                    activityHandler.sendMessage(msg);
                }            
            }
        }).start();             
    }
    
    /**
     * Inserts the row, starts the sender service for it, then reports EVENT_MMSMSG_SEND_MESSAGE; a
     * failed insert only shows a toast.
     */
    public void progressSmsMessage(final Handler activityHandler,
            final String from, final String[] dest,
            final String [] mSendResult, final String body, final ContentValues values ) {
        
        new Thread(new Runnable() {
            final String [] to_number = dest;
            public void run() {            
                Uri mUri = SmsPersister.insert(mContext, values);
                
                if(mUri == null){
                    showToastOnActivity(R.string.str_popup_msg_fail_to_save);
                    Log.e(TAG, "can't savet to OutBox, uri is null!!!");
                } else {                    
                    sendSmsMessage(mUri, from, dest, mSendResult, body, values);
                                
                    Message msg = activityHandler.obtainMessage(EVENT_MMSMSG_SEND_MESSAGE);
                    Bundle args = new Bundle();
                    args.putStringArray(MMSMSG_RECIPIENTS, to_number);
                    args.putLong(MMSMSG_THREADID, getThreadId(mContext, to_number));
                    msg.setData(args);            
                    activityHandler.sendMessage(msg);
                }
            }
        }).start();            
    }
    
    /**
     * A model flag in FeatureConfig picks the sender service; both get the stored row as data and
     * the same extras.
     */
    private void sendSmsMessage(Uri uri, String from, String [] dest, String [] mSendResult, 
            String body, ContentValues values) {

        if(uri != null){
            if ( FeatureConfig.isLGModel()) {
                Intent intent = new Intent(mContext, SmsSenderServiceforLGT.class);
                intent.setData(uri);
                intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_FROM, from);
                intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS, dest);
                intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_BODY, body);
                intent.putExtra("s_result", mSendResult);                
                mContext.startService(intent);
            } else {
                Intent intent = new Intent(mContext, SmsSenderService.class);
                intent.setData(uri);
                intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_FROM, from);
                intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS, dest);
                intent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_BODY, body);
                intent.putExtra("s_result", mSendResult);                
                mContext.startService(intent);
            }
            MessageRecycler.startRecycler(mContext, uri);            
        }               
    }
    
    /**
     * Reads sender, body and options, optionally resets the editor, then stores and sends on a
     * background thread.
     */
    public void sendSmsMessage(final String[] recipientSet,
                        final long rsvTime, final boolean resetData, final Handler activityHandler)  {

        String mFromNumStr = ""; 
        String mSmsBody = "";
        String [] mSendResult; 
        
        mFromNumStr = SystemHelpers.getPhoneNumber();   
        // The body is read before reset below clears the editor; resetting earlier would send an
        // empty body.
        mSmsBody = getOnlyText();
        mSendResult = SmsPersister.initSentResult(recipientSet);

        // Delivery adds 1 and read adds 2; with both enabled the option is 3,
        // SMS_CONFIRM_OPTION_ALL.
        int mOption = SMS_NOT_OPTION_SET;

        if (MmsConfig.isXEnableDeliveryReport() && getDeliveryReport()) {
            mOption += 1;
        }

        if (MmsConfig.isXEnableReadReport() && getReadReport()) {
            mOption += 2;
        }

        // An empty phone number, or a dual-number choice under a vendor flag, switches to the
        // number stored in settings.
        if (TextUtils.isEmpty(mFromNumStr) || 
            (FeatureConfig.isLGVendor() && isChangedFromNumByDualnum() )) {
            mFromNumStr = SettingEnvPersister.getEditFromNumber();
        }        

        if (resetData) {
            reset();
        }

        // message box 4: outbox
        ContentValues values = SmsPersister.makeInsertValue(4, mFromNumStr,
                recipientSet, mSendResult, mSmsBody,System.currentTimeMillis(), (long) 0, mOption);
        progressSmsMessage(activityHandler, mFromNumStr, recipientSet, 
                mSendResult, mSmsBody, values);   
        MessageUtils.send119Application(mContext, recipientSet);
    }
    
    /**
     * Same option and sender rules as sendSmsMessage, stored with reservation time rsvTime through
     * progressReserveMessage.
     */
    public void reserveSmsMessage(final String[] recipientSet,
                        final long rsvTime, final boolean resetData, final Handler activityHandler) {

        // With no recipients the thread id is 0 and nothing happens, so the editor is not reset
        // either.
        long threadId = getThreadId(mContext, recipientSet); 
        String mFromNumStr = SystemHelpers.getPhoneNumber();
        if (threadId > 0) {           
            String mSmsBody = "";                
            String [] mSendResult; 
            int mOption = SMS_NOT_OPTION_SET;

            if (MmsConfig.isXEnableDeliveryReport() && getDeliveryReport()) {
                mOption += 1;
            }

            if (MmsConfig.isXEnableReadReport() && getReadReport()) {
                mOption += 2;
            }
            if (TextUtils.isEmpty(mFromNumStr) || 
                (FeatureConfig.isLGVendor() && isChangedFromNumByDualnum() )) {
                mFromNumStr = SettingEnvPersister.getEditFromNumber();
            }        

            mSmsBody = getOnlyText();
            mSendResult= SmsPersister.initSentResult(recipientSet);
                      
            if (resetData) {
                reset();
            }            

            ContentValues values = SmsPersister.makeInsertValue(100, 
                     mFromNumStr, recipientSet, mSendResult, mSmsBody,
                     System.currentTimeMillis(), rsvTime, mOption);
                
            progressReserveMessage(activityHandler, mFromNumStr, recipientSet, 
                    mSendResult, mSmsBody, values);   
        }      
    }
        
    /**
     * Inserts an SMS row for the current body and returns its URI; null when there are no
     * recipients, since the thread id is then 0.
     */
    public Uri draftSmsMessage(final String[] recipientSet,
                        final long rsvTime) {
        
        long threadId = getThreadId(mContext, recipientSet); 
        if (threadId > 0) {                        
            int mOption = SMS_NOT_OPTION_SET;

            if (MmsConfig.isXEnableDeliveryReport() && getDeliveryReport()) {
                mOption += 1;
            }

            if (MmsConfig.isXEnableReadReport() && getReadReport()) {
                mOption += 2;
            }
            Log.e(TAG, "mOption : "+mOption);
            final String Body = getOnlyText();
            ContentValues values = new ContentValues();            
            values.put(Telephony.TextBasedSmsColumns.BODY, Body);
            values.put(Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT);
            values.put(Telephony.TextBasedSmsColumns.READ, false);
            values.put(Telephony.TextBasedSmsColumns.DATE, System.currentTimeMillis());
            values.put("x_extra_boxtype", 110);
            if(rsvTime > 0) {
                values.put("x_reserve_time", rsvTime);
            }
            if(mOption > 0 ) {
                values.put("x_send_read_confirm", mOption);
            }
            if(recipientSet != null) {
                // Recipients are joined into one address string by StringUtils.
                final String address = StringUtils.getStringArrayToString(recipientSet);
                
                values.put(Telephony.TextBasedSmsColumns.ADDRESS, address);     
                
                // Emotion stays 0 for an empty body or when parsing fails.
                int emotion = 0;
                if(!TextUtils.isEmpty(Body)) {
                    EmotionEngine ee = new EmotionEngine(Body);
                    if(ee.parse() == true) {
                        emotion = ee.getEmotion();
                    }
                }
                values.put("x_emotion", emotion);

                Uri sUri = SqliteWrapper.insert(mContext, 
                        mContext.getContentResolver(),
                        Telephony.Sms.CONTENT_URI,
                        values);                
                return sUri;
            }
        }      
        return null;
    }
    
    /**
     * Loads an SMS or MMS into the editor and returns whether content is loaded or a threaded load
     * has started.
     */
    public boolean loadMessage(Uri uri, ArrayList<String> srcSet, int loadMessageType, Handler callbackHandler)
            throws MmsException, ContentRestrictionException {

        boolean load = false;
        
        if (uri.toString().startsWith(Telephony.Sms.CONTENT_URI.toString())) {
            load = readSmsMessage(uri, loadMessageType);
        } else {
            // Without a handler the whole load runs on the calling thread; with one it moves to
            // startLoadMessageForThread and returns true before content reaches the editor.
            if (callbackHandler == null) {
                SlideshowModel oldSlideshow = SlideshowModel.createFromMessageUri(mContext, uri);
                SlideshowModel newSlideshow = SlideshowModel.createNew(mContext);
                modifySlideshowModelWithSelection(oldSlideshow, srcSet); 
                removeInvalidMedia(oldSlideshow, newSlideshow, callbackHandler);
                redefineSildeShowModel(newSlideshow);
                if (checkMessageContents(newSlideshow)) {
                    loadSlideshowModel(newSlideshow, loadMessageType);
                    load = true;
                } else {
                    // Kept for runPickerActivity, which lets the user choose parts that fit; load
                    // stays false.
                    mPickerUri = uri;
                }
            } else {
                startLoadMessageForThread(uri, srcSet, loadMessageType, callbackHandler);
                load = true;
            }
        }
        
        // The listener hears only about successful or started loads.
        if (load && getOnMediaModelChangeListener() != null) {
            getOnMediaModelChangeListener().onMessageLoadComplete();
        }
        
        return load;
    }

    /**
     * Restores subject and, for drafts, recipients, reservation and report options from the stored
     * PDU; a load failure is logged and nothing changes.
     */
    public void loadMmsMessageExtraValue(Uri uri, int loadMessageType) {
        
        PduPersister persister = PduPersister.getPduPersister(mContext);
        GenericPdu pdu = null;
        try {
            pdu = persister.load(uri);
        } catch (MmsException e) {
            e.printStackTrace();
        }
        if (pdu != null) {
            int messageType = pdu.getMessageType();
            if (PduHeaders.MESSAGE_TYPE_SEND_REQ == messageType ||
                    PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF == messageType) {    
                MultimediaMessagePdu msgPdu = (MultimediaMessagePdu) pdu;
                
                long reserveTime = 0;
                int readReport = 0;
                int deliveryReport = 0;
                
                if (LOAD_TYPE_DRAFT == loadMessageType) {
                    String tmpAddresses = "";
                    // Each address is followed by ';', so a and b become a;b;.
                    String[] addresses = getEncodingString(msgPdu.getTo());
                    if (null != addresses) {                               
                        for (String address_t : addresses) {
                            tmpAddresses  += address_t;
                            tmpAddresses  += ";";
                        }
                        setLoadMessageAddress(tmpAddresses);
                    }                                
                }
                                
                String subject = getEncodingString(msgPdu.getSubject());
                if (!TextUtils.isEmpty(subject)) {
                    // Forwarding prefixes FW: , and shows it even when the original had no
                    // subject.
                    if (LOAD_TYPE_FORWARD == loadMessageType) {
                        subject = "FW: " + subject;
                    }
                    setSubjectText(subject);
                } else if (LOAD_TYPE_FORWARD == loadMessageType) {
                     setSubjectText("FW: ");
                }
            
                if (LOAD_TYPE_DRAFT == loadMessageType &&
                        msgPdu instanceof SendReq) {
                    reserveTime = GenericPduEx.getReservedTime((SendReq)msgPdu);
                    if (reserveTime > 0) {
                        setReserveTime(reserveTime);
                    }
                }
                
                if (LOAD_TYPE_DRAFT == loadMessageType &&
                        msgPdu instanceof SendReq) {
                    // Report flags change only when the matching config switch is on.
                    readReport = ((SendReq)msgPdu).getReadReport();
                    if (MmsConfig.isXEnableReadReport()) {
                        setReadReport(PduHeaders.VALUE_YES == readReport);
                    }
                }
                
                if (LOAD_TYPE_DRAFT == loadMessageType &&
                        msgPdu instanceof SendReq) {
                    deliveryReport = ((SendReq)msgPdu).getDeliveryReport();
                    if (MmsConfig.isXEnableDeliveryReport()) {
                        setDeliveryReport(PduHeaders.VALUE_YES == deliveryReport);
                    }
                }
                
                LOG("getLoadMessageAddress() : " + getLoadMessageAddress());
                LOG("subject : " + subject);
                LOG("reserveTime : " + reserveTime);
                LOG("readReport : " + readReport);
                LOG("deliveryReport : " + deliveryReport);
            }
            // Runs for any loaded PDU, including types the branch above skips.
            if (getOnMediaModelChangeListener() != null) {
                getOnMediaModelChangeListener().onMessageLoadComplete();
            }
        }        
    }
    
    /**
     * With a selection, keeps only media whose source is selected, plus media skipTextModel keeps,
     * and drops emptied slides. Walking backwards keeps unvisited indices stable; a null selection
     * keeps everything.
     */
    private void modifySlideshowModelWithSelection(SlideshowModel oldSlideshow, ArrayList<String> srcSet) {
        if (srcSet != null) {
            for (int i = oldSlideshow.size() - 1; i >= 0; i--) {
                SlideModel oldSlide = oldSlideshow.get(i);
                for (int j = oldSlide.size() - 1; j >= 0; j--) {
                    MediaModel oldMedia = oldSlide.get(j);
                    if (!skipTextModel(oldMedia) && 
                        !srcSet.contains(oldMedia.getSrc())) {
                        oldSlide.remove(oldMedia);
                    }
                }
                if (oldSlide.size() == 0) {
                    oldSlideshow.remove(oldSlide);
                }
            }
        }
    }

    /**
     * Copies usable media from the old slideshow into the new one and reports dropped media with
     * one toast.
     */
    private void removeInvalidMedia(SlideshowModel oldSlideshow, SlideshowModel newSlideshow, Handler callbackHandler) {
        boolean hasError = false;
        boolean hasExceedMessageSize = false;
        
        for (SlideModel oldSlide : oldSlideshow) {            
            // Every old slide gets a new slide with its duration, even if all its media are
            // dropped; redefineSildeShowModel removes those later.
            SlideModel newSlide = new SlideModel(newSlideshow);
            newSlide.setDuration(oldSlide.getDuration());
            newSlideshow.add(newSlide);

            for (MediaModel oldMedia : oldSlide) {
                String contentType = oldMedia.getContentType();
                
                if (contentType == null) {
                    hasError = true;
                    continue;
                }

                try {
                    AttachSupportedContent.checkSupportedMedia(mContext, oldMedia);
                } catch (ContentRestrictionException e1) {
                    e1.printStackTrace();
                    hasError = true;
                    continue;
                } catch (MmsException e1) {
                    e1.printStackTrace();
                    hasError = true;
                    continue;
                }

                // Images may be resized here, so the kept model can differ from the loaded one.
                if (oldMedia instanceof ImageModel) {
                    try {
                        oldMedia = getImageModelByResolution(
                                (ImageModel)oldMedia, 
                                callbackHandler);
                    } catch (MmsException e) {
                        e.printStackTrace();
                        hasError = true;
                        continue;
                    }
                }

                int mediaSize = oldMedia.getMediaSize();
                if (mediaSize > MmsConfig.getMaxMediaSize()) {
                    hasError = true;
                    continue;
                }
                
                // Text never counts toward the message limit; other media are kept while the
                // running total stays within the max message size, so later media drop once
                // earlier ones fill it.
                if (!(oldMedia instanceof TextModel) && 
                    mediaSize + newSlideshow.getMediaSize() > MmsConfig.getMaxMessageSize()) {
                    hasExceedMessageSize = true;
                    continue;
                }

                newSlide.add(oldMedia);
            } 
        }
        
        // One toast only: invalid media takes precedence over the size message.
        if (hasError) {
            sendToastMessage(callbackHandler, R.string.str_fail_load_invalid_media);
        } else if (hasExceedMessageSize) {
            sendToastMessage(callbackHandler, R.string.str_fail_attach_media_by_forward_size);
        }
    }

    /**
     * Without a handler the toast is shown directly, which needs the UI thread; with one, the
     * resource id goes in arg1 of LOAD_MESSAGE_TOAST_MSG.
     */
    private void sendToastMessage(Handler callbackHandler, int errorToken) {
        if (callbackHandler == null) {
            Toast.makeText(mContext, errorToken, Toast.LENGTH_SHORT).show();
        } else {
            Message msg = callbackHandler.obtainMessage(LOAD_MESSAGE_TOAST_MSG, errorToken, 0);
            callbackHandler.sendMessage(msg);
        }
    }

    /**
     * Runs the same steps as the synchronous load off the UI thread and answers with ATTACH,
     * SELECT_UI or FINISH.
     */
    private void startLoadMessageForThread(final Uri uri, final ArrayList<String> srcSet, 
            final int messageType, final Handler callback) {
        showProgDlgMsg(R.string.str_ready, R.string.str_ready_loaging);

        new Thread(new Runnable() {
            public void run() {
                SlideshowModel oldSlideshow;
                try {
                    oldSlideshow = SlideshowModel.createFromMessageUri(mContext, uri);

                } catch (MmsException e1) {
                    e1.printStackTrace();
                    callback.sendEmptyMessage(LOAD_MESSAGE_FINISH);
                    return;
                }
                SlideshowModel newSlideshow = SlideshowModel.createNew(mContext);
                modifySlideshowModelWithSelection(oldSlideshow, srcSet); 
                removeInvalidMedia(oldSlideshow, newSlideshow, callback);
                redefineSildeShowModel(newSlideshow);
                if (checkMessageContents(newSlideshow)) {
                    successToHandler(callback, newSlideshow);
                } else {
                    mPickerUri = uri;
                    selectUiToHandler(callback);
                }
            }

            private void successToHandler(Handler callback, SlideshowModel newSlideshow) {
                Message msg = callback.obtainMessage(LOAD_MESSAGE_ATTACH, messageType, 0, newSlideshow);
                callback.sendMessage(msg);
            }
            
            private void selectUiToHandler(Handler callback) {
                Message msg = callback.obtainMessage(LOAD_MESSAGE_SELECT_UI, messageType, 0, uri);
                callback.sendMessage(msg);
            }
        }).start();
    }
    
    /**
     * Walks backwards so removing a slide does not skip the slide after it.
     */
    private void redefineSildeShowModel(SlideshowModel slideShow) {        
        int size = slideShow.size();
        for (int i = size - 1; i >= 0; i--) {
            SlideModel slideModel = slideShow.get(i);            
            if(slideModel.size() == 0) {
                slideShow.remove(slideModel);
            }            
        }
    }
    
    /**
     * Loads the slideshow, turns size and play-time failures into a toast, then notifies the
     * listener and sends LOAD_MESSAGE_FINISH even after a failure.
     */
    public void loadSlideshowModelForHandler(SlideshowModel slideShow, int loadMessageType, Handler callback) {
        try {
            loadSlideshowModel(slideShow, loadMessageType);
        } catch (ExceedMessageSizeException e) {
            Toast.makeText(mContext, R.string.attachment_exceeded_capacity, Toast.LENGTH_SHORT).show();
        } catch (AudioPlayTimeException e) {
            Toast.makeText(mContext, R.string.attachment_exceeded_capacity, Toast.LENGTH_SHORT).show();
        }
        if (getOnMediaModelChangeListener() != null) {
            getOnMediaModelChangeListener().onMessageLoadComplete();
        }
        callback.sendEmptyMessage(LOAD_MESSAGE_FINISH);
    }

    
    /**
     * Reads body, address, reservation time and options from the SMS row, then fills the editor
     * and option fields. load is true whenever the query returned a cursor, even an empty one.
     */
    private boolean readSmsMessage(Uri uri, int loadMessageType) {
        boolean load = false;
        
        String body = null;
        String address = null;
        long reserveTime = 0;
        int mOption = SMS_NOT_OPTION_SET;        
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri,
                SMS_BODY_PROJECTION, null, null, null);
        if (c != null) {            
            if (c.moveToFirst()) {
                body = c.getString(SMS_BODY_INDEX);
                address = c.getString(SMS_ADDRESS_INDEX);
                reserveTime = c.getLong(SMS_RESERVE_INDEX);
                mOption = c.getInt(SMS_SEND_OPTION);
            }
            c.close();
            load = true;
        }
       
        // The source row is deleted whether or not it was read, so loading an SMS removes it from
        // the provider.
        SqliteWrapper.delete(mContext, mContext.getContentResolver(), uri, null, null);

        LOG("body : " + body);
        LOG("address : " + address);
        LOG("reserveTime : " + reserveTime);
        LOG("mOption : " + mOption);
        
        // With no row, body stays null and reservation time 0.
        mEditor.insertText(body);
        setReserveTime(reserveTime);        
        if (LOAD_TYPE_DRAFT == loadMessageType) {
            setLoadMessageAddress(address);
        }
        // Compares exact option values 1, 2 and 3 as written by the SMS save paths.
        if (mOption > SMS_NOT_OPTION_SET) {
            if (mOption == SMS_RECEIVE_CONFIRM_ONLY && MmsConfig.isXEnableDeliveryReport()) {
                setDeliveryReport(true);
            }            
            if (mOption == SMS_READ_CONFIRM_ONLY && MmsConfig.isXEnableReadReport()) {
                setReadReport(true);
            }            
            if (mOption == SMS_CONFIRM_OPTION_ALL) {
                if (MmsConfig.isXEnableReadReport()) {
                    setReadReport(true);
                }
                if (MmsConfig.isXEnableDeliveryReport()) {
                    setDeliveryReport(true);
                }
            }
        }
        
        return load;
    }
    
    /**
     * null in gives null out.
     */
    private String getEncodingString(EncodedStringValue esv) {
        String value = null;
        if (esv != null) {
            value = esv.getString();
        }
        return value;
    }
    
    /**
     * Returns null for a null or empty array, else one string per entry.
     */
    private String[] getEncodingString(EncodedStringValue[] esvs) {
        String[] values = null;
        if (esvs != null && esvs.length > 0) {
            values = (String[])Array.newInstance(String.class, esvs.length);
            for (int i = 0; i < esvs.length; i++) {
                values[i] = esvs[i].getString();
            }
        }
        return values;
    }
    
      
    /**
     * Shows a toast with the limit that applies: e-mail length, number length in SMS-only mode, or
     * under a vendor flag a roaming or e-mail limit depending on outbound state.
     */
    public static void getSubStringLengthStr(Context context, boolean isEmailAddr) {
        String display_text = "";
        int max_num_len = MmsConfig.getXToNumberMaxLength();
        int max_email_len = MmsConfig.getXToEmailMaxLength();
        int firstField_max_num_len = MmsConfig.getXToNumRoamingMaxLength();
        int max_len = 0;
        
        if(isEmailAddr) {
            display_text = context.getString(R.string.str_over_email_len,max_email_len);
        } else {
            if(SystemHelpers.isSmsOnlyMode()) {
                display_text = context.getString(R.string.str_substring_to_num,max_num_len);
            } else if (FeatureConfig.isLGVendor()) {
                if(SystemHelpers.isCurrentOutbound()) {
                    max_len = firstField_max_num_len;
                } else {
                    max_len = max_email_len;
                }
                
                display_text = context.getString(R.string.str_max_num_email, max_len);                
            } else {
                display_text = context.getString(R.string.str_substring_to_num,max_num_len);
            }
        }
        Toast.makeText(context, display_text, Toast.LENGTH_LONG).show();
    }
    
    /**
     * check_type is 0 for the span editor and 1 otherwise; the result comes back with
     * REQUEST_CODE_PDUPART_PICKER.
     */
    private void runPduPartPickerActivity(Uri pickerUri) {
        final int checkType = mEditor instanceof SpanEdit ? 0 : 1;
        
        Intent intent = new Intent(mContext, SpanPickerActivity.class);
        intent.setData(pickerUri);
        intent.putExtra("check_type", checkType);
        if (mFragment == null) {
            ((Activity)mContext).startActivityForResult(intent, REQUEST_CODE_PDUPART_PICKER);
        } else {
            mFragment.startActivityForResult(intent, REQUEST_CODE_PDUPART_PICKER);
        }
    }

    /**
     * Same as the part picker but for slide editors, answering with REQUEST_CODE_SLIDE_PICKER.
     */
    private void runSlidePickerActivity(Uri pickerUri) {
        final int checkType = mEditor instanceof SpanEdit ? 0 : 1;
        
        Intent intent = new Intent(mContext, SlidePickerActivity.class);
        intent.setData(pickerUri);
        intent.putExtra("check_type", checkType);
        if (mFragment == null) {
            ((Activity)mContext).startActivityForResult(intent, REQUEST_CODE_SLIDE_PICKER);
        } else {
            mFragment.startActivityForResult(intent, REQUEST_CODE_SLIDE_PICKER);
        }
    }

    /**
     * URI of a loaded message that failed checkMessageContents; runPickerActivity consumes it.
     */
    private Uri mPickerUri;
    
    /**
     * Picks the picker that matches the editor; any other editor shows a toast and, without a
     * fragment, finishes the activity. The stored URI is cleared either way.
     */
    public void runPickerActivity() {
        if (mEditor instanceof SpanEdit) {
            runPduPartPickerActivity(mPickerUri);
        } else if (mEditor instanceof SlideModelEdit) {
            runSlidePickerActivity(mPickerUri);        
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.str_no_forward_by_slide_count), Toast.LENGTH_SHORT).show();
            if (mFragment == null) {
                ((Activity)mContext).finish();
            }
        }
        mPickerUri = null;
    }   
    
    /**
     * Moves the stored message to the temp box on a new thread; failures are only logged.
     */
    public void moveDraftToTemp(final Uri mmsUri) {
        new Thread(new Runnable() {
            public void run() {                
                PduPersister persister = PduPersister.getPduPersister(mContext.getApplicationContext());
                try {
                    persister.move(mmsUri, TelephonyExtend.MmsExtend.Temp.CONTENT_URI);
                } catch (MmsException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Moves the stored message back to the draft box on a new thread; failures are only logged.
     */
    public void moveTempToDraft(final Uri mmsUri) {
        new Thread(new Runnable() {
            public void run() {   
                PduPersister persister = PduPersister.getPduPersister(mContext.getApplicationContext());
                try {
                    persister.move(mmsUri, Telephony.Mms.Draft.CONTENT_URI);
                } catch (MmsException e) {
                    e.printStackTrace();
                }
            }
        }).start();        
    }

    /**
     * Tries to open each media; any that cannot be opened, or that runs out of memory while
     * opening, is removed from the editor, and true reports that at least one was removed.
     */
    public boolean existRemovedMedia() {
        ArrayList<MediaModel> medias = mEditor.getMedias();
        boolean isDeletedMedia = false;
        if (medias != null && !medias.isEmpty()) {
            for (MediaModel media : medias) {
                InputStream input = null;
                try {
                    input = mContext.getContentResolver().openInputStream(media.getUri());
                } catch (FileNotFoundException fe) {
                } catch (OutOfMemoryError e) {
                }
                if (input == null) {
                    mEditor.removeMedia(media.getUri());
                    isDeletedMedia = true;
                } else {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }                    
                }
            }
        }
        
        return isDeletedMedia;
    }
    
    /**
     * True when a subject shows and holds text after trimming.
     */
    public boolean  chechExistSubject() {
        final String subjectStr = getSubjectText();
        return !TextUtils.isEmpty(subjectStr);
    }
    
    /**
     * Empty only with no media, no vCard, no vCalendar and no text.
     */
    public boolean checkIsMessageBodyEmpty() {
        boolean isEmpty = mEditor.getMediaCount() <= 0 
                && mEditor.getVCardCount() <= 0
                && mEditor.getVCalendarCount() <= 0;
        if (isEmpty) {
            final String mmsString = mEditor.getOnlyText();
            isEmpty = TextUtils.isEmpty(mmsString);
        }
        return isEmpty;
    }
    
    /**
     * Returns 0 for null or no recipients. Several recipients go through a set, so duplicates
     * collapse to one address.
     */
    public static long getThreadId(Context context, String[] recipients) {
        long threadId = 0;
        if (recipients != null && recipients.length != 0) {
            if (recipients.length > 1) {
                HashSet<String> recipientsList = new HashSet<String>();
                for (int index = 0; index < recipients.length; index++) {
                    recipientsList.add(recipients[index]);
                }
                threadId = Telephony.Threads.getOrCreateThreadId(context, recipientsList);
            } else {
                threadId = Telephony.Threads.getOrCreateThreadId(context, recipients[0]);
            }
        }

        return threadId;        
    }
        
    /**
     * A recipient containing @ is an e-mail address, which makes the message MMS.
     */
    public boolean isRecipientsMms(String[] toNumbers) {
        boolean isMms = false;

        if (toNumbers != null) {
            for (String number : toNumbers) {
                if(StringUtils.hasAtSymbol(number)) {
                    return true;
                }
            }
        } else {
            return isMms;
        }
        return isMms;
    }

    /**
     * MMS mode comes from an e-mail recipient or a shown, non-empty subject.
     */
    private boolean isActivityMmsMode(String [] recipients) {
        return isRecipientsMms(recipients) 
                || (isSubjectShowing() && getSubjectText() != null && getSubjectText().length() > 0);
    }

    /**
     * MMS when the recipients, the subject or the editor content need it; countOfText does not
     * change the result.
     */
    public int getMessageType(String[] recipients, int countOfText) {
        final boolean activityMms = isActivityMmsMode(recipients);
        
        int type = activityMms 
                       || isEditorMms() 
                    ? MESSAGE_TYPE_MMS : MESSAGE_TYPE_SMS;
                    
        return type;
    }

    /**
     * Deletes every part stored under the temp message id and resets it, so the next
     * getTempMessageId call starts a new id.
     */
    public void removeTempPart() {
        if (mTempMessageId != 0) {
            Uri uri = Uri.parse("content://mms/" + mTempMessageId + "/part");
            SqliteWrapper.delete(mContext, mContext.getContentResolver(),
                    uri, null, null);
            mTempMessageId = 0;
        }
    }
    
    /**
     * Deletes temporary parts left behind by any session on a new thread.
     */
    public static void removeUnusedPart(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                // The cutoff is the later of the fixed Calendar date set here and the moment two
                // years ago; Calendar months start at 0, so month 1 is the second month.
                Calendar c = Calendar.getInstance();
                c.set(2000, 1, 1);
                long time = c.getTimeInMillis();
                long curTime = System.currentTimeMillis();
                c.setTimeInMillis(curTime);
                int year = c.get(Calendar.YEAR);
                c.set(Calendar.YEAR, year - 2);
                long recenTime = c.getTimeInMillis();
                time = Math.max(time, recenTime);
                
                // temporary parts carry a time-based message id
                String where =  "mid > " + time ;
                // A part qualifies only when its mid exceeds a recent millisecond timestamp, which
                // is the form getTempMessageId produces.
                Uri uri = Uri.parse("content://mms/part");
                SqliteWrapper.delete(context, context.getContentResolver(),
                        uri, where, null);
            };
        }).start();
    }

    /**
     * Clears body, subject and options; the temp message id is kept.
     */
    public void reset() { 
        empty();
        emptySubject();
        if(isSubjectShowing()) {
            hideSubject();
        }
        mReadReport = false;
        mDeliveryReport = false;
        mReserveTime = 0;
    }  
    
    /**
     * Closes any older popup first, so only one progress popup exists.
     */
    public void showProgDlgMsg(final int titleRes, final int messageRes) {
        
        closeProgDlogMsg();        
        mProgDlog = MessageProgressPopup.showProgressPopup(mContext, titleRes, messageRes);
    }
  
    public void closeProgDlogMsg() {
          
        if(mProgDlog != null) {
            mProgDlog.dismiss();
            mProgDlog = null;
        }
    }

    /**
     * Posts through the handler so the text changes on that handler's thread even when called from
     * a loader thread.
     */
    private void changeDialogMsg(final Handler hander, final int msgRes) {
        if (hander != null) {
            hander.post(new Runnable() {
                @Override
                public void run() {
                    if(mProgDlog != null && mProgDlog.isShowing()) {
                        mProgDlog.setMessage(mContext.getString(msgRes));             
                    }
                }
            });
        }
    }
    
    public String getLoadMessageAddress() {
        return mLoadMessageAddress;
    }

    public void setLoadMessageAddress(String loadMessageAddress) {
        mLoadMessageAddress = loadMessageAddress;
    }
        
    /**
     * Returns null when the editor is not a View.
     */
    public View getMmsEditor() {
        View view = null;
        if (mEditor instanceof View) {
            view = (View)mEditor;
        }
        return view;
    }
    
    /**
     * index is a slide index and duration is in milliseconds.
     */
    public void setDuration(int index, int duration) {
        mEditor.setDuration(index, duration);
    }
    
    public static boolean hasDualNo(String[] toNumbers){
        boolean has = false;
        if (toNumbers != null) {
            for (String a_toNumber : toNumbers) {
                // a trailing '#' marks a dual number request
                if (a_toNumber.charAt(a_toNumber.length() - 1) == '#') {
                    return true;
                }
            }
        }
        return has; 
    }

    /**
     * Detaches every listener and notifier before destroying the editor, so no callback reaches
     * this object during teardown; view references are dropped last.
     */
    public void destroy() {
        
        setOnMediaModelChangeListener(null);            
        setNotifier(null);
        setEditUtilInterface(null);
        setSubjectNotifier(null);   
        mEditor.setEditActionListener(null);
        mEditor.destroy();
        releaseResource();   
    }
    
    /**
     * The info line stays plain and the invalid text after the newline turns red; with a
     * 10-character info line the red span starts at 11.
     */
    private CharSequence makeInvalidToastString(String text) {
        SpannableStringBuilder invalidToast = new SpannableStringBuilder();

        String info =  mContext.getString(R.string.lgt_text_not_ksp);
        invalidToast.append(info);
        invalidToast.append("\n");
        if (!TextUtils.isEmpty(text)) {
            ForegroundColorSpan red = new ForegroundColorSpan(Color.rgb(255, 0, 0));
            invalidToast.append(text);
            int start = info.length() + 1;
            invalidToast.setSpan(red, start,
                    invalidToast.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return invalidToast;
    }
    
    /**
     * Shows the invalid characters StringUtils finds in the body and returns true; an empty or
     * null body returns false.
     */
    public boolean existInvalidStringLGU() {
        String sOnlyText = getOnlyText();
        if (sOnlyText != null) {
            String invalidString = StringUtils.getInvalidKSC5601(sOnlyText);
        
            if(invalidString != null && invalidString.length() > 0) {
                CharSequence invalidToast = makeInvalidToastString(invalidString); 
                Toast.makeText(mContext, invalidToast, Toast.LENGTH_LONG).show();
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Column order must match the SMS_*_INDEX constants and SMS_SEND_OPTION.
     */
    private static final String[] SMS_BODY_PROJECTION = new String[] {
        Telephony.TextBasedSmsColumns.BODY, Telephony.TextBasedSmsColumns.ADDRESS,
        "x_reserve_time", "x_send_read_confirm",
    };

    private static final int SMS_BODY_INDEX = 0;
    private static final int SMS_ADDRESS_INDEX = 1;
    private static final int SMS_RESERVE_INDEX = 2;


    /**
     * Returns the URL-decoded value of the first body= parameter, so sms:x?body=Hello%20you gives
     * Hello you; without a query or body parameter it returns null.
     */
    public static String getBodyFromUri(Uri uri) {
        String body = null;
        if(uri == null) {
            return body;
        }
        
        String uriStr = uri.getSchemeSpecificPart();
        if(uriStr.contains("?")) {
            int nmand = uriStr.indexOf('?');
            uriStr = uriStr.substring(nmand+1);
            String[] params = uriStr.split("&");
            for(String param : params) {
                if(param.startsWith("body=")) {
                    try {
                        body = URLDecoder.decode(param.substring(5), "UTF-8");
                        return body;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return body;
    }
    
	// time of the last accepted click, used to block fast repeated clicks
	private long mClickEventTime;
    
    /**
     * A click within one second of the last accepted click is ignored and does not move the
     * timestamp. With an accepted click at T, a click at T+400 ms is blocked and one at T+1200 ms
     * accepted; a zero or negative gap counts as a new click.
     */
    public boolean isClickedButton()
	{
		long currentClickTime = System.currentTimeMillis(); 

		long elapsedTime = currentClickTime - mClickEventTime;
		if(0 < elapsedTime && elapsedTime < 1000)
		{
			Log.e(TAG, "Blocked Button Click -> Ignore !! ");
			return true;
		}
		else
		{
			mClickEventTime = currentClickTime;
			return false;
		}
	}
    
    /**
     * Invalid memory or low memory switches to SMS-only and offers the storage dialog; otherwise
     * MMS is allowed. The body length limit follows the mode.
     */
    public void checkSMSOlny() {
        if (MemoryUtil.isInvalidMemory()) {
            mSMSOnly = true;
            composeTwoBtnDialog(R.string.lms_rcv_error_memody_title, R.string.str_send_error_memoryfull, DIALOG_TWO_BTN, DIALOG_MMS_MEMORY);                    
        } else if (MemoryUtil.isLowMemory()) {
            mSMSOnly = true;
            composeTwoBtnDialog(R.string.lms_rcv_error_memody_title, R.string.lms_rcv_error_memody_editor, DIALOG_TWO_BTN, DIALOG_MMS_MEMORY);                    
        } else {
            mSMSOnly = false;
        }        
                
        if (mSMSOnly) {
            setMaxLength(MmsConfig.getMaxSmsByte());
        } else {
            setMaxLength(MmsConfig.getMaxTextLimit());
        }

    }

    /**
     * Last result of checkSMSOlny.
     */
    public boolean isSMSOnly() {
        return mSMSOnly;
    }
    
    /**
     * MMS needs more free storage than SMS: an MMS send fails on low memory, an SMS only on
     * invalid memory.
     */
    public boolean checkMemoryForSend() {
        final boolean mmsCheck = isMmsState();
        
        if (mmsCheck) {
            if (MemoryUtil.isLowMemory()) {
                Toast.makeText(mContext, R.string.str_send_error_memoryfull, Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            if (MemoryUtil.isInvalidMemory()) {
                Toast.makeText(mContext, R.string.str_send_error_memoryfull, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Same storage rules as checkMemoryForSend, with the draft box message.
     */
    public boolean checkMemoryForDraft() {
        
        final boolean mmsCheck = isMmsState();
        
        if (mmsCheck) {
            if (MemoryUtil.isLowMemory()) {
                Toast.makeText(mContext, R.string.str_save_error_out_of_memory_draftbox, Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            if (MemoryUtil.isInvalidMemory()) {
                Toast.makeText(mContext, R.string.str_save_error_out_of_memory_draftbox, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }    
    
    /**
     * Appends one entry as name[value].
     */
    private void makeNumberStringToBody(StringBuilder sb,String name, String mStr){
        sb.append(name).append("[").append(mStr).append("]");
    }
    
    /**
     * Each entry with both name and value becomes name[value], separated by spaces; an entry
     * missing either is skipped with no space after it. For A with 1, B with nothing and C with 3
     * the text is A[1] C[3].
     */
    private void addNumberToBody(ArrayList<ContentValues> result, boolean isNum){
        
        int mCnt = result.size();
        int idx = 1;
        StringBuilder sb = new StringBuilder();
            
        for(ContentValues value : result) {
            String mStr;
            boolean noNumber = false;
            
            // Phone numbers are formatted; e-mail addresses are used as they are.
            if (isNum)
                mStr = PhoneNumberUtils.formatNumber(value.getAsString("phone"));
            else
                mStr = value.getAsString("email");
            String mNameStr = value.getAsString("name");
 
            if(TextUtils.isEmpty(mNameStr) || TextUtils.isEmpty(mStr)){
                    noNumber = true;
                }
            
            if(!TextUtils.isEmpty(mNameStr) && !TextUtils.isEmpty(mStr)) {
                    makeNumberStringToBody(sb, mNameStr,mStr);
                } 
            
                if(idx<mCnt) {
                    idx++;
                    if(!noNumber) 
                        sb.append(" " );
                }
            
            }
        insertText(sb.toString());
    }
        
   /**
    * Valid numbers lose dots and dashes, take a contact name when one exists or else the number,
    * and are inserted as name[formatted number] separated by spaces.
    */
   private void addCallHistoryNumberToBody(ArrayList<String> mNumberList){
        int mCnt = mNumberList.size();
        int idx = 1;
        if (mCnt > 0 ){
            StringBuilder sb = new StringBuilder(); 
            for(String mNumStr : mNumberList){
                boolean noNumber = false;
                if(StringUtils.isValidPhoneNumber(mNumStr)){
                    mNumStr = mNumStr.replace(".", "");
                    mNumStr = mNumStr.replace("-", "");
                    if(!TextUtils.isEmpty(mNumStr)){
                    String name = null;
                    final Contact contact = Contact.get(mNumStr, true);
                    // A person id of 0 means no matching contact, so the number stands in for the
                    // name.
                    if(contact.getPersonId() != 0) {
                        name = contact.getName();
                    }
                    if(TextUtils.isEmpty(name)) {
                        name = mNumStr;
                    }
                    mNumStr = PhoneNumberUtils.formatNumber(mNumStr);
                    makeNumberStringToBody(sb, name,mNumStr);
                    } else noNumber = true;
                }                                        
                if(idx<mCnt) {
                    idx++;
                    if(!noNumber)
                    sb.append(" " );
                }
        
            }
            insertText(sb.toString());
        }    
    }
   
    /**
     * A call history list in number_list takes precedence; otherwise picked contacts are capped at
     * the recipient limit and added as numbers or e-mail addresses by request code.
     */
    public void addPhoneBookToBody(final Intent data, int requestCode) {
        
        ArrayList<String> mCallHistoryList =  data.getStringArrayListExtra("number_list");
        if (mCallHistoryList != null) {
            addCallHistoryNumberToBody(mCallHistoryList);
        } else {
        
            final ArrayList<ContentValues> values = data.getParcelableArrayListExtra("pickedItems");
            if(values != null) {
            int cnt = values.size();
            if (cnt > MmsConfig.getRecipientLimit()) {
                cnt = MmsConfig.getRecipientLimit();
            }
        
            if(cnt > 0) {
                    if (requestCode == REQUEST_CODE_PHONEBOOK_FOR_MSGBODY) 
                        addNumberToBody(new ArrayList<ContentValues>(values.subList(0, cnt)), true);
                    else if (requestCode == REQUEST_CODE_EMAIL_FOR_MSGBODY)
            addNumberToBody(new ArrayList<ContentValues>(values.subList(0, cnt)), false);
                }
            }
        }
    }

    public void setReadReport(boolean set) {
        mReadReport = set;
    }

    public void setDeliveryReport(boolean set) {
        mDeliveryReport = set;
    }
    
    public void setReserveTime(long reserveTime) {
        mReserveTime = reserveTime;
    }
    
    public boolean getReadReport() {
        return mReadReport;
    }

    public boolean getDeliveryReport() {
        return mDeliveryReport;
    }
    
    public long getReserveTime() {
        return mReserveTime;
    }
    
    /**
     * Skipped while the screen is finishing.
     */
    public void updateOptionIcon() {
        if(!isFinishing()) {
            setSendButtonText();
        }
    }
    
    /**
     * Plays the conversion sound only when the setting allows it.
     */
    private void composePlayConvertMmsSnd(){
        if(SettingEnvPersister.getAlarmConvertMms()) {
            MessageUtils.startPlayback(mContext, R.raw.ptu2_mms_change_2011);
        }
    }
 
    /**
     * Two config options show bytes against the SMS byte limit, such as 30/80; otherwise the count
     * is code units left in the current segment from SmsMessage.calculateLength, shown only when
     * text exists. SMS follows after two spaces.
     */
    private void updateEditorInfoSMSMsg(StringBuilder info, int textByte) {
      
        if(MmsConfig.isXEditTextSmsGsm7Limit140()) {
            info.append(textByte);
            info.append("/");
            info.append(MmsConfig.getMaxSmsByte());
        } else if(MmsConfig.isXEditTextSmsLimitKSC5601()) {
            info.append(textByte);
            info.append("/");
            info.append(MmsConfig.getMaxSmsByte());
        } else {
            if(textByte > 0) {
                final String smsText = mEditor.getOnlyText();
                int[] params = SmsMessage.calculateLength(smsText, false);
                int  remainingInCurrentMessage = params[2];
                info.append(remainingInCurrentMessage);  
            }
        }
        info.append("  ");
        info.append(MSGINFO_SMS_TYPE);
    }
    
    private void updateEditorInfoMMSMsg(StringBuilder info) {
        info.append(MSGINFO_MMS_TYPE);
    }
    
    /**
     * Recomputes the message type, notifies the host and redraws the counter; does nothing while
     * finishing.
     */
    public void updateCounter(String[] to, int textByte) {

        int curMsgType = mMsgType;
        
        if(isFinishing()) {
            return;
        }
        
        int msgType = getMessageType(to, textByte);
        // The host can force MMS from the recipients editor text.
        if (mIEditUtil.getRecipientsEditorText()) {
            Log.v(TAG, "mRecipientsEditor.isMMS : TRUE");
            msgType = MESSAGE_TYPE_MMS;
        }
                                
        // The conversion sound plays only on a switch from SMS to MMS, never in SMS-only mode, and
        // not in the chatting fragment when an e-mail recipient caused the switch.
        if (curMsgType != msgType 
                && curMsgType != MESSAGE_TYPE_MMS
                && !isSMSOnly()
                && (mFragment == null 
                    || !(mFragment instanceof ChattingEditorFragment)
                    || !isRecipientsMms(to) )) {
            
            composePlayConvertMmsSnd();
        }
        
        mMsgType = msgType;
        if(mIEditUtil != null) {
            mIEditUtil.updateRecipientsCount();
        }            
        
        if(mTextCounter != null) {    
            StringBuilder info = new StringBuilder();
            switch(msgType) {
                case MESSAGE_TYPE_SMS: 
                    updateEditorInfoSMSMsg(info, textByte);
                    // An empty SMS uses the empty colour; any text uses the normal one.
                    if(textByte == 0 ) {
                        mTextCounter.setTextColor(mContext.getResources().getColor(R.color.text_count_empty));         
                    } else {
                        mTextCounter.setTextColor(mContext.getResources().getColor(R.color.text_count));         
                    }
                    break;
                    
                case MESSAGE_TYPE_MMS:
                    updateEditorInfoMMSMsg(info);
                    mTextCounter.setTextColor(mContext.getResources().getColor(R.color.text_count));         
                    break;
            }
            mTextCounter.setText(info.toString());            
        }        
    }        

    public boolean isSmsState() {
        return mMsgType == MESSAGE_TYPE_SMS;
    }
    
    public boolean isMmsState() {
        return mMsgType == MESSAGE_TYPE_MMS;
    }
    
    /**
     * Landscape uses landscape thumbnails and hides the attach button; portrait restores the
     * minimum height, portrait thumbnails and the button.
     */
    public void configLandChanged(boolean isLandMode, int sceenWidthDp) {
        if (isLandMode) {
            int thumbnailWith = SpanEdit.getThumbnailWidth(mContext, true, sceenWidthDp);
            updateThumbnail(thumbnailWith);
            mAttachButton.setVisibility(View.GONE);
        } else {
            setMinHeight(mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_min_height));
            int thumbnailWith = SpanEdit.getThumbnailWidth(mContext, false, sceenWidthDp);
            updateThumbnail(thumbnailWith);
            mAttachButton.setVisibility(View.VISIBLE);

        }
    }
    
    public void setSendButtonText() { 
        if (mSendButton == null) {
            return;
        }
    }
    
    /**
     * Sends the current options to the option screen; its result comes back through
     * resultSendOptionActivity.
     */
    public void runSendOptionActivity() {
        final Intent intent = new Intent(mContext, ComposeOptionSetActivity.class);
        
        intent.putExtra("read_report_value", getReadReport());
        intent.putExtra("delivery_report_value", getDeliveryReport());
        intent.putExtra("reservation_time_value", getReserveTime());
        
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, REQUEST_CODE_SEND_OPTION_SET);
        } else {
            ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_SEND_OPTION_SET);
        }
    }
    
    /**
     * Missing extras reset the options to off and no reservation.
     */
    public void resultSendOptionActivity(Intent data) {
        setReadReport(data.getBooleanExtra("read_report_value", false));
        setDeliveryReport(data.getBooleanExtra("delivery_report_value", false));
        setReserveTime(data.getLongExtra("reservation_time_value", 0));
    }
    
    /**
     * Drops the view references so they are not kept after destroy.
     */
    private void releaseResource() {
        if(mSendButton != null) {
            mSendButton = null;
        }
        if(mAttachButton != null) {
            mAttachButton = null;
        }
        if(mTextCounter != null) {
            mTextCounter = null;
        }
        if(mHistoryButton != null) {
            mHistoryButton = null;
        }        
        if(mDivideBar != null) { 
            mDivideBar = null;
        }
        if(mEditorPannel != null) {
            mEditorPannel = null;
        }
    }
    
    /**
     * Finishing when the fragment is being removed or detached, or the activity is finishing; the
     * context must be an Activity.
     */
    public boolean isFinishing() {
        return (( mFragment != null && (mFragment.isRemoving() || mFragment.isDetached())) ||
                (mContext != null && ((Activity)mContext).isFinishing()));                
    }
    
    public void setImeActive(boolean active) {
        mImeActive = active;
    }
    
    public boolean getImeActive() {
        return mImeActive;
    }
    
    /**
     * When the history button is enabled, it hides while the keyboard is up, the body has content
     * or a subject shows.
     */
    public void updateByIME() {
        if(mHistoryButtonEnable) {     
            if (mImeActive || !checkIsMessageBodyEmpty() || isSubjectShowing()) {
                if (mHistoryButton != null) {
                    mHistoryButton.setVisibility(View.GONE);
                }
            } else {
                if (mHistoryButton != null) {
                    mHistoryButton.setVisibility(View.VISIBLE);
                }
            }
        }
            
        if(mEditorPannel != null) { 
            mEditorPannel.setBackgroundColor(mContext.getResources().getColor(R.color.window));
        }
        
    }
    
    /**
     * Finds the counter view again and redraws it with no recipients and no text.
     */
    public void loadTextCountView() {
        mTextCounter = (TextView)((Activity) mContext).findViewById(R.id.text_counter);
        updateCounter(null, 0);
    }
    
    /**
     * Shows or hides the button right away; updateByIME then keeps it in step with the editor.
     */
    public void setHistoryButton(boolean enable) { 
        mHistoryButtonEnable = enable;
        
        if(enable) {
            mHistoryButton.setVisibility(View.VISIBLE);
        } else {
            mHistoryButton.setVisibility(View.GONE);
        }
    }
    
    public boolean getHistoryButtonState() {
        return mHistoryButtonEnable;
    }

    public SubjectEditText getSubjectEditor() {
        return mSubjectEditor;
    }
        
    /**
     * Does nothing before the subject view exists; createSubjectView sets the default hint itself.
     */
    public void setSubjectHint(int resid) {
        if(mSubjectLayout != null) {
            mSubjectEditor.setHint(resid);
        }
    }
    
    /**
     * Creates the subject view on first use, then shows it, focuses it and asks the host to open
     * the keyboard.
     */
    public void showSubject() {
        if(mSubjectLayout == null) {
            createSubjectView();
        }
        mSubjectLayout.setVisibility(View.VISIBLE);
        mSubjectEditor.requestFocus();
        if(mIEditUtil != null) {
            mIEditUtil.procOpenSWKeyboard();        
        }
    }
    
    /**
     * Hides the view, clears its text and drops both references, so isSubjectShowing becomes false
     * and the next show sets the view up again.
     */
    public void hideSubject() {
        if(mSubjectLayout != null) {
            mSubjectLayout.setVisibility(View.GONE);
            mSubjectLayout = null;
            if(mSubjectEditor != null) {
                mSubjectEditor.setText("");
                mSubjectEditor = null;
            }
        }
    }
    
    /**
     * In landscape a subject is hidden but its text kept; isSubjectShowing stays true while text
     * remains, so it returns in portrait.
     */
    public void hideSubjectLayoutForLandscape(boolean isLandMode) {
        if(mSubjectEditor != null && isSubjectShowing()) {
            if(isLandMode) {
                if(mSubjectLayout.getVisibility() == View.VISIBLE) {
                    mSubjectLayout.setVisibility(View.GONE);
                }
            } else {
                if(mSubjectLayout.getVisibility() == View.GONE) {
                    mSubjectLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Newlines become spaces and ends are trimmed, so Hi, newline, there and a space give Hi
     * there; null when no subject shows.
     */
    public String getSubjectText() {
        if(mSubjectEditor != null && isSubjectShowing()) {
            return mSubjectEditor.getText().toString().replace("\n", " ").trim();
        } else {
            return null;
        }
    }
    
    public int getSubjectEditTextLength() {
        if( isSubjectShowing() && mSubjectEditor != null ) {
            return mSubjectEditor.getText().toString().length();
        } else {
            return 0;
        }
    }

    /**
     * Shows the subject first so the editor exists, which also focuses it and opens the keyboard.
     */
    public void setSubjectText(String subject) {
        showSubject();
        mSubjectEditor.setText(subject);
    }       
    
    /**
     * Showing means visible, or hidden with text, as hideSubjectLayoutForLandscape leaves it.
     */
    public boolean isSubjectShowing() {
        boolean showing = false;
        
        if(mSubjectLayout != null) {
            int vis = mSubjectLayout.getVisibility();
            if(vis == View.VISIBLE) {
                showing = true;
            } else if(mSubjectEditor != null) {
                if(mSubjectEditor.length() > 0) {
                    showing = true;
                } 
            }
        }
        return showing;
    }

    /**
     * false when no subject editor exists.
     */
    public boolean hasSubjectFocus() {
        return mSubjectEditor == null ? false : mSubjectEditor.hasFocus();
    }

    public void requestSubjectFocus() {
        if(mSubjectEditor != null) {
            mSubjectEditor.requestFocus();
        }
    }
    
    public void emptySubject() {
        if(mSubjectEditor != null) {
            mSubjectEditor.setText("");
        }
    }
    
    public boolean hasFocus() {
        return mEditor.hasFocus();
    }
    
    public void setFocus() {
        mEditor.setFocus();
    }
    
    public void setText(CharSequence text) {
        mEditor.changeText(text);
    }
    
    public String getOnlyText() {
        return mEditor.getOnlyText();
    }
    
    public void setImeOptions(int imeOptions) {
        mEditor.setImeOptions(imeOptions);        
    }    
    
    public boolean isEditorMms() {
        return mEditor.isMms();
    }
  
    public void setNotifier(EditNotifier notifier) {
        mEditor.setNotifier(notifier);
    }
    
    public void setSubjectNotifier(EditNotifier notifier) {
        mSubjectNotifier = notifier;
    }        
    
    public void insertText(CharSequence text) {
        mEditor.insertText(text);
    }    

    public boolean removeMedia(String oldSrc) {
        return mEditor.removeMedia(oldSrc);
    }
    
    /**
     * Passes true to the editor's appendSlide.
     */
    public boolean appendSlide() {
        return mEditor.appendSlide(true);                
    }
    
    public boolean removeSlide(int slideIndex) {
        return mEditor.removeSlide(slideIndex);        
    }
    
    /**
     * Clears thumbnails before the content.
     */
    public void empty() {
        mEditor.cleanAllThumbnail();
        mEditor.empty();
    }
    
    public void setMinLines(int minLine) {
        mEditor.setMinLines(minLine);
    }
    
    public void setMaxHeight(int maxHeight) {
        mEditor.setMaxHeight(maxHeight);
    }
    public void setMinHeight(int minHeight) {
        mEditor.setMinHeight(minHeight);
    }
            
    public void setTextSize(int unit, float textSize) {
        mEditor.setTextSize(unit, textSize);        
    }
        
    public void setHint(int resid){
        mEditor.setHint(resid);
    }        
    
    public void initThumbnailSize(boolean initSubjectSize){
        mEditor.initThumbnailSize(initSubjectSize);
    }
    
    /**
     * makeSingleText asks the editor to merge text into one item, as createMmsMessage decides.
     */
    public SlideshowModel makeSlideShowModel(boolean makeSingleText) {
        return mEditor.makeSlideShowModel(makeSingleText);
    }

    public void loadSlideshowModel(SlideshowModel slideShow, int type) throws ContentRestrictionException {
        mEditor.loadSlideshowModel(slideShow, type);
    }
    
    public void setMaxLength(int value) {
        mEditor.setMaxLength(value);
    }
    
    public void insertMedia(MediaModel model) {
        mEditor.insertMedia(model);
    }
    
    public void changeMedia(MediaModel model, String orgSrc) {
        mEditor.changeMedia(model, orgSrc);
    }
    
    public void invalidate() {
        mEditor.invalidate();
    }
    
    public void clearComposingText() {
        mEditor.clearComposingText();
    }
    
    public void updateThumbnail(int thumbnailWidth) {
        mEditor.updateThumbnail(thumbnailWidth);
    }
    
    public boolean enablePreviewSlideshow() {
        return mEditor.enablePreviewSlideshow();
    }
    
    public void pasteText(CharSequence paste) {
        mEditor.pasteText(paste);
    }

    /**
     * Editor callbacks that open the slide and media menus. Both store their selection before
     * opening the popup and share the click guard with the buttons; a long click does nothing.
     */
    MmsEdit.OnEditActionListener mEditActionListener = new MmsEdit.OnEditActionListener() {      
        public void onSlideContextMenu(int position) {
            // ignore fast repeated clicks
        	if (isClickedButton()) return;
            mSelectSlideIndex = position;
            composeMenuPopupList(R.string.slide_menu_title, MENU_POPUPLIST_SLIDE_EDIT, false);
        }
          
        public void onMediaModelLongClickEvent(String src, Uri uri, String contentType){
        }
        public void onMediaModelClickEvent(int type, MediaModel model) {
            // ignore fast repeated clicks
        	if (isClickedButton()) return;
        	mSelectModel = model;
            mSelectType = type;
            composeMenuPopupList(R.string.mediamodel_menu_title, MENU_POPUPLIST_MEDIA_MODEL, false);
        }                
    };
    
}
