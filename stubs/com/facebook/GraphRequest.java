// Stand-in for the Facebook SDK, whose login and Graph API need Facebook's servers; see LoginManager.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Graph API's "me" request, answered at once from the profiles of the users who logged in
 * here.
 */
public class GraphRequest {

    private static final String TAG = "Facebook";
    /** The Graph server's users, by the access token each was given at login. */
    private static final Map<String, JSONObject> usersByToken = new HashMap<>();

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public static void addUser(String token, JSONObject profile) {
        usersByToken.put(token, profile);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The callback runs on the calling thread before executeAsync returns, unlike the SDK, which
     * runs the request in the background and calls back later.
     */
    public void executeAsync() {
        JSONObject user = accessToken == null || accessToken.isExpired() ? null : usersByToken.get(accessToken.getToken());
        if (user == null) {
            Log.i(TAG, "GET me: invalid access token");
            callback.onCompleted(null, new GraphResponse(new FacebookRequestError(190, "Error validating access token")));
            return;
        }
        JSONObject me = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                if (user.has(field)) {
                    me.put(field, user.get(field));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Log.i(TAG, "GET me " + me);
        callback.onCompleted(me, new GraphResponse(null));
    }
}
