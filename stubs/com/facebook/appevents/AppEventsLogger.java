// Stand-in for the Facebook SDK, whose login and Graph API need Facebook's servers; see LoginManager.
// App events are recorded in logcat (tag FacebookAppEvents) as "<name> <value> <params>".
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEventsLogger {

    private static final String TAG = "FacebookAppEvents";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * A null bundle throws here; the SDK accepts null.
     */
    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        JSONObject params = new JSONObject();
        try {
            for (String key : parameters.keySet()) {
                params.put(key, parameters.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        Log.i(TAG, eventName + " " + valueToSum + " " + params);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle purchase = new Bundle(parameters);
        purchase.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency.getCurrencyCode());
        logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, purchaseAmount.doubleValue(), purchase);
    }
}
