/*
 * Tests the installation-detection and local-notification modules through their native groups. The
 * first case installs one extra package, asks about the app's own package, that one and a missing
 * one in four reply formats, and then launches packages. The second schedules two notifications,
 * runs the alarm receiver by hand with the intent an alarm would deliver, checks what gets posted
 * and then cancels everything.
 */
package com.obvara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.localnotification.LocalNotificationReceiver;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class DeviceTest extends AppTestCase {

    private static final String GAMES = "ndk-receiver-installationdetection-module";
    private static final String NOTIFICATIONS = "ndk-receiver-module-LocalNotification";

    @Test
    public void installedGames() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        // Three package states for the queries below: the app's own package, this newly installed
        // one and an uninstalled one.
        shadowOf(activity.getPackageManager()).installPackage(other);
        String own = activity.getPackageName();
        String names = "{packageNames:['" + own + "', 'com.other.game', 'com.missing.game']}";

        send(GAMES, "___isGameInstalled___", "{packageName:'com.other.game'}");
        assertEquals("{\"isInstalled\":true,\"packageName\":\"com.other.game\"}", reply("isGameInstalledStatus").toString());
        send(GAMES, "___checkNumerOfGameInstalled___", names);
        // Two of the three are installed, the app's own package and the other game, so the count
        // is 2.
        assertEquals(2, reply("numberOfGameInstalledStatus").getInt("numberOfGamesInstalled"));
        send(GAMES, "___checkListOfGameInstalled___", names);
        assertEquals("{\"" + own + "\":true,\"com.other.game\":true,\"com.missing.game\":false}", reply("checkListOfGameInstalledStatus").toString());
        send(GAMES, "___checkAllGamesInstalled___", names);
        // kIsCurrentGame is true only for the app's own package.
        assertEquals("{\"" + own + "\":{\"kIsInstalled\":true,\"kIsCurrentGame\":true},"
                + "\"com.other.game\":{\"kIsInstalled\":true,\"kIsCurrentGame\":false},"
                + "\"com.missing.game\":{\"kIsInstalled\":false,\"kIsCurrentGame\":false}}", reply("checkAllGamesInstalledStatus").toString());

        ComponentName main = new ComponentName("com.other.game", "com.other.game.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        // A launch intent resolves only when the package has an activity with a MAIN and LAUNCHER
        // filter, so both are added.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        send(GAMES, "___launchApp___", "{packageName:'com.other.game'}");
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        send(GAMES, "___launchApp___", "{packageName:'com.missing.game'}");
        // Launching a missing package starts nothing, and the bridge logged nothing containing
        // "threw".
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(logged(AndroidNDKHelper.TAG).contains("threw"));
    }

    @Test
    public void localNotificationsScheduledFiredAndCancelled() throws Exception {
        send(NOTIFICATIONS, "___registerNotifications___", "{notifications:["
                + "{NOTIFICATION_KEY:'lives', NOTIFICATION_BODY:'Your lives are full', NOTIFICATION_DELAY:1800, NOTIFICATION_SHOULD_LOOP:false},"
                + "{NOTIFICATION_KEY:'daily', NOTIFICATION_BODY:'Daily reward', NOTIFICATION_DELAY:86400, NOTIFICATION_SHOULD_LOOP:true}]}");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Each notification gets its own alarm.
        assertEquals(2, scheduled.size());

        // The non-looping notification is the one whose repeat interval is 0, so the test does not
        // depend on the order of the list.
        ShadowAlarmManager.ScheduledAlarm lives = scheduled.get(0).interval == 0 ? scheduled.get(0) : scheduled.get(1);
        // Apps targeting Android 12 must choose each pending intent's mutability.
        assertTrue(shadowOf(lives.operation).isImmutable());
        // The intent the alarm would deliver to the receiver.
        Intent intent = shadowOf(lives.operation).getSavedIntent();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A copy with a VersionCode extra of 0 posts nothing, while the unchanged intent below
        // does.
        new LocalNotificationReceiver().onReceive(activity, new Intent(intent).putExtra("VersionCode", 0));
        assertNull(shadowOf(notifications).getNotification("lives", LocalNotificationReceiver.LOCAL_NOTIFICATION_TAG));

        new LocalNotificationReceiver().onReceive(activity, intent);
        // Looked up by the notification key together with the receiver's constant.
        Notification posted = shadowOf(notifications).getNotification("lives", LocalNotificationReceiver.LOCAL_NOTIFICATION_TAG);
        assertEquals("Obvara Game", posted.extras.getString(Notification.EXTRA_TITLE));
        // The text comes from NOTIFICATION_BODY; the content intent must be immutable as well.
        assertEquals("Your lives are full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(posted.contentIntent).isImmutable());

        send(NOTIFICATIONS, "___cancelAllLocalNotifications___", "{}");
        // Cancelling removes both alarms, the looping one included.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
