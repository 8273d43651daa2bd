/*
 * Renders one conversation row for an SMS, an MMS (including a not-yet-downloaded notification) or
 * a call-log entry as a bubble. The bubble carries body text, a date/status strip with a progress
 * divider, an optional checkbox and delivery/read indicators. The adapter calls bind, which stores
 * the item and choice mode, chooses a bind path by call flag and PDU type, then refreshes the date
 * strip; unbind detaches the item when the row is recycled. While bound, update receives broadcast
 * intents through the Observer interface and refreshes the date strip for the matching message
 * URI. The strip's current action is stored as the image level of the left status icon:
 * setDateButton writes it and onDateButtonClick reads it back. Requests to the owning screen leave
 * as Handler messages whose what is an MSG_LIST_* code, with MSG_LIST_MMS_MASK OR-ed in for MMS
 * items.
 */
package com.almero.app.mms.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.InvokeClassPreload;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.transaction.MmsTransactionProgressReceiver;
import com.almero.app.mms.transaction.SmsSenderService;
import com.almero.app.mms.transaction.SmsSenderServiceforLGT;
import com.almero.app.mms.transaction.TransactionState;
import com.almero.app.mms.transaction.transConfig;
import com.almero.app.mms.ui.viewer.BubbleLinkMethod;
import com.almero.app.mms.ui.widget.MmsAttachmentView;
import com.almero.app.mms.util.ContentsUtil;
import com.almero.app.mms.util.DownloadManager;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.MessageLinkify;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SmileyParser;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;

import java.util.Observable;
import java.util.Observer;

/**
 * Acts as a font-scaling target for the adapter, an observer of transaction broadcasts, the click
 * listener for MMS slide attachments and the cancel callback for the SMS dongbo controller.
 */
public class MessageListItem extends LinearLayout implements MessageListAdapter.FontScalable, Observer,
		MmsAttachmentView.OnAttachmentClickListener, SmsDongboController.OnCancelListener {
	private static final String TAG = "MessageListItem";
	private static final boolean DEBUG = FeatureConfig.isLoggable();

	/**
	 * Levels double as image levels on mStatusIconLeft and as indices into DATE_TEXT_COLOR_STYLE,
	 * so they must stay 0 to 8 and match that array's nine entries in order.
	 */
	public static final int LVL_NORMAL = 0;
	public static final int LVL_EDIT = 1;
	public static final int LVL_MODIFY = 2;
	public static final int LVL_RESEND = 3;
	public static final int LVL_RETRIEVE = 4;
	public static final int LVL_CANCEL = 5;
	public static final int LVL_RETRIEVE_CANCEL = 6;
	public static final int LVL_DONGBO_CANCEL = 7;
	public static final int LVL_ACTION = 8;

	/**
	 * Handler what codes are single bits, except MSG_LIST_CHECKED and MSG_LIST_UNCHECKED, which
	 * are arg1 values for a check message and reuse the numbers 1 and 2.
	 */
	static final int MSG_LIST_EDIT = 1;
	static final int MSG_LIST_CHECK = 2;
	static final int MSG_LIST_CHECKED = 1;
	static final int MSG_LIST_UNCHECKED = 2;
	static final int MSG_LIST_RESEND = 4;
	static final int MSG_LIST_MODIFY = 8;
	static final int MSG_LIST_CANCEL = 16;
	static final int MSG_LIST_DETAILSVIEW = 32;
	static final int MSG_LIST_VCALENDAR = 64;
	static final int MSG_LIST_RETRIEVE = 128;
	static final int MSG_LSIT_SETSELECTION = 256;

	/**
	 * The mask is the int sign bit, so a marked code is negative; for example MSG_LIST_RESEND 4
	 * becomes 0x80000004.
	 */
	static final int MSG_LIST_MMS_MASK = 0x80000000;
	static final int MSG_LIST_EDIT_MMS = MSG_LIST_EDIT | MSG_LIST_MMS_MASK;
	static final int MSG_LIST_CHECK_MMS = MSG_LIST_CHECK | MSG_LIST_MMS_MASK;
	static final int MSG_LIST_RESEND_MMS = MSG_LIST_RESEND | MSG_LIST_MMS_MASK;
	static final int MSG_LIST_MODIFY_MMS = MSG_LIST_MODIFY | MSG_LIST_MMS_MASK;
	static final int MSG_LIST_CANCEL_MMS = MSG_LIST_CANCEL | MSG_LIST_MMS_MASK;
	static final int MSG_LIST_DETAILSVIEW_MMS = MSG_LIST_DETAILSVIEW | MSG_LIST_MMS_MASK;

	/**
	 * SMS variants are the bare codes with the mask bit clear.
	 */
	static final int MSG_LIST_EDIT_SMS = MSG_LIST_EDIT;
	static final int MSG_LIST_CHECK_SMS = MSG_LIST_CHECK;
	static final int MSG_LIST_RESEND_SMS = MSG_LIST_RESEND;
	static final int MSG_LIST_MODIFY_SMS = MSG_LIST_MODIFY;
	static final int MSG_LIST_CANCEL_SMS = MSG_LIST_CANCEL;
	static final int MSG_LIST_DETAILSVIEW_SMS = MSG_LIST_DETAILSVIEW;

	static final int MSG_MMS = 1;
	static final int MSG_SMS = 2;

	/**
	 * Item currently shown; null before the first bind and after unbind, which is why the
	 * callbacks that can outlive a binding check it first.
	 */
	private MessageItem mMessageItem;
	/**
	 * In choice mode the checkbox takes the taps, the bubble is disabled and the date strip loses
	 * its click listener.
	 */
	private MessageListAdapter.Mode mChoiceMode;

	private TextView mSubjectView;
	private TextView mDateView;
	private TextView mBodyTextView;
	private ImageView mStatusIconLeft;
	private TextView mStatusView;

	private MmsAttachmentView mMmsAttachment;
	private CheckBox mCheckBox;
	private ImageView mReadIndicator;
	private ImageView mDeliveryIndicator;
	/**
	 * Set on every bind; a preview row hides the date strip and ignores taps on the bubble.
	 */
	private boolean mIsPreview = false;
	private LinearLayout mLayout;
	private View mDateLayout;
	private ProgressBar mLoading;
	/**
	 * Serves both as the coloured divider under the bubble and as the send/download progress bar.
	 */
	private ProgressBar mDateDividerProgress;

	/**
	 * Owner's handler; every request to it is silently dropped while it is null.
	 */
	private Handler mHandler;
	/**
	 * Exists only while an SMS dongbo item is bound; update and bindDateButton read progress and
	 * cancel state from it.
	 */
	private SmsDongboController mDongboController;

	/**
	 * One date/status text colour per LVL_* value, looked up directly by level.
	 */
	private static final int[] DATE_TEXT_COLOR_STYLE = { R.color.bubble_date_text_color,
			R.color.bubble_date_text_color, R.color.bubble_date_text_reserve_color,
			R.color.bubble_date_text_resend_color, R.color.bubble_date_text_color, R.color.bubble_date_text_color,
			R.color.bubble_date_text_color, R.color.bubble_date_text_color, R.color.bubble_date_text_color, };

	/**
	 * Only the attribute-set constructor creates this span, and only outside the layout editor.
	 */
	ForegroundColorSpan mColorSpan = null;
	private LinearLayout mSafeMmsIndicator;

	/**
	 * Section header views stay null until the first bindSectionHeader call that needs them.
	 */
	private View mSectionLayout;
	private TextView mSectionView;

	public MessageListItem(Context context) {
		super(context);
	}

	public MessageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		// isInEditMode is true inside the layout editor, where resource lookups are skipped.
		if (!isInEditMode()) {
			int color = mContext.getResources().getColor(R.color.timestamp_color);
			mColorSpan = new ForegroundColorSpan(color);
		}

	}

	/**
	 * Caches child views once; most later code dereferences them without null checks, so only
	 * mLoading and the section views may be absent from the layout.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode()) {
			mBodyTextView = (TextView) findViewById(R.id.text_view);
			mBodyTextView.setMovementMethod(BubbleLinkMethod.getInstance());
			// The Boolean under R.id.action_done is a one-shot flag: when true, the tap was
			// already handled, so the flag is cleared and the click stops; otherwise the tap is
			// forwarded to mLayout so row-level click handling applies.
			mBodyTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View widget) {
					Object tag = widget.getTag(R.id.action_done);
					if (tag != null && tag instanceof Boolean) {
						widget.setTag(R.id.action_done, null);
						if (((Boolean) tag).booleanValue()) {
							return;
						}
					}
					mLayout.callOnClick();
				}
			});
			mSubjectView = (TextView) findViewById(R.id.subject_view);
			mDateView = (TextView) findViewById(R.id.date_view);
			mStatusIconLeft = (ImageView) findViewById(R.id.status_icon_left);
			mStatusView = (TextView) findViewById(R.id.status_view);
			mReadIndicator = (ImageView) findViewById(R.id.read_indicator);
			mDeliveryIndicator = (ImageView) findViewById(R.id.delivered_indicator);

			mSafeMmsIndicator = (LinearLayout) findViewById(R.id.safe_mms_indicator);

			mCheckBox = (CheckBox) findViewById(R.id.chatting_check);
			mLayout = (LinearLayout) findViewById(R.id.item_layout);
			// Lets pressed and focused states of the children show on the bubble.
			mLayout.setAddStatesFromChildren(true);
			mLayout.setLongClickable(true);
			mDateLayout = (LinearLayout) findViewById(R.id.date_layout);
			mLoading = (ProgressBar) findViewById(R.id.loading);
			mDateDividerProgress = (ProgressBar) findViewById(R.id.divider_progress);
			mMmsAttachment = (MmsAttachmentView) findViewById(R.id.mms_attachment_layout);
		}
	}

	/**
	 * Recycled rows may still show a subject or attachments from a previous item, so both are
	 * hidden before binding.
	 */
	private void initialize(int msgType) {
		mSubjectView.setVisibility(View.GONE);
		mMmsAttachment.setVisibility(View.GONE);
	}

	public void setTextVisibility(boolean visible) {
		mBodyTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void update(Observable o, Object arg) {
		Intent intent = (Intent) arg;

		// Rows that are unbound or have no message URI ignore broadcasts.
		if (intent.getAction() == null || mMessageItem == null || mMessageItem.mMessageUri == null) {
			return;
		}

		Uri uri = intent.getParcelableExtra("uri");

		if (intent.getAction().equals("android.intent.action.TRANSACTION_COMPLETED_ACTION")) {

			if (uri != null && uri.getAuthority().equals(mMessageItem.mMessageUri.getAuthority())
					&& ContentUris.parseId(uri) == ContentUris.parseId(mMessageItem.mMessageUri)) {
				int comple_status = intent.getIntExtra("state", 0);

				// A successful transaction for an item that is now downloaded forces progress 100,
				// which draws a full determinate bar with the cancel button hidden; any other
				// state rebinds with progress -1.
				switch (comple_status) {
				case TransactionState.SUCCESS:
					if (mMessageItem.isDownloaded()) {
						int progress = 100;
						bindDateButton(mMessageItem, progress);
						return;
					}
					break;
				default:
					break;
				}

				bindDateButton(mMessageItem);
			}
		}

		else if (intent.getAction().equals("com.almero.app.mms.PROGRESS_STATUS")) {

			if (uri != null && uri.getAuthority().equals(mMessageItem.mMessageUri.getAuthority())
					&& ContentUris.parseId(uri) == ContentUris.parseId(mMessageItem.mMessageUri)) {
				// The progress value is read from the receiver's store by URI, not from the
				// intent.
				int progress = MmsTransactionProgressReceiver.getProgress(mMessageItem.mMessageUri);

				bindDateButton(mMessageItem, progress);
			}
		}

		else if (intent.getAction().equals("com.almero.app.mms.SEND_REPORT")) {

			if (uri != null) {
				if (uri.getAuthority().equals(mMessageItem.mMessageUri.getAuthority())
						&& ContentUris.parseId(uri) == ContentUris.parseId(mMessageItem.mMessageUri)) {
					int status = intent.getIntExtra("status", 0);
					int progress = intent.getIntExtra("progress", 0);

					// The status extra drives the dongbo controller only for SMS dongbo items that
					// currently have a controller.
					if (mMessageItem.isSms() && mMessageItem.isDongbo() && mDongboController != null) {

						// 1: in progress, 2: complete, 3: failed
						if (status == 1) {
							mDongboController.progress(progress);
						} else if (status == 2) {
							mDongboController.complete();
						} else if (status == 3) {
							mDongboController.fail();
						}
					}

					// Rebinding the strip after the controller changes shows its new progress or
					// cancel state.
					bindDateButton(mMessageItem);

					// force init status
					if (status != 1) {
						SmsDongboController.clearStatus();
					}
				}
			}
		}
	}

	/**
	 * Non-preview binding.
	 */
	public void bind(MessageItem copyMessageItem, MessageListAdapter.Mode choice, boolean isSelect) {
		bind(copyMessageItem, choice, isSelect, false);
	}

	/**
	 * Order matters: initialize resets reused views, bindChoiceMode sets enabled states and
	 * listeners, the content path may create mDongboController, and bindDateButton runs last
	 * because it reads that controller and mChoiceMode.
	 */
	public void bind(MessageItem copyMessageItem, MessageListAdapter.Mode choice, boolean isSelect, boolean preview) {
		mMessageItem = copyMessageItem;
		mChoiceMode = choice;
		mIsPreview = preview;

		if (DEBUG) {
			Log.d(TAG, "bind id=" + mMessageItem.mMsgId + " hash=" + hashCode());
		}

		initialize(MSG_LIST_EDIT);

		// The row itself is never long-clickable; long-press is turned on or off per content type
		// on mLayout instead.
		setLongClickable(false);
		bindChoiceMode(copyMessageItem, isSelect);
		// Call entries take bindCallLog whatever their PDU type; MMS notification indications take
		// bindNotifInd; everything else goes through bindCommonMessage.
		if( copyMessageItem.isCall() ) {
			bindCallLog();
		} else {
			switch( copyMessageItem.mMessageType ) {
			case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
				 bindNotifInd();
				break;
			default:
				bindCommonMessage();
				break;
			}
		}
		// Passing the stored progress lets a recycled row resume showing a download that is
		// already in flight.
		int progress = MmsTransactionProgressReceiver.getProgress(mMessageItem.mMessageUri);
		bindDateButton(copyMessageItem, progress);

		requestLayout();
		if (mBodyTextView != null) {
			mBodyTextView.requestLayout();
		}
	}

	/**
	 * Removes the PDU-loaded callback under the same hashCode key that setOnPduLoaded used, so a
	 * late PDU load cannot rebind this view for a stale item.
	 */
	public void unbind() {
		if (mMessageItem != null) {
			if (DEBUG) {
				Log.d(TAG, "unbind id=" + mMessageItem.mMsgId + " hash=" + hashCode());
			}
			mMessageItem.removeOnPduLoaded(this.hashCode());
		}
		mMessageItem = null;

		mMmsAttachment.deleteAllAttachments();
	}

	public MessageItem getMessageItem() {
		return mMessageItem;
	}

	public void setMsgListItemHandler(Handler handler) {
		mHandler = handler;
	}

	private void bindNotifInd() {
		hideSmsDongboViewIfNeeded();
		hideLoadingProgressViewIfNeeded();

		// toString drops any spans from the summary built from subject, size and expiry.
		mBodyTextView
				.setText(MsgboxUtil.getMmsNotiView(getContext(), mMessageItem.mSubject, mMessageItem.mMessageSize, mMessageItem.mExpiryTimestamp).toString());

		setTextVisibility(true);
		// Notifications show only the time of day.
		mDateView.setText(MessageUtils.formatTimeStampString(getContext(), mMessageItem.mMessageTimestamp, DateUtils.FORMAT_SHOW_TIME));

		final int textColor = getResources().getColor(R.color.bubble_text_draft_color);
		mSubjectView.setTextColor(textColor);
		mBodyTextView.setTextColor(textColor);
		mDateDividerProgress.setBackgroundResource(R.color.bubble_text_receive_color);

		mSafeMmsIndicator.setVisibility(View.GONE);

		drawRightStatusIndicator(mMessageItem);
	}

	/**
	 * Also re-run from the PDU-loaded callback once the slideshow arrives, so every step must be
	 * safe to repeat on the same view.
	 */
	private void bindCommonMessage() {
		// Keeps carriage returns in the body from being rendered.
		mBodyTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

		// A reserved message with a timestamp shows its scheduled time; otherwise the date view
		// shows the sending label or the timestamp formatted with flag 1, the value of
		// DateUtils.FORMAT_SHOW_TIME.
		if (mMessageItem.isReserved() && mMessageItem.mReserveTimestamp > 0) {

			String dateStr = getReserveTime(mMessageItem.mReserveTimestamp);

			mDateView.setText(dateStr);

		} else {
			mDateView.setText(mMessageItem.isSending() ? mContext.getResources().getString(R.string.sending_message) : MessageUtils.formatTimeStampString(
					getContext(), mMessageItem.mMessageTimestamp, 1));
		}

		int dateDividerColor = getResources().getColor(R.color.bubble_text_draft_color);
		int textColor = 0;

		// The first matching state wins: preview, reserved, draft, failed, sending, inbox, then
		// sent. A reserved draft therefore gets the reserve colours. Each branch sets a resolved
		// text colour and a divider colour resource id.
		if (isPreview()) {
			textColor = getResources().getColor(R.color.bubble_text_receive_color);
			dateDividerColor = R.color.bubble_text_receive_color;
		} else if (mMessageItem.isReserved()) {
			textColor = getResources().getColor(R.color.bubble_text_draft_color);
			dateDividerColor = R.color.bubble_date_text_reserve_color;
		} else if (mMessageItem.isDraft()) {
			textColor = getResources().getColor(R.color.bubble_text_draft_color);
			dateDividerColor = R.color.bubble_date_text_color;
		} else if (mMessageItem.isFailedMessage()) {
			textColor = getResources().getColor(R.color.bubble_text_resend_color);
			dateDividerColor = R.color.bubble_text_resend_color;
		} else if (mMessageItem.isSending()) {
			textColor = getResources().getColor(R.color.bubble_text_draft_color);
			dateDividerColor = R.color.bubble_text_draft_color;
		} else if (mMessageItem.isInbox()) {
			textColor = getResources().getColor(R.color.bubble_text_receive_color);
			dateDividerColor = R.color.bubble_text_receive_color;
		} else {
			textColor = getResources().getColor(R.color.bubble_text_send_color);
			dateDividerColor = R.color.bubble_text_send_color;
		}

		mSubjectView.setTextColor(textColor);
		mBodyTextView.setTextColor(textColor);
		mDateDividerProgress.setBackgroundResource(dateDividerColor);

		CharSequence bodyText = null;

		// For SMS the formatted text is cached on the item, so rebinding while scrolling skips
		// smiley, HTML and highlight formatting.
		if (mMessageItem.isSms()) {
			bodyText = mMessageItem.getCachedFormattedMessage();

			if (bodyText == null) {
				if (DEBUG) {
					Log.w(TAG, "bindView formatMessage msgId=" + mMessageItem.mMsgId);
				}

				bodyText = formatMessage(mMessageItem, mMessageItem.mTextBody, mMessageItem.mSubject,
						mMessageItem.mHighlight, mMessageItem.mTextContentType);
				mMessageItem.setCachedFormattedMessage(bodyText);
			}

			// Links are added on every bind and are not part of the cached text.
			mBodyTextView.setText(MessageLinkify.SkyMmsAddLinks(bodyText));

			setTextVisibility(true);
			hideLoadingProgressViewIfNeeded();

			mLayout.setLongClickable(true);
			mMessageItem.setOnPduLoaded(null);

			// Only dongbo SMS get a controller; dropping it for others makes update and
			// bindDateButton skip the dongbo paths.
			if (mMessageItem.isDongbo()) {
				inflateSmsDongboView();
			} else {
				hideSmsDongboViewIfNeeded();
			}

			mSafeMmsIndicator.setVisibility(View.GONE);

		} else {

			// The subject appears only when non-empty; initialize has already hidden it otherwise.
			if (!TextUtils.isEmpty(mMessageItem.mSubject)) {
				mSubjectView.setText(mMessageItem.mSubject);
				mSubjectView.setVisibility(View.VISIBLE);
			}

			// A null slideshow means the PDU is still loading: the row shows the spinner, hides
			// text and blocks long-press until the callback registered under this view's hashCode
			// fires.
			if (mMessageItem.mSlideshow == null) {
				mMessageItem.setOnPduLoaded(hashCode(), new MessageItem.PduLoadedCallback() {

					@Override
					public void onPduLoaded(MessageItem messageItem) {
						// The view may have been recycled to another item or unbound before the
						// load finished, so the ids are compared; on a match the row re-binds, now
						// taking the loaded-slideshow branch, and asks the owner to handle
						// selection.
						if (messageItem != null && mMessageItem != null && messageItem.mMsgId == mMessageItem.mMsgId) {
							if (DEBUG) {
								Log.d(TAG, "message id match loaded id=" + messageItem.mMsgId + " view id="
										+ mMessageItem.mMsgId + " hash=" + MessageListItem.this.hashCode());
							}

							mMessageItem.setCachedFormattedMessage(null);

							bindCommonMessage();

							procSetSelection();
						} else {
							if (DEBUG) {
								if (mMessageItem == null) {
									Log.d(TAG, "unbinded view, loaded id=" + messageItem.mMsgId + " hash="
											+ MessageListItem.this.hashCode());
								} else {
									Log.d(TAG, "message id miss match loaded id=" + messageItem.mMsgId + " view id="
											+ mMessageItem.mMsgId + " hash=" + MessageListItem.this.hashCode());
								}
							}
						}
					}

				});

				inflateLoadingProgressView();
				setTextVisibility(false);
				mLayout.setLongClickable(false);

				mSafeMmsIndicator.setVisibility(View.GONE);
			} else {
				hideLoadingProgressViewIfNeeded();
				setTextVisibility(false);
				safeMmsSetting();

				mMmsAttachment.setTextColor(textColor);
				mMmsAttachment.setHighlight(mMessageItem.mHighlight);

				if (isPreview()) {
					mLayout.setLongClickable(false);
					mMmsAttachment.bindAttachment(mMessageItem.mSlideshow, this, isPreview());
				} else if (mChoiceMode.isChoiceMode()) {
					mLayout.setLongClickable(false);
					mMmsAttachment.bindAttachment(mMessageItem.mSlideshow, null);
				} else {
					mLayout.setLongClickable(true);
					mMmsAttachment.bindAttachment(mMessageItem.mSlideshow, this);
				}
				mMmsAttachment.setVisibility(View.VISIBLE);

			}

			// MMS rows never use the dongbo controller.
			hideSmsDongboViewIfNeeded();
		}
		drawRightStatusIndicator(mMessageItem);
	}

	/**
	 * Body text and icon are worked out once and cached on the item. For example, mBoxId 0x1003
	 * masks to 3 (missed), and mExtBoxType 3 gives the video-missed text with the video-miss icon,
	 * while mExtBoxType 2 gives the generic missed text and resource 0, so no icon.
	 */
	private void bindCallLog() {
		// box ids carry a 0x1000 content flag that is masked off here
		boolean is_missed_call = (mMessageItem.mBoxId & ~0x1000) == 3;
		int calltype = mMessageItem.mExtBoxType & ~0x1000;
		int subtype = mMessageItem.mMessageSubType & ~0x1000;

		// A masked sub type of 1 marks a rejected call.
		boolean is_rejected_call = subtype == 1;

		mDateView.setText(MessageUtils.formatTimeStampString(getContext(), mMessageItem.mMessageTimestamp, DateUtils.FORMAT_SHOW_TIME));

		int textColor = getResources().getColor(R.color.bubble_text_receive_color);
		int dateDividerColor = R.color.bubble_text_receive_color;

		// Missed or rejected calls use the resend colour, outbox entries (box 2) use the sent
		// colour, and all others keep the received colour.
		if (is_missed_call || is_rejected_call) { // misscall
			textColor = getResources().getColor(R.color.bubble_date_text_resend_color);
			dateDividerColor = R.color.bubble_date_text_resend_color;
		} else if ((mMessageItem.mBoxId & ~0x1000) == 2) { // outbox
			textColor = getResources().getColor(R.color.bubble_text_send_color);
			dateDividerColor = R.color.bubble_text_send_color;
		}

		mSubjectView.setTextColor(textColor);
		mBodyTextView.setTextColor(textColor);
		mDateDividerProgress.setBackgroundResource(dateDividerColor);

		CharSequence bodyText = mMessageItem.getCachedFormattedMessage();

		if (bodyText == null) {
			if (DEBUG) {
				Log.w(TAG, "bindView formatMessage msgId=" + mMessageItem.mMsgId);
			}

			int resource = 0;

			// call types: 0 and 4 voice, 3 video
			if (is_missed_call) {
				switch (calltype) {
				case 0:
				case 4:
					bodyText = mContext.getString(R.string.str_calllog_voice_missed);
					resource = R.drawable.talk_ic_miss;
					break;
				case 3:
					bodyText = mContext.getString(R.string.str_calllog_video_missed);
					resource = R.drawable.talk_ic_videocall_miss;
					break;

				default:
					bodyText = mContext.getString(R.string.str_calllog_missed);
					break;
				}
			} else if (is_rejected_call) {
				switch (calltype) {
				case 0:
				case 4:
					bodyText = mContext.getString(R.string.str_calllog_voice_rejected);
					resource = R.drawable.talk_ic_reject;
					break;
				case 3:
					bodyText = mContext.getString(R.string.str_calllog_video_rejected);
					resource = R.drawable.talk_ic_videocall_reject;
					break;

				default:
					bodyText = mContext.getString(R.string.str_calllog_rejected);
					break;
				}
			} else // incoming, outgoing
			{
				// Answered calls show their duration; a call type other than 0, 3 or 4 leaves
				// resource 0, so no icon is drawn.
				bodyText = mMessageItem.formatDuration();
				switch (calltype) {
				case 0:
				case 4:
					if ((mMessageItem.mBoxId & ~0x1000) == 2) {
						resource = R.drawable.talk_ic_call_send;
					} else {
						resource = R.drawable.talk_ic_call_recive;
					}
					break;
				case 3:
					if ((mMessageItem.mBoxId & ~0x1000) == 2) {
						resource = R.drawable.talk_ic_videocall_send;
					} else {
						resource = R.drawable.talk_ic_videocall_receive;
					}
					break;
				}
			}

			mMessageItem.setCachedFormattedMessage(bodyText);
			mMessageItem.mIconResource = resource;
		}

		// Resource id 0 means no left drawable; the padding of 6 is in pixels.
		mBodyTextView.setCompoundDrawablesWithIntrinsicBounds(mMessageItem.mIconResource, 0, 0, 0);
		mBodyTextView.setCompoundDrawablePadding(6);
		mBodyTextView.setText(bodyText);
		setTextVisibility(true);

		hideSmsDongboViewIfNeeded();
		hideLoadingProgressViewIfNeeded();

		// Call entries have no PDU to wait for and offer no long-press.
		mLayout.setLongClickable(false);
		mMessageItem.setOnPduLoaded(null);

		mSafeMmsIndicator.setVisibility(View.GONE);

		drawRightStatusIndicator(mMessageItem);
	}

	@Override
	public void onScale(float fontSize) {
		this.setFontSize(fontSize);
	}

	public void setFontSize(float fontsize) {
	}

	/**
	 * Picks one of three states. In choice mode the checkbox is shown (delete style or plain) and
	 * the bubble is disabled with its click listener removed. Preview gets the same disabled
	 * bubble without a checkbox. Normal mode re-enables the bubble and attaches the detail
	 * listener.
	 */
	private void bindChoiceMode(MessageItem copyMessageItem, boolean isSelect) {
		if (mChoiceMode.isChoiceMode()) {
			if (DEBUG) {
				Log.v(TAG, "setChecked=" + isSelect);
			}

			if (mChoiceMode.isDelete()) {
				mCheckBox.setButtonDrawable(R.drawable.btn_delete_check_anim);
			} else {
				mCheckBox.setButtonDrawable(R.drawable.btn_check_anim);
			}

			mCheckBox.setChecked(isSelect);
			mCheckBox.setVisibility(View.VISIBLE);

			// In move/copy mode, items the item itself marks as dimmed get a disabled checkbox.
			if (mChoiceMode.isMoveOrCopy() && copyMessageItem.isDimCheckMessageMove()) {
				mCheckBox.setEnabled(false);
			} else {
				mCheckBox.setEnabled(true);
			}

			// A tap posts MSG_LIST_CHECK with the checkbox's new state; the listener is attached
			// again on every bind.
			mCheckBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v instanceof CheckBox) {
						if (mMessageItem != null) {
							checkMessage(((CheckBox) v).isChecked());
						}
					}
				}
			});

			mLayout.setEnabled(false);
			mBodyTextView.setEnabled(false);
			mMmsAttachment.setEnabled(false);
			mLayout.setOnClickListener(null);

		} else if (isPreview()) {
			mCheckBox.setVisibility(View.GONE);
			mLayout.setEnabled(false);
			mBodyTextView.setEnabled(false);
			mMmsAttachment.setEnabled(false);
			mLayout.setOnClickListener(null);
		} else {
			mCheckBox.setVisibility(View.GONE);
			mLayout.setEnabled(true);
			mBodyTextView.setEnabled(true);
			mMmsAttachment.setEnabled(true);
			mLayout.setOnClickListener(mDetailMsgViewClickListener);
		}
	}

	/**
	 * The header is built lazily the first time a row needs one and is only hidden afterwards,
	 * never removed.
	 */
	public void bindSectionHeader(boolean sectionHeaderExist, String dateName) {
		if (sectionHeaderExist) {
			inflateSectionView();
			mSectionLayout.setVisibility(View.VISIBLE);
			mSectionView.setText(dateName);
		} else {
			hideSectionViewIfNeeded();
		}
	}

	private void hideSectionViewIfNeeded() {
		if (mSectionLayout != null) {
			mSectionLayout.setVisibility(View.GONE);
		}
	}

	private void inflateSectionView() {
		// Guarded by the null check so the lookups run once per view; later binds reuse the cached
		// header views.
		if (mSectionLayout == null) {
			findViewById(R.id.section_header_stub).setVisibility(View.VISIBLE);
			mSectionLayout = findViewById(R.id.date_section_layout);
			mSectionView = (TextView) findViewById(R.id.label_section);
		}
	}

	private void inflateSmsDongboView() {
		// A new controller per bind, given this row both as its view and as its cancel listener.
		mDongboController = new SmsDongboController(getContext(), this, mMessageItem, this);
	}

	private void hideSmsDongboViewIfNeeded() {
		mDongboController = null;
	}

	private void inflateLoadingProgressView() {

		if (mLoading != null) {

			mLoading.setVisibility(View.VISIBLE);
		}
	}

	private void hideLoadingProgressViewIfNeeded() {

		if (mLoading != null) {

			mLoading.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCancel(Uri msgUri) {

		if (FeatureConfig.isLGModel()) {
			Intent intent = new Intent(mContext, SmsSenderServiceforLGT.class);
			intent.setAction("com.almero.app.mms.SMS_CANCEL_SEND_ACTION");
			intent.setData(msgUri);
			mContext.startService(intent);
		} else {
			Intent intent = new Intent(mContext, SmsSenderService.class);
			intent.setAction("com.almero.app.mms.SMS_CANCEL_SEND_ACTION");
			intent.setData(msgUri);
			mContext.startService(intent);
		}
	}

	/**
	 * Builds subject then body into one spannable. The subject is inserted into the inline_subject
	 * template in place of %s. An HTML body goes on a new line through Html.fromHtml; a plain body
	 * is joined by " - " when a subject exists. Smiley spans are added to the subject and to plain
	 * bodies. Highlighting is applied last over the whole text from offset 0. With no subject and
	 * no body the result is an empty builder.
	 */
	private CharSequence formatMessage(MessageItem msgItem, String body, String subject, String highlight,
			String contentType) {

		SpannableStringBuilder buf = new SpannableStringBuilder();

		CharSequence bodyText = buf;

		boolean hasSubject = !TextUtils.isEmpty(subject);

		SmileyParser parser = SmileyParser.getInstance();

		if (hasSubject) {
			CharSequence ssub = parser.addSmileySpans(subject);
			buf.append(TextUtils.replace(mContext.getResources().getString(R.string.inline_subject),
					new String[] { "%s" }, new CharSequence[] { ssub }));
		}

		if (!TextUtils.isEmpty(body)) {
			if (contentType != null && "text/html".equals(contentType)) {
				buf.append("\n");
				buf.append(Html.fromHtml(body));
			} else {
				if (hasSubject) {
					buf.append(" - ");
				}
				buf.append(parser.addSmileySpans(body));
			}
		}

		if (highlight != null) {
			int offset = 0;
			bodyText = StringUtils.highligntToMmsText(mContext, bodyText, highlight, offset);
		}

		return bodyText;
	}

	/**
	 * Only the "mms" type is marked; checkMessage instead marks every type other than "sms". obj
	 * carries the message id.
	 */
	private void sendRequestMessage(int message) {

		if (mMessageItem.mType.equals("mms")) {
			message |= MSG_LIST_MMS_MASK;
		}

		if (mHandler != null) {
			Message msg = Message.obtain(mHandler, message);
			msg.obj = mMessageItem.mMsgId;
			msg.sendToTarget();
		}
	}

	/**
	 * Attached to mLayout by bindChoiceMode in normal mode; it returns early while unbound.
	 */
	private OnClickListener mDetailMsgViewClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mMessageItem == null) {
				return;
			}
		}
	};

	/**
	 * The action comes from the status icon's level as last set by setDateButton. Most actions
	 * detach the listener first so a quick second tap cannot send twice; the next bindDateButton
	 * reattaches it.
	 */
	private void onDateButtonClick(View v) {

		int status = mStatusIconLeft.getDrawable().getLevel();

		switch (status) {
		case LVL_NORMAL:

			break;
		case LVL_EDIT:
			v.setOnClickListener(null);
			sendRequestMessage(MSG_LIST_EDIT);

			break;
		case LVL_MODIFY:
			v.setOnClickListener(null);
			sendRequestMessage(MSG_LIST_MODIFY);
			break;
		case LVL_RESEND:
			v.setOnClickListener(null);
			sendRequestMessage(MessageListItem.MSG_LIST_RESEND);
			break;
		// Retrieval checks run in order: low memory shows a dialog; vendor flags may reject an
		// expired notification with a toast or route roaming through a confirmation message; on a
		// listed model, outbound roaming with data roaming off broadcasts MMS_NOTI type 5 and
		// stops. Only past all of these does the download start.
		case LVL_RETRIEVE:

			if (MemoryUtil.isLowMemory()) {
				MessageUtils.showManageMemoryDialog(getContext(), R.string.lms_rcv_error_memody_title, R.string.str_memory_full_retrieve);
			} else {

				if (FeatureConfig.isKTVendor() || FeatureConfig.isLGVendor()) {

					if (mMessageItem.isExpired()) {

						if (FeatureConfig.isLGVendor()) {
							Toast.makeText(getContext(), R.string.lms_rcv_error_expire_lgu, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getContext(), R.string.lms_rcv_error_expire, Toast.LENGTH_SHORT).show();
						}

						// For this vendor the expired notification is also deleted from the
						// provider by its URI.
						if( FeatureConfig.isKTVendor() ) {
							PduPersister p = PduPersister.getPduPersister(getContext().getApplicationContext());
							getContext().getContentResolver().delete(mMessageItem.mMessageUri, null, null);
						}
						
						return;
					}
				} else if (FeatureConfig.isSKTVendor()) {

					if (DownloadManager.isRoaming()) {

						showDonwloadConfrim();
						return;
					}
				}

				if( FeatureConfig.isLGModel() ) {
					if (SystemHelpers.isCurrentOutbound() && !InvokeClassPreload.getDataRoamingEnabled()) {
						Intent intent = new Intent("com.almero.mms.action.MMS_NOTI");
						intent.putExtra("type", 5);
						getContext().sendBroadcast(intent);
						
						return;
					}
				}
				
				v.setOnClickListener(null);

				// When the item is ongoing and not yet downloaded, progress 0 shows the
				// indeterminate bar with the retrieve button hidden until progress broadcasts
				// arrive.
				MessageListItem.this.bindDateButton(mMessageItem, 0);
				transConfig.retrieveRequest(mContext, mMessageItem.mMessageUri);
			}
			break;
		// Both cancel levels go to the owner as MSG_LIST_CANCEL.
		case LVL_CANCEL:
		case LVL_RETRIEVE_CANCEL:
			v.setOnClickListener(null);
			sendRequestMessage(MessageListItem.MSG_LIST_CANCEL);
			break;
		case LVL_DONGBO_CANCEL:
			// Cancels locally first and rebinds the strip, then asks the sending service to
			// cancel, the same request onCancel makes.
			if (mDongboController != null) {
				v.setOnClickListener(null);
				mDongboController.cancel();
				bindDateButton(mMessageItem);

				if (FeatureConfig.isLGModel()) {
					Intent intent = new Intent(mContext, SmsSenderServiceforLGT.class);
					intent.setAction("com.almero.app.mms.SMS_CANCEL_SEND_ACTION");
					intent.setData(mMessageItem.mMessageUri);
					mContext.startService(intent);
				} else {
					Intent intent = new Intent(mContext, SmsSenderService.class);
					intent.setAction("com.almero.app.mms.SMS_CANCEL_SEND_ACTION");
					intent.setData(mMessageItem.mMessageUri);
					mContext.startService(intent);
				}
			}

			break;

		case LVL_ACTION:
			// sub types: 3 voice box, 4 video box, 312 firmware upgrade
			switch (mMessageItem.mMessageSubType) {
			case 3:
				MessageUtils.connectVoiceBox(mContext);
				break;
			case 4:
				MessageUtils.connectVideoBox(mContext);
				break;
			case 312:
				MessageUtils.connectLGUFOTA(mContext);
				break;
			default:

				// An empty callback URL does nothing; a sub type that is not a callback-URL
				// message shows a connect-failure toast.
				if (MsgboxUtil.isCallbackUrlMessage(mContext, mMessageItem.mMessageSubType, mMessageItem.mOriginBody)) {
					String callback_url = null;
					// for these callback sub types the body itself is the url
					if( mMessageItem.mMessageSubType == 303 ||
							mMessageItem.mMessageSubType == 304 ) {
						callback_url = mMessageItem.mOriginBody;
					} else {
						callback_url = MsgboxUtil.getCallbackUrl( mContext, mMessageItem.mOriginBody, mMessageItem.mMessageSubType );
					}
					
					if( !TextUtils.isEmpty(callback_url) ) {
						MessageUtils.connectUrlCallback(mContext, callback_url, mMessageItem.mMessageSubType );
					}
				} else {
					Toast.makeText(mContext, R.string.str_popup_msg_fail_to_connect, Toast.LENGTH_SHORT).show();
				}
			
				break;
				
			}

			break;
		}

	}

	/**
	 * Unlike sendRequestMessage, obj is this row view and arg1 carries the new state as
	 * MSG_LIST_CHECKED or MSG_LIST_UNCHECKED.
	 */
	private void checkMessage(boolean checked) {

		int message = MSG_LIST_CHECK;

		if (!mMessageItem.mType.equals("sms")) {
			message |= MSG_LIST_MMS_MASK;
		}

		if (mHandler != null) {
			Message msg = Message.obtain(mHandler, message);
			msg.obj = this;
			msg.arg1 = checked ? MSG_LIST_CHECKED : MSG_LIST_UNCHECKED;
			msg.sendToTarget();
		}
	}

	/**
	 * Hands the roaming confirmation to the owner by message id; no retrieval starts here.
	 */
	private void showDonwloadConfrim() {
		if (mHandler != null) {
			Message msg = Message.obtain(mHandler, MSG_LIST_RETRIEVE);
			msg.obj = mMessageItem.mMsgId;
			msg.sendToTarget();
		}
	}

	/**
	 * bindCommonMessage only calls this with a positive timestamp.
	 */
	private String getReserveTime(long milliseconds) {

		if (milliseconds == 0) { // 일반메시지 인 경우 처리
			return null;
		}

		return MessageUtils.getFormatedMessageDate(mContext, milliseconds, true, true);
	}

	/**
	 * Progress -1 means no progress is known.
	 */
	private void bindDateButton(MessageItem msgItem) {
		bindDateButton(msgItem, -1);
	}

	/**
	 * Preview hides the whole strip. Calls always show the normal level. An ongoing item with
	 * progress below 0 shows retrieve or normal; progress 0 on a not-downloaded item shows
	 * retrieve with the button hidden. Any other value draws a determinate bar with cancel, hidden
	 * at 100; for example, 45 on a downloaded item gives LVL_CANCEL with the bar at 45. Dongbo
	 * items follow the controller. Everything else maps reserved to modify, draft to edit, failed
	 * to resend and action sub types to action.
	 */
	private void bindDateButton(MessageItem msgItem, int progress) {
		if (isPreview()) {
			mDateDividerProgress.setVisibility(View.GONE);
			mDateLayout.setVisibility(View.GONE);
		}

		else {

			mDateDividerProgress.setVisibility(View.VISIBLE);
			mDateLayout.setVisibility(View.VISIBLE);
			if (msgItem.isCall()) {
				mDateDividerProgress.setIndeterminate(true);
				setDateButton(LVL_NORMAL, true);
			} else {

				if (msgItem.isOnGoing()) {
					if (progress < 0) {
						mDateDividerProgress.setIndeterminate(true);
						if (!msgItem.isDownloaded()) {
							setDateButton(LVL_RETRIEVE, true);
						} else {
							setDateButton(LVL_NORMAL, true);
						}
					} else {
						if (progress == 0 && !mMessageItem.isDownloaded()) {
							mDateDividerProgress.setIndeterminate(true);
							setDateButton(LVL_RETRIEVE, false);
						} else {
							mDateDividerProgress.setIndeterminate(false);

							mDateDividerProgress.setProgress(progress);
							if (!msgItem.isDownloaded()) {
								setDateButton(LVL_RETRIEVE_CANCEL, progress == 100 ? false : true);
							} else {
								setDateButton(LVL_CANCEL, progress == 100 ? false : true);
							}
						}
					}

				} else if (mMessageItem.isDongbo()) {
					if (mDongboController != null) {
						int progressd = mDongboController.getProgress();
						// A negative controller progress means no dongbo send is running.
						if (progressd >= 0) {
							mDateDividerProgress.setIndeterminate(false);
							mDateDividerProgress.setProgress(progressd);
							if (mDongboController.canCancel()) {
								setDateButton(LVL_DONGBO_CANCEL, true);
							} else {
								setDateButton(LVL_DONGBO_CANCEL, false);
							}
						} else {
							mDateDividerProgress.setIndeterminate(true);
							setDateButton(LVL_NORMAL, true);
						}
					} else {
						mDateDividerProgress.setIndeterminate(true);
						setDateButton(LVL_NORMAL, true);
					}

				} else {

					mDateDividerProgress.setIndeterminate(true);

					if (msgItem.isReserved()) {
						setDateButton(LVL_MODIFY, true);
					} else if (msgItem.isDraft()) {
						setDateButton(LVL_EDIT, true);
					} else if (msgItem.isFailedMessage()) {
						setDateButton(LVL_RESEND, true);
					} else {
						switch( msgItem.mMessageSubType ) {
						case 3:
						case 4:
						case 312:
							setDateButton(LVL_ACTION, true);
							break;

							default:

								if( MsgboxUtil.isCallbackUrlMessage(mContext,
										msgItem.mMessageSubType, msgItem.mOriginBody) ) {
									setDateButton(LVL_ACTION, true);
								} else {
									setDateButton(LVL_NORMAL, true);
								}
							break;

						}
						
					}

				}

			}

			// Pixel heights: 3 for the thin divider when indeterminate, 9 when it shows real
			// progress.
			ViewGroup.LayoutParams params = mDateDividerProgress.getLayoutParams();

			if (mDateDividerProgress.isIndeterminate()) {
				params.height = 3;
				mDateDividerProgress.setLayoutParams(params);
			} else {
				params.height = 9;
				mDateDividerProgress.setLayoutParams(params);
			}

			// Choice mode overrides any listener setDateButton has just attached.
			if (mChoiceMode.isChoiceMode()) {
				mDateLayout.setOnClickListener(null);
				mDateLayout.setClickable(false);
			}

		}
	}

	/**
	 * Stores the level on the icon and enables the strip when the button is shown. A hidden button
	 * uses INVISIBLE rather than GONE, so the date keeps its place when cancel disappears at 100
	 * percent; the normal level removes icon and label entirely.
	 */
	private void setDateButton(int level, boolean show_button) {
		mStatusIconLeft.setImageLevel(level);

		mDateLayout.setEnabled(show_button);

		if (level != LVL_NORMAL) {

			mDateView.setTextColor(getResources().getColor(DATE_TEXT_COLOR_STYLE[level]));
			mStatusView.setTextColor(getResources().getColor(DATE_TEXT_COLOR_STYLE[level]));

			switch (level) {
			case LVL_EDIT:
				mStatusView.setText(getContext().getString(R.string.str_edit));

				break;
			case LVL_MODIFY:
				mStatusView.setText(getContext().getString(R.string.str_edit_reserve));
				break;

			case LVL_RESEND:
				mStatusView.setText(getContext().getString(R.string.str_resend));
				break;

			case LVL_RETRIEVE:
				mStatusView.setText(getContext().getString(R.string.str_viewer_str_download_msg));
				break;

			case LVL_CANCEL:
			case LVL_RETRIEVE_CANCEL:
			case LVL_DONGBO_CANCEL:
				mStatusView.setText(getContext().getString(R.string.str_cancel));
				break;

			case LVL_ACTION :
				// The label depends on the sub type; an unlisted sub type that is not a
				// callback-URL message keeps whatever label the view already had.
				switch( mMessageItem.mMessageSubType ) {
				case 3:
					mStatusView.setText(R.string.str_viewer_str_connect_voice);
					break;

				case 4:
					mStatusView.setText(R.string.str_viewer_str_connect_video);
					break;
				case 312:
					mStatusView.setText(R.string.str_viewer_str_upgrade);
					break;

					default:
						if( MsgboxUtil.isCallbackUrlMessage(mContext,
								mMessageItem.mMessageSubType, mMessageItem.mOriginBody) ) {
							mStatusView.setText(R.string.str_viewer_str_connect_urlcb);
						}
	
					break;
				}
				break;
			}

			if (show_button) {
				mStatusIconLeft.setVisibility(View.VISIBLE);
				mStatusView.setVisibility(View.VISIBLE);

				// A new listener on every call; after handling the click the view is invalidated
				// so it redraws its changed level.
				mDateLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onDateButtonClick(v);
						v.postInvalidate();
					}
				});

			} else {
				mStatusIconLeft.setVisibility(View.INVISIBLE);
				mStatusView.setVisibility(View.INVISIBLE);
				mDateLayout.setOnClickListener(null);
				mDateLayout.setClickable(false);
			}

		} else {
			mStatusIconLeft.setVisibility(View.GONE);
			mStatusView.setVisibility(View.GONE);
			mDateLayout.setOnClickListener(null);
			mDateLayout.setClickable(false);

			mDateView.setTextColor(getResources().getColor(DATE_TEXT_COLOR_STYLE[level]));
		}
	}

	/**
	 * Both indicators start hidden and appear only for non-call, non-inbox (box type 1) items
	 * outside choice mode.
	 */
	private void drawRightStatusIndicator(MessageItem msgItem) {

		mDeliveryIndicator.setVisibility(View.GONE);
		mReadIndicator.setVisibility(View.GONE);

		if (msgItem.isCall()) {

		} else if (msgItem.mBoxType == 1) {
			// inbox
		} else if (mChoiceMode.isChoiceMode()) {

		} else {

			// 1: delivery report, 2: read report, 3: both
			if (msgItem.mOption == 1) {
				mDeliveryIndicator.setVisibility(View.VISIBLE);
			} else if (msgItem.mOption == 2) {
				mReadIndicator.setVisibility(View.VISIBLE);
			} else if (msgItem.mOption == 3) {
				mDeliveryIndicator.setVisibility(View.VISIBLE);
				mReadIndicator.setVisibility(View.VISIBLE);
			}
		}
	}

	private void procVcalendar() {

		// The message id is narrowed to int to fit arg1.
		if (mHandler != null) {
			Message msg = Message.obtain(mHandler, MSG_LIST_VCALENDAR);
			msg.arg1 = (int) mMessageItem.mMsgId;
			msg.sendToTarget();
		}
	}

	/**
	 * Passes the row itself so the owner knows which view was re-bound after its PDU loaded.
	 */
	private void procSetSelection() {
		if (mHandler != null) {
			Message msg = Message.obtain(mHandler, MSG_LSIT_SETSELECTION);
			msg.obj = this;
			msg.sendToTarget();
		}
	}

	private void safeMmsSetting() {

		if (isSafeMms()) {

			mSafeMmsIndicator.setVisibility(View.VISIBLE);
		} else {

			mSafeMmsIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Only retrieved MMS (RETRIEVE_CONF) flagged as authenticated qualify; notifications never do.
	 */
	private boolean isSafeMms() {
		return mMessageItem.isAuth() && mMessageItem.mMessageType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF;
	}

	private boolean isPreview() {
		return mIsPreview;
	}

	@Override
	public void onAttachmentClick(String type, Uri uri) {
		Log.d(TAG, "onAttachmentClick tag : " + type);
		if (mMessageItem == null || TextUtils.isEmpty(type))
			return;

		if (type.equals("img")) {
			if (uri != null) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("gallery_photoview", "callby_message");
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContext.startActivity(intent);
			}
		} else if (type.equals("video")) {
			if (uri != null) {

				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				// setFlags replaces every flag, whereas the image branch adds its flags.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setData(uri);
				
				String title = ContentsUtil.getMediaTitle(mContext, uri);
				if ( title != null ) {
					intent.putExtra("com.almero.app.video.content_title", title);
				}
				
				mContext.startActivity(intent);

			}
		} else if (type.equals("audio")) {

			if (uri != null) {

				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setData(uri);
				
				String title = ContentsUtil.getMediaTitle(mContext, uri);
				if ( title != null ) {
					intent.putExtra("com.almero.app.music.content_title", title);
				}
				
				mContext.startActivity(intent);
			}
		} else if (type.equals("vcard")) {
			Intent intent = new Intent(getContext(), AttachedVCardSaveListActivity.class);
			intent.setData(mMessageItem.mMessageUri);
			getContext().startActivity(intent);
		} else if (type.equals("vcalendar")) {
			procVcalendar();
		}
	}
}
