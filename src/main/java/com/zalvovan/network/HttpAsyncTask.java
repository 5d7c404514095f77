/*
 * Runs one HTTP request per call on a shared background pool and posts the outcome to the main
 * looper. execute(Map) form-encodes the params into the query string or a form body,
 * execute(JSONObject) sends them as a JSON body, and both hand off to start. executeBitmap sends
 * no body and decodes the answer as an image. start and executeBitmap both call request, which
 * opens the connection, applies the timeout and headers, writes any body and reads the whole
 * response. Headers are read on the pool thread when request runs, so addHeader calls belong
 * before execute.
 */
package com.zalvovan.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One HTTP request made with HttpURLConnection on a background thread. The listener is answered
 * on the main looper: success (0) with the body, 65538 with the body for a non-2xx status, 65539
 * with null when the request could not be made or read.
 */
public class HttpAsyncTask {
	private static final String TAG = "HttpAsyncTask";

	/**
	 * One cached pool serves every instance: it starts threads as needed and reuses idle ones, so
	 * requests made at the same time do not wait for each other.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	public interface HttpAsyncTaskListener {
		void onReceive(Result result, String resultData);
	}

	public interface HttpAsyncTaskBitmapListener {
		void onReceive(Result result, Bitmap bitmap);
	}

	private final String url;
	private final String method;
	/**
	 * Headers are applied in the order they were added, and a second addHeader with the same name
	 * replaces the first value.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public HttpAsyncTask(String url, String method) {
		this.url = url;
		this.method = method;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * GET and DELETE send params in the query string; other methods send them as a form body.
	 */
	public void execute(Map<String, ?> params, final HttpAsyncTaskListener listener) {
		// Example: {a: "x y", b: null} gives "a=x%20y&b=", because Uri.encode turns a space into
		// %20 and a null value keeps its key with an empty value. The pairs follow the map's own
		// iteration order.
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(Uri.encode(entry.getKey())).append('=');
				if (entry.getValue() != null) {
					query.append(Uri.encode(String.valueOf(entry.getValue())));
				}
			}
		}

		if ("GET".equals(method) || "DELETE".equals(method)) {
			// When url already has a query, such as "...?v=1", the params follow with '&'. An
			// empty query leaves url unchanged.
			String target = (query.length() == 0) ? url : url + (url.contains("?") ? "&" : "?") + query;
			start(target, null, null, listener);
		} else {
			// An empty query is still sent, as a zero-length form body.
			start(url, query.toString(), "application/x-www-form-urlencoded", listener);
		}
	}

	public void execute(JSONObject params, final HttpAsyncTaskListener listener) {
		// A null object means no body is written and no Content-Type is set.
		String body = (params == null) ? null : params.toString();
		start(url, body, "application/json", listener);
	}

	public void executeBitmap(final HttpAsyncTaskBitmapListener listener) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Result result;
				Bitmap bitmap = null;
				try {
					Response response = request(url, null, null);
					// Only statuses 200 to 299 count as success: for example, 304 / 100 is 3.
					if (response.code / 100 != 2) {
						result = new Result(65538, "HTTP status " + response.code);
					} else {
						// decodeByteArray returns null for bytes it cannot decode as an image,
						// which is reported as a failure.
						bitmap = BitmapFactory.decodeByteArray(response.body, 0, response.body.length);
						result = (bitmap == null)
								? new Result(65538, "response is not an image")
								: new Result(Result.SUCCESS, "Success");
					}
				} catch (IOException e) {
					Log.w(TAG, url + " : " + e);
					// String.valueOf turns a null exception message into the text "null".
					result = new Result(65539, String.valueOf(e.getMessage()));
				}

				final Result finalResult = result;
				final Bitmap finalBitmap = bitmap;
				// The listener runs on the main thread, whichever pool thread did the work.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onReceive(finalResult, finalBitmap);
						}
					}
				});
			}
		});
	}

	private void start(final String target, final String body, final String contentType, final HttpAsyncTaskListener listener) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Result result;
				String data = null;
				try {
					Response response = request(target, body, contentType);
					// The body is decoded as UTF-8 whatever charset the server declares. It is
					// also kept for non-2xx answers, so the listener can read the server's error
					// text.
					data = new String(response.body, StandardCharsets.UTF_8);
					if (response.code / 100 == 2) {
						result = new Result(Result.SUCCESS, "Success");
					} else {
						result = new Result(65538, "HTTP status " + response.code);
					}
					Log.d(TAG, method + " " + target + " -> " + response.code);
				} catch (IOException e) {
					Log.w(TAG, method + " " + target + " : " + e);
					result = new Result(65539, String.valueOf(e.getMessage()));
				}

				final Result finalResult = result;
				final String finalData = data;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onReceive(finalResult, finalData);
						}
					}
				});
			}
		});
	}

	private static class Response {
		int code;
		byte[] body;
	}

	private Response request(String target, String body, String contentType) throws IOException {
		// The setting is in seconds and is used for both connect and read: for example, 30 becomes
		// 30000 ms.
		int timeout = Configuration.getHttpTimeOutSec() * 1000;
		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);
			// The default type is set only when there is a body and no exact "Content-Type" header
			// was added. The added headers are applied after it.
			if (body != null && contentType != null && !headers.containsKey("Content-Type")) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if (header.getValue() != null) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// HttpURLConnection turns a GET with a body into a POST, so a GET never sends one.
			if (body != null && !"GET".equals(method)) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}

			Response response = new Response();
			response.code = connection.getResponseCode();
			// For a status of 400 or more, HttpURLConnection throws from getInputStream, so the
			// error stream is read instead. That stream can be null when the server sent no body,
			// which gives an empty array.
			InputStream in = (response.code >= 400) ? connection.getErrorStream() : connection.getInputStream();
			response.body = (in == null) ? new byte[0] : Utils.readBytes(in);
			return response;
		} finally {
			// Disconnecting in finally releases the connection whether the read succeeded or
			// threw.
			connection.disconnect();
		}
	}
}
