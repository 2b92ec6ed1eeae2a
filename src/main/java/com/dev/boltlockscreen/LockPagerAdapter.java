/*
 * Builds the two pages of the lock view's pager: position 0 is the passcode pad, and any other
 * position is the clock page. The pager creates pages on demand and removes them in destroyItem.
 * Each page is its own key object, so isViewFromObject compares by identity. The clock page
 * re-reads the time-format switch and unlock tip from AppPrefs each time it is attached, rather
 * than once when it is inflated.
 */
package com.dev.boltlockscreen;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextClock;
import android.widget.TextView;

import com.passcode.screenlock.R;

/** The lock view's pages: 0 the passcode pad, 1 the clock with the unlock tip. */
public class LockPagerAdapter extends PagerAdapter {
    private final Context context;

    public LockPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Fixed at two, which is why position 0 versus anything else is enough to choose the page.
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position == 0) {
            // There is no addView for the pad here, although the pager needs the returned view
            // inside the container, so inflateInto is what places it there. refresh runs on every
            // new instance.
            PassCodeLayout passCodeLayout = PassCodeLayout.inflateInto(context, container);
            passCodeLayout.refresh();
            return passCodeLayout;
        }
        // Inflated with attachToRoot false, so the explicit addView below is what puts the page
        // into the pager.
        final View page = LayoutInflater.from(context).inflate(R.layout.layout_lock_page, container, false);
        // the lock view stays inflated while the settings change: read them each time it is shown
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // The 12- and 24-hour formats get the same pattern, so this switch wins over the
                // system setting. With it on, both show 14:05; with it off, both show 2:05 PM.
                String format = AppPrefs.isTimeFormatEnabled() ? "HH:mm" : "h:mm a";
                TextClock clock = (TextClock) page.findViewById(R.id.txv_lock_clock);
                clock.setFormat12Hour(format);
                clock.setFormat24Hour(format);
                ((TextView) page.findViewById(R.id.txv_lock_tip)).setText(AppPrefs.getUnlockTip());
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
