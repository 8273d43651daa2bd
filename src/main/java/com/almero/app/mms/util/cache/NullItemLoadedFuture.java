/*
 * A future that is already done and ignores cancel.
 */
package com.almero.app.mms.util.cache;

public class NullItemLoadedFuture implements ItemLoadedFuture {

	@Override
	public void cancel() {
	}

	@Override
	public boolean isDone() {
		return true;
	}

}
