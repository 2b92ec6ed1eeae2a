/*
 * Runs a sticky service that draws a full-screen lock view over other apps through the
 * WindowManager and lets other components control it through the ILockService binder. onCreate
 * inflates the view once, builds the window parameters, and starts listening for battery
 * broadcasts and preference changes. onStartCommand attaches the view when asked to lock now or to
 * preview, and keeps a foreground notification while the lock screen is enabled. Every unlock
 * path, whether a swipe to pager page 0 or a binder call, goes through handleUnlock. handleUnlock
 * detaches the view and restores the rotation settings that attachLockView saved, and registered
 * listeners are told of each show and hide.
 */
package com.dev.boltlockscreen;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Observable;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.passcode.screenlock.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class LockscreenViewService extends Service implements net.grandcentrix.tray.core.OnTrayPreferenceChangeListener {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View statusBar;

    private Bitmap batteryBitmap;
    private ImageView batteryImage;
    private TextView batteryText;

    private View backgroundView;
    private View blurView;
    private ViewPager viewPager;
    private LockPagerAdapter pagerAdapter;


    /**
     * Set again on every onStartCommand that has a non-null intent, true only when that intent
     * carries the "preview" category; a preview attaches the view even while the lock screen
     * preference is off.
     */
    private boolean preview;
    // the user's rotation settings while the lock view holds the screen upright; -1 when not held
    private int savedAccelerometerRotation = -1;
    /**
     * Only meaningful while savedAccelerometerRotation is zero or more; detachLockView writes it
     * back together with the accelerometer value.
     */
    private int savedUserRotation;

    /**
     * Interface handed to every client in onBind; isLockScreenShowing is true only between
     * windowManager.addView and removeView, since only then does the view have a parent.
     */
    private ILockService.Stub binder = new ILockService.Stub() {
        @Override
        public boolean isLockScreenShowing() {
            return (lockScreenView != null && lockScreenView.getParent() != null);
        }

        @Override
        public boolean isPreview() {
            return preview;
        }

        @Override
        public void unlock(boolean isUnlock) {
            handleUnlock(isUnlock);
        }

        @Override
        public void registerListener(ILockListener listener) {
            // Duplicates are not filtered, so a listener registered twice hears each event twice;
            // listeners whose process has died are pruned in dispatchLockEvent.
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(ILockListener listener) {
            listeners.remove(listener);
        }
    };
    private List<ILockListener> listeners = new ArrayList<ILockListener>();

    private LayoutInflater inflater = null;
    private View lockScreenView = null;


    /**
     * Chooses one of five icons from the level and plug state: unplugged levels below 25 give
     * battery1, 25–49 give battery2, 50–74 give battery3, and 75 and above give battery4, while
     * any plugged state gives battery_charging. For example, level 60 unplugged shows battery3 and
     * "60%". Missing extras default to 0, which gives battery1 and "0%". Any failure, such as the
     * views not being inflated yet, is logged and swallowed.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int level = intent.getIntExtra("level", 0);
                // check if charging
                int isPlugged = intent.getIntExtra("plugged", 0);
                if (isPlugged == 0) {
                    if (level < 25) {
                        batteryBitmap = ((BitmapDrawable) getResources()
                                .getDrawable(R.drawable.battery1)).getBitmap();
                        batteryImage.setImageBitmap(batteryBitmap);
                        batteryText.setText(level + "%");
                    } else if (level >= 25 && level < 50) {
                        batteryBitmap = ((BitmapDrawable) getResources()
                                .getDrawable(R.drawable.battery2)).getBitmap();
                        batteryImage.setImageBitmap(batteryBitmap);
                        batteryText.setText(level + "%");
                    } else if (level >= 50 && level < 75) {
                        batteryBitmap = ((BitmapDrawable) getResources()
                                .getDrawable(R.drawable.battery3)).getBitmap();
                        batteryImage.setImageBitmap(batteryBitmap);
                        batteryText.setText(level + "%");
                    } else {
                        batteryBitmap = ((BitmapDrawable) getResources()
                                .getDrawable(R.drawable.battery4)).getBitmap();
                        batteryImage.setImageBitmap(batteryBitmap);
                        batteryText.setText(level + "%");
                    }
                } else {
                    batteryBitmap = ((BitmapDrawable) getResources()
                            .getDrawable(R.drawable.battery_charging))
                            .getBitmap();
                    batteryImage.setImageBitmap(batteryBitmap);
                    batteryText.setText(level + "%");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Register for battery changes
        registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // initLockView must run before setupWindowParams, because the latter sets padding on
        // lockScreenView and visibility on statusBar.
        initLockView();
        setupWindowParams();
        LockPreferences.getPreferences().registerOnTrayPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Detaching here keeps the overlay from outliving the service and restores any rotation
        // settings it forced; the unregister calls are guarded so a failure in one does not stop
        // the rest of teardown.
        stopForeground(true);
        detachLockView();
        try {
            LockPreferences.getPreferences().unregisterOnTrayPreferenceChangeListener(this);
        } catch (Throwable e) {
            // ignore
        }
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Throwable e) {
            // ignore
        }
        super.onDestroy();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service; in that case nothing is
        // attached, and only the notification state is brought in line with the preference.
        if (intent != null) {
            Set<String> categories = intent.getCategories();
            preview = (categories != null && categories.contains("preview"));
            boolean lockNow = intent.getBooleanExtra("lock_now", false);
            // lock_now only counts when the lock screen preference is on, while a preview attaches
            // regardless of it.
            if ((LockPreferences.isLockScreenEnabled() && lockNow) || preview) {
                attachLockView();
            }
        }
        if (LockPreferences.isLockScreenEnabled()) {
            startForegroundNotification();
        } else {
            stopForeground(true);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent path above.
        return Service.START_STICKY;
    }


    @SuppressLint("NewApi")
    public void startForegroundNotification() {
        // Builds the ongoing notification that keeps the service in the foreground; tapping it
        // opens LockSettingActivity. Calling this again with the same id replaces the shown
        // notification rather than adding one.
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_plane_normal)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.pref_memory))
                .setPriority(Notification.PRIORITY_HIGH);
        // VISIBILITY_SECRET, available from Lollipop, keeps the notification off the secure system
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_SECRET);
        }
        builder.setContentIntent(
                PendingIntent.getActivity(this, 0,
                        new Intent(getApplicationContext(),
                                LockSettingActivity.class), 0));
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_ONGOING_EVENT;
        startForeground(12314, notification);
    }


    /**
     * Notifies listeners in registration order. A DeadObjectException means the listener's process
     * is gone, so that listener is collected and removed after the loop, because removing it
     * inside the for-each would throw ConcurrentModificationException. Any other error is logged
     * and the listener is kept.
     */
    private void dispatchLockEvent(boolean resumed) {
        List<ILockListener> deadListeners = new ArrayList<ILockListener>();
        for (ILockListener listener : listeners) {
            try {
                if (resumed) {
                    listener.onLockScreenShown();
                } else {
                    listener.onLockScreenHidden();
                }
            } catch (DeadObjectException ex) {
                deadListeners.add(listener);
                ex.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        listeners.removeAll(deadListeners);
    }

    /**
     * Attaches the lock screen view to the window and locks the screen rotation.
     */
    private void attachLockView() {
        // A previous swipe may have left the blur visible and the background faded by
        // onPageScrolled, so both are reset on every attach.
        blurView.setVisibility(View.GONE);
        backgroundView.setAlpha(1);
        Log.d("lockservice", "attachLockScreenView");
        // The guard makes attach repeatable: when the view is already attached, addView (which
        // would throw for a view that has a parent) is skipped, but listeners are still told and
        // rotation is still forced.
        if (windowManager != null && lockScreenView != null && lockScreenView.getParent() == null && layoutParams != null) {
            if (LockPreferences.isStatusBarEnabled()) {
                statusBar.setVisibility(View.GONE);
                lockScreenView.setPadding(0, getStatusBarHeight(), 0, 0);
            } else {
                statusBar.setVisibility(View.VISIBLE);
                lockScreenView.setPadding(0, 0, 0, 0);
            }
            windowManager.addView(lockScreenView, layoutParams);
        }
        dispatchLockEvent(true);
        try {
            // Settings are saved only once per hold. Without this, a second attach would save the
            // already forced zeros, and detach would then restore those instead of the user's
            // values.
            if (savedAccelerometerRotation < 0) {
                savedAccelerometerRotation = Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0);
                savedUserRotation = Settings.System.getInt(getContentResolver(),
                        Settings.System.USER_ROTATION, 0);
            }
            // Turns auto-rotate off and sets user rotation 0 so the device stays in its natural
            // orientation while locked. Writing system settings needs the WRITE_SETTINGS
            // permission; a failure is logged and the lock still shows.
            Settings.System.putInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0);
            Settings.System.putInt(getContentResolver(),
                    Settings.System.USER_ROTATION, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * The flags and type passed to the constructor are overwritten below. The flags are replaced
     * without FLAG_NOT_FOCUSABLE, so the overlay can take focus. The type follows the status bar
     * preference: TYPE_PHONE with top padding equal to the system status bar height and the view's
     * own statusBar row hidden, or TYPE_SYSTEM_ERROR with no padding and the row shown.
     * attachLockView and handleChanges repeat the padding and visibility choice, so the three
     * places must stay in step.
     */
    private void setupWindowParams() {

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // status bar
        if (LockPreferences.isStatusBarEnabled()) {
            statusBar.setVisibility(View.GONE);
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            lockScreenView.setPadding(0, getStatusBarHeight(), 0, 0);
        } else {
            statusBar.setVisibility(View.VISIBLE);
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            lockScreenView.setPadding(0, 0, 0, 0);
        }
        // The window manager is fetched last, and attachLockView and detachLockView both check it
        // for null.
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
    }

    /**
     * Inflates the lock layout only once and caches the child views, which every other method
     * uses, so this must run before anything touches them.
     */
    private void initLockView() {
        if (inflater == null) {
            inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }
        if (lockScreenView == null) {
            lockScreenView = inflater.inflate(R.layout.layout_lock_screen, null);
            batteryText = (TextView) lockScreenView.findViewById(R.id.txv_layout_lockscreen_bettery);
            batteryImage = (ImageView) lockScreenView.findViewById(R.id.img_layout_lockscreen_bettery);
            statusBar = lockScreenView.findViewById(R.id.rl_status_bar);

            viewPager = (ViewPager) lockScreenView.findViewById(R.id.vpg_layout_lockscreen_bettery);
            backgroundView = lockScreenView.findViewById(R.id.back_ground_lock);
            blurView = lockScreenView.findViewById(R.id.blur_passcode_view);

            loadBackground();
            pagerAdapter = new LockPagerAdapter(this);
            viewPager.setAdapter(pagerAdapter);
            // Page 1 is the resting page, and dragging toward page 0 drives the unlock; keeping
            // two pages alive on each side avoids re-creating pages during the swipe.
            viewPager.setCurrentItem(1);
            viewPager.setOffscreenPageLimit(2);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {


                }

                // While the pager sits between pages 0 and 1, position is 0 and the offset runs
                // from 1 at page 1 down to 0 at page 0. Offsets of 0.95 and above snap to 1, so a
                // small drag leaves the view unchanged. Without a passcode the background alpha
                // follows the offset and fades out as page 0 nears; with a passcode the blur alpha
                // is 1 minus the offset, so an offset of 0.3 gives 0.7.
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (position == 0) {
                        if (positionOffset >= 0.95) {
                            positionOffset = 1;
                        }
                        boolean isPassCode = LockPreferences.isPasscodeEnabled();
                        if (!isPassCode) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                backgroundView.setAlpha(positionOffset);
                        } else {

                            blurView.setVisibility(View.VISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                blurView.setAlpha(1 - positionOffset);

                        }

                        // swiped fully onto the first page without a passcode: unlock
                        if (positionOffsetPixels == 0 && positionOffset == 0 && !isPassCode) {
                            handleUnlock(true);
                        }

                    }


                }

                @Override
                public void onPageScrollStateChanged(int state) {


                }
            });

        }
    }


    /**
     * Always tells listeners the lock is hidden, even when nothing was attached, and returns true
     * only when the view was actually removed from the window. Rotation is restored only if
     * attachLockView saved it; resetting the saved value to -1 makes the next attach save fresh
     * values.
     */
    public boolean detachLockView() {
        boolean ret = false;
        Log.d("lockservice", "dettachLockScreenView");
        dispatchLockEvent(false);
        if (windowManager != null && lockScreenView != null && lockScreenView.getParent() != null) {
            windowManager.removeView(lockScreenView);
            ret = true;
        }
        if (savedAccelerometerRotation >= 0) {
            try {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, savedAccelerometerRotation);
                Settings.System.putInt(getContentResolver(),
                        Settings.System.USER_ROTATION, savedUserRotation);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            savedAccelerometerRotation = -1;
        }
        return ret;
    }


    /**
     * Only logs the summary; handleChanges applies each change as a side effect while building it.
     */
    @Override
    public void onTrayPreferenceChanged(Collection<net.grandcentrix.tray.core.TrayItem> changes) {
        Log.d("tray", "read in main process: changed " + handleChanges(changes));
    }

    /**
     * Maps each change synchronously, applying its effect and producing a log line, and
     * toBlocking().single() gathers them into one list; an empty collection yields an empty list.
     * Keys are matched case-insensitively, and unrecognized keys are only logged.
     */
    private List<String> handleChanges(final Collection<net.grandcentrix.tray.core.TrayItem> changes) {

        return Observable.from(changes)
                .map(new rx.functions.Func1<net.grandcentrix.tray.core.TrayItem, String>() {
                    @Override
                    public String call(final net.grandcentrix.tray.core.TrayItem change) {
                        final String key = change.key();
                        if (key.equalsIgnoreCase("Statusbar")) {
                            // Recomputes type and padding; updateViewLayout is called only while
                            // the view is attached, because it throws for a view that was never
                            // added.
                            if (layoutParams != null) {
                                if (LockPreferences.isStatusBarEnabled()) {
                                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                                    statusBar.setVisibility(View.GONE);
                                    lockScreenView.setPadding(0, getStatusBarHeight(), 0, 0);
                                } else {
                                    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                                    statusBar.setVisibility(View.VISIBLE);
                                    lockScreenView.setPadding(0, 0, 0, 0);
                                }

                                if (lockScreenView != null && lockScreenView.getParent() != null) {
                                    windowManager.updateViewLayout(lockScreenView, layoutParams);
                                }

                            }
                        } else if (key.equalsIgnoreCase("lockscreen")) {
                            // Only the notification follows this key; an attached lock view stays
                            // on screen.
                            if (LockPreferences.isLockScreenEnabled()) {
                                startForegroundNotification();
                            } else {
                                stopForeground(true);
                            }
                        } else if (key.equalsIgnoreCase("imageid") || key.equalsIgnoreCase("ImagePath")) {
                            loadBackground();
                        }

                        return "key: '" + key + "' value '" + change.value() + "'";
                    }
                })
                .toList()
                .toBlocking()
        .single();
    }

    /* load background */
    public void loadBackground() {

        String imageId = LockPreferences.getImageId();
        if (!TextUtils.isEmpty(imageId)) {
            ImageLoader.getInstance().loadImage("drawable://" + Integer.valueOf(imageId), new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onLoadingComplete(String imageUri, View view,
                                               Bitmap loadedImage) {
                    if (backgroundView != null) {
                        backgroundView.setBackgroundDrawable(new BitmapDrawable(getResources(),
                                loadedImage));
                    }
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }

            });
        }
        // load background from choose photo
        String imagePath = LockPreferences.getImagePath();
        if (!TextUtils.isEmpty(imagePath)) {
            ImageLoader.getInstance().loadImage("file:///" + imagePath, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                               Bitmap loadedImage) {
                    if (backgroundView != null) {
                        backgroundView.setBackgroundDrawable(new BitmapDrawable(getResources(),
                                loadedImage));
                    }
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }

            });
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; when it is not found, the
     * result stays 0 and the padding collapses to none.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * With isUnlock false, the sound and effect are skipped but the view is still detached. Each
     * unlock creates a new MediaPlayer and releases it on completion, and create returns null when
     * the sound cannot be prepared. After detaching, the blur is hidden and the pager is put back
     * on page 1, so the next attach starts at rest.
     */
    public void handleUnlock(boolean isUnlock) {

        if (isUnlock) {
            if (LockPreferences.isUnlockSoundEnabled()) {
                final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.unlock);
                if (mp != null) {
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                }
            }
            if (LockPreferences.isUnlockEffectEnabled()) {
                UnlockEffect.play(getApplicationContext());
            }
        }

        detachLockView();

        // reset view
        blurView.setVisibility(View.GONE);
        viewPager.setCurrentItem(1);

    }

}
