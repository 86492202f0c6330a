/*
 * Shows one podcast episode from the loaded playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel or delete it. The activity binds to an audio playback service and an
 * audio cache service in onStart and releases both in onStop. While started, it listens for local
 * broadcasts from those services and from a file downloader, and acts only on those whose URL
 * matches the displayed item. The playlist and trackIndex fields pick the displayed item.
 * loadTrack fills the header, then refreshes status, saved position, menus and play/pause state
 * from whichever services are bound, so many helpers check each service for null first.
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

import com.mivorio.dev5592.app255971.AudioService.PlaybackState;
import com.mivorio.dev5592.app255971.CacheItem.CacheState;

import java.util.Date;

/**
 * A activity representing a single playlist item.
 */
public class Podcast36046_Episode extends MivorioActivity {
    /**
     * Shared by every instance of this activity; isParentReachable uses it only to test whether
     * the current theme matches "material".
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    /**
     * Gates the download entries in onCreateContextMenu and onPrepareOptionsMenu; nothing in this
     * class assigns it, so both menus treat downloads as allowed.
     */
    private static boolean allowDownloads = true;

    /**
     * Reacts to playback broadcasts from the audio service. onStart registers an instance with the
     * local broadcast manager and onStop unregisters it, so it runs only while the activity is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // A state change counts only when four things hold: it comes from player type 2 (the
            // value this activity puts on the service and in its intents), a playlist is loaded,
            // the playlist's current index is the displayed track, and the broadcast item is the
            // same as the playlist's current item. Any other state change puts the controls back
            // into the idle look.
            if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);
                AudioItem currentItem =
                        (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app255971.extra.CURRENT_ITEM");
                // stateString must name a PlaybackState constant, because Enum.valueOf throws on a
                // null or unknown name. The item comparison uses isSameAs rather than reference
                // equality, because the parcelled item is a separate object from the playlist's
                // own item.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    updatePlaybackState(PlaybackState.valueOf(stateString));
                    // A track that has just started playing can change whether the go-to-current
                    // menu entry applies, so its visibility is checked again here.
                    if (PlaybackState.valueOf(stateString).equals(PlaybackState.Playing)) {
                        updateGoToCurrentMenuItem();
                    }
                }
                else
                {
                    // Not for us
                    resetProgress();
                    // Shows the play button and lets the blink timer run, because this screen's
                    // track is not the one the state change describes.
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Make sure position broadcast is for the correct file
                String file = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
                // isCurrentItem needs a non-empty file that equals the displayed item's URL, so
                // position ticks for other tracks never move this seek bar. When no item is
                // loaded, every position broadcast is ignored.
                if (isCurrentItem(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // getSeekBar has already looked up and cached the field. Positions are in
                        // milliseconds, the same unit as the seek bar maximum set in loadTrack and
                        // initSeekBar.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        // Stores the live position in the cache, so restoreProgress can put the
                        // bar back at this point when the episode is opened again later.
                        audioCacheService.setProgress2(file, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Do nothing
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // This local variable hides the field of the same name, so the comparison below
                // reaches the field through Podcast36046_Episode.this. The screen moves to the
                // service's new track only when the service is playing this activity's playlist.
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && trackIndex != Podcast36046_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(intentAction)) {

                // A playback error is shown as the ERROR status only while the audio service is
                // bound.
                if (audioService != null) {
                    updateStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to progress, cancellation and error broadcasts from the file downloader for the
     * displayed item's URL. onStart's filter also lets the downloader's DOWNLOADED action through,
     * but no branch here handles it; the cache receiver's DOWNLOADED branch updates the screen
     * instead.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                long progressBytes, totalBytes;
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                // The same guard appears in every URL-based branch: a missing or empty source URL,
                // or one for a different episode, is ignored.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentItemUrl())) {
                    progressBytes = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.PROGRESS_BYTES", 0);
                    totalBytes = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.TOTAL_BYTES", 0);

                    // A total of 0 means the size is not known yet. Then only the byte count so
                    // far is shown and the progress bar is left as it is. With a known total, for
                    // example 5 MB of 20 MB, both the text and the bar are updated, using the int
                    // units produced by TimeFormatter.toProgressUnits.
                    if (totalBytes > 0) {
                        setStatusMessage(
                                TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
                                        context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes),
                                TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        setStatusMessage(
                                TimeFormatter.formatByteCount(context, progressBytes,
                                        context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menu entries depend on the cache status, which can change while a download
                    // runs, for example from QUEUED to DOWNLOADING.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentItemUrl())) {
                    // Shows the cancelled status, hides the bar and refreshes the menus, so the
                    // download entry can come back.
                    updateStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentItemUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                    // With no error text the generic ERROR label is shown; otherwise the
                    // downloader's own message is placed inside the error_message format.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        updateStatus(CacheState.ERROR);
                    }
                    else
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache-service broadcasts: the cache file loading, download start and finish,
     * deletion, cancellation, errors and general status changes. Like the other receivers, it is
     * registered only between onStart and onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A final copy of the receiver's context, used for the toast text in the DELETED
            // branch.
            final Context context2 = context;
            String intentAction = intent.getAction();
            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                // Only the two cache files that this activity asks the cache service to load count
                // here: the shared "audio_cache.dat" and the podcast-specific
                // "Podcast36046_cache.dat". Loading either one can change whether the item is
                // cached, so the menus are refreshed.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast36046_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentItemUrl())) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentItemUrl())) {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled the same way. The item ends up
                    // marked DOWNLOADED, together with the current playback position if the
                    // service is playing this track.
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatus(CacheState.DOWNLOADED);
                    // Writes DOWNLOADED into the cache service as well. updateCacheState also
                    // stores the playback position when the service is playing this exact track.
                    updateCacheState(fromUri, CacheState.DOWNLOADED);
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentItemUrl())) {
                    // The "deleted" text replaces the status line at once; the toast below gives
                    // the same news in a second form.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        // Replace the "deleted" message with the current status after a delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatus(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        updateStatus(CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        updateStatus(audioCacheService.getStatus(getCurrentItemUrl()));
                                    }
                                }
                                else
                                {
                                    if (audioCacheService != null) {
                                        updateStatus(audioCacheService.getStatus(getCurrentItemUrl()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast uses the activity as its context, while its text comes from the
                    // receiver's context.
                    Toast.makeText(Podcast36046_Episode.this,
                            context2.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentItemUrl())) {
                    // The cache service's cancellation updates status and menus, but unlike the
                    // downloader's CANCELLED branch it leaves the download progress bar as it is.
                    updateStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentItemUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        updateStatus(CacheState.ERROR);
                    }
                    else
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                // This broadcast names the item in the FILE extra, not FROM_URI, and the new
                // status arrives as a CacheState constant name. A null status is skipped, but any
                // other string must be a valid constant name for valueOf.
                String file = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentItemUrl())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATUS");
                    if (statusString != null) {
                        CacheState status = CacheState.valueOf(statusString);
                        updateStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays the displayed track in playMode, which onStart reads from the podcast preferences,
     * then records a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view)
        {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast36046");
        }
    }

    /**
     * Pauses only when the service is on this exact track; pausePlayback checks this.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view)
        {
            pausePlayback();
        }
    }

    /**
     * Source identifier used in the analytics category built in loadTrack. onCreate resolves it
     * once, only while it still holds the -1 default.
     */
    int sourceId = -1;
    /**
     * Index of the displayed item in playlist, or -1 before any track has loaded.
     * getCurrentItemUrl, the menus and playback all read it, and onSaveInstanceState stores it so
     * a recreated activity can show the same episode.
     */
    private int trackIndex = -1;

    /**
     * When true, onCreateOptionsMenu keeps the share action and pins it to the toolbar; when false
     * it removes it.
     */
    private boolean showShareOption = true;

    /**
     * Last swatch colour from onToolbarSwatchReady, used as the background of the controls and the
     * episode header.
     */
    private int toolbarColor;

    /**
     * Looked up lazily and cached, so later lookups skip findViewById.
     */
    private ImageButton playButton, pauseButton;

    private View buttonsView;

    /**
     * Filled in onCreateOptionsMenu. They stay null until the options menu exists, which is why
     * every method that changes their visibility checks them first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * serviceBindPending is set before bindService and cleared only in onStop. So onStop unbinds
     * even when the connection callback has not run yet, and onStart does not bind a second time
     * while a bind is in progress.
     */
    private boolean serviceConnected;
    private boolean serviceBindPending;
    private AudioService audioService;
    /**
     * Same connected/pending pair as above, for the cache service.
     */
    private boolean cacheServiceConnected;
    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;
    /**
     * Comes from Podcast36046_PlaylistManager, or is replaced by the service's own playlist when
     * the audio service connection finds they match.
     */
    private Playlist playlist;

    /**
     * statusText and seekBar are set back to null in onStop, so the next use looks the views up
     * again.
     */
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Set in onCreate. onStart registers the three receivers through it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current phase of the blink Runnable, flipped each time that Runnable runs.
     */
    private boolean blinkVisible;

    /**
     * STREAM is used only until onStart replaces it with the preferred default play mode.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Created together with the activity, so delayed Runnables such as the status reset after a
     * deletion run on the thread that created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Default tint used until applyTintColor gets a colour from the toolbar theme or from
     * onToolbarSwatchReady.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Created once and swapped onto the buttons container by updatePlayPauseButtons, depending on
     * whether this track is playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName servicename,
                                       IBinder serviceBinder) {
            // The binder carries a reference to the service, and that reference can give back
            // null. In that case the connection returns early and serviceConnected stays false.
            audioService =
                    (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            if (audioService == null) {
                return;
            }

            serviceConnected = true;

            // Sets up the seek bar first, so the position and play/pause state are correct even
            // before the playlists are compared.
            initSeekBar();

            // Three cases when a local playlist exists. If the service has no playlist or an empty
            // one, the local playlist is given to the service. If both hold the same items, the
            // local field adopts the service's object, so both share the same current index. If
            // they differ, the local playlist replaces the service's only while the service's
            // playlist is not preparing, playing or paused.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Playlists are the same, sync them
                    playlist = servicePlaylist;
                } else {
                    // Only replace the service playlist when it is not in use
                    if (!(servicePlaylist.state == PlaybackState.Preparing ||
                            servicePlaylist.state == PlaybackState.Playing ||
                            servicePlaylist.state == PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the options menu, because the go-to-current entry depends on the
                // service state that has just become available.
                supportInvalidateOptionsMenu();

                // When the service is paused on the item this screen shows, the blink timer is
                // stopped, as the paused state in updatePlaybackState also does.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            }
            else
            {
                // Without a local playlist the activity may adopt the service's playlist. This
                // happens only when that playlist is non-empty, belongs to player type 2, and its
                // sourceClassName equals this class name or its activityReference is part of it.
                // The display then jumps to the playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // If the service playlist belongs to this activity, adopt it and
                    // show its current track
                    String myClassName = Podcast36046_Episode.this.getClass().getName();
                    if (myClassName.equals(servicePlaylist.sourceClassName) ||
                            myClassName.contains(servicePlaylist.activityReference)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName servicename) {
            // Clears the connected flag, but not serviceBindPending, so onStop still unbinds this
            // connection.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. On connect it loads the shared and podcast-specific cache
     * files, then restores status, saved position and menus for the displayed item.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName servicename,
                                       IBinder serviceBinder) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // The shared cache file is selected first and the podcast file is merged into it.
                // The LOADED broadcasts for either file name make the cache receiver refresh the
                // menus again.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast36046_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Applies the cached status, for example DOWNLOADED, straight away, before
                        // any playback state arrives.
                        updateStatusFor(currentItem.url);

                        // Restore the saved position unless the service is playing this track
                        boolean cachePlaying = audioService != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!cachePlaying) {
                            restoreProgress(currentItem.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName servicename) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Looks up the seek bar only when the field is empty. Returns null when the layout has no seek
     * bar, and callers check for this.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache's status and uses the given default only when there is no cache service or
     * the cache has NONE. For example, a downloaded item that starts playing shows DOWNLOADED
     * rather than PLAYING, while an uncached item shows the default.
     */
    private CacheState resolveCacheStatus(String filename, CacheState defaultStatus)
    {
        CacheState status = audioCacheService != null
                ? audioCacheService.getStatus(filename)
                : CacheState.NONE;

        return status != CacheState.NONE ? status : defaultStatus;
    }

    private void startAudioService(Intent serviceIntent)
    {
        // The service is always started before binding, so it keeps running after this activity
        // unbinds in onStop.
        startService(serviceIntent);

        // When a connection already exists, only the seek bar is set up again, which also restarts
        // position polling if the service is playing.
        if (!serviceConnected) {
            serviceBindPending = true;

            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            initSeekBar();
        }
    }

    /**
     * Shows the playlist item at index and makes it the current one here. An index with no item,
     * or a missing playlist, leaves everything unchanged. trackIndex is set first, because
     * getCurrentItemUrl, the status, menu and playback helpers called later all read it.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                // artist stays empty in this method, so the artist heading, line and text below
                // are always set to GONE.
                String artist = "";
                String date = "";

                // We want to try and parse this date so it doesn't break when a different
                // localisation is in use
                String rawDate = item.date;
                // A date that DateParser can read is shown as a span relative to now, with a
                // resolution of one minute and abbreviated units and months. A date it cannot read
                // is shown as stored. An empty or missing date leaves date empty, which hides the
                // date view.
                if (rawDate != null && rawDate.length() > 0) {
                    Date parsedDate = DateParser.parse(rawDate);
                    Date now = new Date();
                    if (parsedDate != null) {
                        // Time format used will depend on what time span is involved
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                        DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // Couldn't parse the date, so just show the raw data
                        date = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                // Shows a 1-based position: a trackIndex of 0 in a 12-item playlist fills x_of_y
                // with 1 and 12.
                if (trackIndex != -1 && playlist != null) {

                    String trackString = getString(R.string.x_of_y, (trackIndex + 1),
                            playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackText != null)
                    {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only a null description gets the no_description text; an empty string is
                    // shown as empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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

                // Shows the cache status of the new item, or leaves the status line as it was when
                // no cache service is bound.
                updateStatusFor(item.url);

                // If the download progress is shown and the download isn't in progress, hide it
                if (getDownloadStatus(item.url) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // A saved position above 0 moves the bar and the current-time text. A saved
                // position of 0, or no cache service, leaves both as they were.
                restoreProgress(item.url);

                // Update the total time - the item duration is in seconds, the seek bar works
                // in milliseconds
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // syncPlaybackState comes last, so a bound audio service's state (playing, paused,
                // preparing or stopped) overwrites the cache-only status set above.
                updateGoToCurrentMenuItem();
                updateMenuItems();
                syncPlaybackState();

                getActivityTitleForAnalytics();
                // The analytics category includes the source name looked up for sourceId, and the
                // label is the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getSourceName(this, sourceId) + ")", "Show Track",
                        title);
            }
        }
    }

    /**
     * Shows the go-to-current entry only when these hold: the service is bound, a track is
     * displayed, the service is using this playlist, and the playlist's current index is not the
     * displayed track. The menu is invalidated only when the visibility actually changes, which
     * avoids rebuilding it on every broadcast.
     */
    private void updateGoToCurrentMenuItem()
    {
        // Update the goto current item menu item
        if (gotoCurrentItem != null) {
            boolean itemDisplayedOldValue = gotoCurrentItem.isVisible();

            boolean itemDisplayedNewValue = audioService != null && trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack();

            if (itemDisplayedOldValue != itemDisplayedNewValue) {
                gotoCurrentItem.setVisible(itemDisplayedNewValue);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the service is bound and uses a playlist that isSameAs the local one, whichever
     * track it is on.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Compares against the playlist's own current index, not the service's trackIndex. It also
     * needs no bound service.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the displayed track by its own
     * trackIndex. Pause, rewind and seeking require this.
     */
    private boolean isCurrentTrackActive()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Shows or hides the download, cancel and delete entries to match the displayed item's cache
     * status. Each change is recorded, and the menu is invalidated only if something changed.
     * onPrepareOptionsMenu then runs its own version of these rules, which shows cancel for a
     * queued download as well.
     */
    private void updateMenuItems()
    {
        boolean menuUpdateRequired = false;
        if (audioCacheService != null && playlist != null)
        {
            String itemUrl = getCurrentItemUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel are offered only for cacheable items that are not already
            // cached, delete only for cacheable items that are. Without a cache service or a
            // playlist, all three are hidden.
            boolean allowsCaching = currentItem != null && currentItem.isCacheable() &&
                    !audioCacheService.isInCache(itemUrl);

            if (downloadItem != null)
            {
                // For example, an uncached cacheable item with status NONE shows download. One
                // that is QUEUED or DOWNLOADING hides it, because canDownload rejects those
                // statuses.
                boolean shouldShowDownloadItem =
                        allowsCaching && canDownload(itemUrl);
                if (downloadItem.isVisible() != shouldShowDownloadItem)
                {
                    downloadItem.setVisible(shouldShowDownloadItem);
                    menuUpdateRequired = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                // Here cancel is shown only while the status is DOWNLOADING.
                boolean shouldShowCancelDownloadItem =
                        allowsCaching && isDownloading(itemUrl);
                if (cancelDownloadItem.isVisible() != shouldShowCancelDownloadItem)
                {
                    cancelDownloadItem.setVisible(shouldShowCancelDownloadItem);
                    menuUpdateRequired = true;
                }
            }

            if (deleteItem != null)
            {
                boolean shouldShowDeleteItem = currentItem != null && currentItem.isCacheable() &&
                        audioCacheService.isInCache(getCurrentItemUrl());
                if (deleteItem.isVisible() != shouldShowDeleteItem)
                {
                    deleteItem.setVisible(shouldShowDeleteItem);
                    menuUpdateRequired = true;
                }
            }
        }
        else
        {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuUpdateRequired = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuUpdateRequired = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuUpdateRequired = true;
                }
            }
        }

        // Invalidating only after a real change keeps frequent progress broadcasts from rebuilding
        // the menu each time.
        if (menuUpdateRequired)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows free text, such as a byte count or an error, in the status line without going through
     * a CacheState label.
     */
    private void setStatusMessage(String message)
    {
        // Try not to use findViewById() where possible as the View element will need
        // retrieving each time
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void updateStatus(CacheState status)
    {
        // Try not to use findViewById() where possible as the View element will need
        // retrieving each time
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY both clear the status line. Any other state shows the label it
            // gives for this activity.
            if (status != CacheState.STOPPED && status != CacheState.READY) {
                statusText.setText(status.getLabel(this));
            }
            else
            {
                // Don't show the 'Stopped' status, as the Stopped/Ready
                // state is the initial state
                statusText.setText("");
            }
        }
    }

    /**
     * Applies a playback state from a broadcast. The play/pause buttons come first, then the
     * status and blink behaviour for Playing, Paused, Stopped or Preparing. Any other state
     * changes only the buttons.
     */
    private void updatePlaybackState(PlaybackState playbackState)
    {
        updatePlayPauseButtons(playbackState == PlaybackState.Playing);

        if (playbackState == PlaybackState.Playing)
        {
           serviceIsPlayingUpdate();
        } else if (playbackState == PlaybackState.Paused)
        {
            stopBlink();
            updateStatus(CacheState.PAUSED);
        } else if (playbackState == PlaybackState.Stopped)
        {
            resetProgress();
            startBlink();
            // After a stop, the cache status is shown when there is one, so a downloaded item goes
            // back to its DOWNLOADED label. Otherwise STOPPED clears the line.
            updateStatus(resolveCacheStatus(getCurrentItemUrl(), CacheState.STOPPED));
        } else if (playbackState == PlaybackState.Preparing)
        {
            // The buffering text appears only for a cacheable item that is not cached yet, or when
            // no cache service is bound. Cached or local items keep their previous status while
            // the service prepares.
            startBlink();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isCacheable() &&
                        (audioCacheService == null ||
                        !audioCacheService.isInCache(currentItem.url))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Same mapping as updatePlaybackState, but it reads the state from the bound service instead
     * of a broadcast. With no service bound it does nothing.
     */
    private void syncPlaybackState()
    {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            // Get the current playback state - if this is playing, initialise the progress stuff
            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing)
            {
                serviceIsPlayingUpdate();
            } else if (playbackState == PlaybackState.Paused)
            {
                stopBlink();
                updateStatus(CacheState.PAUSED);
            } else if (playbackState == PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();
                updateStatus(resolveCacheStatus(getCurrentItemUrl(), CacheState.STOPPED));
            } else if (playbackState == PlaybackState.Preparing)
            {
                startBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isCacheable() &&
                            (audioCacheService == null ||
                            !audioCacheService.isInCache(currentItem.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * initSeekBar also starts position polling when the service is playing this track. The status
     * line prefers a cache status such as DOWNLOADED over PLAYING.
     */
    private void serviceIsPlayingUpdate() {
        initSeekBar();
        startBlink();
        updateStatus(resolveCacheStatus(getCurrentItemUrl(), CacheState.PLAYING));
    }

    /**
     * Stores a cache status for itemUrl. When the service is on this exact track, the current
     * playback position is saved with it; otherwise only the status changes. All three of the URL,
     * the cache service and the playlist must be present.
     */
    private void updateCacheState(String itemUrl, CacheState state)
    {
        // Update the current item with state, and also the playback position when the
        // service is playing this track
        if (itemUrl != null && audioCacheService != null && playlist != null) {
            int itemPosition = -1;
            if (isCurrentTrackActive()) {
                itemPosition = audioService.getPosition();
            }
            if (itemPosition != -1) {
                audioCacheService.setItemStatusWithProgress(itemUrl, itemPosition, state);
            }
            else
            {
                audioCacheService.setStatus(itemUrl, state);
            }
        }
    }

    /**
     * Switches which button is visible and which listener the buttons container uses. The play and
     * pause buttons keep the listeners set in onCreate. Passing true shows pause, and a tap on the
     * container then pauses.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            View.OnClickListener clickListener =
                    isPlaying ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(clickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the displayed track in the given mode. Local files and resources play directly. A
     * cacheable item that is not live plays from the cache if it is there; otherwise it is
     * streamed in STREAM mode or queued for download in any other mode. A live stream, or an item
     * that is neither local nor cacheable, only has the playlist handed to the service. Nothing
     * happens for a missing playlist or an invalid trackIndex.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service receives this playlist and a play request before the PLAY intent is
            // sent, so an already-bound service plays from the same list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayRequested(true);
            }

            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                if (currentItem.isLocalFile() ||
                        currentItem.isResource()) {
                    Intent serviceIntent =
                            new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                    // The seek bar position in milliseconds becomes SEEK_TO, so playback starts
                    // where the bar shows. For example, a bar at 61000 starts at one minute and
                    // one second. With no seek bar the value is 0.
                    int seekTo = getSeekProgress();
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekTo);

                    if (audioCacheService != null) {
                        // Saves the starting position in the cache, so the same point can be
                        // restored if the screen is rebuilt before any position broadcast arrives.
                        audioCacheService.setProgress2(currentItem.url, seekTo);
                    }
                    updateStatus(CacheState.PLAYING);
                    startAudioService(serviceIntent);
                } else if (!currentItem.isLiveStream() && currentItem.isCacheable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isInCache(currentItem.url)) {
                            // Play the local file
                            Intent serviceIntent =
                                    new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null,
                                            getApplicationContext(),
                                            AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekTo);

                            audioCacheService.setProgress2(currentItem.url, seekTo);
                            // Shows STREAMING only when the service is already on this item and
                            // reports that it is streaming; otherwise PLAYING.
                            updateStatus(audioService != null &&
                                    isCurrentItem(audioService.getCurrentItem().url) &&
                                    audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                            startAudioService(serviceIntent);
                        } else {
                            // Tests the playerType argument, not the playMode field, so the
                            // context menu's stream entry can force streaming whatever the
                            // preference says.
                            if (playerType == PlayerType.STREAM) {
                                // Stream the file, and begin caching
                                Intent serviceIntent =
                                        new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null,
                                                getApplicationContext(),
                                                AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekTo);

                                audioCacheService.setProgress2(currentItem.url, seekTo);
                                // Shows PLAYING only when the service is on this item and reports
                                // playing from cache; otherwise STREAMING.
                                updateStatus(audioService != null &&
                                        isCurrentItem(audioService.getCurrentItem().url) &&
                                        audioService.isPlayingFromCache() ? CacheState.PLAYING :
                                        CacheState.STREAMING);
                                startAudioService(serviceIntent);
                            } else {
                                // Download the file if it's not already queued, downloading or
                                // already downloaded.
                                if (canDownload(currentItem.url)) {
                                    String itemUrl = currentItem.url;
                                    if (itemUrl != null && itemUrl.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            audioCacheService.setProgress2(currentItem.url,
                                                    getSeekProgress());
                                            if (!audioCacheService.download(itemUrl, true)) {
                                                Toast.makeText(this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Cacheable items cannot be played or downloaded without the cache
                        // service, so the user is told the cache cannot be reached.
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * A download may start only when the cache service is bound and the status is none of QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING. Any other status, for example CANCELLED or ERROR,
     * allows a new attempt.
     */
    private boolean canDownload(String itemUrl)
    {
        if (audioCacheService == null) {
            return false;
        }

        // Check the current status - if it is DOWNLOADING or QUEUED, then this is
        // in progress already. If it is DOWNLOADED, then this file exists in
        // storage already.
        CacheState currentStatus = audioCacheService.getStatus(itemUrl);

        return (currentStatus != CacheState.QUEUED &&
                currentStatus != CacheState.DOWNLOADING &&
                currentStatus != CacheState.DOWNLOADED &&
                currentStatus != CacheState.PLAYING);
    }

    /**
     * False without a cache service. True only for DOWNLOADING; a QUEUED request does not count.
     */
    private boolean isDownloading(String itemUrl)
    {
        if (audioCacheService == null) {
            return false;
        }

        // Check the current status - DOWNLOADING means there is a download
        // in progress. This method returns TRUE in this case.
        CacheState currentStatus = audioCacheService.getStatus(itemUrl);
        return currentStatus == CacheState.DOWNLOADING;
    }

    /**
     * Used for the cancel entries in the context menu and onPrepareOptionsMenu, so a request that
     * is only QUEUED can still be cancelled there.
     */
    private boolean isQueuedOrDownloading(String itemUrl)
    {
        if (audioCacheService == null) {
            return false;
        }

        // Check the current status - QUEUED or DOWNLOADING means there is a download
        // request or in progress.
        CacheState currentStatus = audioCacheService.getStatus(itemUrl);
        return (currentStatus == CacheState.QUEUED || currentStatus == CacheState.DOWNLOADING);
    }

    /**
     * A null or empty URL never matches, even when no item is loaded.
     */
    private boolean isCurrentItem(String itemUrl)
    {
        return (itemUrl != null && itemUrl.length() > 0 && itemUrl.equals(getCurrentItemUrl()));
    }

    /**
     * Gives NONE when the cache service is not bound, which callers treat the same as having no
     * record.
     */
    private CacheState getDownloadStatus(String itemUrl)
    {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(itemUrl);
        }

        return CacheState.NONE;
    }

    /**
     * The URL of the item at trackIndex, used to match broadcasts and as the key for cache
     * lookups. It falls back to an empty string when there is no playlist or item, so callers
     * never get null.
     */
    private String getCurrentItemUrl()
    {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.url;
            }
        }

        return "";
    }

    /**
     * Moves the bar and the current-time text back to zero. The bar maximum and the total-time
     * text stay unchanged.
     */
    private void resetProgress() {
        // Try not to use findViewById() where possible as the View element will need
        // retrieving each time
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private int getSeekProgress() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            // Hide the progress bar
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateStatusFor(String itemUrl)
    {
        if (audioCacheService != null) {
            updateStatus(audioCacheService.getStatus(itemUrl));
        }
    }

    /**
     * Sets the bar's range and shows it only while progress is below total. For example, 50 of 100
     * is visible and 100 of 100 hides it, so a finished download hides the bar by itself.
     */
    private void updateDownloadProgress(int progress, int total)
    {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            // Update the download progress
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);

            boolean isInProgress = progress < total;
            int downloadStatusVisibility =
                    isInProgress ? View.VISIBLE : View.GONE;
            downloadProgress.setVisibility(downloadStatusVisibility);
        }
    }

    /**
     * Applies the cached position for itemUrl, for example 30000 gives a half-full bar on a 60000
     * maximum. A position of 0, a missing seek bar or a missing cache service changes nothing.
     */
    private void restoreProgress(String itemUrl)
    {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(itemUrl);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    private void setTotalTime(String totalTime)
    {
        // Try not to use findViewById() where possible as the View element will need
        // retrieving each time
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        // Try not to use findViewById() where possible as the View element will need
        // retrieving each time
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTime);
        }
    }

    /**
     * Pauses only when the service is playing this playlist and is on the displayed track, so a
     * tap cannot pause a different episode. PAUSED is written to the cache before the PAUSE intent
     * is sent, so the cache status changes before the service's broadcast arrives.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentItemUrl(), CacheState.PAUSED);
            }
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Updates the bar and time text from the service about once a second. It moves the bar only
     * when the service is on this playlist and track. It posts itself again only while the service
     * is playing, so a pause or stop ends the cycle until initSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() ||
                            audioService.isPaused())) {
                boolean setProgress = playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;
                if (setProgress) {
                    int seekPosition = audioService.getPosition();
                    // A position of 0 or less shows the bar at zero with "0:00" instead of
                    // formatting that value.
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Does nothing until timeCurrentText has been cached by setCurrentTime. The text is made
     * visible as the timer starts, so the blink begins from the shown state.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The Runnable given to the timer makes the current-time text visible when blinkVisible is
     * true and invisible otherwise, then flips the flag. Nothing happens while the text view is
     * not yet cached.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink the element on and off
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the current theme matches "material".
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent activities come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The ad goes into the contentAdLayout container once the base class's delayed ad load has
        // run.
        LinearLayout adContentView = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adContentView);
    }

    /**
     * Sets up controls and listeners. Playlist and track loading mostly happen in onStart, which
     * runs after this and again after each stop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36046_activity_title);

        // Fills the music-controls stub with the episode controls layout. With NO_ID as the
        // inflated id, the inflated root keeps the id given in its own layout. The stub is hidden
        // if inflation returns no view.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons container opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (sourceId == -1)
        {
            // Resolved only when still -1, so a value set earlier on this instance is kept.
            sourceId = AppUtils.getSourceId(this, "com.mivorio.dev5592.app255971.Podcast36046");
        }

        if (savedInstanceState != null) {
            // Restore the track index, which the template will have used to pull out the
            // playlist track to display.
            trackIndex = savedInstanceState.getInt(SAVED_TRACK_INDEX);

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Get the playlist and track index from the intent variables if a track index can't
        // be found above
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // TRACK_INDEX defaults to -1, and loadTrack ignores an index with no item.
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast36046_PlaylistManager.getLoadedPlaylist();

                loadTrack(index);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means the tint is taken from the toolbar theme rather than from a given colour.
        applyTintColor(-1);
    }

    /**
     * Tints the play and pause icons and colours the time, status, track and date texts. -1 means
     * the colour is read from the toolbar_theme attribute; if that attribute is missing, the
     * current tintColor stays. Any other value is used as it is. onToolbarSwatchReady calls this
     * again with the swatch's foreground colour.
     */
    private void applyTintColor(int toolbarForegroundColor)
    {
        if (toolbarForegroundColor == -1) {
            // Derive the tint from the toolbar theme
            int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                toolbarForegroundColor =
                        ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr));
                tintColor = toolbarForegroundColor;
            }
        }
        else
        {
            tintColor = toolbarForegroundColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(tintColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(tintColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(tintColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(tintColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36046_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Bundle key for trackIndex, written in onSaveInstanceState and read in onCreate.
     */
    private String SAVED_TRACK_INDEX = "Track";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track
        savedInstanceState.putInt(SAVED_TRACK_INDEX, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reuses this activity for a new episode request. The intent is replaced so later onStart
     * calls read its extras. A loaded playlist replaces the local one, and a valid TRACK_INDEX
     * switches the display. An index of -1 leaves the current episode showing.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null) {
            setIntent(intent);

            // If a playlist is loaded, update the instance variable
            Playlist loadedPlaylist = Podcast36046_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Builds the long-press menu from the current cache and playback state each time it opens.
     * Items that are cacheable but not cached get download, cancel and stream entries. Other items
     * get play. Pause, stop, rewind and delete are added when they apply. Nothing is added without
     * a cache service or a playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            // Cacheable item that isn't in the cache yet
            if (currentItem != null && currentItem.isCacheable() &&
                    !audioCacheService.isInCache(getCurrentItemUrl())) {

                // Entry 11 downloads and then plays, entry 12 only downloads. Both need downloads
                // allowed and canDownload to accept the status.
                if (allowDownloads && canDownload(getCurrentItemUrl())) {
                    // Offer download, and download followed by playback
                    addMenuItemIfAbsent(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentItemUrl())) {
                    addMenuItemIfAbsent(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                // The stream entry 14 is hidden while the item is already streaming, downloading,
                // downloaded, playing or paused, so it appears only when starting a stream makes
                // sense.
                boolean showPlayMenuItem = true;
                String currentUrl = getCurrentItemUrl();
                if (audioCacheService != null) {
                    CacheState cacheState =
                            audioCacheService.getStatus(currentUrl);
                    // Don't show the stream menu item if the item is streaming, downloading,
                    // downloaded, playing or paused
                    showPlayMenuItem = (cacheState != CacheState.STREAMING &&
                            cacheState != CacheState.DOWNLOADING &&
                            cacheState != CacheState.DOWNLOADED &&
                            cacheState != CacheState.PLAYING &&
                            cacheState != CacheState.PAUSED);
                }
                if (showPlayMenuItem) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be playing this track. Stop is allowed when it is
                // playing or paused.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }

            } else {
                // Cached or non-cacheable items get the plain play entry 15 unless this very track
                // is playing now.
                if (audioService != null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() &&
                            audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() &&
                            (audioService.isPlaying() ||
                                    audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // With no audio service, isCurrentTrackActive is false, so the condition
                    // succeeds before audioService is read and play is offered.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }
            // Rewind is offered only when the bar is past zero. Delete is offered only when the
            // item is in the cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isInCache(getCurrentItemUrl())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the entry only when no item with menuId is already present, so an entry added earlier,
     * for example by the superclass, is not duplicated.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuId, int labelId)
    {
        if (menu.findItem(menuId) == null)
        {
            menu.add(Menu.NONE, menuId, Menu.NONE, labelId);
        }
    }

    /**
     * Carries out the long-press entries added in onCreateContextMenu; the numbers match the ids
     * used there. Unknown ids go to the superclass, and every handled id returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem1 = playlist.getItem(trackIndex);
                    if (selectedItem1 != null) {
                        // A fresh request code for each pending intent keeps separate
                        // download-and-play requests from replacing one another, because
                        // PendingIntent matching includes the request code.
                        int requestCode = IdGenerator.nextId();
                        String title = selectedItem1.title;
                        PendingIntent onFinishedIntent = Podcast36046.createPlayPendingIntent(this,
                                playlist, trackIndex, title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentItemUrl(),
                                    false, true, onFinishedIntent);
                        } else {
                            // When the cache service is not bound, the same download-and-play
                            // request is sent as a service intent with the URL, the autoplay flag
                            // and the pending intent to run when it finishes.
                            serviceIntent =
                                    new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI",
                                    getCurrentItemUrl());
                            serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY",
                                    true);
                            serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT",
                                    onFinishedIntent);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast36046");
                    }
                }
                break;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemUrl(), false);
                } else {
                    // The cache service should always be running, but just in case
                    // it isn't, start it and then request the download on the service
                    serviceIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI",
                            getCurrentItemUrl());
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                break;
            // Always streams, whatever the preferred play mode.
            case 14:

                // Play back through stream
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast36046");
                break;
            // Plays in the preferred mode, the same path as tapping the play button.
            case 15:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast36046");
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            // Stop is sent when the service is on this playlist, even if it is on a different
            // track.
            case 17:
                if (isPlaylistActive()) {
                    serviceIntent =
                            new Intent("com.mivorio.dev5592.app255971.audio.action.STOP",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                    startService(serviceIntent);
                }
                break;
            // Seeks the service to the start and clears the saved position of the playlist's
            // current item. The bar here is reset only when the service is on the displayed track.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress2(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // Deletes through the bound cache service, or asks the service to do it with a DELETE
            // intent. The DELETED broadcast then updates this screen.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUrl());
                } else {
                    serviceIntent =
                            new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI",
                            getCurrentItemUrl());
                    startService(serviceIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Keeps references to the entries that updateMenuItems and onPrepareOptionsMenu show and hide.
     * With showShareOption set, the share action is always shown in the toolbar with the share
     * icon; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);

        cancelDownloadItem = menu.findItem(R.id.cancel_download);

        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the toolbar and overflow actions: go to the current track, rewind, stop, share,
     * delete, download, cancel and preferences. Unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This local variable hides the field. The playlist's current index is loaded when
                // it is not -1; otherwise a toast explains that nothing is current, or that there
                // is no playlist.
                int trackIndex = -1;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                    {
                        loadTrack(trackIndex);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Same behaviour as context entry 18: the service goes back to zero, the saved
            // position of the playlist's current item is cleared, and the bar is reset only when
            // the service is on the displayed track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress2(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(serviceIntent);
                }
                break;
            // Shares plain text built from the episode. The title is followed, in brackets, by
            // whichever of artist, album and date exist, then by the item URL. For example, title
            // T, artist A, album B and a readable date give "T (A, B, date) url". A date
            // DateParser cannot read is left out. Without an item the window title is shared
            // instead.
            case R.id.share:
                String albumName = "";
                String destination = "";
                albumName = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String itemArtist = audioItem.artist;
                        String itemAlbum = audioItem.album;
                        String itemDate = audioItem.date;

                        boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                        boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                        boolean haveDate = itemDate != null && itemDate.length() > 0;
                        if (haveArtist || haveAlbum || haveDate)
                        {
                            itemTitle += " (";
                        }

                        if (haveArtist)
                        {
                            itemTitle += itemArtist;
                            if (haveAlbum)
                            {
                                itemTitle += ", " + itemAlbum;
                            }
                            if (haveDate)
                            {
                                Date parsedDate = DateParser.parse(itemDate);
                                if (parsedDate != null) {
                                    itemTitle += ", " + DateUtils.formatDateTime(this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        }
                        else if (haveAlbum)
                        {
                            itemTitle += itemAlbum;
                            if (haveDate)
                            {
                                Date parsedDate = DateParser.parse(itemDate);
                                if (parsedDate != null) {
                                    itemTitle += ", " + DateUtils.formatDateTime(this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        }
                        else if (haveDate)
                        {
                            Date parsedDate = DateParser.parse(itemDate);
                            if (parsedDate != null) {
                                itemTitle += DateUtils.formatDateTime(this,
                                        parsedDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                            }
                        }

                        if (haveArtist || haveAlbum || haveDate)
                        {
                            itemTitle += ")";
                        }

                        destination += itemTitle + " ";

                        destination += audioItem.url;
                        albumName = destination;
                    }
                    // Without an item, the window title is shared.
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is placed inside the listening_to format string before the share
                // chooser opens.
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, albumName));
                startActivity(intent);
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUrl());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemUrl(), false);
                }
                else
                {
                    // The cache service should always be running, but just in case
                    // it isn't, start it and then request the download on the service
                    intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancels only through a bound cache service. Without one this action does nothing.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Runs whenever the menu is invalidated and sets the go-to-current, download, cancel and
     * delete entries from current state. Go-to-current appears only when the service uses this
     * playlist and its current index is set and differs from the displayed track. Download entries
     * also require allowDownloads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaylistActive &&
                        playlistTrackIndex != -1 &&
                        playlistTrackIndex != trackIndex);
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (allowDownloads && audioCacheService != null && playlist != null)
        {
            String itemUrl = getCurrentItemUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean itemCanBeCached = currentItem != null && currentItem.isCacheable() &&
                    !audioCacheService.isInCache(itemUrl);

            if (downloadItem != null)
            {
                downloadItem.setVisible(itemCanBeCached && canDownload(itemUrl));
            }
            if (cancelDownloadItem != null)
            {
                // Unlike updateMenuItems, a QUEUED request also shows the cancel entry here.
                cancelDownloadItem.setVisible(itemCanBeCached && isQueuedOrDownloading(itemUrl));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(currentItem != null && currentItem.isCacheable() &&
                        audioCacheService.isInCache(getCurrentItemUrl()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        finish();

        // normal back handling
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Saves the cache, then releases both service connections and all three receivers. After this,
     * broadcasts no longer reach the screen, and the services are bound and receivers registered
     * again in the next onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Called while audioCacheService still holds the bound instance, when there is one,
        // because it is cleared a few statements later.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        if (serviceConnected || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindPending = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindPending) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // These views are looked up again on next use, since the fields are cleared here.
        statusText = null;
        seekBar = null;
    }

    /**
     * Restores the episode and reconnects everything. The playlist comes from the manager if none
     * is held. The track is reloaded from trackIndex or the intent, and the play mode is read from
     * preferences. Both services are bound, the receivers are registered, and the seek bar is set
     * up. Status and position from the services arrive through the connection callbacks, because
     * binding finishes asynchronously.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Try and get the playlist if this is null
        if (playlist == null)
        {
            playlist = Podcast36046_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null)
        {
            // Load the track, either from the trackIndex variable or the intent extras
            int index = -1;
            // A remembered trackIndex wins over the intent. This keeps the episode the user moved
            // to, for example through the go-to-current entry, after the activity is stopped and
            // started again.
            if (trackIndex != -1) {
                index = trackIndex;
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }

            if (index != -1) {
                loadTrack(index);
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started, with BIND_AUTO_CREATE and player type
        // 2 on the intent. startAudioService starts it when the user plays.
        if (!serviceConnected && !serviceBindPending) {
            serviceBindPending = true;

            Intent audioServiceIntent =
                    new Intent("com.mivorio.dev5592.app255971.audio.action.START",
                            null,
                            getApplicationContext(),
                            AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running between binds.
        // BIND_IMPORTANT is added to its binding flags.
        if (!cacheServiceConnected && !cacheBindPending) {
            cacheBindPending = true;

            Intent audioCacheServiceIntent =
                    new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
            startService(audioCacheServiceIntent);
            bindService(audioCacheServiceIntent,
                    audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // AudioCacheService has started - try loading cache info
            // and then update status in onReceive()
            if (cacheServiceConnected && audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadAndMerge(
                        "Podcast36046_cache.dat");
            }
        }

        // The audio filter covers state, now-playing text, position, track change and error
        // broadcasts, all matching the branches in AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter(
                    "com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (fileDownloadReceiver == null) {
            IntentFilter downloadIntentFilter = new IntentFilter(
                    "com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                broadcastManager.registerReceiver(fileDownloadReceiver, downloadIntentFilter);
            }
        }

        // The cache filter covers every action the cache receiver handles, including
        // ALREADY_IN_CACHE, which is treated like DOWNLOADED.
        if (audioCacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter(
                    "com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, cacheIntentFilter);
            }
        }

        // Initialise the seekbar here - this uses the service position for the active
        // track, otherwise the position saved in the cache
        initSeekBar();
    }

    /**
     * A swatch colour of -1 leaves the backgrounds of the controls and header unchanged. The
     * foreground colour always goes to applyTintColor, where -1 means the colour is taken from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(foregroundColor);
    }

    /**
     * Looks the seek bar up again every call, then does nothing more unless the audio service is
     * bound. When the service has this track prepared, the bar takes the service's duration and
     * position and polling starts if it is playing. Otherwise the bar shows the cached position
     * for the item. Either way a change listener is installed and the play/pause buttons are
     * synced.
     */
    private void initSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                boolean userPlaylist = playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist());

                // True when the service is using this playlist and is on the track
                // shown by this activity
                boolean isPlayingOrPaused =
                        userPlaylist && audioService.trackIndex == trackIndex;

                if (audioService.isPrepared() && isPlayingOrPaused) {
                    // The service has this track loaded, so use its playback position
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Duration and position are in milliseconds. For example, a duration of 125000
                    // sets the maximum to 125000 and formats the total time with formatMillis; a
                    // duration of 0 or less shows "0:00".
                    max = audioService.getDuration();
                    if (max > 0) {
                        setTotalTime(TimeFormatter.formatMillis(max));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Polling starts only when the service is actually playing. A paused track
                    // keeps its position shown without ticks.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // The service is not on this track, so take the position from
                    // the cache instead
                    AudioItem currentItem = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                    }
                    // The cached position of the displayed item is applied, and 0 resets the bar.
                    // Without a cache service or an item, only the bar is reset and the time text
                    // is left as it was.
                    if (audioCacheService != null && currentItem != null) {
                        int pos = audioCacheService.getProgress(currentItem.url);
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        // No track or cache, don't show a position
                        seekBar.setProgress(0);
                    }
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only do something if this method is being called by
                                // the user interacting with the seek bar
                                if (fromUser) {
                                    if (audioService != null) {
                                        boolean playlistActive = playlist != null &&
                                                playlist.isSameAs(audioService.getPlaylist());
                                        boolean currentTrack =
                                                playlistActive && audioService.trackIndex == trackIndex;
                                        if (currentTrack) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.formatMillis(progress));

                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress2(getCurrentItemUrl(), progress);
                                        }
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

                // Pause is shown only when the service is on this exact track and playing. Another
                // track playing shows the play button here.
                boolean audioIsPlaying = audioService.isPlaying();
                boolean updatePlayButtonStatus = isPlayingOrPaused && audioIsPlaying;
                updatePlayPauseButtons(updatePlayButtonStatus);
            }
        }
    }
}
