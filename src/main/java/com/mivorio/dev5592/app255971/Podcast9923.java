/*
 * Shows a podcast's episodes in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. When Playlist.isExpandable says no fetch is
 * needed, the playlist is built from resource arrays. Otherwise Podcast9923_PlaylistManager loads,
 * expands or saves it and answers with local broadcasts, which PlaylistManagerReceiver turns into
 * a new playlist, list and service state. onStart binds both services and registers four
 * receivers; onStop saves the playlist, cancels CacheSyncTask and undoes the rest. Context menu
 * items carry the action as group id and the track as item id. Track info runs through showDialog,
 * onPrepareDialog, a background task, then showTrackInfo.
 */
package com.mivorio.dev5592.app255971;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the player buttons, the adapter's row click listener
 * and the adapter's context menu builder, so all three kinds of user input land in this class.
 */
public class Podcast9923 extends MivorioActivity implements
        View.OnClickListener, 
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuCreator {
    
    /**
     * Read only by populateTrackMenu, where it gates the "download" and "download and play"
     * entries; nothing in this class assigns it.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is the
     * "material" one.
     */
    private static ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    
    /**
     * Actions sent to Podcast9923_PlaylistManager are this prefix plus "action.LOAD",
     * "action.EXPAND" or "action.SAVE", and its replies use the "broadcast." prefix below.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev5592.app255971.Podcast9923.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_ACTION_LOAD =
        PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND =
        PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE =
        PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    /**
     * Built from the action prefix, so PlaylistManagerReceiver filters on names such as the prefix
     * followed by "broadcast.PLAYLIST_LOADED".
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
    
    /**
     * onStart adds suffixes such as "STATUS_CHANGE" and "DOWNLOADED" to this prefix for the cache
     * receiver's filter, and the receiver compares against the same concatenations.
     */
    private static final String CACHE_MANAGER_BROADCAST_PREFIX = "com.mivorio.dev5592.app255971.AudioCache.broadcast.";
    
    /**
     * The ringtone receiver listens for this prefix plus "RINGTONE_SET" or "ERROR".
     */
    private static final String RINGTONE_MANAGER_BROADCAST_PREFIX = "com.mivorio.dev5592.app255971.SetRingtoneService.";
    
    /**
     * Ids for the managed dialogs: DIALOG_STATUS shows the gathered track info, and
     * DIALOG_DOWNLOADING_TRACK_INFO is the progress dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_STATUS = 2;
    private static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;
    
    /**
     * Wraps the play intent for the "download and play" menu item, so the cache service can start
     * playback later. The caller supplies a fresh request code; PendingIntent treats equal intents
     * with equal request codes as one, so distinct codes keep two pending plays from collapsing
     * into one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int randomNumber) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, randomNumber, intent, 0);
    }
    
    /**
     * Builds the PLAY command for AudioService with the track index and player type 2, the same
     * value this activity writes into audioService.playerType.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, context, AudioService.class);
        
        intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
        
        // The playlist id is added only when a playlist exists; the service receives no id
        // otherwise.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_ID", playlist.id);
        }
        
        // Gives the service the manager's action prefix so it can address the same playlist
        // manager.
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_MANAGER_PREFIX", Podcast9923_PlaylistManager.getActionPrefix());
        
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app255971.extra.TITLE", title);
        }
        
        // Lets the service reload the playlist if the activity is gone
        Intent loadIntent = Podcast9923_PlaylistManager.createLoadIntent(context, "Podcast9923_playlist.json");
        // A new id from IdGenerator gives this nested pending intent its own request code,
        // separate from the outer one created by createPlayPendingIntent.
        int requestCode = IdGenerator.next();
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        
        return intent;
    }
    
    /**
     * The receiver fields are created and registered in onStart only when null, and unregistered
     * and nulled in onStop, so a repeated onStart never registers a second copy.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * The playlist on screen. It is replaced by the resource-built one in onCreate, by the
     * manager's playlist in PlaylistManagerReceiver, or by the service's own copy in
     * onServiceConnected when the two match.
     */
    private Playlist playlist;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    
    private SeekBar seekBar;
    /**
     * Found lazily by setTrackTitle and set to null in playTrack and onStop, so the next call
     * looks the view up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last text given to setTrackTitle; kept even when the view is missing so onSaveInstanceState
     * can store it and onCreate can put it back.
     */
    private String statusText;
    
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy; after
     * onServiceDisconnected it keeps its value while serviceBound turns false.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop after unbinding; many menu actions
     * fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheController pendingTrackInfoLoader;
    /**
     * The most recent CacheSyncTask; each new task cancels the one held here, and onStop cancels
     * and clears it.
     */
    private CacheSyncTask cacheTask;
    
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the text of the showing toast
     * instead of queueing new ones.
     */
    private Toast toast = null;
    
    private int lastSeekPosition = -536870913;
    private int lastPlayPosition = -536870913;
    
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is true, so a bind still in progress is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    private boolean cacheBinding = false;
    /**
     * These three flags gate the ringtone, notification sound and alarm sound handlers in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * shareEnabled adds the per-track share entry to the context menu; showShareAction keeps the
     * share item in the toolbar instead of removing it.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each run shows or hides the current time view and then flips timeVisible, so successive runs
     * alternate and the time blinks; it does nothing while the view has not been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    
    /**
     * Copies the service's position into the seek bar and the time label, then reposts itself
     * after 1000 ms while the service reports it is playing; once playback stops the loop ends
     * until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    
                    // A position of -1 means the service has none to report; the bar still
                    // receives -1 and the label shows "0:00" instead of a formatted time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    
                    // Keep updating only while the service is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the audio service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            // The null check on audioService below covers a binder whose reference no longer holds
            // a service.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, has just started, so it adopts ours
                // and is marked active for player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The audio service has just been started. Pass it the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // There's already a playlist, so check if it's the same as ours
                    if (playlist.matches(servicePlaylist)) {
                        // Use the more up-to-date playlist from the audio service
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                
                // Runs a sync now that the service is known, so the current item's play state can
                // be mirrored into the cache states; the constructor cancels any earlier task.
                cacheTask = new CacheSyncTask();
                cacheTask.execute();
                
                // A track index from the launching intent is played once and then reset to -1; it
                // takes precedence over playFirstTrack, and both are cleared so a later reconnect
                // does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
                
            }
            // Rebuilds the menu so the "go to current track" item is recomputed against the
            // now-known service.
            supportInvalidateOptionsMenu();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes here; audioService keeps its old reference, which is why
            // playTrack checks serviceBound before binding again.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            
            // Swap out the cache map contents with the file for this playlist
            audioCacheService.switchFile("audio_cache.dat");
            // The per-podcast cache file is merged only after switchFile has replaced the map, so
            // the entries from this podcast end up on top of the shared file's contents.
            audioCacheService.loadAndMerge("Podcast9923_cache.dat");
            
            // The audio service is reactivated only if it is already playing this same playlist.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            
            // The adapter needs the cache service to draw each row's download state.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            
            // A sync is started whenever either service connects, since both bear on the cache
            // states.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the adapter's reference so rows stop reading from a service that is gone.
            cacheBound = false;
            pendingTrackInfoLoader = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };
    
    /**
     * -1 means not yet chosen; onCreate fills it from AppUtils.getThemeId, and the share fallbacks
     * pass it to AppUtils.getSourceName.
     */
    int accentColor = -1;

    /**
     * The ringtone request waiting on a permission: the menu group (1, 2 or 3) and the track
     * index, each -1 when nothing is pending. They are set before any dialog or permission prompt
     * and cleared on cancel, denial or completion.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1; consumed by onServiceConnected or
     * refreshList, whichever gets there first with a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated once by onCreateDialog for DIALOG_STATUS; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description, saved across recreation and reset to 0 whenever new info
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info texts shown by DIALOG_STATUS; a null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int toolbarColor;
    /**
     * The toolbar refresh item, or null before the menu exists or when the refresh action was
     * removed.
     */
    private MenuItem refreshItem;

    /**
     * Records that the refresh spinner was asked for before refreshItem existed, so
     * onCreateOptionsMenu can expand it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the menu; set true when the playlist is expandable, and
     * saved in instance state.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last live stream URI that produced no metadata; volatile so a write from any thread is seen
     * by UI-thread reads, and saved across recreation.
     */
    volatile String lastBadStreamUri;
    /**
     * Display rotation recorded in onCreate.
     */
    private int screenRotation = -1;

    @Override
    protected boolean isParentReachable() {
        // True only when themeChecker finds the "material" theme.
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the playlist comes from Podcast9923_PlaylistManager rather than straight from
     * resources; onRestart and onStop do their playlist work only when this is true.
     */
    private boolean playlistExpandable;

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age in milliseconds.
     * The result arrives as PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED,
     * which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Podcast9923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", "Podcast9923_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * trackInfoItem is the item whose info is being fetched and trackInfoTask the running fetch; a
     * non-null trackInfoItem saved across recreation tells onCreate a fetch was under way.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True while DIALOG_STATUS is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * When true, track 0 is played once the service and playlist are both ready; onCreate sets it
     * false and the playback paths clear it after use.
     */
    private boolean playFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * The track info steps that the track info listeners share: clear forgets the finished fetch,
     * prepare opens the next text at the top, and refresh fills the labels of a dialog already
     * showing (onPrepareDialog reads the fields).
     */
    static void clearTrackInfo(Podcast9923 podcast) {
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
    }

    static void prepareTrackInfoDialog(Podcast9923 podcast) {
        // Only the scroll position is reset, so the next dialog opens with the description at the
        // top.
        podcast.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoLabels(Podcast9923 podcast) {
        if (podcast.showingTrackInfo) {
            // Nothing happens once the dialog has been dismissed, so a late result does not reopen
            // it.
            podcast.showDialog(DIALOG_STATUS);
        }
    }

    /**
     * Reads the mode name that setRepeatMode stores in the same preferences file; with none stored
     * it returns OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        String name = getSharedPreferences("com.mivorio.dev5592.app255971.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }
    
    /**
     * Called with the fetch result for item. It clears the pending task and item at once, then
     * posts the UI work to handler, which was created on the activity's thread, so callers off
     * that thread can use it.
     */
    void showTrackInfo(
        final AudioItem item,
        final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next fetch
                    // creates a fresh one and runs onPrepareDialog again.
                    removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                    
                    String shoutcast;
                    
                    // With no stream info, or the empty placeholder, the title is the item's alone
                    // and the stream section is left empty, which hides it.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String outputLine = System.getProperty("line.separator");
                        String trackTitle = item.title;
                        String streamTitle = streamInfo.getStationName();
                        String combinedTitle;
                        // A non-empty station name follows the title after a blank line; for a
                        // title "Ep 1" and a station "Radio" the text is "Ep 1", two line
                        // separators, then "Radio".
                        if (streamTitle.length() > 0) {
                            combinedTitle = trackTitle + outputLine + outputLine + streamTitle;
                        } else {
                            combinedTitle = trackTitle;
                        }
                        trackInfoTitle = combinedTitle;
                        // Five lines follow: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from a
                        // string resource.
                        shoutcast = 
                            getString(streamInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                    + outputLine
                            + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + outputLine
                            + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + outputLine
                            + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + outputLine
                            + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields set above into the
                    // dialog's views.
                    showDialog(DIALOG_STATUS);
                    
                    // The analytics label records whether this item's URI differs from the last
                    // stream that gave no metadata.
                    String label = isNotLastBadStreamUri(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Podcast", "Show Track Info", label);
                }
            });
        }
    }
    
    /**
     * Stores the text before touching the view, so it is saved even when the layout has no track
     * title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Looks the view up only when the cached reference is null, and skips the update when the
     * layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Sets the playlist's current index first, then gets the item through the adapter, so nothing
     * is played when there is no adapter or no item at that index, or when the service is not yet
     * known.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // The service is handed this playlist and marked active before the PLAY command is
                // sent, so the index in the command refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                
                if (audioCacheService != null) {
                    // A saved progress of zero or more from the cache service becomes a SEEK_TO
                    // extra, so the episode resumes where it stopped; a negative value adds no
                    // extra.
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress >= 0) {
                        serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", progress);
                    }
                }
                
                startService(serviceIntent);
                
                // Dropped so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                
                // After a disconnect audioService is still set but serviceBound is false, so the
                // connection is bound again with the same intent.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }
    
    /**
     * True only when there is a cache service, the path is not empty, and the file it maps to
     * exists on disk. The sync task passes the service it took at its start.
     */
    static private boolean isCachedFile(AudioCacheService service, String path) {
        // Only the existence of the mapped file is tested; an empty or null path returns false
        // without touching the file system.
        return service != null
                && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }
    
    /**
     * True when the URI differs from the last stream whose status page gave no metadata; such a
     * stream is not fetched again.
     */
    private boolean isNotLastBadStreamUri(String streamUri) {
        // A null URI returns false, so callers treat it like the known bad stream and skip the
        // metadata fetch.
        return streamUri != null && !streamUri.equals(lastBadStreamUri);
    }
    
    /**
     * Checks in this order, each failure ending in a long toast: external storage mounted,
     * playlist present, valid index, not a live stream, and a phone radio for ringtone type 1.
     * Only then does it start SetRingtoneService with the item, the playlist folder and the type.
     * ringtoneType must be 1, 2 or 4, or getRingtoneTypeName throws.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.streamType.isLive()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed without it.
                if (!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }
    
    /**
     * Maps 1 to the ringtone string, 2 to the notification sound string and 4 to the alarm sound
     * string; any other value, 3 included, throws IllegalArgumentException, so callers convert
     * menu group 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResId;
        
        switch (ringtoneType) {
            case 1:
                typeNameResId = R.string.ringtone;
                break;
            case 2:
                typeNameResId = R.string.notification_sound;
                break;
            case 4:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        
        return getString(typeNameResId);
    }
    
    private static String getEventName() {
        // Lowercasing the literal gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title is the localized activity title.
        return getString(R.string.Podcast9923_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the manager to rebuild the playlist from the episode resource arrays, with
     * SAVE_AFTER_EXPANDING so the manager writes the JSON file itself. Completion arrives as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null, getApplicationContext(), Podcast9923_PlaylistManager.class);
        
        // Unlike the builder in onCreate, this one gets no setResources call; the manager receives
        // the array ids in the intent and only the folder, order, repeat mode and item class come
        // from this template.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast9923/podcast_playlist_31";
        builder.expandType = Playlist.ExpandType.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev5592.app255971.Podcast9923_Episode";
        // The template is stored in the manager's static slot before the service is started.
        Podcast9923_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast9923_track_files);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast9923_track_titles);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast9923_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast9923_track_types);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", "Podcast9923_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // Shows the refresh spinner; PlaylistManagerReceiver collapses it when expansion ends or
        // fails.
        expandRefreshAction();
    }
    
    /**
     * Creates the adapter on first use with this activity as row listener and menu creator, and
     * afterwards only swaps in the current playlist. It then restores the scroll position and may
     * start a pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                audioCacheService,
                R.layout.podcast_list_row_podcast9923);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                // A null cache service is not passed on here, so the adapter keeps the service it
                // already has.
                if (audioCacheService != null) {
                    playlistAdapter.setCacheService(audioCacheService);
                }
            }
        }
        
        // Scroll position comes from the value saveListPosition stored in onPause or before a
        // refresh.
        restoreListPosition();
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                // Playback starts only when the service is still loading, or paused on another
                // playlist, so a track that is already playing is left alone.
                if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is used up whether or not it played; if neither auto-play
                // option is set the method returns before clearing playFirstTrack.
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstTrack = false;
        }
    }
    
    // A loaded playlist starts sequential; the fallbacks are never reached
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    private void restoreListPosition() {
        // getPreferences is private to this activity class, so the list index is not shared with
        // other screens.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current track index.
     */
    private void saveListPosition() {  
        int listIndex = 0;
        
        if (layoutManager == null) {
            return;
        }
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                // commit writes synchronously, so the values are stored by the time onPause or the
                // refresh handler continues.
                editor.commit();
            }
        }
    }
    
    /**
     * True only when the bound service holds a playlist matching ours; the receivers and the prev
     * and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 WRITE_SETTINGS is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        
        return allowed;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        
        // The telephony manager will be null if this is running in an emulator 
        // and one hasn't been specified in the AVD
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only a device reporting
        // PHONE_TYPE_NONE counts as having none.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        
        return hasTelephony;
    }
    
    private static boolean isExternalStorageMounted() {
        // Any state other than MEDIA_MOUNTED, read-only mounts included, counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void expandRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast9923_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows never change the recycler's own size, which lets RecyclerView skip relayout of the
        // whole view on adapter changes.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // accentColor is chosen from the theme only while it is still -1.
        if (accentColor == -1) {
            accentColor = AppUtils.getThemeId(this);
        }
        
        // A restored trackInfoItem means a fetch was running when the activity was destroyed.
        boolean wasGettingTrackInfo = false;
        
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown again in the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        playFirstTrack = false;
        
        // While the manager is already loading or expanding, no new request is sent; this branch
        // only restores the refresh flags.
        boolean serviceRunning = Podcast9923_PlaylistManager.isLoadingOrExpanding(this);

        if (!serviceRunning) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9923_track_types, R.array.Podcast9923_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start, with no dialog open and no fetch pending, loads with a one-day
                // maximum age (DAY_IN_MILLIS, 86,400,000 ms); a recreation after showing or
                // fetching track info loads with a maximum age of 0.
                boolean isFirstTime = !showingTrackInfo && !wasGettingTrackInfo;
                if (isFirstTime) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // All the tracks are complete, so build the playlist from the resources
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                plb.folder = "Podcast9923/podcast_playlist_31";
                Playlist.PlaylistBuilder builder = plb.setResources(this,
                        R.array.Podcast9923_track_files,
                        R.array.Podcast9923_track_titles,
                        R.array.Podcast9923_track_descriptions,
                        R.array.Podcast9923_track_types);
                builder.expandType = Playlist.ExpandType.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev5592.app255971.Podcast9923_Episode";
                // The resource-built playlist exists at once, so the list is filled without
                // waiting for any broadcast.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9923_track_types, R.array.Podcast9923_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again if an expansion started earlier is still running.
            if (Podcast9923_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad banner
        LinearLayout contentView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentView);
        
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            // getDefaultDisplay may return null, in which case screenRotation stays -1.
            screenRotation = d.getRotation();
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchHeaderColor, int swatchTextColor) {
        // A header colour of -1 leaves the previous toolbarColor in place.
        if (swatchHeaderColor != -1) {
            toolbarColor = swatchHeaderColor;
        }
    }
    
    /**
     * The body is empty and the base method is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same layout used in onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Managed dialogs are created once per id and reused until removeDialog discards them;
     * onPrepareDialog runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_DOWNLOADING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch with interruption
                // allowed, forgets the item and removes the dialog; with no task running it does
                // nothing.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                        }
                    }
                };
                pd.setOnCancelListener(listener);
                break;

            case DIALOG_STATUS:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                // Both the OK button and cancelling clear showingTrackInfo, so the next saved
                // state does not report the dialog as open.
                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    });
                builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case DIALOG_STATUS:
                // Runs only while info is being shown and the view exists; each section below
                // shows its heading, divider and text for a non-empty value and sets all three
                // GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    int viewId;
                    TextView tv;
                    
                    viewId = R.id.title_text;
                    tv = (TextView)trackInfoView.findViewById(viewId);
                    if (tv != null) {
                        String value;
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            value = trackInfoTitle;
                        } else {
                            value = getString(R.string.track_has_no_title);
                        }
                        tv.setText(value);
                    }
                    
                    viewId = R.id.artist_heading;
                    final View artistHeading = trackInfoView.findViewById(viewId);
                    viewId = R.id.artist_line;
                    final View artistLine = trackInfoView.findViewById(viewId);
                    viewId = R.id.artist_text;
                    TextView artistText = (TextView)trackInfoView.findViewById(viewId);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    viewId = R.id.album_heading;
                    final View albumHeading = trackInfoView.findViewById(viewId);
                    viewId = R.id.album_line;
                    final View albumLine = trackInfoView.findViewById(viewId);
                    viewId = R.id.album_text;
                    TextView albumText = (TextView)trackInfoView.findViewById(viewId);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    
                    viewId = R.id.year_heading;
                    final View yearHeading = trackInfoView.findViewById(viewId);
                    viewId = R.id.year_line;
                    final View yearLine = trackInfoView.findViewById(viewId);
                    viewId = R.id.year_text;
                    TextView yearText = (TextView)trackInfoView.findViewById(viewId);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    
                    viewId = R.id.shoutcast_heading;
                    final View shoutcastHeading = trackInfoView.findViewById(viewId);
                    viewId = R.id.shoutcast_line;
                    final View shoutcastLine = trackInfoView.findViewById(viewId);
                    viewId = R.id.shoutcast_text;
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(viewId);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    viewId = R.id.description_heading;
                    final View descriptionHeading = trackInfoView.findViewById(viewId);
                    viewId = R.id.description_line;
                    final View descriptionLine = trackInfoView.findViewById(viewId);
                    viewId = R.id.description_text;
                    TextView descriptionText = (TextView)trackInfoView.findViewById(viewId);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description text has
                            // been laid out; before that the scroll view has no height to scroll
                            // through.
                            viewId = R.id.scrollview;
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(viewId);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
                
            // Preparing the progress dialog is what starts the fetch for trackInfoItem, so callers
            // must set that field before showDialog.
            case DIALOG_DOWNLOADING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        // A live stream is queried with LiveStreamInfoTask unless it is the last
                        // URI that gave no metadata, in which case the dialog is shown at once
                        // with empty stream info.
                        if (isNotLastBadStreamUri(item.uri)) {
                            trackInfoItem = item;
                            LiveStreamInfoTask task = new LiveStreamInfoTask(new Podcast9923TrackLoadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        
                        TrackInfoTask.Listener infoListener = new Podcast9923MetadataListener(this, item);
                        
                        // Bundled assets are read through a file descriptor and anything else
                        // through its URI, both reporting to the same metadata listener.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            
                            try {
                                String assetPath = null;
                                String assetName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // An empty or null folder uses the asset name as the path;
                                // otherwise the two are joined with "/", so folder "a" and name
                                // "b.mp3" give "a/b.mp3".
                                if (folder == null || "".equals(folder)) {
                                    assetPath = assetName;
                                } else {
                                    assetPath = folder + "/" + assetName;
                                }
                                // openFd throws IOException for an asset that is missing or stored
                                // compressed in the package.
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the pending state is cleared and the error runnable
                                // is posted instead of starting a task.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast9923ErrorTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(infoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, so a toast runnable is posted and
                    // the error is logged.
                    if (handler != null) {
                        handler.post(new Podcast9923ToastRunnable(this));
                    }
                    Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        int index = -1;
        
        // The share item is forced onto the toolbar with the share icon when showShareAction is
        // set, and removed from the menu otherwise.
        if (showShareAction) {
            index = R.id.share;
            MenuItem item = menu.findItem(index);
            if (item != null) {
                int mode = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(mode);
                
                if (item != null) {
                    item.setShowAsAction(mode);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            index = R.id.share;
            menu.removeItem(index);
        }
        
        // Once the refresh item exists, a spinner requested earlier is applied now.
        if (needRefreshAction) {
            index = R.id.refresh;
            refreshItem = menu.findItem(index);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            index = R.id.refresh;
            menu.removeItem(index);
        }
        
        // The base class finishes the menu with the inflater, the menu and the flag true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The item is visible only when the service plays a matching playlist and the playlist has
        // a current index other than -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                visible = isSamePlaylist && currentTrack != -1;
            }
            
            item.setVisible(visible);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        
        switch (item.getItemId()) {
            // Opens the episode screen for the current track, passing the playlist through the
            // manager's static slot; with no matching playback it shows a toast instead.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isSamePlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast9923_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast9923_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast9923");
                Analytics.logEvent("Podcast", "Refresh", null);
                return true;

            // The three repeat items are consumed only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return true;
                }
                break;

            case R.id.share: {
                String s = "";
                // The service's current title is used unless it is empty or the no_track
                // placeholder. Here the URI is appended after the wrapped text, so title "T" and
                // URI "u" give listening_to("T") followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0
                        && !trackName.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                    s = buildListeningText(playlist.getCurrentItem());
                }
                
                // With nothing else to share, the text names the source that
                // AppUtils.getSourceName gives for accentColor.
                if (s.length() == 0) {
                    String colorName = AppUtils.getSourceName(this, accentColor);
                    s = getString(R.string.listening_to, colorName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                return true;
            }

            // Shuffle choices change only the playlist object and then fall through to the base
            // class.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            default:
                break;
        }
            
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track index, as populateTrackMenu builds them; -1 is not a track, so
        // such items go to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        // trackInfoItem must be set before showDialog, because onPrepareDialog reads it to start
        // the fetch.
        if (groupId == 6) {
            // Show the track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                }
            }
            return true;
        }
        
        switch (groupId) {
            // Groups 1 to 3 are ringtone, notification sound and alarm sound. If WRITE_SETTINGS is
            // allowed they go on to the storage permission step; otherwise that permission is
            // requested first, keeping the group as the pending type.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
                
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
                
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
                
            // Shares one track's text; an empty text falls back to the source name, and errors end
            // in a toast with no share intent.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String s = buildListeningText(audioItem);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppUtils.getSourceName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
                
            // Download and play: a pending PLAY intent with a fresh request code goes to the cache
            // service to fire after the download. Without a bound service, the same request is
            // sent as a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Items that are not downloadable and live streams are skipped silently.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        int requestCode = IdGenerator.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast9923");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                
            // Download without playing, through the bound service or, when unbound, a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
                
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
                
            // Both stream and play go through playTrack; the service chooses how to play the item.
            case 14:
            case 15:
                // Stream or play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast9923");
                break;
                
            case 16:
                // Pause
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isActive(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
                
            case 17:
                // Stop
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isActive(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
                
            // Rewinding the active track seeks the service to 0 and clears its saved progress. Any
            // other track only has its saved progress set to 0, which needs the cache service. The
            // list is redrawn only if one of these happened.
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isActive(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            // Deletes through the bound cache service or, when unbound, through a DELETE intent to
            // AudioCacheService.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
                
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The result code is
        // ignored and the permission is checked again directly; if granted and a request is
        // pending, it moves on to the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending menu group (1, 2 or 3), and group 3 becomes ringtone
        // type 4. An empty grantResults, from an interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This runs on a configuration change after onPause, so the flag stays true until the next
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The item is saved only while a fetch is pending, and onCreate takes its presence as that
        // signal.
        if (trackInfoItem != null) { 
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadStreamUri);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while the dialog is open; otherwise the earlier
        // value is not saved and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Handles the audio service's broadcasts, ignoring all of them unless the service is playing
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int currentPosition;
            
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
            if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
                int playerTypeInt = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);
                
                // A state change only redraws the list, so rows repick their icons from current
                // states.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go to the seek bar and time label only while a seek bar is set.
                if (seekBar != null) {
                    // Set the current progress on the seek bar
                    currentPosition = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                }
            } else if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title, which also stores it for instance state.
                String errorText = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
    
    /**
     * Handles the cache service's broadcasts, which arrive whether or not this playlist is
     * playing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();
            
            // A status change for any item redraws the whole list, since the broadcast is not
            // mapped to a row here.
            if ((CACHE_MANAGER_BROADCAST_PREFIX + "STATUS_CHANGE").equals(action)) {
                // Status updated for this item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (
                (CACHE_MANAGER_BROADCAST_PREFIX + "DOWNLOADED").equals(action) ||
                (CACHE_MANAGER_BROADCAST_PREFIX + "ALREADY_IN_CACHE").equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ((CACHE_MANAGER_BROADCAST_PREFIX + "DELETED").equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                // The deletion toast appears only when the deleted URI belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0 &&
                    playlist != null) {
                    int index = playlist.indexOf(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast9923.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ((CACHE_MANAGER_BROADCAST_PREFIX + "LOADED").equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                // Only update the list if it's one of our cache files
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast9923_cache.dat")) {
                        cacheTask = new CacheSyncTask();
                        cacheTask.execute();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ((CACHE_MANAGER_BROADCAST_PREFIX + "CANCELLED").equals(action)) {
            } else if ((CACHE_MANAGER_BROADCAST_PREFIX + "ERROR").equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                // Empty or missing error messages show no toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast9923.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
        
    }
    
    /**
     * Applies the playlist manager's results: loaded or expanded playlists replace ours, a failed
     * load turns into an expansion, and an expansion error collapses the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loadedPlaylist;
            
            String action = intent.getAction();
            if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action)) {
                // The saved playlist has just finished loading from the disk
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                
                // The repeat mode comes from preferences and the order from getPlayOrder; both
                // overwrite whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                
                loadedPlaylist = Podcast9923_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track and playback state into the
                    // new playlist before the list is redrawn.
                    syncPlaylist(Podcast9923.this, playlist);
                    refreshList();
                    // Only the loaded playlist is saved here; an expansion is saved by the manager
                    // because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist to load, so the episodes are fetched from the resource arrays
                // instead.
                expandPlaylist();
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
                // The expanded playlist has just finished loading
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                
                loadedPlaylist = Podcast9923_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Podcast9923.this, playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                
                // The spinner is collapsed even when the manager has no playlist to hand over.
                collapseRefreshAction();
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED").equals(action)) {
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR").equals(action)) {
                String messageName = intent.getStringExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS");
                if (messageName != null) {
                    // The status is sent as an enum name; one that is not a PlaylistStatus
                    // constant makes valueOf throw. Only ERROR_EXPANDING gets a response.
                    PlaylistStatus status = PlaylistStatus.valueOf(messageName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            Toast.makeText(Podcast9923.this, R.string.error_unable_to_get_episodes, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };
    
    /**
     * Puts the playlist in the manager's static slot, then asks it to write that playlist to the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Podcast9923_PlaylistManager.class);
        
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", "Podcast9923_playlist.json");
        
        Podcast9923_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }
    
    /**
     * Applies the mode to the service, the playlist and the preferences that getRepeatModeDefault
     * reads, then shows the message in the reused toast; a null or empty message shows nothing.
     */
    private void setRepeatMode(
        Playlist.RepeatMode repeatMode,
        String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app255971.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        
        int viewId = view.getId();
        Intent serviceIntent = null;
        
        // Play hands the service this playlist and its current index; without a playlist the index
        // is 0.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", track);
                serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast9923");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist the command goes to it; otherwise only the
            // playlist's current index moves and the list is redrawn, with no playback.
            if (isPlayingThisPlaylist()) {
                serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
        	// Toggles between SEQUENTIAL and SHUFFLE, and changes nothing without a playlist.
        	Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlayOrder();
            String message;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        } else if (viewId == R.id.indicator_repeat) {
        	// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved
        	// through setRepeatMode.
        	Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. Without it, the request
     * goes out directly or after a rationale dialog, using the menu group as request code. With
     * it, group 3 becomes type 4, the sound is set and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingRequestTrack = trackIndex;
        
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses the stored pending type as request code because this
                                // callback runs later; it holds the same group value as type.
                                ActivityCompat.requestPermissions(Podcast9923.this, permissions, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            int ringtoneType;
            
            switch (type) {
                case 1:
                    ringtoneType = 1;
                    setAsRingtoneOrSound(trackIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = 2;
                    setAsRingtoneOrSound(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = 4;
                    setAsRingtoneOrSound(trackIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }
    
    /**
     * Shows an explanation dialog; OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles, and any other outcome clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingRequestTrack = trackIndex;
        
        String message = getString(R.string.write_settings_permission_request);
        
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app255971"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        
        showPermissionDialog(message, onClickListener, onCancelListener);
    }
    
    /**
     * Matches the two ringtone broadcasts but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ((RINGTONE_MANAGER_BROADCAST_PREFIX + "RINGTONE_SET").equals(action))
            {
            } else if ((RINGTONE_MANAGER_BROADCAST_PREFIX + "ERROR").equals(action)) {
            }
        }
    };
    
    /**
     * Keeps the cache service's per-URI states in line with the playlist and the audio service,
     * off the UI thread. It returns whether anything changed, so the list is redrawn only when
     * needed. Each loop checks isCancelled() on every pass, so onStop can cancel it partway
     * through. A new task cancels the one before it, so the task in cacheTask is the only one
     * that can still be running.
     */
    final class CacheSyncTask extends AsyncTask {
        CacheSyncTask() {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
        }
        
        @Override
        protected Object doInBackground(Object[] arguments) {
            // onStop sets the field to null on the UI thread while this may still run; the local
            // keeps one reference for the whole pass.
            final AudioCacheService audioCacheService = Podcast9923.this.audioCacheService;
            boolean foundChanges = false;
            
            if (playlist != null && audioCacheService != null) {
                // Both storage settings are read once per run.
                boolean keepCache = StorageUtils.isKeepCache();
                boolean autoDownload = StorageUtils.isAutoDownload();
                
                if (audioService != null) {
                    // Play states are mirrored only when the service plays this playlist;
                    // otherwise activeTrackItem is the placeholder from AudioItem.empty().
                    boolean isActive = playlist.matches(audioService.getPlaylist());
                    
                    AudioItem activeTrackItem = 
                        isActive ? audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameItem(activeTrackItem);
                            
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem ce = audioCacheService.getCacheItem(uri);
                                // A persistent entry loses persistence when keep-cache is off or
                                // its file is gone. A downloaded non-persistent one becomes
                                // persistent when its file can be kept, or returns to NONE
                                // otherwise.
                                if (ce.persistent) {
                                    // Persistent items whose file is gone, or that shouldn't be kept
                                    boolean canKeep = keepCache && Podcast9923.isCachedFile(audioCacheService, ce.path);
                                    if (!canKeep) {
                                        audioCacheService.setPersistent(uri, false);
                                        foundChanges = true;
                                    }
                                } else if (ce.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canKeep = keepCache && Podcast9923.isCachedFile(audioCacheService, ce.path);
                                    if (canKeep) {
                                        audioCacheService.setPersistent(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    foundChanges = true;
                                }
                                
                                CacheItem.CacheState state = ce.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are started; starting them does not count as a
                                // change.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrentItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    foundChanges = true;
                                }
                            }
                            
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the service; when it is none of these its cache state is left as it
                            // was.
                            if (isActive && isCurrentItem) {
                                // This is the service's current item - mirror its playback state
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                audioCacheService.setStatus(uri, playState);
                                foundChanges = true;
                            }
                        }
                    }
                } else {
                    int numTracks = playlist.size();
                    for (int index = 0; index < numTracks && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem ce = audioCacheService.getCacheItem(uri);
                                if (ce.persistent) {
                                    boolean canKeep = keepCache && Podcast9923.isCachedFile(audioCacheService, ce.path);
                                    if (canKeep) {
                                        // A persistent entry whose file can still be kept needs no
                                        // change and is skipped.
                                        continue;
                                    }
                                    audioCacheService.setPersistent(uri, false);
                                } else {
                                    // Non-persistent entries that are not DOWNLOADED need no
                                    // change.
                                    if (ce.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean canKeep = keepCache && Podcast9923.isCachedFile(audioCacheService, ce.path);
                                    if (canKeep) {
                                        audioCacheService.setPersistent(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                foundChanges = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            
            return foundChanges;
        }
        
        @Override
        protected void onCancelled() {
        }
        
        @Override 
        protected void onPostExecute(Object results) {
            // The list is redrawn only when the pass changed something and the task was not
            // cancelled.
            Boolean foundChanges = (Boolean)results;
            if (!isCancelled() && foundChanges && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
    }
    
    /**
     * Puts the service's position into a newly loaded playlist and then hands that playlist to the
     * service. A service playing an unrelated playlist returns early and keeps its own list.
     */
    static void syncPlaylist(Podcast9923 activity, Playlist currentPlaylist) {
        if (activity.audioService != null && currentPlaylist != null) {
            Playlist runningPlaylist = activity.audioService.getPlaylist();
            
            if (runningPlaylist != null) {
                Playlist.refresh();
                
                // Callers assign activity.playlist to the new playlist first, so this compares the
                // service's list with the new one; when they are the same object no index needs
                // carrying over.
                if (!runningPlaylist.isSame(activity.playlist)) {
                    // Only carry over the position if the service plays this same playlist
                    if (!runningPlaylist.matches(currentPlaylist)) {
                        return;
                    }
                    
                    // The service playlist's index is kept if its item is the service's current
                    // item. Otherwise the service's item is looked up in the new list by item and
                    // then by URI; for example, an item found at position 2 gives index 2, and a
                    // result of -1 leaves the index unchanged.
                    int targetIndex = runningPlaylist.getCurrentIndex();
                    if (targetIndex == -1 ||
                        !runningPlaylist.getItem(targetIndex).isSameItem(activity.audioService.getCurrentItem()))
                    {
                        final AudioItem currentServiceItem = activity.audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            targetIndex = currentPlaylist.indexOf(currentServiceItem); 
                            if (targetIndex == -1) {
                                targetIndex = currentPlaylist.indexOf(currentServiceItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    if (currentPlaylist.isValidIndex(targetIndex)) {
                        currentPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                
                // Copies the playback state, which populateTrackMenu reads from the playlist.
                currentPlaylist.playbackState = activity.audioService.getPlaybackState();
            }
            
            activity.audioService.setPlaylist(currentPlaylist);
            activity.audioService.playerType = 2;
        }
    }
    
    @Override
    public void onTrackClicked(int trackIndex) {
        // Negative positions are ignored.
        if (trackIndex < 0) {
            return;
        }
        
        Intent intent = new Intent(this, Podcast9923_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast9923_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen opens after the interstitial through IntentAction, with the playlist
        // passed through the manager's static slot.
        IntentAction action = new IntentAction(this, intent);
        AdLoader.showInterstitial(this, action);
    }
    
    /**
     * Builds one track's menu with the action as group id and the track index as item id, which
     * onContextItemSelected decodes. Without a cache service only the share entry is added.
     */
    @Override
    public void populateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (audioCacheService != null) {
                boolean isActiveTrack;
                
                // A downloadable remote item not yet cached gets download, cancel and stream
                // entries by cache state; every other item goes to the play, pause, stop and
                // delete branch.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        boolean notDownloadingOrDownloaded = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                            // Download entries are offered unless the item is queued, downloading,
                            // downloaded or playing; "download and play" is also hidden while
                            // streaming.
                            notDownloadingOrDownloaded = 
                                state != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                        }
                        if (notDownloadingOrDownloaded) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    
                    boolean isDownloading = audioCacheService != null
                        && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean notStreamingOrDownloading = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        notStreamingOrDownloading = 
                            state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING;
                    }
                    if (notStreamingOrDownloading) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    
                    isActiveTrack = audioService != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isActive(trackIndex);
                    if (isActiveTrack && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // The active track gets stop when playing or paused, and rewind only when the
                    // service position is past 0; other tracks get rewind when saved progress is
                    // past 0.
                    if (isActiveTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isActiveTrack = audioService != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isActive(trackIndex);
                    
                    // The playlist's own playback state is used here rather than the service's;
                    // syncPlaylist copies it from the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this is the active track and it is playing; pause for
                    // playing or preparing, and stop for any state other than Stopped.
                    if (!isActiveTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isActiveTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    
                    // Delete appears only for items the cache service reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Builds "title (artist, album, date) uri". The parentheses appear only when artist, album or
     * a readable date is present. With no title it uses the bare URI, and the result is wrapped in the
     * listening_to string. For example, title T with only date D gives "T (D) uri".
     */
    private String buildListeningText(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.author;
                String album = item.album;
                String date = item.date;
                boolean isArtist = artist != null && artist.length() > 0;
                boolean isAlbum = album != null && album.length() > 0;
                // A date counts only when DateParser can parse it; an unparseable date is left out
                // as if absent.
                boolean isDate = date != null && date.length() > 0 && DateParser.parse(date) != null;
                if (isArtist || isAlbum || isDate) {
                    String details = title + " (";
                    // Details are joined with ", ": artist first, then album, then the date
                    // formatted with the month abbreviated. An album alone gives "title (album)".
                    if (isArtist) {
                        details = details + artist;
                        if (isAlbum) {
                            details = details + ", " + album;
                        }
                        if (isDate) {
                            Date dateObj = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(
                                this,
                                dateObj.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (!isAlbum) {
                        if (isDate) {
                            Date dateObj = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(
                                this,
                                dateObj.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        details = details + album;
                        if (isDate) {
                            Date dateObj = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(
                                this,
                                dateObj.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    title = details + ")";
                }
                msg = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        // An empty result stays empty, which callers test to choose their own fallback text.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : msg;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false to the base class's custom window colour check.
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onDestroy() {
        // A running fetch is cancelled with interruption allowed so its result does not arrive
        // after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        trackInfoItem = null;
        
        // Dropping the reference stops later callbacks from reaching the service through this
        // instance.
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * OK and Cancel share one click listener, which tells them apart by the button id; the back
     * key goes to the cancel listener.
     */
    private void showPermissionDialog(
        String message, 
        DialogInterface.OnClickListener onClickListener, 
        DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Back from the stopped state, an expandable playlist is refreshed by its last manager
        // status: EXPANDED expands again, SAVED loads with a one-day maximum age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Podcast9923_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // The audio service is bound with the START action, not started; it is started later by
        // the commands that playTrack and the buttons send.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is started and then bound, so it keeps running after onStop unbinds.
        // When it is already bound, the two cache files are reloaded instead, in the same order as
        // onServiceConnected.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Swap out the cache map contents with the file for this playlist
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast9923_cache.dat");
        }
        
        // Each receiver is registered with LocalBroadcastManager only once per start, and the
        // filters list exactly the suffixes the receivers compare against.
        if (cacheReceiver == null) {
            String category = Intent.CATEGORY_DEFAULT;
            String actionBase = CACHE_MANAGER_BROADCAST_PREFIX;
            
            IntentFilter filter = new IntentFilter(actionBase + "DOWNLOADED");
            String action;
            
            action = actionBase + "STATUS_CHANGE";
            filter.addAction(action);
            action = actionBase + "ALREADY_IN_CACHE";
            filter.addAction(action);
            action = actionBase + "DELETED";
            filter.addAction(action);
            action = actionBase + "LOADED";
            filter.addAction(action);
            action = actionBase + "CANCELLED";
            filter.addAction(action);
            action = actionBase + "ERROR";
            filter.addAction(action);
            
            filter.addCategory(category);
            
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = 
                new IntentFilter(RINGTONE_MANAGER_BROADCAST_PREFIX + "RINGTONE_SET");
            filter.addAction(RINGTONE_MANAGER_BROADCAST_PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = 
                new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // The list position is saved each time the screen leaves the foreground, and refreshList
        // restores it.
        saveListPosition();
        
        retainingInstance = false;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // The playlist is saved unless the manager is already saving or expanding, to avoid a
        // second write over a result in progress.
        if (playlistExpandable) {
            if (!Podcast9923_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        // The sync task is cancelled before the cache service goes away, and its loops check
        // isCancelled on every pass.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Unbinding also covers a bind still pending, and both flags are reset so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        // Unhook the cache service from the list first.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        
        // The cache save is requested before the binding is dropped, while the reference is still
        // set; it is null if the service never connected.
        AudioCacheService.requestCacheSave(this, audioCacheService);
        
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        
        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // View references are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the spinner and clears any spinner request still pending.
        collapseRefreshAction();
    }
    
}
