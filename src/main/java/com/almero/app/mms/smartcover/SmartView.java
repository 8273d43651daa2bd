/*
 * Abstract LinearLayout base for smart cover views. It holds the inflated root and scroll view
 * that subclasses assign, plus HD-icon and vendor settings that pick the call icon. Subclasses
 * supply their viewer data and read handling. clear detaches the scroll view's touch listener and
 * then recycles the view tree, and isLockPatternSecure asks the lock settings about the current
 * user.
 */
package com.almero.app.mms.smartcover;

import android.content.Context;
import android.os.UserHandle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.internal.widget.LockPatternUtils;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.RecycleUtils;

public abstract class SmartView extends LinearLayout {

	private final String TAG		= "SmartView";
	/**
	 * Set by subclasses; until then setCancelScreenOffListener does nothing.
	 */
	protected ScrollView mNoti_scrollView	= null;
	protected View mView			= null;
	protected boolean mUseHDIcon	= false;
	protected boolean mIsVolte		= false;
	/**
	 * Vendor code read by getCallIcon until setVendor changes it.
	 */
	protected int mVoLTEVendor		= 9; // DEFAULT
	
	public SmartView(Context context) {
		super(context);
		
		mContext = context;
	}
	
	/**
	 * Applies the icon, vendor and VoLTE settings through their setters.
	 */
	public SmartView(Context context, boolean useHDIcon, int vendor, boolean isVoLTE) {
		super(context);
		setUseHDIcon(useHDIcon);
		setVendor(vendor);
		setIsVolte(isVoLTE);
	}

	protected abstract Object getViewerData();
	
	public void setIsVolte(boolean isVoLTE) {
		mIsVolte = isVoLTE;
	}
	
	public void setUseHDIcon(boolean useHDIcon) {
		mUseHDIcon = useHDIcon;
	}

	public void setVendor(int vendor) {
		mVoLTEVendor = vendor;
	}
	
	/**
	 * A vendor-specific selector is chosen only when HD icons are on; HD off, or a vendor matching
	 * no case, gives the generic call selector.
	 */
	public int getCallIcon() {
		int res;
		if(mUseHDIcon) {
			switch(mVoLTEVendor) {
			case FeatureConfig.VENDOR_SKT:
				res = R.drawable.recipient_skt_volte_call_selector;
				break;
			case FeatureConfig.VENDOR_KT:
				res = R.drawable.recipient_kt_volte_call_selector;
				break;
			case FeatureConfig.VENDOR_LG:
				res = R.drawable.recipient_lg_volte_call_selector;
				break;
			default:
				res = R.drawable.recipient_call_selector;
				break;
			}
		} else {
			res = R.drawable.recipient_call_selector;
		}
		
		return res;
	}
	
	/**
	 * A null listener removes any touch listener already set on the scroll view.
	 */
	public void setCancelScreenOffListener(OnTouchListener onTouchListener) {
		
		if(mNoti_scrollView != null) {
			mNoti_scrollView.setOnTouchListener(onTouchListener);			
		}
	}
    
    protected abstract void processRead();
	
	/**
	 * The listener is detached before the views are recycled.
	 */
	protected void clear() {
		setCancelScreenOffListener(null);
		if(mView != null) {
			RecycleUtils.recursiveRecycle(mView);
		}
	}
	
	/**
	 * Creates a new LockPatternUtils on each call and asks isSecure for the current user twice,
	 * once for the log line and once for the result.
	 */
	public boolean isLockPatternSecure() {
		
		LockPatternUtils mLockPatternUtils = new LockPatternUtils(mContext);
		
		Log.d(TAG, "mLockPatternUtils.isSecure() : " + mLockPatternUtils.isSecure(UserHandle.myUserId()));
		return mLockPatternUtils.isSecure(UserHandle.myUserId());
	}	
}
