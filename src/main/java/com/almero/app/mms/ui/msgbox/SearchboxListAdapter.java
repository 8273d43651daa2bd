/*
 * Binds message search results into list rows that highlight the current search term. Each row's
 * child views are looked up once and cached in a ViewHolder on the view's tag; bindView then reads
 * the row through MmsSmsDataHeader and fills the icons, snippet and date. The address goes through
 * setContactData, which either writes a fixed label directly or records a ContactData in
 * mContactMap and calls updateAddressView to write the name. Highlighting uses whatever term and
 * type setSearchString last stored, so it has to be called before rows are bound.
 */
package com.almero.app.mms.ui.msgbox;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.widget.HighLightTextView;
import com.almero.app.mms.util.MsgboxUtil;

public class SearchboxListAdapter extends MsgboxListAdapter {
	private static final String TAG = "SearchboxListAdapter";

	/**
	 * Search term and its type, passed to every highlighted setText; both stay null until
	 * setSearchString runs.
	 */
	private String mSearchString;
	private String mSearchType;

	public SearchboxListAdapter(Context context) {
		super(context);
		init(context);
	}
	
	public SearchboxListAdapter(Context context, boolean autorequery){
	    super(context, autorequery);
	    init(context);
	}
	
	/**
	 * Shared by both constructors: clears the search term and gives the superclass the search row
	 * layout.
	 */
	private void init(Context context) {
		mSearchString = null;

		initXmlInfo(context,  R.layout.msgbox_list_search_item_view);
	}
	/**
	 * Instances of this class are used as tags in item views.
	 */
	private class ViewHolder {
		HighLightTextView mAddress = null;
		HighLightTextView mSnippet = null;
		TextView mDate = null;
		ImageView mMsgIcon = null;
		ImageView mExtraIcon = null;
		
		/**
		 * Called once per holder, right after all five views are looked up, so each child view
		 * reaches addRecycleList only once.
		 */
		private void addViewRecycleList(){
			addRecycleList(mSnippet);
			addRecycleList(mAddress);
			addRecycleList(mMsgIcon);
			addRecycleList(mExtraIcon);
			addRecycleList(mDate);
		}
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
	public void clearAll(){
		super.clearAll();
	}
	
	/**
	 * Returns the view holder tagged on the given item view, creating it on first use.
	 */
	private ViewHolder onCreatedView(View v) {
		ViewHolder vh = (ViewHolder) v.getTag();

		// A null tag means this adapter has not bound the view yet; later binds of the same
		// recycled view skip the findViewById lookups.
		if (vh == null) {
			vh = new ViewHolder();
			v.setTag(vh);

			vh.mSnippet = (HighLightTextView) v.findViewById(R.id.subject);
			vh.mSnippet.setTextType("text");
			vh.mAddress = (HighLightTextView) v.findViewById(R.id.from);
			vh.mAddress.setTextType("address");
			
			
			vh.mMsgIcon = (ImageView) v.findViewById(R.id.box_Icon);
			vh.mExtraIcon = (ImageView) v.findViewById(R.id.extra_icon);
			vh.mDate = (TextView) v.findViewById(R.id.date);
			vh.addViewRecycleList();
		}

		return vh;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh = onCreatedView(view);

		view.clearAnimation();
		MmsSmsDataHeader mData = new MmsSmsDataHeader(cursor);
		// The highlight colours and target term are set on the address view before setContactData
		// writes its text.
		vh.mAddress.setColorSpan(R.color.text_color_highright_background, R.color.black);
		vh.mAddress.setTargetString(mSearchString);
		setColorListItem(context,mData.getRead(), view, vh.mSnippet, vh.mAddress, vh.mDate);
		
		
		int msgIcon = MsgboxUtil.getMessageListIconType(mData.getBoxType());
		vh.mMsgIcon.setImageResource(msgIcon);
		
		int extraTypeIcon = MsgboxUtil.getMessageListIconExtraType(mData.getExtraBoxType());
		// A value of -1 means no extra icon; hiding the view then keeps a recycled row from
		// showing the icon of its previous message.
		if(extraTypeIcon != -1){
			vh.mExtraIcon.setVisibility(View.VISIBLE);
			vh.mExtraIcon.setImageResource(extraTypeIcon);
		}else{
			vh.mExtraIcon.setVisibility(View.GONE);
		}
		ContactList mRecipients =  ContactList.getByIds(mData.getRecipientIds(), false);
		
		setContactData(vh.mAddress, mRecipients);
		// Body and sub type are both needed to format the snippet; otherwise the text is emptied
		// so a reused row shows no old snippet.
		if(mData.getBody()!= null && mData.getSubMsgType() != null){
		    vh.mSnippet.setText(MsgboxUtil.getFormatedMessage(getContext(), mData.getBody(), mData.getSubMsgType()), mSearchString, mSearchType);
		}else{
		    vh.mSnippet.setText("");
		}
		if(mData.getDate() != null){
			vh.mDate.setText(MessageUtils.getFormatedMessageDate(context,mData.getDate(), false, true));
		}
	}
	
	/**
	 * Only stores the values; rows bound after this call use them, while rows already on screen
	 * keep their highlighting until they are bound again.
	 */
	public void setSearchString(String searchString, String type) {
		mSearchString = searchString;
		mSearchType = type;
	}
	
	@Override
	protected void updateAddressView(TextView addressView, int size,
			Contact contact) {
		// Nothing is written for a null view or zero recipients. With one recipient the contact
		// name is shown; with more, str_recipients gets the name and the count of the others, so 3
		// recipients give the name and 2.
		if(addressView != null && size > 0){
		    if (addressView instanceof HighLightTextView) {
			if(size == 1){
                ((HighLightTextView)addressView).setText(contact.getName(), mSearchString, mSearchType);
            }else{
                ((HighLightTextView)addressView).setText(mContext.getString(R.string.str_recipients, contact.getName(), size -1),
                        mSearchString, mSearchType);
            }
		    } else {
		        super.updateAddressView(addressView, size, contact);
		    }
		}
	}
	
	@Override
	protected void setContactData(TextView addressView, ContactList recipients) {
	    
	    String address;
	    
	    // With no recipients the no-reply label is chosen and written to the view here, because
	    // the next block also requires recipients.
	    if(recipients != null && recipients.size()>0) {
	        address = MsgboxUtil.getAddress(mContext, recipients.get(0).getNumber());
	    }else{
	        address = mContext.getString(R.string.str_list_no_reply_num);
	        if (addressView instanceof HighLightTextView) {
	            ((HighLightTextView)addressView).setText(address, mSearchString, mSearchType);
	        } else {
	            addressView.setText(address);
	        }
	    }
	    
	    if(recipients != null && recipients.size()>0) {
	        // An address equal, ignoring case, to the no-reply label or to str_kpas_title_name is
	        // shown as it is, without a Contact lookup.
	        if(address.equalsIgnoreCase(getContext().getString(R.string.str_list_no_reply_num)) ||
	                address.equalsIgnoreCase(getContext().getString(R.string.str_kpas_title_name))) {
	            if (addressView instanceof HighLightTextView) {
	                ((HighLightTextView)addressView).setText(address, mSearchString, mSearchType);
	            } else {
	                addressView.setText(address);
	            }
	        } else {
	            // Otherwise the view, recipient count and list are stored in mContactMap under the
	            // contact of the first recipient, and updateAddressView writes the name straight
	            // away.
	            Contact contact = Contact.get(address, false);
	            ContactData mContactData = new ContactData();
	            
	            mContactData.setAddressView(addressView);
	            mContactData.setAddressSize(recipients.size());
	            mContactData.setRecipients(recipients);
	            mContactMap.put(contact, mContactData);
	            updateAddressView(addressView, recipients.size(), contact);
	        }
	    }
        
    }
}
