/*
 * Gates a settings-screen action on the draw-over-other-apps permission. When it is already
 * granted, the action runs at once. Otherwise the activity's permission dialog is shown; on
 * proceed, the action is parked in a static field while the system overlay settings page is opened
 * for a result. The activity must forward onActivityResult here, which runs the parked action only
 * if the permission is now granted and otherwise shows the not-granted toast. Choosing cancel in
 * the dialog shows the denied message instead.
 */
package com.dev.boltlockscreen;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import permissions.dispatcher.PermissionRequest;

/**
 * Runs an action of the settings screen once the app may draw over other apps, asking first when it may not.
 */
public class PermissionHelper {
    /**
     * The request code that onActivityResult uses to recognise the answer from the overlay page.
     */
    static final int REQUEST_OVERLAY_PERMISSION = 3;

    /**
     * Only one action can wait: a second request before the result arrives replaces the first.
     */
    private static Runnable pendingAction;

    public static void runWithOverlayPermissionCheck(final LockSettingActivity activity, final Runnable action) {
        if (Settings.canDrawOverlays(activity)) {
            activity.runIfNotNull(action);
            return;
        }
        activity.requestPermission(new PermissionRequest() {
            @Override
            public void proceed() {
                pendingAction = action;
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())), REQUEST_OVERLAY_PERMISSION);
            }

            @Override
            public void cancel() {
                activity.showPermissionDenied();
            }
        });
    }

    public static void runWithPermissionCheck(LockSettingActivity activity, Runnable action) {
        runWithOverlayPermissionCheck(activity, action);
    }

    public static void onActivityResult(LockSettingActivity activity, int requestCode) {
        if (requestCode != REQUEST_OVERLAY_PERMISSION) {
            return;
        }
        // Cleared before the check, so a later result cannot run the same action again. The result
        // code plays no part; only canDrawOverlays decides.
        Runnable action = pendingAction;
        pendingAction = null;
        if (Settings.canDrawOverlays(activity)) {
            activity.runIfNotNull(action);
        } else {
            activity.showNotGrantedToast();
        }
    }
}
