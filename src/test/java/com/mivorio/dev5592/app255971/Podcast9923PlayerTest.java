/*
 * Opens the podcast list in setUp and drives the bound AudioService from the list's buttons, row
 * menus and options menu, then checks the player's current item and state, the playlist's repeat
 * and shuffle modes and the toasts that announce them. Each press or menu play is followed by
 * PREPARATION_MS on the main looper, so the shadow player has prepared before its state is read.
 * The modes are read from the manager's static current playlist, which the driver's tearDown
 * clears.
 */
package com.mivorio.dev5592.app255971;

import static com.mivorio.dev5592.app255971.Podcast9923Driver.DURATION_MS;
import static com.mivorio.dev5592.app255971.Podcast9923Driver.EPISODE_1;
import static com.mivorio.dev5592.app255971.Podcast9923Driver.EPISODE_2;
import static com.mivorio.dev5592.app255971.Podcast9923Driver.PREPARATION_MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The episode list's player: its buttons, the episode menu's play, and what happens at the end of
 * an episode by the repeat mode.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast9923PlayerTest {

    private Podcast9923Driver driver;
    private Podcast9923 list;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        driver = new Podcast9923Driver();
        // The list is opened here, so every test starts with the playlist expanded and the player
        // bound.
        list = driver.openList();
        player = driver.player.get();
    }

    @After
    public void tearDown() {
        driver.tearDown();
    }

    /**
     * Clicks a list button, then lets preparation time pass, since a started track reports playing
     * only after it.
     */
    private void press(int button) {
        list.findViewById(button).performClick();
        driver.advance(PREPARATION_MS);
    }

    /** Plays the episode from its row's menu ("Play" or "Stream"), as a long press offers. */
    private void playFromRow(int index) {
        // Group 14 is the row's play entry; chooseFromRowMenu returns false when the long-press
        // menu has no entry of that group, which the assertion catches.
        assertTrue(driver.chooseFromRowMenu(list, index, 14));
        driver.advance(PREPARATION_MS);
    }

    @Test
    public void buttonsPauseResumeMoveThroughTheListAndStop() {
        // With no episode chosen yet, play starts the list at its first.
        press(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(EPISODE_2, player.getCurrentItem().uri);

        press(R.id.pause);
        assertTrue(player.isPaused());
        press(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(EPISODE_2, player.getCurrentItem().uri);

        // Next and previous move by one item in the list's order, from the first episode to the
        // second and back.
        press(R.id.next);
        assertTrue(player.isPlaying());
        assertEquals(EPISODE_1, player.getCurrentItem().uri);
        press(R.id.prev);
        assertEquals(EPISODE_2, player.getCurrentItem().uri);

        press(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    @Test
    public void theAssetTrackPlaysFromThePlaylistsFolder() {
        // An asset can't be downloaded, so its menu offers "Play".
        assertTrue(driver.chooseFromRowMenu(list, 3, 15));
        // After preparation the asset plays under its file name, jingle.mp3, rather than a served
        // URL.
        driver.advance(PREPARATION_MS);
        assertTrue(player.isPlaying());
        assertEquals("jingle.mp3", player.getCurrentItem().uri);
    }

    @Test
    public void theNextEpisodePlaysAtTheEndOrTheSameOneWithRepeatOne() {
        playFromRow(0);
        // Advancing by the whole duration (DURATION_MS, 10000 ms for every source) ends the
        // episode; the next one then needs its own preparation time before it plays.
        driver.advance(DURATION_MS);
        driver.advance(PREPARATION_MS);
        assertTrue(player.isPlaying());
        assertEquals(EPISODE_1, player.getCurrentItem().uri);

        // With repeat-one set, the end of the episode starts the same episode again instead of the
        // next.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        driver.advance(DURATION_MS);
        driver.advance(PREPARATION_MS);
        assertTrue(player.isPlaying());
        assertEquals(EPISODE_1, player.getCurrentItem().uri);
    }

    @Test
    public void repeatSetsTheModeAndAnnouncesIt() {
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("Repeating all episodes", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Podcast9923_PlaylistManager.getCurrentPlaylist().repeatMode);
        // The chosen mode is also stored by its enum name under REPEAT_MODE in the shared
        // preferences file named here.
        assertEquals("ALL_TRACKS", list.getSharedPreferences("com.mivorio.dev5592.app255971.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        // The repeat button goes on from the current mode: all, off, one.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Podcast9923_PlaylistManager.getCurrentPlaylist().repeatMode);
    }

    @Test
    public void shuffleSwitchesTheModeAndAnnouncesIt() {
        // Each tap of the shuffle indicator switches between SHUFFLE and SEQUENTIAL and announces
        // the new state in a toast.
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Podcast9923_PlaylistManager.getCurrentPlaylist().shuffleMode);
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Podcast9923_PlaylistManager.getCurrentPlaylist().shuffleMode);

        // The menu entry turns shuffle on directly, from the off state that the second tap left.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Podcast9923_PlaylistManager.getCurrentPlaylist().shuffleMode);
    }
}
