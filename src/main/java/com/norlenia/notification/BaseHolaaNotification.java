/*
 * Base for the app's tray notifications: each subclass sets notificationType, builds its
 * notification in showNotification and reacts to tapped actions in handleAction.
 * cancelNotification removes the entry whose id equals notificationType, so a subclass must post
 * under that same id for it to take effect.
 */
package com.norlenia.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norlenia.App;

public abstract class BaseHolaaNotification {

    protected byte notificationType;

    /**
     * Looked up from the application context on every call rather than cached.
     */
    private static NotificationManager getNotificationManager() {
        Context context = App.getInstance().getApplicationContext();
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void cancelNotification() {
        NotificationManager nManager = getNotificationManager();
        nManager.cancel(notificationType);
    }

    public void addToNotificationTray(int notificationId, Notification notification) {
        NotificationManager nManager = getNotificationManager();
        nManager.notify(notificationId, notification);
    }

    public abstract void showNotification();

    public abstract void handleAction(String action, Intent intent);
}
