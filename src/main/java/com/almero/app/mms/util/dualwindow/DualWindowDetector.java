/*
 * Tracks whether a window is in dual-window layout and tells a subclass-supplied callback when
 * that changes. onWindowAttributesChanged recomputes the state from layout params through
 * DualWindowUtils and marks it dirty on a change. notifyIfNeeded then fires the callback once and
 * clears the dirty flag. A separate pending flag defers a notification: setPending records it, and
 * executePendingState later delivers the current state.
 */
package com.almero.app.mms.util.dualwindow;

import android.view.WindowManager;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;

public abstract class DualWindowDetector {
	private static final String TAG = DualWindowDetector.class.getSimpleName();
	private static final boolean DEBUG = FeatureConfig.isLoggable();
	
	private String mTag;

	private boolean mIsDual;
	private boolean mIsDirty;
	private boolean mHasPending;

	public interface Callback {
		public void onDualWindowStateChanged(boolean isDual);
	}

	public DualWindowDetector()
	{
		this(TAG);
	}

	public DualWindowDetector(String tag)
	{
		mTag = tag; 

		mIsDual = false;
		mIsDirty = false;
		mHasPending = false;
	}
	
	protected String getTag()
	{
		return mTag;
	}
	
	public final void onWindowAttributesChanged(WindowManager.LayoutParams attr) {
		boolean currentState = false;
		boolean previousState = isDual();
		
		currentState = DualWindowUtils.isDualWindow(attr);
		
		if (DEBUG) {Log.d(TAG, String.format("'%s' apply old=%b new=%b attr=%s",
				getTag(), previousState, currentState, attr.toString()));}
		
		// Dirty is set only on a real change, so repeated identical attributes do not notify
		// again.
		if (previousState != currentState) {
			setDirty(true);
			mIsDual = currentState;
		}
		
		notifyIfNeeded();
	}
	
	public boolean isDual() {
		return mIsDual;
	}
	
	protected boolean isDirty() {
		return mIsDirty;
	}
	
	protected void setDirty(boolean dirty)
	{
		mIsDirty = dirty;
	}

	
	public void setPending() {
		if (DEBUG) {Log.d(TAG, String.format("'%s' setPending",
				getTag()));}
		mHasPending = true;
	}
	
	public void clearPending() {
		if (DEBUG) {Log.d(TAG, String.format("'%s' clearPending",
				getTag()));}
		mHasPending = false;
	}

	public boolean hasPending() {
		return mHasPending;
	}
	
	private void notifyIfNeeded() {
		if (DEBUG) {Log.d(TAG, String.format("'%s' notifyIfNeeded isDirty=%b",
				getTag(), isDirty()));}

		if (DualWindowUtils.isEnabled() && isDirty()) {
			// Dirty is cleared before the callback runs, so it is reset even when getCallback
			// returns null.
			setDirty(false);
			Callback callback = getCallback();
			if (callback != null)
				callback.onDualWindowStateChanged(isDual());
		}
	}

	public void executePendingState() {
		if (DEBUG) {Log.e(TAG, String.format("'%s' hasPending=%b",
					getTag(), hasPending()));}
		// Delivers isDual() as it is now, not as it was when setPending was called, and clears the
		// pending flag even when there is no callback.
		if (DualWindowUtils.isEnabled() && hasPending()) {
			clearPending();
			Callback callback = getCallback();
			if (callback != null)
				callback.onDualWindowStateChanged(isDual());
		}
	}

	/**
	 * May return null, in which case notifications are dropped but the dirty and pending flags are
	 * still cleared.
	 */
	public abstract Callback getCallback();
}
