package net.zalvovan.m.billing.raven.pay.deeplink;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class BaseSegment {
	/**
	 * The link's query as a new modifiable map (first value of a repeated name); empty for a null
	 * or opaque uri.
	 */
	public Map<String, String> getQueryParameters(Uri uri) {
		Map<String, String> params = new HashMap<String, String>();
		if (uri == null || uri.isOpaque()) return params;
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}
		return params;
	}
}
