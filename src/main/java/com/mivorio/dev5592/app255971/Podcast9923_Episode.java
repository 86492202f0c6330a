/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, delete or share it, keeping the screen in step with a playback service and a cache
 * service. onStart takes a playlist from Podcast9923_PlaylistManager, shows the track from the
 * saved index or the launching intent, binds both services and registers three local broadcast
 * receivers. onStop unregisters and unbinds all of them. The receivers and service callbacks read
 * the shared fields playlist, trackIndex, audioService and audioCacheService, so any of these may
 * be null when a broadcast or click arrives. Every status, progress and menu update is filtered so
 * it applies only to the URI returned by getCurrentUri.
 */
package com.mivorio.dev5592.app255971;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast9923_Episode extends MivorioActivity
{

    /**
     * Source ID used in the analytics event label; -1 means not resolved yet, and onCreate then
     * looks it up by the podcast class name.
     */
    int sourceId = -1;

    // Playlist shown by this activity.
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen; -1 means none. Apart from the restore in
     * onCreate, only showTrack assigns it, and only after getItem returned an item for that index.
     */
    private int trackIndex = -1;

    /**
     * Chosen mode for the play button. onStart replaces it with the user's preference;
     * startPlayback reads it only for an uncached remote item, where STREAM plays at once and
     * other modes download first.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Created when the activity is constructed and used only to post the delayed status reset
     * after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Sends PLAY to AudioService when the item is already playing or paused, or when it is a
     * remote downloadable item that is cached or that should stream; otherwise, for an uncached
     * item not in STREAM mode, queues a download. Each PLAY carries the seek bar position as
     * SEEK_TO, so playback resumes where the bar shows. A local or non-downloadable item that is
     * neither playing nor paused matches no branch and sends nothing.
     */
    private void startPlayback(PlayerType type)
    {
        // An index outside the playlist stops everything here, so no intent or status change
        // happens when no track is shown.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // Hands our playlist and player type 2 to a bound service before the PLAY intent goes
            // out, so the service's track index refers to this playlist; when unbound, only the
            // intent extras tell the service what to play.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (item.isPlayingItem() || item.isPausedItem())
                {
                    // The bar's progress is read before the intent is built, so a position the
                    // user dragged to while paused becomes the restart point.
                    int seekPosition = getSeekPosition();
                    Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class); // Restarts playback.
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekPosition);
                    // The position is saved only while the cache service is bound.
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    showCacheStatus(CacheState.PLAYING);
                    startAudioIntent(intent);
                }
                else if (!item.isLocalFile() && item.isDownloadable())
                {
                    // Every action for a remote item goes through the cache service; without it
                    // the user gets only an error toast.
                    if (audioCacheService != null)
                    {
                        // A cached file plays from storage, so no download is started even in
                        // download mode.
                        if (audioCacheService.isCached(item.uri))
                        {
                            Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class); // Restarts playback.
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);

                            // The label shows STREAMING only when the service is already on this
                            // same URI and reports streaming; in every other case, including an
                            // unbound service, PLAYING is shown because the file is local.
                            showCacheStatus((audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isStreaming()
                                            ? CacheState.STREAMING
                                            : CacheState.PLAYING
                            );
                            startAudioIntent(intent);
                        }
                        else if (type == PlayerType.STREAM)
                        {
                            Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class); // Restarts playback.
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);
                            showCacheStatus((audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isCachedPlayback()
                                            ? CacheState.PLAYING
                                            : CacheState.STREAMING
                            );
                            startAudioIntent(intent);
                        }
                        else
                        {
                            // canStartDownload blocks a second request when the item is queued,
                            // downloading, downloaded or playing, so repeated taps do not enqueue
                            // duplicates.
                            if (canStartDownload(item.uri))
                            {
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0)
                                {
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        // The position is saved before download is called, so the
                                        // seek point survives until the file is played later.
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        // The second argument true is passed here, while the menu
                                        // download paths pass false; a false result from download
                                        // means the request was refused and is reported with a
                                        // toast.
                                        if (!audioCacheService.download(uri, true))
                                        {
                                            Toast.makeText(Podcast9923_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(Podcast9923_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(Podcast9923_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the seek bar progress, or 0 when the layout has no seek bar, so playback then starts
     * from the beginning.
     */
    private int getSeekPosition()
    {
        SeekBar seekBar = getSeekBar();
        return seekBar != null ? seekBar.getProgress() : 0;
    }

    /**
     * Cached seek bar view; getSeekBar and resetProgress fill it in lazily, updateSeekBar looks it
     * up again every call, and onStop clears it.
     */
    private SeekBar seekBar;

    /**
     * Looks the view up only once per start, because the field keeps the result until onStop sets
     * it back to null.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Play, pause and the surrounding buttons area, found lazily; onCreate also attaches click
     * listeners and context menus to them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Shows exactly one of the play and pause buttons and points the buttons area at the matching
     * listener, so a tap anywhere on it toggles: with isPlaying true the pause button is visible
     * and the area pauses.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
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
     * True only for a non-empty URI equal to the shown item's URI; because getCurrentUri returns
     * an empty string when nothing is shown, no broadcast can match an empty screen.
     */
    private boolean isCurrentFile(String uri)
    {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * no item at that index.
     */
    private String getCurrentUri()
    {
        String currentUri = "";
        if (playlist != null)
        {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null)
            {
                currentUri = currentItem.uri;
            }
        }
        return currentUri;
    }

    /**
     * Returns false whenever the cache service is unbound; otherwise true for any state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so for example NONE, CANCELLED or ERROR allow a
     * new download.
     */
    private boolean canStartDownload(String uri)
    {
        boolean canStart = false;
        if (audioCacheService != null)
        {
            CacheItem.CacheState itemState = audioCacheService.getStatus(uri);
            canStart = (itemState != CacheItem.CacheState.QUEUED) &&
                       (itemState != CacheItem.CacheState.DOWNLOADING) &&
                       (itemState != CacheItem.CacheState.DOWNLOADED) &&
                       (itemState != CacheItem.CacheState.PLAYING);
        }
        return canStart;
    }

    // Download menu item.
    private MenuItem downloadItem;

    // Download progress bar, looked up on first use.
    private ProgressBar downloadProgress;

    // Save this status text so we can update it directly if needed.
    private TextView statusText;

    /**
     * Item IDs for the context menu built in onCreateContextMenu and handled in
     * onContextItemSelected; they must stay distinct from each other.
     */
    private static final int DOWNLOAD_AND_PLAY   = 11;
    private static final int DOWNLOAD            = 12;
    private static final int CANCEL_DOWNLOAD     = 13;
    private static final int STREAM              = 14;
    private static final int PLAY                = 15;
    private static final int PAUSE               = 16;
    private static final int STOP                = 17;
    private static final int REWIND              = 18;
    private static final int MNU_DELETE_DOWNLOAD = 19;

    /**
     * Only stops the timer; the time text keeps whatever visibility the last tick gave it.
     */
    private void stopBlink()
    {if (blinkHelper != null) blinkHelper.stop();
    }

    /**
     * Needs the time text view to be known already, which setCurrentTimeText or resetProgress
     * arranges; the text is made visible first so each blink cycle starts from a visible state.
     */
    private void startBlink()
    {  if (blinkHelper != null && currentTimeText!= null)
    {
        blinkHelper.start();
        currentTimeText.setVisibility(View.VISIBLE);
    }
    }

    /**
     * Visibility for the next blink tick; flipped after every tick so the time text alternates
     * between visible and invisible.
     */
    private boolean blinkOn;
    /**
     * Timer whose runnable toggles the current time text; startBlink and stopBlink drive it from
     * the playback state handlers.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Sets the bar and the time text to zero, used when playback stops or when a state change
     * concerns another item.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Compares the playlist's own current index with the shown index, without asking the service.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True only when the bound service holds a playlist that matches ours and its current track
     * index equals the shown index; false whenever the service is unbound.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (
                       audioService != null &&
                       playlist != null &&
                       playlist.matches(audioService.getPlaylist()) &&
                       (audioService.currentTrackIndex == trackIndex)
               );
    }

    /**
     * True when the bound service's playlist matches ours, whatever track it is on.
     */
    private boolean isPlayingPlaylist()
    {
        return (
                       audioService != null &&
                       playlist != null &&
                       playlist.matches(audioService.getPlaylist())
               );
    }

    /**
     * Sends PAUSE only when the service is on this track, so pausing from this screen never
     * interrupts a different episode or playlist.
     */
    private void pausePlayback()
    {
        if (audioService != null)
        {
            boolean isCurrentTrackPlaying = playlist != null && playlist.matches(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
            if (isCurrentTrackPlaying)
            {
                // Do this before sending the state change so it's updated when we update state.
                if (audioCacheService != null)
                {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Uses getCacheState, so with no cache service the state is NONE and the result is false.
     */
    private boolean isDownloading(String uri)
    {
        CacheItem.CacheState itemState = getCacheState(uri);
        return (itemState == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String uri)
    {
        CacheItem.CacheState itemState = getCacheState(uri);
        return (itemState == CacheItem.CacheState.QUEUED) || (itemState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Falls back to NONE when the cache service is unbound, letting callers treat unknown and
     * unbound the same.
     */
    private CacheState getCacheState(String uri)
    {
        return audioCacheService != null
               ? audioCacheService.getStatus(uri)
               : CacheItem.CacheState.NONE;
    }

    // File Downloader methods & classes

    private FileDownloaderReceiver downloadReceiver;

    /**
     * Handles progress, cancel and error broadcasts from the file downloader, acting only when the
     * broadcast's FROM_URI equals the shown item's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // Both byte counts default to 0 when missing; a total of 0 means the size is
                    // unknown and selects the bytes-only message.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.TOTAL_BYTES", 0);
                    if (totalBytes > 0)
                    {
                        showStatus(
                                TimeFormatter.formatProgress(context,
                                                             progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)
                                )
                        );
                        // Both values go through toKilobytes before reaching the ProgressBar,
                        // which takes int values.
                        int progress = TimeFormatter.toKilobytes(progressBytes);
                        int total = TimeFormatter.toKilobytes(totalBytes);
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // Hides the bar once progress reaches the total after conversion, so a
                            // finished download leaves no full bar on screen.
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        showStatus(
                                TimeFormatter.formatProgressBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize))
                        );
                    }

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorInfo = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader is shown verbatim inside the
                    // error format; otherwise the generic ERROR label is shown.
                    if (errorInfo != null && errorInfo.length() > 0)
                    {
                        showStatus(context.getString(R.string.error_message, errorInfo));
                    }
                    else
                    {
                        showCacheStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles broadcasts from the audio cache service: cache loaded, download started, finished or
     * already cached, deleted, cancelled, error and status change.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                // Menus are refreshed only for the two cache files this activity loads when the
                // cache service connects or the activity starts.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast9923_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);

                    // Store the downloaded state, together with the playback position if it is known.
                    if (fromUri != null && audioCacheService != null && playlist != null)
                    {
                        // -1 marks that no live position was read, selecting the status-only
                        // update below.
                        int progress = -1;
                        if (audioService != null && isCurrentTrackPlaying())
                        {
                            // The service position is read only when the service is on this
                            // track.
                            progress = audioService.getPosition();
                        }
                        if (progress != -1)
                        {
                            audioCacheService.setItemStatusWithProgress(fromUri, progress, CacheState.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                // The deleted message is shown at once and replaced after 4500 ms with the state
                // read at that time.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    showStatus(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Reset to either the playing or cached state.
                                if (audioService != null)
                                {
                                    // Playing or paused states from the service take priority over
                                    // the cache entry; if the service is unbound or idle, the
                                    // cache status for the shown URI is used.
                                    if (audioService.isPlaying())
                                    {
                                        showCacheStatus(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        showCacheStatus(CacheState.PAUSED);
                                    }
                                    else
                                    {
                                        if (audioCacheService != null)
                                        {
                                            showCacheStatus(
                                                    audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                }
                                else
                                {
                                    if (audioCacheService != null)
                                    {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast9923_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    showCacheStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorInfo = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                    if (errorInfo != null && errorInfo.length() > 0)
                    {
                        showStatus(context.getString(R.string.error_message, errorInfo));
                    }
                    else
                    {
                        showCacheStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
                // Unlike the other actions, this one names the item in the FILE extra instead of
                // FROM_URI.
                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    String statusStr = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATUS");
                    if (statusStr != null)
                    {
                        // STATUS must be the exact name of a CacheState constant, because
                        // Enum.valueOf throws for any other string.
                        showCacheStatus(CacheItem.CacheState.valueOf(statusStr));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Handles playback state, position, track and error broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
                // PLAYER_TYPE defaults to 0 when absent, so such a broadcast takes the reset
                // branch below.
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app255971.extra.CURRENT_ITEM");
                // If this state change is for the item we're currently viewing, update our UI.
                if (playerType == 2 &&
                    playlist != null &&
                    item != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    item.isSameItem(playlist.getCurrentItem())
                        )
                {
                    // STATE must be present and name a PlaybackState constant; Enum.valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlink();

                        // The cache's own state for the URI wins, for example DOWNLOADED; PLAYING
                        // is shown only when the cache reports NONE.
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                        updateGotoItem();
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlink();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null)
                            {
                                // Show buffering only when the track is streamed rather than played from the cache.
                                if (track.isDownloadable())
                                {
                                    // Buffering is shown when the cache service is unbound or does
                                    // not hold the file.
                                    if (audioCacheService == null || (!audioCacheService.isCached(track.uri)))
                                    {
                                        showStatus(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // A state change for another item leaves this screen stopped-looking: bar at
                    // zero, play button shown and time text blinking.
                    resetProgress();
                    updatePlayButtons(false);   // clear in case we're watching an item that started it.
                    startBlink();
                }
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
                // POSITION_CHANGED identifies the file by URI, so positions for other tracks are
                // ignored.
                if (isCurrentFile(fileName))
                {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        // getSeekBar has just stored the view in seekBar, so the field is safe to
                        // use here.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null)
                    {
                        // Each position update is also written to the cache, so reopening the
                        // episode later restores the last heard position.
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update for the now playing text.
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(action))
            {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", -1);
                // Reloading is skipped when the screen already shows the new track, or when the
                // service plays another playlist. An index of -1 is ignored inside showTrack,
                // because getItem finds no item there.
                if (newTrackIndex != trackIndex && isPlayingPlaylist())    // Could be in sync, no need to reload.
                {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(action))
            {
                // The error label is shown only while the audio service is bound.
                if (audioService != null)
                {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Returns the cache state of the given URI, or the fallback if the cache knows none.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback)
    {
        // Example: if the cache reports DOWNLOADED, that is returned; if it reports NONE or the
        // cache service is unbound, the fallback such as PLAYING is returned.
        CacheItem.CacheState newStatus = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
        {
            newStatus = audioCacheService.getStatus(uri);
        }
        if (newStatus == CacheItem.CacheState.NONE)
        {
            newStatus = fallback;
        }
        return newStatus;
    }

    /**
     * Binds the screen to AudioService and reconciles the viewed playlist with the one the service
     * holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder carries a reference to the service; if it yields null, the bound flag
            // stays false and nothing else happens.
            audioService = (AudioService) serviceBinder.serviceRef.get();

            if (audioService != null)
            {
                audioServiceBound = true;

                // Runs before the playlist sync, so the bar reflects the service as it was at
                // connection time.
                updateSeekBar();

                // Sync up with the playlist of the service.
                if (playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.matches(servicePlaylist))
                        {
                            // Adopting the service's instance makes later current-index reads here
                            // see the service's progress through the playlist.
                            playlist = servicePlaylist;
                        }
                        else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused)
                        {
                            // Replace the audio service playlist with the one
                            // we're viewing if we're not currently playing or paused
                            // with a different playlist.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    else
                    {
                        // If there's no current playlist, restore the one the user is viewing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The goto and download menu items depend on the service, so the options menu
                    // is rebuilt now that it is known.
                    supportInvalidateOptionsMenu();

                    if (audioService != null)
                    {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex == trackIndex)
                        {
                            // When paused on the shown track, the time text stops blinking and
                            // stays in its current visibility.
                            boolean isPaused = (audioService.state == AudioService.PlaybackState.Paused);
                            if (isPaused)
                            {
                                AudioItem currentItem = playlist.getCurrentItem();
                                if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()))
                                {
                                    stopBlink();
                                }
                            }
                        }
                    }
                }
                else
                {
                    // We have no playlist; take the one of the service if it belongs to this activity.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Only a playlist started with player type 2 is adopted, and only if its
                    // stored activity class name equals ours or its class fragment is part of
                    // ours.
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                    {
                        String ourClass = Podcast9923_Episode.this.getClass().getName();
                        if (ourClass.equals(servicePlaylist.activityClassName) ||
                            ourClass.contains(servicePlaylist.activityClassFragment))
                        {
                            playlist = servicePlaylist;
                            // Go to the current track index.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // audioBindRequested stays set, so onStart does not request a new bind until onStop
            // has unbound and cleared it.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * audioServiceBound means the connection delivered a service; audioBindRequested means
     * bindService was called and not yet undone by onStop. onStop unbinds when either is set.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    private AudioService audioService;

    /**
     * Toggles the download, cancel and delete items only when their visibility actually changes,
     * then invalidates the menu once; unbound cache service or missing playlist hides all three.
     */
    private void updateMenuItems()
    {
        boolean shouldInvalidate = false;
        if (audioCacheService != null && playlist != null)
        {
            String currentUri = getCurrentUri();

            // Determine if there's a downloadable item and set the download item, if required.
            AudioItem item = playlist.getItem(trackIndex);
            // An item that is already cached counts as not downloadable.
            boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.isCached(currentUri));

            if (downloadItem != null)
            {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = isDownloadable && canStartDownload(currentUri);
                if (wasVisible != isVisible)
                {
                    downloadItem.setVisible(isVisible);
                    shouldInvalidate = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Here cancel is shown only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean isVisible = isDownloadable && isDownloading(currentUri);
                if (wasVisible != isVisible)
                {
                    cancelDownloadItem.setVisible(isVisible);
                    shouldInvalidate = true;
                }
            }
            if (deleteItem != null)
            {
                boolean wasVisible = deleteItem.isVisible();
                // Delete needs a downloadable item whose file is already in the cache, the
                // opposite of the download condition.
                boolean isVisible = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri());
                if (wasVisible != isVisible)
                {
                    deleteItem.setVisible(isVisible);
                    shouldInvalidate = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                shouldInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                shouldInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                shouldInvalidate = true;
            }
        }

        if (shouldInvalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the bar up lazily and hides it; a layout without the bar makes this a no-op.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Displays the item at index and makes it the shown track; an index with no item, including
     * -1, changes nothing.
     */
    private void showTrack(int index)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                trackIndex = index;

                String title = item.title;
                String description = item.description;

                String date = "";
                // A parsed date is shown relative to now in minute steps, abbreviated, for example
                // an episode from two hours ago gets a short relative label; an unparseable date
                // string is shown as it is.
                if (item.date != null && item.date.length() > 0)
                {
                    // Convert the item date to a standard date so we can display the number
                    // relative to now.
                    Date d = DateParser.parse(item.date);
                    final java.util.Date now = new java.util.Date();
                    if (d != null)
                    {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = item.date;
                    }
                }

                String artist = "";

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    titleTextView.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                String trackPosition = null;
                // The position label counts from 1: index 2 in a playlist of 10 shows 3 and 10
                // through the x_of_y string.
                if (trackIndex != -1 && playlist != null)
                {
                    trackPosition = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null)
                    {
                        trackTextView.setText(trackPosition);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackTextView != null)
                    {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView artistTextView;
                // Set the episode date. If not set, hide the field.
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0)
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                // Update the description.
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null)
                {
                    // A null description is replaced by the no-description text so the field never
                    // shows a stale value from the previous track.
                    descriptionTextView.setText((description != null) ? description : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                artistTextView = (TextView) findViewById(R.id.artist_text);

                // Only display an artist heading if the item has data.
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // The status order matters: the cache status is set first and syncPlaybackState at
                // the end may overwrite it with the live service state.
                updateCacheStatus(item.uri);
                // Keep the download progress only while the item is downloading.
                if (getCacheState(item.uri) != CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }
                restoreCacheProgress(item.uri);

                // A duration of 0 or less leaves the total time and bar maximum unchanged;
                // otherwise the maximum is duration times 1000, so a duration of 90 gives 90000.
                if (item.duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();

                // Track the event.
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast (" + AppUtils.getSourceName(this, sourceId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Refreshes the bar once per second while the service plays; it reposts itself only while
     * isPlaying is true, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // Also exits if onStop has cleared seekBar or the service is unbound, which ends the
            // repeating updates.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isCurrentTrackPlaying = playlist != null && playlist.matches(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                if (isCurrentTrackPlaying)
                {
                    int pos = audioService.getPosition();
                    // Zero or negative positions from the service are shown as 0:00.
                    if (pos > 0)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Finds the current time view lazily and keeps it for startBlink and the blink runnable.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    /**
     * Re-finds the seek bar, then fills it from the live service position when the service has
     * media for this track, otherwise from the position saved in the cache.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isCurrentTrackPlaying = ((playlist != null && playlist.matches(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
            // hasMedia and the track check together ensure the duration and position belong to the
            // shown episode before they set the bar range.
            if (audioService.hasMedia() && isCurrentTrackPlaying)
            {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Starts the one-second refresher only while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Otherwise show the position stored in the cache.
                AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentItem != null)
                {
                    int cachedItemPosition = audioCacheService.getProgress(currentItem.uri);
                    if (cachedItemPosition > 0)
                    {
                        seekBar.setProgress(cachedItemPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(cachedItemPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // The listener is installed again on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                               {
                                                   @Override
                                                   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                                   {
                                                       // Only user drags act; programmatic setProgress
                                                       // calls from the refresher also trigger this
                                                       // callback and must not seek.
                                                       if (fromUser && audioService != null)
                                                       {
                                                           boolean isCurrentTrackPlaying = playlist != null && playlist.matches(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                                                           if (isCurrentTrackPlaying)
                                                           {
                                                               // The service seeks only when it is on this track;
                                                               // otherwise the new position is just saved and used
                                                               // as SEEK_TO when play is pressed.
                                                               audioService.seekTo(progress);
                                                           }
                                                           setCurrentTimeText(TimeFormatter.formatTime(progress));
                                                           if (audioCacheService != null)
                                                           {
                                                               // Remember the position for this item.
                                                               audioCacheService.setProgress(getCurrentUri(), progress);
                                                           }
                                                       }
                                                   }

                                                   @Override
                                                   public void onStartTrackingTouch(SeekBar seekBar)
                                                   {
                                                   }

                                                   @Override
                                                   public void onStopTrackingTouch(SeekBar seekBar)
                                                   {
                                                   }
                                               }
            );

            // Play is shown unless the service is playing this track.
            updatePlayButtons(audioService.isPlaying() && isCurrentTrackPlaying);
        }
    }

    // Cache service
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Binds to AudioCacheService, loads the cache files and refreshes the shown item's status,
     * position and menus.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
                // Switches to the shared cache file and merges this podcast's file into it; the
                // LOADED receiver reacts to both names.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast9923_cache.dat");
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        updateCacheStatus(currentItem.uri);
                        boolean isCurrentTrackPlaying = (audioService != null && (playlist.matches(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)));
                        // The cached position is restored only when the service is not on this
                        // track, so a live position is not overwritten with an older one.
                        if (!isCurrentTrackPlaying)
                        {
                            restoreCacheProgress(currentItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    private AudioCacheServiceReceiver cacheReceiver;

    // Start playback for a given item.
    private void startAudioIntent(Intent intent)
    {
        startService(intent);

        if (!audioServiceBound)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * The goto item is shown when the service plays our playlist and the playlist's current track
     * differs from the shown one; the menu is invalidated only on a change.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean isVisible = (audioService != null) && (trackIndex != -1) && (isPlayingPlaylist() && !isCurrentTrack());
            if (wasVisible != isVisible)
            {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateCacheStatus(String uri)
    {
        if (audioCacheService != null)
        {
            showCacheStatus(audioCacheService.getStatus(uri));
        }
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label from getLabel.
     */
    private void showCacheStatus(CacheItem.CacheState status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as byte progress, errors or buffering in the same view the cache state
     * labels use.
     */
    private void showStatus(String message)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    /**
     * Sync up the player so the text and buttons match the status reported by the
     * service.
     */
    private void syncPlaybackState()
    {
        if (audioService != null)
        {
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing)
            {
                updateSeekBar();
                startBlink();

                showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
            }
            else if (state == PlaybackState.Paused)
            {
                stopBlink();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else if (state == PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
            }
            else if (state == PlaybackState.Preparing)
            {
                startBlink();
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        // Show buffering only when the track is streamed rather than played from the cache.
                        if (track.isDownloadable())
                        {
                            if (audioCacheService == null || (!audioCacheService.isCached(track.uri)))
                            {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    private MenuItem gotoCurrentTrackItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    /**
     * Sets the tint for the play, pause, time, status, track and date views. White means no color
     * came from the image, so the theme's primary color is used when the theme attribute resolves;
     * if it does not, the current tint is kept.
     */
    private void applyToolbarColor(int primaryColor)
    {
        if (primaryColor == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                // We didn't get a value from the image, look for a value from the theme.
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeArray(this, toolbarTheme));
                this.toolbarTint = primaryColor;
            }
        }
        else
        {
            this.toolbarTint = primaryColor;
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(this.toolbarTint);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(this.toolbarTint);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(this.toolbarTint);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null)
        {
            trackTextView.setTextColor(this.toolbarTint);
        }

        TextView episodeDate = (TextView) findViewById(R.id.date_text);
        if (episodeDate != null)
        {
            episodeDate.setTextColor(this.toolbarTint);
        }
    }

    /**
     * Tint used for the controls until applyToolbarColor replaces it with a theme or image color.
     */
    private int toolbarTint = -536870913;

    /**
     * Static switch shared by all instances; when false, the download menu entries are never
     * offered.
     */
    private static boolean downloadEnabled = true;

    /**
     * Background color from the image swatch, set only when that color is not white.
     */
    private int toolbarColor;

    /**
     * Skips an ID already in the menu, so repeated conditions cannot add the same entry twice.
     */
    private static void addMenuItem(ContextMenu menu, final int itemId, final int resourceId)
    {
        // Add the item only if the menu does not have it yet.
        if (menu.findItem(itemId) == null)
        {
            menu.add(Menu.NONE, itemId, Menu.NONE, resourceId);
        }
    }

    /**
     * Shared checker used to decide from the theme whether the parent screen can be reached.
     */
    private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();

    private boolean showShareItem = true;

    /**
     * Receivers registered through it get only broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Starts playback in the preferred mode and logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast9923");
        }
    }

    ;

    /**
     * Pauses only if the service is on this track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    ;

    /**
     * Single instances, so updatePlayButtons can swap the buttons area between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Podcast9923_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the theme check for material succeeds.
        return parentHelper.matchesTheme(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handles the long-press menu on the play, pause and buttons views; every handled ID
        // returns true so the event goes no further.
        switch (item.getItemId())
        {
            case REWIND:
                // Rewinding needs the service on our playlist; the cache progress reset targets
                // the playlist's current item, and the bar resets only if that is the shown track.
                if (isPlayingPlaylist())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case STOP:
                // Stop is sent only when the service plays our playlist, so another playlist keeps
                // playing.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case PLAY:
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast9923");
                return true;
            case STREAM:
                // Forces streaming regardless of the preferred play mode.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast9923");
                return true;
            case PAUSE:
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;
            case DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        // They've chosen to download this track. When the download completes,
                        // the audio service will start playing the file, not the stream.
                        final int notificationId = IdGenerator.next();
                        final PendingIntent autoPlayIntent = Podcast9923.createPlayPendingIntent(Podcast9923_Episode.this, playlist, trackIndex, currentItem.title, notificationId);

                        // With the service bound the request is made directly; otherwise a
                        // DOWNLOAD intent carries the URI, autoplay flag and pending intent so the
                        // service can start and handle it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast9923");
                    }
                }
                return true;
            case DOWNLOAD:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;
            case CANCEL_DOWNLOAD:
            {
                if (audioCacheService != null)
                {
                    // Cancelling needs the bound service; with no binding nothing is sent.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
            }
            return true;
            case MNU_DELETE_DOWNLOAD:
            {
                // Deleting works bound or unbound; unbound it goes through a DELETE intent and the
                // DELETED broadcast later updates the screen.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
            }
            return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before anything can register receivers; onStart and onStop rely on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast9923_activity_title);

        // Inflates the episode controls into the stub; setInflatedId with NO_ID keeps the inflated
        // view's own ID.
        ViewStub buttonStub = (ViewStub) findViewById(R.id.music_controls);
        if (buttonStub != null)
        {
            buttonStub.setLayoutResource(R.layout.episode_controls);
            buttonStub.setInflatedId(View.NO_ID);
            View inflated = buttonStub.inflate();
            if (inflated == null)
            {
                buttonStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);

        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance; sourceId starts at -1, so this always runs on creation.
        if (sourceId == -1)
        {
            // Look up the source ID by the activity class name.
            sourceId = AppUtils.getSourceId(this, "com.mivorio.dev5592.app255971.Podcast9923");
        }

        if (savedInstanceState != null)
        {
            // Bundle.getInt returns 0 when the key is missing.
            trackIndex = savedInstanceState.getInt(STATE_KEY_TRACK);
            // We were showing something.
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast9923_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Default to the theme, if the image does not return one.
        this.applyToolbarColor(Color.WHITE);
    }

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex for onCreate to read back.
     */
    private static final String STATE_KEY_TRACK = "Track";

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // Uncached downloadable items get download, cancel, stream, pause and stop choices;
            // cached or local items get the plain play, pause and stop choices.
            if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentUri()))
            {
                if (downloadEnabled)
                {
                    if (canStartDownload(getCurrentUri()))
                    {
                        addMenuItem(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentUri()))
                {
                    addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentUri();
                boolean canStream = audioCacheService != null;
                if (canStream)
                {
                    CacheItem.CacheState itemState = audioCacheService.getStatus(uri);

                    // Streaming is offered only when the item is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = (itemState != CacheItem.CacheState.STREAMING) &&
                                (itemState != CacheItem.CacheState.DOWNLOADING) &&
                                (itemState != CacheItem.CacheState.DOWNLOADED) &&
                                (itemState != CacheItem.CacheState.PLAYING) &&
                                (itemState != CacheItem.CacheState.PAUSED);
                }
                if (canStream)
                {
                    addMenuItem(menu, STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                if (audioService == null)
                {
                    // isCurrentTrackPlaying is false without a service, so this condition holds
                    // and Play is added without touching the null service.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                    {
                        addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the bar shows a position past zero.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, REWIND, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isCached(getCurrentUri()))
            {
                addMenuItem(menu, MNU_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept so updateMenuItems, updateGotoItem and onPrepareOptionsMenu can
        // change their visibility later.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Hands the inflater to the base class with a true flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad again into the same content layout once the base class signals a delayed
        // load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Replacing the intent lets a later onStart read this intent's TRACK_INDEX instead of
            // the first one.
            setIntent(intent);
            Playlist currentPlaylist = Podcast9923_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX updates the playlist but keeps the shown track.
            if (index != -1)
            {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            return true;

            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which is reported instead of
                    // shown.
                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
                    }
                    else
                    {
                        Toast.makeText(Podcast9923_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Podcast9923_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return true;

            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
            }
            return true;

            case R.id.download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;

            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
            }
            return true;

            case R.id.share:
            {
                // Falls back to the activity title when no item is shown.
                String shareText = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String itemName = audioItem.title;
                        final String artistName = audioItem.author;
                        final String albumName = audioItem.album;
                        final String date = audioItem.date;
                        boolean showArtistName = false;
                        if (artistName != null && artistName.length() > 0)
                        {
                            showArtistName = true;
                        }
                        boolean showAlbumName = false;
                        if (albumName != null && albumName.length() > 0)
                        {
                            showAlbumName = true;
                        }
                        boolean showDate = false;
                        if (date != null && date.length() > 0)
                        {
                            showDate = true;
                        }
                        // Artist, album and date are joined in that order inside parentheses.
                        // Example: title Ep 1 with artist A and album B becomes Ep 1 (A, B)
                        // followed by a space and the URI; with only a parseable date the date
                        // follows the parenthesis with no comma.
                        if (showArtistName || showAlbumName || showDate)
                        {
                            itemName = itemName + " (";
                            if (showArtistName)
                            {
                                itemName += artistName;
                                if (showAlbumName)
                                {
                                    itemName += (", " + albumName);
                                }
                                if (showDate)
                                {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                    {
                                        itemName += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (showAlbumName)
                            {
                                itemName += albumName;
                                if (showDate)
                                {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                    {
                                        itemName += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (showDate)
                            {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                {
                                    itemName += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            itemName = itemName + ")";
                        }

                        shareText = itemName + " " + audioItem.uri;
                    }
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The composed text is wrapped in the listening_to string and sent as plain text
                // to any app that accepts ACTION_SEND.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
            }
            return true;

            case R.id.rewind:
            {
                // Same rewind logic as the context menu REWIND entry.
                if (isPlayingPlaylist())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            return true;

            case R.id.stop:
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
            return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Recomputes the goto, download, cancel and delete items every time the menu is prepared;
     * invalidations from updateMenuItems and updateGotoItem lead here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean arePlaylistsSame = playlist.matches(audioService.getPlaylist());
                int playlistCurrentIndex = playlist.getCurrentIndex();
                // Example: service on our playlist at index 4 while index 2 is shown gives a
                // visible item; index -1 or 2 hides it.
                gotoCurrentTrackItem.setVisible(arePlaylistsSame && playlistCurrentIndex != -1 && playlistCurrentIndex != trackIndex);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && (audioCacheService != null && playlist != null))
        {
            String currentUri = getCurrentUri();
            // Determine if there's a downloadable item and set the download item, if required.
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.isCached(currentUri));
            if (downloadItem != null)
            {
                downloadItem.setVisible(isDownloadable && canStartDownload(currentUri));
            }
            if (cancelDownloadItem != null)
            {
                // Unlike updateMenuItems, cancel is also shown while the download is only QUEUED.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved after the base call; onCreate reads it back with the same key.
        outState.putInt(STATE_KEY_TRACK, trackIndex);
    }

    @Override
    public void onStart()
    {
        // Shows the track, binds both services, registers the receivers and refreshes the bar;
        // onStop undoes each of these.
        super.onStart();

        // Without a playlist, take the current one from the playlist manager.
        if (playlist == null)
        {
            // Podcast9923_PlaylistManager supplies the playlist on first start or after it was
            // lost.
            playlist = Podcast9923_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            int index = -1;
            // A track already shown, or restored in onCreate, takes priority over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1)
            {
                index = trackIndex;
                showTrack(index);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        showTrack(index);
                    }
                }
            }
        }

        // Get the current preference for audio player
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding without starting the service; the START action and player type 2 travel in the
        // intent, and the flag prevents a second bind before onStop.
        if (!audioServiceBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested)
        {
            // The service may not be running, so start it before binding.
            Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            cacheBindRequested = true;
            startService(intent);
            // BIND_IMPORTANT is added to BIND_AUTO_CREATE for the cache service, which was also
            // started first.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound)
        {
            if (audioCacheService != null)
            {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast9923_cache.dat");
            }
        }

        // A null receiver field means not registered; onStop unregisters and sets it back to null
        // so the next start registers again.
        if (audioReceiver == null)
        {
            // Set up the broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (downloadReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
        }

        if (cacheReceiver == null)
        {
            // The filter covers every action that AudioCacheServiceReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Runs even before the service connects; without a service it leaves the bar alone, and
        // the connection callback calls it again.
        updateSeekBar();
    }

    /**
     * Restores the playback position stored in the cache for the given item.
     */
    private void restoreCacheProgress(String name)
    {
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(name);
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        // Saving is requested before the cache service reference is dropped below, so progress
        // written during this session reaches storage.
        super.onStop();

        // Make sure the cache is flushed.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        // Unbinds when a bind was requested even if the connection never arrived, then clears both
        // flags so onStart binds again.
        if (audioServiceBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These cached views are dropped so the next start looks them up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * A white background is treated as no swatch and leaves the layout backgrounds alone; the text
     * color is always passed to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != Color.WHITE)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView()
    {
        // The episode layout must contain the music_controls stub and the views looked up by ID
        // elsewhere; every lookup handles a missing view.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }
}
