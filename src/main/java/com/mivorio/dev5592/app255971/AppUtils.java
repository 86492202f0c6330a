package com.mivorio.dev5592.app255971;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

/**
 * Lookups in the home screen's module list: a screen's id is its index in activity_000_classes,
 * and its title stands at the same index in activity_000_titles.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The id of the context's own screen, -1 when the home screen does not list it.
     */
    public static int getThemeId(Context context) {
        return getSourceId(context, context.getClass().getName());
    }

    public static int getSourceId(Context context, String activityClassName) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(activityClassName);
    }

    /**
     * The title for an id, or the app's name for an id that the list does not hold.
     */
    public static String getSourceName(Context context, int id) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return id >= 0 && id < titles.length ? titles[id] : context.getString(R.string.app_name);
    }

    public static Intent createIntent(Context context, Class<?> activityClass) {
        return new Intent(context, activityClass);
    }
}
