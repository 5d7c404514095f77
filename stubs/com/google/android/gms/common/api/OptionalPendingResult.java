// Stand-in for Google Play services common.api.OptionalPendingResult: a PendingResult whose result is already there.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {
	public OptionalPendingResult(R result) {
		super(result);
	}

	public boolean isDone() {
		return true;
	}

	public R get() {
		return result;
	}
}
