package com.almero.app.mms.ui.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.Presenter;
import com.almero.app.mms.ui.PresenterFactory;
import com.almero.app.mms.ui.SlideViewInterface;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MessageLinkify;
import com.almero.app.mms.util.MsgInfoUtil;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.StringUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

public class DetailedMessageFragment extends Fragment implements SlideViewInterface, DetailedMessageInterface, View.OnClickListener, Observer {
	private static final boolean DEBUG = FeatureConfig.isLoggable();

	private void createMenu_spam(Menu menu) {

		boolean bShowForward = true;
		boolean isVzwSpecialMessage = false;
		boolean isLguPushMessage = false;

		// Only LG-vendor builds classify sub types 303-310. Types 308-310 also get the link URL
		// menu item further down.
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

		// Forward is hidden for MMS in SMS-only mode, for pull messages, for the sub types flagged
		// above, and for callback-URL messages and sub types 3 and 4. With no msg type, forward
		// stays visible.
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
		// bShowForward is reused here to decide whether the spam report item is shown. It is reset
		// so the forward decision above does not carry over.
		bShowForward = true;

		if (mIsSmsOnlyMode) {
			bShowForward = false;
		} else if (getSubMsgType() != null) {
			if (MessageUtils.isPullMessage(getSubMsgType()) == true)
				bShowForward = false;
		}

		// Spam reporting needs all three: not SMS-only mode, not a pull message, and the feature
		// enabled in MmsConfig.
		if (!MmsConfig.isXEnableSpamReport()) {
			bShowForward = false;
		}
		menu.findItem(R.id.menu_detail_report_spam).setVisible(bShowForward);
	}

	private void createMenu_reserve(Menu menu) {
		if (! isDualPane() )
			menu.findItem(R.id.menu_detail_delete).setVisible(true);

		menu.findItem(R.id.menu_detail_edit).setVisible(true);
		menu.findItem(R.id.menu_detail_msg_info).setVisible(true);

	}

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

	private void createMenu_usim(Menu menu) {
		if (! isDualPane() )
			menu.findItem(R.id.menu_detail_delete).setVisible(true);

		menu.findItem(R.id.menu_detail_edit).setVisible(true);
		menu.findItem(R.id.menu_detail_msg_info).setVisible(true);
	}

	private boolean isSaveAttachedFilesAvailable() {
		boolean save_attached = false;
		// getMsgType, getExtraBoxType and getBoxType must all be non-null here, because the
		// Integer values are unboxed. Saving is offered only for MMS with box type 1, extra box
		// type other than 101, and a slideshow that allows saving.
		if (getMsgType().equalsIgnoreCase("mms")
				&& getExtraBoxType().intValue() != 101
				&& isSaveAvailable() == true
				&& getBoxType().intValue() == 1) {
			save_attached = true;
		}

		return save_attached;
	}

	private boolean isSaveToMemoAvailable() {
		boolean save_to_memo = false;

		// TextUtils.isEmpty covers a null body, so the StringUtils check runs only on non-empty
		// text.
		if (!TextUtils.isEmpty(getBody())
				&& StringUtils.hasText(getBody().toString()))
			save_to_memo = true;

		return save_to_memo;
	}

	private ViewerData mViewerData;
	int mPosition;

	private OnViewCreatedListener mViewCreatedListener;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The listener runs before super.onViewCreated, so it sees the view before the base class
		// has handled it.
		if (mViewCreatedListener != null)
			mViewCreatedListener.onViewCreated(this, mPosition);

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without a view this fragment removes itself and returns early, so setHasOptionsMenu is
		// never called for it.
		if (this.getView() == null) {
			if(DEBUG) Log.i("DetailedMessageFragment", "onActivityCreated() force return savedInstanceState : " + savedInstanceState);
			FragmentTransaction ft =  getFragmentManager().beginTransaction();
			ft.remove(this);
			ft.commit();
			return;
		}

		// Viewer types 5 and 6 get no options menu. present() also skips the subtitle for these
		// same types.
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

        // The menu is rebuilt and the subtitle, subject and buttons are laid out again on every
        // configuration change, before the language and font checks.
        mActivity.invalidateOptionsMenu(); 

        setDateOnSubTitle();
        initializeSubjectLayout();
        initializeButtonLayout();

        phoneLanguage = newConfig.locale.getLanguage();
        phoneFontScale = newConfig.fontScale;

        // This compares against the language stored earlier, so mSettingLanguageString must be
        // non-null before the first configuration change. Only a language change posts message
        // 103. A font-scale change only closes the open dialogs.
        if (!mSettingLanguageString.equals(phoneLanguage)) {
            mSettingLanguageString = phoneLanguage;
            MsgInfoUtil.DialogDismiss(mMsgInfoDialog);

            if (mMainPopup != null)
                mMainPopup.dismiss();

            m_handler.sendEmptyMessage(103);
        }

        if (mSettingFontScale != phoneFontScale) {
            mSettingFontScale = phoneFontScale;

            MsgInfoUtil.DialogDismiss(mMsgInfoDialog);

            if (mMainPopup != null)
                mMainPopup.dismiss();
        }

        super.onConfigurationChanged(newConfig);
    }       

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

	private void loadData(Uri uri) {

		if (uri == null || !isAdded())
			return;

		mUri = uri;

		// Any URI whose string contains "mms" is loaded as a PDU. Every other URI is handled as a
		// text message.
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

					// A null slideshow returns before message 104 is posted, so no completion
					// message goes out and the size, save and slideshow flags keep their earlier
					// values.
					if (slideShow == null) {
						return;
					}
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

		// This is reached after a successful load or a caught MmsException, but not after the
		// early return for a null slideshow.
		m_handler.sendEmptyMessage(104);
	}

	private void present() {

		if (!isAdded())
			return;

		// This uses the same URI test as loadData, so it relies on mPduType and slideShow having
		// been set by the load.
		if (mUri.toString().contains("mms")) {
			try {
				if (mPduType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
					setText(getFormatedBody());
					mMmsController = new MmsController(mDetailedMessageView);
					mMmsController.bind(SystemHelpers.isSmsOnlyMode());

				} else if (mPduType == PduHeaders.MESSAGE_TYPE_SEND_REQ
						|| mPduType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
					if (slideShow == null) {
						return;
					}

					// onClick reads this tag back as a SlideshowModel, so the tag is set only for
					// slideshow messages.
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
			// layoutConnectButton switches on the unboxed sub type, so it is called only when a
			// sub type exists.
			if (getSubMsgType() != null)
				layoutConnectButton();
		}

		if (6 != mViewerData.getViewerType() && 5 != mViewerData.getViewerType())
			initializeSubTitleLayout();
	}

	private void layoutConnectButton() {
		Button btn = null;

		// Sub types not listed leave the connect button untouched, so it keeps its layout
		// visibility.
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
			// For sub type 302 the button is set up only when a callback URL can be taken from the
			// body.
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
	 * Side effect: this attaches the click listener and sets the visibility every time it is
	 * called. It returns null until the view has been stored.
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

	public MmsController mMmsController;

	/**
	 * mContactMap is null after this call, so later users must check it. Clearing the tag drops
	 * the view's reference to the slideshow.
	 */
	public void clear() {
		if (mContactMap != null) {
			mContactMap.clear();
			mContactMap = null;
		}
		mDetailedMessageView.setTag(null);
	}

	private Activity mActivity;

	private View mDetailedMessageView;

	private HashMap<Contact, MessageList.ContactData> mContactMap = new HashMap<Contact, MessageList.ContactData>();

	private Uri mUri;

	@Override
	public void onClick(View v) {
		// Attachment types 2-4 open the attachment viewer. Other types, including a view without a
		// slideshow tag, do nothing here.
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

	@Override
	public int getHeight() {
		// Returns 0 until the view exists.
		return (mDetailedMessageView != null ? mDetailedMessageView.getHeight() : 0);
	}

	@Override
	public int getWidth() {
		int width = mActivity.getResources().getDimensionPixelSize(R.dimen.viewer_width);

		return width;
	}

    private DetailedTextView mBodyTextView;

    private boolean isTextCopy = true;

    private String mAddress;
    private String mOriginAddress;
    private String mRecipientIds;
    private String mSubject;
    private Integer mProtocol;

    private Integer mRead;
    private Long mDate;
    private Integer mBoxType;
    private Integer mExtraBoxType;
    private Integer mSubMsgType;
    private String mBody;
	private Integer mReadConfirmId;

	private Integer mReadConfirm;
	private Long mThreadId;
	private Integer mSendReadConfirm;
	private Integer mDeliveryConfirm;
	private Long mReserveTime;

	@Override
	public void setText(CharSequence body) {
        // A null body clears the text. Any other body is passed through link detection first.
        if (body == null) {
            mBodyTextView.setText("");
        } else {
            CharSequence text = MessageLinkify.SkyMmsAddLinks(body);
            mBodyTextView.setText(text);
        }
    }
    
    private void initBodyTextView() {
    	mBodyTextView.setSelected(true);
    	
    	int nFontSize;
    	if(mIsSimpleMode == true) {
    		// Simple mode always uses entry 4 of the font table. Otherwise the user's current font
    		// level picks the entry.
    		nFontSize = FontLevel.mFontSizeTable[4];
    	} else {
    		nFontSize = FontLevel.mFontSizeTable[FontLevel.getFontSizeLevel()];
    	}
    	mBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nFontSize);

        // Carriage returns in the body are hidden when it is displayed.
        mBodyTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        if (isTextCopy) {
            TextSelectionActionMode textSelectionMode = new TextSelectionActionMode();
            mBodyTextView.setTextIsSelectable(true);
            mBodyTextView.setCustomSelectionActionModeCallback(textSelectionMode);
            mBodyTextView.setMovementMethod(DetailedMovementMethod.getInstance());
        } else {
            mBodyTextView.setMovementMethod(LinkMethod.getInstance());
        }
    }

	@Override
	public boolean isSlideViewMode(){
		return false;
	}

    private boolean mIsSaveAvailble = false;
    private boolean mIsSlideShowCase = false;
    private boolean mIsSoundUsedCase = false;

    private int mPduType;
    private long mMessageSize;
    private long mExpiryTime;

    private ContentObserver mMsgObserver = null;

    private AlertDialog mMainPopup = null;
    private AlertDialog mMsgInfoDialog = null;
	
    private float mSettingFontScale = 0.0f;
    private String mSettingLanguageString = null;

	public boolean mIsSimpleMode = false;
	private boolean mIsSmsOnlyMode = false;
	private SlideshowModel slideShow = null;

	public void setTextSize(int fontsize) {
		if (mBodyTextView != null)
			mBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// MmsImageSpan objects are removed so they do not stay attached to the text view's
		// editable text after the fragment is destroyed.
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
			// The field is nulled so that a second onDestroy does not unregister the observer
			// again.
			mMsgObserver = null;
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
        // Dialogs are dismissed with the view so they do not outlive the window they were shown
        // in.
        MsgInfoUtil.DialogDismiss(mMsgInfoDialog);
        mMsgInfoDialog = null;
		
        if (mMainPopup != null) {
            mMainPopup.dismiss();
            mMainPopup = null;
        }
		unregisterReceiverVoLTE();
		
		releaseScaleTouch();
	}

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

    public Long getReserveTime() {
        // Unlike the other getters, this returns 0 instead of null when no reserve time is set.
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

    public String getUrlCallback() {
        return MsgboxUtil.getCallbackUrl(mActivity,getBody(),getSubMsgType());
    }

    public String getFormatedBody() {
        // Without a sub type the raw body is returned unformatted.
        if( getSubMsgType() != null ) {
			return MsgboxUtil.getFormatedMessage(mActivity,
					mUri, getBody(), getSubMsgType());
		} else
			return getBody();
    }
}
