package com.mivorio.dev5592.app255971;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity start held back until an interstitial has been shown.
 */
public class IntentAction implements Runnable {

    private final Activity activity;

    private final Intent intent;

    public IntentAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
