/*
 * Gives the settings screen setters for every key that LockPreferences reads, and getters for some
 * of them under the screen's own names. It also adds four keys that only this class reads and
 * writes: clock format, free-memory switch, timeout text and unlock tip. Every call goes through
 * the single static store that LockPreferences.init creates, so none may run before init. A value
 * written here is what the lock side reads the next time it asks LockPreferences.
 */
package com.dev.boltlockscreen;

/**
 * The settings screen's name for the store: what LockPreferences reads is inherited, the rest is its own.
 */
public class AppPrefs extends LockPreferences {
    /**
     * These four keys are never read by LockPreferences, only by the getters below. Each string is
     * a stored name, so renaming one loses the value saved under the old name.
     */
    private static final String KEY_TIME_FORMAT = "time_format";
    private static final String KEY_FREE_MEMORY = "free_memory";
    private static final String KEY_TIMEOUT = "timeout";
    private static final String KEY_UNLOCK_TIP = "unlock_tip";

    public static void setPasscode(String passcode) {
        preferences.put(KEY_PASSCODE, passcode);
    }

    public static void setPasscodeEnabled(boolean enabled) {
        preferences.put(KEY_PASSCODE_ENABLED, enabled);
    }

    /**
     * Aliases only: these read the same keys, and so the same defaults, as the LockPreferences
     * getters they call.
     */
    public static boolean isLockscreenEnabled() {
        return isLockScreenEnabled();
    }

    public static void setLockscreenEnabled(boolean enabled) {
        preferences.put(KEY_LOCKSCREEN, enabled);
    }

    public static boolean isSoundEnabled() {
        return isUnlockSoundEnabled();
    }

    public static void setSoundEnabled(boolean enabled) {
        preferences.put(KEY_UNLOCK_SOUND, enabled);
    }

    public static boolean isVibrationEnabled() {
        return isUnlockEffectEnabled();
    }

    public static void setVibrationEnabled(boolean enabled) {
        preferences.put(KEY_UNLOCK_EFFECT, enabled);
    }

    public static void setStatusBarEnabled(boolean enabled) {
        preferences.put(KEY_STATUS_BAR, enabled);
    }

    /**
     * The background path and the pending image share the inherited keys, so the lock side sees
     * them at once.
     */
    public static void setBackgroundPath(String path) {
        setImagePath(path);
    }

    public static void setPendingImage(String imageId) {
        setImageId(imageId);
    }

    /**
     * Defaults to true, so the lock clock uses the 24-hour pattern until this switch is first
     * turned off.
     */
    public static boolean isTimeFormatEnabled() {
        return preferences.getBoolean(KEY_TIME_FORMAT, true);
    }

    public static void setTimeFormatEnabled(boolean enabled) {
        preferences.put(KEY_TIME_FORMAT, enabled);
    }

    public static boolean isFreeMemoryEnabled() {
        return preferences.getBoolean(KEY_FREE_MEMORY, false);
    }

    public static void setFreeMemoryEnabled(boolean enabled) {
        preferences.put(KEY_FREE_MEMORY, enabled);
    }

    /**
     * Both text settings read as the empty string, not null, when they were never saved.
     */
    public static String getTimeoutSeconds() {
        return preferences.getString(KEY_TIMEOUT, "");
    }

    public static void setTimeoutSeconds(String seconds) {
        preferences.put(KEY_TIMEOUT, seconds);
    }

    public static String getUnlockTip() {
        return preferences.getString(KEY_UNLOCK_TIP, "");
    }

    public static void setUnlockTip(String tip) {
        preferences.put(KEY_UNLOCK_TIP, tip);
    }
}
