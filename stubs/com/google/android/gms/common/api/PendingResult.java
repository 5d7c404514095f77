// Stand-in for Google Play services common.api.PendingResult: a result the stand-in already holds, handed to callbacks on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {
	final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}

	public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit units) {
		setResultCallback(callback);
	}
}
