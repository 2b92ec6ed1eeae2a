/*
 * Stand-in for the iOS-style passcode view, which no package registry serves: a title, a small text,
 * dots for the digits entered and a keypad 0-9 with delete. The 4th digit calls onPasscodeEntered.
 */
package com.ngocbeo1121.iospasscode;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IOSPasscodeView extends LinearLayout implements View.OnClickListener {
    private static final int LENGTH = 4;
    private static final String KEYS = "123456789 0<";

    private final TextView titleView;
    private final TextView smallTextView;
    private final TextView dotsView;
    private final StringBuilder passcode = new StringBuilder();
    private PasscodeCallback callback;

    public IOSPasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        titleView = addText(20);
        smallTextView = addText(14);
        dotsView = addText(28);
        int keyWidth = (int) (72 * getResources().getDisplayMetrics().density);
        for (int row = 0; row < KEYS.length() / 3; row++) {
            LinearLayout line = new LinearLayout(context);
            line.setGravity(Gravity.CENTER);
            addView(line);
            for (int column = 0; column < 3; column++) {
                String key = KEYS.substring(row * 3 + column, row * 3 + column + 1);
                Button button = new Button(context);
                button.setText("<".equals(key) ? "Del" : key);
                button.setTag(key);
                button.setOnClickListener(this);
                button.setVisibility(" ".equals(key) ? INVISIBLE : VISIBLE);
                line.addView(button, new LayoutParams(keyWidth, LayoutParams.WRAP_CONTENT));
            }
        }
        clearPasscode();
    }

    private TextView addText(int size) {
        TextView text = new TextView(getContext());
        text.setTextSize(size);
        text.setTextColor(Color.WHITE);
        text.setShadowLayer(2, 1, 1, Color.BLACK);
        text.setGravity(Gravity.CENTER);
        addView(text);
        return text;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // each time the pad is shown, the entry starts anew
        clearPasscode();
    }

    @Override
    public void onClick(View button) {
        String key = (String) button.getTag();
        if ("<".equals(key)) {
            if (passcode.length() > 0) {
                passcode.setLength(passcode.length() - 1);
                showDots();
                if (passcode.length() == 0 && callback != null) {
                    callback.onPasscodeCleared(this);
                }
            }
        } else if (passcode.length() < LENGTH) {
            passcode.append(key);
            showDots();
            if (callback != null) {
                callback.onPasscodeInput(this, passcode.length() - 1, false);
                if (passcode.length() == LENGTH) {
                    callback.onPasscodeEntered(this);
                }
            }
        }
    }

    private void showDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            dots.append(i < passcode.length() ? '\u25CF' : '\u25CB');
        }
        dotsView.setText(dots);
    }

    public void setEnterPasscodeText(String text) {
        titleView.setText(text);
    }

    public void setEnterPasscodeSmallText(String text) {
        smallTextView.setText(text);
    }

    public void setCallback(PasscodeCallback callback) {
        this.callback = callback;
    }

    public String getPasscode() {
        return passcode.toString();
    }

    public void clearPasscode() {
        passcode.setLength(0);
        showDots();
    }

    public void resetView() {
        clearPasscode();
    }
}
