// Stand-in for the deltaDNA SDK (analytics, Engage and push), which is not served here and whose
// servers these machines can't reach; see DDNA.
package com.deltadna.android.sdk;

public class Event {

    final String name;
    final Params params = new Params();

    public Event(String name) {
        this.name = name;
    }

    public Event putParam(String key, Object value) {
        params.put(key, value);
        return this;
    }
}
