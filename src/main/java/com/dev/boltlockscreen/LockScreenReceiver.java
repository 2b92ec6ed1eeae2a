/*
 * On screen off, and only then, starts LockscreenViewService with the lock_now extra and launches
 * MainActivity in a new task; screen on and any other action are ignored.
 */
package com.dev.boltlockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MyService for screen off and on: screen off brings up the lock view, and MainActivity
 * to dismiss the system keyguard under it.
 */
public class LockScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            context.startService(new Intent(context, LockscreenViewService.class).putExtra("lock_now", true));
            // FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an
            // activity.
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
