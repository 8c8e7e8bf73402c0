/*
 * Sends game analytics, attribution, purchase validation and crash diagnostics to AppsFlyer,
 * deltaDNA, Firebase Analytics and Crashlytics. Static setup methods read keys from
 * ModuleConfigurationStorage and start the SDKs; the instance methods take a JSONObject of
 * parameters, pull out named fields, forward them to one service, and catch and log failures. The
 * shared isDDNAEnabled flag becomes true only after initializeDeltaDNA starts the SDK, and until
 * then the deltaDNA posting methods and stop return without doing anything. Results go back to the
 * game as named messages through AndroidNDKHelper or CommonModuleUtils: purchase validation,
 * engage parameters and memory warnings.
 */
package com.obvara.analytics;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.EventAction;
import com.deltadna.android.sdk.EventActionEvaluateCompleteHandler;
import com.deltadna.android.sdk.EventActionHandler;
import com.deltadna.android.sdk.Params;
import com.deltadna.android.sdk.Product;
import com.deltadna.android.sdk.Transaction;
import com.deltadna.android.sdk.consent.ConsentTracker;
import com.easyndk.classes.AndroidNDKHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.EngageManagerAndroid;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;
import com.obvara.common.PushNotificationManagerAndroid;
import com.obvara.configurationstorage.ModuleConfigurationStorage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleAnalytics {

    /**
     * Tag for most log lines here; the deltaDNA and memory paths log under "DDNA" and "Memory"
     * instead.
     */
    private static final String TAG = ModuleAnalytics.class.getSimpleName();
    /**
     * Single shared instance, created lazily by initialize; the static wrappers reach the instance
     * methods through getInstance.
     */
    public static ModuleAnalytics m_instance;
    /**
     * Stays false unless initializeDeltaDNA reaches startSdk; stop does not clear it.
     */
    private static boolean isDDNAEnabled = false;
    /**
     * Key names passed to ModuleConfigurationStorage.getValueForKey.
     */
    public static final String DELTADNA_ENVIRONMENT_KEY = "DELTADNA_ENVIRONMENT_KEY";
    public static final String DELTADNA_COLLECT_URL = "DELTADNA_COLLECT_URL";
    public static final String DELTADNA_ENGAGE_URL = "DELTADNA_ENGAGE_URL";
    public static final String FLURRY_ID = "FLURRY_ID";
    public static final String APPFLYER_KEY = "APPFLYER_KEY";
    public static final String GCM_SENDER_ID = "GCM_SENDER_ID";
    public static final String Base64EncodedPublicKey = "Base64EncodedPublicKey";

    /**
     * Because this calls initialize on first use, the first call also registers the instance as an
     * NDK receiver.
     */
    public static ModuleAnalytics getInstance()
    {
        if (m_instance == null)
            initialize();

        return m_instance;
    }

    /**
     * The receiver registration below runs on every call, not only when the instance is first
     * created.
     */
    public static void initialize()
    {
        if (m_instance == null)
            m_instance = new ModuleAnalytics();

        // For ndk message handling.
        AndroidNDKHelper.AddNDKReceiver(m_instance, "ndk-receiver-analytics-module");
    }

    /**
     * Starts only AppsFlyer; deltaDNA has its own entry point, initializeDeltaDNA.
     */
    public static void initializeAnalytics() {
        initializeAppsFlyer();
    }

    /**
     * Starts deltaDNA only when all three configured values are non-empty and none equals "-"; for
     * example, a set environment key with a collect URL of "-" skips the whole block and leaves
     * isDDNAEnabled false.
     */
    public static void initializeDeltaDNA() {

        String deltaDnaEnvironmentKey = ModuleConfigurationStorage.getValueForKey(DELTADNA_ENVIRONMENT_KEY);
        String deltaDnaCollectURL = ModuleConfigurationStorage.getValueForKey(DELTADNA_COLLECT_URL);
        String deltaDnaEngageURL = ModuleConfigurationStorage.getValueForKey(DELTADNA_ENGAGE_URL);

        if (!deltaDnaEnvironmentKey.isEmpty() && !deltaDnaCollectURL.isEmpty() && !deltaDnaEngageURL.isEmpty())
        {
            if (!deltaDnaEnvironmentKey.equals("-") && !deltaDnaCollectURL.equals("-") && !deltaDnaEngageURL.equals("-"))
            {
                // The user id comes from CommonModuleUtils.getUniqueIdentifier, the same id
                // initializeAppsFlyer gives AppsFlyer as its customer id, so both services see one
                // user id.
                DDNA.initialise(new DDNA.Configuration(
                        ModuleCommon._context.getApplication(),
                        deltaDnaEnvironmentKey,
                        deltaDnaCollectURL,
                        deltaDnaEngageURL)
                        .userId(CommonModuleUtils.getUniqueIdentifier())
                        .clientVersion(CommonModuleUtils.getDeviceVersion())
                );

                // The consent result arrives in a callback, and startSdk is called right after
                // registering it, without waiting for onSuccess or onFailure.
                DDNA.instance().isPiplConsentRequired(new ConsentTracker.Callback() {
                    @Override
                    public void onSuccess(boolean consentRequired) {
                        if (consentRequired) {
                            // Here we just grant consent 'by default',
                            // however it is possible to show a dialog/popup first
                            DDNA.instance().setPiplConsent(true, true);
                        }
                    }
                    @Override
                    public void onFailure(Throwable throwable) {
                        // A failed consent check is only logged; the SDK is still started below.
                        Log.e("DDNA", "Failed to check for PIPL consent", throwable);
                    }
                });

                DDNA.instance().startSdk();

                // The flag, the engage manager and the push notification setup change only on this
                // path, after startSdk has been called.
                isDDNAEnabled = true;
                EngageManagerAndroid.setDDNAEnabled();
                PushNotificationManagerAndroid.setupDDNANotifications();
            }
        }

        // Logged on both paths, so the log shows whether the configuration check passed.
        LogWrapper.d("DDNA","is DDNA enabled = " + isDDNAEnabled);
    }

    /**
     * Uses the configured key as it is, with no empty or "-" check like the one initializeDeltaDNA
     * makes.
     */
    public static void initializeAppsFlyer() {
        String appsFlyerKey = ModuleConfigurationStorage.getValueForKey(APPFLYER_KEY);

        // Each callback only logs the attributes or the error; conversion data is not stored or
        // passed on.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    LogWrapper.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                LogWrapper.d(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    LogWrapper.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                LogWrapper.d(TAG, "error onAttributionFailure : " + errorMessage);
            }
        };

        // Called before init and start; setCustomerIdAndLogSession at the end of this method
        // supplies the customer id this waits for.
        AppsFlyerLib.getInstance().waitForCustomerUserId(true);
        AppsFlyerLib.getInstance().init(appsFlyerKey,conversionListener, ModuleCommon._context.getApplication());
        AppsFlyerLib.getInstance().setDebugLog(false);
        AppsFlyerLib.getInstance().start(ModuleCommon._context.getApplication());
        // Passes the Android ID string read through the context's content resolver.
        AppsFlyerLib.getInstance().setAndroidIdData(Settings.System.getString(ModuleCommon._context.getContentResolver(), Settings.Secure.ANDROID_ID));
        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(CommonModuleUtils.getUniqueIdentifier(), ModuleCommon._context.getApplication());
    }

    /**
     * Nothing is done on start or pause; these lifecycle calls are accepted and ignored.
     */
    public static void start() {
    }

    public static void pause() {
    }


    /**
     * Expects "receipt_info", "amount" and "currency" in params. On success the same params go
     * back to the GL thread as "onIAPValidated"; on failure, or on any missing field, nothing is
     * sent and the error is only logged.
     */
    public void ___postAppsFlyerPurchaseEvent___(final JSONObject params) throws PackageManager.NameNotFoundException {
        try {
            String base64EncodedPublicKey = ModuleConfigurationStorage.getValueForKey(Base64EncodedPublicKey);
            // "receipt_info" must be a string holding JSON text with "signature" and
            // "dataReceipt", for example
            // {"receipt_info":"{\"signature\":\"s\",\"dataReceipt\":\"d\"}","amount":"0.99","currency":"USD"},
            // because it is parsed a second time here.
            JSONObject jsonReceiptInfo = new JSONObject(params.getString("receipt_info"));

            AppsFlyerInAppPurchaseValidatorListener validatorListener = new AppsFlyerInAppPurchaseValidatorListener(){
                @Override
                public void onValidateInApp() {
                    Log.d(TAG, "Purchase validated successfully");
                    CommonModuleUtils.SendMessageWithParametersInGLThread("onIAPValidated", params);
                }

                @Override
                public void onValidateInAppFailure(String error) {
                    Log.d(TAG, "onValidateInAppFailure called: " + error);
                }
            };

            // The listener is registered on each call, before validation starts, so the callback
            // is in place when the result arrives.
            AppsFlyerLib.getInstance().registerValidatorListener(ModuleCommon._context, validatorListener);

            // The final argument passes no extra parameters to the validation.
            AppsFlyerLib.getInstance().validateAndLogInAppPurchase(
                    ModuleCommon._context,
                    base64EncodedPublicKey,
                    jsonReceiptInfo.getString("signature"),
                    jsonReceiptInfo.getString("dataReceipt"),
                    params.getString("amount"),
                    params.getString("currency"),
                    null);
        }
        catch (Exception e) {
            Log.e("AppsFlyer: ", "purchase exception = ", e);
        }
    }


    /**
     * Reads "eventName" and the "eventParams" object and logs the same key/value pairs to
     * AppsFlyer and Firebase; any exception, such as a missing field, ends the method without
     * logging anything.
     */
    public void ___postCustomEvent___(final JSONObject params) throws PackageManager.NameNotFoundException {

        try {
            String eventName = params.getString("eventName");
            JSONObject eventParams = params.getJSONObject("eventParams");
            Map<String, Object> map = new HashMap<String, Object>();
            Map<String, String> stringMap = new HashMap<String, String>();
            Bundle firBaseParams = new Bundle();

            Iterator<?> keys = eventParams.keys();
            while( keys.hasNext() ) {
                String key = (String) keys.next();
                // getString turns non-string values into text, so an input value of 3 reaches both
                // services as "3".
                String value = eventParams.getString(key);

                map.put(key, value);
                stringMap.put(key, value);
                firBaseParams.putString(key, value);
                LogWrapper.i(TAG, String.format("key=%s, value=%s", key, value));
            }

            // Log custom event for AppsFlyer.
            AppsFlyerLib.getInstance().logEvent(ModuleCommon._context, eventName, map);

            // Log custom event for firebase.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ModuleCommon._context);
            // The Bundle holds only strings, matching the map sent to AppsFlyer.
            firebaseAnalytics.logEvent(eventName, firBaseParams);

        } catch (Exception e) {
        }

    }

    /**
     * Reads "key" and "value"; a missing field is caught and logged, and no key is set.
     */
    public void ____setCrashlyticsCustomKey___(final JSONObject params) throws JSONException {
        try {
            String key = params.getString("key");
            String value = params.getString("value");

            ModuleAnalytics.getInstance().setCrashlyticsCustomKey(key, value);

        } catch (Exception e) {
            LogWrapper.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Extracts "message" and hands it to the String overload below.
     */
    public void ____postCrashlyticsCustomLog___(final JSONObject params) throws JSONException {
        try {
            String message = params.getString("message");
            ____postCrashlyticsCustomLog___(message);

        } catch (Exception e) {
            LogWrapper.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * A null message is ignored rather than sent to Crashlytics.
     */
    public void ____postCrashlyticsCustomLog___(String message) {
        if(message != null) {
            FirebaseCrashlytics.getInstance().log(message);
        }
    }

    /**
     * params needs "eventName" and may carry "eventParams", "rewardProducts" and "rewardName".
     * When the event asks for engagement, the calling thread waits up to about a second for engage
     * parameters and sends them back to the game.
     */
    public void ____postDeltaDNAEvent___(final JSONObject params) throws JSONException {
        // if deltad is not enabled we should not try to post an event
        if(!isDDNAEnabled)
            return;

        try {
                String eventName = params.getString("eventName");
                Event event = new Event(eventName);
                boolean engageEvent = false;

                LogWrapper.d("DDNA", "Posting deltaDNA event " + eventName + " started on thread: " + Thread.currentThread());

                // Arbitrary event params.
                if (params.has("eventParams")) {
                    JSONObject eventParams = params.getJSONObject("eventParams");
                    Iterator<?> keys = eventParams.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // "shouldEngageEvent" is a control flag read with getBoolean and is never
                        // sent as an event parameter.
                        if(key.equals("shouldEngageEvent")) {
                            engageEvent = eventParams.getBoolean(key);
                        }
                        else {
                            // Values keep their JSON types here, unlike ___postCustomEvent___,
                            // which turns every value into a string.
                            Object value = eventParams.get(key);
                            event.putParam(key, value);
                        }
                    }
                }

                // Reward.
                if (params.has("rewardProducts")) {
                    // One Product collects every entry, so two array items, for example 50 of one
                    // currency and 10 of another, become a single product holding two virtual
                    // currencies.
                    Product rewardProduct = new Product();
                    JSONArray rewardProducts = params.getJSONArray("rewardProducts");
                    for (int i = 0; i < rewardProducts.length(); i++) {
                        JSONObject rewardProduct_i = rewardProducts.getJSONObject(i);
                        rewardProduct.addVirtualCurrency(
                                rewardProduct_i.getString("virtualCurrencyName"),
                                rewardProduct_i.getString("virtualCurrencyType"),
                                rewardProduct_i.getLong("virtualCurrencyAmount"));
                    }
                    // When no "rewardName" is given, the event name is used.
                    String rewardName = eventName;
                    if (params.has("rewardName")) {
                        rewardName = params.getString("rewardName");
                    }
                    Params rewardParams = new Params();
                    rewardParams.put("rewardName", rewardName);
                    rewardParams.put("rewardProducts", rewardProduct);

                    // The reward is nested under one "reward" parameter holding the name and the
                    // product.
                    event.putParam("reward", rewardParams);
                }

                // The returned action is used only when engagement was requested.
                EventAction eventAction = DDNA.instance().recordEvent(event);

                if (engageEvent) {

                    // One-element arrays let the anonymous callbacks write results that the
                    // waiting loop below can read.
                    final JSONObject[] finalEngageParameters = {null};

                    // Up até 1 segundo basta fazer spin-wait
                    final boolean[] finalIsActionComplete = {false};

                    eventAction.add( new EventActionHandler
                            .GameParametersHandler(new EventActionHandler.Callback<JSONObject>() {
                        @Override
                        public void handle(JSONObject engageParameters) {
                            finalEngageParameters[0] = engageParameters;
                            finalIsActionComplete[0] = true;
                        }
                    }));

                    eventAction.addEvaluateCompleteHandler(new EventActionEvaluateCompleteHandler() {
                        @Override
                        public void onComplete(Event event) {
                            // Completion without game parameters also ends the wait; in that case
                            // finalEngageParameters stays null and no response is sent.
                            finalIsActionComplete[0] = true;
                        }
                    });

                    // Both handlers are attached before run, so neither result can arrive with no
                    // handler in place.
                    eventAction.run();

                    // Polls every 1 ms. Once more than 1000 ms have passed the flag is set, and
                    // the loop breaks on the next pass, so a reply at 1001 ms is taken but the
                    // wait never runs much past about 1002 ms. The calling thread is blocked
                    // throughout.
                    boolean forceTiemoutCompleting = false;
                    long startingTime = System.currentTimeMillis();
                    while(!finalIsActionComplete[0]) {
                        if (forceTiemoutCompleting)
                            break;
                        if((System.currentTimeMillis() - startingTime) > 1000) {
                            forceTiemoutCompleting = true;
                        }
                        Thread.sleep(1);
                    }

                    // Sends {"eventTrigger": eventName, "params": {...}} only when game parameters
                    // arrived before the wait ended.
                    if (finalEngageParameters[0] != null) {
                        JSONObject response = new JSONObject();
                        response.put("eventTrigger", eventName);
                        response.put("params", finalEngageParameters[0]);
                        AndroidNDKHelper.SendMessageWithParameters("handleEventTriggeredResponse", response);
                    }
                }

                LogWrapper.d("DDNA", "Posting deltaDNA event " + eventName + " finished on thread: " + Thread.currentThread());
        } catch (Exception e) {
            // Any parse or SDK error ends the method and is logged under "DDNA".
            LogWrapper.e("DDNA", e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing unless "transactionName" is present. After that it needs "productsSpent" (with
     * "currencyCode", "priceString", "purchasedID" and a "receiptInfo" object holding
     * "dataReceipt" and "signature") and a "transactionParams" object; a missing field is caught
     * below.
     */
    public void ____postDeltaDNATransactionEvent___(final JSONObject params) throws JSONException {
        if(!isDDNAEnabled)
            return;
        try {
            if (params.has("transactionName")) {

                String transactionName = params.getString("transactionName");
                LogWrapper.d("DDNA", "Posting deltaDNA transaction event " + transactionName + " started");

                JSONObject productsSpent = params.getJSONObject("productsSpent");
                JSONObject transactionParameters = params.getJSONObject("transactionParams");

                Product transactionProduct = new Product();
                // The received side of the transaction is always one fixed item of quantity 1.
                transactionProduct.addItem("NO_ITEM", "NO_TYPE", 1);

                Product transactionCost = new Product();
                String currencyCode = productsSpent.getString("currencyCode");
                // priceString must be a plain number such as "4.99"; text like "$4.99" throws
                // NumberFormatException. convertCurrency turns the float into the amount form
                // setRealCurrency takes for that currency code.
                float priceAmount = Float.parseFloat(productsSpent.getString("priceString"));
                transactionCost.setRealCurrency(
                        currencyCode,
                        Product.convertCurrency(DDNA.instance(), currencyCode, priceAmount));

                Transaction transaction = new Transaction(
                        transactionName,
                        "PURCHASE",
                        transactionProduct,
                        transactionCost);

                JSONObject jsonReceiptInfo = productsSpent.getJSONObject("receiptInfo");
                String transactionReceipt = jsonReceiptInfo.getString("dataReceipt");
                transaction.setReceipt(transactionReceipt);
                transaction.setProductId(productsSpent.getString("purchasedID"));
                // The receipt, the product id and the receipt signature all come from
                // productsSpent and mark this as a Google store purchase.
                transaction.setServer("GOOGLE");
                transaction.putParam("transactionReceiptSignature", jsonReceiptInfo.getString("signature"));

                // Extra transaction parameters are copied with their JSON types.
                Iterator<?> keys = transactionParameters.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object value = transactionParameters.get(key);
                    transaction.putParam(key, value);
                }

                DDNA.instance().recordEvent(transaction);
                LogWrapper.d("DDNA", "Posting deltaDNA transaction event " + transactionName + " finished");
            }
        }
        catch (Exception e) {
            // Errors here are logged at debug level with getMessage.
            LogWrapper.d("DDNA", e.getMessage());
        }
    }

    /**
     * A null key or value is ignored.
     */
    public static void setCrashlyticsCustomKey(String key, String value) {
        if (key != null && value != null) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        }
    }

    /**
     * The static wrappers go through getInstance, which creates and registers the instance if it
     * does not exist yet.
     */
    public static void postCrashlyticsCustomLog(String message) {
        getInstance().____postCrashlyticsCustomLog___(message);
    }

    public static void ___postDeltaDNAEvent___(final JSONObject params) throws JSONException {
        getInstance().____postDeltaDNAEvent___(params);
    }

    public static void ___postDeltaDNATransactionEvent___(final JSONObject params) throws JSONException {
        getInstance().____postDeltaDNATransactionEvent___(params);
    }

    /**
     * Reads "message"; a missing field is logged and nothing is recorded.
     */
    public void ___postNonFatalError___(final JSONObject params) throws JSONException {
        try {
            String message = params.getString("message");
            postNonFatalError(message);

        } catch (Exception e) {
            LogWrapper.e(TAG, e.getLocalizedMessage());
        }
    }

    public static void postNonFatalError(String message) {
        // The message is wrapped in a RuntimeException so Crashlytics records it as a non-fatal
        // exception, with the stack trace of this method.
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(message));
    }

    /**
     * Logs every call at error level, but stops the SDK only when deltaDNA was started.
     */
    public static void stop() {
        LogWrapper.e("DDNA", "stop");
        if (!isDDNAEnabled)
            return;
        DDNA.instance().stopSdk();
    }

    /**
     * Saves the latest level as a Crashlytics key, overwritten on each call, adds a Crashlytics
     * log line, and sends {"trimMemoryLevel": level} to the GL thread as "onReceiveMemoryWarning".
     */
    public static void onTrimMemory(int level) {

        LogWrapper.d("Memory", "Zuluu:: onTrimMemory Warning Received " + level);

        setCrashlyticsCustomKey("onTrimMemoryLastLevel", Integer.toString(level));

        String custom_log_message = "onTrimMemory LEVEL = " + level;
        postCrashlyticsCustomLog(custom_log_message);

        // Prepare parameters for the GL thread message.
        JSONObject params = new JSONObject();
        try {
            params.put("trimMemoryLevel", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogWrapper.d(TAG, "Sending ads status to GL thread.");
        CommonModuleUtils.SendMessageWithParametersInGLThread("onReceiveMemoryWarning", params);

    }

    /**
     * Records the warning in Crashlytics only; unlike onTrimMemory, nothing is sent to the GL
     * thread.
     */
    public static void onLowMemory() {

        LogWrapper.d("Memory", "Zuluu:: OnLowMemory Warning Received");
        setCrashlyticsCustomKey("onLowMemory", "YES");
        postCrashlyticsCustomLog("onLowMemory Warning Received");
    }

}
