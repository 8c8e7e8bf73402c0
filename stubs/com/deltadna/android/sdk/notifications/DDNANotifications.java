// Stand-in for the deltaDNA SDK's push notifications, which need Firebase Cloud Messaging and
// deltaDNA's servers, neither reachable here. Registration is recorded in logcat (tag deltaDNA);
// push events reach the receiver class set here as broadcasts with EventReceiver's actions, the
// push's data as string extras.
package com.deltadna.android.sdk.notifications;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

public final class DDNANotifications {

    private static final String TAG = "deltaDNA";
    private static Context context;

    public static void register(Context registeringContext) {
        context = registeringContext.getApplicationContext();
        Log.i(TAG, "notifications registered");
    }

    public static void unregister() {
        Log.i(TAG, "notifications unregistered");
    }

    public static void setReceiver(Class<? extends EventReceiver> receiver) {
        IntentFilter filter = new IntentFilter();
        for (String action : EventReceiver.ACTIONS) {
            filter.addAction(action);
        }
        try {
            context.registerReceiver(receiver.getDeclaredConstructor().newInstance(), filter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + receiver, e);
        }
    }
}
