/*
 * Vibrates for 100 ms when called, and does nothing if no vibrator service is returned.
 */
package com.dev.boltlockscreen;

import android.content.Context;
import android.os.Vibrator;

/** The unlock effect that the vibration switch turns on. */
public class UnlockEffect {
    private static final long VIBRATION_MILLIS = 100;

    public static void play(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATION_MILLIS);
        }
    }
}
