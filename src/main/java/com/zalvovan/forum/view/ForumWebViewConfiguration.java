/*
 * Holds the display options for the forum web view dialog: a set of flags, an optional stroke
 * color string, a controller bar configuration and an immersive mode. Callers set options on a
 * Builder, whose field initializers supply the defaults, and build copies every Builder field into
 * a new instance that exposes them only through getters. Primitive and string values are copied,
 * but the controller bar configuration is the same object the Builder holds.
 */
package com.zalvovan.forum.view;

import com.zalvovan.uiview.CommonWebViewConfiguration.ControllerBarConfiguration;

/**
 * How the forum web view dialog looks and behaves. Built with Builder; immutable afterwards.
 */
public class ForumWebViewConfiguration {

    /**
     * NONE keeps the activity's system UI flags, USE hides the status and navigation bars with
     * immersive sticky mode.
     */
    public enum ImmersiveMode {
        NONE,
        USE
    }

    private boolean useProgressBar;
    private boolean useTitleBar;
    private boolean useNotShowToday;
    private String strokeColor;
    private boolean useControllerBar;
    private boolean useRotation;
    private boolean useDim;
    private boolean useLocalData;
    private ControllerBarConfiguration controllerBarConfiguration;
    private ImmersiveMode useImmersiveSticky;

    /**
     * Copies each Builder field in turn; a field added to the Builder must also be copied here, or
     * every built instance keeps the zero value for it (false or null).
     */
    private ForumWebViewConfiguration(Builder builder) {
        useProgressBar = builder.useProgressBar;
        useTitleBar = builder.useTitleBar;
        useNotShowToday = builder.useNotShowToday;
        strokeColor = builder.strokeColor;
        useControllerBar = builder.useControllerBar;
        useRotation = builder.useRotation;
        useDim = builder.useDim;
        useLocalData = builder.useLocalData;
        controllerBarConfiguration = builder.controllerBarConfiguration;
        useImmersiveSticky = builder.useImmersiveSticky;
    }

    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    public boolean isUseNotShowToday() {
        return useNotShowToday;
    }

    /**
     * Null means the layout's default color.
     */
    public String getStrokeColor() {
        return strokeColor;
    }

    public boolean isUseControllerBar() {
        return useControllerBar;
    }

    public boolean isUseRotation() {
        return useRotation;
    }

    public boolean isUseDim() {
        return useDim;
    }

    /**
     * True when the dialog shows local content and loads no url.
     */
    public boolean isUseLocalData() {
        return useLocalData;
    }

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    public ImmersiveMode getUseImmersiveSticky() {
        return useImmersiveSticky;
    }

    public static class Builder {
        /**
         * Defaults when a setter is not called: progress bar, title bar and controller bar on,
         * every other flag off, no stroke color.
         */
        private boolean useProgressBar = true;
        private boolean useTitleBar = true;
        private boolean useNotShowToday = false;
        private String strokeColor = null;
        private boolean useControllerBar = true;
        private boolean useRotation = false;
        private boolean useDim = false;
        private boolean useLocalData = false;
        /**
         * Each Builder creates its own controller bar configuration and no setter replaces it, so
         * every instance built from one Builder shares this same object.
         */
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        /**
         * Only this initializer assigns it, so every built configuration reports NONE.
         */
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }

        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        /**
         * Null brings back the layout default; the string is stored as given, with no format check
         * here.
         */
        public Builder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        public Builder setUseRotation(boolean useRotation) {
            this.useRotation = useRotation;
            return this;
        }

        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        /**
         * Can be called more than once; each call returns a new instance holding the Builder's
         * values at that moment, so later setter calls do not change the flags or color of one
         * already built.
         */
        public ForumWebViewConfiguration build() {
            return new ForumWebViewConfiguration(this);
        }
    }
}
