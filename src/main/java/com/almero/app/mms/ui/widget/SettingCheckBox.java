/*
 * A SettingLayout row shown as a checkbox with a main text, whose checked state also drives
 * setDependencyLayoutEnable for the layouts that depend on it.
 */
package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public class SettingCheckBox extends SettingLayout {

	public SettingCheckBox(Context context) {
		this(context, null);
	}

	public SettingCheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setCheckBox(String mainText, boolean checked){
		setCheckBox(mainText,null,checked);
	}
	
	/**
	 * The listener is installed before the initial setChecked, so that call also reaches it
	 * whenever it changes the state. The empty click listener adds no action; toggling still comes
	 * from the checkbox's own click handling.
	 */
	public void setCheckBox(String mainText, CompoundButton.OnCheckedChangeListener listener, boolean checked){
		setVisibility();
		mRelativeLayout.setFocusable(false);
		mMainTextView.setText(mainText);
		setListener(listener);
		
		mCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		setChecked(checked);
	}
	
	/**
	 * setDependencyLayoutEnable is also called here because setChecked on an unchanged state fires
	 * no change callback; for example, setting true when already true still refreshes the
	 * dependent layouts.
	 */
	public void setChecked(boolean checked){
		mCheckBox.setChecked(checked);
		
		setDependencyLayoutEnable(checked);
	}
	
	private void setVisibility(){
		// Hides the four views the base layout controls, leaving only the checkbox shown.
		super.setVisibility(View.GONE,View.GONE,View.GONE,View.GONE);
		mCheckBox.setVisibility(View.VISIBLE);
	}
	
	public void setChildEnable(boolean b){
		super.setChildEnable(b);
		
		mCheckBox.setEnabled(b);
		mCheckBox.setFocusable(b);
	}
	
	public boolean isChecked(){
		return mCheckBox.isChecked();
	}
	
	/**
	 * The wrapper is installed even for a null listener, so user toggles always update the
	 * dependent layouts.
	 */
	public void setListener(final CompoundButton.OnCheckedChangeListener listener){
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(listener != null){
					listener.onCheckedChanged(buttonView, isChecked);
				}
				
				setDependencyLayoutEnable(isChecked);
			}
		});
	}
}
