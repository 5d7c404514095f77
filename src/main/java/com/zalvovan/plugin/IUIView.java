package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.UIView;

/**
 * A view kit: it shows its pages for the locations the session gave it with setLocation.
 */
public interface IUIView {
    /**
     * The session gives each view kit its locations, lower to upper.
     */
    void setLocation(int lower, int upper);

    void show(int location, UIView.UIViewListener uiViewListener);

    void close();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    void onUpdatedSession(int action);
}
