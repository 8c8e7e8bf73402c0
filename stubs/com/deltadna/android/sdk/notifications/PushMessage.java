// Stand-in for the deltaDNA SDK's push notifications, which need Firebase Cloud Messaging and
// deltaDNA's servers; see DDNANotifications.
package com.deltadna.android.sdk.notifications;

import java.util.Map;

public class PushMessage {

    public final Map<String, String> data;

    public PushMessage(Map<String, String> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "PushMessage{data=" + data + "}";
    }
}
