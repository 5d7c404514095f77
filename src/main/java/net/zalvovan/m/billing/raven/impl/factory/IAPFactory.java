package net.zalvovan.m.billing.raven.impl.factory;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.impl.google.googleplay.GooglePlayIAP;
import net.zalvovan.m.billing.raven.refer.StoreType;

public class IAPFactory {
	/**
	 * Null for a store type this library has no store for.
	 */
	public static IIAP create(String type) {
		if (StoreType.GooglePlay.getType().equalsIgnoreCase(type)) {
			return new GooglePlayIAP();
		}
		return null;
	}
}
