/*
 * An auto-complete recipients field for a message compose screen. Typed text is split on commas
 * and semicolons, and each finished address becomes a button, which the host adds to a container
 * it owns through RecipientsInterface. The input filter, the Enter and Delete keys, focus loss and
 * the IME long-key broadcast send text through speed-dial lookup, contact-name lookup, length
 * limits and duplicate checks before addImageBtn and drawRecipientBtn commit it. Three structures
 * stay in step by position: mRecipientsBtnList holds the id and RecipientsSpan of each button,
 * mBtnId holds the same id as a string, and the host container holds the button view, while mCnt
 * counts them. Queries such as getRecipients and getNumList read committed addresses from
 * mRecipientsBtnList, not from the edit text, and onDestroy unregisters the broadcast receiver and
 * releases the lists.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.Annotation;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.ui.widget.MsgPopupSimpleListAdapter;
import com.almero.app.mms.ui.widget.MultiAutoCompleteTextView;
import com.almero.app.mms.util.EditUtil;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecipientsEditor extends MultiAutoCompleteTextView implements RecipientsInterface{
	/**
	 * Matched case-insensitively in imeLongReceiver; the receiver for it is registered in the
	 * constructor and unregistered in onDestroy.
	 */
	private static final String ACTION_IME_LONG_KEY = "com.almero.skyime.action.LONG_INPUT";
    /**
     * Display names longer than this are shortened with StringUtils.ellipsisString before they are
     * stored in span.displayName or shown on a button.
     */
    private static final int NAME_DISP_MAX = 14;
    private static final String LOG_TAG = "RecipientsEditor";
    
	private Context mContext;
	/**
	 * Used both as the view's tokenizer and directly by recipientsInputFilter to find the token
	 * around the edit position.
	 */
	private final RecipientsEditorTokenizer mTokenizer;
	private int mLongPressedPosition = -1;
	/**
	 * The last comma or semicolon inserted as a single character; terminateToken appends it plus a
	 * space when it closes a completed token. Starts as a comma.
	 */
	private char mLastSeparator = ',';
	private RecipientsEditorNotifier mNotifier = null;

	private RecipientsAdapter mAdapter = null;
	
	/**
	 * Button ids as decimal strings, in the same order as mRecipientsBtnList and the host
	 * container. An empty entry is treated as a free id by getNextId and is skipped by
	 * opacityRecipients and setVisibleRecipient.
	 */
	public ArrayList<String> mBtnId;
	/**
	 * Added to the scroll target when MOVE_HORIZONTAL_SCROLL is handled.
	 */
	public int mBtnLayoutW = 0;
	private ContentResolver mContentResolver = null;
	/**
	 * Number of recipient buttons. addRecipientSpan sets it to the list size, the removal paths
	 * decrement it, and it is compared against MmsConfig.getRecipientLimit before anything is
	 * added.
	 */
	public int mCnt = 0;
	/**
	 * True from a button click until the quick menu dialog is dismissed. It blocks a second popup
	 * and makes onFocusChange return before committing typed text.
	 */
	private boolean mQuickPopup = false;
	/**
	 * Set by the long-click listener and cleared on ACTION_UP or ACTION_CANCEL, so a release that
	 * ends a long press does not report the IME as active.
	 */
	private boolean mIsLongClick;
	/**
	 * The quick-menu lists below are filled per opened menu and emptied by clearQuickArrayList
	 * before each new menu and in onDestroy.
	 */
	private ArrayList<String> mQuickPhoneList = null;
	private ArrayList<String> mQuickEmailList = null;
	private ArrayList<String> mModifyPhonelists = null;
	private ArrayList<String> mQuickMenuList = null;
	/**
	 * View id of the button whose quick menu is open, and its position resolved by
	 * getCurIndexFromId; the menu actions and the modify dialog act on that position.
	 */
	private int mCurBtnId = 0;
	private int mCurBtnIndex = 0;
	private int mQuickPhoneCnt = 0;
	private int mQuickEmailCnt = 0;
	private String mQuickContactName = null;
	private String mQuickContactID = null;
	private String mSelectedNumStr = null;
	/**
	 * Edit text seen at the previous DEL key-down; a DEL while a button is highlighted deletes
	 * that button only if this and the current text are both empty.
	 */
	private CharSequence before_text;
	boolean mToLayoutOpen = false;
	/**
	 * modeFocusBtn 1 means the button at selectedBtnIdx was highlighted by DEL; resetFocusedBtnImg
	 * restores its background and clears both.
	 */
	private int modeFocusBtn = 0;
	private int selectedBtnIdx = 0;
	
	public int mWidth = 0;
	/**
	 * Set by setPerMaxLength; the length limit for email tokens in the filter and the fallback
	 * limit in hasOverTonumMaxLength.
	 */
	private int mPer_Max_Length = 0;
	/**
	 * Written by isMaxDigitLength as a side effect. The filter reads it right after that call and
	 * then resets it to 0; QUICK_EDIT reads it to place the cursor.
	 */
	private int mEachMaxLen = 0;
	
    /**
     * Item ids that getQuickMenuList adds to the quick menu adapter and that OpenQuickMenuDialog
     * dispatches on.
     */
    public static final int QUICK_DELETE = 100;
	public static final int QUICK_EDIT = 101;
	public static final int QUICK_MODIFY = 102;
	public static final int QUICK_CONTACT = 200; 
	public static final int QUICK_CALL_LOG = 201;
	public static final int QUICK_GROUP = 202;
	/**
	 * Message.what used to open the quick menu through mRecipientsHandler instead of directly from
	 * the click.
	 */
	public static final int QUICK_MENU_POPUP = 2;

	
	/**
	 * Stored by setState and read through getState; onFocusChange sets them from the result of
	 * committing the typed text.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_SAME_RECIPIENTS = 1;
	public static final int STATE_INVALID_RECIPIENTS = 2;
	/**
	 * Message.what for the delayed scroll posted by drawRecipientBtn; the handler scrolls the
	 * ScrollView along y.
	 */
	public static final int MOVE_HORIZONTAL_SCROLL = 1;

	/**
	 * Results of isMaxDigitLength and hasOverTonumMaxLength; any value above zero means over the
	 * limit. TONUM_OP_MAX is chosen when checkOptionValue holds, and recipientMaxPopUp then shows
	 * the option message.
	 */
	public static final int TONUM_MAX = 1;
	public static final int TONUM_NO_MAX = 0;
	public static final int TONUM_OP_MAX = 2;

	
	/**
	 * Result codes of resetRecipientsByContact and modifyRecipients; onFocusChange and the modify
	 * dialog map them to dialogs, toasts and states.
	 */
	public final int TONUM_NULL = 0;
	public final int TONUM_NORMAL = 1;
	public final int TONUM_NO_SPEED_DIAL = 2;
	public final int TONUM_MAXNUM_SUBSTRING = 3;
	public final int TONUM_HAS_SAME_NUM = 4;
	public final int TONUM_MAX_CNT = 5;
	public final int TONUM_WRONG_EDIT_NUM = 6;	
	
	
	private int mState = STATE_NORMAL;
	/**
	 * Row selected in the modify dialog. It is preset to the position of the current address and
	 * then follows the user's choice.
	 */
	private int m_current_index = 0;
	private int m_selected_index = 0;
	/**
	 * Button whose quick menu is open; its background is restored when the dialog is dismissed.
	 */
	private Button mSelBtn;
	
	AlertDialog modifyDialog = null;
	AlertDialog QuickMenuDialog = null;
	/**
	 * Contact name from the span last stored by addRecipientSpan; drawRecipientBtn uses it as the
	 * label when it was not given a span.
	 */
	private String mCurPBName;


	public RecipientsEditor(Context context, AttributeSet attrs) {
		// Passes autoCompleteTextViewStyle as the default style attribute, so the dropdown uses
		// the platform auto-complete style.
		super(context, attrs, android.R.attr.autoCompleteTextViewStyle);
		
		mContext = context;
		
		mContentResolver = mContext.getContentResolver();
		mTokenizer = new RecipientsEditorTokenizer(context);
		setTokenizer(mTokenizer);
		// IME_FLAG_NO_EXTRACT_UI keeps this field on screen in landscape instead of a fullscreen
		// editor; IME_ACTION_NEXT sets the keyboard action button.
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
		
		InputFilter inputFilter = (InputFilter) new recipientsInputFilter();
		// setFilters replaces any filters given in XML, so recipientsInputFilter is the only
		// filter on this text.
		setFilters(new InputFilter[] { inputFilter });
		
        IntentFilter longfilter = new IntentFilter();
        longfilter.addAction(ACTION_IME_LONG_KEY);
        // Registered once per instance; each editor must reach onDestroy to unregister it.
        mContext.registerReceiver(imeLongReceiver, new IntentFilter(longfilter), Context.RECEIVER_EXPORTED);			
	
		mAdapter = new RecipientsAdapter(context);
		// The adapter asks through this callback whether only SMS is allowed, which is forwarded
		// to the host by isSMSOnly.
		mAdapter.setRecipientsAdaperInterface(new RecipientsAdapter.RecipientsAdaperInterface(){
			public boolean isSMSOnly(){
				return RecipientsEditor.this.isSMSOnly();
			}
		});
		setAdapter(mAdapter);

		// Both lists are created before any listener below can fire and read them.
		mRecipientsBtnList = new ArrayList<RecipientsEditor.RecipientsBtn>();
		mBtnId = new ArrayList<String>();
		addTextChangedListener(new TextWatcher() {
            private Annotation[] mAffected;

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                mAffected = ((Spanned) s).getSpans(start, start + count, Annotation.class);
                // Any edit clears the highlight that a DEL key press put on a button, so the next
                // DEL acts on text again.
                resetFocusedBtnImg();
            }

            public void onTextChanged(CharSequence s, int start,
                    int before, int after) {
                // Only a single inserted character is checked. For example, inserting ';' sets
                // mLastSeparator, so the next token closed by terminateToken ends with "; ".
                if (before == 0 && after == 1) {
                    char c = s.charAt(start);
                    if (c == ',' || c == ';') {
                        mLastSeparator = c;
                    }
                }
            }

            public void afterTextChanged(Editable s) {
                // Forwards every change to the notifier, which is how the host hears about edits.
                notifyTextChanged();
            }
		});
		
		setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				// Returning false lets the default long-press handling run; the flag only changes
				// what onTouchEvent does on release.
				mIsLongClick = true;
				return false;
			}
		});
	}	
	
    /**
     * Pass null to stop notifications; onDestroy does this.
     */
    public void setNotifier(RecipientsEditorNotifier notifier) {
        mNotifier = notifier;
    }

    private void notifyTextChanged() {
        if (mNotifier != null) {
            mNotifier.notifyTextChanged();
        }
    }

    private void notifyStatusIME(boolean isActive) {
    	if(mNotifier != null) {
    		mNotifier.notifyStatusIME(isActive);
    	}
    }

    public interface RecipientsEditorNotifier {
        void notifyTextChanged();
        void notifyStatusIME(boolean isActive);
    }	
	
    
    /**
     * Resets mCnt and mWidth but leaves mRecipientsBtnList and mBtnId as they are; if those are
     * not empty, mCnt disagrees with their sizes until addRecipientSpan sets it again.
     */
    public void init(){
    	mCnt = 0;
    	mWidth = 0;
		mIsLongClick = false;
	
    }
	public boolean enoughToFilter() {

		// Suggestions are filtered only when the superclass threshold is met and the cursor is at
		// the end of the text. For example, with "abc" and the cursor at 2 this returns false.
		if (super.enoughToFilter()) {
			int end = getSelectionEnd();
			int len = getText().length();
			if (end == len) {
				return true;
			}
		}
		return false;
	}
	
	// A long key press in the IME on a short number triggers a speed dial lookup
	private BroadcastReceiver imeLongReceiver = new BroadcastReceiver() {
		// If the typed text is longer than one character, '+' is replaced by '0', so "+1" becomes
		// "01". A lone "+" is left as is and fails the digits check. Digit strings shorter than
		// RecipientsUtils.SPEED_DIAL_UNDER_LEN then go to the speed-dial lookup.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(ACTION_IME_LONG_KEY.equalsIgnoreCase(action)) {
				String curNum = getText().toString();
				if (!TextUtils.isEmpty(curNum)) {
					if(curNum.length()> 1){
						curNum = curNum.replace("+", "0");					
					}
					if ((curNum.length() < RecipientsUtils.SPEED_DIAL_UNDER_LEN) && TextUtils.isDigitsOnly(curNum)) {
						checkSpeedDial(curNum);
					}
				}
			}
		}
	};
	
	
	public int getRecipientCount() {
		// Counts committed addresses that are not empty, not mCnt, so it can be smaller than the
		// number of buttons.
		return getNumbers().size();
	}

	public ContactList constructContactsFromInput() {
		List<String> numbers = getNumbers();
		ContactList list = new ContactList();
		for (String number : numbers) {
			// Contact.get is asked not to block, and setNumber then stores the committed address
			// exactly as it is on the contact.
			Contact contact = Contact.get(number, false);
			contact.setNumber(number);
			list.add(contact);
		}
		return list;
	}
	
	private boolean isValidAddress(String number, boolean isMms) {
		// The MMS rules come from MessageUtils. For SMS, an address passes if it is a well-formed
		// SMS address or an email address.
		if (isMms) {
			return MessageUtils.isValidMmsAddress(number);
		} else {
			return PhoneNumberUtils.isWellFormedSmsAddress(number) || Telephony.Mms.isEmailAddress(number);
		}
	}

	public boolean hasValidRecipient(boolean isMms) {
		// Stops at the first valid address; with no committed recipients it returns false.
		for (String number : getNumbers()) {
			if (isValidAddress(number, isMms)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasInvalidRecipient(boolean isMms) {
		for (String number : getNumbers()) {
			// An invalid address still passes when an email gateway is configured and the address
			// is an alias.
			if (!isValidAddress(number, isMms) &&
					(MmsConfig.getEmailGateway() == null || !MessageUtils.isAlias(number))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Joins the invalid committed addresses with ", ", for example "abc, 12#"; it returns an empty
	 * string when every address is valid.
	 */
	public String formatInvalidNumbers(boolean isMms) {
		StringBuilder sb = new StringBuilder();
		for (String number : getNumbers()) {
			if (!isValidAddress(number, isMms)) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(number);
			}
		}
		return sb.toString();
	}

	public boolean containsEmail() {
		// The '@' scan is on the typed text only, and the email check is on committed addresses
		// only, so true needs both.
		if (TextUtils.indexOf(getText(), '@') != -1) {
			List<String> numbers = getNumbers();
			for (String number : numbers) {
				if (Telephony.Mms.isEmailAddress(number)) {
					return true;
				}
			}
		}
		return false;
	}

	public static CharSequence contactToToken(Contact c) {
		// The Annotation with key "number" covers the whole token so it can be read back by
		// getAnnotation; an empty name-and-number string gets no span.
		SpannableString s = new SpannableString(c.getNameAndNumber());
		int len = s.length();
		if (len != 0) {
			s.setSpan(new Annotation("number", c.getNumber()),
					0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return s;
	}

	public void populate(ContactList list) {
		// Writes the contacts into the edit text as tokens joined by ", ". This path does not
		// create recipient buttons.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (Contact c : list) {
			if (sb.length() != 0) {
				sb.append(", ");
			}
			sb.append(contactToToken(c));
		}
		setText(sb);
	}
	
	private int pointToPosition(int x, int y) {
		// Moves the touch point into text coordinates by removing padding and adding the scroll.
		// It returns -1 before the text has a layout.
		x -= getCompoundPaddingLeft();
		y -= getExtendedPaddingTop();
		x += getScrollX();
		y += getScrollY();
		Layout layout = getLayout();
		if (layout == null) return -1;
		int line = layout.getLineForVertical(y);
		return layout.getOffsetForHorizontal(line, x);
	}
		
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// super runs first so the IME still receives Back; the notifier is told the IME closed
		// only on the key-up of Back.
		boolean ret = super.dispatchKeyEventPreIme(event);
		if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			notifyStatusIME(false);
		}
		return ret;
	}	

	@Override
	public boolean onTextContextMenuItem(int id) {
		Editable editText = getText();
		ClipboardManager clip = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		int min = 0;
		int max = 0;
		int selStart = this.getSelectionStart();
		int selEnd = this.getSelectionEnd();
		// Without focus there is no real selection, so the whole text is the target range.
		if (!this.isFocused()) {
            selStart = 0;
            selEnd = editText.length();
        }
        min = Math.min(selStart, selEnd);
        max = Math.max(selStart, selEnd);
        // A missing selection reports -1; clamping makes the replace range start at 0.
        if(min < 0){
        	min = 0;
        }
        if(max < 0){
        	max = 0;
        }
		switch (id){
			case android.R.id.paste:
				CharSequence paste = clip.getText();
				if(paste != null) {
					// Spaces are removed here and StringUtils.removeCommaChar processes the rest,
					// so "010 1234" is pasted as "0101234". The replace still passes through the
					// input filter.
					String pasteText = paste.toString().replace(" ", "");
					if(TextUtils.isEmpty(pasteText)){
						break;
					}else{
						pasteText = StringUtils.removeCommaChar(pasteText);
						editText.replace(min, max, pasteText);
					}
				}
				// An empty or whitespace-only clip is consumed without changing the text.
				break;
			default: 
				return super.onTextContextMenuItem(id);
		}
		
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int x = (int)ev.getX();
		int y = (int)ev.getY();
		
		if (action == MotionEvent.ACTION_UP) {
			if(mContext.getResources().getConfiguration().orientation == 
					Configuration.ORIENTATION_LANDSCAPE && mIsLongClick && length() > 0){
				if(hasSelection()){
				}
					
			}
			// A plain tap reports the IME as active; the release that ends a long press does not.
			if(mIsLongClick == false) {
				notifyStatusIME(true);
			}
			mIsLongClick = false;
		}
		else if (action == MotionEvent.ACTION_CANCEL) {
			if(mContext.getResources().getConfiguration().orientation == 
					Configuration.ORIENTATION_LANDSCAPE){
			}
			mIsLongClick = false;
		}
		
		return super.onTouchEvent(ev);
	}
	
	@Override protected void onConfigurationChanged(Configuration newConfig) {

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
			|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// On rotation with a selection, a synthetic Back key-down is sent to onKeyDown before
			// the superclass handles the new configuration.
			if(length() > 0 && hasSelection()) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		}
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		// Consuming the drop keeps dragged content out of the field; other drag events get default
		// handling.
		if(event.getAction() == DragEvent.ACTION_DROP ){
			return true;
		}
		return super.onDragEvent(event);
	}
	
    private static String getFieldAt(String field, Spanned sp, int start, int end, Context context) {
        // Reads the annotation value for the field and falls back to the raw text in the range
        // when it is missing or empty.
        Annotation[] all = sp.getSpans(start, end, Annotation.class);
        String val = getAnnotation(all, field);
        if (TextUtils.isEmpty(val)) {

            val = TextUtils.substring(sp, start, end);
        }
        return val;
    }

    private static String getAnnotation(Annotation[] spans, String key) {
        // Returns the value of the first span whose key matches, or "" when none does.
        for (int i = 0; i < spans.length; i++) {
            Annotation annotation = spans[i];
            if (annotation.getKey().equals(key)) {
                return annotation.getValue();
            }
        }
        return "";
    }
	
	public void removeEditText() {
		Spannable sp = getText();
		int len = sp.length();
		if (len <= 0) {
			getText().clear();
		} else {
			// The cursor is moved to 0 before the delete, so the selection is never left past the
			// end of the shortened text.
			Selection.setSelection(sp, 0);
			getText().delete(0, len);
			setSelection(0);
		}
	}

	public void resetFocusedBtnImg() {
		// Only acts when DEL has highlighted a button, giving that button its normal background
		// again.
		if (modeFocusBtn == 1) {
			Button focusBtn = (Button) getRecipientButton(selectedBtnIdx);
			if (focusBtn != null) {
				focusBtn.setBackgroundResource(R.drawable.pt_btn_default_normal_holo_dark_txt);
			}
			selectedBtnIdx = 0;
			modeFocusBtn = 0;
		}
	}

	// Returns the address cut to the maximum length, or null if it is invalid or already added
	private String checkMaxAndSameNum(String number, boolean uncheckSame) {
		// The host's getDigitSubstringMax returns the address cut to the length limit; an empty
		// result means the address cannot be used at all.
		String address = getDigitSubstringMax(number);
		if (TextUtils.isEmpty(address)) {
			Toast.makeText(mContext, R.string.wrong_num_not_add, Toast.LENGTH_LONG).show();
			return null;
		}
		// uncheckSame is true when an existing button is being refreshed with its own address,
		// which would otherwise match itself.
		if (!uncheckSame) {
			boolean hasSameNum = false;
			for (String recipient : getRecipients()) {
				if (recipient.equals(address)) {
					hasSameNum = true;
					break;
				}
			}
			if (hasSameNum) {
				Toast.makeText(mContext, R.string.have_same_number, Toast.LENGTH_LONG).show();
				return null;
			}
		}
		// A different result means the address was shortened, and the user is told which form was
		// kept.
		if (!address.equals(number)) {
			showSubStringMaxToast(address);
		}
		return address;
	}
	
	private class RecipientsEditorTokenizer  implements MultiAutoCompleteTextView.Tokenizer {
		RecipientsEditorTokenizer(Context context) {}
		
		public int findTokenStart(CharSequence text, int cursor) {
			// Scans back to the previous comma or semicolon and then skips leading spaces. For
			// example, in "a, bc" with the cursor at 5, the scan stops at 2 and the token starts
			// at 3.
			int i = cursor;

			while (i > 0 && text.charAt(i - 1) != ',' && text.charAt(i - 1) != ';') {
				i--;
			}

			while (i < cursor && text.charAt(i) == ' ') {
				i++;
			}

			return i;
		}
		
		public int findTokenEnd(CharSequence text, int cursor) {
			// Scans forward to the next comma or semicolon or to the end; in "ab,cd" from 0 it
			// returns 2.
			int i = cursor;
			int len = text.length();

			while (i < len) {
				if (text.charAt(i) == ',' || text.charAt(i) == ';') {
					return i;
				} else {
					i++;
				}
			}
			
		    return i;
		}
		
		public CharSequence terminateToken(CharSequence text) {
			int i = text.length();
			
			// Trailing spaces are ignored when checking whether the token already ends with a
			// separator.
			while (i > 0 && text.charAt(i - 1) == ' ') {
				i--;
			}
			
			if (i > 0 && (text.charAt(i - 1) == ',' || text.charAt(i - 1) == ';')) {
				return text;
			} else {
				// Adds the last typed separator and a space. Spans are copied onto the new text so
				// Annotation and RecipientsSpan data survive; for example "abc" becomes "abc, ".
				String separator = mLastSeparator + " ";
				if (text instanceof Spanned) {
					SpannableString sp = new SpannableString(text + separator);
					TextUtils.copySpansFrom((Spanned) text, 0, text.length(), 
							Object.class, sp, 0);
					return sp;
				} else {
					return text + separator;
				}
			}
		}
	}
		
	private class recipientsInputFilter implements InputFilter {

		/**
		 * Returning "" drops the input, and returning null keeps it unchanged (the InputFilter
		 * contract). A separator commits the current token, and any other input is checked for
		 * length.
		 */
		public CharSequence  filter(CharSequence  source, int start, int end,
			Spanned dest, int dstart, int dend) {

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			}
			
			// Only the single-character source "@" is matched here.
			if (source.equals("@") && isSMSOnly()) {
				popupComposeToast(R.string.str_sms_only_mode);
				return "";
			}

			// Space, semicolon and tab are handled as a comma separator
			if (source.equals(" ") || source.equals(";") || source.equals("\t")) {
				source = ",";
			}
			
			if (source.equals(",")) {
				// mCnt greater than the limit minus one means the limit is already reached. For
				// example, with a limit of 20 and mCnt 20 the typed text is cleared, a toast is
				// shown and the separator is dropped.
				if (mCnt > MmsConfig.getRecipientLimit()-1) {
					removeEditText();
					popupMaxCntToast();
					return "";
				}
			}			
			
			// A copy of the text with the edit applied, so the token search sees what the field
			// would hold. Separators are not inserted because they only trigger a commit.
			SpannableStringBuilder ssb = new SpannableStringBuilder(dest);

			if (!source.equals(",")) {
				ssb.replace(dstart, dend, source);
			}


			int token = mTokenizer.findTokenStart(ssb, dstart);

			int tokenEnd = mTokenizer.findTokenEnd(ssb, dstart);
			// For example, dest "abc" with "d" inserted at 3 gives ssb "abcd" and a trimmed token
			// of "abcd".
			String mCurNumberStr = ssb.subSequence(token,tokenEnd).toString().trim();

			int numLen = mCurNumberStr.length();

			// numLen 1 with source "+" means the token would be just "+", which is refused under
			// this vendor flag.
			if ((numLen == 1) && source.equals("+") && FeatureConfig.isLGVendor()) {
				popupComposeToast(R.string.str_no_plus_code_symbol);
				return "";
			}

			if(numLen > 0) {
				// Any supplementary code point, such as an emoji outside the Basic Multilingual
				// Plane, cancels the input when the token is not empty.
				for(int i = 0; i < source.toString().length(); i++) {
					if(Character.isSupplementaryCodePoint(source.toString().codePointAt(i))) {
						popupComposeToast(R.string.str_cancelled_emoji);
						return "";
					}
				}
			}			
			
			// Every separator input returns "", so separators never appear in the text; they only
			// commit the token before them.
			if (source.equals(",")) {

				if (numLen != 0) {
					RecipientsSpan mRecipientsSpan = null;
					
					// A token that is not an address is looked up as a contact name and the first
					// match is used. No match, or a match with an invalid address, shows the
					// wrong-address dialog and keeps the text.
					if (!StringUtils.isValidAddress(mCurNumberStr)) {
						ArrayList<RecipientsSpan> mSpanList = RecipientsUtils.getContactFromName(mContentResolver,mCurNumberStr);
						if ((mSpanList != null) && (mSpanList.size() > 0)) {
							mRecipientsSpan = mSpanList.get(0);
							if (!StringUtils.isValidAddress(mRecipientsSpan.recipient)) {
								changeWrongRecipientsColor(false);
								return "";
							}
						} else {
							changeWrongRecipientsColor(false);
							return "";
						}
					}
					
					// Short digit-only tokens are resolved as speed dial numbers instead of being
					// added as typed.
					if (mCurNumberStr.length() < RecipientsUtils.SPEED_DIAL_UNDER_LEN && TextUtils.isDigitsOnly(mCurNumberStr)) {
						checkSpeedDial(mCurNumberStr);
						return "";
					}

					if (mRecipientsSpan != null) {
						mCurNumberStr = mRecipientsSpan.recipient;
					}
					// Only a separator typed without a selection commits. Spaces are removed
					// first, so "010 1234" is added as "0101234".
					if (dstart == dend) {
						mCurNumberStr = mCurNumberStr.replace(" ","");
						addImageBtn(mCurNumberStr, true);
					}
					return "";
				} else {
					return "";
				}
			} else {
				StringUtils.isValidPhoneNumber(mCurNumberStr);

				int mIsMax = TONUM_NO_MAX;
				int mMaxLen = 0;
				CharSequence  modifiedSource;

				// Email tokens are limited by the roaming limit when outbound under this vendor
				// flag, and by mPer_Max_Length otherwise. Other tokens use isMaxDigitLength, whose
				// limit is read from mEachMaxLen and then reset.
				if (StringUtils.hasAtSymbol(mCurNumberStr) == true) {
					if (FeatureConfig.isLGVendor() && SystemHelpers.isCurrentOutbound()) {
						mMaxLen = MmsConfig.getXToNumRoamingMaxLength();
					} else {
						mMaxLen = mPer_Max_Length;
					}
					if (numLen > mMaxLen) {
						mIsMax = TONUM_MAX;
					} else {
						mIsMax = TONUM_NO_MAX;
					}
				} else {
					mIsMax = isMaxDigitLength(mCurNumberStr);
					mMaxLen = mEachMaxLen;
					
					mEachMaxLen = 0;
				}

				if (mIsMax > 0) {
					int intermediaBufLen = 0;
					
					// leftLen is the room left for the source: the limit minus the current text
					// length plus the length being replaced. For example, with limit 11, 10
					// characters and no selection, leftLen is 1, so the source "23" is cut to "2"
					// and a popup is shown.
					int originalLen = dest.length();

					if (dstart < dend) {
						intermediaBufLen = dend - dstart;
					}
					int leftLen = mMaxLen - originalLen + intermediaBufLen;
					modifiedSource = null;
					// When leftLen can still hold the source, modifiedSource stays null and the
					// input is accepted unchanged.
					if (leftLen < source.length()) {

						if (mIsMax == TONUM_OP_MAX) {
							recipientMaxPopUp(true, false);
						} else {
							recipientMaxPopUp(false, false);
						}
						// When the token already exceeds the limit and there is no room, the text
						// is reset to the first mMaxLen characters. For example, with limit 11, 13
						// characters in the text and a 14-character token, only the first 11
						// characters remain and the cursor goes to the end.
						if (numLen > mMaxLen && leftLen < 0) {
							setText(ssb.subSequence(0, mMaxLen));
							setSelection(mMaxLen);
						} else {
							modifiedSource = source.subSequence(start, start+leftLen);
						}
					}
				} else {
					modifiedSource = source;
				}

				return modifiedSource;
			}
		}
			
	}	
	
	public int resetRecipientsByContact(){
		// Commits the current edit text and returns one of the TONUM_ result codes.
		Spannable sp = getText();
		return resetRecipientsByContact(sp);
	}
	
    public void removeRecipients(int index) {
    	// The view is removed first, then the list and id entries at the same position, so all
    	// three stay aligned. index must be a valid position in each.
    	removeRecipientButton(index);
		mRecipientsBtnList.remove(index);
		requestFocus();
		mBtnId.remove(index);
		mCnt -= 1;		
		// When the last button goes, the container is hidden and the options menu is rebuilt.
		if(mCnt <= 0){
			setScrollLayoutVisibility(View.GONE);
			mToLayoutOpen = false;
			if(mContext instanceof Activity) {
				((Activity)mContext).invalidateOptionsMenu();
			}
		}
    }
    

    public void opacityRecipients(int value){
    	View child;
		// Maps a percentage to the 0..255 alpha range of Drawable.setAlpha; 40 gives 102, and 100
		// gives 255.
		int op_value = (int)(value * 2.55);	
		int num = getRecipientCount();
		// The bound is the count of non-empty addresses, while the positions index mBtnId and the
		// host buttons.
		for(int index = 0; index < num; index++) { 
			if(!TextUtils.isEmpty(mBtnId.get(index))) {
				child = getRecipientButton(index);
				if(child != null){
					child.getBackground().setAlpha(op_value);
				}
			}
		}
		
    }
    
    public boolean isSameRecipient(String name,String recipientNumber){
    	
        // Phone numbers lose their dashes before the comparison because committed numbers are
        // stored without dashes. Other addresses are compared exactly.
        if(StringUtils.isValidPhoneNumber(recipientNumber)){
        	
    		String tempNum = StringUtils.removeDesh(recipientNumber);
    		List<String> recipientNumbs = getRecipients();
    		
    		if(recipientNumbs.contains(tempNum) ){
    			return true;
    		}else{
    			return false;
    		}
        }else{
        	
    		List<String> recipientNumbs = getRecipients();
        	if(recipientNumbs.contains(recipientNumber) ){
    			return true;
    		}else{
    			return false;
    		}
    		
        }
        
    }
    
    
    public boolean isSameRecipient(){
    	String iNum = null, jNum = null;
		boolean result = false;
    	List<String> list = getRecipients();
    	
    	int count = list.size();
    	int index;
    	int jndex;
			
    	for(index = 0 ; index < count ; index++){
    		iNum = list.get(index);
    		if(TextUtils.isEmpty(iNum)){
    			continue;
    		}

    		// Each later copy of an address is set to null in the local list. For example, [A, B,
    		// A, C, B] marks positions 2 and 4.
    		for(jndex = index+1 ; jndex < count ; jndex++){
    			jNum = list.get(jndex);
    			if(TextUtils.isEmpty(jNum)){
    				continue;
    			}
    			
    			if(iNum.equals(jNum)){
    				
    				list.set(jndex, null);
    			}
    		}
    	}

		int delCount = 0;
    	// Removal runs from the end, so earlier positions stay valid while buttons are deleted.
    	// Positions match button positions only when no button has an empty address, because
    	// getRecipients skips empty ones.
    	for(index = count - 1 ; index >= 0 ; index--){
    		String num = list.get(index);
	    	if(TextUtils.isEmpty(num)){
	    		removeRecipients(index);
				delCount++;
	    	}
    	}
		if(delCount > 0){
			result = true;
		}
    	return result;
    }	
    
	 
	public void addImageBtn(String mCurNumStr, boolean num_focus) {

		// checkNumBeforeAdd may re-enter addImageBtn itself with a rewritten number and return
		// false. Any rewrite it makes is not seen here.
		if (checkNumBeforeAdd(mCurNumStr,false) == false)
			return;

		int visible_ret = getScrollLayoutVisibility();
		// The first added button makes the container visible.
		if (visible_ret == View.GONE){
			setScrollLayoutVisibility(View.VISIBLE);
			mToLayoutOpen = true;
		}

		boolean mIsEmail = false;
		if (StringUtils.hasAtSymbol(mCurNumStr) == true) {
			mIsEmail = true;
		} else {
			mIsEmail = false;
			// Dashes are removed only from non-email addresses, so "010-1234" is stored as
			// "0101234".
			mCurNumStr =StringUtils.removeDesh(mCurNumStr);
		}
		
		drawRecipientBtn(mCurNumStr, null);
		if(num_focus){
			requestFocus();
			
		}
		// The committed text is cleared from the field after the button is drawn.
		removeEditText();
		
		if(mContext instanceof Activity) {
			((Activity)mContext).invalidateOptionsMenu();
		}
	 }
	 
	 public void addImageBtn(Spanned sp, boolean num_focus) {
		 
		int len = sp.length();
		String number = null;
		boolean canAdd = false;
		RecipientsSpan []spans = sp.getSpans(0, len, RecipientsSpan.class);
		
		// Only the first RecipientsSpan is used. Text without a span adds nothing and is left in
		// the field.
		if (spans != null && spans.length > 0) {
			
			number = spans[0].recipient;
			canAdd = checkNumBeforeAdd(number,true);
			if (canAdd == false)
			{
				return;
			}

			int visible_ret = getScrollLayoutVisibility();
			if (visible_ret == View.GONE){
				setScrollLayoutVisibility(View.VISIBLE);
				mToLayoutOpen = true;
			}
			
			// The span itself is normalised, and the raw number is passed to drawRecipientBtn
			// together with the span.
			spans[0].isEmail = StringUtils.hasAtSymbol(number);
			if (spans[0].isEmail) {
				spans[0].recipient = number;
			} else {
				spans[0].recipient = StringUtils.removeDesh(number);
			}
				
			drawRecipientBtn(number,spans[0]);
			if(num_focus){
				requestFocus();
				
			}
			removeEditText();
			
			if(mContext instanceof Activity) {
				((Activity)mContext).invalidateOptionsMenu();
			}
		}
	 }

	private int resetRecipientsByContact(Spanned sp) {
		int resultCode = TONUM_NULL;
		
		int len = sp.length();
		String tempStr;
		tempStr = TextUtils.substring(sp, 0, len).trim();
		// Empty or whitespace-only text returns TONUM_NULL without changes.
		if (!TextUtils.isEmpty(tempStr)) {
			int totalNumLen = mCnt;
			
			// At or over the recipient limit, the typed text is dropped and TONUM_MAX_CNT is
			// returned.
			if (totalNumLen >= MmsConfig.getRecipientLimit() || ((isSMSOnly()) && (totalNumLen >= MmsConfig.getRecipientLimit()))) {
				removeEditText();
				resultCode = TONUM_MAX_CNT;
			} else {
				
				// A short digit string is replaced by its speed dial number. A missing entry
				// returns TONUM_NO_SPEED_DIAL, and a parse failure returns TONUM_NULL.
				if((tempStr.length() < RecipientsUtils.SPEED_DIAL_UNDER_LEN) && (TextUtils.isDigitsOnly(tempStr))){

					
					int speedDialNum = 0;
					try {
						speedDialNum = Integer.parseInt(tempStr);
					}
					catch (NumberFormatException e) {
						Log.e(LOG_TAG,"Wrong format or Null.");
						return resultCode;
					}
					String phoneNumber = RecipientsUtils.getSpeedDialNumber(mContentResolver,speedDialNum);
					if(TextUtils.isEmpty(phoneNumber)){
						return TONUM_NO_SPEED_DIAL;
					}else{
						tempStr = phoneNumber;
					}
				}
				
				RecipientsSpan mRecipientsSpan = null;
				boolean phoneNetwork = StringUtils.isValidAddress(tempStr);
				// A non-address is looked up as a contact name; no usable match gives
				// TONUM_WRONG_EDIT_NUM.
				if(!phoneNetwork){
					ArrayList<RecipientsSpan> mSpanList = RecipientsUtils.getContactFromName(mContentResolver,tempStr);
					if ((mSpanList != null) && (mSpanList.size() > 0)) {
						mRecipientsSpan = mSpanList.get(0);
						tempStr = mRecipientsSpan.recipient;
						phoneNetwork = StringUtils.isValidAddress(tempStr);
						if(!phoneNetwork){
							return TONUM_WRONG_EDIT_NUM;
						}
					}else{
						return TONUM_WRONG_EDIT_NUM;
					}
				}
				
				boolean isSame = isSameRecipient("",tempStr);
				
				if(isSame){
					resultCode = TONUM_HAS_SAME_NUM;
				}else{
                    // An empty shortened form gives TONUM_WRONG_EDIT_NUM. A shortened form
                    // differing from the input is added instead and gives TONUM_MAXNUM_SUBSTRING.
                    String tempNum = getDigitSubstringMax(tempStr);
                    if(TextUtils.isEmpty(tempNum)){
                        resultCode = TONUM_WRONG_EDIT_NUM;
					}else{
						if(!tempNum.equals(tempStr)){
						    showSubStringMaxToast(tempNum);
						    addImageBtn(tempNum, false);
							notifyTextChanged();
							resultCode = TONUM_MAXNUM_SUBSTRING;
						}else{
							// A contact match is added as a one-span text, so addImageBtn(Spanned)
							// keeps the contact id and name.
							if(mRecipientsSpan != null){
								int contact_len = mRecipientsSpan.contactName.length();
								SpannableString out = new SpannableString(mRecipientsSpan.displayName);
								out.setSpan(mRecipientsSpan, 0, contact_len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							
								addImageBtn(out, false);
								notifyTextChanged();
							}else{
								addImageBtn(tempStr, false);
								notifyTextChanged();
							}
							resultCode = TONUM_NORMAL;
						}
                        
                    }
                    				
				}
			}
		}
		return resultCode;
	}
		
    

    
    private void showSubStringMaxToast(String tempNum) {
    	
        // The option value and the vendor flag below decide which shortening message is shown.
        boolean isOption = checkOptionValue();
        
        // When StringUtils.hasAtContactOptionSymbol matches, commas and semicolons are removed
        // from the local copy and an invalid contact number toast is shown first.
        if(StringUtils.hasAtContactOptionSymbol(tempNum)){
            tempNum = tempNum.replace(",", "");
            tempNum = tempNum.replace(";", "");
            Toast.makeText(mContext, R.string.str_invalid_contact_num, Toast.LENGTH_LONG).show();
        }
        
		if (isOption && FeatureConfig.isKTVendor()){

			 Toast.makeText(mContext, R.string.str_option_substring_num, Toast.LENGTH_LONG).show();
		} else {

			boolean hasAtSymbol = StringUtils.hasAtSymbol(tempNum);
			EditUtil.getSubStringLengthStr(mContext, hasAtSymbol);
		}
    }
    
    
    public boolean checkDualNoRecipient() {
		boolean dualNo = false;

		// Only checked under this vendor flag. getNumList returns null when there are no
		// recipients, and that null is passed to StringUtils.hasDualNo.
		if(FeatureConfig.isLGVendor()) {
			String[] szPhoneNo = getNumList();
			dualNo = StringUtils.hasDualNo(szPhoneNo);
		}
		return dualNo;
	}

	public boolean checkKTMaxLenthCheck(){
		int isMax = TONUM_NO_MAX;
	
		// Shows the option or general limit dialog for the first over-long committed address and
		// returns true; it returns false when every address fits.
		isMax = hasOverTonumMaxLength();
		if(isMax != TONUM_NO_MAX){
			if(isMax == TONUM_OP_MAX){
				recipientMaxPopUp(true, true);
			}else{
				recipientMaxPopUp(false, true);
			}
			return true;
			
		}
		return false;
	}
	
	public void removeAllToDualNo() {
		
		String nameStr = null;
		String addressStr = null;
		String contactIdStr = null;
		int len = 0;

		// For each button with a span, a trailing '#' is removed from the address. Display names
		// ending in '#' are shortened the same way, and the button is relabelled with one space on
		// each side.
		for(int i=0; i<mCnt; i++){
			RecipientsSpan sp = mRecipientsBtnList.get(i).span;
			if(sp!=null){
				nameStr = mRecipientsBtnList.get(i).span.displayName;
				addressStr = mRecipientsBtnList.get(i).span.recipient;
				
				if(addressStr.endsWith("#"))
				{
					addressStr=StringUtils.getRemovedEndPoundString(addressStr);
					len = addressStr.length();
					mRecipientsBtnList.get(i).span.recipient=addressStr.substring(0,len);
				}
				if(nameStr.endsWith("#"))
				{	
					contactIdStr = mRecipientsBtnList.get(i).span.contactId;
					if(TextUtils.isEmpty(contactIdStr)){
					}
					
					nameStr=StringUtils.getRemovedEndPoundString(nameStr);
					len = nameStr.length();
					mRecipientsBtnList.get(i).span.displayName=nameStr.substring(0,len);
					nameStr = mRecipientsBtnList.get(i).span.displayName;
					
					Button imgBtn = (Button )getRecipientButton(i); 
					
					if (imgBtn != null) {
						StringBuilder sb = new StringBuilder();
						sb.append(" ").append(nameStr).append(" ");
						imgBtn.setText(sb.toString());
					}
				}
			}
		}
	}

	
		
	protected boolean onFocusChange(View view, boolean bFocus) {
		if (!bFocus) {

			// Losing focus first clears any DEL highlight on a button.
			resetFocusedBtnImg();

			// While the quick menu is up, focus loss must not commit the typed text.
			if(mQuickPopup) {
				return true;
			}
	
			final Spannable sp = getText();
			final int len = sp.length();			
			if (len <= 0) {
				setState(STATE_NORMAL);
				return true;
			}
			// The cursor goes to the end of the text before the commit.
			setSelection(len);
			if(mContext instanceof Activity) {
				((Activity)mContext).runOnUiThread(new Runnable() { 
					public void run() {
							
						// Each result code maps to a state; every failure sets
						// STATE_INVALID_RECIPIENTS and shows a dialog or marks the text.
						int mRslt = resetRecipientsByContact(sp);
						if(mRslt == TONUM_NO_SPEED_DIAL){
							setState(STATE_INVALID_RECIPIENTS);
							composeDispDialog(R.string.popup_title_info, R.string.str_no_speed_dial_exist, EditUtil.DIALOG_FOCUS_CHANGE_TO);
						} else if (mRslt == TONUM_MAX_CNT) {
							setState(STATE_INVALID_RECIPIENTS);
							int maxCnt = MmsConfig.getRecipientLimit();
							String maxCntText = mContext.getString(R.string.max_to_num, maxCnt);
							composeDispDialog(R.string.popup_title_info, maxCntText, EditUtil.DIALOG_FOCUS_CHANGE_TO);
						} else if (mRslt == TONUM_WRONG_EDIT_NUM) {
							setState(STATE_INVALID_RECIPIENTS);							
							changeWrongRecipientsColor(true);
						} else if (mRslt == TONUM_NULL) {	
							setState(STATE_INVALID_RECIPIENTS);
							composeDispDialog(R.string.popup_title_info, R.string.wrong_to_address, EditUtil.DIALOG_FOCUS_CHANGE_TO);
							removeEditText();
						} else {
							// A duplicate is dropped with a toast; after that the committed list
							// is validated as a whole.
							if (mRslt == TONUM_HAS_SAME_NUM) {
								Toast.makeText(mContext, R.string.have_same_number, Toast.LENGTH_LONG).show();
								removeEditText();
							}

							// Validity is checked with the MMS rules of isValidAddress.
							boolean isMms = true;
						
							if (hasValidRecipient(isMms) == false) {
								setState(STATE_INVALID_RECIPIENTS);
								composeDispDialog(R.string.popup_title_info, R.string.wrong_to_address, EditUtil.DIALOG_FOCUS_CHANGE_TO);
							} else {
								int isMax = TONUM_NO_MAX;

								isMax = hasOverTonumMaxLength();
							
								// An over-long committed address shows the limit dialog; only when
								// all checks pass does the state return to STATE_NORMAL.
								if(isMax != TONUM_NO_MAX) {
									if(isMax == TONUM_OP_MAX){
										recipientMaxPopUp(true, true);
									}else{
										recipientMaxPopUp(false, true);
									}
								} else {
									setState(STATE_NORMAL);
								}
							}
						}
					}
				});
			}
		}
        
		if(mContext instanceof Activity) {
			((Activity)mContext).invalidateOptionsMenu();
		}		
		// Every path returns true.
		return true;
	}

	
	public int hasOverTonumMaxLength(){
		// Checks committed addresses in order and stops at the first one over its limit; with no
		// recipients the result is TONUM_NO_MAX.
		List<String> list = getRecipients();
		int count = list.size();
		if (count == 0) {
			return TONUM_NO_MAX;
		}
		
		int mRetOp = TONUM_NO_MAX;
		boolean isOption = false;

		boolean mIsNumber = false;

		String mNumStr = null;
		char c0;
		int mLen = 0;
		int mMaxLen = mPer_Max_Length;

		if (FeatureConfig.isKTVendor()) {
			isOption = checkOptionValue();
		}
		
		for (int index=0; index<count; index++) {

			mNumStr = list.get(index);
			mIsNumber = StringUtils.isValidPhoneNumber(mNumStr);
			mLen = mNumStr.length();

	        // Phone numbers under this vendor flag use the configured number limit. With the
	        // option set, the limit is 14, or 15 when the number starts with '+'. Without the
	        // option, a leading '+' adds one to the limit.
	        if(mIsNumber && FeatureConfig.isKTVendor()) {
				mMaxLen = MmsConfig.getXToNumberMaxLength();
				c0 = mNumStr.charAt(0);
				if(isOption) {
					mMaxLen = 14;
				}
		        if(c0 == '+') {
		        	mMaxLen = MmsConfig.getXToNumberMaxLength()+1;
		        	if(isOption == true) {
		        		mMaxLen = 15;
		        	}
		        }
			} else if (FeatureConfig.isLGVendor()) {
                    	    // Under this vendor flag every address uses the roaming limit when
                    	    // outbound, and the number limit otherwise.
                    	    if (SystemHelpers.isCurrentOutbound()){
                    	        mMaxLen = MmsConfig.getXToNumRoamingMaxLength();
                    	    }else{
                    	        mMaxLen = MmsConfig.getXToNumberMaxLength();
                    	    }
			} else {
				mMaxLen = mPer_Max_Length;
			}	


	        if(mLen > mMaxLen ) {
	        	mRetOp = TONUM_MAX;
	        	break;
	        }
		}

		// The option result is given only when the address that broke the loop is a phone number.
		// For example, with the option set, a 16-character "+" number returns TONUM_OP_MAX.
		if(mRetOp == TONUM_MAX && isOption == true && mIsNumber){
			mRetOp = TONUM_OP_MAX;
		}
		return mRetOp;
	}
    
    private int isMaxDigitLength(String mDigit){
		int mIsMax = TONUM_NO_MAX;
		int len = 0;

		// Empty input returns TONUM_NO_MAX and leaves mEachMaxLen unchanged; otherwise mEachMaxLen
		// holds the limit used here.
		if (!TextUtils.isEmpty(mDigit)){
			len = mDigit.length();

			boolean isOption = false;

			if(FeatureConfig.isSKTVendor()){
				if (isSMSOnly()){
					mEachMaxLen = MmsConfig.getXToNumberMaxLength();
				} else {
					if (StringUtils.hasAtSymbol(mDigit)) {
						mEachMaxLen = MmsConfig.getXToEmailMaxLength();
					} else {
						mEachMaxLen = MmsConfig.getXToNumberMaxLength();
					}
				}
			}else if (FeatureConfig.isLGVendor()){
                    	    if (SystemHelpers.isCurrentOutbound()){
                    	        mEachMaxLen = MmsConfig.getXToNumRoamingMaxLength();
                    	    }else{
                    	        mEachMaxLen = MmsConfig.getXToNumberMaxLength();
                    	    }
			}else {
				isOption = checkOptionValue();

	            if (StringUtils.hasAtSymbol(mDigit)) {
	            	mEachMaxLen = MmsConfig.getXToEmailMaxLength();
	            } else {
	            	mEachMaxLen = MmsConfig.getXToNumberMaxLength();
				}
	            // A leading '+' allows one more character, so a limit of 11 becomes 12. With the
	            // option set, the limit is fixed at 15 with '+' and 14 without.
	            if('+' == mDigit.charAt(0)){
					mEachMaxLen++;
					if (true == isOption) {
						mEachMaxLen = 15;
					}                    
	            } else if (true == isOption) {
					mEachMaxLen = 14;
				}
			}

			// With the option set the result is TONUM_OP_MAX; otherwise it is TONUM_MAX.
			if(len > mEachMaxLen){
				if (isOption) {
					mIsMax = TONUM_OP_MAX;						
				} else {
					mIsMax = TONUM_MAX;
				}
			}
		}

		return mIsMax;
	}
	
	private void setState(int state) {
		mState = state;
	}
	
	
	protected void onDestroy(){
		// The adapter's cursor is closed here because the adapter is owned by this view.
		Cursor cursor = mAdapter.getCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// Unregisters the receiver registered in the constructor; the platform throws
		// IllegalArgumentException if a receiver is unregistered twice.
		mContext.unregisterReceiver(imeLongReceiver);

	  	if (mSelBtn != null) {

			mSelBtn.destroyDrawingCache();						
			mSelBtn.setBackgroundDrawable(null);	

			mSelBtn = null;
		}

	  	clearQuickArrayList();

		// The lists are set to null, so no method that reads them may run after onDestroy.
		if (mRecipientsBtnList != null) {
			mRecipientsBtnList.clear();
			mRecipientsBtnList = null;	
		}
		if (mBtnId != null) {
			mBtnId.clear();
			mBtnId = null;
		}

		mContentResolver = null;
		// Listeners and the host interface are cleared, so later delegated calls become no-ops.
		mAdapter.setRecipientsAdaperInterface(null);
		setRecipientsInterface(null);
		setNotifier(null);
		setOnFocusChangeListener(null);
		setOnEditorActionListener(null);
		setOnKeyListener(null);
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_DEL) {
			int action = event.getAction();
			if (action == KeyEvent.ACTION_DOWN){
                int idx = 0;
				CharSequence text = getText();
				// A second DEL on empty text while a button is highlighted deletes that button.
				// For example, with two buttons, the first DEL highlights button 1 and the next
				// DEL removes it.
				if (modeFocusBtn == 1 && TextUtils.isEmpty(before_text) && TextUtils.isEmpty(text)){
					modeFocusBtn = 0;
					removeToBtnById(selectedBtnIdx);
					selectedBtnIdx = 0;
					return true;
				}
				before_text = text;
		
				// With no typed text, DEL highlights and focuses the last button instead of
				// deleting it at once.
				if (TextUtils.isEmpty(text)){
					idx = mCnt;
					if (idx>0){
						requestFocus();
						idx -= 1;
						selectedBtnIdx = idx;
						modeFocusBtn = 1;

						Button focusBtn = (Button) getRecipientButton(idx);
						if(focusBtn != null){
							focusBtn.setBackgroundResource(R.drawable.pt_btn_default_disabled_focused_holo_dark_txt);
							focusBtn.requestFocus();
						}
						return true;
					}
				}
			}
		}

		// Enter is handled only when no dropdown row is selected, so Enter on a suggestion still
		// picks it.
		if(!isPopupShowing() || (isPopupShowing() && !isSeletedList()) ) {
			if(keyCode == KeyEvent.KEYCODE_ENTER){
				final int action = event.getAction();
				String mCurNumberStr = null;
				// Only the key-up commits. Short digit strings go to speed dial, other text
				// becomes a button, and an empty field asks the host to move focus. The key-down
				// returns false.
				if(action == KeyEvent.ACTION_UP){
					final CharSequence text = getText();
					mCurNumberStr = text.toString();					
					if(!TextUtils.isEmpty(text)){
					    if((mCurNumberStr.length() < RecipientsUtils.SPEED_DIAL_UNDER_LEN) && (TextUtils.isDigitsOnly(mCurNumberStr))){
						    checkSpeedDial(mCurNumberStr);
							return true;
						}
						addImageBtn(mCurNumberStr, true);
					  	return true;						
					}else{
						setRequestEditUtilFocus();
						return true;
					}	
				}
			}
		}
		return false;

	}
	
	
	public void closeQuickMenu(){
		// Dismisses the quick menu if one was created; its dismiss listener then restores the
		// selected button.
		if(QuickMenuDialog != null){
			QuickMenuDialog.dismiss();
		}
	}

	private void clearQuickArrayList() {
		if (mQuickPhoneList != null) {
			mQuickPhoneList.clear();
			mQuickPhoneList = null;
		}
		if (mQuickEmailList != null) {
			mQuickEmailList.clear();
			mQuickEmailList = null;
		}
		if (mModifyPhonelists != null) {
			mModifyPhonelists.clear();
			mModifyPhonelists = null;
		}
		if (mQuickMenuList != null) {
			mQuickMenuList.clear();
			mQuickMenuList = null;
		}
	}

	private int getCurIndexFromId(int idx) {
		int nIdx = 0;
	
		// An id of 0 or less is treated as 1. If no button has the id, the id value itself is
		// returned. For example, ids [1, 3, 4] map id 3 to position 1.
		if (idx <= 0) {
			idx = 1;	
		}

		for(int i = 0 ; i < mCnt ; i++) {
			nIdx = mRecipientsBtnList.get(i).id;
			if(idx == nIdx){
				idx = i;
				break;
			}
		}
		return idx;
	}
	
	/**
	 * index is a position in the host container, mRecipientsBtnList and mBtnId. mCnt is
	 * decremented before the lists shrink.
	 */
	private void removeToBtnById(int index) {
    	View child = null;
		// mCnt drops before the views and lists shrink, so the visibility check below sees the new
		// count.
		mCnt -= 1;
		child = getRecipientButton(index);
		if(child != null) {
			
            // The drawing cache and background of the button are released before the host removes
            // it.
            child.destroyDrawingCache();
            child.setBackgroundDrawable(null);
		}
    	removeRecipientButton(index);
		mRecipientsBtnList.remove(index);
		mBtnId.remove(index);
		requestFocus();
		// The host is told the recipients changed.
		notifyTextChanged();
		
		if(mCnt <= 0){
			setScrollLayoutVisibility(View.GONE);
			mToLayoutOpen = false;
			if(mContext instanceof Activity) {
				((Activity)mContext).invalidateOptionsMenu();
			}
		}		
		
	}

 
	void setVisibleRecipient(int visable) {
		
    	// The container and each button with a non-empty id get the same visibility, and the
    	// options menu is rebuilt.
    	setScrollLayoutVisibility(visable);		

		if(mContext instanceof Activity) {
			((Activity)mContext).invalidateOptionsMenu();
		}		
	
		int num = getRecipientCount();
		View btnView;
		for(int index = 0; index < num; index++) {
			if(!TextUtils.isEmpty(mBtnId.get(index))) {
				btnView = getRecipientButton(index);				
				if(btnView != null) {
					btnView.setVisibility(visable);
				}
			}
		}		
	}
	
	private void changeWrongRecipientsColor(boolean isPopup){
		// Shows the wrong-address dialog of type EditUtil.DIALOG_INVALID_EDIT_TONUMBER; the typed
		// text is left in place.
		final Spannable sp = getText();
		String recipient = getRecipientsNoContact(sp);
		int length = recipient.length();
		int maxLen = mPer_Max_Length;
		if (FeatureConfig.isLGVendor() && SystemHelpers.isCurrentOutbound()){
		    maxLen = MmsConfig.getXToNumRoamingMaxLength();
		}else{
		    maxLen = mPer_Max_Length;
		}
		if(length >= maxLen){
			composeDispDialog(R.string.popup_title_info, R.string.wrong_to_address, EditUtil.DIALOG_INVALID_EDIT_TONUMBER);
		}else{
		    composeDispDialog(R.string.popup_title_info, R.string.wrong_to_address, EditUtil.DIALOG_INVALID_EDIT_TONUMBER);
		}
	}
	
	
    public static String getMaxRecipientLengthStr(Context context) {
    	String maxLenText = null; 
    	
    	int maxNumLen = MmsConfig.getXToNumberMaxLength();
    	int maxEmailLen = MmsConfig.getXToEmailMaxLength();
    	// Under this vendor flag the message shows one limit, the email limit or, when outbound,
    	// the roaming limit. Otherwise both the number and the email limits are shown.
    	if (FeatureConfig.isLGVendor()) {
            int maxRoamingLen = MmsConfig.getXToNumRoamingMaxLength();
            int maxLen = maxEmailLen;
            if (SystemHelpers.isCurrentOutbound()) {
                maxLen = maxRoamingLen;
            }
    		maxLenText = context.getString(R.string.str_max_num_email, maxLen);
    	} else if (FeatureConfig.isSKTVendor()) {
    		maxLenText = context.getString(R.string.str_max_kt_num, maxNumLen, maxEmailLen);
    	} else {
    		maxLenText = context.getString(R.string.str_max_kt_num, maxNumLen, maxEmailLen);
    	}
    	return maxLenText;
    }
    
    private void recipientMaxPopUp(boolean isSetOption, boolean dialogPopup) {

        String maxLenStr = null;
        // isSetOption picks the option message; dialogPopup picks a dialog instead of a toast.
        if (isSetOption) {
			if (dialogPopup) {
				composeDispDialog(R.string.popup_title_info, R.string.str_option_to_num_max, EditUtil.DIALOG_FOCUS_CHANGE_TO);
			}  else{ 
				popupComposeToast(R.string.str_option_to_num_max);
			}
        } else {
        	maxLenStr = getMaxRecipientLengthStr(mContext);
			if(dialogPopup) {
				composeDispDialog(R.string.popup_title_info, maxLenStr, EditUtil.DIALOG_FOCUS_CHANGE_TO);
			}	else { 
				popupComposeToast(maxLenStr);
			}
        }
    }
	
	
	
	private String getRecipientsNoContact(Spanned sp) {

		int len = sp.length();
		// The typed text trimmed of surrounding spaces.
		return TextUtils.substring(sp, 0, len).trim();
	}


	public List<String> getRecipientsContactId(){
		List<String> list = new ArrayList<String>();
		int Count = mCnt;		

		String strId = null;
		// Gives one entry per button, with "" when there is no contact id, so positions stay
		// aligned with the buttons. Every button must have a span.
		for(int i = 0 ; i < Count ; i++){
			strId = mRecipientsBtnList.get(i).span.contactId;
			
			if (!TextUtils.isEmpty(strId)) {
					list.add(strId);
			} else {
					list.add("");
			}
		}
		return list;
	}
	public List<String> getRecipients() {
		List<String> list = new ArrayList<String>();
		int Count = mCnt;
		String strNumber = null;
		// Bounded by both mCnt and the list size. Empty addresses are skipped, so the result can
		// be shorter than mCnt.
		for(int i = 0 ; i < Count ; i++){
			int size = mRecipientsBtnList.size();
			if(size > i) {
				strNumber = mRecipientsBtnList.get(i).span.recipient;
				if (!TextUtils.isEmpty(strNumber)) {
					list.add(strNumber);
				}
			}
		}
		return list;
	}

	private boolean isRecipientsEmail() {
		final Spannable sp = getText();
		final int len = sp.length();
		// With no typed text and no buttons this returns false. Otherwise any committed email, or
		// an '@' in the typed text, makes it true.
		if (len == 0 && mCnt == 0) {
			return false;
		}
		boolean isEmail = false;		
		for (int index = 0 ; index < mCnt ; index++){
			isEmail = mRecipientsBtnList.get(index).span.isEmail;
			
			if (isEmail)
				return true;
		}
		
		isEmail = StringUtils.hasAtSymbol(TextUtils.substring(sp, 0, len));
		return isEmail;
	}

    public boolean isMMS(){

		// Only the presence of an email address makes this MMS here.
		return isRecipientsEmail();
	}
    
    
	public String[] getNumList() {
		String[] strNumbers = null;
		String mNumStr = null;
		List<String> list = getRecipients();
		int count = list.size();
		// Returns null instead of an empty array when there are no addresses; callers must check
		// for null.
		if(count == 0) {
			strNumbers = null;
			return strNumbers;			
		}else{	
			strNumbers = new String[count];
			for  (int index = 0 ; index < count ; index++) {
				mNumStr = list.get(index);
				strNumbers[index] = mNumStr;
			}
		}
		return strNumbers;
	}
	
	public String[] getContactIdList() {
		String[] strContactIds = null;
		String mContactIdStr = null;
		List<String> list = getRecipientsContactId();
		int count = list.size();
		// Like getNumList, this returns null instead of an empty array when there are no buttons.
		if((count == 0)) {
			strContactIds = null;
			return strContactIds;
		}else{	
			strContactIds = new String[count];

			for  (int index = 0 ; index < count ; index++) {
				mContactIdStr = list.get(index);
				strContactIds[index] = mContactIdStr;
			}
		}
		return strContactIds;
	}
	
	 
	public int getRecipientsCount(){
		// The button count, unlike getRecipientCount, which counts non-empty addresses.
		return mCnt;
	}
	 
	public String[] getDisplayNameList() {
		String[] displayNames = null;
		String displayName = null;
		List<String> list = getRecipientsDisplayName();
		int count = list.size();
		// Returns null when there are no buttons.
		if(count == 0) {
			displayNames = null;
			return displayNames;			
		} else {	
			displayNames = new String[count];
			for  (int index = 0 ; index < count ; index++) {
				displayName = list.get(index);
				displayNames[index] = displayName;
			}
		}
		return displayNames;
	}
	
	public int getState() {
		return mState;
	}
	
	public List<String> getNumbers() {
		return getRecipients();
	}
	
	public List<String> getRecipientsDisplayName(){
		List<String> list = new ArrayList<String>();
		int Count = mCnt;		

		String strId = null;
		// One entry per button; a button without a display name contributes its address.
		for(int i = 0 ; i < Count ; i++){
			strId = mRecipientsBtnList.get(i).span.displayName;
			if (!TextUtils.isEmpty(strId)) {
					list.add(strId);
			} else {
					String numStr = mRecipientsBtnList.get(i).span.recipient;
					list.add(numStr);
			}
		}
		return list;
	}

	public void modifyRecipientsByUpdatedContact(String number,
			String name, String contactId, boolean existInDB){
		int index = 0;
		RecipientsSpan sp = null;
		for(index = 0 ; index < mCnt ; index++){
			sp = mRecipientsBtnList.get(index).span;
			// Only the first button with this exact address is updated.
			if(number.equals(sp.recipient)){
				if(!existInDB){
					// A contact that no longer exists clears the id and name, so the label falls
					// back to the address.
					modifyRecipients(null, null, number, index, true);
					return;
				}else{
					// The button is updated only when the shortened name differs from the one
					// shown. refreshBtn true skips the duplicate check, because the address
					// matches this same button.
					String displayName = StringUtils.ellipsisString(name, NAME_DISP_MAX);
					if(!displayName.equals(sp.displayName)){
						
						modifyRecipients(contactId, displayName, number, index, true);
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Returns TONUM_NORMAL on success, TONUM_NULL for a position out of range, and
	 * TONUM_HAS_SAME_NUM whenever checkMaxAndSameNum rejects the address, invalid addresses
	 * included. refreshBtn is passed as uncheckSame.
	 */
	private int modifyRecipients(String contactId, String name,
			String recipient, int idx, boolean refreshBtn) {
		int rValue = TONUM_NORMAL;
		int len = mRecipientsBtnList.size();
		RecipientsSpan sp = mRecipientsBtnList.get(idx).span;
		if((idx < len) && (sp != null)){
			String address = checkMaxAndSameNum(recipient, refreshBtn);
			if(TextUtils.isEmpty(address)){
				return TONUM_HAS_SAME_NUM;
			}
			
			// When the address had to be shortened, the contact link and name are dropped because
			// they no longer match.
			if(!address.equals(recipient)){
				contactId = null;
				name = null;
			}
			
			// The new holder keeps the old id and the same span object, so these writes change
			// that span in place.
			RecipientsBtn btn = new RecipientsBtn();
			btn.id = mRecipientsBtnList.get(idx).id;
			btn.span = mRecipientsBtnList.get(idx).span;
			
			if(TextUtils.isEmpty(name)){
				btn.span.displayName = StringUtils.ellipsisString(recipient, NAME_DISP_MAX);
			}else{
				String displayName = StringUtils.ellipsisString(name, NAME_DISP_MAX);
				btn.span.displayName = displayName; 
			}
			
			btn.span.contactId = contactId;
			btn.span.contactName = name;
			btn.span.recipient = address;
			
			// The email flag follows the address as given, before any shortening.
			if (StringUtils.hasAtSymbol(recipient)) {
				btn.span.isEmail = true;
			} else {
				btn.span.isEmail = false;
			}
			
			mRecipientsBtnList.set(idx, btn);
			Button imgBtn = (Button )getRecipientButton(idx);
			
			if (imgBtn != null) {
				// The label is set without the padding spaces that drawRecipientBtn adds.
				imgBtn.setText(btn.span.displayName);
			}
			
		}else{
			rValue = TONUM_NULL;
		}
		return rValue;
	}
	
    private void ModifyContactDialog(final String contact_id, final String title, final String mCurNumStr, final ArrayList<String> list, View.OnClickListener mClickListener) {
    	int count = 0;
    	int size = list.size();

    	AlertDialog.Builder modifyBuilder = new AlertDialog.Builder(mContext);
        modifyBuilder.setTitle(title);

		String[] items = new String[size];
		
		// The dialog preselects the row matching the current address; if no row matches, the
		// previous m_current_index is kept.
		for (String recipient : list) {
			if (count < size) {
				if (mCurNumStr.equals(recipient)) {
					m_current_index = count;
				}

				items[count] = recipient;
				count++;
			}
		}

		modifyBuilder.setSingleChoiceItems(items, m_current_index, 
	       		new DialogInterface.OnClickListener() {
		       	 public void onClick(DialogInterface dialog, int whichButton) {
		       		m_current_index = whichButton;
		       	}
		}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				 public void onClick(DialogInterface dialog, int whichButton) {
					 String recipient = list.get(m_current_index);
					
					 // Choosing the current address does nothing. Otherwise phone numbers lose
					 // their dashes and the button keeps its name and contact id, with the
					 // duplicate check on.
					 if(!mCurNumStr.equals(recipient)){
						if (StringUtils.isValidPhoneNumber(recipient)) {
							recipient = StringUtils.removeDesh(recipient);
						}
                     
		    			String name = mRecipientsBtnList.get(mCurBtnIndex).span.displayName;
		    			String contactId = mRecipientsBtnList.get(mCurBtnIndex).span.contactId;
		    			
		    			int ruturnValue = modifyRecipients(contactId, name, recipient, mCurBtnIndex, false);
		    			
		    			// Success shows a toast and refocuses. A rejected address removes the
		    			// button, and an invalid position shows an error toast.
		    			if(ruturnValue == TONUM_NORMAL) {
		    				notifyTextChanged();
    						Toast.makeText(mContext, R.string.str_modified_recipient, Toast.LENGTH_LONG).show();
    						requestFocus();
		         		} else if(ruturnValue == TONUM_HAS_SAME_NUM) {
		         			Toast.makeText(mContext, R.string.delete_same_number, Toast.LENGTH_LONG).show();
		    				removeToBtnById(mCurBtnIndex);
		    			} else if(ruturnValue == TONUM_NULL) {		    				
		    				Toast.makeText(mContext, R.string.kaf_init_error_1, Toast.LENGTH_SHORT).show();
		    			}
					 }
                 }
           }).setNegativeButton(R.string.no, null  )
           ;
		modifyDialog = modifyBuilder.create(); 
		modifyDialog.show();
	}
	
	protected MsgPopupSimpleListAdapter getQuickMenuList(View v, boolean isNumberMenu) {
		MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter(mContext);
    	RecipientsSpan recipient = null;

		if(isNumberMenu) {

			resetFocusedBtnImg();

			// A number menu records the button, its position and its span fields, and sets
			// mQuickPopup so focus loss does not commit while the menu is up.
			mCurBtnIndex = 0;
			mQuickPhoneCnt = 0;
			mQuickEmailCnt = 0;
			mQuickPopup = true;
			
			mCurBtnId = v.getId();
			mCurBtnIndex = getCurIndexFromId(mCurBtnId);
			recipient = mRecipientsBtnList.get(mCurBtnIndex).span;
			
			if (recipient != null) {
				if (!TextUtils.isEmpty(recipient.contactName)) {
				  	mQuickContactName = recipient.contactName;
				} else {
				  	mQuickContactName = null;
				}
			  	mQuickContactID = recipient.contactId;
			  	mSelectedNumStr = recipient.recipient;
			}
			mSelBtn = (Button )v;
			// The selected button gets the pressed background until the dialog is dismissed.
			mSelBtn.setBackgroundResource(R.drawable.pt_btn_default_disabled_focused_holo_dark_txt);
			
			// A recipient without a contact id can be deleted or edited as text. A contact with
			// more than one phone number and email in total can be deleted or switched to another
			// address; otherwise it can only be deleted.
			if (TextUtils.isEmpty(mQuickContactID)) {
				adapter.addItem(QUICK_DELETE, getResources().getString(R.string.str_delete));
				adapter.addItem(QUICK_EDIT, getResources().getString(R.string.str_edit));
			} else {
				String mSelectedNumStr = this.mSelectedNumStr;
			
				mQuickPhoneList = RecipientsUtils.getPhoneNumbers(mContentResolver, mQuickContactID);
				mQuickEmailList = RecipientsUtils.getEmailAddresses(mContentResolver, mQuickContactID);
				
				if(mQuickPhoneList != null) {
					mQuickPhoneCnt = mQuickPhoneList.size();
				}
				if(mQuickEmailList != null) {
					mQuickEmailCnt = mQuickEmailList.size();
				}
			
				if((mQuickPhoneCnt + mQuickEmailCnt) > 1)
				{
					adapter.addItem(QUICK_DELETE, getResources().getString(R.string.str_delete));
					adapter.addItem(QUICK_MODIFY, getResources().getString(R.string.str_to_modify));
				} else {
					adapter.addItem(QUICK_DELETE, getResources().getString(R.string.str_delete));
				} 
			}
		} else {

			// The add-recipient menu has no selected button and offers contacts, call log and
			// groups.
			mSelBtn = null;

    		adapter.addItem(QUICK_CONTACT, getResources().getString(R.string.str_contact));
    		adapter.addItem(QUICK_CALL_LOG, getResources().getString(R.string.str_call_log));
    		adapter.addItem(QUICK_GROUP, getResources().getString(R.string.str_group));
		}
		return adapter;
	}
	
	
	void OpenQuickMenuDialog(View v, boolean isNumberMenu) {

		// Clears the lists left from the last menu so the counts reflect this button.
		clearQuickArrayList();
		
		AlertDialog.Builder menuBuilder = new AlertDialog.Builder(mContext);
		final MsgPopupSimpleListAdapter adapter = getQuickMenuList(v, isNumberMenu); 
		
		// The title shows the contact name and address, or only the address when there is no
		// contact id.
		if(isNumberMenu) {
			if (mQuickContactID != null) {
				menuBuilder.setTitle(mQuickContactName + " (" + mSelectedNumStr + ") ");
			} else {
				menuBuilder.setTitle(mSelectedNumStr);
			}
		} else {
			menuBuilder.setTitle(getResources().getString(R.string.str_add_recipient));
		}
		menuBuilder.setAdapter(adapter,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final int itemId = adapter.getListItemId(which);
				switch(itemId) {
					case QUICK_DELETE:
				    	// Deletion acts on the position resolved when the menu opened.
				    	if(mCnt > 0){
				    		removeToBtnById(mCurBtnIndex);
				    	}
				    	break;
				    	
		    		case QUICK_EDIT:
		    			Spannable sp = getText();
		    			int len = sp.length();
				    	// mQuickPopup is cleared so onFocusChange commits any typed text; a toast
				    	// says it was added when there was text.
				    	mQuickPopup = false;
						if(onFocusChange(RecipientsEditor.this, false) == true){
							if(len > 0){
								Toast.makeText(mContext, R.string.str_added_editing_num, Toast.LENGTH_LONG).show();
							}
                        
							setText(mSelectedNumStr);
							// The cursor is placed where the limit ends. For example, with a limit
							// of 11 and a 13-character address, overNum is 2 and the cursor goes
							// to 11.
							int isMax = isMaxDigitLength(mSelectedNumStr);
			 
			                if(isMax > 0){
				                int overNum = mSelectedNumStr.length() - mEachMaxLen;
			
				                setSelection(mSelectedNumStr.length() - overNum);
			                }else{
				                setSelection(mSelectedNumStr.length());
			                }
							// The button is removed after its address is moved into the field, and
							// the keyboard is opened for editing.
							removeToBtnById(mCurBtnIndex);
							openSWKeyboard();
						}
						break;
					case QUICK_CALL_LOG:
						// The typed text is committed before leaving for the call log, contacts or
						// groups.
						if(onFocusChange(RecipientsEditor.this, false) == true)
							startCallLogView();
						break;

					case QUICK_GROUP:
					case QUICK_CONTACT:
						if(onFocusChange(RecipientsEditor.this, false) == true)						
							viewContact(QUICK_GROUP == itemId);
						break;
		    		case QUICK_MODIFY:
						// The choices are the contact's phone numbers without dashes followed by
						// its emails, skipping empty entries; the title is limited to 22
						// characters.
						int count = mQuickPhoneCnt + mQuickEmailCnt;
						if(count > 1) {
							String mTitle = makeTitleName(22);
							mModifyPhonelists = new ArrayList<String>();

							for (int index = 0 ; index < mQuickPhoneCnt ; index++) {
								String mNumStr = mQuickPhoneList.get(index);
								mNumStr = StringUtils.removeDesh(mNumStr);
								if(!TextUtils.isEmpty(mNumStr)) {
									mModifyPhonelists.add(mNumStr);
								}
							}
							
							for (int jndex = 0 ; jndex < mQuickEmailCnt ; jndex++) {
								String mNumStr = mQuickEmailList.get(jndex);
								if (!TextUtils.isEmpty(mNumStr)) {
									mModifyPhonelists.add(mNumStr);
								}
							}
						
							ModifyContactDialog(mQuickContactID, mTitle, mSelectedNumStr, mModifyPhonelists, null);
		    			}		    			
						break;
				}
			}
		});
		QuickMenuDialog = menuBuilder.create();
		
		QuickMenuDialog.show();
		// The listener is set after show and restores the selected button when the dialog closes
		// by any means.
		QuickMenuDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
				mQuickPopup = false;
				if (mSelBtn != null) {
					mSelBtn.setBackgroundResource(R.drawable.pt_btn_default_disabled_holo_dark_txt);
				}
				requestFocus();
			}
		});

	}

	private String makeTitleName (int mMax) {

		String mTitle = null;
		String mNumStr = null;
		int numLen = 0;
		int nameLen = 0;
		int mNumSpacelen = 0;
		int nameSpaceLen = 0;

		if (!TextUtils.isEmpty(mQuickContactName)) {
			nameLen = mQuickContactName.length();
			mTitle = mQuickContactName;
		} else {
			mTitle = mSelectedNumStr;
		}
		
		if (!TextUtils.isEmpty(mSelectedNumStr)) {
    		numLen = mSelectedNumStr.length();
    		mNumStr = mSelectedNumStr;
		}
		
		// For example, with max 22, a 15-character name and an 11-character number, the total of
		// 26 is too long. The name gets half, 11, and is shortened with a limit of 9. The number
		// keeps 11 characters and is not shortened.
		if (nameLen + numLen > mMax) {
			nameSpaceLen = mMax / 2;
			if(nameLen > nameSpaceLen) {
				mTitle = StringUtils.ellipsisString(mQuickContactName, nameSpaceLen -2);				
				mNumSpacelen = nameSpaceLen;
			}
			else {
				mNumSpacelen = mMax - nameLen;
			}

			if (numLen > mNumSpacelen) {
				mNumStr = StringUtils.ellipsisString(mNumStr, mNumSpacelen-2);
			}
		}
		// The number is always appended in parentheses, so without a contact name the title is the
		// number followed by itself in parentheses.
		mTitle += "("+mNumStr+")";

		return mTitle;
	}
	

	public void changeOrientationMode() {
		// Closes any open suggestion dropdown.
		dismissDropDown();
	}
	
	
	public int addRecipientSpan(String recipient, RecipientsSpan span){

		ArrayList<RecipientsSpan> spanList = null;
		RecipientsSpan recipientInfo = null;			

		RecipientsBtn btn = new RecipientsBtn();
		// Without a span, the first entry from RecipientsUtils.getRecipientsInfo is used. If there
		// is none, a bare span is made with the address and its email flag.
		if(span != null){
			btn.span = span;
		}else{
			recipientInfo = new RecipientsSpan();
			spanList= RecipientsUtils.getRecipientsInfo(mContext, mContentResolver,recipient);
			if ((spanList != null) && (spanList.size() >0)) {
				recipientInfo = spanList.get(0);										
				btn.span = recipientInfo;
				spanList.clear();
			} else {
				recipientInfo.recipient = recipient;
				btn.span = recipientInfo; 
				
				if (StringUtils.hasAtSymbol(recipient)) {
					btn.span.isEmail = true;
				}
			}
		}
		
		// The id is taken before the new holder is added, so getNextId sees only existing buttons.
		btn.id = getNextId();
		int mId = btn.id;
		mCurPBName = btn.span.contactName;
		mRecipientsBtnList.add(btn);
		String mIdStr = Integer.toString(mId);
		// The string id goes in at position mCnt, which is the end while the lists are in step;
		// mCnt is then set from the list size.
		mBtnId.add(mCnt, mIdStr);
		mCnt = mRecipientsBtnList.size();
		return mId;
		
		
	}
	private boolean checkNumBeforeAdd(String number, boolean isSpanned){

		// Checks run in this order: recipient limit, number clean-up, vendor rewrites, speed dial,
		// length, validity, duplicates. True means the caller should draw the button.
		int totalNumLen = mCnt;
		int isOverMaxLen = TONUM_NO_MAX;

		if (totalNumLen >= MmsConfig.getRecipientLimit()) {
			removeEditText();
			popupMaxCntToast();
			return false;
		}

		// For non-email addresses, commas and semicolons are removed when
		// StringUtils.hasAtContactOptionSymbol matches, and then dashes are removed. These
		// rewrites stay local to this method.
		if(!StringUtils.hasAtSymbol(number)) {
			 if(StringUtils.hasAtContactOptionSymbol(number)){
				number = number.replace(",", "");
				number = number.replace(";", "");
				Toast.makeText(mContext, R.string.str_invalid_contact_num, Toast.LENGTH_LONG).show();
			}
			number = StringUtils.removeDesh(number);
		}

		// The length result is computed before the vendor rewrites below.
		isOverMaxLen = isMaxDigitLength(number);

		if (FeatureConfig.isLGVendor()) {
			// "+82" numbers are converted to the domestic form, other international numbers are rejected
			if (number.startsWith("+")) {
				if (number.startsWith("+82")) {
					// "+820" is checked before "+82", so "+8201234" becomes "01234" rather than
					// "001234". The rewritten number is added through a recursive addImageBtn
					// call, and false stops the caller.
					if (number.startsWith("+820")) {
						number = number.replace("+820", "0");
					} else {
						number = number.replace("+82", "0");
					}
					number = number.substring(0, number.length());
					Toast.makeText(mContext, R.string.str_wrong_roaming_num, Toast.LENGTH_SHORT).show();
					addImageBtn(number, true);
					return false;
				} else {
					Toast.makeText(mContext, R.string.str_wrong_roaming_num, Toast.LENGTH_SHORT).show();
					removeEditText();
					return false;
				}
			}

			// The prefix is removed and a '#' appended, so "*77#5678" is added as "5678#" through
			// a recursive addImageBtn call.
			if (number.startsWith("*77#")) {
				number = number.replace("*77#", "");
				number = number.substring(0, number.length());
				number = number+"#";
				addImageBtn(number, true);
				return false;
			}
		}
		
		// Short digit strings go to speed dial and are never drawn directly.
		if ((number.length() < RecipientsUtils.SPEED_DIAL_UNDER_LEN) && TextUtils.isDigitsOnly(number)) {
			checkSpeedDial(number);
			return false;
		} else if (isOverMaxLen > 0) {
			String tempNum = getDigitSubstringMax(number);
			if(TextUtils.isEmpty(tempNum)){
				Toast.makeText(mContext, R.string.wrong_num_not_add, Toast.LENGTH_LONG).show();
				return false;
			}
			
            // Only span input is re-added in shortened form here. For plain strings, the over-long
            // number goes on to the checks below unchanged.
            if(isSpanned){
            	showSubStringMaxToast(tempNum);
				addImageBtn(tempNum, true);
				return false;
            }
		}
	
		// An invalid address shows the wrong-address dialog; a duplicate shows a toast; either one
		// stops the add.
		if(!StringUtils.isValidAddress(number) ){
			changeWrongRecipientsColor(false);
			return false;
		}
		
		if(isSameRecipient("",number)){
			Toast.makeText(mContext, R.string.str_same_num_exist, Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}
	private void checkSpeedDial(String curNum){
		int speedDialNum = 0;
		try {
			// A parse failure only logs; the field is left as it is.
			speedDialNum = Integer.parseInt(curNum);
		}
		catch (NumberFormatException e) {
			Log.e(LOG_TAG,"Wrong format or Null.");
			return;
		}
		String speedDialNumStr = RecipientsUtils.getSpeedDialNumber(mContentResolver,speedDialNum); 
		if (speedDialNumStr != null && speedDialNumStr.length() > 0) {
			// checkMaxAndSameNum rejects duplicates and shortens over-long numbers before anything
			// is added.
			speedDialNumStr = checkMaxAndSameNum(speedDialNumStr,false);
			if (TextUtils.isEmpty(speedDialNumStr)) {
				return;
			}
			
	        if(StringUtils.hasAtContactOptionSymbol(speedDialNumStr)){
				speedDialNumStr = speedDialNumStr.replace(",", "").replace(";", "");
				Toast.makeText(mContext, R.string.str_invalid_contact_num, Toast.LENGTH_LONG).show();
			}
			speedDialNumStr = StringUtils.removeDesh(speedDialNumStr);

			// The result must be a valid phone number longer than two characters. A span without a
			// contact id adds a plain button; otherwise the contact's display name becomes the
			// label.
			if ( StringUtils.isValidPhoneNumber(speedDialNumStr) && speedDialNumStr.length() > 2) {
				RecipientsSpan span = RecipientsUtils.getSpanFromNumber(speedDialNumStr);
				if(TextUtils.isEmpty(span.contactId)){
					addImageBtn(speedDialNumStr, true);
				}else{
					int len = span.displayName.length();
					SpannableString out = new SpannableString(span.displayName);
					out.setSpan(span, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					addImageBtn(out, true);
				}
				// The typed digits are cleared after a successful add.
				removeEditText();
			} else {
				Toast.makeText(mContext, R.string.wrong_num_not_add, Toast.LENGTH_LONG).show();
			}
			
		} else {
			Toast.makeText(mContext, R.string.str_no_speed_dial_exist, Toast.LENGTH_LONG).show();
		}
	}
	public boolean checkValidEditingNumber(boolean addNum){
		Spannable sp = getText();
		int len = sp.length();
		String recipient;
		if(len > 0){
			recipient = TextUtils.substring(sp, 0, len);
			// With addNum the typed text is committed with the duplicate check, and this returns
			// true whatever the result. Otherwise it returns whether the text is a valid address.
			if(addNum){
				addRecipient(null, null, recipient, true);
				return true;
			}else{
				boolean isValid = StringUtils.isValidAddress(recipient);			
				if(isValid){
					return true;
				}
			}
		}
		return false;
	}
	public void addRecipient(String recipient, boolean checkSame){
		// Takes the first contact match for the address; with none, the address is added with an
		// empty contact id, which takes the plain path.
		ArrayList<RecipientsSpan> spans = RecipientsUtils.getRecipientsInfo(mContext, mContentResolver, recipient);
		RecipientsSpan span;
		if(spans != null && spans.size() > 0){
			span = spans.get(0);
			addRecipient(span.contactId, span.contactName, span.recipient, checkSame);
			spans.clear();
		}else{
			addRecipient("", null, recipient, checkSame);	
		}
	}
	/**
	 * checkSame true enables the duplicate check. A lone "+" is refused.
	 * With a contact id the button carries a span whose contactName is the ellipsized display
	 * name.
	 */
	public void addRecipient(String contactId, String name, String recipient, boolean checkSame){
		// A duplicate only shows a toast; nothing is added.
		if(checkSame && (isSameRecipient(name,recipient))){
			Toast.makeText(mContext, R.string.have_same_number, Toast.LENGTH_LONG).show();
		}else{
		    if(recipient.length() == 1 && recipient.equals("+")) {
		       	Toast.makeText(mContext, R.string.wrong_num_not_add, Toast.LENGTH_LONG).show();		    	
		    }else{		    	
		    	// Without a contact id the address is added as plain text.
		    	if(contactId != null && contactId.length() > 0){
		    		RecipientsSpan span = new RecipientsSpan();
		    		int name_len = (name != null) ? name.length() : 0;
		    		if(name == null || name_len <= 0){
		    			span.displayName = StringUtils.removeDesh(recipient);	
		    		}else{
		    			span.displayName = StringUtils.ellipsisString(name, NAME_DISP_MAX);	
		    		}
		    		span.contactId = contactId;
		    		span.contactName = span.displayName;
				
		    		span.isEmail = StringUtils.hasAtSymbol(recipient);
		    		if(span.isEmail){
		    			span.recipient = recipient;
		    		}else{
		    			span.recipient = StringUtils.removeDesh(recipient);
		    		}
					name_len = span.displayName.length();
		    		SpannableString out = new SpannableString(span.displayName);
	    		
					out.setSpan(span, 0, name_len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					addImageBtn(out, false);
		    	}else{
					addImageBtn(recipient, false);
				}
		    }
		}
	}
	 private void drawRecipientBtn(String str,RecipientsSpan span){
		Button numBtn = new Button(mContext);
		String text = null;
		StringBuilder sb = new StringBuilder();
     	final int CONTROL_WIDTH_NUMBER_LENTH_MAX = 6;
		int FOR_TEXT_LENTH_WIDTH = 28;
     	int BTN_KOREAN_PADDING = 0;   	
    	// addRecipientSpan runs first, so the id and mCurPBName exist before the label is chosen.
    	int nId = addRecipientSpan(str, span);
    	
    	// The label is the span's display name, then the looked-up contact name, then the address.
    	// It is shortened to NAME_DISP_MAX and padded with a space on each side.
    	if(span != null){
    		text = span.displayName;
    	}else if(!TextUtils.isEmpty(mCurPBName)){
    		text = mCurPBName;	
    	}else if(!TextUtils.isEmpty(str)){
			text = str;
		}
		
		text = StringUtils.ellipsisString(text, NAME_DISP_MAX);
		sb.append(" ").append(text).append(" ");
		text = sb.toString();
		numBtn.setText(text);
     	// With the default UTF-8 charset, more bytes than characters means multi-byte text, which
     	// changes the width per character below.
     	int text_ByteLength = text.getBytes().length;
     	
     	numBtn.setFocusableInTouchMode(false);  
     	numBtn.setFocusable(true); 
         
     	numBtn.setClickable(true);
        numBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        numBtn.setTextColor(Color.WHITE);
        
        numBtn.setGravity(Gravity.CENTER);
        // Width per character depends on the rendered text size
        int BtnTextSize = (int)numBtn.getTextSize();
        // getTextSize is in pixels, so the base width per character follows the screen density.
        if (BtnTextSize > 43) {
			if (BtnTextSize > 49) {	
				FOR_TEXT_LENTH_WIDTH += 12;			
			} else {
				FOR_TEXT_LENTH_WIDTH = 24 + 11;			
			}
        } else {
            if (BtnTextSize == 42){
				FOR_TEXT_LENTH_WIDTH = 22 + 10;
			}  
        }
        // For example, a 3-character label holding one 3-byte character has 5 bytes. At a text
        // size up to 43 px, other than 42, the base of 28 drops to 26 with a padding of 1.
        if (text.length() < text_ByteLength) {
            FOR_TEXT_LENTH_WIDTH -= 2;
            BTN_KOREAN_PADDING = 1;
        } else {
			if (StringUtils.isDigitPhoneNumber(text) == false) {
                FOR_TEXT_LENTH_WIDTH += 1;	
            } else {
                FOR_TEXT_LENTH_WIDTH -= 1;
            }
        }
        numBtn.setBackgroundResource(R.drawable.pt_btn_default_normal_holo_dark_txt);
        numBtn.setOnFocusChangeListener(recipientBtnFocusListener);
        numBtn.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v){
            		// The host can veto the click. mQuickPopup blocks a second popup until the
            		// dialog is dismissed.
            		if(isClickedButton()){
            			return;
            		}
			
					if (v == numBtn && !mQuickPopup) {
						mQuickPopup = true;
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("view", v);
						Object obj = (Object)map;
						// The view is passed in a map through mRecipientsHandler, so the dialog
						// opens after this click returns.
						Message msg = Message.obtain(mRecipientsHandler, QUICK_MENU_POPUP, obj);
						msg.sendToTarget();
					}
            	}
        	});
        
        // getNextId never returns less than 1, so every button gets its id.
        if(nId > 0){
			numBtn.setId(nId);
		}
        
        // A new button has no width before layout, so mWidth comes from the host's button layout
        // width.
        int w = numBtn.getWidth();
        mWidth = w + getButtonLayoutWidth();
        
        int idx = 0;
        // mCnt already includes the new button, so the button goes at the last position.
        if(mCnt > 0){ 
			idx = mCnt - 1;
		}
        
        LinearLayout.LayoutParams paramBtn = null;

        // Labels of fewer than 6 bytes get a fixed width of the per-character width times the byte
        // count. In the 5-byte example the padding rises to 2, so the width is (26 - 2) * 5 = 120.
        // Longer labels wrap their content.
        if (text_ByteLength < CONTROL_WIDTH_NUMBER_LENTH_MAX) {
      
		    if (text.length() < text_ByteLength) {
                BTN_KOREAN_PADDING++;
                paramBtn = new LinearLayout.LayoutParams((FOR_TEXT_LENTH_WIDTH - (BTN_KOREAN_PADDING))*(text_ByteLength), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                paramBtn = new LinearLayout.LayoutParams((FOR_TEXT_LENTH_WIDTH - (BTN_KOREAN_PADDING))*(text_ByteLength),ViewGroup.LayoutParams.WRAP_CONTENT);
            }
				
		} else{
            paramBtn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
        paramBtn.setMargins(0, 0, 0, 0);

        // The button starts invisible and fadeInBtn raises its alpha. The scroll is delayed 50 ms
        // so that it runs after the new button has been laid out.
        numBtn.setAlpha(0f);
		addRecipientButton(numBtn, idx, paramBtn);
		
		fadeInBtn(numBtn);
		mRecipientsHandler.sendEmptyMessageDelayed(MOVE_HORIZONTAL_SCROLL,50);

	 }
	/**
	 * The no-argument Handler is bound to the thread that created the view.
	 */
	public Handler mRecipientsHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MOVE_HORIZONTAL_SCROLL: {
					final ScrollView mScrollView =  getScrollView();
			    	if(mScrollView != null){
						int scrollY = mScrollView.getScrollY();
						int scrollHeight = mScrollView.getHeight();

						// The target is below the current bottom; ScrollView keeps smooth
						// scrolling within its scroll range, so this reaches the last row.
						final int MoveY = mBtnLayoutW + scrollY + scrollHeight;

						mScrollView.smoothScrollTo(0,MoveY);
			    	}
					break;
				}
				case QUICK_MENU_POPUP: {
					// Opens the quick menu for the clicked button as a number menu.
					HashMap<String, Object> map = (HashMap)msg.obj;
					if(map != null){
						View v = (View) map.get("view");
						OpenQuickMenuDialog(v, true);
					}
					break;
				}
			}
		}
	};

	private int getNextId(){
		int nextID = 0;
		int prev_cnt = mRecipientsBtnList.size();
		// With no buttons the first id is 1.
		if(prev_cnt == 0){
			return 1;
		}else{
			int cnt = mBtnId.size();
			int n = 0;
			for(int i = 0; i < cnt; i++){
				boolean hasSameId = false;
				// Position i proposes id i+1. An empty slot returns it at once; otherwise it is
				// returned when no button already uses it. For example, ids [1, 3] give 2.
				int candidateId = i+1;
				if(TextUtils.isEmpty(mBtnId.get(i))){
					return candidateId;
				}else{
			 		try {
						int tmpId = Integer.parseInt(mBtnId.get(i));
						if(candidateId != tmpId){
							for(n=0; n< prev_cnt; n++){
								int tmpId_2 = mRecipientsBtnList.get(n).id;
								if(tmpId_2 == candidateId){
									hasSameId = true;
								}
							}
							if(!hasSameId){
								return candidateId;
							}
						}
					} 
					catch (NumberFormatException e) {
					}
				}
			}
				
			// If every proposal is taken, the next id is the count plus one; ids [2, 1] give 3.
			if(nextID == 0){
				nextID = prev_cnt + 1;
			}
		}
		
		return nextID;
	}
	
	public void setPerMaxLength(int length){
		// This limit is used for email tokens and as the fallback limit for all addresses.
		mPer_Max_Length = length;
	}

	private OnFocusChangeListener recipientBtnFocusListener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {		

			// Buttons get the focused background while they have focus and the normal one
			// otherwise.
			if (!hasFocus) {
				if (v != null)
					v.setBackgroundResource(R.drawable.pt_btn_default_normal_holo_dark_txt);
			}else{
				v.setBackgroundResource(R.drawable.pt_btn_default_focused_holo_dark_txt);
			}
		}
	};

	private void fadeInBtn(final View view) {

		Animation anim = new Animation(){
			protected void applyTransformation(float interpolatedTime, Transformation t) {

				// The alpha is set on the view directly from the interpolated time, going from 0
				// to 1, instead of through the Transformation.
				view.setAlpha(interpolatedTime);
					
			}

			public boolean willChangeBounds() {		
				return true;
			}
		};
		view.startAnimation(anim);	
	}
	/**
	 * id is used as a position in the host container and in both lists.
	 */
	private void fadeOutBtn(View child, final int id) {
		final View view = child;
		Animation anim = new Animation() {
			protected void applyTransformation(float interpolatedTime, Transformation t) {

				view.setAlpha(1 - interpolatedTime);
				view.requestLayout();
			}

			public boolean willChangeBounds() {      
				return true;
			}
		};
        anim.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationStart(Animation animation) {
                // At the start the button stops taking clicks and focus, so it cannot be used
                // while fading.
                Button btn = (Button)getRecipientButton(id);
                if(btn != null){
                	btn.setClickable(false);
                	btn.setFocusable(false);
		        }
            }

            public void onAnimationEnd(Animation animation) {				
            	// At the end the view and both list entries at that position are removed and the
            	// host is notified.
            	removeRecipientButton(id);
				mRecipientsBtnList.remove(id);
				mBtnId.remove(id);
				requestFocus();
				notifyTextChanged();

				if (mCnt <= 0){
					setScrollLayoutVisibility(View.GONE);
					mToLayoutOpen = false;
					if (mContext instanceof Activity) {
						((Activity) mContext).invalidateOptionsMenu();
		            }
		        }
            }
            public void onAnimationRepeat(Animation animation) {
     
            }
        });
		view.startAnimation(anim);	
	}
   
	
	/**
	 * Every host operation below goes through this interface. With no host, each call does nothing
	 * or returns a default: null, 0, false or VISIBLE.
	 */
	private RecipientsInterface mRecipientsInterface = null;
	public void setRecipientsInterface(RecipientsInterface ri){
		mRecipientsInterface = ri;
	}	
	public void openSWKeyboard(){
		if(mRecipientsInterface != null){
			mRecipientsInterface.openSWKeyboard();
		}
	}
	public void addRecipientButton(View child, int index, ViewGroup.LayoutParams params){
		if(mRecipientsInterface != null){
			mRecipientsInterface.addRecipientButton(child, index, params);
		}
	}
	public View getRecipientButton(int index){
		if(mRecipientsInterface != null){
			return mRecipientsInterface.getRecipientButton(index);
		}
		return null;
	}
	public void removeRecipientButton(int index){
		if(mRecipientsInterface != null){
			mRecipientsInterface.removeRecipientButton(index);
		}
	}
	public int getButtonLayoutWidth(){
		if(mRecipientsInterface != null){
			return mRecipientsInterface.getButtonLayoutWidth();
		}
		return 0;
	}
	public int getScrollLayoutVisibility(){
		if(mRecipientsInterface != null){
			return mRecipientsInterface.getScrollLayoutVisibility();
		}
		// Without a host this reports VISIBLE, so the add paths do not try to show the container.
		return View.VISIBLE;
	}
	public void setScrollLayoutVisibility(int visable){
		if(mRecipientsInterface != null){
			mRecipientsInterface.setScrollLayoutVisibility(visable);
		}
	}
	public ScrollView getScrollView(){
		if(mRecipientsInterface != null){
			return mRecipientsInterface.getScrollView();
		}
		return null;
	}
	public void composeDispDialog(int title, int message, int type){
		if(mRecipientsInterface != null){
			mRecipientsInterface.composeDispDialog(title, message, type);
		}
	}
	
	public void composeDispDialog(int title, String message, int type){
		if(mRecipientsInterface != null){
			mRecipientsInterface.composeDispDialog(title, message, type);
		}
	}
	public void popupComposeToast(int string){
		if(mRecipientsInterface != null){
			mRecipientsInterface.popupComposeToast(string);
		}
	}
	
	public void popupComposeToast(String string){
		if(mRecipientsInterface != null){
			mRecipientsInterface.popupComposeToast(string);
		}
	}
	public void popupMaxCntToast(){
		if(mRecipientsInterface != null){
			mRecipientsInterface.popupMaxCntToast();
		}
	}
	public boolean isSMSOnly(){
		if(mRecipientsInterface != null){
			return mRecipientsInterface.isSMSOnly();
		}
		return false;
	}

    public String getDigitSubstringMax(String mStr) {
		if (mRecipientsInterface != null) {
			return mRecipientsInterface.getDigitSubstringMax(mStr);
		}
		// Without a host this returns null, which callers treat as an unusable address.
		return null;
	}
	
    public boolean checkOptionValue() {
		if(mRecipientsInterface != null){
			return mRecipientsInterface.checkOptionValue();
		}
		return false;
	}
	public void viewContact(boolean isGroup){
		if(mRecipientsInterface != null){
			mRecipientsInterface.viewContact(isGroup);
		}
	}
	public void startCallLogView() {
		if(mRecipientsInterface != null){
			mRecipientsInterface.startCallLogView();
		}
	}
	public boolean isClickedButton() {
		if(mRecipientsInterface != null){
			return mRecipientsInterface.isClickedButton();
		}
		return false;
	}
	public void setRequestEditUtilFocus() {
		if(mRecipientsInterface != null){
			mRecipientsInterface.setRequestEditUtilFocus();
		}
	}
	public void updateRecipientCounter() {
		if(mRecipientsInterface != null){
			mRecipientsInterface.updateRecipientCounter();
		}
	}

	/**
	 * Carries the Contact that a context menu was opened for.
	 */
	static class RecipientContextMenuInfo implements ContextMenu.ContextMenuInfo{
		final Contact recipient;
		RecipientContextMenuInfo(Contact r){
			recipient = r;
		}
	}
	
	/**
	 * Pairs a button's view id with the span holding its address, display name, contact name,
	 * contact id and email flag.
	 */
	public class RecipientsBtn {
		public int id;
		public RecipientsSpan span;
	}
	/**
	 * Created in the constructor and set to null in onDestroy.
	 */
	public ArrayList<RecipientsBtn> mRecipientsBtnList = null;
	
	/**
	 * Lays out children left to right and wraps to a new row when the next child would pass the
	 * measured width; each row is one child height plus a margin below the previous row.
	 */
	static class FlexibleGridView extends ViewGroup {

		private int mLayoutWidth;
		private int HEGITH_BUTTON = 0;
		private int HEGITH_MARGIN = 0;

		public FlexibleGridView(Context context) {
			super(context);
			inti(context);
		}

		public FlexibleGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
			inti(context);
		}

		public FlexibleGridView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			inti(context);			
		}
	
		private void inti(Context context){
			// Button height and row gap, read from dimension resources when the view is built.
			HEGITH_BUTTON = context.getResources().getDimensionPixelSize(R.dimen.recipients_button_height);
			HEGITH_MARGIN = context.getResources().getDimensionPixelSize(R.dimen.recipients_button_margin);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			
			mLayoutWidth = MeasureSpec.getSize(widthMeasureSpec);
			
			int count = getChildCount();
			
			for (int index=0 ; index<count ; index++) {
				
				final View child = getChildAt(index);
				int widthSpec = 0;
				final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
				// Under an AT_MOST width, a fixed child width becomes its upper bound; otherwise
				// children measure their own width. Height is capped at the button height.
				if (MeasureSpec.AT_MOST == widthMode) {
					ViewGroup.LayoutParams lp = child.getLayoutParams();
					int childDimension = lp.width;
					if (childDimension >= 0) {
						widthSpec = MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.AT_MOST);
					} else {
						widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
					}
				} else{
					widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				}
				final int heightSpec = MeasureSpec.makeMeasureSpec(HEGITH_BUTTON, MeasureSpec.AT_MOST);
				child.measure(widthSpec, heightSpec);				
			}
			int x = 0;
			int y = 0;
			// Without a height constraint, compute the height of the wrapped rows
			if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED){
				for (int index=0 ; index<count ; index++) {
					final View child = getChildAt(index);
					
					int w = child.getMeasuredWidth();
					int h = child.getMeasuredHeight();
					
					if(y == 0){
						y = h;
					}
					
					if (x+w > mLayoutWidth) {
						x = w;
						y += HEGITH_MARGIN+h;
					} else {
						x += w;
					}
				}
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(y, MeasureSpec.AT_MOST);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int x = 0;
			int y = 0;
			
			int count = getChildCount();
			
			for (int index=0 ; index<count ; index++) {
				
				final View child = getChildAt(index);

				final int w = child.getMeasuredWidth();
				final int h = child.getMeasuredHeight();
				
				// A child that would pass the width starts a new row at x 0, one child height plus
				// the margin lower; in the example the third child is placed at y 48.
				if (x+w > mLayoutWidth) {
					x = 0;
					x += w;
					y += HEGITH_MARGIN+h;
					child.layout(0, y, w, y+h);
				} else {
					child.layout(x, y, x+w, y+h);
					x += w;
				}
			}			
		}
		
		@Override 
		public boolean canResolveTextDirection() { 
			// These five methods report that text direction, text alignment and layout direction
			// cannot be resolved and are not resolved for this group.
			return false; 
			} 		 
			@Override 
		public boolean canResolveTextAlignment() { 
			return false; 
			} 		 
			@Override 
		public boolean isTextDirectionResolved() { 
			return false; 
			} 		 
			@Override 
		public boolean isTextAlignmentResolved() { 
			return false; 
			} 		 
			@Override 
		public boolean isLayoutDirectionResolved() { 
			return false; 
			}
	}	
	
	
}
