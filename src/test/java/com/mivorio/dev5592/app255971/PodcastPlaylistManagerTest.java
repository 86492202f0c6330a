/*
 * Drives the playlist manager service by calling its handler directly with the EXPAND, LOAD and
 * CANCEL intents that the podcast activity builds, against a feed served on port 8766 from
 * stubs/feeds/podcast. Before each test the host is started, a local receiver is registered for
 * the manager's five broadcast actions and the service is created; teardown undoes these. Received
 * broadcasts collect in a list, so a test can check their order by short action name and read
 * extras from the last one. An expand saves the playlist file, which later loads read back, find
 * too old or find broken, and the play test sends its load through an audio service's
 * PendingIntent.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager driven by the intents Podcast9923 sends (EXPAND, SAVE, LOAD) against the
 * feed that the stand-in host serves on 8766, as the start command serves it.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastPlaylistManagerTest {

    /**
     * Prefix shared by the manager's actions and broadcasts; actions() cuts exactly this many
     * characters, so a broadcast reads as broadcast.PLAYLIST_SAVED and the like.
     */
    private static final String PFX = "com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager.";
    /**
     * Prefix of every extra key the manager is sent or sends back, such as FILENAME, STATUS and
     * PLAYLIST_ID.
     */
    private static final String EX = "com.mivorio.dev5592.app255971.PlaylistManager.extra.";
    /**
     * The file that expand() saves under and load() reads; one test overwrites it with broken JSON
     * through openFileOutput.
     */
    private static final String FILENAME = "Podcast9923_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received since the last clear, in arrival order; tests clear it between
     * phases so the action list covers only the later step.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Created fresh before each test and destroyed after it; intents reach its instance directly
     * rather than through the IntentService queue.
     */
    private ServiceController<Podcast9923_PlaylistManager> controller;

    @Before
    public void setUp() throws Exception {
        // Served before the service is created, so an expand can fetch the feed.
        FeedHost.serve(8766, new File("stubs/feeds/podcast"));
        IntentFilter filter = new IntentFilter(PFX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PFX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PFX + "broadcast.PLAYLIST_SAVED");
        filter.addAction(PFX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PFX + "broadcast.ERROR");
        // A filter matches only if it holds every category the intent carries, so adding DEFAULT
        // lets broadcasts with that category through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(Podcast9923_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
        FeedHost.stop(8766);
    }

    /** What the IntentService's worker does with a request, here on the test's thread. */
    private void handle(Intent intent) {
        // Runs synchronously on the test thread, so the request is done when it returns; idling
        // the main looper then delivers local broadcasts, which LocalBroadcastManager queues for
        // that looper.
        controller.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As Podcast9923.expandPlaylist does (its builder is made from the activity, whose class name is the id). */
    private void expand() {
        Intent i = new Intent(PFX + "action.EXPAND", null, context, Podcast9923_PlaylistManager.class);
        // The id is the activity's class name, which the EXPANDED broadcast later carries back as
        // PLAYLIST_ID.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.mivorio.dev5592.app255971.Podcast9923", "podcast");
        builder.folder = "Podcast9923/podcast_playlist_31";
        builder.expandType = Playlist.ExpandType.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev5592.app255971.Podcast9923_Episode";
        // The intent carries no playlist, so the builder's settings reach the manager only through
        // this static current playlist.
        Podcast9923_PlaylistManager.setCurrentPlaylist(builder.build());
        // Four parallel array resources describing the tracks; the first test checks that their
        // types and files make the list expandable.
        i.putExtra(EX + "FILES_RES_ID", R.array.Podcast9923_track_files);
        i.putExtra(EX + "TITLES_RES_ID", R.array.Podcast9923_track_titles);
        i.putExtra(EX + "DESCRIPTIONS_RES_ID", R.array.Podcast9923_track_descriptions);
        i.putExtra(EX + "TRACK_TYPES_RES_ID", R.array.Podcast9923_track_types);
        i.putExtra(EX + "FILENAME", FILENAME);
        // Asks the manager to save right after expanding, which is why an expand yields
        // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
        i.putExtra(EX + "SAVE_AFTER_EXPANDING", true);
        handle(i);
    }

    /** As Podcast9923.loadPlaylist does. */
    private void load(long maxAgeMillis) {
        Intent intent = new Intent(PFX + "action.LOAD", null, context, Podcast9923_PlaylistManager.class);
        intent.putExtra(EX + "FILENAME", FILENAME);
        // Oldest age, in milliseconds, at which the saved file still loads; an older file gives a
        // STALE status instead.
        intent.putExtra(EX + "MAX_AGE_MILLISECS", maxAgeMillis);
        handle(intent);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Every action in the filter begins with PFX, so removing its length leaves names such
            // as broadcast.ERROR.
            actions.add(intent.getAction().substring(PFX.length()));
        }
        return actions;
    }

    private Intent lastBroadcast() {
        // Throws when nothing was received, which fails the test where the broadcast was expected.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void expandTurnsTheServedFeedIntoItsEpisodesAndLoadReadsBackTheSavedPlaylist() {
        // Precondition for expand: without it the rest of the test would not show expansion at
        // all.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast9923_track_types, R.array.Podcast9923_track_files));
        expand();
        assertEquals(java.util.Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistStatus.SAVED, Podcast9923_PlaylistManager.readStatus(controller.get()));
        Playlist expanded = Podcast9923_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.mivorio.dev5592.app255971.Podcast9923", broadcasts.get(0).getStringExtra(EX + "PLAYLIST_ID"));
        assertEquals("Example Podcast", expanded.title);
        assertEquals("Example Author", expanded.author);
        assertEquals("A small podcast served on this machine.", expanded.description);
        assertEquals("http://localhost:8766/cover.png", expanded.imageUrl);
        // The feed's two episodes, then the plain track and the asset.
        assertEquals(4, expanded.size());
        // Each field of the first item comes from the served feed, including its duration and date
        // text, which the load below must keep unchanged.
        AudioItem episode = expanded.getItem(0);
        assertEquals("Episode 2: Going on", episode.title);
        assertEquals("The second episode.", episode.description);
        assertEquals("Tue, 08 Dec 2026 10:00:00 +0000", episode.date);
        assertEquals("http://localhost:8766/episode2.mp3", episode.uri);
        assertEquals(3723, episode.duration);
        assertEquals("Example Author", episode.author);
        assertEquals(95, expanded.getItem(1).duration);
        // Item 2 is the plain track from the resources, placed after the feed's two episodes, with
        // its file resolved against the same host.
        assertEquals("http://localhost:8766/welcome.mp3", expanded.getItem(2).uri);
        assertEquals("Welcome", expanded.getItem(2).title);

        broadcasts.clear();
        // With the in-memory playlist cleared, a non-null current playlist after the load can only
        // have come from the saved file.
        Podcast9923_PlaylistManager.setCurrentPlaylist(null);
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, well above the age of the file just saved,
        // so the status is FRESH.
        load(1000 * 60 * 60 * 24);
        assertEquals(java.util.Arrays.asList("broadcast.PLAYLIST_LOADED"), actions());
        assertEquals(PlaylistStatus.FRESH, Podcast9923_PlaylistManager.readStatus(controller.get()));
        Playlist loaded = Podcast9923_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals(4, loaded.size());
        assertEquals("Example Podcast", loaded.title);
        assertEquals(3723, loaded.getItem(0).duration);
        assertEquals("Tue, 08 Dec 2026 10:00:00 +0000", loaded.getItem(0).date);
    }

    @Test
    public void loadOfAMissingOrStaleFileIsNotLoadedWithItsStatus() throws Exception {
        // No file has been saved yet, so even with a limit of 0 the status reports the absent file
        // rather than its age.
        load(0);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", actions().get(0));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EX + "STATUS"));

        expand();
        // Sleeping 5 ms makes the saved file older than the 1 ms limit below, so load(1) reports
        // STALE; on a fast run the file could otherwise be under 1 ms old.
        Thread.sleep(5);
        broadcasts.clear();
        load(1);
        assertEquals(java.util.Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", lastBroadcast().getStringExtra(EX + "STATUS"));

        // A file that is no playlist can't be read.
        java.io.FileOutputStream out = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
        // An object whose timestamp is never closed: reading it fails, so the status is
        // ERROR_LOADING rather than STALE even with a limit of 0.
        out.write("{\"timestamp\": 1".getBytes("UTF-8"));
        out.close();
        broadcasts.clear();
        load(0);
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EX + "STATUS"));
    }

    @Test
    public void aCancelledManagerLoadsNothing() {
        expand();
        // A cancel is acted on as it is started.
        controller.get().onStartCommand(new Intent(PFX + "action.CANCEL", null, context, Podcast9923_PlaylistManager.class), 0, 1);
        broadcasts.clear();
        load(0);
        assertEquals(java.util.Arrays.asList("broadcast.ERROR"), actions());
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EX + "STATUS"));
    }

    @Test
    public void aPlayIntentWithoutItsPlaylistLoadsItAndPlays() {
        expand();
        String episode = "http://localhost:8766/episode1.mp3";
        // Robolectric's MediaInfo takes a duration and a preparation delay, so the shadow player
        // can prepare this episode with a 5000 ms length and no wait.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // What Podcast9923.createPlayIntent builds, e.g. as a download's AUTOPLAY_INTENT.
        Intent play = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, context, AudioService.class);
        // Index 1 is the second playlist item, whose uri is checked once playback starts.
        play.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", 1);
        play.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
        play.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_ID", "com.mivorio.dev5592.app255971.Podcast9923");
        Intent loadIntent = Podcast9923_PlaylistManager.createLoadIntent(context, FILENAME);
        // Wrapped as a PendingIntent so the audio service can start the manager itself;
        // IdGenerator.next() supplies the request code.
        play.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        audio.get().onStartCommand(play, 0, 1);
        // Before the playlist arrives the service is loading, not playing.
        assertTrue(audio.get().isLoading());

        // The load request that the service sent through the PendingIntent.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Sending the PendingIntent is recorded as a started service; other services started
        // meanwhile are skipped until the manager's LOAD request.
        while (sent != null && !(PFX + "action.LOAD").equals(sent.getAction())) {
            sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(sent);
        // The manager handles the request the audio service sent, which loads the saved file and
        // broadcasts the result.
        handle(sent);
        assertEquals(PlaylistStatus.FRESH, Podcast9923_PlaylistManager.readStatus(controller.get()));
        // Idles again so that work queued during the previous idle also runs before playback is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.get().isPlaying());
        assertEquals(episode, audio.get().getCurrentItem().uri);
        audio.destroy();
    }
}
