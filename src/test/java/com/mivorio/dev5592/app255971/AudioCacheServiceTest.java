/*
 * Integration tests of AudioCacheService. setUp serves a 3000-byte episode and an HTML page from a
 * temporary folder on port 8766 and records the cache's and the downloader's local broadcasts.
 * startCacheService builds, starts and binds the service, switches it to the shared cache file and
 * merges in the podcast's older file. runStartedServices then drains every started service:
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater run through
 * onHandleIntent in the test's own thread, and the cache service handles each of its own intents.
 * The maps registered for both file names are cleared before and after each test, so nothing
 * carries over.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The download jobs of the podcast screens, driven by the intents and bound calls the screens
 * make, against episode files served on localhost. The services the cache starts are run as the
 * system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * This prefix is shared by every action, extra and broadcast name the tests build.
     */
    private static final String X = "com.mivorio.dev5592.app255971.";
    private static final String FROM_URI = X + "extra.FROM_URI";
    /**
     * setUp fills the 3000 bytes with i cast to byte, so the downloaded copy can be compared byte
     * by byte.
     */
    private static final byte[] EPISODE = new byte[3000];

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int startId;
    private boolean destroyed;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every matching broadcast is kept in arrival order; last searches this list from the end.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The cache checks for mounted external storage through isExternalStorageAvailable, which
        // tests exactly this state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < EPISODE.length; i++) {
            // The cast wraps every 256 bytes, so the content repeats 0 to 255 and is never all
            // zeros.
            EPISODE[i] = (byte) i;
        }
        File folder = temp.newFolder("episodes");
        Files.write(new File(folder, "ep1.mp3").toPath(), EPISODE);
        Files.write(new File(folder, "page.html").toPath(), "<html><body>Moved</body></html>".getBytes("UTF-8"));
        // The folder's files are served on port 8766 under the names the tests request, such as
        // /ep1.mp3 and /page.html.
        FeedHost.serve(8766, folder);
        // This clears maps left in memory by an earlier test before the service is built.
        forgetCacheMaps();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "LOADED", "DOWNLOADING", "DOWNLOADED", "DELETED", "CANCELLED", "ERROR", "SAVED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"PROGRESS", "ERROR", "CANCELLED"}) {
            filter.addAction(X + "FileDownloader.broadcast." + action);
        }
        // Broadcasts that carry the default category match only a filter that lists it, so the
        // category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test's application: no receiver may stay registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // A test may already have destroyed the service itself; the flag keeps it from being
        // destroyed twice.
        if (controller != null && !destroyed) {
            controller.destroy();
        }
        FeedHost.stop(8766);
        forgetCacheMaps();
    }

    private static void forgetCacheMaps() {
        // Passing null drops the map registered under each file name.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast9923_cache.dat", null);
    }

    /** Starts, binds and sets up the cache service as the podcast screens' onStart does. */
    @SuppressWarnings("unchecked")
    private void startCacheService() {
        Intent start = new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class);
        // The service is created and then started with flags 0 and a new start id, as the system
        // numbers each start.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, ++startId);
        // The binder keeps a reference to the service, which is read here as a screen would read
        // it after binding.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(start);
        service = binder.serviceRef.get();
        destroyed = false;
        // This selects audio_cache.dat as the working file and then merges Podcast9923_cache.dat
        // into it; runStartedServices then runs whatever services these calls start.
        service.switchFile("audio_cache.dat");
        service.loadAndMerge("Podcast9923_cache.dat");
        runStartedServices();
    }

    /**
     * Runs every service started so far, and those they start, the way the system would; returns
     * the intents of other services (such as the player's PLAY).
     */
    private List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<>();
        // The main looper is idled first, so work posted there starts its services before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                // The cache service's own intents go to the existing controller, so the same
                // instance handles them instead of a new one.
                controller.withIntent(next).startCommand(0, ++startId);
            } else if (name.equals(FileDownloader.class.getName())) {
                // Each worker gets a new instance and runs onHandleIntent directly, so its work is
                // finished when the call returns.
                Robolectric.buildService(FileDownloader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, next).create().get().onHandleIntent(next);
            } else {
                others.add(next);
            }
            // Idling after each service lets results posted back to the main thread start more
            // services, which the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    /** The screens' DOWNLOAD request, as the list screen sends it without a bound service. */
    private Intent downloadIntent(String uri) {
        Intent intent = new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(FROM_URI, uri);
        // AUTOPLAY is sent as false, the same value the list screen sends.
        intent.putExtra(X + "extra.AUTOPLAY", false);
        return intent;
    }

    /** Waits for the cache's file deletes, which run on a background thread. */
    private static void awaitOnMainLooper(BooleanSupplier condition) throws InterruptedException {
        // This polls up to 500 times at 10 ms, about five seconds, and idles the main looper each
        // time so results posted from the background thread are handled. The assert below fails if
        // the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent last(String action) {
        // The search runs from the end, so it returns the newest broadcast with the action, or
        // null when none arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void savesTheCacheAndLoadsItBack() throws Exception {
        String uri = "http://localhost:8766/ep1.mp3";
        String older = "http://localhost:8766/ep0.mp3";
        // A cache file of the podcast's own from before the shared one: merged in, then dropped.
        AudioCacheMap podcastCache = new AudioCacheMap(1024, null);
        // The STOPPED status and the progress of 5000 are checked later in the merged shared
        // cache.
        podcastCache.setItemStatusWithProgress(older, 5000, CacheItem.CacheState.STOPPED);
        AudioCacheSaver.writeMap(app, "Podcast9923_cache.dat", podcastCache);
        startCacheService();
        // DOWNLOAD arrives as a started intent rather than a bound call; runStartedServices then
        // runs the download and the save.
        app.startService(downloadIntent(uri));
        runStartedServices();
        // SAVED names audio_cache.dat, which shows the merged entries were written to the shared
        // file rather than the podcast's.
        assertEquals("audio_cache.dat", last(X + "AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));

        // A new process: nothing in memory, the file loaded as the screens' onStart asks.
        controller.destroy();
        // This stops tearDown from destroying the service a second time.
        destroyed = true;
        // Clearing the registered maps forces startCacheService to read the entries back from the
        // file.
        forgetCacheMaps();
        startCacheService();

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        // The file on disk must hold exactly the bytes that were served.
        assertArrayEquals(EPISODE, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(CacheItem.CacheState.STOPPED, service.getStatus(older));
        assertEquals(5000, service.getProgress(older));
        // The podcast's own cache file is removed in the background after the merge, so the test
        // waits for it instead of checking once.
        awaitOnMainLooper(() -> !app.getFileStreamPath("Podcast9923_cache.dat").exists());

        // A file already cached is not fetched again, and no download notification shows.
        assertTrue(service.download(uri, false));
        // download returns true for a file that is already cached, and no foreground notification
        // is posted, which shows no fetch started.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void missingOrHtmlAnswersReportAnErrorAndStayDownloadable() {
        startCacheService();
        // Both a missing file and an HTML page must end in ERROR status, with an ERROR broadcast
        // that names the URI and gives a message.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            String uri = "http://localhost:8766/" + name;
            // The list is cleared so that last finds only this round's broadcast.
            broadcasts.clear();
            app.startService(downloadIntent(uri));
            runStartedServices();

            assertEquals(name, CacheItem.CacheState.ERROR, service.getStatus(uri));
            Intent error = last(X + "AudioCache.broadcast.ERROR");
            assertEquals(name, uri, error.getStringExtra(FROM_URI));
            assertNotNull(name, error.getStringExtra(X + "extra.ERROR_MESSAGE"));
            assertFalse(name, service.isCached(uri));
            // No partial file is left at the path.
            assertFalse(name, new File(service.getFilePath(uri)).exists());
            // An entry in ERROR still accepts a new download request.
            assertTrue(name, service.download(uri, false));
        }
    }

    @Test
    public void downloadRequestedBeforeTheScreenBindsIsRecorded() {
        // The list screen sends DOWNLOAD when the service is not bound yet; the bind follows.
        String uri = "http://localhost:8766/ep1.mp3";
        // The service is built from the DOWNLOAD intent instead of START and is not bound, as when
        // the list screen sends DOWNLOAD before binding.
        controller = Robolectric.buildService(AudioCacheService.class, downloadIntent(uri)).create().startCommand(0, ++startId);
        service = controller.get();
        // The downloader started by DOWNLOAD is taken off the queue before the file is switched
        // and merged, and runs only afterwards. The recorded request must therefore survive
        // switchFile and loadAndMerge.
        Intent downloader = shadowOf(app).getNextStartedService();
        service.switchFile("audio_cache.dat");
        service.loadAndMerge("Podcast9923_cache.dat");
        runStartedServices();
        // Running the held downloader and then draining again lets its result reach the service
        // after loading.
        Robolectric.buildService(FileDownloader.class, downloader).create().get().onHandleIntent(downloader);
        runStartedServices();

        // The DOWNLOADED status shows that the request made before the file was loaded was kept
        // through the switch and the merge.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
    }
}
