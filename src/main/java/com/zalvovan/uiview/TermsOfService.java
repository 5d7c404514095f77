package com.zalvovan.uiview;

/**
 * Shows the terms of service page (the session's url "termsUrl") in a CommonWebView dialog.
 */
public class TermsOfService extends CommonWebViewKit {
    private static final String TAG = TermsOfService.class.getName();

    public static int TERMS_OF_SERVICE;

    private TermsOfService() {
        super(TAG, "termsUrl");
    }

    public static TermsOfService getInstance() {
        return TermsOfServiceHolder.instance;
    }

    private static class TermsOfServiceHolder {
        final static TermsOfService instance = new TermsOfService();
    }

    @Override
    public void setLocation(int lower, int upper) {
        TERMS_OF_SERVICE = lower;
    }
}
