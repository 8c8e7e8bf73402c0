/*
 * Static entry points that the push code calls for setup, sending and deleting tags, and changing
 * subscription; each body here does nothing.
 */
package com.obvara.common;

import org.json.JSONObject;

public class OneSignalManager
{
    public OneSignalManager()
    {
    }

    public static void initOneSignal()
    {

    }

    public static void sendOneSignalTags(JSONObject tagsToSend)
    {

    }

    public static void deleteOneSignalTags(JSONObject tagsToDelete)
    {

    }

    public static void unsubscribeNotifications()
    {

    }

    public static void resubscribeNotifications()
    {

    }
}
