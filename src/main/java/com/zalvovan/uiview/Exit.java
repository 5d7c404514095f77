package com.zalvovan.uiview;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;

/**
 * Asks the player whether to leave the game. The listener hears onOpened when the question shows,
 * then onClosed when the player leaves, or onFailed when the player stays (the cancel button,
 * back, or the question closed with the activity).
 */
public class Exit extends UIViewKit {
    public static int EXIT;

    private AlertDialog dialog;

    private Exit() {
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

    @Override
    public void show(int location, final UIView.UIViewListener uiViewListener) {
        final boolean[] leave = {false};
        dialog = ask(new AlertDialog.Builder(ActivityManager.getInstance().getActivity())
                .setMessage("Do you want to quit the game?")
                .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        leave[0] = true;
                    }
                })
                .setNegativeButton("Cancel", null), leave, uiViewListener);
    }

    @Override
    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
