// Stand-in for the deltaDNA SDK (analytics, Engage and push), which is not served here and whose
// servers these machines can't reach; see DDNA.
package com.deltadna.android.sdk;

import org.json.JSONObject;

public interface EventActionHandler {

    void handle(JSONObject parameters);

    interface Callback<T> {
        void handle(T action);
    }

    class GameParametersHandler implements EventActionHandler {

        private final Callback<JSONObject> callback;

        public GameParametersHandler(Callback<JSONObject> callback) {
            this.callback = callback;
        }

        @Override
        public void handle(JSONObject parameters) {
            callback.handle(parameters);
        }
    }
}
