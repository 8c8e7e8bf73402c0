// Stand-in for the deltaDNA SDK (analytics, Engage and push), which is not served here and whose
// servers these machines can't reach; see DDNA.
package com.deltadna.android.sdk;

public interface EventActionEvaluateCompleteHandler {

    void onComplete(Event event);
}
