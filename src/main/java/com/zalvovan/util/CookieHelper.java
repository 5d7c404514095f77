package com.zalvovan.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Puts the session's common cookies into the WebView cookie store for the servers of the pages
 * the views open, so a page's first request carries them.
 */
public class CookieHelper {
	private static final String TAG = "CookieHelper";

	// URL table keys of the pages opened in web views.
	private static final String[] PAGE_URL_KEYS = {
			"consultUrl", "forumWebViewUrl", "gameInfoUrl", "termsUrl", "noticeUrl", "promotionUrl", "couponUrl"
	};

	public static void setZalvovanCookies(Context context, Map<String, String> cookies) {
		if (cookies == null || cookies.isEmpty()) {
			return;
		}

		// Each cookie is set once per server (scheme, host and port) with path "/".
		Set<String> origins = new LinkedHashSet<String>();
		for (String key : PAGE_URL_KEYS) {
			String url = SessionImpl.getInstance().getUrl(key);
			if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				if (uri.getScheme() != null && uri.getAuthority() != null) {
					origins.add(uri.getScheme() + "://" + uri.getAuthority());
				}
			}
		}

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		for (Map.Entry<String, String> entry : cookies.entrySet()) {
			String value = TextUtils.isEmpty(entry.getValue()) ? "" : entry.getValue();
			try {
				String cookie = String.format("%s=%s; path=/;", entry.getKey(), URLEncoder.encode(value, "UTF-8"));
				for (String origin : origins) {
					cookieManager.setCookie(origin, cookie);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		cookieManager.flush();
		Log.d(TAG, "cookies " + cookies.keySet() + " set for " + origins);
	}
}
