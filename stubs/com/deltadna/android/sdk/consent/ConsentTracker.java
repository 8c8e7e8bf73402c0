// Stand-in for the deltaDNA SDK (analytics, Engage and push), which is not served here and whose
// servers these machines can't reach; see DDNA.
package com.deltadna.android.sdk.consent;

public class ConsentTracker {

    public interface Callback {

        void onSuccess(boolean consentRequired);

        void onFailure(Throwable throwable);
    }
}
