/*
 * Stand-in for the analytics service, which is not rebuilt here: it sends nothing and only writes
 * each call to the log.
 */
package com.mivorio.dev5592.app255971;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void init(Context context) {
        Log.d(TAG, "init");
    }

    public static void startScreen(Activity activity, String name) {
        Log.d(TAG, "start screen " + name);
    }

    public static void stopScreen(Activity activity) {
        Log.d(TAG, "stop screen " + activity.getClass().getSimpleName());
    }

    /** Label may be null. */
    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }

    public static void logUsage(String feature) {
        Log.d(TAG, "usage " + feature);
    }
}
