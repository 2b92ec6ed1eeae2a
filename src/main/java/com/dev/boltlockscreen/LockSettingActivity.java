/*
 * Runs the lockscreen settings screen. onCreate loads the layout, sends every control to the one
 * onClick dispatcher, then calls loadSettings to copy the stored AppPrefs values into the boolean
 * fields and switch images. Each click handler flips a field, swaps the switch_on or switch_off
 * image and writes the new value to AppPrefs, and onPause writes four of those fields again.
 * Setting a passcode goes through one full-screen dialog, built once, whose callback steps through
 * checking the old pin, entering a new one and confirming it, then stores a double MD5 hex digest.
 * Some actions first pass an overlay-permission check or show an ad through AdManager.
 */
package com.dev.boltlockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ngocbeo1121.iospasscode.IOSPasscodeView;
import com.ngocbeo1121.iospasscode.PasscodeCallback;
import com.passcode.screenlock.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LockSettingActivity extends Activity implements View.OnClickListener {
    
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no instance
     * of this activity is alive.
     */
    private static LockSettingActivity instance;
    Button disableSecurityButton, changePinButton, themeButton, galleryThemeButton, moreAppsButton, changeTimeoutButton, unlockTipButton;
    EditText timeoutEdit, unlockTipEdit;
    ImageView lockSoundView,freeMemoryView, lockVibrationView, timeFormatView, statusBarView;
    Button downloadAppButton;
    private ImageButton rateButton;
    private ImageButton settingButton;
    private ImageButton shareButton;
    RelativeLayout previewLayout;
    ImageView enableLockscreenView, enablePasscodeView; 
    /**
     * In-memory copies of stored flags, filled by loadSettings; onPause writes lockscreen, sound,
     * vibration and time format back to AppPrefs.
     */
    boolean lockscreenEnabled, soundEnabled ,vibrationEnabled, timeFormatEnabled;
    /**
     * savedPasscode holds the stored digest from AppPrefs, not the typed pin; the passcode switch
     * checks it to decide whether enabling must open the setup dialog.
     */
    String savedPasscode, unlockTip;
    /**
     * First entry of a new pin while setting one; null or empty means the next completed entry is
     * that first entry. showPasscodeDialog resets it.
     */
    private String tempPasscode;
    boolean passcodeEnabled;
    /**
     * Becomes true once the old pin has matched, so later entries in the same dialog go to the
     * new-pin and confirm steps instead of being checked again.
     */
    private boolean passcodeVerified;
    
    /**
     * Built lazily by initPasscodeDialog and reused; showPasscodeDialog dereferences it, so init
     * must run first.
     */
    private Dialog passcodeDialog;
    
    // Config variable
    String themeName = "lockscreen1";
    /**
     * Gates the banner load in onCreate and every AdManager.showAd call; when false, wrapped
     * actions run at once.
     */
    private boolean adsEnabled=true;
    
    /**
     * Set just before the preview service starts and consumed by finishUnlessPreviewing.
     */
    private boolean previewing = false;
    
    /**
     * Builds a full-screen dialog that cannot be cancelled, with a visible toolbar back arrow that
     * dismisses it; every completed entry goes to the given callback. Returns null when context is
     * null.
     */
    public static Dialog createPasscodeDialog(Activity context, final PasscodeCallback callback) {
        if (context != null) {
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.set_passcode_layout);
            // With cancel turned off the system back key does nothing here; only the back arrow or
            // code calls dismiss, which fires any dismiss listener set on the dialog.
            dialog.setCancelable(false);
            IOSPasscodeView view = (IOSPasscodeView) dialog.findViewById(R.id.passcodeView);
            ImageView backButton = (ImageView) dialog.findViewById(R.id.iv_toolbar_back);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            view.setEnterPasscodeSmallText("");
            view.setEnterPasscodeText("Enter Pin Code");
            view.resetView();
            view.setCallback(callback);
            
            return dialog;
        }
        return null;
    }
    
    public static LockSettingActivity getInstance() {
        return instance;
    }
    
    /**
     * Asks the PackageManager whether any installed app handles the market: search URI; if so it
     * returns that URI, otherwise the web store URL, so the caller's startActivity has a handler
     * for either form.
     */
    private String getDeveloperUrl(Activity activity, String developerName){
		PackageManager packageManager = activity.getApplicationContext().getPackageManager();
	    Intent intent= new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pub:"+developerName));
	    if (intent.resolveActivity(packageManager) != null) 
	         return "market://search?q=pub:"+developerName;
	    else 
	         return "https://play.google.com/store/apps/developer?id="+developerName;
    }
    
    /**
     * Returns lowercase hex, two characters per digest byte, 32 in all. Masking with 0xFF stops
     * sign extension (byte -1 would give ffffffff) and padding turns 0x0a from "a" into "0a".
     * Returns an empty string if the algorithm is missing. getBytes uses the platform default
     * charset.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Tries the market URI first; if starting it throws, for example because no store app handles
     * it, it retries with the http URL, and a second failure is ignored without any message.
     */
    public static void openPlayStore(Context context, String appId) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (Throwable e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));
            } catch (Throwable ee) {
                // Nothing
            }
        }
    }

    /**
     * Request code 1 is the one onActivityResult matches to read the chosen image's path.
     */
    private void pickImage() {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pick, 1);
    }
    
    /**
     * Resets the flow state on every show. With no stored passcode the prompt asks for a new pin
     * and onPasscodeEntered skips the check; otherwise it asks for the old pin first.
     */
    private void showPasscodeDialog() {
        tempPasscode = null;
        passcodeVerified = false;
        IOSPasscodeView view = (IOSPasscodeView)passcodeDialog.findViewById(R.id.passcodeView);
        view.setEnterPasscodeSmallText("");
        if(TextUtils.isEmpty(AppPrefs.getPasscode())) view.setEnterPasscodeText("Enter New Pin Code");
        else view.setEnterPasscodeText("Enter Old Pin Code");
        passcodeDialog.show();
    }

    private void initPasscodeDialog() {
        if(passcodeDialog == null) {
            passcodeDialog = createPasscodeDialog(this, new PasscodeCallback() {
                @Override
                public void onPasscodeInput(final IOSPasscodeView view, int index, boolean isRightCode) {
                }

                // Has two steps. The first call keeps the entry in tempPasscode and clears the
                // view. The second compares; a match dismisses the dialog and stores the digest,
                // while a mismatch keeps tempPasscode so only the confirmation is retried.
                private void confirmPasscode(final IOSPasscodeView view) {
                    if(TextUtils.isEmpty(tempPasscode)) {
                        tempPasscode = view.getPasscode();
                        view.clearPasscode();
                        view.setEnterPasscodeSmallText("");
                        view.setEnterPasscodeText("Enter Confirm Pin Code");
                    } else {
                        if(tempPasscode.equalsIgnoreCase(view.getPasscode())) {
                            passcodeDialog.dismiss();
                            // Hashes twice: for pin "1234", md5 of "1234" gives a 32-character hex
                            // string, and md5 of that string is what gets stored. The old-pin
                            // check below repeats both steps before comparing.
                            String passcode = md5(md5(tempPasscode));
                            AppPrefs.setPasscodeEnabled(true);
                            AppPrefs.setPasscode(passcode);

                            Toast.makeText(getApplicationContext(), "Set passcode successfully", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Pass code not match, please try again!", Toast.LENGTH_SHORT).show();
                            view.clearPasscode();
                        }
                    }
                }

                @Override
                public boolean onPasscodeEntered(final IOSPasscodeView view) {
                    String passcode = AppPrefs.getPasscode();
                    if (TextUtils.isEmpty(passcode) || passcodeVerified) {
                        confirmPasscode(view);
                    } else {
                        String input = view.getPasscode();
                        String hash = md5(md5(input));

                        // Compares digests exactly. The view is cleared on success and on failure,
                        // so the next entry starts empty, and a wrong pin leaves passcodeVerified
                        // false.
                        if (hash.equals(passcode)) {
                            passcodeVerified = true;
                            view.setEnterPasscodeText("Enter New Pin Code");
                        } else {
                            Toast.makeText(getApplicationContext(), "Wrong pass code, please try again!", Toast.LENGTH_SHORT).show();
                        }
                        view.clearPasscode();
                    }
                    return false;
                }

                @Override
                public void onPasscodeCleared(final IOSPasscodeView v) {
                }

                @Override
                public void onPasscodeCancelled(final IOSPasscodeView v) {
                }

            });
            // On every dismiss this matches the passcode switch and the enabled flag to whether a
            // digest is stored. For example, leaving through the back arrow before confirming a
            // first pin turns the switch back off.
            passcodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(TextUtils.isEmpty(AppPrefs.getPasscode())){
                        AppPrefs.setPasscodeEnabled(false);
                        enablePasscodeView.setImageResource(R.drawable.switch_off);
                        passcodeEnabled = false;
                    } else {
                        AppPrefs.setPasscodeEnabled(true);
                        enablePasscodeView.setImageResource(R.drawable.switch_on);
                        passcodeEnabled = true;
                    }                  
                }
            });
        }
    }

    /**
     * Shows a rationale dialog for a PermissionsDispatcher request: the positive button lets the
     * request proceed and the negative one cancels it.
     */
    void requestPermission(final permissions.dispatcher.PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(this.getString(R.string.ask_permission, getString(R.string.app_name)))
                .setPositiveButton(R.string.allow_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                }).setNegativeButton(R.string.deny_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                }).show();
    }

    void runIfNotNull(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Skips finish only on the first call after a preview started, because the flag is always
     * reset afterwards.
     */
    public void finishUnlessPreviewing() {
        if (!previewing) {
            finish();
        }
        previewing = false;
    }

    void runWithPermission(Runnable callback) {
        PermissionHelper.runWithPermissionCheck(this, callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Called for every result before the request codes are checked, so PermissionHelper sees
        // results from any screen it started.
        PermissionHelper.onActivityResult(this, requestCode);
        // Code 1 comes from pickImage. It reads the file path from the DATA column of the first
        // row, stores it as the background and clears any pending image. The cursor is closed
        // whenever it is non-null, even if it has no rows.
        if(requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                AppPrefs.setBackgroundPath(picturePath);
                AppPrefs.setPendingImage(null);
            }
            if(cursor != null) {
                cursor.close();
            }
        } else if(requestCode == 2 && data != null) {

            passcodeEnabled = true;
            enablePasscodeView.setImageResource(R.drawable.switch_on);
            savedPasscode = AppPrefs.getPasscode();
        }
    }

    @Override
    public void onClick(View v) {
        // Checks each control in turn, with no else, so every if is tested; one click matches only
        // one branch as long as the view IDs differ.
        if (v.getId() == rateButton.getId()) {
			String packageName = getPackageName();
            String url = "https://play.google.com/store/apps/details?id="+packageName;
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(goToMarket);
        }

        if (v.getId() == settingButton.getId()) {
            overridePendingTransition(R.anim.animation, R.anim.animation2);
        }

        if (v.getId() == enableLockscreenView.getId()) {
            // Runs only once the overlay-permission check lets it through. It stores the negated
            // flag first, then flips the field and image and stops or starts MyService to match.
            PermissionHelper.runWithOverlayPermissionCheck(this, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LockSettingActivity.this, MyService.class);
                    AppPrefs.setLockscreenEnabled(!lockscreenEnabled);
                    if(lockscreenEnabled) {
                        enableLockscreenView.setImageResource(R.drawable.switch_off);
                        lockscreenEnabled = false;
                        stopService(intent);
                    } else {
                        lockscreenEnabled = true;
                        enableLockscreenView.setImageResource(R.drawable.switch_on);
                        startService(intent);
                    }
                }
            });
        }
        
        if(v.getId() == disableSecurityButton.getId()) {
            try {
                // Opens the system security settings. Request code 0 matches no branch in
                // onActivityResult, and a failure to launch is only printed.
                startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 0);
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
        
        if(v.getId() ==  changePinButton.getId()) {
            initPasscodeDialog();
            showPasscodeDialog();
        }
        
        if (v.getId() == themeButton.getId()) {
            startActivity(new Intent(this,ThemeActivity.class));
            overridePendingTransition(R.anim.animation,R.anim.animation2); 
        }
        
        if (v.getId() == galleryThemeButton.getId()) {
        	Runnable r = new Runnable() {
				@Override
				public void run() {
					pickImage();
				}
			};
			// When ads are on, the picker runs as the callback passed to showAd; otherwise it runs
			// at once.
			if(adsEnabled){
				AdManager.getInstance().showAd(r);
			} else {
				r.run();
			}
        }
        
        if(v.getId() == lockSoundView.getId()) {
            // showAd gets null, so no action follows the ad; the toggle below runs right away
            // whatever the ad does.
            if(adsEnabled) AdManager.getInstance().showAd(null);
            if(soundEnabled) {
                soundEnabled = false;
                lockSoundView.setImageResource(R.drawable.switch_off);
                AppPrefs.setSoundEnabled(false);
            } else {
                soundEnabled = true;
                lockSoundView.setImageResource(R.drawable.switch_on);
                AppPrefs.setSoundEnabled(true);
            }
        }
        
        if(v.getId() == lockVibrationView.getId()) {
            if(adsEnabled) AdManager.getInstance().showAd(null);
            if(vibrationEnabled) {
                vibrationEnabled = false;
                lockVibrationView.setImageResource(R.drawable.switch_off);
                AppPrefs.setVibrationEnabled(false);
            } else {
                vibrationEnabled = true;
                lockVibrationView.setImageResource(R.drawable.switch_on);
                AppPrefs.setVibrationEnabled(true);
            }
        }

        if(v.getId() == timeFormatView.getId()) {
            if(adsEnabled) AdManager.getInstance().showAd(null);
            if(timeFormatEnabled) {
                timeFormatEnabled = false;
                timeFormatView.setImageResource(R.drawable.switch_off);
                AppPrefs.setTimeFormatEnabled(false);
            } else {
                timeFormatEnabled = true;
                timeFormatView.setImageResource(R.drawable.switch_on);
                AppPrefs.setTimeFormatEnabled(true);
            }
        }
        if(v.getId() == statusBarView.getId()) {
            // Unlike the toggles above, status bar and free memory read their current state
            // straight from AppPrefs and keep no field.
            if(AppPrefs.isStatusBarEnabled()) {
                statusBarView.setImageResource(R.drawable.switch_off);
                AppPrefs.setStatusBarEnabled(false);
            } else {
                statusBarView.setImageResource(R.drawable.switch_on);
                AppPrefs.setStatusBarEnabled(true);
            }
        }
        if(v.getId() == freeMemoryView.getId()) {
            if(AppPrefs.isFreeMemoryEnabled()) {
                freeMemoryView.setImageResource(R.drawable.switch_off);
                AppPrefs.setFreeMemoryEnabled(false);
            } else {
                freeMemoryView.setImageResource(R.drawable.switch_on);
                AppPrefs.setFreeMemoryEnabled(true);
            }
        }
        
        if(v.getId() == this.changeTimeoutButton.getId()) {
            String timeout = this.timeoutEdit.getText().toString();
            // -1 marks a parse failure. The upper bound Integer.MAX_VALUE / 1000 = 2147483 keeps
            // 1000*seconds inside int: "30" writes 30000 ms to SCREEN_OFF_TIMEOUT, while
            // "3000000", "-5" or "abc" give the failure toast.
            int seconds = -1;
            try {
                seconds = Integer.parseInt(timeout);
            } catch (NumberFormatException e) {
                // not a number: nothing is saved
            }
            if(seconds >= 0 && seconds <= Integer.MAX_VALUE / 1000) {
                // Stores the text as typed, so "030" is saved as "030" even though 30 seconds is
                // what gets applied.
                AppPrefs.setTimeoutSeconds(timeout);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000*seconds);
                Toast.makeText(this, "save successfully", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Can't save. Try again !!", Toast.LENGTH_LONG).show();
            }
        }
        
        if(v.getId() == unlockTipButton.getId()) {
            String tip = unlockTipEdit.getText().toString();
            // Only an empty tip is rejected; a tip of spaces alone is still saved.
            if(tip.length() > 0) {
                AppPrefs.setUnlockTip(tip);
                Toast.makeText(this, "save successfully", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Can't save. Try again !!", Toast.LENGTH_LONG).show();
            }
        }
        
        if(v.getId() == moreAppsButton.getId()) {
            String developerAccountName = "Sample Studio";
			String url = getDeveloperUrl(this,developerAccountName);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(goToMarket);
        }
        if(v == downloadAppButton) {
            openPlayStore(this, "com.phantom.pikachu.free");
        }
        // Matches by reference. After the overlay check, and after the ad when ads are on, it sets
        // previewing before starting LockscreenViewService with the preview category, so
        // finishUnlessPreviewing skips its next finish.
        if(v == previewLayout) {
            PermissionHelper.runWithOverlayPermissionCheck(this, new Runnable() {
                @Override
                public void run() {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            previewing = true;
                            Intent intent = new Intent(LockSettingActivity.this, LockscreenViewService.class);
                            intent.addCategory("preview");
                            startService(intent);
                        }
                    };
                    if (adsEnabled) {
                        AdManager.getInstance().showAd(run);
                    } else {
                        run.run();
                    }
                }
            });
            
        }
        // Enabling opens the setup dialog only when no digest is stored. Disabling deletes the
        // digest both in AppPrefs and in savedPasscode, so turning the switch back on asks for a
        // new pin.
        if(v == enablePasscodeView) {
            if(!passcodeEnabled) {
                passcodeEnabled = true;
                enablePasscodeView.setImageResource(R.drawable.switch_on);
                AppPrefs.setPasscodeEnabled(true);

                if(TextUtils.isEmpty(savedPasscode)) {
                    initPasscodeDialog();
                    showPasscodeDialog();
                }

                Toast.makeText(this, "Enable Passcode", Toast.LENGTH_SHORT).show();
            } else {
                passcodeEnabled = false;
                enablePasscodeView.setImageResource(R.drawable.switch_off);
                AppPrefs.setPasscodeEnabled(false);
                AppPrefs.setPasscode(null);
                savedPasscode = null;
                Toast.makeText(this, "Disable Passcode", Toast.LENGTH_SHORT).show();
            }
        }

        if(v == shareButton){
           String shareUrl = "http://share.example/";
           Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
           startActivity(shareIntent);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.lock_screen);
        if(adsEnabled){
        	final AdView adView = (AdView)findViewById(R.id.adView2);
        	AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }
        disableSecurityButton = (Button) findViewById(R.id.btnDisableSystemSecurity);
        changePinButton = (Button) findViewById(R.id.btnChangePin);
        themeButton = (Button) findViewById(R.id.btnTheme);
        enableLockscreenView = (ImageView) findViewById(R.id.enable_lockscreen);
        galleryThemeButton = (Button) findViewById(R.id.btnThemeGalaxy);
        lockSoundView = (ImageView) findViewById(R.id.lock_sound);
        lockVibrationView = (ImageView) findViewById(R.id.lock_vibration);
        moreAppsButton = (Button) findViewById(R.id.rate_app);
        changeTimeoutButton = (Button) findViewById(R.id.change_screen_timeout);
        timeoutEdit = (EditText) findViewById(R.id.time_timeout);
        timeFormatView = (ImageView) findViewById(R.id.time_format);
        unlockTipButton = (Button) findViewById(R.id.unlock_tip);
        unlockTipEdit = (EditText) findViewById(R.id.edittext_unlocktips);
        previewLayout = (RelativeLayout) findViewById(R.id.preview);
        enablePasscodeView = (ImageView) findViewById(R.id.enable_passcode);
        statusBarView = (ImageView) findViewById(R.id.status_bar);
        freeMemoryView = (ImageView) findViewById(R.id.free_memory);
        downloadAppButton = (Button) findViewById(R.id.downloadnewapp);
        rateButton = (ImageButton) findViewById(R.id.rate);
        settingButton = (ImageButton) findViewById(R.id.setting);
        shareButton = (ImageButton) findViewById(R.id.img_share);

        rateButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        enableLockscreenView.setOnClickListener(this);
        disableSecurityButton.setOnClickListener(this);
        changePinButton.setOnClickListener(this);
        themeButton.setOnClickListener(this);
        galleryThemeButton.setOnClickListener(this);
        lockSoundView.setOnClickListener(this);
        lockVibrationView.setOnClickListener(this);
        timeFormatView.setOnClickListener(this);
        moreAppsButton.setOnClickListener(this);
        changeTimeoutButton.setOnClickListener(this);
        unlockTipButton.setOnClickListener(this);
        previewLayout.setOnClickListener(this);
        enablePasscodeView.setOnClickListener(this);
        statusBarView.setOnClickListener(this);
        freeMemoryView.setOnClickListener(this);

        downloadAppButton.setOnClickListener(this);
        loadSettings();
    }
    
    void showNotGrantedToast() {
        Toast.makeText(getApplicationContext(), getString(R.string.not_grant_permission), Toast.LENGTH_SHORT).show();
    }

    void showPermissionDenied() {
        Toast.makeText(getApplicationContext(), getString(R.string.not_grant_permission), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads every stored setting into the fields and switch images, and starts MyService when the
     * lockscreen is enabled. Sound and vibration change their image only when off; the on image
     * comes from the layout.
     */
    public void loadSettings() {

        if(!AppPrefs.isPasscodeEnabled()) {
            enablePasscodeView.setImageResource(R.drawable.switch_off);
            passcodeEnabled = false;
        } else {
            enablePasscodeView.setImageResource(R.drawable.switch_on);
            passcodeEnabled = true;
        }
        savedPasscode = AppPrefs.getPasscode();

        lockscreenEnabled = AppPrefs.isLockscreenEnabled();
        unlockTip = AppPrefs.getUnlockTip();
        unlockTipEdit.setText(unlockTip);
        
        if(lockscreenEnabled) {
            enableLockscreenView.setImageResource(R.drawable.switch_on);
            // Start the lockscreen service when it is enabled
            startService(new Intent(LockSettingActivity.this, MyService.class));
        } else {
            enableLockscreenView.setImageResource(R.drawable.switch_off);
        }
        soundEnabled = AppPrefs.isSoundEnabled();
        vibrationEnabled = AppPrefs.isVibrationEnabled();
        timeFormatEnabled = AppPrefs.isTimeFormatEnabled();
        
        if(!soundEnabled) lockSoundView.setImageResource(R.drawable.switch_off);
        if(!vibrationEnabled) lockVibrationView.setImageResource(R.drawable.switch_off);
        
        // When time format is on, the true value is also written back to AppPrefs.
        if (!timeFormatEnabled)
            timeFormatView.setImageResource(R.drawable.switch_off);
            
        else
            AppPrefs.setTimeFormatEnabled(true);
        
        // Load timeout
        timeoutEdit.setText(AppPrefs.getTimeoutSeconds());
        
        if(AppPrefs.isStatusBarEnabled()) {
            statusBarView.setImageResource(R.drawable.switch_on);
        } else {
            statusBarView.setImageResource(R.drawable.switch_off);
        }
        if(AppPrefs.isFreeMemoryEnabled()) {
            freeMemoryView.setImageResource(R.drawable.switch_on);
        } else {
            freeMemoryView.setImageResource(R.drawable.switch_off);
        }
    }
    
    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Writes the four in-memory flags so that stored values follow the last toggles even if a
        // handler's own write was skipped.
        AppPrefs.setLockscreenEnabled(lockscreenEnabled);
        AppPrefs.setSoundEnabled(soundEnabled);
        AppPrefs.setVibrationEnabled(vibrationEnabled);
        AppPrefs.setTimeFormatEnabled(timeFormatEnabled);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On API 23 and above, a missing overlay permission turns the stored lockscreen flag off;
        // the field and image change only once the views are bound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(this)) {
                AppPrefs.setLockscreenEnabled(false);
                if(enableLockscreenView != null) {
                    enableLockscreenView.setImageResource(R.drawable.switch_off);
                    lockscreenEnabled = false;
                }
            }
        }
    }
    
    @Override
    public void onBackPressed() {
    	// Builds a RateDialog with a Holo theme on Honeycomb and above and theme 0 before it;
    	// super is not called, so back does not finish the activity here.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new RateDialog(LockSettingActivity.this,
                    android.R.style.Theme_Holo_Dialog_NoActionBar);
        } else {
            new RateDialog(LockSettingActivity.this, 0);
        }
    }
}
