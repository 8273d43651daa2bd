/*
 * Selects media with a SlidePickerAdapter, which limits selection per slide.
 */
package com.almero.app.mms.ui.mmsedit.pickerui;

public class SlidePickerActivity extends PickerActivity {
	@Override
	protected PartPickerAdapter createAdapter() {
		return new SlidePickerAdapter(this);
	}
}
