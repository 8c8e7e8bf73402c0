/*
 * Connects deltaDNA engagement requests to two sources: decision points named by the native side
 * and promo_id values carried by push notifications. Successful responses are sent back to native
 * code. initializeReceiver creates the single instance and registers it as the NDK receiver. The
 * static methods pass that instance as the listener, so initializeReceiver must run before a
 * notification engagement is requested. Notifications are cached until processCachedNotifications
 * runs, and later ones are requested straight away. No request is made until setDDNAEnabled has
 * been called.
 */
package com.obvara.common;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Engagement;
import com.deltadna.android.sdk.listeners.EngageListener;
import com.deltadna.android.sdk.notifications.NotificationInfo;
import com.easyndk.classes.AndroidNDKHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EngageManagerAndroid implements EngageListener<Engagement> {

    private static final String TAG = EngageManagerAndroid.class.getSimpleName();
    public static final String ENGAGE_MANAGER_NDK_GROUP = "ENGAGE_MANAGER_NDK_GROUP";

    /**
     * Stays null until initializeReceiver runs. The static engageDecisionPoint passes it as the
     * engagement listener.
     */
    private static EngageManagerAndroid m_instance;
    /**
     * Once processCachedNotifications sets this, nothing resets it to false.
     */
    private static boolean _shouldEngageImmediately = false;
    /**
     * Null whenever nothing is cached. It is created lazily on the first cached notification.
     */
    private static ArrayList<NotificationInfo> notifications = null;

    private static boolean isDDNAEnabled = false;

    public static void setDDNAEnabled() {
        isDDNAEnabled = true;
    }

    /**
     * Repeated calls keep the first instance and do not register again.
     */
    public static void initializeReceiver() {
        if (m_instance == null) {
            m_instance = new EngageManagerAndroid();
            m_instance.initialize();
        }
    }

    private void initialize() {
        // Register this object to receive calls from the native side
        AndroidNDKHelper.AddNDKReceiver(this, ENGAGE_MANAGER_NDK_GROUP);
    }

    public void engageDecisionPoint(final JSONObject data) {
        if (!isDDNAEnabled) {
            return;
        }

        try {
            // A missing "decisionPoint" key throws JSONException, which is printed, and no request
            // is made.
            String decisionPoint = data.getString("decisionPoint");
            DDNA.instance().requestEngagement(decisionPoint, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The data argument is ignored. This instance overload lets a registered receiver reach the
     * static method.
     */
    public void processCachedNotifications(final JSONObject data) {
        processCachedNotifications();
    }

    public static void processCachedNotifications() {
        // Set before the loop, so each cached entry is requested instead of being added back to
        // the list that is being iterated.
        _shouldEngageImmediately = true;

        if (notifications != null) {
            for (NotificationInfo info : notifications) {
                processNotification(info);
            }
            // The list is dropped even when DDNA is not enabled, in which case the cached entries
            // produce no request.
            notifications = null;
        }
    }

    public static void processNotification(NotificationInfo info) {
        // Notifications without a promo_id are neither cached nor requested.
        if (info.message.data.containsKey("promo_id")) {
            final String promoId = info.message.data.get("promo_id");

            LogWrapper.d(TAG, "Processing notification with promo_id = " + promoId);
            if (_shouldEngageImmediately) {
                // Request the deeplink engagement right away
                try {
                    // The promo_id is wrapped in a one-key object because engageDecisionPoint
                    // reads it back out with getString.
                    JSONObject data = new JSONObject();
                    data.put("promo_id", promoId);
                    engageDecisionPoint("notificationDeeplink", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Cache it until we're asked for it
                if (notifications == null) {
                    notifications = new ArrayList<>();
                }
                notifications.add(info);
            }
        }
    }

    public static void engageDecisionPoint(String decisionPoint, JSONObject data) {
        if (!isDDNAEnabled) {
            return;
        }

        try {
            String promoId = data.getString("promo_id");
            // For example, promo_id "p1" becomes a "notificationDeeplink" engagement with param
            // promo_id = "p1".
            Engagement engagement = new Engagement(decisionPoint);
            engagement.putParam("promo_id", promoId);
            DDNA.instance().requestEngagement(engagement, m_instance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // EngageListener<Engagement> callbacks
    @Override
    public void onCompleted(Engagement engagement) {
        // Unsuccessful engagements are dropped without notice, and onError below does nothing
        // either.
        if (engagement.isSuccessful()) {
            JSONObject json = engagement.getJson();

            try {
                // Example: eventParams {"responseDecisionpointName":"shop"} plus parameters
                // {"x":1} produce {"decisionPoint":"shop","params":{"x":1}}. A response missing
                // either key, or missing the name, sends nothing.
                if (json.has("eventParams") && json.has("parameters")) {
                    final JSONObject eventParams = json.getJSONObject("eventParams");
                    final JSONObject parameters = json.getJSONObject("parameters");

                    if (eventParams.has("responseDecisionpointName")) {
                        final String responseDecisionPoint = eventParams.getString("responseDecisionpointName");

                        JSONObject finalResponse = new JSONObject();
                        finalResponse.put("decisionPoint", responseDecisionPoint);
                        finalResponse.put("params", parameters);

                        ((ModuleCommon)ModuleCommon._context).runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                AndroidNDKHelper.SendMessageWithParameters("handleEngageResponse", finalResponse);
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(Throwable throwable) {

    }
}
