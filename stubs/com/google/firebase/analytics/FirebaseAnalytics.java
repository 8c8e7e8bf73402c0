// Stand-in for Firebase Analytics, whose servers these machines can't reach: each event is
// recorded in logcat (tag FirebaseAnalytics) as the report it would send.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        JSONObject json = new JSONObject();
        try {
            for (String key : params.keySet()) {
                json.put(key, params.get(key));
            }
        } catch (Exception e) {
            Log.w(TAG, "bad event parameter", e);
        }
        Log.i(TAG, "event " + name + " " + json);
    }
}
