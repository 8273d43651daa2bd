package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The text field the recipients editor builds on: the platform's multi-token auto-complete field
 * (tokens split by a Tokenizer, suggestions per token), which can also tell whether a row of the
 * suggestion list is selected, so ENTER goes to that row rather than to the field.
 */
public class MultiAutoCompleteTextView extends android.widget.MultiAutoCompleteTextView {

	public MultiAutoCompleteTextView(Context context) {
		super(context);
	}

	public MultiAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * True while the suggestion list is showing and one of its rows is selected (by the keys).
	 */
	public boolean isSeletedList() {
		return isPopupShowing() && getListSelection() != ListView.INVALID_POSITION;
	}
}
