/*
 * Drives the list's and episode screen's menu entries by group and item id, through driver.select
 * or a long-press menu, and checks what each job leaves behind: default sound URIs, track-info
 * dialogs, share intents, the episode screen for the current track, the play mode setting, and the
 * messages shown on failure. Private list state is read or set by reflection where the screen
 * offers no entry for it. Track-info dialogs are filled off the main thread, so those tests poll
 * with driver.await until the dialog holds the expected view.
 */
package com.mivorio.dev5592.app255971;

import static com.mivorio.dev5592.app255971.Podcast9923Driver.EPISODE_2;
import static com.mivorio.dev5592.app255971.Podcast9923Driver.PREPARATION_MS;
import static com.mivorio.dev5592.app255971.Podcast9923Driver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The list's other menu jobs (set as a sound, track info, share, go to the current track, the
 * settings) and the messages of a feed or a file that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast9923MenuTest {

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

    /**
     * Looks up a view in the dialog Robolectric recorded last, so it is null until the list has
     * shown a dialog with that view.
     */
    private static android.view.View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String dialogText(int id) {
        return ((android.widget.TextView) dialogView(id)).getText().toString();
    }

    /**
     * Reads the list's private playlist field by reflection to reach the item that a menu entry
     * acts on.
     */
    private static Playlist playlistOf(Podcast9923 list) {
        return ReflectionHelpers.getField(list, "playlist");
    }

    @Test
    public void setsAnEpisodeAsRingtoneNotificationSoundAndAlarm() throws Exception {
        Podcast9923 list = driver.openList();
        // The list offers no such entries (its canSet* flags are off); their handlers still run.
        for (String flag : new String[] {"canSetRingtone", "canSetNotificationSound", "canSetAlarmSound"}) {
            ReflectionHelpers.setField(list, flag, true);
        }
        // The write permission, the media store provider and the settings app-op are all in place
        // before any entry is chosen, because pump runs each ringtone service at once inside
        // select.
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        setMayWriteSettings(true);
        // select builds the menu item itself, so groups 1, 2 and 3 run even though no menu shows
        // them; each starts one SetRingtoneService.
        driver.select(list, 1, 0);
        driver.select(list, 2, 1);
        driver.select(list, 3, 2);

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // The count scans the driver's startedServices log, which holds every service intent pump
        // has run in this test.
        assertEquals(3, count(SetRingtoneService.class));
        for (int type : types) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(list, type));
        }
    }

    private void setMayWriteSettings(boolean allowed) {
        // Allowed maps to MODE_ALLOWED and denied to MODE_ERRORED; only true is passed in this
        // file.
        shadowOf((AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), driver.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private int count(Class<?> service) {
        int count = 0;
        for (Intent intent : driver.startedServices) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void showsTrackInfoOfAStreamFromItsStatusPage() throws Exception {
        // A station status page is written to a temporary folder, which is served on 8766 only
        // after the list has loaded, so the playlist still comes from the usual feed.
        File folder = temp.newFolder("station");
        Files.write(new File(folder, "7.html").toPath(),
                "<html><body>12,1,40,500,9,128,Station Name</body></html>".getBytes("UTF-8"));
        Podcast9923 list = driver.openList();
        FeedHost.serve(8766, folder);
        AudioItem stream = playlistOf(list).getItem(2);
        // Marking the third item as live makes its info dialog show the station's figures read
        // from the served page.
        stream.streamType = AudioItem.StreamType.LIVE;

        driver.select(list, 6, 2);
        // await sleeps 10 ms and pumps up to 500 times, about five seconds in all, before
        // asserting.
        driver.await(() -> dialogView(R.id.shoutcast_text) != null);
        assertTrue(dialogText(R.id.title_text).endsWith("Station Name"));
        // The page's comma-separated fields give 12 listeners with 9 unique and a bitrate of 128.
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        assertEquals("A short welcome message.", dialogText(R.id.description_text));
    }

    @Test
    public void showsTrackInfoOfAnEpisodeFromItsTagsAndOfAnAsset() throws Exception {
        Podcast9923 list = driver.openList();
        // Tags are registered for the data source built from the episode's URL with empty headers,
        // so the retriever returns them when the dialog reads that URL.
        DataSource source = DataSource.toDataSource(EPISODE_2, new java.util.HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        driver.select(list, 6, 0);
        driver.await(() -> dialogView(R.id.artist_text) != null);
        assertEquals("Episode 2: Going on", dialogText(R.id.title_text));
        assertEquals("The Host", dialogText(R.id.artist_text));
        assertEquals("Season 1", dialogText(R.id.album_text));
        assertEquals("2026", dialogText(R.id.year_text));
        // (Robolectric prepares a managed dialog only when it builds it: let it build it again.)
        list.removeDialog(2);

        // The asset track is read from the playlist's folder in the app's assets (packaged
        // uncompressed, so the screen can open it as a descriptor for the tag reader).
        list.getAssets().openFd("Podcast9923/podcast_playlist_31/jingle.mp3").close();
        // Item 3 is the asset track; removing dialog 2 above makes the list build the dialog
        // again, and await waits until its title changes.
        driver.select(list, 6, 3);
        driver.await(() -> "Jingle".equals(dialogText(R.id.title_text)));
        assertEquals("The podcast's jingle.", dialogText(R.id.description_text));
    }

    @Test
    public void sharesTheEpisodeAndWhatPlays() throws Exception {
        Podcast9923 list = driver.openList();
        // Group 4 item 1 shares the second row's episode; the text's date part is matched only by
        // pattern.
        driver.select(list, 4, 1);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .matches("Listening to Episode 1: Starting \\(Example Author, Example Podcast, Dec \\d+, 2026\\) http://localhost:8766/episode1.mp3"));

        // Group 14 of the row's menu plays the first row's episode, so the options menu's share
        // then names what plays, with its title and URL only.
        assertTrue(driver.chooseFromRowMenu(list, 0, 14));
        driver.advance(PREPARATION_MS);
        shadowOf(list).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 2: Going on " + EPISODE_2,
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The episode screen's own share names that screen's episode, here the third row, by title
        // and URL.
        Podcast9923_Episode episode = driver.openEpisode(list, 2);
        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals("Listening to Welcome http://localhost:8766/welcome.mp3",
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesAnEpisodeWhoseDateCantBeReadWithoutTheDate() throws Exception {
        // Only the feed file is copied, with its date text replaced by text that can't be parsed,
        // and it is served before the list opens so the playlist is expanded from it.
        File folder = temp.newFolder("feed");
        String feed = new String(Files.readAllBytes(new File("stubs/feeds/podcast/podcast.xml").toPath()), "UTF-8");
        Files.write(new File(folder, "podcast.xml").toPath(),
                feed.replace("Tue, 01 Dec 2026 10:00:00 +0000", "sometime last winter").getBytes("UTF-8"));
        FeedHost.serve(8766, folder);
        Podcast9923 list = driver.openList();
        driver.select(list, 4, 1);
        // With no date read, the parentheses keep only the author and the podcast.
        assertEquals("Listening to Episode 1: Starting (Example Author, Example Podcast) http://localhost:8766/episode1.mp3",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        Podcast9923 list = driver.openList();
        // Playing the second row first gives the player a current track, so the menu entry opens
        // the episode screen on it, which start builds from the intent the list started.
        assertTrue(driver.chooseFromRowMenu(list, 1, 14));
        driver.advance(PREPARATION_MS);
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Podcast9923_Episode episode = driver.start(Podcast9923_Episode.class);
        assertEquals("Episode 1: Starting", text(episode, R.id.title_text));
        assertEquals("2 of 4", text(episode, R.id.track_text));
    }

    @Test
    public void thePlayModeChosenInTheSettingsDecidesStreamOrDownloadFirst() throws Exception {
        Podcast9923 list = driver.openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = driver.start(PodcastPreferences.class);
        // The settings screen hosts a support preference fragment, and the play mode is found in
        // it by its key.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream at once", playMode.getSummary().toString());
        playMode.setValue("DOWNLOAD");
        assertEquals("Download first", playMode.getSummary().toString());
        // Finishing the settings screen returns to the list, whose first row is then played under
        // the download mode.
        preferences.finish();

        Podcast9923_Episode episode = driver.openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        driver.advance(PREPARATION_MS);
        AudioService player = driver.player.get();
        // In download mode the first play fetches the episode into the cache and reports it as
        // downloaded without playing; only the second play plays, from the cached copy.
        assertFalse(player.isPlaying());
        assertTrue(driver.cache.get().isCached(EPISODE_2));
        assertEquals("Downloaded", text(episode, R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        driver.advance(PREPARATION_MS);
        assertTrue(player.isPlaying());
        assertTrue(player.isCachedPlayback());
    }

    @Test
    public void aFeedThatCantBeFetchedShowsItsMessage() throws Exception {
        // Stopping the host before the list opens makes the feed request fail, which the list
        // reports in a toast.
        FeedHost.stop(8766);
        driver.openList();
        assertEquals("Unable to get the podcast's episodes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileThatCantBePlayedShowsItsMessage() throws Exception {
        // The shadow player throws for this source once it is set, so playing the first row fails
        // and the list's title line reports it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE_2), new IOException("not audio"));
        Podcast9923 list = driver.openList();
        assertTrue(driver.chooseFromRowMenu(list, 0, 14));
        assertEquals("Can't play Episode 2: Going on", text(list, R.id.track_title));
    }
}
