/*
 * Binds the rows of a mixed SMS/MMS message box list from a cursor. Each row view keeps a
 * ViewHolder in its tag, created once and registered with the base adapter's recycle list. The
 * first holder also captures the layout's default text colours. bindView reads a MmsSmsDataHeader
 * from the cursor and sets contact, colour, secret icon and background, then uses one of two
 * layouts. The row whose signed id from getItemId equals getCheckedId gets a compact highlighted
 * form, and every other row shows type icon, snippet, date and checkbox.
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
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.widget.MmsQuickContactBadge;
import com.almero.app.mms.util.MsgboxUtil;
import com.google.android.mms.pdu.CharacterSets;

public class CommonMsgBoxListAdapter extends MsgboxListAdapter {
    private static final String TAG = "InboxListAdapter";
    private ColorStateList mMainColor ;
	private ColorStateList mSubColor ;
    
    public CommonMsgBoxListAdapter(Context context) {
        super(context);
        init(context) ;
    }

    public CommonMsgBoxListAdapter(Context context, boolean autoRequery) {
        super(context, autoRequery);
        init(context) ;
    }
    
    /**
     * Every row uses the two-line layout with a contact photo.
     */
    private void init(Context context) {
    	initXmlInfo(context, R.layout.msgbox_list_2line_photo_view) ;
    }
    
    @Override
	public void clearAll() {
		super.clearAll() ;
	}
    
    @Override
    public long getItemId(int position) {
        long id = 0L;
        
        if (mDataValid && getCursor() != null) {
        	if(getCursor().moveToPosition(position)) {
             // Return the mms row id negated. Negative ids identify mms messages, positive ids are for sms.
                // SMS일 경우와 MMS일 경우 Checked의 Id가 다를 수도 있음 
                int colIdx = getCursor().getColumnIndex("x_msg_type");
                // A missing column or a null type leaves the id at 0, and any type other than
                // "mms" stays positive. For example, row 42 of type mms returns -42, while an SMS
                // row 42 returns 42.
                String msg_type = colIdx < 0 ? null : getCursor().getString(colIdx);
                if(msg_type != null) {
                	if(msg_type.equals("mms")) {
                		id = getCursor().getLong(mRowIDColumn) * -1L;
                	} else {
                		id = getCursor().getLong(mRowIDColumn) * 1L;
                	}
                }
        	}
        }
        return id;
    }
    
    
    /**
     * Returns the holder already stored in the view's tag. On the first bind of a view, it looks
     * up every child once and stores the new holder, so recycled views skip findViewById.
     */
    private ViewHolder onCreatedView(View view) {
    	ViewHolder holder = (ViewHolder)view.getTag() ;
    	if(holder == null) {
    		holder = new ViewHolder() ;
    		view.setTag(holder) ;
    		
    		holder.mAvatarView = (MmsQuickContactBadge)view.findViewById(R.id.box_avatar);
            holder.mMsgIcon = (ImageView)view.findViewById(R.id.box_Icon);
            holder.mExtraIcon = (ImageView)view.findViewById(R.id.extra_icon);
            
            holder.mAddress = (TextView)view.findViewById(R.id.from);
            holder.mDate = (TextView)view.findViewById(R.id.date);
            holder.mSnippet = (TextView)view.findViewById(R.id.subject);
            holder.mSubjectLayout = view.findViewById(R.id.subject_layout);
            holder.mCheckBox = (CheckBox)view.findViewById(R.id.checkbox);
            holder.mCheckBoxLayout = view.findViewById(R.id.checkbox_layout);
            holder.mFragmentSortBG = (ImageView)view.findViewById(R.id.fogment_sort_bg);
            
            holder.mExtraIconSecret = (ImageView)view.findViewById(R.id.secret_icon);
            
            holder.addViewRecycleList() ;
            
            // The colours are read while the views still carry their layout defaults, before any
            // bind turns them white. They are shared by the whole adapter, and each newly created
            // holder rewrites them.
            mMainColor = holder.mAddress.getTextColors();
        	mSubColor = holder.mSnippet.getTextColors();
    	}
    	return holder ;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor != null) {
        	ViewHolder holder = onCreatedView(view) ;

            final MmsSmsDataHeader info = new MmsSmsDataHeader(cursor);
            if(info == null) return ;
            
            setColorListItem(context, info.getRead(), view, holder.mSnippet, holder.mAddress, holder.mDate);
            ContactList recipients = ContactList.getByIds(info.getRecipientIds(), false);
            
            // The signed id, negative for MMS, is what setBackground and the checked test compare,
            // so an SMS and an MMS with the same row id never match each other.
            long tid = getItemId(cursor.getPosition());
            // The flag returned by setContactData decides whether the secret icon shows.
            boolean isSecret = setContactData(holder.mAddress, holder.mAvatarView, recipients, holder.mExtraIconSecret);
            setSecretIcon(isSecret, holder.mExtraIconSecret);
            setBackground(tid, view) ;
            
            // 체크 영역
            if(getCheckedId() != 0L && tid != 0L && tid == getCheckedId()) {
        		// Checked row: both ids must be non-zero, so a row whose id lookup returned 0
        		// never matches an empty selection. The row shows white, selected text, and date,
        		// icons and checkbox are hidden.
        		holder.mAddress.setSelected(true);
        		holder.mAddress.setTextColor(Color.WHITE);
        		holder.mSnippet.setSelected(false);
        		// 이름이 길면  SUMMARY에 address를 최대한 표시함
        		if(recipients != null) {
        			if(recipients.size() == 1) {
	        			Contact cn = recipients.get(0);
	        			// Equal lengths mean the display string adds nothing beyond the number, so
	        			// the second line would only repeat it and is hidden. Otherwise the number
	        			// goes on the second line.
	        			if(cn.getNameAndNumber().length() == cn.getNumber().length()) {
	        				holder.mSnippet.setText("");
	        				holder.mSubjectLayout.setVisibility(View.GONE);
	        			} else {
	            			holder.mSnippet.setTextColor(Color.WHITE);
	            			holder.mSnippet.setSelected(true);
	            			holder.mSnippet.setText(cn.getNumber()); // SummaryText
	            			holder.mSubjectLayout.setVisibility(View.VISIBLE);
	        			}
        			} else {
        				holder.mSnippet.setText("");
        				holder.mSubjectLayout.setVisibility(View.GONE);
        			}
        		} else {
    				holder.mSnippet.setText("");
    				holder.mSubjectLayout.setVisibility(View.GONE);
    			}
        		holder.mDate.setVisibility(View.GONE);
	            holder.mExtraIcon.setVisibility(View.GONE);
	            holder.mMsgIcon.setVisibility(View.GONE);
	            holder.mCheckBox.setVisibility(View.GONE);
	            holder.mCheckBoxLayout.setVisibility(View.GONE);
	            holder.mFragmentSortBG.setVisibility(View.VISIBLE);
        	} else {
	            // Restores the cached default colours and selection, because a recycled view may
	            // last have been bound as the checked row.
	            holder.mAddress.setTextColor(mMainColor);
	            holder.mSnippet.setTextColor(mSubColor);
	            holder.mAddress.setSelected(false);
	            holder.mSnippet.setSelected(false);
	            holder.mSubjectLayout.setVisibility(View.VISIBLE);
	            int imgResId = MsgboxUtil.getMessageListIconType(info.getBoxType());
	            holder.mMsgIcon.setVisibility(View.VISIBLE);
	            holder.mMsgIcon.setImageResource(imgResId);
	            // SMS snippets are formatted as stored, while other types are first decoded with
	            // extractEncString as UTF-8. The sub-type is passed to getFormatedSnippet. With no
	            // type or sub-type the snippet is cleared.
	            if(info.getMsgType() != null && info.getSubMsgType() != null) {
	            	if(info.getMsgType().equalsIgnoreCase("sms")) {
	            		holder.mSnippet.setText(formatMessage(MsgboxUtil.getFormatedSnippet(context, info.getSnippet(), 
	            				info.getSubMsgType().intValue()))) ;	// summaryText
	            	} else {
	            		holder.mSnippet.setText(formatMessage(MsgboxUtil.getFormatedSnippet(context, 
	            				MessageUtils.extractEncString(info.getSnippet(), CharacterSets.UTF_8), info.getSubMsgType().intValue()))) ;	// summaryText
	            	}
	            } else {
	            	holder.mSnippet.setText("");	// summaryText
	            }
	            
	            imgResId = MsgboxUtil.getMessageListIconExtraType(info.getExtraBoxType());
	            // -1 means the extra box type has no icon.
	            if (imgResId != -1) {
	            	holder.mExtraIcon.setVisibility(View.VISIBLE);
	            	holder.mExtraIcon.setImageResource(imgResId);
	            } else {
	            	holder.mExtraIcon.setVisibility(View.GONE);
	            }
	            
	            if (info.getDate() != null) {
	            	// The date shows in portrait, and in landscape only while no row is checked.
	            	// Otherwise the sort background takes its place, and any other orientation
	            	// value also falls to that branch.
	            	if ((mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ||
	            			(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
	            			getCheckedId() == 0L))
	            	{
	            		holder.mDate.setVisibility(View.VISIBLE);
	            		holder.mDate.setText(MessageUtils.getFormatedMessageDate(context, 
	    	                    info.getDate().longValue(), false, true));
	            		holder.mFragmentSortBG.setVisibility(View.GONE);
	            	}
	            	else
	            	{
	            		holder.mDate.setVisibility(View.GONE);
	            		holder.mFragmentSortBG.setVisibility(View.VISIBLE);
	            	}
	            } 
	            // The checkbox is set only on unchecked rows, since the checked branch hides it.
	            setCheckBox(holder.mCheckBoxLayout, holder.mCheckBox, cursor.getPosition());
        	}
        }
    }
    
    /**
     * Cached child views of one row view, filled once in onCreatedView.
     */
    private class ViewHolder {
    	TextView mAddress = null ;
    	TextView mSnippet = null ;
    	TextView mDate = null ;
    	ImageView mMsgIcon = null ;	// type icon
    	MmsQuickContactBadge mAvatarView = null ;
    	ImageView mExtraIcon = null ;
    	View mSubjectLayout = null ;
    	CheckBox mCheckBox = null ;
    	ImageView mFragmentSortBG = null ;
    	View mCheckBoxLayout = null ;
        ImageView mExtraIconSecret = null;
    	
    	/**
    	 * Hands all eleven child views to the base adapter's addRecycleList.
    	 */
    	private void addViewRecycleList() {
    		addRecycleList(mAddress) ;
    		addRecycleList(mSnippet) ;
    		addRecycleList(mDate) ;
    		addRecycleList(mMsgIcon) ;
    		addRecycleList(mAvatarView) ;
    		addRecycleList(mExtraIcon) ;
    		addRecycleList(mSubjectLayout) ;
    		addRecycleList(mCheckBox) ;
    		addRecycleList(mFragmentSortBG) ;
    		addRecycleList(mCheckBoxLayout) ;
            addRecycleList(mExtraIconSecret);
    	}
    }
    

	/**
	 * Wraps the contact list in RecipientData and lets it decide the spam-registration check.
	 */
	@Override
	protected boolean canRegisterSpamNumber(ContactList cl) {
		RecipientData rd = new RecipientData(cl) ;
		return rd != null ? rd.canRegisterSpamNumber() : false ;
	}
}
