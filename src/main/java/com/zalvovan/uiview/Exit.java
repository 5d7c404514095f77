package com.zalvovan.uiview;

/**
 * Shows the exit page (the session's url "exitUrl") in a CommonWebView dialog. The game takes
 * its closing as the player's choice to quit.
 */
public class Exit extends CommonWebViewKit {
    private static final String TAG = Exit.class.getName();

    public static int EXIT;

    private Exit() {
        super(TAG, "exitUrl");
    }

    public static Exit getInstance() {
        return ExitHolder.instance;
    }

    private static class ExitHolder {
        final static Exit instance = new Exit();
    }

    @Override
    public void setLocation(int lower, int upper) {
        EXIT = lower;
    }
}
