/*
 * Fills the rows of a smart-cover list from ViewerData items, each read back as
 * SmartCoverViewerData. Each row shows a type icon, a name, a snippet and a date. Message rows
 * resolve a contact name (or the KPAS title) and a smiley-formatted snippet. New-call and
 * new-video-call rows instead pick a missed-call icon and a caption from getDisplayNumber. The
 * child views of every inflated row are kept as weak references so that recycle() can release
 * them, and static helpers classify and format phone numbers.
 */
package com.almero.app.mms.smartcover;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.mms.pdu.CharacterSets;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.RecycleUtils;
import com.almero.app.mms.util.SmileyParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SmartMessageListAdapter extends ArrayAdapter<ViewerData> {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
    private ArrayList<ViewerData> mList;
    private static final String TAG = "SmartMessageListAdapter";
    
    /**
     * Shared by every getView call and overwritten on each one, so these hold only the row built
     * most recently.
     */
    private View view;
    private ViewHolder vh;
    private int mResID;
    
    /**
     * Filled by ViewHolder.addViewRecycleList once per inflated row, and set to null by recycle().
     */
    private List<WeakReference<View>> mRecycleList;
    private boolean mUseHDIcon = false;
    /**
     * Read only by getCallIcon, where it is compared with the FeatureConfig vendor constants;
     * setVendor replaces it.
     */
    private int mVoLTEVendor = 9;
    
    private class ViewHolder {
    	ImageView mTypeIcon = null;
        TextView mContactName = null;
        TextView mSnippet = null;
        TextView mMessageDate = null;
        ImageView mCallIcon = null;
        
        /**
         * Runs once per newly inflated row, so each row's five child views are registered exactly
         * once however often the row is reused.
         */
        private void addViewRecycleList() {
        	addRecycleList(mTypeIcon);
        	addRecycleList(mContactName);
        	addRecycleList(mSnippet);
        	addRecycleList(mMessageDate);
        	addRecycleList(mCallIcon);
        }
    }
			
	public SmartMessageListAdapter(Context context, ArrayList<ViewerData> objects){
		// The layout id 0 is never used for inflation, because getView below builds every row
		// itself.
		super(context, 0, objects);
		mContext = context;
		mList = objects;

		init(mContext);
        mLayoutInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * Returns an empty builder for null or empty text, and otherwise appends the text with
	 * SmileyParser spans added.
	 */
	protected CharSequence formatMessage(String msgText) {
        SpannableStringBuilder buf = new SpannableStringBuilder();
        
        if (!TextUtils.isEmpty(msgText)) {
            SmileyParser parser = SmileyParser.getInstance();
            buf.append(parser.addSmileySpans(msgText));
        }
        
        return buf;
    }
		

	/**
	 * Creates mRecycleList, so it must run before any row is inflated and registered through
	 * addRecycleList.
	 */
	private void init(Context mContext){
    	initXmlInfo(mContext, R.layout.smart_list_item_view);
    	mRecycleList = new ArrayList<WeakReference<View>>();
    }
    
    public void initXmlInfo(Context mContext, int resID){
    	mResID = resID;
    }
    
	public void addRecycleList(View view) {
		mRecycleList.add(new WeakReference<View>(view));
	}
	
	/**
	 * Passes each referent to recursiveRecycle; the referent is null if the view has already been
	 * collected. The list is then dropped, so this is meant as the last call on the adapter.
	 */
	public void recycle() {
		for (WeakReference<View> ref : mRecycleList) {
			RecycleUtils.recursiveRecycle(ref.get());
		}
		mRecycleList = null;
	}
	
    /**
     * A null convertview means a new row: it is inflated, its holder is built and stored as the
     * tag. A reused row gets its holder back from the tag, so every field below is set again to
     * replace the previous item's content.
     */
    public View getView(int position, View convertview, ViewGroup parent){
        if(convertview == null){
            view = mLayoutInflater.inflate(R.layout.smart_list_item_view, null);
            vh = new ViewHolder();
            vh.mTypeIcon = (ImageView) view.findViewById(R.id.type_icon);
            vh.mContactName = (TextView)view.findViewById(R.id.contact_name);
            vh.mSnippet = (TextView)view.findViewById(R.id.snippet);
            vh.mMessageDate = (TextView)view.findViewById(R.id.message_date);
            vh.mCallIcon = (ImageView)view.findViewById(R.id.call_icon);
            view.setTag(vh);
            vh.addViewRecycleList();
        }
        else{
            view = convertview;
            vh = (ViewHolder)view.getTag();
        }
        
        SmartCoverViewerData data = (SmartCoverViewerData)mList.get(position);
        
        // Items dated today show only the time, and older items show the date with an abbreviated
        // month.
        if(DateUtils.isToday( data.getDate()))
        	vh.mMessageDate.setText(DateUtils.formatDateTime( mContext,  data.getDate(), DateUtils.FORMAT_SHOW_TIME));
        else
        	vh.mMessageDate.setText(DateUtils.formatDateTime( mContext,  data.getDate(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH ));
       
        // viewer types 8 and 9 are missed calls
        if(data.getViewerType().intValue() != ViewerData.VIEWER_TYPE_NEW_CALL
        		&& data.getViewerType().intValue() != ViewerData.VIEWER_TYPE_NEW_VIDEO_CALL) {
        	// When the representative address equals the no-reply-number string, the contact
        	// lookup is skipped and that string is shown as the name.
        	String mAddress = MsgboxUtil.getRepresentAddress(getContext(), data.getAddress());
    		if(!mAddress.equals(mContext.getString(R.string.str_list_no_reply_num))) {        		
        		Contact contact = Contact.get(mAddress, true);

        		// A KPAS address overrides the contact name with a fixed title and uses the
        		// disaster icon.
        		if(contact.isKPASAddress()) {
        			vh.mContactName.setText(R.string.str_kpas_title_name);
        			vh.mTypeIcon.setBackgroundResource(R.drawable.message_disaster); //Emergency or KPAS Icon
        		} else {
            		vh.mContactName.setText(contact.getName());
            		vh.mTypeIcon.setBackgroundResource(R.drawable.smart_cover_msg_receive); //Normal Message
        		}
			} else {
				vh.mContactName.setText(R.string.str_list_no_reply_num);
				vh.mTypeIcon.setBackgroundResource(R.drawable.smart_cover_msg_receive); //Normal Message
			}

    		// Cleared before filling, so a reused row whose item has no snippet shows nothing.
    		vh.mSnippet.setText("");
    		vh.mCallIcon.setVisibility(View.GONE);
    		
        	Log.d(TAG, "SettingEnvPersister.getMsgDisplayInRcv() : " + SettingEnvPersister.getMsgDisplayInRcv());

        	if (data.getSnippet() != null) {
        		String snippet = "";

        		// SMS text goes to getFormatedSnippet as it is. Any other type is first decoded by
        		// extractEncString as UTF-8. Both paths pass the sub-message type and then apply
        		// smiley formatting.
        		if (data.getMsgType().equalsIgnoreCase("sms")) {
        			snippet = formatMessage(MsgboxUtil.getFormatedSnippet(mContext, data.getSnippet(), data.getSubMsgType())).toString();
        		} else { // for MMS            		           		
            		snippet = formatMessage(MsgboxUtil.getFormatedSnippet(
        					mContext, MessageUtils.extractEncString(data.getSnippet(), CharacterSets.UTF_8), data.getSubMsgType())).toString();
        		}
        		
            	vh.mSnippet.setText(snippet);
            }
        } else {
        	if (data.getViewerType().intValue() == ViewerData.VIEWER_TYPE_NEW_CALL){
        		vh.mTypeIcon.setBackgroundResource(R.drawable.smart_cover_call_absence);
        	} else if (data.getViewerType().intValue() == ViewerData.VIEWER_TYPE_NEW_VIDEO_CALL){
        		if (FeatureConfig.isSKTVendor()) {
        			vh.mTypeIcon.setBackgroundResource(R.drawable.smart_cover_call_absence_skt);
        		} else if (FeatureConfig.isKTVendor()) {
        			vh.mTypeIcon.setBackgroundResource(R.drawable.smart_cover_call_absence_kt);
        		} else if (FeatureConfig.isLGVendor()) {
        			vh.mTypeIcon.setBackgroundResource(R.drawable.smart_cover_call_absence_lgu);
        		}
        	}
        	
        	// The result is either a formatted number or one of four caption strings, and the
        	// comparisons below tell them apart.
        	String name = getDisplayNumber(mContext,data.getAddress());
      
			// Captions with no number to show leave the snippet empty.
			if( name.equalsIgnoreCase(mContext.getString(R.string.str_smart_cover_call_unknown_number))
			  ||name.equalsIgnoreCase(mContext.getString(R.string.str_smart_cover_call_no_number_info))
			  ||name.equalsIgnoreCase(mContext.getString(R.string.str_smart_cover_call_private_number))) {
			   
		        vh.mContactName.setText(name);
		        vh.mSnippet.setText("");
		    } else if(name.equalsIgnoreCase(mContext.getString(R.string.str_smart_cover_call_pay_phone))) {
		    	vh.mContactName.setText(name);
		    	vh.mSnippet.setText(getFormatNumber(data.getAddress()));
		    }else {
	        	// When the looked-up name equals the raw address, no saved contact matched. The
	        	// formatted number then becomes the name and the snippet says there is no contact.
	        	Contact contact = Contact.get(MsgboxUtil.getRepresentAddress(getContext(), data.getAddress()), true);
				name = contact.getName();		
					
				if(name.equalsIgnoreCase(data.getAddress())){
					vh.mContactName.setText(getFormatNumber(data.getAddress()));
					vh.mSnippet.setText(mContext.getString(R.string.str_smart_cover_call_no_contact));
				}else{
					vh.mContactName.setText(name);
					vh.mSnippet.setText(getFormatNumber(data.getAddress()));				
				}		    	
		    }
			vh.mCallIcon.setVisibility(View.GONE);						
        }
        return view;
    }
    
    /**
     * Traced by input: null or "" gives the no-number-info caption; "-1" or "-2" gives private;
     * "-3" gives pay phone; another two-character dash string such as "-7" gives unknown. Any
     * other value is returned formatted.
     */
    public static String getDisplayNumber(Context context, String number) {
    	String ret = null;
    	if (number == null || number.length() == 0) {
    		return context.getString(R.string.str_smart_cover_call_no_number_info);
    	}
		
    	if (isRealNumber(number)) {
    		ret = getFormatNumber(number);
    	} else {
    		// special numbers are encoded as "-1" .. "-3"
    		if(number.length() == 2) {
    			if(number.charAt(0) == '-') {
    				switch(number.charAt(1)) {
    				case '1':
    				case '2':
    					return context.getString(R.string.str_smart_cover_call_private_number);
    				case '3':
    					return context.getString(R.string.str_smart_cover_call_pay_phone);
    				}
    			}
    		}
    		
    		return context.getString(R.string.str_smart_cover_call_unknown_number);
    	}
    	
    	return ret;
    }
    
    /**
     * False only for null, for empty strings and for two-character strings that begin with '-'.
     * Any other text counts as a number, including text without digits.
     */
    public static boolean isRealNumber(String number) {
        if(number == null || number.length() <= 0) {
        	return false;
        }

        if (number.length() == 2 && number.charAt(0) == '-') {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Null passes through as null. Anything else is formatted by PhoneNumberUtils.formatNumber.
     */
    public static String getFormatNumber(String number) {
    	if (number == null) {
    		return null;
    	}
    	
		return PhoneNumberUtils.formatNumber(number);
    }

	public void setUseHDIcon(boolean use) {
		mUseHDIcon = use;
	}
	
	public void setVendor(int vendor) {
		mVoLTEVendor = vendor;
	}
	
	/**
	 * With the HD icon off, this always returns the plain call selector. With it on, the selector
	 * depends on mVoLTEVendor, and any vendor not listed falls back to the plain selector.
	 */
	private int getCallIcon() {	
		int result = 0;
		if(mUseHDIcon) {
            switch(mVoLTEVendor) {
            case FeatureConfig.VENDOR_SKT: 
            	result = R.drawable.recipient_skt_volte_call_selector;  
            	break;
            case FeatureConfig.VENDOR_LG: 
            	result = R.drawable.recipient_kt_volte_call_selector;
            	break; 
            case FeatureConfig.VENDOR_KT: 
            	result = R.drawable.recipient_lg_volte_call_selector; 
            	break;
            default:  
            	result = R.drawable.recipient_call_selector; 
            	break;
            }
        } else {
        	result = R.drawable.recipient_call_selector;
        }
		return result;
	}
}
