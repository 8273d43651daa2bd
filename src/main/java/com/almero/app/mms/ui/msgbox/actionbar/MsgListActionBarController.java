/*
 * Picks and drives the action bar variant for a message list. The constructor sets the icon,
 * chooses a search, plain or regular list bar from the list type, and sets it up at once. Most
 * calls forward to that bar. setMultiCheckActionBar builds a separate multi-check bar of the
 * requested type, passes it to the current bar, and keeps the returned ActionMode and the type for
 * later queries.
 */
package com.almero.app.mms.ui.msgbox.actionbar;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Handler;
import android.view.ActionMode;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.msgbox.MsgboxList;

public class MsgListActionBarController{
    /**
     * Type values accepted by setMultiCheckActionBar; any other value gets the normal multi-check
     * bar.
     */
    public static final int LIST_CHOICE_MODE_MULITI_CHECK_MENU_NOMAL = 0;
    public static final int LIST_CHOICE_MODE_MULITI_CHECK_MENU_SPAM = 1;
         
	private final Activity mActivity;
	private final ActionBar mActionBar;
	private IMsgListActionBar mIMsgActionBar;
	private ActionMode mMultiCheckActionMode;
	private int mMultiCheckActionBarType;
	
	public MsgListActionBarController(Activity activity, ActionBar actionbar, int msgListType) {
		mActionBar = actionbar;
		mActivity = activity;		
		
        mActionBar.setIcon(R.drawable.shortcut_ic_message);
        // The search list gets the search bar, the spam box the plain bar.
        if(msgListType == MsgboxList.LIST_TYPE_SEARCHBOX){
        	mIMsgActionBar = new SearchActionBar(activity, actionbar);
        }else if(msgListType == MsgboxList.LIST_TYPE_SPAMBOX){
        	mIMsgActionBar = new NomalActionBar(activity, actionbar);
		}else
        {
        	mIMsgActionBar = new MsgListActionBar(activity, actionbar, msgListType);
		}
        mIMsgActionBar.setActionbar();
	}	
	
	public void setTitle(String title)
	{
		mIMsgActionBar.setTitle(title);
	}
	
	public int getCurrentItem(){
		// The search bar tracks its own selection; the other bars report the platform action bar's
		// navigation index.
		if(mIMsgActionBar instanceof SearchActionBar)		
			return ((SearchActionBar)mIMsgActionBar).getCurrentItem();		
		else
			return  mActionBar.getSelectedNavigationIndex();	
	}
	
	public Handler getInputMethodHandler(){
		return mIMsgActionBar.getInputMethodHandler();
	}
	
	public void setMultiCheckActionBar(int type){
		// The mode and type are stored together, so getActionMode and getMultiCheckActionBarType
		// describe the most recent call.
		mMultiCheckActionMode = mIMsgActionBar.setMultiCheckActionBar(getMultiCheckMsgActionBar(type));
		mMultiCheckActionBarType = type;
	}
	
	public ActionMode getActionMode(){
		return mMultiCheckActionMode;
	}
	
	public void setMultiCheckTitle(){
		mIMsgActionBar.setMultiCheckTitle();
	}
	
	public int getMultiCheckActionBarType(){
		return mMultiCheckActionBarType;
	}
	
	public void setActionbar(){
		mIMsgActionBar.setActionbar();
	}
	
	private IMsgListActionBar getMultiCheckMsgActionBar(int type) {
		IMsgListActionBar actionBar;
		switch(type){
		case LIST_CHOICE_MODE_MULITI_CHECK_MENU_NOMAL :
			actionBar = new MultiCheckActionBar(mActivity, mActionBar);
			break;
		case LIST_CHOICE_MODE_MULITI_CHECK_MENU_SPAM :
			actionBar = new SpamMultiCheckActionBar(mActivity, mActionBar);
			break;
		default:
			actionBar = new MultiCheckActionBar(mActivity, mActionBar);
			break;
		}				
		return actionBar;
	}
	
	public IMsgListActionBar getActionbar(){
		return mIMsgActionBar;
	}
	
	/**
	 * These query and toggle the platform action bar directly, whichever variant is active.
	 */
	public boolean isActionbarShowing(){
		return mActionBar.isShowing();
	}
	
	public void showActionbar(){
		mActionBar.show();
	}
	
	public void hideActionbar(){
		mActionBar.hide();
	}
}
