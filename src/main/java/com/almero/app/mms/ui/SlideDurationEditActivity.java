/*
 * Shows a dialog for editing one slide's duration and passes a valid value back to the caller. The
 * constructor sets the title and buttons. Then initialize inflates the editor, fills it with the
 * current duration with the cursor at the end, and asks for the soft keyboard. The positive button
 * runs editDone, which checks the text and calls OnDurationSetListener with the slide index given
 * at construction.
 */
package com.almero.app.mms.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.almero.app.mms.R;
import com.almero.app.mms.util.Toast;

public class SlideDurationEditActivity extends AlertDialog {

    private final OnDurationSetListener mCallBack;

    private int mDuration;
    private int mCurSlide, mTotalSlide;

    private EditText mEditor;

    /**
     * The callback interface used to indicate the duration was just set.
     */
    public interface OnDurationSetListener {
        /**
         * @param duration The duration
         */
        void onDurationSet(int curSlide, int duration);
    }


    public SlideDurationEditActivity(Context context, int theme, OnDurationSetListener listener, int duration, int curSlide, int totSlide) {
        super(context, theme);
        mCallBack = listener;
        mDuration = duration;
        mCurSlide = curSlide;
        mTotalSlide = totSlide;

        setTitle(R.string.slide_duration_edit_title);
        setCancelable(true);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.slide_duration_set), mSetListener);
        // With a null listener the negative button closes the dialog without calling back.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.slide_duration_cancel), (OnClickListener) null);
        initialize();
    }

    private void initialize() {
        Context context = getContext();

        // create a view with slide_duration_edit.xml
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.slide_duration_edit, null);
        setView(view);

        mEditor = (EditText) view.findViewById(R.id.text);
        mEditor.setText(String.valueOf(mDuration));

        if (!TextUtils.isEmpty(mEditor.getText())) {
            mEditor.setSelection(mEditor.getText().length());
        }

        InputMethodManager inputMgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(mEditor, 0);
    }

    private OnClickListener mSetListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            editDone();
        }
    };

    protected void editDone() {
        String s = mEditor.getText().toString();

        int durValue;

        try {
            // Example: "abc", or "99999999999" (beyond int range), fails to parse and shows
            // duration_not_a_number. "0" or "-3" shows duration_zero. "5" calls
            // onDurationSet(mCurSlide, 5).
            durValue = Integer.valueOf(s).intValue();
        } catch (NumberFormatException e) {
            notifyUser(R.string.duration_not_a_number);
            return;
        }

        if (durValue <= 0) {
            // The user entered zero or a negative value
            notifyUser(R.string.duration_zero);
            return;
        }

        mCallBack.onDurationSet(mCurSlide, durValue);
    }

    private void notifyUser(int messageId) {
        // The rejected text is focused and fully selected so the next keystroke replaces it.
        mEditor.requestFocus();
        mEditor.selectAll();
        Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT).show();
    }
}
