/*
 * Screen for turning a message-count limit on or off and choosing one of five counts from a
 * spinner, saved only when the confirm button is pressed. initData seeds the toggle and spinner
 * from SettingEnvPersister, and the confirm button starts disabled until the toggle changes or a
 * different count is picked. Listeners are attached on resume and detached on pause and while
 * restoring state, so changes made by code do not show toasts. On confirm the new values are
 * persisted. If the limit is on and was either off before or has been lowered, a background
 * MessageRecycler pass runs behind a progress popup and the screen finishes afterwards. Otherwise
 * a saved toast is shown and the screen finishes at once.
 */
package com.almero.app.mms.ui.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.ui.widget.SettingOnOffButton;
import com.almero.app.mms.util.MessageRecycler;
import com.almero.app.mms.util.RecycleUtils;
import com.almero.app.mms.util.Toast;

public class LimitMsgCount extends Activity implements  CompoundButton.OnCheckedChangeListener,AdapterView.OnItemSelectedListener{
    private SettingOnOffButton mMsgCountOnOff;
    private Spinner mSpinView;
    private Context mContext;

    /**
     * Spinner labels, parsed to ints when comparing and saving; array index equals spinner
     * position and the LIMIT_MAX_* values below.
     */
    static final String mTableCount[] = { "100", "300", "500", "1000", "2000" };
    //spinner positions of the selectable limit counts
    public static final int LIMIT_MAX_100 = 0;
    public static final int LIMIT_MAX_300 = 1;
    public static final int LIMIT_MAX_500 = 2;
    public static final int LIMIT_MAX_1000 = 3;
    public static final int LIMIT_MAX_2000 = 4;

    /**
     * Bundle keys for the unsaved toggle state, the spinner position and the confirm button's
     * enabled flag across recreation.
     */
    private final String BUNDLE_LIMIT_MSG_ONOFF = "bundle_limit_msg_onoff";
    private final String BUNDLE_LIMIT_MSG_COUNT = "bundle_limit_msg_count";
    private final String BUNDLE_LIMIT_MSG_BUTTON_ENABLE = "bundle_limit_msg_button_enable";
    
    /**
     * Confirm button, null until initData runs; setEnableActionView ignores calls made before
     * then.
     */
    private View mDoneActionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_limit_msg_count);
        
        setHeader();

        initData();

    }
    @Override  
    protected void onDestroy() {
    	
    	RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        
    	super.onDestroy();
    	mContext = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detached while paused and reattached in onResume, so the activity only reacts to toggle
        // and spinner events while it is in the foreground.
        setListener(false);
    }

    @Override
    protected void onResume() {
        super.onResume();       
        setListener(true);              
  }

    private void initData(){
        mContext = getApplicationContext();
        
        mSpinView = (Spinner)findViewById(R.id.limit_view_spin);
        mMsgCountOnOff = (SettingOnOffButton)findViewById(R.id.limit_msg_count_OnOff);
        mMsgCountOnOff.setOnOffButton(getString(R.string.setting_limit_title_onoff), 
                SettingEnvPersister.getSettingLimitMsgOnOff());
        setListener(true);
        
        assignBtnClickListener();
        
        setSpinItemData(SettingEnvPersister.getSettingLimitMsgOnOff(),
                       SettingEnvPersister.getSettingLimitMsgCount());
        
        View confirm = findViewById(R.id.bottom_delete_confirm_button);
        confirm.setOnClickListener(mActionBarListener);
        mDoneActionView = confirm;


        // Must come after setSpinItemData, because setOnOff always enables the confirm button;
        // this leaves the button off until the user changes something.
        setEnableActionView(false);
        
    }

    /**
     * Switching on shows a warning toast; both directions enable or disable the spinner through
     * setOnOff and enable the confirm button.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked != false){
            Toast.makeText(mContext, R.string.setting_limit_set_toast, Toast.LENGTH_SHORT).show();
        }
        setOnOff(isChecked);
    }

   @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
   }
   
    @Override  
    protected void onSaveInstanceState(Bundle outInstanceState) {  
          
        // Saves what is on screen, not the persisted values, so edits not yet confirmed survive
        // recreation.
        boolean isChekced = mMsgCountOnOff.isChecked();
        int itemPos = mSpinView.getSelectedItemPosition();
    	outInstanceState.putBoolean(BUNDLE_LIMIT_MSG_ONOFF, isChekced);
    	outInstanceState.putInt(BUNDLE_LIMIT_MSG_COUNT, itemPos);
    	
    	// When the button is missing the key is not written, and getBoolean on restore then yields
    	// false.
    	if(mDoneActionView != null){
    	    outInstanceState.putBoolean(BUNDLE_LIMIT_MSG_BUTTON_ENABLE, mDoneActionView.isEnabled());
    	}
        
    }  
    
    @Override  
    protected void onRestoreInstanceState(Bundle savedInstanceState) {  
    	boolean onoff = savedInstanceState.getBoolean(BUNDLE_LIMIT_MSG_ONOFF);
    	int count = savedInstanceState.getInt(BUNDLE_LIMIT_MSG_COUNT);
    	boolean enable = savedInstanceState.getBoolean(BUNDLE_LIMIT_MSG_BUTTON_ENABLE);
    	
    	// Listeners are off while restoring so no toasts fire. setOnOff enables the confirm
    	// button, so setEnableActionView(enable) must follow it to bring back the saved state.
    	setListener(false);
    	setOnOff(onoff);
    	mSpinView.setSelection(count);
    	setEnableActionView(enable);
    	setListener(true);
    	
    	
    }  
    
    private void setHeader() {
    	
    	NomalActionBar actionBar = new NomalActionBar(LimitMsgCount.this, getActionBar());
        actionBar.setActionbar();
        actionBar.setTitle(getResources().getString(R.string.str_msg_count_limit));

    }

    /**
     * Enabled and focusable are switched together so a disabled button cannot take focus either.
     */
    private void setEnableActionView(boolean b){
        if(mDoneActionView != null){
            mDoneActionView.setEnabled(b);
            mDoneActionView.setFocusable(b);
        }
    }
    private android.view.View.OnClickListener mActionBarListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.action_cancel:
                 finish();
                 break;
                 
            case R.id.bottom_delete_confirm_button:
            	int oldCount 	= SettingEnvPersister.getSettingLimitMsgCount();
            	boolean oldOnOff 	= SettingEnvPersister.getSettingLimitMsgOnOff();
            	// The spinner position indexes the label table, e.g. position 2 gives "500",
            	// parsed to 500.
            	int newCount 	= Integer.parseInt(mTableCount[mSpinView.getSelectedItemPosition()]);
            	boolean newOnOff 	= mMsgCountOnOff.isChecked();
            	
            	// Persisted before deciding whether to recycle, so the new limit is stored
            	// whichever branch runs next.
            	SettingEnvPersister.setSettingLimitMsgCount(newOnOff, newCount);
            	
            	if(newOnOff){//on
            		// Recycling runs only when the limit could now remove messages: on with old
            		// 1000 and new 300, or off before and on now. On with old 300 and new 1000
            		// only toasts. The break skips finish() here because onPostExecute finishes
            		// instead.
            		if(newCount < oldCount || !oldOnOff){
            			new procMessageRecycler().execute();
                		break;
            		}
            		
            		Toast.makeText(mContext, R.string.str_popup_msg_saved, Toast.LENGTH_SHORT).show();
            		
            	}else{//off
            		Toast.makeText(mContext, R.string.str_popup_msg_saved, Toast.LENGTH_SHORT).show();
            	}
            	
            	finish();
            	
                break;
                default:
                    break;
            }
        }
    };
        
    /**
     * Binds the five count labels to the spinner with the platform's simple spinner layouts.
     */
    private void assignBtnClickListener(){
        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTableCount);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinView.setAdapter(adapter);

    }
    
    /**
     * True registers this activity for both toggle and spinner events; false clears both.
     */
    private void setListener(boolean bSet){
        if(bSet){
            mMsgCountOnOff.setListener(this);
            mSpinView.setOnItemSelectedListener(this);
        }else{
            mMsgCountOnOff.setListener(null);
            mSpinView.setOnItemSelectedListener(null);
        }
    }
    
    /**
     * Always enables the confirm button as well, so callers that want it off must call
     * setEnableActionView afterwards.
     */
    private void setOnOff(boolean onoff){
        mSpinView.setEnabled(onoff);
        mSpinView.setFocusable(onoff);
        mMsgCountOnOff.setOnOffChecked(onoff);
        setEnableActionView(true);
    }
    
    /**
     * Maps a stored count to its spinner position by parsing each label; a count not in the table,
     * e.g. 750, falls back to position 0, i.e. 100.
     */
    private void setSpinItemData(boolean onoff, int limitCount){
        setOnOff(onoff);
        int itemCount = 0;
    
	    for(int i=0; i<mTableCount.length; i++){
	        if(limitCount == Integer.parseInt(mTableCount[i])){
	            itemCount = i;
	            break;
	        }
	    }
	    mSpinView.setSelection(itemCount);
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
	 * Warns when a smaller count is picked while the limit is on, e.g. stored 1000 and picked 500.
	 * Enables confirm when the pick differs from the stored count; picking the stored count again
	 * does not disable it.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	    int oldCount = SettingEnvPersister.getSettingLimitMsgCount();//main preference 
	    int newCount = Integer.parseInt(mTableCount[position]);
	    boolean newOnOff = mMsgCountOnOff.isChecked();

	    if(oldCount > newCount && newOnOff){
	    	Toast.makeText(mContext, R.string.setting_limit_set_toast, Toast.LENGTH_SHORT).show();
	    }


	    if(oldCount != newCount) setEnableActionView(true);
	    
	    
	    
	}



	public void onNothingSelected(AdapterView<?> parent) {
	
	
	
	}
	
	/**
	 * Shows a progress popup on the UI thread, runs MessageRecycler.startRecycler in the
	 * background, then dismisses the popup, toasts by result code and finishes. A code matching
	 * none of the three branches gets no toast but still finishes.
	 */
	protected class procMessageRecycler extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog mProgPopup;
		
		protected void onPreExecute(){
			mProgPopup = MessageProgressPopup.showProgressPopup(LimitMsgCount.this,
											mContext.getString(R.string.str_delete),
											mContext.getString(R.string.str_deleting));
		}
		
		protected Integer doInBackground(Void... Unused) {
			return MessageRecycler.startRecycler(mContext);
		}

		protected void onPostExecute(Integer retValue) {

			if (mProgPopup != null && mProgPopup.isShowing()) {
				mProgPopup.dismiss();
			}
			
			if(retValue.intValue() == MessageRecycler.RECYCLE_SUCCESS_AND_MESSAGE_DELETED){
				Toast.makeText(mContext, R.string.str_msg_del_success, Toast.LENGTH_SHORT).show();
			}else if(retValue.intValue() == MessageRecycler.RECYCLE_SUCCESS_AND_MESSAGE_NOT_DELETED){
				Toast.makeText(mContext, R.string.str_popup_msg_saved, Toast.LENGTH_SHORT).show();			
			}else if(retValue.intValue() == MessageRecycler.RECYCLE_FAIL){
				Toast.makeText(mContext, R.string.str_msg_del_fail, Toast.LENGTH_SHORT).show();			
				
			}
			
			finish();
			
		}
	}

}
