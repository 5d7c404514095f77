package com.zalvovan.uiview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.UIView;
import com.zalvovan.plugin.IUIView;

/**
 * Base of the view kits: each kit gives its locations, show and close, and overrides the hooks of
 * the activity's lifecycle and the session's events it needs (the others do nothing; a dialog the
 * kit shows is closed with the activity).
 */
abstract class UIViewKit implements IUIView {

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    /**
     * A dialog the kit still shows is closed with the activity.
     */
    @Override
    public void onDestroy() {
        close();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreatedSession() {
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onSignedSession() {
    }

    @Override
    public void onUpdatedSession(int action) {
    }

    /**
     * Shows the question: the listener hears onOpened, then, when it closes, onClosed while
     * closed[0] holds and onFailed otherwise.
     */
    static AlertDialog ask(AlertDialog.Builder builder, final boolean[] closed, final UIView.UIViewListener uiViewListener) {
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (uiViewListener == null) {
                    return;
                }
                if (closed[0]) {
                    uiViewListener.onClosed();
                } else {
                    uiViewListener.onFailed();
                }
            }
        });
        dialog.show();
        if (uiViewListener != null) {
            uiViewListener.onOpened();
        }
        return dialog;
    }
}
