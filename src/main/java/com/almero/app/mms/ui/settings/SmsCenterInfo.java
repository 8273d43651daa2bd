/*
 * Shows and edits the SMS service-centre (SMSC) address held by the phone's SMS manager. onCreate
 * builds the header and confirm button, then reads the current address with showSMSSCAddress, and
 * only then attaches the length filter and text watcher to the field. In read-only mode (KT vendor
 * or no SIM) the keyboard stays hidden, the field is locked and the confirm button is gone.
 * Otherwise, pressing confirm runs saveSMSSCAddress and closes the screen. The split parts of the
 * address read at start-up are kept in mSms_center_addr, and the save step uses them to choose the
 * output format.
 */
package com.almero.app.mms.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemProperties;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.ui.ConfirmButtonEF78;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.RecycleUtils;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsCenterInfo extends Activity {
	private final static String TAG = "SmsCenterInfo";
	private final static int TOAST_TIME = 1000;
	private Context mContext;
	private EditText mSmsCenterNum;
	TelephonyManager telephonyManager;
	/**
	 * Parts of the SMSC string after splitting on commas: index 0 is the number, and index 1 is
	 * the trimmed type when there are exactly two parts. It stays null until a read succeeds, and
	 * its length later decides whether the saved string carries a type.
	 */
	String mSms_center_addr[] = null;	
	ConfirmButtonEF78 confirmButton;
	private int cardType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_sms_center_info);
        // The same read-only test is repeated in this method and in showSMSSCAddress, so the
        // keyboard, the button visibility and the field's editability stay in step.
        if(FeatureConfig.isKTVendor() || SystemHelpers.isSimStateABSENT()){
           	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }else{
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        mContext = getApplicationContext();

		mSmsCenterNum = (EditText) findViewById(R.id.sms_center_address);
	
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		cardType = SystemProperties.getInt("telephony.uicc.cardtype",0);

        // setHeader must come first, because it creates confirmButton, which the visibility branch
        // and setEnableActionView below dereference.
        setHeader();
		showSMSSCAddress();
		// The filter and watcher are attached only after showSMSSCAddress has set the initial
		// text. That text therefore skips the length limit and fires no watcher callback.
		mSmsCenterNum.setFilters(new InputFilter[] { mInputFilter });
		mSmsCenterNum.setInputType(EditorInfo.TYPE_CLASS_PHONE);
		mSmsCenterNum.addTextChangedListener(mWatcher);
		mSmsCenterNum.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		
		
		if(FeatureConfig.isKTVendor() || SystemHelpers.isSimStateABSENT()){
			confirmButton.setVisibility(View.GONE);
		}else{
			confirmButton.setVisibility(View.VISIBLE);
		}
		// The watcher was not attached when the initial text was set, so the button state is set
		// here by hand. An empty or failed read leaves confirm disabled.
		setEnableActionView();
		
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// Dropping focus on each resume keeps the cursor out of the field until the user taps it.
		mSmsCenterNum.clearFocus();
	}

    @Override
	public void onDestroy() {
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
		mContext = null;
	}

	private void setHeader(){
        NomalActionBar nomalActionBar = new NomalActionBar(SmsCenterInfo.this, getActionBar());
        nomalActionBar.setActionbar();
        nomalActionBar.setTitle(getResources().getString(R.string.str_sms_center));
        
		confirmButton = new ConfirmButtonEF78(findViewById(R.id.bottom_delete_layout));
		confirmButton.setConfirmClickListener(mActionBarListener);
	}
	
	/**
	 * Confirm is enabled only while the field holds at least one character. The watcher calls this
	 * method on every edit.
	 */
	private void setEnableActionView(){
		if(mSmsCenterNum !=null){
			if(mSmsCenterNum.length()>0)
				confirmButton.setConfirmEnabled(true);
			else
				confirmButton.setConfirmEnabled(false);
		}
	}

	/**
	 * Saving and closing happen in order. The screen finishes even when the save shows an error
	 * toast, so the error text written into the field is never seen.
	 */
	private View.OnClickListener mActionBarListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			saveSMSSCAddress();
			SmsCenterInfo.this.finish();
		}
	};

	private TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			setEnableActionView();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	private InputFilter mInputFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			int removeLen = 0;
			// Net growth of the text: inserted length minus replaced length. For example, typing
			// one character over a one-character selection gives 1 + dstart - dend = 0, so nothing
			// is checked.
			int totalLen = end - start + dstart - dend;

			if (totalLen > 0) {// only when the text gets longer
				int keepLen = StringUtils.getLengthKsc5601(dest.toString());				
				String inputStr;//current num string
				int maxLen = 0;//max input length
				if(mSmsCenterNum.getText() == null || mSmsCenterNum.getText().length() == 0){
					inputStr = source.toString(); 
				}
				else
				{
					// With the cursor at the start, the new source decides the leading '+'.
					// Otherwise the current field text (before this edit) does.
					if(dstart==0){//when edittext cursor is front
						inputStr = source.toString(); 	
					}else{//when edittext cursor is back					
						inputStr = mSmsCenterNum.getText().toString(); 	
					}
				}
				// A leading '+' allows 21 measured units instead of 20.
				if(inputStr.charAt(0)=='+'){//a leading '+' allows one more character
					maxLen = 21;
				} else {
					maxLen = 20;
				}
				
				// A fast check: the growth doubled plus the existing measured length. For example,
				// with keepLen 18 and one typed character, 2 + 18 = 20 does not exceed 20, so the
				// edit passes without further work.
				if (totalLen > 0 && totalLen * 2 + keepLen > maxLen) {
					if (dstart < dend) {
						String subString = dest.subSequence(dstart, dend)
								.toString();
						removeLen = StringUtils.getLengthKsc5601(subString);
					}

					// Room left is the limit minus the kept text, plus back whatever the edit
					// replaces. For example, maxLen 20, keepLen 19 and nothing selected give 1.
					int maxLeftLen = maxLen - keepLen + removeLen;
					String resultString = null;

					totalLen = StringUtils.getLengthKsc5601(source.toString());
					// Only when the source measures more than the room left is it cut to fit and
					// the user warned. Returning null otherwise accepts the source unchanged.
					if (maxLeftLen < totalLen) {						
						showToast(getString(R.string.str_input_less_num));
						resultString = StringUtils.getLimitString(source.toString(),
								maxLeftLen, true);
					}

					return resultString;
				}
			}
			return null;
		}
	};

	private void showSMSSCAddress() {
	    if(FeatureConfig.isKTVendor() || SystemHelpers.isSimStateABSENT()){
			// read-only for KT vendor or when no SIM card is present
			mSmsCenterNum.setEnabled(false);
			mSmsCenterNum.setCursorVisible(false);
			mSmsCenterNum.setClickable(false);
			mSmsCenterNum.setFocusable(false);
			mSmsCenterNum.setFocusableInTouchMode(false);
	    }

		try {
			// getSmscAddress is split on commas. If it returns null, the NullPointerException
			// lands in the catch below like any other read failure.
			mSms_center_addr = SmsManager.getDefault().getSmscAddress().split(",");
			
			if(mSms_center_addr.length == 2) {
				mSms_center_addr[1] = mSms_center_addr[1].trim();
			}
			
			// Takes the first run of optional '+' signs followed by digits. For example, a part
			// such as "+1234" inside quotes becomes +1234. If nothing matches, the field stays
			// empty.
			Pattern p = Pattern.compile("\\+*\\d+");
			Matcher m = p.matcher(mSms_center_addr[0]);
			if (m.find()) {
				mSms_center_addr[0] = mSms_center_addr[0].substring(m.start(), m.end());
				mSmsCenterNum.setText(mSms_center_addr[0]);
			}
		} catch (Exception e) {
			Log.e(TAG, "showSMSSCAddress : access Error");
			// On failure the field shows an error text. Its length makes the confirm button
			// enabled once the watcher is attached, but saving it is refused by the character
			// check.
			mSmsCenterNum.setText("read error !! ");
			showToast(getString(R.string.str_scsmsaddr_sim_read_error));			
		}
	}
	
	private void saveSMSSCAddress() {
		String sms_center_addr;
		String inputString = mSmsCenterNum.getText().toString();
		// Empty input saves nothing, and the screen still closes.
		if (inputString.length() == 0) {
			return;
		}else if (!inputString.matches("[1234567890+]+")) {
			Pattern p = Pattern.compile("[^1234567890+]+");
			Matcher m = p.matcher(inputString);
			if (m.find()) {
				showToast(getString(R.string.str_scsmsaddr_sim_save_error));
				return;
			}
		}
		
		try {
			// 145: international number type, 129: unknown number type
			if(mSms_center_addr.length == 2 && mSmsCenterNum.getText().toString().contains("+")) {
				mSms_center_addr[1] = "145";
			}
			else if(mSms_center_addr.length == 2) {
				mSms_center_addr[1] = "129";
			}
			
			// The number is always wrapped in double quotes, with ",type" appended only in the
			// two-part case. For example, +1234 gives "+1234",145.
			if(mSms_center_addr.length == 2) {
				sms_center_addr = String.format("\"%s\",%s", mSmsCenterNum.getText().toString(), mSms_center_addr[1]);
			}
			else {
				sms_center_addr = String.format("\"%s\"", mSmsCenterNum.getText().toString());
			}
			// If the earlier read failed, mSms_center_addr is still null, so the length checks
			// above throw into this catch before anything is written.
			SmsManager.getDefault().setSmscAddress(sms_center_addr);
		}catch (Exception e) {
			Log.e(TAG, "saveSMSSCAddress : access Error");
			mSmsCenterNum.setText("update error !! ");
			showToast(getString(R.string.str_scsmsaddr_sim_read_error));
		}
	}	

	private void showToast(String string) {
		// Uses the application context stored in onCreate.
		Toast.makeText(mContext, string, TOAST_TIME).show();
	}
	
	
}
