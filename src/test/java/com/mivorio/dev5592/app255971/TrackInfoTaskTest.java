/*
 * Runs the two track-info tasks the way the list screen does: each is executed with one argument,
 * its background work is awaited with a timeout, and then the main looper is idled so the result
 * callback runs. The listeners only record what they get: Heard keeps each StreamInfo, and
 * HeardTags also keeps each MediaMetadata. The asset test gives Robolectric's metadata retriever
 * tags for one file descriptor. The live test serves an HTML page on a free local port and expects
 * the shared empty StreamInfo both when the page is no status page and when it is gone.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info tasks as the list screen runs them: an asset's tags, and a live stream's status
 * page served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Stays zero until serveStatusPage picks a port, which is how stopServer knows whether a
     * server was started.
     */
    private int port;

    /** Hears what the screens' listeners hear, and the tags and errors of the detailed callbacks. */
    static class Heard implements TrackInfoTask.Listener {
        final List<StreamInfo> infos = new ArrayList<>();

        @Override
        public void onTrackInfoReady(StreamInfo streamInfo) {
            infos.add(streamInfo);
        }
    }

    static class HeardTags extends Heard implements MetadataListener {
        final List<MediaMetadata> tags = new ArrayList<>();

        @Override
        public void onMetadata(MediaMetadata metadata) {
            tags.add(metadata);
        }
    }

    @After
    public void stopServer() {
        if (port != 0) {
            FeedHost.stop(port);
        }
    }

    /** Waits for the background part, then runs the result on the main thread. */
    private static void finish(TrackInfoTask<?> task) throws Exception {
        // get blocks until the background part ends, throwing if it takes over 10 seconds; the
        // result callback is posted to the main looper, which idle then runs.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String serveStatusPage(String html) throws Exception {
        File folder = temp.newFolder("station");
        Files.write(new File(folder, "7.html").toPath(), html.getBytes(StandardCharsets.UTF_8));
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FeedHost.serve(port, folder);
        // The stream URI handed to the task names this host and port, not the served page file
        // itself.
        return "http://localhost:" + port + "/;stream.mp3";
    }

    @Test
    public void assetTaskReadsArtistAlbumAndYear() throws Exception {
        File file = temp.newFile("episode1.mp3");
        Files.write(file.toPath(), new byte[1024]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow retriever keys its tags by data source, so the source is built from the same
        // descriptor, offset and length the task reads; any other source would yield no tags.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        HeardTags heard = new HeardTags();
        AssetTrackInfoTask task = new AssetTrackInfoTask(heard);
        task.execute(new AssetFileDescriptor[] {afd});
        finish(task);

        // Exactly one metadata callback, carrying the three tags as they were added.
        assertEquals(1, heard.tags.size());
        assertEquals("The Band", heard.tags.get(0).artist);
        assertEquals("First Album", heard.tags.get(0).album);
        assertEquals("2019", heard.tags.get(0).year);

        // The screen's own listener hears that an asset has no stream info.
        Heard plain = new Heard();
        AssetTrackInfoTask plainTask = new AssetTrackInfoTask(plain);
        plainTask.execute(new AssetFileDescriptor[] {new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())});
        finish(plainTask);
        assertEquals(1, plain.infos.size());
        // assertSame requires the shared StreamInfo.empty() instance itself, not merely an equal
        // object.
        assertSame(StreamInfo.empty(), plain.infos.get(0));
    }

    @Test
    public void liveTaskGivesEmptyInfoForABadOrMissingStatusPage() throws Exception {
        // A page is served, but its body is not a status page.
        String uri = serveStatusPage("<html><body>Not a status page</body></html>");
        Heard heard = new Heard();
        LiveStreamInfoTask task = new LiveStreamInfoTask(heard);
        task.execute(new String[] {uri});
        finish(task);

        // Deleting the served file means the second task, given the same URI, finds no page at
        // all.
        Files.delete(new File(temp.getRoot(), "station/7.html").toPath());
        Heard missing = new Heard();
        LiveStreamInfoTask missingTask = new LiveStreamInfoTask(missing);
        missingTask.execute(new String[] {uri});
        finish(missingTask);

        assertSame(StreamInfo.empty(), heard.infos.get(0));
        assertSame(StreamInfo.empty(), missing.infos.get(0));
    }
}
