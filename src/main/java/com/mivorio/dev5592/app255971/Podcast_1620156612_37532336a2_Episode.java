/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * rewind, download, cancel or delete it. The activity binds to AudioService for playback and to
 * AudioCacheService for per-file status, stored seek progress and downloads, and releases both
 * bindings in onStop. State flows two ways. User actions send intents or direct calls to the
 * services. Three local broadcast receivers registered in onStart push state, position, track,
 * download and cache changes back into the status text, seek bar, buttons and menu items. The key
 * shared by the activity and both services is the shown episode's URL from getCurrentFile, which
 * each broadcast's file or URI extra is matched against.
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
 * Overrides the MivorioActivity hooks for title, toolbar, parent navigation and window colour, and
 * holds all episode UI logic directly.
 */
public class Podcast_1620156612_37532336a2_Episode extends MivorioActivity
{
    /**
     * Stays -1 until onCreate looks it up through AppUtils.getActivityId. The Show Track analytics
     * label is built from it.
     */
    int trackingId = -1;

    /**
     * Static, so every instance shares it. When false, the context menu offers no download entries
     * and onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Created once in the static block and shared by every instance. isParentReachable is its only
     * user in this class.
     */
    private static MivorioActivity.ThemeChecker navigationHelper;

    static
    {
        navigationHelper = new MivorioActivity.ThemeChecker();
    }

    /**
     * Playlist index of the shown episode, with -1 meaning none. showTrack sets it only when the
     * index has an item. onCreate can also restore it from saved state.
     */
    private int trackIndex = -1;

    private boolean showShareOption = true;

    /**
     * Starts as STREAM and is replaced on every onStart by the preference value. The play button
     * and the Play context entry use it.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Non-null only between a successful onServiceConnected and the disconnect or onStop, so most
     * uses check it for null first.
     */
    private AudioService audioService;

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop.
     */
    private FileDownloaderReceiver downloadReceiver;

    private AudioCacheService cacheService;

    /**
     * Set on connect and cleared on disconnect or onStop. cacheBindPending marks a bind that was
     * requested but has not connected yet, and onStop unbinds when either flag is set.
     */
    private boolean cacheBound;

    private boolean cacheBindPending;

    /**
     * Same pairing as the cache flags: audioBindPending is raised when bindService is called, and
     * onStop unbinds if either flag is true.
     */
    private boolean serviceBound;

    private boolean audioBindPending;

    private AudioServiceReceiver audioReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * in-process receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Used only to post the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler;

    /**
     * The four menu item references are captured in onCreateOptionsMenu. They stay null until the
     * menu exists, so visibility updates skip them before then.
     */
    private MenuItem gotoTrackItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    /**
     * The views below are found lazily by findViewById on first use. onStop clears statusText and
     * seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView statusText;

    private TextView currentTimeText;

    private TextView totalTimeText;

    private ProgressBar downloadProgress;

    private SeekBar seekBar;

    private View buttonsView;

    /**
     * Start value used until applyAccentColor runs. It is also kept when the theme offers no
     * toolbar colour to derive from.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Background colour reported by onToolbarSwatchReady, painted onto the controls and header
     * layouts.
     */
    private int toolbarColor;

    /**
     * Either this activity's own list, taken from the playlist manager, or the service's instance
     * once onServiceConnected finds they match.
     */
    private Playlist playlist;

    /**
     * Single instances, so updatePlayPauseButtons can swap the buttons view's click handler
     * between them without allocating.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();

    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Phase of the blink cycle. The blink task applies it and then flips it on each tick.
     */
    private boolean timeVisible;

    /**
     * Connection to the audio service. It reconciles the activity's playlist with the service's:
     * adopt, hand over, or take over, as described below.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its serviceRef is dereferenced. If that
            // yields null, the connection is ignored: serviceBound stays false and no sync
            // happens.
            Podcast_1620156612_37532336a2_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (Podcast_1620156612_37532336a2_Episode.this.audioService == null)
            {
                return;
            }
            Podcast_1620156612_37532336a2_Episode.this.serviceBound = true;
            // onStart's own setupSeekBar call does nothing while audioService is still null, so
            // the bar is first filled from the service here.
            Podcast_1620156612_37532336a2_Episode.this.setupSeekBar();
            if (Podcast_1620156612_37532336a2_Episode.this.playlist != null)
            {
                // A non-empty service playlist is either adopted or, if the service is idle,
                // replaced. If the service is preparing, playing or paused on a different list,
                // nothing is handed over and that playback continues.
                Playlist servicePlaylist = Podcast_1620156612_37532336a2_Episode.this.audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // When both describe the same list, the activity switches to the service's
                    // instance. getCurrentIndex and getCurrentItem then read the service's own
                    // position.
                    if (Podcast_1620156612_37532336a2_Episode.this.playlist.isSameAs(servicePlaylist))
                    {
                        Podcast_1620156612_37532336a2_Episode.this.playlist = servicePlaylist;
                    }
                    else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) && (servicePlaylist.state != AudioService.PlaybackState.Playing) && (servicePlaylist.state != AudioService.PlaybackState.Paused))
                    {
                        // The service is idle, so hand it this activity's playlist
                        Podcast_1620156612_37532336a2_Episode.this.audioService.setPlaylist(Podcast_1620156612_37532336a2_Episode.this.playlist);
                        // Player type 2 marks a playlist set by this activity. The STATE_CHANGED
                        // receiver and the no-playlist branch at the end of this method both test
                        // for it.
                        Podcast_1620156612_37532336a2_Episode.this.audioService.playerType = 2;
                    }
                }
                else
                {
                    // An empty or missing service playlist is simply replaced by this activity's
                    // playlist.
                    Podcast_1620156612_37532336a2_Episode.this.audioService.setPlaylist(Podcast_1620156612_37532336a2_Episode.this.playlist);
                    Podcast_1620156612_37532336a2_Episode.this.audioService.playerType = 2;
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate the
                // go-to-current-track item now that a service is known.
                Podcast_1620156612_37532336a2_Episode.this.supportInvalidateOptionsMenu();
                // If the service is paused on the shown track, the time text starts blinking
                // straight away, as updatePlaybackState does for a Paused broadcast. Comparing the
                // items as well keeps a matching index that points at another episode from
                // triggering it.
                if ((Podcast_1620156612_37532336a2_Episode.this.audioService != null) && (Podcast_1620156612_37532336a2_Episode.this.playlist.getCurrentIndex() == Podcast_1620156612_37532336a2_Episode.this.trackIndex) && (Podcast_1620156612_37532336a2_Episode.this.audioService.state == AudioService.PlaybackState.Paused))
                {
                    AudioItem currentItem = Podcast_1620156612_37532336a2_Episode.this.playlist.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isSameAs(Podcast_1620156612_37532336a2_Episode.this.audioService.getCurrentItem())))
                    {
                        Podcast_1620156612_37532336a2_Episode.this.startTimeBlink();
                    }
                }
                // Returning here leaves the take-over branch below for an activity that had no
                // playlist of its own.
                return;
            }
            // Without its own playlist, the activity takes the service's list only if it is
            // non-empty and has player type 2. The list must also belong to this activity: its
            // className equals this class name, or this class name contains its sourceId.
            Playlist servicePlaylist = Podcast_1620156612_37532336a2_Episode.this.audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (Podcast_1620156612_37532336a2_Episode.this.audioService.getPlayerType() == 2))
            {
                String className = Podcast_1620156612_37532336a2_Episode.this.getClass().getName();
                if ((className.equals(servicePlaylist.className)) || (className.contains(servicePlaylist.sourceId)))
                {
                    Podcast_1620156612_37532336a2_Episode.this.playlist = servicePlaylist;
                    // The page then jumps to the track the service is currently on.
                    Podcast_1620156612_37532336a2_Episode.this.showTrack(Podcast_1620156612_37532336a2_Episode.this.playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only drops the reference; the binding itself is released in onStop.
            Podcast_1620156612_37532336a2_Episode.this.serviceBound = false;
            Podcast_1620156612_37532336a2_Episode.this.audioService = null;
        }
    };

    /**
     * Connection to the cache service. Unlike audioConnection, it sets cacheBound even when
     * serviceRef yields null, and then skips all later work.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Podcast_1620156612_37532336a2_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast_1620156612_37532336a2_Episode.this.cacheBound = true;
            if (Podcast_1620156612_37532336a2_Episode.this.cacheService != null)
            {
                // switchFile with the shared cache file runs first and loadAndMerge with this
                // podcast's file second. onStart repeats the same pair when already bound, and the
                // LOADED receiver reacts to either file name.
                Podcast_1620156612_37532336a2_Episode.this.cacheService.switchFile("audio_cache.dat");
                Podcast_1620156612_37532336a2_Episode.this.cacheService.loadAndMerge("Podcast_1620156612_37532336a2_cache.dat");
                if (Podcast_1620156612_37532336a2_Episode.this.playlist != null)
                {
                    AudioItem item = Podcast_1620156612_37532336a2_Episode.this.playlist.getItem(Podcast_1620156612_37532336a2_Episode.this.trackIndex);
                    if (item != null)
                    {
                        // The status line comes from the cache entry of the shown episode now that
                        // the cache can be read.
                        Podcast_1620156612_37532336a2_Episode.this.refreshCacheState(item.url);
                        // Stored progress is restored only when the audio service is not on this
                        // very track. Otherwise the live position set by setupSeekBar would be
                        // overwritten by an older stored value.
                        boolean isPlayingTrack = (Podcast_1620156612_37532336a2_Episode.this.audioService != null)
                                && Podcast_1620156612_37532336a2_Episode.this.playlist.isSameAs(Podcast_1620156612_37532336a2_Episode.this.audioService.getPlaylist())
                                && (Podcast_1620156612_37532336a2_Episode.this.audioService.currentTrackIndex == Podcast_1620156612_37532336a2_Episode.this.trackIndex);
                        if (!isPlayingTrack)
                        {
                            Podcast_1620156612_37532336a2_Episode.this.restoreSeekPosition(item.url);
                        }
                    }

                    // Download, cancel and delete entries depend on cache status, which can only
                    // be read once this service is connected.
                    Podcast_1620156612_37532336a2_Episode.this.updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Podcast_1620156612_37532336a2_Episode.this.cacheBound = false;
            Podcast_1620156612_37532336a2_Episode.this.cacheService = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the current phase and then flips it. With timeVisible false the
            // text becomes INVISIBLE, which keeps its layout space, and the next tick makes it
            // VISIBLE again. stopTimeBlink forces VISIBLE when blinking ends.
            if (Podcast_1620156612_37532336a2_Episode.this.currentTimeText != null)
            {
                int visibility;
                if (Podcast_1620156612_37532336a2_Episode.this.timeVisible)
                {
                    visibility = 0;
                }
                else
                {
                    visibility = 4;
                }
                Podcast_1620156612_37532336a2_Episode.this.currentTimeText.setVisibility(visibility);
                Podcast_1620156612_37532336a2_Episode.this.timeVisible = !Podcast_1620156612_37532336a2_Episode.this.timeVisible;
            }
        }
    });

    /**
     * Repeating task that copies the service position into the seek bar and time text once a
     * second, but only for the shown track.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Ends without re-posting itself when there is no bar, no service, or the service is
            // neither playing nor paused.
            if ((Podcast_1620156612_37532336a2_Episode.this.seekBar != null) && ((Podcast_1620156612_37532336a2_Episode.this.audioService != null) && ((Podcast_1620156612_37532336a2_Episode.this.audioService.isPlaying()) || (Podcast_1620156612_37532336a2_Episode.this.audioService.isPaused()))))
            {
                boolean isTrackPlaying;
                if (Podcast_1620156612_37532336a2_Episode.this.playlist == null)
                {
                    isTrackPlaying = false;
                }
                else
                {
                    isTrackPlaying = Podcast_1620156612_37532336a2_Episode.this.playlist.isSameAs(Podcast_1620156612_37532336a2_Episode.this.audioService.getPlaylist());
                }
                // Only the shown episode's bar moves: the playlist must be the service's and the
                // service's track index must equal trackIndex. Otherwise the bar keeps its stored
                // progress, though the loop still reschedules while playing.
                if ((!isTrackPlaying) || (Podcast_1620156612_37532336a2_Episode.this.audioService.currentTrackIndex != Podcast_1620156612_37532336a2_Episode.this.trackIndex))
                {
                    isTrackPlaying = false;
                }
                else
                {
                    isTrackPlaying = true;
                }
                if (isTrackPlaying)
                {
                    int position = Podcast_1620156612_37532336a2_Episode.this.audioService.getPosition();
                    // A zero or negative position shows 0:00. Positive positions are formatted by
                    // TimeFormatter.formatMillis.
                    if (position > 0)
                    {
                        Podcast_1620156612_37532336a2_Episode.this.seekBar.setProgress(position);
                        Podcast_1620156612_37532336a2_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        Podcast_1620156612_37532336a2_Episode.this.seekBar.setProgress(0);
                        Podcast_1620156612_37532336a2_Episode.this.setCurrentTimeText("0:00");
                    }
                }

                // Posted on the bar's own queue one second ahead. Once the service pauses, the
                // next run updates once and stops posting. setupSeekBar posts it again when
                // playback is reported as playing.
                if (Podcast_1620156612_37532336a2_Episode.this.audioService.isPlaying())
                {
                    Podcast_1620156612_37532336a2_Episode.this.seekBar.postDelayed(Podcast_1620156612_37532336a2_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * All four binding flags start false. The Handler is tied to the looper of the thread that
     * constructs the activity and later runs the delayed post-deletion refresh.
     */
    public Podcast_1620156612_37532336a2_Episode()
    {
        this.audioBindPending = false;
        this.cacheBound = false;
        this.cacheBindPending = false;
        this.serviceBound = false;
        this.handler = new Handler();
    }

    /**
     * Looks the bar up once and caches it. onStop clears the cache so the next call finds it
     * again. Callers still check for null, because the layout may lack the view.
     */
    private SeekBar getSeekBar()
    {
        if (this.seekBar == null)
        {
            this.seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
        }

        return this.seekBar;
    }

    /**
     * Prefers the cache's status for the file and falls back only when that status is NONE or no
     * cache service is bound. For example, a DOWNLOADED entry while playing shows DOWNLOADED,
     * while a file with no entry shows the PLAYING fallback.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback)
    {
        CacheItem.CacheState state = this.cacheService != null ? this.cacheService.getStatus(file) : CacheItem.CacheState.NONE;
        if (state != CacheItem.CacheState.NONE)
        {
            return state;
        }

        return fallback;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Podcast_1620156612_37532336a2_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return Podcast_1620156612_37532336a2_Episode.navigationHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Passing -1 asks for a colour derived from the toolbar theme through
     * ThemeUtils.getContrastColor. If the theme attribute resolves to 0, accentColor keeps its
     * previous value, initially the field default. Any other value is stored as given.
     */
    private void applyAccentColor(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeResId));
                this.accentColor = color;
            }
        }
        else
        {
            this.accentColor = color;
        }

        // The stored colour tints the play and pause images with SRC_IN and colours five text
        // views. Any view the layout lacks is skipped.
        ImageView playImage = ((ImageView) this.findViewById(R.id.play));
        if (playImage != null)
        {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = ((ImageView) this.findViewById(R.id.pause));
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = ((TextView) this.findViewById(R.id.time_current));
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }

        textView = ((TextView) this.findViewById(R.id.status_text));
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }

        textView = ((TextView) this.findViewById(R.id.time_total));
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }

        textView = ((TextView) this.findViewById(R.id.track_text));
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }

        textView = ((TextView) this.findViewById(R.id.date_text));
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * startService runs first, so the service keeps running after this activity unbinds in onStop.
     * Binding follows only if not yet bound, and onServiceConnected then sets up the bar; when
     * already bound, the bar is refreshed here instead.
     */
    private void startAudioService(Intent intent)
    {
        this.startService(intent);
        if (!this.serviceBound)
        {
            // Marking the bind as pending lets onStop release it even if the connection never
            // arrived.
            this.audioBindPending = true;
            this.bindService(intent, this.audioConnection, 1);
            return;
        }

        this.setupSeekBar();
    }

    /**
     * Adds the item only when the menu has no item with that id yet.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY give an empty status line; every other state shows its label from
     * CacheState.getLabel. The text view is found lazily, and nothing happens if the layout has
     * none.
     */
    private void updateStatusState(CacheItem.CacheState state)
    {
        if (this.statusText == null)
        {
            this.statusText = ((TextView) this.findViewById(R.id.status_text));
        }

        if (this.statusText != null)
        {
            if ((state != CacheItem.CacheState.STOPPED) && (state != CacheItem.CacheState.READY))
            {
                this.statusText.setText(state.getLabel(this));
            }
            else
            {
                this.statusText.setText("");
            }
        }
    }

    /**
     * Max is set before progress, so the progress is measured against the new range. The bar is
     * visible while progress is below max and gone once they meet: 40 of 100 shows it, 100 of 100
     * hides it.
     */
    private void showDownloadProgress(int progress, int max)
    {
        if (this.downloadProgress == null)
        {
            this.downloadProgress = ((ProgressBar) this.findViewById(R.id.download_progress));
        }

        if (this.downloadProgress != null)
        {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? 0 : 8);
        }
    }

    /**
     * Maps an AudioService state to buttons, blinking and status text, and only Playing shows the
     * pause button. Playing and Stopped prefer the cache's status for the file, falling back to
     * PLAYING or STOPPED. Paused always shows PAUSED.
     */
    private void updatePlaybackState(AudioService.PlaybackState state)
    {
        this.updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing)
        {
            this.setupSeekBar();
            this.stopTimeBlink();
            this.updateStatusState(this.resolveCacheState(this.getCurrentFile(), CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            this.startTimeBlink();
            this.updateStatusState(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            this.resetSeekBar();
            this.stopTimeBlink();
            this.updateStatusState(this.resolveCacheState(this.getCurrentFile(), CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            this.stopTimeBlink();
            if (this.playlist != null)
            {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                // Buffering is shown only for a remote item the cache does not hold. A cached or
                // local item keeps its previous status text while preparing.
                if ((item != null) && (item.isRemote()) && ((this.cacheService == null) || (!this.cacheService.isCached(item.url))))
                {
                    this.setStatusMessage(this.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Saves status for a file, with the player position when the service is on this track. Nothing
     * is saved without a file, cache service and playlist.
     */
    private void saveCacheStatus(String file, CacheItem.CacheState state)
    {
        if ((file != null) && (this.cacheService != null) && (this.playlist != null))
        {
            int position;
            if (this.isServicePlayingTrack())
            {
                position = this.audioService.getPosition();
            }
            else
            {
                position = -1;
            }
            // -1 marks "no position for this track", so only the status is stored.
            if (position != -1)
            {
                // For example, with the service 42000 ms into this track, the position and the
                // state are written together in one call.
                this.cacheService.setItemStatusWithProgress(file, position, state);
                return;
            }
            this.cacheService.setStatus(file, state);
        }
    }

    /**
     * Starts playback of the shown track by one of four routes: local files and assets play at
     * once, a cached remote item plays from the cache, STREAM mode streams a remote item, and
     * otherwise the item is queued for download. Nothing happens when trackIndex has no item in
     * the playlist.
     */
    private void playWithMode(PlayerType mode)
    {
        if ((this.playlist != null) && (this.playlist.hasItem(this.trackIndex)))
        {
            // The service receives this playlist and player type 2 before any PLAY intent, so the
            // TRACK_INDEX in that intent refers to this list.
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null)
            {
                // Local files and assets skip every cache check and go straight to the final
                // branch.
                if ((!item.isLocalFile()) && (!item.isAsset()))
                {
                    // A resource item, or one that is neither remote, local nor an asset, falls
                    // through with no action.
                    if ((!item.isResource()) && (item.isRemote()))
                    {
                        if (this.cacheService != null)
                        {
                            // Each PLAY intent carries the track index, player type 2 and the
                            // bar's position as SEEK_TO. The same position is stored as the file's
                            // progress.
                            if (this.cacheService.isCached(item.url))
                            {
                                Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                                int position = this.getSeekPosition();
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", position);
                                this.cacheService.setProgress(item.url, position);
                                // If the service is already streaming this file, the label stays
                                // STREAMING; otherwise a cached file is labelled PLAYING. While
                                // audioService is still null, PLAYING is used.
                                this.updateStatusState((this.audioService != null) && this.isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                this.startAudioService(intent);
                                return;
                            }
                            // In STREAM mode the uncached file is played from the network. The
                            // label is PLAYING only if the service is already on this file from a
                            // local copy, and STREAMING otherwise.
                            if (mode == PlayerType.STREAM)
                            {
                                Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                                int position = this.getSeekPosition();
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", position);
                                this.cacheService.setProgress(item.url, position);
                                this.updateStatusState((this.audioService != null) && this.isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                this.startAudioService(intent);
                                return;
                            }
                            // Any other mode downloads instead, but only if canDownload allows it.
                            // A file that is queued, downloading, downloaded or playing is left
                            // alone, and the method ends without a message.
                            if (this.canDownload(item.url))
                            {
                                String url = item.url;
                                if ((url != null) && (url.length() > 0))
                                {
                                    // External storage must be available; otherwise a toast
                                    // explains why nothing starts.
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        // The bar's position is stored as the file's progress
                                        // before the download request, as on the play routes.
                                        this.cacheService.setProgress(item.url, this.getSeekPosition());
                                        // download(url, true) returning false shows an error
                                        // toast; the method returns either way.
                                        if (!this.cacheService.download(url, true))
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, 1).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, 1).show();
                                }
                                return;
                            }
                        }
                        else
                        {
                            // Without a bound cache service a remote item can be neither checked
                            // nor downloaded, so only an error toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, 1).show();
                        }
                    }
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                    int position = this.getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", position);
                    if (this.cacheService != null)
                    {
                        // Progress is stored only if the cache service is bound; playback starts
                        // either way.
                        this.cacheService.setProgress(item.url, position);
                    }
                    this.updateStatusState(CacheItem.CacheState.PLAYING);
                    this.startAudioService(intent);
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the buttons view at the matching
     * listener. While playing, pause is shown and a tap pauses; otherwise play is shown and a tap
     * plays.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (this.playButton == null)
        {
            this.playButton = ((ImageButton) this.findViewById(R.id.play));
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        }

        if (this.buttonsView == null)
        {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null)
        {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null)
        {
            this.playButton.setVisibility(playing ? 8 : 0);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setVisibility(!playing ? 8 : 0);
        }
    }

    /**
     * Download is allowed for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so a
     * NONE, CANCELLED or ERROR entry can be retried. Returns false when no cache service is bound.
     */
    private boolean canDownload(String file)
    {
        if (this.cacheService == null)
        {
            return false;
        }

        CacheItem.CacheState state = this.cacheService.getStatus(file);
        return (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
    }

    /**
     * Fills title, track counter, date and description for the given index, then syncs status,
     * seek bar, menus and play state. An index with no item leaves trackIndex and the screen
     * unchanged. Otherwise trackIndex is set first, so getCurrentFile and the other helpers
     * already see the new track.
     */
    private void showTrack(int index)
    {
        if (this.playlist != null)
        {
            AudioItem item = this.playlist.getItem(index);
            if (item != null)
            {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                // A parseable pubDate is shown relative to now with one-minute resolution and an
                // unparseable one as the raw string. A null or empty pubDate leaves dateText
                // empty, which hides the date view.
                if ((item.pubDate != null) && (item.pubDate.length() > 0))
                {
                    Date date = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (date != null)
                    {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
                    }
                    else
                    {
                        dateText = item.pubDate;
                    }
                }

                TextView titleView = ((TextView) this.findViewById(R.id.title_text));
                if (titleView != null)
                {
                    titleView.setText(title);
                }

                TextView trackView = ((TextView) this.findViewById(R.id.track_text));
                if ((this.trackIndex != -1) && (this.playlist != null))
                {
                    // Counts from 1 for display: trackIndex 0 in a playlist of 12 passes 1 and 12
                    // to the x_of_y string.
                    String trackText = this.getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
                    if (trackView != null)
                    {
                        trackView.setText(trackText);
                        trackView.setVisibility(0);
                    }
                }
                else if (trackView != null)
                {
                    trackView.setVisibility(8);
                }

                TextView dateView = ((TextView) this.findViewById(R.id.date_text));
                if ((dateText != null) && (dateText.length() > 0))
                {
                    if (dateView != null)
                    {
                        dateView.setText(dateText);
                        dateView.setVisibility(0);
                    }
                }
                else if (dateView != null)
                {
                    dateView.setVisibility(8);
                }

                TextView descriptionView = ((TextView) this.findViewById(R.id.description_text));
                if (descriptionView != null)
                {
                    // A null description shows the no_description string; an empty one is set as
                    // it is.
                    descriptionView.setText(description == null ? this.getString(R.string.no_description) : description);
                }

                TextView artistHeading = ((TextView) this.findViewById(R.id.artist_heading));
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistText = ((TextView) this.findViewById(R.id.artist_text));
                if ("".length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null)
                    {
                        artistText.setText("");
                        artistText.setVisibility(0);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(8);
                    }
                }

                // The status line comes from the cache. The download bar stays only while this
                // file is DOWNLOADING, so switching away from a downloading episode hides it.
                this.refreshCacheState(item.url);
                if (this.getCacheState(item.url) != CacheItem.CacheState.DOWNLOADING)
                {
                    this.hideDownloadProgress();
                }
                // Stored progress is applied first; a positive duration then sets the bar's max.
                this.restoreSeekPosition(item.url);
                // Duration is in seconds for the label and scaled for the bar: 1800 becomes a max
                // of 1800000, the millisecond unit of the stored positions. A zero duration leaves
                // the total text and max as they were, and setupSeekBar replaces the max with the
                // service's duration once the track is prepared.
                if (item.duration > 0)
                {
                    this.setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (this.getSeekBar() != null)
                    {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // Menus and play state come last because they read trackIndex and the cache status
                // set above.
                this.updateGotoTrackItem();
                this.updateMenuItems();
                this.syncPlaybackState();
                this.getActivityTitleForAnalytics();
                // The event category includes the activity label found through trackingId, and the
                // track title is the value.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityLabel(this, this.trackingId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the service's playlist is the one shown here, whichever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean isDownloading(String file)
    {
        if (this.cacheService == null)
        {
            return false;
        }

        return this.cacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track without asking the service.
     */
    private boolean isAtCurrentTrack()
    {
        return (this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex);
    }

    /**
     * Used for the cancel entries; unlike isDownloading, it also counts a QUEUED file.
     */
    private boolean isQueuedOrDownloading(String file)
    {
        if (this.cacheService == null)
        {
            return false;
        }

        CacheItem.CacheState state = this.cacheService.getStatus(file);
        return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track index. Pausing,
     * the rewind bar reset, saved positions and the pause and stop entries depend on it.
     */
    private boolean isServicePlayingTrack()
    {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist()) && (this.audioService.currentTrackIndex == this.trackIndex);
    }

    private void setStatusMessage(String message)
    {
        if (this.statusText == null)
        {
            this.statusText = ((TextView) this.findViewById(R.id.status_text));
        }

        if (this.statusText != null)
        {
            this.statusText.setText(message);
        }
    }

    /**
     * Returns an empty string rather than null when no track is shown, so cache calls and string
     * comparisons never get null. isCurrentFile treats the empty string as no match.
     */
    private String getCurrentFile()
    {
        if (this.playlist != null)
        {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null)
            {
                return item.url;
            }
        }

        return "";
    }

    private void refreshCacheState(String file)
    {
        if (this.cacheService != null)
        {
            this.updateStatusState(this.cacheService.getStatus(file));
        }
    }

    private CacheItem.CacheState getCacheState(String file)
    {
        if (this.cacheService != null)
        {
            return this.cacheService.getStatus(file);
        }

        return CacheItem.CacheState.NONE;
    }

    /**
     * Pauses only when the service is on the shown track, so pause on another episode's page has
     * no effect. The cache entry is marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback()
    {
        if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist()) && (this.audioService.currentTrackIndex == this.trackIndex))
        {
            if (this.cacheService != null)
            {
                this.cacheService.setStatus(this.getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            this.startService(new Intent("com.mivorio.dev5592.app255971.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The bar's progress is the start point of every PLAY intent from playWithMode; without a bar,
     * playback starts at 0.
     */
    private int getSeekPosition()
    {
        if (this.getSeekBar() != null)
        {
            return this.seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Shown only when a service is bound, a track is shown, the service holds this playlist, and
     * the shown track is not the playlist's current one. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGotoTrackItem()
    {
        if (this.gotoTrackItem != null)
        {
            boolean visible = this.gotoTrackItem.isVisible();
            boolean show = (this.audioService != null) && (this.trackIndex != -1) && this.isPlaylistActive() && !this.isAtCurrentTrack();
            if (visible != show)
            {
                this.gotoTrackItem.setVisible(show);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void hideDownloadProgress()
    {
        if (this.downloadProgress == null)
        {
            this.downloadProgress = ((ProgressBar) this.findViewById(R.id.download_progress));
        }

        if (this.downloadProgress != null)
        {
            this.downloadProgress.setVisibility(8);
        }
    }

    /**
     * Copies the cache's stored progress into the bar and time text. A stored value of 0 or less
     * changes nothing, so the bar keeps whatever it showed.
     */
    private void restoreSeekPosition(String file)
    {
        if (this.cacheService != null)
        {
            int position = this.cacheService.getProgress(file);
            if ((position > 0) && (this.getSeekBar() != null))
            {
                this.seekBar.setProgress(position);
                this.setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeText == null)
        {
            this.totalTimeText = ((TextView) this.findViewById(R.id.time_total));
        }

        if (this.totalTimeText != null)
        {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * Keeps the download, cancel and delete entries in step with the shown file's cache status,
     * and rebuilds the menu only if a visibility changed. Without a cache service or playlist, all
     * three are hidden.
     */
    private void updateMenuItems()
    {
        boolean changed = false;
        if ((this.cacheService != null) && (this.playlist != null))
        {
            String file = this.getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // Download and cancel need a remote item that is not cached, and delete needs a remote
            // item that is cached. canDownload excludes DOWNLOADING, which cancel requires, so at
            // most one of the three entries is visible at a time.
            boolean downloadable = (item != null) && item.isRemote() && !this.cacheService.isCached(file);

            if (this.downloadItem != null)
            {
                boolean show = downloadable && this.canDownload(file);
                if (this.downloadItem.isVisible() != show)
                {
                    this.downloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (this.cancelDownloadItem != null)
            {
                boolean show = downloadable && this.isDownloading(file);
                if (this.cancelDownloadItem.isVisible() != show)
                {
                    this.cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (this.deleteItem != null)
            {
                boolean show = (item != null) && item.isRemote() && this.cacheService.isCached(this.getCurrentFile());
                if (this.deleteItem.isVisible() != show)
                {
                    this.deleteItem.setVisible(show);
                    changed = true;
                }
            }
        }
        else
        {
            if ((this.downloadItem != null) && (this.downloadItem.isVisible()))
            {
                this.downloadItem.setVisible(false);
                changed = true;
            }

            if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible()))
            {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if ((this.deleteItem != null) && (this.deleteItem.isVisible()))
            {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed)
        {
            this.supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeText == null)
        {
            this.currentTimeText = ((TextView) this.findViewById(R.id.time_current));
        }

        if (this.currentTimeText != null)
        {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Like updatePlaybackState, but reads the state from the bound service itself. showTrack uses
     * it after switching tracks.
     */
    private void syncPlaybackState()
    {
        if (this.audioService != null)
        {
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            AudioService.PlaybackState state = this.audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing)
            {
                this.setupSeekBar();
                this.stopTimeBlink();
                this.updateStatusState(this.resolveCacheState(this.getCurrentFile(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                this.startTimeBlink();
                this.updateStatusState(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                this.resetSeekBar();
                this.stopTimeBlink();
                this.updateStatusState(this.resolveCacheState(this.getCurrentFile(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                this.stopTimeBlink();
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if ((item != null) && ((item.isRemote()) && ((this.cacheService == null) || (!this.cacheService.isCached(item.url)))))
                    {
                        this.setStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Resets the bar and the current time to zero, caching the bar reference as getSeekBar does.
     */
    private void resetSeekBar()
    {
        if (this.seekBar == null)
        {
            this.seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Null or empty input never matches, so an empty broadcast extra cannot match the empty string
     * getCurrentFile returns with no track.
     */
    private boolean isCurrentFile(String file)
    {
        return (file != null) && (file.length() > 0) && file.equals(this.getCurrentFile());
    }

    /**
     * Configures the seek bar for the shown track. If the service is prepared on this track, the
     * bar mirrors the live duration and position and the one-second updater starts; otherwise the
     * bar shows the cache's stored progress. A new change listener is then installed and the
     * buttons updated. Nothing happens without a bar or a bound service.
     */
    private void setupSeekBar()
    {
        boolean isTrackPlaying;
        String timeText;
        // Unlike getSeekBar, this always looks the view up again and refreshes the cached field.
        this.seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
        if ((this.seekBar != null) && (this.audioService != null))
        {
            if (this.playlist == null)
            {
                isTrackPlaying = false;
            }
            else
            {
                isTrackPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
            }
            if ((!isTrackPlaying) || (this.audioService.currentTrackIndex != this.trackIndex))
            {
                isTrackPlaying = false;
            }
            else
            {
                isTrackPlaying = true;
            }
            if ((this.audioService.isPrepared()) && (isTrackPlaying))
            {
                // The bar's max is the service duration, so bar progress and service positions
                // share one unit.
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0)
                {
                    this.seekBar.setProgress(position);
                    timeText = TimeFormatter.formatMillis(position);
                }
                else
                {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }

                this.setCurrentTimeText(timeText);
                // A zero or negative duration shows 0:00 as the total.
                int duration = this.audioService.getDuration();
                if (duration > 0)
                {
                    timeText = TimeFormatter.formatMillis(duration);
                }
                else
                {
                    timeText = "0:00";
                }

                this.setTotalTimeText(timeText);
                if (this.audioService.isPlaying())
                {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else
            {
                AudioItem item;
                if (this.playlist == null)
                {
                    item = null;
                }
                else
                {
                    item = this.playlist.getItem(this.trackIndex);
                }

                // For a track that is not playing, the shown file's stored progress is displayed,
                // or 0 if none is stored. With no cache service or item, only the bar is zeroed
                // and the time text is left as it was.
                if ((this.cacheService != null) && (item != null))
                {
                    int position = this.cacheService.getProgress(item.url);
                    if (position > 0)
                    {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.formatMillis(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only user drags act here. The setProgress calls made by the updater and
                    // receivers fire this callback too and must not seek the player.
                    if ((fromUser) && (Podcast_1620156612_37532336a2_Episode.this.audioService != null))
                    {
                        boolean isTrackPlaying;
                        if (Podcast_1620156612_37532336a2_Episode.this.playlist == null)
                        {
                            isTrackPlaying = false;
                        }
                        else
                        {
                            isTrackPlaying = Podcast_1620156612_37532336a2_Episode.this.playlist.isSameAs(Podcast_1620156612_37532336a2_Episode.this.audioService.getPlaylist());
                        }
                        // The player moves only if it is on this track. For any other track the
                        // drag just records a new start point, which the next PLAY intent sends as
                        // SEEK_TO.
                        if ((isTrackPlaying) && (Podcast_1620156612_37532336a2_Episode.this.audioService.currentTrackIndex == Podcast_1620156612_37532336a2_Episode.this.trackIndex))
                        {
                            Podcast_1620156612_37532336a2_Episode.this.audioService.seekTo(progress);
                        }

                        Podcast_1620156612_37532336a2_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (Podcast_1620156612_37532336a2_Episode.this.cacheService != null)
                        {
                            // The file is read through getCurrentFile at drag time, so the
                            // progress belongs to whichever track is shown at that moment.
                            Podcast_1620156612_37532336a2_Episode.this.cacheService.setProgress(Podcast_1620156612_37532336a2_Episode.this.getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            // Pause shows only when the service is playing this very track; another playing track
            // leaves the play button on this page.
            this.updatePlayPauseButtons(this.audioService.isPlaying() && isTrackPlaying);
        }
    }

    private void startTimeBlink()
    {
        if (this.blinkTimer != null)
        {
            this.blinkTimer.start();
        }
    }

    private void stopTimeBlink()
    {
        // Stopping needs the time text view, because the text is forced back to VISIBLE so a stop
        // during the hidden phase doesn't leave it invisible.
        if ((this.blinkTimer != null) && (this.currentTimeText != null))
        {
            this.blinkTimer.stop();
            this.currentTimeText.setVisibility(0);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu ids 11 to 19 added by onCreateContextMenu. Ids 11, 14 and 15 break
     * out of the switch to record a Play analytics event; the others return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;
        switch (menuItem.getItemId())
        {
            // Download and play. A PendingIntent that plays this track is built with a request
            // code from RequestCodeGenerator.next, then passed to the bound cache service, or sent
            // in a DOWNLOAD intent with AUTOPLAY set when the cache service is not bound.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null)
                    {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent playIntent = Podcast_1620156612_37532336a2.createPlayIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
                        if (this.cacheService != null)
                        {
                            this.cacheService.downloadAndPlay(this.getCurrentFile(), false, true, playIntent);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", this.getCurrentFile());
                        intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", playIntent);
                        this.startService(intent);
                        break;
                    }
                }

                // Without a playlist or item nothing starts, and no analytics event is recorded.
                return true;
            // Download only: the direct call when bound, otherwise a DOWNLOAD intent with AUTOPLAY
            // false.
            case 12:
                if (this.cacheService != null)
                {
                    this.cacheService.download(this.getCurrentFile(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", this.getCurrentFile());
                intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            // Cancel works only through a bound cache service; without one the selection is
            // consumed and nothing else happens.
            case 13:
                if (this.cacheService != null)
                {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }

                return true;
            // Stream ignores the preferred mode, while Play uses playMode from the preferences.
            case 14:
                this.playWithMode(PlayerType.STREAM);
                break;
            case 15:
                this.playWithMode(this.playMode);
                break;
            // Pause only if the service is on the shown track; pausePlayback repeats the same
            // check.
            case 16:
                if (this.isServicePlayingTrack())
                {
                    this.pausePlayback();
                }

                return true;
            case 17:
                if (this.isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            // Rewind seeks the service to 0 and clears the stored progress of the playlist's
            // current item. The bar resets only when the shown track is the one playing, since
            // otherwise it shows a different file's stored position.
            case 18:
                if (this.isPlaylistActive())
                {
                    this.audioService.seekTo(0);
                    if ((this.cacheService != null) && (this.playlist != null))
                    {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            this.cacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if ((this.getSeekBar() != null) && (this.isServicePlayingTrack()))
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }

                return true;
            // Delete, like download, falls back to a DELETE intent to the cache service when it is
            // not bound.
            case 19:
                if (this.cacheService != null)
                {
                    this.cacheService.deleteCachedFile(this.getCurrentFile());
                    return true;
                }
                intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", this.getCurrentFile());
                this.startService(intent);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1620156612_37532336a2");
        return true;
    }

    /**
     * Inflates the player controls into their stub and wires play, pause and the buttons container
     * to click listeners and the context menu. It also restores the shown track from saved state
     * and loads ads. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1620156612_37532336a2_activity_title);
        // The stub is filled with the episode_controls layout, and if inflation yields no view the
        // stub is hidden.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(8);
            }
        }

        // A long press on play, pause or the buttons container opens the audio context menu built
        // in onCreateContextMenu.
        if (this.playButton == null)
        {
            this.playButton = ((ImageButton) this.findViewById(R.id.play));
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null)
        {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null)
        {
            this.registerForContextMenu(this.buttonsView);
        }

        // Resolved once per instance; -1 means it has not been looked up yet.
        if (this.trackingId == -1)
        {
            this.trackingId = AppUtils.getActivityId(this, "com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2");
        }

        // The saved trackIndex is kept even when no playlist is available yet, so onStart can show
        // that track once it has one.
        if (savedInstanceState != null)
        {
            this.trackIndex = savedInstanceState.getInt("Track");
            if ((this.playlist != null) && (this.trackIndex != -1))
            {
                this.showTrack(this.trackIndex);
            }
        }

        // With a playlist but no shown track, the playlist is first replaced by the manager's
        // current playlist and the intent's TRACK_INDEX then picks the episode.
        if ((this.playlist != null) && (this.trackIndex == -1))
        {
            Intent intent = this.getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1620156612_37532336a2_PlaylistManager.getCurrentPlaylist();
                this.showTrack(index);
            }
        }

        AdLoader.load(this, ((LinearLayout) this.findViewById(R.id.contentAdLayout)));
        this.setVolumeControlStream(3);
        // -1 requests the theme-derived accent; onToolbarSwatchReady may replace it later.
        this.applyAccentColor(-1);
    }

    /**
     * Builds the long-press menu from the current cache and playback state. Without a bound cache
     * service or a playlist, only the header title is set. Remote uncached items get download,
     * cancel and stream choices, other items get play, and pause, stop, rewind and delete are
     * added where they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
        {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((this.cacheService != null) && (this.playlist != null))
        {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // First branch: a remote item the cache does not hold.
            if ((item != null) && ((item.isRemote()) && (!this.cacheService.isCached(this.getCurrentFile()))))
            {
                // Download entries need downloads enabled and a status that canDownload accepts.
                if ((Podcast_1620156612_37532336a2_Episode.downloadsEnabled) && (this.canDownload(this.getCurrentFile())))
                {
                    Podcast_1620156612_37532336a2_Episode.addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    Podcast_1620156612_37532336a2_Episode.addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (this.isQueuedOrDownloading(this.getCurrentFile()))
                {
                    Podcast_1620156612_37532336a2_Episode.addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String file = this.getCurrentFile();
                boolean canStream = false;
                if (this.cacheService != null)
                {
                    CacheItem.CacheState state = this.cacheService.getStatus(file);
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING) && (state != CacheItem.CacheState.PAUSED);
                }
                if (canStream)
                {
                    Podcast_1620156612_37532336a2_Episode.addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be playing the shown track; stop also accepts a
                // paused one.
                if ((this.isServicePlayingTrack()) && (this.audioService.isPlaying()))
                {
                    Podcast_1620156612_37532336a2_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if ((this.isServicePlayingTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
                {
                    Podcast_1620156612_37532336a2_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // Reached when the item is cached, not remote, or missing. With no bound audio
                // service isServicePlayingTrack is false, so Play is offered.
                if (this.audioService == null)
                {
                    if ((!this.isServicePlayingTrack()) || (!this.audioService.isPlaying()))
                    {
                        Podcast_1620156612_37532336a2_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if ((!this.isServicePlayingTrack()) || (!this.audioService.isPlaying()))
                    {
                        Podcast_1620156612_37532336a2_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if ((this.isServicePlayingTrack()) && (this.audioService.isPlaying()))
                    {
                        Podcast_1620156612_37532336a2_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if ((this.isServicePlayingTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
                    {
                        Podcast_1620156612_37532336a2_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears whenever the bar is past 0, even for a stored position only; the
            // action itself then requires an active playlist.
            if ((this.seekBar != null) && (this.seekBar.getProgress() > 0))
            {
                Podcast_1620156612_37532336a2_Episode.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears for any cached file, whether or not it is remote.
            if (this.cacheService.isCached(this.getCurrentFile()))
            {
                Podcast_1620156612_37532336a2_Episode.addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps the go-to, download, cancel and delete items so later
     * updates can toggle them without a Menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // With sharing on, the share item gets show-as-action value 2 and the share icon;
        // otherwise it is removed from the menu.
        if (this.showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, ((LinearLayout) this.findViewById(R.id.contentAdLayout)));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * For a reused activity, the new intent replaces getIntent, and the manager's current playlist
     * replaces the held one when present. A TRACK_INDEX other than -1 is shown at once.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            this.setIntent(intent);
            Playlist currentPlaylist = Podcast_1620156612_37532336a2_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                this.playlist = currentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
            {
                this.showTrack(index);
            }
        }
    }

    /**
     * Preferences and share build an intent and break to startActivity at the end; every other
     * handled id returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.cancel_download:
                if (this.cacheService != null)
                {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (this.cacheService != null)
                {
                    this.cacheService.deleteCachedFile(this.getCurrentFile());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", this.getCurrentFile());
                    this.startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (this.cacheService != null)
                {
                    this.cacheService.download(this.getCurrentFile(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", this.getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                return true;
            // Jumps to the playlist's current index. A missing playlist, or a current index of -1,
            // shows a toast instead.
            case R.id.goto_current_track:
            {
                int messageRes;
                if (this.playlist != null)
                {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        this.showTrack(currentIndex);
                        return true;
                    }
                    messageRes = R.string.no_current_track;
                }
                else
                {
                    messageRes = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageRes, 1).show();
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same steps as the rewind context entry: seek to 0, clear stored progress, and reset
            // the bar only if this track is playing.
            case R.id.rewind:
                if (this.isPlaylistActive())
                {
                    this.audioService.seekTo(0);
                    if ((this.cacheService != null) && (this.playlist != null))
                    {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            this.cacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if ((this.getSeekBar() != null) && (this.isServicePlayingTrack()))
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Builds a plain-text share intent. The subject defaults to the activity title; with
            // an item it becomes the title, any author, category and date in parentheses, and the
            // URL, all inserted into the listening_to string.
            case R.id.share:
            {
                String shareText = "";
                String subject = this.getTitle().toString();
                if (this.playlist != null)
                {
                    AudioItem shareItem = this.playlist.getItem(this.trackIndex);
                    if (shareItem != null)
                    {
                        String title = shareItem.title;
                        String author = shareItem.author;
                        String category = shareItem.category;
                        String pubDate = shareItem.pubDate;
                        boolean hasAuthor = (author != null) && (author.length() > 0);
                        boolean hasCategory = (category != null) && (category.length() > 0);
                        boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
                        // For example, title T with author A, no category and a parseable date D
                        // gives T (A, D), followed by a space and the URL. A date that fails to
                        // parse is left out.
                        if (hasAuthor || hasCategory || hasDate)
                        {
                            // Builds "title (author, category, date)" from whatever details exist
                            String details = title + " (";
                            if (hasAuthor)
                            {
                                details = details + author;
                                if (hasCategory)
                                {
                                    details = details + ", " + category;
                                }
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                    {
                                        details = new StringBuilder().append(details).append(", ")
                                                .append(DateUtils.formatDateTime(this, date.getTime(), 524304))
                                                .toString();
                                    }
                                }
                            }
                            else if (hasCategory)
                            {
                                details = details + category;
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                    {
                                        details = new StringBuilder().append(details).append(", ")
                                                .append(DateUtils.formatDateTime(this, date.getTime(), 524304))
                                                .toString();
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + shareItem.url;
                        subject = shareText;
                    }
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, subject));
                break;
            }
            case R.id.stop:
                if (this.isPlaylistActive())
                {
                    this.startService(new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        this.startActivity(intent);
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Recomputes visibility each time the menu is prepared. Go-to shows when the service holds
     * this playlist and its current index is set and differs from the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (this.gotoTrackItem != null)
        {
            if ((this.playlist != null) && (this.audioService != null))
            {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(sameList && (currentIndex != -1) && (currentIndex != this.trackIndex));
            }
            else
            {
                this.gotoTrackItem.setVisible(false);
            }
        }

        // Unlike updateMenuItems, this also requires downloadsEnabled, and the cancel entry counts
        // QUEUED files as well as DOWNLOADING ones.
        if ((Podcast_1620156612_37532336a2_Episode.downloadsEnabled) && (this.cacheService != null) && (this.playlist != null))
        {
            String file = this.getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable = (item != null) && item.isRemote() && !this.cacheService.isCached(file);

            if (this.downloadItem != null)
            {
                this.downloadItem.setVisible(downloadable && this.canDownload(file));
            }

            if (this.cancelDownloadItem != null)
            {
                this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(file));
            }

            if (this.deleteItem != null)
            {
                this.deleteItem.setVisible((item != null) && item.isRemote() && this.cacheService.isCached(this.getCurrentFile()));
            }
        }
        else
        {
            if (this.downloadItem != null)
            {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null)
            {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null)
            {
                this.deleteItem.setVisible(false);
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

    /**
     * trackIndex is saved under Track for onCreate to restore; -1 is saved when nothing is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Resolves the playlist and shown track, reads the play mode preference, binds both services
     * unless bound or pending, registers the three local receivers and sets up the seek bar.
     * onStop undoes the bindings and receivers in the same order.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (this.playlist == null)
        {
            this.playlist = Podcast_1620156612_37532336a2_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null)
        {
            // A restored or previously shown trackIndex wins over the intent's TRACK_INDEX.
            if (this.trackIndex != -1)
            {
                this.showTrack(this.trackIndex);
            }
            else
            {
                Intent intent = this.getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        this.showTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies on return.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The pending flag prevents a second bind while the first connection is outstanding. The
        // audio service is only bound here; playWithMode starts it when playback begins.
        if ((!this.serviceBound) && (!this.audioBindPending))
        {
            this.audioBindPending = true;
            Intent audioIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, 1);
        }

        // Unlike the audio service, the cache service is both started and bound here.
        if ((!this.cacheBound) && (!this.cacheBindPending))
        {
            this.cacheBindPending = true;
            Intent cacheIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, 65);
        }
        else if ((this.cacheBound) && (this.cacheService != null))
        {
            // When already bound, the same two cache files are loaded as in cacheConnection.
            this.cacheService.switchFile("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast_1620156612_37532336a2_cache.dat");
        }

        // Each receiver is created and registered only if absent. onStop unregisters and nulls it,
        // so every stop and start cycle registers a fresh one.
        if (this.audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (this.downloadReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            this.downloadReceiver = new FileDownloaderReceiver();
            if (this.downloadReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.downloadReceiver, downloadFilter);
            }
        }

        if (this.cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }

        // onStop clears audioService and the connection arrives asynchronously, so this usually
        // finds no service and returns; onServiceConnected calls it again.
        this.setupSeekBar();
    }

    /**
     * Saves the cache, releases both bindings, unregisters the receivers and drops the cached
     * views, so the next onStart starts from a clean state.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The save is requested before the cacheService reference is dropped below.
        AudioCacheService.requestCacheSave(this, this.cacheService);
        // Unbinding also covers a bind that is still pending. Clearing both flags lets the next
        // onStart bind again.
        if (this.serviceBound || this.audioBindPending)
        {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.audioBindPending = false;
            this.audioService = null;
        }

        if (this.cacheBound || this.cacheBindPending)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindPending = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.downloadReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }

        if (this.cacheReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // The cached views are dropped so the next lookups find them afresh.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * A background of -1 means no toolbar colour, so the controls and header keep their
     * backgrounds. The preferred accent is applied either way, and -1 there again means derive it
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int preferredAccent)
    {
        if (toolbarBackgroundColor != -1)
        {
            this.toolbarColor = toolbarBackgroundColor;
            LinearLayout layout = ((LinearLayout) this.findViewById(R.id.music_controls));
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }

            layout = ((LinearLayout) this.findViewById(R.id.episode_header));
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyAccentColor(preferredAccent);
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Bound to the pause button and, while playing, to the buttons view; it pauses only if the
     * service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            Podcast_1620156612_37532336a2_Episode.this.pausePlayback();
        }
    }

    /**
     * Plays with the preferred playMode and records a Play analytics event on each tap.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            Podcast_1620156612_37532336a2_Episode.this.playWithMode(Podcast_1620156612_37532336a2_Episode.this.playMode);
            Podcast_1620156612_37532336a2_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1620156612_37532336a2");
        }
    }

    /**
     * Reacts to cache service broadcasts. Apart from LOADED, which matches either cache file name,
     * each action takes effect only when its URI or file extra equals the shown episode's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                // Either cache file may finish loading, and both affect which download and delete
                // entries apply.
                if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast_1620156612_37532336a2_cache.dat"))))
                {
                    Podcast_1620156612_37532336a2_Episode.this.updateMenuItems();
                }
                return;
            }

            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if ((uri != null) && ((uri.length() > 0) && (uri.equals(Podcast_1620156612_37532336a2_Episode.this.getCurrentFile()))))
                {
                    Podcast_1620156612_37532336a2_Episode.this.updateMenuItems();
                }
                return;
            }

            if (("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
            {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if ((uri != null) && ((uri.length() > 0) && (uri.equals(Podcast_1620156612_37532336a2_Episode.this.getCurrentFile()))))
                {
                    Podcast_1620156612_37532336a2_Episode.this.hideDownloadProgress();
                    Podcast_1620156612_37532336a2_Episode.this.updateMenuItems();
                    Podcast_1620156612_37532336a2_Episode.this.updateStatusState(CacheItem.CacheState.DOWNLOADED);
                    // Saving DOWNLOADED through saveCacheStatus also stores the position when the
                    // service is on this track.
                    Podcast_1620156612_37532336a2_Episode.this.saveCacheStatus(uri, CacheItem.CacheState.DOWNLOADED);
                }

                return;
            }

            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if ((uri != null) && ((uri.length() > 0) && (uri.equals(Podcast_1620156612_37532336a2_Episode.this.getCurrentFile()))))
                {
                    Podcast_1620156612_37532336a2_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms. The posted task then shows PLAYING or
                    // PAUSED from the service, or else the cache status, and refreshes the menus.
                    if (Podcast_1620156612_37532336a2_Episode.this.handler != null)
                    {
                        // Replace the "deleted" message with the real state after a short delay
                        Podcast_1620156612_37532336a2_Episode.this.handler.postDelayed(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                if (Podcast_1620156612_37532336a2_Episode.this.audioService != null)
                                {
                                    if (Podcast_1620156612_37532336a2_Episode.this.audioService.isPlaying())
                                    {
                                        Podcast_1620156612_37532336a2_Episode.this.updateStatusState(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (Podcast_1620156612_37532336a2_Episode.this.audioService.isPaused())
                                    {
                                        Podcast_1620156612_37532336a2_Episode.this.updateStatusState(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (Podcast_1620156612_37532336a2_Episode.this.cacheService != null)
                                    {
                                        Podcast_1620156612_37532336a2_Episode.this.updateStatusState(Podcast_1620156612_37532336a2_Episode.this.cacheService.getStatus(Podcast_1620156612_37532336a2_Episode.this.getCurrentFile()));
                                    }
                                }
                                else if (Podcast_1620156612_37532336a2_Episode.this.cacheService != null)
                                {
                                    Podcast_1620156612_37532336a2_Episode.this.updateStatusState(Podcast_1620156612_37532336a2_Episode.this.cacheService.getStatus(Podcast_1620156612_37532336a2_Episode.this.getCurrentFile()));
                                }

                                Podcast_1620156612_37532336a2_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast_1620156612_37532336a2_Episode.this, context.getString(R.string.downloaded_file_deleted), 1).show();
                }

                return;
            }

            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if ((uri != null) && ((uri.length() > 0) && (uri.equals(Podcast_1620156612_37532336a2_Episode.this.getCurrentFile()))))
                {
                    Podcast_1620156612_37532336a2_Episode.this.updateStatusState(CacheItem.CacheState.CANCELLED);
                    Podcast_1620156612_37532336a2_Episode.this.updateMenuItems();
                }

                return;
            }

            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if ((uri != null) && ((uri.length() > 0) && (uri.equals(Podcast_1620156612_37532336a2_Episode.this.getCurrentFile()))))
                {
                    // A non-empty error message from the extra is shown inside error_message;
                    // otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        Podcast_1620156612_37532336a2_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        Podcast_1620156612_37532336a2_Episode.this.updateStatusState(CacheItem.CacheState.ERROR);
                    }

                    Podcast_1620156612_37532336a2_Episode.this.updateMenuItems();
                }

                return;
            }

            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
                if ((file != null) && ((file.length() > 0) && (file.equals(Podcast_1620156612_37532336a2_Episode.this.getCurrentFile()))))
                {
                    String status = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATUS");
                    if (status != null)
                    {
                        // The STATUS extra must name a CacheState constant, because valueOf throws
                        // on anything else.
                        Podcast_1620156612_37532336a2_Episode.this.updateStatusState(CacheItem.CacheState.valueOf(status));
                        Podcast_1620156612_37532336a2_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts about playback state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = ((AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app255971.extra.CURRENT_ITEM"));
                // State changes apply only with player type 2 and a current item in the broadcast.
                // The shown track must also be the playlist's current index, with the broadcast
                // item matching it. Any other case puts the page into a stopped look.
                if ((playerType == 2) && (Podcast_1620156612_37532336a2_Episode.this.playlist != null) && (currentItem != null) && (Podcast_1620156612_37532336a2_Episode.this.playlist.getCurrentIndex() == Podcast_1620156612_37532336a2_Episode.this.trackIndex) && (currentItem.isSameAs(Podcast_1620156612_37532336a2_Episode.this.playlist.getCurrentItem())))
                {
                    // The STATE extra must name a PlaybackState constant, because valueOf throws
                    // otherwise.
                    Podcast_1620156612_37532336a2_Episode.this.updatePlaybackState(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        Podcast_1620156612_37532336a2_Episode.this.updateGotoTrackItem();
                        return;
                    }
                }
                else
                {
                    Podcast_1620156612_37532336a2_Episode.this.resetSeekBar();
                    Podcast_1620156612_37532336a2_Episode.this.updatePlayPauseButtons(false);
                    Podcast_1620156612_37532336a2_Episode.this.stopTimeBlink();
                }
                return;
            }

            if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are matched by file, not by track index. A match moves the bar and
                // time text and stores the position as the file's progress.
                String file = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
                if (Podcast_1620156612_37532336a2_Episode.this.isCurrentFile(file))
                {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);
                    if (Podcast_1620156612_37532336a2_Episode.this.getSeekBar() != null)
                    {
                        Podcast_1620156612_37532336a2_Episode.this.seekBar.setProgress(position);
                        Podcast_1620156612_37532336a2_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    if (Podcast_1620156612_37532336a2_Episode.this.cacheService != null)
                    {
                        Podcast_1620156612_37532336a2_Episode.this.cacheService.setProgress(file, position);
                    }
                }
                return;
            }

            // A now-playing text change ends here without an update; track changes and errors are
            // handled below.
            if (!"com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(action))
                {
                    int index = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", -1);
                    // A track change in this playlist moves the page to the new track unless it is
                    // already shown. An index of -1 is ignored by showTrack.
                    if ((index != Podcast_1620156612_37532336a2_Episode.this.trackIndex) && Podcast_1620156612_37532336a2_Episode.this.isPlaylistActive())
                    {
                        Podcast_1620156612_37532336a2_Episode.this.showTrack(index);
                    }
                    return;
                }

                // Errors set the ERROR label only while a service is bound, whichever file they
                // concern.
                if (("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(action)) && (Podcast_1620156612_37532336a2_Episode.this.audioService != null))
                {
                    Podcast_1620156612_37532336a2_Episode.this.updateStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to download progress, cancellation and errors, each only for the shown episode's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if ((uri != null) && ((uri.length() > 0) && (uri.equals(Podcast_1620156612_37532336a2_Episode.this.getCurrentFile()))))
                {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status reads as an x of y size and the bar is scaled
                    // through TimeFormatter.toProgressUnits for both values. With an unknown
                    // total, only the byte count is shown and the bar is left as it is.
                    if (totalBytes > 0L)
                    {
                        Podcast_1620156612_37532336a2_Episode.this.setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        Podcast_1620156612_37532336a2_Episode.this.showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    }
                    else
                    {
                        Podcast_1620156612_37532336a2_Episode.this.setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    Podcast_1620156612_37532336a2_Episode.this.updateMenuItems();
                }
                return;
            }

            if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if ((uri != null) && ((uri.length() > 0) && (uri.equals(Podcast_1620156612_37532336a2_Episode.this.getCurrentFile()))))
                {
                    // A cancelled download hides the bar here. The cache receiver's CANCELLED
                    // action updates the label but leaves the bar alone.
                    Podcast_1620156612_37532336a2_Episode.this.updateStatusState(CacheItem.CacheState.CANCELLED);
                    Podcast_1620156612_37532336a2_Episode.this.hideDownloadProgress();
                    Podcast_1620156612_37532336a2_Episode.this.updateMenuItems();
                }
                return;
            }

            if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if ((uri != null) && ((uri.length() > 0) && (uri.equals(Podcast_1620156612_37532336a2_Episode.this.getCurrentFile()))))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        Podcast_1620156612_37532336a2_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        Podcast_1620156612_37532336a2_Episode.this.updateStatusState(CacheItem.CacheState.ERROR);
                    }

                    Podcast_1620156612_37532336a2_Episode.this.hideDownloadProgress();
                    Podcast_1620156612_37532336a2_Episode.this.updateMenuItems();
                }
            }
        }
    }
}
