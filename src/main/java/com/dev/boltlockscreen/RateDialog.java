/*
 * An alert dialog that sets itself up and shows itself in its constructor. The positive button
 * opens the store page for this app's package, and the negative button finishes the owning
 * activity.
 */
package com.dev.boltlockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.passcode.screenlock.R;

/** Shown when the user leaves the settings screen: rate the app, or leave. */
public class RateDialog extends AlertDialog {
    public RateDialog(final Context context, int theme) {
        super(context, theme);
        setTitle(R.string.app_name);
        setMessage(context.getString(R.string.rate_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.rate_now), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LockSettingActivity.openPlayStore(context, context.getPackageName());
            }
        });
        // The context must be an Activity, or the cast in this button's handler fails when the
        // button is pressed.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.exit), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Activity) context).finish();
            }
        });
        // Because show runs here, constructing the dialog is enough to display it.
        show();
    }
}
