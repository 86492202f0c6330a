/*
 * Backs the podcast settings screen with the podcast_prefs preference XML and listens for
 * shared-preference changes while resumed. When a key changes, the matching preference is looked
 * up and, if it is a ListPreference, its summary is set to its chosen entry; onResume does the
 * same for the play-mode entry.
 */
package com.mivorio.dev5592.app255971;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Loads podcast_prefs first, then applies PreferenceSetup, then finds the entry stored under
     * DEFAULT_PLAY_MODE, the same key PodcastPreferences.getDefaultPlayMode reads; the cast
     * requires that entry to be a ListPreference.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);

        PreferenceSetup.apply(this);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume so no change callbacks arrive while the screen
        // is paused.
        super.onPause();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on playModePreference having been set by onCreatePreferences before the fragment
        // resumes.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys without a matching preference give null, which fails instanceof, so they and
        // non-list preferences are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }
}
