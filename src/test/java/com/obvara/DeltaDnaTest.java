/*
 * Tests the deltaDNA integration through three native groups: analytics events and transactions,
 * engage decision points and push notifications, and the push manager. Each case runs configure
 * first, because the deltaDNA parts start only after the configuration has been loaded. Campaigns
 * are registered on DDNA.instance() before the triggering message, so the engage answer is known
 * in advance. Results are read from the deltaDNA log or from the reply sent to native.
 */
package com.obvara;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.notifications.EventReceiver;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;

public class DeltaDnaTest extends AppTestCase {

    /**
     * Group names the three modules under test receive their messages on.
     */
    private static final String ANALYTICS = "ndk-receiver-analytics-module";
    private static final String ENGAGE = "ENGAGE_MANAGER_NDK_GROUP";
    private static final String PUSH = "ndk-receiver-pushmanager";

    @Test
    public void eventIsRecordedWithParamsAndReward() throws Exception {
        configure(CONFIG);
        // shouldEngageEvent is a control flag, and rewardProducts is turned into a reward block
        // whose rewardName is the event name, with each currency wrapped in a virtualCurrency
        // object.
        send(ANALYTICS, "____postDeltaDNAEvent___", "{eventName:'missionDone', eventParams:{mission:'m1', shouldEngageEvent:false},"
                + " rewardProducts:[{virtualCurrencyName:'coins', virtualCurrencyType:'GRIND', virtualCurrencyAmount:50}]}");
        String collect = logged("deltaDNA");
        assertThat(collect, containsString("\"eventName\":\"missionDone\""));
        assertThat(collect, containsString("\"eventParams\":{\"mission\":\"m1\",\"reward\":{\"rewardName\":\"missionDone\",\"rewardProducts\":"
                + "{\"virtualCurrencies\":[{\"virtualCurrency\":{\"virtualCurrencyName\":\"coins\",\"virtualCurrencyType\":\"GRIND\",\"virtualCurrencyAmount\":50}}]}}}"));
        // The control flag is removed before the event is recorded.
        assertThat(collect, not(containsString("shouldEngageEvent")));
    }

    @Test
    public void eventTriggeredCampaignAnswersNative() throws Exception {
        configure(CONFIG);
        // Registers an answer for missionDone, so engaging that event returns these params.
        DDNA.instance().addEventTriggeredCampaign("missionDone", new JSONObject("{offer:'gems'}"));
        send(ANALYTICS, "____postDeltaDNAEvent___", "{eventName:'missionDone', eventParams:{shouldEngageEvent:true}}");
        // The reply names the event that triggered the campaign and carries the campaign's params
        // unchanged.
        assertEquals("{\"eventTrigger\":\"missionDone\",\"params\":{\"offer\":\"gems\"}}", reply("handleEventTriggeredResponse").toString());
    }

    @Test
    public void transactionIsRecordedUnlessThePriceIsNotANumber() throws Exception {
        configure(CONFIG);
        String transaction = "{transactionName:'buyGems', transactionParams:{shop:'main'}, productsSpent:{currencyCode:'EUR',"
                + " priceString:'4.99', purchasedID:'gems', receiptInfo:{dataReceipt:'data', signature:'sig'}}}";
        // A priceString of "free" cannot be read as a number, so no collect entry is written at
        // all.
        send(ANALYTICS, "____postDeltaDNATransactionEvent___", transaction.replace("4.99", "free"));
        assertThat(logged("deltaDNA"), not(containsString("collect {")));

        send(ANALYTICS, "____postDeltaDNATransactionEvent___", transaction);
        String collect = logged("deltaDNA");
        assertThat(collect, containsString("\"transactionName\":\"buyGems\",\"transactionType\":\"PURCHASE\""));
        // The price is stored in minor units: 4.99 EUR is recorded as 499.
        assertThat(collect, containsString("\"realCurrency\":{\"realCurrencyType\":\"EUR\",\"realCurrencyAmount\":499}"));
        // Receipt and signature go under fixed keys with GOOGLE as the server, and
        // transactionParams such as shop are added after them.
        assertThat(collect, containsString("\"transactionReceipt\":\"data\",\"productID\":\"gems\",\"transactionServer\":\"GOOGLE\","
                + "\"transactionReceiptSignature\":\"sig\",\"shop\":\"main\""));
    }

    @Test
    public void engageAnswerGoesToItsResponseDecisionPoint() throws Exception {
        configure(CONFIG);
        // The campaign's responseDecisionpointName redirects the answer: the request is for
        // shopOpened, but native receives decisionPoint shopOffer with the campaign parameters.
        DDNA.instance().addCampaign("shopOpened", new JSONObject("{parameters:{discount:10}, eventParams:{responseDecisionpointName:'shopOffer'}}"));
        send(ENGAGE, "engageDecisionPoint", "{decisionPoint:'shopOpened'}");
        assertEquals("{\"decisionPoint\":\"shopOffer\",\"params\":{\"discount\":10}}", reply("handleEngageResponse").toString());
    }

    @Test
    public void openedPushIsEngagedOnceCachedOnesAreProcessed() throws Exception {
        configure(CONFIG);
        push(EventReceiver.ACTION_NOTIFICATION_OPENED, "spring");
        // An opened notification is held back until native asks for the cached ones to be
        // processed.
        assertThat(logged("deltaDNA"), not(containsString("notificationDeeplink")));
        send(ENGAGE, "processCachedNotifications", "{}");
        // Processing the cache engages the held notification with its promo_id.
        assertThat(logged("deltaDNA"), containsString("engage notificationDeeplink {\"promo_id\":\"spring\"}"));

        controller.pause();
        // A notification posted while the activity is paused is never engaged.
        push(EventReceiver.ACTION_NOTIFICATION_POSTED, "paused");
        controller.resume();
        // After resuming, a posted notification is engaged right away, with no further
        // processCachedNotifications message.
        push(EventReceiver.ACTION_NOTIFICATION_POSTED, "resumed");
        assertThat(logged("deltaDNA"), not(containsString("paused")));
        assertThat(logged("deltaDNA"), containsString("engage notificationDeeplink {\"promo_id\":\"resumed\"}"));
    }

    private void push(String action, String promoId) {
        // The promo_id extra is what ends up in the engage request; idling delivers the broadcast
        // before the test checks.
        activity.sendBroadcast(new Intent(action).putExtra("promo_id", promoId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushManagerSubscriptionPermissionAndSettings() throws Exception {
        configure(CONFIG);
        send(PUSH, "unsubscribeNotifications", "{}");
        send(PUSH, "resubscribeNotifications", "{}");
        // The first registration happens during startup, before any message; unsubscribe and
        // resubscribe then add one line each.
        assertThat(logged("deltaDNA"), containsString("notifications registered\nnotifications unregistered\nnotifications registered\n"));

        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        send(PUSH, "getSystemPermissionStatus", "{}");
        // The stored flag is read with a default of true, so false proves the module wrote the
        // disabled status.
        assertFalse(Cocos2dxHelper.getBoolForKey("areSystemNotificationsEnabled", true));

        send(PUSH, "openSettingsApp", "{}");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // Opens the platform's app details screen for this package, addressed by a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
