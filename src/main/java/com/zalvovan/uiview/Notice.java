package com.zalvovan.uiview;

import android.net.Uri;

/**
 * Shows the notice page (the session's url "noticeUrl") in a CommonWebView dialog: the intro
 * notices or the in-game notices, told to the page by its "location" parameter.
 */
public class Notice extends CommonWebViewKit {
    private static final String TAG = Notice.class.getName();

    private static final int LOC_INTRO = 0;
    private static final int LOC_INGAME = 1;

    public static int INTRO;
    public static int INGAME;

    private Notice() {
        super(TAG, "noticeUrl");
    }

    public static Notice getInstance() {
        return NoticeHolder.instance;
    }

    private static class NoticeHolder {
        final static Notice instance = new Notice();
    }

    @Override
    public void setLocation(int lower, int upper) {
        INTRO = lower + LOC_INTRO;
        INGAME = lower + LOC_INGAME;
    }

    @Override
    String getPageUrl(String url, int location) {
        String page = (location == INGAME) ? "ingame" : "intro";
        return Uri.parse(url).buildUpon().appendQueryParameter("location", page).build().toString();
    }
}
