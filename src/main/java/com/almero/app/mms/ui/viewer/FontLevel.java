/*
 * Font-size levels for the message viewer. A level is stored and read through SettingEnvPersister,
 * and levels 0 to 4 index the five entries of the size table.
 */
package com.almero.app.mms.ui.viewer;

import com.almero.app.mms.data.SettingEnvPersister;

public class FontLevel {
	
	public static final int MIN_FONT_SIZE_LEVEL = 0;
	public static final int MAX_FONT_SIZE_LEVEL = 4;
	
	/**
	 * Indexed by level, so level 2 gives 19.
	 */
	public static final int[] mFontSizeTable = new int[] { 14, 16, 19, 22, 28};
	
	public static int getFontSizeLevel(){
		return SettingEnvPersister.getViewerFontSizeLevel();
	}
	
	public static void setFontSizeLevel(int nLevel){	
		SettingEnvPersister.setViewerFontSizeLevel(nLevel);
	}
}
