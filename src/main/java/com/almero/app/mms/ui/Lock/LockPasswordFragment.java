/*
 * Runs a numeric lock-code screen in one of four phases: choosing a new code, re-entering it to
 * confirm, checking an entered code before the lock settings, or checking it to get into the app.
 * onCreate picks the phase from the intent or the saved state, and onCreateView wires the editor
 * and the bottom buttons. A text watcher re-judges the header text and the confirm button on every
 * keystroke. The IME action and the done button both lead to matchLockCode, which moves from input
 * to confirm, stores the code, or counts wrong tries. Keyboard show and hide go through a delayed
 * Handler, and a receiver registered in onCreate and unregistered in onDestroy switches the
 * fingerprint layout.
 */
package com.almero.app.mms.ui.Lock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.ConfirmButton;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.Log;

/**
 * The fragment is its own editor-action and click listener, so the IME action key and the bottom
 * buttons reach the same matching path.
 */
public class LockPasswordFragment extends Fragment implements TextView.OnEditorActionListener, android.view.View.OnClickListener {

	private static final String TAG = "LockPasswordFragment";
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	public static final String UNIQUE_KEY = "unique_key";
	/**
	 * Codes shorter than this keep confirm disabled in the input and confirm phases;
	 * onEditorAction and onClick ignore them.
	 */
	private static final int MIN_LEN = 4;
	/**
	 * On the fifth wrong try in a check phase, the recovery dialog is offered if the device has an
	 * account of type com.google.
	 */
	private static final int MAX_WRONG_NUMBER = 5;
	public static final String MODE = "mode";
	private ConfirmButton mConfirmButton;
	public static final int PHASE_CHECK_PASSWORD = 0;
	public static final int PHASE_INPUT_PASSWORD = 1;
	public static final int PHASE_CONFIRM_PASSWORD = 2;
	public static final int PHASE_CHECK_ENTRY_PASSWORD = 3;
	public static final int RESULT_FOR_LOCK_SETTING_PATTERN = 560;
	public static final int RESULT_FOR_LOCK_SETTING_NUMBER = 561;
	public static final int RESULT_FOR_LOCK_CHECK_NUMBER = 563;
	public static final int RESULT_FOR_LOCK_CHECK_PATTERN = 562;
	public static final int RESULT_FOR_LOCK_INIT = 564;
	/**
	 * Reset to 0 in onCreateView and set to RESULT_OK just before a successful finish.
	 */
	private static int retResult;
    /**
     * Sent only after a correct code in PHASE_CHECK_ENTRY_PASSWORD, not in PHASE_CHECK_PASSWORD.
     */
    public static final String MMS_LOCK_SUCCESS = "com.almero.app.mms.LOCK_SUCCESS";
    public static final String MMS_LOCK_FAIL = "com.almero.app.mms.LOCK_FAIL";
	
	
	/**
	 * Static, so the phase survives fragment recreation. onCreate overwrites it from the intent
	 * when there is no saved state and from the saved state otherwise, so after a rotation or a
	 * restart of the process the user stays in the same phase.
	 */
	private static int currentMode = PHASE_INPUT_PASSWORD;
	private LockCodeEditor mPasswordEntry;
	private ScrollView mScrollLayout;
	private TextView mMainTitle;
	/**
	 * True in the input phase when the text has a space or a supplementary code point, and false
	 * in every other phase; while true, the input phase won't advance.
	 */
	private boolean mSpaceFlag;

	public static final int LOCK_PATTERN = 1;
	public static final int LOCK_NUMBER = 2;
	private final int EVENT_ASYNC_OPEN_SW_KEYBOARD = 1;
	private final int EVENT_ASYNC_CLOSE_SW_KEYBOARD = 2;
	private final int EVENT_ASYNC_VISIBLE_SW_KEYBOARD = 3;
	/**
	 * The stored code, loaded from SettingEnvPersister in the check phases, or the newly saved
	 * code after a confirm.
	 */
	private String mLockCodeNum = null;
	/**
	 * Mirror of the editor text, set at the end of onTextChanged; all matching reads this field
	 * rather than the editor.
	 */
	private String mEditLockCodeNum = null;
	private View mBottomLayout; 
	private TextView mHeaderTxt = null;
	private LinearLayout mFingerScanLayout = null;
	/**
	 * Reset to 0 only when the recovery dialog opens; with no matching account it keeps rising, so
	 * every later miss stays at or above the limit.
	 */
	private int mWrongNumber = 0;
	/**
	 * Static, so the first entry survives recreation and the confirm phase can still compare
	 * against it; cleared on a fresh start and after a successful save.
	 */
	private static String mFirstLockCodeNum = null;
	private AlertDialog mDialog = null;
	private AlertDialog.Builder mBuilder = null;
	
	private MmsLockUtil mLockUtil;
	
	/**
	 * Check and confirm share one action-bar title; setHeader decides whether the title is
	 * applied.
	 */
	private void setMainTitleText() {
		switch (currentMode) {
		case PHASE_CHECK_PASSWORD:		
			setHeader(R.string.lockpassword_confirm_your_password_header);
			break;
		case PHASE_INPUT_PASSWORD:
			setHeader(R.string.lockpassword_choose_your_password_header);
			break;
		case PHASE_CONFIRM_PASSWORD:
			setHeader(R.string.lockpassword_confirm_your_password_header);
			break;
		case PHASE_CHECK_ENTRY_PASSWORD:
			setHeader(R.string.str_set_msg_lock);
			break;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated with no parent; the returned view becomes the fragment's root.
		View view = inflater.inflate(R.layout.choose_lock_password, null);

		mBottomLayout = view.findViewById(R.id.confirm_button_layout);
		mScrollLayout = (ScrollView) view.findViewById(R.id.id_scrollLayout);
		// One ConfirmButton wraps the bottom layout, and both its buttons report to onClick, which
		// tells them apart by view id.
		mConfirmButton = new ConfirmButton(mBottomLayout);
		mConfirmButton.setConfirmText(R.string.lockpassword_continue_label);
		mConfirmButton.setConfirmClickListener(this);
		mConfirmButton.setCancelClickListener(this);
		
		mMainTitle = (TextView) view.findViewById(R.id.main_title);
		mHeaderTxt = (TextView) view.findViewById(R.id.headerText);
		mFingerScanLayout = (LinearLayout) view.findViewById(R.id.id_fingerScanLayout);
		mPasswordEntry = (LockCodeEditor) view.findViewById(R.id.password_entry);
		mLockUtil = MmsLockUtilFactory.createMmsLockUtil(getActivity());
		// The editor takes the header's default text color so both match.
		final ColorStateList colors = mHeaderTxt.getTextColors();
		mPasswordEntry.setTextColor(colors.getDefaultColor());
		mPasswordEntry.setLongClickable(false);
		mPasswordEntry.setNotifier(new LockCodeEditor.EditNotifier() {
			public void notifyTextChanged() {
			}

			// In the entry-check phase, a title-bar visibility change reported by the editor
			// closes the soft keyboard.
			public void notifyTitleBarLayoutVisibility(boolean visible) {
				if (currentMode == PHASE_CHECK_ENTRY_PASSWORD)
					procCloseSWKeyboard();
			}
		});

		mPasswordEntry.addTextChangedListener(new TextWatcher() {

			// Runs after onTextChanged has updated mEditLockCodeNum, and rebuilds mSpaceFlag from
			// it and from the new text. Scanning by char index means a high surrogate yields the
			// full code point, so an emoji sets the flag.
			public void afterTextChanged(Editable s) {
				if (currentMode == PHASE_INPUT_PASSWORD) {
					if (mEditLockCodeNum.contains(" ")) {
						mSpaceFlag = true;
					} else {
						mSpaceFlag = false;
					}
					if (s.length() > 0) {
						for (int i = 0; i < s.length(); i++) {
							if (Character.isSupplementaryCodePoint(s.toString()
									.codePointAt(i))) {
								mSpaceFlag = true;
							}
						}
					}
				} else {
					mSpaceFlag = false;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The flag is rebuilt before the phase-specific UI below. For example, "12 4" in
				// the input phase sets it, so the header shows the invalid-character text and
				// confirm stays off even though the length is 4.
				mSpaceFlag = currentMode == PHASE_INPUT_PASSWORD && s.toString().contains(" ");
				if (s.length() > 0) {
					for (int i = 0; i < s.toString().length(); i++) {
						if (Character.isSupplementaryCodePoint(s.toString()
								.codePointAt(i))) {
							if (currentMode == PHASE_INPUT_PASSWORD)
								mSpaceFlag = true;
						}
					}
				}

				// Any non-empty entry enables confirm here, but onClick and onEditorAction still
				// need MIN_LEN before matching.
				if (currentMode == PHASE_CHECK_ENTRY_PASSWORD) {
					if (s.length() > 0) {
						mConfirmButton.setConfirmEnabled(true);
						mHeaderTxt.setText(R.string.lockpassword_press_continue);
					} else {
						mConfirmButton.setConfirmEnabled(false);
						mHeaderTxt.setText(R.string.lockpassword_press_continue);
					}
				} else if (currentMode == PHASE_INPUT_PASSWORD) {
					// "123" asks for more digits with confirm off; "1234" with no space enables
					// confirm.
					if (s.length() < MIN_LEN) {
						mHeaderTxt.setText(R.string.str_input_more_num);
						mConfirmButton.setConfirmEnabled(false);
					} else {
						if (mSpaceFlag) {
							mHeaderTxt.setText(R.string.str_invalid_password_character);
							mConfirmButton.setConfirmEnabled(false);
						} else {
							mConfirmButton.setConfirmEnabled(true);
							mHeaderTxt.setText(R.string.lockpassword_press_continue);
						}
					}
				} else if (currentMode == PHASE_CONFIRM_PASSWORD) {
					
					mHeaderTxt.setText(R.string.lockpassword_confirm_your_password_header);
					if (s.length() < MIN_LEN) {
						mConfirmButton.setConfirmEnabled(false);
					} else {
						mConfirmButton.setConfirmEnabled(true);
					}
				} else {
					mHeaderTxt.setText(R.string.unlock_set_unlock_password_summary);
				}
				// Must be stored before matching can run; onEditorAction, onClick and
				// matchLockCode all read this copy.
				mEditLockCodeNum = s.toString();
				// Outside the input phase this replaces the header text chosen above with the
				// phase default; in the input phase the length and character messages stay.
				if (currentMode != PHASE_INPUT_PASSWORD && !mSpaceFlag)
					setHeaderText();
				
			}

		});

		mPasswordEntry.setOnEditorActionListener(this);
		
		// Each new view starts with no success result recorded.
		retResult = 0;
		
		// Header and title are set from the phase first; lockCodeInit then clears the editor and
		// sets the buttons for that phase.
		setHeaderText();
		lockCodeInit(currentMode);
		
		mPasswordEntry.requestFocus();
		// The keyboard starts hidden; onResume opens it after a delay once the window is up.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// set the position of the scroll
		Display disp = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Scrolling by the display height pushes the scroll view to its bottom, so the entry and
		// buttons are in view.
		mScrollLayout.scrollTo(0, disp.getHeight());

		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The fingerprint layout is refreshed because the fingerprint or bumper state may have
		// changed while paused.
		fingerScreenUpdate();
		procOpenSWKeyboard();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a recreated fragment resumes the same phase.
		outState.putInt(MODE, currentMode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getActivity().getIntent();
        if (intent != null) {
            // A restored fragment takes the phase from its saved state and keeps the static first
            // entry. A fresh start reads the phase from the intent, defaulting to choosing a new code.
            if (savedInstanceState == null) {

            	currentMode = intent.getIntExtra(MODE,
        				PHASE_INPUT_PASSWORD);
        		mFirstLockCodeNum = null;
            } else {
            	currentMode = savedInstanceState.getInt(MODE, currentMode);
            	// If the static first entry is gone, for instance after the process restarted, a
            	// saved confirm phase drops back to input so the user chooses the code again.
            	if (currentMode == PHASE_CONFIRM_PASSWORD && mFirstLockCodeNum == null)
            		currentMode = PHASE_INPUT_PASSWORD;
            }
        }
      
        // The receiver is registered not exported and stays registered until onDestroy.
        IntentFilter fingerScanGuidFilter = new IntentFilter(
				"com.almero.intent.action.FINGERSCAN_SCREEN_UPDATE");
		getActivity().registerReceiver(mFingerScanGuideReceiver,
				fingerScanGuidFilter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	/**
	 * Keyboard work is queued here so it runs after the window settles; a message arriving after
	 * the fragment is detached does nothing.
	 */
	private final Handler mHandlerInputMethod = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(getActivity() != null) {
				switch (msg.what) {
					case EVENT_ASYNC_OPEN_SW_KEYBOARD:
						// The window is switched to always-visible before the show request, so the
						// keyboard isn't hidden again by the mode set in onCreateView.
						getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (mPasswordEntry.hasFocus())
							imm.showSoftInput(mPasswordEntry, 0);
						
						break;
		
					case EVENT_ASYNC_CLOSE_SW_KEYBOARD:
						final InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (mPasswordEntry.hasFocus())
							imm1.hideSoftInputFromWindow(mPasswordEntry.getWindowToken(), 0);
						break;
		
					case EVENT_ASYNC_VISIBLE_SW_KEYBOARD:
						final InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						// Asks the input method to show itself with SHOW_FORCED, then requests
						// input for the editor if it has focus.
						imm2.showSoftInputFromInputMethod(mPasswordEntry.getWindowToken(), InputMethodManager.SHOW_FORCED);
						if (mPasswordEntry.hasFocus()) 
							imm2.showSoftInput(mPasswordEntry, 0);
						break;
				}
			}
		}
	};	
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		boolean handled = false;
		// IME_NULL covers the Enter key of a hardware keyboard. Too-short input is consumed
		// without matching, so the key does nothing else.
		if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

			if (mEditLockCodeNum.length() >= MIN_LEN) {
				matchLockCode();
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.action_cancel: 
			// Cancel leaves with RESULT_CANCELED whatever the phase.
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
			break;
			
		case R.id.action_done:
			if (mEditLockCodeNum != null)
				if (mEditLockCodeNum.length() >= MIN_LEN) {
					matchLockCode();
				}
			break;
		}
	}
	
	/**
	 * Sets the phase default header; in the check phases on bumper-cover models with a registered
	 * fingerprint and a connected bumper, the fingerprint layout replaces the header text.
	 */
	private void setHeaderText() {
		setMainTitleText();
		switch (currentMode) {
		case PHASE_CHECK_PASSWORD:
			mHeaderTxt.setText(R.string.unlock_set_unlock_password_summary);
			if (FeatureConfig.isBumperCoverModel()) {
				if (mLockUtil.bIsRegFingerPrint() && mLockUtil.bIsBumperConnect()) {
					mHeaderTxt.setVisibility(View.GONE);
					mFingerScanLayout.setVisibility(View.VISIBLE);
				} else {
					mHeaderTxt.setVisibility(View.VISIBLE);
					mFingerScanLayout.setVisibility(View.GONE);
				}
			} else {
				mHeaderTxt.setVisibility(View.VISIBLE);
				mFingerScanLayout.setVisibility(View.GONE);
			}
			break;
		case PHASE_INPUT_PASSWORD:
			mHeaderTxt.setText(R.string.icc_enter_new_pck);
			mHeaderTxt.setVisibility(View.VISIBLE);
			mFingerScanLayout.setVisibility(View.GONE);
			break;
		case PHASE_CONFIRM_PASSWORD:
			mHeaderTxt.setText(R.string.icc_reenter_new_pck);
			mHeaderTxt.setVisibility(View.VISIBLE);
			mFingerScanLayout.setVisibility(View.GONE);
			break;
		case PHASE_CHECK_ENTRY_PASSWORD:
			mHeaderTxt.setText(R.string.unlock_set_unlock_password_summary);
			if (FeatureConfig.isBumperCoverModel()) {
				if (mLockUtil.bIsRegFingerPrint() && mLockUtil.bIsBumperConnect()) {
					mHeaderTxt.setVisibility(View.GONE);
					mFingerScanLayout.setVisibility(View.VISIBLE);
				} else {
					mHeaderTxt.setVisibility(View.VISIBLE);
					mFingerScanLayout.setVisibility(View.GONE);
				}
			} else {
				mHeaderTxt.setVisibility(View.VISIBLE);
				mFingerScanLayout.setVisibility(View.GONE);
			}			
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// A showing dialog is dismissed and its reference kept; a dialog that isn't showing has
		// its reference dropped.
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			} else {
				mDialog = null;
			}
		}
	}
	
	/**
	 * Clears the editor and sets the button text, enabled state and bottom layout for the phase.
	 * PHASE_CHECK_PASSWORD hides the bottom layout, so there only the IME action submits.
	 */
	private void lockCodeInit(int mode) {
		mPasswordEntry.setText("");

		switch (mode) {
		case PHASE_INPUT_PASSWORD:
			mConfirmButton.setConfirmEnabled(false);
			mBottomLayout.setVisibility(View.VISIBLE);
			break;
		case PHASE_CONFIRM_PASSWORD:
			mConfirmButton.setConfirmText(R.string.str_done);
			mBottomLayout.setVisibility(View.VISIBLE);
			if (mEditLockCodeNum.length() < MIN_LEN)
				mConfirmButton.setConfirmEnabled(false);
			break;
		case PHASE_CHECK_PASSWORD:
			mConfirmButton.setConfirmText(R.string.str_confirm);
			mBottomLayout.setVisibility(View.GONE);
			mLockCodeNum = SettingEnvPersister.getLockCodeNum();
			break;
		case PHASE_CHECK_ENTRY_PASSWORD:
			mLockCodeNum = SettingEnvPersister.getLockCodeNum();
			mConfirmButton.setConfirmEnabled(false);
			mBottomLayout.setVisibility(View.VISIBLE);
			if (DEBUG)Log.e(TAG, "mLockCodeNum set = " + (mLockCodeNum != null));
			break;
		}

	}
	
	/**
	 * Example: input "1234" moves to confirm with 1234 kept as the first entry; confirming "1234"
	 * saves it and finishes with RESULT_OK; confirming "1243" clears the editor and stays in
	 * confirm with the same first entry.
	 */
	private void matchLockCode() {
		switch (currentMode) {
		case PHASE_CHECK_PASSWORD:
		case PHASE_CHECK_ENTRY_PASSWORD:
			// Check phases compare the stored code with the typed one; only the entry check also
			// announces success by broadcast.
			if (mLockCodeNum.equals(mEditLockCodeNum.toString())) {
				if (currentMode != PHASE_CHECK_PASSWORD) {
					Intent i = new Intent(MMS_LOCK_SUCCESS);
		        	getActivity().sendBroadcast(i);
				}
				retResult = Activity.RESULT_OK;
				getActivity().setResult(retResult);
				getActivity().finish();
			} else {
				mWrongNumber++;
				// At the limit, with an account of type com.google, the counter restarts, giving
				// five more tries after the dialog.
				if (mWrongNumber >= MAX_WRONG_NUMBER) {
					if (checkGoogleAccount()) { 
						mPasswordEntry.setText("");
						mWrongNumber = 0;
						popupLockQuestionDialog();
					} else {
						mPasswordEntry.setText("");
						mHeaderTxt.setText(R.string.lockpassword_confirm_passwords_dont_match);
					}
				} else {
					mPasswordEntry.setText("");
					mHeaderTxt.setText(R.string.lockpassword_confirm_passwords_dont_match);
				}
			}
			break;
		case PHASE_INPUT_PASSWORD:
			if (mSpaceFlag)
				mHeaderTxt.setText(R.string.str_invalid_password_character);
			else {
				// The first entry is taken before the editor is cleared, since clearing fires the
				// watcher, which sets mEditLockCodeNum to an empty string; that empty value is why
				// the length check below disables confirm.
				currentMode = PHASE_CONFIRM_PASSWORD;
				mFirstLockCodeNum = mEditLockCodeNum;
				mPasswordEntry.setText("");
				mHeaderTxt.setText(R.string.icc_reenter_new_pck);
				mConfirmButton.setConfirmText(R.string.str_done);
				if (mEditLockCodeNum.length() < MIN_LEN)
					mConfirmButton.setConfirmEnabled(false);
				 Display disp = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					mScrollLayout.scrollTo(0, disp.getHeight());
			}
				
			break;
		case PHASE_CONFIRM_PASSWORD:
			if (mEditLockCodeNum.equals(mFirstLockCodeNum)) {
				// The first entry is nulled after saving so the static value doesn't carry into
				// the next use of the screen.
				currentMode = PHASE_CHECK_PASSWORD;
				mLockCodeNum = mFirstLockCodeNum;
				SettingEnvPersister.setSettingLockCodeNum(mLockCodeNum);
				mPasswordEntry.setText("");
				mFirstLockCodeNum = null;
				retResult = Activity.RESULT_OK;
				getActivity().setResult(retResult);
				getActivity().finish();
			} else {
				mPasswordEntry.setText("");
				mHeaderTxt.setText(R.string.icc_pcks_dont_match);
			}
			break;
		}
	}
	
	/**
	 * Compares the editor's text directly with the stored code and finishes on a match; unlike
	 * matchLockCode, it neither sets the activity result nor counts misses.
	 */
	private void checkPassword() {
		switch (currentMode) {
		case PHASE_CHECK_PASSWORD:
		case PHASE_CHECK_ENTRY_PASSWORD:
			if (mPasswordEntry.getText().toString().equals(mLockCodeNum)) {
				retResult = Activity.RESULT_OK;
				getActivity().finish();
			} else
				if (DEBUG) Log.e(TAG, "PassWord false");
			break;
		}
	}
	
	/**
	 * If a dialog is already showing, this call only dismisses it and returns without building a
	 * new one.
	 */
	private void popupLockQuestionDialog(){
		if(mDialog != null){
			if (mDialog.isShowing()) {
				mDialog.dismiss();
				return;
			} else {
				mDialog = null;
			}
		}
		
		mBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		mBuilder.setTitle(R.string.unlock_set_unlock_lockpassword_title).setMessage(
				getResources().getString(R.string.str_forgot_number));
		
		mBuilder.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes opens AuthenticatorActivity; onActivityResult finishes this screen with
				// RESULT_OK when that activity returns RESULT_OK.
				Intent intent = new Intent(getActivity(), AuthenticatorActivity.class);
				startActivityForResult(intent, RESULT_FOR_LOCK_INIT);
				
			}
		});
		mBuilder.setNegativeButton(getString(R.string.str_no),new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		mDialog = mBuilder.create();
		mDialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A pattern-check result is only logged; the screen stays open.
		case RESULT_FOR_LOCK_CHECK_PATTERN:
			if (DEBUG) Log.e(TAG, "RESULT_FOR_LOCK_CHECK_PATTERN resultCode=" + resultCode);
			break;
			
		case RESULT_FOR_LOCK_INIT:
			if (resultCode == Activity.RESULT_OK) {
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
			break;
		
		default: 
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	/**
	 * Returns true at the first account of type com.google and false when there is none, including
	 * when the account list is empty.
	 */
	private boolean checkGoogleAccount() {
        AccountManager mgr = (AccountManager)getActivity().getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accts = mgr.getAccounts();
        int count = accts.length;
        for (int i = 0; i < count; i++) {
            Account acct = accts[i];
            String acctType = acct.type;
            if ("com.google".equals(acctType)) {
                return true;
            }
        }
		return false;
	}
	
	private Runnable passwordRunnable = new Runnable(){

        @Override
        public void run() {
        	checkPassword();
        }
    	
    };
	
	/**
	 * Opening waits 300 ms; closing is still queued with no delay, so it runs after the current
	 * work on the main thread.
	 */
	public void procOpenSWKeyboard() {
		mHandlerInputMethod.sendEmptyMessageDelayed(EVENT_ASYNC_OPEN_SW_KEYBOARD, 300);
	}	

	public void procVisibleSWKeyboard() {
		mHandlerInputMethod.sendEmptyMessageDelayed(EVENT_ASYNC_VISIBLE_SW_KEYBOARD, 300);
	}
	
	public void procCloseSWKeyboard() {
		mHandlerInputMethod.sendEmptyMessageDelayed(EVENT_ASYNC_CLOSE_SW_KEYBOARD, 0);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			} else {
				mDialog = null;
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, so the keyboard is closed whenever the screen leaves the
		// foreground.
		procCloseSWKeyboard();
	}
	
	/**
	 * Titles the action bar except in the entry-check phase or when the activity has no action
	 * bar; each call builds a new NomalActionBar.
	 */
	public void setHeader(int str_id){
		if(currentMode != PHASE_CHECK_ENTRY_PASSWORD && getActivity().getActionBar() != null){
			NomalActionBar actionBar = new NomalActionBar(getActivity(), getActivity().getActionBar());
			actionBar.setActionbar();
			actionBar.setTitle(getResources().getString(str_id));
		}
	}
			
	/**
	 * Acts only in the check phases on bumper-cover models; in other cases the current visibility
	 * is left as it is.
	 */
	private void fingerScreenUpdate() {
		if (FeatureConfig.isBumperCoverModel() && (currentMode == PHASE_CHECK_PASSWORD || currentMode == PHASE_CHECK_ENTRY_PASSWORD)) {
			if (mLockUtil.bIsRegFingerPrint() && mLockUtil.bIsBumperConnect()) {
				mFingerScanLayout.setVisibility(View.VISIBLE);
				mHeaderTxt.setVisibility(View.GONE);
			} else {
				mFingerScanLayout.setVisibility(View.GONE);
				mHeaderTxt.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private BroadcastReceiver mFingerScanGuideReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			fingerScreenUpdate();
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		// Pairs with the registerReceiver in onCreate.
		getActivity().unregisterReceiver(mFingerScanGuideReceiver);
	}
	
}
