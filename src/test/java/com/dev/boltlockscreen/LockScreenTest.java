/*
 * Robolectric tests of the lock side, driven the way the device would drive it. A started
 * LockscreenViewService adds its view to the window manager, and each test finds that view as the
 * last window view and checks pages, battery display, background, passcode handling and what
 * unlocking does. start() hands the service's binder to every connection the app has bound, so the
 * service's shown and hidden events reach LockApplication's listener. Settings written through
 * AppPrefs mid-test are expected to reach the running service.
 */
package com.dev.boltlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.ngocbeo1121.iospasscode.IOSPasscodeView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.passcode.screenlock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with the lock switched on; tests that need it off change it
        // themselves.
        AppPrefs.setLockscreenEnabled(true);
        shadowOf(app).clearStartedServices(); // the app binds the lock service when it starts
    }

    @After
    public void tearDown() {
        // The image loader is process-wide, and each test's new application initialises it again.
        ImageLoader.getInstance().destroy();
    }

    /**
     * Runs everything posted to the main looper so far. Assertions after a broadcast, swipe or
     * decode need this first.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the lock service as the screen-off receiver does, with the app bound to it. */
    private LockscreenViewService lock() {
        // Same intent as the screen-off receiver sends, so the service is asked to lock at once.
        return start(new Intent(app, LockscreenViewService.class).putExtra("lock_now", true));
    }

    private LockscreenViewService start(Intent intent) {
        // Order matters: create, then connect, then start command. The listener is therefore
        // registered before the view is shown, and the shown event reaches LockApplication.
        LockscreenViewService service = Robolectric.buildService(LockscreenViewService.class).create().get();
        idle();
        // the host's part: hand the service's binder to the app's connection
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(app, LockscreenViewService.class), service.onBind(null));
        }
        // Flags 0 and start id 1, as for a first start.
        service.onStartCommand(intent, 0, 1);
        idle();
        return service;
    }

    private List<View> windowViews() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private View lockView() {
        List<View> views = windowViews();
        // The lock view is taken as the most recently added window view. This returns null when
        // nothing was added, so callers then fail on their next dereference.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private static void enter(IOSPasscodeView view, String pin) {
        for (char digit : pin.toCharArray()) {
            // Each key of the pad carries its digit as a one-character tag. For example, 1234
            // clicks the keys tagged 1, 2, 3 and 4 in that order.
            view.findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    @Test
    public void screenOffShowsLockViewWithNotification() {
        // MyService is started first because it registers LockScreenReceiver, so the screen-off
        // broadcast below has a receiver.
        MyService myService = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Once MyService has started, the keyguard lock is expected to report disabled.
        assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(LockscreenViewService.class.getName(), serviceIntent.getComponent().getClassName());
        assertTrue(serviceIntent.getBooleanExtra("lock_now", false));
        Intent activityIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), activityIntent.getComponent().getClassName());

        // Built from the exact intent the receiver sent, so the lock_now extra reaches
        // onStartCommand. Unlike lock(), this does not bind the service to the app.
        LockscreenViewService service = Robolectric.buildService(LockscreenViewService.class, serviceIntent)
                .create().startCommand(0, 1).get();
        assertNotNull(lockView().getParent());
        // The lock service is expected to run in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        myService.onDestroy();
    }

    /** Universal Image Loader decodes on its own threads and posts the result. */
    private static Bitmap awaitBackground(View lockView) throws InterruptedException {
        View background = lockView.findViewById(R.id.back_ground_lock);
        // Polls for up to 5 seconds, sleeping 20 ms and draining the looper each round, until the
        // background holds a BitmapDrawable. If none arrives in time, the cast below fails the
        // test.
        for (long end = System.currentTimeMillis() + 5000;
             !(background.getBackground() instanceof BitmapDrawable) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        return ((BitmapDrawable) background.getBackground()).getBitmap();
    }

    private static int pixel(ImageView view) {
        // Two images count as equal when their pixels at (1, 1) match; both helpers read only that
        // one pixel.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }

    private static int pixelOf(int drawable) {
        return ((BitmapDrawable) RuntimeEnvironment.getApplication().getDrawable(drawable)).getBitmap().getPixel(1, 1);
    }

    @Test
    public void lockViewShowsBatteryBackgroundClockAndTip() throws Exception {
        AppPrefs.setUnlockTip("Swipe to unlock");
        AppPrefs.setTimeFormatEnabled(true);
        LockPreferences.setImageId(String.valueOf(R.drawable.a5));
        lock();
        View view = lockView();
        // Sent sticky, as battery changes are, with level 60. The view is expected to show 60% and
        // the icon for battery3.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60));
        idle();
        assertEquals("60%", ((TextView) view.findViewById(R.id.txv_layout_lockscreen_bettery)).getText().toString());
        assertEquals(pixelOf(R.drawable.battery3), pixel((ImageView) view.findViewById(R.id.img_layout_lockscreen_bettery)));

        assertEquals(pixelOf(R.drawable.a5), awaitBackground(view).getPixel(1, 1));

        ViewPager pager = (ViewPager) view.findViewById(R.id.vpg_layout_lockscreen_bettery);
        // The pager opens on page 1, the clock. Page 0, the pad, is already instantiated beside
        // it, so it can be found without swiping.
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(view.findViewById(R.id.passcodeView));
        assertEquals("HH:mm", ((TextClock) view.findViewById(R.id.txv_lock_clock)).getFormat24Hour().toString());
        assertEquals("Swipe to unlock", ((TextView) view.findViewById(R.id.txv_lock_tip)).getText().toString());
    }

    @Test
    public void batteryIconFollowsLevelAndCharging() {
        lock();
        ImageView icon = (ImageView) lockView().findViewById(R.id.img_layout_lockscreen_bettery);
        // Each row is level, plugged and expected icon. Levels 10, 25, 50 and 75 map to battery1
        // through battery4, and a plugged value of 1 shows the charging icon even at level 10.
        int[][] cases = {{10, 0, R.drawable.battery1}, {25, 0, R.drawable.battery2}, {50, 0, R.drawable.battery3},
                {75, 0, R.drawable.battery4}, {10, 1, R.drawable.battery_charging}};
        for (int[] c : cases) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", c[0]).putExtra("plugged", c[1]));
            idle();
            assertEquals("level " + c[0], pixelOf(c[2]), pixel(icon));
        }
    }

    @Test
    public void swipeToPasscodePageUnlocksWithoutPasscode() {
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the shadow of whichever MediaPlayer is created, so the unlock sound can be
        // checked after the swipe.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        // the host's part: a player that knows the sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.unlock), new ShadowMediaPlayer.MediaInfo());
        // Auto-rotate is on before locking. The assertions expect it to be 0 while locked and 1
        // again after unlocking.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        lock();
        View view = lockView();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        // No passcode is enabled, so reaching page 0 alone unlocks. The view leaves the window,
        // and the sound plays and the vibrator runs because both switches default to on.
        swipeToPasscodePage(view);
        assertNull(view.getParent());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(R.raw.unlock, player[0].getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    private static void swipeToPasscodePage(View view) {
        ViewPager pager = (ViewPager) view.findViewById(R.id.vpg_layout_lockscreen_bettery);
        pager.beginFakeDrag();
        // Dragging right by a full page width moves the pager from page 1 to page 0, the pad.
        pager.fakeDragBy(pager.getWidth());
        pager.endFakeDrag();
        idle();
    }

    @Test
    public void rightPinUnlocksThroughBoundServiceAndWrongPinIsRefused() {
        AppPrefs.setPasscodeEnabled(true);
        // The PIN is stored with md5 applied twice, the form the lock view is expected to compare
        // entered digits against.
        AppPrefs.setPasscode(LockSettingActivity.md5(LockSettingActivity.md5("1234")));
        lock();
        View view = lockView();
        swipeToPasscodePage(view);
        // With a passcode enabled, the swipe alone no longer unlocks.
        assertNotNull(view.getParent());
        IOSPasscodeView pad = (IOSPasscodeView) view.findViewById(R.id.passcodeView);
        enter(pad, "0000");
        assertEquals("Wrong pass code, please try again!", ShadowToast.getTextOfLatestToast());
        // A wrong four-digit entry shows the toast and empties the pad for the next try.
        assertEquals("", pad.getPasscode());
        assertNotNull(view.getParent());
        enter(pad, "1234");
        assertNull(view.getParent());
    }

    @Test
    public void withoutSavedPinTheDefaultIs0000() {
        AppPrefs.setPasscodeEnabled(true);
        lock();
        View view = lockView();
        // No swipe is needed because page 0 already exists beside the clock page. With no PIN
        // saved, 0000 unlocks.
        enter((IOSPasscodeView) view.findViewById(R.id.passcodeView), "0000");
        assertNull(view.getParent());
    }

    @Test
    public void settingsReachTheRunningService() throws Exception {
        LockscreenViewService service = lock();
        View view = lockView();
        AppPrefs.setStatusBarEnabled(true);
        // The assertions follow each write with no idle, so the service must apply the status-bar
        // setting as soon as the store changes. With it on, the view is TYPE_PHONE with its own
        // status row hidden and top padding equal to the status bar height. With it off, the view
        // is TYPE_SYSTEM_ERROR with the row shown.
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) view.getLayoutParams()).type);
        assertEquals(View.GONE, view.findViewById(R.id.rl_status_bar).getVisibility());
        assertEquals(service.getStatusBarHeight(), view.getPaddingTop());
        AppPrefs.setStatusBarEnabled(false);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                ((WindowManager.LayoutParams) view.getLayoutParams()).type);
        assertEquals(View.VISIBLE, view.findViewById(R.id.rl_status_bar).getVisibility());

        AppPrefs.setLockscreenEnabled(false);
        // Turning the lock off is expected to take the service out of the foreground, and turning
        // it back on to restore it.
        assertTrue(shadowOf(service).isForegroundStopped());
        AppPrefs.setLockscreenEnabled(true);
        assertFalse(shadowOf(service).isForegroundStopped());

        LockPreferences.setImageId(String.valueOf(R.drawable.a9));
        // A new image id reaches the already open view; the decode is asynchronous, so the test
        // waits for it.
        assertEquals(pixelOf(R.drawable.a9), awaitBackground(view).getPixel(1, 1));
    }

    @Test
    public void previewShowsLockViewAndKeepsSettings() {
        ShadowSettings.setCanDrawOverlays(true);
        LockSettingActivity settings = Robolectric.buildActivity(LockSettingActivity.class).setup().get();
        shadowOf(app).clearStartedServices(); // MyService, as the lock is on
        settings.findViewById(R.id.preview).performClick();
        Intent preview = shadowOf(app).getNextStartedService();
        // The preview button starts the lock service with a preview category instead of lock_now.
        // The test expects the settings screen to survive the resulting shown event.
        assertTrue(preview.hasCategory("preview"));
        start(preview);
        assertNotNull(lockView().getParent());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void lockEventsCloseSettingsAndMainActivity() {
        ShadowSettings.setCanDrawOverlays(true);
        LockSettingActivity settings = Robolectric.buildActivity(LockSettingActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        lock();
        // The shown event finishes only the settings screen. The hidden event after unlocking is
        // what finishes MainActivity.
        assertTrue(settings.isFinishing());
        assertFalse(main.isFinishing());
        swipeToPasscodePage(lockView());
        assertTrue(main.isFinishing());
    }
}
