/*
 * Holds the pay page's base url and the app's package name, both fixed when build runs. PayView
 * starts from the front url and adds the package name as a query parameter.
 */
package net.zalvovan.m.billing.raven.pay;

import android.content.Context;

/**
 * Where the pay pages live, and the app that opens them.
 */
public class PayEnvironment {
	private final String frontUrl;
	private final String packageName;

	private PayEnvironment(String frontUrl, String packageName) {
		this.frontUrl = frontUrl;
		this.packageName = packageName;
	}

	public String getFrontUrl() {
		return frontUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public static class Builder {
		/**
		 * Empty until it is set; build does not check it.
		 */
		private String frontUrl = "";

		public Builder setFrontUrl(String frontUrl) {
			this.frontUrl = frontUrl;
			return this;
		}

		/**
		 * The package name is read from the given context at build time.
		 */
		public PayEnvironment build(Context context) {
			return new PayEnvironment(frontUrl, context.getPackageName());
		}
	}
}
