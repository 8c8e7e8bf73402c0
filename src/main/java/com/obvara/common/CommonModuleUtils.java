/*
 * Small helpers shared by the modules, all but one reading from the activity stored in
 * ModuleCommon._context: an install-wide random id kept in shared preferences, the app's version
 * name, a network check, resource id lookups and a way to pass a message to native code on the GL
 * thread. ModuleCommon.onCreate sets _context, so these helpers may be called only after it has
 * run; getIdentifierFromDrawable alone takes its own Context.
 */
package com.obvara.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.easyndk.classes.AndroidNDKHelper;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Helpers the modules share; all of them work on ModuleCommon._context.
 */
public class CommonModuleUtils {

    /**
     * Serves both as the log tag and as the name of the preferences file holding the id, so
     * renaming the class changes the file and a fresh id would be made on the next call.
     */
    private static final String TAG = CommonModuleUtils.class.getSimpleName();
    /**
     * Preference key under which the generated id is stored.
     */
    private static final String UNIQUE_IDENTIFIER = "uniqueIdentifier";

    /**
     * A random id made on first use and kept in the app's preferences, so it stays the same for
     * every run of one installation.
     */
    public static String getUniqueIdentifier() {
        SharedPreferences preferences = ModuleCommon._context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String identifier = preferences.getString(UNIQUE_IDENTIFIER, null);
        // No stored value means this is the first call since install or since the app's data was
        // cleared.
        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk later, so a
            // second call in the same run already reads this id back.
            preferences.edit().putString(UNIQUE_IDENTIFIER, identifier).apply();
        }
        return identifier;
    }

    /**
     * The app's version name; empty when the package can't be read.
     */
    public static String getDeviceVersion() {
        try {
            return ModuleCommon._context.getPackageManager().getPackageInfo(ModuleCommon._context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogWrapper.e(TAG, e.getMessage());
            // A missing package gives an empty string rather than null, so callers can concatenate
            // the result directly.
            return "";
        }
    }

    /**
     * The cast holds because onCreate stores the ModuleCommon itself; the message leaves when the
     * GL thread runs the queued task, not during this call.
     */
    public static void SendMessageWithParametersInGLThread(final String functionName, final JSONObject parameters) {
        ((ModuleCommon) ModuleCommon._context).runOnGLThread(() -> AndroidNDKHelper.SendMessageWithParameters(functionName, parameters));
    }

    public static boolean isConnectedToInternet() {
        ConnectivityManager manager = (ConnectivityManager) ModuleCommon._context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null and so false; a network that exists but is still connecting
        // also gives false.
        return network != null && network.isConnected();
    }

    public static int getIdentifierFromString(String name) {
        // Returns 0 when no string resource has this name, which callers must check before using
        // the id.
        return ModuleCommon._context.getResources().getIdentifier(name, "string", ModuleCommon._context.getPackageName());
    }

    /**
     * Takes its own Context, so it also works where _context may not be set.
     */
    public static int getIdentifierFromDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
