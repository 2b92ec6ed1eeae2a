/*
 * Sets up an activity whose window is typed TYPE_PHONE and flagged to show over and dismiss the
 * keyguard, and holds portrait orientation each time it resumes. A static field exposes the live
 * instance; getInstance returns null before onCreate and after onDestroy.
 */
package com.dev.boltlockscreen;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

public class MainActivity extends Activity {
    /**
     * Holds the most recently created activity; any caller must handle null.
     */
    private static MainActivity instance = null;
    private boolean resumed = false;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        instance = this;


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;

    }


    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }


    @Override
    protected void onResume() {
        resumed = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
    }

}
