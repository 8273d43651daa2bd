package com.almero.app.mms.ui.viewer;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.provider.TelephonyExtend;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.ui.widget.MsgButtonLayout;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;
import java.util.Observer;

public class DetailedMessageFragment extends Fragment implements SlideViewInterface, DetailedMessageInterface,
                                     View.OnClickListener, Observer{
    
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    
    private DetailedMessageLinearLayout mDetailedMessageLinearLayout;
    private DetailedTextView mBodyTextView;  // message body
    private View mDetailedMessageView;
    
    private Activity mActivity;
    private Context   mApplicationContext;
    
    private MsgButtonLayout mButtonLayout;
    private ScrollView mLayoutScrollView;
    /**
     * Static, so this is shared by every instance of the fragment.
     */
    private static boolean mUseHDIcon = false;

    private Menu mMenu;
    private Uri mUri;

    /**
     * Null until registered in dual pane with viewer type 3.
     */
    private ContentObserver mMsgObserver = null;

    private boolean mIsSmsOnlyMode = false;

    private String[] mVoiceCommands = null;
    private boolean mIsPreviewMode;
    private ViewerData mViewerData;




    /**
     * mViewerData must be set before this runs, since it is used without a null check. Null is
     * returned when there is no container, when inflation fails, or when the button layout cannot
     * be built.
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
            setBody(mViewerData.getBody());
            mIsPreviewMode = true;
        }
        else if (6 == mViewerData.getViewerType().intValue()){
            mUri = ContentUris.withAppendedId(TelephonyExtend.MmsExtend.Temp.CONTENT_URI, mViewerData.getId());
            setSubjectforMmsPreview();
            mIsPreviewMode = true;
        }
        else {
            // For a stored message, msgType "sms" in any case picks the SMS table, or the ICC
            // table for viewer type 4. Any other msgType picks the MMS table. getMsgType() must
            // not be null here.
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
                v = inflater.inflate(R.layout.detailed_message_view, container, false);
            }catch(InflateException ie){
                Toast.makeText(getActivity(), R.string.str_finish_because_outofmemory, 0).show();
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
            
            // In single pane the host activity is cast to DetailedMessageViewer and asked to
            // close. In dual pane only this fragment is left without a view.
            if (!initializeButtonLayout()) {
                if(!isDualPane()) {
                    ((DetailedMessageViewer)mActivity).requestCloseViewer();
                }
                return null;
            }
            // Message 103 is sent here and again after every observed change, so it is the refresh
            // path for the shown content.
            m_handler.sendEmptyMessage(103);

            if(mIsPreviewMode == false)  {            
                // The observer is registered only in dual pane with viewer type 3. Descendant
                // notifications are on, so changes under the message URI also fire it. Its Handler
                // is built on the thread running onCreateView, so onChange is delivered there.
                if (isDualPane() && mViewerData.getViewerType().intValue() == 3 ) {
                    // Reload the viewer data whenever the shown message changes.
                    mActivity.getContentResolver().registerContentObserver(mUri,
                            true, mMsgObserver = new ContentObserver(new Handler()) {
                                @Override
                                public void onChange(boolean selfChange) {
                                    if (DEBUG) { Log.e("DetailedMessageFragment", "onChange :" + mUri.toString()); }
                                    // The data is reloaded before message 103 is sent, so the
                                    // refresh works on the new data.
                                    getPostViewerDataForMmsUpdate(mActivity, mUri);
                                    m_handler.sendEmptyMessage(103);
                                }
                            });
                    if (DEBUG) { Log.e("DetailedMessageFragment", "registerContentObserver : " + mMsgObserver + " , " + this); }
                }

                // mVoiceCommands stays null when voice recognition is removed.
                if(FeatureConfig.isVoiceRecognitionRemoved() == false) {
                    mVoiceCommands = getResources().getStringArray(R.array.local_voice_call_commands);
                }

                registerReceiverVoLTE();

            }
        }
        initScaleTouch();

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fragment's data is written into the bundle only when one is given.
        if(outState != null) {
            setDataAll(outState);
        }
    }

    /**
     * Item 1001 is added with no title. onPrepareOptionsMenu shows it at the start and hides it
     * again at the end.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.detail_frag_menu, menu);

        setVisibleVoiceCall(menu);
        mMenu = menu;

        // mMenu is assigned before message 101 is sent.
        if (isDualPane()) {
            m_handler.sendEmptyMessage(101);
        }
        int cmdId = 1001;
        menu.add(0, cmdId, 0, null);
    }
    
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
     * The order here matters. Reply and call items are decided first. Then every detail item is
     * hidden. Then the box-specific createMenu_* method turns back on what its box allows. Last,
     * the secret-person check overrides. Moving the secret check above the box switch would let
     * the switch show the move items again.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            menu.findItem(1001).setVisible(true);
            if(getAddress() == null || TextUtils.isEmpty(getAddress())) {
                ContactList recipients = ContactList.getByIds(getRecipientIds(), false);
                if(recipients == null || TextUtils.isEmpty(recipients.get(0).getNumber())) {
                    menu.findItem(R.id.menu_detail_reply).setVisible(false);
                }
            } else if(StringUtils.isKPASAddress(getAddress()) == true) {
                menu.findItem(R.id.menu_detail_reply).setVisible(false);
            }
            
            MenuItem mn_voicecall = menu.findItem(R.id.menu_detail_voicecall);
            MenuItem mn_voltecall = menu.findItem(R.id.menu_detail_voltecall);
            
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
            // At most one call item stays visible: the VoLTE item with the call icon when
            // mUseHDIcon is set, otherwise the voice item. Neither branch shows an item again, so
            // hides made above still hold.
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
            
            if(canAddToContacts() == false) {
                menu.findItem(R.id.menu_detail_add_contact).setVisible(false);
            } else {
                menu.findItem(R.id.menu_detail_add_contact).setVisible(true);
            }
            
            // Box 1 has extra 101 for spam. Box 2 has extra 100 for reserve and 110 for draft. Box
            // 4 goes to the fail box only for extra 5. Any other box type leaves every detail item
            // hidden.
            switch(getBoxType()) {
                case 1:
                    // getExtraBoxType() returns an Integer and the switch unboxes it, so it must
                    // not be null for boxes 1 and 2.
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
            
            menu.findItem(1001).setVisible(false);

            // In the secret version, a secret-person thread always loses move, copy and both spam
            // items, whatever the box. Conversation.get is used without a null check.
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
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is always called and its result returned, even for items handled here.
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
                
            // Viewer type 4 marks a USIM message, for delete as well as for move.
            case R.id.menu_detail_delete:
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
    
    private void createMenu_inbox(Menu menu) {
        boolean enable = true;
        boolean isLGUVMNMessage = false;
        boolean isLGUPUSHMessage = false;
        boolean isLGUCBSMessage = false;
        boolean isShowLinkUrl = false;
        boolean isKPASCBSMsg = false;
        
        // LG sub types: 3 and 4 are VMN, 302 is CBS, 303 to 307 are PUSH, and 308 to 310 are PUSH
        // with a link URL. On other vendors all these flags stay false.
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

        // Sub type 400 marks a KPAS CBS message. It disables forward and hides move/copy and spam
        // register.
        if(getSubMsgType() != null && getSubMsgType().intValue() == 400) {
            isKPASCBSMsg = true;
        }  
        
        if(getMsgType() != null) {
            
            if(getMsgType().equalsIgnoreCase("mms")) {
                // MMS forward is off in SMS-only mode or for pull messages. SMS forward is off for
                // pull, for KT callback-URL or sub type 3/4 messages, for LG VMN/PUSH/CBS, and for
                // KPAS CBS.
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
        menu.findItem(R.id.menu_detail_forward).setVisible(enable);
        menu.findItem(R.id.menu_detail_forward).setEnabled(enable);

        // Delete is shown only in single pane.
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
        
        // Reset here because enable still holds the save-to-memo result. From here it is the start
        // value for report spam below.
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
        
        // Spam register is hidden for extra box 102, USIM messages, LG VMN/CBS, LG PUSH without an
        // address, and KPAS CBS.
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
        
        if(mIsSmsOnlyMode == true || (getSubMsgType() != null && MessageUtils.isPullMessage(getSubMsgType().intValue()) == true)) {
            enable = false;
        }
        
        // Report spam also needs MmsConfig to allow it, whatever was decided above.
        if(MmsConfig.isXEnableSpamReport() == false) {
            enable = false;
        }
        menu.findItem(R.id.menu_detail_report_spam).setVisible(enable);
 
        if(isLGUPUSHMessage == true && TextUtils.isEmpty(getAddress())) {
        }
        
        if(isShowLinkUrl) {
            menu.findItem(R.id.menu_detail_viewlinkurl).setVisible(true);
            menu.findItem(R.id.menu_detail_viewlinkurl).setEnabled(true);
        }
    }
    
    /**
     * Unlike the inbox, KPAS is detected here by address rather than sub type 400. The
     * callback-URL and sub type 3/4 checks apply on every vendor.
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

                // A KPAS address also hides move/copy below.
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
}
