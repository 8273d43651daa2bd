/*
 * Builds a settings row by inflating a layout into this LinearLayout and caching its text, switch,
 * checkbox and image children, which the setters then fill in and show or hide. It also keeps a
 * list of dependent views whose visibility and enabled state follow this row. When enabling
 * dependents, any that are SettingLayout instances pass the change on to their own dependents,
 * depending on whether they end up enabled and checked.
 */
package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.almero.app.mms.R;

import java.util.ArrayList;
import java.util.Iterator;

public class LockSettingDropBoxView extends LinearLayout{
	protected Context mContext;
	protected View mView;
	protected View mRelativeLayout;
	protected TextView mMainTextView;
	protected TextView mSubTextView;
	protected Switch mOnOffButton;
	protected CheckBox mCheckBox;
	protected TextView mDescribeTextView;
	protected TextView mFingerscanTextView;
	protected ImageView mImageView;
	/**
	 * Created on the first non-null add, so null means no dependents have been added yet.
	 */
	private ArrayList<View> mDependencyLayouts = null;

	public LockSettingDropBoxView(Context context) {
		this(context, null);
	}
	public LockSettingDropBoxView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public LockSettingDropBoxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		// Must be set before init(), because setInflater() reads it to get the inflater.
		mContext = context;

		init();
	}	
	private void init() {
		mView = setInflater();
		mRelativeLayout = mView.findViewById(R.id.setting_layout);
		mMainTextView = (TextView) mView.findViewById(R.id.setting_main_text);
		mSubTextView = (TextView) mView.findViewById(R.id.setting_sub_text);
		mOnOffButton = (Switch) mView.findViewById(R.id.setting_button);
		mDescribeTextView = (TextView) mView.findViewById(R.id.setting_describe);
		mImageView = (ImageView) mView.findViewById(R.id.setting_image);
		mCheckBox = (CheckBox) mView.findViewById(R.id.setting_checkbox);
		mFingerscanTextView = (TextView) mView.findViewById(R.id.fingerscan_describe);

	}

	/**
	 * Inflating with this as root attaches the layout and returns this view itself, so the
	 * findViewById calls in init() search this row; subclasses may override to inflate another
	 * layout.
	 */
	protected View setInflater(){
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.lock_setting_layout, this);
	}
	
	public void setDescribeText(String str) {
		if(mDescribeTextView.getVisibility() == View.GONE) {
			mDescribeTextView.setVisibility(View.VISIBLE);
		}
		mDescribeTextView.setText(str);
	}

	public void setSubText(String str) {
		if(mSubTextView.getVisibility() == View.GONE){
			mSubTextView.setVisibility(View.VISIBLE);
		}
		mSubTextView.setText(str);
	}
		
	/**
	 * Takes four separate View visibility constants rather than overriding
	 * View.setVisibility(int); children that the inflated layout lacks stay null and are skipped.
	 */
	public void setVisibility(int onoff, int subtext, int describe, int image){
		if(mOnOffButton != null)mOnOffButton.setVisibility(onoff);
		if(mSubTextView != null)mSubTextView.setVisibility(subtext);
		if(mDescribeTextView != null)mDescribeTextView.setVisibility(describe);
		if(mImageView != null)mImageView.setVisibility(image);
	}
	
	public void addDependencyLayout(View v){
		if(v != null){
			if(mDependencyLayouts == null){
				mDependencyLayouts = new ArrayList<View>();
			}
			mDependencyLayouts.add(v);
		}
	}
	
	public int getDependencyLayoutCount(){
		int rtnValue = 0;
		if(mDependencyLayouts != null){
			rtnValue = mDependencyLayouts.size();
		}
		return rtnValue;
	}
	
	/**
	 * True maps to VISIBLE and false to GONE, so hidden dependents take up no space.
	 */
	public void setDependencyLayoutVisivility(boolean visivle){
		if(mDependencyLayouts != null && mDependencyLayouts.size() > 0){
			Iterator<View> iterator = mDependencyLayouts.iterator();
			View view;
			int visivilityValue = View.GONE;
			if(visivle){
				visivilityValue = View.VISIBLE;
			}
			while(iterator.hasNext()){
				view = iterator.next();
				view.setVisibility(visivilityValue);
			}
		}
	}
	
	/**
	 * First pass sets each dependent's enabled state and collects SettingLayouts that have
	 * dependents of their own; the second pass cascades only after every first-level dependent is
	 * updated.
	 */
	public void setDependencyLayoutEnable(boolean enable){
		if(mDependencyLayouts != null && mDependencyLayouts.size() > 0){
			Iterator<View> iterator = mDependencyLayouts.iterator();
			View view;
			ArrayList<SettingLayout> needEnableLayouts = null;
			while(iterator.hasNext()){
				view = iterator.next();
				if(view instanceof SettingLayout){
					SettingLayout settingLayout = (SettingLayout)view;
					settingLayout.setChildEnable(enable);
					if(settingLayout.getDependencyLayoutCount() != 0){
						if(needEnableLayouts == null){
							needEnableLayouts = new ArrayList<SettingLayout>();
						}
						needEnableLayouts.add(settingLayout);
					}
				}else{
					view.setEnabled(enable);
				}
			}
			
			// Nested dependents are enabled only when their parent layout is enabled and checked
    		if(needEnableLayouts != null){
    			Iterator<SettingLayout> layoutIterator = needEnableLayouts.iterator();
    			SettingLayout settingLayout;
    			while(layoutIterator.hasNext()){
    				settingLayout = layoutIterator.next();
    				// For example, enable=false leaves each collected layout disabled, so its
    				// dependents are disabled too; with enable=true, a checked layout enables its
    				// dependents and an unchecked one disables them.
    				boolean needEnable = settingLayout.isEnabled();
    				if(needEnable){
    					needEnable = settingLayout.isChecked();
    				}
    				settingLayout.setDependencyLayoutEnable(needEnable);
    			}
    		}
    		
		}
	}
	
	/**
	 * The value returned is this view's enabled state.
	 */
	public boolean isChecked(){
		return isEnabled();
	}
	
	public void setChildEnable(boolean enable){
		setEnabled( enable);
		// The inner row container is updated as well as this outer view, since the container is
		// the part that receives clicks.
		mRelativeLayout.setEnabled( enable);
	}
	
	/**
	 * A resid of 0 hides the image; a null listener keeps whatever click listener was set before.
	 */
	public ImageView setDescibeImgView(int resid, View.OnClickListener listener){
		if(resid != 0){
			mImageView.setImageResource(resid);
			mImageView.setVisibility(View.VISIBLE);
		}else{
			mImageView.setVisibility(View.GONE);
		}
		if(listener != null){
			mImageView.setOnClickListener(listener);
		}
		return mImageView;
	}
	
	public TextView setDropBoxView(String mainstr, String substr, View.OnClickListener listener) {
		// Shows only the sub text, hiding the switch, description and image, so the row reads as a
		// label with its current value.
		setVisibility(View.GONE,View.VISIBLE,View.GONE,View.GONE);
		mMainTextView.setText(mainstr);
		mSubTextView.setText(substr);
		// The listener is placed on the whole row container, so a tap anywhere on the row triggers
		// it.
		mRelativeLayout.setOnClickListener(listener);

		return mSubTextView;
	}
	
	/**
	 * Works like setDescibeImgView, but shows a string resource in the fingerscan text view, which
	 * is returned.
	 */
	public TextView setDescibeImgTextView(int resid, View.OnClickListener listener){
		if(resid != 0){
			mFingerscanTextView.setText(resid);
			mFingerscanTextView.setVisibility(View.VISIBLE);
		}else{
			mFingerscanTextView.setVisibility(View.GONE);
		}
		if(listener != null){
			mFingerscanTextView.setOnClickListener(listener);
		}
		return mFingerscanTextView;
	}
}
