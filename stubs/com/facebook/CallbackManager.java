// Stand-in for the Facebook SDK, whose login and Graph API need Facebook's servers; see LoginManager.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Callbacks();
        }
    }

    /** Hands each activity result to what was registered for its request code. */
    class Callbacks implements CallbackManager {

        private final Map<Integer, CallbackManager> byRequestCode = new HashMap<>();

        public void register(int requestCode, CallbackManager callback) {
            byRequestCode.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            CallbackManager callback = byRequestCode.get(requestCode);
            return callback != null && callback.onActivityResult(requestCode, resultCode, data);
        }
    }
}
