/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. onStart binds an audio service and an audio cache
 * service and registers three local broadcast receivers; onStop saves the cache, unbinds both
 * services and unregisters the receivers, so service references are null while the page is
 * stopped. Buttons, the options menu and a long-press context menu either call the bound services
 * directly or, when the cache service is not bound yet, send intents through startService. The
 * receivers turn playback, position, track, download and cache broadcasts into updates of the seek
 * bar, status line, buttons and menu items, after checking that each broadcast concerns the shown
 * URL or track. The shown index trackIndex, the playlist and the two service references are the
 * state that nearly every method reads.
 */
package com.mivorio.dev5592.app255971;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The overrides that follow give the base activity fixed answers: the analytics title and type,
 * that this is a detail page with a toolbar, which layout to inflate, that it does not handle a
 * custom window color, and whether the parent page is reachable, which depends on the theme check
 * for "material".
 */
public class Podcast26061_Episode extends MivorioActivity {

    /**
     * Stays -1 until onCreate resolves it through AppUtils.getIdForClass; it is read only to build
     * the page name in the "Show Track" analytics event.
     */
    int screenId = -1;
    /**
     * Index of the shown episode in playlist, or -1 before any track is shown. Only showTrack
     * changes it, and only when the playlist has an item at the new index, apart from the value
     * restored from saved state under the key "Track".
     */
    private int trackIndex = -1;
    /**
     * As initialised it is true and nothing in this class assigns it, so onCreateOptionsMenu keeps
     * the share item and shows it on the toolbar.
     */
    private boolean showShareOption = true;
    /**
     * Visibility the blink runnable applies to the current-time text on its next run; the runnable
     * flips it after each run.
     */
    private boolean blinkVisible;

    /**
     * Episode list the page indexes with trackIndex. It comes from Podcast26061_PlaylistManager,
     * or is replaced by the service's own copy once the audio service reports the same playlist;
     * it can be null, and callers check it before use.
     */
    private Playlist playlist;

    /**
     * Static, so one checker is shared by all instances; it is read only by isParentReachable.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();
    /**
     * Created once per instance so the same connection object is passed to bindService and later
     * to unbindService, which Android requires to release the binding.
     */
    private ServiceConnection audioServiceConnection = createServiceConnection();
    /**
     * Set in the connection's onServiceConnected and cleared in onServiceDisconnected and onStop;
     * it can also stay null after binding when the binder's reference yields nothing.
     */
    private AudioService audioService;

    // Status text view showing playback status
    private TextView statusText;

    /**
     * These four menu items stay null until onCreateOptionsMenu finds them; updateMenuItems,
     * updateGotoMenuItem and onPrepareOptionsMenu check each one before changing its visibility.
     */
    private MenuItem downloadMenuItem;
    private MenuItem deleteMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem gotoTrackMenuItem;

    /**
     * Text views looked up lazily by their setters, so the first call after inflation finds them.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Looked up lazily by getSeekBar, looked up again on each setupSeekBar call and cleared in
     * onStop, so the view is fetched again on the next start.
     */
    private SeekBar seekBar;

    /**
     * setPlaybackButtons keeps exactly one of these two visible: play while not playing this
     * track, pause while playing it.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Obtained in onCreate; all three receivers are registered through it in onStart and
     * unregistered in onStop, so broadcasts reach this page only while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers one only when
     * its field is null, which prevents double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * serviceBindingPending turns true when bindService is called and serviceBound when the
     * connection arrives. Together they stop onStart from binding twice and let onStop unbind even
     * if the connection never completed.
     */
    private boolean serviceBindingPending;
    private boolean serviceBound;

    /**
     * STREAM until onStart reads the preference; the play button and the Play context item pass it
     * to playTrack, while the Stream context item always forces STREAM.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Same pattern as the audio service: one connection object, a pending flag set on bindService
     * and a bound flag set on connection, all reset in onStop.
     */
    private ServiceConnection cacheServiceConnection = createCacheServiceConnection();
    private boolean cacheBindingPending;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private View buttonsView;
    /**
     * Found lazily by getDownloadProgress; shown only while a download of the shown URL reports a
     * known total below completion.
     */
    private ProgressBar downloadProgress;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; it is used for the delayed status restore after a delete.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26061_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The parent page counts as reachable only when the theme checker reports support for
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent class names come from the activity_000_classes string array resource rather than
     * being hard-coded.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The base class calls this hook to inflate audio_episode_main; onCreate then inflates the
     * controls stub inside it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }


    /**
     * Reacts to audio cache broadcasts. Every branch except LOADED compares the URI extra with
     * getCurrentFileUrl and ignores broadcasts about other episodes; each handled branch refreshes
     * the status line and the download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED is matched against the two cache files this page loads, audio_cache.dat and
            // Podcast26061_cache.dat, so loading any other cache file does not refresh the menu.
            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache is loaded - update the menu items

                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals("Podcast26061_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");

                // getCurrentFileUrl returns "" when no track is shown, so the length check keeps
                // an empty extra from matching a page that shows nothing.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())){
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())){
                    // Whether the file just finished or was already cached, the progress bar is
                    // hidden and the menus are recomputed, which hides Download and Cancel and
                    // shows Delete for a downloadable item.
                    hideDownloadProgress();
                    updateMenuItems();
                    CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
                    setStatusText(status);

                    // The position is saved along with the DOWNLOADED state so that the finished
                    // download resumes from where streaming had reached. It is -1 when the audio
                    // service is not on this track.
                    if ((fromUri != null) && (cacheService != null) && (playlist != null)) {
                        // Save the playback position and status
                        int position = -1;

                        if (isCurrentTrackPlaying()) {
                            position = audioService.getPosition();
                        }

                        // Example: if streaming of this track had reached 125000 when the download
                        // finished, that position is stored with the DOWNLOADED state; otherwise
                        // setStatus records only the state.
                        if (position != -1) {
                            cacheService.setItemStatusWithProgress(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }

            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())){
                    // The deleted message is temporary: the runnable posted below replaces it
                    // after 4500 ms.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // The runnable reads state when it runs rather than when it was posted:
                        // PLAYING if the service is playing, PAUSED if it is paused, otherwise the
                        // cache status for whatever URL is shown by then. If both services have
                        // been cleared, for example after onStop, the deleted message stays.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if ((audioService != null) && audioService.isPlaying()) {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                } else if ((audioService != null) && audioService.isPaused()) {
                                    setStatusText(CacheItem.CacheState.PAUSED);
                                } else {
                                    if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast uses the activity as its context and appears only for the shown
                    // episode, because the URI check above already passed.
                    Toast.makeText(Podcast26061_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

        } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(action)) {

            String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");

            // Cancellation reported by the cache only updates the status line and menus; the
            // progress bar is hidden by the downloader's own CANCELLED branch.
            if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())){
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())){
                    // A non-empty ERROR_MESSAGE extra is shown through the error_message format
                    // string; a missing or empty one falls back to the generic ERROR label.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Reflect download status changes in the controls

                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");

                // STATUS_CHANGE carries the URL in the FILE extra instead of FROM_URI, and it is
                // matched against the shown URL the same way.
                if ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentFileUrl())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATUS");

                    if (statusName != null) {
                        // The STATUS extra must be the exact name of a CacheState constant;
                        // Enum.valueOf throws IllegalArgumentException for any other string.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
	}

    /**
     * Reacts to audio service broadcasts: playback state, position, track changes and errors.
     * State changes update the buttons, seek bar, blinking and status only when the broadcast is
     * about this page's track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(action)) {
                // Update playback buttons
                String stateName = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
                // A missing PLAYER_TYPE reads as 0, which fails the check for 2 below, so such a
                // broadcast is handled like one from another player.
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app255971.extra.CURRENT_ITEM");

                // All of these must hold: player type 2, as this page sets on the service and in
                // its play intents; a known playlist; a current item in the broadcast; the
                // playlist's current index equal to the shown track; and that item matching the
                // playlist's current item. Example: showing index 3 while index 5 is current sends
                // the broadcast to the else branch.
                if ((playerType == 2) && (playlist != null) && (item != null) &&
                        (playlist.getCurrentIndex() == trackIndex) && item.isSameTrack(playlist.getCurrentItem())) {
                    // We're viewing this service's current playlist and track
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    setPlaybackButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        // Playing restarts the seek bar and its one-second updater, then shows the
                        // cache status with PLAYING as the fallback, so a recorded state such as
                        // DOWNLOADED or STREAMING wins over plain PLAYING.
                        setupSeekBar();
                        startBlink();

                        CacheItem.CacheState cacheState = getCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
                        setStatusText(cacheState);

                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Pausing stops the blink; Stopped and Preparing start it, and startBlink
                        // leaves the time text visible.
                        stopBlink();

                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();

                        startBlink();

                        CacheItem.CacheState cacheState = getCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
                        setStatusText(cacheState);

                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // While preparing, "buffering" appears only for a downloadable item that
                        // is not cached; local files and cached items keep their current status
                        // text.
                        startBlink();

                        if (playlist != null) {
                            // Reads the shown item from the playlist again, so the check below
                            // looks at the page's own track rather than the item carried by the
                            // broadcast.
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                boolean isDownloaded = false;

                                if (item.isDownloadable()) {
                                    // It's downloadable - see if it's downloaded
                                    if ((cacheService != null) && cacheService.isCached(item.url)) {
                                        isDownloaded = true;
                                    }

                                    if (!isDownloaded)  {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                    }

                    // The goto item can only change here once the service is playing, because its
                    // visibility depends on the service's playlist and current index.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // We're not playing the right playlist or track - show stopped state
                    resetSeekBar();
                    // For another playlist or track the page shows a stopped state: zero progress,
                    // the play button, and blinking time text.
                    setPlaybackButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");

                // Make sure this is the current file
                if (isCurrentFile(fromUri)) {
                    // A missing SEEK_POSITION reads as 0. The value moves the seek bar and is
                    // stored in the cache, so restoreSeekProgress can show it when this episode is
                    // opened again.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);

                    // Show the current position
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    if (cacheService != null) {
                        // Saving happens even when no seek bar exists, so the stored position
                        // keeps following playback.
                        cacheService.setProgress(fromUri, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes
            } else if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(action)) {
                // Track change - see if it's the current track
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", -1);

                // A track change moves this page to the service's new track when the service plays
                // this playlist. A missing index arrives as -1, and showTrack ignores it because no
                // item exists there.
                if ((newTrackIndex != trackIndex) && isPlayingPlaylistTrack()) {
                    // This isn't the currently shown track - switch to the new track
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(action)) {
                // A service error is shown for whichever track is on screen, with no URI or track
                // check; it is ignored only while the service is unbound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
	}

    /**
     * Reacts to file downloader broadcasts for the shown URL: PROGRESS, CANCELLED and ERROR. The
     * DOWNLOADED action in its filter matches no branch here and leaves the page unchanged;
     * completion is shown by the cache receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.TOTAL_BYTES", 0L);

                    // A total of 0, or a missing total, means the size is unknown: only the bytes
                    // received are shown and the progress bar keeps its previous state. Example:
                    // 1048576 of 5242880 bytes shows the "x of y" message and updates the bar.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatBytesOfTotal(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts pass through the same conversion, so the bar's progress
                        // and max share one scale; setDownloadProgress hides the bar once progress
                        // reaches max.
                        setDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }


    /**
     * Prefers the cache's recorded state and falls back to defaultState when there is none.
     * Example: no cache service, or a status of NONE, with default PLAYING returns PLAYING; a
     * recorded DOWNLOADED returns DOWNLOADED.
     */
    private CacheItem.CacheState getCacheState(String fromUri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;

        if (cacheService != null) {
            state = cacheService.getStatus(fromUri);
        }

        if (state != CacheItem.CacheState.NONE) {
            defaultState = state;
        }

        return defaultState;
    }

    /**
     * Plays in the preferred mode, then logs a "Play" analytics event.
     */
    private ImageView.OnClickListener playClickListener = new ImageView.OnClickListener() {
        @Override
        public void onClick(final View v) {
            playTrack(playbackMode);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast26061");
        }
    };

    /**
     * pausePlayback ignores the click unless the service is on this playlist and track.
     */
    private ImageView.OnClickListener pauseClickListener = new ImageView.OnClickListener() {
        @Override
        public void onClick(final View v) {
            pausePlayback();
        }
    };

    /**
     * Cache file the cache service switches to on every connection and start; the LOADED branch
     * also matches it.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * setIntent makes later getIntent calls see this intent. The playlist is replaced only when
     * the manager has one, and a missing TRACK_INDEX (-1) leaves the shown track as it is.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Save the intent and parse the extras
            setIntent(intent);

            // Use the current playlist if there is one
            Playlist p = Podcast26061_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }

            // This local shadows the field; the field changes only inside showTrack, and only when
            // the index names an existing item.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    // This method is used to create the main overflow menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Use our own options menu for this activity
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get the goto item in the overflow menu
        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        // The items are kept in fields so updateMenuItems and updateGotoMenuItem can change their
        // visibility later. findItem returns null for an id the menu lacks, and every later use
        // checks for null.
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // When sharing is on, the share item is forced onto the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (showShareOption) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is visible only when the service holds this playlist, the playlist has a current
        // index, and that index differs from the shown track. Example: showing index 2 while index
        // 5 is current makes it visible, and choosing it shows index 5.
        if (gotoTrackMenuItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoTrackMenuItem.setVisible(isSamePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        // downloadEnabled is true as declared and nothing in this class assigns it, so this branch
        // depends on the cache service and playlist being available.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            String filename = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);

            // Download and Cancel both require a downloadable item that is not cached. Example:
            // with status QUEUED, isDownloadable is false and Download is hidden, while
            // isQueuedOrDownloading is true and Cancel is shown.
            boolean downloadable = (item != null) && item.isDownloadable() && !cacheService.isCached(filename);

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(downloadable && isDownloadable(filename));
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(downloadable && isQueuedOrDownloading(filename));
            }

            if (deleteMenuItem != null) {
                // Delete is shown only for a downloadable item already in the cache.
                deleteMenuItem.setVisible((item != null) && item.isDownloadable() && cacheService.isCached(getCurrentFileUrl()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Cases that finish their work return true at once; Preferences and Share break out of the
        // switch with an intent that is started after it.
        switch (item.getItemId()) {
        case R.id.cancel_download: {
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFileUrl());
            }

            return true;
        }
        // With the cache service bound the file is deleted directly; otherwise the DELETE action
        // is sent with the URL in FROM_URI, which starts the service if needed.
        case R.id.delete: {
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentFileUrl());
            } else {
                // The cache service may have not been created yet if the user hasn't started playback
                Intent deleteIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                // The URL is read when the item is selected, so this always targets the shown
                // episode.
                deleteIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFileUrl());
                startService(deleteIntent);
            }

            return true;
        }
        case R.id.download: {
            // The fallback intent sets AUTOPLAY to false explicitly, so downloading from the menu
            // does not begin playback.
            if (cacheService != null) {
                cacheService.download(getCurrentFileUrl(), false);
            } else {
                // The cache service may have not been created yet if the user hasn't started playback
                Intent downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFileUrl());
                downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }

            return true;
        }
        case R.id.goto_current_track: {
            int messageId;

            // No playlist shows error_no_playlist; a playlist without a current index (-1) shows
            // no_current_track; otherwise the page moves to the current track.
            if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();

                if (currentIndex != -1) {
                    showTrack(currentIndex);
                    return true;
                }

                messageId = R.string.no_current_track;
            } else {
                messageId = R.string.error_no_playlist;
            }

            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            return true;
        }
        case R.id.preferences: {
            intent = new Intent(this, PodcastPreferences.class);
            break;
        }
        case R.id.rewind: {
            // Rewind requires only that the service holds this playlist, not the shown track. The
            // service seeks to 0, the stored progress is reset for the playlist's current item,
            // and the seek bar is reset only when the shown track is the one playing.
            if (isPlayingPlaylistTrack()) {
                // Rewind to the beginning
                audioService.seekTo(0);

                if ((cacheService != null) && (playlist != null)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        cacheService.setProgress(audioItem.url, 0);
                    }
                }

                // Update the progress
                if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            return true;
        }
        case R.id.share: {
            // Starts empty, so the page title is shared when there is no playlist or no item at
            // trackIndex.
            String shareText = "";
            String text = getTitle().toString();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    String title = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String dateStr = audioItem.date;

                    boolean hasArtist = (artist != null) && (artist.length() > 0);
                    boolean hasAlbum = (album != null) && (album.length() > 0);
                    boolean hasDate = (dateStr != null) && (dateStr.length() > 0);

                    // Examples with a parseable date D: artist A and album B give "T (A, B, D)";
                    // album B alone gives "T (B, D)"; album B with no date gives "T (B)". With
                    // none of the three, the title is used unchanged.
                    if (hasArtist || hasAlbum || hasDate) {
                        String details = title + " (";

                        if (hasArtist) {
                            details = details + artist;

                            if (hasAlbum) {
                                details = details + ", " + album;
                            }

                            if (hasDate) {
                                // DateParser.parse returning null leaves the date out, so an
                                // unparseable date never appears in raw form in the shared text.
                                Date date = DateParser.parse(dateStr);
                                if (date != null) {
                                    details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasAlbum) {
                            details = details + album;

                            if (hasDate) {
                                Date date = DateParser.parse(dateStr);
                                if (date != null) {
                                    details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(dateStr);
                            if (date != null) {
                                details = details + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }

                        title = details + ")";
                    }

                    // The episode URL is appended after a space, for example "T (A, B) " followed
                    // by the URL.
                    shareText = title + " " + audioItem.url;
                }

                // With a playlist but no item at this index, the page title is kept.
                if (shareText.length() > 0) {
                    text = shareText;
                }
            }

            // A plain-text ACTION_SEND intent with the text wrapped in the listening_to format
            // string; the system chooses the receiving app.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
            break;
        }
        case R.id.stop: {
            if (isPlayingPlaylistTrack()) {
                // Stop is sent only when the service holds this playlist; the service itself
                // handles the STOP action.
                startService(new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            }

            return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }

        // Only the Preferences and Share cases reach this point, and both assign intent before
        // breaking.
        startActivity(intent);
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorPrimaryDark) {

        // -1 means no primary color was supplied; the controls and header then keep their
        // backgrounds, while the text tint is still applied below.
        if (colorPrimary != -1) {
            // Color the music controls
            toolbarColor = colorPrimary;

            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            final LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);

            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }

        }

        // Text and icon tints are applied even when colorPrimary is -1; applyToolbarColors
        // resolves the theme color when colorPrimaryDark is also -1.
        applyToolbarColors(colorPrimaryDark);
    }

    /**
     * Fixed ids shared by onCreateContextMenu, which adds items, and onContextItemSelected, which
     * dispatches them; each must stay distinct so one selection maps to one action.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Static and only ever read in this class, so its initial value decides whether download
     * options can appear in both menus.
     */
    private static boolean downloadEnabled = true;

    /**
     * Adds an item in group 0 with no ordering, and only when its id is not already in the menu,
     * so the same id is never added twice.
     */
    private static void addMenuItem(final ContextMenu menu, final int menuId, final int resourceStringId) {
        // See if there's an existing menu item
        MenuItem menuItem = menu.findItem(menuId);

        if (menuItem == null) {
            // Add it
            menu.add(0, menuId, Menu.NONE, resourceStringId);
        }
    }

    // This method is used to create the long-click context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // If the base call leaves the menu null, nothing is added.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The whole menu needs both the cache service and a playlist; before the cache service
        // binds, a long press shows only the header title.
        if ((cacheService != null) && (playlist != null)) {
            // Check the current playlist item
            AudioItem item = playlist.getItem(trackIndex);

            // Three cases follow: a downloadable item not yet cached; any other item with no audio
            // service; any other item with the service bound.
            if ((item != null) && item.isDownloadable() && !cacheService.isCached(getCurrentFileUrl())) {
                // It's downloadable but not in the cache - check the status
                if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused; NONE, QUEUED, CANCELLED or ERROR all leave it offered.
                CacheItem.CacheState state = getCacheStatus(getCurrentFileUrl());

                boolean includeStream = true;

                if (state == CacheItem.CacheState.STREAMING) {
                    // We're streaming this file already
                    includeStream = false;
                } else if (state == CacheItem.CacheState.DOWNLOADING) {
                    // We're downloading it already
                    includeStream = false;
                } else if (state == CacheItem.CacheState.DOWNLOADED) {
                    // It's already cached
                    includeStream = false;
                } else if (state == CacheItem.CacheState.PLAYING) {
                    // We're playing it already
                    includeStream = false;
                } else if (state == CacheItem.CacheState.PAUSED) {
                    // We're playing it already
                    includeStream = false;
                }

                if (includeStream) {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause needs the service on this playlist and track and playing; Stop also
                // accepts a paused service.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // isCurrentTrackPlaying is false whenever audioService is null, so the first
                // operand is true, the service is never called, and Play is always added in this
                // branch.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // For local, asset or cached items with the service bound, Play appears unless
                // this track is playing, and Pause and Stop follow the same rules as above.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Offer rewind once there's some progress
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                // Rewind appears whenever the seek bar is past 0, including a position restored
                // from the cache while nothing plays.
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is checked separately from the branches above, so any cached file offers it.
            if (cacheService.isCached(getCurrentFileUrl())) {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    // This method is called when a long-click context menu item is selected
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;
        
        switch (item.getItemId()) {
        // Download and Play builds a play PendingIntent for this playlist and track and hands it
        // to the cache service with the download, so playback can start once the file is ready.
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY : {

            if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // A new request id from IdGenerator.next() is used for each PendingIntent
                        // built here.
                        int requestId = IdGenerator.next();
                        PendingIntent intent2 = Podcast26061.buildPlayPendingIntent(Podcast26061_Episode.this, playlist,
                                trackIndex, audioItem.title, requestId);

                        // The cache service may have not been created yet if the user hasn't started playback
                        if (cacheService != null) {
                            // Passes false and true along with the play intent; the intent
                            // fallback below carries the same intent with AUTOPLAY set to true.
                            cacheService.startDownload(getCurrentFileUrl(), false, true, intent2);
                        } else {
                            intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", intent2);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast26061");
                    }
            }

            return true;
        }
        case CONTEXT_MENU_DOWNLOAD : {
            if (cacheService != null) {
                cacheService.download(getCurrentFileUrl(), false);
            } else {
                // The cache service may have not been created yet if the user hasn't started playback
                intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                startService(intent);
            }

            return true;
        }
        case CONTEXT_MENU_CANCEL_DOWNLOAD : {
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFileUrl());
            }

            return true;
        }
        case CONTEXT_MENU_STREAM : {
            // Forces STREAM even when the preferred mode is something else.
            playTrack(PlayerType.STREAM);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast26061");

            return true;
        }
        case CONTEXT_MENU_PLAY : {
            // Uses the preferred mode from onStart, exactly like the play button.
            playTrack(playbackMode);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast26061");

            return true;
        }

        case CONTEXT_MENU_PAUSE: {
            // Checked here and again inside pausePlayback, so the PAUSE action is sent only for
            // this playlist and track.
            if (isCurrentTrackPlaying()) {
                pausePlayback();
            }

            return true;
        }
        case CONTEXT_MENU_REWIND : {
            // Same steps as the Rewind option in the options menu: seek the service to 0, reset
            // the stored progress of the playlist's current item, and reset the seek bar only when
            // the shown track is playing.
            if (isPlayingPlaylistTrack()) {
                // Rewind to the beginning
                audioService.seekTo(0);

                if ((cacheService != null) && (playlist != null)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        cacheService.setProgress(audioItem.url, 0);
                    }
                }

                // Update the progress
                if (getSeekBar() != null) {
                    if (isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }

            return true;
        }
        case CONTEXT_MENU_STOP : {
            // Stop is sent only when the service holds this playlist, whatever track it is on.
            if (isPlayingPlaylistTrack()) {
                // Stop the service
                intent = new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }

            return true;
        }
        case CONTEXT_MENU_DELETE : {

            // Deletes directly when bound; otherwise sends the DELETE action with the URL so the
            // service starts and handles it.
            if (cacheService != null) {
                // Delete the file
                cacheService.deleteCachedFile(getCurrentFileUrl());
            } else {
                // The cache service may have not been created yet if the user hasn't started playback
                intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
            }

            return true;
        }
        }
            
        // Ids not handled above go to the base class.
        return super.onContextItemSelected(item);
    }

    // Start the audio service with the given intent and bind to it if needed
    private void startAudioService(Intent intent) {
        // startService runs first so the service keeps running after unbinding. If not yet bound,
        // it binds and returns, and the connection callback calls setupSeekBar; if bound,
        // setupSeekBar runs at once.
        startService(intent);

        // This check ignores serviceBindingPending, so a bind can be requested here while an
        // earlier one from onStart is still pending.
        if (!serviceBound) {
            serviceBindingPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        setupSeekBar();
    }

    // Play the current track, streaming or downloading it first depending on the mode and cache state
    private void playTrack(PlayerType mode) {
        // The index must be valid. If the service is bound it gets this playlist with player type
        // 2 and is marked active before any play intent is sent.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // Remote items go through the cache checks; local files and assets go to the else
                // branch and play directly. A remote item that is unplayable or not downloadable
                // does nothing.
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isUnplayable() && item.isDownloadable()) {
                        if (cacheService != null) {
                            // A cached file plays at once from the seek bar's position; the
                            // position is also stored so the cache and the service start from the
                            // same point.
                            if (cacheService.isCached(item.url)) {
                                Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", position);
                                cacheService.setProgress(item.url, position);
                                // The label is STREAMING only when the service is already on this
                                // file and streaming it; otherwise PLAYING.
                                setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(intent);
                                return;
                            }

                            // In STREAM mode an uncached file is played straight from its URL; the
                            // label is PLAYING only if the service is already on this file and
                            // playing it from a local file.
                            if (mode == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", position);
                                cacheService.setProgress(item.url, position);
                                setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(intent);
                                return;
                            }

                            // Download-first mode: when isDownloadable is false, because the file
                            // is queued, downloading, downloaded or playing, nothing is started.
                            if (isDownloadable(item.url)) {
                                String url = item.url;

                                if ((url != null) && (url.length() > 0)) {
                                    // The position is stored before the download starts, and a
                                    // false return from download shows the unable-to-start toast;
                                    // without external storage nothing is downloaded.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setProgress(item.url, getSeekPosition());

                                        if (!cacheService.download(url, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }

                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Reached only for a remote, playable, downloadable item while the
                            // cache service is not bound.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets need no cache: the PLAY intent goes out with the seek
                    // position, and the stored progress is updated only if the cache service is
                    // bound.
                    Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setProgress(item.url, position);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }
    
    /**
     * Compares playlists only; the service may be on a different track of the same playlist.
     */
    private boolean isPlayingPlaylistTrack() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * False when the cache service is unbound. Otherwise true for every state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, STREAMING, PAUSED, CANCELLED and ERROR all
     * allow a download.
     */
    private boolean isDownloadable(final String filename) {
        boolean isDownloadable = cacheService != null;

        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(filename);

            // Make sure this item isn't in the process of being downloaded, in the queue, or if we're playing from cache
            if ((status == CacheItem.CacheState.QUEUED) ||
                    (status == CacheItem.CacheState.DOWNLOADING) ||
                    (status == CacheItem.CacheState.DOWNLOADED) ||
                    (status == CacheItem.CacheState.PLAYING)) {
                isDownloadable = false;
            }
        }

        return isDownloadable;
    }

    /**
     * True only for DOWNLOADING; QUEUED does not count here.
     */
    private boolean isDownloading(final String filename) {
        boolean isDownloading = false;

        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(filename);

            isDownloading = (status == CacheItem.CacheState.DOWNLOADING);
        }

        return isDownloading;
    }

    /**
     * Accepts QUEUED as well as DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(final String filename)  {
        boolean isQueued = false;

        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(filename);

            isQueued = (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
        }

        return isQueued;
    }

    /**
     * Uses the playlist's own current index, not the service's, so it can be true with no service
     * bound.
     */
    private boolean isCurrentTrack()  {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True only when the service holds this playlist and its track index equals the shown one;
     * false whenever the service or playlist is null.
     */
    private boolean isCurrentTrackPlaying()  {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.trackIndex == trackIndex);
    }

    /**
     * Null or empty names never match, since getCurrentFileUrl returns "" when nothing is shown.
     */
    private boolean isCurrentFile(final String filename)  {
        return (filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUrl()));
    }

    /**
     * NONE stands in for every status while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(final String filename)  {
        if (cacheService != null) {
            return cacheService.getStatus(filename);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * The cache records PAUSED before the PAUSE action is sent; the buttons and blink change only
     * when the service's STATE_CHANGED broadcast arrives.
     */
    private void pausePlayback() {
        // Since we're controllable from other activities, we need to make sure
        // this is the current playlist and track
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex)) {
            // Set the status to "Paused" until we get notified that we're paused
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }

            // Ask the audio service to pause
            Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Feeds SEEK_TO in playTrack. Example: a user who drags to 30000 before pressing play starts
     * playback at 30000; with no seek bar it starts at 0.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        else {
            return 0;
        }
    }

    // Set status text to a user-readable message
    private void setStatusMessage(final String message) {
        // onStop clears statusText, so this lookup runs again after a restart.
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    // Set status text to a file cache state
    private void setStatusText(final CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY clear the line instead of showing a label; every other state shows
            // its label.
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    // Return the URL for the current file, if any
    private String getCurrentFileUrl() {
        // Returns "" rather than null when there is no playlist or no item, so callers can call
        // equals and length on the result.
        String filename = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                filename = item.url;
            }
        }

        return filename;
    }

    // Update the cache status text
    private void updateStatus(final String url) {
        // Leaves the status text unchanged while the cache service is unbound.
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(url);
            setStatusText(status);
        }
    }

    private ProgressBar getDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        return downloadProgress;
    }

    private void hideDownloadProgress() {
        if (getDownloadProgress() != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Show the download progress bar while the download is incomplete
    private void setDownloadProgress(int progress, int max) {
        // Max is set before progress so the progress is measured against the new max.
        if (getDownloadProgress() != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            // Example: 40 of 100 shows the bar; 100 of 100 hides it.
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private void restoreSeekProgress(final String url) {
        if (cacheService != null) {
            int position = cacheService.getProgress(url);

            // A stored position of 0 or less leaves the seek bar and time text untouched.
            if (position > 0) {
                // Restore the previous playback position
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    private void updateGotoMenuItem() {
        // Update the goto track popup item visibility
        if (gotoTrackMenuItem != null) {
            boolean visible = gotoTrackMenuItem.isVisible();
            boolean newVisible = false;

            // Visible when the service holds this playlist, a track is shown, and the playlist's
            // current index differs from the shown index.
            if (audioService != null && trackIndex != -1 && isPlayingPlaylistTrack() && !isCurrentTrack())  {
                newVisible = true;
            }

            // The menu is invalidated only when visibility actually changes, so repeated calls
            // cost nothing.
            if (visible != newVisible) {
                gotoTrackMenuItem.setVisible(newVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Applies the same rules as onPrepareOptionsMenu to the stored items, outside a menu rebuild.
     * One difference: here Cancel follows isDownloading, which counts only DOWNLOADING, while
     * onPrepareOptionsMenu also shows Cancel for QUEUED.
     */
    private void updateMenuItems() {
        // Update the menu items
        boolean updated = false;

        // With no cache service or no playlist, all three download items are hidden.
        if ((cacheService == null) || (playlist == null)) {
            // If it's not downloadable, don't show any download options
            if (downloadMenuItem != null) {
                if (downloadMenuItem.isVisible()) {
                    downloadMenuItem.setVisible(false);
                    updated = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                if (cancelDownloadMenuItem.isVisible()) {
                    cancelDownloadMenuItem.setVisible(false);
                    updated = true;
                }
            }

            if (deleteMenuItem != null) {
                if (deleteMenuItem.isVisible()) {
                    deleteMenuItem.setVisible(false);
                    updated = true;
                }
            }
        } else {
            AudioItem item = playlist.getItem(trackIndex);

            String filename = getCurrentFileUrl();

            // The download and cancel items require an item that is downloadable and
            // not yet cached.
            boolean downloadable = (item != null) && (item.isDownloadable() && !cacheService.isCached(filename));

            // Each item compares its old and new visibility and sets updated only on a change.
            if (downloadMenuItem != null) {
                boolean visible = downloadMenuItem.isVisible();
                boolean newVisible = false;

                if (downloadable && isDownloadable(filename))  {
                    newVisible = true;
                }

                if (visible != newVisible) {
                    downloadMenuItem.setVisible(newVisible);

                    updated = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean visible = cancelDownloadMenuItem.isVisible();
                boolean newVisible = false;

                if (downloadable && isDownloading(filename))  {
                    newVisible = true;
                }

                if (visible != newVisible) {
                    cancelDownloadMenuItem.setVisible(newVisible);

                    updated = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean visible = deleteMenuItem.isVisible();
                boolean newVisible = false;

                if ((item != null) && item.isDownloadable() && cacheService.isCached(getCurrentFileUrl())) {
                    newVisible = true;
                }

                if (visible != newVisible) {
                    deleteMenuItem.setVisible(newVisible);

                    updated = true;
                }
            }
        }

        // One invalidation covers every item that changed.
        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * -1 means no dark color was supplied; the color is then taken from the style named by the
     * toolbar_theme attribute, and if that attribute resolves to 0 the current toolbarTextColor is
     * kept.
     */
    private void applyToolbarColors(int colorPrimaryDark) {
        if (colorPrimaryDark == -1) {
            int toolbarStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                // We're using a style that explicitly defines the toolbar color attributes
                toolbarTextColor = ThemeUtils.getColorFromStyle(ThemeUtils.getStyle(this, toolbarStyle));
            }
        } else {
            toolbarTextColor = colorPrimaryDark;
        }

        // Both buttons are tinted with SRC_IN, so the icon shapes keep their outline and take the
        // text color.
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }

        text = findViewById(R.id.status_text);

        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }

        text = findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }

        text = findViewById(R.id.track_text);

        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }

        text = findViewById(R.id.date_text);

        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Returns null while the view is not in the layout; callers check the result and then use the
     * field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    // This method is called to restore the state of the activity
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Only the base class state is restored here; trackIndex is read back in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    // This method is called to save the state of the activity
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved under "Track", the key onCreate reads; -1 is saved when no track was shown.
        savedInstanceState.putInt("Track", trackIndex);
    }

    // This method is called when the activity is created
    // It sets up the playback controls and shows the requested track
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views and click handling and shows a track only if a playlist is already
        // known; services and receivers are connected in onStart.
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Podcast26061_activity_title);

        // Add the control panel
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflate the view
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);

            // If inflation returns null, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                // The inflate failed, so hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            // The play button, pause button and buttons container are all registered, so a long
            // press on any of them opens the same context menu.
            playButton.setOnClickListener(playClickListener);

            // Attach the context menu to the play button
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }


        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance and used only in the analytics page name.
        if (screenId == -1) {
            screenId = AppUtils.getIdForClass(this, "com.mivorio.dev5592.app255971.Podcast26061");
        }

        if (savedInstanceState != null) {
            // A missing key reads as 0 here, but onSaveInstanceState always writes it.
            trackIndex = savedInstanceState.getInt("Track");

            // Show the track if we've got a playlist
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // When no track was restored, the intent's TRACK_INDEX is used and the playlist is re-read
        // from the manager first; showTrack ignores -1 because no item exists there.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();

            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Make sure to set the playlist to the latest playlist in case a different playlist
                // is playing now
                playlist = Podcast26061_PlaylistManager.getCurrentPlaylist();

                showTrack(newTrackIndex);
            }
        }

        // Loaded here and again in onDelayedAdLoad into the same layout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColors resolve the text color from the theme before any toolbar
        // swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // This is called when the activity is paused
    @Override
    public void onPause() {
        super.onPause();
    }

    // This is called when the activity is resumed
    @Override
    public void onResume() {
        super.onResume();
    }

    // Called each time the activity is starting.
    // Shows the track, connects to the services and registers the broadcast receivers
    @Override
    public void onStart() {
        // Order matters here: the playlist is resolved and the track shown first, then the
        // services are bound and the receivers registered, and setupSeekBar runs last; it does
        // nothing until the audio service is connected.
        super.onStart();

        // A playlist already set is kept, so the one adopted from the service survives a stop and
        // start.
        if (playlist == null) {
            playlist = Podcast26061_PlaylistManager.getCurrentPlaylist();
        }

        // The saved trackIndex wins; the intent's TRACK_INDEX is used only when no track has been
        // shown.
        if (playlist != null) {
            // Make sure we've got the track
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                // Show the highlighted item
                Intent intent = getIntent();

                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Get the playback mode from the preferences
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if we're not bound already
        if (!serviceBound && !serviceBindingPending) {
            // The audio service is only bound here, not started; startAudioService starts it when
            // playback is requested.
            serviceBindingPending = true;
            Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The START action carries player type 2, the same value used in play intents and
            // checked by the state receiver.
            intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the audio cache service if it's not running already
        if (!cacheServiceBound && !cacheBindingPending) {
            // The cache service is started as well as bound, with BIND_IMPORTANT added to the
            // flags.
            cacheBindingPending = true;
            Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && (cacheService != null)) {
            // When already bound, the same two cache files are reloaded in the same order as in
            // the connection callback.
            cacheService.switchFile(AUDIO_CACHE_FILENAME);
            cacheService.loadAndMerge("Podcast26061_cache.dat");
        }

        // Create if necessary and register our broadcast receiver to track status and position
        if (audioServiceReceiver == null) {
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match too, because
            // every category of an intent must appear in the filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create if necessary and register our broadcast receiver to track download progress
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Create if necessary and register our broadcast receiver to track audio cache status
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Make sure the seek bar is set up correctly
        setupSeekBar();
    }

    // Unbind the services and unregister the broadcast receivers
    @Override
    public void onStop() {
        super.onStop();

        // The save request runs before cacheService is cleared below and receives whatever
        // reference is held, possibly null.
        AudioCacheService.requestCacheSave(this, cacheService);

        // The pending flag covers a bind that was requested but never connected, so that binding
        // is released too.
        if (serviceBound || serviceBindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingPending = false;
            audioService = null;
        }

        // Clearing both flags lets the next onStart bind again.
        if (cacheServiceBound || cacheBindingPending) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindingPending = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // statusText and seekBar are cleared here and found again by their lazy lookups after a
        // restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * Finds the views lazily, since this can run from a broadcast or callback before any other
     * lookup.
     */
    private void setPlaybackButtons(boolean isPlaying) {
        // Make sure the buttons are assigned
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // Always attach the handler to prevent being able to click through to the parent
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            // Exactly one button is visible: pause while playing, play otherwise.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // Set the current item
    private void showTrack(int newTrackIndex) {
        // An index with no item, such as -1 or one past the end, changes nothing, including
        // trackIndex.
        if (playlist != null) {
            AudioItem item = playlist.getItem(newTrackIndex);

            if (item != null) {
                // trackIndex is set before the views are filled, because the status, seek bar and
                // menu helpers below read it.
                trackIndex = newTrackIndex;

                String title = item.title;
                String description = item.description;

                String dateStr = "";
                String url = "";

                String artistName = "";

                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date currentDate = new Date();

                    if (date != null) {
                        // Relative to now with minute resolution, for example "2 hours ago", using
                        // abbreviated forms.
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // A date string the parser cannot read is shown as it is.
                        dateStr = item.date;
                    }
                }

                url = item.url;

                TextView title_view = findViewById(R.id.title_text);

                if (title_view != null) {
                    title_view.setText(title);
                }

                // Show the list position
                TextView trackIndexText = findViewById(R.id.track_text);

                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based. Example: trackIndex 0 in a playlist of 12 formats x_of_y
                    // with 1 and 12.
                    String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackIndexText != null) {
                        trackIndexText.setText(s);
                        trackIndexText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackIndexText != null) {
                        trackIndexText.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = findViewById(R.id.date_text);

                if ((dateStr != null) && (dateStr.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateStr);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView description_view = findViewById(R.id.description_text);

                if (description_view != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // empty.
                    if (description == null) {
                        description_view.setText(getString(R.string.no_description));
                    } else {
                        description_view.setText(description);
                    }
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistSeparator = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);

                if (artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Update the current status
                updateStatus(url);

                // The progress bar stays up only while the shown file is DOWNLOADING, so switching
                // tracks hides a bar left over from another file.
                CacheItem.CacheState currentStatus = getCacheStatus(item.url);

                if (currentStatus != CacheItem.CacheState.DOWNLOADING) {
                    // Make sure the download progress bar is hidden
                    hideDownloadProgress();
                }

                // The stored position is shown before the max is set below.
                restoreSeekProgress(item.url);

                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));

                    if (getSeekBar() != null) {
                        // The max is 1000 times item.duration. Example: a duration of 90 gives
                        // 90000. setupSeekBar later replaces it with the service's duration when
                        // the service is on this track.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The goto item, download menus and playback state are refreshed for the new track
                // before the analytics event records its title.
                updateGotoMenuItem();

                updateMenuItems();

                updatePlaybackState();

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast (" + AppUtils.getPageName(this, screenId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Used when playback stops or another track plays: progress and time text both return to zero.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void setupSeekBar() {
        // Looks the seek bar up again on every call instead of using getSeekBar, so a new view
        // after re-inflation is picked up.
        seekBar = findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean isPlayingService = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());

            boolean isCurrentItem = isPlayingService && (audioService.trackIndex == trackIndex);

            // Only a ready service on this playlist and track supplies duration and position;
            // otherwise the position saved in the cache is shown.
            if (audioService.isReady() && isCurrentItem) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();

                // A position of 0 or less shows "0:00".
                if (position > 0) {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                }

                final int duration = audioService.getDuration();
                // A duration of 0 or less shows "0:00" as the total.
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                // The updater is posted only while playing; it reposts itself every second until
                // playback stops.
                if (audioService.isPlaying()) {
                    // Start playback timer
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // The service isn't on this track - show the saved position, if any
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

                // The service is not on this track, so the stored position is shown when there is
                // one; with no cache service or no item the bar goes to 0.
                if ((cacheService != null) && (item != null)) {
                    int position = cacheService.getProgress(item.url);

                    if (position > 0) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Initialize the seek bar listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Change the display and seek to the current value
                    // Make sure the service is running and playing the correct playlist and track
                    if (fromUser && audioService != null) {
                        // fromUser separates drags from the updater's setProgress calls. The
                        // service seeks only when it is on this playlist and track, but the
                        // position is always stored, so a later Play starts from the dragged point
                        // through getSeekPosition.
                        boolean isPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (audioService.trackIndex == trackIndex);

                        if (isPlaying) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        // Save the progress if we're using a file cache service
                        if (cacheService != null) {
                            // Stored under the shown URL, matching what restoreSeekProgress reads
                            // for this episode.
                            cacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Let's see if the service is playing
            setPlaybackButtons(audioService.isPlaying() && ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex)));
        }
    }

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // Trace: blinkVisible starts false, so the first run hides the text and sets it to
                // true; the next run shows it and sets it back to false.
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
        }
        }
    });

    /**
     * Stops the timer and leaves the text at its last visibility.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Needs currentTimeText, which is assigned only by setCurrentTimeText, so no blinking starts
     * before a time has been shown.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();

            // Made visible right away, so the blink does not start from a hidden text.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * toolbarColor holds the swatch's primary color once onToolbarSwatchReady receives one;
     * toolbarTextColor keeps its initial value until applyToolbarColors replaces it.
     */
    private int toolbarColor;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * Runs on the seek bar's queue once a second while the service plays, updating the bar only
     * for this playlist and track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the seek bar or the service is gone, for example after onStop
            // clears both.
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // See if we're viewing this playlist
                    boolean updateSeekPosition = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.trackIndex == trackIndex);

                    // When the service is on another track, the bar is left alone but the timer
                    // keeps running while the service plays.
                    if (updateSeekPosition) {
                        int position = audioService.getPosition();

                        // Update if the value is non-zero
                        if (position > 0) {
                            seekBar.setProgress(position);

                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                        }
                    }

                    // A paused service gets this one final update and no repost; setupSeekBar
                    // starts the loop again when playback resumes.
                    if (audioService.isPlaying()) {
                        // Reset the timer
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Mirrors the state receiver but reads the service's state directly, without checking playlist
     * or track; showTrack calls it after switching tracks.
     */
    private void updatePlaybackState() {
        if (audioService != null) {
            setPlaybackButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();

            CacheItem.CacheState cacheState;

            // Playing restarts the seek bar, Paused stops the blink, Stopped resets the bar, and
            // Preparing shows "buffering" for a downloadable item that is not cached.
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();

                startBlink();

                cacheState = getCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
                setStatusText(cacheState);

            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();

                setStatusText(CacheItem.CacheState.PAUSED);

            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();

                startBlink();

                cacheState = getCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
                setStatusText(cacheState);

            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        boolean isDownloaded = false;

                        if (item.isDownloadable()) {
                            // It's downloadable - see if it's downloaded
                            if ((cacheService != null) && cacheService.isCached(item.url)) {
                                isDownloaded = true;
                            }

                            if (!isDownloaded)  {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the audio service connection; the connected callback settles which playlist the page
     * and the service share.
     */
    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder boundService) {
                // The binder holds only a reference to the service, so the lookup can yield null;
                // in that case the connection is still marked bound so onStop unbinds it, and
                // nothing below runs.
                audioService = (AudioService) ((ServiceBinder) boundService).reference.get();
                // serviceBound is set even when the reference is null, so onStop still unbinds.
                serviceBound = true;

                if (audioService == null) {
                    // The service hasn't completed initialization yet
                    return;
                }

                // Set the playback buttons
                setupSeekBar();

                // With a known playlist the page and the service are reconciled; with none, the
                // page may adopt the service's playlist.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        // Example: the page and the service hold the same playlist, so the page
                        // switches to the service's copy and reads the service's current index
                        // from then on.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Use the service's copy of our playlist
                            playlist = servicePlaylist;
                        } else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) &&
                                (servicePlaylist.state != AudioService.PlaybackState.Playing) &&
                                (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
                            // The service isn't busy with its own playlist, so hand it ours
                            audioService.setPlaylist(playlist);
                            // The service receives this playlist only when it is not preparing,
                            // playing or paused another one, so a playlist already in use is never
                            // replaced.
                            audioService.playerType = 2;
                        }
                    } else {
                        // The service doesn't have a playlist, so use the current one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();

                    // A paused service on the shown track stops the blink at once instead of
                    // waiting for the next state broadcast.
                    if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                            (audioService.playbackState == AudioService.PlaybackState.Paused)) {
                        AudioItem current = playlist.getCurrentItem();

                        if (current != null && current.isSameTrack(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }

                } else {
                    // We don't know which playlist we're showing, so if the service is playing
                    // this page's playlist, show its current track
                    Playlist serviceList = audioService.getPlaylist();

                    // The service's playlist is adopted only if it is non-empty, belongs to player
                    // type 2, and names this activity's class exactly or through the service
                    // playlist's classNamePart.
                    if (serviceList != null) {
                        if (serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                            String className = getClass().getName();

                            // showTrack then shows the service's current index; -1 changes
                            // nothing.
                            if (className.equals(serviceList.className) || className.contains(serviceList.classNamePart)) {
                                playlist = serviceList;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // serviceBindingPending stays true here, so onStart does not bind again; the
                // binding remains held until onStop releases it.
                serviceBound = false;
                audioService = null;
            }
        };
    }

    /**
     * Builds the cache service connection, which loads the cache files and then fills in status,
     * position and menus for the shown track.
     */
    private ServiceConnection createCacheServiceConnection() {
        return new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder boundService) {
                // The bound flag is set even for a null reference, so onStop still unbinds.
                cacheService = (AudioCacheService) ((ServiceBinder) boundService).reference.get();
                cacheServiceBound = true;

                // The order matters: switchFile selects the audio cache file first, and
                // loadAndMerge then merges the second file into it.
                if (cacheService != null) {
                    // Always switch to the file cache for audio
                    cacheService.switchFile(AUDIO_CACHE_FILENAME);

                    // Load the items saved by the playlist builder
                    cacheService.loadAndMerge("Podcast26061_cache.dat");

                    // Needs a playlist and an item at trackIndex before status and position can be
                    // shown.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            // Get the current cache status and set the status line
                            updateStatus(item.url);

                            // The stored position is shown only when the service is not on this
                            // track; otherwise setupSeekBar shows the live position from the
                            // service.
                            boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    (audioService.trackIndex == trackIndex);

                            if (!isCurrentTrack) {
                                // Only restore the saved position if the service isn't on this track
                                restoreSeekProgress(item.url);
                            }
                        }

                        // Runs even when trackIndex has no item, which then hides the Download and
                        // Cancel items.
                        updateMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing cacheService makes status, menu and download calls fall back to their
                // unbound paths.
                cacheServiceBound = false;
                cacheService = null;

            }
        };
    }
}
