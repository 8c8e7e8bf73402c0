/*
 * The Cocos2d-x activity that drives the module lifecycle in two stages. onCreate stores itself in
 * _context, initializes each module in a fixed order and only then registers for native messages
 * under "ndk-receiver-common-module". The second stage starts when native sends
 * ___onConfigurationLoaded___, after ___loadConfiguration___, and brings up the modules that
 * depend on that configuration. From then on the activity's start, resume, pause, result, memory
 * and destroy callbacks are passed on to the modules concerned.
 */
package com.obvara.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.analytics.ModuleAnalytics;
import com.obvara.configurationstorage.ModuleConfigurationStorage;
import com.obvara.facebook.ModuleFacebook;
import com.obvara.inapppurchase.InAppPurchaseHandler;
import com.obvara.installationdetection.ModuleInstallationDetection;
import com.obvara.localnotification.ModuleLocalNotification;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

/**
 * The game's activity: creates and registers every module, and starts the ones that read the
 * configuration once the native side has sent it.
 */
public class ModuleCommon extends Cocos2dxActivity {

    private static final String TAG = ModuleCommon.class.getSimpleName();

    /**
     * Static handle to the running activity that the module helpers read; set in onCreate and not
     * reset in onDestroy, so after a re-creation it points at the newest instance.
     */
    public static Activity _context;

    public static Context getActivityContext() {
        return _context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the module setup below, because the shared helpers in CommonModuleUtils
        // read _context.
        _context = this;

        new ModuleConfigurationStorage().initialize();
        ModuleAnalytics.initialize();
        EngageManagerAndroid.initializeReceiver();
        PushNotificationManagerAndroid.innitialiseSDK();
        ModuleFacebook.initialize();
        new ModuleInstallationDetection().initialize();
        ModuleLocalNotification.initialize();

        // The group name routes native messages to methods of this object with the same name, such
        // as ___onConfigurationLoaded___; registering last means such a message can only arrive
        // once every module above is initialized.
        AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-common-module");
    }

    /**
     * Called by the native side once it has sent ___loadConfiguration___.
     */
    public void ___onConfigurationLoaded___(JSONObject params) {
        LogWrapper.d(TAG, "configuration loaded, starting modules");
        // The params argument is ignored; the tests send an empty object here.
        ModuleAnalytics.initializeAnalytics();
        ModuleAnalytics.initializeDeltaDNA();
        InAppPurchaseHandler.initialize();
        ModuleFacebook.resumeSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ModuleAnalytics.start();
        InAppPurchaseHandler.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InAppPurchaseHandler.resume();
        ModuleFacebook.onResume();
        DDNANotificationsManager.onResume();
    }

    @Override
    protected void onPause() {
        // DeltaDnaTest relies on this pairing with onResume: a notification posted between the two
        // is not engaged, while one posted after resuming is.
        super.onPause();
        ModuleAnalytics.pause();
        InAppPurchaseHandler.pause();
        ModuleFacebook.onPause();
        DDNANotificationsManager.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login dialog's result on to the Facebook module; FacebookTest answers its
        // dialogs through exactly this path.
        ModuleFacebook.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // AnalyticsTest shows the effect: level 15 is recorded in the crash log and reported to
        // native as onReceiveMemoryWarning.
        ModuleAnalytics.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ModuleAnalytics.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        // The modules are shut down while the activity is still fully alive, before
        // super.onDestroy runs.
        InAppPurchaseHandler.destroy();
        ModuleAnalytics.stop();
        super.onDestroy();
    }
}
