/*
 * Holds the one static store that the lock side shares with the settings screen through the
 * AppPrefs subclass, together with the key names both use. init must run before any getter or
 * setter, because every method dereferences the static field it sets. Getters supply a default
 * when a key was never written. The lock, status bar and passcode switches start off, and unlock
 * sound and effect start on. Passcode, image id and image path read as null.
 */
package com.dev.boltlockscreen;

import android.content.Context;

import net.grandcentrix.tray.AppPreferences;

/**
 * The settings store that the lock screen reads; AppPrefs, which the settings screen writes, is the same store.
 */
public class LockPreferences {
    /**
     * Package-private so that AppPrefs can write under exactly these names. Each string is the
     * stored key, so changing one orphans its saved value.
     */
    static final String KEY_LOCKSCREEN = "lockscreen";
    static final String KEY_STATUS_BAR = "Statusbar";
    static final String KEY_IMAGE_ID = "imageid";
    static final String KEY_IMAGE_PATH = "ImagePath";
    static final String KEY_PASSCODE = "passcode";
    static final String KEY_PASSCODE_ENABLED = "passcode_enabled";
    static final String KEY_UNLOCK_SOUND = "unlock_sound";
    static final String KEY_UNLOCK_EFFECT = "unlock_effect";

    /**
     * Also package-private so that AppPrefs uses the very same instance; each init call replaces
     * it.
     */
    static AppPreferences preferences;

    static void init(Context context) {
        preferences = new AppPreferences(context);
    }

    public static AppPreferences getPreferences() {
        return preferences;
    }

    /**
     * Null means no PIN has been saved, which is distinct from an empty one.
     */
    public static String getPasscode() {
        return preferences.getString(KEY_PASSCODE, null);
    }

    public static boolean isPasscodeEnabled() {
        return preferences.getBoolean(KEY_PASSCODE_ENABLED, false);
    }

    public static boolean isLockScreenEnabled() {
        return preferences.getBoolean(KEY_LOCKSCREEN, false);
    }

    public static boolean isStatusBarEnabled() {
        return preferences.getBoolean(KEY_STATUS_BAR, false);
    }

    public static boolean isUnlockSoundEnabled() {
        return preferences.getBoolean(KEY_UNLOCK_SOUND, true);
    }

    public static boolean isUnlockEffectEnabled() {
        return preferences.getBoolean(KEY_UNLOCK_EFFECT, true);
    }

    public static String getImageId() {
        return preferences.getString(KEY_IMAGE_ID, null);
    }

    public static void setImageId(String imageId) {
        preferences.put(KEY_IMAGE_ID, imageId);
    }

    /**
     * The image id and the image path are separate keys, and nothing here clears one when the
     * other is set.
     */
    public static String getImagePath() {
        return preferences.getString(KEY_IMAGE_PATH, null);
    }

    public static void setImagePath(String imagePath) {
        preferences.put(KEY_IMAGE_PATH, imagePath);
    }
}
