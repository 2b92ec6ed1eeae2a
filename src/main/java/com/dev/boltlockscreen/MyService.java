/*
 * Runs a sticky service that listens for screen on and off through LockScreenReceiver and disables
 * the system keyguard while it runs. Each start re-enables any previously held KeyguardLock before
 * taking a new one, so only one is held at a time. onDestroy unregisters the receiver and
 * re-enables the keyguard.
 */
package com.dev.boltlockscreen;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class MyService extends Service {
    BroadcastReceiver screenReceiver;
    KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // the receiver is registered here.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiver = new LockScreenReceiver();
        registerReceiver(screenReceiver, filter);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        keyguardLock = keyguardManager.newKeyguardLock(getPackageName());
        keyguardLock.disableKeyguard();
        return START_STICKY;
    }
}
