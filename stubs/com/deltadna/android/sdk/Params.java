// Stand-in for the deltaDNA SDK (analytics, Engage and push), which is not served here and whose
// servers these machines can't reach; see DDNA.
package com.deltadna.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Params {

    final JSONObject json = new JSONObject();

    public Params put(String key, Object value) {
        try {
            json.put(key, value instanceof Params ? ((Params) value).json : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
