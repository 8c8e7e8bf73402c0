/*
 * Tests the Facebook module through its native message group, answering its login dialog as a user
 * would by returning a result to the activity. The cases cover a cancelled login, log-in and
 * log-out, reuse of a live session, a login without a behaviour, Messenger detection by package
 * name, and app events read back from the FacebookAppEvents log. Replies to native are checked
 * with reply, which returns the last one of each name.
 */
package com.obvara;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class FacebookTest extends AppTestCase {

    private static final String GROUP = "ndk-receiver-module-Facebook";
    /**
     * Profile data returned with a successful login; the module copies it into onLoginResult and
     * keeps only the friend ids.
     */
    private static final String PROFILE = "{id:'42', name:'Ada Lovelace', first_name:'Ada', last_name:'Lovelace',"
            + " email:'ada@example.com', friends:{data:[{id:'7', name:'Charles'}]}}";

    /** Answers the login dialog the app started, as the user would. */
    private void answerDialog(int resultCode, Intent data) {
        // Fails unless the module started the login action for a result, so it also checks that a
        // dialog was opened.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_ACTION, dialog.intent.getAction());
        // The result travels through ModuleCommon.onActivityResult on its way to the Facebook
        // module.
        shadowOf(activity).receiveResult(dialog.intent, resultCode, data);
    }

    private void logIn() throws Exception {
        send(GROUP, "___login___", "{forced:true, behaviour:0}");
        answerDialog(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "token-1").putExtra(LoginManager.EXTRA_PROFILE, PROFILE));
    }

    @Test
    public void loginCancelledThenLoggedInAndOut() throws Exception {
        send(GROUP, "___login___", "{forced:true, behaviour:0}");
        answerDialog(Activity.RESULT_CANCELED, null);
        // Cancelling gives an error reply with code 0 rather than no reply.
        assertEquals("{\"error\":\"Cancelled by user\",\"code\":0}", reply("onLoginResult").toString());

        logIn();
        // userFriendsList holds only the ids taken from friends.data, here "7".
        assertEquals("{\"accessToken\":\"token-1\",\"userID\":\"42\",\"userName\":\"Ada Lovelace\",\"userFirstName\":\"Ada\","
                + "\"userLastName\":\"Lovelace\",\"userFriendsList\":[\"7\"],\"userEmail\":\"ada@example.com\"}", reply("onLoginResult").toString());
        send(GROUP, "___checkLoginStatus___", "{}");
        assertEquals("{\"accessToken\":\"token-1\"}", reply("onLoginStatusResult").toString());

        send(GROUP, "___logout___", "{}");
        // Logout replies without params; reply turns that into {}, so the reply is non-null.
        assertNotNull(reply("onLogoutResult"));
        send(GROUP, "___checkLoginStatus___", "{}");
        // After logout the status reply is an empty object, with no token.
        assertEquals("{}", reply("onLoginStatusResult").toString());
    }

    @Test
    public void liveSessionIsReusedAndAStaleOneAsksAgain() throws Exception {
        logIn();
        // Clears earlier replies so the next check sees only this login's answer.
        ShadowLog.reset();
        send(GROUP, "___login___", "{forced:false, behaviour:0}");
        // With forced false and a live session, no dialog opens and the stored token is returned.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("token-1", reply("onLoginResult").getString("accessToken"));

        // A token still valid for another 60000 ms, but not the logged-in one, makes a non-forced
        // login open the dialog again; answerDialog fails if it does not.
        AccessToken.setCurrentAccessToken(new AccessToken("unknown", new Date(System.currentTimeMillis() + 60000)));
        send(GROUP, "___login___", "{forced:false, behaviour:0}");
        answerDialog(Activity.RESULT_CANCELED, null);
    }

    @Test
    public void loginWithoutBehaviourWarns() throws Exception {
        send(GROUP, "___login___", "{forced:true}");
        // Without a behaviour the module warns native and does not open a dialog.
        assertNotNull(reply("sendGameAnalyticsWarningForFacebook"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void messengerInstallStatus() throws Exception {
        send(GROUP, "___FBMessengerInstallStatus___", "{}");
        assertEquals(false, reply("onFBMessengerInstallStatusResult").getBoolean("FBMessengerInstallStatus"));
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        // Installing the package the module looks for turns the reply from false into true.
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        send(GROUP, "___FBMessengerInstallStatus___", "{}");
        assertEquals(true, reply("onFBMessengerInstallStatusResult").getBoolean("FBMessengerInstallStatus"));
    }

    @Test
    public void appEventsAreLogged() throws Exception {
        String item = "{currency:'EUR', amount:4.99, content_id:'gems'}";
        send(GROUP, "___logCustomEvent___", "{event_name:'tutorial', event_value:'2.5', event_params:{step:5}}");
        send(GROUP, "___logAchievementUnlocked___", "{description:'first win'}");
        send(GROUP, "___logAddToCart___", item);
        send(GROUP, "___logCompleteRegistration___", "{registration_method:'email', currency:'EUR'}");
        send(GROUP, "___logContentView___", item);
        send(GROUP, "___logInitiatedCheckout___", item);
        send(GROUP, "___logLevelAchieved___", "{level:3}");
        send(GROUP, "___logRate___", "{content_id:'level3', max_rating_value:'5'}");
        // Ten messages are sent but nine events are expected, so one of the two purchases must log
        // nothing.
        send(GROUP, "___logPurchase___", item.replace("EUR", "XYZ"));
        send(GROUP, "___logPurchase___", item);
        long deadline = System.currentTimeMillis() + 5000;
        // Events can be logged after send returns, so this polls for up to five seconds until nine
        // have arrived.
        while (ShadowLog.getLogsForTag("FacebookAppEvents").size() < 9 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        String events = logged("FacebookAppEvents");
        // The value column shows the rules: event_value "2.5" becomes 2.5, amount 4.99 is logged
        // as 4.0 for add-to-cart and content view but kept as 4.99 for the purchase, the level is
        // appended to the event name, and the other events log 1.0.
        for (String event : new String[] {
                "tutorial 2.5 {\"step\":\"5\"}",
                "fb_mobile_achievement_unlocked 1.0 {\"fb_description\":\"first win\"}",
                "fb_mobile_add_to_cart 4.0 {",
                "fb_mobile_complete_registration 1.0 {",
                "fb_mobile_content_view 4.0 {",
                "fb_mobile_initiated_checkout 1.0 {",
                "fb_mobile_level_achieved_3 1.0 {\"fb_level\":3}",
                "fb_mobile_rate 1.0 {",
                "fb_mobile_purchase 4.99 {"}) {
            assertThat(events, containsString(event));
        }
        // Exactly nine entries, so no event was logged twice.
        assertEquals(9, ShadowLog.getLogsForTag("FacebookAppEvents").size());
    }
}
