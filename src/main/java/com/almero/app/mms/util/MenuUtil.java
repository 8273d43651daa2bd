/*
 * Builds the context-menu item list for a message, and the spam submenu. getMenuItems first sends
 * SMS messages with certain sub types to dedicated builders. All other messages get items chosen
 * by box type, with some items added but disabled through a flag. The items keep the order in
 * which they are added.
 */
package com.almero.app.mms.util;

import android.content.Context;
import android.text.TextUtils;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.ui.MessageItem;
import com.almero.app.mms.ui.MessageUtils;

import java.util.ArrayList;
import java.util.List;

public class MenuUtil {

    
	/**
	 * Each CM id is ContextMenu_First plus an offset. Offsets 11, 12, 20, 24 and 25 are not
	 * assigned here.
	 */
	public static final int ContextMenu_First = 1000;
	
	public static final int CM_MESSAGE_DELETE		= ContextMenu_First + 1;
	public static final int CM_SAVE_MESSAGE			= ContextMenu_First + 2;
	public static final int CM_SPAM					= ContextMenu_First + 3;
	public static final int CM_EDIT_MESSAGE			= ContextMenu_First + 4;
	public static final int CM_MESSAGE_INFO			= ContextMenu_First + 5;
	public static final int CM_IMMEDIATELY_SEND		= ContextMenu_First + 6;
	public static final int CM_DELIVERY_REPORT		= ContextMenu_First + 7;
	public static final int CM_COPY_TEXT			= ContextMenu_First + 8;
	public static final int CM_DRAFT_EDIT			= ContextMenu_First + 9;
	public static final int CM_FORWARD				= ContextMenu_First + 10;
	public static final int CM_SAVE_ATTATCHED_FILE	= ContextMenu_First + 13;

	public static final int CM_SAVE_LETTER			= ContextMenu_First + 14;
	public static final int CM_SAVE_2_MEMO			= ContextMenu_First + 15;
    public static final int CM_SAVE_2_SCHEDULER		= ContextMenu_First + 16;
    
    
    public static final int CM_SPAM_REGISTER_NUMBER = ContextMenu_First + 17;
    public static final int CM_SPAM_REGISTER_SENTENCE = ContextMenu_First + 18;
	public static final int CM_SPAM_REPORT = ContextMenu_First + 19;
	
	public static final int CM_REPLY_INCLUDE_ORIGINMSG = ContextMenu_First + 21;
	public static final int CM_REPLY_MEDIA = ContextMenu_First + 22;
	public static final int CM_DELUXE_REPLY = ContextMenu_First + 23;

    public static final int CM_VIEW_LINK_URL = ContextMenu_First + 26;
    public static final int CM_VIEW_SLIDESHOW = ContextMenu_First + 27;

	public static final int CM_MOVE_COPY = ContextMenu_First + 28;
	
    /**
     * These come from resource ids, not from the ContextMenu_First range.
     */
    public static final int MENU_DELETE		= R.id.menu_delete;
    public static final int MENU_MOVE_COPY	= R.id.menu_move;
    public static final int MENU_SEND_OPTION= R.id.menu_send_option;
    
    
    /**
     * An SMS message whose sub type is listed below returns early with a dedicated list. Other SMS
     * messages, and all non-SMS messages, fall through to the box-type menu.
     */
    public static List<CustomMenuItem> getMenuItems(Context context, MessageItem msgItem,boolean isSmsOnly) {
    	
    	List<CustomMenuItem> menu;

        if(msgItem.isSms()){ 
	    	// Log.e is not gated, so this logs on every SMS call in every build.
	    	Log.e("devuser","msgItem.mMessageSubType : " + msgItem.mMessageSubType );
	    	switch(msgItem.mMessageSubType){
				// Sub types 3 and 4 use procSmsMT.
				case 3:
				case 4:
					menu = procSmsMT(context, msgItem, isSmsOnly);				
					return menu;
				// Sub type 302 gets only delete and info.
				case 302:		
					menu = procLGUCbsMsg(context, msgItem);				
					return menu;
				// Sub types 303 to 307 get the push menu without the link item.
				case 303:
				case 304:
				case 305:
				case 306:
				case 307:
					menu = procLGUPushMsg(context, msgItem, isSmsOnly, false);				
					return menu;
					
				// Sub types 308 to 310 get the push menu with the link item.
				case 308:
				case 309:
				case 310:
					menu = procLGUPushMsg(context, msgItem, isSmsOnly, true);				
					return menu; 
				
				// Sub type 400 uses procKPASCBSMsg.
				case 400:	 
					menu = procKPASCBSMsg(context, msgItem);				
					return menu;
	    	}
        }
				
			
			// These flags are the inverse of the dim checks. They are passed as the items' enabled
			// flag, so forward and edit still appear when disabled.
			boolean canForward = !msgItem.isDimCheckMessageForward(isSmsOnly, false);
			boolean canEdit	= !msgItem.isDimCheckMessageEdit(isSmsOnly);

			boolean isPullMsg = MessageUtils.isPullMessage(msgItem.mMessageSubType);
			boolean hastext = StringUtils.hasText(msgItem.mTextBody);
			boolean hasMedia = MessageUtils.hasMedia(msgItem.mSlideshow);
			
			menu = new ArrayList<CustomMenuItem>();
			
			// A delivery report is offered only for MMS with a non-zero mOption.
			boolean hasDeliveryReport = msgItem.isMms() && msgItem.mOption != 0 ? true : false;
			// Move and copy are offered only for SMS.
			boolean canMoveAndCopy = msgItem.isSms();
			
			if(msgItem.isSlideShowCase())
            	menu.add(new CustomMenuItem(CM_VIEW_SLIDESHOW, context.getString(R.string.str_slideshow)));	
			
			switch (msgItem.mBoxType)
			{
				// Box type 1 includes spam items. Save attachment appears only for unreported MMS
				// and is enabled when there is media and the message is not a pull message. Copy
				// text also needs a non-pull message.
				case 1:
					menu.add(new CustomMenuItem(CM_MESSAGE_DELETE, context.getString(R.string.str_delete)));
										
					menu.add(new CustomMenuItem(CM_FORWARD, context.getString(R.string.str_forward), canForward));
					
					if(msgItem.mReportedSpam == 0 && msgItem.isMms()){
						menu.add(new CustomMenuItem(CM_SAVE_ATTATCHED_FILE, context.getString(R.string.str_save_attached_file), hasMedia && !isPullMsg));
					}
					
					if(canMoveAndCopy)
						menu.add(new CustomMenuItem(CM_MOVE_COPY, context.getString(R.string.str_move_n_copy), true));
					
					if (hastext && !isPullMsg) {
						menu.add(new CustomMenuItem(CM_COPY_TEXT, context.getString(R.string.copy_message_text)));
					}
					menu.add(new CustomMenuItem(CM_MESSAGE_INFO, context.getString(R.string.str_msg_info)));
					menu.add(new CustomMenuItem(CM_SPAM, context.getString(R.string.str_register_spam)));
					
	
					if(MmsConfig.isXEnableSpamReport()) {

						// Enabled only when the message is unreported, not SMS-only and not a pull
						// message.
						boolean reportEnable = (msgItem.mReportedSpam == 0 && !isSmsOnly && !isPullMsg); 
						menu.add(new CustomMenuItem(CM_SPAM_REPORT, context.getString(R.string.str_report_spam), reportEnable));
					}
					break;
					
				// Box type 2 has no spam items. Copy text here needs only text, with no pull
				// check.
				case 2:
					menu.add(new CustomMenuItem(CM_MESSAGE_DELETE, context.getString(R.string.str_delete)));						
					
					menu.add(new CustomMenuItem(CM_FORWARD, context.getString(R.string.str_forward), canForward));
					
					if(canMoveAndCopy)
						menu.add(new CustomMenuItem(CM_MOVE_COPY, context.getString(R.string.str_move_n_copy), true));
					
					if (hasDeliveryReport) {
						menu.add(new CustomMenuItem(CM_DELIVERY_REPORT, context.getString(R.string.view_delivery_report)));
					}
					
					if (hastext) {
						menu.add(new CustomMenuItem(CM_COPY_TEXT, context.getString(R.string.copy_message_text)));
					}
					
					menu.add(new CustomMenuItem(CM_MESSAGE_INFO, context.getString(R.string.str_msg_info)));
					
					break;
					
				// Box types 3 and 110 share delete, edit (enabled by canEdit) and copy text.
				case 3:
				case 110:
					
					menu.add(new CustomMenuItem(CM_MESSAGE_DELETE, context.getString(R.string.str_delete)));					
					menu.add(new CustomMenuItem(CM_DRAFT_EDIT, context.getString(R.string.str_edit_message), canEdit));
					
					if (hastext) {
						menu.add(new CustomMenuItem(CM_COPY_TEXT, context.getString(R.string.copy_message_text)));
					}
					
					break;
					
				// Box type 100 offers send-now, enabled when its dim check fails. Save-to-memo is
				// added disabled when there is no text.
				case 100:
					menu.add(new CustomMenuItem(CM_MESSAGE_DELETE, context.getString(R.string.str_delete)));
					menu.add(new CustomMenuItem(CM_IMMEDIATELY_SEND, context.getString(R.string.str_immediately_send), !msgItem.isDimCheckMessageSendRightNow(isSmsOnly)));
					menu.add(new CustomMenuItem(CM_EDIT_MESSAGE, context.getString(R.string.str_edit_message), canEdit));
					menu.add(new CustomMenuItem(CM_SAVE_2_MEMO, context.getString(R.string.str_save_to_memo), hastext));				
					if (hastext) {
						menu.add(new CustomMenuItem(CM_COPY_TEXT, context.getString(R.string.copy_message_text)));
					}
					
					break;
					
					// Any other box type gets delete, plus copy text when there is text.
					default:
						
						menu.add(new CustomMenuItem(CM_MESSAGE_DELETE, context.getString(R.string.str_delete)));
						if(hastext){
							menu.add(new CustomMenuItem(CM_COPY_TEXT, context.getString(R.string.copy_message_text)));
						}
				
			}
			return menu;
    }

	/**
	 * The SKT vendor gets forward and spam registration. Other vendors get only delete and info.
	 */
	private static List<CustomMenuItem> procSmsMT(Context context, MessageItem msgItem, boolean isSmsOnly){
		List<CustomMenuItem> menu = new ArrayList<CustomMenuItem>();
		menu.add(new CustomMenuItem(CM_MESSAGE_DELETE, context.getString(R.string.str_delete)));	
		if(FeatureConfig.isSKTVendor()){
			menu.add(new CustomMenuItem(CM_FORWARD, context.getString(R.string.str_forward)));
			menu.add(new CustomMenuItem(CM_MESSAGE_INFO, context.getString(R.string.str_msg_info)));
			menu.add(new CustomMenuItem(CM_SPAM, context.getString(R.string.str_register_spam)));
		}
		else{
			menu.add(new CustomMenuItem(CM_MESSAGE_INFO, context.getString(R.string.str_msg_info)));
		}
		
		return menu;
	}
	
	
	/**
	 * Delete and info always appear; copy text appears only when the body has text.
	 */
	private static List<CustomMenuItem> procKPASCBSMsg(Context context, MessageItem msgItem){
		List<CustomMenuItem> menu = new ArrayList<CustomMenuItem>();
		menu.add(new CustomMenuItem(CM_MESSAGE_DELETE, context.getString(R.string.str_delete)));	
		if(StringUtils.hasText(msgItem.mTextBody)){
			menu.add(new CustomMenuItem(CM_COPY_TEXT, context.getString(R.string.copy_message_text)));	
		}
		menu.add(new CustomMenuItem(CM_MESSAGE_INFO, context.getString(R.string.str_msg_info)));
		
		
		return menu;
	}
	
	
	/**
	 * Spam registration is added only when the message has a non-empty address.
	 */
	private static List<CustomMenuItem> procLGUPushMsg(Context context, MessageItem msgItem, boolean isSmsOnly, boolean isShowLinkUrlMenu){
		List<CustomMenuItem> menu = new ArrayList<CustomMenuItem>();
		menu.add(new CustomMenuItem(CM_MESSAGE_DELETE, context.getString(R.string.str_delete)));	
		if(isShowLinkUrlMenu){
			menu.add(new CustomMenuItem(CM_VIEW_LINK_URL, context.getString(R.string.str_qmenu_view_link_url)));
		}
		menu.add(new CustomMenuItem(CM_MESSAGE_INFO, context.getString(R.string.str_msg_info)));
		if(!TextUtils.isEmpty(msgItem.mAddress)){
			menu.add(new CustomMenuItem(CM_SPAM, context.getString(R.string.str_register_spam)));
		}	
		return menu;
	}
	
	private static List<CustomMenuItem> procLGUCbsMsg(Context context, MessageItem msgItem){
		List<CustomMenuItem> menu = new ArrayList<CustomMenuItem>();
		menu.add(new CustomMenuItem(CM_MESSAGE_DELETE, context.getString(R.string.str_delete)));	
		menu.add(new CustomMenuItem(CM_MESSAGE_INFO, context.getString(R.string.str_msg_info)));
		
		return menu;
	}
	
    /**
     * Only the CM_SPAM parent produces items; any other parent id gives an empty list.
     */
    public static List<CustomMenuItem> getSubMenuItems(Context context, MessageItem msgItem, int parentItem) {
        
        List<CustomMenuItem> menu = new ArrayList<CustomMenuItem>();
        
        switch (parentItem) {
            
            case CM_SPAM:
                menu.add(new CustomMenuItem(CM_SPAM_REGISTER_NUMBER, context.getString(R.string.str_spam_register_number)));
				// LGU push messages offer no sentence registration
				if(FeatureConfig.isLGVendor() && (msgItem.mMessageSubType == 309
                        		|| msgItem.mMessageSubType == 308
                        		|| msgItem.mMessageSubType == 310
                        		|| msgItem.mMessageSubType == 305
                        		|| msgItem.mMessageSubType == 307
                        		|| msgItem.mMessageSubType == 306
                        		|| msgItem.mMessageSubType == 303
                        		|| msgItem.mMessageSubType == 304)){
				}else{
					// Reached for every vendor that is not LG, and for LG messages outside sub
					// types 303 to 310.
					menu.add(new CustomMenuItem(CM_SPAM_REGISTER_SENTENCE, context.getString(R.string.str_spam_register_sentence)));
				}
            	break;
        }
        
        return menu;
    }
}
