/*
 * Tests the analytics module through its native message group. Each case sends messages as native
 * would and then checks either what was logged under each analytics tag or the last reply sent
 * back to native. The cases cover custom events going to two analytics logs, purchase validation
 * against the key pair published in CONFIG, and crash-report keys, logs, non-fatal errors and
 * memory warnings.
 */
package com.obvara;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class AnalyticsTest extends AppTestCase {

    /**
     * Group name the analytics module's messages are addressed to.
     */
    private static final String GROUP = "ndk-receiver-analytics-module";

    @Test
    public void customEventReachesAppsFlyerAndFirebase() throws Exception {
        send(GROUP, "___postCustomEvent___", "{eventName:'level_up', eventParams:{level:3}}");
        assertThat(logged("AppsFlyer"), containsString("event level_up {level=3}"));
        // The two logs format the same params differently: a map printing level=3, and JSON with
        // the number turned into the string "3".
        assertThat(logged("FirebaseAnalytics"), containsString("event level_up {\"level\":\"3\"}"));

        // Without eventName nothing reaches the Firebase log, so the level 4 never appears there.
        send(GROUP, "___postCustomEvent___", "{eventParams:{level:4}}");
        assertThat(logged("FirebaseAnalytics"), not(containsString("4")));
    }

    @Test
    public void signedPurchaseIsValidatedAndABadOneIsNot() throws Exception {
        // Loads CONFIG so the public key of the shared test key pair is available for validation.
        configure(CONFIG);
        String data = "{\"orderId\":\"GPA.7\",\"productId\":\"gems\"}";
        JSONObject params = new JSONObject().put("amount", "0.99").put("currency", "EUR")
                .put("receipt_info", new JSONObject().put("dataReceipt", data).put("signature", sign("other")).toString());
        send(GROUP, "___postAppsFlyerPurchaseEvent___", params.toString());
        // A signature that does not match produces no onIAPValidated reply at all.
        assertNull(reply("onIAPValidated"));

        // Signing exactly data makes validation pass, and the reply echoes the whole params object
        // back unchanged.
        params.put("receipt_info", new JSONObject().put("dataReceipt", data).put("signature", sign(data)).toString());
        send(GROUP, "___postAppsFlyerPurchaseEvent___", params.toString());
        assertEquals(params.toString(), reply("onIAPValidated").toString());
    }

    @Test
    public void crashReportsAndMemoryWarnings() throws Exception {
        // These two method names start with four underscores and must match the module's methods
        // exactly.
        send(GROUP, "____setCrashlyticsCustomKey___", "{key:'scene', value:'map'}");
        send(GROUP, "____postCrashlyticsCustomLog___", "{message:'entered the map'}");
        send(GROUP, "___postNonFatalError___", "{message:'texture missing'}");
        // 15 is the platform's TRIM_MEMORY_RUNNING_CRITICAL level; it is passed on without change.
        activity.onTrimMemory(15);
        activity.onLowMemory();

        String crashlytics = logged("Crashlytics");
        // The crash log keeps the order of the calls, and the non-fatal message is wrapped in a
        // RuntimeException.
        assertThat(crashlytics, containsString("key scene=map\nlog entered the map\nnon-fatal java.lang.RuntimeException: texture missing\n"));
        assertThat(crashlytics, containsString("key onTrimMemoryLastLevel=15\nlog onTrimMemory LEVEL = 15\n"));
        assertThat(crashlytics, containsString("key onLowMemory=YES\nlog onLowMemory Warning Received\n"));
        assertEquals(15, reply("onReceiveMemoryWarning").getInt("trimMemoryLevel"));
    }
}
