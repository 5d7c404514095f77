// Stand-in for the Facebook SDK 3.x RequestBatch: runs its requests against StandInGraph and answers on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {
	private final List<Request> requests = new ArrayList<Request>();

	public void setTimeout(int timeoutInMilliseconds) {
		// requests are answered in memory, at once
	}

	public final boolean add(Request request) {
		return requests.add(request);
	}

	public void executeAsync() {
		final List<Request> batch = new ArrayList<Request>(requests);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : batch) {
					Response response = StandInGraph.answer(request);
					if (request.callback != null) {
						request.callback.onCompleted(response);
					}
				}
			}
		});
	}
}
