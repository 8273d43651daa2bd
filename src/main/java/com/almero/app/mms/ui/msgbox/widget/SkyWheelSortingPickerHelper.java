package com.almero.app.mms.ui.msgbox.widget;

/**
 * Main type values. The main wheel reports one of these as its value.
 */
public class SkyWheelSortingPickerHelper {

	/** Main type is 'File'*/
	public static final int TYPE_MAIN_FILE = 0;

	/** Main type is 'From'*/
	public static final int TYPE_MAIN_FROM = 1;
	
	/** Main type is 'App'*/
	public static final int TYPE_MAIN_APP = 2;
	
	/** Main type is 'Title'*/
	public static final int TYPE_MAIN_TITLE = 3;

	/**
	 * Returns the sub-type labels for a main type. It is called on each main change, after the sub
	 * type is reset to 0.
	 */
	public interface OnMainChangedListener {
		
		/**
    	 * Update sub type according to main type.
    	 */
		String[] updateCurrentSubType(int type);
	}
}
