/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * loadPlaylist and savePlaylist do the file work through Playlist.PlaylistFile, and expansion
 * builds a new Playlist from string-array resources with Playlist.PlaylistBuilder. The result
 * lands in the static currentPlaylist, which expand and save read, so a successful load or a
 * setCurrentPlaylist call must come first. Every state change goes through setStatus, which also
 * persists it so the static status helpers work without a service instance, and a cancel request
 * is acted on at once in onStartCommand.
 */
package com.mivorio.dev5592.app255971;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast9923_PlaylistManager extends IntentService {
    
    /**
     * Request actions accepted by onHandleIntent; ACTION_CANCEL is acted on only in
     * onStartCommand, before the intent reaches the worker queue.
     */
    private static final String ACTION_EXPAND    =   "com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD      =   "com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE      =   "com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL    =   "com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager.action.CANCEL";
    
    /**
     * Result actions, always sent through the LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    private static final String BROADCAST_ERROR              =   "com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED  =   "com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED    =   "com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED=   "com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED     =   "com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Extra keys; EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS are used both on request
     * intents and on result broadcasts.
     */
    private static final String EXTRA_FILES_RES_ID       =   "com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID      =   "com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID=   "com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =   "com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME           =   "com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS  =   "com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID        =   "com.mivorio.dev5592.app255971.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING=  "com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS             =   "com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS";
    
    /**
     * Mirrors the last value given to setStatus; written on the worker thread but read in
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus             status          =   PlaylistStatus.UNKNOWN;
    /**
     * loader and expander are replaced for each request and reached from the main thread by
     * onStartCommand and onDestroy to cancel work in progress; cancelled is set there and read by
     * the worker.
     */
    private volatile Playlist.PlaylistFile      loader;
    private volatile Playlist.PlaylistBuilder   expander;
    private volatile boolean                    cancelled;
    /**
     * Set in onCreate; every broadcast below depends on it.
     */
    private LocalBroadcastManager               broadcaster;
    
    /**
     * The string names the worker thread that IntentService creates.
     */
    public Podcast9923_PlaylistManager() {
        super("Podcast9923_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns the expiry check off, because loadPlaylist tests staleness only when
     * maxAgeMillis is above 0; a load intent without this extra gets the 86,400,000 ms (24 h)
     * default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast9923_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,  0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, or when the loader reports
     * cancelled or failed; only the last two cases leave the status at LOADING, as set by the
     * caller, for onHandleIntent to sort out.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist    playlist    =   null;
        // Kept in the field, not a local, so a cancel arriving on the main thread can mark this
        // loader cancelled mid-read.
        loader = new Playlist.PlaylistFile();
        PlaylistStatus  errorStatus;
        try {
// Read the playlist file.
            long    loadStart   =   System.currentTimeMillis();
            loader.load(Podcast9923_PlaylistManager.this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
// See if playlist has expired.
                long    age =   loadStart - loader.timestamp;
                // A negative age means the file's timestamp lies after the load began, and it
                // is treated as stale just like an over-age file.
                if ((maxAgeMillis > 0)&&((age < 0)||(age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // AudioService is told only on this fresh path, never for a stale or failed
                // load.
                playlist = loader.getPlaylist(Podcast9923_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus =   PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus =   PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }
    
    /**
     * Reads the preference file and STATUS key that saveStatus writes, so any component can query
     * the state without a running service; UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus  status  =   PlaylistStatus.UNKNOWN;
        SharedPreferences   settings    =   context.getSharedPreferences("com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager", Context.MODE_PRIVATE);
        if ((settings != null)&&(settings.contains("STATUS"))) {
            status =    PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Static, so it outlives each service instance for as long as the process lives; load and
     * expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * The common prefix of every ACTION_ and BROADCAST_ string above.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Requires a non-null playlist and a non-empty filename; otherwise, or when save throws
     * IOException, the method ends with ERROR_SAVING and an error broadcast, and only a completed
     * save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (    (playlist != null)
            &&  (filename != null)
            &&  (!"".equals(filename))
            ) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader lets a cancel intent reach the save, while onDestroy
            // deliberately leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            try {
                loader.save(Podcast9923_PlaylistManager.this, filename);
// Playlist save completed.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Field and preference are updated together; commit writes synchronously, so readStatus on
     * another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void broadcastSaved(String filename) {
        Intent  result =   new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
    }
    
    /**
     * Stores the enum name, which readStatus turns back with valueOf.
     */
    private void saveStatus(String pref, PlaylistStatus state) {
        SharedPreferences   settings    =   getSharedPreferences("com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor    editor  =   settings.edit();
            if (editor != null) {
                editor.putString(pref, state.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Carries the current status, so callers must call setStatus before this; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent  error   =   new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last stored state even if the
     * service has already stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean  isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus  playlistStatus =   readStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING)||(playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean  isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus  playlistStatus =   readStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING)||(playlistStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because IntentService calls onCreate before delivering any intent to
        // onHandleIntent.
        broadcaster =   LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // An in-progress save is left to finish; any other loader that is still loading or saving,
        // and any running or pending expansion, is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, so a load, an expand and a save
        // never overlap within one service instance.
        if (intent != null) {
            final String    action  =   intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is checked so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                String  filename        =   intent.getStringExtra(EXTRA_FILENAME);
                // Default max age when the extra is absent: 86,400,000 ms, 24 hours.
                long    maxAgeMillis    =   intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,  86400000L);
                if ((filename != null)&&(!"".equals(filename))) {
                    final Playlist   playlist    =   loadPlaylist(filename, maxAgeMillis);
// See if the service or the loader was cancelled while the playlist was loading.
                    if (cancelled || ((loader != null)&&loader.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
// See if playlist expansion has been cancelled.
                        if ((expander != null)&&expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else {
                            if (playlist != null) {
// Playlist loaded successfully.
                                Intent  result =   new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers that call getCurrentPlaylist
                                // already see the new playlist.
                                currentPlaylist =   playlist;
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(result);
                            } else {
// Playlist loading failed.
                                if (status == PlaylistStatus.LOADING) {
                                    setStatus(PlaylistStatus.ERROR_LOADING);
                                }
                                Intent  result =   new Intent();
                                result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                result.putExtra(EXTRA_STATUS, status.name());
                                result.putExtra(EXTRA_FILENAME, filename);
                                broadcaster.sendBroadcast(result);
                            }
                        }
                    }
                } else {
                    // Reached for a null or empty filename; the error broadcast then carries no
                    // filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist    playlist    =   null;
                    // Expansion starts from the playlist a previous load, expand or
                    // setCurrentPlaylist left behind.
                    Playlist    sourcePlaylist =   currentPlaylist;
                    if (sourcePlaylist != null) {
                        // Resource ids default to 0 when the extras are missing.
                        int     filesResId  =   intent.getIntExtra(EXTRA_FILES_RES_ID,         0);
                        int     titlesResId =   intent.getIntExtra(EXTRA_TITLES_RES_ID,        0);
                        int     descsResId  =   intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
                        int     typesResId  =   intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,   0);
                        String  filename    =   intent.getStringExtra(EXTRA_FILENAME);
                        // Only an empty filename disables saving here; a missing filename still
                        // yields true, e.g. null with the flag set gives saveFlag true, and
                        // savePlaylist then reports ERROR_SAVING.
                        boolean saveFlag    =   (!"".equals(filename))&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        if (!cancelled) {
                            if (sourcePlaylist != null) {
                                Resources   res =   getResources();
                                if (res != null) {
                                    // The builder takes id and type in its constructor, and the
                                    // title, author, description, image URL and asset folder are
                                    // copied from the source playlist.
                                    expander    =   new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.type);
                                    // The four arrays go to addTracks in the order files,
                                    // titles, descriptions, types.
                                    String[]    files   =   res.getStringArray(filesResId);
                                    String[]    titles  =   res.getStringArray(titlesResId);
                                    String[]    descs   =   res.getStringArray(descsResId);
                                    String[]    types   =   res.getStringArray(typesResId);
                                    expander.title          =   sourcePlaylist.title;
                                    expander.author         =   sourcePlaylist.author;
                                    expander.description    =   sourcePlaylist.description;
                                    expander.imageUrl       =   sourcePlaylist.imageUrl;
                                    expander.folder         =   sourcePlaylist.folder;
                                    playlist    =   expander.addTracks(files, titles, descs, types).build();
                                }
                            }
                        } else {
// Playlist expansion cancelled before it started.
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, sourcePlaylist.id);
                            return;
                        }
                        // Catches a cancel that arrived while addTracks or build was running.
                        if ((expander != null)&&expander.isCancelled()) {
// Playlist expansion has been cancelled.
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, sourcePlaylist.id);
                        } else {
                            if (playlist != null) {
// Playlist expanded successfully.
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(playlist);
                                if (playlist != null) {
                                    Intent  result =   new Intent();
                                    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    result.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist replaces the current one before the
                                    // broadcast, and it is the one handed to savePlaylist.
                                    currentPlaylist =   playlist;
                                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcaster.sendBroadcast(result);
                                }
                                // Saving runs after the EXPANDED broadcast, so the status then
                                // moves on to SAVING and finally SAVED or ERROR_SAVING.
                                if (saveFlag) {
                                    savePlaylist(playlist, filename);
                                }
                            } else {
// Playlist expansion failed.
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, sourcePlaylist.id);
                            }
                        }
                    } else {
// There is no current playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        // savePlaylist sets SAVING again itself; an empty current playlist or
                        // filename ends in ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    } else {
                        if (ACTION_CANCEL.equals(action)) {
// Cancellation is handled in onStartCommand.
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent is started, before it is queued, so a cancel
        // takes effect even while the worker is busy with another request.
        if (intent != null) {
            String  action  =   intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag, so every later load in the same instance ends as
                // CANCELLED_LOADING and every later expansion as CANCELLED_EXPANDING.
                cancelled   =   true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever is still
                // running.
                stopSelf();
            }
        }
        // The intent, including a cancel, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
