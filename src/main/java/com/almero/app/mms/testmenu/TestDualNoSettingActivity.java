/*
 * A test screen for viewing and setting a second line number. Each onResume reads the current
 * line-2 number from TelephonyManager through TelephonyManagerEx, puts it in a phone-type edit box
 * and shows it in a toast. onClick reacts only to dualNoOkButton, passing the edited text to
 * InvokeClassPreload.setLine2Number and reporting the result in a toast.
 */
package com.almero.app.mms.testmenu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.TelephonyManagerEx;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.almero.app.mms.InvokeClassPreload;
import com.almero.app.mms.R;
import com.almero.app.mms.util.Toast;

public class TestDualNoSettingActivity extends Activity implements View.OnClickListener{		
	private EditText m_dualNoEditText;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.test_dual_no_setting_activity);
        
        init();
    }
    
    protected void onResume() {
    	// This runs on every resume, so the field is refilled from the stored value whenever the
    	// screen comes back.
    	setInfoView();
        super.onResume(); 	
    }    
    
    protected void onDestroy() {        
    	super.onDestroy();  
    }
    
    protected void onPause() {   	
    	super.onPause();     	
    }
    
    private void init() {
    	setTitle("Set Dual No");
    	
    	m_dualNoEditText = (EditText)findViewById(R.id.dualNoEditBox);
    	m_dualNoEditText.setInputType(InputType.TYPE_CLASS_PHONE);
    	m_dualNoEditText.requestFocus();
    	
    	// Keeps the keyboard visible and resizes the window so the input box is not hidden.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|
    			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    	 	
    }
    
    private void setInfoView() {
    	TelephonyManager tmgr = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    	
    	String szDualNo = TelephonyManagerEx.getLine2Number(tmgr);
    	
    	// An empty stored number leaves the box as it is, but the toast below is still shown.
    	if (TextUtils.isEmpty(szDualNo) == false) {
    		m_dualNoEditText.setText(szDualNo);
    		// Puts the cursor after the last digit, for example an 11-digit number gives selection
    		// 11.
    		m_dualNoEditText.setSelection(szDualNo.length());
    	}
    	
    	Toast.makeText(this, "Dual Number : " + szDualNo, android.widget.Toast.LENGTH_SHORT).show();
    }
    
    private boolean setDualNo(String a_szDualNo) {
    	boolean isSet = false;
    	
    	// Empty input returns false without calling the setter, so only non-empty text reaches
    	// setLine2Number.
    	if (TextUtils.isEmpty(a_szDualNo) == false) {
    		isSet = InvokeClassPreload.setLine2Number(a_szDualNo);
    	}
    	
    	return isSet;
    }

	@Override
	public void onClick(View a_view) {
    	if (a_view.getId() == R.id.dualNoOkButton) {
    		String szDualNo = m_dualNoEditText.getText().toString();    		
    		boolean isSet = setDualNo(szDualNo);
    		
    		if (isSet == true) {    			
    			Toast.makeText(this, "it's saved to be dual number. (" + szDualNo + ")", android.widget.Toast.LENGTH_SHORT).show();
    		}
    		else {
    			Toast.makeText(this, "invalid number..\n"
    					+ "it's saved to be non dual number", android.widget.Toast.LENGTH_SHORT).show();
    		}
    	}
	}
}
