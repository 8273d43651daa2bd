/*
 * Runs a new-message screen that ties a RecipientsEditor, whose recipients appear as buttons in a
 * scrolling grid, to an EditUtil message editor. Each side reports changes through notifier
 * callbacks, and each change reruns the counter with the current recipient list and the last text
 * length. The launching intent is read once after both are set up: recipients first, then texts,
 * then media, then an optional stored message to edit, forward or quote. Sending or reserving goes
 * through commitTypedRecipient, a chain of checks, and then EditUtil. The result comes back on
 * mHandlerMakeMmsMsg, which marks the message sent so onPause does not also keep a draft. Pickers
 * return through onActivityResult.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.mms.MmsException;
import com.almero.app.mms.AudioPlayTimeException;
import com.almero.app.mms.ExceedMessageSizeException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.ui.mmsedit.EditNotifier;
import com.almero.app.mms.ui.mmsedit.MediaAttachHandler;
import com.almero.app.mms.util.EditUtil;
import com.almero.app.mms.util.EditUtilFactory;
import com.almero.app.mms.util.IEditUtil;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MessageRecycler;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;

import java.util.ArrayList;

/**
 * The new-message screen: recipients typed or picked into the RecipientsEditor (each one becomes a
 * button), and the message editor (EditUtil, on this activity's send, attach and text views).
 * Starts empty, or with recipients ("address", "TONUMBER", an sms:/smsto: uri), a text
 * ("sms_body", "subject", "body" with "forward_text", a shared text or stream), or a stored
 * message ("msg_uri") to forward ("forwarded_message"), to edit ("draft_message", the reservation
 * action) or to quote in a reply ("reply_include_origin_message"). A sent message opens its
 * conversation, unless "exit_on_sent" asks to just close.
 */
public class ComposeMessageActivity extends Activity implements RecipientsInterface {
    private static final String TAG = "Mms/compose";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /** Edits a reserved message ("msg_uri"). */
    public static final String ACTION_RESERVATION_MODIFY = "com.almero.mms.app.RESERVATION_MODIFY";

    /**
     * Request codes for the pickers this screen starts itself. They share one switch in
     * onActivityResult with the EditUtil.REQUEST_CODE_* values the editor starts.
     */
    private static final int REQUEST_CODE_PICK_CONTACT = 1001;
    private static final int REQUEST_CODE_PICK_CALL_LOG = 1002;
    private static final int REQUEST_CODE_RECIPIENTS_LIST = 1003;

    /**
     * Results of loadMessage. FAIL means the editor returned false, and only FAIL opens the picker
     * dialog. STOP means a load exception was caught and already reported.
     */
    private static final int LOAD_MMS_MESSAGE_SUCCESS = 0;
    private static final int LOAD_MMS_MESSAGE_STOP = 1;
    private static final int LOAD_MMS_MESSAGE_FAIL = 2;

    /**
     * Message codes for mAsyncTrick, which shows or hides the soft keyboard for whichever view has
     * focus when the message runs.
     */
    private static final int EVENT_ASYNC_OPEN_SW_KEYBOARD = 1;
    private static final int EVENT_ASYNC_CLOSE_SW_KEYBOARD = 2;

    private RecipientsEditor mRecipientsEditor;
    private RecipientsEditor.FlexibleGridView mButtonLayout;
    private ScrollView mScrollView;
    private TextView mRecipientCountText;

    private EditUtil mEditUtil;
    private MediaAttachHandler mMediaHandler;
    /**
     * Src of a media item the user asked to replace, set by onMediaModelChangeReqest. It is handed
     * to the next attach and then cleared, and it is also cleared when a picker is cancelled.
     */
    private String mChangMediaModelSrc;
    /**
     * Last text length reported by the editor's notifier. Every updateCounter call passes it along
     * with the recipients.
     */
    private int mTextSize;

    /** A stored MMS loaded for editing; it goes once the edit is sent, saved or left. */
    private Uri mDraftMmsUri;
    /** A reserved message being changed; it goes once the new one is stored. */
    private Uri mOriginUri;
    /**
     * Read in handleIntent; when true, a sent or reserved message only closes this screen and does
     * not open its conversation.
     */
    private boolean mExitOnSent;
    /**
     * Time of the last tap that isClickedButton let through, in milliseconds; 0 until the first
     * one.
     */
    private long mClickEventTime;
    /**
     * Set by mHandlerMakeMmsMsg once a send or reserve succeeds, so the onPause of the closing
     * screen does not save the same message as a draft.
     */
    private boolean mSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: handleIntent needs both the recipients editor and mEditUtil. checkSMSOlny
        // runs before it because the media and MMS steps in handleIntent each ask isSMSOnly.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose);

        initRecipientsEditor();
        initEditUtil();
        mEditUtil.checkSMSOlny();
        handleIntent(getIntent());
        updateCounter();
        Configuration config = getResources().getConfiguration();
        mEditUtil.configLandChanged(config.orientation == Configuration.ORIENTATION_LANDSCAPE,
                config.screenWidthDp);

        // With no recipient yet, or when the caller asks for it, typing starts in the recipients
        // editor; otherwise the message text gets focus.
        if (mRecipientsEditor.getRecipientCount() == 0
                || getIntent().getBooleanExtra("focus_recipient_editor", false)) {
            mRecipientsEditor.requestFocus();
        } else {
            mEditUtil.setFocus();
        }
    }

    private void initRecipientsEditor() {
        mRecipientsEditor = (RecipientsEditor) findViewById(R.id.compose_recipientseditor);
        mScrollView = (ScrollView) findViewById(R.id.recipients_Scroll_Layout);
        mRecipientCountText = (TextView) findViewById(R.id.recipient_count_text);
        // Recipient buttons are added to this grid through addRecipientButton. The scroll view
        // holding it starts hidden, and RecipientsEditor shows or hides it through
        // setScrollLayoutVisibility.
        mButtonLayout = new RecipientsEditor.FlexibleGridView(this);
        mScrollView.addView(mButtonLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mScrollView.setVisibility(View.GONE);

        mRecipientsEditor.init();
        // Recipients typed longer than the email address limit are held to it from the start;
        // getDigitSubstringMax applies the per-kind limits.
        mRecipientsEditor.setPerMaxLength(MmsConfig.getXToEmailMaxLength());
        mRecipientsEditor.setRecipientsInterface(this);
        // Every recipient text change reruns the counter, and keyboard state changes reach the
        // message editor too, so both views lay out for the same keyboard state.
        mRecipientsEditor.setNotifier(new RecipientsEditor.RecipientsEditorNotifier() {
            @Override
            public void notifyTextChanged() {
                updateCounter();
            }

            @Override
            public void notifyStatusIME(boolean isActive) {
                mEditUtil.setImeActive(isActive);
                mEditUtil.updateByIME();
            }
        });
        // Focus and key events are routed back into the editor's own handlers, which manage the
        // typed text and its buttons.
        mRecipientsEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mRecipientsEditor.onFocusChange(v, hasFocus);
            }
        });
        mRecipientsEditor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return mRecipientsEditor.onKey(v, keyCode, event);
            }
        });
    }

    private void initEditUtil() {
        mEditUtil = EditUtilFactory.createEditUtil(this);
        mEditUtil.setImeOptions(301989894);
        mEditUtil.initThumbnailSize(true);
        mEditUtil.setHint(R.string.str_input_msg);
        // A request to change an existing media item remembers its src and reopens the matching
        // single-item picker. The picker's result then replaces that item through
        // mChangMediaModelSrc. Unknown types do nothing.
        mEditUtil.setOnMediaModelChangeListener(new EditUtil.OnMediaModelChangeListener() {
            @Override
            public void onMediaModelChangeReqest(int type, String src) {
                mChangMediaModelSrc = src;
                switch (type) {
                case EditUtil.MEDIA_IMAGE:
                    mEditUtil.photo_single_attach();
                    break;
                case EditUtil.MEDIA_VIDEO:
                    mEditUtil.video_single_attach();
                    break;
                case EditUtil.MEDIA_SOUND:
                    mEditUtil.sound_attach();
                    break;
                case EditUtil.MEDIA_VCARD:
                    mEditUtil.vcard_attach();
                    break;
                case EditUtil.MEDIA_VCALENDAR:
                    mEditUtil.vcalendar_attach();
                    break;
                }
            }

            @Override
            public void onMessageLoadComplete() {
                mEditUtil.updateOptionIcon();
                // A loaded draft brings its recipients along.
                String address = mEditUtil.getLoadMessageAddress();
                // The address is cleared before the recipients are added, so a later load-complete
                // call does not add them a second time.
                if (address != null) {
                    mEditUtil.setLoadMessageAddress(null);
                    addRecipients(address);
                }
            }
        });
        // Text length changes are stored in mTextSize before the counter reruns, because
        // updateCounter reads that field.
        mEditUtil.setNotifier(new EditNotifier() {
            @Override
            public void notifyTextLenChanged(int textlen) {
                mTextSize = textlen;
                updateCounter();
                mEditUtil.updateByIME();
            }

            @Override
            public void notifyMediaSizeChanged(int mediasize) {
                updateCounter();
                mEditUtil.updateByIME();
            }

            @Override
            public void notifyMaxTextInput() {
                Toast.makeText(getApplicationContext(), getString(R.string.message_full_string),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notifyStatusIME(boolean isActive) {
                mEditUtil.setImeActive(isActive);
                mEditUtil.updateByIME();
            }
        });
        // Subject changes only rerun the counter; the subject has no media and no keyboard
        // handling of its own here.
        mEditUtil.setSubjectNotifier(new EditNotifier() {
            @Override
            public void notifyTextLenChanged(int textlen) {
                updateCounter();
            }

            @Override
            public void notifyMediaSizeChanged(int mediasize) {
            }

            @Override
            public void notifyMaxTextInput() {
                Toast.makeText(getApplicationContext(), getString(R.string.message_full_string),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notifyStatusIME(boolean isActive) {
            }
        });
        mEditUtil.setEditUtilInterface(mEditUtilInterface);
        // Size and confirmation prompts from attaching media are shown as single-button dialogs
        // through the message editor.
        mMediaHandler = new MediaAttachHandler(mEditUtil) {
            @Override
            protected void composeDispDialog(int msgId) {
                mEditUtil.composeSingleDialog(R.string.str_confirm, msgId, 2);
            }
        };
    }

    /**
     * What the message editor asks of its screen: recipients, focus, keyboard, sending.
     */
    private final IEditUtil mEditUtilInterface = new IEditUtil() {
        @Override
        public void finishActivity() {
            finish();
        }

        @Override
        public boolean getRecipientsEditorText() {
            // An email recipient makes the message an MMS.
            return mRecipientsEditor != null && mRecipientsEditor.isMMS();
        }

        @Override
        public void removeRecipientsEditorText() {
            mRecipientsEditor.removeEditText();
        }

        @Override
        public void updateRecipientsCount() {
            showRecipientCount();
        }

        @Override
        public void reserveMessage(boolean backPressed) {
            ComposeMessageActivity.this.reserveMessage(backPressed);
        }

        @Override
        public void viewToNumList() {
            ComposeMessageActivity.this.viewToNumList();
        }

        @Override
        public void requestFocusRecipientsEditor() {
            mRecipientsEditor.requestFocus();
        }

        @Override
        public void visibleKeyboardAfterPopup() {
            // Posted 300 ms later instead of right away; onDestroy removes any message still
            // pending.
            mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_OPEN_SW_KEYBOARD, 300);
        }

        @Override
        public void nextFocusForSubjectEnterKey() {
            mEditUtil.setFocus();
        }

        @Override
        public void procOpenSWKeyboard() {
            // Same delayed keyboard request as visibleKeyboardAfterPopup.
            mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_OPEN_SW_KEYBOARD, 300);
        }

        @Override
        public void goComposerForContact() {
            // This is the composer: the contact goes into the recipients.
            viewContact(false);
        }

        @Override
        public void sendMessage(boolean checkPaging) {
            ComposeMessageActivity.this.sendMessage(checkPaging);
        }

        @Override
        public void composeSendMessage() {
            ComposeMessageActivity.this.composeSendMessage();
        }
    };

    // ------------------------------------------------------------------ the intent

    private void handleIntent(Intent intent) {
        // Each source is applied only when present. When several text sources are present, setText
        // is called once for each, in the order they appear below.
        String action = intent.getAction();
        Uri data = intent.getData();

        // Recipients
        String address = intent.getStringExtra("address");
        if (!TextUtils.isEmpty(address)) {
            addRecipients(address);
        }
        // TONUMBER entries hold an "email" value when isEmail is true and a "phone" value
        // otherwise. Unlike addRecipients, these are added without the duplicate check.
        ArrayList<ContentValues> toNumbers = intent.getParcelableArrayListExtra("TONUMBER");
        if (toNumbers != null) {
            for (ContentValues cv : toNumbers) {
                Boolean isEmail = cv.getAsBoolean("isEmail");
                String number = (isEmail != null && isEmail) ? cv.getAsString("email")
                        : cv.getAsString("phone");
                if (!TextUtils.isEmpty(number)) {
                    mRecipientsEditor.addRecipient(number, true);
                }
            }
        }
        // Only sms, smsto, mms and mmsto uris give recipients. The body, if any, comes from the
        // uri's query through EditUtil.getBodyFromUri.
        if (data != null && isRecipientScheme(data.getScheme())) {
            addRecipients(getRecipientsFromUri(data));
            String body = EditUtil.getBodyFromUri(data);
            if (!TextUtils.isEmpty(body)) {
                mEditUtil.setText(body);
            }
        }

        // Text
        if (intent.hasExtra("sms_body")) {
            String body = intent.getStringExtra("sms_body");
            if (!TextUtils.isEmpty(body)) {
                mEditUtil.setText(body);
            }
        }
        if (intent.hasExtra("subject")) {
            String subject = intent.getStringExtra("subject");
            if (!TextUtils.isEmpty(subject)) {
                mEditUtil.setSubjectText(subject);
            }
        }
        // A forwarded plain text arrives in "body". This same flag stops msg_uri from being copied
        // further down.
        if (intent.getBooleanExtra("forward_text", false)) {
            String body = intent.getStringExtra("body");
            if (!TextUtils.isEmpty(body)) {
                mEditUtil.setText(body);
            }
        }

        // A shared text or media
        if (Intent.ACTION_SEND.equals(action)) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(text)) {
                mEditUtil.setText(text);
            }
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                addMedia(stream, intent.getType());
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null && !mEditUtil.isSMSOnly()) {
                mMediaHandler.attachMedia(streams, intent.getType() == null ? "*/*"
                        : intent.getType(), null);
            }
        }
        if (intent.getBooleanExtra("reply_attached_media", false)) {
            Uri media = intent.getParcelableExtra("media_uri");
            if (media != null) {
                addMedia(media, "*/*");
            }
        }

        // A stored message
        mExitOnSent = intent.getBooleanExtra("exit_on_sent", false);
        Uri msgUri = intent.getParcelableExtra("msg_uri");
        if (msgUri != null) {
            // The reserved message's Uri is remembered before loading, so deleteOrigin can remove
            // it once its replacement is stored. editStoredMessage may clear it again for an MMS.
            if (ACTION_RESERVATION_MODIFY.equals(action)) {
                mOriginUri = msgUri;
                editStoredMessage(msgUri);
            } else if (intent.getBooleanExtra("draft_message", false)) {
                editStoredMessage(msgUri);
            } else if ((intent.getBooleanExtra("forwarded_message", false)
                    || intent.getBooleanExtra("reply_include_origin_message", false))
                    && !intent.getBooleanExtra("forward_text", false)) {
                copyStoredMessage(msgUri, intent.getBooleanExtra("forwarded_message", false)
                        ? EditUtil.LOAD_TYPE_FORWARD : EditUtil.LOAD_TYPE_ORIGIN_REPLY);
            }
        }
    }

    private static boolean isRecipientScheme(String scheme) {
        return "sms".equals(scheme) || "smsto".equals(scheme) || "mms".equals(scheme)
                || "mmsto".equals(scheme);
    }

    /**
     * "sms:010-1234-5678,010-2345-6789?body=hi" gives "010-1234-5678,010-2345-6789".
     */
    private static String getRecipientsFromUri(Uri uri) {
        String base = uri.getSchemeSpecificPart();
        int pos = base.indexOf('?');
        return (pos == -1) ? base : base.substring(0, pos);
    }

    /**
     * Adds the recipients of a list separated by ';' or ','.
     */
    private void addRecipients(String list) {
        // "010-1 ; 010-2,,010-1" splits into "010-1 ", " 010-2", "" and "010-1". After trimming,
        // the empty piece is skipped and the second "010-1" is dropped by isSameRecipient, so two
        // recipients are added.
        for (String number : list.split("[;,]")) {
            number = number.trim();
            if (!TextUtils.isEmpty(number) && !mRecipientsEditor.isSameRecipient(null, number)) {
                mRecipientsEditor.addRecipient(number, true);
            }
        }
    }

    /**
     * A draft or reserved message goes into the editor with its recipients. A stored MMS stays
     * until this edit is sent or saved.
     */
    private void editStoredMessage(Uri uri) {
        boolean isMms = uri.getAuthority() != null && uri.getAuthority().startsWith("mms");
        if (isMms) {
            if (mEditUtil.isSMSOnly()) {
                return;
            }
            mEditUtil.loadMmsMessageExtraValue(uri, EditUtil.LOAD_TYPE_DRAFT);
        }
        // On FAIL the picker dialog opens and no draft Uri is kept. On SUCCESS or STOP an MMS is
        // recorded in mDraftMmsUri and moved to temporary storage; onDestroy later deletes the
        // stored copy.
        int result = loadMessage(uri, EditUtil.LOAD_TYPE_DRAFT);
        if (result == LOAD_MMS_MESSAGE_FAIL) {
            mEditUtil.composePickerDialog();
        } else if (isMms) {
            mDraftMmsUri = uri;
            mEditUtil.moveDraftToTemp(uri);
            // For a reservation being changed, mOriginUri equals this Uri. Clearing it leaves the
            // deletion to the mDraftMmsUri path in onDestroy, so deleteOrigin will not also delete
            // it.
            if (uri.equals(mOriginUri)) {
                // The temporary copy replaces it.
                mOriginUri = null;
            }
        }
    }

    /**
     * An MMS forwarded or quoted: its contents are copied into the editor.
     */
    private void copyStoredMessage(Uri uri, int loadType) {
        // Only an MMS is copied, and not in an SMS-only editor; any other Uri is ignored here.
        if (mEditUtil.isSMSOnly() || uri.getAuthority() == null
                || !uri.getAuthority().startsWith("mms")) {
            return;
        }
        mEditUtil.loadMmsMessageExtraValue(uri, loadType);
        if (loadMessage(uri, loadType) == LOAD_MMS_MESSAGE_FAIL) {
            mEditUtil.composePickerDialog();
        }
    }

    private int loadMessage(Uri uri, int loadType) {
        try {
            // A false return from the editor gives FAIL. Both size exceptions show the same
            // capacity toast, and a plain MmsException is only logged; all three give STOP.
            return mEditUtil.loadMessage(uri, null, loadType, mLoadMessageHandler)
                    ? LOAD_MMS_MESSAGE_SUCCESS : LOAD_MMS_MESSAGE_FAIL;
        } catch (ExceedMessageSizeException e) {
            Toast.makeText(getApplicationContext(), R.string.attachment_exceeded_capacity,
                    Toast.LENGTH_SHORT).show();
        } catch (AudioPlayTimeException e) {
            Toast.makeText(getApplicationContext(), R.string.attachment_exceeded_capacity,
                    Toast.LENGTH_SHORT).show();
        } catch (MmsException e) {
            Log.e(TAG, "loadMessage: " + uri, e);
        }
        return LOAD_MMS_MESSAGE_STOP;
    }

    /**
     * Results of a message loaded on the editor's worker thread.
     */
    private final Handler mLoadMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results arriving after the editor is gone or finishing are dropped.
            if (mEditUtil == null || mEditUtil.isFinishing()) {
                return;
            }
            switch (msg.what) {
            case EditUtil.LOAD_MESSAGE_ATTACH:
                // Each loaded slideshow is handed back with this handler, so the load can keep
                // reporting here.
                mEditUtil.loadSlideshowModelForHandler((SlideshowModel) msg.obj, msg.arg1, this);
                break;
            case EditUtil.LOAD_MESSAGE_FINISH:
                mEditUtil.closeProgDlogMsg();
                break;
            case EditUtil.LOAD_MESSAGE_SELECT_UI:
                mEditUtil.closeProgDlogMsg();
                mEditUtil.composePickerDialog();
                break;
            case EditUtil.LOAD_MESSAGE_TOAST_MSG:
                // arg1 holds a string resource id; 0 means there is no text to show.
                if (msg.arg1 != 0) {
                    Toast.makeText(getApplicationContext(), msg.arg1, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    };

    private void addMedia(Uri uri, String mimeType) {
        if (!mEditUtil.isSMSOnly()) {
            // The pending replace src is used by this one attach and then cleared, so the next
            // attach adds media instead of replacing.
            mMediaHandler.attachMedia(uri, mimeType == null ? "*/*" : mimeType, mChangMediaModelSrc);
            mChangMediaModelSrc = null;
        }
    }

    // ------------------------------------------------------------------ lifecycle

    @Override
    protected void onResume() {
        super.onResume();
        // Stored media that has since disappeared is reported each time the screen returns.
        if (mEditUtil.existRemovedMedia()) {
            Toast.makeText(this, R.string.exist_deleted_media, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mEditUtil.closeAttachMenu();
        // A message left unsent is kept as a draft.
        if (isFinishing() && !mSent) {
            saveDraft();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mEditUtil.dismissMenuPopupList();
        mEditUtil.dismissAlertDialog();
        mRecipientsEditor.closeQuickMenu();
    }

    @Override
    protected void onDestroy() {
        // Pending keyboard messages are removed so none runs against a destroyed window.
        mAsyncTrick.removeCallbacksAndMessages(null);
        if (mDraftMmsUri != null) {
            // The field is cleared and local copies are taken, so the background thread does not
            // read activity fields. onPause has already run saveDraft by the time this runs, so
            // the new draft exists before the stored original and its temporary parts are deleted.
            final Uri draft = mDraftMmsUri;
            mDraftMmsUri = null;
            final Context context = getApplicationContext();
            final EditUtil editUtil = mEditUtil;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SqliteWrapper.delete(context, context.getContentResolver(), draft, null, null);
                    editUtil.removeTempPart();
                }
            }).start();
        }
        mEditUtil.destroy();
        mEditUtil.closeProgDlogMsg();
        mRecipientsEditor.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation and width are passed on to both editors, and the menu is rebuilt so
        // onPrepareOptionsMenu runs again.
        mEditUtil.configLandChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE,
                newConfig.screenWidthDp);
        mRecipientsEditor.changeOrientationMode();
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem option = menu.findItem(R.id.menu_send_option);
        if (option != null) {
            // When neither delivery nor read reports are enabled, the send-option item is titled
            // as a reservation item. A vendor check hides it entirely while roaming outbound.
            if (!MmsConfig.isXEnableDeliveryReport() && !MmsConfig.isXEnableReadReport()) {
                option.setTitle(R.string.menu_reserve);
            }
            if (FeatureConfig.isLGVendor() && SystemHelpers.isCurrentOutbound()) {
                option.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.editor_add:
            // The add popup is told whether the editor is SMS-only.
            mEditUtil.composeMenuPopupList(R.string.str_add, 4, mEditUtil.isSMSOnly());
            return true;
        case R.id.menu_send_option:
            mEditUtil.runSendOptionActivity();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result drops the pending replace src, so the next attach adds media
        // instead of replacing the item the user gave up on.
        if (resultCode != RESULT_OK || data == null) {
            mChangMediaModelSrc = null;
            return;
        }
        switch (requestCode) {
        case REQUEST_CODE_PICK_CONTACT:
        case REQUEST_CODE_PICK_CALL_LOG:
            // A contact pick reads the phone number column, and a call log pick reads the call log
            // number column.
            addPickedNumber(data.getData(), requestCode == REQUEST_CODE_PICK_CONTACT
                    ? Phone.NUMBER : CallLog.Calls.NUMBER);
            break;
        case REQUEST_CODE_RECIPIENTS_LIST:
            onRecipientsListResult(data);
            break;
        case EditUtil.REQUEST_CODE_PDUPART_PICKER:
        case EditUtil.REQUEST_CODE_SLIDE_PICKER:
            if (data.getData() != null) {
                try {
                    // The picker's chosen parts, listed in "select_list", are loaded into the
                    // editor as an edit of the picked message.
                    mEditUtil.loadMessage(data.getData(), data.getStringArrayListExtra("select_list"),
                            EditUtil.LOAD_TYPE_EDIT, mLoadMessageHandler);
                } catch (MmsException e) {
                    Log.e(TAG, "picker result: ", e);
                }
            }
            break;
        case EditUtil.REQUEST_CODE_TAKE_CAMERA:
            addMedia(data.getData(), "*/*");
            break;
        case EditUtil.REQUEST_CODE_ATTACH_GALLERY:
            addMultiMedia("*/*", data);
            break;
        case EditUtil.REQUEST_CODE_ATTACH_IMAGE:
        case EditUtil.REQUEST_CODE_TAKE_PICTURE:
        case EditUtil.REQUEST_CODE_ATTACH_DRAWING:
            addMedia(1, data.getData());
            break;
        case EditUtil.REQUEST_CODE_ATTACH_MULTI_IMAGE:
        case EditUtil.REQUEST_CODE_ATTACH_CLIPBOARD:
            addMultiMedia(1, data);
            break;
        case EditUtil.REQUEST_CODE_ATTACH_MULTI_VIDEO:
            addMultiMedia(2, data);
            break;
        case EditUtil.REQUEST_CODE_TAKE_VIDEO:
        case EditUtil.REQUEST_CODE_ATTACH_VIDEO:
            addMedia(2, data.getData());
            break;
        case EditUtil.REQUEST_CODE_ATTACH_SOUND:
        case EditUtil.REQUEST_CODE_RECORD_SOUND:
            addMedia(3, data.getData());
            break;
        case EditUtil.REQUEST_CODE_ADD_VCALENDAR:
            if (!mEditUtil.isSMSOnly()) {
                // The vCalendar arrives as bytes in EXTRA_STREAM, not as a Uri.
                mMediaHandler.attachMedia(data.getByteArrayExtra(Intent.EXTRA_STREAM),
                        "text/x-vcalendar", mChangMediaModelSrc);
                mChangMediaModelSrc = null;
            }
            break;
        case EditUtil.REQUEST_CODE_ADD_VCARD: {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // Picked contact ids become contact Uris: id 42 gives the Contacts CONTENT_URI
            // followed by "/42". When there are no ids, a single data Uri is used. Nothing is
            // attached when the editor is SMS-only.
            if (data.hasExtra("pickedItems")) {
                ArrayList<Integer> ids = data.getIntegerArrayListExtra("pickedItems");
                for (Integer id : ids) {
                    uris.add(Uri.withAppendedPath(
                            android.provider.ContactsContract.Contacts.CONTENT_URI, String.valueOf(id)));
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            if (!mEditUtil.isSMSOnly()) {
                mMediaHandler.attachMedia(uris, EditUtil.MEDIA_VCARD, mChangMediaModelSrc);
                mChangMediaModelSrc = null;
            }
            break;
        }
        case EditUtil.REQUEST_CODE_SEND_OPTION_SET:
            // The send options may change the report flags, so the option icon is refreshed right
            // after.
            mEditUtil.resultSendOptionActivity(data);
            mEditUtil.updateOptionIcon();
            break;
        case EditUtil.REQUEST_CODE_SLIDE_DURATION:
            // The duration comes back in seconds as the intent's action string and is stored in
            // milliseconds: "5" becomes 5000.
            mEditUtil.setDuration(data.getIntExtra("slide_index", 0),
                    Integer.valueOf(data.getAction()).intValue() * 1000);
            break;
        case EditUtil.REQUEST_CODE_PHONEBOOK_FOR_MSGBODY:
        case EditUtil.REQUEST_CODE_EMAIL_FOR_MSGBODY:
            mEditUtil.addPhoneBookToBody(data, requestCode);
            break;
        case EditUtil.REQUEST_CODE_FROM_EDIT:
            // The entered from-number is saved together with the current SIM serial, so
            // checkFromNumber accepts it only while the same SIM is in the phone.
            SettingEnvPersister.setEditFromNumber(data.getStringExtra("edit_fromnum"));
            SettingEnvPersister.setSIMSerialNumber(SystemHelpers.getSimSerialNumber());
            Toast.makeText(getApplicationContext(), R.string.str_changed_fromnum,
                    Toast.LENGTH_SHORT).show();
            break;
        default:
            break;
        }
    }

    private void addMedia(int type, Uri uri) {
        // A null Uri or an SMS-only editor attaches nothing and leaves the pending replace src in
        // place.
        if (!mEditUtil.isSMSOnly() && uri != null) {
            mMediaHandler.attachMedia(uri, type, mChangMediaModelSrc);
            mChangMediaModelSrc = null;
        }
    }

    private void addMultiMedia(int type, Intent data) {
        // A single data Uri wins over clip data. Only a multi-item clip is attached as a list,
        // with one Uri per clip item in order.
        if (data.getData() != null) {
            addMedia(type, data.getData());
        } else if (data.getClipData() != null && !mEditUtil.isSMSOnly()) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
            mMediaHandler.attachMedia(uris, type, mChangMediaModelSrc);
            mChangMediaModelSrc = null;
        }
    }

    private void addMultiMedia(String mimeType, Intent data) {
        if (data.getData() != null) {
            addMedia(data.getData(), mimeType);
        } else if (data.getClipData() != null && !mEditUtil.isSMSOnly()) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
            // This variant attaches the list with no replace src, even though it clears the field
            // afterwards.
            mMediaHandler.attachMedia(uris, mimeType, null);
            mChangMediaModelSrc = null;
        }
    }

    /**
     * The number of a picked contact phone or call log entry becomes a recipient.
     */
    private void addPickedNumber(Uri uri, String column) {
        if (uri == null) {
            return;
        }
        // Only the first row's value of the given column is used. A null cursor, no row, or an
        // empty value adds nothing, and the cursor is closed in every case where one was returned.
        Cursor c = SqliteWrapper.query(this, getContentResolver(), uri, new String[] { column },
                null, null, null);
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
                mRecipientsEditor.addRecipient(c.getString(0), true);
            }
        } finally {
            c.close();
        }
    }

    /**
     * The recipients list removed some ("" in their place) and may ask to send or reserve now.
     */
    private void onRecipientsListResult(Intent data) {
        // A missing "result" extra counts as the do-not-update result. The DONOTUPDATE variants
        // still send or reserve, but leave the recipients untouched.
        int result = data.getIntExtra("result", ComposeRecipientsListActivity.RESULT_MOVEBACK_DONOTUPDATE);
        String[] recipients = data.getStringArrayExtra("recipients");
        boolean update = result == ComposeRecipientsListActivity.RESULT_MOVEBACK
                || result == ComposeRecipientsListActivity.RESULT_SENDMESSAGE
                || result == ComposeRecipientsListActivity.RESULT_RESERVE_MESSAGE;
        if (update && recipients != null) {
            // Removal runs from the highest index down, so taking out entry i does not shift the
            // lower indexes still to be checked. For example, ["a", "", "c"] with three recipients
            // keeps c, removes index 1, then keeps a. The loop never goes past the shorter of the
            // two lists.
            for (int i = Math.min(recipients.length, mRecipientsEditor.getRecipientsCount()) - 1;
                    i >= 0; i--) {
                if (TextUtils.isEmpty(recipients[i])) {
                    mRecipientsEditor.removeRecipients(i);
                }
            }
            updateCounter();
        }
        if (result == ComposeRecipientsListActivity.RESULT_SENDMESSAGE
                || result == ComposeRecipientsListActivity.RESULT_SENDMESSAGE_DONOTUPDATE) {
            sendMessage(false);
        } else if (result == ComposeRecipientsListActivity.RESULT_RESERVE_MESSAGE
                || result == ComposeRecipientsListActivity.RESULT_RESERVEMESSAGE_DONOTUPDATE) {
            reserveMessage(false);
        }
    }

    private void viewToNumList() {
        // Nothing opens without recipients. Missing contact ids become an array of nulls of the
        // same length, and missing display names fall back to the numbers.
        String[] recipients = mRecipientsEditor.getNumList();
        if (recipients == null) {
            return;
        }
        Intent intent = new Intent(this, ComposeRecipientsListActivity.class);
        String[] contactIds = mRecipientsEditor.getContactIdList();
        String[] names = mRecipientsEditor.getDisplayNameList();
        intent.putExtra("recipients", recipients);
        intent.putExtra("contactIds", contactIds != null ? contactIds : new String[recipients.length]);
        intent.putExtra("displayNames", names != null ? names : recipients);
        // The list screen is told whether a reservation time is set, so it can offer reserving
        // instead of sending.
        intent.putExtra("reserve", mEditUtil.getReserveTime() > 0);
        startActivityForResult(intent, REQUEST_CODE_RECIPIENTS_LIST);
    }

    // ------------------------------------------------------------------ sending

    private String[] getRecipientsList() {
        return mRecipientsEditor.getNumList();
    }

    private void updateCounter() {
        // The recipient list and last text length together drive the editor's counter; this runs
        // on every recipient or text change.
        mEditUtil.updateCounter(getRecipientsList(), mTextSize);
    }

    private void showRecipientCount() {
        if (mRecipientCountText != null) {
            int count = mRecipientsEditor.getRecipientsCount();
            // Shown as count over limit, for example "3/20" with a limit of 20, and hidden while
            // there are no recipients.
            mRecipientCountText.setText(count + "/" + MmsConfig.getRecipientLimit());
            mRecipientCountText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The typed text of the recipients editor becomes a recipient before anything is sent.
     * Returns false when that text is not a valid recipient.
     */
    private boolean commitTypedRecipient() {
        // Blank typed text needs nothing. Otherwise resetRecipientsByContact turns it into a
        // recipient: a normal or shortened number passes, and a duplicate is dropped from the text
        // and still passes. Too many recipients shows the limit toast, and any other result shows
        // the wrong-address dialog.
        if (TextUtils.isEmpty(mRecipientsEditor.getText().toString().trim())) {
            return true;
        }
        int result = mRecipientsEditor.resetRecipientsByContact();
        if (result == mRecipientsEditor.TONUM_NORMAL
                || result == mRecipientsEditor.TONUM_MAXNUM_SUBSTRING) {
            return true;
        }
        if (result == mRecipientsEditor.TONUM_HAS_SAME_NUM) {
            mRecipientsEditor.removeEditText();
            return true;
        }
        if (result == mRecipientsEditor.TONUM_MAX_CNT) {
            popupMaxCntToast();
        } else {
            mEditUtil.composeSingleDialog(R.string.popup_title_info, R.string.wrong_to_address, EditUtil.DIALOG_FOCUS_CHANGE_TO);
        }
        return false;
    }

    private boolean composeSendMessage() {
        // The typed recipient is committed before the checks, so the checks see it. A set
        // reservation time sends the message to reserveMessage instead of sending now.
        if (!commitTypedRecipient()) {
            return false;
        }
        if (!confirmSendMessageIfNeeded()) {
            return false;
        }
        if (mEditUtil.getReserveTime() > 0) {
            reserveMessage(false);
        } else {
            sendMessage(false);
        }
        return true;
    }

    /**
     * The checks of the chatting editor, plus the recipients: there is one, within the limit,
     * and none too long.
     */
    private boolean confirmSendMessageIfNeeded() {
        // Each check returns false right after its own message, so only the first failing check is
        // reported. getNumList returns null rather than an empty list when there are no
        // recipients.
        String[] recipients = getRecipientsList();
        if (recipients == null) {
            Toast.makeText(getApplicationContext(), R.string.need_to_num, Toast.LENGTH_LONG).show();
            mRecipientsEditor.requestFocus();
            return false;
        }
        if (recipients.length > MmsConfig.getRecipientLimit()) {
            popupMaxCntToast();
            return false;
        }
        if (mRecipientsEditor.checkDualNoRecipient()) {
            Toast.makeText(getApplicationContext(), R.string.str_not_support_dualnum,
                    Toast.LENGTH_LONG).show();
            return false;
        }
        if (mRecipientsEditor.checkKTMaxLenthCheck()) {
            return false;
        }
        if (!mEditUtil.checkMemoryForSend()) {
            return false;
        }
        if (mEditUtil.existRemovedMedia()) {
            Toast.makeText(getApplicationContext(), R.string.exist_deleted_media,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // The counter is refreshed with the final recipient list before the device and SIM checks.
        mEditUtil.updateCounter(recipients, mTextSize);
        if (SystemHelpers.getAirPlaneMode()) {
            Toast.makeText(getApplicationContext(), R.string.tstoast_airplain, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        if (SystemHelpers.isSimStateABSENT()) {
            Toast.makeText(getApplicationContext(), R.string.str_sim_read_error, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        if (FeatureConfig.isLGForbiddenVendor()) {
            Toast.makeText(getApplicationContext(), R.string.forbidden_sim_change_card,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkFromNumber()) {
            return false;
        }
        // An empty body blocks sending. In MMS state, or under the vendor check, a toast asks for
        // input. Otherwise a two-button dialog opens, its text chosen by whether a reservation
        // time is set.
        if (mEditUtil.checkIsMessageBodyEmpty()) {
            if (mEditUtil.isMmsState() || FeatureConfig.isKTVendor()) {
                Toast.makeText(getApplicationContext(), R.string.str_compose_input_msg,
                        Toast.LENGTH_SHORT).show();
            } else if (mEditUtil.getReserveTime() > 0) {
                mEditUtil.composeTwoBtnDialog(R.string.str_list_page_msg_title,
                        R.string.str_popup_rsv_page_msg, 2, 6);
            } else {
                mEditUtil.composeTwoBtnDialog(R.string.str_list_page_msg_title,
                        R.string.str_popup_send_page_msg, 2, 8);
            }
            return false;
        }
        return true;
    }

    /**
     * Without a number of the phone's own, a number the user entered for this SIM is needed.
     */
    private boolean checkFromNumber() {
        // If the phone reports its own number, the check passes. Otherwise there must be a saved
        // from-number, a readable SIM serial, and a saved serial equal to it. For example, a
        // number entered with one SIM fails once another SIM is inserted, and the edit screen
        // opens again.
        if (!TextUtils.isEmpty(SystemHelpers.getPhoneNumber())) {
            return true;
        }
        String nowSIMNumber = SystemHelpers.getSimSerialNumber();
        String savedSIMNumber = SettingEnvPersister.getSavedSIMNumber();
        if (TextUtils.isEmpty(SettingEnvPersister.getEditFromNumber())) {
            Toast.makeText(getApplicationContext(), R.string.str_wrong_from_num,
                    Toast.LENGTH_SHORT).show();
            runFromNumEditActivity();
        } else if (TextUtils.isEmpty(nowSIMNumber)) {
            Toast.makeText(getApplicationContext(), R.string.str_sim_read_error,
                    Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(savedSIMNumber) || !nowSIMNumber.equals(savedSIMNumber)) {
            Toast.makeText(getApplicationContext(), R.string.str_wrong_from_num,
                    Toast.LENGTH_SHORT).show();
            runFromNumEditActivity();
        } else {
            return true;
        }
        return false;
    }

    private void runFromNumEditActivity() {
        Intent intent = new Intent(this, FromNumEditActivity.class);
        // The edit screen is filled with the phone's number when there is one, and otherwise with
        // the number entered before.
        String from = SystemHelpers.getPhoneNumber();
        if (TextUtils.isEmpty(from)) {
            from = SettingEnvPersister.getEditFromNumber();
        }
        intent.putExtra("edit_fromnum", from);
        startActivityForResult(intent, EditUtil.REQUEST_CODE_FROM_EDIT);
    }

    private void sendMessage(boolean checkPaging) {
        String[] recipients = getRecipientsList();
        if (recipients == null) {
            Toast.makeText(getApplicationContext(), R.string.need_to_num, Toast.LENGTH_LONG).show();
            return;
        }
        // Checked after the recipients, so a quick second tap within a second sends nothing more.
        if (isClickedButton()) {
            return;
        }
        if (mEditUtil.isMmsState()) {
            mEditUtil.progressMmsMessage(EditUtil.MMS_MESSAGE_SEND, mHandlerMakeMmsMsg, recipients,
                    mEditUtil.getSubjectText(), mEditUtil.getReserveTime());
        } else {
            // With checkPaging, an empty text outside the vendor check is replaced with the
            // default text before an SMS goes out.
            if (TextUtils.isEmpty(mEditUtil.getOnlyText()) && !FeatureConfig.isKTVendor()
                    && checkPaging) {
                mEditUtil.setText(getString(R.string.str_list_default_msg));
            }
            mEditUtil.sendSmsMessage(recipients, mEditUtil.getReserveTime(), true,
                    mHandlerMakeMmsMsg);
        }
    }

    private void reserveMessage(boolean checkPaging) {
        String[] recipients = getRecipientsList();
        long reserveTime = mEditUtil.getReserveTime();
        // With no recipients or no reservation time this returns without a message. A time that is
        // not in the future shows a toast instead of reserving.
        if (recipients == null || reserveTime == 0) {
            return;
        }
        if (reserveTime <= System.currentTimeMillis()) {
            Toast.makeText(getApplicationContext(), R.string.str_reserve_gone_time,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (mEditUtil.isMmsState()) {
            mEditUtil.progressMmsMessage(EditUtil.MMS_MESSAGE_RESERVE, mHandlerMakeMmsMsg,
                    recipients, mEditUtil.getSubjectText(), reserveTime);
        } else {
            if (TextUtils.isEmpty(mEditUtil.getOnlyText()) && !FeatureConfig.isKTVendor()
                    && checkPaging) {
                mEditUtil.setText(getString(R.string.str_list_default_msg));
            }
            mEditUtil.reserveSmsMessage(recipients, reserveTime, true, mHandlerMakeMmsMsg);
        }
    }

    /**
     * Keeps the message as a draft when it has a recipient and a text or subject.
     */
    private void saveDraft() {
        String[] recipients = getRecipientsList();
        // No draft is kept without recipients or while stored media is missing, nor when there is
        // neither body nor subject, nor when checkMemoryForDraft refuses.
        if (recipients == null || mEditUtil.existRemovedMedia()) {
            return;
        }
        if ((mEditUtil.checkIsMessageBodyEmpty() && !mEditUtil.chechExistSubject())
                || !mEditUtil.checkMemoryForDraft()) {
            return;
        }
        Uri uri;
        if (mEditUtil.isMmsState()) {
            uri = mEditUtil.makeMmsMessage(EditUtil.MMS_MESSAGE_DRAFT, recipients,
                    mEditUtil.getSubjectText(), mEditUtil.getReserveTime());
        } else {
            uri = mEditUtil.draftSmsMessage(recipients, mEditUtil.getReserveTime());
        }
        if (uri != null) {
            Toast.makeText(getApplicationContext(), R.string.str_saved, Toast.LENGTH_SHORT).show();
            // The reserved original is removed only after the new draft is stored. The recycler
            // runs on its own thread with the application context.
            deleteOrigin();
            final Uri recyclerUri = uri;
            final Context context = getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageRecycler.startRecycler(context, recyclerUri);
                }
            }).start();
        }
    }

    /**
     * The reserved message that was changed goes once its replacement is stored.
     */
    private void deleteOrigin() {
        if (mOriginUri != null) {
            // Runs on the calling thread. It clears the field, so a second call deletes nothing.
            SqliteWrapper.delete(this, getContentResolver(), mOriginUri, null, null);
            mOriginUri = null;
        }
    }

    /**
     * The results of sending, reserving and saving. A sent or reserved message opens its
     * conversation (unless "exit_on_sent") and closes this screen.
     */
    private final Handler mHandlerMakeMmsMsg = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is closed first for every result, including errors.
            mEditUtil.closeProgDlogMsg();
            switch (msg.what) {
            case EditUtil.EVENT_MMSMSG_SEND_MESSAGE:
            case EditUtil.EVENT_MMSMSG_RESERVE_MESSAGE: {
                mSent = true;
                deleteOrigin();
                // A missing thread id reads as 0 and opens no conversation, but the screen still
                // closes with RESULT_OK.
                long threadId = msg.getData().getLong(EditUtil.MMSMSG_THREADID, 0);
                if (!mExitOnSent && threadId > 0) {
                    Intent intent = new Intent(ComposeMessageActivity.this, ChattingList.class);
                    intent.setData(Conversation.getUri(threadId));
                    startActivity(intent);
                }
                setResult(RESULT_OK);
                finish();
                break;
            }
            case EditUtil.EVENT_MMSMSG_DRAFT_MESSAGE:
                Toast.makeText(getApplicationContext(), R.string.str_saved, Toast.LENGTH_SHORT)
                        .show();
                break;
            default:
                Toast.makeText(getApplicationContext(), R.string.lms_error, Toast.LENGTH_SHORT)
                        .show();
                break;
            }
        }
    };

    // ------------------------------------------------------------------ keyboard

    private final Handler mAsyncTrick = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            View focused = getCurrentFocus();
            switch (msg.what) {
            case EVENT_ASYNC_OPEN_SW_KEYBOARD:
                if (focused != null) {
                    imm.showSoftInput(focused, 0);
                }
                mEditUtil.setImeActive(true);
                mEditUtil.updateByIME();
                break;
            case EVENT_ASYNC_CLOSE_SW_KEYBOARD:
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
                mEditUtil.setImeActive(false);
                mEditUtil.updateByIME();
                break;
            }
        }
    };

    // ------------------------------------------------------------------ RecipientsInterface

    @Override
    public void addRecipientButton(View v, int position, ViewGroup.LayoutParams lp) {
        // Positions past the end are appended: position 10 with 3 buttons inserts at index 3. The
        // count text is refreshed after each change.
        mButtonLayout.addView(v, Math.min(position, mButtonLayout.getChildCount()), lp);
        showRecipientCount();
    }

    @Override
    public void removeRecipientButton(int position) {
        // An out-of-range position removes nothing, but the count is still refreshed.
        if (position >= 0 && position < mButtonLayout.getChildCount()) {
            mButtonLayout.removeViewAt(position);
        }
        showRecipientCount();
    }

    @Override
    public View getRecipientButton(int position) {
        return mButtonLayout.getChildAt(position);
    }

    @Override
    public int getButtonLayoutWidth() {
        return mButtonLayout.getWidth();
    }

    /**
     * The address cut to its longest allowed length: email addresses by the email limit, numbers
     * (without dashes) by the number limit, one more for a leading '+', 14 (15 with '+') while a
     * report option is on for KT. Null for what is no address at all.
     */
    @Override
    public String getDigitSubstringMax(String digitStr) {
        if (TextUtils.isEmpty(digitStr)) {
            return null;
        }
        String address = digitStr.trim();
        int maxLen;
        // The email check runs on the trimmed text before dashes are removed. For numbers, the
        // limit counts digits only, and a leading '+' adds one more. With a report option on under
        // the vendor check, the limit is fixed: for example "+82101234567890123" (18 characters)
        // is cut to its first 15, if it is valid.
        if (StringUtils.hasAtSymbol(address)) {
            maxLen = MmsConfig.getXToEmailMaxLength();
        } else {
            address = StringUtils.removeDesh(address);
            if (FeatureConfig.isLGVendor() && SystemHelpers.isCurrentOutbound()) {
                maxLen = MmsConfig.getXToNumRoamingMaxLength();
            } else {
                maxLen = MmsConfig.getXToNumberMaxLength();
            }
            boolean plus = address.startsWith("+");
            if (plus) {
                maxLen++;
            }
            if (FeatureConfig.isKTVendor() && checkOptionValue()) {
                maxLen = plus ? 15 : 14;
            }
        }
        // Validity is checked after dash removal and before cutting, so text that becomes empty or
        // is not an address gives null.
        if (TextUtils.isEmpty(address) || !StringUtils.isValidAddress(address)) {
            return null;
        }
        return address.length() > maxLen ? address.substring(0, maxLen) : address;
    }

    @Override
    public void updateRecipientCounter() {
        // Refreshes both the recipient count text and the message counter, which also depends on
        // recipients.
        showRecipientCount();
        updateCounter();
    }

    @Override
    public int getScrollLayoutVisibility() {
        return mScrollView.getVisibility();
    }

    @Override
    public void setScrollLayoutVisibility(int visible) {
        mScrollView.setVisibility(visible);
    }

    @Override
    public ScrollView getScrollView() {
        return mScrollView;
    }

    /**
     * A delivery or read report is both allowed and asked for.
     */
    @Override
    public boolean checkOptionValue() {
        // Used by getDigitSubstringMax to decide the number length limit.
        return (MmsConfig.isXEnableDeliveryReport() && mEditUtil.getDeliveryReport())
                || (MmsConfig.isXEnableReadReport() && mEditUtil.getReadReport());
    }

    @Override
    public void setRequestEditUtilFocus() {
        mEditUtil.setFocus();
    }

    /**
     * Picks a phone number from the contacts as a recipient.
     */
    @Override
    public void viewContact(boolean bOption) {
        Intent intent = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
        startPicker(intent, REQUEST_CODE_PICK_CONTACT);
    }

    /**
     * Picks a number from the call log as a recipient.
     */
    @Override
    public void startCallLogView() {
        Intent intent = new Intent(Intent.ACTION_PICK, CallLog.Calls.CONTENT_URI);
        startPicker(intent, REQUEST_CODE_PICK_CALL_LOG);
    }

    private void startPicker(Intent intent, int requestCode) {
        // When no app can handle the pick, only a warning is logged and the user sees nothing.
        try {
            startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "no picker for " + intent);
        }
    }

    /**
     * Repeated taps within a second count once.
     */
    @Override
    public boolean isClickedButton() {
        long now = System.currentTimeMillis();
        long diff = now - mClickEventTime;
        // The last-tap time moves only when a tap is let through. With the last tap at 5000 ms, a
        // tap at 5600 is ignored and one at 6100 passes. A clock that moved backwards gives a
        // negative difference, so the tap passes and the time is reset.
        if (diff > 0 && diff < 1000) {
            return true;
        }
        mClickEventTime = now;
        return false;
    }

    @Override
    public void openSWKeyboard() {
        mAsyncTrick.sendEmptyMessage(EVENT_ASYNC_OPEN_SW_KEYBOARD);
    }

    @Override
    public void popupMaxCntToast() {
        // The limit from MmsConfig is filled into the message text.
        Toast.makeText(getApplicationContext(),
                getString(R.string.max_to_num, MmsConfig.getRecipientLimit()), Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void popupComposeToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void popupComposeToast(int id) {
        Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void composeDispDialog(int title, String message, int type) {
        mEditUtil.composeSingleDialog(title, message, type);
    }

    @Override
    public void composeDispDialog(int title, int message, int type) {
        mEditUtil.composeSingleDialog(title, message, type);
    }

    @Override
    public boolean isSMSOnly() {
        // Null-safe, since the recipients editor may ask before initEditUtil has run.
        return mEditUtil != null && mEditUtil.isSMSOnly();
    }
}
