/*
 * Selects media with a SpanPickerAdapter, leaving out SMIL and text parts.
 */
package com.almero.app.mms.ui.mmsedit.pickerui;

public class SpanPickerActivity extends PickerActivity {
	@Override
	protected PartPickerAdapter createAdapter() {
		return new SpanPickerAdapter(this);
	}	
}
