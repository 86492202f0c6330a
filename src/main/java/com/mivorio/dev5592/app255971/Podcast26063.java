/*
 * Runs a podcast episode list screen. It builds or loads a playlist of episodes, shows it in a
 * RecyclerView through PlaylistAdapter, hands playback to a bound AudioService and hands download
 * state to a bound AudioCacheService. Both services are bound in onStart and unbound in onStop,
 * and the local broadcast receivers registered and unregistered in the same pair keep the rows,
 * seek bar and refresh indicator in step with service events. Loading and expanding the playlist
 * happen in Podcast26063_PlaylistManager: this class puts a playlist in the manager's static
 * current-playlist slot before starting it, and reads the slot back when a LOADED or EXPANDED
 * broadcast arrives. Context menu entries carry the row index as item id and the action as group
 * id, and onContextItemSelected dispatches on that group. A CacheSyncTask compares cache entries
 * with files on disk and with the player's state when the services connect or a cache file
 * finishes loading.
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
import android.media.RingtoneManager;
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
 * Acts as the click listener for the transport buttons, as the adapter's episode click listener
 * and as the adapter's context menu builder, so all three roles share the playlist, audioService
 * and audioCache fields below.
 */
public class Podcast26063 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuCreator {

    // Whether download options are offered for remote audio items
    private static boolean showDownloadOptions = true;

    /**
     * Static, so one instance serves every screen of this class; isParentReachable asks it whether
     * this activity has the material theme.
     */
    private static MivorioActivity.ThemeChecker parentResolver = new MivorioActivity.ThemeChecker();

    /**
     * Text shown by the track info dialog (id 2). populateTrackInfo fills these fields,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be filled again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view: reset to 0 for each new track,
     * saved only while the dialog is showing, and applied again by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, saved in the instance state so onCreate can put it back
     * after recreation.
     */
    private String statusText;
    /**
     * Looked up lazily by setTrackTitle and set to null in playTrack and onStop, so the next title
     * update looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * progressUpdater and the position broadcast both check this for null before use; onStop
     * clears it.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; the blink runnable does nothing until the view has been
     * found.
     */
    private TextView timeCurrentView;

    /**
     * -1 marks the color as not yet read; onCreate fills it from AppUtils, and the share fallback
     * passes it to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * Written only by onToolbarSwatchReady, which ignores a color of -1.
     */
    private int toolbarColor;

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while the field is null, then unregistered and set back to null in onStop, so none is
     * registered twice between a start and a stop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The single sync task that may be running; startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set in onCreate; onStart and onStop register and unregister every receiver through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission answer;
     * -1 in both means nothing is pending. They survive the trip through the rationale dialog, the
     * permission prompt or the system settings screen, and are reset to -1 after each answer.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set in onCreate, before onStart binds any service; the service callbacks and receivers read
     * its adapter directly.
     */
    protected RecyclerView recyclerView;

    /**
     * The type of player used to play audio streams
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Display a Toast
    // We only need one (or very few) of these, so we re-use this and change the text
    private Toast toast = null;

    private int noValueFlag = -536870913;
    private int noValueFlagAlt = -536870913;

    /**
     * Set from the binder in playbackConnection and cleared in onDestroy. The service may not be
     * bound yet, so the code that uses it tests it for null first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and set to null in onStop after unbinding; the download
     * and delete handlers start AudioCacheService by intent while it is null.
     */
    private AudioCacheService audioCache;
    private AudioCacheController cacheController;

    /**
     * serviceBound and cacheBound turn true in the connection callbacks, serviceBinding and
     * cacheBinding as soon as bindService is asked. onStart binds only when both flags of a pair
     * are false, and onStop unbinds when either is true, so a bind still in flight is undone as
     * well.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBinding = false;

    /**
     * Gate context menu groups 1, 2 and 3 in onContextItemSelected; while a flag is false, that
     * selection does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled controls the context menu share entry and its handler; shareMenuVisible decides
     * whether onCreateOptionsMenu keeps the toolbar share action or removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    // Controls the blinking effect for the time display
    private boolean timeVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity; the
     * info callbacks post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    // This runnable sets whether the view is visible to create a flashing effect
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Applies the current flag and then flips it, so successive runs alternate INVISIBLE and
        // VISIBLE; the first run hides the time, because timeVisible starts false.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Set when the refresh indicator is requested before the refresh menu item exists;
     * onCreateOptionsMenu makes the request again once the item is found. Saved in the instance
     * state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Null whenever the refresh action is not in the menu; the indicator helpers test it before
     * use.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the info dialog is meant to be up; both listeners of that dialog set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved as a parcelable, and a
     * non-null value after recreation counts as a pending info request in onCreate.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with item URIs by isNewTrackInfo; volatile, so a write made on one thread is seen
     * by reads on another.
     */
    volatile String lastBad7Html;
    /**
     * Inflated once in onCreateDialog for id 2; onPrepareDialog and onSaveInstanceState look up
     * its child views.
     */
    private View trackInfoView;

    /**
     * True when the resource track list needs expanding by the playlist manager; it enables the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * List shown by the adapter. It is replaced on LOADED and EXPANDED broadcasts, and replaced by
     * the service's own object when the two are equalTo each other on connect, so the adapter and
     * the service can end up sharing one instance.
     */
    private Playlist playlist;

    /**
     * Request to start row 0. refreshEpisodeList and onServiceConnected consume it along with
     * autoPlayTrack, whichever of them first finds both the playlist and the service.
     */
    private boolean playFirstPending;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set to false in onPause.
     */
    private boolean configChanging;

    /**
     * Starts a new expansion of the resource track list. A freshly built playlist with the file
     * name, manual expand type, current shuffle order and repeat off goes into the manager's slot
     * first; the intent then names the four string-array resources and asks for the result to be
     * saved as JSON. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING,
     * and both stop the indicator started here.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26063_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.filename = "Podcast26063/podcast_playlist_19";
        builder.expandType = Playlist.ExpandType.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        // Repeat starts OFF here; PlaylistManagerReceiver overwrites it with the saved repeat mode
        // when the expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClass = "com.mivorio.dev5592.app255971.Podcast26063_Episode";
        Podcast26063_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26063_track_files);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26063_track_titles);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26063_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26063_track_types);
        // The same JSON file name is used by loadPlaylistIfStale, savePlaylist and
        // createPlayIntent, so all of them work on one stored playlist.
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", "Podcast26063_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Called after startService so the indicator shows during the expansion; if the menu is
        // not built yet, the request is held in startProgressWhenActionReady.
        startRefreshIndicator();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, with a maximum age in
     * milliseconds. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver
     * expands from resources instead. Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.action.LOAD", null, this,
                Podcast26063_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", "Podcast26063_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is placed in the manager's
     * slot before the SAVE action starts. The PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.action.SAVE", null, this,
                Podcast26063_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", "Podcast26063_playlist.json");
        Podcast26063_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the shuffle order used for new and reloaded playlists. The local is SEQUENTIAL before
     * the null test, so the test fails and SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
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

    /**
     * Reads the name that setRepeatMode stores under REPEAT_MODE in a private preferences file
     * opened by name, and returns OFF when nothing is stored. Enum valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app255971.SoundBoardActivity",
                Context.MODE_PRIVATE);
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the bound service, the current playlist, and
     * preferences, so getSavedRepeatMode returns it after the next load. A non-empty message is
     * shown in the reused toast; the options menu passes null to stay silent, while the repeat
     * button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app255971.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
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

    /**
     * Gives a newly loaded or expanded playlist to the service while keeping the playback place.
     * Without a bound service or a new list it does nothing. If the service holds a list that is
     * neither the same object as the field playlist nor equalTo the new one, it returns and the
     * service keeps its own list. Otherwise the new list takes the service's player state and is
     * handed over.
     */
    private void setPlaylistInService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.equalTo(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's current index is 4, but its item 4 no longer
                    // matches the service's current item; that item is then looked up in the new
                    // list, first by item and then by URI, say at 6, and 6 becomes the new current
                    // index. If both lookups fail, the index is -1 and isValidIndex leaves the new
                    // list's index alone.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex),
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
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The context menu reads playlist.state, so copying the service's state here keeps
                // its play, pause and stop entries right for the new list.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Each handover in this class sets playerType to 2 right after setPlaylist, and the
            // play intents carry the same value as PLAYER_TYPE.
            audioService.playerType = 2;
        }
    }

    /*******************************************************************************************************************
     * Episode List
     ******************************************************************************************************************/

    private void refreshEpisodeList() {
        // Rebinds the list after the playlist changes, then starts any playback requested before
        // both the list and the service existed. The adapter is created on the first call and
        // reused later; either way the saved scroll position is restored.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity three times, as context, as episode click
            // listener and as context menu creator, plus the cache and this podcast's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast26063));
            restoreScrollPosition();
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) adapter.setAudioCache(audioCache);
                restoreScrollPosition();
            }
        }

        // Playing needs both the list and the service; if either is missing, the pending request
        // survives and onServiceConnected acts on it later.
        if (playlist == null || audioService == null) return;
        // autoPlayTrack comes from the launching intent. A track starts only when the player is
        // stopped, or paused on another playlist, so playback already running or paused here is
        // not interrupted; the request is dropped after this one try either way.
        if (autoPlayTrack >= 0) {
            boolean isThisPlaylist = playlist.equalTo(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (playFirstPending) {
                boolean isThisPlaylist = playlist.equalTo(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
        }

        // Reached only after one of the two requests has been handled, so neither one can start a
        // second play.
        playFirstPending = false;

    }

    /**
     * Makes trackIndex current, gives the service this playlist and sends it a play intent for
     * that row. The item is taken from the adapter, so nothing plays when the adapter is missing
     * or returns no item for the index. The same intent is used to bind when the service is not
     * bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
            if (audioCache != null) {
                int resumePosition = audioCache.getResumePosition(audioItem.uri);
                // A resume position of 0 is still sent as SEEK_TO; a negative value adds no extra.
                if (resumePosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", resumePosition);
                }
            }
            startService(playIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // serviceBinding is set before bindService, so onStart does not bind a second time
            // while this connection is pending.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    /*******************************************************************************************************************
     * Context Menu (Episode Click)
     ******************************************************************************************************************/

    @Override
    public void onEpisodeClick(int episodeIndex) {
        // Opens the episode screen for the tapped row and ignores negative indexes. The intent
        // carries only the index, so the playlist is placed in the manager's slot first. CLEAR_TOP
        // closes any activities above an existing episode screen in the task, and the start is
        // wrapped in an IntentAction handed to AdLoader.showInterstitial instead of being started
        // directly.
        if (episodeIndex < 0) return;

        Intent detailIntent = new Intent(this, Podcast26063_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", episodeIndex);
        Podcast26063_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentAction(this, detailIntent));
    }

    /**
     * Builds the per-row menu. Each entry uses the row index as item id and the action as group
     * id, which onContextItemSelected reads back: 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. An invalid
     * index gets no entries, and only share can appear while the cache service is unbound.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCache != null) {
                // Remote items without a cached copy get download-oriented entries; local files
                // and cached items take the else branch with plain playback controls.
                if (audioItem != null && audioItem.isRemote() &&
                        !audioItem.isLocalFile() && !audioCache.isCached(audioItem.uri)) {
                    // Remote file, NOT cached/downloaded
                    if (showDownloadOptions) {
                        // Download entries appear only when the cache state is none of queued,
                        // downloading, downloaded or playing; download-and-play is also held back
                        // while the item is streaming.
                        String fromUri = audioItem.uri;
                        boolean showDownload = false;
                        if (audioCache != null) {
                            CacheItem.CacheState state = audioCache.getState(fromUri);
                            if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                                showDownload = true;
                            }
                        }
                        if (showDownload) {
                            if (audioCache.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = false;
                    if (audioCache != null) {
                        if (audioCache.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                            isDownloading = true;
                        }
                    }
                    if (isDownloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing, so a queued item can still be streamed.
                    boolean showStream = false;
                    if (audioCache != null) {
                        CacheItem.CacheState state = audioCache.getState(audioItem.uri);
                        if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            showStream = true;
                        }
                    }
                    if (showStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // For the row the service has loaded, the service's own state decides: pause
                    // while playing, stop while playing or paused, and rewind once the seek
                    // position is past 0. Any other row offers rewind only when the cache holds a
                    // resume position above 0.
                    boolean isCurrentTrack = audioService != null &&
                            playlist.equalTo(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        if (audioService.isPlaying()) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getSeekPosition() > 0) {
                                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (audioCache.getResumePosition(audioItem.uri) > 0) {
                                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        if (audioCache.getResumePosition(audioItem.uri) > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                } else {
                    // Local file, or remote file that is cached/downloaded
                    boolean isCurrentTrack = audioService != null &&
                            playlist.equalTo(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // This branch takes the state from playlist.state, which setPlaylistInService
                    // copies from the service, instead of asking the service directly.
                    AudioService.PlayerState playbackState = playlist.state;

                    // Play is offered unless this row is the current track and Playing; while
                    // Preparing, both play and pause appear.
                    if (!isCurrentTrack || playbackState != AudioService.PlayerState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlayerState.Playing
                                || playbackState == AudioService.PlayerState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlayerState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getSeekPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCache.getResumePosition(audioItem.uri) > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when the cache reports the item's URI as cached.
                    if (audioItem != null && audioCache.isCached(audioItem.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text of the form title (artist, album, date) uri, wrapped in the listening_to
     * string. The parentheses appear only when at least one of artist, album or date is set, and
     * the parts are joined by ", " in that order. Example: title Ep 5, no artist, album Season 2
     * and a date give Ep 5 (Season 2, formatted date) followed by the URI. With no title, the URI
     * alone is used.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            details = details + ", " + formatTrackDate(date);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            details = details + formatTrackDate(date);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + formatTrackDate(date);
                        }
                    }
                    title = details + ")";
                }
                // The title is never empty at this point, so a single space always separates it
                // from the URI.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // With no title and no URI, text stays "" and is returned as is, so callers fall back to
        // the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Parses the item's date text with DateParser and formats it for the current locale through
     * DateUtils, using this activity as the context.
     */
    private String formatTrackDate(String dateText) {
        Date date = DateParser.parse(dateText);
        // Abbreviated date without time
        return DateUtils.formatDateTime(this, date.getTime(), 524304);
    }


    /*******************************************************************************************************************
     * Scroll Position
     ******************************************************************************************************************/

    private int lastRotation = -1;
    /**
     * -1 means no request. onCreate reads it from the AutoPlayTrack intent extra, and
     * refreshEpisodeList or onServiceConnected sets it back to -1 after acting on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Created in onCreate; both scroll helpers do nothing without it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Scrolls to the row saved by saveScrollPosition in this activity's own preferences, or to row
     * 0 when nothing was saved. It runs whenever the adapter is created or given a new playlist,
     * so a refresh keeps the user's place.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), along
     * with the playlist's state name and current index. Called on pause and before a manual
     * refresh, so the rebuilt list can scroll back to the same place.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }



    /*******************************************************************************************************************
     * Media Controller, Audio Service, Player Type
     ******************************************************************************************************************/

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the service from the binder and reconciles playlists. If the service holds a
        // non-empty playlist equalTo ours, ours is replaced by the service's object, so both share
        // one instance and the adapter shows it; a non-empty playlist that is not equalTo ours
        // stays in the service untouched. If the service has none, or an empty one, ours is handed
        // over. Then a cache sync starts and any pending play request is served.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.equalTo(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }

                startCacheSync();

                // autoPlayTrack wins over playFirstPending, and both are cleared after one is
                // used, so a later refreshEpisodeList does not start a second play.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else {
                    if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can now show goto_current_track.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the cache service from the binder, switches it to the shared audio_cache.dat file
        // and merges this podcast's own cache file into it, then lets the adapter show cache
        // states and starts a sync. When the cache is still bound on a later start, onStart
        // repeats the switch and merge itself.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCache = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCache.switchFile("audio_cache.dat");
            audioCache.loadAndMerge("Podcast26063_cache.dat");
            // The playlist is marked active in the player only when the player already holds a
            // playlist equalTo ours.
            if (audioService != null) {
                if (playlist != null && playlist.equalTo(audioService.getPlaylist())) {
                    audioService.setPlaylistActive(true);
                }
            }
            // recyclerView is already set, because onCreate runs before onStart binds this
            // connection.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCache);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache((AudioCacheController)null);
            }
        }
    };

    /**
     * Both service connections and the cache LOADED broadcast call this, so the sync runs whenever
     * the player, the cache, or a cache file changes.
     */
    private void startCacheSync() {
        // A new task is started on each call. Any earlier task is cancelled first, so the one kept
        // in the field is the only one that onStop needs to cancel.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent, which download-and-play gives to the
     * cache service with an autoplay request. With flags 0, a later call with an equal intent and
     * the same request code returns the existing PendingIntent with its first extras, so callers
     * pass a fresh id from IdGenerator.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                  String notificationTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, notificationTitle);
        int flags = 0;
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Builds a self-contained PLAY intent for AudioService: track index, player type 2, playlist
     * id, the manager's action prefix, an optional title, and a PendingIntent that starts the
     * manager's load of the saved JSON file. That inner PendingIntent gets its own id from
     * IdGenerator on each call.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                                  String notificationTitle) {
        Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_ID", playlist.id);
        }
        // Include PlaylistManager information in case this intent needs to reload the saved playlist
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_MANAGER_PREFIX", Podcast26063_PlaylistManager.getActionPrefix());
        // A null or empty title is left out instead of being sent as an empty extra.
        if (notificationTitle != null && !notificationTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app255971.extra.TITLE", notificationTitle);
        }

        Intent playlistLoadServiceIntent = Podcast26063_PlaylistManager.createLoadIntent(context, "Podcast26063_playlist.json");
        int id = IdGenerator.next();
        int flags = 0;
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, id, playlistLoadServiceIntent, flags);

        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

        return intent;
    }

    /**
     * Copies the service's seek position to the seek bar and time text, then reposts itself 1000
     * ms later only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 is still set on the bar, while the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) return;

            String currentTime = "0:00";
            int seekPosition = audioService.getSeekPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                currentTime = formatTime(seekPosition);
            } else {
                seekBar.setProgress(seekPosition);
            }
            setCurrentTimeText(currentTime);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Delegates to TimeFormatter; the polled position and the POSITION_CHANGED broadcast use the
     * same format.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Finds time_current on first use and keeps it; does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The text is kept in statusText before the view is touched, so it is saved for recreation
     * even when the view is not found.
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

    /*******************************************************************************************************************
     * Utility Methods
     ******************************************************************************************************************/

    private boolean isPlayingThisPlaylist() {
        // True when the bound service holds a playlist equalTo ours. AudioServiceReceiver ignores
        // every broadcast otherwise, and the prev and next buttons use it to choose between
        // service commands and moving the local index.
        return audioService != null && playlist != null && playlist.equalTo(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23), writing system settings needs a per-app grant from the user,
     * which Settings.System.canWrite reports; earlier versions always return true here.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device with no phone radio reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * having telephony. setAsRingtone refuses the phone ringtone kind when this is false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks if external storage is available for read and write
     *
     * @return true if external storage available for read and write
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Second stage of the ringtone flow, after the write-settings check. It records the request;
     * without the storage permission, it shows a rationale first or asks directly, using the
     * ringtone kind (1, 2 or 3) as the request code so onRequestPermissionsResult knows which
     * sound to set. With the permission, it maps 1 to ringtone, 2 to notification and 3 to alarm,
     * calls setAsRingtone and clears the pending request.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast26063.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than the positive button drops the
                                        // pending request, so a later permission result cannot act
                                        // on this row.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            // The flow continues in onRequestPermissionsResult, which reads pendingTrackIndex.
            return;
        }
        switch (ringtoneType) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that telephony is present for the phone
     * ringtone kind; each failure shows a long toast and stops. When every check passes,
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type; SetRingtoneReceiver is registered for that service's RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone kind needs telephony; notification and alarm sounds
                    // are allowed without it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than alarm, ringtone or
     * notification throws IllegalArgumentException, so only those three may reach the error toasts
     * above.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Shows a dialog with the message. The one click listener is passed twice and decides by its
     * which argument, and the cancel listener handles a cancelled dialog.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.c.a_2 builder =
                new android.support.v7.app.c.a_2(this);
        builder.b(message).
                a(listener).
                b(listener).
                a(cancelListener).
                b().
                show();
    }

    /**
     * True for any non-null text that differs from lastBad7Html. Callers pass an item URI, so a
     * URI equal to the stored value counts as not new, and while lastBad7Html is null every
     * non-null URI counts as new.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Ends a fetch and opens the result. The fetch fields are cleared at once; the dialog work is
     * posted to the handler so it runs on the handler's thread. That work removes the progress
     * dialog (id 3), fills the text fields, resets the scroll offset and shows the info dialog (id
     * 2).
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the managed dialog and drops it, so the next
                    // showDialog(3) builds a new progress dialog.
                    removeDialog(3);
                    populateTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Logs whether the item's URI counted as new according to isNewTrackInfo.
                    Analytics.logInfo("Podcast", "Show Track Info",
                            isNewTrackInfo(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With stream info, the song title is appended to the item title after a blank line, and the
     * shoutcast text lists status, current and unique listeners, peak, maximum and bitrate, one
     * per line. With null, or with the very object that StreamInfo.empty() returns, only the item
     * title is used and the shoutcast text is empty, which hides that section in onPrepareDialog.
     * Artist, album and year are always blank here, so those sections are hidden too.
     */
    private void populateTrackInfo(AudioItem audioItem, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Always returns podcast_event.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /*******************************************************************************************************************
     * Inner Classes
     ******************************************************************************************************************/

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app255971.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved repeat mode and the current shuffle order, pass it to the service,
     * rebind the list and rebuild the menu; LOADED also saves it back. NOT_LOADED falls back to
     * expanding from resources, and both EXPANDED and an ERROR_EXPANDING status stop the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // one equalTo the old list, in which case the service is given the new object
                // outright after setPlaylistInService.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().equalTo(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast26063_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInService(playlist);
                    refreshEpisodeList();
                    // Saves the loaded list again with the repeat and shuffle modes just applied.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays.
                refreshPlaylistFromResources();
            } else if ("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().equalTo(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast26063_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInService(playlist);
                    refreshEpisodeList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshIndicator();
            } else if ("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws IllegalArgumentException for a status text that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps rows in step with the cache service. Status changes redraw every row. A reload of
     * either cache file this screen uses also starts a new sync. A deletion of a URI in this
     * playlist shows a toast, and an error broadcast with text shows that text.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(action)
                        || "com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(fromUri);
                    // Only deletions of a URI found in this playlist are announced.
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast26063.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                // Only the shared file and this podcast's file lead to a sync; any other file name
                // is ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast26063_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Error broadcasts with empty or missing text are not shown.
                    Toast.makeText(Podcast26063.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }



     /*******************************************************************************************************************
     * Broadcast Receiver
     ******************************************************************************************************************/

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is dropped unless the service holds this playlist, so playback started
         * elsewhere never moves this seek bar. STATE_CHANGED redraws the rows, POSITION_CHANGED
         * moves the bar and time text, and ERROR puts its message in the track title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, so the bar and time then show
                    // the start.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used while playing a playlist
            } else if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error replaces the track title and, through statusText, survives
                    // recreation.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache state of each playlist item with the files actually present in the cache
     * and with the current playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Walks the playlist off the main thread, stopping early when cancelled, and returns
         * Boolean true when any cache entry changed. Downloaded flags are dropped when the file is
         * gone or mayStream is false; DOWNLOADED entries without the flag are confirmed or reset
         * to NONE by the same file test; QUEUED entries start downloading when allowed; PLAYING or
         * STREAMING marks become STOPPED except on the player's current item, which then takes
         * STREAMING, PLAYING or PAUSED from the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Copied to a local so that onStop setting the field to null on the main thread cannot
            // change the reference in the middle of the loop.
            final AudioCacheService audioCache = Podcast26063.this.audioCache;
            // Records whether any entry was modified; onPostExecute redraws only when it is true.
            boolean changed = false;
            if (playlist != null && audioCache != null) {
                boolean mayStream = StorageUtils.canStream();
                boolean mayDownload = StorageUtils.canDownload();
                if (audioService != null) {
                    boolean isThisPlaylist = playlist.equalTo(audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty();
                    // every test of isCurrentItem below is paired with isThisPlaylist, so no row
                    // of this list counts as current then.
                    AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem currentTrack = playlist.getItem(i);
                        if (currentTrack != null) {
                            String fromUri = currentTrack.uri;
                            boolean isCurrentItem = currentTrack.sameAs(currentItem);
                            if (audioCache.contains(fromUri)) {
                                CacheItem cacheItem = audioCache.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // mayStream is the keep-cache setting: with it false, every
                                    // downloaded item is forgotten at this sync.
                                    boolean isAsset = mayStream && audioCache != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCache.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!isAsset) {
                                        audioCache.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Example: an entry in state DOWNLOADED with the downloaded
                                    // flag false becomes downloaded when its file exists, and
                                    // drops to NONE when the file is missing or mayStream is
                                    // false; changed is set either way.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAsset = mayStream && audioCache != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audioCache.getCacheFilePath(cacheItem.fileName)).exists();
                                        if (isAsset) {
                                            audioCache.setDownloaded(fromUri, true);
                                        } else {
                                            audioCache.setState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only when mayDownload is true
                                // and the item is remote and not a live stream; otherwise it stays
                                // queued.
                                if (mayDownload && state == CacheItem.CacheState.QUEUED) {
                                        if (currentTrack.isRemote() && !currentTrack.type.isLiveStream()) {
                                            audioCache.download(currentTrack.uri, false);
                                        }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Example: row 3 is still marked PLAYING from earlier, while
                                    // the player is on row 5 of this list; row 3 becomes STOPPED.
                                    if (!isThisPlaylist || !isCurrentItem) {
                                        audioCache.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Applies to the current item whether or not the cache already knows
                            // its URI; a stopped player leaves the mark as it is.
                            if (isThisPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCache.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCache.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCache.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound there is no player state to compare, so only the disk
                    // checks run.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem currentTrack = playlist.getItem(i);
                        if (currentTrack != null) {
                            String fromUri = currentTrack.uri;
                            if (audioCache.contains(fromUri)) {
                                CacheItem cacheItem = audioCache.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean isAsset = mayStream && audioCache != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCache.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!isAsset) {
                                        audioCache.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAsset = mayStream && audioCache != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audioCache.getCacheFilePath(cacheItem.fileName)).exists();
                                        if (isAsset) {
                                            audioCache.setDownloaded(fromUri, true);
                                        } else {
                                            audioCache.setState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the pass changed something and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object param) {
            Boolean changed = (Boolean) param;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /*******************************************************************************************************************
     * Activity Overrides
     ******************************************************************************************************************/

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26063_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen, request code 50, the code
     * requestWriteSettingsPermission uses. If the grant is now present and a request is pending,
     * the ringtone flow resumes at the storage-permission stage; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass gets every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Dispatches the player controls by view id. Play, pause and stop send the service its own
     * action intents. Prev and next do so only while the service is on this playlist; otherwise
     * they move this playlist's index and redraw. Shuffle toggles SEQUENTIAL and SHUFFLE on the
     * playlist alone, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF through
     * setRepeatMode.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int i = v.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                // Play first hands this playlist to the service, so the index sent below refers to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                startService(playIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast26063");
            }

        } else if (i == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (i == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else {
                // Without the service on this list, only the playlist's current index moves and
                // the rows redraw; no intent is sent.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (i == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (i == R.id.indicator_shuffle) {
            // Without a playlist, the new mode is computed but nothing changes and no toast
            // appears.
            Playlist.ShuffleMode currentMode = playlist != null ? playlist.shuffleMode : getPlaybackOrder();
            Playlist.ShuffleMode newMode;
            String message;
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = newMode;
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        } else if (i == R.id.indicator_repeat) {
            // With no playlist yet, the saved preference supplies the current mode, and
            // setRepeatMode still stores the next mode and passes it to the service.
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : getSavedRepeatMode();
            switch(currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Reads the row index from the item id and the action from the group id set in
     * onCreateContextMenu; an id of -1 or an unknown group goes to the superclass. Groups 1 to 3
     * set a ringtone, notification or alarm sound, and group 6 opens track info. Every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int currentIndex = item.getItemId();
        if (currentIndex == -1) return super.onContextItemSelected(item);

        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            case 15:
                playTrack(currentIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast26063");
                break;
            case 16: {
                // Pause and stop act only on the row that is the service's current track on this
                // playlist, so choosing them on any other row does nothing.
                if (audioService != null && playlist != null &&
                        playlist.equalTo(audioService.getPlaylist()) && playlist.isCurrentIndex(currentIndex)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.equalTo(audioService.getPlaylist()) && playlist.isCurrentIndex(currentIndex)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Stream uses the same playTrack call as play.
            case 14: {
                playTrack(currentIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast26063");
                break;
            }

            // Rewind on the service's current track seeks the player to 0 and zeroes the saved
            // resume position; on any other row only the resume position is zeroed, which needs
            // the cache service to be bound.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updatePlaylist = false;
                    if (playlist.equalTo(audioService.getPlaylist()) && playlist.isCurrentIndex(currentIndex)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setResumePosition(playlist.getUri(currentIndex), 0);
                        }
                        updatePlaylist = true;
                    } else if (audioCache != null) {
                        audioCache.setResumePosition(playlist.getUri(currentIndex), 0);
                        updatePlaylist = true;
                    }
                    if (updatePlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Download and play: builds a play PendingIntent for this row and gives it to the
            // bound cache's downloadAndPlay or, when the cache is unbound, starts
            // AudioCacheService with a DOWNLOAD intent carrying the URI, AUTOPLAY true and that
            // PendingIntent. Live streams and non-remote items are skipped.
            case 11: {
                // true marks the selection as handled even though there is nothing to act on.
                if (playlist == null) return true;

                AudioItem item2 = playlist.getItem(currentIndex);
                if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                    int id = IdGenerator.next();
                    PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist,
                            currentIndex, item2.title, id);
                    if (playPendingIntent != null) {
                        if (audioCache != null) {
                            audioCache.downloadAndPlay(item2.uri, false, true, playPendingIntent);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", item2.uri);
                            startIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(startIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast",
                                "Play",
                                "Podcast26063");
                        break;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
            }
            // Download only: the same two routes as group 11, but with AUTOPLAY false and no play
            // intent.
            case 12: {
                if (playlist == null) return true;

                AudioItem item2 = playlist.getItem(currentIndex);
                if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                    if (audioCache != null) {
                        audioCache.download(item2.uri, false);
                    } else {
                        Intent startIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", item2.uri);
                        startIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                        startService(startIntent);
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache; without it nothing happens.
                if (playlist != null && audioCache != null) {
                    AudioItem item2 = playlist.getItem(currentIndex);
                    if (item2 != null) {
                        audioCache.cancelDownload(item2.uri);
                    }
                }
                break;

            }
            // Delete goes through the bound cache or, when unbound, through a DELETE intent to
            // AudioCacheService; a DELETED broadcast then shows a toast if the URI is in this
            // playlist.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(currentIndex);
                    if (item2 != null) {
                        if (audioCache != null) {
                            audioCache.delete(item2.uri);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", item2.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;

            }
            // Shares the row's describeTrack text as plain text with ACTION_SEND. A missing
            // playlist or item shows a toast, and then nothing is sent.
            case 4: {
                if (shareEnabled) {

                    Intent sendIntent = null;
                    String shareInfo = "";
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(currentIndex);
                        if (currentTrack != null) {
                            shareInfo = describeTrack(currentTrack);
                            // describeTrack returns "" for an item with no title and no URI.
                            if (shareInfo.length() == 0) {
                                String appName = AppUtils.getAppName(this, themeColor);
                                shareInfo = getString(R.string.listening_to, appName);
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Each ringtone kind first needs the write-settings grant; without it the user is sent
            // to the system screen, and the flow resumes in onActivityResult.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(1, currentIndex);
                    } else {
                        requestWriteSettingsPermission(1, currentIndex);
                    }
                }
                break;
            }
            case 2: {
                if (canSetNotification) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(2, currentIndex);
                    } else {
                        requestWriteSettingsPermission(2, currentIndex);
                    }
                }
                break;
            }
            case 3: {
                if (canSetAlarm) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(3, currentIndex);
                    } else {
                        requestWriteSettingsPermission(3, currentIndex);
                    }
                }
                break;
            }
            // Only records the item and shows the progress dialog (id 3); onPrepareDialog starts
            // the fetch itself.
            case 6: {
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(currentIndex);
                    if (currentTrack != null) {
                        gettingTrackInfo = currentTrack;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the pending ringtone request and explains why the write-settings grant is needed. The
     * positive button opens the system screen for managing write settings for this package with
     * request code 50, which onActivityResult matches; any other answer, or a cancel, clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data URI selects which app the settings screen
                                // shows.
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app255971"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Sets up the list, restores dialog, status and refresh state from a saved bundle, reads any
     * auto-play request, and obtains a playlist. While the playlist manager is idle, an expandable
     * track list is requested from the saved JSON, and a fixed list is built straight from the
     * resource arrays and shown. While the manager is busy, its broadcast delivers the playlist
     * later, and only the refresh flags and the indicator are set here. The services are bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26063_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a relayout of itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending starts as the saved ShowingTrackInfo and also becomes true when a
            // fetch was in progress; it changes the maximum age passed to the loader below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // Init showing track info
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Init state text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Init playlist manager stuff
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Any index of 0 or more asks for that row to start once the list and the service are
            // both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        if (!Podcast26063_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26063_track_types, R.array.Podcast26063_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or pending, the maximum age is 0; otherwise it is
                // 86400000 ms, that is 24 × 60 × 60 × 1000, or 24 hours.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same settings as refreshPlaylistFromResources, but here the builder reads the
                // four resource arrays itself, so the list is ready without a round trip through
                // the manager.
                builder.filename = "Podcast26063/podcast_playlist_19";
                Playlist.PlaylistBuilder initializedBuilder = builder.init(this, R.array.Podcast26063_track_files,
                        R.array.Podcast26063_track_titles,
                        R.array.Podcast26063_track_descriptions, R.array.Podcast26063_track_types);
                initializedBuilder.expandType = Playlist.ExpandType.MANUAL;
                initializedBuilder.shuffleMode = getPlaybackOrder();
                initializedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                initializedBuilder.episodeClass = "com.mivorio.dev5592.app255971.Podcast26063_Episode";
                playlist = initializedBuilder.build();
                refreshEpisodeList();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26063_track_types, R.array.Podcast26063_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager that is already expanding gets the indicator at once, or as soon as the
            // menu exists.
            if (Podcast26063_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show first ad
        AdLoader.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the two managed dialogs. Id 2 wraps the inflated track info layout, kept in
     * trackInfoView for onPrepareDialog to fill, and both its click and cancel listeners clear
     * showingTrackInfo. Id 3 is an indeterminate progress dialog; cancelling it cancels a running
     * fetch and removes the dialog, so the next showDialog(3) builds a new one. Other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog theDialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a_2 builder =
                        new android.support.v7.app.c.a_2(this);
                theDialog = builder.a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                theDialog = progress;
                break;
            default:
                theDialog = super.onCreateDialog(id);
                break;
        }

        return theDialog;
    }

    /**
     * Inflates the list menu, keeps or removes the share and refresh actions by their flags, and
     * remembers the refresh item for the indicator; a start requested before the menu existed is
     * carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load second ad
        AdLoader.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the references it and the service held; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar items. goto_current_track opens the episode screen for the current track
     * when the service is on this playlist, and otherwise shows no_current_track. refresh saves
     * the scroll place and expands from resources again. share uses, in turn, the service's
     * now-playing text and item URI while it is active, the playlist's current item through
     * describeTrack, and the app name. The shuffle items leave itemSelected false, so the
     * superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;
        Intent intent;

        int i = item.getItemId();
        if (i == R.id.goto_current_track) {
            boolean gotoTrack = false;
            int currentIndex = -1;
            if (playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.equalTo(audioService.getPlaylist());
                // A current index of -1 means the playlist has no current track.
                currentIndex = playlist.getCurrentIndex();
                gotoTrack = isThisPlaylist && currentIndex != -1;
            }
            if (!gotoTrack) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else {
                intent = new Intent(this, Podcast26063_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentIndex);
                Podcast26063_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            }
            itemSelected = true;
        } else if (i == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            itemSelected = true;
        } else if (i == R.id.refresh) {
            // The scroll place is saved first, so the rebuilt list returns to it when the adapter
            // gets the expanded playlist.
            saveScrollPosition();
            refreshPlaylistFromResources();
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast",
                    "Refresh",
                    "Podcast26063");
            Analytics.logInfo("Podcast", "Refresh", null);
            itemSelected = true;
        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemSelected = true;
            }
        } else if (i == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemSelected = true;
            }
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemSelected = true;
            }
        } else if (i == R.id.share) {
            String shareInfo = "";
            if (audioService != null && audioService.isActive()) {
                String currentTrack = audioService.getNowPlayingText();
                // The no_track text is not shared; in that case only the item's URI is used.
                if (currentTrack != null && currentTrack.length() > 0 &&
                        !currentTrack.equals(getString(R.string.no_track))) {
                    shareInfo = getString(R.string.listening_to, currentTrack);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (shareInfo.length() > 0) {
                        shareInfo += " ";
                    }
                    shareInfo += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentTrack = playlist.getCurrentItem();
                shareInfo = describeTrack(currentTrack);
            }
            // Falls back to the app name when neither source gave any text.
            if (shareInfo.length() == 0) {
                shareInfo = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
            startActivity(sendIntent);
            itemSelected = true;
        } else if (i == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = newMode;
            }
        } else if (i == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                playlist.shuffleMode = newMode;
            }
        } else if (i == R.id.stop) {
            // Sends the same stop action as the stop button.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            itemSelected = true;
        }

        if (!itemSelected)
            itemSelected = super.onOptionsItemSelected(item);

        return itemSelected;

    }

    /**
     * Saves the scroll place on each pause, so restoreScrollPosition returns there later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        configChanging = false;
    }

    /**
     * Called each time a managed dialog is shown. For id 2 it copies the stored info into the
     * views, showing each heading, divider and text only when that text is non-empty and hiding
     * the group otherwise; an empty title shows track_has_no_title. For id 3 it starts the fetch
     * that fits gettingTrackInfo: stream info for live streams, and asset or remote metadata
     * otherwise, each reporting back through a TrackInfoCallback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Filled only while the dialog is meant to be showing and its view has been inflated.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String titleStr = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(titleStr);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.
                            findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the new text is laid out; ScrollView
                        // clamps scrollTo to the current content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            if (gettingTrackInfo != null) {
                if (gettingTrackInfo.type.isLiveStream()) {
                    // A live stream URI equal to lastBad7Html skips the query, and the dialog
                    // opens with StreamInfo.empty(), which shows the title only.
                    if (isNewTrackInfo(gettingTrackInfo.uri)) {
                        final AudioItem trackInfoItem = gettingTrackInfo;
                        gettingTrackInfo = trackInfoItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(AudioItem audioItem, StreamInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onTrackInfoError(final AudioItem audioItem, int errorCode) {
                                // Clearing lastBad7Html makes every non-null live stream URI count
                                // as new again, so the next request queries once more.
                                lastBad7Html = null;
                                Analytics.logInfo("Podcast", "Show Track Info",
                                        "Error (" + String.valueOf(errorCode) + ")");
                                gettingTrackInfo = null;
                                infoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            String errorMsg = getString(R.string.error_getting_track_information, audioItem.uri);
                                            Toast.makeText(Podcast26063.this, errorMsg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // Stored in infoTask so that cancelling the progress dialog or destroying
                        // the activity can cancel it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        showTrackInfo(gettingTrackInfo, StreamInfo.empty());
                    }
                } else {
                    final AudioItem trackInfoItem = gettingTrackInfo;
                    gettingTrackInfo = trackInfoItem;
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(AudioItem audioItem, StreamInfo info) {
                            // Stream info is passed on as null for items that are not live, so
                            // populateTrackInfo shows only title and description.
                            showTrackInfo(audioItem, null);
                        }

                        @Override
                        public void onTrackInfoError(final AudioItem audioItem, int errorCode) {
                            lastBad7Html = null;
                            Analytics.logInfo("Podcast", "Show Track Info",
                                        "Error (" + String.valueOf(errorCode) + ")");
                            gettingTrackInfo = null;
                            infoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        String errorMsg = getString(R.string.error_getting_track_information, audioItem.uri);
                                        Toast.makeText(Podcast26063.this, errorMsg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are opened from the app's assets, with the playlist folder as
                    // prefix when one is set; for example folder p and URI e1.mp3 open p/e1.mp3.
                    if (trackInfoItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String fileName = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws an IOException for a missing asset and also for one
                            // stored compressed in the package; either case ends in the error
                            // toast below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        String errorMsg = getString(R.string.error_getting_track_information, trackInfoItem.uri);
                                        Toast.makeText(Podcast26063.this, errorMsg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote items that are not live streams are handed to RemoteTrackInfoTask
                        // with their URI.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed and the error toast shows
                // an empty URI part.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            String errorMsg = getString(R.string.error_getting_track_information, "");
                            Toast.makeText(Podcast26063.this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logInfo("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * goto_current_track is visible only while the service holds this playlist and the playlist
     * has a current index; the supportInvalidateOptionsMenu calls after a connect or a load run
     * this check again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean canGotoCurrentTrack = false;
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            if (playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.equalTo(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                canGotoCurrentTrack = isThisPlaylist && currentIndex != -1;
            }
            gotoCurrentTrack.setVisible(canGotoCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone kind passed to requestPermissions, so 1, 2 and 3 set a
     * ringtone, notification or alarm sound for the stored pendingTrackIndex once granted. An
     * empty result array, which Android delivers when the request is interrupted, counts as a
     * denial. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When a stopped screen comes back, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED starts a new expansion, SAVED a load of a copy older than 24
     * hours, and any other status leaves it alone. The interstitial is reloaded in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdLoader.reloadInterstitial();

            PlaylistStatus status = Podcast26063_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        configChanging=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint()    {
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, dialog texts and flags, refresh
     * flags and status text. The info dialog's scroll offset is read from its scroll view only
     * while the dialog shows; otherwise no offset is saved and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when set, so after recreation getParcelable returns null and no fetch counts
        // as pending.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView2 = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView2 != null) {
                trackInfoScrollY = scrollView2.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services unless already bound or binding, and registers the
     * local receivers. Playback is bound with BIND_AUTO_CREATE, which creates the service when
     * needed. The cache service is also started, so it keeps running after the unbind in onStop,
     * and it is bound with BIND_IMPORTANT. When the cache is still bound at this start, its files
     * are switched and merged again instead.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a change made in PodcastPreferences applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playbackIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, this, AudioService.class);
            playbackIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);

        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            audioCache.switchFile("audio_cache.dat");
            audioCache.loadAndMerge("Podcast26063_cache.dat");
        }

        // Receive broadcasts from the local broadcast manager

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app255971.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager reports saving or expanding already, cancels
     * the cache sync, unbinds the player, detaches the cache from the adapter, requests a cache
     * save, unbinds the cache and unregisters every receiver. The save request comes before the
     * cache unbind, because audioCache is set to null there.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast26063_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Notify adapter list that the cache service is going away
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache((AudioCacheController)null);
        }
        AudioCacheService.requestCacheSave(this, audioCache);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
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
        // trackTitleView is looked up lazily again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred start, so the next start does not show the indicator left over
        // from this one.
        stopRefreshIndicator();
    }

    /**
     * When the refresh item exists, it is passed to the helper call below and the deferred flag is
     * cleared; when it does not, the flag records the request, so onCreateOptionsMenu calls this
     * again once the item exists.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears the deferred-start flag even when no refresh item exists, so a stop that arrives
     * before the menu is built cancels a start that is still waiting.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

}
