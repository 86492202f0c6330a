/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services, AudioService for playing and AudioCacheService for caching. The playlist is either
 * built at once from resource arrays or loaded and expanded by Podcast5659_PlaylistManager, which
 * answers through local broadcasts that PlaylistManagerReceiver turns into a new playlist and a
 * refreshed adapter. onStart binds both services and registers four local receivers, and onStop
 * saves the playlist, cancels the cache sync, unbinds and unregisters, so each start is balanced
 * by a stop. When the service already holds an equal playlist the activity adopts the service's
 * instance, so both sides see one current index and state. Episode context menus are built from
 * cache and playback state, and ringtone actions pass through write-settings and storage
 * permission steps that park the request in pendingRequestCode and pendingTrackIndex until the
 * user answers.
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
import android.media.MediaMetadataRetriever;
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

import com.mivorio.dev5592.app255971.AudioService.PlaybackState;
import com.mivorio.dev5592.app255971.CacheItem.CacheState;
import com.mivorio.dev5592.app255971.Playlist.RepeatMode;
import com.mivorio.dev5592.app255971.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's two callback interfaces as well as View.OnClickListener, so the same
 * object receives transport-button clicks, row clicks (onEpisodeClick) and per-row context menu
 * building (onCreateItemContextMenu); the adapter is constructed with this activity passed for
 * each role in setupAdapter.
 */
public class Podcast5659 extends MivorioActivity
    implements View.OnClickListener, 
    PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.ContextMenuCreator {
    
    /**
     * Static, so one checker is shared by all instances of this activity; in this class it is read
     * by isParentReachable.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Created in onCreate from R.id.recycler; the service connections, receivers and setupAdapter
     * all read its adapter, and they cast it to PlaylistAdapter, so any adapter set here must be
     * of that type.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field because saveListState and restoreScrollPosition use it to read and restore
     * the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the bind in onStart or playTrack connects and set back to null in onDestroy; until
     * then it is null, which is why almost every use below checks it first.
     */
    private AudioService audioService;
    /**
     * Set on connection and cleared after unbinding in onStop; while it is null the download,
     * delete and play-and-download menu actions fall back to sending intents to AudioCacheService
     * instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * May be replaced three ways: built in onCreate, taken from the service's equal instance in
     * onServiceConnected, or taken from Podcast5659_PlaylistManager when a load or expand
     * broadcast arrives; it stays null until one of these happens.
     */
    private Playlist playlist;
    /**
     * Holds the refresh action only while the inflated menu kept it; it is null before the menu
     * exists or when needRefreshAction removed the item, and showRefreshProgress uses that null to
     * defer the progress display.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested before the refresh action existed; onCreateOptionsMenu
     * applies it once the action is inflated, and it is saved across restarts under the key
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set from whether the
     * playlist is expandable and saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible; both dialog listeners clear it, and it
     * is saved so the dialog contents can be rebuilt after a restart.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog; fresh fetches reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the texts onPrepareDialog shows; a null or empty value hides that
     * section of the dialog, including its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; the fetch listeners compare it by identity with the
     * item they were made for and drop their result when it has changed or been cleared.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose info request failed; isNewBadHtml compares against it
     * to skip a second request for the same stream, and volatile makes a write from one thread
     * visible to others.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built directly; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once the service connects or the adapter is set up,
     * provided the service is stopped or paused on another playlist; onCreate sets it false.
     */
    private boolean playOnLoad;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the four
     * receivers within this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheController cacheLoadTask;
    /**
     * The latest cache reconciliation task; each new CacheSyncTask cancels the one held here in
     * its constructor before it is stored.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean retainingInstance;
    /**
     * Started means a bind was requested, bound means the connection arrived; onStart skips
     * binding when either is set, and onStop unbinds when either is set, so a bind still in flight
     * is also released.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * The same pair of flags for the cache service, handled the same way in onStart and onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    /**
     * The inflated content of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    private SeekBar seekBar;
    /**
     * These three views are looked up lazily on first use and cleared in onStop (title and seek
     * bar) so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last text shown in the track-title view, saved and restored so an error message survives
     * a restart.
     */
    private String statusText;
    /**
     * A value of -1 in either pending field means no ringtone request is waiting; onActivityResult
     * resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by setRepeatMode so a second mode change replaces the text of the toast already shown
     * instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Receives the audio service when a bind from onStart or playTrack connects, and reconciles
     * the activity's playlist with whatever the service is already holding.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
                    
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() can give null, which is why the
            // block below checks audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            
            // Nothing is reconciled until both a playlist and the service exist; if the playlist
            // arrives later, the load and expand receivers hand it to the service instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is simply replaced by ours and marked
                // dirty; a different, non-empty one is left alone so playback of another playlist
                // is not interrupted.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistDirty(true);
                } else {
                    // When both describe the same playlist, the activity switches to the service's
                    // instance so the current index and state that the service changes are the
                    // ones the adapter shows.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // use the service's instance of the playlist
                        playlist = servicePlaylist;
                        
                        audioService.playerType = 2;
                        
                        audioService.setPlaylistDirty(true);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                
                // A fresh sync is started now that the playing item can be known; the constructor
                // cancels any sync already running.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                
                // The auto-play index comes from the AutoPlayTrack extra and is consumed once
                // here, reset to -1 so a later reconnect does not start the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
        
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // action now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
        
    };

    /**
     * Receives the cache service, loads its data, and gives it to the adapter so rows can show
     * download state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            // Switches the service to the shared cache file first and then merges this activity's
            // own file into it; onStart repeats the same two calls in this order when the service
            // is already bound.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast5659_cache.dat");
            
            // If the service is playing our playlist, marking it dirty lets the service account
            // for the cache data just loaded.
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setPlaylistDirty(true);
                }
            }

            // Until this call the adapter has no cache controller, so cache state in the rows is
            // only available after the cache service connects.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
            }
                
            // With both the cache and possibly the audio service known, a new reconciliation pass
            // is run.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The field audioCacheService itself is left in place here; the adapter's controller
            // is cleared so rows stop asking the lost service for state.
            audioCacheBound = false;
            cacheLoadTask = null;
            
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController((AudioCacheController)null);
            }
        }
        
    };

    private int noteFlagsPrimary = -536870913;
    private int noteFlagsSecondary = -536870913;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeView between visible and invisible, producing a blink; the tick
     * rate is set inside BlinkTimer.
     */
    private BlinkTimer timeBlinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);

                // The flag is flipped after the visibility is applied, so the next tick shows the
                // opposite state.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * -1 marks the color as not yet read; onCreate fills it from AppUtils.getThemeColor, and it is
     * later passed when the app name is used as share text.
     */
    int themeColor = -1;
    /**
     * Moves the seek bar and elapsed-time text to the service's position and reposts itself every
     * 1000 ms, but only while the service is playing, so once playback pauses or stops the loop
     * ends and must be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    // A position of -1 from the service is written to the seek bar as is, while
                    // the time label is reset to 0:00 instead of being formatted.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(currentPos));
                        }
                    } else {
                        seekBar.setProgress(currentPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar's own message queue, so it runs on
                        // the main thread and only while that view is attached.
                        seekBar.postDelayed(Podcast5659.this.progressUpdater, 1000L);
                    }
                }
            }
        }
        
    };
    /**
     * The display rotation captured at the end of onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;
    /**
     * Set from the AutoPlayTrack extra in onCreate; whichever of onServiceConnected or
     * setupAdapter runs first with both playlist and service present consumes it and resets it to
     * -1.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource the toolbar title uses.
        return getString(R.string.Podcast5659_activity_title);
    }

    /**
     * Builds the event name from the activity type: "Podcast".toLowerCase() gives "podcast", so
     * the result is podcast_event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity chain is read from the R.array.activity_000_classes resource rather
        // than hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Navigation to the parent is offered only when the theme checker reports the material
        // theme for this activity.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen; the result code is not used, the
     * permission is checked again with canWriteSettings instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // If access was granted, the parked ringtone request continues into the
            // storage-permission step; if not, the parked request is dropped so it cannot fire
            // later.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startRingtoneSetup(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result, including this one, after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id; each branch returns, and unknown ids
     * fall through with no effect.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service before the play intent, so the
                    // service plays this list even if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        // The track index comes from the playlist's current index, or 0 when there
                        // is no playlist yet.
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                    // The command is delivered through startService so it reaches the same service
                    // instance that is bound.
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast5659");
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.prev) {
                // When the service holds this playlist the command goes to the service so it
                // changes the playing track; otherwise only the local cursor moves and the rows
                // are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Manual advancing is marked MANUAL so the playlist can tell it apart from an
                    // automatic advance at the end of a track.
                    playlist.moveNext(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.indicator_shuffle) {
                // The mode toggles between SEQUENTIAL and SHUFFLE: SEQUENTIAL becomes SHUFFLE, and
                // any other mode becomes SEQUENTIAL.
                ShuffleMode oldShuffleMode = playlist != null ? playlist.shuffleMode : getPlayOrder();
                String message;
                if (oldShuffleMode == ShuffleMode.SEQUENTIAL) {
                    oldShuffleMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    oldShuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // The new mode and its toast are applied only when a playlist exists; without one
                // the click computes the mode and then discards it.
                if (playlist != null) {
                    playlist.shuffleMode = oldShuffleMode;
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (id == R.id.indicator_repeat) {
                // The switch goes on from the playlist's current mode.
                RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
                // setRepeatMode applies the new mode to the service and playlist, stores it, and
                // shows the message.
                switch (oldRepeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, 
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Context menu items are added with the track index as item id and the action as group id, so
     * itemId here is an index into the playlist and the group selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An id of -1 cannot be a track index, so such items go to the base class untouched.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is fetched by showing the progress dialog; onPrepareDialog then starts the
        // fetch for gettingTrackInfoItem.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
        case MENU_GROUP_RINGTONE:
            // The three sound actions are gated by their enabled flags, which start false; when
            // enabled they need write-settings access first, so without it the request is parked
            // and the user is asked.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    startRingtoneSetup(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemId);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemId);
                }
            }
            break;
        case MENU_GROUP_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    startRingtoneSetup(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND, itemId);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND, itemId);
                }
            }
            break;
        case MENU_GROUP_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    startRingtoneSetup(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND, itemId);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND, itemId);
                }
            }
            break;
        case MENU_GROUP_SHARE:
            // Share text comes from buildShareText; an empty result, such as an item with neither
            // title nor uri, falls back to the listening-to message with the app name.
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String message = buildShareText(audioItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                // The share chooser starts only when an intent was built; the missing-playlist and
                // missing-item cases show a toast instead.
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case MENU_GROUP_AUDIO_PLAY_AND_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                // Download actions apply only to remote items that are not live streams, since a
                // live stream has no finite file to cache.
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code because PendingIntents that
                    // differ only in extras are treated as equal and would otherwise replace each
                    // other.
                    int requestCode = IdGenerator.nextRequestCode();
                    PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId,
                            audioItem.title, requestCode);
                    if (playIntent != null) {
                        // When the cache service is bound it is called directly; otherwise the
                        // same request is sent as a DOWNLOAD intent carrying the uri, the
                        // auto-play flag and the play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadAndPlay(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast5659");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case MENU_GROUP_AUDIO_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // Without a bound cache service the download is requested by intent with
                    // AUTOPLAY false; with one, download is called directly with its second
                    // argument false.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.download(audioItem.uri, false);
                    }
                }
            }
            break;
        case MENU_GROUP_AUDIO_CANCEL_DOWNLOAD:
            // Cancelling needs the bound service, because there is no intent fallback for it here.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case MENU_GROUP_AUDIO_STREAM:
        case MENU_GROUP_AUDIO_PLAY:
            // Streaming and playing share playTrack, which makes the index current and sends it to
            // the service with any saved position.
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast5659");
            break;
        case MENU_GROUP_AUDIO_PAUSE:
            // Pause and stop act only when this row is the current item of the playlist the
            // service holds, so choosing them on another row does nothing.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 2;
                audioService.setPlaylistDirty(true);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case MENU_GROUP_AUDIO_STOP:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 2;
                audioService.setPlaylistDirty(true);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case MENU_GROUP_AUDIO_REWIND:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // For the playing item the service seeks to 0 and the saved position is cleared;
                // for any other item only the saved position in the cache is cleared, which needs
                // the cache service.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistDirty(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setSavedPosition(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setSavedPosition(playlist.getUri(itemId), 0);
                    changed = true;
                }
                // Rows are redrawn only when a position was reset, so the rewind indicator
                // disappears from the list.
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case MENU_GROUP_AUDIO_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Deletion goes straight to the bound cache service, or by DELETE intent when
                    // it is not bound.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.delete(audioItem.uri);
                    }
                }
            }
            break;
        // Groups this activity does not know are left to the base class; every handled group
        // returns true below.
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers the receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast5659_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when items change, which fits a
        // full-screen list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        // true when track info was showing or being fetched before the restart
        boolean trackInfoPending;
        // Restores the track-info texts, the failed-stream marker, the status text and the menu
        // flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running before the restart also counts as pending, so the
            // cached playlist is reloaded without an age limit below.
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setStatusText both stores the text and puts it into the title view, so the
                // restored message is visible at once.
                setStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // The auto-play index defaults to -1, meaning none.
            autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;

        // When the playlist manager is idle, the list is either loaded through it or built here;
        // when it is busy, its pending work will deliver a playlist by broadcast.
        if (!Podcast5659_PlaylistManager.isBusy(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast5659_track_types,
                            R.array.Podcast5659_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0L;
                // 86400000 ms is 24 hours; that age limit is used on a normal start, while a
                // restart with track info pending passes 0 instead.
                if (!trackInfoShowing && !trackInfoPending) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast5659/podcast_playlist_22";
                // The non-expandable list is built directly from four parallel resource arrays
                // (files, titles, descriptions, types), so it is ready at once and the adapter can
                // be set up here.
                Playlist.PlaylistBuilder tracksBuilder = builder.loadTracks(this, R.array.Podcast5659_track_files,
                        R.array.Podcast5659_track_titles, R.array.Podcast5659_track_descriptions,
                        R.array.Podcast5659_track_types);
                tracksBuilder.expandType = Playlist.ExpandType.MANUAL;
                tracksBuilder.shuffleMode = getPlayOrder();
                tracksBuilder.repeatMode = RepeatMode.OFF;
                tracksBuilder.detailActivityClass = "com.mivorio.dev5592.app255971.Podcast5659_Episode";

                playlist = tracksBuilder.build();

                setupAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after a restart the value
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast5659_track_types, R.array.Podcast5659_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // If the manager is expanding, the refresh progress is shown, or deferred until the
            // menu exists.
            if (Podcast5659_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs by id; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
            // the dialog is shown.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            // The click listener and the cancel listener both clear trackInfoShowing, so a
            // dismissed dialog is not shown again after a restart.
            dialog = builder.a().a(trackInfoView)
                .a(new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                    
                })
                .a(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                    
                })
                .b();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // An indeterminate progress dialog stays up while the info is fetched; onPrepareDialog
            // starts the fetch.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the running fetch and clears the item, so a late callback
                    // fails its identity check and shows nothing.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Builds the options menu from podcast_list_options_menu, then keeps or removes the share and
     * refresh actions by their flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (showShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // The share action is forced into the toolbar and given the share icon.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh action is kept only for expandable playlists; if progress was requested
        // while the menu did not exist, it is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
            
        // The result comes from the base class's three-argument overload, which receives the
        // inflater as well.
        return (super.onCreateOptionsMenu(mi, menu, true));
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again after the base class's delayed ad handling.
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch and clearing gettingTrackInfoItem makes any late info callback fail
        // its identity check, so nothing touches this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Menu actions set handled when they consume the item; anything not handled goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        
        if (itemId == R.id.refresh) {
            // The list position is saved before the expand, so setupAdapter can scroll back to it
            // once the new playlist arrives.
            saveListState();
            reloadPlaylist();
            handled = true;
        
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast5659");
            Analytics.trackCustomEvent("Podcast", "Refresh", null);
        } else if (itemId == R.id.preferences) {
            Intent settingsActivity = new Intent(this, PodcastPreferences.class);
            startActivity(settingsActivity);
            handled = true;
        } else if (itemId == R.id.stop) {
            // Stop is sent only when the service is known, but the item counts as handled either
            // way.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),  null, this,
                    audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat items need a playlist; without one they are not consumed and fall through
            // to the base class.
            if (playlist != null) {
                RepeatMode repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            Intent intent = null;
            String message = "";
            // While the service has an active track, the message uses its now-playing title,
            // unless that title is the no-track placeholder, followed by the item's uri.
            if (audioService != null && audioService.hasActiveTrack()) {
                String title = audioService.getNowPlayingTitle();
                if (title != null && title.length() > 0) {
                    String defaultTitle = getString(R.string.no_track);
                    if (!title.equals(defaultTitle)) {
                        message = getString(R.string.listening_to, title);
                    }
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    // A space separates the title text from the uri only when there was a title,
                    // so a missing title gives just the uri.
                    if (message.length() > 0) message += " ";
                    message += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item2 = playlist.getCurrentItem();
                message = buildShareText(item2);
            }
            
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeColor));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Intent intent = null;
            int currentTrack = -1;
            
            // The episode page is opened only when the service holds this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
            
                if (isPlaylistActive && currentTrack != -1) {
                    intent = new Intent(this, Podcast5659_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    // The playlist is published through Podcast5659_PlaylistManager.setPlaylist
                    // before the episode activity starts, and the index is passed as TRACK_INDEX.
                    Podcast5659_PlaylistManager.setPlaylist(playlist);
                }
            }
            
            if (intent != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, playback state and current track are written each time the activity
        // leaves the foreground.
        saveListState();
        retainingInstance = false;
    }
    
    /**
     * Fills a managed dialog each time it is shown; for the info dialog it writes the stored
     * texts, for the progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!trackInfoShowing || trackInfoView == null) {
                break;
            }
            
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing or empty title shows the track_has_no_title text instead.
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }
            
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream info, description) is shown with
            // its heading and divider only when its text is non-empty, and hidden as a whole
            // otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }
            
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                if (descLine != null) descLine.setVisibility(View.VISIBLE);
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog is laid out; scrolling
                    // earlier would do nothing because the content has no height yet.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                if (descHeading != null) descHeading.setVisibility(View.GONE);
                if (descLine != null) descLine.setVisibility(View.GONE);
                if (descText != null) descText.setVisibility(View.GONE);
            }
            
            break;
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams are asked for stream info, unless the same uri failed last time;
                // then empty info is shown at once without a request.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        OnStreamInfoReadyListener listener = new OnStreamInfoReadyListener() {
                
                            @Override
                            public void onReady(final StreamInfo streamInfo) {
                                // Results count only while the item is still the one being
                                // fetched; a cancelled or replaced fetch is ignored.
                                if (gettingTrackInfoItem == item) {
                                    showTrackInfo(item, streamInfo);
                                }
                            }
                
                            @Override
                            public void onError(String html) {
                                if (gettingTrackInfoItem == item) {
                                    // A failure records the uri so the next request for this
                                    // stream is skipped, and the dialog still opens with empty
                                    // stream info.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            }
                        };
                        LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    OnAssetTrackInfoReadyListener listener = new OnAssetTrackInfoReadyListener() {
                
                        @Override
                        public void onReady(final MediaMetadataRetriever retriever) {
                            // The metadata is read inside a runnable posted to the handler, which
                            // was created with the activity and so runs on the main thread where
                            // the dialogs can be changed.
                            if (gettingTrackInfoItem == item && handler != null) {
                                gettingTrackInfoItem = null;
                                trackInfoTask = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = retriever.extractMetadata(
                                                MediaMetadataRetriever.METADATA_KEY_TITLE);
                                        trackInfoArtist = retriever.extractMetadata(
                                                MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                        trackInfoAlbum = retriever.extractMetadata(
                                                MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                        trackInfoYear = retriever.extractMetadata(
                                                MediaMetadataRetriever.METADATA_KEY_YEAR);
                                        // Files have no stream info, so that section is cleared
                                        // and only the metadata and description are shown.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                
                        @Override
                        public void onError() {
                            if (gettingTrackInfoItem == item) {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Podcast5659.this,
                                                R.string.error_getting_track_info, Toast.LENGTH_LONG)
                                                .show();
                                        }
                                    });
                                }
                            }
                        }
                    
                    };
                    
                    // Bundled files are opened from the app's assets; other files are fetched by
                    // uri with RemoteTrackInfoTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetSubPath;
                            // The playlist folder, when set, is prefixed to the uri: folder audio
                            // and uri ep1.mp3 give the asset path audio/ep1.mp3.
                            if (folder != null && !"".equals(folder)) {
                                assetSubPath = folder + "/" + uri;
                            } else {
                                assetSubPath = uri;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetSubPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Podcast5659.this,
                                            R.string.error_getting_track_info, Toast.LENGTH_LONG)
                                            .show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Reaching the progress dialog with no item is treated as an error: the dialog is
                // removed, a toast is shown and an analytics event is sent.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Podcast5659.this,
                                R.string.error_getting_track_info, Toast.LENGTH_LONG)
                                .show();
                        }
                    });
                }
                Analytics.trackCustomEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track action is visible only when the service holds this playlist and
        // the playlist has a current index.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean visible = false;
            
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                visible = (isPlaylistActive && currentTrack != -1);
            }
            gotoCurrentTrackItem.setVisible(visible);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, 
                                           int[] grantResults) {
        // Each storage-permission code leads to its sound type once the first requested permission
        // is granted; only grantResults[0] is checked.
        switch (requestCode) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
            }
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
            }
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The parked request is cleared in every case, denied or granted, so a later result cannot
        // repeat it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // On a restart an expandable list is refreshed from the manager's state: EXPANDED triggers
        // a fresh expand, SAVED a load limited to 24 hours, and other states do nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast5659_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change; onPause
        // resets it.
        retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The item being fetched is saved as a Parcelable so onCreate can treat the fetch as
        // pending and reload without an age limit.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll position is read only while the info dialog is showing; otherwise the value
        // saved under TrackInfoScrollY is the last one stored.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // The preferred player type is read on each start, so a preference change takes effect on
        // return to this screen.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binding is asynchronous; the started flag blocks a second bind until onServiceConnected
        // sets the bound flag.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after this activity
            // unbinds, until AudioCacheService.stopIfUnused in onStop decides otherwise.
            startService(intent);
            bindService(
                    intent,
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast5659_cache.dat");
        }
        
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so starts and stops stay paired.
        if (cacheReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter so broadcasts sent with that category still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app255971.SetRingtoneService.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // An expandable playlist is saved unless a save is already in progress.
        if (playlistExpandable && !Podcast5659_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        // The sync is cancelled before the services are unbound, because it reads both services
        // from a background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // The adapter's cache controller is cleared before the cache service is released, so rows
        // do not query it after unbind.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController((AudioCacheController)null);
        }

        // Lets the cache service decide whether to stop; this runs while the reference is still
        // held, before the unbind and the null below.
        AudioCacheService.stopIfUnused(this, audioCacheService);

        if (audioCacheBound || audioCacheStarted) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }   
        
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Hiding the progress also clears progressActive, so a stopped activity does not show
        // progress when its menu is rebuilt.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // A background of -1 is ignored and the previous toolbar color is kept.
        if (bgColor != -1) toolbarColor = bgColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Turns a stream info result into the dialog texts; StreamInfo.empty() is compared by identity
     * and treated like null, giving just the item title and no stream section.
     */
    private void trackInfoTextsFrom(AudioItem item, StreamInfo streamInfo) {
        String shoutcastInfo;
        
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The station name, when present, goes two line separators below the title, so title T
            // and station S give T, a blank line, then S.
            if (streamInfo.getStationName().length() > 0) {
                trackInfoTitle = item.title
                        + lineSeparator
                        + lineSeparator + streamInfo.getStationName();
            } else {
                trackInfoTitle = item.title;
            }

            // The stream section has five lines: online or offline (online when serverStatus is
            // non-zero), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastInfo = getString(streamInfo.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are set to empty strings so onPrepareDialog hides those sections
        // for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * Stores the text even when the title view is missing, so onSaveInstanceState keeps it for the
     * next start.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    private ShuffleMode getPlayOrder() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Reads the first-visible row saved by saveListState from this activity's own
            // preferences, defaulting to the first row.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as an empty list; that is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playback state name and current index are stored next to the scroll
                        // position.
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further toward stopping.
                    ed.commit();
                }
            }
        }
    }
    
    /**
     * True when the service holds a playlist equal to ours, whether or not it is playing;
     * transport buttons and the audio receiver use this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean settingsWritable = true;
        // Before API 23 settings access is granted at install time, so true is returned; from API
        // 23 it is asked of Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsWritable = Settings.System.canWrite(this);
        } 
        return settingsWritable;
    }

    private boolean isCellularCapable() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device counts as able to make calls unless it reports PHONE_TYPE_NONE; a missing
        // telephony service also counts as able.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * With the refresh action present, progress is shown at once and nothing is deferred; without
     * it, progressActive is set so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        boolean startProgessWhenReady = false;
        
        if (refreshMenuItem != null) {
            MenuItemCompat.b(refreshMenuItem);
        } else {
            startProgessWhenReady = true;
        }
        progressActive = startProgessWhenReady;
    }
    
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.a(refreshMenuItem);
        }
        progressActive = false;
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or missing storage is treated as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onEpisodeClick(int index) {
        // Negative indices, such as a click with no valid position, are ignored.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast5659_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The playlist is published for the episode page, and the start is wrapped in
        // AdLoader.runWithInterstitial so an interstitial may run before it.
        Podcast5659_PlaylistManager.setPlaylist(playlist);
        AdLoader.runWithInterstitial(this, new IntentAction(this, intent));
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        
        // No menu is built for an invalid index or when there is no playlist.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        boolean isCurrentlyPlaying;

        // Without a bound cache service no playback or cache items are added, and only share can
        // appear.
        if (audioCacheService != null) {
            // The first branch covers remote items with no local file, which can be streamed or
            // downloaded; the second covers local or already downloaded items.
            if (item != null && item.isRemote() 
                    && !item.isLocal()
                    && !audioCacheService.hasLocalFile(item.uri)) {
                if (cacheEnabled) {
                    CacheState state = audioCacheService.getCacheState(item.uri);
                    // Download items are offered only when the cache state is none of queued,
                    // downloading, downloaded or playing; download-and-play is also left out while
                    // the item is streaming.
                    boolean allowDownload =
                            state != CacheState.QUEUED
                                    && state != CacheState.DOWNLOADING
                                    && state != CacheState.DOWNLOADED
                                    && state != CacheState.PLAYING;

                    if (allowDownload) {
                        if (audioCacheService.getCacheState(item.uri) != CacheState.STREAMING) {
                            menu.add(MENU_GROUP_AUDIO_PLAY_AND_DOWNLOAD, index, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_AUDIO_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_download);
                    }
                }
    
                boolean isDownloading = (audioCacheService.getCacheState(item.uri) == CacheState.DOWNLOADING);
                if (isDownloading) {
                    menu.add(MENU_GROUP_AUDIO_CANCEL_DOWNLOAD, index, 0,
                            R.string.audio_context_menu_cancel_download);
                }
               
                CacheState state = audioCacheService.getCacheState(item.uri);
                // Streaming is offered only when the item is not already streaming, downloading,
                // downloaded or playing.
                boolean allowStreaming =
                        state != CacheState.STREAMING
                        && state != CacheState.DOWNLOADING
                        && state != CacheState.DOWNLOADED
                        && state != CacheState.PLAYING;
                if (allowStreaming) {
                    menu.add(MENU_GROUP_AUDIO_STREAM, index, 0,
                            R.string.audio_context_menu_stream);
                }

                isCurrentlyPlaying = (audioService != null)
                    && (playlist.isSameAs(audioService.getPlaylist()))
                    && playlist.isCurrentIndex(index);

                if (isCurrentlyPlaying && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_AUDIO_PAUSE, index, 0,
                        R.string.audio_context_menu_pause);
                }

                // Stop appears while the current item is playing or paused; rewind then depends on
                // the service's position, and otherwise on a saved position greater than 0 in the
                // cache.
                if (isCurrentlyPlaying
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_AUDIO_STOP, index, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null
                            && audioService.getCurrentPosition() > 0) {
                        menu.add(MENU_GROUP_AUDIO_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSavedPosition(item.uri) > 0) {
                    menu.add(MENU_GROUP_AUDIO_REWIND, index, 0,
                        R.string.audio_context_menu_rewind);
                }
                
            } else {    // item is locally cached or isn't streamable
                isCurrentlyPlaying = (audioService != null)
                    && (playlist.isSameAs(audioService.getPlaylist()))
                    && playlist.isCurrentIndex(index);

                // For local items the playlist's own playback state decides: play is offered
                // unless this row is current and Playing, pause while Playing or Preparing, stop
                // unless Stopped.
                PlaybackState state = playlist.state;
                if (!isCurrentlyPlaying
                        || state != PlaybackState.Playing) {
                    menu.add(MENU_GROUP_AUDIO_PLAY, index, 0,
                        R.string.audio_context_menu_play);
                }

                if (isCurrentlyPlaying) {
                    if (state == PlaybackState.Playing
                            || state == PlaybackState.Preparing) {
                        menu.add(MENU_GROUP_AUDIO_PAUSE, index, 0,
                            R.string.audio_context_menu_pause);
                    }
                    if (state != PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_AUDIO_STOP, index, 0,
                            R.string.audio_context_menu_stop);
                    }
                    if (audioService != null
                            && audioService.getCurrentPosition() > 0) {
                        menu.add(MENU_GROUP_AUDIO_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getSavedPosition(item.uri) > 0) {
                        menu.add(MENU_GROUP_AUDIO_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only when a local file for the item exists in the cache.
                if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                    menu.add(MENU_GROUP_AUDIO_DELETE, index, 0,
                        R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for any valid row when sharing is enabled, whatever the cache state.
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, 0,
                    R.string.audio_context_menu_share);
        }
    }
    
    /**
     * The playlist is handed to the manager through its static setter, and the SAVE intent names
     * the file Podcast5659_playlist.json.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.action.SAVE", null, this,
                Podcast5659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", "Podcast5659_playlist.json");
        Podcast5659_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }
    
    /**
     * Asks the manager to load the saved file, passing the age limit in milliseconds; the result
     * returns as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;
        intent = new Intent("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.action.LOAD", null, this,
                Podcast5659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", "Podcast5659_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }
    
    /**
     * Builds a playlist with the path and settings but, unlike the direct path in onCreate, does
     * not load its tracks; the manager receives the four resource ids to fill it and is told to
     * save afterwards.
     */
    private void reloadPlaylist() {
        Intent intent;
        
        intent = new Intent("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast5659_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast5659/podcast_playlist_22";
        builder.expandType = Playlist.ExpandType.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.detailActivityClass = "com.mivorio.dev5592.app255971.Podcast5659_Episode";

        Podcast5659_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast5659_track_files);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast5659_track_titles);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast5659_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast5659_track_types);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", "Podcast5659_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);

        // Progress stays visible until PlaylistManagerReceiver sees the expanded or expand-error
        // broadcast.
        showRefreshProgress();
    }
    
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is made current before the item is looked up, so the rows mark the chosen
            // track even when nothing is sent to the service.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        
        // The play intent is sent only when the row maps to an item and the service is known; the
        // playlist is handed over and marked dirty first.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistDirty(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
            
            // if we have a saved position for this item, send it along
            if (audioCacheService != null) {
                int position = audioCacheService.getSavedPosition(audioItem.uri);
                // A saved position of 0 or more is sent as SEEK_TO, so a partly heard episode
                // resumes where it stopped.
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", position);
                }
            }
            
            startService(intent);
            trackTitleView = null;
            // Sending the play intent to a service that is not yet bound also binds it, and the
            // connection callback then reconciles the playlist.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the playing track: if the
     * service's list differs from ours but equals the new one, the new list's current index is set
     * to the item the service is playing.
     */
    private void relinkServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getReplaceStatus();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // uri, and -1 if not found.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its current index
                    // unchanged; for example a service index of 3 whose item has moved to 5
                    // becomes 5.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied into the new list whenever the service
                // had a playlist, so the rows show playing or paused correctly.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // service's cache path exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    private void startRingtoneSetup(int requestCode, int trackIndex) {
        // The request is parked first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads only these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
      
        boolean permissionGranted =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            // If the system says an explanation is due, the permission is asked for only after the
            // user accepts the dialog; otherwise it is asked for directly.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                showPermissionDialog(
                    getString(
                        R.string.file_save_permission_request
                    ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int which
                        ) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog path requests with pendingRequestCode, which holds
                                // the same code parked above, so the answer is routed to the right
                                // sound type.
                                ActivityCompat.requestPermissions(
                                        Podcast5659.this,
                                        new String[] {
                                        Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(
                            DialogInterface dialog
                        ) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );            
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                requestCode
                        );
            }
        } else {
            // With storage access already granted, the sound is set at once and the parked request
            // is cleared.
            switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND:
                setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND:
                setRingtone(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The task and item are cleared before posting, so any other callback for this fetch fails
        // its identity check.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTextsFrom(item, streamInfo);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The label is chosen when the runnable runs; after an error lastBadHtml
                    // already equals the uri, so isNewBadHtml gives false and the label is Invalid
                    // 7.html.
                    Analytics.trackCustomEvent("Podcast", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The repeat mode that setRepeatMode stored last, or OFF when none is stored.
     */
    private RepeatMode getRepeatMode() {
        String name = getSharedPreferences("com.mivorio.dev5592.app255971.SoundBoardActivity",
                MODE_PRIVATE).getString("REPEAT_MODE", null);
        // The stored name is turned back into the enum with valueOf, which throws
        // IllegalArgumentException for a name that is not a RepeatMode constant.
        return name != null ? RepeatMode.valueOf(name) : RepeatMode.OFF;
    }

    private void setRepeatMode(RepeatMode repeatMode, String sayIt) {
        // The mode goes to the service, the playlist and the preferences, so it survives a new
        // playlist load, which reads it back through getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev5592.app255971.SoundBoardActivity",
                MODE_PRIVATE);
              
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        String toastText = sayIt;
        // A toast appears only for non-empty text; the options-menu path passes null and changes
        // the mode silently.
        if (toastText != null && toastText.length() > 0 && toastText != null) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
    
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and for ringtones a device that can make calls; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String toastString = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
                    } else if (!isCellularCapable()
                            && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
                        // a ringtone can only be used on a device with phone capability
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type; its outcome is broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this,
                                  SetRingtoneService.class);
                        intent.putExtra(
                            "com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        intent.putExtra(
                            "com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastString = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text: title T with artist A and album B gives T (A, B) followed by a space
     * and the uri; with no title it is the uri alone, and a non-empty result is wrapped in the
     * listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String message = "";
        
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Artist comes first, then album, then the formatted date, each added only when
                // non-empty and joined by commas.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) title += ", " + album;
                        if (haveYear) title += ", " + formatShareDate(year);
                    } else if (haveAlbum){
                        title += album;
                        if (haveYear) title += ", " + formatShareDate(year);
                    } else {
                        title += formatShareDate(year);
                    }
                    title += ")";
                }
                message = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                message = item.uri;
            }
        }
        
        // An empty message is returned unwrapped, so callers can detect it and use their app-name
        // fallback.
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    private String formatShareDate(String date) {
        // The date string is parsed by DateParser and formatted as an abbreviated date without
        // time for the current locale.
        return DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }
    
    private String getRingtoneTypeLabel(int type) {
        String label = null;
        
        switch (type) {
        case RINGTONE_TYPE_ALARM_SOUND:
            label = getString(R.string.alarm_sound);
            break;
        case RINGTONE_TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RINGTONE_TYPE_NOTIFICATION_SOUND:
            label = getString(R.string.notification_sound);
            break;
        default:
            // Only the three sound type constants have labels; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
        // The request is parked before the dialog, since the answer returns through
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system screen is opened for this package with a package: uri, and
                        // its return arrives with REQUEST_WRITE_SETTINGS_PERMISSION.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app255971"));
                        startActivityForResult(
                                intent,
                                REQUEST_WRITE_SETTINGS_PERMISSION
                        );
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling clears the parked request so it is not resumed
                        // later.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }
    
    /**
     * The same click listener is passed twice in the chain, so it tells the buttons apart by the
     * which value; the cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(
        String msg,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder
            .b(msg)
            .a(listener)
            .b(listener)
            .a(cancelListener)
            .b()
            .show();
    }

    /**
     * True for a non-null uri that differs from the last failed one; a null uri gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Reconciles the cache records with the playlist and the files on storage in the background,
     * and redraws the rows when anything changed; it reads the playlist and audio service fields
     * from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        // The service is captured on the main thread so the sync keeps one reference while running.
        private final AudioCacheService audioCacheService = Podcast5659.this.audioCacheService;

        public CacheSyncTask() {
            // Constructing a task cancels the one stored in the field, so at most one sync from
            // this activity keeps running once the new one is stored.
            if (Podcast5659.this.cacheSyncTask != null) {
                Podcast5659.this.cacheSyncTask.cancel(true);
            }
        }

        /**
         * Same check as the activity's method, but against the captured service rather than the
         * field.
         */
        private boolean isCachedFileAvailable(String fileName) {
            return audioCacheService != null && fileName != null && fileName.length() > 0
                    && new File(audioCacheService.getCachedFilePath(fileName)).exists();
        }
    
        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean cacheItemChanged = false;

            // Without a playlist or a cache service there is nothing to reconcile and false is
            // returned.
            if (playlist != null && audioCacheService != null) {
                final boolean extStorageMounted = StorageUtils.isExternalStorageReadable();
                final boolean extStorageMountedRW = StorageUtils.isExternalStorageWritable();

                if (audioService != null) {
                    AudioItem currentAudioItem;
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, so no row matches it.
                    boolean currentItemIsInPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (currentItemIsInPlaylist) {
                        currentAudioItem = audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // The loop checks isCancelled on each item, so a cancel takes effect between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        
                        String originUri = audioItem.uri;
                        boolean itemIsCurrentItem = audioItem.isSameAs(currentAudioItem);

                        boolean itemIsCached = audioCacheService
                                .isCached(originUri);
                        if (itemIsCached) {
                            CacheItem cacheItem = audioCacheService
                                    .getCacheItem(originUri);
                            // A persistent record loses persistence when storage is not readable
                            // or its file is gone; a downloaded, non-persistent record becomes
                            // persistent if its file exists, or reset to NONE if not.
                            if (cacheItem.persistent) {
                                if (!(extStorageMounted && isCachedFileAvailable(cacheItem.fileName))) {
                                    audioCacheService.setPersistent(
                                            originUri,
                                            false);
                                    cacheItemChanged = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (extStorageMounted && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setPersistent(
                                            originUri,
                                            true);
                                } else {
                                    audioCacheService.setStatus(
                                            originUri,
                                            CacheState.NONE);
                                }
                                cacheItemChanged = true;
                            }
                            
                            CacheState state = cacheItem.state;
                            // A queued remote, non-live item is downloaded again only when storage
                            // is writable; a record left as playing or streaming that is no longer
                            // the current item is set to STOPPED.
                            if (extStorageMountedRW
                                    && state == CacheState.QUEUED) {
                                if (audioItem.isRemote()
                                        && !audioItem.type.isLiveStream()) {
                                    audioCacheService.download(
                                            audioItem.uri,
                                            false);
                                }
                            } else if (state == CacheState.PLAYING
                                    || state == CacheState.STREAMING) {
                                if (!currentItemIsInPlaylist
                                        || !itemIsCurrentItem) {
                                    audioCacheService.setStatus(originUri,
                                        CacheState.STOPPED);
                                    cacheItemChanged = true;
                                }
                            }
                        }
                        
                        // The current item's record mirrors the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused.
                        if (currentItemIsInPlaylist && itemIsCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(originUri,
                                        CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(originUri,
                                        CacheState.PLAYING);
                                }
                                cacheItemChanged = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(originUri,
                                        CacheState.PAUSED);
                                cacheItemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the persistence rules run, since nothing is
                    // known about what is playing.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        
                        String originUri = audioItem.uri;
                        boolean itemIsCached = audioCacheService
                                .isCached(originUri);
                        
                        if (itemIsCached) {
                            CacheItem cacheItem = audioCacheService
                                    .getCacheItem(originUri);
                            if (cacheItem.persistent) {
                                if (!(extStorageMounted && isCachedFileAvailable(cacheItem.fileName))) {
                                    audioCacheService.setPersistent(
                                            originUri,
                                            false);
                                    cacheItemChanged = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (extStorageMounted && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setPersistent(
                                            originUri,
                                            true);
                                } else {
                                    audioCacheService.setStatus(
                                            originUri,
                                            CacheState.NONE);
                                }
                                cacheItemChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
            }
            
            return cacheItemChanged;
        }
        
        @Override
        protected final void onCancelled() {
        }
    
        @Override
        protected final void onPostExecute(Boolean cacheItemChanged) {
            // Rows are redrawn only if the task was not cancelled and a record changed.
            if (!isCancelled() && cacheItemChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev5592.app255971.SetRingtoneService.ERROR".equals(intentAction);
            }
        }

    }
    
    /**
     * Updates the list from cache service broadcasts: status changes and cache loads redraw rows,
     * deletions and errors show toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String item = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(item);
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // The deleted-file toast appears only when the deleted uri belongs to this
                    // playlist.
                    if (playlist != null && playlist.indexOfUri(fileUri) != -1) {
                        Toast toast = Toast.makeText(Podcast5659.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(intentAction)) {
                boolean loadedAudioCache = false;
                String filename = intent.getStringExtra(
                    "com.mivorio.dev5592.app255971.extra.FILENAME");
                // Only loads of the shared cache file or this activity's own file start a new
                // sync; loads of other files are ignored.
                if (filename != null) {
                    loadedAudioCache =
                        ((filename.equals("audio_cache.dat"))
                            || (filename.equals("Podcast5659_cache.dat")));
                }
                
                if (loadedAudioCache) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                // nothing
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                // Error broadcasts with no message, or an empty one, show nothing.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast toast = Toast.makeText(Podcast5659.this,
                            errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        
    }

    /**
     * Mirrors the audio service's broadcasts in the list and seek bar while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            
            // Broadcasts about another playlist are ignored, so this list does not react to
            // playback started elsewhere.
            if (!isPlayingThisPlaylist()) {
                return;
            }
    
            if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(intentAction)) {
                intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position is applied only when the seek bar exists; the elapsed time uses the
                // same formatter as progressUpdater.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // nothing
            } else if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // nothing
            } else if ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                // An error message replaces the track title text through setStatusText, so it is
                // also saved across restarts.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
        
    }

    /**
     * Takes the playlist produced by the manager after a load or expand, applies the stored modes,
     * reconnects it to the service and rebuilds the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
    
            if ("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one; the new list is then given to the service only
                // if the service had none or had this one.
                boolean trackPlaying =
                    (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                        (audioService.getPlaylist().isSameAs(playlist)));
                
                // Repeat mode comes from the preferences that setRepeatMode writes, so a loaded
                // playlist keeps the user's last choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlayOrder();
            
                Playlist localPlaylist = Podcast5659_PlaylistManager.getPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Relinking runs before the adapter is set up, so the new list already has the
                    // playing index when the rows are drawn.
                    relinkServicePlaylist(playlist);
                    
                    setupAdapter();
                    // A loaded playlist is saved again at once, while an expanded one is not,
                    // since its expand request already asked the manager to save.
                    savePlaylist();
                    if (trackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When no saved playlist could be loaded, it is rebuilt by expanding the
                // resources.
                reloadPlaylist();
            } else if ("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean trackPlaying =
                    (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                        (audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlayOrder();

                Playlist localPlaylist = Podcast5659_PlaylistManager.getPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    relinkServicePlaylist(playlist);
    
                    setupAdapter();
                    if (trackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
                
                // Progress is hidden after an expand whether or not a playlist was delivered.
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // nothing
            } else if ("com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string is converted with valueOf, which throws
                    // IllegalArgumentException for a name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING changes anything, by hiding the progress.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        
    }

    /**
     * Creates the adapter the first time and later just swaps its playlist and cache controller,
     * then restores the scroll position and handles any pending auto-play.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // The new adapter may get a null cache controller if the cache service has not
            // connected yet; cacheServiceConnection supplies it later.
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                audioCacheService,
                R.layout.podcast_list_row_podcast5659);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }

        // The scroll is restored from preferences after the data is set, so the saved row exists
        // in the list.
        restoreScrollPosition();
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean trackPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track already playing or paused here is left alone.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !trackPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed even when nothing was started, so it cannot fire on a
                // later setup.
                autoPlayTrackIndex = -1;
            } else if (playOnLoad) {
                boolean trackPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !trackPlaying)) {
                    playTrack(0);
                }
            } else {
                // With neither auto-play request pending, setup ends here.
                return;
            }
            playOnLoad = false;
        }
    }
    
    /**
     * Returned as the activity type for analytics.
     */
    public static final String ACTIVITY_TYPE = "Podcast";

    /**
     * Context menu group ids; every item added under these groups uses the track index as its item
     * id, which onContextItemSelected reads back.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_AUDIO_PLAY_AND_DOWNLOAD = 11;
    private static final int MENU_GROUP_AUDIO_DOWNLOAD = 12;
    private static final int MENU_GROUP_AUDIO_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_AUDIO_STREAM = 14;
    private static final int MENU_GROUP_AUDIO_PLAY = 15;
    private static final int MENU_GROUP_AUDIO_PAUSE = 16;
    private static final int MENU_GROUP_AUDIO_STOP = 17;
    private static final int MENU_GROUP_AUDIO_REWIND = 18;
    private static final int MENU_GROUP_AUDIO_DELETE = 19;

    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Request codes for the storage permission; onRequestPermissionsResult and startRingtoneSetup
     * both map each code to its sound type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND = 3;

    /**
     * Sound types passed to SetRingtoneService and mapped to labels by getRingtoneTypeLabel.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;
    
    /**
     * Gates the download items in the context menu; streaming and playback items do not depend on
     * it.
     */
    private static boolean cacheEnabled = true;
    
    public static final String INTENT_ACTION_PLAY =
        "com.mivorio.dev5592.app255971.audio.action.PLAY";

    static final String INTENT_EXTRA_TITLE =
        "com.mivorio.dev5592.app255971.extra.TITLE";
    
    /**
     * Wraps the play intent so the cache service can start playback after a download; a flags
     * value of 0 means an existing PendingIntent with the same request code and intent is reused
     * rather than updated.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
            int trackIndex, String title, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        int flags = 0;
        return PendingIntent.getService(context, requestCode, playIntent, flags);
    }
    
    /**
     * Builds the play command for AudioService with the track index, the playlist id when a
     * playlist exists, the manager prefix, and the title only when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
            int trackIndex, String title) {
        Intent startIntent = new Intent(INTENT_ACTION_PLAY, null, context, AudioService.class);
        startIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
        startIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            startIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_ID",
                playlist.id);
        }
        startIntent.putExtra(
            "com.mivorio.dev5592.app255971.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast5659_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            startIntent.putExtra(INTENT_EXTRA_TITLE, title);
        }
        // lets the service load the playlist itself
        Intent loadIntent = Podcast5659_PlaylistManager.createLoadIntent(
            context, "Podcast5659_playlist.json");
        // A new request code keeps this load PendingIntent distinct from others built with equal
        // intents.
        int requestCode = IdGenerator.nextRequestCode();
        PendingIntent loadPendingIntent = 
            PendingIntent.getService(context, requestCode, loadIntent, 0);
        startIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_LOAD_INTENT",
            loadPendingIntent);
        
        return startIntent;
    }

}
