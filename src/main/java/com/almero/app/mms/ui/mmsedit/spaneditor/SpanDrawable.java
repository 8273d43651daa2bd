/*
 * Draws an attached media item as one rectangular tile with a framed background, a thumbnail from
 * a type-specific inner drawable, and two text lines for the item's name and size. The constructor
 * reads every pixel metric from dimension resources and builds both strings. It then picks the
 * inner drawable by the model's class and has it create its images. The normal and focused tiles
 * are both composed by makeExtendDrawable and differ only in the inner image they wrap.
 */
package com.almero.app.mms.ui.mmsedit.spaneditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.almero.app.mms.R;
import com.almero.app.mms.model.AudioModel;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.VCalendarModel;
import com.almero.app.mms.model.VCardModel;
import com.almero.app.mms.model.VideoModel;
import com.almero.app.mms.ui.mmsedit.drawable.AudioDrawable;
import com.almero.app.mms.ui.mmsedit.drawable.DrawableInterface;
import com.almero.app.mms.ui.mmsedit.drawable.ImageDrawable;
import com.almero.app.mms.ui.mmsedit.drawable.VCalendarDrawable;
import com.almero.app.mms.ui.mmsedit.drawable.VCardDrawable;
import com.almero.app.mms.ui.mmsedit.drawable.VideoDrawable;

public class SpanDrawable extends DrawableInterface {
	/**
	 * Side of the thumbnail square in pixels. The inner drawable is created at this size, and its
	 * bounds start at the image margin on both axes.
	 */
	private final int IMAGE_SIZE ;
	private final int IMAGE_TOP ;
	private final int IMAGE_LEFT ;
	private final int IMAGE_RIGHT ;
	private final int IMAGE_BOTTOM ;
	
	/**
	 * Text x offset and the two text baselines, in pixels.
	 */
	private final int TEXT_LEFT ;
	private final int TEXT_NAME_BOTTOM ;
	private final int TEXT_SIZE_BOTTOM ;
	
	private final int FONT_SIZE_NAME ;
	private final int FONT_SIZE_SIZE ;
	/**
	 * Pixel width of one narrow character when the name is fitted to the tile width.
	 */
	private final int RATE_NAME_LENGTH ;
	
	private DrawableInterface mDrawableMethod ;
	private MediaModel mModel ;
	private String mName ;
	private String mSize ;
	
	public SpanDrawable(Context context, MediaModel model, int width, int height) {
		super(context, model.getUri(), width, height);
		final int imageMargin = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_drawable_image_margin);
		IMAGE_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_drawable_image_size);
		IMAGE_TOP = imageMargin;
		IMAGE_LEFT = IMAGE_TOP ;
		IMAGE_RIGHT = IMAGE_SIZE + IMAGE_LEFT ;
		IMAGE_BOTTOM = IMAGE_SIZE + IMAGE_LEFT ;
		
		TEXT_LEFT = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_drawable_text_left_margin);
		TEXT_NAME_BOTTOM = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_drawable_text_name_pos);
		TEXT_SIZE_BOTTOM = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_drawable_text_size_pos);
		
		FONT_SIZE_NAME = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_drawable_name_fontsize);
		FONT_SIZE_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_drawable_size_fontsize);
		RATE_NAME_LENGTH = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_drawable_rate_name_length);
		
		mModel = model ;
		mName = makeName(model) ;
		mSize = makeSize(model) ;
		
		// An inner drawable is created only for the five listed model classes. vCard passes the
		// model's getName and vCalendar its getSrc, each with the media size.
		if(model instanceof ImageModel) {
			mDrawableMethod = new ImageDrawable(mContext, model.getUri(), IMAGE_SIZE, IMAGE_SIZE) ;
		} else if(model instanceof VideoModel) {
			mDrawableMethod = new VideoDrawable(mContext, model.getUri(), IMAGE_SIZE, IMAGE_SIZE) ;
		} else if(model instanceof AudioModel) {
			mDrawableMethod = new AudioDrawable(mContext, model.getUri(), IMAGE_SIZE, IMAGE_SIZE) ;
		} else if(model instanceof VCardModel) {
			mDrawableMethod = new VCardDrawable(mContext, model.getUri(), IMAGE_SIZE, IMAGE_SIZE, 
					((VCardModel)model).getName(), model.getMediaSize()) ;
		} else if(model instanceof VCalendarModel) {
			mDrawableMethod = new VCalendarDrawable(mContext, model.getUri(), IMAGE_SIZE, IMAGE_SIZE, model.getSrc(), 
					model.getMediaSize()) ;
		}
		
		// The inner images must exist before makeNormalDrawable or makeFocusedDrawable asks for
		// them.
		mDrawableMethod.createDrawable() ;
	}
	
	/**
	 * Falls back from the model name to its source and then to a fixed label, so the string passed
	 * on is never null.
	 */
	private String makeName(MediaModel model) {
		String fileName = model.getName() ;
		
		// 이름이 없다면 주소를 검색한다.
		if(fileName == null) {
			fileName = model.getSrc() ;
		} 
		
		// 그래도 이름이 없다면 'no file name'
		if(fileName == null) {
			fileName = "No file name" ;
		}
		
		// 이름이 너무 길다면 자르기
		return makeDrawableFileName(fileName) ;
	}
	
	private String makeDrawableFileName(String name) {
		StringBuilder build = new StringBuilder() ;
		
		if(!TextUtils.isEmpty(name)) {
			int oldLength = name.length() ;
			// Budget in character units: the room right of TEXT_LEFT, less one name-font size,
			// divided by RATE_NAME_LENGTH. ASCII characters cost one unit and all others cost two.
			int drawLength = (mWidth - TEXT_LEFT - FONT_SIZE_NAME) / RATE_NAME_LENGTH ;
			int count, len ;
			for(count = len = 0 ; count < oldLength ; count++) {
    			if(name.charAt(count) < 128) {
    				len++ ;
    			} else {
    				len += 2 ;
    			}
    			
    			// Stops at the first character that overflows, so count is that character's index
    			// and substring leaves it out. With drawLength 5 and "abcdefg", len reaches 6 at
    			// count 5, giving "abcde...". A name that fits is kept whole with no ellipsis, and
    			// an empty name gives an empty string.
    			if(len > drawLength) {
    				break ;
    			}
			}
			
			build.append(name.substring(0, count)) ;
			if(count < oldLength) {
				build.append("...") ;
			}
		}
		return build.toString() ;
	}
	
	private String makeSize(MediaModel model) {
    	int fileSize = model.getMediaSize() ;
    	StringBuilder build = new StringBuilder() ;
    	
    	// Integer division truncates before the float conversion, so 1023 bytes stays "1023 byte"
    	// and 1500 bytes becomes "1.0 Kbyte". Megabytes keep one decimal: 3,000,000 bytes gives
    	// 2929 / 1024 = 2.86, shown as "2.9 Mbyte".
    	float kbSize = fileSize / 1024 ;
    	if(kbSize < 1.0f) {
    		build.append(fileSize) ;
    		build.append(" byte") ;
    	} else {
    		float mbSize = kbSize / 1024.0f ;
    		if(mbSize < 1.0f) {
	    		build.append(kbSize) ;
	    		build.append(" Kbyte") ;
    		} else {
	    		build.append(String.format("%.1f", mbSize)) ;
	    		build.append(" Mbyte") ;
    		}
    	}
    	return build.toString() ;
	}
	
	private Drawable makeExtendDrawable(Drawable nomalDrawable, boolean isFocused) {
		// The tile is composed on a fresh bitmap the size of the whole drawable. The full-area
		// fill becomes a 3-pixel border once the inner rectangle is painted over it.
		Bitmap myBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444) ;
		
		// 테두리 그리기
		Paint myPaint = new Paint() ;
		myPaint.setColor(0xffefefef) ;		// normal 테두리 색
		Canvas myCanvas = new Canvas(myBitmap) ;
		myCanvas.drawRect(0, 0, myCanvas.getWidth(), myCanvas.getHeight(), myPaint) ;
		// 안쪽 배경
		myPaint.setColor(0xfffafafa) ;		// normal 배경색
		myCanvas.drawRect(3, 3, myCanvas.getWidth() - 3, myCanvas.getHeight() - 3, myPaint) ;
		
		// 이미지 정렬
		nomalDrawable.setBounds(IMAGE_LEFT, IMAGE_TOP, IMAGE_RIGHT, IMAGE_BOTTOM) ;
		nomalDrawable.draw(myCanvas) ;
		
		// 이미지 그리기
		Drawable d = new BitmapDrawable(mContext.getResources(), myBitmap) ;
		d.setBounds(0, 0, mWidth, mHeight) ;
		
		// 설명 텍스트 표시
		Paint textPaint = new Paint() ;
		textPaint.setTextSize(FONT_SIZE_NAME) ;
		textPaint.setAntiAlias(true) ;
		textPaint.setColor(0xff000000) ;
		// 이름 표시
		if(mName != null) myCanvas.drawText(mName, TEXT_LEFT, TEXT_NAME_BOTTOM, textPaint) ;
		
		textPaint.setTextSize(FONT_SIZE_SIZE) ;
		textPaint.setColor(0xff919191) ;
		// 크기 표시
		if(mSize != null) myCanvas.drawText(mSize, TEXT_LEFT, TEXT_SIZE_BOTTOM, textPaint) ;
		
		return d ;
	}

	@Override
	protected Drawable makeNormalDrawable() {
		Drawable nomalDrawable = mDrawableMethod.getNomalDrawable() ;
		return makeExtendDrawable(nomalDrawable, false) ;
	}

	@Override
	protected Drawable makeFocusedDrawable() {
		Drawable nomalDrawable = mDrawableMethod.getFocusedDrawable() ;
		return makeExtendDrawable(nomalDrawable, true) ;
	}
	
	@Override
	public void recycleDrawable() {
		super.recycleDrawable() ;
		mDrawableMethod.recycleDrawable() ;
	}

	/**
	 * Only this tile's own images are recycled. The inner drawable keeps its thumbnails because
	 * they are sized by IMAGE_SIZE, not by the tile. The name is rebuilt because its truncation
	 * depends on mWidth, while the size text stays as it is.
	 */
	@Override
	public void updateDrawable(int width, int height) {
    	super.recycleDrawable() ;
		mWidth = width ;
		mHeight = height ;
		mName = makeName(mModel) ;
		
		createDrawable() ;
	}
}
