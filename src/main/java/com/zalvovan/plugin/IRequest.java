package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * A kit that follows the session's state (the common log): told when the session is created,
 * initialized, signed in or updated, and of the activity's lifecycle.
 */
public interface IRequest {
    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    void onUpdatedSession(int action);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
