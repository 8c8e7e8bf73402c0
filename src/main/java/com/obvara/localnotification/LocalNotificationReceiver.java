/*
 * Posts a scheduled local notification when its alarm broadcast arrives. Every field comes from
 * extras that ModuleLocalNotification.scheduleLocalNotificationForData puts into the intent:
 * title, message, tag, two icon resource ids, the activity class to open on tap, and the version
 * code at scheduling time. A broadcast whose version code differs from the installed one is
 * dropped, so alarms set by an earlier build post nothing. All notifications go to one channel,
 * which is created before each post on Android O and later.
 */
package com.obvara.localnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obvara.common.LogWrapper;

public class LocalNotificationReceiver extends BroadcastReceiver {

    private final static String TAG = LocalNotificationReceiver.class.getSimpleName();
    /**
     * All posts share this id and differ only by tag, so a new notification with an existing tag
     * replaces the shown one, while distinct tags appear side by side.
     */
    public final static int LOCAL_NOTIFICATION_TAG = 11231;
    private static final String CHANNEL_ID = "LOCAL_NOTIFICATION_CHANNEL";

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            if (intent == null) {
                LogWrapper.e(TAG, "Problem In registerNotification ---- intent is Null");
                return;
            }

            // A missing extra yields -1, and getVersionCode also returns -1 when its lookup fails,
            // so those two cases compare equal and pass the check.
            int currentVersionCode = intent.getIntExtra("VersionCode", -1);
            int versionCode = ModuleLocalNotification.getVersionCode(context);

            if (currentVersionCode != versionCode) {
                LogWrapper.e(TAG, "Version code has changed since notification was scheduled");
                return;
            }

            String title = intent.getStringExtra("Title");
            String body = intent.getStringExtra("Message");
            String tag = intent.getStringExtra("Tag");
            int iconIdentifierGrey = intent.getIntExtra("IconIdentifier", 0);
            int iconIdentifierColour = intent.getIntExtra("IconIdentifierColoured", 0);
            String className = intent.getStringExtra("ClassName");

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // An unknown class name throws ClassNotFoundException and ends in the catch below,
            // with nothing posted.
            Intent nextIntent = new Intent(context, Class.forName(className));

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post. An
            // explicit mutability flag such as FLAG_IMMUTABLE is required by Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle(title)
                    .setContentText(body).setSound(soundUri).setSmallIcon(iconIdentifierGrey)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconIdentifierColour))
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(CHANNEL_ID);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not reset its importance, so
                // calling this on every broadcast keeps any settings the user changed.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Local Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(tag, LOCAL_NOTIFICATION_TAG, notification);
        } catch (ClassNotFoundException e) {
            // intent is non-null here, because the null case returns before Class.forName can
            // throw.
            String className = intent.getStringExtra("ClassName");
            LogWrapper.e(TAG, "Unable to find Class Name " + className);
        }

    }
}
