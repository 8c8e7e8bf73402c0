// Stand-in for the deltaDNA SDK's push notifications, which need Firebase Cloud Messaging and
// deltaDNA's servers; see DDNANotifications.
package com.deltadna.android.sdk.notifications;

public class NotificationInfo {

    public final PushMessage message;

    public NotificationInfo(PushMessage message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "NotificationInfo{message=" + message + "}";
    }
}
