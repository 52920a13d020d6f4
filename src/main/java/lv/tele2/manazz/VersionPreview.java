package lv.tele2.manazz;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

/**
 * Handles application version showings
 */
public class VersionPreview {
    /**
     * One fixed id means show replaces any earlier version notification and hide cancels that same
     * one.
     */
    private final static int NOTIFICATION_ID = 0;

    /**
     * Shows notification about current application version
     * @param context of application
     */
    public static void showVersionNotification(Context context)  {
        // Get versionName from Android Manifest
        String versionName = " * not found * ";
        // The placeholders stay if the package lookup throws, so a notification is still shown.
        String appName = " * not found * ";
        int icon = R.drawable.ic_launcher;
        try {
            PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = app.versionName;
            icon = app.applicationInfo.icon;
            // The label is cast to String, which fails if the label is another CharSequence type.
            appName  = (String) context.getPackageManager().getApplicationLabel(app.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(appName + " version")
                .setContentText(versionName)
                .setSmallIcon(icon)
                .setAutoCancel(false)
                .setOngoing(true); // cannot be cancelled

        // An empty Intent with request code 0 is used just to give the builder a content intent;
        // immutable, so no other app can fill it in and send it as this one.
        PendingIntent in = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(in);

        // Builds the notification and issues it.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Hides application version notification if it has been shown before
     * @param context of application
     */
    public static void hideVersionNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
