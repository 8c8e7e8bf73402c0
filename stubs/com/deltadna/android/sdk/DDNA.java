// Stand-in for the deltaDNA SDK, which is not served here and whose collect and Engage servers
// these machines can't reach. Each event is recorded in logcat (tag deltaDNA) as the JSON the
// collect server would get; Engage requests are answered as the Engage server would, from the
// campaigns it holds: none, unless a test's own call adds one.
package com.deltadna.android.sdk;

import android.app.Application;
import android.util.Log;

import com.deltadna.android.sdk.consent.ConsentTracker;
import com.deltadna.android.sdk.listeners.EngageListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DDNA {

    private static final String TAG = "deltaDNA";
    private static DDNA instance;

    private final Configuration configuration;
    private boolean started;
    /** Engage campaigns by decision point: the response each one answers with. */
    private final Map<String, JSONObject> campaigns = new HashMap<>();
    /** Event-triggered campaigns by event name: the game parameters each one hands out. */
    private final Map<String, JSONObject> eventTriggeredCampaigns = new HashMap<>();

    private DDNA(Configuration configuration) {
        this.configuration = configuration;
    }

    public static synchronized DDNA initialise(Configuration configuration) {
        instance = new DDNA(configuration);
        return instance;
    }

    public static synchronized DDNA instance() {
        if (instance == null) {
            throw new IllegalStateException("DDNA has not been initialised");
        }
        return instance;
    }

    /** PIPL consent is needed only for players in mainland China. */
    public void isPiplConsentRequired(ConsentTracker.Callback callback) {
        // Decided by the default locale here; the real SDK asks its servers where the player is.
        callback.onSuccess(Locale.CHINA.getCountry().equals(Locale.getDefault().getCountry()));
    }

    public void setPiplConsent(boolean useConsent, boolean exportConsent) {
        Log.i(TAG, "PIPL consent use=" + useConsent + " export=" + exportConsent);
    }

    public DDNA startSdk() {
        started = true;
        Log.i(TAG, "started environment=" + configuration.environmentKey + " collect=" + configuration.collectUrl
                + " engage=" + configuration.engageUrl + " userID=" + configuration.userId
                + " clientVersion=" + configuration.clientVersion);
        return this;
    }

    public DDNA stopSdk() {
        started = false;
        Log.i(TAG, "stopped");
        return this;
    }

    public EventAction recordEvent(Event event) {
        if (!started) {
            Log.w(TAG, "SDK not started, dropped event " + event.name);
            return new EventAction(event, null);
        }
        Log.i(TAG, "collect " + new Params().put("eventName", event.name).put("userID", configuration.userId)
                .put("eventParams", event.params).json);
        return new EventAction(event, eventTriggeredCampaigns.get(event.name));
    }

    public void requestEngagement(String decisionPoint, EngageListener<Engagement> listener) {
        requestEngagement(new Engagement(decisionPoint), listener);
    }

    public <E extends Engagement> void requestEngagement(E engagement, EngageListener<E> listener) {
        Log.i(TAG, "engage " + engagement.decisionPoint + " " + engagement.params.json);
        JSONObject campaign = campaigns.get(engagement.decisionPoint);
        engagement.setResponse(campaign != null ? campaign : new Params().put("parameters", new JSONObject()).json);
        // Answered before returning; the real SDK waits for the Engage server.
        listener.onCompleted(engagement);
    }

    /**
     * Not in the real SDK, whose campaigns come from Engage.
     */
    public void addCampaign(String decisionPoint, JSONObject response) {
        campaigns.put(decisionPoint, response);
    }

    public void addEventTriggeredCampaign(String eventName, JSONObject parameters) {
        eventTriggeredCampaigns.put(eventName, parameters);
    }

    public static class Configuration {

        final String environmentKey;
        final String collectUrl;
        final String engageUrl;
        String userId;
        String clientVersion;

        public Configuration(Application application, String environmentKey, String collectUrl, String engageUrl) {
            this.environmentKey = environmentKey;
            this.collectUrl = collectUrl;
            this.engageUrl = engageUrl;
        }

        public Configuration userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Configuration clientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
            return this;
        }
    }
}
