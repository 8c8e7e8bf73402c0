/*
 * Keeps a configuration JSON object sent from native code and serves its values as strings by key.
 * initialize makes the first initializing instance the shared one and registers it as an NDK
 * receiver. ___loadConfiguration___ stores the object, and getValueForKey reads it. initialize
 * must run before either, or getInstance returns null.
 */
package com.obvara.configurationstorage;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.LogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleConfigurationStorage {
    public final static String TAG = "ModuleConfigurationStorage";

    /**
     * Set by the first initialize call; later instances never replace it.
     */
    private static ModuleConfigurationStorage m_currentInstance = null;
    private JSONObject m_configParams;

    public static ModuleConfigurationStorage getInstance(){
        return m_currentInstance;
    }

    public void initialize(){

        if(m_currentInstance == null)
            m_currentInstance = this;

        AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-configurationStorage-module");
    }

    public void ___loadConfiguration___(JSONObject jsonObject){
        // Writes to the shared instance, not this one.
        getInstance().m_configParams = jsonObject;
    }

    /**
     * Returns an empty string and logs the message when the key is absent.
     */
    public static String getValueForKey(String key){
        String obj = "";

        try {
            obj = getInstance().m_configParams.getString(key);
        } catch (JSONException e) {
            LogWrapper.e(TAG,e.getMessage());
       }

       return obj;
    }
}
