/*
 * Plays a whole session of the app on Robolectric's simulated Android. The store listing is filled
 * before the activity is built, so the billing module can already see it. After each message, the
 * main looper is idled, so every reply, broadcast and posted task runs before the next line is
 * read. Once the messages are done, each alarm still scheduled is fired by hand, and the
 * notifications posted are printed before the activity is torn down.
 */
package com.obvara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.ModuleCommon;
import com.obvara.localnotification.LocalNotificationReceiver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: runs the game's activity and plays the native side from a file of
 * messages (-Dmessages), one JSON a line: {group, method, params} goes to the bridge,
 * {broadcast, extras} is a push event sent as a broadcast. The store's listing comes from
 * -Dproducts. Prints the app's log; at the end every alarm set fires.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Set before the activity starts, so its logging from the very first step reaches the
        // console.
        ShadowLog.stream = System.out;
        String products = System.getProperty("products");
        if (products != null) {
            // The file must hold one JSON array of product objects; each is turned back into a
            // string, as SkuDetails parses from one.
            JSONArray listing = new JSONArray(new String(Files.readAllBytes(Paths.get(products))));
            for (int i = 0; i < listing.length(); i++) {
                BillingClient.listing.add(new SkuDetails(listing.getJSONObject(i).toString()));
            }
        }
        // setup() takes the activity through create, start and resume, so its modules are up
        // before the first message.
        ActivityController<ModuleCommon> controller = Robolectric.buildActivity(ModuleCommon.class).setup();
        // The activity's shadow records the activities it starts, which the loop below cancels.
        ShadowActivity activity = shadowOf(controller.get());
        // With no -Dmessages, a path relative to the working directory is used.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages", "examples/messages.jsonl")))) {
            // Blank lines are skipped; any other line that is not JSON throws and ends the run.
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println(">>> " + line);
            JSONObject message = new JSONObject(line);
            if (message.has("broadcast")) {
                Intent intent = new Intent(message.getString("broadcast"));
                JSONObject extras = message.getJSONObject("extras");
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every extra is put in as a String, whatever its JSON type.
                    intent.putExtra(key, extras.getString(key));
                }
                controller.get().sendBroadcast(intent);
            } else {
                // params is optional; optJSONObject gives null when it is missing.
                AndroidNDKHelper.receiveCppMessage(message.getString("group"), message.getString("method"), message.optJSONObject("params"));
            }
            // Robolectric does not run posted work by itself; without this, broadcasts and replies
            // would pile up unhandled.
            shadowOf(Looper.getMainLooper()).idle();
            // No other activity can show here: one started for a result (the login dialog) is cancelled.
            ShadowActivity.IntentForResult dialog;
            // The loop repeats, because cancelling one dialog may start another.
            while ((dialog = activity.getNextStartedActivityForResult()) != null) {
                activity.receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
            }
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println(">>> alarm fires");
            // Rather than waiting for its time, each alarm's receiver gets the intent its
            // PendingIntent holds.
            new LocalNotificationReceiver().onReceive(controller.get(), shadowOf(alarm.operation).getSavedIntent());
        }
        // Runs the work the receivers posted, so their notifications exist before they are listed.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // A notification without a title or text prints "null" there.
            System.out.println(">>> notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Runs the activity's pause, stop and destroy code, so its logging shows too.
        controller.pause().stop().destroy();
    }
}
