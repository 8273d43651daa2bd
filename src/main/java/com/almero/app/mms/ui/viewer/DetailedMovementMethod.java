/*
 * A movement method that routes touches to the span under the touched character before falling
 * back to arrow-key movement. A ClickableSpan fires on finger up, and MmsImageSpan objects receive
 * the raw touch event. A cancel clears the selected state of every image span in editable text. A
 * single lazily created instance is shared through getInstance.
 */
package com.almero.app.mms.ui.viewer;

import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.almero.app.mms.util.Log;

/**
 * A movement method that traverses links.
 */
public class DetailedMovementMethod extends ArrowKeyMovementMethod {

	private static DetailedMovementMethod sInstance = null;

	@Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // The arrow-key behaviour runs only when the span handling did not consume the event.
        return onLinkTouchEvent(widget, buffer, event) ? true : super.onTouchEvent(widget, buffer, event);
    }

    private boolean onLinkTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();

        // Compares the unmasked action, so MOVE and multi-pointer actions skip span handling
        // entirely.
        if (action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_DOWN ||
            action == MotionEvent.ACTION_CANCEL) {

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll. For example, a touch at x 50 with left padding 10 and scrollX 30 gives 70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();
        
            //cancel event
            if(action == MotionEvent.ACTION_CANCEL) {
            	// getEditableText is null for text that is not Editable. In that case the cancel
            	// falls through to the hit test below instead of returning.
            	Editable mEditable = widget.getEditableText();
            	if(mEditable != null && mEditable.length() != 0) {
		            MmsImageSpan[] arrImageSpan = mEditable.getSpans(0, mEditable.length(), MmsImageSpan.class);
		
					for(MmsImageSpan is : arrImageSpan) {
						is.setSelected(false);
						widget.invalidate();
					}
				      return true;
            	}
            }

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            
            float right = layout.getLineRight(line);
            // Touches to the right of the end of the line's text are not treated as span hits, so
            // the superclass handles them.
            if(right < x) return false;
            
            int off = layout.getOffsetForHorizontal(line, x);
           
            // Collects only spans that cover the exact character offset under the finger.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            MmsImageSpan[] image = buffer.getSpans(off, off, MmsImageSpan.class);

            // Links win over images. DOWN and CANCEL are also consumed so that the matching UP
            // arrives, but only UP triggers the click.
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                }
                Log.e("DetailedMovementMethod", "image length != 0");
                return true;
            } else if (image.length == 1) {
            	if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) {
            		image[0].onTouchEvent(widget, event);
                }
                Log.e("DetailedMovementMethod", "image length == 1");
            	return true;

            } else if (image.length > 1) {
            	if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) {
            		// When several image spans share the offset, the span in array position i is
            		// paired with the x position of character off + i. The first span whose start
            		// is on the touched line and whose paired position lies right of x gets the
            		// event. With x 30, positions 20 and 40 for off and off + 1, the first span is
            		// skipped and the second is tried. The event is consumed even if no span
            		// matches.
            		int offset = 0;
            		float fOffset = 0;
            		for(MmsImageSpan span : image){
            			int start = buffer.getSpanStart(span);
            			fOffset = layout.getPrimaryHorizontal(off+offset);
            			int whichLine = layout.getLineForOffset(start);
            			
            			// a zero position is treated as the end of the line
            			if(fOffset == 0.0f) fOffset = right;
            			           		
            			if(whichLine == line && fOffset>x){
            				span.onTouchEvent(widget, event);
            				break;
            			}
            			offset++;
            		}            		
            	}
            	Log.e("DetailedMovementMethod", "image length > 1");
                return true;
            }
        }
        return false;
    }

	/**
     * Returns the singleton instance of this class.
     */
    public static DetailedMovementMethod getInstance() {
		// Created on first use and then reused.
		if (sInstance == null) {
			sInstance = new DetailedMovementMethod();
		}

		return sInstance;
	}
}
