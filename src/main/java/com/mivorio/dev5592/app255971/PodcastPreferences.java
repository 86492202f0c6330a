/*
 * Hosts the podcast settings screen, an activity that puts PodcastPreferencesFragment into its
 * content area, installs a toolbar, and records screen analytics while the screen is visible. The
 * static getDefaultPlayMode lets other code read the stored play mode without this activity
 * running.
 */
package com.mivorio.dev5592.app255971;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE from the default shared preferences, with STREAM when the key is
     * absent; the stored text is parsed with valueOf, so it must match a PlayerType constant
     * name exactly.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType    playbackMode    =   PlayerType.STREAM;
        SharedPreferences   sp  =   PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            playbackMode    =   PlayerType.valueOf(sp.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return playbackMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised here because onCreate always runs before onStart, which starts the screen
        // record.
        Analytics.init(this);

// Set content view.
        setContentView(R.layout.podcast_preferences_layout);
        // replace puts a new fragment into the container each time onCreate runs, including after
        // the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The action bar comes from this toolbar only when the layout provides one.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowCustomEnabled(false);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the settings screen, and the item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
// Record analytics.
        Analytics.startScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Called on every stop, together with ending the analytics screen record begun in onStart.
        AdLoader.onActivityStop(this);

        Analytics.stopScreen(this);
    }

}
