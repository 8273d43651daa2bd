package com.almero.app.mms.editor.span;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.StyleSpan;

/**
 * 
 * SStyleSpan is a StyleSpan to set the Bold, Italic to text in the EditText.
 *
 */
public class SStyleSpan extends StyleSpan {
    /**
     * Creates a Parcelable object from inside the parcel.
     */
    public static final Parcelable.Creator<SStyleSpan> CREATOR = new Parcelable.Creator<SStyleSpan>() {
		public SStyleSpan createFromParcel(Parcel p) {
		    return new SStyleSpan(p);
		}

		public SStyleSpan[] newArray(int size) {
		    return new SStyleSpan[size];
		}
	};
    /**
     * Constructs a new SStyleSpan with the specified style.
     * @param style  dependent on the requirement.
     * @see android.text.style.StyleSpan
     */
	public SStyleSpan(int style) {
		super(style);
	}
    /**
     * To convert from Parcel to SStyleSpan
     * @param src Parcel object to be converted.
     */    
	public SStyleSpan(Parcel src) {
		super(src);
	}
    /**
     * <code>updateDrawState</code> Updates the display state of the text to apply a style to the text.
     * @param ds  TextPaint for apply style to the text.
     */   	
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		
        if ((getStyle() & Typeface.BOLD) != 0) {
            ds.setFakeBoldText(true);
        }
        if ((getStyle() & Typeface.ITALIC) != 0) {
            ds.setTextSkewX(-0.25f);
        }		
	}
    /**
     * <code>updateMeasureState</code> Updates the measurement state of the text.
     * @param paint  TextPaint for apply style to the text.
     */   	    
    public void updateMeasureState(TextPaint paint) {
        super.updateMeasureState(paint);
        if ((getStyle() & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((getStyle() & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }		
	}	
	
}
