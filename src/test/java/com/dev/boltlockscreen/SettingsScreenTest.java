/*
 * Robolectric tests of the settings side. They cover LockSettingActivity opened fully set up
 * (switches, PIN dialogs, overlay-permission path, timeout and tip fields, link buttons,
 * back-press dialog) and ThemeActivity's apply button. Tests act only through clicks and activity
 * results. They read outcomes back through AppPrefs or LockPreferences, the same store the lock
 * side reads, or through the shadows' records of started services, activities, toasts and dialogs.
 * open() builds a fresh activity on every call, so a test can reopen the screen to see saved
 * state.
 */
package com.dev.boltlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @After
    public void tearDown() {
        // Destroyed after each test so that the next application's init of the shared loader takes
        // effect.
        ImageLoader.getInstance().destroy();
    }

    private static LockSettingActivity open() {
        return Robolectric.buildActivity(LockSettingActivity.class).setup().get();
    }

    private static void click(View view) {
        // Each click drains the main looper, so posted work such as dialogs and toasts is done
        // before the assertions.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shownImage(Activity activity, int id) {
        // Switch images are compared by the resource id their drawable was created from, for
        // example switch_on versus switch_off.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void enter(IOSPasscodeView pad, String pin) {
        for (char digit : pin.toCharArray()) {
            pad.findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    private static String title(IOSPasscodeView pad) {
        // The pad's first child is its title text, which names the current step.
        return ((TextView) pad.getChildAt(0)).getText().toString();
    }

    private static void answerPermissionDialog(int button) {
        // The latest alert dialog is taken to be the permission explanation the switch just
        // raised.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the app binds the lock service
    }

    @Test
    public void opensWithSavedSettings() {
        AppPrefs.setUnlockTip("Hello");
        AppPrefs.setTimeoutSeconds("30");
        AppPrefs.setSoundEnabled(false);
        AppPrefs.setStatusBarEnabled(true);
        AppPrefs.setPasscodeEnabled(true);
        LockSettingActivity activity = open();
        // Saved text and switches show on open. Vibration and free memory were not written here,
        // so they show their defaults of on and off.
        assertEquals("Hello", ((EditText) activity.findViewById(R.id.edittext_unlocktips)).getText().toString());
        assertEquals("30", ((EditText) activity.findViewById(R.id.time_timeout)).getText().toString());
        assertEquals(R.drawable.switch_off, shownImage(activity, R.id.lock_sound));
        assertEquals(R.drawable.switch_on, shownImage(activity, R.id.lock_vibration));
        assertEquals(R.drawable.switch_on, shownImage(activity, R.id.status_bar));
        assertEquals(R.drawable.switch_off, shownImage(activity, R.id.free_memory));
        assertEquals(R.drawable.switch_on, shownImage(activity, R.id.enable_passcode));
        assertEquals(R.drawable.switch_off, shownImage(activity, R.id.enable_lockscreen));
        assertTrue(activity.findViewById(R.id.adView2) instanceof AdView);
    }

    @Test
    public void lockSwitchStartsAndStopsMyService() {
        // With the permission already granted, the switch acts at once: turning it on starts
        // MyService and turning it off stops it.
        ShadowSettings.setCanDrawOverlays(true);
        LockSettingActivity activity = open();
        click(activity.findViewById(R.id.enable_lockscreen));
        assertTrue(AppPrefs.isLockscreenEnabled());
        assertEquals(R.drawable.switch_on, shownImage(activity, R.id.enable_lockscreen));
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        click(activity.findViewById(R.id.enable_lockscreen));
        assertFalse(AppPrefs.isLockscreenEnabled());
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void overlayPermissionIsAskedDeclinedMissingAndGranted() {
        LockSettingActivity activity = open();
        String notGranted = activity.getString(R.string.not_grant_permission);
        // Without the permission, the click raises the explanation dialog. Declining leaves the
        // lock off and shows the not-granted toast.
        click(activity.findViewById(R.id.enable_lockscreen));
        answerPermissionDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(notGranted, ShadowToast.getTextOfLatestToast());
        assertFalse(AppPrefs.isLockscreenEnabled());

        click(activity.findViewById(R.id.enable_lockscreen));
        // Agreeing opens the system overlay page for this package. Returning with the permission
        // still missing shows the same toast and leaves the lock off.
        answerPermissionDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());
        ShadowToast.reset();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(notGranted, ShadowToast.getTextOfLatestToast());
        assertFalse(AppPrefs.isLockscreenEnabled());

        click(activity.findViewById(R.id.enable_lockscreen));
        answerPermissionDialog(DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(activity).getNextStartedActivityForResult();
        // The grant is set before the result arrives, because the result is judged by
        // canDrawOverlays rather than by the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(AppPrefs.isLockscreenEnabled());
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void changePinAsksOldThenNewAndConfirmation() {
        LockSettingActivity activity = open();
        click(activity.findViewById(R.id.btnChangePin));
        Dialog dialog = ShadowDialog.getLatestDialog();
        IOSPasscodeView pad = (IOSPasscodeView) dialog.findViewById(R.id.passcodeView);
        // With no PIN saved, the old-PIN step is skipped: the dialog asks for the new PIN, then
        // the confirmation. A mismatched confirmation stays on the confirm step after a toast, so
        // the next 1234 completes it.
        assertEquals("Enter New Pin Code", title(pad));
        enter(pad, "1234");
        assertEquals("Enter Confirm Pin Code", title(pad));
        enter(pad, "1235");
        assertEquals("Pass code not match, please try again!", ShadowToast.getTextOfLatestToast());
        enter(pad, "1234");
        // The stored value is checked as an exact string, so any change to how the screen encodes
        // a PIN breaks this assertion.
        assertEquals("ec6a6536ca304edf844d1d248a4f08dc", AppPrefs.getPasscode());
        assertTrue(AppPrefs.isPasscodeEnabled());
        assertFalse(dialog.isShowing());

        click(activity.findViewById(R.id.btnChangePin));
        // The pad found earlier is checked again, so the button reuses the same dialog. Now that a
        // PIN exists, the old PIN is asked for first and a wrong one is refused with a toast.
        assertEquals("Enter Old Pin Code", title(pad));
        enter(pad, "5678");
        assertEquals("Wrong pass code, please try again!", ShadowToast.getTextOfLatestToast());
        enter(pad, "1234");
        assertEquals("Enter New Pin Code", title(pad));
        enter(pad, "5678");
        enter(pad, "5678");
        assertEquals("1f5542dc6ea1c62f6d35786cc684262d", AppPrefs.getPasscode());
    }

    @Test
    public void passcodeSwitchAsksForPinAndClearsIt() {
        LockSettingActivity activity = open();
        click(activity.findViewById(R.id.enable_passcode));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Backing out of the PIN dialog without entering a PIN leaves the passcode off.
        click(dialog.findViewById(R.id.iv_toolbar_back));
        assertFalse(AppPrefs.isPasscodeEnabled());
        assertEquals(R.drawable.switch_off, shownImage(activity, R.id.enable_passcode));

        AppPrefs.setPasscode("ec6a6536ca304edf844d1d248a4f08dc");
        AppPrefs.setPasscodeEnabled(true);
        activity = open();
        click(activity.findViewById(R.id.enable_passcode));
        // With a PIN saved, turning the switch off clears both the switch and the stored PIN.
        assertFalse(AppPrefs.isPasscodeEnabled());
        assertNull(AppPrefs.getPasscode());
        click(activity.findViewById(R.id.enable_passcode));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // no PIN is left, so a new one is asked for
    }

    @Test
    public void themeApplySavesTheShownWallpaper() throws Exception {
        LockPreferences.setImagePath("/sdcard/photo.jpg");
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The theme pager holds 29 wallpapers. Applying page 4 is expected to save the id of
        // R.drawable.a5 and clear the gallery path set above.
        assertEquals(29, pager.getAdapter().getCount());
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Neighbouring pages are children too. The current page is the one whose left edge
            // equals the current item times the page width, for example 4 × width.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                page = pager.getChildAt(i);
            }
        }
        ImageView image = (ImageView) page.findViewById(R.id.image);
        // Polls up to 5 seconds until the loading view is gone, meaning the image loader has
        // delivered.
        for (long end = System.currentTimeMillis() + 5000;
             page.findViewById(R.id.loading).getVisibility() != View.GONE && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
        assertTrue(image.getDrawable() != null);
        click(page.findViewById(R.id.apply));
        assertEquals(String.valueOf(R.drawable.a5), LockPreferences.getImageId());
        assertNull(LockPreferences.getImagePath());
    }

    @Test
    public void galleryPhotoSavesItsPath() {
        // The reverse of the theme test: a gallery pick must clear the saved image id.
        LockPreferences.setImageId(String.valueOf(R.drawable.a1));
        LockSettingActivity activity = open();
        click(activity.findViewById(R.id.btnThemeGalaxy));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // the host's part: the media store's row for the picked image
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri photo = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The saved path only has to match the pattern: a directory ending in Pictures, then a
        // name starting with photo and ending in .jpg.
        assertTrue(LockPreferences.getImagePath().matches("/.*/Pictures/photo.*\\.jpg"));
        assertNull(LockPreferences.getImageId());
    }

    @Test
    public void switchesFlipTheirImageAndSetting() {
        LockSettingActivity activity = open();
        int[] ids = {R.id.lock_sound, R.id.lock_vibration, R.id.time_format, R.id.status_bar, R.id.free_memory};
        // Each getter reads the key its switch writes. Every switch is flipped once from its
        // current value, and its image follows the new value.
        BooleanSupplier[] settings = {AppPrefs::isSoundEnabled, AppPrefs::isVibrationEnabled,
                AppPrefs::isTimeFormatEnabled, AppPrefs::isStatusBarEnabled, AppPrefs::isFreeMemoryEnabled};
        for (int i = 0; i < ids.length; i++) {
            boolean before = settings[i].getAsBoolean();
            click(activity.findViewById(ids[i]));
            assertEquals(!before, settings[i].getAsBoolean());
            assertEquals(before ? R.drawable.switch_off : R.drawable.switch_on, shownImage(activity, ids[i]));
        }
    }

    @Test
    public void screenTimeoutIsSavedAndWrittenToSystemSettings() throws Exception {
        LockSettingActivity activity = open();
        ((EditText) activity.findViewById(R.id.time_timeout)).setText("");
        // An empty field is refused with a toast.
        click(activity.findViewById(R.id.change_screen_timeout));
        assertEquals("Can't save. Try again !!", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.time_timeout)).setText("30");
        // Saved as the text 30 and written to the system screen-off timeout in milliseconds: 30 ×
        // 1000 = 30000.
        click(activity.findViewById(R.id.change_screen_timeout));
        assertEquals("30", AppPrefs.getTimeoutSeconds());
        assertEquals(30000, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        ((EditText) activity.findViewById(R.id.time_timeout)).setText("9999999");
        // 9999999 is refused with the toast, and neither the saved text nor the system value
        // changes.
        click(activity.findViewById(R.id.change_screen_timeout));
        assertEquals("Can't save. Try again !!", ShadowToast.getTextOfLatestToast());
        assertEquals("30", AppPrefs.getTimeoutSeconds());
        assertEquals(30000, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void unlockTipIsSaved() {
        LockSettingActivity activity = open();
        // An empty tip is refused with the same toast that the timeout field uses.
        click(activity.findViewById(R.id.unlock_tip));
        assertEquals("Can't save. Try again !!", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edittext_unlocktips)).setText("Swipe");
        click(activity.findViewById(R.id.unlock_tip));
        assertEquals("Swipe", AppPrefs.getUnlockTip());
    }

    @Test
    public void linkButtonsStartTheirIntents() {
        LockSettingActivity activity = open();
        // The first button is checked by its action, the security settings screen. The others are
        // checked by the data string of the intent they start.
        int[] ids = {R.id.btnDisableSystemSecurity, R.id.rate_app, R.id.downloadnewapp, R.id.img_share, R.id.rate};
        String[] expected = {Settings.ACTION_SECURITY_SETTINGS,
                "https://play.google.com/store/apps/developer?id=Sample Studio",
                "market://details?id=com.phantom.pikachu.free", "http://share.example/",
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName()};
        for (int i = 0; i < ids.length; i++) {
            click(activity.findViewById(ids[i]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected[i], i == 0 ? started.getAction() : started.getDataString());
        }
    }

    @Test
    public void backShowsRateDialogToRateOrLeave() {
        LockSettingActivity activity = open();
        // Back does not finish directly; it shows RateDialog. Rating opens the store page and
        // leaves the screen open, while exiting finishes it.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog instanceof RateDialog);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
    }
}
