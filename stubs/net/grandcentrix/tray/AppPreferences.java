/*
 * Stand-in for Tray's AppPreferences (net.grandcentrix.tray), which no package registry serves:
 * the calls LockPreferences makes, handed on to the app's SharedPreferences.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.OnTrayPreferenceChangeListener;
import net.grandcentrix.tray.core.TrayItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppPreferences {

    private final SharedPreferences preferences;
    // SharedPreferences holds its listeners weakly: keep them here
    private final Map<OnTrayPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener> listeners =
            new HashMap<OnTrayPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener>();

    public AppPreferences(Context context) {
        // Values sit in the SharedPreferences file "tray"; Tray itself keeps them in a
        // ContentProvider database that other processes can read.
        preferences = context.getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences.edit().putString(key, String.valueOf(value)).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(preferences.getString(key, String.valueOf(defaultValue)));
    }

    public void registerOnTrayPreferenceChangeListener(final OnTrayPreferenceChangeListener listener) {
        SharedPreferences.OnSharedPreferenceChangeListener forward = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key != null) {
                    listener.onTrayPreferenceChanged(Collections.singletonList(
                            new TrayItem(key, sharedPreferences.getString(key, null))));
                }
            }
        };
        listeners.put(listener, forward);
        preferences.registerOnSharedPreferenceChangeListener(forward);
    }

    public void unregisterOnTrayPreferenceChangeListener(OnTrayPreferenceChangeListener listener) {
        SharedPreferences.OnSharedPreferenceChangeListener forward = listeners.remove(listener);
        if (forward != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(forward);
        }
    }
}
