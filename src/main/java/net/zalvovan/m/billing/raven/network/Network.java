package net.zalvovan.m.billing.raven.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.zalvovan.util.Utils;

import net.zalvovan.m.billing.raven.refer.IAP;

public class Network {
	private static final String TAG = "Network";
	private static final int TIMEOUT_MS = 10000;

	/**
	 * POSTs the JSON log body to url on the calling thread and returns the answer. Throws when the
	 * server cannot be reached or answers other than 2xx.
	 */
	public String sendNmsLog(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String answer = (in == null) ? "" : new String(Utils.readBytes(in), "UTF-8");
			IAP.logIAP(TAG, "sendNmsLog " + code + " : " + answer);
			if (code < 200 || code >= 300)
				throw new IOException("log server answered " + code);
			return answer;
		} finally {
			conn.disconnect();
		}
	}
}
