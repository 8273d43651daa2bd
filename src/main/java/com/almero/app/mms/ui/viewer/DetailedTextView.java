/*
 * A TextView that handles the copy context-menu action itself and passes every other menu id to
 * TextView. It copies the selected range, or the whole text when the view is not focused, through
 * StringUtils.copyToClip and then closes the text action mode.
 */
package com.almero.app.mms.ui.viewer;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.almero.app.mms.util.StringUtils;

public class DetailedTextView extends TextView {

	public DetailedTextView(Context context) {
		super(context);
	}

	public DetailedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DetailedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		CharSequence text = getText();

		ClipboardManager clip = (ClipboardManager)
				getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// Without a clipboard service, all menu handling goes to TextView.
		if (clip == null)
			return super.onTextContextMenuItem(id);

		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();

		// An unfocused view has no usable selection, so the full text is copied.
		if (!isFocused()) {
			selStart = 0;
			selEnd = text.length();
		}

		// Ordering the ends handles selections made backwards, so start 8 and end 3 copy 3..8. The
		// clamps turn a -1 "no selection" into 0.
		int min = Math.min(selStart, selEnd);
		int max = Math.max(selStart, selEnd);

		if (min < 0) {
			min = 0;
		}
		if (max < 0) {
			max = 0;
		}

		switch (id) {
			case android.R.id.copy: {
				StringUtils.copyToClip(getContext(), getText(), min, max);
				stopTextActionMode();
				return true;
			}
			default:
				break;
		}

		return super.onTextContextMenuItem(id);
	}
}
