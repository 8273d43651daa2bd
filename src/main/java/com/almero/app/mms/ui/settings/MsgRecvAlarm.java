/*
 * Settings screen for new-message notifications: a master switch in the action bar, checkbox rows
 * for repeated alerts, popup display, reading in the popup and message display, and a dropdown for
 * the in-call alert style. Each row's listener writes straight to SettingEnvPersister; most also
 * notify MsgPreferenceProvider observers and/or refresh the new-message indicator. onResume
 * re-reads two rows from storage, rebuilds the action bar switch and refreshes the in-call
 * subtitle. The master switch enables or disables all five rows through AlarmSwitch. Rows with
 * dependents of their own then pass their state on to them.
 */
package com.almero.app.mms.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.transaction.MessagingNotification;
import com.almero.app.mms.ui.settings.provider.MsgPreferenceProvider;
import com.almero.app.mms.ui.widget.SettingCheckBox;
import com.almero.app.mms.ui.widget.SettingDropBoxView;
import com.almero.app.mms.ui.widget.SettingLayout;
import com.almero.app.mms.util.RecycleUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class MsgRecvAlarm extends Activity {
	
	private Context mContext;
	private SettingCheckBox mMsgDisplayLayout 				=  null;
	private SettingCheckBox mReceivePopupLayout 			=  null;
	private SettingCheckBox mReadCheckLayout		 		=  null;
	private SettingCheckBox mSelectedAlertSetting 			=  null;
	private SettingDropBoxView mSelectedAlertInCall 		=  null;
	
	
	/**
	 * Single-choice dialog for the in-call alert style. It is kept so a second one is not opened
	 * while it shows, and so the item handler can dismiss it.
	 */
	private AlertDialog mPopupList						=  null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_msg_recv_alarm2);
		mContext = getApplicationContext();
		
		mSelectedAlertSetting = (SettingCheckBox) findViewById(R.id.selected_alert_setting);
		mSelectedAlertInCall = (SettingDropBoxView) findViewById(R.id.selected_alert_in_call);
		
	    mReceivePopupLayout  = (SettingCheckBox) findViewById(R.id.env_receive_popup);
	    mReadCheckLayout = (SettingCheckBox) findViewById(R.id.env_read_popup);	
	    mMsgDisplayLayout = (SettingCheckBox) findViewById(R.id.env_msg_display);

	    // Toggling repetition persists it, notifies provider observers and refreshes the
	    // new-message indicator.
	    mSelectedAlertSetting.setCheckBox(getString(R.string.str_set_alarm_interval), 
	    		new CompoundButton.OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SettingEnvPersister.setAlertRepetition(isChecked);		
						notifyChange();
						MessagingNotification.nonBlockingUpdateNewMessageIndicator(getApplicationContext(), false, false,true);
	    		    	
					}
				}, SettingEnvPersister.getAlertRepetition());
	    mSelectedAlertSetting.setSubText(getString(R.string.str_set_alert_repetition));
	    
	    mSelectedAlertInCall.setDropBoxView(getString(R.string.str_set_alarm_in_call),
	    		"", new View.OnClickListener() {		
				public void onClick(View arg0) {
					showAlertSettingInCallMenu();
				}
			});
	    
	    
	    
	    // Makes the read-in-popup row a dependent of the popup row; AlarmSwitch's second pass then
	    // enables it only when the popup row is enabled and checked.
	    mReceivePopupLayout.addDependencyLayout(mReadCheckLayout);
	    mReceivePopupLayout.setCheckBox(getString(R.string.str_popup_display),
	    		new CompoundButton.OnCheckedChangeListener() {
						
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							SettingEnvPersister.setPopupDisplayInRcv(isChecked);		
							notifyChange();
						}
					}, SettingEnvPersister.getPopupDisplayInRcv());
	    
	    mReceivePopupLayout.setSubText(getString(R.string.str_popup_display_detail));
	    		
		mReadCheckLayout.setCheckBox(getString(R.string.str_read_in_popup),
				new CompoundButton.OnCheckedChangeListener() {
		    		public void onCheckedChanged(CompoundButton buttonView,
		    				boolean isChecked) {
			    			// Only persisted; unlike the other rows, no provider notification or
			    			// indicator refresh follows.
			    			SettingEnvPersister.setReadInPopup(isChecked);		
		    		}
				}, SettingEnvPersister.getReadInPopup());
		
		mReadCheckLayout.setSubText(getString(R.string.str_read_in_popup_detail));

		mMsgDisplayLayout.setCheckBox(getString(R.string.str_msg_display),
				new CompoundButton.OnCheckedChangeListener() {
		    		public void onCheckedChanged(CompoundButton buttonView,
		    				boolean isChecked) {
		    				SettingEnvPersister.setMsgDisplayInRcv(isChecked);
		    		    	notifyChange();
		    		    	MessagingNotification.nonBlockingUpdateNewMessageIndicator(getApplicationContext(), false, false);		    		    	
		    		}
				}, SettingEnvPersister.getMsgDisplayInRcvForMmsApp());    
		

		mMsgDisplayLayout.setSubText(getString(R.string.str_msg_display_detail));
	    
	}
	
	  @Override
	protected void onStart() {
		super.onStart();
		
	}
	
	  @Override
	protected void onResume() {
		super.onResume();
		
		// Only these two rows are refreshed from storage on resume; the other checkboxes keep the
		// values set in onCreate.
		mMsgDisplayLayout.setChecked(SettingEnvPersister.getMsgDisplayInRcvForMmsApp());
		mReceivePopupLayout.setChecked(SettingEnvPersister.getPopupDisplayInRcv());
		
		// Runs on every resume, so a new custom title and AlarmSwitch are built each time and the
		// rows' enabled state is re-applied from the persisted master value.
		setHeader();
		setAlertSettingInCall();
		
	
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	@Override  
	protected void onDestroy() {
		
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        
		super.onDestroy();
		
		if(mPopupList != null) mPopupList = null;
		
		mContext = null;
	}
		
	private void setHeader() {

		LinearLayout customTitle = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.action_bar_onoff_view, null);
		((TextView)customTitle.findViewById(R.id.actionbar_title)).setText(R.string.str_noti_in_recv);	
		
		AlarmSwitch titleSwitch = new AlarmSwitch(this);
				
		// The custom title fills the action bar's width and sits at its bottom with no end margin.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.FILL_PARENT, 
				ActionBar.LayoutParams.WRAP_CONTENT);
		
		lp.gravity = Gravity.BOTTOM;
		lp.setMarginEnd(0);
		customTitle.addView(titleSwitch);
		
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(customTitle, lp);
	

		// All rows are registered before setOnOffChecked so the initial state reaches them. The
		// listener is set after it, so the initial setChecked neither persists anything nor
		// refreshes the indicator.
		titleSwitch.addDependencyLayout(mSelectedAlertSetting);
		titleSwitch.addDependencyLayout(mSelectedAlertInCall);
		titleSwitch.addDependencyLayout(mReceivePopupLayout);
		titleSwitch.addDependencyLayout(mReadCheckLayout);
		titleSwitch.addDependencyLayout(mMsgDisplayLayout);
		
		
		titleSwitch.setOnOffChecked(SettingEnvPersister.getNotificationInRcvForMmsApp());
		titleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {	
				SettingEnvPersister.setNotificationInRcv(isChecked);
				MessagingNotification.nonBlockingUpdateNewMessageIndicator(getApplicationContext(), false, false,true);
		    	titleSwitch.setDependencyLayoutEnable(isChecked);
			}
		});		
		
	}

	/**
	 * Shows the stored in-call choice as the dropdown's subtitle; a value matching none of the
	 * three constants leaves the subtitle as it was, blank at first.
	 */
	private void setAlertSettingInCall()
	{
	  	switch(SettingEnvPersister.getVauleAlarmBellInCall()){
		case SettingEnvPersister.ALARM_NO_IN_CALL:
			mSelectedAlertInCall.setSubText(getString(R.string.str_alarm_no_in_call));
			break;
		case SettingEnvPersister.ALARM_LOW_BELL_IN_CALL:
			mSelectedAlertInCall.setSubText(getString(R.string.str_alarm_low_bell_in_call));
			break;
		case SettingEnvPersister.ALARM_VIBRATE_ONCE_IN_CALL:
			mSelectedAlertInCall.setSubText(getString(R.string.str_alarm_vibrate_once_in_call));
			break;
	  	}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	private void showAlertSettingInCallMenu()
	{
		// Item positions act as stored values: the stored value selects the checked item, and
		// tapping item i stores i.
		String[] mAlermInCallMenu = mContext.getResources().getStringArray(R.array.popup_menu_alert_setting_in_call);
		
        // Returns if the dialog is already showing; a dismissed one is dropped and rebuilt.
        if(mPopupList != null){
            if(mPopupList.isShowing()) return;
        	else mPopupList = null;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_alarm_in_call);
        builder.setSingleChoiceItems(mAlermInCallMenu, SettingEnvPersister.getVauleAlarmBellInCall(),
        		new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int item) {
					SettingEnvPersister.setVauleAlarmBellInCall(item);
					setAlertSettingInCall();
					// mPopupList is assigned before show(), so it is set by the time an item can
					// be tapped.
					mPopupList.dismiss();
				}
			});
        
        builder.setNegativeButton(getApplicationContext().getString(R.string.str_cancel),      
        		new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        		}
        		});
        
        mPopupList = builder.create();
        mPopupList.setCanceledOnTouchOutside(true);
        mPopupList.show();
	}
	

	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  

		boolean result = false;

		switch (item.getItemId()) {  

		case android.R.id.home: 
		
			finish();
			result = true;   
			break;  
			
		default:  
			result =  super.onOptionsItemSelected(item);  
			break;  
		}  
		return result;  
	}
	
	
	/**
	 * Tells observers of the preference provider URI that settings changed, without naming a
	 * specific observer to skip.
	 */
	private void notifyChange(){
		getApplicationContext().getContentResolver().notifyChange(MsgPreferenceProvider.CONTENT_URI, null) ;
	}
	

	/**
	 * Action bar switch that holds the setting rows it controls and enables or disables them with
	 * its own state.
	 */
	private class AlarmSwitch extends Switch{
		
		private ArrayList<View> mDependencyLayouts = null;
		
        public AlarmSwitch(Context context) {
            super(context);
        }
        
        public void addDependencyLayout(View view){
    		if(view != null) {
    			if(mDependencyLayouts == null) mDependencyLayouts = new ArrayList<View>();
    			mDependencyLayouts.add(view);
    		}
    	}
        
    	private int getDependencyLayoutCount(){
    		return (mDependencyLayouts != null ? mDependencyLayouts.size() : 0);
    	}
        
    	/**
    	 * First pass enables or disables every row (children of SettingLayout rows, plain views
    	 * directly). Second pass, once all rows are updated, passes isEnabled() and isChecked() of
    	 * each row that has dependents to those dependents. So an enabled but unchecked popup row
    	 * keeps the read-in-popup row disabled while the master is on.
    	 */
    	public void setDependencyLayoutEnable(boolean b){
    		if(mDependencyLayouts != null && mDependencyLayouts.size() > 0){
    			Iterator<View> iterator = mDependencyLayouts.iterator();
    	    	ArrayList<SettingLayout> mDependencyLayouts_2nd = null;
    	    	
    	        while(iterator.hasNext()) {
    	        	View v = iterator.next();
    	        	if(v instanceof SettingLayout){
    	        		SettingLayout layout = (SettingLayout) v;
    	        		layout.setChildEnable(b);
    	        		//layouts with their own dependents are updated in a second pass
    	        		if(layout.getDependencyLayoutCount() != 0){
    	        			if(mDependencyLayouts_2nd == null) mDependencyLayouts_2nd = new ArrayList<SettingLayout>();
    	        			mDependencyLayouts_2nd.add(layout);
    	        		}    	        		
    	        	}else{
    	        		v.setEnabled(b);
    	        	}
    	        }
    	        
    	        if(mDependencyLayouts_2nd != null){
        	        Iterator<SettingLayout> iter = mDependencyLayouts_2nd.iterator();
    	    
    		        while(iter.hasNext()) {
    		        	SettingLayout layout = iter.next();
    		        	boolean isEnable = layout.isEnabled();
    		        	if(isEnable) isEnable = layout.isChecked();
    		        	
    		        	layout.setDependencyLayoutEnable(isEnable);
    		        }
    	        }
    		}       		
    	}
    	    	 
    	/**
    	 * Sets the checked state and applies it to the dependent rows in one step; any listener
    	 * already attached fires on setChecked.
    	 */
    	public void setOnOffChecked(boolean checked){
    		 setChecked(checked);
             setDependencyLayoutEnable(checked);
    	}

    	
	}
  
	
}
