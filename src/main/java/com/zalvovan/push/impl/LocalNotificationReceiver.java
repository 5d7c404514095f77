/*
 * Posts a notification when the alarm broadcast of a local notification reaches this receiver.
 * intent() builds the explicit broadcast for an id, and onReceive reads back the id, message,
 * badge count and extras from it. onReceive gets a notification channel on API 26+, then attaches
 * a tap action that launches the app with the extras. It posts the notification under the same id.
 */
package com.zalvovan.push.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;

import com.zalvovan.Log;

/**
 * Declared in the manifest: the alarm of a local notification (Push.setLocalNotification) fires
 * here, and the notification is posted under its id with the app's name as title and the message
 * as text; touching it opens the game with the extras.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "ZalvovanS.Push";

    public static final String ACTION = "com.zalvovan.push.LOCAL_NOTIFICATION";
    public static final String EXTRA_ID = "com.zalvovan.push.id";
    public static final String EXTRA_MESSAGE = "com.zalvovan.push.message";
    public static final String EXTRA_BADGE = "com.zalvovan.push.badge";
    public static final String EXTRA_EXTRAS = "com.zalvovan.push.extras";

    private static final String CHANNEL_ID = "zalvovan_local_push";

    /** The intent of the alarm for this id (the same one finds the alarm again to cancel it). */
    public static Intent intent(Context context, int notificationID) {
        return new Intent(ACTION).setClass(context, LocalNotificationReceiver.class).putExtra(EXTRA_ID, notificationID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id falls back to 0, and a missing message leaves the notification without
        // text.
        int notificationID = intent.getIntExtra(EXTRA_ID, 0);
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        Log.d(LOG_TAG, "local notification " + notificationID + " : " + message);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        CharSequence title = context.getPackageManager().getApplicationLabel(applicationInfo);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a notification must belong to a channel. Creating the same channel id
            // again on every alarm keeps the channel's existing settings.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            // Before API 26 there are no channels, so sound is requested on the notification
            // itself.
            builder = new Notification.Builder(context).setDefaults(Notification.DEFAULT_SOUND);
        }
        // A notification needs a small icon, so an app whose icon is 0 falls back to the system's
        // default app icon.
        builder.setSmallIcon(applicationInfo.icon != 0 ? applicationInfo.icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setNumber(intent.getIntExtra(EXTRA_BADGE, 0))
                .setAutoCancel(true);

        // An app with no launcher activity gets null here, and its notification then has no tap
        // action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
            if (extras != null) {
                launch.putExtras(extras);
            }
            // Using notificationID as the request code keeps each notification's pending intent
            // apart. FLAG_UPDATE_CURRENT makes a repeated id carry the newest extras.
            // FLAG_IMMUTABLE exists only from API 23.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(context, notificationID, launch, flags));
        }
        // Posting under an id that is still shown replaces that notification.
        notificationManager.notify(notificationID, builder.build());
    }
}
