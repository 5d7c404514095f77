/*
 * Holds the display options of a CommonWebView dialog as final fields copied from a Builder, so a
 * configuration cannot change after build(). Callers set what they need on the builder, call
 * build() once, and the dialog reads the getters. The nested controller bar settings travel with
 * the configuration as one object.
 */
package com.zalvovan.uiview;

/**
 * How a CommonWebView dialog looks and behaves. Built with {@link Builder}; a built configuration
 * does not change.
 */
public class CommonWebViewConfiguration {

	private final boolean useTitleBar;
	private final boolean useDim;
	private final boolean useRotation;
	private final String strokeColor;
	private final boolean useControllerBar;
	private final boolean useNotShowToday;
	private final boolean useProgressBar;
	/**
	 * Taken from the builder as is, so every built configuration carries an instance that reports
	 * all five buttons enabled.
	 */
	private final ControllerBarConfiguration controllerBarConfiguration;

	/**
	 * Copies each builder field at this moment, so later setter calls on the same builder do not
	 * change this configuration, and one builder can build several.
	 */
	private CommonWebViewConfiguration(Builder builder) {
		this.useTitleBar = builder.useTitleBar;
		this.useDim = builder.useDim;
		this.useRotation = builder.useRotation;
		this.strokeColor = builder.strokeColor;
		this.useControllerBar = builder.useControllerBar;
		this.useNotShowToday = builder.useNotShowToday;
		this.useProgressBar = builder.useProgressBar;
		this.controllerBarConfiguration = builder.controllerBarConfiguration;
	}

	public boolean isUseTitleBar() {
		return useTitleBar;
	}

	public boolean isUseDim() {
		return useDim;
	}

	public boolean isUseRotation() {
		return useRotation;
	}

	/** Null or empty means the layout's default stroke colour. */
	public String getStrokeColor() {
		return strokeColor;
	}

	public boolean isUseControllerBar() {
		return useControllerBar;
	}

	public boolean isUseNotShowToday() {
		return useNotShowToday;
	}

	public boolean isUseProgressBar() {
		return useProgressBar;
	}

	public ControllerBarConfiguration getControllerBarConfiguration() {
		return controllerBarConfiguration;
	}

	/**
	 * Which buttons of the controller bar are enabled when the bar is used.
	 */
	public static class ControllerBarConfiguration {
		/**
		 * Final and initialised to true, so each of the five buttons always reports enabled; there
		 * is no constructor argument or setter that turns one off.
		 */
		private final boolean useBack = true;
		private final boolean useForward = true;
		private final boolean useRefresh = true;
		private final boolean useBrowser = true;
		private final boolean useShare = true;

		public boolean isUseBack() {
			return useBack;
		}

		public boolean isUseForward() {
			return useForward;
		}

		public boolean isUseRefresh() {
			return useRefresh;
		}

		public boolean isUseBrowser() {
			return useBrowser;
		}

		public boolean isUseShare() {
			return useShare;
		}
	}

	/**
	 * Defaults: title bar shown, no dim, no rotation, default stroke colour, progress bar shown,
	 * no controller bar, no "not show today" row.
	 */
	public static class Builder {
		private boolean useTitleBar = true;
		private boolean useDim = false;
		private boolean useRotation = false;
		private String strokeColor = null;
		private boolean useControllerBar = false;
		private boolean useNotShowToday = false;
		private boolean useProgressBar = true;
		/**
		 * A fresh instance for each builder; the dialog reads it only when useControllerBar is
		 * true, and the builder leaves that false.
		 */
		private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();

		public Builder setUseTitleBar(boolean useTitleBar) {
			this.useTitleBar = useTitleBar;
			return this;
		}

		public Builder setUseDim(boolean useDim) {
			this.useDim = useDim;
			return this;
		}

		public Builder setUseRotation(boolean useRotation) {
			this.useRotation = useRotation;
			return this;
		}

		/**
		 * The string is stored as given, with no parsing or check here.
		 */
		public Builder setStrokeColor(String strokeColor) {
			this.strokeColor = strokeColor;
			return this;
		}

		public Builder setUseNotShowToday(boolean useNotShowToday) {
			this.useNotShowToday = useNotShowToday;
			return this;
		}

		/**
		 * Each call returns a new configuration from the builder's current values; for example,
		 * setUseDim(true).build() gives isUseDim() true with every other default unchanged.
		 */
		public CommonWebViewConfiguration build() {
			return new CommonWebViewConfiguration(this);
		}
	}
}
