/*
 * Checks the configuration store and module startup using AppTestCase's helpers: values loaded
 * over the bridge are read back by key, and after configure the stubs' logcat lines show each
 * module started with the configured values.
 */
package com.obvara;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.hamcrest.MatcherAssert.assertThat;

import com.obvara.common.CommonModuleUtils;
import com.obvara.configurationstorage.ModuleConfigurationStorage;

import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void configurationIsReadBackByKey() throws Exception {
        send("ndk-receiver-configurationStorage-module", "___loadConfiguration___", "{APPFLYER_KEY:'af-key'}");
        assertEquals("af-key", ModuleConfigurationStorage.getValueForKey("APPFLYER_KEY"));
        // A key never loaded reads back as an empty string, not null.
        assertEquals("", ModuleConfigurationStorage.getValueForKey("FLURRY_ID"));
    }

    @Test
    public void configuredModulesStart() throws Exception {
        configure(CONFIG);
        // The AppsFlyer session must carry the device's unique identifier as its customer user id.
        assertThat(logged("AppsFlyer"), containsString("devKey=af-key customerUserId=" + CommonModuleUtils.getUniqueIdentifier()));
        assertThat(logged("deltaDNA"), containsString("started environment=env collect=http://localhost/collect"));
        assertThat(logged("deltaDNA"), containsString("notifications registered"));
        assertThat(logged("Crashlytics"), containsString("key InAppPurchaseHandler::mBillingClient=created"));
    }

    @Test
    public void deltaDnaStaysOffWithADashKey() throws Exception {
        // With "-" as the deltaDNA environment key, nothing may be logged under the deltaDNA tag,
        // not even an event sent after setup.
        configure(CONFIG.replace("'env'", "'-'"));
        send("ndk-receiver-analytics-module", "____postDeltaDNAEvent___", "{eventName:'missionDone'}");
        assertEquals("", logged("deltaDNA"));
    }
}
