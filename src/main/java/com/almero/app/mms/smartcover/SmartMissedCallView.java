/*
 * SmartMissedCallView shows one missed voice or video call on the smart cover. The constructors
 * store the viewer data, then setViewer inflates the layout and sets the date, and loadHeader
 * fills the caption, caller name, number, avatar and call button. getDisplayNumber maps the raw
 * address either to a formatted number or to a label for no number, private, payphone or unknown,
 * and loadHeader branches on which label it gets. processRead passes the call's row id to a
 * MissedCallReadQueryHandler that is created on first use and then reused.
 */
package com.almero.app.mms.smartcover;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;

public class SmartMissedCallView extends SmartView {
	
	/**
	 * Supplies the date, viewer type, address and row id. It must be set before setViewer and
	 * loadHeader run.
	 */
	private SmartCoverViewerData mViewerData;
	/**
	 * Created lazily in updateMissedCallReadField and reused for later reads.
	 */
	private MissedCallReadQueryHandler mMissedCallReadQueryHandler;
	
	
	public SmartMissedCallView(Context context, SmartCoverViewerData viewerData,
			int changedSizeLand, boolean isUseHDIcon, int volteVendor, boolean isVolte) {
		super(context, isUseHDIcon ,volteVendor, isVolte);
		
		mViewerData = viewerData;
		setViewer(changedSizeLand);
		loadHeader();
	}
	
	/**
	 * Uses the superclass's context-only constructor and passes -1 as the landscape size.
	 */
	public SmartMissedCallView(Context context, SmartCoverViewerData viewerData ) {
		super(context);
		mViewerData = viewerData;
		setViewer(-1);
		loadHeader();
	}
	
	/**
	 * Inflates the layout once, attaching it to this view, and sets only the date. Returns true
	 * whenever a view exists.
	 */
	private boolean setViewer(int changedSizeLand){
		if(mView == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			mView = inflater.inflate(R.layout.smart_missed_call_view, this);
			mNoti_scrollView = (ScrollView) mView.findViewById(R.id.noti_scrollView);
		}
		
		if (mView != null) { 
			TextView mDateView = (TextView) mView.findViewById(R.id.view_date);
			mDateView.setText(MessageUtils.getFormatedMessageDate(mContext, mViewerData.getDate(), true, true)); 

			return true; 
		} 
		
		return false; 
	}
	
	private void loadHeader() {
		TextView mNameView = (TextView) mView.findViewById(R.id.contactName);
    	TextView mNumberView = (TextView) mView.findViewById(R.id.contactNumber);
    	
    	ImageView mContactView = (ImageView) mView.findViewById(R.id.contactPhoto);
    	ImageButton mCallView = (ImageButton) mView.findViewById(R.id.callIcon);
    	mCallView.setFocusable(false);
    	
    	// The caption under the name is chosen by viewer type: video calls get the video text,
    	// everything else the voice text.
    	TextView mContentView = (TextView) mView.findViewById(R.id.contactContent);
    	// viewer type 9: missed video call
    	if(mViewerData.getViewerType().intValue() == ViewerData.VIEWER_TYPE_NEW_VIDEO_CALL) {
    		mContentView.setText(R.string.str_missed_call_video_content);
    	} else {	
    		mContentView.setText(R.string.str_missed_call_content);
    	}
    	
    	if(!TextUtils.isEmpty(mViewerData.getAddress())){
    		mCallView.setBackgroundResource(getCallIcon());	
    		ContactList contactList = ContactList.getByNumbers(mViewerData.getAddress(), false);
			// A failed lookup or an empty first number hides the call button and shows the
			// no-reply name and default avatar.
			if( contactList == null || contactList.size() <= 0 || TextUtils.isEmpty(contactList.get(0).getNumber()) ) {
				mCallView.setVisibility(View.GONE);
				mNameView.setText(R.string.str_list_no_reply_num);
	    		mContactView.setImageDrawable(getResources().getDrawable(R.drawable.thumbnail_contact_list_default_01));
				
			} else {
				Contact contact = contactList.get(0);
				Drawable avatarDrawable = contact.getAvatar(mContext, getResources().getDrawable(MsgboxUtil.getRankImage(contact)));
				
				// For example, "-3" becomes the payphone label, while "01012345678" comes back
				// formatted and takes the last branch below.
				String number = getDisplayNumber(mContext, mViewerData.getAddress());
				String name;
				
		        // Unknown, no-number and private labels become the name, the number line is
		        // blanked, the call button is hidden, and the default avatar replaces the
		        // contact's avatar.
		        if(number.equalsIgnoreCase(mContext.getString(R.string.str_smart_cover_call_unknown_number)) || 
		        	number.equalsIgnoreCase(mContext.getString(R.string.str_smart_cover_call_no_number_info)) ||
		        	number.equalsIgnoreCase(mContext.getString(R.string.str_smart_cover_call_private_number)) 
		        	){ 
					
		        	name = number;
					number = "";
					
					mNameView.setText(name);
					mNumberView.setText("");
					mCallView.setVisibility(View.GONE);
					avatarDrawable = getResources().getDrawable(R.drawable.thumbnail_contact_list_default_01);
				} else if(number.equalsIgnoreCase(mContext.getString(R.string.str_smart_cover_call_pay_phone))) {
					name = number;
					number = mViewerData.getAddress();
					
					mNameView.setText(name);
					mNumberView.setText(getFormatNumber(number));
				} else {
					// The contact is looked up again by representative address. When its name
					// equals the raw address, there is no saved name, so the formatted number
					// becomes the name and the number line says no contact.
					Contact mContact = Contact.get(MsgboxUtil.getRepresentAddress(getContext(), mViewerData.getAddress()), false);
					name = mContact.getName(); 
					
					if(name.equalsIgnoreCase(mViewerData.getAddress())) {
						mNameView.setText(getFormatNumber(mViewerData.getAddress()));
						mNumberView.setText(R.string.str_smart_cover_call_no_contact);
					} else {
						mNameView.setText(name);
						mNumberView.setText(getFormatNumber(mViewerData.getAddress()));
					}
				}
				
				mContactView.setImageDrawable(avatarDrawable);
				// Dials the first contact's number, not the text shown in the header.
				final String callNumber = contact.getNumber();
				// Places a privileged call in a new task, then broadcasts the interrupt-call
				// action with tMode false.
				mCallView.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View arg0) {
						boolean vCallMode = mIsVolte;
						boolean tCallMode = false;
						if(FeatureConfig.isSingleLTE()) {
							if(TelephonyManager.getDefault().isNetworkRoaming()){ vCallMode = false; }else{ vCallMode = true; }  
						}
						Log.w("SmartMessageView", "placeVoLTECall : "+vCallMode);

						if(FeatureConfig.isSKTCallModeModel()) {
						}
						
						Intent vCallIntent = null;
						
						if(vCallMode) {
							vCallIntent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", callNumber, null));
						}else{
							vCallIntent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", callNumber, null));
						}
						
						vCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						mContext.startActivity(vCallIntent);		
		
			        	Intent intent = new Intent("com.almero.app.mms.smartcover.interrupt.call");
						intent.putExtra("tMode", tCallMode);
						mContext.sendBroadcast(intent);
					}
				});
	        	
	        	// A secure lock pattern hides the call button after the listener is set.
	        	if (isLockPatternSecure()) {
	        		mCallView.setVisibility(View.GONE);
	        	}
			}
    	} else {
			mCallView.setVisibility(View.GONE);
			mNameView.setText(R.string.str_list_no_reply_num);
			mContactView.setImageDrawable(getResources().getDrawable(R.drawable.thumbnail_contact_list_default_01));
    	}
	}
	
	@Override
	public void clear() {
		super.clear();
	}
	
	
	@Override
	protected void processRead() {
		updateMissedCallReadField();
	}
	
	/**
	 * Builds the handler on the first call only, then asks it to check the read state of this
	 * call's row id.
	 */
	private void updateMissedCallReadField() {
		if(mMissedCallReadQueryHandler == null) {
			mMissedCallReadQueryHandler = new MissedCallReadQueryHandler(mContext.getContentResolver(), mContext);
		}
		
		mMissedCallReadQueryHandler.isAlreadyReadCall(mViewerData.getId());
	}

	@Override
	protected Object getViewerData() {
		return mViewerData;
	}
	
	
	/**
	 * A null or empty number gives the no-number label, and a real number is formatted. A
	 * two-character "-" code maps '1' and '2' to the private label, '3' to the payphone label and
	 * anything else to unknown.
	 */
	public static String getDisplayNumber(Context context, String number){
	    String disPlayNumber = null;

	    if (number == null  || number.length() == 0) {
	        disPlayNumber = context.getString(R.string.str_smart_cover_call_no_number_info);
	    } else {
	        if (isRealNumber(number)) {
	            disPlayNumber = getFormatNumber(number);
	        } else {            
	            if (number.length() == 2 && number.charAt(0) == '-') {
	                switch (number.charAt(1)) {
		                case '1': //private call
		                	disPlayNumber = context.getString(R.string.str_smart_cover_call_private_number);
		                	break;
		                case '2':
		                    disPlayNumber = context.getString(R.string.str_smart_cover_call_private_number);
		                    break;
		                case '3': //payphone
		                    disPlayNumber = context.getString(R.string.str_smart_cover_call_pay_phone);
		                    break;
		                default:
		                    disPlayNumber = context.getString(R.string.str_smart_cover_call_unknown_number);
		                    break;
	                }
	            } else {  //number is one of unknowns        
	                disPlayNumber = context.getString(R.string.str_smart_cover_call_unknown_number);
	            }
	        }
	    }
	    return disPlayNumber;
	}
	
	/**
	 * False for null, empty, or exactly two characters starting with '-'. So "-1" is not real,
	 * while "-12" and "-" are.
	 */
	public static boolean isRealNumber(String number) {
	    return (number != null) && (number.length()>0) && !((number.length() == 2) && (number.charAt(0) == '-')) ;
	}

	/**
	 * Returns null for null input; otherwise PhoneNumberUtils formats the number for display.
	 */
	public static String getFormatNumber(String number){
		return number == null ? null : PhoneNumberUtils.formatNumber(number);
	}
}
