package com.zalvovan.uiview;

/**
 * Shows the coupon page (the session's url "couponUrl") in a CommonWebView dialog.
 */
public class Coupon extends CommonWebViewKit {
    private static final String TAG = Coupon.class.getName();

    public static int COUPON;

    private Coupon() {
        super(TAG, "couponUrl");
    }

    public static Coupon getInstance() {
        return CouponHolder.instance;
    }

    private static class CouponHolder {
        final static Coupon instance = new Coupon();
    }

    @Override
    public void setLocation(int lower, int upper) {
        COUPON = lower;
    }
}
