// Stand-in for Cocos2d-x's Cocos2dxHelper: the engine's UserDefault values, kept in the app's
// shared preferences.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {

    private static SharedPreferences preferences;

    static void init(Activity activity) {
        preferences = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /** Writes the values to disk before returning. */
    public static void flush() {
        preferences.edit().commit();
    }
}
