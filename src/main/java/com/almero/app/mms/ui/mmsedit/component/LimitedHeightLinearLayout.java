/*
 * LinearLayout that caps its measured height at mEditMaxHeight by rewriting the height spec before
 * the normal LinearLayout measure runs.
 */
package com.almero.app.mms.ui.mmsedit.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.almero.app.mms.R;

public class LimitedHeightLinearLayout extends LinearLayout {

	/**
	 * Replaced by a dimension resource in every constructor; setMaxHeight overrides it for later
	 * measure passes.
	 */
	private int mEditMaxHeight = 366;
	
	public LimitedHeightLinearLayout(Context context) {
		super(context);
		
		init(context);
	}

	public LimitedHeightLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public LimitedHeightLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}

	private void init(Context context) {
		mEditMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.mms_editor_layout_max_height);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		if (heightMode == View.MeasureSpec.UNSPECIFIED) {
			// With no parent limit the layout may grow up to the cap; a cap of 0 here yields a
			// height of at most 0.
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mEditMaxHeight, View.MeasureSpec.AT_MOST);
		}else if (mEditMaxHeight != 0 && mEditMaxHeight < heightSize) {
			// Keeps the parent's mode and only shrinks the size, e.g. EXACTLY 500 with a cap of
			// 366 becomes EXACTLY 366; a cap of 0 skips this branch.
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mEditMaxHeight, heightMode);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setMaxHeight(int height) {
		mEditMaxHeight = height;
	}
	
}
