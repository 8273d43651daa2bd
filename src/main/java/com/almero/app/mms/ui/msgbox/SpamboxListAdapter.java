/*
 * Binds spam box rows, which mix SMS and MMS, into the shared two-line no-photo item. Each row
 * gets colouring by read state, a box icon, recipients resolved from ids with a secret marker, a
 * formatted snippet, a date and a checkbox. Item ids are overridden so MMS and SMS rows get
 * distinct ids, and the checked-row test uses those ids.
 */
package com.almero.app.mms.ui.msgbox;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.util.MsgboxUtil;

//SPAMBOX LIST

public class SpamboxListAdapter extends MsgboxListAdapter  {
	private static final String TAG = "SpamboxListAdapter";

	public SpamboxListAdapter(Context context) { 
        super(context);
        init(context);
    }
	
	public SpamboxListAdapter(Context context, boolean isAutoQuery) { 
        super(context, isAutoQuery);
        init(context);
    }
	
    private void init(Context context) {
    	initXmlInfo(context, R.layout.msgbox_list_2line_no_photo_view);
    }

    @Override
	protected void finalize()  {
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
	 * The holder is created once per view and kept in its tag. Its secret icon uses the extra_icon
	 * view.
	 */
	private ViewHolder onCreatedView(View view) {
    	ViewHolder holder = (ViewHolder)view.getTag();
        
    	if (holder == null) {
    		holder = new ViewHolder();
    		view.setTag(holder);
    		holder.mMsgIcon = (ImageView) view.findViewById(R.id.box_Icon);
	        holder.mAddress = (TextView) view.findViewById(R.id.from);
	        holder.mDate = (TextView) view.findViewById(R.id.date);
			holder.mSnippet = (TextView) view.findViewById(R.id.subject);
			holder.mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
			holder.mCheckBoxLayout = view.findViewById(R.id.checkbox_layout);
			holder.mSecretIcon = (ImageView) view.findViewById(R.id.extra_icon);
			holder.addViewRecycleList();
    	}
		return holder;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = onCreatedView(view);
		
		// Clears any animation left on a recycled view before it is rebound.
		view.clearAnimation();

		final MmsSmsDataHeader mData = new MmsSmsDataHeader(cursor);
		
        setColorListItem(context, mData.getRead(), view, holder.mSnippet, holder.mAddress, holder.mDate);

	    final int msgIcon = MsgboxUtil.getMessageListIconType(mData.getBoxType());
		holder.mMsgIcon.setImageResource(msgIcon);
		
		// setContactData reports whether the recipients are secret, and that result alone decides
		// the icon.
		final ContactList mRecipients = ContactList.getByIds(mData.getRecipientIds(), false);
		final boolean isSecret = setContactData(holder.mAddress, mRecipients, holder.mSecretIcon);
		
		setSecretIcon(isSecret, holder.mSecretIcon);
        
    	// SMS snippets are formatted directly. Any other type is decoded first.
    	if (mData.getMsgType().equalsIgnoreCase("sms")) {
    		holder.mSnippet.setText(MsgboxUtil.getFormatedSnippet(context, mData.getSnippet(), mData.getSubMsgType()));
		} else {

			// 106 is the MIBenum of UTF-8
			String encSnippet = MessageUtils.extractEncString(
					mData.getSnippet(),
					106);

			holder.mSnippet.setText(MsgboxUtil.getFormatedSnippet(context, encSnippet, mData.getSubMsgType()));

		}

		holder.mDate.setText(MessageUtils.getFormatedMessageDate(context, mData.getDate(), false, true));
		
		final long id = getItemId(cursor.getPosition());
		// A checked row with a non-zero id hides its checkbox. Every other row gets the normal
		// checkbox state for its position.
		if ((id != 0) && (id == getCheckedId())) {
			holder.mCheckBox.setVisibility(View.GONE);
			holder.mCheckBoxLayout.setVisibility(View.GONE);
		} else {
			setCheckBox(holder.mCheckBoxLayout, holder.mCheckBox, cursor.getPosition());
		}
	}

    // MMS rows get negative ids so they do not collide with SMS ids
    @Override
    public long getItemId(int position) {
		// For example, an MMS row with _id 15 gets -15 and an SMS row with _id 15 keeps 15. The
		// method returns 0 when the data is invalid, there is no cursor, the position cannot be
		// reached, or x_msg_type is missing or null.
		if (mDataValid && getCursor() != null && getCursor().moveToPosition(position)) {
			int columnIndex = getCursor().getColumnIndex("x_msg_type");
			String msgBoxType = columnIndex < 0 ? null : getCursor().getString(columnIndex);
			if (msgBoxType != null) {
	
				if (msgBoxType.equals("mms")) {
					return getCursor().getLong(mRowIDColumn) * -1;
				} else {
					return getCursor().getLong(mRowIDColumn);
				}
			}
		}
		
		return 0;
    }
    
	/**
	 * Caches the row's child views, which are registered once for recycling.
	 */
	private class ViewHolder {
		TextView mAddress = null;
		TextView mSnippet = null;
		TextView mDate = null;
		ImageView mMsgIcon = null;
		CheckBox mCheckBox = null;
		View mCheckBoxLayout = null;
		ImageView mSecretIcon = null;
		
		private void addViewRecycleList() {
			addRecycleList(mSnippet);
			addRecycleList(mAddress);
			addRecycleList(mMsgIcon);
			addRecycleList(mDate);
			addRecycleList(mCheckBox);
			addRecycleList(mCheckBoxLayout);
			addRecycleList(mSecretIcon);
		}
	}
}
