// Stand-in for the deltaDNA SDK's push notifications, which need Firebase Cloud Messaging and
// deltaDNA's servers; see DDNANotifications.
package com.deltadna.android.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the push events it receives into calls of its callbacks.
 */
public abstract class EventReceiver extends BroadcastReceiver {

    public static final String ACTION_REGISTERED = "com.deltadna.android.sdk.notifications.REGISTERED";
    public static final String ACTION_REGISTRATION_FAILED = "com.deltadna.android.sdk.notifications.REGISTRATION_FAILED";
    public static final String ACTION_MESSAGE_RECEIVED = "com.deltadna.android.sdk.notifications.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_POSTED = "com.deltadna.android.sdk.notifications.NOTIFICATION_POSTED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.deltadna.android.sdk.notifications.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.deltadna.android.sdk.notifications.NOTIFICATION_DISMISSED";
    static final String[] ACTIONS = {ACTION_REGISTERED, ACTION_REGISTRATION_FAILED, ACTION_MESSAGE_RECEIVED,
            ACTION_NOTIFICATION_POSTED, ACTION_NOTIFICATION_OPENED, ACTION_NOTIFICATION_DISMISSED};
    /** The extra of ACTION_REGISTERED and ACTION_REGISTRATION_FAILED. */
    public static final String EXTRA_REGISTRATION = "registration";

    @Override
    public void onReceive(Context context, Intent intent) {
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        PushMessage message = new PushMessage(data);
        switch (intent.getAction()) {
            case ACTION_REGISTERED:
                onRegistered(context, data.get(EXTRA_REGISTRATION));
                break;
            case ACTION_REGISTRATION_FAILED:
                onRegistrationFailed(context, new Exception(data.get(EXTRA_REGISTRATION)));
                break;
            case ACTION_MESSAGE_RECEIVED:
                onMessageReceived(context, message);
                break;
            case ACTION_NOTIFICATION_POSTED:
                onNotificationPosted(context, new NotificationInfo(message));
                break;
            case ACTION_NOTIFICATION_OPENED:
                onNotificationOpened(context, new NotificationInfo(message));
                break;
            case ACTION_NOTIFICATION_DISMISSED:
                onNotificationDismissed(context, new NotificationInfo(message));
                break;
            default:
                break;
        }
    }

    protected void onRegistered(Context context, String registrationId) {
    }

    protected void onRegistrationFailed(Context context, Throwable reason) {
    }

    protected void onMessageReceived(Context context, PushMessage message) {
    }

    protected void onNotificationPosted(Context context, NotificationInfo info) {
    }

    protected void onNotificationOpened(Context context, NotificationInfo info) {
    }

    protected void onNotificationDismissed(Context context, NotificationInfo info) {
    }
}
