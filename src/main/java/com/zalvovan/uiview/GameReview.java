package com.zalvovan.uiview;

/**
 * Shows the game review page (the session's url "gameReviewUrl") in a CommonWebView dialog.
 */
public class GameReview extends CommonWebViewKit {
    private static final String TAG = GameReview.class.getName();

    public static int GAME_REVIEW;

    private GameReview() {
        super(TAG, "gameReviewUrl");
    }

    public static GameReview getInstance() {
        return GameReviewHolder.instance;
    }

    private static class GameReviewHolder {
        final static GameReview instance = new GameReview();
    }

    @Override
    public void setLocation(int lower, int upper) {
        GAME_REVIEW = lower;
    }
}
