/*
 * Checks the episode list built from the feed the driver serves on 8766: its rows after the first
 * open, a refresh that fetches a changed copy of the feed, and a second open that reads the saved
 * playlist without fetching. The driver's startedServices log shows whether the playlist manager's
 * expand action ran, and clearing that log before a step limits the check to that step.
 */
package com.mivorio.dev5592.app255971;

import static com.mivorio.dev5592.app255971.Podcast9923Driver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The episode list (Podcast9923) opened from the home screen, its playlist from the feed served
 * on 8766.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast9923ListTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Podcast9923Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Podcast9923Driver();
    }

    @After
    public void tearDown() {
        driver.tearDown();
    }

    @Test
    public void showsTheEpisodesExpandedFromTheFeed() throws Exception {
        Podcast9923 list = driver.openList();
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 2: Going on", text(driver.row(list, 0), R.id.title_text));
        // The date text is matched against a pattern that allows three day values rather than
        // compared exactly.
        assertTrue(text(driver.row(list, 0), R.id.date_text).matches("December [789], 2026"));
        assertEquals("Episode 1: Starting", text(driver.row(list, 1), R.id.title_text));
        assertEquals("Welcome", text(driver.row(list, 2), R.id.title_text));
        assertTrue(driver.serviceActions().contains("Podcast9923.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Podcast9923 list = driver.openList();
        // The feed and its episodes are copied to a temporary folder, one title is rewritten
        // there, and that folder is served on 8766, so only a refresh that fetches again can show
        // the new title.
        File feed = temp.newFolder("feed");
        for (String name : new String[] {"podcast.xml", "episode1.mp3", "episode2.mp3"}) {
            Files.copy(new File("stubs/feeds/podcast", name).toPath(), new File(feed, name).toPath());
        }
        Path xml = new File(feed, "podcast.xml").toPath();
        Files.write(xml, new String(Files.readAllBytes(xml), "UTF-8").replace("Episode 2: Going on", "Episode 2: Renamed").getBytes("UTF-8"));
        FeedHost.serve(8766, feed);
        // Cleared so that serviceActions lists only what the refresh runs; the check below expects
        // exactly one expand action.
        driver.startedServices.clear();

        shadowOf(list).clickMenuItem(R.id.refresh);
        driver.pump();
        assertEquals(Arrays.asList("Podcast9923.PlaylistManager.action.EXPAND"), driver.serviceActions());
        assertEquals("Episode 2: Renamed", text(driver.row(list, 0), R.id.title_text));
        // Reading the status from the manager confirms that the refreshed playlist was saved as
        // well as shown.
        assertEquals(PlaylistStatus.SAVED, Podcast9923_PlaylistManager.readStatus(list));
    }

    @Test
    public void reopenedListLoadsTheSavedPlaylistWithoutFetching() throws Exception {
        // Finishing the first list and pumping lets any service it starts run before the host is
        // stopped.
        driver.openList().finish();
        driver.pump();
        FeedHost.stop(8766);
        driver.startedServices.clear();
        // The manager's static current playlist is cleared, so the reopened list can't take the
        // episodes from memory; with the host stopped, its four rows must come from the saved
        // playlist.
        Podcast9923_PlaylistManager.setCurrentPlaylist(null);

        Podcast9923 list = driver.openList();
        assertFalse(driver.serviceActions().contains("Podcast9923.PlaylistManager.action.EXPAND"));
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 1: Starting", text(driver.row(list, 1), R.id.title_text));
    }
}
