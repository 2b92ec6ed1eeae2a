package com.dev.boltlockscreen;

interface ILockListener {
    void onLockScreenShown();
    void onLockScreenHidden();
}
