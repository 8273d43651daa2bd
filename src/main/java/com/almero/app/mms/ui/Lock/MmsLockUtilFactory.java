/*
 * Creates a new MmsLockUtil bound to the given context on each call.
 */
package com.almero.app.mms.ui.Lock;

import android.content.Context;

public class MmsLockUtilFactory {
	public static MmsLockUtil createMmsLockUtil(Context context){
		return new MmsLockUtil(context);
	}
}
