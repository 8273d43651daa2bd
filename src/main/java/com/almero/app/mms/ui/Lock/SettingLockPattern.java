/*
 * Runs a pattern-lock screen that either records a new unlock pattern in two drawings or checks a
 * drawn pattern against a SHA-1 hash stored in an app-private file. The phase constants, held in
 * mLockState, choose both the screen text (setHeaderText) and how the pattern listener and the
 * bottom buttons react. When a new pattern is being set, the first drawing goes into the static
 * mCorrectPattern1 and the second into mInputPattern; they must match before saveLockPattern
 * writes the hash. The outcome is returned through setResult and finish, and the MMS_LOCK_*
 * broadcasts let other screens finish this one.
 */
package com.almero.app.mms.ui.Lock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.widget.LockPatternView;
import com.android.internal.widget.LockPatternView.Cell;
import com.android.internal.widget.LockPatternView.DisplayMode;
import com.android.internal.widget.LockPatternView.OnPatternListener;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;
import com.almero.app.mms.util.dualwindow.DualWindowDetector;
import com.almero.app.mms.util.dualwindow.DualWindowUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pattern lock activity built on FingerScanLock, which supplies mLockState and mLockUtil used
 * throughout.
 */
public class SettingLockPattern extends FingerScanLock {
	private static final String TAG = "SettingLockPattern";
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	
	/**
	 * Action of the broadcast sent after a successful entry-lock check; this activity also listens
	 * for it and finishes with RESULT_OK.
	 */
	public static final String MMS_LOCK_SUCCESS = "com.almero.app.mms.LOCK_SUCCESS";
	public static final String MMS_LOCK_FAIL = "com.almero.app.mms.LOCK_FAIL";
	
	/**
	 * Intent extra holding the starting phase; when it is absent, onCreate and onNewIntent fall
	 * back to PHASE_INPUT_LOCK.
	 */
	public static final String MODE = "mode";
	public static final String UNIQUE_KEY = "unique_key";
	
	/**
	 * Check phases (0 and 3) compare a drawing with the stored hash, and input phases (1, 4, 2)
	 * record and confirm a new pattern.
	 */
	public static final int PHASE_CHECK_LOCK = 0;
	public static final int PHASE_INPUT_LOCK = 1;
	public static final int PHASE_CONFIRM_LOCK = 2;
	public static final int PHASE_CHECK_ENTRY_LOCK = 3;
	public static final int PHASE_INPUTING_LOCK = 4;

	private static final String LOCK_PATTERN_FILE = "gesture.key";
	
	/**
	 * Count of wrong check attempts tolerated before the forgot-pattern dialog can be offered.
	 */
	private static final int MAX_WRONG_PATTERN = 5; 
	/**
	 * Fewest cells a pattern may have before the continue or OK button is enabled.
	 */
	private static final int MIN = 4;

	/**
	 * Absolute path of gesture.key in the files directory, set by getGestureFileUri and read by
	 * checkPattern and saveLockPattern.
	 */
	private static String sLockPatternFilename;
	/**
	 * First drawing, or the drawing being checked; static, so onCreate and onNewIntent clear it
	 * before each use.
	 */
	private static ArrayList<Cell> mCorrectPattern1 = new ArrayList<Cell>();
	/**
	 * Second drawing, used only in PHASE_CONFIRM_LOCK to compare against mCorrectPattern1.
	 */
	private ArrayList<Cell> mInputPattern = new ArrayList<Cell>();
	/**
	 * Consecutive wrong check attempts; reset when the dialog is offered or a confirmation
	 * matches.
	 */
	private int mWrongPattern = 0; 
	private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000; 
	private int retResult;
	
	private TextView mBtnLeft;
	private LinearLayout mLayoutLeft;
	private TextView mBtnRight;
	private LinearLayout mLayoutRight;
	private TextView mDescription;
	private TextView mMainTitle;
	private ImageView mMessageIcon;
	private TextView mMessageAppName;
	protected LinearLayout mFingerGuideLayout;
	protected LockPatternView mLockPatternView;
	protected LinearLayout mMainLayout;
	private AlertDialog mDialog = null;
	private AlertDialog.Builder mBuilder = null;
	private LinearLayout mBottomBar;
	protected DualWindowDetector mDualDetector = null;
	AccountManager mAccountManager = null;
	
	/**
	 * Any screen can close this one by sending the stop-state action.
	 */
	private BroadcastReceiver mLockStopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	private BroadcastReceiver mLockFailReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(DEBUG) Log.e(TAG, "########### mLockFailReceiver "+ intent);
			// Passes the outcome on as the result before closing, so the caller sees the same
			// success or failure as the broadcast.
			retResult = RESULT_CANCELED;
			SettingLockPattern.this.setResult(retResult);
			finish();
		}
	};
	
	private BroadcastReceiver mLockSuccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(DEBUG) Log.e(TAG, "########### mLockSuccessReceiver "+ intent);
			retResult = RESULT_OK;
			SettingLockPattern.this.setResult(retResult);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent != null) {
			// Read before restoreInstanceState, so a saved phase overrides the intent extra after
			// recreation.
			mLockState = intent.getIntExtra(MODE, PHASE_INPUT_LOCK);			
		}

		// Clearing the static list first stops a pattern left by an earlier instance from leaking
		// into this screen.
		mCorrectPattern1.clear();
		mInputPattern.clear();
		
		if(savedInstanceState != null) restoreInstanceState(savedInstanceState);
		initLayout();
				
		// Registered in onCreate and unregistered in onDestroy; RECEIVER_NOT_EXPORTED means only
		// broadcasts from this app are delivered.
		IntentFilter filterSuccess = new IntentFilter(MMS_LOCK_SUCCESS);
		registerReceiver(mLockSuccessReceiver, filterSuccess, Context.RECEIVER_NOT_EXPORTED);
		
		IntentFilter filterFail = new IntentFilter(MMS_LOCK_FAIL);
		registerReceiver(mLockFailReceiver, filterFail, Context.RECEIVER_NOT_EXPORTED);
		
		IntentFilter filterLockStop = new IntentFilter("com.almero.app.mms.MMS_LOCK_STOP_STATE");
		registerReceiver(mLockStopReceiver, filterLockStop, Context.RECEIVER_NOT_EXPORTED);
		
		IntentFilter intentFilter = new IntentFilter("com.almero.intent.action.FINGERSCAN_SCREEN_UPDATE");
		registerReceiver(mFingerScanGuideReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);		
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		
		if(intent != null) {
			mLockState = intent.getIntExtra(MODE, PHASE_INPUT_LOCK);			
		}

		mCorrectPattern1.clear();
		mInputPattern.clear();
		
		initLayout();
	}
	
	/**
	 * Inflates the layout, uses lock_portrait when landscape in a dual window, rebinds every view
	 * and listener, and applies the phase text; it runs again after configuration and dual-window
	 * changes, so all view fields are replaced each time.
	 */
	protected void initLayout() {
		setContentView(R.layout.lock);
		Configuration newConfig = getResources().getConfiguration();		
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && 
				DualWindowUtils.isDualWindow(this)) {
			setContentView(R.layout.lock_portrait);
		} else {
			setContentView(R.layout.lock);
		}
		
		mMainLayout = (LinearLayout) findViewById(R.id.lock_main_layout);
		mDescription = (TextView) findViewById(R.id.description);
		// Makes sure the pattern file exists and records its path before any check or save.
		getGestureFileUri();
		
		mMainTitle = (TextView) findViewById(R.id.main_title);
	
		mLockPatternView = (LockPatternView) findViewById(R.id.lockPattern);
		mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
		
		mMessageIcon = (ImageView) findViewById(R.id.id_messageIcon);
		mMessageAppName = (TextView) findViewById(R.id.appName);
		mFingerGuideLayout = (LinearLayout) findViewById(R.id.id_fingerScanLayout);
		
		mLockPatternView.setDisplayMode(DisplayMode.Correct);
		mLockPatternView.setHapticFeedbackEnabled(false);
		
		mBottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
		mBtnLeft = (TextView) findViewById(R.id.btn_left);
		mBtnLeft.setOnClickListener(myOnClickListener);
		mBtnLeft.setText(R.string.str_cancel);
		
		mLayoutLeft = (LinearLayout) findViewById(R.id.layout_left);
		mLayoutLeft.setOnClickListener(myOnClickListener);
		
		mBtnRight = (TextView) findViewById(R.id.btn_right);
		mBtnRight.setOnClickListener(myOnClickListener);
		mBtnRight.setVisibility(View.VISIBLE);
		
		mLayoutRight = (LinearLayout) findViewById(R.id.layout_right);
		mLayoutRight.setOnClickListener(myOnClickListener);
		mLayoutRight.setVisibility(View.VISIBLE);

		setHeaderText();
	}
	
	/**
	 * Sets the action bar title through NomalActionBar; does nothing when the activity has no
	 * action bar.
	 */
	private void setHeader(int str_id) {
		if(getActionBar() != null) {
			NomalActionBar actionBar = new NomalActionBar(this, getActionBar());
			actionBar.setActionbar();
			actionBar.setTitle(getResources().getString(str_id));
		}
	}
	
	/**
	 * Rebuilds the visible text and button states from mLockState and the current pattern lists,
	 * so it can be called again after any phase change or restore.
	 */
	private void setHeaderText() {
		switch(mLockState) {
		case PHASE_CHECK_LOCK:
			setHeader(R.string.str_set_msg_lock_confirm);
			mDescription.setText(R.string.unlock_set_unlock_pattern_summary);
			mMainTitle.setText(R.string.str_set_msg_lock_confirm);
			mBtnRight.setText(R.string.str_ok);
			mBtnRight.setVisibility(View.GONE);
			mBtnLeft.setVisibility(View.GONE);
			mBottomBar.setVisibility(View.GONE);
			
			mMessageIcon.setVisibility(View.VISIBLE);
			mMessageAppName.setVisibility(View.VISIBLE);
			
			// On bumper cover models the fingerprint guide replaces the description, but only when
			// a fingerprint is registered and the bumper is connected.
			if(FeatureConfig.isBumperCoverModel()) {
				if(mLockUtil.bIsRegFingerPrint() && mLockUtil.bIsBumperConnect()) {
					mFingerGuideLayout.setVisibility(View.VISIBLE);
					mDescription.setVisibility(View.GONE);
				} else {
					mFingerGuideLayout.setVisibility(View.GONE);
					mDescription.setVisibility(View.VISIBLE);
				}
			} else {
				mFingerGuideLayout.setVisibility(View.GONE);
				mDescription.setVisibility(View.VISIBLE);
			}
			break;
			
		case PHASE_INPUT_LOCK:
			setHeader(R.string.lockpattern_settings_title);
			mDescription.setText(R.string.lock_example_message);
			mMessageIcon.setVisibility(View.GONE);
			mMessageAppName.setVisibility(View.GONE);
			mFingerGuideLayout.setVisibility(View.GONE);
			mDescription.setVisibility(View.VISIBLE);
			mBtnRight.setText(R.string.lockpattern_continue_button_text);
			mBtnRight.setClickable(false);
			mBtnRight.setEnabled(false);
			mLayoutRight.setClickable(false);
			mLayoutRight.setEnabled(false);
			break;
			
		case PHASE_CONFIRM_LOCK:
			setHeader(R.string.str_set_msg_lock_confirm);
			mDescription.setText(R.string.master_clear_new_gesture_prompt_again);
			mBtnRight.setText(R.string.str_ok);
			mMessageIcon.setVisibility(View.GONE);
			mMessageAppName.setVisibility(View.GONE);
			mFingerGuideLayout.setVisibility(View.GONE);
			mDescription.setVisibility(View.VISIBLE);
			// After a restore mInputPattern may already hold a full second drawing; then OK stays
			// enabled and the confirm text is shown.
			if(mInputPattern == null || (mInputPattern != null && mInputPattern.size() < MIN)) {
				mBtnRight.setClickable(false);
				mBtnRight.setEnabled(false);
				mLayoutRight.setClickable(false);
				mLayoutRight.setEnabled(false);
			} else {
				mDescription.setText(R.string.lock_new_lock_pattern);
			}
			break;
			
		case PHASE_CHECK_ENTRY_LOCK:
			// Dims the black background to alpha 100 of 255, about 39 percent, so the content
			// behind the entry lock shows through.
			mMainLayout.setBackgroundColor(getResources().getColor(R.color.lock_background_black));
			Drawable d = mMainLayout.getBackground();
			d.setAlpha(100);
			mMainLayout.setBackgroundDrawable(d);
			
			mDescription.setText(R.string.unlock_set_unlock_pattern_summary);
			mMessageIcon.setVisibility(View.VISIBLE);
			mMessageAppName.setVisibility(View.VISIBLE);
			
			if(FeatureConfig.isBumperCoverModel()) {
				if(mLockUtil.bIsRegFingerPrint() && mLockUtil.bIsBumperConnect()) {
					mFingerGuideLayout.setVisibility(View.VISIBLE);
					mDescription.setVisibility(View.GONE);
				} else {
					mFingerGuideLayout.setVisibility(View.GONE);
					mDescription.setVisibility(View.VISIBLE);
				}
			} else {
				mFingerGuideLayout.setVisibility(View.GONE);
				mDescription.setVisibility(View.VISIBLE);
			}
			mBtnRight.setText(R.string.str_ok);
			mBtnRight.setVisibility(View.GONE);
			mBtnLeft.setVisibility(View.GONE);
			mBottomBar.setVisibility(View.GONE);
			break;
			
		case PHASE_INPUTING_LOCK:
			setHeader(R.string.lockpattern_settings_title);
			mMessageIcon.setVisibility(View.GONE);
			mMessageAppName.setVisibility(View.GONE);
			mFingerGuideLayout.setVisibility(View.GONE);
			
			// A first drawing of 1 to 3 cells shows the retry hint; an empty list shows the normal
			// example text.
			if(mCorrectPattern1 != null && mCorrectPattern1.size() < MIN && mCorrectPattern1.size() > 0) { 
				mDescription.setText(R.string.lock_retry_example_message);
			} else {
				mDescription.setText(R.string.lock_example_message);
			}
			
			mDescription.setVisibility(View.VISIBLE);	
			mBtnRight.setText(R.string.lockpattern_continue_button_text);
			
			// With 4 or more cells already recorded, as after a restore, input is locked so the
			// pattern stays visible until continue or retry.
			if(mCorrectPattern1 == null || (mCorrectPattern1 != null && mCorrectPattern1.size() < MIN)) {
				mBtnRight.setClickable(false);
				mBtnRight.setEnabled(false);
				mLayoutRight.setClickable(false);
				mLayoutRight.setEnabled(false);
			} else {
				mDescription.setText(R.string.lock_pattern_recorded);				
				mLockPatternView.disableInput();
			}
			break;
		}
	}
	
	/**
	 * Creates an empty gesture.key when none exists; a failure is only logged.
	 */
	private void getGestureFileUri() {
		File home = getFilesDir();
		File find = new File(home, LOCK_PATTERN_FILE);
		sLockPatternFilename = find.toString();
		if(!find.exists()) {
			try {
				find.createNewFile();
			} catch (IOException e) {
				if(DEBUG) Log.e(TAG, "createNewFile FAIL");
				e.printStackTrace();
			}
		}
	}
	
	View.OnClickListener myOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// The right button and its surrounding layout act alike; nothing happens until at
			// least MIN cells have been drawn.
			if(v.equals(mBtnRight) || v.equals(mLayoutRight)) { //OK
				mLockPatternView.clearPattern();
				mLockPatternView.enableInput();

				if(mCorrectPattern1.size() >= MIN) {
					if(mLockState == PHASE_CHECK_LOCK || mLockState == PHASE_CHECK_ENTRY_LOCK) {
						// Check phases re-run the hash comparison, and unlike the pattern listener
						// this path does not need a Google account to show the dialog.
						if(checkPattern(mCorrectPattern1)) {
							retResult = RESULT_OK;
							setResult(retResult);
							finish();
						} else {
							if(mWrongPattern >= MAX_WRONG_PATTERN){
								mWrongPattern = 0;
								popupLockQuestionDialog();
							} else {
								mWrongPattern += 1;
								Toast.makeText(getApplicationContext(), R.string.str_toast_wrong_pattern,
										      Toast.LENGTH_SHORT).show();
								mLockPatternView.setDisplayMode(DisplayMode.Wrong);
							}
						}		
					} else if(mLockState == PHASE_INPUTING_LOCK) { //Confirm
						mLockState = PHASE_CONFIRM_LOCK;
						mBtnLeft.setText(R.string.str_cancel);
						mBtnRight.setClickable(false);
						mBtnRight.setEnabled(false);
						mLayoutRight.setClickable(false);
						mLayoutRight.setEnabled(false);
						setHeaderText();
					} else {
						// PHASE_CONFIRM_LOCK branch: matching drawings save the hash and finish
						// with RESULT_OK; otherwise the second drawing is dropped and the user
						// draws it again.
						if(mCorrectPattern1.equals(mInputPattern)) {
							mWrongPattern = 0;
							saveLockPattern(mInputPattern);
							mLockState = PHASE_INPUT_LOCK;
							retResult = RESULT_OK;
							setResult(retResult);
							finish();
							// finish does not return, so the input list is still cleared before
							// leaving.
							mInputPattern.clear();
							return;
						} else {
							Toast.makeText(getApplicationContext(), R.string.str_toast_wrong_pattern,
							      Toast.LENGTH_SHORT).show();
							mLockPatternView.setDisplayMode(DisplayMode.Wrong);
							mInputPattern.clear();
						}
						setHeaderText();
					}
				}
			} else if(v.equals(mBtnLeft) || v.equals(mLayoutLeft)) { //Cancel
				mLockPatternView.enableInput();
				// While the first drawing is shown, cancel acts as retry: it drops the drawing and
				// returns to PHASE_INPUT_LOCK instead of closing.
				if(mLockState == PHASE_INPUTING_LOCK) {
					mLockState = PHASE_INPUT_LOCK;
					mLockPatternView.clearPattern(); 
					mCorrectPattern1.clear();
					mBtnRight.setClickable(false);
					mBtnRight.setEnabled(false);
					mLayoutRight.setClickable(false);
					mLayoutRight.setEnabled(false);

					mDescription.setText(R.string.lock_example_message);
					mBtnLeft.setText(R.string.str_cancel);
				} else {
					retResult = RESULT_CANCELED;
					setResult(retResult);
					finish();
				}
			}
		}
	};
	
	/**
	 * Receives drawing events from the LockPatternView and carries the lock phases forward.
	 */
	protected OnPatternListener mChooseNewLockPatternListener = new OnPatternListener() {

		public void onPatternStart() {
			// The first stroke in PHASE_INPUT_LOCK moves the screen into PHASE_INPUTING_LOCK
			// (value 4).
			if(mLockState == PHASE_INPUT_LOCK) {
				mLockState = 4;
			}
			// A new stroke cancels any pending delayed clear so it cannot wipe the stroke in
			// progress.
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			patternInProgress();
		}

		public void onPatternCleared() {
			// During confirmation the first drawing must survive the view being cleared, so only
			// other phases drop it.
			if(mLockState != PHASE_CONFIRM_LOCK) {
				mCorrectPattern1.clear();
			}
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCellAdded(List<Cell> pattern) {

		}

		// Copies the finished drawing into the list for the current phase, then acts by phase:
		// check, record, or confirm.
		public void onPatternDetected(List<Cell> pattern) {
			
			if(mLockState != PHASE_CONFIRM_LOCK) {
				mCorrectPattern1.clear();
				for (int i = 0; i < pattern.size(); i++) {
					mCorrectPattern1.add(pattern.get(i));
				}
			} else {
				mInputPattern.clear();
				for (int i = 0; i < pattern.size(); i++) {
					mInputPattern.add(pattern.get(i));
				}
				
				// A wrong second drawing is rejected here right away, and the view clears itself
				// after the timeout.
				if(!mCorrectPattern1.equals(mInputPattern)) {
					Toast.makeText(getApplicationContext(), R.string.str_toast_wrong_pattern,
							      Toast.LENGTH_SHORT).show();
					mLockPatternView.setDisplayMode(DisplayMode.Wrong);
					mInputPattern.clear();
					
					mBtnLeft.setClickable(true);
					mBtnLeft.setEnabled(true);
					mBtnRight.setClickable(false);
					mBtnRight.setEnabled(false);
					mLayoutRight.setClickable(false);
					mLayoutRight.setEnabled(false);
					postClearPatternRunnable();
					return;
				} else {
					mWrongPattern = 0;
				}
			}
					

			// Check phases compare against the stored hash; only PHASE_CHECK_ENTRY_LOCK sends the
			// success broadcast before finishing.
			if(mLockState == PHASE_CHECK_LOCK || mLockState == PHASE_CHECK_ENTRY_LOCK) {
				
				if(checkPattern(mCorrectPattern1)) {
					if(mLockState != PHASE_CHECK_LOCK) {
						Intent i = new Intent(SettingLockPattern.MMS_LOCK_SUCCESS);
						sendBroadcast(i);
					}
					
					retResult = RESULT_OK;
					setResult(retResult);
					finish();
				} else {
					// With five wrong attempts already counted, the sixth wrong one offers the
					// dialog only when a Google account exists; otherwise the count keeps growing
					// and only the toast appears.
					if(mWrongPattern >= MAX_WRONG_PATTERN && checkGoogleAccount()){	
						mWrongPattern = 0;
						popupLockQuestionDialog();
					} else {
						mWrongPattern += 1;
						Toast.makeText(getApplicationContext(), R.string.str_toast_wrong_pattern,
							      Toast.LENGTH_SHORT).show();
						mLockPatternView.setDisplayMode(DisplayMode.Wrong);
					}
					postClearPatternRunnable();					
				}
			} else if(mLockState == PHASE_INPUTING_LOCK) {
				// A pattern shorter than MIN stays on screen with a retry hint, and the continue
				// button stays disabled.
				if(pattern.size() >= MIN) {
					mBtnRight.setClickable(true);
					mBtnRight.setEnabled(true);
					mLayoutRight.setClickable(true);
					mLayoutRight.setEnabled(true);
					
					mDescription.setText(R.string.lock_pattern_recorded);
					mLockPatternView.disableInput();
					mBtnLeft.setText(R.string.lock_retry);
				} else {
					mDescription.setText(R.string.lock_retry_example_message);
					mBtnLeft.setText(R.string.lock_retry);
				}
			} else if(mLockState == PHASE_CONFIRM_LOCK) { //Confirm
				mBtnLeft.setClickable(true);
				mBtnLeft.setEnabled(true);
				mBtnRight.setClickable(true);
				mBtnRight.setEnabled(true);				
				mLayoutRight.setClickable(true);
				mLayoutRight.setEnabled(true);

				mDescription.setText(R.string.lock_new_lock_pattern);
				mLockPatternView.disableInput();
			}
		}
		
		private void patternInProgress() {
			
		}
	};
	
	/**
	 * Posted with a delay on the pattern view to erase a wrong drawing.
	 */
	private Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	/**
	 * Reads the whole pattern file and compares its bytes with the hash of the given pattern.
	 */
	public boolean checkPattern(List<Cell> pattern) {
		
		try {
			RandomAccessFile raf = new RandomAccessFile(sLockPatternFilename, "r");
			final byte[] stored = new byte[(int) raf.length()];
			int got = raf.read(stored, 0, stored.length);
			raf.close();
			if (got <= 0) {
				if(DEBUG) Log.e(TAG, "got=0");
				return true;
			}
			return Arrays.equals(stored, patternToHash(pattern));		
		} catch (FileNotFoundException fnfe) {
			if(DEBUG) Log.e(TAG, "FileNotFoundException");
			return true;
		} catch (IOException ioe) {
			if(DEBUG) Log.e(TAG, "IOException");
			return true;
		}
	}

	/**
	 * Writes the pattern hash at the start of the file, or empties the file when the pattern is
	 * null; write errors are only logged.
	 */
	public void saveLockPattern(List<Cell> pattern) {

		byte[] hash = patternToHash(pattern);
		try {
			RandomAccessFile raf = new RandomAccessFile(sLockPatternFilename, "rw");
			if (pattern == null) {
				raf.setLength(0);
			} else {
				raf.write(hash, 0, hash.length);
			}			
			raf.close();
		} catch (FileNotFoundException fnfe) {
			if(DEBUG) Log.e(TAG, "Unable to save lock pattern to " + sLockPatternFilename);
			return;
		} catch (IOException ioe) {
			if(DEBUG) Log.e(TAG, "Unable to save lock pattern to " + sLockPatternFilename);
			return;
		}
	}

	/**
	 * Maps each cell to one byte, row times 3 plus column, so row 1, column 2 gives 5, then hashes
	 * those bytes with SHA-1 into 20 bytes; a null pattern gives null.
	 */
	private static byte[] patternToHash(List<Cell> pattern) {
		byte[] res = null;
		if (pattern == null) {
			return res;
		}

		final int patternSize = pattern.size();

		res = new byte[patternSize];
		for (int i = 0; i < patternSize; i++) {
			Cell cell = pattern.get(i);
			res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			res = md.digest(res);
		} catch (NoSuchAlgorithmException nsa) {
			// Do nothing
		}
		return res;
	}
	
	/**
	 * When the dialog is already showing, a call dismisses it and returns without rebuilding it.
	 */
	private void popupLockQuestionDialog() {
		if(mDialog != null) {
			if(mDialog.isShowing()) {
				mDialog.dismiss();
				return;
			} else {
				mDialog = null;
			}
		}
		
		mBuilder  = new AlertDialog.Builder(this, 4);
		mBuilder.setTitle(R.string.unlock_set_unlock_pattern_title)
			    .setMessage(getApplication().getResources().getString(R.string.str_forgot_pattern));

			mBuilder.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(SettingLockPattern.this, AuthenticatorActivity.class);

					// Request code 564 is matched in onActivityResult, where RESULT_OK ends this
					// screen as a success.
					startActivityForResult(i, 564);
				}
			});
			
			mBuilder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

		mDialog = mBuilder.create();
		mDialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		initLayout();
		if(mDialog != null) {
			if(mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		}
		onPatternDraw(mLockState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		switch(requestCode) {
		case 562:
			break;
		case 564:
			if(resultCode == RESULT_OK) {
				mLockPatternView.clearPattern();
				retResult = RESULT_OK;
				setResult(retResult);
				finish();
				return;
			}	
			break;	
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    /**
     * Returns true as soon as any account has type "com.google", and false when none does,
     * including when there are no accounts.
     */
    private boolean checkGoogleAccount() {
	    AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
	    Account[] accounts = am.getAccounts();
	    int countAccount = accounts.length;
	    
	    for(int account = 0; account < countAccount; account++) {
	    	if("com.google".equals(accounts[account].type)) {
	    		return true;
	    	}
	    }
	    
	    return false;
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(DEBUG) Log.e(TAG, "onDestroy() retResult= "+ retResult);
		
		// Each of these four receivers was registered in onCreate.
		unregisterReceiver(mLockSuccessReceiver);
		unregisterReceiver(mLockFailReceiver);
		unregisterReceiver(mLockStopReceiver);
		unregisterReceiver(mFingerScanGuideReceiver);
		
		mLockPatternView.setOnPatternListener(null);
		mInputPattern.clear();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always reports RESULT_CANCELED; the entry lock also broadcasts failure and clears
		// the message-lock check flag.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(DEBUG) Log.e(TAG, "onKeyDown() KeyEvent.KEYCODE_BACK mLockState="+mLockState);
			retResult = RESULT_CANCELED;
			setResult(retResult);
			
			if(mLockState == PHASE_CHECK_ENTRY_LOCK) {
				Intent i = new Intent(MMS_LOCK_FAIL);
				sendBroadcast(i);
				SettingEnvPersister.setMsgLockCheck(false);
			}	
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Removing first keeps only one clear pending, so it fires 2000 ms after the latest wrong
	 * drawing.
	 */
	private void postClearPatternRunnable() {
		mLockPatternView.removeCallbacks(mClearPatternRunnable);
		mLockPatternView.postDelayed(mClearPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	/**
	 * Each cell is saved as column times 3 plus row; restoreInstanceState takes d % 3 as the row
	 * and d / 3 as the column, so column 2, row 1 is saved as 7 and read back as row 1, column 2.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		outState.putInt("LockState", mLockState);
		
		ArrayList<Integer> c_data = new ArrayList<Integer>();
		for(Cell c : mCorrectPattern1) {
			c_data.add(((c.getColumn() * 3) + c.getRow()));
		}
		outState.putIntegerArrayList("CorrectPattern", c_data);
				
		ArrayList<Integer> i_data = new ArrayList<Integer>();
		for(Cell c : mInputPattern) {
			i_data.add(((c.getColumn() * 3) + c.getRow()));
		}
		outState.putIntegerArrayList("InputPattern", i_data);
	}
	
	/**
	 * Appends to the lists, which onCreate has already cleared, and defaults the phase to
	 * PHASE_INPUT_LOCK when none was saved.
	 */
	private void restoreInstanceState(Bundle savedState) {
		mLockState = savedState.getInt("LockState", PHASE_INPUT_LOCK);
		
		ArrayList<Integer> c_data = savedState.getIntegerArrayList("CorrectPattern");
		if(c_data != null) {
			for(int d : c_data) {
				mCorrectPattern1.add(LockPatternView.Cell.of((d % 3), (d / 3)));
			}
		}
		ArrayList<Integer> i_data = savedState.getIntegerArrayList("InputPattern");
		if(i_data != null) {
			for(int d : i_data) {
				mInputPattern.add(LockPatternView.Cell.of((d % 3), (d / 3)));
			}
		}
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The dialog is dismissed and forgotten on stop, so the next call to
		// popupLockQuestionDialog builds a fresh one.
		if(mDialog != null) {
			if(mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		}
		
		if(DEBUG) Log.e(TAG, "########### onStop isFinishing()="+isFinishing());
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }	
	
	@Override
	public void onWindowAttributesChanged (WindowManager.LayoutParams params){
		super.onWindowAttributesChanged(params);
		
		if(mDualDetector != null){
			mDualDetector.onWindowAttributesChanged(params);
		}
	}
	
	/**
	 * Sets the main layout to full opacity or to 100/255, about 0.39, matching the entry-lock
	 * background alpha.
	 */
	public void onSetFragmentTransparent(boolean is_Transparent) {
        if(mMainLayout != null) {
         	// View alpha ranges from 0 to 1
         	if(!is_Transparent) {
        		mMainLayout.setAlpha(1.0f);
          	} else { 
        		mMainLayout.setAlpha(100 / 255f);
        	}
        }
	}
	
	/**
	 * The detector lives only while the window is attached; the null checks elsewhere cover the
	 * time it is absent.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mDualDetector = null;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		mDualDetector = new DualWindowDetector(TAG) {
			@Override
			public Callback getCallback() {
				return mDualCallback;
			}
		};
	}	
	
	/**
	 * Rebuilds and redraws the layout right away when resumed and not already changing
	 * configuration; otherwise marks the change pending for onPostResume.
	 */
	DualWindowDetector.Callback mDualCallback = new DualWindowDetector.Callback() {
		@Override
		public void onDualWindowStateChanged(boolean dual) {
			if(isResumed()) {
				if(!isChangingConfigurations()) {
					Configuration config = getResources().getConfiguration();
					if(DEBUG) Log.e(TAG, "dual="+dual+" config="+config);
					
					initLayout();
					onPatternDraw(mLockState);
				}
			} else {
				if(mDualDetector != null){
					mDualDetector.setPending();			
				}
			}
		}
	};
	
	/**
	 * Puts the drawing for the current phase back on a freshly inflated pattern view; check phases
	 * start empty.
	 */
	protected void onPatternDraw(int lockState) {
		switch(lockState) {
		case PHASE_CHECK_LOCK:
		case PHASE_CHECK_ENTRY_LOCK:
			break;
			
		case PHASE_CONFIRM_LOCK:
			if(mCorrectPattern1 != null) {
				mLockPatternView.setPattern(LockPatternView.DisplayMode.Correct, mInputPattern);
			}
			break;		
		case PHASE_INPUTING_LOCK:
			mLockPatternView.setPattern(LockPatternView.DisplayMode.Correct, mCorrectPattern1);
			mBtnLeft.setText(R.string.lock_retry);
			break;
		} 
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		if(mDualDetector != null){
			mDualDetector.executePendingState();
		}		
	}
	
	private BroadcastReceiver mFingerScanGuideReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			fingerScreenUpdate();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		fingerScreenUpdate();
    }  
    
    /**
     * Re-evaluates whether the fingerprint guide or the description is shown, but only on bumper
     * cover models during a check phase; it runs on resume and on each guide broadcast.
     */
    private void fingerScreenUpdate() {
    	if(FeatureConfig.isBumperCoverModel()&&(mLockState == PHASE_CHECK_LOCK || mLockState == PHASE_CHECK_ENTRY_LOCK)) {
    		if(mLockUtil.bIsRegFingerPrint() && mLockUtil.bIsBumperConnect()) {
    			mFingerGuideLayout.setVisibility(View.VISIBLE);
    			mDescription.setVisibility(View.GONE);
    		} else {
    			mFingerGuideLayout.setVisibility(View.GONE);
    			mDescription.setVisibility(View.VISIBLE);
    		}
    	}     	
    }    
}
