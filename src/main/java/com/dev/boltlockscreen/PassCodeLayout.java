/*
 * Provides a relative layout that hosts an IOSPasscodeView for unlocking. inflateInto inflates it
 * without attaching it and stores the container and context in static fields. refresh then adds
 * the layout to that stored container and wires the callback, so inflateInto must come first, and
 * the statics always reflect the latest call. A full entry is hashed twice with
 * LockSettingActivity.md5 and compared with the stored passcode; a match unlocks through the bound
 * lock service.
 */
package com.dev.boltlockscreen;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ngocbeo1121.iospasscode.IOSPasscodeView;
import com.passcode.screenlock.R;

public class PassCodeLayout extends RelativeLayout {
    private static ViewGroup container;
    private static Context context;

    public PassCodeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PassCodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PassCodeLayout(Context context) {
        super(context);
    }

    /**
     * Passing false for attachToRoot applies the container's layout params without adding the
     * view; setupPasscodeView adds it later.
     */
    public static PassCodeLayout inflateInto(Context context, ViewGroup container) {
        PassCodeLayout layout = (PassCodeLayout) LayoutInflater.from(context).inflate(R.layout.layout_passcode2, container, false);
        PassCodeLayout.container = container;
        PassCodeLayout.context = context;
        return layout;
    }

    /**
     * Adds this view to the stored container, so it may run only once per inflated layout, because
     * addView throws for a view that already has a parent.
     */
    private void setupPasscodeView() {
        container.addView(this);
        IOSPasscodeView passcodeView = (IOSPasscodeView) this
                .findViewById(R.id.passcodeView);
        passcodeView.setEnterPasscodeSmallText("");
        passcodeView.setEnterPasscodeText("Enter Pin Code");
        passcodeView.resetView();

        passcodeView.setCallback(new com.ngocbeo1121.iospasscode.PasscodeCallback() {

            @Override
            public void onPasscodeCleared(IOSPasscodeView passcodeView) {
            }

            @Override
            public boolean onPasscodeEntered(IOSPasscodeView passcodeView) {

                // The typed code is hashed twice so that it matches the stored form of the
                // passcode.
                String code = LockSettingActivity.md5(LockSettingActivity.md5(passcodeView.getPasscode()));
                String pass = LockPreferences.getPasscode();
                // no passcode stored yet: compare against the default "0000"
                String defaultEncryptKey = LockSettingActivity.md5(LockSettingActivity.md5("0000"));
                if (TextUtils.isEmpty(pass)) {
                    pass = defaultEncryptKey;
                }

                if (code.equals(pass)) {

                    // When the service is not bound, a correct code only clears the input.
                    if (LockApplication.getInstance().serviceBound) {
                        try {
                            LockApplication.getInstance().lockService.unlock(true);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    Toast.makeText(getContext(), "Wrong pass code, please try again!", Toast.LENGTH_SHORT).show();
                }
                // Input is cleared after every attempt, whether it was right or wrong.
                passcodeView.clearPasscode();
                return false;
            }

            @Override
            public void onPasscodeInput(IOSPasscodeView passcodeView, int index, boolean isRightCode) {
            }

            @Override
            public void onPasscodeCancelled(IOSPasscodeView passcodeView) {
            }

        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Visibility is read only at attach time, so a later change to the passcode preference
        // takes effect when the view is attached again.
        if (LockPreferences.isPasscodeEnabled()) {
            this.setVisibility(View.VISIBLE);
        } else {
            this.setVisibility(View.INVISIBLE);
        }
    }

    public void refresh() {
        this.setupPasscodeView();
        this.requestFocus();
        this.requestLayout();
    }

    public void clearInput() {
    }

}
