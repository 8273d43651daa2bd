/*
 * Lets the user enter or edit one spam number or spam text, checks the input as it is typed, and
 * saves it through SpamManagePersister. onCreate reads the intent in loadSpamData, builds the
 * action-bar title and byte counter in setHeader, then attaches the input filter and text watcher
 * in setSpamEditor; setHeader must run before setSpamEditor because setTextCounter writes to the
 * counter view that setHeader creates. Confirm sends the text to procDone, which adds or updates
 * the entry and hands the persister's result to procRetValue for the toast, the activity result
 * and finishing. Numbers picked from contacts or the call log come back through onActivityResult;
 * a single pick is saved directly and larger picks are saved in bulk by AsyncProcAddSpam.
 */
package com.almero.app.mms.ui.spam;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.provider.spam.SpamField;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.ui.widget.SettingDropBoxView;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

public class SpamEditor extends Activity {
	private final static String TAG = "SpamEditor";
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	
	// Request Code
	private static final int REQUEST_CODE_PHONE_BOOK = 10;
	/**
	 * The three request codes let onActivityResult tell the pickers apart; the add button in
	 * onCreate uses REQUEST_CODE_NEW_PHONEBOOK, whose result may hold either a call-log number
	 * list or picked contacts.
	 */
	private static final int REQUEST_CODE_CALL_LOG	 = 11;
	private static final int REQUEST_CODE_NEW_PHONEBOOK	 = 12;

	/**
	 * Sent with every picker intent as its maximum selection count.
	 */
	private final static int MAXIMUN_ADD_COUNT = 200;
	
	/**
	 * procMenuItem turns these values into the contact, group or call-log picker.
	 */
	public static final int QUICK_CONTACT	= 200;
	public static final int QUICK_CALL_LOG	= 201;
	public static final int QUICK_GROUP		= 202;
	
	/**
	 * Read from the SAVE_MODE extra, defaulting to ADD_MODE. They pick the title, whether the
	 * picker button shows and whether procDone updates or adds, and they are echoed back in the
	 * result intent.
	 */
	public static final int ADD_MODE	= 10;
	public static final int EDIT_MODE	= 11;
	
	/**
	 * Only read for a text entry that already exists: from the spam list the editor stays open,
	 * and from anywhere else it finishes with RESULT_CODE_NOK_AND_MOVE_TO_SPAMBOX.
	 */
	public static final int LOC_SPAM_LIST	= 20;
	public static final int LOC_OTHER_LIST	= 21;
	
	/**
	 * RESULT_CODE_OK equals Activity.RESULT_OK, so a caller may test either; leaving with the home
	 * button gives the platform's RESULT_CANCELED (0) instead.
	 */
	public static final int RESULT_CODE_OK					= -1;
	public static final int RESULT_CODE_NOK_AND_MOVE_TO_SPAMBOX	= -2;
	public static final int RESULT_CODE_NOK 				= -3;
	
	/**
	 * loadSpamData calls length and equalsIgnoreCase on the key and type extras without a null
	 * check, so a caller must send both.
	 */
	public static final String SPAM_KEY			= "spam_key";
	public static final String SPAM_TYPE		= "spam_type";
	public static final String SPAM_ID			= "spam_id";
	public static final String SPAM_CHECK_TYPE	= "spam_check_type";
	
	public static final String CALL_LOCATION		= "call_location";
	public static final String SAVE_MODE			= "save_mode";
	public static final String OLD_SPAM_DELETED	= "old_spam_deleted";

	private Context 			mContext = null;
	private EditText 			mSpamEditor = null;
	private TextView 			mTextCount = null;
	private ImageButton 		mSelBtn = null;
	private ImageButton 		mClrBtn = null;
	private View				mDivider = null;
	private SettingDropBoxView	mSelectedCheckType = null;
	
	/**
	 * Byte limit that turns the counter red; the input filter asks SpamManagePersister for its own
	 * limit, computed from the text.
	 */
	private int					mMaxSpamLength;
	private int					mSaveMode;
	private int					mCallLocation;
	/**
	 * Row id passed to updateSpam in edit mode; 0 when the extra is absent.
	 */
	private long				mSpamID;
    // Return value from SpamManagePersister
	private int retValue;

    private boolean				mQuickPopup   = false;
    /**
     * The key as received, emptied if it held any supplementary character; procDone compares the
     * edited text with it to spot an unchanged edit.
     */
    private String				mSpamKey      = null;
    /**
     * Set by procDone so the duplicate prompt and the result toasts can still use the saved key
     * after procDone returns.
     */
    private String				mNewSpamKey   = null;
    private String				mSpamType     = null;
    /**
     * Labels of the check types, indexed by check type minus one, since check types are numbered
     * from 1.
     */
    private String[]      		mCheckTypeConditions = null;
    private int					mCheckType    = SpamField.CHECK_TYPE_EQUAL;
    /**
     * The check type that is saved. showCheckType changes it, while mCheckType keeps the received
     * value so procDone can tell whether the type changed.
     */
    private int					mNewCheckType = SpamField.CHECK_TYPE_EQUAL;
    
	private final int EVENT_ASYNC_OPEN_SW_KEYBOARD = 1;
	private final int EVENT_ASYNC_CLOSE_SW_KEYBOARD = 2;
	/**
	 * Runs keyboard show and hide as messages on the handler's looper. onResume posts the show 500
	 * ms later, while onPause, the Enter key and createDialog post the hide with no delay.
	 */
	private final Handler mAsyncTrick = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_ASYNC_OPEN_SW_KEYBOARD:
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mSpamEditor, 0);
			} break;
				
			case EVENT_ASYNC_CLOSE_SW_KEYBOARD:
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSpamEditor.getWindowToken(), 0);
			} break;
			
			default: break;
			}
		};
	};

	/**
	 * Shared by createDialog and showCheckType; each returns early while the dialog held here is
	 * showing, so the two never stack.
	 */
	private AlertDialog					mInfoDialog;

	/**
	 * Order matters here. mSpamEditor and mSelectedCheckType must be looked up before loadSpamData
	 * configures them, loadSpamData must set mSpamType and mSaveMode before setHeader reads them,
	 * and setHeader must create mTextCount before setSpamEditor updates it.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.spam_editor);

		// Keeps the soft keyboard up and resizes the layout to fit above it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mContext = this;
        
        mSpamEditor = (EditText) findViewById(R.id.spam_editor);
        mClrBtn = (ImageButton)findViewById(R.id.clear_button);
        mClrBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going through setText fires the watcher, so the counter drops to 0 Bytes, the
				// clear button hides and the confirm item disappears.
				mSpamEditor.setText("");
			}			
		});
        mDivider = findViewById(R.id.divider);
        mSelBtn = (ImageButton)findViewById(R.id.add_from_contact);
		mSelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Add SpamBox to Number from PhoneBook, CallLog
				mSelBtn = null;
                // The pick returns under REQUEST_CODE_NEW_PHONEBOOK; onActivityResult decides from
                // its extras whether it came as a call-log list or as contacts.
                Intent intent = new Intent("com.almero.app.contacts.action.SELECT_RECIPIENT");
				intent.putExtra("multicheck", true);
				intent.setType("vnd.android.cursor.dir/phone_v2");
				intent.putExtra("maxCount", MAXIMUN_ADD_COUNT);
				startActivityForResult(intent, REQUEST_CODE_NEW_PHONEBOOK);
			}
		});
		mSelectedCheckType = (SettingDropBoxView)findViewById(R.id.spam_num_check_type);
		
		loadSpamData();
		setHeader();
		
		// The picker button is only offered when adding a spam number.
		if(mSaveMode == EDIT_MODE || !mSpamType.equalsIgnoreCase("spamnum")) {
			mSelBtn.setVisibility(View.GONE);
			mDivider.setVisibility(View.GONE);
		}
		setSpamEditor();
		// Runs last so the confirm item's visibility matches the starting text.
		setEnableActionView();
    }

    /**
     * The menu is cleared first so that inflating it again cannot add the items twice.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retVal = true;
		if(menu == null) return true;
		else menu.clear();

		getMenuInflater().inflate(R.menu.spam_register_menu, menu);

		retVal = super.onCreateOptionsMenu(menu);
		return retVal;
	}
    
    /**
     * Shows confirm only while the editor holds text; the watcher calls invalidateOptionsMenu on
     * every change, so this runs again each time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if(mSpamEditor != null) {
    		if(mSpamEditor.length() > 0) menu.findItem(R.id.menu_confirm).setVisible(true);
    		else menu.findItem(R.id.menu_confirm).setVisible(false);
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_OPEN_SW_KEYBOARD, 500);
	}
    
    @Override
	protected void onPause() {
		super.onPause();
		mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_CLOSE_SW_KEYBOARD, 0);
	}
    
	/**
	 * Copies the intent extras into fields and sets up the editor for the spam type. Numbers get a
	 * phone keyboard, a vendor-specific byte limit and the check-type drop box; text gets a text
	 * keyboard, the text limit and no drop box. A null intent finishes the activity.
	 */
	private void loadSpamData() {
        Intent i = getIntent();
        if(i != null) {
        	mSaveMode       = i.getIntExtra(SAVE_MODE, ADD_MODE);
        	mCallLocation   = i.getIntExtra(CALL_LOCATION, LOC_SPAM_LIST);
        	mSpamID			= i.getLongExtra(SPAM_ID, 0);
	        mSpamKey      	= i.getStringExtra(SPAM_KEY);
	        // Filter Emoji
	        for (int j = 0;j < mSpamKey.length();j++) {
	        	// A single supplementary character, such as an emoji above U+FFFF, empties the
	        	// whole key rather than being stripped. At its high surrogate codePointAt returns
	        	// the full code point, so "ab" followed by an emoji is caught at index 2.
	        	if (Character.isSupplementaryCodePoint(mSpamKey.toString().codePointAt(j))) {
	        		mSpamKey = "";
		        	break;
	        	}
	        }
	        
	        mSpamType	= i.getStringExtra(SPAM_TYPE);
	        mCheckType	= i.getIntExtra(SPAM_CHECK_TYPE, SpamField.CHECK_TYPE_EQUAL);
	        if(mSpamType.equalsIgnoreCase("spamnum")) {
	        	mSpamEditor.setInputType(InputType.TYPE_CLASS_PHONE);
	        	if (!FeatureConfig.isLGVendor()) {
	        		mMaxSpamLength = SpamManagePersister.SPAM_NUM_MAX_LENGTH;
	        	} else {
	        		mMaxSpamLength = SpamManagePersister.LGT_SPAM_NUM_MAX_LENGTH;
	        	}
	        	mCheckTypeConditions = getResources().getStringArray(R.array.spam_num_filtering_conditions);

				mSelectedCheckType.setVisibility(View.VISIBLE);
				mSelectedCheckType.setDropBoxView(getString(R.string.str_spam_num_check_type), "", new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showCheckType();
					}
				});
				// Check type n shows label n-1; for example, a received type of 1 shows the first
				// label.
				mSelectedCheckType.setSubText(mCheckTypeConditions[mCheckType-1]);
	        	
	        	// In add mode mNewCheckType stays CHECK_TYPE_EQUAL whatever check type the intent carried.
	        	if(mSaveMode == EDIT_MODE) mNewCheckType = mCheckType;
	        }
	        else {
	        	// For text, mNewCheckType keeps its CHECK_TYPE_EQUAL default, because only the
	        	// number drop box can change it.
	        	mSpamEditor.setInputType(InputType.TYPE_CLASS_TEXT);
	        	mMaxSpamLength = SpamManagePersister.SPAM_TEXT_MAX_LENGTH;
				mSelectedCheckType.setVisibility(View.GONE);
	        }
	        // The keyboard shows a Done action and never switches to a full-screen extract editor.
	        mSpamEditor.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	        // Enter is consumed on both key down and key up, so no line break is entered; each
	        // event posts a keyboard hide.
	        mSpamEditor.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_CLOSE_SW_KEYBOARD, 0);
						return true;

					default: break;
					}
					return false;
				}
			});
        }
        else finish();
	}
	
	/**
	 * The text is set before the watcher and filter are attached, so the received key is neither
	 * cut by mInputFilter nor counted by the watcher; the explicit setTextCounter call fills the
	 * counter instead.
	 */
	private void setSpamEditor(){
		mSpamEditor.setText(mSpamKey);
		mSpamEditor.addTextChangedListener(mWatcher);
		// Puts the cursor after the last character.
		mSpamEditor.setSelection(mSpamEditor.length());
		setTextCounter(mSpamKey);

        mSpamEditor.setFilters(new InputFilter[] { mInputFilter });
		
	}
	
	private void unsetSpamEditor() {
		mSpamKey = mSpamEditor.getText().toString();
	}
	
	/**
	 * Invalidating makes the framework call onPrepareOptionsMenu again.
	 */
	private void setEnableActionView() {
		invalidateOptionsMenu();
	}
	
	
	/**
	 * setHeader inflates a new title view and points mTextCount at its counter, so later counter
	 * updates go to the new view.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setHeader();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mSpamEditor.length() > 0) {
			outState.putString("savedSpamText", mSpamEditor.getText().toString());
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}
	
	/**
	 * Shows one warning with a Close button; the input filter uses it when typed text is cut. It
	 * hides the keyboard first and does nothing while another dialog held in mInfoDialog is
	 * showing.
	 */
	private void createDialog(int nResId) {

		if (mInfoDialog != null) {
			if (mInfoDialog.isShowing()) {
				return;
			} else {
				mInfoDialog = null;
			}

		}
		
		mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_CLOSE_SW_KEYBOARD, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.str_warning);
		builder.setMessage(getString(nResId));
		builder.setNegativeButton(R.string.str_close, null);
		mInfoDialog = builder.create();

		mInfoDialog.setCancelable(true);
		mInfoDialog.setCanceledOnTouchOutside(false);

		mInfoDialog.show();

	}
	
	/**
	 * Counts the bytes of the EUC-KR encoding, where ASCII characters take 1 byte and Hangul
	 * syllables 2: "010-1234" is 8 bytes, and two Hangul syllables are 4. A null text changes
	 * nothing.
	 */
	private void setTextCounter(String text) {
        int count = 0;
        if (text != null) {
            try {
                // If the charset were unavailable, the exception is only printed and the count
                // stays 0.
                count = text.getBytes("euc-kr").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
    		// An international spam number is counted one byte shorter.
    		if(mSpamType.equalsIgnoreCase("spamnum") && SpamManagePersister.isInternationalNumber(text)) count-=1;
            mTextCount.setText(count+" Bytes");

            // Going over the limit only turns the counter red; nothing here removes text.
            if (count > mMaxSpamLength) {
                mTextCount.setTextColor(getResources().getColor(R.color.text_color_red));
            } else {
                int textColor = getResources().getColor(R.color.spam_counter_text_color);
                mTextCount.setTextColor(textColor);
                mClrBtn.setVisibility(View.GONE);
            }
            // This decides the clear button last, so it shows for any non-zero count whatever the
            // branch above set.
            if(count > 0) mClrBtn.setVisibility(View.VISIBLE);
            else mClrBtn.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Runs on every edit before the edit reaches the editor. Returning null keeps the edit, ""
	 * drops it, and any other string replaces the inserted text. A spam number may only hold
	 * digits, * # + ; , . - and whitespace, and no entry may take a supplementary character.
	 */
	private InputFilter mInputFilter = new InputFilter() {

		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			String filterText = null;
			String regex = "[0-9*#+;,.\\-\\s]*";
			
			// Characters inserted minus characters replaced: typing one letter gives 1, deleting
			// one gives -1, and replacing two selected characters with one gives -1.
			int different = (end - start) + dstart - dend;
			// Edits that do not grow the text skip the length check and only get the character
			// checks.
			if (different <= 0) {
				for (int i=0;i<source.toString().length();i++) {
					if (Character.isSupplementaryCodePoint(source.toString().codePointAt(i))) {
						Toast.makeText(getApplicationContext(), R.string.str_cancelled_emoji, Toast.LENGTH_SHORT).show();
						return "";
					}
				}
				if (mSpamType.equalsIgnoreCase("spamnum") && !(Pattern.matches(regex, source)) ) {
					Toast.makeText(getApplicationContext(), R.string.str_no_char_spam_num, Toast.LENGTH_SHORT).show();
					return "";
				}
				return null;
			}
			// A lone U+FFFC object replacement character is let through unchecked.
			if(source.length() == 1 && source.charAt(0) == '\uFFFC') {
				return filterText;
			}
			for (int i=0;i<source.toString().length();i++) {
				if (Character.isSupplementaryCodePoint(source.toString().codePointAt(i))) {
					Toast.makeText(getApplicationContext(), R.string.str_cancelled_emoji, Toast.LENGTH_SHORT).show();
					return "";
				}
			}
			if (mSpamType.equalsIgnoreCase("spamnum") && !(Pattern.matches(regex, source)) ) {
				Toast.makeText(getApplicationContext(), R.string.str_no_char_spam_num, Toast.LENGTH_SHORT).show();
				return "";
			}

			int limit = 0;							// 중복되는 문자열을 삭제하기 위해 필요한 Count
			int maxLength = 0;
			int resId = R.string.str_input_less_spam_text;
			// Length of the current text as StringUtils.getLengthKsc5601 measures it; the
			// persister limit is compared against this value.
			int count = StringUtils.getLengthKsc5601(dest.toString());
			String result = null;
			// The text handed to the persister for its limit is the inserted text when the field
			// is empty or the insert is at position 0, and otherwise the whole current text.
			if (mSpamEditor.getText() != null && mSpamEditor.getText().length() != 0) {
				if (dstart == 0) {
					result = source.toString();
				} else {
					result = mSpamEditor.getText().toString();
				}
			} else {
				result = source.toString();
			}
			
			// Each added character is assumed to cost at most 2 bytes, so the edit is kept without
			// measuring when twice the added count plus the current length fits the limit. For
			// example, with a limit of 20 and 18 bytes present, one added character gives 2+18=20
			// and passes, while three give 24 and go on to the exact check.
			if(different > 0 ) {
				// 현재 count가 mMaxSpamLength 이상일 경우 더이상 입력을 받을 수 없어야 한다.
				if(!FeatureConfig.isLGVendor()) {
					maxLength = SpamManagePersister.returnMaxLengthOfSpamKey(mSpamType, result);
				} else {
					maxLength = SpamManagePersister.returnMaxLengthOfSpamKeyforLGU(mSpamType, result);
				}
				// 총 길이가 mMaxSpamLength보다 큰지 점사한다.
				if(different * 2 + count > maxLength) {
					// EditText내에 선택된 부분이 있는 경우
					if (dstart < dend) {
						// Bytes of a selected range that the insertion replaces; those bytes are
						// freed, so they are added back to the room left.
						String tmp = dest.subSequence(dstart, dend).toString();
						limit = StringUtils.getLengthKsc5601(tmp);
					} else {
						limit = 0;
					}
				} else return filterText;
			} else {
				return filterText;
			}
			// 실 입력된 글자 수를 확인한다.
			int iLimited = maxLength - count;								// 최대 입력 길이에서 현재 길이를 뺀 값이다.
			// Room left after removing the replaced range. Continuing the example with no
			// selection, 20-18+0=2, so inserting "abc" (3 bytes) is replaced by
			// StringUtils.getLimitString(source, 2, true) and a warning is shown.
			int nLimit = iLimited + limit;									// 전체 최대길이에서 현재 길이를 뺀 후 제거되는 길이를 더한다.
			int nSourceLength = StringUtils.getLengthKsc5601(source.toString());		// Source의 길이
			// 입력될 길이가 가능한 길이 이상
			if (nLimit < nSourceLength) {
				filterText = StringUtils.getLimitString(source.toString(), nLimit, true);

				// Numbers get their own warning text, with a vendor-specific variant; text keeps
				// the default set above.
				if(mSpamType.equalsIgnoreCase("spamnum")) {
					resId = R.string.str_input_less_spam_num;
					if(FeatureConfig.isLGVendor()) {
						resId = R.string.str_input_less_spam_num_lgu;
					}
					createDialog(resId);
				}
				else createDialog(resId);
			}
			
			// Still null when the insertion fits, so the insertion is kept as typed.
			return filterText;
		}
	};
	
	private TextWatcher mWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Each change refreshes the byte counter and the confirm item.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			setTextCounter(s.toString());
			setEnableActionView();
		}
	};
	
	/**
	 * Inflates a custom action-bar view whose title depends on the spam type and save mode, and
	 * whose counter becomes mTextCount.
	 */
	private void setHeader() {

		ActionBar actionBar = getActionBar();

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout customTitle = (LinearLayout) inflater
				.inflate(R.layout.action_bar_onoff_view, null);
		TextView title = (TextView) customTitle
				.findViewById(R.id.actionbar_title);
		
		if( mSpamType.equalsIgnoreCase("spamnum") ) {
			if(mSaveMode == EDIT_MODE) {
				title.setText(getResources().getString(R.string.str_edit_num_menu));
			}
			else {
				title.setText(getResources().getString(R.string.str_spam_register_number));
			}
		}
		else {
			if(mSaveMode == EDIT_MODE) {
				title.setText(getResources().getString(R.string.str_edit_word_menu));
			}
			else {
				title.setText(getResources().getString(R.string.str_spam_register_sentence));
			}
		}
		
		mTextCount = (TextView) customTitle.findViewById(R.id.text_counter);
		mTextCount.setVisibility(View.VISIBLE);

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(customTitle);
	}
	
	/**
	 * Saves a key unless an edit changed nothing. The unchanged test reads the editor's text
	 * rather than the argument and compares case-insensitively; the check type only counts for
	 * numbers.
	 */
	private void procDone(String spamKey) {
		
		mNewSpamKey = spamKey;
		
		if(mSaveMode == EDIT_MODE && (mSpamKey.equalsIgnoreCase(mSpamEditor.getText().toString())) &&
				(!mSpamType.equalsIgnoreCase("spamnum") || mCheckType == mNewCheckType)) {
					
			if(mSpamType.equalsIgnoreCase("spamnum")) {
				Toast.makeText(mContext, R.string.str_edit_spam_num, Toast.LENGTH_SHORT).show();
				mSpamEditor.setSelection(mSpamEditor.length());
			} else {
				Toast.makeText(mContext, R.string.str_edit_spam_text, Toast.LENGTH_SHORT).show();
				mSpamEditor.setSelection(mSpamEditor.length());
			}
		}
		else {
			// Both persister calls pass mNewCheckType, so text entries are always saved with
			// CHECK_TYPE_EQUAL.
			if(mSaveMode == EDIT_MODE) {
				retValue = SpamManagePersister.updateSpam(mContext, mSpamType, mSpamID, mNewSpamKey, mNewCheckType);
			}
			else if(mSaveMode == ADD_MODE) {
				retValue = SpamManagePersister.addSpam(mContext, mSpamType, mNewSpamKey, mNewCheckType);
			}
			else {
				// Any other mode closes the editor.
				finish();
			}
			// The key is covered by an existing number, so the user is asked whether to delete the
			// duplicates. No cancels the dialog and leaves the editor open; Yes deletes them, adds
			// the key with addSpam and processes that new result.
			if(retValue == SpamManagePersister.ADD_DENY_INCLUDED_IN_EXISTING_SPAM_NUM
					|| retValue == SpamManagePersister.EDIT_DENY_INCLUDED_IN_EXISTING_SPAM_NUM) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.str_spam_register_number);
				builder.setMessage(R.string.str_spam_del_duplicated_items);		// 신규번호와 중복되는 번호가 있습니다. 중복번호를 삭제 할까요?");
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								SpamManagePersister.deleteDuplicatedSpam(
										SpamEditor.this, mSpamType, mNewSpamKey, mNewCheckType);
								retValue = SpamManagePersister.addSpam(
										mContext, mSpamType, mNewSpamKey, mNewCheckType);
								procRetValue(retValue);
							}
						});
				builder.show();

			} else {
				procRetValue(retValue);
			}
		}
	}
	
	/**
	 * Shows the message for a persister result and then acts on it. It returns true only for
	 * ADD_ALLOW, ADD_ALLOW_OLD_SPAM_DELETE and EDIT_ALLOW, and the callers here ignore the value.
	 */
	private Boolean procRetValue(int retValue) {
		Boolean retBool = false;
        int resID = 0;		// R의 str_id가 0인 것은 없다.
        
        // Only the spamnum type keeps its own name; every other type asks for the spamtext
        // messages.
        if(mSpamType.equalsIgnoreCase("spamnum"))
        	resID = SpamManagePersister.getResultStringUsingReturnValue("spamnum", retValue);
        else
        	resID = SpamManagePersister.getResultStringUsingReturnValue("spamtext", retValue);
        if (resID != 0) {
        	// On one vendor build, text registrations get a toast formatted with the saved key.
        	if (FeatureConfig.isSKTVendor() && R.string.str_register_spam_text == resID) {
        		Toast.makeText(mContext, getString(R.string.str_register_spam_text_skt, mNewSpamKey), Toast.LENGTH_SHORT).show();
        	} else if(resID == R.string.str_register_spam_num) {
        		// Registered numbers get a message matched to the check type: start, end and contain
        		// select their own strings, anything else the "equals" one.
        		switch(mNewCheckType) {
				case SpamField.CHECK_TYPE_START:
					resID = R.string.str_register_spam_num_starts; break;
				case SpamField.CHECK_TYPE_END:
					resID = R.string.str_register_spam_num_ends; break;
				case SpamField.CHECK_TYPE_CONTAIN:
					resID = R.string.str_register_spam_num_includes; break;
				default:
					resID = R.string.str_register_spam_num_equals; break;
				}
        		// Each of these strings takes the saved key as its format argument.
        		Toast.makeText(mContext, getString(resID, mNewSpamKey), Toast.LENGTH_SHORT).show();
        	} else {
        		Toast.makeText(mContext, resID, Toast.LENGTH_SHORT).show();
        	}
		}

        // ADD_ALLOW and ADD_ALLOW_OLD_SPAM_DELETE finish with OK, and only the latter sets
        // OLD_SPAM_DELETED. ADD_DENY finishes with NOK, EDIT_ALLOW and EDIT_DENY finish as edit
        // results, and any other value keeps the editor open with the cursor at the end.
        switch (retValue) {
        case SpamManagePersister.ADD_ALLOW_OLD_SPAM_DELETE:
		{
			Intent i = new Intent();
			i.putExtra(OLD_SPAM_DELETED, true);
			i.putExtra(SAVE_MODE, ADD_MODE);
			setResult(RESULT_CODE_OK, i);
			finish();
			retBool = true;
		} break;
		
        case SpamManagePersister.ADD_DENY:
		{
			Intent i = new Intent();
			i.putExtra(OLD_SPAM_DELETED, false);
			i.putExtra(SAVE_MODE, ADD_MODE);
			setResult(RESULT_CODE_NOK, i);
			finish();
			retBool = false;
		} break;
		
        case SpamManagePersister.ADD_ALLOW:
		{
			Intent i = new Intent();
			i.putExtra(OLD_SPAM_DELETED, false);
			i.putExtra(SAVE_MODE, ADD_MODE);
			setResult(RESULT_CODE_OK, i);
			finish();
			retBool = true;
		} break;
		
        case SpamManagePersister.ADD_DENY_ALREADY_EXIST:
		{
			// For numbers, an existing key leaves the editor open with the cursor where it was.
			if(mSpamType.equalsIgnoreCase("spamnum")) return retBool;
			if(mCallLocation == LOC_SPAM_LIST) mSpamEditor.setSelection(mSpamEditor.length());
			else {
				Intent i = new Intent();
				i.putExtra(OLD_SPAM_DELETED, false);
				i.putExtra(SAVE_MODE, ADD_MODE);
				setResult(RESULT_CODE_NOK_AND_MOVE_TO_SPAMBOX, i);
				finish();
			}
		} break;
		
        case SpamManagePersister.EDIT_DENY:
		{
			Intent i = new Intent();
			i.putExtra(OLD_SPAM_DELETED, false);
			i.putExtra(SAVE_MODE, EDIT_MODE);
			setResult(RESULT_CODE_NOK, i);
			finish();
			retBool = false;
		} break;
		
        case SpamManagePersister.EDIT_ALLOW:
		{
			Intent i = new Intent();
			i.putExtra(OLD_SPAM_DELETED, false);
			i.putExtra(SAVE_MODE, EDIT_MODE);
			setResult(RESULT_CODE_OK, i);
			finish();
			retBool = true;
		} break;
		
		default:
		{
			mSpamEditor.setSelection(mSpamEditor.length());
		} break;
		}
        
        return retBool;
    }
	
    /**
     * Home closes without setting a result, which reaches the caller as RESULT_CANCELED; confirm
     * saves the current text through procDone.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retVal = true;
    	
    	switch(item.getItemId()) {
    	case android.R.id.home:
			finish();
			break;

		case R.id.menu_confirm:
			procDone(mSpamEditor.getText().toString());
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
    	
    	return retVal;
    }
    
    /**
     * The result code is not checked. Any returned data is processed, and a pick that returns no
     * data does nothing.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	ArrayList<String> callLogList = null;
		switch(requestCode) {
		case REQUEST_CODE_PHONE_BOOK: // PhoneBook
		{
			if( null != data ) {
				addSpamFormPhoneBook(data);
			}
		} break;
		
		case REQUEST_CODE_NEW_PHONEBOOK : // PhoneBook / CallLog
		{
			if( null != data ) {
				// A "number_list" extra marks a call-log pick; otherwise the data is read as
				// picked contacts.
				callLogList = data.getStringArrayListExtra("number_list");
				if(callLogList != null) {
					addSpamFormCallLog(data);
				}
				else {
					addSpamFormPhoneBook(data);
				}
			}
		} break;
		
		case REQUEST_CODE_CALL_LOG: // Call log
		{
			if( null != data ) {
				addSpamFormCallLog(data);
			}
		} break;
		
		default:
			break;
		}
		return;
	}
    
    /**
     * Dispatches a QUICK_* value to its picker and returns false for any other value.
     */
    private boolean procMenuItem(int menu) {
		boolean retVal = true;
		switch(menu) {
		case QUICK_GROUP:
			addFromPhonebook(true);
			break;
		case QUICK_CONTACT:
			addFromPhonebook(false);
			break;
		case QUICK_CALL_LOG:
			addFromCallLog();
			break;
		default:
			retVal = false;
		}
		return retVal;
	}
    
	/**
	 * Opens a multi-select picker of phones and emails with group search on; its result comes back
	 * under REQUEST_CODE_PHONE_BOOK.
	 */
	public void viewContact(boolean isGroup) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.addCategory("almero.intent.category.CONTACTS");
		intent.putExtra("multicheck", true);
		intent.putExtra("searchByGroup", true);
		intent.setType("vnd.almero.cursor.dir/phone_and_email");
		intent.putExtra("maxCount", MAXIMUN_ADD_COUNT);
		startActivityForResult(intent, REQUEST_CODE_PHONE_BOOK);

	}
	
	/**
	 * Opens the phone picker and adds group search when isGroup is true; the result comes back
	 * under REQUEST_CODE_PHONE_BOOK.
	 */
	private void addFromPhonebook(boolean isGroup) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/phone_v2");
		intent.putExtra("multicheck", true);
		intent.putExtra("maxCount", MAXIMUN_ADD_COUNT);
		if(isGroup == true) intent.putExtra("searchByGroup", true);
		startActivityForResult(intent, REQUEST_CODE_PHONE_BOOK);
	}
	
	/**
	 * Opens the recent-calls chooser; the picked numbers come back under REQUEST_CODE_CALL_LOG as
	 * "number_list".
	 */
	private void addFromCallLog() {
		Intent intent = new Intent("com.almero.action.RECENT_CALLS_CHOICE");
		intent.putExtra("call_type", 0);	// ALL
		intent.putExtra("max_choice_count", MAXIMUN_ADD_COUNT);
		startActivityForResult(intent, REQUEST_CODE_CALL_LOG);
	}
	
	private void addSpamFormPhoneBook(Intent i) {
		// Each picked item is a ContentValues whose "phone" value is the address; items without
		// one are skipped.
		ArrayList<ContentValues> values = i.getParcelableArrayListExtra("pickedItems");
		ArrayList<String> mAddressList = new ArrayList<String>();
		for (ContentValues value : values) {
			String mNumber = value.getAsString("phone");
			if (mNumber != null) {
				// Hyphens are stripped from phone numbers, so "010-1234-5678" becomes
				// "01012345678", while email addresses are kept as they are.
				if (!Telephony.Mms.isEmailAddress(mNumber))
					mNumber = mNumber.replaceAll("[-]", "");
				mAddressList.add(mNumber);
			}
		}
		// A single entry goes through procDone, which uses the chosen check type, before
		// finishing, unless procDone is asking about duplicates. An empty list goes to
		// AsyncProcAddSpam and ends with the "registered" toast.
		if (mAddressList.size() == 1) {
			procDone(mAddressList.get(0));
			if (retValue != SpamManagePersister.ADD_DENY_INCLUDED_IN_EXISTING_SPAM_NUM
					&& retValue != SpamManagePersister.EDIT_DENY_INCLUDED_IN_EXISTING_SPAM_NUM) finish();
		} else {
			new AsyncProcAddSpam().execute(mAddressList);
		}
	}
    
	/**
	 * A single number goes through procAddSpam, and the editor closes whatever the outcome; any
	 * other count, including none, goes to AsyncProcAddSpam.
	 */
	private void addSpamFormCallLog(Intent i) {
		ArrayList<String> mAddressList = i.getStringArrayListExtra("number_list");
		if (mAddressList.size() == 1) {
			procAddSpam(mAddressList.get(0));
			finish();
		} else {
			new AsyncProcAddSpam().execute(mAddressList);
		}
	}
	
	/**
	 * Adds with the three-argument addSpam, which takes no check type, and only shows the result
	 * message; no activity result is set.
	 */
	private void procAddSpam(String spam) {
		int retValue = SpamManagePersister.addSpam(mContext, mSpamType, spam);
		int resId = SpamManagePersister.getResultStringUsingReturnValue(mSpamType,retValue);
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Lets the user pick a check type for numbers, with the list opening on mNewCheckType's row.
	 * Choosing row i sets mNewCheckType to i+1, so the first row is type 1; it also updates the
	 * drop box text and closes the dialog.
	 */
	private void showCheckType() {
    	String[] items = getResources().getStringArray(R.array.spam_num_filtering_conditions);
		if(mInfoDialog != null) {
			if(mInfoDialog.isShowing()) return;
			else mInfoDialog = null;
		}

		int selectedCheckType = ((mCheckType == mNewCheckType) ? mCheckType:mNewCheckType);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.str_spam_num_check_type);
		builder.setSingleChoiceItems(items, selectedCheckType-1, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) {
	    		mNewCheckType = item+1;
				mSelectedCheckType.setSubText(mCheckTypeConditions[item]);
	    		mInfoDialog.dismiss();
	    	}
	    });
		builder.setNegativeButton(getApplicationContext().getString(R.string.str_cancel),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
		});
		mInfoDialog = builder.create();
		mInfoDialog.setCanceledOnTouchOutside(true);
		mInfoDialog.show();
    }
    
	/**
	 * Adds a list of addresses in the background behind a progress popup and reports the outcome
	 * afterwards. The three counters are set in doInBackground and read in onPostExecute, which
	 * AsyncTask runs on the main thread after the background work.
	 */
	private class AsyncProcAddSpam extends AsyncTask<ArrayList<String>, String, HashMap<String, ArrayList<String>>> {

		ProgressDialog mAddDialog = null;
		int mAddSpamNumCnt = 0;
		int mFailedSpamNumCnt = 0;
		int mDupSpamNumCnt = 0;
		@Override
		protected void onPreExecute() {
			mAddDialog = MessageProgressPopup.showProgressPopup(mContext, 25);
		}

		@Override
		protected HashMap<String, ArrayList<String>> doInBackground(ArrayList<String>... Data) {

			Iterator<String> mIterator;
			ArrayList<String> mFailedList;
			ArrayList<String> mPreList;
			HashMap<String, ArrayList<String>> mResultMap;
			String mAddress;
			int retVal = 0;

			// Exactly one list is expected; anything else returns null, which onPostExecute
			// reports as a failure.
			if (Data.length != 1)
				return null;

			mFailedList = new ArrayList<String>();
			mPreList = new ArrayList<String>();
			// Every address counts toward the total, which onPostExecute compares with the
			// duplicate and failure counts.
			mAddSpamNumCnt = Data[0].size();
			mFailedSpamNumCnt = 0;
			mDupSpamNumCnt = 0;
			mIterator = Data[0].iterator();
			
			while (mIterator.hasNext()) {
				
				mAddress = mIterator.next();
				// Every address is added with the check type chosen in this editor.
				retVal = SpamManagePersister.addSpam(mContext, mSpamType, mAddress, mNewCheckType);
				// Both allowed results count as added. Already existing and covering an existing
				// number count as duplicates, one included in an existing number is queued for the
				// delete-and-replace prompt, and every other value is a failure.
				if (retVal == SpamManagePersister.ADD_ALLOW || retVal == SpamManagePersister.ADD_ALLOW_OLD_SPAM_DELETE) {
					continue;
				} else if (retVal == SpamManagePersister.ADD_DENY_ALREADY_EXIST || retVal == SpamManagePersister.ADD_DENY_COVER_EXISTING_SPAM_NUM) {
					mDupSpamNumCnt++;
				} else if (retVal == SpamManagePersister.ADD_DENY_INCLUDED_IN_EXISTING_SPAM_NUM) {
					mPreList.add(mAddress);
				} else {
					mFailedList.add(mAddress);
					mFailedSpamNumCnt++;
				}
			}

			// onPostExecute reads both lists under these two keys.
			mResultMap = new HashMap<String, ArrayList<String>>();
			mResultMap.put("failed_list", mFailedList);
			mResultMap.put("included_list", mPreList);

			return mResultMap;
		}

		@Override
		protected void onPostExecute(final HashMap<String, ArrayList<String>> map) {
			String pBtn = "";
			String nBtn = "";
			String title = "";
			String message = "";

			// Results are only shown while the progress popup is still up; if it was dismissed
			// meanwhile, nothing is reported and the editor stays open.
			if (mAddDialog != null && mAddDialog.isShowing()) {
				mAddDialog.dismiss();

				if (map != null) {
					final ArrayList<String> failedList = map
							.get("failed_list");
					final ArrayList<String> includedList = map
							.get("included_list");

					// With nothing failed or pending, the toast depends on the duplicates: 5
					// addresses with 0 duplicates give the registered toast, 5 of 5 the
					// already-exists toast, and 2 of 5 the partial toast.
					if (failedList.size() == 0 && includedList.size() == 0) {
						if (mDupSpamNumCnt == 0)
							Toast.makeText(mContext, R.string.str_register_spam_num, Toast.LENGTH_SHORT).show();
						else if (mAddSpamNumCnt == mDupSpamNumCnt)
							Toast.makeText(mContext, R.string.str_already_exist_spam_num, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(mContext, R.string.str_register_spam_num_dup_failed, Toast.LENGTH_SHORT).show();
						finish();
					} else if (mAddSpamNumCnt == mFailedSpamNumCnt) {
						// Every address failed, so one failure toast is shown and the editor
						// closes.
						Toast.makeText( mContext, R.string.str_fail_register_spam, Toast.LENGTH_SHORT ).show();
						finish();
					} else {
						DialogInterface.OnClickListener listener = null;

						// Pending addresses get a delete-and-replace prompt, which mentions the
						// failures first if there were any; with only failures, the prompt offers
						// the failed list instead.
						if (includedList.size() > 0) {
							title = getString(R.string.str_spam_register_number);
							if (failedList.size() > 0) {
								message = getString(R.string.str_register_spam_num_except_failed) + '\n'
										+ getString(R.string.str_spam_del_duplicated_items);
							} else {
								message = getString(R.string.str_spam_del_duplicated_items);
							}
							nBtn = getString(R.string.str_cancel);
							pBtn = getString(R.string.str_confirm);
							listener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == android.content.DialogInterface.BUTTON_NEGATIVE) {
										finish();
									} else if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
										// For each pending address, the duplicates are deleted and
										// the address is added again with the chosen check type;
										// the results are not checked.
										for (int i = 0; i < includedList.size(); i++) {
											SpamManagePersister
													.deleteDuplicatedSpam(
															SpamEditor.this,
															mSpamType,
															includedList.get(i));
											SpamManagePersister.addSpam(
													SpamEditor.this, mSpamType,
													includedList.get(i), mNewCheckType);
										}
										finish();
									}
								}
							};
						} else {
							title = getString(R.string.menu_fail_to_register_spam);
							message = getString(R.string.str_register_spam_num_except_failed);
							listener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The negative button here opens FailedSpamList with the
									// failed addresses, which is why its label is the failed-list
									// text set below.
									if (which == android.content.DialogInterface.BUTTON_NEGATIVE) {
										Intent i = new Intent(mContext,
												FailedSpamList.class);
										i.putStringArrayListExtra("failedList",
												map.get("failed_list"));
										startActivity(i);
										finish();
									} else if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
										finish();
									}
								}
							};
							nBtn = getString(R.string.str_failed_list);
							pBtn = getString(R.string.str_confirm);
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(title);
						builder.setCancelable(true);
						builder.setMessage(message);
						builder.setNegativeButton(nBtn, listener)
								.setPositiveButton(pBtn, listener);

						AlertDialog warningDialog = builder.create();
						// Touches outside the dialog are ignored, but Back still cancels it
						// because it is cancelable, which leaves the editor open without calling
						// the listener.
						warningDialog.setCanceledOnTouchOutside(false);
						warningDialog.show();
					}
				} else {
					Toast.makeText( mContext, R.string.str_fail_register_spam, Toast.LENGTH_SHORT ).show();
					finish();
				}
			}
		}
	}
}
