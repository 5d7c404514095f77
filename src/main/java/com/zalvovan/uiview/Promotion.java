package com.zalvovan.uiview;

import android.net.Uri;

/**
 * Shows the promotion pages (the session's url "promotionUrl") in a CommonWebView dialog with the
 * "not show today" row: the page is told which promotion by its "location" parameter, 1 for the
 * kit's first location.
 */
public class Promotion extends CommonWebViewKit {
    private static final String TAG = Promotion.class.getName();

    private int firstLocation;

    private Promotion() {
        super(TAG, "promotionUrl");
    }

    public static Promotion getInstance() {
        return PromotionHolder.instance;
    }

    private static class PromotionHolder {
        final static Promotion instance = new Promotion();
    }

    @Override
    public void setLocation(int lower, int upper) {
        firstLocation = lower;
    }

    @Override
    String getPageUrl(String url, int location) {
        String page = String.valueOf(location - firstLocation + 1);
        return Uri.parse(url).buildUpon().appendQueryParameter("location", page).build().toString();
    }

    @Override
    CommonWebViewConfiguration getConfiguration() {
        return new CommonWebViewConfiguration.Builder().setUseNotShowToday(true).build();
    }
}
