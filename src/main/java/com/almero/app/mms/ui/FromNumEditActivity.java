/*
 * Lets the user edit a sender ("from") number and return it to the calling activity. The starting
 * number and an SMS-only flag come from the launching intent. An input filter rejects separator
 * characters, rejects '@' in SMS-only mode and caps the length as text is typed. The confirm
 * button validates the text as a phone number or, on one vendor, an email address, then sends it
 * back through the same intent. A handler shows the soft keyboard shortly after resume and hides
 * it on pause.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;

import java.util.Locale;

public class FromNumEditActivity extends Activity {
	
	static final String TAG = "FromNumEditActivity";
	
	private Context mContext;
	private EditText mFromNumEdit;
	private String mNumber = null;
	private boolean mIsSmsOnly = false;
	
	private final int EVENT_ASYNC_OPEN_SW_KEYBOARD=1;
	private final int EVENT_ASYNC_CLOSE_SW_KEYBOARD=2;
	
	/**
	 * The confirm handler tests validity with "greater than FROM_WRONG_NUM", so both valid codes
	 * must stay above this value.
	 */
	private final int FROM_WRONG_NUM = 0;
	private final int FROM_VALID_NUM = 1;
	private final int FROM_VALID_EMAIL = 2;
	
	/**
	 * Holds the locale language seen at creation; onConfigurationChanged keeps it in step with the
	 * current configuration.
	 */
	private String m_SettingLanguageString = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.from_editor);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE 
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		Intent intent = getIntent();
		// Must run before setEditor, which writes mNumber into the editor; with no extras, mNumber
		// stays null and mIsSmsOnly stays false.
		handleIntent(intent);
		
		mContext = getApplicationContext();
		mFromNumEdit = (EditText)findViewById(R.id.from_editor);
		mFromNumEdit.setInputType(InputType.TYPE_CLASS_PHONE); // Phone number input
		mFromNumEdit.setPrivateImeOptions("com.almero.skyime.mode=num");
		
		InputFilter inputFilter = new FromNumInputFilter();
		// Installed before setEditor, so the initial number passed to setText also goes through
		// the filter.
		mFromNumEdit.setFilters(new InputFilter[]{inputFilter});
		
		setHeader();
		setEditor();
		
		m_SettingLanguageString = getResources().getConfiguration().locale.getLanguage();
		
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
		// The 500 ms delay gives the window time to attach before showSoftInput is asked to show
		// the keyboard for the editor.
		mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_OPEN_SW_KEYBOARD, 500);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_CLOSE_SW_KEYBOARD, 0);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
        
	    final Locale SettingLanguageLocale = newConfig.locale;
        final String SettingLanguageString = SettingLanguageLocale.getLanguage();
        
        if (!m_SettingLanguageString.equals(SettingLanguageString)) {
            m_SettingLanguageString = SettingLanguageString;
        }
	    
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { 
		
	    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){

	    }
	}
	
	/**
	 * Fill in the number and move the cursor to the end of the editor.
	 */
	private void setEditor() {
		if (!TextUtils.isEmpty(mNumber)) {
			mFromNumEdit.setText(mNumber);
		}
		// Added after setText, so filling in the starting number does not reach the watcher.
		mFromNumEdit.addTextChangedListener(mTextEditorWatcher);
		// Places the cursor after the last character; with no starting number the length is 0.
		mFromNumEdit.setSelection(mFromNumEdit.length());
	}
	
	/**
	 * Read the from number and the SMS-only flag from the intent.
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		Bundle extra = intent.getExtras();
		
		if (extra != null) {
			mNumber = intent.getStringExtra("edit_fromnum");
			mIsSmsOnly = intent.getBooleanExtra("smsonly", false);
		}
	}
	
	/**
	 * Display the title of the view and the confirmation button at the bottom
	 */
	private void setHeader() {
		final NomalActionBar actionBar = new NomalActionBar(this, getActionBar());
		actionBar.setActionbar();
		actionBar.setTitle(getResources().getString(R.string.menu_from_num_view));
		
		final ConfirmButtonEF78 confirmButton = new ConfirmButtonEF78(findViewById(R.id.bottom_delete_layout));
		confirmButton.setConfirmClickListener(mActionBarListener);
	}
	
	private void procSave() {
		Intent intent = getIntent();
		// Reuses the launching intent, overwriting its "edit_fromnum" extra with the confirmed
		// value before returning it as the result.
		intent.putExtra("edit_fromnum", mNumber);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * InputFilter for From Number
	 */
	private class FromNumInputFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			
			CharSequence sequence = null;
			// Builds what the field would hold after the edit, so the length check below can look
			// at the leading character of the result.
			StringBuilder sbFromNum = new StringBuilder(dest);
			//start, end    : range of the new text in source.
			//dstart, dend  : range of dest being replaced.
			if ((TextUtils.indexOf(source, '@', start, end) != -1) && (mIsSmsOnly  == true)) {
				// Drops the whole inserted chunk, not only the '@', whenever it contains one in
				// SMS-only mode.
				Toast.makeText(mContext, R.string.str_sms_only_mode, android.widget.Toast.LENGTH_LONG).show();
				sequence = "";
			} else if (source.equals(" ") || source.equals(",") || source.equals(";") || source.equals("\t") || source.equals(".")) {
				sequence = "";
			} else {
				sbFromNum.replace(dstart, dend, source.toString());
				
				// Returning null from an InputFilter accepts source unchanged, so sequence stays
				// null whenever the edit fits.
				int mMaxLen = MmsConfig.getXFromNumMaxLength();
				
				if (!TextUtils.isEmpty(sbFromNum.toString())) {
					//If from number field is International Code
					if (sbFromNum.charAt(0) == '+') {
						// A leading '+' does not count toward the limit; the toast below still
						// shows the unadjusted limit.
						mMaxLen++;
					} 
					int remlen = 0;
					int editText = dest.length();
					if (dstart < dend) {
						remlen = dend - dstart;
					} 
					//adjust restriction of MAX length to replace
					int restrict = (mMaxLen - (editText - remlen));
	
					//If length is beyond the restriction of MAX length 
					if (restrict < source.length()) {
						int maxNumLen = MmsConfig.getXFromNumMaxLength();
						//Maximum length pop-up
						String maxLenText = mContext.getString(R.string.str_max_from_num, maxNumLen);
						Toast.makeText(mContext, maxLenText, android.widget.Toast.LENGTH_LONG).show();
						
						//If length is beyond the restriction of MAX length
						if (sbFromNum.length() > mMaxLen && restrict < 0) {
							mFromNumEdit.setText(sbFromNum.subSequence(0, mMaxLen));
						} else {
							// Keeps only the part that fits; in the example above, "12" is
							// inserted and the final "3" is dropped.
							sequence = source.subSequence(start, start + restrict);
						}	
					}
				} else {
					sequence = source;
				}
			}	

			return sequence;
		}
	}

	/**
	 * TextWatcher for editor
	 */
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	/**
	 * Determines whether a phone number or email address is From from the given
	 * string.
	 */
	public boolean isEmailFromNum() {
		// True as soon as any '@' is present, whatever the rest of the text is.
		return TextUtils.indexOf(mFromNumEdit.getText().toString(), '@') != -1;
	}
	
	/**
	 * Returns FROM_VALID_NUM, FROM_VALID_EMAIL or FROM_WRONG_NUM for the entered from address.
	 */
	public int isValidAddress() {
		int result = FROM_WRONG_NUM;
		final String mFrom = mFromNumEdit.getText().toString();
		
		if (StringUtils.isValidPhoneNumber(mFrom)) {
			result = FROM_VALID_NUM;
		} else if (FeatureConfig.isKTVendor() && Telephony.Mms.isEmailAddress(mFrom)) {
			result = FROM_VALID_EMAIL;
		}
		
		return result;
	}
	
	private void changeWrongFromNumColor() {
		final String mFrom = mFromNumEdit.getText().toString();
		final int len = mFrom.length();
		// When the returned builder is empty, the editor is left as it is.
		final SpannableStringBuilder sb = StringUtils.wrongCharSetColorSpan(mFrom);
		if (!TextUtils.isEmpty(sb)) {
			mFromNumEdit.setText(sb);
			// setText moves the cursor, so it is put back at the end using the length read before
			// the text was replaced.
			mFromNumEdit.setSelection(len);
		}
		
	}
	
	/**
	 * Confirm button click listener
	 */
	private View.OnClickListener mActionBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String mStr = mFromNumEdit.getText().toString();
			
			if (TextUtils.isEmpty(mStr)) {
				Toast.makeText(mContext, R.string.need_from_num, android.widget.Toast.LENGTH_LONG).show();
			} else {
				final int isValid = isValidAddress();	
				if (isValid > FROM_WRONG_NUM) {
					if (isValid == FROM_VALID_NUM) {
						// After dashes are removed, a number starting with '+' is not saved: every
						// '+' is stripped, the editor is refilled and the user must press confirm
						// again.
						mNumber = StringUtils.removeDesh(mStr);
						if (mNumber.startsWith("+")) {
							mNumber = mNumber.replace("+", "");
							mFromNumEdit.setText(mNumber);
							Toast.makeText(mContext, R.string.str_no_plus_code_symbol, android.widget.Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						// Email addresses are saved exactly as typed, with no dash removal.
						mNumber = mStr;
					}
					procSave();
				} else {
					// Marks the characters that make the text invalid before showing the error
					// toast; nothing is saved.
					changeWrongFromNumColor();
					Toast.makeText(mContext, R.string.wrong_from_num, android.widget.Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	/**
	 * Created with the Activity's construction, so messages are handled on that thread's looper;
	 * onResume and onPause post to it so keyboard calls run from the message queue.
	 */
	private final Handler mAsyncTrick = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case EVENT_ASYNC_OPEN_SW_KEYBOARD: {
					final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mFromNumEdit, 0);
					break;
				}	
				case EVENT_ASYNC_CLOSE_SW_KEYBOARD: {
					final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mFromNumEdit.getWindowToken(), 0);
					break;
				}	
			}
		}
	};
}
