/*
 * Bridges calls from the native game side to push-notification services. innitialiseSDK creates
 * one shared instance, registers it as an NDK receiver and starts OneSignal. The instance methods
 * take a JSONObject from the native side and forward to OneSignalManager and DDNANotifications.
 * The static idDDNAEnabled flag, set only by setupDDNANotifications, decides whether unsubscribe
 * and resubscribe also unregister and register DDNA. Several methods go through ModuleCommon's
 * context, which must be set first.
 */
package com.obvara.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import com.deltadna.android.sdk.notifications.DDNANotifications;
import com.easyndk.classes.AndroidNDKHelper;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class PushNotificationManagerAndroid
{
    /**
     * The one receiver object, created on the first innitialiseSDK call.
     */
    public static PushNotificationManagerAndroid instance = null;

    /**
     * Starts false and is never set back to false here, so after an unsubscribe a resubscribe
     * still registers DDNA again.
     */
    public static boolean idDDNAEnabled = false;

    public static void innitialiseSDK()
    {
        // Guards against a second receiver registration and a second OneSignal start on repeated
        // calls.
        if(instance == null)
        {
            instance = new PushNotificationManagerAndroid();
            // Registers the instance under this receiver name so native-side calls can reach its
            // methods.
            AndroidNDKHelper.AddNDKReceiver(instance, "ndk-receiver-pushmanager");

            OneSignalManager.initOneSignal();
        }
    }

    public static void setupDDNANotifications()
    {
        LogWrapper.d("DDNA", "Initialising notifications.");
        idDDNAEnabled = true;
        DDNANotifications.register(ModuleCommon.getActivityContext());
        DDNANotifications.setReceiver(DDNANotificationsManager.class);

        // Saves the choice in the activity's private preferences so it outlasts the process; apply
        // writes it asynchronously.
        SharedPreferences.Editor editor = ModuleCommon._context.getPreferences(ModuleCommon._context.MODE_PRIVATE).edit();
        editor.putBoolean("enableDDNANotifications", true);
        editor.apply();
    }

    public void _sendTags(JSONObject data)
    {
        OneSignalManager.sendOneSignalTags(data);
    }

    public void _deleteTags(JSONObject data)
    {
        OneSignalManager.deleteOneSignalTags(data);
    }

    public void unsubscribeNotifications(JSONObject data)
    {
        OneSignalManager.unsubscribeNotifications();
        LogWrapper.d("DDNA", "Unsubscribing from notifications.");

        // Only skips DDNA when setupDDNANotifications has not run in this process, because the
        // flag is static and not restored from preferences.
        if (idDDNAEnabled)
        {
            DDNANotifications.unregister();
        }

    }

    public void resubscribeNotifications(JSONObject data)
    {
        OneSignalManager.resubscribeNotifications();
        LogWrapper.d("DDNA", "Resubscribing to notifications.");

        if (idDDNAEnabled)
        {
            DDNANotifications.register(ModuleCommon.getActivityContext());
        }
    }

    public void getSystemPermissionStatus(JSONObject data)
    {
        // Stores the system notification setting where the native side can read it
        boolean enabled = NotificationManagerCompat.from(ModuleCommon._context).areNotificationsEnabled();
        // Writes the current value into Cocos2d-x's key-value store under this key.
        Cocos2dxHelper.setBoolForKey("areSystemNotificationsEnabled", enabled);
        enabled = Cocos2dxHelper.getBoolForKey("areSystemNotificationsEnabled", true);
    }

    public void openSettingsApp(JSONObject data)
    {
        final String packageName = ModuleCommon._context.getPackageName();
        final Intent i = new Intent();
        i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Points the settings screen at this app, e.g. "package:" followed by the app's package
        // name.
        i.setData(Uri.parse("package:" + packageName));
        ModuleCommon._context.startActivity(i);
    }
}
