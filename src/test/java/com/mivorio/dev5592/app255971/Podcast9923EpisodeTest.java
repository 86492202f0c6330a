/*
 * Opens the podcast list through the driver, taps its first row to show the episode screen, and
 * checks what that screen shows and how its buttons, seek bar and stop entry drive the bound
 * AudioService. Each test gets a new driver in setUp, which serves the feed and builds the player
 * and cache, and tearDown stops the screens, services and host so the next test starts afresh.
 */
package com.mivorio.dev5592.app255971;

import static com.mivorio.dev5592.app255971.Podcast9923Driver.EPISODE_2;
import static com.mivorio.dev5592.app255971.Podcast9923Driver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The episode screen (Podcast9923_Episode), opened from the list of the home screen's podcast
 * module, and its player.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast9923EpisodeTest {

    private Podcast9923Driver driver;

    @Before
    public void setUp() throws Exception {
        // Built anew for each test: the constructor serves the feed on 8766 and builds the
        // services, and tearDown stops the host and clears the static playlist and cache maps.
        driver = new Podcast9923Driver();
    }

    @After
    public void tearDown() {
        driver.tearDown();
    }

    @Test
    public void showsTheTappedEpisode() throws Exception {
        // Row 0 is the first episode of the list, episode 2, so the screen reports it as track 1
        // of the playlist's 4 items.
        Podcast9923_Episode episode = driver.openEpisode(driver.openList(), 0);
        assertEquals("Episode 2: Going on", text(episode, R.id.title_text));
        assertEquals("1 of 4", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertEquals("The second episode.", text(episode, R.id.description_text));
        assertEquals("1:02:03", text(episode, R.id.time_total));
    }

    @Test
    public void playsPausesResumesSeeksAndStops() throws Exception {
        Podcast9923_Episode episode = driver.openEpisode(driver.openList(), 0);
        AudioService player = driver.player.get();
        episode.findViewById(R.id.play).performClick();
        // Play takes effect only once the player's preparation time (PREPARATION_MS, 100 ms, which
        // the driver sets for every source) has passed on the main looper, so advance runs that
        // time before the state is read.
        driver.advance(Podcast9923Driver.PREPARATION_MS);
        assertTrue(player.isPlaying());
        assertEquals(EPISODE_2, player.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));

        // Two seconds of playback pass so that the pause position can be checked against 2000 ms.
        driver.advance(2000);
        episode.findViewById(R.id.pause).performClick();
        driver.pump();
        assertTrue(player.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        int pausedAt = player.getPosition();
        assertTrue(pausedAt >= 2000);

        episode.findViewById(R.id.play).performClick();
        driver.pump();
        assertTrue(player.isPlaying());
        assertTrue(player.getPosition() >= pausedAt);
        assertEquals("Streaming", text(episode, R.id.status_text));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag of the thumb would call
        // it; the player then sits at 6000 ms, which the current-time field shows as 0:06.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        driver.pump();
        assertEquals(6000, player.getPosition());
        assertEquals("0:06", text(episode, R.id.time_current));

        // Stop is an options menu entry here; afterwards the play button shows again and the
        // status text is empty.
        shadowOf(episode).clickMenuItem(R.id.stop);
        driver.pump();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("", text(episode, R.id.status_text));
    }
}
