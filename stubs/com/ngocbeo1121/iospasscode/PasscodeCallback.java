/* Stand-in for the iOS-style passcode library's callback, which no package registry serves. */
package com.ngocbeo1121.iospasscode;

public interface PasscodeCallback {
    void onPasscodeInput(IOSPasscodeView view, int index, boolean isRightCode);

    boolean onPasscodeEntered(IOSPasscodeView view);

    void onPasscodeCleared(IOSPasscodeView view);

    void onPasscodeCancelled(IOSPasscodeView view);
}
