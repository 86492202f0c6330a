/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcast intents. onHandleIntent dispatches on the
 * action: a load reads a saved PlaylistFile and may reject it as stale, an expand rebuilds the
 * shared currentPlaylist from string-array resources and can save the result, and a save writes
 * currentPlaylist to a file. Each transition goes through setStatus, which keeps the status in a
 * field and in SharedPreferences so the static is* helpers can read it from any context. Cancel
 * requests skip the queue in onStartCommand and mark the running fileStore or expander as
 * cancelled.
 */
package com.mivorio.dev5592.app255971;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1626369774_fb17320cfe_PlaylistManager extends android.app.IntentService {
    /**
     * Set from onStartCommand on the main thread and read by the worker in onHandleIntent, hence
     * volatile; once true it stays true for this service instance, so later loads and expands
     * handled by it report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set on this instance; broadcastError copies its name into error intents and
     * onDestroy checks it so a running save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file reader or writer and the builder currently in use, kept in fields so onStartCommand
     * and onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistFile fileStore;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static so the loaded or expanded playlist outlives this service instance; ACTION_EXPAND and
     * ACTION_SAVE take it as input, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    public Podcast_1626369774_fb17320cfe_PlaylistManager() {
        super("Podcast_1626369774_fb17320cfe_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness check
     * and accept a saved file of any age.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1626369774_fb17320cfe_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the header first and reads the tracks only when the saved copy is fresh, returning
     * null otherwise. The status ends at STALE, FRESH, NOT_FOUND or ERROR_LOADING, or stays at
     * LOADING when the header read was cancelled or failed without throwing; onHandleIntent
     * decides what to broadcast from that.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFile();

        if (fileStore != null) {
            try {
                final long now = System.currentTimeMillis();
                fileStore.readHeader(this, fileName);

                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    // A saved playlist older than the allowed age (or dated in the future) is stale
                    long ageMillis = now - fileStore.savedAt;
                    // Example: with maxAgeMillis 86400000 and savedAt 90000000 ms before now,
                    // ageMillis is 90000000, which is above the limit, so the status is STALE and
                    // no playlist is read; with maxAgeMillis 0 the test is skipped.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus and returns UNKNOWN when the key is absent; the
     * stored value is the enum name that saveStatus writes, which valueOf turns back into the
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(PREFS_STATUS)) {
                String value = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(value);
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING before any file is
     * touched. On success the status becomes SAVED and a PLAYLIST_SAVED intent carries the file
     * name; an IOException gives ERROR_SAVING and an error intent.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field while the status is SAVING, which onDestroy checks so it leaves this
        // write alone.
        fileStore = new Playlist.PlaylistFile(playlist);
        if (fileStore == null) return;

        try {
            fileStore.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and the shared preferences together, so readStatus in other components
     * sees each transition.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.a(intent);
    }

    /**
     * commit writes synchronously, so the stored status is current before the worker thread moves
     * on to the next step.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened; the file name and playlist id are added only when given.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.a(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they reflect the last transition written by any
     * instance of the service rather than this object's field.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only a pending or running load is marked CANCELLED
        // here.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without the max-age extra defaults to 86400000 ms (24 hours);
                // createLoadIntent passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after loading, so a request cancelled during the read
                // reports CANCELLED_LOADING even if a playlist came back.
                boolean fileBusy = (fileStore != null && fileStore.isCancelled());
                boolean expanderBusy = (expander != null && expander.isCancelled());

                if (cancelled || fileBusy || expanderBusy) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist for later expand and save requests.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.a(broadcast);
                    }
                } else {
                    // A loader that failed without throwing leaves the status at LOADING.
                    if (status == PlaylistStatus.LOADING) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing was loaded, for example STALE or
                    // NOT_FOUND.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.a(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist kept by an earlier load or expand; without
                // one it fails with ERROR_EXPANDING and an error intent with no id.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each extra names a string-array resource; the four arrays supply the files,
                    // titles, descriptions and track types handed to addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a file name that is not empty; a
                    // missing name also passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expanded = null;
                    // Read once so both checks below agree even if a cancel arrives while the
                    // playlist is being built.
                    final boolean cancelledBefore = cancelled;

                    if (cancelledBefore) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the base playlist; only the tracks come
                                // from the resources.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (cancelledBefore) {
                        // The cancellation has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the optional
                            // save, and savePlaylist is given expanded directly.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.a(broadcast);
                        }

                        if (saveAfterExpanding) savePlaylist(expanded, saveFileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and validates the playlist and file name itself.
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing. This is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * already running on the worker; the cancel intent is still handed to super afterwards.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (fileStore != null) fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (expander != null) expander.cancel();

                // Stopping leads to onDestroy, which repeats the cancellation for any running file
                // or builder work.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //region Constants
    private static final String ACTION_PREFIX = "com.mivorio.dev5592.app255971.Podcast_1626369774_fb17320cfe.PlaylistManager.";

    /**
     * ACTION_PREFIX ends with a dot, so cutting at the last dot gives the prefix without it as the
     * preferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf("."));
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app255971.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Receivers filter on these actions; every send site also adds CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev5592.app255971.Podcast_1626369774_fb17320cfe.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev5592.app255971.Podcast_1626369774_fb17320cfe.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev5592.app255971.Podcast_1626369774_fb17320cfe.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev5592.app255971.Podcast_1626369774_fb17320cfe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev5592.app255971.Podcast_1626369774_fb17320cfe.PlaylistManager.broadcast.ERROR";
    //endregion
}
