package com.dev.boltlockscreen;

import com.dev.boltlockscreen.ILockListener;

interface ILockService {
    boolean isLockScreenShowing();
    boolean isPreview();
    void unlock(boolean isUnlock);
    void registerListener(ILockListener listener);
    void unregisterListener(ILockListener listener);
}
