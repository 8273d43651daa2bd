package com.almero.app.mms.transaction;

/**
 * Notified via {@link #update(Observable)} when the state of an
 * {@code Observable} changes.
 */
public interface Observer {
	/**
	 * Is invoked when the {@code Observable} the receiver is registered with
	 * changes.
	 * 
	 */
	public void update(Observable observable);
}
