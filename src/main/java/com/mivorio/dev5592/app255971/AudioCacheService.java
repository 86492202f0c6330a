/*
 * Runs an Android service that tracks the cache state of downloaded audio, keyed by source URI, in
 * an AudioCacheMap. It drives separate loader, saver, downloader and updater services by intent
 * and listens for their local broadcasts. Callers either bind and call methods directly or send
 * action intents to onStartCommand; both paths reach the same helpers, which act on currentCache,
 * the map for currentFilename. Replies arrive at four inner receivers registered in onCreate,
 * which update item states, clear the pending load or save name and re-broadcast the outcome under
 * this service's own action names. A static registry maps cache file names to maps, and a count of
 * started downloads keeps the service in the foreground until the last one ends, when the cache is
 * saved if it changed.
 */
package com.mivorio.dev5592.app255971;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get the controller methods through a binder. Intent senders reach the same work
 * through onStartCommand. Both act on whichever map is current when the call arrives.
 */
public class AudioCacheService extends Service implements AudioCacheController{
    /**
     * Holds cache maps keyed by cache file name, shared by every instance because it is static,
     * and created lazily on the first registerCacheMap. It stays null until then, so getCacheMap
     * returns null. Entries outlive onDestroy.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Forms SharedPreferences keys that mark a cache file as missing; for a file named "list", the
     * key is "notfound_list". markNotFound writes these keys and loadAndMerge reads them.
     */
    private static final String PREF_PREFIX_NOT_FOUND = "notfound_";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose map is currentCache. An empty string means no file has been
     * chosen yet, and switchFile treats that case specially.
     */
    private String currentFilename = "";
    /**
     * Name of the one load in flight, or "" when idle. startLoader uses it to drop a repeat
     * request, and the loader receiver ignores replies for any other name.
     */
    private String pendingLoadFilename;
    /**
     * Name of the one save in flight, or "" when idle. It plays the same role for startSaver and
     * the saver receiver as pendingLoadFilename does for loads.
     */
    private String pendingSaveFilename;
    /**
     * A load queued behind the pending save. Every saver outcome starts it and clears it, and
     * startLoader clears it when it starts the same name directly.
     */
    private String nextFilename = "";
    /**
     * URIs whose downloads this instance started or saw reported as downloading. It is reset to
     * null whenever it empties, so callers test membership through isPendingDownload, which checks
     * for null.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcaster;
    /**
     * Set from System.currentTimeMillis on each status change and merge. hasUnsavedChanges
     * compares it against lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the pending save, copied into lastSaveTime when SAVED arrives. A change made
     * during the save therefore still counts as unsaved: a save starting at 1000 with a change at
     * 1500 leaves lastSaveTime 1000, which is below 1500.
     */
    private long pendingSaveStartTime;
    /**
     * One increment per foreground notification shown in startDownload. Each end-of-download
     * broadcast for a pending URI decrements it. When it reaches zero it is clamped there, the
     * cache is saved if changed, and foreground mode is left.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns a map's delete result into a DELETED broadcast carrying the key and path, or into an
     * ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created during field initialisation, before onCreate runs. onCreate still replaces it when
     * it is null or the shared EMPTY_MAP, then attaches the status listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Every item status change passes through here. It stamps lastChangeTime so the next
     * save-if-changed writes the map, then broadcasts STATUS_CHANGE with the state's enum name and
     * the URI, and finally forwards the change to the external listener when one is set.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void setStatus(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev5592.app255971.extra.STATUS", state.name());
            i.putExtra("com.mivorio.dev5592.app255971.extra.FILE", fromUri);
            localBroadcaster.sendBroadcast(i);
            if (externalStatusListener != null) {
                externalStatusListener.setStatus(fromUri, state);
            }
        }
    };
    private StatusListener externalStatusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance, so clients call the
        // controller methods on the live service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // used in getNotificationBuilder. The channel is low importance, hidden on the lock screen
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Status queries need a real map, so a null map or the EMPTY_MAP placeholder is replaced
        // before the listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered only when its field is null, matching onDestroy, which
        // unregisters it and nulls the field, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, filter);
            // Starting from "" means the first startSaver call for any non-empty name is not
            // mistaken for a duplicate.
            pendingSaveFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev5592.app255971.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev5592.app255971.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev5592.app255971.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
            // Starts from "" for the same reason, so startLoader and the loader receiver begin in
            // the idle state.
            pendingLoadFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev5592.app255971.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev5592.app255971.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no late reply changes state while the service tears
        // down.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentCache is cleared, because startSaver needs the map. Nothing is
        // written unless there are unsaved changes.
        saveCurrentCache();
        // The map can stay in the static registry after this instance is gone, so its listeners
        // are detached to stop callbacks into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string selects the work. START and SET_ITEM only make sure the service is
        // running. START_NOT_STICKY below keeps the system from recreating the service just to
        // redeliver nothing.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev5592.app255971.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action.equals("com.mivorio.dev5592.app255971.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaver receives an empty or null name and does nothing.
            String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when
            // lastChangeTime is later than lastSaveTime.
            if (!intent.getBooleanExtra("com.mivorio.dev5592.app255971.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.mivorio.dev5592.app255971.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFilename as SAVE_CACHE. startLoader then ignores an
            // empty name, or the name of a load already in flight.
            String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev5592.app255971.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras read as false and a missing autoplay intent reads as null,
            // which startDownload accepts.
            startDownload(intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev5592.app255971.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev5592.app255971.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The size argument given to every new AudioCacheMap made by this service.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Every call raises the count, even though startForeground with the same id only replaces the
     * one notification. The count, not the notification, decides when foreground mode ends, so
     * each call must be matched by exactly one decrement in the receivers.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance, the save happens in-process, and only if changed. Otherwise the
     * service is started with SAVE_CACHE and ONLY_IF_CHANGED. A newly created instance has both
     * timestamps at zero, so it has no unsaved changes and starts no save.
     */
    static void requestCacheSave(Context context, AudioCacheService cacheService) {
        if (cacheService != null) {
            cacheService.saveCurrentCache();
        } else {
            Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev5592.app255971.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Empty or null names are ignored. A null map removes the entry for that name and a non-null
     * map replaces it.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name that was never
     * registered or has been removed.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps != null) {
                cacheMap = audioCacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Writes true under the prefixed name into preferences named after this class's simple name.
     * apply writes to disk asynchronously, so the in-memory value is visible at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public int getProgress(String fromUri) {
        // -1 signals that there is no current map, which is the case after onDestroy. Otherwise
        // the current map supplies the value.
        int progress = -1;
        if (currentCache != null) {
            progress = currentCache.getProgress(fromUri);
        }
        return progress;
    }

    /**
     * The setters and accessors below share one rule: with no current map, setters do nothing and
     * getters return a neutral value.
     */
    public void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public void setItemStatusWithProgress(String fromUri, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setItemStatusWithProgress(fromUri, progress, state);
        }
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        // NONE is the fallback state when no map exists.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (currentCache != null) {
            status = currentCache.getStatus(fromUri);
        }
        return status;
    }

    public void setStatus(String fromUri, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, state);
        }
    }

    public String getCacheDirectory() {
        // An empty string is the fallback when there is no map.
        String dir = "";
        if (currentCache != null) {
            dir = currentCache.getCacheDirectory();
        }
        return dir;
    }

    public void setPersistent(String fromUri, boolean persistent) {
        if (currentCache != null) {
            currentCache.setPersistent(fromUri, persistent);
        }
    }

    /**
     * The current map is always the one saved, whatever the name. Saving under another name
     * therefore writes the current entries under that name and registers the map there.
     */
    private void saveCacheFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Saves under currentFilename and only when there are unsaved changes. An empty
     * currentFilename makes startSaver return without saving.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * If no map is registered for the name, a fresh empty map is made current (with newMap set,
     * the current map is kept instead) and a load is started; the loaded entries arrive later
     * through the loader receiver. With newMap set, the current map's entries are merged into the
     * registered map.
     */
    private void selectCache(String filename, boolean newMap) {
        // A registry hit means this file's map already exists in memory, for example from an
        // earlier load or save.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // With newMap and an existing current map, that map is kept and re-registered under
            // the new name. Otherwise a fresh empty map is used.
            if (!newMap || currentCache == null) {
                currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            currentCache.statusListener = cacheStatusListener;
            registerCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            // Listeners are re-attached because a registered map may have had them nulled by an
            // earlier onDestroy, or may never have had them.
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if (newMap && currentCache != null && map != currentCache) {
                map.merge(currentCache);
            }
            currentCache = map;
        }
        // Set in both branches, so later saves and downloads are filed under the new name.
        currentFilename = filename;
    }

    /**
     * Switching to the same name does nothing. When a previous name exists, its map is registered
     * and saved, and then selectCache(filename, false) uses the registered map or a fresh one.
     * When no name was set yet, selectCache(filename, true) keeps the entries gathered so far:
     * with three items and no name, switchFile("a") registers that same map as "a" and starts
     * loading "a".
     */
    public void switchFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, currentCache);
                    saveCacheFile(currentFilename);
                } else {
                    selectCache(filename, true);
                    return;
                }
            }
            // Also reached when there is no current map at all; selectCache then creates one.
            selectCache(filename, false);
        }
    }

    /**
     * Only one load name is tracked, so requesting the same name again while it is pending does
     * nothing. A different name replaces the tracked one, and replies for the older name are then
     * ignored.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(pendingLoadFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev5592.app255971.extra.FILENAME", filename);
                pendingLoadFilename = filename;
                startService(loaderIntent);
                // The queued load is satisfied by this one, so the saver receiver will not start
                // it a second time.
                if (filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver is started, so it can be found by that
     * name through getCacheMap. While a save for the same name is pending, further requests are
     * dropped. ContextCompat starts the saver as a foreground service on Android O and later.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(pendingSaveFilename)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filename, cache);
                    saverIntent.putExtra("com.mivorio.dev5592.app255971.extra.FILENAME", filename);
                    pendingSaveFilename = filename;
                    pendingSaveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    /**
     * Files marked not found and the current file are skipped. MERGE_AND_DELETE routes the
     * loader's replies to the merge branch of the loader receiver. These loads are not recorded in
     * pendingLoadFilename, so each call starts a new load.
     */
    public void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean cancelLoad = false;
            SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                cancelLoad = prefs.getBoolean(PREF_PREFIX_NOT_FOUND + filename, false);
            }
            if (!cancelLoad && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev5592.app255971.extra.FILENAME", filename);
                loaderIntent.putExtra("com.mivorio.dev5592.app255971.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Sent after a load becomes current and after a merge, with the loaded file's name.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Tells listeners that no download was needed, giving both the source URI and the existing
     * file path.
     */
    private void broadcastAlreadyInCache(String srcPath, String dstPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", srcPath);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.TO_PATH", dstPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so when the save start and the last change share a millisecond, the map
     * counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each later use changes only the fields it sets. A progress bar set
     * by an earlier PROGRESS broadcast remains on the builder when startDownload rebuilds the
     * notification with empty text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    boolean isPendingDownload(String fromUri) {
        // Tolerates a null set and a null URI and returns false for both.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Cancellation is requested only for items that are QUEUED or DOWNLOADING. The outcome comes
     * back later as a CANCELLED broadcast, handled in FileDownloaderReceiver.
     */
    public void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev5592.app255971.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev5592.app255971.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev5592.app255971.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Shorthand for startDownload without overwrite and without an autoplay intent.
     */
    public boolean download(String fromUri, boolean autoPlay) {
        return startDownload(fromUri, false, autoPlay, null);
    }

    /**
     * Returns true without a new request when the URI is already pending. It also returns true
     * when the file is cached and present, in which case it marks the item READY and broadcasts
     * ALREADY_IN_CACHE. A cached entry whose file is gone is downloaded again. The method returns
     * false for an empty URI, for no current map, or for unavailable external storage.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && currentCache.isCached(fromUri)) {
                String dstPath = currentCache.getFilePath(fromUri);
                File file = new File(dstPath);
                if (file.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, dstPath);
                    return true;
                }
            }
            if (StorageUtils.isExternalStorageAvailable()) {
                // The count is raised and foreground mode entered only when a download is started.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // QUEUED goes through the status listener, so it marks the map changed and
                // broadcasts STATUS_CHANGE.
                currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(currentCache.getCacheDirectory());
                // Creates the cache directory before the downloader writes into it. The result is
                // not checked.
                cacheDir.mkdirs();
                // The temp path is stored on the item, while TO_PATH below carries the final path
                // from getFilePath.
                String dstPath = currentCache.getTempFilePath(fromUri);
                currentCache.setTempPath(fromUri, dstPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev5592.app255971.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev5592.app255971.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", autoPlay);
                // The cache file name lets FileDownloaderReceiver tell whether a reply belongs to
                // the current file or must go to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev5592.app255971.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev5592.app255971.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader is always sent OVERWRITE false. The overwrite argument only
                // bypasses the already-cached check above.
                intent.putExtra("com.mivorio.dev5592.app255971.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev5592.app255971.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Recorded after the downloader is started, so a repeat call for this URI returns
                // true early.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a current map, a non-empty URI, available storage and a cached entry; otherwise it
     * returns false. It returns true as soon as those hold, even for an empty path. The deletion
     * outcome arrives later through DELETED or ERROR broadcasts.
     */
    public boolean deleteCachedFile(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && StorageUtils.isExternalStorageAvailable() && currentCache.isCached(fromUri)) {
            final String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                // On success the item is made non-persistent and READY, the same
                                // state as the branch for a file that is already missing.
                                currentCache.setPersistent(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    currentCache.setPersistent(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public CacheItem getCacheItem(String fromUri) {
        // When there is no current map, CacheItem.empty() is returned instead of null.
        CacheItem item;
        if (currentCache != null) {
            item = currentCache.getCacheItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * False whenever there is no current map.
     */
    public boolean isTracked(String fromUri) {
        boolean isTracked = false;
        if (currentCache != null) {
            isTracked = currentCache.isTracked(fromUri);
        }
        return isTracked;
    }

    /**
     * False whenever there is no current map.
     */
    public boolean isCached(String fromUri) {
        boolean isCached = false;
        if (currentCache != null) {
            isCached = currentCache.isCached(fromUri);
        }
        return isCached;
    }

    public String getFilePath(String fromUri) {
        // Falls back to an empty string when there is no map.
        String path = "";
        if (currentCache != null) {
            path = currentCache.getFilePath(fromUri);
        }
        return path;
    }

    public String getAlternatePath(String fromUri) {
        // Falls back to an empty string when there is no map.
        String path = "";
        if (currentCache != null) {
            path = currentCache.getAlternatePath(fromUri);
        }
        return path;
    }

    /**
     * The same value goes into both FILE and FROM_URI, so receivers reading either key get it. The
     * callers shown pass a URI.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.FILE", filename);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE and no message, used when a reply carries no usable text.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the name under FILENAME. The downloader CANCELLED case sends the same action with
     * FROM_URI instead.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Reports the URI whose file was removed, together with that file's path.
     */
    void broadcastDeleted(String fromUri, String deletedPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev5592.app255971.extra.TO_PATH", deletedPath);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Sent for downloads finished in the current map and, via the updater, for other files.
     */
    void broadcastDownloaded(String fromUri, String filePath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev5592.app255971.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Announces that a transfer has begun, with its URI and the destination path from the
     * downloader.
     */
    private void broadcastDownloading(String fromUri, String filePath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev5592.app255971.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Acts only on replies naming the pending save, so replies for a superseded save are ignored.
     * Each of the three outcomes clears the pending name and then starts any load queued in
     * nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app255971.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // The start time of the save is used, not the time of this reply, so changes
                    // made while the save ran still count as unsaved.
                    lastSaveTime = pendingSaveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev5592.app255971.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(i);
                    pendingSaveFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        // Started only after the save is finished, so the load follows the write
                        // instead of racing it.
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }


    /**
     * LOADED either merges another file into the current one, when MERGE_AND_DELETE is set, or
     * completes a load of the current file. Failure replies in merge mode either mark the file not
     * found or are ignored. For a normal load they are reported only when they name the pending
     * load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app255971.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev5592.app255971.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then drop the loaded file.
                        boolean changeMap = false;
                        // A merge needs a file other than the current one and that file's map in
                        // the registry. If the map is absent, nothing changes and no LOADED is
                        // sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheStatusListener;
                                if (map != currentCache && currentCache != null) {
                                    // The current entries are merged into the loaded map, which
                                    // then becomes current and is registered under
                                    // currentFilename, not under the merged file's name.
                                    map.merge(currentCache);
                                }
                                currentCache = map;
                                registerCacheMap(currentFilename, currentCache);
                                // The merged file is resolved in the app's private files directory
                                // by name and deleted there.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            // The result is ignored.
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // Marking the file not found makes later loadAndMerge calls skip
                                // it, and its registry entry is removed below.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (AudioCacheService.audioCacheMaps != null) {
                                        AudioCacheService.audioCacheMaps.remove(filename);
                                    }
                                }
                                changeMap = true;
                            }
                        }
                        if (changeMap) {
                            // The merge changed the current map, so it is stamped to be written by
                            // the next save-if-changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        selectCache(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                // In merge mode, a missing file is remembered so it is not requested again. For a
                // normal load, an error is broadcast only when the reply names the pending load.
                if (intent.getBooleanExtra("com.mivorio.dev5592.app255971.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(pendingLoadFilename)) {
                        broadcastError();
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                // Only the pending load's cancellation is reported, and the loader returns to
                // idle.
                if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastCancelled(filename);
                    pendingLoadFilename = "";
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                // Errors from merge loads are dropped. For a normal load the error is reported
                // only when it names the pending load.
                if (!intent.getBooleanExtra("com.mivorio.dev5592.app255971.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(pendingLoadFilename)) {
                        broadcastError();
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A reply counts when it names the current cache file, or when the current map already tracks
     * the URI. The actions are distinct, so at most one branch below runs, even though DOWNLOADING
     * is a separate if.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        String dstPath = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URI here makes a download started elsewhere count as pending,
                        // so its end events are handled as pending ones.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, dstPath);
                    }
                }
            }
            if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        String dstPath = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.TO_PATH");
                        // The finished file is kept, marked persistent and DOWNLOADED. If autoplay
                        // was requested, the carried PendingIntent is sent, and a cancelled intent
                        // is ignored.
                        currentCache.setPersistent(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed, since removal changes the answer. A
                        // tracked download that is neither current nor pending does not decrement
                        // the count.
                        boolean wasPending = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, dstPath);
                        if (wasPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is handed to AudioCacheUpdater
                    // with the original extras plus the file name, KEY and PATH. Its replies
                    // arrive at AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String dstPath = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && dstPath != null && dstPath.length() > 0) {
                            Intent updateIntent = new Intent("com.mivorio.dev5592.app255971.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev5592.app255971.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev5592.app255971.extra.PATH", dstPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        // Byte counts are cast to int for the progress bar, so values above
                        // Integer.MAX_VALUE wrap. Missing extras give 0, and a total of 0 sets a
                        // maximum of 0.
                        long progress = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.TO_PATH");
                        String fileName = "";
                        if (filePath != null) {
                            // Takes the last path segment, for example "/cache/ep1.mp3" gives
                            // "ep1.mp3". It falls back to a backslash separator, and uses the
                            // whole path when there is no separator.
                            int index = filePath.lastIndexOf('/');
                            if (index < 0) {
                                index = filePath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = filePath.substring(index + 1);
                            } else {
                                fileName = filePath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Passed on by the episode's URI, which the episode screen matches.
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", fromUri);
                        localBroadcaster.sendBroadcast(i);
                        // The URI is removed and the count lowered only for a pending or current
                        // download. The last one to end saves the cache and leaves foreground
                        // mode.
                        boolean wasPending = isCurrent || isPendingDownload(fromUri);
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is forwarded with the URI. Without one,
                        // the generic error is sent.
                        String error = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(fromUri, error);
                        } else {
                            broadcastError();
                        }
                        // The same bookkeeping as for cancellation, so a failed download also
                        // releases its share of foreground time.
                        boolean wasPending = isCurrent || isPendingDownload(fromUri);
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies to SET_DOWNLOADED. SAVED always broadcasts DOWNLOADED and sends the autoplay
     * intent when requested. SAVED, CANCELLED and ERROR all release the count for a pending key in
     * the same way as the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app255971.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        // isPendingDownload has already confirmed that the set is non-null and
                        // contains the key, so no null check is needed here.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation from the updater only clears the pending key and its count. It
                // sends no broadcast of its own.
                String key = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors from the updater are handled the same way, with no broadcast.
                String key = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
