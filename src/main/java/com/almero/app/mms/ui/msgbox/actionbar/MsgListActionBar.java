/*
 * Custom action bar for the regular message-box lists. setActionbar installs a custom view and
 * starts a slide-in animation on its title TextView, and setTitle writes into that view, so
 * setActionbar must run before setTitle. The constructor loads five box labels from resources.
 * Entering multi-check mode dismisses any open popup before handing over to the superclass and
 * keeping the ActionMode it returns.
 */
package com.almero.app.mms.ui.msgbox.actionbar;

import android.app.ActionBar;
import android.app.Activity;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.widget.MsgListPopupWindow;

import java.util.ArrayList;

public class MsgListActionBar extends NomalActionBar{	
	private View mAccountSpinner;
	private TextView mTitleView;	
	private MsgListPopupWindow mPopup;
	private ActionMode mActionMode;
	private boolean mIsMultiCheckStart = false;
	private final int mMsgListType;
	private ViewGroup mActionBarCustomView;	
	private ViewGroup mAccountSpinnerContainer;
	
    /**
     * These labels are static, so every constructor call overwrites them for all instances with
     * strings from that instance's context.
     */
    private static String INOUTBOX_MSG;
    private static String INBOX_MSG;
    private static String SENTBOX_MSG;
    private static String PERMBOX_MSG;
    private static String USIMBOX_MSG;
	
	
	public MsgListActionBar(Activity activity, ActionBar actionbar, int msgListType){
		super(activity, actionbar);
		
		mMsgListType = msgListType;
		INOUTBOX_MSG = mContext.getString(R.string.inout_msg);
        INBOX_MSG = mContext.getString(R.string.inbox_msg);
        SENTBOX_MSG = mContext.getString(R.string.sentbox_msg);
        PERMBOX_MSG = mContext.getString(R.string.store_msg);
        USIMBOX_MSG = mContext.getString(R.string.usim_msg);
	}	
	
	@Override
	public void setTitle(String title){
		mTitleView.setText(title);
	}
	
	@Override
	public void setActionbar() {
		// Only the custom view is shown; the title and home display options are replaced by this
		// single flag.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.action_bar_custom_view);		
	    mActionBarCustomView = (ViewGroup) mActionBar.getCustomView();
	    mTitleView = (TextView) mActionBarCustomView.findViewById(R.id.spinner_title);
		Animation actionbarVisibleAnimation = AnimationUtils.loadAnimation(mContext,	R.anim.pt_slide_in_up);
		mTitleView.startAnimation(actionbarVisibleAnimation);
	}
	
	/**
	 * Returns the five box labels in a fixed order: in/out, inbox, sent, stored, USIM.
	 */
	private ArrayList<String> setMenu(int MsgListType){
        ArrayList<String> arrMenuList = new ArrayList<String>() ;     
        arrMenuList.add(INOUTBOX_MSG);
        arrMenuList.add(INBOX_MSG);
        arrMenuList.add(SENTBOX_MSG);
        arrMenuList.add(PERMBOX_MSG);
        arrMenuList.add(USIMBOX_MSG);       
        
        return arrMenuList;
    }
	
	@Override
	public ActionMode setMultiCheckActionBar(IMsgListActionBar currentActionBar){
		// The popup is closed first so it does not stay open over the multi-check bar.
		if(mPopup != null){
			mPopup.dismiss();
		}
		mIsMultiCheckStart = true;
		mActionMode =  super.setMultiCheckActionBar(currentActionBar);
		return mActionMode;	
	}
	
	@Override
	public void goneActionbar(){
		mActionBarCustomView.setVisibility(View.VISIBLE);
	}	
}
