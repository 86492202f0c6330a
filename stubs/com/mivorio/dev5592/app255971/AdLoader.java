/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads, and an interstitial
 * runs at once the action that it wraps.
 */
package com.mivorio.dev5592.app255971;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** A banner into the layout; nothing is shown. */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement, boolean refresh) {
    }

    public static void showInterstitial(Activity activity, IntentAction action) {
        action.run();
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
