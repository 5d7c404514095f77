/*
 * Shows a two-button question through ask and, on Review, starts a VIEW intent for the store's
 * details page of this app's own package. The opened flag shared with ask decides the outcome when
 * the dialog is dismissed. It starts true, so Later, back or close all report onClosed. Only a
 * failed store launch turns it false, so that onFailed is heard.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;

/**
 * Asks the player for a review of the game; when the player agrees, the game's page in the store
 * opens. The listener hears onOpened when the question shows, then onClosed when it closes, or
 * onFailed when no store could open the page.
 */
public class GameReview extends UIViewKit {
    private static final String TAG = GameReview.class.getName();

    private static final String MARKET_LINK_URL = "market://details?id=";

    public static int GAME_REVIEW;

    private AlertDialog dialog;

    private GameReview() {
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

    @Override
    public void show(int location, final UIView.UIViewListener uiViewListener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        // A one-element array so the click listener can change it; ask reads it on dismissal,
        // which follows the button click.
        final boolean[] opened = {true};
        dialog = ask(new AlertDialog.Builder(activity)
                .setMessage("Enjoying the game? Please leave a review in the store.")
                .setPositiveButton("Review", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Uri uri = Uri.parse(MARKET_LINK_URL + activity.getPackageName());
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "no store for " + uri);
                            // The only path to onFailed; the exception is caught, so the dialog
                            // still dismisses normally and the dismiss listener reports the
                            // failure.
                            opened[0] = false;
                        }
                    }
                })
                .setNegativeButton("Later", null), opened, uiViewListener);
    }

    @Override
    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
