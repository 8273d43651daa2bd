/*
 * Debug menu of test screens, filled only when FeatureConfig.isTarget() is true. A tap is switched
 * on its list position: most items launch a testmenu activity by class name, and one toggles a
 * static memory-full flag that other code reads through getTestMemFull. The static flags outlive
 * the activity; onDestroy resets only fMtsMsgTestMode, so memory-full mode stays on after the menu
 * closes.
 */
package com.almero.app.mms.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

import java.util.ArrayList;

public class TestMenuActivity extends ListActivity {
	private static final String tag = "TestMenuActivity";
	private static final boolean DEBUG = FeatureConfig.isLoggable();

    /**
     * Positions of the menu items, as switched on in onListItemClick. They follow the add order in
     * onCreate.
     */
    private final int _nMsgFullTest = 0;
    private final int _nMemFullTest = 1;
    private final int _nSMSMultiSendTest = 2; 
    private final int _nMMSPushTest = 3;
    private final int _nSecretBoxTest = 4;
    private final int _nSmsSendTest = 5;
    /**
     * Position 6 is added only on LG vendor builds; all positions rely on the first six items
     * always being added in this order.
     */
    private final int _nLgtDualTest = 6;

	/**
	 * Static, so it holds for the whole process and is read through getTestMemFull even after this
	 * activity is gone.
	 */
	private static boolean fMemFullTest = false;
	/**
	 * Read through getMtsMsgTestMode and reset to false whenever this activity is destroyed.
	 */
	private static boolean fMtsMsgTestMode = false;
	private final boolean _RELEASE_MODE = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testmenu_main);

		ArrayList<String> list = new ArrayList<String>();
		// On non-target builds no adapter or header is set, so the list stays empty.
		if ( FeatureConfig.isTarget()) { 
            list.add("Message FULL Test Menu");
	        list.add("Mem Full Test");
			list.add("SMS Multi-Send Test");
			list.add("MMS Push Pdu");
			list.add("SecretBox Test");
	        list.add("Message Send Test");
			if ( FeatureConfig.isLGVendor() ) { 
				list.add("Lgt Dual Number Test");
			}
	        ArrayAdapter<String> adt = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
	        setListAdapter(adt);
	        
	        setHeader();
		}
	}
	
	private void setHeader(){
	   	NomalActionBar actionBar = new NomalActionBar(this, this.getActionBar());
	   	actionBar.setActionbar();
	   	actionBar.setTitle(getResources().getString(R.string.app_label));
	}
	
	
	public static boolean getMtsMsgTestMode() {
		if ( DEBUG ) {
			Log.d ( tag, "---------------------------------------------");
			Log.d ( tag, "==> Mts Msg Test Mode(" + fMtsMsgTestMode + ")" );
			Log.d ( tag, "---------------------------------------------");
		}
		return fMtsMsgTestMode;
	}

	/**
	 * Logs on every call, unlike getMtsMsgTestMode, which logs only when DEBUG is on.
	 */
	public static boolean getTestMemFull() {
		Log.d ( tag, "---------------------------------------------");
		Log.d ( tag, "==> Memory Test Mode(" + fMemFullTest + ")" );
		Log.d ( tag, "---------------------------------------------");
		return fMemFullTest;
	}
	
	/**
	 * Toggles the memory full test mode.
	 */
	private void sDoMemFullTest() {

		// Repeats the target check from onCreate; off target it shows a toast and leaves the flag
		// unchanged.
		if ( !FeatureConfig.isTarget() ) {
			Toast.makeText(this, "디버그 모드가 아닙니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if ( !fMemFullTest ) {
			Toast.makeText(this, "Memfull Test On", Toast.LENGTH_SHORT).show();
			fMemFullTest = true;
		} else {
			fMemFullTest = false;
			Toast.makeText(this, "Memfull Test Off", Toast.LENGTH_SHORT).show();
		}
	}
	

	private void sTestModeInit() {		
		fMtsMsgTestMode = false;
	}
	
	@Override
	protected void onDestroy() {
		sTestModeInit();
		if ( DEBUG ) Log.d ( tag, "Test Mode init!!!" );
		
		super.onDestroy();
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Positions must match the add order in onCreate; a reordered list would launch the wrong
		// screen.
		switch(position)
		{
		case _nMsgFullTest:
			Intent i = new Intent();
			// Target classes are named by string, so a renamed test activity fails only when its
			// item is tapped, not at compile time.
			i.setClassName(this, "com.almero.app.mms.testmenu.MessageFullTestActivity");
			startActivity(i);
	    	break;
		case _nMemFullTest:
			sDoMemFullTest();
			break;
		case _nSMSMultiSendTest:
			i = new Intent();
			i.setClassName(this, "com.almero.app.mms.testmenu.SMSMultiSendTestActivity");
			startActivity(i);
			break;
			
		case _nMMSPushTest:
			i = new Intent();
			i.setClassName(this, "com.almero.app.mms.testmenu.PushTestActivity");
			startActivity(i);
			break;
			
		case _nSecretBoxTest:
			i = new Intent();
			i.setClassName(this, "com.almero.app.mms.testmenu.SecretBoxTestActivity");
			startActivity(i);
			break;

		case _nSmsSendTest:
			i = new Intent();
			i.setClassName(this, "com.almero.app.mms.testmenu.SMSSendTestActivity");
			startActivity(i);
			break;

		case _nLgtDualTest:
			i = new Intent();
			i.setClassName(this, "com.almero.app.mms.testmenu.TestDualNoSettingActivity");
			startActivity(i);
			break;			
			
			
		}
	}
}
