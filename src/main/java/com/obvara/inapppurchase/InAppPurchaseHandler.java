/*
 * Bridges a native game layer to the Play Billing client: product lists and purchase requests
 * arrive as JSON through an NDK receiver, become billing calls, and results go back to native code
 * as named messages posted on the GL thread. A single static instance owns the billing client,
 * which init builds on the UI thread. Requests that need a live connection go through
 * executeServiceRequest, which queues them until setup succeeds. Details fetched by
 * querySkuDetailsAsync are kept so a later purchase can look up its SKU. Purchases from updates or
 * queries pass through handlePurchase, which checks the signature, reports each order ID once
 * using a persisted flag, and then consumes it.
 */
package com.obvara.inapppurchase;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.analytics.ModuleAnalytics;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;
import com.obvara.configurationstorage.ModuleConfigurationStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for both purchase updates and purchase-query responses, so results from
 * launchBillingFlow and queryPurchasesAsync land on this same instance.
 */
public class InAppPurchaseHandler implements PurchasesUpdatedListener, PurchasesResponseListener {
    private static final String TAG = "InAppPurchaseHandler";
    private Activity mActivity = null;
    private final List<String> mSkuList = new ArrayList<>();
    /**
     * Null until the first successful, non-empty detail query; ___purchaseProduct___ searches it
     * by SKU.
     */
    private List<SkuDetails> mSkuDetailsList;
    /**
     * SKU of the most recent purchase request; failure and cancel callbacks report this value,
     * even for purchases delivered by a later query.
     */
    private String mActiveSku = "";

    /**
     * True only between an OK setup callback and a disconnect callback; decides whether
     * executeServiceRequest runs a request at once or queues it.
     */
    private boolean mIsServiceConnected = false;
    private BillingClient mBillingClient = null;

    /**
     * Created lazily by consumeAsync; entries are never removed, so a ConsumeParams already in the
     * set is ignored for the life of the handler.
     */
    private Set<ConsumeParams> mProductToBeConsumed;

    /**
     * Requests waiting for a connection; they run in insertion order once setup reports OK.
     */
    private List<Runnable> mRunablesList;

    /**
     * Read in init from configuration storage under the same key as the constant below, then
     * passed to signature verification.
     */
    private String mBase64EncodedPublicKey;

    public static final String Base64EncodedPublicKey = "Base64EncodedPublicKey";

    static InAppPurchaseHandler mHandler;

    /**
     * Later calls do nothing, and destroy leaves mHandler set, so calling initialize again after
     * destroy does not rebuild the billing client.
     */
    public static void initialize() {
        if (mHandler == null) {
            mHandler = new InAppPurchaseHandler();
            mHandler.init();
        }
    }

    public static void start() {

    }

    public static void pause() {
    }

    public static void resume() {

    }

    public void init() {
        // Relies on ModuleCommon._context already being set; the same object is later cast to
        // ModuleCommon for GL-thread dispatch.
        mActivity = ModuleCommon._context;
        // Registers this instance under the receiver name the native side targets; the ___name___
        // methods below are its entry points.
        AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-iap-module");
        mRunablesList = new ArrayList<Runnable>();
        mBase64EncodedPublicKey = ModuleConfigurationStorage.getValueForKey("Base64EncodedPublicKey");

        // The client is built asynchronously on the UI thread, so mBillingClient can still be null
        // right after init returns.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The listener is mHandler rather than this; they are the same object only
                    // because initialize calls init on mHandler.
                    mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(mHandler).build();
                    ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient", "created");
                } catch (Exception e) {
                    Log.e(TAG, "Exception: ", e);
                    ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient", "exception");
                }

            }
        });
    }
    /**
     * Native entry point; the JSON argument is not read.
     */
    public void ___queryPendingPurchases___(final JSONObject jsonObject) throws JSONException {
        Log.d(TAG, "queryPendingPurchases");
        queryPurchases();
    }
    /**
     * Calls the client directly instead of queuing behind a connection; the response reaches
     * onQueryPurchasesResponse because mHandler is the listener.
     */
    private void queryPurchases() {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, mHandler);
    }
    /**
     * On an OK response, each returned purchase goes to handlePurchase; an empty list is reported
     * to native code as a failure with "No pending purchase".
     */
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

        if (mBillingClient != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Query purchases was successful.");

            if (list.size() > 0) {
                for (Purchase p : list) {
                    // Only the first SKU of each purchase is logged.
                    Log.d(TAG, "Pending Purchase:" + p.getSkus().get(0));
                    handlePurchase(p);
                }
            } else {
                sendQueryPurchaseFailCallback("No pending purchase");
            }

        } else
        {
            Log.w(TAG, "Billing client was null or result code (" + billingResult.getResponseCode() + ") was bad - quitting");
            sendQueryPurchaseFailCallback("QueryPurchase fail response code:" + billingResult.getResponseCode());
        }

    }
    public void sendQueryPurchaseFailCallback(String message)
    {
        HashMap data = new HashMap();
        data.put("message", message);
        SendMessageWithParametersInGLThread("onQueryPurchaseFailed", new JSONObject(data));
    }
    /**
     * If the client has not been built yet, nothing happens and queued runnables stay queued until
     * a later request calls this again.
     */
    public void startServiceConnection() {
        if (mBillingClient != null) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                public void onBillingSetupFinished(BillingResult billingResult) {

                    int responseCode = billingResult.getResponseCode();
                    // A non-OK setup leaves the flag false and the runnables queued; the next
                    // executeServiceRequest retries the connection and appends to the same list.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "mIsServiceConnected");
                        ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient::connection", "connected");
                        mIsServiceConnected = true;
                        // Queued requests run on the setup callback's thread in insertion order,
                        // and the list is cleared afterward.
                        for (Runnable r : mRunablesList) {
                            r.run();
                        }
                        mRunablesList.clear();
                    }

                }

                // Only clears the flag; the next request goes through executeServiceRequest, which
                // starts a new connection.
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "mIsServiceDisConnected");
                    ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient::connection", "disconnected");
                    mIsServiceConnected = false;
                }
            });
        }

    }

    /**
     * Each request made while disconnected also starts a connection attempt, so two quick requests
     * can start two attempts; both runnables sit in one list, which the first OK setup drains.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            mRunablesList.add(runnable);
            startServiceConnection();
        }
    }

    /**
     * Tears down only a ready client; a client that exists but is not connected is kept as it is.
     */
    public static void destroy() {
        if (mHandler != null) {
            if (mHandler.mBillingClient != null && mHandler.mBillingClient.isReady()) {
                mHandler.mBillingClient.endConnection();
                mHandler.mBillingClient = null;
                mHandler.mIsServiceConnected = false;
                ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient", "destroyed");
            }
        }
    }


    public void postCrashlyticsCustomLog(String customLog) {
        ModuleAnalytics.postCrashlyticsCustomLog(customLog);
    }

    // Called through the NDK receiver
    public void ___initIAP___(JSONObject jsonObject) throws JSONException {
        // Replaces any earlier list, so {"products":["a","b"]} leaves exactly ["a","b"]; a missing
        // "products" key throws JSONException to the caller.
        mSkuList.clear();
        JSONArray productIDs = jsonObject.getJSONArray("products");
        for (int i = 0; i < productIDs.length(); i++) {
            String productID = productIDs.getString(i);
            mSkuList.add(productID);
        }
        // Any exception thrown while scheduling the query is caught and produces no callback.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    querySkuDetailsAsync(mSkuList);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * An OK, non-empty result sends onProductRequestSuccess and then queries owned purchases; an
     * OK empty or null list sends nothing, and a non-OK result is only logged.
     */
    public void querySkuDetailsAsync(final List<String> skuList) {

        Runnable querySkuDetailsAsyncRunnable = new Runnable() {
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                // Process the result.

                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Log.w(TAG, "Unsuccessful query for type: " + BillingClient.SkuType.INAPP + ". Error code: " + billingResult.getResponseCode());
                                } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                    JSONArray products = new JSONArray();
                                    mSkuDetailsList = skuDetailsList;
                                    for (SkuDetails details : skuDetailsList) {
                                        Log.i(TAG, "Adding sku: " + details);
                                        if (details != null) {
                                            String skuTitle = details.getTitle();
                                            String skuDescription = details.getDescription();
                                            String productID = details.getSku();
                                            String skuPriceStr = details.getPrice();
                                            String skuCurrencyCode = details.getPriceCurrencyCode();
                                            // Converts micros to units, for example 1990000 micros
                                            // gives 1.99, which is sent as the string "1.99".
                                            float skuPrice = (float) details.getPriceAmountMicros() / 1000000.0F;
                                            // The currency symbol is always sent as an empty
                                            // string.
                                            String syumbol = "";
                                            HashMap singleProductData = new HashMap();
                                            singleProductData.put("title", skuTitle);
                                            singleProductData.put("description", skuDescription);
                                            singleProductData.put("productIdentifier", productID);
                                            singleProductData.put("price", "" + skuPrice);
                                            singleProductData.put("currencyCode", skuCurrencyCode);
                                            singleProductData.put("currencySymbol", syumbol);
                                            singleProductData.put("priceStr", skuPriceStr);

                                            products.put(new JSONObject(singleProductData));

                                        }
                                    }
                                    // Can be empty here only if every entry in the list was null.
                                    if (products.length() > 0) {
                                        HashMap payload = new HashMap();
                                        payload.put("products", products);
                                        JSONObject parameters = new JSONObject(payload);
                                        SendMessageWithParametersInGLThread("onProductRequestSuccess", parameters);
                                        // Querying after the product list is delivered reports
                                        // purchases left unconsumed from earlier sessions.
                                        queryPurchases();
                                    } else {
                                        productRequestResponseFailed("No Products Found");
                                    }
                                }
                            }
                        });
            }
        };
        executeServiceRequest(querySkuDetailsAsyncRunnable);
    }

    // Called through the NDK receiver
    public void ___purchaseProduct___(JSONObject jsonObject) throws JSONException {
        // A missing "productID" key throws JSONException before any state changes.
        final String productID = jsonObject.getString("productID");
        // Stored before the flow starts so the later onPurchasesUpdated callback can name the SKU
        // in its cancel or failure messages.
        mHandler.mActiveSku = productID;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Runnable purchaseFlowRequest = new Runnable() {
                        public void run() {
                            SkuDetails details = null;
                            // Linear search by SKU through the most recently fetched details.
                            for (SkuDetails dt : mSkuDetailsList) {
                                if (dt.getSku().equals(mHandler.mActiveSku)) {
                                    details = dt;
                                    break;
                                }
                            }

                            if (details == null) {
                                // When the client is connected, this exception reaches the outer
                                // catch and becomes an onFailure message; a queued runnable
                                // instead runs later inside the setup callback, outside that
                                // catch.
                                throw new NullPointerException("SKU Details Missing");
                            }
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
                            BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, flowParams);
                            // An already owned item is re-queried, so it gets reported and
                            // consumed through handlePurchase instead of failing.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                queryPurchases();
                            } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                // Other non-OK results fail at once; an OK launch waits for
                                // onPurchasesUpdated.
                                sendFailCallback(mHandler.mActiveSku, "error");
                            }
                        }
                    };
                    executeServiceRequest(purchaseFlowRequest);
                } catch (Exception e) {
                    sendFailCallback(mHandler.mActiveSku, "error");
                    LogWrapper.e(TAG, e.getLocalizedMessage());
                }
            }
        });
    }

    public void productRequestResponseFailed(String message) {
        postCrashlyticsCustomLog("productRequestResponseFailed called");
        HashMap payload = new HashMap();
        payload.put("message", message);
        SendMessageWithParametersInGLThread("onProductRequestFailure", new JSONObject(payload));
    }

    /**
     * Every native callback is posted through here onto the GL thread, so native handlers run on
     * the game thread rather than billing or UI threads.
     */
    public void SendMessageWithParametersInGLThread(final String functionName, final JSONObject parameters) {
        ModuleCommon commonActivity = (ModuleCommon) ModuleCommon._context;
        commonActivity.runOnGLThread(new Runnable() {
            public void run() {
                AndroidNDKHelper.SendMessageWithParameters(functionName, parameters);
            }
        });
    }

    public void sendFailCallback(String purchasedID, String message) {
        postCrashlyticsCustomLog("sendFailCallback called");
        HashMap payload = new HashMap();
        payload.put("message", message);
        payload.put("purchasedID", purchasedID);
        SendMessageWithParametersInGLThread("onFailure", new JSONObject(payload));
    }

    public void sendCancelCallback(String purchasedID, String message) {
        postCrashlyticsCustomLog("sendCancelCallback called");
        HashMap payload = new HashMap();
        payload.put("message", message);
        payload.put("purchasedID", purchasedID);
        SendMessageWithParametersInGLThread("onCanceled", new JSONObject(payload));
    }

    /**
     * An OK result assumes a non-null list; a cancel is reported with mActiveSku and "skip", and
     * an already owned item is resolved by a purchase query.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            sendCancelCallback(mActiveSku, "skip");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryPurchases();
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
            sendFailCallback(mActiveSku, "error");
        }

    }

    private void handlePurchase(Purchase purchase) {
        // Purchases in any other state, such as pending, are neither reported nor consumed here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                // Invalid purchase
                // show error to user
                Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                // The failure names mActiveSku, not this purchase's own SKU, and the purchase is
                // not consumed.
                sendFailCallback(mActiveSku, "error");

                return;
            }

            reportAndConsumePurchase(purchase);
        }
    }

    /**
     * Uses the order ID as a persisted Cocos2d-x flag: the first time sends onSuccess with receipt
     * data and saves the flag, and a repeat sends an "already done" failure. Both paths then
     * consume the purchase.
     */
    private void reportAndConsumePurchase(Purchase purchase) {

        String orderID = purchase.getOrderId();
        if (Cocos2dxHelper.getBoolForKey(orderID, false) == false) {
            // Report purchase
            String purchasedID = purchase.getSkus().get(0);
            HashMap payload = new HashMap();
            payload.put("purchasedID", purchasedID);
            JSONObject parameters = new JSONObject(payload);
            String signature = purchase.getSignature();
            String purchaseData = purchase.getOriginalJson();
            // The bytes use the platform default charset, and Base64.DEFAULT wraps its output with
            // line breaks.
            byte[] base64Data = Base64.encode(purchaseData.getBytes(), Base64.DEFAULT);
            String receiptData = new String(base64Data);

            try {
                HashMap receiptParams = new HashMap();
                receiptParams.put("store", "google_play");
                receiptParams.put("receipt", receiptData);
                receiptParams.put("dataReceipt", purchaseData);
                receiptParams.put("signature", signature);
                parameters.put("receiptInfo", new JSONObject(receiptParams));
            } catch (JSONException e) {
                LogWrapper.d(TAG, "onIabPurchaseFinished: signature exception");
            }
            SendMessageWithParametersInGLThread("onSuccess", parameters);
            // The flag is written after the success message is queued; flush persists it so a
            // restart does not report the same order again.
            Cocos2dxHelper.setBoolForKey(orderID, true);
            Cocos2dxHelper.flush();
        } else {
            sendFailCallback(mActiveSku, "already done");
        }

        // Consumption runs on both the success and the repeat paths, so an item seen again is
        // still consumed.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        consumeAsync(consumeParams);
    }

    /**
     * Test purchases pass without checking the signature; other data is checked against the
     * configured key, and any exception counts as invalid.
     */
    private boolean verifyValidSignature(String signedData, String signature) {

        boolean result;
        // only for testing, we return true
        if (isTestPurchase(signedData)){
            Log.i(TAG, "Purchase is FAKE. Validating signature.");
            return true;
        }
        try {
            result = Security.verifyPurchase(mBase64EncodedPublicKey, signedData, signature);
        } catch (Exception e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            result = false;
        }
        return result;
    }

    /**
     * Examples: {"productIds":["android.test.purchased"]} is true; adding a second, different id
     * is false; an empty array is false; without productIds,
     * {"productId":"android.test.purchased"} is true; unparsable JSON is false.
     */
    private boolean isTestPurchase(String signedData) {
        final String testProductId = "android.test.purchased";
        try {
            JSONObject json = new JSONObject(signedData);
            if (json.has("productIds")) {
                JSONArray ids = json.getJSONArray("productIds");
                if (ids.length() == 0) {
                    return false;
                }
                for (int i = 0; i < ids.length(); i++) {
                    if (!testProductId.equals(ids.optString(i))) {
                        return false;
                    }
                }
                // When productIds holds only the test id, a productId field, if present, must
                // match it too.
                return !json.has("productId") || testProductId.equals(json.optString("productId"));
            }
            return testProductId.equals(json.optString("productId"));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The response listener ignores the result, and a token stays in the set even if consumption
     * fails, so this instance never retries the same params.
     */
    public void consumeAsync(final ConsumeParams consumeParams) {

        // If we've already scheduled to consume this token - no action is needed
        if (mProductToBeConsumed == null) {
            mProductToBeConsumed = new HashSet<ConsumeParams>();
        } else if (mProductToBeConsumed.contains(consumeParams)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mProductToBeConsumed.add(consumeParams);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            }
        };

        Runnable consumeRequest = new Runnable() {
            public void run() {
                // Runs at once when connected, or later from the setup callback.
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        };
        executeServiceRequest(consumeRequest);
    }
}
