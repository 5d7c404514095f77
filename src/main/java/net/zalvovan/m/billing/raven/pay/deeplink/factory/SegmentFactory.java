/*
 * Chooses the segment for an nmiap link's host by case-insensitive match, creating a new segment
 * on each call.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.factory;

import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.PurchaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.SkuListSegment;

public class SegmentFactory {
	/** Null for a host no segment handles. */
	public static ISegment newInstance(String host) {
		if ("skulist".equalsIgnoreCase(host)) return new SkuListSegment();
		if ("purchase".equalsIgnoreCase(host)) return new PurchaseSegment();
		// Any other host, including null, gives null here, so the caller must check for it.
		return null;
	}
}
