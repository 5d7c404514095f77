package net.zalvovan.m.billing.raven.pay.deeplink;

import android.net.Uri;

import java.util.Map;

import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;

/**
 * The work of one nmiap:// link host.
 */
public interface ISegment {
	Map<String, String> getQueryParameters(Uri uri);

	/** The link's data object, or null when a required parameter is missing. */
	Object convertQueryToObject(Map<String, String> params);

	/** objectParam is the Context (the proxy activity for "purchase"). */
	void execute(Object objectParam, Object objectData, Map<String, String> params, OnSegmentCallback callback);
}
