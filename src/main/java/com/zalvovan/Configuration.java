package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

import java.util.Locale;

/**
 * The SDK's settings: the zone whose gate gives the server addresses, whether the SDK logs, and
 * the values sent along with requests.
 */
public class Configuration {
    private static final String SDK_VERSION = "4.1.0.0";
    private static final String MARKET = "google";
    private static final int HTTP_TIME_OUT_SEC = 30;

    /**
     * A language code, as the device's default locale gives it (e.g. "ja_JP").
     */
    public static final class Language {
        private final String value;

        Language(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static void setZone(String zone) {
        ConfigurationImpl.getInstance().setZone(zone);
    }

    public static String getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    public static void setUseLog(boolean useLog) {
        ConfigurationImpl.getInstance().setUseLog(useLog);
    }

    public static boolean isUseLog() {
        return ConfigurationImpl.getInstance().isUseLog();
    }

    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getMarket() {
        return MARKET;
    }

    /**
     * Nothing sets a localized level, so it is sent empty.
     */
    public static String getLocalizedLevel() {
        return "";
    }

    public static int getHttpTimeOutSec() {
        return HTTP_TIME_OUT_SEC;
    }

    public static Language getLanguage() {
        return new Language(Locale.getDefault().toString());
    }
}
