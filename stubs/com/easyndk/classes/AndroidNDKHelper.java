// Stand-in for EasyNDK's AndroidNDKHelper, the bridge between the game's native (C++) code and
// these Java modules. Messages from native arrive through receiveCppMessage; replies to native
// are written to logcat under the tag AndroidNDKHelper as "<name> <params>".
package com.easyndk.classes;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AndroidNDKHelper {

    public static final String TAG = "AndroidNDKHelper";

    private static final Map<String, Object> receivers = new HashMap<>();

    public static void AddNDKReceiver(Object receiver, String groupName) {
        receivers.put(groupName, receiver);
    }

    /**
     * A message from native: calls the public method of that name, taking one JSONObject, on the
     * receiver registered under the group.
     */
    public static void receiveCppMessage(String groupName, String methodName, JSONObject params) {
        Object receiver = receivers.get(groupName);
        if (receiver == null) {
            Log.w(TAG, "no receiver for group " + groupName);
            return;
        }
        Method method;
        try {
            method = receiver.getClass().getMethod(methodName, JSONObject.class);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "no method " + methodName + " in group " + groupName);
            return;
        }
        try {
            method.invoke(receiver, params);
        } catch (InvocationTargetException e) {
            Log.e(TAG, methodName + " threw", e.getCause());
        } catch (IllegalAccessException e) {
            Log.e(TAG, methodName + " is not accessible", e);
        }
    }

    public static void SendMessageWithParameters(String methodName, JSONObject params) {
        Log.i(TAG, methodName + " " + params);
    }
}
