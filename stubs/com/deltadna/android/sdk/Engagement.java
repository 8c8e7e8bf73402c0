// Stand-in for the deltaDNA SDK (analytics, Engage and push), which is not served here and whose
// servers these machines can't reach; see DDNA.
package com.deltadna.android.sdk;

import org.json.JSONObject;

public class Engagement {

    final String decisionPoint;
    final Params params = new Params();
    private JSONObject json;

    public Engagement(String decisionPoint) {
        this.decisionPoint = decisionPoint;
    }

    public Engagement putParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    void setResponse(JSONObject json) {
        this.json = json;
    }

    public boolean isSuccessful() {
        return json != null;
    }

    public JSONObject getJson() {
        return json;
    }
}
