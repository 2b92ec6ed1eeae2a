/* Stand-in for the app's interstitial ad manager: ads are not rebuilt here, so it shows none and runs the action. */
package com.dev.boltlockscreen;

public class AdManager {
    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public void showAd(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
