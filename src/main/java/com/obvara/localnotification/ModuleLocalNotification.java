/*
 * Schedules local notifications as alarms that broadcast to LocalNotificationReceiver. initialize
 * creates a single static handler, binds it to ModuleCommon._context, registers it with
 * AndroidNDKHelper and clears any notifications already shown. The static ___ methods all go
 * through that handler, so they need initialize first. ___registerNotifications___ passes each
 * JSON entry to scheduleLocalNotificationForData. That method packs title, body, icons, tag,
 * activity class and version code into extras, and sets an alarm using the next value of
 * m_uniqueIdentifier as request code. ___cancelAllLocalNotifications___ walks those request codes
 * upward from 0, cancels each alarm and resets the counter.
 */
package com.obvara.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleLocalNotification {

	private final static String TAG = ModuleLocalNotification.class.getSimpleName();

	/**
	 * Keys read from each entry of the notifications array. NOTIFICATION_DELAY is in seconds, as
	 * the scheduling code multiplies it by 1000 to get milliseconds.
	 */
	public static final String NOTIFICATION_BODY = "NOTIFICATION_BODY";
	public static final String NOTIFICATION_KEY = "NOTIFICATION_KEY";
	public static final String NOTIFICATION_DELAY = "NOTIFICATION_DELAY";
	public static final String NOTIFICATION_SHOULD_LOOP = "NOTIFICATION_SHOULD_LOOP";

	/**
	 * Next request code for a scheduled PendingIntent. Intents that differ only in extras would
	 * otherwise map to the same PendingIntent, so distinct codes keep the alarms separate.
	 */
	private int m_uniqueIdentifier = 0;

	static ModuleLocalNotification handler;

	Activity activity = null;

	public static void initialize() {
		// Later calls return early, so init, and with it the clearing of shown notifications, runs
		// once per process.
		if (handler == null) {
			handler = new ModuleLocalNotification();
			handler.init();
		}
	}

	public void init() {
		activity = ModuleCommon._context;
		AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-module-LocalNotification");

		// Clear posted notifications.
		NotificationManager nManager = (NotificationManager) ModuleCommon._context.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancelAll();
	}

	public static void ___cancelAllLocalNotifications___(JSONObject notificationObj) {

		Intent nextIntent = new Intent(handler.activity, LocalNotificationReceiver.class);

		PendingIntent nextPendingIntent = PendingIntent.getBroadcast(handler.activity, 0, nextIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

		// Walk the request codes handed out by scheduleLocalNotificationForData until one is missing.
		int requestCode = 0;
		while (nextPendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) handler.activity.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(nextPendingIntent);
			nextPendingIntent.cancel();

			Intent intent = new Intent(handler.activity, LocalNotificationReceiver.class);
			requestCode++;
			nextPendingIntent = PendingIntent.getBroadcast(handler.activity, requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		}
		// Restarting at 0 keeps new codes in the range that the walk above starts from.
		handler.m_uniqueIdentifier = 0;
	}

	public static void ___registerNotifications___(JSONObject notificationObj) {
		try {
			if (notificationObj == null) {
				LogWrapper.e(TAG, "Problem In registerNotifications ---- Obj is Null");
				return;
			}

			// getJSONArray throws JSONException for a missing key, which lands in the catch below.
			JSONArray notifications = notificationObj.getJSONArray("notifications");
			if (notifications == null) {
				LogWrapper.e(TAG, "Problem In registerNotifications ---- notifications is Null");
				return;
			}

			for (int i = 0; i < notifications.length(); ++i) {
				JSONObject notification = notifications.getJSONObject(i);
				// scheduleLocalNotificationForData catches its own JSONException, so an entry with
				// missing keys is only skipped. An element that is not an object throws here and
				// ends the loop, leaving earlier entries scheduled.
				handler.scheduleLocalNotificationForData(notification);
			}
		} catch (JSONException e) {
			LogWrapper.e(TAG, e.getLocalizedMessage());
		}
	}

	public static int getVersionCode(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The -1 below matches the receiver's default for a missing VersionCode extra.
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogWrapper.e(TAG, e.getMessage());
			return -1;
		}
	}

	private void scheduleLocalNotificationForData(JSONObject localNotification) {

		try {

			if (localNotification == null) {
				LogWrapper.e(TAG, "Problem In scheduleLocalNotificationForData --- Object is NULL");
				return;
			}

			String key = localNotification.getString(NOTIFICATION_KEY);
			String body = localNotification.getString(NOTIFICATION_BODY);
			// Fractional seconds are truncated: a delay of 2.9 becomes 2.
			long delay = (long) localNotification.getDouble(NOTIFICATION_DELAY);
			boolean shouldLoop = localNotification.getBoolean(NOTIFICATION_SHOULD_LOOP);

			Intent intent = new Intent(activity, LocalNotificationReceiver.class);

			int appNameIdentifier = CommonModuleUtils.getIdentifierFromString("app_name");
			intent.putExtra("Title", activity.getResources().getString(appNameIdentifier));
			intent.putExtra("Message", body);
			intent.putExtra("IconIdentifier", CommonModuleUtils.getIdentifierFromDrawable(ModuleCommon._context, "ic_stat_notification"));
			intent.putExtra("IconIdentifierColoured", CommonModuleUtils.getIdentifierFromDrawable(ModuleCommon._context, "icon"));
			intent.putExtra("Tag", key);
			intent.putExtra("ClassName", ModuleCommon._context.getClass().getName());
			// Stored so the receiver can drop this alarm if the app is updated before it fires.
			intent.putExtra("VersionCode", getVersionCode(ModuleCommon._context));

			// The post-increment gives the first notification code 0, the next 1, and so on. This
			// is the sequence ___cancelAllLocalNotifications___ walks, and it breaks at the first
			// gap. FLAG_UPDATE_CURRENT replaces the extras if a code is reused.
			PendingIntent sender = PendingIntent.getBroadcast(activity, m_uniqueIdentifier++, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

			if (shouldLoop) {
				// ELAPSED_REALTIME counts from boot and does not wake the device, so a due alarm
				// fires at the next wake. A delay of 60 first fires about 60000 ms from now, then
				// roughly once a day. AlarmManager drops these alarms on reboot.
				long time = SystemClock.elapsedRealtime();
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, time + delay * 1000L, AlarmManager.INTERVAL_DAY, sender);
			} else {
				alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay * 1000L, sender);
			}
		} catch (JSONException e) {
			LogWrapper.e(TAG, "JSONException In scheduleLocalNotificationForData" + e.getLocalizedMessage());
		}
	}

}
