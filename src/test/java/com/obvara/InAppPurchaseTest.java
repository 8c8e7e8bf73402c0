/*
 * Exercises the in-app purchase module through the native bridge: each test sends a message to the
 * module's group and checks the JSON it answers with under a given callback name. The store is the
 * stubbed BillingClient, steered through its static listing, owned and nextPurchase fields, so a
 * test sets the store's state before the message that should see it. The purchase test chains its
 * steps, each depending on what the previous one left in owned. The last test calls
 * Security.verifyPurchase directly with the configured public key.
 */
package com.obvara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obvara.inapppurchase.Security;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class InAppPurchaseTest extends AppTestCase {

    /**
     * Every message in these tests goes to this group.
     */
    private static final String GROUP = "ndk-receiver-iap-module";
    /**
     * One purchase of gems with purchaseState 0, which the stub Purchase reads as PURCHASED; its
     * token is what consuming matches on.
     */
    private static final String DATA = "{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseToken\":\"token-1\",\"purchaseState\":0}";

    @Before
    public void listProducts() throws Exception {
        // Only gems carries a price: 990000 micros is 0.99 EUR, the "price" the first test
        // expects.
        BillingClient.listing.add(new SkuDetails("{productId:'gems', type:'inapp', title:'Gems', description:'A pile of gems',"
                + " price:'€0.99', price_amount_micros:990000, price_currency_code:'EUR'}"));
        BillingClient.listing.add(new SkuDetails("{productId:'coins', type:'inapp', title:'Coins'}"));
        configure(CONFIG);
    }

    @Test
    public void listedProductsAreSentToNative() throws Exception {
        // The stub returns only listed products whose sku was asked for, so "unknown" is dropped
        // and coins, never requested, is not sent.
        send(GROUP, "___initIAP___", "{products:['gems', 'unknown']}");
        JSONObject gems = reply("onProductRequestSuccess").getJSONArray("products").getJSONObject(0);
        assertEquals(1, reply("onProductRequestSuccess").getJSONArray("products").length());
        // The whole string is compared, so key order and the empty currencySymbol are part of what
        // is checked.
        assertEquals("{\"priceStr\":\"€0.99\",\"productIdentifier\":\"gems\",\"price\":\"0.99\",\"description\":\"A pile of gems\","
                + "\"currencySymbol\":\"\",\"title\":\"Gems\",\"currencyCode\":\"EUR\"}", gems.toString());
    }

    @Test
    public void purchaseCancelledPaidOnceAndBadlySigned() throws Exception {
        send(GROUP, "___initIAP___", "{products:['gems']}");
        send(GROUP, "___purchaseProduct___", "{productID:'gems'}");
        // With nextPurchase unset, the stub's billing flow ends in USER_CANCELED, which arrives
        // here as onCanceled.
        assertEquals("{\"purchasedID\":\"gems\",\"message\":\"skip\"}", reply("onCanceled").toString());

        Purchase purchase = new Purchase(DATA, sign(DATA));
        // The stub's next billing flow adds this purchase to owned and reports it as bought.
        BillingClient.nextPurchase = purchase;
        send(GROUP, "___purchaseProduct___", "{productID:'gems'}");
        JSONObject success = reply("onSuccess");
        assertEquals("gems", success.getString("purchasedID"));
        assertEquals(DATA, success.getJSONObject("receiptInfo").getString("dataReceipt"));
        assertEquals(purchase.getSignature(), success.getJSONObject("receiptInfo").getString("signature"));
        // owned is empty again only because the stub's consumeAsync removed the purchase by its
        // token.
        assertTrue(BillingClient.owned.isEmpty());

        // The store reports the same, already rewarded purchase again; the module answers with
        // failure "already done" rather than success.
        BillingClient.owned.add(purchase);
        send(GROUP, "___queryPendingPurchases___", "{}");
        assertEquals("already done", reply("onFailure").getString("message"));

        // The order id changes but the signature still belongs to DATA, so the signature does not
        // match this JSON.
        BillingClient.nextPurchase = new Purchase(DATA.replace("GPA.1", "GPA.2"), sign(DATA));
        send(GROUP, "___purchaseProduct___", "{productID:'gems'}");
        assertEquals("error", reply("onFailure").getString("message"));
    }

    @Test
    public void pendingPurchasesAreReported() throws Exception {
        send(GROUP, "___queryPendingPurchases___", "{}");
        // With nothing in owned, the query ends in onQueryPurchaseFailed.
        assertEquals("No pending purchase", reply("onQueryPurchaseFailed").getString("message"));

        BillingClient.owned.add(new Purchase(DATA, sign(DATA)));
        send(GROUP, "___queryPendingPurchases___", "{}");
        assertEquals("gems", reply("onSuccess").getString("purchasedID"));
    }

    @Test
    public void securityAcceptsOnlyAValidSignature() throws Exception {
        // CONFIG must parse as JSON holding the public key that matches the signatures sign
        // produces.
        String key = new JSONObject(CONFIG).getString("Base64EncodedPublicKey");
        assertTrue(Security.verifyPurchase(key, DATA, sign(DATA)));
        // Each false case changes one input: the data by a trailing space, the key, then the
        // signature.
        assertFalse(Security.verifyPurchase(key, DATA + " ", sign(DATA)));
        assertFalse(Security.verifyPurchase("", DATA, sign(DATA)));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", DATA, sign(DATA)));
        assertFalse(Security.verifyPurchase(key, DATA, "not base64!"));
        // Empty data is refused even with a signature made for it.
        assertFalse(Security.verifyPurchase(key, "", sign("")));
    }
}
