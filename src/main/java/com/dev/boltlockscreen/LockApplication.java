/*
 * Sets up the process once at start: it records itself as the shared instance, opens the settings
 * store and the image loader, then binds to LockscreenViewService. When the bind connects, it
 * keeps the service's interface in lockService and registers a listener through which the service
 * reports the lock view being shown or hidden. Those reports close the settings screen (unless it
 * is previewing) and MainActivity. serviceBound and lockService are cleared again on disconnect,
 * so callers must check them before use.
 */
package com.dev.boltlockscreen;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class LockApplication extends Application {
    private static LockApplication instance;

    public boolean serviceBound;
    public ILockService lockService;

    /**
     * A shown event finishes only the settings screen and a hidden event finishes only
     * MainActivity. Either one is skipped when that activity has no current instance.
     */
    private final ILockListener lockListener = new ILockListener.Stub() {
        @Override
        public void onLockScreenShown() {
            LockSettingActivity settings = LockSettingActivity.getInstance();
            if (settings != null) {
                settings.finishUnlessPreviewing();
            }
        }

        @Override
        public void onLockScreenHidden() {
            MainActivity main = MainActivity.getInstance();
            if (main != null) {
                main.finish();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            lockService = ILockService.Stub.asInterface(service);
            // asInterface can return null, and then nothing is registered and serviceBound stays
            // false. A failed registerListener is only printed, so serviceBound can be true while
            // no events arrive.
            serviceBound = lockService != null;
            if (serviceBound) {
                try {
                    lockService.registerListener(lockListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            lockService = null;
        }
    };

    public static LockApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Opened first, because every AppPrefs and LockPreferences call goes through the static
        // store this creates.
        LockPreferences.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // BIND_AUTO_CREATE creates the service if needed. The listener is registered only later,
        // when the connection reports it.
        bindService(new Intent(this, LockscreenViewService.class), connection, BIND_AUTO_CREATE);
    }
}
