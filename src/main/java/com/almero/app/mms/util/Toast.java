package com.almero.app.mms.util;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * Creates android.widget.Toast instances with a themed context when the
 * given context carries no theme of its own.
 */
public class Toast {
    /**
     * Show the view for a short period of time.
     */
    public static final int LENGTH_SHORT = 0;

    /**
     * Show the view for a long period of time.
     */
    public static final int LENGTH_LONG = 1;
    
    private static Context mThemeContext = null;
    
    /**
     * ContextThemeWrapper instances such as activities are used as given, and null passes through.
     * Other contexts share one themed wrapper, built once from the application context so that no
     * caller context is retained.
     */
    private static Context getThemeContext(Context context) {
    	Context cntxt = context;
    	
    	if( cntxt != null  && !(cntxt instanceof ContextThemeWrapper) ) {
    		// 16975579: platform toast theme resource id
    		if( mThemeContext == null ) 
    			mThemeContext = new ContextThemeWrapper(context.getApplicationContext(), 16975579); 
    		cntxt = mThemeContext;
    	}
    	
		return cntxt;
    }
    
    public static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
    	return android.widget.Toast.makeText(getThemeContext(context), text, duration);
    }

    public static android.widget.Toast makeText(Context context, int resId, int duration) {
    	return android.widget.Toast.makeText(getThemeContext(context), resId, duration);
    }

}
