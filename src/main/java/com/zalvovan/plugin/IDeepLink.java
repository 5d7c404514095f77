package com.zalvovan.plugin;

import android.net.Uri;

/**
 * A kit that opens what a deep link into the game asks for.
 */
public interface IDeepLink {
    void onDeepLink(Uri uri);
}
