/*
 * Builds the ongoing status-bar notification used while capturing, and posts, re-posts or removes
 * it under one fixed id. The constructor sets icon, title, text and a tap action that opens the
 * main activity. The show, resume and hide methods only change the ticker and call the system
 * notification manager.
 */
package com.weldania.drivecam.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.weldania.drivecam.MainActivity;
import com.weldania.drivecam.R;

public class CaptureNotification extends Notification.Builder {

    private static final int NOTIFICATION_ID = 2354;

    private Context mContext;
    private NotificationManager mNotificationManager;

    public CaptureNotification(Context context) {
        super(context);

        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        setSmallIcon(R.drawable.ic_launcher);
        setContentTitle(context.getString(R.string.app_name));
        setContentText(context.getString(R.string.notification_content));
        setOngoing(true);

        // The request code reuses the notification id, and FLAG_UPDATE_CURRENT updates the extras
        // of a matching existing PendingIntent rather than making another.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        setContentIntent(resultPendingIntent);
    }

    private Intent getIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        return intent;
    }

    public void showNotification() {
        setTicker(mContext.getString(R.string.notification_ticker));
        mNotificationManager.notify(NOTIFICATION_ID, getNotification());
    }

    public void resumeNotification() {
        // Posting under the same id replaces the shown notification, and the cleared ticker means
        // this copy carries no ticker text.
        setTicker(null);
        mNotificationManager.notify(NOTIFICATION_ID, getNotification());
    }

    public void hideNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

}
