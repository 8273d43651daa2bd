/*
 * Runs the message editor part of a chat screen by tying one EditUtil instance to the fragment
 * lifecycle, the options menu, picker results and three main-thread handlers. onActivityCreated
 * builds the EditUtil in initMmsEdit, then initArgument chooses the Conversation whose recipients
 * every send, counter and draft call reads, and only then is saved state restored. Picker results
 * go through onActivityResult into the add* methods and MultipleMediaAttachHandler, and EditUtil
 * calls back through IEditUtil to start a send. composeSendMessage checks the message and then
 * sends or reserves; the results arrive at mHandlerMakeMmsMsg, which resets the editor and
 * refreshes ChattingMessageFragment. mDraftMmsUri and mTempMmsUri record MMS rows written to the
 * provider so they can be deleted later.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.AudioPlayTimeException;
import com.almero.app.mms.ExceedMessageSizeException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.ContactList;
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
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;
import com.almero.app.mms.util.dualwindow.DualWindowDetector;

import java.util.ArrayList;

public class ChattingEditorFragment extends Fragment implements DualWindowDetector.Callback{

    private static final String TAG = "Mms/chatting_editor";
    /**
     * Read once when the class loads; it gates the verbose log calls, including the field dumps in
     * onMessageLoadComplete and the REQUEST_CODE_ADD_VCARD branch.
     */
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    
    /**
     * Return codes of loadMessage(Uri, ...): SUCCESS when EditUtil accepts the load, FAIL when it
     * returns false, and STOP when one of the three caught exceptions is thrown. editSavedMessage
     * treats only FAIL as an error, so a STOP still adopts an mms URI as the draft.
     */
    private static int LOAD_MMS_MESSAGE_SUCCESS = 0;
    private static int LOAD_MMS_MESSAGE_STOP = 1;
    private static int LOAD_MMS_MESSAGE_FAIL = 2;

    /**
     * Written under "savedFocus" by onSaveInstanceState. restoreInstanceState falls back to
     * HAS_FOCUS_MMS_EDITOR when the key is missing and ignores any other value.
     */
    private static final int HAS_FOCUS_MMS_EDITOR = 1;
    private static final int HAS_FOCUS_SUBJECT_EDITOR = 2;

    /**
     * Used by runFromNumEditActivity. Its OK result stores the edited sender number together with
     * the current SIM serial, and confirmSendMessageIfNeeded later compares those values.
     */
    private static final int REQUEST_CODE_FROM_EDIT = 501;

    /**
     * PDUPART_PICKER and SLIDE_PICKER take the same path, loadMessage(Intent, 2), which reads the
     * picked URI and its "select_list" extra.
     */
    private static final int REQUEST_CODE_PDUPART_PICKER = 301;

    /**
     * The result carries the slide index in "slide_index" and the duration in seconds in the
     * intent action.
     */
    private static final int REQUEST_CODE_SLIDE_DURATION = 401;
    private static final int REQUEST_CODE_SLIDE_PICKER = 302;

    private EditUtil mEditUtil;

    /**
     * Set by showEditorPanel and hideEditorPanel; onPrepareOptionsMenu reads it to hide the whole
     * send group while the panel is hidden.
     */
    private boolean mHidePanel = false;
    /**
     * When true, onResume and changedWindowFocus (landscape only) post a keyboard close. No code
     * shown here sets it to anything other than false.
     */
    private boolean mIMEShowEntryMode = false;
    /**
     * src of the media item the user asked to replace. onMediaModelChangeReqest sets it before
     * opening a picker, the add* methods pass it to attachMedia and then clear it, and a non-OK
     * result also clears it so a later attach does not replace anything.
     */
    private String mChangMediaModelSrc = null;
    
    private MultipleMediaAttachHandler mMediaHandler;
    
    /**
     * Chosen in initArgument and the only source of recipients for counting, sending, drafting and
     * the dual-number check. It stays null when the fragment has no arguments.
     */
    private Conversation mConversation;

    private LinearLayout mEditorPanel;

    private Context mApplicationContext;

    /**
     * MMS row the editor has adopted from a saved message or a restored temp message.
     * deleteDraftMsg removes it from the provider, either just before editSavedMessage adopts
     * another row or on a background thread when the view is destroyed.
     */
    private Uri mDraftMmsUri = null;

    /**
     * MMS written by onSaveInstanceState so an MMS composition survives a restart. Each save
     * deletes the previous one first, and the row is deleted again when the view is destroyed
     * while finishing.
     */
    private Uri mTempMmsUri = null;

    /**
     * Language code taken at creation. onConfigurationChanged compares it with the new locale and
     * refreshes hints and the send button text only when the language actually changed.
     */
    private String m_SettingLanguageString = null;

    /**
     * Request codes passed with each picker launch; onActivityResult switches on them to choose
     * the attach path. Codes not in that switch are ignored, and any non-OK result is dropped
     * before the switch is reached.
     */
    private static final int REQUEST_CODE_TAKE_CAMERA = 26;

    public static final int REQUEST_CODE_RECORD_SOUND = 15;

    public static final int REQUEST_CODE_SEND_OPTION_SET = 19;
    public static final int REQUEST_CODE_TAKE_PICTURE = 11;

    private static final int REQUEST_CODE_ATTACH_GALLERY = 25;
    public static final int REQUEST_CODE_ATTACH_IMAGE = 10;

    public static final int REQUEST_CODE_ATTACH_VIDEO = 12;
    private static final int REQUEST_CODE_ATTACH_MULTI_IMAGE = 21;

    private static final int REQUEST_CODE_ATTACH_MULTI_VIDEO = 22;

    private static final int REQUEST_CODE_ATTACH_CLIPBOARD = 23;

    private static final int REQUEST_CODE_ADD_VCALENDAR = 24;

    public static final int REQUEST_CODE_TAKE_VIDEO = 13;

    public static final int REQUEST_CODE_ATTACH_SOUND = 14;

    public static final int REQUEST_CODE_ATTACH_DRAWING = 20;

    public static final int REQUEST_CODE_ADD_VCARD = 18;

    /**
     * Both codes go to addPhoneBookToBody together with the request code, so one handler serves
     * phonebook and e-mail picks.
     */
    public static final int REQUEST_CODE_PHONEBOOK_FOR_MSGBODY = 200;
    public static final int REQUEST_CODE_EMAIL_FOR_MSGBODY = 201;

    /**
     * Prefixes the text with the thread id and a method name taken from stack index 3. Index 3
     * counts from the getStackTrace frame, so wrapping this call in another helper changes which
     * method name is reported.
     */
    public static void log(String logMsg) {
      Thread current = Thread.currentThread();
      long tid = current.getId();
      String methodName = current.getStackTrace()[3].getMethodName();
      Log.d("Mms/chatting_editor", "[" + tid + "] [" + methodName + "] " + logMsg);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.compose_editor_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The application context outlives the activity and is used for toasts and content
        // resolver deletes, including those run on the background threads started by
        // deleteGarbageMmsMsg and draftMessage.
        mApplicationContext = getActivity().getApplicationContext();
        
        View fragmentView = getView();
        // Setup only runs once the view has been inflated. The order matters: initMmsEdit creates
        // mEditUtil, which initArgument, updateCounter and restoreInstanceState all dereference.
        if(fragmentView != null) {
            mEditorPanel = (LinearLayout) fragmentView.findViewById(R.id.editor_panel);
            initMmsEdit(); 
            m_SettingLanguageString = getResources().getConfiguration().locale.getLanguage();
    
            setHasOptionsMenu(true);            
            
            initArgument();
                        
            // Runs after initArgument so that updateCounter, which reads getRecipientsList,
            // already sees the recipients of the chosen conversation.
            mEditUtil.checkSMSOlny();
            updateCounter();
    
            // Restoring after initArgument lets saved state win, because restoreInstanceState
            // calls reset before applying its keys and so discards any body or subject that came
            // from the arguments.
            if (savedInstanceState != null) {
                restoreInstanceState(savedInstanceState);
            }
            
            // Every orientation other than landscape is passed here as not landscape, whereas
            // onConfigurationChanged skips orientations that are neither landscape nor portrait.
            Configuration config = getResources().getConfiguration();
            if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
                mEditUtil.configLandChanged(true, config.screenWidthDp);
            } else {
                mEditUtil.configLandChanged(false, config.screenWidthDp);
            }
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // The keyboard close is posted to mAsyncTrick, so it runs after this callback returns.
        // closeIME skips the work when getActivity() is null.
        mAsyncTrick.sendEmptyMessage(EVENT_ASYNC_CLOSE_SW_KEYBOARD);
        // A draft is saved and the restart temp MMS deleted only when the editor is finishing. A
        // destroy that is only a recreation keeps the temp row that onSaveInstanceState just
        // wrote.
        if(mEditUtil.isFinishing()) {
            composeSaveDraft(true);
            deleteTempMsg();
        }
        // Runs on every destroy: a background thread deletes the adopted draft row and calls
        // removeTempPart.
        deleteGarbageMmsMsg();
        mEditUtil.destroy();
        mEditUtil.closeProgDlogMsg();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Popups and dialogs are dismissed on stop so none is still showing when the fragment
        // returns; the keyboard is closed as well.
        if(mEditUtil != null) {
            mEditUtil.dismissMenuPopupList();
            mEditUtil.dismissAlertDialog();
        }
        closeIME();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if(mEditUtil != null) {
            mEditUtil.closeAttachMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // existRemovedMedia is checked on each resume so the user learns right away about attached
        // media deleted while the screen was away.
        if (mIMEShowEntryMode) {
            mAsyncTrick.sendEmptyMessage(EVENT_ASYNC_CLOSE_SW_KEYBOARD);
        }
        if(mEditUtil != null && mEditUtil.existRemovedMedia()) {
            Toast.makeText(getActivity(), R.string.exist_deleted_media, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_frag_edit_menu, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // With the panel hidden, the send group is hidden entirely. Otherwise, when neither
        // delivery nor read reports are enabled by configuration, the send-option item is hidden
        // for a secret person in a secret build or else retitled to the reserve label. An LG
        // vendor in the outbound state hides it in every case.
        if (menu != null){
            if (mHidePanel)
            {
                menu.setGroupVisible(R.id.group_deal_with_send_msg, false);
            }
            else
            {
                if (!MmsConfig.isXEnableDeliveryReport() && !MmsConfig.isXEnableReadReport())
                {
                    if (SecretManager.isSecretVersion() && mConversation.isSecretPerson()){
                        setMenuVisible(menu, R.id.menu_send_option, false);
                    } else {
                        setMenuTitle(menu, R.id.menu_send_option, R.string.menu_reserve);
                    }
                }

                if (FeatureConfig.isLGVendor() && SystemHelpers.isCurrentOutbound()){
                    setMenuVisible(menu, R.id.menu_send_option, false);
                }
            }
        }
    }
    
    /**
     * Quietly does nothing when the menu has no item with that id, so menu resources may leave the
     * item out.
     */
    private void setMenuVisible(Menu menu, int id, boolean visible){
        MenuItem item = menu.findItem(id);
        if (item != null){
            item.setVisible(visible);
        }
    }
    
    private void setMenuTitle(Menu menu, int id, int title){
        MenuItem item = menu.findItem(id);
        if (item != null){
            item.setTitle(title);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.editor_add:
            // Opens the add-attachment popup and passes the SMS-only flag so the popup can
            // restrict its choices.
            mEditUtil.composeMenuPopupList(R.string.str_add, 4, isSMSOnly());
            break;
        case R.id.menu_send_option:
            mEditUtil.runSendOptionActivity();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled or failed result clears the pending replacement source before returning,
        // so the next successful attach adds media instead of replacing an item.
        if (resultCode != Activity.RESULT_OK)
        {
            mChangMediaModelSrc = null;
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_PDUPART_PICKER:
            case REQUEST_CODE_SLIDE_PICKER:
                loadMessage(data, 2);
                break;
        case REQUEST_CODE_TAKE_CAMERA:
            addMediaForImageVideo(data.getData());
            break;
            
        case REQUEST_CODE_ATTACH_GALLERY:  
        	// A gallery pick may return one URI in getData or several in ClipData;
        	// addMultiMediaForImageVideo handles both.
        	addMultiMediaForImageVideo(data);
        	break;

        case REQUEST_CODE_ATTACH_IMAGE:
        case REQUEST_CODE_TAKE_PICTURE:
        case REQUEST_CODE_ATTACH_DRAWING:
            addMedia(1, data.getData());
            break;
        case REQUEST_CODE_ATTACH_MULTI_IMAGE:
        case REQUEST_CODE_ATTACH_CLIPBOARD:
            addMultiMedia(1, data);
            break;

        case REQUEST_CODE_ATTACH_MULTI_VIDEO:
            addMultiMedia(2, data);
            break;

        case REQUEST_CODE_TAKE_VIDEO:
        case REQUEST_CODE_ATTACH_VIDEO:
            addMedia(2, data.getData());
            break;

        case REQUEST_CODE_ATTACH_SOUND:
            Uri uri =data.getData();
            addMedia(3, uri);
            break;

        case REQUEST_CODE_RECORD_SOUND:
            addMedia(3, data.getData());
            break;
            
        case REQUEST_CODE_ADD_VCALENDAR:
            // The calendar arrives as raw bytes in EXTRA_STREAM, not as a URI, and is attached
            // directly with the "text/x-vcalendar" type.
            byte[] fileData = data.getByteArrayExtra(Intent.EXTRA_STREAM);
            addVCalendar(fileData);
            break;

        case REQUEST_CODE_ADD_VCARD:{
            if (DEBUG) {
                log("data.getData() : " + data.getData());
                log("data.getType() : " + data.getType());
            }
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            
            if (data.hasExtra("pickedItems")) {
                ArrayList<Integer> idList = data.getIntegerArrayListExtra("pickedItems");

                for (int i = 0; i < idList.size(); i++) {
                    Uri addUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, idList.get(i));
                    uriList.add(addUri);
                }
            } else {
                // This assigns the uri local declared in the ATTACH_SOUND case. All cases share
                // one switch scope, so the variable is visible here and assigning it before use is
                // legal.
                uri = data.getData();
                uriList.add(uri);
            }

            addVCard(uriList);
            break;
        }
            
        case REQUEST_CODE_SEND_OPTION_SET:
            // The icon is refreshed after the result is applied so it shows the new send options.
            mEditUtil.resultSendOptionActivity(data);
            mEditUtil.updateOptionIcon();
            break;


        case REQUEST_CODE_SLIDE_DURATION:
            int position = data.getIntExtra("slide_index", 0);
            // The action string holds whole seconds and is multiplied into milliseconds, so "5"
            // becomes 5000. Integer.valueOf throws NumberFormatException for an action that is not
            // a decimal integer.
            mEditUtil.setDuration(position, Integer.valueOf(data.getAction()).intValue() * 1000); //Received: seconds
            break;

        case REQUEST_CODE_PHONEBOOK_FOR_MSGBODY:
        case REQUEST_CODE_EMAIL_FOR_MSGBODY:
            mEditUtil.addPhoneBookToBody(data, requestCode);
            break;
        case REQUEST_CODE_FROM_EDIT:
            // The number and the current SIM serial are saved together. confirmSendMessageIfNeeded
            // accepts the edited number only while the saved serial still equals the serial of the
            // inserted SIM.
            String mFromNumStr = data.getStringExtra("edit_fromnum");
            SettingEnvPersister.setEditFromNumber(mFromNumStr);

            String recentSIMInfo = SystemHelpers.getSimSerialNumber();
            SettingEnvPersister.setSIMSerialNumber(recentSIMInfo);
            Toast.makeText(mApplicationContext, R.string.str_changed_fromnum,
                    Toast.LENGTH_SHORT).show();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved while finishing, because onDestroyView then saves a proper draft
        // instead.
        if (mEditUtil != null && !mEditUtil.isFinishing()) {
            // Save the temp mms uri
            boolean isMms = mEditUtil.isMmsState();
            if (isMms) {
                // The earlier temp row is deleted before a new one is written, so at most one temp
                // MMS exists per fragment. The new URI is kept in mTempMmsUri so a later save or a
                // finishing destroy can delete it.
                deleteTempMsg();
                mTempMmsUri = mEditUtil.makeMmsMessage(EditUtil.MMS_MESSAGE_SYSTEM_RESTART, getRecipientsList(),
                        mEditUtil.getSubjectText(), mEditUtil.getReserveTime());

                if (mTempMmsUri != null) {
                    outState.putParcelable("savedTempUri", mTempMmsUri);
                }

            } else {
                // message body
                if (!mEditUtil.checkIsMessageBodyEmpty()) {
                    // Plain-text keys are written only for values that differ from the defaults
                    // used on restore: a non-empty body, a positive reserve time and true flags.
                    outState.putString("savedMsgText", mEditUtil.getOnlyText());
                }
                // reservation info
                if (mEditUtil.getReserveTime() > 0)
                    outState.putLong("savedRsvTime", mEditUtil.getReserveTime());
                // send_option
                if (mEditUtil.getReadReport())
                    outState.putBoolean("savedRead", mEditUtil.getReadReport());
                if (mEditUtil.getDeliveryReport())
                    outState.putBoolean("savedDeliver", mEditUtil.getDeliveryReport());
            }

            // focus on mms editable or subject editable?
            int focus = mEditUtil.hasFocus() ? HAS_FOCUS_MMS_EDITOR : HAS_FOCUS_SUBJECT_EDITOR;
            outState.putInt("savedFocus", focus);
            // Saved in every non-finishing case, whichever branch stored the message.
            outState.putBoolean("history_button", mEditUtil.getHistoryButtonState());
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Clears whatever initArgument put into the editor so the restored values are not
            // mixed with argument values.
            mEditUtil.reset();

            boolean isRestoreInstanceState = false;

            // message body
            Uri savedTempUri = (Uri) savedInstanceState.getParcelable("savedTempUri");
            // A saved URI wins over the plain-text keys; the two are written on exclusive branches
            // in onSaveInstanceState. The restored MMS is adopted as mDraftMmsUri when it loads or
            // fails with an MmsException, so deleteGarbageMmsMsg removes it once the view is
            // destroyed.
            if (savedTempUri != null) {
                // Only URIs whose authority begins with "mms" are reloaded; any other saved URI
                // restores no message content.
                String targetUri = savedTempUri.getAuthority();
                if (targetUri.startsWith("mms")) {
                    // It's an mms message
                    mEditUtil.loadMmsMessageExtraValue(savedTempUri, 1);
                    try {
                        mEditUtil.loadMessage(savedTempUri, null, 1, null);
                        mDraftMmsUri = savedTempUri;
                    } catch (ExceedMessageSizeException e) {
                        e.printStackTrace();
                        Toast.makeText(mApplicationContext, R.string.attachment_exceeded_capacity,
                                Toast.LENGTH_SHORT).show();
                    } catch (AudioPlayTimeException e) {
                        e.printStackTrace();
                        Toast.makeText(mApplicationContext, R.string.attachment_exceeded_capacity,
                                Toast.LENGTH_SHORT).show();
                    } catch (MmsException e) {
                        e.printStackTrace();
                        mDraftMmsUri = savedTempUri;
                        Toast.makeText(mApplicationContext, R.string.str_fail_load_invalid_media,
                                Toast.LENGTH_SHORT).show();
                    }
                    mEditUtil.setFocus();
                    isRestoreInstanceState = true;
                }
            } else {
                String msgText = savedInstanceState.getString("savedMsgText", null);
                // Missing keys come back as 0 or false, which matches the fact that
                // onSaveInstanceState writes only non-default values.
                Long rsvTime = savedInstanceState.getLong("savedRsvTime", 0);
                boolean fRead = savedInstanceState.getBoolean("savedRead", false);
                boolean fDeliver = savedInstanceState
                        .getBoolean("savedDeliver", false);
                if (msgText != null && msgText.length() > 0) {
                    mEditUtil.setText(msgText);
                    mEditUtil.setFocus();
                    isRestoreInstanceState = true;
                }
                if (rsvTime > 0) {
                    mEditUtil.setReserveTime(rsvTime);
                    isRestoreInstanceState = true;
                }
                if (fRead) {
                    mEditUtil.setReadReport(true);
                    isRestoreInstanceState = true;
                }
                if (fDeliver) {
                    mEditUtil.setDeliveryReport(true);
                    isRestoreInstanceState = true;
                }
            }

            // ui focus
            int focus = savedInstanceState.getInt("savedFocus", HAS_FOCUS_MMS_EDITOR);
            // Values other than the two focus constants leave focus where the earlier steps put
            // it.
            switch (focus) {
                case HAS_FOCUS_MMS_EDITOR:
                    mEditUtil.setFocus();
                    break;

                case HAS_FOCUS_SUBJECT_EDITOR:
                    mEditUtil.requestSubjectFocus();
                    break;
            }
            // Counter and option icon are refreshed only when a message, reserve time or report
            // flag was actually restored.
            if(isRestoreInstanceState) {
                updateCounter();
                mEditUtil.updateOptionIcon();
            }

            mEditUtil.setHistoryButton(savedInstanceState.getBoolean(
                    "history_button", false));

            Log.d(TAG,"onRestoreInstanceState()" + "::activity restart");
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if(DEBUG) {
            Log.i(TAG, "onConfigurationChanged() newConfig : " + newConfig);   
        }
        // Orientations that are neither landscape nor portrait leave the layout as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mEditUtil.configLandChanged(true, newConfig.screenWidthDp);

            } else {
                mEditUtil.configLandChanged(false, newConfig.screenWidthDp);
            }
        }
        String SettingLanguageString = newConfig.locale.getLanguage();

        // For example, switching from "ko" to "en" reloads the subject hint (only when the subject
        // is showing), the body hint and the send button text, while a change that keeps the
        // language skips all three.
        if (!m_SettingLanguageString.equals(SettingLanguageString)) {
            m_SettingLanguageString = SettingLanguageString;

            if (mEditUtil.isSubjectShowing()) {
                mEditUtil.setSubjectHint(R.string.subject_hint);
            }

            mEditUtil.setHint(R.string.str_input_msg);
            mEditUtil.setSendButtonText();
        }
        
        // Makes the menu prepare again so onPrepareOptionsMenu reapplies visibility and titles
        // after any configuration change.
        getActivity().invalidateOptionsMenu();  
    }
    
    
    /**
     * Chooses the conversation in order of precedence: a positive "thread_id", then a "data" URI
     * (from which a body may also be read), then an "address" string, and otherwise a new
     * conversation. A non-empty "sms_body" is applied afterwards and replaces a body taken from
     * the URI. Without arguments, mConversation stays null.
     */
    private void initArgument() {
        Bundle args = getArguments();
        
        if(args != null) {
            long threadId = args.getLong("thread_id", 0);
            if(threadId > 0) {
                mConversation = Conversation.get(getActivity(), threadId, false);
            } else {
                Uri intentData = (Uri)args.getParcelable("data");
                if(intentData != null) {
                    mConversation = Conversation.get(getActivity(), intentData, false);
                    String body = EditUtil.getBodyFromUri(intentData);
                    if (body != null) {
                        mEditUtil.setText(body);
                    }
                } else {
                    String address = args.getString("address");
                    if(!TextUtils.isEmpty(address)) {
                        // The address string is turned into a ContactList with the two flags
                        // shown, and the conversation is looked up for that recipient set.
                        mConversation = Conversation.get(getActivity(), ContactList.getByNumbers(address, 
                                false,
                                true), false);
                    } else {
                        mConversation = Conversation.createNew(getActivity());
                    }
                }
            }
            
            if (args.containsKey("sms_body")) {
                String body = args.getString("sms_body");
                if (!TextUtils.isEmpty(body)) {
                    mEditUtil.setText(body);
                }
            }
            
            if (args.containsKey("subject")) {
                String subject = args.getString("subject");
                if (!TextUtils.isEmpty(subject)) {
                    mEditUtil.setSubjectText(subject);
                }
            }
            
            // The history button is set on every call, so a missing key turns it off.
            if(args.containsKey("history_button")
                    && args.getBoolean("history_button", false)) {
                mEditUtil.setHistoryButton(true);
            } else {
                mEditUtil.setHistoryButton(false);
            }           
        }
    }

    private int mMediaSize;
    /**
     * Last body length reported by the body notifier; updateCounter and confirmSendMessageIfNeeded
     * pass it to EditUtil.updateCounter.
     */
    private int mTextSize;
    private long mSendEventTime;
    
    private void initMmsEdit() {
        // The factory gets this fragment, and every later call in the class goes through the
        // returned instance.
        mEditUtil = EditUtilFactory.createEditUtil(this);
        mEditUtil.setImeOptions(301989894);
        mEditUtil.initThumbnailSize(true);
        mEditUtil.setHint(R.string.str_input_msg);
        // When the user asks to change an attached item, its src is stored first and then the
        // picker for that media type is opened. The picker result then reaches onActivityResult,
        // which passes the src so the new media replaces the old item.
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
                if (DEBUG) {
                    log("mEditUtil.getDeliveryReport() : " + mEditUtil.getDeliveryReport());
                    log("mEditUtil.getReadReport() : " + mEditUtil.getReadReport());
                    log("mEditUtil.getReserveTime() : " + mEditUtil.getReserveTime());
                    log("mEditUtil.getLoadMessageAddress() : " + mEditUtil.getLoadMessageAddress());
                    log("mEditUtil.getSubjectText() : " + mEditUtil.getSubjectText());
                }

                mEditUtil.updateOptionIcon();

                String data = mEditUtil.getLoadMessageAddress();
                if (data != null) {
                    mEditUtil.setLoadMessageAddress(null);
                }
            }
        });

        // Body notifier: length and media-size changes store the new value, recompute the counter
        // and let EditUtil adjust its layout to the keyboard state.
        mEditUtil.setNotifier(new EditNotifier() {
            @Override
            public void notifyTextLenChanged(int textlen) {
                mTextSize = textlen;
                updateCounter();
                mEditUtil.updateByIME();
            }
            
            @Override
            public void notifyMediaSizeChanged(int mediasize) {
                mMediaSize = mediasize;
                updateCounter();
                mEditUtil.updateByIME();
            }

            @Override
            public void notifyMaxTextInput() {
                Toast.makeText(mApplicationContext, 
                        getString(R.string.message_full_string), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notifyStatusIME(boolean isActive) {
                mEditUtil.setImeActive(isActive);
                mEditUtil.updateByIME();
            }
        });

        // Subject notifier: only length changes and the full-input toast matter here; media size
        // and keyboard status are ignored.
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
                Toast.makeText(mApplicationContext, 
                        getString(R.string.message_full_string), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notifyStatusIME(boolean isActive) {
            }
        });
        
        setEditUtilInterface();

        mMediaHandler = new MultipleMediaAttachHandler(mEditUtil);
    }
    
    private void setEditUtilInterface() {
        // Only the send, reserve, compose-send, keyboard-open and contact-compose callbacks do
        // work here. The recipient-editor callbacks are no-ops, and getRecipientsEditorText always
        // reports false.
        mEditUtil.setEditUtilInterface(new IEditUtil() {

            @Override
            public void finishActivity() {
            }

            @Override
            public void visibleKeyboardAfterPopup() {
            }

            @Override
            public void nextFocusForSubjectEnterKey() {
            }

            @Override
            public void removeRecipientsEditorText() {
            }

            @Override
            public void requestFocusRecipientsEditor() {
            }

            @Override
            public void viewToNumList() {
            }

            @Override
            public void sendMessage(boolean check_paging) {
                ChattingEditorFragment.this.sendMessage(check_paging);
            }

            @Override
            public void reserveMessage(boolean check_paging) {
                ChattingEditorFragment.this.reserveMessage(check_paging);
            }

            @Override
            public void composeSendMessage() {
                ChattingEditorFragment.this.composeSendMessage();
            }

            @Override
            public void updateRecipientsCount() {
            }

            @Override
            public boolean getRecipientsEditorText() {
                return false;
            }
            @Override
            public void procOpenSWKeyboard() {
                // The keyboard open is delayed by 300 ms rather than shown at once.
                mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_OPEN_SW_KEYBOARD, 300);
            }
            @Override
            public void goComposerForContact() {
                ChattingEditorFragment.this.addContactMessage();
            }
        });
    }

    /**
     * Returns null, not an empty array, when there is no conversation or it has no recipients.
     * sendMessage treats null as missing recipients and isLengthKTOptionOver returns false for it.
     */
    private String[] getRecipientsList() {
        String[] ss = null;
        if (mConversation != null) {
            ContactList list = mConversation.getRecipients();
            if (!list.isEmpty()) {
                ss = list.getNumbers();
            }
        }
        return ss;
    }

    private void updateCounter() {
        mEditUtil.updateCounter(getRecipientsList(), mTextSize);
    }

    private boolean isSMSOnly() {
        return mEditUtil.isSMSOnly();
    }

    private final int EVENT_ASYNC_OPEN_SW_KEYBOARD = 1;
    private final int EVENT_ASYNC_CLOSE_SW_KEYBOARD = 2;
    /**
     * Handler built with the looper of the thread that creates the fragment. Keyboard requests
     * posted here run after the current callback finishes, when the view and window token are
     * usable.
     */
    private final Handler mAsyncTrick = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_ASYNC_OPEN_SW_KEYBOARD:
                openIME();
                break;
            case EVENT_ASYNC_CLOSE_SW_KEYBOARD:
                closeIME();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Shows the keyboard for whichever editor has focus, subject or body, and records the keyboard
     * as active. It does nothing once the fragment is detached.
     */
    private void openIME() {       
        if(getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(mEditUtil.hasSubjectFocus()) {
                imm.showSoftInput(mEditUtil.getSubjectEditor(), 0);
            } else {
                imm.showSoftInput(mEditUtil.getMmsEditor(), 0);
            }
            mEditUtil.setImeActive(true);
            mEditUtil.updateByIME();
        }
    }

    /**
     * Hides the keyboard through the window token of the focused editor and marks the keyboard
     * inactive even when there is no editor view.
     */
    private void closeIME() {
        if(getActivity() != null) {
            View editor = mEditUtil.getMmsEditor();
            if(mEditUtil.hasSubjectFocus()) {
                editor = mEditUtil.getSubjectEditor();
            }
            if(editor != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            }          
            mEditUtil.setImeActive(false);
            mEditUtil.updateByIME();
        }
    }
    
    /**
     * True only for 1 to getRecipientLimit() recipients; with a limit of 10, both 0 and 11 fail.
     */
    private boolean isPreparedForSending() {
        int recipientCount = recipientCount();
        return recipientCount > 0 && recipientCount <= MmsConfig.getRecipientLimit();
    }
    
    private int recipientCount() {
        int recipientCount = 0;

        ContactList contacts = getRecipients();
        if (contacts != null) {
            // Only counted when the first recipient has a number
            if (!(contacts.size() > 0) || TextUtils.isEmpty(contacts.get(0).getNumber())) {
                recipientCount = 0;
            } else {
                recipientCount = contacts.size();
            }
        }
        return recipientCount;
    }
        
    private ContactList getRecipients() {
        return mConversation != null ? mConversation.getRecipients() : null;
    }
    
    /**
     * Returns true only when the checks pass and a reserve or an immediate send was started. A
     * positive reserve time picks reserve, otherwise send; check_paging is false on this path.
     */
    private boolean composeSendMessage() {
        boolean ret = false;
        
        if (confirmSendMessageIfNeeded()) {
            if(mEditUtil.getReserveTime() > 0) {
                reserveMessage(false);
            } else {
                sendMessage(false);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Saves a draft only when confirmDraftMessageIfNeeded finds content and enough memory.
     * draftMessage(false) then reports through mHandlerMakeMmsMsg.
     */
    private boolean composeSaveDraft(boolean alert) {
        boolean ret = false;
        
        if (confirmDraftMessageIfNeeded(alert)) {
            draftMessage(false);
            ret = true;
        }
        return ret;
    }
    
    /**
     * With nothing to draft, it opens the composer with the recipients and returns false.
     * Otherwise it saves a draft with goComposer set, and the handler then opens the composer on
     * the saved URI.
     */
    private boolean addContactMessage() {
        boolean ret = true;
        boolean isDraft = true;

        isDraft = confirmDraftMessageIfNeeded(true);

        if(!isDraft) {
            startComposeMessageActivity("draft_message", getRecipientsList());
            ret = false;
        } else {
            draftMessage(true);
        }
        return ret;
    }
    
    /**
     * The checks run in a fixed order: dual-number recipients, memory, removed media, the KT
     * option length, airplane mode, SIM absent, forbidden vendor, sender number and SIM serial,
     * and finally an empty body. Each failure shows a toast or dialog and yields false.
     */
    private boolean confirmSendMessageIfNeeded() {
        boolean ret = false;
        
        if (checkDualNoRecipient()) {
            Toast.makeText(mApplicationContext, R.string.str_not_support_dualnum, Toast.LENGTH_LONG)
                    .show();
        }
        else if (mEditUtil.checkMemoryForSend()) {
            if (mEditUtil != null && mEditUtil.existRemovedMedia()) {
                Toast.makeText(mApplicationContext, R.string.exist_deleted_media,
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                // The counter is recomputed with the current recipients before isMmsState is read,
                // so the SMS or MMS decision below uses the state left by that update.
                mEditUtil.updateCounter(getRecipientsList(), mTextSize);
                boolean isMms = mEditUtil.isMmsState();
                if (FeatureConfig.isKTVendor()) {
                    boolean isSetOption = checkOptionValue();
                    if(isSetOption && isLengthKTOptionOver(getRecipientsList())){
                        Toast.makeText(mApplicationContext, getString(R.string.str_option_to_num_max),
                                Toast.LENGTH_LONG).show();
                        // Early return with false: report options are set and at least one number
                        // is too long for them.
                        return ret;
                    }
                }

                if (SystemHelpers.getAirPlaneMode()) {
                    Toast.makeText(mApplicationContext, R.string.tstoast_airplain, Toast.LENGTH_SHORT)
                            .show();
                } else if (SystemHelpers.isSimStateABSENT()) {
                    Toast.makeText(mApplicationContext, R.string.str_sim_read_error, Toast.LENGTH_SHORT)
                    .show();
                } else if (FeatureConfig.isLGForbiddenVendor()) {
                    Toast.makeText(mApplicationContext, R.string.forbidden_sim_change_card,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // When the device reports its own number, the sender checks pass. Otherwise an
                    // edited number, a readable SIM serial and a saved serial equal to the current
                    // one are all required. For example, saved serial A with current serial B
                    // shows the wrong-number toast and opens FromNumEditActivity.
                    String fromNum = SystemHelpers.getPhoneNumber();
                    String nowSIMNumber = SystemHelpers.getSimSerialNumber();
                    String savedSIMNumber = SettingEnvPersister.getSavedSIMNumber();

                    if (TextUtils.isEmpty(fromNum)) {
                        if (TextUtils.isEmpty(SettingEnvPersister.getEditFromNumber())) {
                            Toast.makeText(mApplicationContext, R.string.str_wrong_from_num,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            runFromNumEditActivity();
                        } else if (TextUtils.isEmpty(nowSIMNumber)) {
                            Toast.makeText(mApplicationContext, R.string.str_sim_read_error,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else if (TextUtils.isEmpty(savedSIMNumber)) {
                            Toast.makeText(mApplicationContext, R.string.str_wrong_from_num,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            runFromNumEditActivity();
                        } else if (!nowSIMNumber.equals(savedSIMNumber)) {
                            Toast.makeText(mApplicationContext, R.string.str_wrong_from_num,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            runFromNumEditActivity();
                        } else {
                          ret = true;
                        }
                    } else {
                      ret = true;
                    }

                    if (ret) {
                        // ret is cleared here so that only a non-empty body sets it true again.
                        // For an empty non-MMS body outside KT, a two-button dialog is shown
                        // instead, with reserve or send text depending on whether a reserve time
                        // is set.
                        ret = false;
                        if (mEditUtil.checkIsMessageBodyEmpty()) {
                            if (isMms) {
                                Toast.makeText(mApplicationContext, R.string.str_compose_input_msg,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                if (FeatureConfig.isKTVendor()) {
                                    Toast.makeText(mApplicationContext, R.string.str_compose_input_msg,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    if (mEditUtil.getReserveTime() > 0) {
                                        mEditUtil.composeTwoBtnDialog(R.string.str_list_page_msg_title,
                                                R.string.str_popup_rsv_page_msg, 2, 6);
                                    } else {
                                        mEditUtil.composeTwoBtnDialog(R.string.str_list_page_msg_title,
                                                R.string.str_popup_send_page_msg, 2, 8);
                                    }    
                                }
                            }
                        } else {
                          ret = true;
                        }
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * The removed-media toast is only a warning and does not block the draft. The result is true
     * when the body or the subject has content and checkMemoryForDraft passes.
     */
    private boolean confirmDraftMessageIfNeeded(boolean alert) {

        boolean ret = false;
        
        if (mEditUtil != null && mEditUtil.existRemovedMedia()){
            Toast.makeText(mApplicationContext, R.string.exist_deleted_media,
                    Toast.LENGTH_SHORT).show();
        }
        
        if ((!mEditUtil.checkIsMessageBodyEmpty() || mEditUtil.chechExistSubject())
                && mEditUtil.checkMemoryForDraft()) {
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Only LG vendors in the outbound state are checked; elsewhere this returns false.
     */
    private boolean checkDualNoRecipient() {
        boolean hasDualNo = false;
        
        if (FeatureConfig.isLGVendor() && SystemHelpers.isCurrentOutbound() 
                && mConversation != null){
            ContactList recipients = mConversation.getRecipients();
            String[] szPhoneNo = recipients.getNumbers();
            if (StringUtils.hasDualNo(szPhoneNo))
                hasDualNo = true;
        }

        return hasDualNo;
    }

    /**
     * A report option counts only when configuration enables it and the user turned it on.
     */
    private boolean checkOptionValue() {
        return ((MmsConfig.isXEnableDeliveryReport() && mEditUtil.getDeliveryReport()) 
                || (MmsConfig.isXEnableReadReport() && mEditUtil.getReadReport()));
    }

    /**
     * Email addresses, detected by an at sign, are skipped. A number longer than 15 characters
     * when it starts with '+', or longer than 14 otherwise, makes the result true. For example,
     * "+8210123456789012" (17) is true, "01012345678" (11) is false, and a null array returns
     * false.
     */
    public boolean isLengthKTOptionOver(String[] to) {
        boolean result = false;
        int mMaxLen = -1;
        if (to == null) {
            return result;
        }
        
        for (String num : to) {
            int len = num.length();
            char c0 = num.charAt(0);
            boolean isEmail = StringUtils.hasAtSymbol(num);
            int c = (int) c0;

            if (isEmail == false) {
                if (c == '+') {
                    mMaxLen = 15;
                } else {
                    mMaxLen = 14;
                }
                
                if(len > mMaxLen) {
                    result = true;
                }
            }
        }

        return result;
    }
    
    /**
     * MMS is built and sent asynchronously through progressMmsMessage. SMS goes through
     * sendSmsMessage; when its body is empty, check_paging is set and the vendor is not KT, a
     * default text is inserted first. Both report to mHandlerMakeMmsMsg.
     */
    private void sendMessage(boolean check_paging) {
        if(getRecipientsList() == null) {
            if(DEBUG) {
                log("sendMessage : getRecipientsList() == null --> return");
            }
            Toast.makeText(mApplicationContext, R.string.need_to_num, Toast.LENGTH_LONG).show();
        } else {
            boolean isMms = mEditUtil.isMmsState();
            
            if(isMms) {
                mEditUtil.progressMmsMessage(EditUtil.MMS_MESSAGE_SEND,
                        mHandlerMakeMmsMsg, getRecipientsList(), mEditUtil.getSubjectText(), mEditUtil.getReserveTime());
            } else {
                String mBody = mEditUtil.getOnlyText();
                if(TextUtils.isEmpty(mBody) && (!FeatureConfig.isKTVendor()) && check_paging) {
                    mEditUtil.setText(getResources().getString(R.string.str_list_default_msg));
                }
                mEditUtil.sendSmsMessage(getRecipientsList(), mEditUtil.getReserveTime(), true, mHandlerMakeMmsMsg);
            }
        }
    }
    
    /**
     * A reserve time of 0 does nothing. A time at or before now shows a toast, and a future time
     * takes the same MMS or SMS split as sendMessage, with the reserve variants.
     */
    private void reserveMessage(boolean check_paging) {
        long reserveTime = mEditUtil.getReserveTime();
        if(reserveTime != 0) {
            long curTime = System.currentTimeMillis();
            if(reserveTime <= curTime) {
                Toast.makeText(mApplicationContext, R.string.str_reserve_gone_time,
                        Toast.LENGTH_SHORT).show();
            } else {
                boolean isMms = mEditUtil.isMmsState();
                if(isMms) {
                    mEditUtil.progressMmsMessage(EditUtil.MMS_MESSAGE_RESERVE,
                            mHandlerMakeMmsMsg, getRecipientsList(), mEditUtil.getSubjectText(), reserveTime);
                } else {
                    String mBody = mEditUtil.getOnlyText();
                    if(TextUtils.isEmpty(mBody) && (!FeatureConfig.isKTVendor()) && check_paging) {
                        mEditUtil.setText(getResources().getString(R.string.str_list_default_msg));
                    }
                    mEditUtil.reserveSmsMessage(getRecipientsList(), reserveTime, true, mHandlerMakeMmsMsg);
                }
            }
        }
    }
    
    /**
     * Writes the draft on the calling thread. A non-null URI posts either the saved-toast event or
     * message 4 carrying the URI, and in the second case also resets the editor, then passes the
     * URI to MessageRecycler on a new thread. A null URI posts the error event.
     */
    private void draftMessage(boolean goComposer) {
        Uri msgUri = null;
        if (mEditUtil.isMmsState()) {
            msgUri = mEditUtil.makeMmsMessage(EditUtil.MMS_MESSAGE_DRAFT, getRecipientsList(), mEditUtil.getSubjectText(),
                    mEditUtil.getReserveTime());
        } else {
            msgUri = mEditUtil.draftSmsMessage(getRecipientsList(), mEditUtil.getReserveTime());
        }
        if (msgUri != null) {
            if (!goComposer) {
                mHandlerMakeMmsMsg.sendEmptyMessage(EditUtil.EVENT_MMSMSG_DRAFT_MESSAGE);
            } else {
                Message msg = mHandlerMakeMmsMsg.obtainMessage(4,
                        msgUri);
                mHandlerMakeMmsMsg.sendMessage(msg);
                mEditUtil.reset();
            }
            final Uri mRecyclerUri = msgUri;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageRecycler.startRecycler(mApplicationContext, mRecyclerUri);
                }
            }).start();
        } else {
            mHandlerMakeMmsMsg.sendEmptyMessage(EditUtil.EVENT_MMSMSG_ERROR_MESSAGE);
            if (DEBUG) {
                Log.e(TAG, "can't savet to OutBox, uri is null!!!");
            }
        }
    }
       
    // for creating a message from a saved message.
    public boolean startComposeMessageActivity(String action, Uri messageUri) {
        Intent intent = null;
        intent = new Intent(getActivity(), ComposeMessageActivity.class);

        // Only the "draft_message" action adds extras. Any other action starts the composer with
        // no extras.
        if (action.compareTo("draft_message") == 0) {
            intent.putExtra("draft_message", true);
            if(messageUri != null) {
                intent.putExtra("msg_uri", messageUri);
            }
            intent.putExtra("focus_recipient_editor", true);
        }

        startActivity(intent);
        return true;
    }
    
    // for creating a message having target recipients.
    public boolean startComposeMessageActivity(String action, String[] targets) {
        Intent intent = null;
        intent = new Intent(getActivity(), ComposeMessageActivity.class);

        // Targets are joined with ";"; for example {"0101", "0102"} becomes "0101;0102" in the
        // "address" extra. A null array adds no address.
        if (action.compareTo("draft_message") == 0) {
            intent.putExtra("draft_message", true);
            if (targets != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(targets[0]);
                for (int j = 1; j < targets.length; j++) {
                    sb.append(";");
                    sb.append(targets[j]);
                }
                intent.putExtra("address", sb.toString());
            }
            intent.putExtra("focus_recipient_editor", true);
        }
        startActivity(intent);
        return true;
    }
    
    /**
     * Receives the results of sending, reserving and saving drafts. The progress dialog is always
     * closed first, whatever the result. Send and reserve clear the editor and refresh the message
     * list, a draft result confirms a saved draft, and 4 opens the composer on the URI in obj. Any
     * other value, including the error message from draftMessage, shows the error toast.
     */
    private final Handler mHandlerMakeMmsMsg = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Closing the progress dialog before the switch means every result, including errors,
            // dismisses it.
            mEditUtil.closeProgDlogMsg();
            switch (msg.what) {
            case EditUtil.EVENT_MMSMSG_SEND_MESSAGE:
                resetWorkingEdit(true);
                break;
            case EditUtil.EVENT_MMSMSG_RESERVE_MESSAGE:
                resetWorkingEdit(true);
                break;
            case EditUtil.EVENT_MMSMSG_DRAFT_MESSAGE:
                Toast.makeText(mApplicationContext, R.string.str_saved,
                        Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Uri uri = (Uri) msg.obj;
                startComposeMessageActivity("draft_message", uri);
                break;
            default:
                Toast.makeText(mApplicationContext, R.string.lms_error,
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
    
    private void deleteGarbageMmsMsg() {
        // Runs off the main thread because it deletes through the content resolver.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteDraftMsg();
                // Remove temp part
                mEditUtil.removeTempPart();
            }
        }).start();
    }
    
    /**
     * Focus moves from the subject to the body before reset. updateList is true after a send or
     * reserve and false when the panel is hidden.
     */
    private void resetWorkingEdit(boolean updateList) {
        if(mEditUtil.hasSubjectFocus()) {
            mEditUtil.setFocus();
        }
        mEditUtil.reset();
        mEditUtil.updateOptionIcon();
        if(updateList){
            updateListForLastMessage();
        }
    }
    
    /**
     * Deletes the row and clears the field, so a second call does nothing until another URI is
     * adopted.
     */
    private void deleteDraftMsg() {
        if (mDraftMmsUri != null) {
            PduPersister persister = PduPersister.getPduPersister(mApplicationContext);
            mApplicationContext.getContentResolver().delete(mDraftMmsUri, null, null);
            mDraftMmsUri = null;
        }
    }
    private void deleteTempMsg() {
        if (mTempMmsUri != null) {
            PduPersister persister = PduPersister.getPduPersister(mApplicationContext);
            mApplicationContext.getContentResolver().delete(mTempMmsUri, null, null);
            mTempMmsUri = null;
        }
    }

    /**
     * Sends attach-handler dialogs to EditUtil's single-button confirm dialog, with the message id
     * chosen by MediaAttachHandler.
     */
    private class MultipleMediaAttachHandler extends MediaAttachHandler {
        public MultipleMediaAttachHandler(EditUtil editUtil) {
            super(editUtil);
        }

        @Override
        protected void composeDispDialog(int msgId) {
            mEditUtil.composeSingleDialog(R.string.str_confirm, msgId, 2);
        }
    }
    
    /**
     * In SMS-only mode the result is dropped and the pending replacement source is left in place.
     * Otherwise the replacement source is used once and cleared.
     */
    private void addMedia(int type, Uri uri) {
        if(!isSMSOnly()) {
            mMediaHandler.attachMedia(uri, type, mChangMediaModelSrc);
            mChangMediaModelSrc = null;
        }
    }

    private void addMediaForImageVideo(Uri uri) {
        if(!isSMSOnly()) {
            mMediaHandler.attachMedia(uri, "*/*", mChangMediaModelSrc);
            mChangMediaModelSrc = null;
        }
    }

    private void addVCard(ArrayList<Uri> uriList) {
        if(!isSMSOnly()) {
            mMediaHandler.attachMedia(uriList, EditUtil.MEDIA_VCARD, mChangMediaModelSrc);
            mChangMediaModelSrc = null;
        }
    }
    
    private void addVCalendar(byte[] fileData) {
        if(!isSMSOnly()) {
            mMediaHandler.attachMedia(fileData, "text/x-vcalendar", mChangMediaModelSrc);
            mChangMediaModelSrc = null;
        }
    }
    
    /**
     * A single URI in getData takes the single-item path. Otherwise every ClipData item URI is
     * attached in one call, and a result with neither leaves the replacement source unchanged.
     */
    private void addMultiMedia(int mimeType, Intent data) {
        if(!isSMSOnly()) {
            ArrayList<Uri> uris = null;
            if(data.getData() != null) {
                addMedia(mimeType, data.getData());
            } else {
                if(data.getClipData() != null) {
                    uris = new ArrayList<Uri>();
                    for(int i=0; i<data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                }
                if(uris != null) {
                    mMediaHandler.attachMedia(uris, mimeType, mChangMediaModelSrc);
                    mChangMediaModelSrc = null;
                }
            }
        }
    }
    
    /**
     * The multi-item path passes null as the replacement source, so several gallery items are
     * always added, never used to replace an item, and the stored source is then cleared.
     */
    private void addMultiMediaForImageVideo(Intent data) {
        if(!isSMSOnly()) {
            ArrayList<Uri> uris = null;
            if(data.getData() != null) {
                addMediaForImageVideo(data.getData());
            } else {
                if(data.getClipData() != null) {
                    uris = new ArrayList<Uri>();
                    for(int i=0; i<data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                }
                if(uris != null) {
                    String mimeType = "*/*";
                    mMediaHandler.attachMedia(uris, mimeType, null);
                    mChangMediaModelSrc = null;
                }
            }
        }
    }
    
    /**
     * In SMS-only mode an mms URI is refused before anything loads. On any result other than FAIL,
     * an mms URI replaces the previously adopted draft, which is deleted on this thread, and
     * EditUtil moves the row to temp storage.
     */
    private void editSavedMessage(Uri uri) {
        String targetUri = uri.getAuthority();
        if(targetUri.startsWith("mms")) {
            if(isSMSOnly()) {
                return;
            } else {
                mEditUtil.loadMmsMessageExtraValue(uri, 1);      
            }
        }
        // useThread is true, so the load reports its progress through mLoadMessageHandler; only
        // FAIL opens the picker dialog.
        if (LOAD_MMS_MESSAGE_FAIL == loadMessage(uri, null, 1, true)) {
            //error show popup menu
            mEditUtil.composePickerDialog();
        } else if(targetUri.startsWith("mms")){
            // It's an mms message, mDraftMmsUri will be deleted later
            deleteDraftMsg();
            mDraftMmsUri = uri;
            mEditUtil.moveDraftToTemp(uri);
        }
    }

    /**
     * Loads only when the result carries a data URI, and passes the "select_list" ids as the
     * selection. The DEBUG block reads that list's size.
     */
    private boolean loadMessage(Intent data, int messageType) {
        boolean result = false;
        if (data != null) {
            Uri uri = data.getData();
            ArrayList<String> list = data.getStringArrayListExtra("select_list");
            if (uri != null) {
                if(DEBUG) {
                    log("REQUEST_CODE_PDUPART_PICKER result : " + list.size());
                    for(int i=0; i<list.size(); i++) {
                        log(list.get(i));
                    }
                }
                loadMessage(uri, list, messageType, true);
            }
        }
        return result;
    }

    /**
     * Messages that arrive after the editor has finished are dropped. LOAD_MESSAGE_TOAST_MSG carries a string resource
     * id in arg1, and 0 means there is no text to show.
     */
    private Handler mLoadMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mEditUtil == null || mEditUtil.isFinishing()) {
                return;
            }
            switch (msg.what) {
            case EditUtil.LOAD_MESSAGE_ATTACH:
                SlideshowModel slideshow = (SlideshowModel)msg.obj;
                int messageType = msg.arg1;
                // The handler passes itself so EditUtil can post the later stages, such as finish
                // or picker UI, back here.
                mEditUtil.loadSlideshowModelForHandler(slideshow, messageType, this);
                break;

            case EditUtil.LOAD_MESSAGE_FINISH:
                mEditUtil.closeProgDlogMsg();
                break;
                
            case EditUtil.LOAD_MESSAGE_SELECT_UI:
                mEditUtil.closeProgDlogMsg();
                mEditUtil.composePickerDialog();
                break;
                
            case EditUtil.LOAD_MESSAGE_TOAST_MSG:
                int errorToken = msg.arg1;
                if(errorToken != 0) {
                    Toast.makeText(mApplicationContext, errorToken, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    };
    
    /**
     * useThread decides whether mLoadMessageHandler or null is passed to EditUtil. Size and
     * audio-length failures show a toast and return STOP; an MmsException returns STOP without a
     * toast.
     */
    private int loadMessage(Uri uri, ArrayList<String> selectedIdList, int messageType, boolean useThread) {
        int result = LOAD_MMS_MESSAGE_FAIL;
        try {
            Handler handler = null;
            if(useThread) {
                handler = mLoadMessageHandler;
            }
            if(mEditUtil.loadMessage(uri,selectedIdList, messageType, handler)) {
                result = LOAD_MMS_MESSAGE_SUCCESS;
            } else {
                result = LOAD_MMS_MESSAGE_FAIL;
            }
        } catch(ExceedMessageSizeException ex) {
            ex.printStackTrace();
            Toast.makeText(mApplicationContext, R.string.attachment_exceeded_capacity,
                    Toast.LENGTH_SHORT).show();
            result = LOAD_MMS_MESSAGE_STOP;
        } catch (AudioPlayTimeException e) {
            e.printStackTrace();
            Toast.makeText(mApplicationContext, R.string.attachment_exceeded_capacity,
                    Toast.LENGTH_SHORT).show();
            result = LOAD_MMS_MESSAGE_STOP;
        } catch (MmsException e) {
            e.printStackTrace();
            result = LOAD_MMS_MESSAGE_STOP;
        }
        
        return result;
    }
    
    public void setEditorFocus() {
        if(mEditUtil != null) {
            mEditUtil.setFocus();
        }
    }

    /**
     * Posted, not called directly, so the keyboard opens after the caller's current work on the
     * main thread.
     */
    public void openInputMethod() {
        mAsyncTrick.sendEmptyMessage(EVENT_ASYNC_OPEN_SW_KEYBOARD);
    }

    public void changedWindowFocus(boolean hasWindowFocus) {
        // Closes the keyboard only when focus is lost while in landscape and the entry-mode flag
        // is set.
        if (!hasWindowFocus && mIMEShowEntryMode && getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            mAsyncTrick.sendEmptyMessage(EVENT_ASYNC_CLOSE_SW_KEYBOARD);
        }
    }
    
    public void showEditorPanel() {
        mHidePanel = false;
        
        if(mEditorPanel != null) {
            mEditorPanel.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The flag is set even without a panel view. With a panel, it hides the panel, posts a
     * keyboard close, saves a draft if there is content and clears the editor without refreshing
     * the message list.
     */
    public void hideEditorPanel() {
        mHidePanel = true;
        
        if(mEditorPanel != null) {
            mEditorPanel.setVisibility(View.GONE);            
            mAsyncTrick.sendEmptyMessage(EVENT_ASYNC_CLOSE_SW_KEYBOARD);
            if(mEditUtil != null) {
                composeSaveDraft(true);
                resetWorkingEdit(false);
            }
        }
    }
    
    public void loadTextCountView() {
        if(mEditUtil != null) {
            mEditUtil.loadTextCountView();
        }
    }
    
    public void editMessage(Uri uri) {
        // Work in progress is drafted before reset so loading another message does not discard it.
        if(!isEmpty()) {
            draftMessage(false);
        }
        mEditUtil.reset();
        editSavedMessage(uri);
    }

    /**
     * Empty means no body content and no subject. An editor holding only a subject therefore
     * counts as not empty.
     */
    public boolean isEmpty() {
        boolean isEmpty = mEditUtil.checkIsMessageBodyEmpty();
        if(!isEmpty) {
            return false;
        }
        if(mEditUtil.chechExistSubject()) {
            return false;
        }
        return true;
    }
    
    private void updateListForLastMessage() {
        if (getFragmentManager() != null) {
            // Looks up the list fragment in the R.id.created container and asks it to refresh; any
            // other fragment type there is ignored.
            Fragment fragment = getFragmentManager().findFragmentById(R.id.created);
            if (fragment != null && fragment instanceof ChattingMessageFragment) {
                ((ChattingMessageFragment) fragment).updateListForLastMessage();
            }
        }
    }
            
    private void runFromNumEditActivity() {
        // Prefills the editor with the device number, or with the previously edited number when
        // the device reports none. The result comes back as REQUEST_CODE_FROM_EDIT.
        String mFromNumStr = SystemHelpers.getPhoneNumber();

        Intent intent = new Intent(getActivity(), FromNumEditActivity.class);

        if (TextUtils.isEmpty(mFromNumStr)) {
            mFromNumStr = SettingEnvPersister.getEditFromNumber();
        }

        intent.putExtra("edit_fromnum", mFromNumStr);

        startActivityForResult(intent, REQUEST_CODE_FROM_EDIT);
    }

    @Override
    public void onDualWindowStateChanged(boolean isDualWindow) {
        // Only acts while resumed, and only landscape is reapplied; a portrait layout is not
        // re-sent here.
        if(isResumed()) {
            Configuration config = getResources().getConfiguration();
            if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
                mEditUtil.configLandChanged(true, config.screenWidthDp);
            }
        }
    }
}
