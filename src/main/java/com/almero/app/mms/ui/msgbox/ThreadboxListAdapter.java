/*
 * Binds each conversation row of a message-box list from a cursor. bindView wraps the current row
 * in a ThreadDataHeader, reuses or builds a ViewHolder kept in the view's tag, and fills in the
 * name, snippet, date, icons and unread badge. A row whose id equals the checked id is drawn in a
 * compact highlighted form that shows at most the contact's number; every other row gets the full
 * layout. mMainColor and mSubColor are captured from the layout's default colours and used to
 * restore rows that were previously drawn as checked.
 */
package com.almero.app.mms.ui.msgbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.header.ThreadDataHeader;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.widget.MmsQuickContactBadge;
import com.almero.app.mms.util.MsgboxUtil;

public class ThreadboxListAdapter extends MsgboxListAdapter {
	private final static String TAG = "ThreadBoxListAdapter";
	/**
	 * Unread counts above this value are shown as "N" instead of a number, so the badge never
	 * needs three digits; for example, 150 unread shows "N".
	 */
	private static final int MAX_DIPLAY_UNREAD_COUNT = 99;
	private static final String STRING_MESSAGE_NUMBER_NEW = "N";
	
	/**
	 * These are read from the layout defaults whenever a new ViewHolder is built. They are
	 * reapplied to unchecked rows because the checked branch turns the snippet white and a
	 * recycled view would otherwise keep that colour.
	 */
	private ColorStateList mMainColor;
	private ColorStateList mSubColor;
	
	public ThreadboxListAdapter(Context context) {
		super(context);
		
		init(context);
	}
	
	public ThreadboxListAdapter(Context context, boolean autoRequery) {
		super(context, autoRequery);
		
		init(context);
	}
	
	/**
	 * Both constructors end here, so both use the same two-line row layout with photo and counter,
	 * which is handed to the superclass.
	 */
	private void init(Context context) {
		initXmlInfo(context, R.layout.msgbox_list_2line_photo_counter_view);
	}
	
	@Override
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void clearAll() {
		super.clearAll();
	}

	/**
	 * Caches the child lookups for one row. addViewRecycleList registers every child with the
	 * superclass's recycle list.
	 */
	private class ViewHolder {		
		TextView mAddress = null;
		TextView mCounter = null;
		TextView mSnippet = null;
		TextView mDate = null;
		ImageView mMsgIcon = null;
		ImageView mExtraIcon = null;
		ImageView mExtraIconDraft = null;
		ImageView mExtraIconRsv = null;
		ImageView mCounterBackground = null;
		MmsQuickContactBadge mAvatarView = null;	
		View mSubjectLayout = null;
		CheckBox mCheckBox = null;
		ImageView mFragmentSortBG = null;
		View mCheckBoxLayout = null;
		ImageView mExtraIconSecret = null;
		
		private void addViewRecycleList(){
			addRecycleList(mAddress);
			addRecycleList(mCounter);
			addRecycleList(mSnippet);
			addRecycleList(mDate);
			addRecycleList(mMsgIcon);
			addRecycleList(mExtraIcon);
			addRecycleList(mExtraIconDraft);
			addRecycleList(mExtraIconRsv);
			addRecycleList(mCounterBackground);			
			addRecycleList(mAvatarView);
			addRecycleList(mSubjectLayout);
			addRecycleList(mCheckBox);
			addRecycleList(mFragmentSortBG);
			addRecycleList(mCheckBoxLayout);
			addRecycleList(mExtraIconSecret);
		}
	}


	/**
	 * The first bind of a view builds the holder and stores it as the view's tag; later binds of
	 * the same recycled view just return that tag.
	 */
	private ViewHolder onCreatedView(View v) {
		ViewHolder vh = (ViewHolder) v.getTag();

		if (vh == null) {			
			vh = new ViewHolder();
			v.setTag(vh);
			vh.mAvatarView = (MmsQuickContactBadge) v.findViewById(R.id.box_avatar);
			vh.mMsgIcon = (ImageView) v.findViewById(R.id.box_Icon);
			vh.mExtraIcon = (ImageView) v.findViewById(R.id.extra_icon);
			vh.mExtraIconDraft = (ImageView) v.findViewById(R.id.extra_icon1);
			vh.mExtraIconRsv = (ImageView) v.findViewById(R.id.extra_icon2);
			vh.mAddress = (TextView) v.findViewById(R.id.from);
			vh.mDate = (TextView) v.findViewById(R.id.date);
			vh.mSnippet = (TextView) v.findViewById(R.id.subject);	
			vh.mCounter = (TextView) v.findViewById(R.id.counter);
			vh.mCounterBackground = (ImageView) v.findViewById(R.id.cnt_icon);
			vh.mSubjectLayout = v.findViewById(R.id.subject_layout);
			vh.mCheckBox = (CheckBox)v.findViewById(R.id.checkbox);
			vh.mCheckBoxLayout = v.findViewById(R.id.checkbox_layout);
			vh.mFragmentSortBG = (ImageView) v.findViewById(R.id.fogment_sort_bg);
			vh.mExtraIconSecret = (ImageView) v.findViewById(R.id.secret_icon);
			
			vh.addViewRecycleList();			
			
			mMainColor = vh.mAddress.getTextColors();
			mSubColor = vh.mSnippet.getTextColors();
			
		}
		return vh;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh = onCreatedView(view);
		ThreadDataHeader mData = new ThreadDataHeader(cursor);
		
		setColorListItem(context, mData.getThreadRead(), view, vh.mSnippet, vh.mAddress, vh.mDate);
				
		// The recipient ids of the thread are resolved to contacts; false is passed through
		// unchanged to ContactList.getByIds.
		ContactList recipients = ContactList.getByIds(mData.getRecipientIds(), false);
		// An id of 0 never counts as checked in the test below, even if getCheckedId also returns
		// 0.
		long id = getItemId(cursor.getPosition());		
	
		// setContactData fills in the name and avatar and reports whether the contact is secret,
		// which then decides the secret icon.
		boolean isSecret = setContactData(vh.mAddress, vh.mAvatarView, recipients, vh.mExtraIconSecret);

		setSecretIcon(isSecret, vh.mExtraIconSecret);	
		
		setBackground(id, view);
		
		if (id != 0 && id == getCheckedId()) {
			vh.mAddress.setSelected(true);
			vh.mSnippet.setSelected(false);
			if(recipients != null){
				if(recipients.size() == 1){
					Contact contact = recipients.get(0);
					// When getNameAndNumber has the same length as the number alone, showing the
					// number on the subject line would repeat it, so that line is cleared and
					// hidden.
					if(contact.getNameAndNumber().length() == contact.getNumber().length()){
						vh.mSnippet.setText("");
						vh.mSubjectLayout.setVisibility(View.GONE);
					}else{
						vh.mSnippet.setTextColor(Color.WHITE);
						vh.mSnippet.setSelected(true);
						vh.mSnippet.setText(contact.getNumber());
						vh.mSubjectLayout.setVisibility(View.VISIBLE);
					}
				}else{
					vh.mSnippet.setText("");
					vh.mSubjectLayout.setVisibility(View.GONE);
				}
			}else
			{
				vh.mSnippet.setText("");
				vh.mSubjectLayout.setVisibility(View.GONE);
			}
			
			// A checked row hides the date, extra icons, badge and checkbox, and shows the sort
			// background in their place.
			vh.mDate.setVisibility(View.GONE);
			vh.mExtraIcon.setVisibility(View.GONE);
			vh.mExtraIconDraft.setVisibility(View.GONE);
			vh.mExtraIconRsv.setVisibility(View.GONE);
			vh.mCounterBackground.setVisibility(View.GONE);
			vh.mCounter.setVisibility(View.GONE);
			vh.mCheckBox.setVisibility(View.GONE);
			vh.mCheckBoxLayout.setVisibility(View.GONE);
			vh.mFragmentSortBG.setVisibility(View.VISIBLE);
			
		} else {
			// The colours and selection state are reset because this view may have been drawn as a
			// checked row before being recycled.
			vh.mAddress.setTextColor(mMainColor);
			vh.mSnippet.setTextColor(mSubColor);
			vh.mAddress.setSelected(false);
			vh.mSnippet.setSelected(false);
			vh.mSubjectLayout.setVisibility(View.VISIBLE);
			
			// Msg_subject
			if (mData.getMsgType() != null) {	
				String snippet;
				// SMS snippets are used as stored; other message types are decoded with the
				// thread's charset.
				if (mData.getMsgType().equalsIgnoreCase("sms")) {
					snippet = mData.getThreadSnippet();
				} else {
					snippet = MessageUtils.extractEncString(mData.getThreadSnippet(), mData.getThreadCharSet());
				}
				
				// When the sub-type or the snippet is missing, the text is cleared so a recycled
				// row does not keep a previous thread's snippet.
				if ((mData.getSubMsgType() != null) && (snippet != null))
				{
					vh.mSnippet.setText(
						formatMessage(MsgboxUtil.getFormatedSnippet(context, snippet,mData.getSubMsgType())));					
				}
				else 
				{
					vh.mSnippet.setText("");
				}
			}

			// Date
			if (mData.getThreadDate() != null) 
			{		
				//Orientation 값으로 세팅 합니다. 
				int orientation = mContext.getResources().getConfiguration().orientation;
				// The date shows in portrait, or in landscape only while no row is checked;
				// otherwise the sort background takes its slot.
				if(orientation == Configuration.ORIENTATION_PORTRAIT || (orientation == Configuration.ORIENTATION_LANDSCAPE  && getCheckedId() == 0)) 
				{				
					vh.mDate.setVisibility(View.VISIBLE);
					vh.mDate.setText(MessageUtils.getFormatedMessageDate(context, mData.getThreadDate(), false, true));
					vh.mFragmentSortBG.setVisibility(View.GONE);
				}
				else
				{
					vh.mDate.setVisibility(View.GONE);
					vh.mFragmentSortBG.setVisibility(View.VISIBLE);
				}
			}

			// Extra icons (failed / draft / reserved)
			int msgIcon;
			// Each extra icon is shown only when its count is exactly 1, and hidden otherwise.
			int failedCount=0;
			int draftCount=0;
			int reservedCount=0;
			
			if (failedCount == 1) {
				vh.mExtraIcon.setVisibility(View.VISIBLE);
				vh.mExtraIcon.setImageResource(MsgboxUtil.getMessageListIconExtraType(5));
			} else {
				vh.mExtraIcon.setVisibility(View.GONE);
			}

			if (draftCount == 1) {
				vh.mExtraIconDraft.setVisibility(View.VISIBLE);
				vh.mExtraIconDraft.setImageResource(MsgboxUtil.getMessageListIconExtraType(3));
			} else {
				vh.mExtraIconDraft.setVisibility(View.GONE);
			}

			if (reservedCount == 1) {
				vh.mExtraIconRsv.setVisibility(View.VISIBLE);
				vh.mExtraIconRsv.setImageResource(MsgboxUtil.getMessageListIconExtraType(100));
			} else {
				vh.mExtraIconRsv.setVisibility(View.GONE);
			}
			
			// A read flag of 0 marks the thread unread and shows the badge. For example, 7 uses
			// the one-digit background with "7", and 42 uses the two-digit background with "42".
			if (mData.getThreadRead() == 0) {
				//3, 2자리 숫자 처리
				if (mData.getUnreadMessageCount() > MAX_DIPLAY_UNREAD_COUNT) { //3자리 숫자 처리. 
					vh.mCounterBackground.setImageResource(R.drawable.talk_ic_message_1);
					vh.mCounter.setText(STRING_MESSAGE_NUMBER_NEW);
					vh.mCounterBackground.setVisibility(View.VISIBLE);
					vh.mCounter.setVisibility(View.VISIBLE);
					
				}else{
					if((mData.getUnreadMessageCount()) >= 10){
						vh.mCounterBackground.setImageResource(R.drawable.talk_ic_message_2);
					}else //1자리 숫자 처리.
					{
						vh.mCounterBackground.setImageResource(R.drawable.talk_ic_message_1);
					}
					vh.mCounter.setText(Integer.toString(mData.getUnreadMessageCount()));
					vh.mCounterBackground.setVisibility(View.VISIBLE);
					vh.mCounter.setVisibility(View.VISIBLE);
				}

				msgIcon = MsgboxUtil.getMessageListIconType(mData.getBoxType()); 
	
				vh.mMsgIcon.setImageResource(msgIcon);				
			} else {
				vh.mCounterBackground.setVisibility(View.GONE);
				vh.mCounter.setVisibility(View.GONE);	
				msgIcon = MsgboxUtil.getMessageListIconType(mData.getBoxType());
				vh.mMsgIcon.setImageResource(msgIcon);				
			}
			
			// The checkbox is driven by the row position, and only for unchecked rows.
			setCheckBox(vh.mCheckBoxLayout, vh.mCheckBox, cursor.getPosition());
		}
		
	}
	
	@Override
	protected ContactList getContactList(int position) {		
		// Recipients for a position are read from the "recipient_ids" column.
		return getContactList(position, "recipient_ids");
	}

	@Override
	protected boolean canRegisterSpamNumber(ContactList contactList) {
		boolean canRegi = false;
		if(contactList == null){
			canRegi = false;
		}		
		// The answer comes from RecipientData built over the given list.
		RecipientData data = new RecipientData(contactList);
		
		if(data != null){
			canRegi = data.canRegisterSpamNumber();
		}
		return canRegi;
	}
}
