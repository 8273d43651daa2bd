/*
 * Shows a text with every case-insensitive occurrence of a search term highlighted, trimming long
 * text to a window around the first match with ellipses. The setters only store the text, the term
 * and the types. onLayout rebuilds the displayed text from them on every layout pass, which is why
 * setText(String, String, String) requests a layout.
 */
package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.editor.span.SStyleSpan;

public class HighLightTextView extends TextView {

	private String mFullText = null;
	private String mTargetString = null;
	private String mType = null;
	private String mTextType = null;
	/**
	 * These hold color resource ids, not color values; they are resolved with
	 * getResources().getColor when the spans are built.
	 */
	private int mBackGroundColor = 0;
	private int mForeGroundColor = 0;

	private static String sEllipsis = "\u2026";
	private static int sTypefaceHighlight = Typeface.BOLD;

	public HighLightTextView(Context context) {
		super(context);
		mBackGroundColor = R.color.text_color_highright_background;
		mForeGroundColor = R.color.list_defocus_sub_text_color;
	}

	public HighLightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBackGroundColor = R.color.text_color_highright_background;
		mForeGroundColor = R.color.list_defocus_sub_text_color;
	}

	public HighLightTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mBackGroundColor = R.color.text_color_highright_background;
		mForeGroundColor = R.color.list_defocus_sub_text_color;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		// When a type is set that is neither text_and_address nor equal to mTextType, the full
		// text is shown without highlighting.
		if (mType != null && !TextUtils.isEmpty(mType) && !mType.equalsIgnoreCase("text_and_address") && !mType.equalsIgnoreCase(mTextType)) {
			setText(mFullText);
		} else {
			if (!TextUtils.isEmpty(mFullText)) {
				if (!TextUtils.isEmpty(mTargetString)) {
					// Matching ignores case in place, so the indices found are those of mFullText.
					int start = indexOfIgnoreCase(mFullText, mTargetString, 0);
					int len = mTargetString.length();
					int bodyLength = mFullText.length();
					TextPaint textPaint = getPaint();
					float stringWidth = textPaint.measureText(mTargetString);
					float fieldWidth = getWidth();
					String constrainedText = null;

					// If the term alone is wider than the view, only the matched slice of the full
					// text is highlighted, with no ellipses.
					if (stringWidth > fieldWidth) {
						if (start != -1) {
							constrainedText = mFullText.substring(start, start + len);
						}
					} else {
						// Widen the snippet around the match while it still fits, leaving room for ellipses
						int startPos = start;
						float ellipseWidth = textPaint.measureText(sEllipsis);
						// Reserves room for one ellipsis on each side of the window.
						fieldWidth -= 2 * ellipseWidth;
						int prevStart = -1;
						int prevEnd = -1;
						// Each pass widens the window by one more character on each side, clamped
						// to the ends of the text. The loop stops when the window can no longer
						// grow or no longer fits, keeping the last window that fitted. For "hello
						// world foo" with the match at 6, the passes give "world", " world ", "o
						// world f" and so on.
						for (int ix = 0;; ++ix) {
							int newStart = Math.max(0, startPos - ix);
							int newEnd = Math.min(bodyLength, startPos + len + ix);
							if (newStart == prevStart && newEnd == prevEnd) {
								break;
							}
							String newConstrainedText = mFullText.substring(newStart, newEnd);
							float newWidth = textPaint.measureText(newConstrainedText);
							if (newWidth > fieldWidth) {
								break;
							} else {
								prevStart = newStart;
								prevEnd = newEnd;
							}
							// An ellipsis is added only on a side where text was cut off.
							constrainedText = String.format("%s%s%s", (newStart == 0) ? "" : sEllipsis, newConstrainedText, (newEnd == bodyLength) ? "" : sEllipsis);
						}
					}

					if (constrainedText != null) {
						SpannableString spannable = new SpannableString(constrainedText);

						int index = 0;

						// Marks every occurrence in the snippet, stepping past each match so
						// overlapping occurrences are not marked twice.
						for (;;) {
							index = indexOfIgnoreCase(constrainedText, mTargetString, index);
							if (index == -1) {
								break;
							}

							spannable.setSpan(new BackgroundColorSpan(getResources().getColor(mBackGroundColor)), index, index + len, 0);
							spannable.setSpan(new ForegroundColorSpan(getResources().getColor(mForeGroundColor)), index, index + len, 0);
							spannable.setSpan(new SStyleSpan(sTypefaceHighlight), index, index + len, 0);

							index += len;
						}

						setText(spannable);

						super.onLayout(changed, left, top, right, bottom);
						return;
					} else {
						// No window fitted, not even the term alone once ellipsis room was
						// reserved, so the bare term is shown without highlighting.
						setText(mTargetString);
					}
				} else {
					setText(mFullText);
				}
			} else {
				setText(mFullText);
			}
		}

		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Linear case-insensitive search starting at from. It returns -1 when fewer than
	 * target.length() characters remain.
	 */
	private static int indexOfIgnoreCase(String text, String target, int from) {
		for (int i = from; i + target.length() <= text.length(); i++) {
			if (text.regionMatches(true, i, target, 0, target.length())) {
				return i;
			}
		}
		return -1;
	}

	public void setText(String fullText, String targetString, String type) {
		mFullText = fullText;
		mTargetString = targetString;
		mType = type;
		requestLayout();
	}

	public void setColorSpan(int backgroundID, int foregroundID) {
		mBackGroundColor = backgroundID;
		mForeGroundColor = foregroundID;
	}

	/**
	 * These setters do not request a layout, so their changes appear only on the next layout pass.
	 */
	public void setFullText(String fullText) {
		mFullText = fullText;
	}

	public void setTargetString(String targetString) {
		mTargetString = targetString;
	}
	
	public void setType(String type) {
		mType = type;
	}

	public void setTextType(String type) {
		mTextType = type;
	}
}
