// Stand-in for the Facebook SDK 3.x widget.WebDialog: no web page; the user acts on StandInGraph and the listener hears it.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.StandInGraph;

/**
 * Unlike the SDK's WebDialog, a Dialog with a web view, show opens no page: it posts one step to
 * the main looper that answers from StandInGraph.
 */
public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final String action;
	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	private WebDialog(String action, Session session, Bundle parameters, OnCompleteListener listener) {
		this.action = action;
		this.session = session;
		this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
		this.listener = listener;
	}

	/**
	 * The feed dialog posts its parameters as the user; the requests dialog sends to the friends it
	 * offers, and is closed (cancel) when it offers none.
	 */
	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (session == null || false == session.isOpened()) {
					listener.onComplete(null, new FacebookException("Attempted to use a Session that was not open."));
					return;
				}
				// Any action other than feed is answered as a requests dialog.
				Bundle values = "feed".equals(action) ? StandInGraph.feedDialogAnswer(parameters) : StandInGraph.requestsDialogAnswer(parameters);
				if (values == null) {
					listener.onComplete(null, new FacebookOperationCanceledException());
				} else {
					listener.onComplete(values, null);
				}
			}
		});
	}

	private static class BuilderBase<CONCRETE extends BuilderBase<?>> {
		private final String action;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		BuilderBase(String action, Session session, Bundle parameters) {
			this.action = action;
			this.session = session;
			this.parameters = parameters;
		}

		@SuppressWarnings("unchecked")
		public CONCRETE setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (CONCRETE) this;
		}

		public WebDialog build() {
			return new WebDialog(action, session, parameters, listener);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super("apprequests", session, parameters);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super("feed", session, parameters);
		}
	}
}
