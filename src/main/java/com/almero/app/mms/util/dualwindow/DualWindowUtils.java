/*
 * Static helpers that treat a window as dual-window when its layout params are not MATCH_PARENT in
 * both dimensions.
 */
package com.almero.app.mms.util.dualwindow;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class DualWindowUtils {
	private static final boolean FEATURE_ENABLE = true;
	
	public static boolean isEnabled() {
		return FEATURE_ENABLE;
	}
	
	public static boolean isDualWindow(Activity activity) {
		return activity == null ? false : isDualWindow(activity.getWindow());
	}
	
	public static boolean isDualWindow(Window window) {
		return window == null ? false : isDualWindow(window.getAttributes());
	}
	
	/**
	 * For example, width MATCH_PARENT with height 600 counts as dual; null attributes, window or
	 * activity give false.
	 */
	public static boolean isDualWindow(WindowManager.LayoutParams attr) {
		return attr != null && isEnabled()
				&& (attr.width != WindowManager.LayoutParams.MATCH_PARENT
						|| attr.height != WindowManager.LayoutParams.MATCH_PARENT);
	}
}
