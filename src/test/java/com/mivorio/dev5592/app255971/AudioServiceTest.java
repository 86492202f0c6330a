/*
 * Drives AudioService through Robolectric's shadow MediaPlayer and checks which track plays after
 * each end of track under each repeat mode. setUp registers every URI as a 10000 ms source that
 * takes 100 ms to prepare, records the player's local broadcasts into a shared list, answers the
 * player's bind to the cache service, then binds the player, gives it the playlist and marks it
 * active. Commands go in through send, which calls onStartCommand directly. Time moves only
 * through runFor, which idles the main looper, so prepare and completion callbacks fire only
 * there.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven as the podcast screens drive it: bound for its ServiceBinder, handed the
 * playlist, then started with the audio.action.* intents. Robolectric's MediaPlayer plays the
 * registered sources for their given durations.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix from which every action, broadcast and extra name in this test is built.
     */
    private static final String X = "com.mivorio.dev5592.app255971.";
    private static final String[] URIS = {
        "http://localhost:8766/episode2.mp3", "http://localhost:8766/episode1.mp3", "http://localhost:8766/welcome.mp3"};
    /**
     * The shadow player reports each source as this long; the test waits in sums of this and the
     * preparation time.
     */
    private static final int DURATION_MS = 10000;
    /**
     * Looper time the shadow player takes before reporting a source prepared.
     */
    private static final int PREPARATION_MS = 100;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver gets, in arrival order; states and last read from this list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Registering each URI before the player sets it as its data source gives the shadow
        // player the duration and preparation delay to play it with.
        for (String uri : URIS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARATION_MS));
        }
        IntentFilter filter = new IntentFilter(X + "broadcast.STATE_CHANGED");
        filter.addAction(X + "broadcast.POSITION_CHANGED");
        filter.addAction(X + "broadcast.TRACK_CHANGED");
        filter.addAction(X + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(X + "broadcast.ERROR");
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        playlist = new Playlist.PlaylistBuilder("com.mivorio.dev5592.app255971.Podcast9923", "podcast")
                .addTracks(URIS, new String[] {"Two", "One", "Welcome"}, new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"})
                .build();
        // The cache service that AudioService binds to look up downloaded copies.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // Any bind to AudioCacheService is answered in-process with a ServiceBinder around the
        // already created cache service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), new ServiceBinder<>(cacheController.get()));
        // As Podcast9923.onStart and its ServiceConnection do.
        Intent bind = new Intent(X + "audio.action.START", null, context, AudioService.class);
        // The same player type 2 is set again on the service below and on every indexed command
        // built in send.
        bind.putExtra(X + "extra.PLAYER_TYPE", 2);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind is called directly instead of through bindService, and the binder's serviceRef
        // yields the service instance the tests talk to.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(bind);
        service = (AudioService) binder.serviceRef.get();
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setActive(true);
        // Runs whatever setup posted to the main looper without moving the clock forward.
        runFor(0);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
        cacheController.destroy();
    }

    /**
     * A trackIndex or seekTo below zero leaves its extra out; for example send("PLAY", 0, -1)
     * gives audio.action.PLAY with TRACK_INDEX 0 and PLAYER_TYPE 2 but no SEEK_TO.
     */
    private void send(String action, int trackIndex, int seekTo) {
        Intent intent = new Intent(X + "audio.action." + action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(X + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(X + "extra.PLAYER_TYPE", 2);
        }
        if (seekTo >= 0) {
            intent.putExtra(X + "extra.SEEK_TO", seekTo);
        }
        // Every command is passed as start id 1.
        service.onStartCommand(intent, 0, 1);
    }

    private void runFor(int ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast in the order received.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((X + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(X + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Scans all recorded broadcasts and keeps the latest one with the given action; returns null
     * if there is none.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((X + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void advancesAtTheEndOfATrackByTheRepeatMode() {
        send("PLAY", 0, -1);
        // 100 ms to prepare track 0, 10000 ms to play it, then 100 ms to prepare track 1: after
        // 10200 ms track 1 is playing.
        runFor(PREPARATION_MS + DURATION_MS + PREPARATION_MS);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(X + "extra.TRACK_INDEX", -1));

        // With ONE_TRACK the end of track 1 starts track 1 again, so the index stays 1 and
        // playback goes on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        runFor(DURATION_MS + PREPARATION_MS);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, NEXT moves to track 2, the last one; when it ends there is no next
        // track, so playback stops on index 2.
        send("NEXT", -1, -1);
        runFor(PREPARATION_MS + DURATION_MS + PREPARATION_MS);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last track wraps to track 0.
        send("PLAY", 2, -1);
        runFor(PREPARATION_MS + DURATION_MS + PREPARATION_MS);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

}
