package com.mivorio.dev5592.app255971;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Starts a screen after the interstitial ad, if one shows.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void start(Activity activity, Intent intent) throws ActivityNotFoundException {
        AdLoader.showInterstitial(activity, new IntentAction(activity, intent));
    }
}
