/*
 * Application object that sets up device discovery and crash reporting at launch. It holds the
 * single device chosen for the session and wraps a private SharedPreferences file for strings,
 * ints and booleans. Screens reach it by casting getApplication(), so every activity and fragment
 * shares the same device field. Each accessor reopens the Constants.PREF_FILE preferences. Setters
 * use apply(), which updates memory at once and writes to disk in the background, so an immediate
 * get sees the new value.
 */
package com.zallevex.tclrc;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.UUID;


public class TCLRCApplication extends MultiDexApplication {
    private ConnectableDevice connectableDevice;

    @Override
    public void onCreate() {
        // Runs before super.onCreate and before any activity exists, so the
        // DiscoveryManager.getInstance calls in BaseActivity find it ready.
        DiscoveryManager.init(getApplicationContext());
        super.onCreate();
        Fabric.with(this, new Crashlytics());
    }

    public ConnectableDevice getConnectableDevice() {
        return connectableDevice;
    }

    public void setConnectableDevice(ConnectableDevice connectableDevice) {
        this.connectableDevice = connectableDevice;
    }

    public void setSharedPreferenceString(String key, String value) {
        SharedPreferences settings = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public int getSharedPreferenceInt(String key, int def) {
        SharedPreferences settings = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
        return settings.getInt(key, def);
    }

    public void setSharedPreferenceInt(String key, int value) {
        SharedPreferences settings = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public String getSharedPreferenceString(String key, String def) {
        SharedPreferences settings = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
        return settings.getString(key, def);
    }

    public void setSharedPreferenceBoolean(String key, boolean value) {
        SharedPreferences settings = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getSharedPreferenceBoolean(String key, boolean def) {
        SharedPreferences settings = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
        return settings.getBoolean(key, def);
    }

    /**
     * Writes empty strings instead of removing the keys, so afterwards
     * getSharedPreferenceString(RECENT_DEVICE_ID, null) returns "" rather than null.
     */
    public void clearRecentDeviceSharedPreference() {
        setSharedPreferenceString(Constants.RECENT_DEVICE_ID, "");
        setSharedPreferenceString(Constants.RECENT_DEVICE_FRIENDLY_NAME, "");
    }

    /**
     * The first call generates and saves a random UUID, and later calls return the saved value. A
     * missing or empty value both trigger a new id.
     */
    public String getAppUserId() {
        String id = getSharedPreferenceString(Constants.USER_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            setSharedPreferenceString(Constants.USER_ID, id);
        }
        return id;
    }
}
