package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

/**
 * A setting row with an on/off switch. A tap on the row toggles the switch unless setOnClick gives
 * the row a screen of its own. The switch state also enables or disables the dependent rows.
 */
public class SettingOnOffButton extends SettingLayout {

	public SettingOnOffButton(Context context) {
		this(context, null);
	}

	public SettingOnOffButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingOnOffButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnOffButton(String mainText, boolean checked) {
		setOnOffButton(mainText, null, checked);
	}

	/**
	 * The listener is set before the state, so it fires here if the state actually changes.
	 */
	public void setOnOffButton(String mainText, CompoundButton.OnCheckedChangeListener listener, boolean checked) {
		setVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE);
		mCheckBox.setVisibility(View.GONE);
		mMainTextView.setText(mainText);
		mRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnOffButton.toggle();
			}
		});
		setListener(listener);

		setOnOffChecked(checked);
	}

	/**
	 * Gives the row body its own action; the switch still toggles the value.
	 */
	public void setOnClick(View.OnClickListener listener) {
		mRelativeLayout.setOnClickListener(listener);
	}

	/**
	 * Updates the dependent rows even when the state is unchanged, since the change listener fires
	 * only on a real change.
	 */
	public void setOnOffChecked(boolean checked) {
		mOnOffButton.setChecked(checked);

		setDependencyLayoutEnable(checked);
	}

	@Override
	public boolean isChecked() {
		return mOnOffButton.isChecked();
	}

	@Override
	public void setChildEnable(boolean b) {
		super.setChildEnable(b);

		mOnOffButton.setEnabled(b);
		mOnOffButton.setFocusable(b);
	}

	/**
	 * Replaces any earlier listener; null keeps only the dependent-row update.
	 */
	public void setListener(final CompoundButton.OnCheckedChangeListener listener) {
		mOnOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (listener != null) {
					listener.onCheckedChanged(buttonView, isChecked);
				}

				setDependencyLayoutEnable(isChecked);
			}
		});
	}
}
