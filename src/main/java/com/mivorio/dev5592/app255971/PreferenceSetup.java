package com.mivorio.dev5592.app255971;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

/**
 * Shared setup of the app's preference screens once their XML is loaded.
 */
public final class PreferenceSetup {

    private PreferenceSetup() {
    }

    /**
     * Lays out the screen's preferences without the empty icon space that each one keeps by default.
     */
    public static void apply(PreferenceFragmentCompat fragment) {
        PreferenceGroup screen = fragment.getPreferenceScreen();
        if (screen != null) {
            removeIconSpace(screen);
        }
    }

    private static void removeIconSpace(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            preference.setIconSpaceReserved(false);
            if (preference instanceof PreferenceGroup) {
                removeIconSpace((PreferenceGroup) preference);
            }
        }
    }
}
