/*
 * Drives the podcast list and episode screens through Podcast9923Driver and checks downloading,
 * playing a download, cancelling and deleting. setUp opens the list through a new driver, and
 * tearDown hands cleanup back to it after each test. Menu items are picked by the numeric ids the
 * screens use, and results are read from the status_text view of a list row or of the episode
 * screen. In the cancel tests, the download and cancel intents are taken in order from
 * driver.otherServices and given to one FileDownloader the test creates, so the cancel reaches the
 * download that is running.
 */
package com.mivorio.dev5592.app255971;

import static com.mivorio.dev5592.app255971.Podcast9923Driver.EPISODE_2;
import static com.mivorio.dev5592.app255971.Podcast9923Driver.PREPARATION_MS;
import static com.mivorio.dev5592.app255971.Podcast9923Driver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads for offline listening, from the list's episode menu and from the episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast9923DownloadTest {

    private Podcast9923Driver driver;
    private Podcast9923 list;

    @Before
    public void setUp() throws Exception {
        driver = new Podcast9923Driver();
        list = driver.openList();
    }

    @After
    public void tearDown() {
        driver.tearDown();
    }

    /**
     * Text of the status_text view in the list row at index.
     */
    private String rowStatus(int index) {
        return text(driver.row(list, index), R.id.status_text);
    }

    private AudioCacheService cache() {
        return driver.cache.get();
    }

    @Test
    public void listMenuDownloadsShowsTheStatusAndDeletes() throws Exception {
        assertTrue(driver.chooseFromRowMenu(list, 0, 12));
        assertEquals("Downloaded", rowStatus(0));
        assertTrue(new File(cache().getFilePath(EPISODE_2)).exists());

        assertTrue(driver.chooseFromRowMenu(list, 0, 19));
        // Deleting finishes asynchronously, so await polls until the file is gone and then until
        // the deletion toast has been shown.
        driver.await(() -> !new File(cache().getFilePath(EPISODE_2)).exists());
        driver.await(() -> "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache().isCached(EPISODE_2));
        assertEquals("Ready", rowStatus(0));
    }

    @Test
    public void listMenuDownloadsAndPlaysTheDownloadedFile() {
        assertTrue(driver.chooseFromRowMenu(list, 0, 11));
        // Gives the player the preparation time of the downloaded episode before checking that it
        // plays.
        driver.advance(PREPARATION_MS);
        AudioService player = driver.player.get();
        assertTrue(player.isPlaying());
        assertEquals(EPISODE_2, player.getCurrentItem().uri);
        // The player reports that it is playing the downloaded copy rather than the stream.
        assertTrue(player.isCachedPlayback());
    }

    @Test
    public void listMenuCancelsARunningDownload() throws Exception {
        driver.holdDownloads = true;
        assertTrue(driver.chooseFromRowMenu(list, 0, 12));
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The first queued intent is the download request; downloadInBackground runs it on
        // downloader and returns the latch later given to finishBackgroundDownload, and until then
        // the row reads Downloading.
        CountDownLatch release = driver.downloadInBackground(downloader, driver.otherServices.remove(0));
        assertEquals("Downloading", rowStatus(0));

        assertTrue(driver.chooseFromRowMenu(list, 0, 13));
        // The next queued intent is the cancel, delivered with start id 2 to the same downloader
        // instance that runs the download.
        downloader.onStartCommand(driver.otherServices.remove(0), 0, 2);
        // Lets the background download end; the row must then read Download cancelled and nothing
        // is cached.
        driver.finishBackgroundDownload(release);
        assertEquals("Download cancelled", rowStatus(0));
        assertFalse(cache().isCached(EPISODE_2));
    }

    @Test
    public void episodeMenuDownloadsWithProgressAndDeletes() throws Exception {
        Podcast9923_Episode episode = driver.openEpisode(list, 0);
        final List<String> shown = new ArrayList<>();
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the status text the episode screen shows at each PROGRESS broadcast.
                shown.add(text(episode, R.id.status_text));
            }
        };
        IntentFilter filter = new IntentFilter(Podcast9923Driver.X + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(episode).registerReceiver(progress, filter);

        shadowOf(episode).clickMenuItem(R.id.download);
        driver.pump();
        LocalBroadcastManager.getInstance(episode).unregisterReceiver(progress);
        // The last progress text must report all 312 bytes of the served episode; on failure the
        // message lists every text shown.
        assertTrue(shown.toString(), shown.get(shown.size() - 1).startsWith("Downloading 312 B of 312 B"));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        // After the download the progress bar is hidden and the delete item is visible in the
        // options menu.
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.delete);
        driver.await(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertFalse(new File(cache().getFilePath(EPISODE_2)).exists());
    }

    @Test
    public void episodeMenuDownloadsAndPlays() {
        Podcast9923_Episode episode = driver.openEpisode(list, 1);
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        // Builds the buttons view's context menu directly so item 11 can be handed to
        // onContextItemSelected.
        episode.findViewById(R.id.buttons).createContextMenu(menu);
        episode.onContextItemSelected(menu.findItem(11));
        driver.advance(PREPARATION_MS);
        AudioService player = driver.player.get();
        assertTrue(player.isPlaying());
        assertEquals(Podcast9923Driver.EPISODE_1, player.getCurrentItem().uri);
        assertTrue(player.isCachedPlayback());
        // Once playback has started, the pause button is shown.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void episodeMenuCancelsARunningDownload() throws Exception {
        Podcast9923_Episode episode = driver.openEpisode(list, 0);
        driver.holdDownloads = true;
        shadowOf(episode).clickMenuItem(R.id.download);
        // pump runs the click's pending work before the queued download intent is taken from
        // otherServices.
        driver.pump();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        CountDownLatch release = driver.downloadInBackground(downloader, driver.otherServices.remove(0));

        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        driver.pump();
        downloader.onStartCommand(driver.otherServices.remove(0), 0, 2);
        driver.finishBackgroundDownload(release);
        assertEquals("Download cancelled", text(episode, R.id.status_text));
    }
}
