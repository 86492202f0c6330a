/*
 * Drives SetRingtoneService through the intent extras it reads and checks which of its two local
 * broadcasts comes back. Before each test the media store's authority is served by a provider that
 * only records inserts, external storage is mounted, and a small tone file in a temporary folder
 * is served over HTTP on a free local port. A receiver registered on LocalBroadcastManager for the
 * RINGTONE_SET and ERROR actions collects what the service sends. setAs starts the service, idles
 * its worker looper and then the main looper, and expects exactly one broadcast. tearDown
 * unregisters the receiver, stops the server and registers null as the cache map again.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Set as ringtone, notification sound or alarm, driven by the intent the list screen sends, with
 * the track served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra and action name the service uses starts with this prefix, so expected actions
     * are written as the prefix plus a suffix.
     */
    private static final String PREFIX = "com.mivorio.dev5592.app255971.SetRingtoneService.";
    /**
     * Bytes of both the served and the cached tone; the copy test compares the copied file with
     * them byte for byte.
     */
    private static final byte[] TONE = {1, 2, 3, 4, 5, 6, 7, 8};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private int port;
    /**
     * Actions in the order they were heard; setAs removes the one it returns, so the list is empty
     * again between calls.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction());
        }
    };

    /** The device's media store, as far as the service uses it: it keeps what is added. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the first insert gets id 1 and the second
            // id 2, and ids never repeat within one provider.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registering under MediaStore's authority sends the service's media-store inserts to this
        // provider's rows.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Mounted storage is the starting state; the error test switches it to unmounted for its
        // second case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = temp.newFolder("episodes");
        Files.write(new File(folder, "tone.mp3").toPath(), TONE);
        // A server socket on port 0 gets a free port from the system; the socket is closed before
        // FeedHost binds that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FeedHost.serve(port, folder);
        // Registered as the list screen registers its SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        FeedHost.stop(port);
        // Resets the map registered under this file name, which the cache test replaces with its
        // own.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private AudioItem episode(String name) {
        AudioItem item = new AudioItem("http://localhost:" + port + "/" + name, "Episode", "");
        item.author = "The Host";
        return item;
    }

    /**
     * Sends the list screen's intent, runs the service's worker to the end, and returns what the
     * screen's receiver heard.
     */
    private String setAs(AudioItem item, int ringtoneType) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Podcast9923/podcast_playlist_31");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent)
                .create().startCommand(0, 1).get();
        // The worker looper is read by reflection from the service's mServiceLooper field; idling
        // it runs the queued command, and idling the main looper afterwards delivers the local
        // broadcast.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Each start must produce exactly one broadcast, RINGTONE_SET or ERROR, never both or
        // none.
        assertEquals(1, heard.size());
        return heard.remove(0);
    }

    @Test
    public void copiesTheDownloadedFileWhenTheCacheHoldsIt() throws Exception {
        // The served folder has no file of this name, so a successful result can only come from
        // the cache.
        AudioItem item = episode("gone-from-server.mp3");
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        cache.setPersistent(item.uri, true);
        // The file is written at the path the map gives for this URI, so the service finds the
        // bytes there without downloading.
        File cached = new File(cache.getFilePath(item.uri));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), TONE);
        // Registering under "audio_cache.dat" makes this map the one the service consults.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);

        assertEquals(PREFIX + "RINGTONE_SET", setAs(item, RingtoneManager.TYPE_NOTIFICATION));
        // For TYPE_NOTIFICATION the copy lands in the public notifications directory, named after
        // the last path segment of the track URI.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "gone-from-server.mp3");
        assertArrayEquals(TONE, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void reportsErrorWhenTheTrackCannotBeHad() {
        // missing.mp3 is not in the served folder, so fetching fails, ERROR is sent and no default
        // ringtone is set.
        assertEquals(PREFIX + "ERROR", setAs(episode("missing.mp3"), RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Here the file is served, yet unmounted external storage still leads to ERROR and no
        // alarm sound is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(PREFIX + "ERROR", setAs(episode("tone.mp3"), RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
