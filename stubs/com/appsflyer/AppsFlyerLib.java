// Stand-in for the AppsFlyer SDK, an attribution service whose servers these machines can't
// reach: sessions and events are recorded in logcat (tag AppsFlyer) as the reports it would
// send, and purchase validation checks the purchase's signature as AppsFlyer's server would.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import com.obvara.inapppurchase.Security;

import java.util.Map;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private String androidId;
    private String customerUserId;
    private boolean waitForCustomerUserId;
    private boolean started;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        devKey = key;
        started = false;
        customerUserId = null;
        return this;
    }

    /**
     * Empty here; the real SDK turns on its own debug logging.
     */
    public void setDebugLog(boolean debug) {
    }

    /** The launch is reported now, or once the customer user id is set when told to wait for it. */
    public void start(Context context) {
        started = true;
        if (!waitForCustomerUserId) {
            logSession();
        }
    }

    public void setAndroidIdData(String id) {
        androidId = id;
    }

    public void setCustomerIdAndLogSession(String id, Context context) {
        customerUserId = id;
        if (started) {
            logSession();
        }
    }

    private void logSession() {
        Log.i(TAG, "session devKey=" + devKey + " customerUserId=" + customerUserId + " androidId=" + androidId);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "event " + eventName + " " + eventValues);
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        // Answered before returning; the real SDK waits for its server.
        if (Security.verifyPurchase(publicKey, purchaseData, signature)) {
            Log.i(TAG, "purchase " + price + " " + currency + " " + purchaseData);
            validatorListener.onValidateInApp();
        } else {
            validatorListener.onValidateInAppFailure("Invalid purchase signature");
        }
    }
}
