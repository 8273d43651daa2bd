/*
 * Builds the slide image for contact content: a transparent bitmap of the requested size with the
 * icon named by mDrawableId drawn at its center. The title and file size are stored. A character
 * budget for the title is worked out from the width, and makeContactNameTitle trims the name to
 * that budget.
 */
package com.almero.app.mms.ui.mmsedit.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.almero.app.mms.R;

import java.io.UnsupportedEncodingException;

public class VCardDrawable extends DrawableInterface {

	/**
	 * These initializers run after the superclass constructor has set mContext.
	 */
	private final int MAIN_TEXT_FONT_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_main_font_size);
	private final int SUB_TEXT_FONT_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_sub_font_size);
	private final int MAIN_TEXT_START_X = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_start_x);
	private final int MAIN_TEXT_START_BOTTOM = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_main_bottom);
	private final int SUB_TEXT_START_BOTTOM = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_sub_bottom);
	private final int MAIN_TEXT_RATE = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_text_rate);
	private final int SLIDE_ICON_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_icon_size);
	private final int SLIDE_ICON_POS = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_vcard_icon_pos);
	public static final int VCARD_BG_COLOR = 0xffd9d9d9;
	
	private String mTitle;
	private long mFileSize;
	/**
	 * Protected so subclasses can replace the icon after this constructor runs.
	 */
	protected int mDrawableId;
	
	public VCardDrawable(Context context, Uri mediaUri, int width, int height) {
		this(context, mediaUri, width, height, null, 0);
	}
	
	public VCardDrawable(Context context, Uri mediaUri, int width, int height, String title, long fileSize) {
		super(context, mediaUri, width, height);
		
		mTitle = title;
		mFileSize = fileSize;
		
		mDrawableId = R.drawable.talk_ic_add_receive_phonebook;
	}

	@Override
	protected Drawable makeNormalDrawable() {
		Drawable drawable;
	
		Paint textPaint = new Paint();
		textPaint.setTextSize(MAIN_TEXT_FONT_SIZE);
		textPaint.setAntiAlias(true); 
		textPaint.setColor(0xff000000); 
		// Example: width 200, start x 10, font size 20 and rate 10 give (200-10-20)/10 = 17.
		int charCount = (mWidth - MAIN_TEXT_START_X - MAIN_TEXT_FONT_SIZE)/MAIN_TEXT_RATE;
		String title = makeContactNameTitle(mTitle, charCount);
		
		Bitmap nomalBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
		Canvas nomalCanvas = new Canvas(nomalBitmap); 
		Drawable imgDrawable = mContext.getResources().getDrawable(mDrawableId);
		int left = (mWidth - SLIDE_ICON_SIZE)/2;
		int top = (mHeight - SLIDE_ICON_SIZE)/2;
		imgDrawable.setBounds(left, top, left+SLIDE_ICON_SIZE, top+SLIDE_ICON_SIZE);
		imgDrawable.draw(nomalCanvas);
		drawable = new BitmapDrawable(mContext.getResources(), nomalBitmap);
		drawable.setBounds(0, 0, mWidth, mHeight);
		
		return drawable;
	}
	
	/**
	 * Returns an empty string for null or empty names. Lengths are counted in bytes of the KSC5601
	 * charset, so one character may count as more than one. If the whole name fits in limit bytes
	 * it is returned as is; otherwise characters are taken while the running byte total stays
	 * within limit, and "..." is appended.
	 */
	private String makeContactNameTitle(String fullName, int limit) {
		if (TextUtils.isEmpty(fullName))
			return "";
		
		StringBuilder title = new StringBuilder();
		
		try {
			byte[] byteFullName = fullName.toString().getBytes("KSC5601");
			int size = byteFullName.length;
			if (limit < size) {
				int totalLength = 0;
				int i = 0;
				// Example: limit 5 and the name "abcdefg" at one byte per character; the total
				// passes 5 at index 5, so the result is "abcde...".
				for (i = 0; i < fullName.length(); i++) {
					String letter = String.format("%c", fullName.charAt(i));
					totalLength += letter.getBytes("KSC5601").length;
					if (totalLength > limit) {
						break;
					}
				}
				title.append(fullName.substring(0, i));
				title.append("...");
			} else {
				title.append(fullName);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			title.append(fullName);
		}
		
		return title.toString();
	}
}
