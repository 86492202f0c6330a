package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the podcast module as the system would under Robolectric: the feed and episodes served on
 * 8766 by the stand-in host, the player and the cache bound through their ServiceBinders, and every
 * service the screens start run in turn (IntentServices on the test's thread).
 */
class Podcast9923Driver {

    static final String X = "com.mivorio.dev5592.app255971.";
    static final String EPISODE_2 = "http://localhost:8766/episode2.mp3";
    static final String EPISODE_1 = "http://localhost:8766/episode1.mp3";
    static final int DURATION_MS = 10000;
    static final int PREPARATION_MS = 100;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player;
    final ServiceController<AudioCacheService> cache;
    final ServiceController<Podcast9923_PlaylistManager> manager;
    /** Started services that the driver does not run (held downloads), in order. */
    final List<Intent> otherServices = new ArrayList<>();
    /** Every service intent run so far, in order. */
    final List<Intent> startedServices = new ArrayList<>();
    private int startId;
    /** Set while a test runs the downloader itself (see downloadInBackground). */
    boolean holdDownloads;
    private HttpServer slowServer;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Thread worker;

    Podcast9923Driver() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FeedHost.serve(8766, new File("stubs/feeds/podcast"));
        // Every source plays, the served episodes and their downloaded copies alike.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARATION_MS));
        // The cache first: the player binds to it too.
        Intent bindCache = new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, bindCache).create();
        register(bindCache, cache.get().onBind(bindCache));
        Intent bindPlayer = new Intent(X + "audio.action.START", null, app, AudioService.class);
        bindPlayer.putExtra(X + "extra.PLAYER_TYPE", 2);
        player = Robolectric.buildService(AudioService.class, bindPlayer).create();
        register(bindPlayer, player.get().onBind(bindPlayer));
        manager = Robolectric.buildService(Podcast9923_PlaylistManager.class).create();
    }

    /** Binds of an intent like this one (action and class) get the service's binder. */
    private void register(Intent bind, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
    }

    void tearDown() {
        // The screens stop as the system would stop them, so none stays registered for broadcasts.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (slowServer != null) {
            slowServer.stop(0);
        }
        player.destroy();
        cache.destroy();
        manager.destroy();
        FeedHost.stop(8766);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast9923_cache.dat", null);
        Podcast9923_PlaylistManager.setCurrentPlaylist(null);
    }

    /** From the home screen, opens the podcast module and lets it load its playlist. */
    Podcast9923 openList() throws Exception {
        AppStartTest.open(AppStartTest.startApp(), "Podcast");
        Podcast9923 list = start(Podcast9923.class);
        pump();
        return list;
    }

    /** Builds and shows the activity that was started last, as the system would. */
    <T extends Activity> T start(Class<T> activityClass) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(controller);
        pump();
        return controller.get();
    }

    /** Taps the episode row and shows the episode screen it opens. */
    Podcast9923_Episode openEpisode(Podcast9923 list, int index) {
        row(list, index).performClick();
        return start(Podcast9923_Episode.class);
    }

    View row(Podcast9923 list, int index) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and chooses the entry of the menu group, as the window would. */
    boolean chooseFromRowMenu(Podcast9923 list, int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                list.onContextItemSelected(item);
                pump();
                return true;
            }
        }
        return false;
    }

    /** Chooses the entry (group, item id) as the window would once a context menu offered it. */
    void select(Activity screen, int group, int itemId) {
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, itemId, 0, "entry"));
        pump();
    }

    /** Lets time pass on the main thread (e.g. the player preparing or reaching its end). */
    void advance(int millis) {
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** Runs every service started so far, and those they start, until none is left. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(next);
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.get().onStartCommand(next, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.get().onStartCommand(next, 0, ++startId);
            } else if (name.equals(Podcast9923_PlaylistManager.class.getName())) {
                manager.get().onHandleIntent(next);
            } else if (name.equals(FileDownloader.class.getName()) && holdDownloads) {
                otherServices.add(next);
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, next).create().get().onHandleIntent(next);
            } else {
                otherServices.add(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Serves a slow episode on 8766 in place of the stand-in host and runs the held download of it
     * on a worker thread, as the downloader's own thread would; returns once the transfer has
     * begun. Releasing the returned latch lets the transfer end.
     */
    CountDownLatch downloadInBackground(final FileDownloader downloader, final Intent download) throws Exception {
        FeedHost.stop(8766);
        final CountDownLatch begun = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
        slowServer.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                begun.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[99000]);
            } catch (Exception e) {
                // The client stops reading once it is cancelled.
            }
        });
        slowServer.start();
        worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(begun.await(10, TimeUnit.SECONDS));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return release;
    }

    /** Lets the background download end and delivers what it broadcast. */
    void finishBackgroundDownload(CountDownLatch release) throws Exception {
        release.countDown();
        worker.join(10000);
        pump();
    }

    /** Waits for work that the app runs on a background thread (AsyncTasks) to reach the screen. */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Names of the service actions run so far (without the package prefix). */
    List<String> serviceActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : startedServices) {
            String action = intent.getAction();
            actions.add(action == null ? intent.getComponent().getShortClassName() : action.replace(X, ""));
        }
        return actions;
    }
}
