/*
 * Binds rows of a cursor of SIM-stored messages into a two-line list item with no photo. Each
 * row's single status value is turned by UsimManager into a box type, a sub-message type and a
 * read flag, and these drive the colouring, icons and snippet. A ViewHolder is built once per row
 * view, kept in the view's tag, and its child views are registered with the base adapter's recycle
 * list. When a row's id equals the adapter's checked id, the row switches to a compact layout that
 * shows the address and, at most, a number beneath it.
 */
package com.almero.app.mms.ui.msgbox;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.UsimManager;
import com.almero.app.mms.data.header.UsimDataHeader;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;

//SIMSMS PERMBOX LIST
public class SimboxListAdapter extends MsgboxListAdapter  {
	
	/**
	 * Log tag, used only when finalize fails.
	 */
	private static final String TAG = "PermboxListAdapter";
	
	public SimboxListAdapter(Context context) { 
        super(context);
        init(context);
    }
	
	/**
	 * Both constructors end in init, so the row layout is registered whatever isAutoQuery is.
	 */
	public SimboxListAdapter(Context context, boolean isAutoQuery) { 
        super(context, isAutoQuery);
        init(context);
    }
	
    private void init(Context context) {
    	initXmlInfo(context, R.layout.msgbox_list_2line_no_photo_view);
    }
    
    /**
     * Any Throwable from the superclass finalize is caught and only its message is logged, so
     * nothing escapes finalization.
     */
    @Override
	protected void finalize()  {
		try {
			super.finalize();
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage());
		}
	}
    
	@Override
	public void clearAll() {
        super.clearAll();
	}

    /**
     * The first bind of a fresh view finds its children once and caches them in the tag. Later
     * binds of the same recycled view reuse that holder, so the registration with the recycle list
     * also happens only once per view.
     */
    private ViewHolder onCreatedView(View view) {
    	ViewHolder holder = (ViewHolder)view.getTag();
        
    	if (holder == null) {
    		holder = new ViewHolder();
    		view.setTag(holder);
    		holder.mMsgIcon = (ImageView) view.findViewById(R.id.box_Icon);
	        holder.mExtraIcon = (ImageView) view.findViewById(R.id.extra_icon);
	        holder.mAddress = (TextView) view.findViewById(R.id.from);
	        holder.mDate = (TextView) view.findViewById(R.id.date);
			holder.mSnippet = (TextView) view.findViewById(R.id.subject);
			holder.mSubjectLayout = view.findViewById(R.id.subject_layout);
			holder.mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
			holder.mCheckBoxLayout = view.findViewById(R.id.checkbox_layout);
			holder.addViewRecycleList();
    	}
		return holder;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = onCreatedView(view);

		// Box type, sub-message type and read flag all come from the one status column; there are
		// no separate columns for them.
		final UsimDataHeader mData = new UsimDataHeader(cursor);

		final int mBoxType = UsimManager.getBoxTypeFromUsimStatus(mData.getStatus());
		final int mSubMsgType = UsimManager.getSubMsgTypeFromUsimStatus(mData.getStatus());
		final int mRead = UsimManager.getReadValueFromUsimStatus(mData.getStatus());
		
        setColorListItem(context, mRead, view, holder.mSnippet, holder.mAddress, holder.mDate);

        String mAddress = MsgboxUtil.getAddress(context, mData.getAddress());
        // The adapter's id for this position feeds both the row background and the checked-row
        // test below.
        long id = getItemId(cursor.getPosition());
        setContactData(holder.mAddress, null, mAddress, 1);
        setBackground(id, view);

        // Both ids must be non-zero. A checked id of 0 means no row is checked, and a row whose id
        // is 0 can never show as checked.
        if ((getCheckedId() != 0) && (id != 0) && (id == getCheckedId())) {
    		holder.mAddress.setSelected(true);
    		holder.mSnippet.setSelected(false);
    		
    		if (mAddress != null) {
                Contact contact= Contact.get(mAddress, false);
                // Equal lengths, for example a 7-character name-and-number string against a
                // 7-character number, leave nothing to add beneath the address, so the second line
                // is hidden. Any extra length shows the bare number there instead.
                if(contact.getNameAndNumber().length() == contact.getNumber().length()){
                	holder.mSnippet.setText("");
                	holder.mSubjectLayout.setVisibility(View.GONE);	
                }else{
                	holder.mSnippet.setSelected(true);
                	holder.mSnippet.setText(contact.getNumber());
                	holder.mSubjectLayout.setVisibility(View.VISIBLE);
                }
    		} else {
               	holder.mSnippet.setText("");
               	holder.mSubjectLayout.setVisibility(View.GONE);
    		}
    		// The compact checked layout hides the date, both icons and the checkbox, leaving only
    		// the text lines.
    		holder.mDate.setVisibility(View.GONE);
			holder.mExtraIcon.setVisibility(View.GONE);
			holder.mMsgIcon.setVisibility(View.GONE);
			
			holder.mCheckBox.setVisibility(View.GONE);
			holder.mCheckBoxLayout.setVisibility(View.GONE);
    	} else {
    		// Selection and visibility are reset here because a recycled view may have been bound
    		// last as the checked row.
    		holder.mAddress.setSelected(false);
    		holder.mSnippet.setSelected(false);
    		holder.mSubjectLayout.setVisibility(View.VISIBLE);
    		
	        final int msgIcon = MsgboxUtil.getMessageListIconType(mBoxType);
        	holder.mMsgIcon.setVisibility(View.VISIBLE);
	        holder.mMsgIcon.setImageResource(msgIcon);
	        
	        final int extraTypeIcon = MsgboxUtil.getMessageListIconExtraType(mBoxType);
	        // A value of -1 means this box type has no extra icon.
	        if (extraTypeIcon != -1) {
	        	holder.mExtraIcon.setVisibility(View.VISIBLE);
	        	holder.mExtraIcon.setImageResource(extraTypeIcon);
	        } else {
	        	holder.mExtraIcon.setVisibility(View.GONE);
	        }
    		
        	// Portrait always shows the date. Landscape shows it only while no row is checked.
        	if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
        			|| (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
	        		&& getCheckedId() == 0)) {
		        holder.mDate.setVisibility(View.VISIBLE);
	        	// A stored date of 0 shows the no-date string instead of a formatted timestamp.
	        	if (mData.getDate() == 0) {
	        		holder.mDate.setText(getContext().getResources().getString(R.string.str_no_date));
	        	} else {
			        holder.mDate.setText(MessageUtils.getFormatedMessageDate(context, mData.getDate(), false, true));
	        	}
	        } else {
	        	holder.mDate.setVisibility(View.GONE);
	        }

			holder.mSnippet.setText(MsgboxUtil.getFormatedSnippet(context, mData.getBody(), mSubMsgType));

			// The checkbox state is looked up by cursor position, not by id.
			setCheckBox(holder.mCheckBoxLayout, holder.mCheckBox, cursor.getPosition());
    	}
	}

	@Override
	protected ContactList getContactList(int position) {
		// Returns null when there is no cursor, when it is closed, or when it cannot move to the
		// position. Otherwise the recipients come from the row's "address" column.
		Cursor cursor = getCursor();
		if (cursor == null) {
			return null;
		} else {
			if (!cursor.isClosed() && cursor.moveToPosition(position)) {
				RecipientData mRecipients = new RecipientData(cursor, "address");
				if (mRecipients != null) {
					return ContactList.getByNumbers(mRecipients.getRecipientIds(), false);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
    }
	
	/**
	 * Caches the row's child views so bindView skips repeated findViewById calls.
	 */
	private class ViewHolder {
		TextView mAddress = null;
		TextView mSnippet = null;
		TextView mDate = null;
		ImageView mMsgIcon = null;
        ImageView mExtraIcon = null;

		View mSubjectLayout = null;
		CheckBox mCheckBox = null;
		View mCheckBoxLayout = null;
		
		private void addViewRecycleList() {
			addRecycleList(mSnippet);
			addRecycleList(mAddress);
			addRecycleList(mMsgIcon);
			addRecycleList(mDate);
			addRecycleList(mExtraIcon);
			addRecycleList(mSubjectLayout);
			addRecycleList(mCheckBox);
			addRecycleList(mCheckBoxLayout);
		}
	}
}
