/*
 * Logs each push notification event it receives and hands notifications with a PushMessage to
 * EngageManagerAndroid.processNotification. Opened notifications are always handed on. Posted ones
 * are handed on only while the static isPaused flag is false. onResume and onPause flip that flag,
 * so every instance of the receiver sees the same state.
 */
package com.obvara.common;

import android.content.Context;

import com.deltadna.android.sdk.notifications.EventReceiver;
import com.deltadna.android.sdk.notifications.NotificationInfo;
import com.deltadna.android.sdk.notifications.PushMessage;

public class DDNANotificationsManager extends EventReceiver {

    private static final String TAG = DDNANotificationsManager.class.getSimpleName();

    /**
     * Static, so it is shared by every instance. It starts true, so posted notifications are
     * dropped until onResume has been called.
     */
    private static boolean isPaused = true;

    public DDNANotificationsManager() {
        LogWrapper.d(TAG, "Constructor: " + this + ", isPaused = " + isPaused);
    }

    @Override
    protected void onRegistered(final Context context, final String registerId) {
        LogWrapper.d(TAG, "onRegistered with: " + registerId);
    }

    @Override
    protected void onRegistrationFailed(final Context context, final Throwable throwable) {
        LogWrapper.w(TAG, "onRegistrationFailed with: " + throwable);
    }

    @Override
    protected void onMessageReceived(final Context context, final PushMessage message) {
        LogWrapper.d(TAG, "onMessageReceived with: " + message);
    }

    @Override
    protected void onNotificationDismissed(final Context context, final NotificationInfo info) {
        LogWrapper.d(TAG, "onNotificationDismissed with: " + info);
    }

    @Override
    protected void onNotificationPosted(final Context context, final NotificationInfo info) {
        LogWrapper.d(TAG, "onNotificationPosted with: " + info);
        // A notification posted while paused is only logged and is never handed on later. It still
        // reaches processing if the user opens it, through onNotificationOpened.
        if (!isPaused) {
            processNotification(info);
        }
    }

    @Override
    protected void onNotificationOpened(final Context context, final NotificationInfo info) {
        LogWrapper.d(TAG, "onNotificationOpened with: " + info);
        processNotification(info);
    }

    protected void processNotification(final NotificationInfo info) {
        LogWrapper.d(TAG, "processNotification with: " + info);
        EngageManagerAndroid.processNotification(info);
    }

    public static void onResume() {
        LogWrapper.d(TAG, "onResume");
        isPaused = false;
    }

    public static void onPause() {
        LogWrapper.d(TAG, "onPause");
        isPaused = true;
    }
}
