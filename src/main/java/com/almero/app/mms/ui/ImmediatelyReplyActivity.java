/*
 * Hosts a quick-reply screen where the user writes a reply by handwriting and sends it to one
 * address. onCreate binds the views, wires the handwriting recognizer to the edit field and
 * suggestion buttons, attaches a text watcher, and marks the incoming message as read. After that,
 * every edit flows through the text watcher, which recomputes the message size, switches the label
 * between SMS and MMS, and toggles the send button. Send, draft-save and read-mark actions are all
 * broadcasts to SkySendMsgReceiver. The isSendMessage flag decides whether onPause saves the text
 * as a draft, and the activity finishes whenever it pauses.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylazo.dhwr.madeleine.DHWRService;
import com.cylazo.dhwr.madeleine.Language;
import com.cylazo.dhwr.madeleine.WritingView;
import com.almero.app.mms.R;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.SettingEnvPersister;
import com.almero.app.mms.transaction.SkySendMsgReceiver;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ImmediatelyReplyActivity extends Activity implements View.OnClickListener{

	private final String TAG = "ImmediatelyReplyActivity";
	
	private final int LANGUAGE_KOREAN = 1798;
	private final int LANGUAGE_ENGLISH = 1799;
	private final int LANGUAGE_NUMBER = 1800;
	private final int LANGUAGE_SYMBOL = 1801;
	private final int LANGUAGE_TOTAL = 1801;
	/**
	 * Tracks which recognition mode the language button last selected, so onClick knows which mode
	 * comes next in the cycle.
	 */
	private int currentLanguage = LANGUAGE_KOREAN;
	/**
	 * Recognition language list handed to mDhwrService; onClick clears and refills it, then passes
	 * it again through setMode.
	 */
	private ArrayList<Language> mode;

	/**
	 * Set to true on send and on cancel, so onPause saves no draft in those cases.
	 */
	private boolean isSendMessage = false;
	
	private EditText resultEditText;
	private WritingView mWritingView;
	private DHWRService mDhwrService;
	private TextWatcher mTextWatcher;

	private ImageButton clearButton;
	private ImageButton spaceButton;
	private Button sendButton;
	private Button languageButton;
	private ImageButton lineFeedButton;
	private Button cancelButton;

	private Button suggetion1Button;
	private Button suggetion2Button;
	private Button suggetion3Button;
	private LinearLayout sugettionButtonLayout;

	private TextView messageTypeTextView;
	private TextView messageByteTextView;
	private TextView messageLengthTextView;

	private String mAddress;
	private Uri mUri;
	/**
	 * Size of the current text, refreshed by onTextChanged; the send branch and
	 * changeMessageTypeAndLength both read it.
	 */
	private int currentLength = 0;
	private Toast mmsLimitToast;

	public static final int PEN_WIDTH_51 = 13;
	public static final int PEN_WIDTH_52 = 7;
	
	public static final String MODEL_51S = "IM-A860S";
	public static final String MODEL_51K = "IM-A860K";
	public static final String MODEL_51L = "IM-A860L";

	private static final int TOUCH_MODE_OFF = -1;
	private static final int TOUCH_MODE_NORMAL = 0;
	private static final int TOUCH_MODE_HIGH_SENSITIVE = 1;
	private static final int TOUCH_MODE_PEN = 2;
	private static final int TOUCH_MODE_GESTURE = 5;
	private static final int TOUCH_MODE_FOCUS = 6;

	private static final int TYPE_FRONT = 0;
	private static final int TYPE_REAR = 1;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.immediately_reply_activity);
		// Keeps the soft keyboard from attaching to this window, since text is meant to come from
		// the handwriting view and the on-screen buttons.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		init();
		// initLayout must run before initWritingView and initTextWatcher, because both use the
		// views it looks up.
		initLayout();		

		try {
			// If recognizer setup fails, the error is shown and finish() is requested, but the
			// rest of onCreate still runs.
			initWritingView();
		} catch (Exception e) {
			com.almero.app.mms.util.Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
			Log.e(TAG, "Exception : " + e.toString());
			finish();
		}
		
		initTextWatcher();
		
		mAddress = getIntent().getStringExtra("address");
		mUri = getIntent().getParcelableExtra("uri");
		
		// Must come after mUri is read from the intent, because it sends that URI as the read
		// target.
		readConfirmMessage();
		
		mmsLimitToast = com.almero.app.mms.util.Toast.makeText(this, R.string.imm_rcv_error_memody_editor, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves unsent text as a draft only when the user left without sending or cancelling; the
		// activity then finishes, so it never stays alive in the background.
		if(isSendMessage == false) {
			dragtMessage();
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	
	private void init() {

	}
	
	private void readConfirmMessage() {

		// Broadcasts a read-message action with the incoming message URI in the "rUris" array, so
		// the receiver can mark it as read.
		Uri uri = Uri.parse("rnum:" + 1);
		Intent sendIntent = new Intent("com.almero.app.mms.READ_MESSAGE_ACTION", uri);
		sendIntent.setClass(this, SkySendMsgReceiver.class);
		String[] rUris = {mUri.toString()};
		sendIntent.putExtra("rUris", rUris);
		sendBroadcast(sendIntent);
	}
	
	private void dragtMessage() {
		
		// Saves a draft only when the field holds text, addressed by a "msgto:" URI, and confirms
		// the save with a toast.
		if(resultEditText.getText().toString().length() != 0) {
			Uri uri = Uri.parse("msgto:" + mAddress);
			Intent sendIntent = new Intent("com.almero.app.mms.DRAFT_MESSAGE_ACTION", uri);
			sendIntent.setClass(this, SkySendMsgReceiver.class);
			sendIntent.putExtra("msg_body", resultEditText.getText().toString());
			sendBroadcast(sendIntent);
			com.almero.app.mms.util.Toast.makeText(getApplicationContext(),R.string.str_saved,Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initLayout() {

		resultEditText = (EditText) findViewById(R.id.immediately_edit);
		clearButton = (ImageButton) findViewById(R.id.immediately_clear_button);
		spaceButton = (ImageButton) findViewById(R.id.immediately_space_button);
		cancelButton = (Button) findViewById(R.id.immediately_cancel_button);
		sendButton = (Button) findViewById(R.id.immediately_send_button);
		languageButton = (Button) findViewById(R.id.immediately_language_button);
		lineFeedButton = (ImageButton) findViewById(R.id.immediately_linefeed_button);
		mWritingView = (WritingView) findViewById(R.id.immediately_writing_view);

		suggetion1Button = (Button) findViewById(R.id.immediately_suggetion_1_button);
		suggetion2Button = (Button) findViewById(R.id.immediately_suggetion_2_button);
		suggetion3Button = (Button) findViewById(R.id.immediately_suggetion_3_button);
		sugettionButtonLayout = (LinearLayout) findViewById(R.id.immediately_suggetion_button_layout);
		
		messageByteTextView = (TextView) findViewById(R.id.immediately_message_byte_text_view);
		messageLengthTextView = (TextView) findViewById(R.id.immediately_message_length_text_view);
		messageTypeTextView = (TextView) findViewById(R.id.immediately_message_type_text_view);
		
		clearButton.setOnClickListener(this);
		spaceButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		languageButton.setOnClickListener(this);
		lineFeedButton.setOnClickListener(this);
		
		suggetion1Button.setOnClickListener(this);
		suggetion2Button.setOnClickListener(this);
		suggetion3Button.setOnClickListener(this);
		
		resultEditText.setOnClickListener(this);
		
		// Long-pressing clear empties the whole field and hides the suggestions, while a short
		// press deletes a single character.
		clearButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				resultEditText.setText("");
				goneSuggetionButton();
				return true;
			}
		});
		
		// Both byte-limited modes show the "/max Byte" caption; with neither mode set, the byte
		// and length views start hidden.
		if(MmsConfig.isXEditTextSmsGsm7Limit140()) {
			messageByteTextView.setText("/" + MmsConfig.getMaxSmsByte() + " Byte");
		} else if(MmsConfig.isXEditTextSmsLimitKSC5601()) {
			messageByteTextView.setText("/" + MmsConfig.getMaxSmsByte() + " Byte");
		} else {
			messageByteTextView.setVisibility(View.INVISIBLE);
			messageLengthTextView.setVisibility(View.INVISIBLE);
		}
		
	}
	
	private boolean isCurrentLocaleKorean() {
		
		// Returns true only when the configured locale string equals the Korea locale; US and
		// every other locale give false.
		if (getResources().getConfiguration().locale.toString().equals(
				Locale.KOREA.toString())) {
			return true;

		} else if (getResources().getConfiguration().locale.toString().equals(
				Locale.US.toString())) {
			return false;
		}
		return false;
	}
	
	private void initWritingView() throws Exception {
		
		// Recognition starts in the combined mode covering all four language types, shown as "All"
		// on the button.
		currentLanguage = LANGUAGE_TOTAL;
		
		mode = new ArrayList<Language>();
		mode.add(Language.TYPE_KOREAN);
		mode.add(Language.TYPE_ENGLISH);
		mode.add(Language.TYPE_NUMERIC);
		mode.add(Language.TYPE_PUNC);

		languageButton.setText("All");

		mWritingView.setContext(getApplicationContext());
		mWritingView.startView(1044, 534);

		mDhwrService = new DHWRService();
		mDhwrService.setMode(mode);
		mWritingView.setDHWRService(mDhwrService);

		mWritingView.setRecogMode(true);
		mWritingView.setResultView(resultEditText);
		// Gives the writing view the edit field, suggestion buttons, their layout and the language
		// button, so it can write recognized text and suggestions into them directly.
		mWritingView.setSuggetionButton(suggetion1Button, suggetion2Button,
				suggetion3Button);
		mWritingView.setSuggetionLayout(sugettionButtonLayout);
		mWritingView.setLanguageButton(languageButton);
		
		setPen();
		
	}
	
	private void setPen() {
		
		String model =  Build.MODEL;
		
		// Uses the thicker pen width only when Build.MODEL exactly matches one of the three model
		// constants; every other device gets the thinner width.
		if(model.equals(MODEL_51S) || model.equals(MODEL_51K) || model.equals(MODEL_51L)) {
			mWritingView.setPenWidth(PEN_WIDTH_51);
		} else {
			mWritingView.setPenWidth(PEN_WIDTH_52);
		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		if (id == languageButton.getId()) {
			// Cycles All → Korean → English → Number → All; every single-language mode also
			// includes punctuation.
			if (currentLanguage == LANGUAGE_TOTAL) {
				mode.clear();
				mode.add(Language.TYPE_KOREAN);
				mode.add(Language.TYPE_PUNC);
				mDhwrService.setMode(mode);
				languageButton.setText(R.string.imm_language_korean);
				currentLanguage = LANGUAGE_KOREAN;
			} else if (currentLanguage == LANGUAGE_KOREAN) {
				mode.clear();
				mode.add(Language.TYPE_ENGLISH);
				mode.add(Language.TYPE_PUNC);
				mDhwrService.setMode(mode);
				languageButton.setText(R.string.imm_language_english);
				currentLanguage = LANGUAGE_ENGLISH;
			} else if (currentLanguage == LANGUAGE_ENGLISH) {
				mode.clear();
				mode.add(Language.TYPE_NUMERIC);
				mode.add(Language.TYPE_PUNC);
				mDhwrService.setMode(mode);
				languageButton.setText(R.string.imm_language_number);
				currentLanguage = LANGUAGE_NUMBER;
			} else if (currentLanguage == LANGUAGE_NUMBER) {
				mode.clear();
				mode.add(Language.TYPE_KOREAN);
				mode.add(Language.TYPE_ENGLISH);
				mode.add(Language.TYPE_NUMERIC);
				mode.add(Language.TYPE_PUNC);
				mDhwrService.setMode(mode);
				languageButton.setText("All");
				currentLanguage = LANGUAGE_TOTAL;
			}
		} else if (id == spaceButton.getId()) {
			insertSpace(resultEditText.getText().toString(), resultEditText.getSelectionEnd());
		} else if (id == clearButton.getId()) {
			// Deletes only when there is text and the cursor is not at position zero, so there is
			// always a character before the cursor to remove.
			if(resultEditText.getText().toString().length() != 0 && resultEditText.getSelectionEnd() != 0) {
				clearString(resultEditText.getText().toString(), resultEditText.getSelectionEnd());
			}
		} else if (id == suggetion1Button.getId()) {
			// The first suggestion is the text already inserted, so choosing it only dismisses the
			// suggestion row.
			clearSuggetionButton();
		} else if (id == suggetion2Button.getId()) {
			if(suggetion1Button.getText() != null && suggetion1Button.getText().toString().length() != 0) {
				if(suggetion2Button.getText() != null && suggetion2Button.getText().toString().length() != 0) {
					
					// The first suggestion's length is how many characters before the cursor get
					// replaced by the chosen suggestion.
					int beforeResultLength = suggetion1Button.getText().toString().length();
					String suggetionString = suggetion2Button.getText().toString();
					// Example with the cursor at the end: text "abcde", first suggestion "de",
					// chosen "xyz" gives "abcxyz" with the cursor at 6.
					if(resultEditText.getSelectionEnd() == resultEditText.getText().toString().length()) { 
						//커서가 결과의 마지막 부분에 있을때 
						String result = resultEditText.getText().toString().substring(0, resultEditText.getText().toString().length() - beforeResultLength);
						result += suggetionString;
						resultEditText.setText(result);
						resultEditText.setSelection(resultEditText.getText().toString().length());
					} else { //결과의 중간에 커서가 있을때
						
						// Example with the cursor mid-text: text "abcdefg", cursor 5, first
						// suggestion length 2, chosen "xyz" gives "abc"+"xyz"+"fg", with the
						// cursor at 3+5-2=6.
						int currentCursorLoction = resultEditText.getSelectionEnd();
						String result = resultEditText.getText().toString().substring(0, resultEditText.getSelectionEnd() - beforeResultLength);
						result += suggetionString + resultEditText.getText().toString().substring(resultEditText.getSelectionEnd());
						resultEditText.setText(result);
						resultEditText.setSelection(suggetionString.length() + currentCursorLoction - beforeResultLength);
					}
				}
			}
			clearSuggetionButton();
		} else if (id == suggetion3Button.getId()) {
			
			if(suggetion1Button.getText() != null && suggetion1Button.getText().toString().length() != 0) {
				if(suggetion3Button.getText() != null && suggetion3Button.getText().toString().length() != 0) {
					// Same replacement as the second-suggestion branch, using the third button's
					// text.
					int beforeResultLength = suggetion1Button.getText().toString().length();
					String suggetionString = suggetion3Button.getText().toString();
					if(resultEditText.getSelectionEnd() == resultEditText.getText().toString().length()) { 
						//커서가 결과의 마지막 부분에 있을때 
						String result = resultEditText.getText().toString().substring(0, resultEditText.getText().toString().length() - beforeResultLength);
						result += suggetionString;
						resultEditText.setText(result);
						resultEditText.setSelection(resultEditText.getText().toString().length());
					} else { //결과의 중간에 커서가 있을때
						
						int currentCursorLoction = resultEditText.getSelectionEnd();
						String result = resultEditText.getText().toString().substring(0, resultEditText.getSelectionEnd() - beforeResultLength);
						result += suggetionString + resultEditText.getText().toString().substring(resultEditText.getSelectionEnd());
						resultEditText.setText(result);
						resultEditText.setSelection(suggetionString.length() + currentCursorLoction - beforeResultLength);
					}
				}
			}
			clearSuggetionButton();
		} else if (id == sendButton.getId()) {
			
			if(resultEditText.getText().toString().length() != 0) {
				// Text longer than 2000 units in the current measure is refused with a toast; with
				// no address the screen simply closes without sending.
				if (currentLength > 2000) { // error
		        	com.almero.app.mms.util.Toast.makeText(getApplicationContext(), "2000Byte 이상 발신 할 수 없습니다.", Toast.LENGTH_SHORT).show();
		        } else if (mAddress == null || mAddress.length() == 0) {	
					finish();
				} else {
					Uri uri = Uri.parse("msgto:" + mAddress);
					Intent sendIntent = new Intent("com.almero.app.mms.SEND_MESSAGE_ACTION", uri);
					sendIntent.setClass(this, SkySendMsgReceiver.class);
					sendIntent.putExtra("msg_body", resultEditText.getText().toString());
					// Broadcasts the send action with the body, then sets isSendMessage so the
					// onPause that follows finish() saves no draft.
					sendBroadcast(sendIntent);
					
					isSendMessage = true;
					finish();
				}
			} else {
				com.almero.app.mms.util.Toast.makeText(getApplicationContext(), "입력된 내용이 없습니다.", Toast.LENGTH_SHORT).show();
			}
		} else if (id == (cancelButton.getId())) {
			isSendMessage = true;
			finish();
		} else if (id == lineFeedButton.getId()) {
			insertLineFeed(resultEditText);
		}

		// Runs after every click, so any button press dismisses the suggestion row, including the
		// suggestion branches that already cleared it.
		clearSuggetionButton();
	}

	private void clearSuggetionButton() {
		suggetion1Button.setText("");
		suggetion2Button.setText("");
		suggetion3Button.setText("");
		goneSuggetionButton();
	}
	
	private void goneSuggetionButton() {
		sugettionButtonLayout.setVisibility(View.GONE);
		suggetion1Button.setVisibility(View.GONE);
		suggetion2Button.setVisibility(View.GONE);
		suggetion3Button.setVisibility(View.GONE);
	}

	/**
	 * Removes the character just before the cursor and moves the cursor back one place; for
	 * example, "abc" with the cursor at 2 becomes "ac" with the cursor at 1.
	 */
	private void clearString(String beforeString, int cursorLocation) {

		if (cursorLocation != 0) {
			String result = beforeString.substring(0, cursorLocation - 1) + beforeString.substring(cursorLocation);
			resultEditText.setText(result);
			resultEditText.setSelection(cursorLocation - 1);
		}
	}

	private void insertSpace(String beforeString, int cursorLocation) {
		// Splits the text at the cursor and puts a space between the two parts; for example, "ab"
		// at 1 becomes "a b" with the cursor at 2.
		String result = beforeString.substring(0, cursorLocation) + " " + beforeString.substring(cursorLocation);
		resultEditText.setText(result);
		if (resultEditText.getText().toString().length() > cursorLocation) {
			resultEditText.setSelection(cursorLocation + 1);
		} else {
			resultEditText.setSelection(cursorLocation);
		}

	}

	private void initTextWatcher() {
		mTextWatcher = new TextWatcher() {
			private int beforeLength = 0;
			private int afterLength = 0;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Measures with KSC5601 byte counting when that limit is on; otherwise uses the
				// SMS byte length, with the GSM7-140 flag passed in.
				if(MmsConfig.isXEditTextSmsLimitKSC5601()) {
					currentLength = StringUtils.getByteLength(resultEditText.getText().toString(), true);
				} else {
					currentLength = StringUtils.getSmsByteLength(resultEditText.getText().toString(), MmsConfig.isXEditTextSmsGsm7Limit140());
				}
				
				// Refreshes the counter and the SMS/MMS label on every change, then enables send
				// only for non-empty text.
				changeMessageTypeAndLength();
				
				if(resultEditText.getText().toString().length() == 0) {
					sendButton.setEnabled(false);
				} else {
					sendButton.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Records the size before the edit, so afterTextChanged can tell whether this edit
				// crossed the limit.
				if(MmsConfig.isXEditTextSmsLimitKSC5601()) {
					beforeLength = StringUtils.getByteLength(s.toString(), true);
				} else {
					beforeLength = StringUtils.getSmsByteLength(s.toString(), MmsConfig.isXEditTextSmsGsm7Limit140());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(MmsConfig.isXEditTextSmsLimitKSC5601()) {
					afterLength = StringUtils.getByteLength(s.toString(), true);
				} else {
					afterLength = StringUtils.getSmsByteLength(s.toString(), MmsConfig.isXEditTextSmsGsm7Limit140());
				}
				
				// The alert fires only on an upward crossing; with a limit of 80, going from 79 to
				// 81 plays it, but going from 81 to 82 does not.
				playConvertAlram(beforeLength, afterLength);
				if(s!= null && s.length() > 0) {
					sendButton.setEnabled(true);
				} else {
					sendButton.setEnabled(false);
				}
			}
		};
		resultEditText.addTextChangedListener(mTextWatcher);
	}
	
	private String removeLastText(String s) {
		String result = s;
		// Drops characters from the end until the character count is at most getMaxSmsByte; this
		// counts characters, not bytes.
		while (result.length() > MmsConfig.getMaxSmsByte()) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
	
	private void playConvertAlram(int beforeSize, int afterSize) {
		int mmsLimitSize = MmsConfig.getMaxSmsByte();
		if (beforeSize <= mmsLimitSize && afterSize > mmsLimitSize) {
			// The conversion sound plays only when the user setting for it is on.
			if (SettingEnvPersister.getAlarmConvertMms()) {
				MessageUtils.startPlayback(getApplicationContext(), R.raw.ptu2_mms_change_2011);
			}
		}
	}
	
	private int updateSmsTextCounter() {
		
		int counter = 0;
		
        int[] params = SmsMessage.calculateLength(resultEditText.getText()
                .toString(), false);
        /*
         * SmsMessage.calculateLength returns an int[4] with: int[0] = number of
         * SMS's required int[1] = number of code units used int[2] = number of
         * code units remaining until the next message. int[3] = 0 if using
         * 7-bit encoding, 1 if using 16-bit encoding.
         */
        if (params[0] == 1) {
            // Shows code units remaining only while the text fits in one SMS; once it needs
            // several messages the counter is 0. For example, 10 GSM 7-bit characters leave 150.
            counter = params[2];
        }
        return counter;
    }

	private void changeMessageTypeAndLength() {
		
		int mmsLimitSize = MmsConfig.getMaxSmsByte();
		
		// At or under the limit the label reads SMS in grey. The counter shows bytes used in the
		// two byte-limited modes and remaining characters otherwise. Above the limit the counters
		// hide and the label reads MMS in orange.
		if(currentLength <= mmsLimitSize) {
			if(MmsConfig.isXEditTextSmsGsm7Limit140()) {
				messageByteTextView.setVisibility(View.VISIBLE);
				messageLengthTextView.setVisibility(View.VISIBLE);
				
				messageLengthTextView.setText("" + currentLength);
			} else if(MmsConfig.isXEditTextSmsLimitKSC5601()) {
				messageByteTextView.setVisibility(View.VISIBLE);
				messageLengthTextView.setVisibility(View.VISIBLE);
				
				messageLengthTextView.setText("" + currentLength);
			} else {
				messageByteTextView.setVisibility(View.INVISIBLE);
				
				// In the character-count mode the counter is hidden while the field is empty.
				if (currentLength > 0) {
	                    messageLengthTextView.setText("" + updateSmsTextCounter());
					messageLengthTextView.setVisibility(View.VISIBLE);
	            } else {
	            	messageLengthTextView.setVisibility(View.INVISIBLE);
	            }
			}
			
			messageTypeTextView.setText(R.string.imm_SMS);
			messageTypeTextView.setTextColor(Color.parseColor("#939393"));
		} else {
			messageByteTextView.setVisibility(View.INVISIBLE);
			messageLengthTextView.setVisibility(View.INVISIBLE);

			messageTypeTextView.setText(R.string.imm_MMS);
			messageTypeTextView.setTextColor(Color.parseColor("#FF8C0A"));
		}
	}
	
	private void insertLineFeed(EditText mResultEditText) {
		String beforeString = mResultEditText.getText().toString();
		int cursorLocation = mResultEditText.getSelectionEnd();
		// Puts a newline at the cursor and moves the cursor past it, in the same way insertSpace
		// adds a space.
		String result = beforeString.substring(0, cursorLocation) + "\n" + beforeString.substring(cursorLocation);
		mResultEditText.setText(result);
		if (mResultEditText.getText().toString().length() > cursorLocation) {
			mResultEditText.setSelection(cursorLocation + 1);
		} else {
			mResultEditText.setSelection(cursorLocation);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the writing view's bitmap when the activity is destroyed.
		mWritingView.freeBitmap();
	}
}
