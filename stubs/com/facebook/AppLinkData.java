// Stand-in for the Facebook SDK 3.x AppLinkData: hands over StandInGraph's deferred app link on a background thread.
package com.facebook;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
	public interface CompletionHandler {
		void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
	}

	private final Uri targetUri;

	private AppLinkData(Uri targetUri) {
		this.targetUri = targetUri;
	}

	public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
		final Uri target = StandInGraph.deferredAppLink;
		new Thread(new Runnable() {
			@Override
			public void run() {
				completionHandler.onDeferredAppLinkDataFetched(target == null ? null : new AppLinkData(target));
			}
		}).start();
	}

	public Uri getTargetUri() {
		return targetUri;
	}
}
