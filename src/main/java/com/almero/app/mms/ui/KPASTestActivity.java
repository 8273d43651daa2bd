/*
 * Provides a test screen for a KPAS message ID, which SettingEnvPersister keeps as one string of
 * the form "<flag>,<id>". init reads that string, sets the switch from the flag and shows the ID.
 * It shows the stored display text only when that text's leading ID matches. Turning the switch on
 * enables the edit box and the Done action. Done writes "1,<id>" or "0,", clears the stored
 * display text and closes the screen, while Cancel closes without saving.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.util.Log;

public class KPASTestActivity extends Activity implements  CompoundButton.OnCheckedChangeListener {

    private Switch mOnOff;
    private EditText nMessageIDEditText;
    protected TextView mTextView;
    /**
     * Both arrays hold the split stored strings; for "1,4370" mMessageID is ["1","4370"].
     */
    String mMessageID[] = null;
    String mMessageText[] = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_kpas_message_activity);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nMessageIDEditText.clearFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void init() {
        setTitle(" KPAS Test");
        nMessageIDEditText = (EditText) findViewById(R.id.MessageIDEditBox);
        nMessageIDEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        nMessageIDEditText.requestFocus();
        
        mOnOff = (Switch) findViewById(R.id.kpas_OnOff);
        // The listener is registered before the setChecked calls below, so setChecked(true) runs
        // onCheckedChanged and enables the edit box and Done. setChecked(false) on an already
        // unchecked switch fires nothing, so both stay disabled.
        mOnOff.setOnCheckedChangeListener(this);
        nMessageIDEditText.setEnabled(false);
        nMessageIDEditText.setText("");
        
        View view = findViewById(R.id.action_cancel);
        view.setOnClickListener(mActionBarListener);
        view = findViewById(R.id.action_done);
        view.setOnClickListener(mActionBarListener);
        setEnableActionView(false);
        
        mTextView = (TextView) findViewById(R.id.display_message_text);
        // Stored as "<on/off flag>,<message id>"
        mMessageID = SettingEnvPersister.getHiddenMenuSetMessageIDInKPAS().split(",");
        if( mMessageID[0].equals("1") ){
    		mOnOff.setChecked(true);
    		// "1," splits to just ["1"] because split drops trailing empty strings, so the switch
    		// turns on but no ID is filled in.
    		if ( mMessageID.length == 2 )
    		{
    			mMessageID[1] = mMessageID[1].trim();
    			nMessageIDEditText.setText(mMessageID[1]);
    			String getMessageText = SettingEnvPersister.getHiddenMenuDisplayMessageTextInKPAS();
    			mTextView.setText("");
    			if ( getMessageText != null )
    			{
    				mMessageText = getMessageText.split(",");
    				// A text with another comma, such as "4370,Hi, there", splits into three parts
    				// and goes to the log branch without being shown.
    				if (mMessageText.length == 2)
    				{
    					if ( mMessageText[0].equals(mMessageID[1] ))
    					{
    						mMessageText[1] = mMessageText[1].trim();
    						mTextView.setText(mMessageText[1]);
    					}
    				} 
    				else {
    					Log.e("KPASTestActivity", "mMessageText.length :"+mMessageText.length);
    				}
    			}
    			else {
    				Log.e("KPASTestActivity", "getMessageText == null");
    			}
    		}
    	}
    	else {
    		mOnOff.setChecked(false);
    	}
    }

    private View.OnClickListener mActionBarListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.action_done:
            	saveSetMessageID();
            	finish();
                break;
            case R.id.action_cancel:
            	finish();
                break;
            default:
                break;
            }
        }
    };
    private void setEnableActionView(boolean enable) {
        findViewById(R.id.action_done).setEnabled(enable);
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if( isChecked )
		{
			// Setting the switch to the value it already has does not fire the listener again.
			// Done stays enabled after switching off, so an "off" state can still be saved.
			mOnOff.setChecked(true);
			nMessageIDEditText.setEnabled(true);
			setEnableActionView(true);
		}
		else {
			mOnOff.setChecked(false);
			nMessageIDEditText.setEnabled(false);
		}
	}
	
	private void saveSetMessageID() {
        String mMessageID = null;
        if (mOnOff.isChecked()) {
        	nMessageIDEditText.getText().toString();
            mMessageID = String.format("%s,%s", "1", nMessageIDEditText.getText().toString() );
        } else {
        	mMessageID = String.format("%s,", "0");
        }
		SettingEnvPersister.setHiddenMenuSetMessageIDInKPAS(mMessageID);
		SettingEnvPersister.setHiddenMenuDisplayMessageTextInKPAS("");
	}
	
}
