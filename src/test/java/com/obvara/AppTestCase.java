/*
 * Base class for the Robolectric tests that starts the game's activity the same way the app does.
 * Before each test it clears the module singletons and billing state held in statics, resets the
 * login token and builds the activity through its full lifecycle, so every module is registered.
 * send delivers a message as native would and then drains the main looper, while reply and logged
 * read back what the code under test wrote to logcat as captured by ShadowLog. configure repeats
 * the two-step startup, and sign signs data with the key pair whose public half CONFIG publishes.
 */
package com.obvara;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.AccessToken;
import com.obvara.analytics.ModuleAnalytics;
import com.obvara.common.EngageManagerAndroid;
import com.obvara.common.ModuleCommon;
import com.obvara.common.PushNotificationManagerAndroid;
import com.obvara.configurationstorage.ModuleConfigurationStorage;
import com.obvara.facebook.ModuleFacebook;
import com.obvara.inapppurchase.InAppPurchaseHandler;
import com.obvara.localnotification.ModuleLocalNotification;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game's activity as the app does, and plays the native side: sends it messages
 * through the bridge and reads its replies from logcat.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Generated once when the class loads and shared by every test; sign uses the private half,
     * and CONFIG carries the public half.
     */
    protected static final KeyPair keys = newKeys();
    /**
     * Uses org.json's relaxed syntax; NO_WRAP keeps the Base64 key on a single line inside the
     * quoted value, and both deltaDNA URLs point at localhost.
     */
    protected static final String CONFIG = "{APPFLYER_KEY:'af-key', DELTADNA_ENVIRONMENT_KEY:'env',"
            + " DELTADNA_COLLECT_URL:'http://localhost/collect', DELTADNA_ENGAGE_URL:'http://localhost/engage',"
            + " Base64EncodedPublicKey:'" + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP) + "'}";

    protected ActivityController<ModuleCommon> controller;
    protected ModuleCommon activity;

    @Before
    public void startApp() throws Exception {
        // The modules keep their singletons in statics, which outlive a test in Robolectric.
        reset(ModuleConfigurationStorage.class, "m_currentInstance");
        // Each name must match the private static field exactly, or getDeclaredField throws and
        // every test in the suite fails during setup.
        reset(ModuleAnalytics.class, "m_instance", "isDDNAEnabled");
        reset(EngageManagerAndroid.class, "m_instance", "_shouldEngageImmediately", "notifications", "isDDNAEnabled");
        reset(PushNotificationManagerAndroid.class, "instance", "idDDNAEnabled");
        reset(ModuleFacebook.class, "handler");
        reset(InAppPurchaseHandler.class, "mHandler");
        reset(ModuleLocalNotification.class, "handler");
        AccessToken.setCurrentAccessToken(null);
        // Listings, owned purchases and the queued next purchase live in statics too, so they are
        // emptied here to keep one test's purchases out of the next.
        BillingClient.listing.clear();
        BillingClient.owned.clear();
        BillingClient.nextPurchase = null;
        // setup takes the activity through create, start and resume, so onCreate initializes and
        // registers every module before the test body runs.
        controller = Robolectric.buildActivity(ModuleCommon.class).setup();
        activity = controller.get();
    }

    private static void reset(Class<?> type, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Boolean fields become false and all others null; a static field of any other
            // primitive type would make set throw.
            field.set(null, field.getType() == boolean.class ? false : null);
        }
    }

    /** A message from native; params in JSON (org.json reads single quotes and bare keys). */
    protected static void send(String group, String method, String params) throws Exception {
        // Calls the bridge's dispatch entry point directly, just as a message coming from native
        // code would arrive.
        AndroidNDKHelper.receiveCppMessage(group, method, new JSONObject(params));
        // Runs everything queued on the main looper, such as handler posts and broadcasts, so the
        // effects exist before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void configure(String config) throws Exception {
        // Order matters: the configuration has to be stored before the modules that read it are
        // started.
        send("ndk-receiver-configurationStorage-module", "___loadConfiguration___", config);
        send("ndk-receiver-common-module", "___onConfigurationLoaded___", "{}");
    }

    /** The params of the last message to native of that name ({} for null); null if none. */
    protected static JSONObject reply(String name) throws Exception {
        JSONObject params = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AndroidNDKHelper.TAG)) {
            // Matching the name plus a space keeps a longer name from matching, so a search for
            // onIAP would not pick up onIAPValidated.
            if (item.msg.startsWith(name + " ")) {
                String json = item.msg.substring(name.length() + 1);
                // Keeps overwriting, so the last matching reply wins; the literal text null
                // becomes {}, so a reply sent without params still comes back non-null.
                params = new JSONObject(json.equals("null") ? "{}" : json);
            }
        }
        return params;
    }

    /** What a stand-in recorded under its tag, a line an entry. */
    protected static String logged(String tag) {
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // One entry per line, so a single containsString can check several consecutive entries
            // in order.
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }

    protected static String sign(String data) throws Exception {
        // SHA1withRSA is the same algorithm Security.verifyPurchase checks, so these signatures
        // pass against CONFIG's key.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A 1024-bit key, generated only once per class load.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Rethrown unchecked so the static field initializer can call this method.
            throw new IllegalStateException(e);
        }
    }
}
