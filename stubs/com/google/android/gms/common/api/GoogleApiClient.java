// Stand-in for Google Play services common.api.GoogleApiClient: connect() always connects and calls onConnected on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds copies of the builder's APIs and callbacks and two volatile flags; hasConnectedApi also
 * needs the device account signed in for sign-in APIs such as Games.
 */
public class GoogleApiClient {
	public static final int SIGN_IN_MODE_OPTIONAL = 2;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Map<Api<?>, Object> apis = new HashMap<Api<?>, Object>();
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
		}

		public Builder addApi(Api<?> api) {
			apis.put(api, null);
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			apis.put(api, options);
			return this;
		}

		/**
		 * The scope is dropped: unlike Play services, none is requested or checked.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		/** The stand-in's connection never fails, so the listener is never called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(apis, connectionCallbacks);
		}
	}

	private final Map<Api<?>, Object> apis;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private volatile boolean connecting;
	private volatile boolean connected;

	private GoogleApiClient(Map<Api<?>, Object> apis, List<ConnectionCallbacks> connectionCallbacks) {
		this.apis = new HashMap<Api<?>, Object>(apis);
		this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
	}

	/**
	 * signInMode is ignored here.
	 */
	public void connect(int signInMode) {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A disconnect made meanwhile cancels this attempt.
				if (false == connecting) {
					return;
				}
				connecting = false;
				connected = true;
				for (ConnectionCallbacks callbacks : connectionCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public boolean hasConnectedApi(Api<?> api) {
		return connected && apis.containsKey(api) && (false == api.requiresSignIn || GoogleSignInApi.signedIn);
	}

	/** Stand-in only: the options this client was built with for an API. */
	@SuppressWarnings("unchecked")
	public <O> O optionsOf(Api<O> api) {
		return (O) apis.get(api);
	}
}
