/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, share or delete its audio. onStart binds the playback service and the audio cache
 * service and registers three local broadcast receivers, and onStop undoes all of it, so every
 * service-dependent path must handle a null service. The service connections, the receivers and
 * the click and menu handlers all read and write the same fields: playlist, trackIndex, the seek
 * bar, the status text and the cached menu items. showTrack is the central refresh: it sets
 * trackIndex, fills the text views, restores the cached position and finishes with syncWithService
 * so buttons and status match the live service. Commands go to a service by direct method call
 * when bound, or as a start intent carrying an action string and extras when not.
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
 * Detail activity for a single episode; it fills in the hooks of MivorioActivity (content view,
 * toolbar swatch, parent navigation, analytics names) and adds the audio player behaviour on top.
 */
public class Podcast26058_Episode extends MivorioActivity
{
    /**
     * Starting value of playerType; onStart overwrites it from the podcast preferences before any
     * play action can read it.
     */
    private static final PlayerType DEFAULT_PLAYER_TYPE = PlayerType.STREAM;
    /**
     * Compile-time switch: true keeps the share item and forces it onto the action bar, false
     * removes it in onCreateOptionsMenu.
     */
    private static final boolean shareEnabled = true;
    /**
     * Compile-time switch gating the download, cancel and delete options in both the context menu
     * and the options menu.
     */
    private static final boolean downloadsEnabled = true;
    
    /**
     * Shared, stateless helper used only by isParentReachable.
     */
    private static final MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();
    
    /**
     * Set only by audioServiceConnection and cleared in onStop and on disconnect; most helpers
     * test it for null before use.
     */
    private AudioService audioService;
    /**
     * True only after onServiceConnected obtained a non-null service; with audioBindPending it
     * decides whether onStart binds and onStop unbinds.
     */
    private boolean audioConnected;
    /**
     * Set just before each bindService call for the playback service and cleared in onStop, so a
     * bind that never produced a service is still undone.
     */
    private boolean audioBindPending;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so onCreate must run first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by cacheServiceConnection; null whenever unbound, in which case download and delete fall
     * back to start intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set as soon as the cache connection reports in, even when the binder held no service
     * reference.
     */
    private boolean cacheBound;
    /**
     * Same role as audioBindPending for the cache service.
     */
    private boolean cacheBindPending;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart registers
     * only when null and onStop unregisters and nulls it.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * -1 means not yet resolved; onCreate looks it up once and showTrack uses it to name the
     * analytics category.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist, -1 when none; only showTrack assigns a valid value,
     * and it is saved under the key Track.
     */
    private int trackIndex = -1;
    /**
     * Playlist of this podcast; it may be swapped for the service's own instance on connect so
     * later isSamePlaylist checks match.
     */
    private Playlist playlist;
    /**
     * The button container and the two buttons are found lazily and reused; setPlayPauseVisibility
     * swaps the container's click listener.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Chosen playback mode passed to startPlayback by the play button and the Play context item;
     * the Stream context item always passes STREAM instead.
     */
    private PlayerType playerType = DEFAULT_PLAYER_TYPE;
    /**
     * Menu item references are null until onCreateOptionsMenu runs, so every helper that toggles
     * them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Used only to restore the status text 4500 ms after a delete broadcast.
     */
    private final Handler handler = new Handler();
    private TextView statusText;
    /**
     * Flipped by the blinker on every tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean timeTextVisible;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Colour used for the control icons and time texts; it stays in effect whenever applyTintColor
     * finds no toolbar theme.
     */
    private int iconColor = -536870913;
    /**
     * Stored only when onToolbarSwatchReady gets a real colour and used as the background of the
     * controls and header.
     */
    private int toolbarColor;
    /**
     * Looked up lazily by hideDownloadProgress and the download progress handler.
     */
    private ProgressBar downloadProgressBar;
    
    /**
     * The listeners are created once so setPlayPauseVisibility can attach the same instances to
     * the button container again and again.
     */
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    
    public Podcast26058_Episode()
    {
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
    }
    
    /**
     * Reacts to the playback service binding: stores the service, refreshes the seek bar and
     * reconciles this activity's playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service; if that reference is already empty
            // the method returns early, audioConnected stays false and audioBindPending keeps
            // onStop unbinding.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (audioService == null)
                return;
            
            audioConnected = true;
            // The seek bar needs audioService, so it can only be set up properly now that the
            // connection exists.
            setupSeekBar();
            
            // Four cases: the service has no playlist, holds an equal one, is busy with another
            // one, or holds another one while idle. Only the first and last hand this playlist
            // over.
            if (playlist != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with ours and the service is
                // marked with player type 2, the type this activity sends in every play intent.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    // Synch the playlist
                    playlist = audioServicePlaylist;
                }
                else if (audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                        audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                        audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused)
                {
                    // Do nothing
                }
                else
                {
                    // The service holds a different playlist but is stopped or idle, so taking it
                    // over interrupts nothing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                
                // The goto and download items depend on audioService, which has just become
                // available.
                supportInvalidateOptionsMenu();
                
                // If the service is paused on the shown track, the blinking current-time text is
                // resumed; the item check guards against an equal index in a different item list.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.currentState == AudioService.PlaybackState.Paused)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()))
                        startBlinking();
                }
            }
            else
            {
                // Without a playlist of its own the activity adopts the service's one, but only
                // when the service uses player type 2 and the playlist names this activity.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && 
                        audioServicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2)
                {
                    // Adopt the service's playlist if it belongs to this activity
                    String className = Podcast26058_Episode.this.getClass().getName();
                    // Matches either the full class name stored with the playlist or a shorter
                    // activity name contained in it.
                    if (className.equals(audioServicePlaylist.activityClassName) ||
                            className.contains(audioServicePlaylist.activityName))
                    {
                        playlist = audioServicePlaylist;
                        // showTrack sets trackIndex to the service's current item and refreshes
                        // the whole screen.
                        showTrack(playlist.getCurrentIndex());
                    }                        
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the service side is cleared; audioBindPending is left for onStop, which unbinds
            // whenever either flag is set.
            audioConnected = false;
            audioService = null;
        }
    };
    
    /**
     * Reacts to the cache service binding: loads the cache files and refreshes the status, saved
     * position and download items of the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // cacheBound is set even when the reference turned out empty, so onStop still unbinds
            // this connection.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null)
            {
                // Load the shared and the podcast caches
                audioCacheService.loadSharedCache("audio_cache.dat");
                // Both the shared cache and this podcast's cache are loaded on each connect;
                // onStart reloads them too when the binding already exists.
                audioCacheService.loadCache("Podcast26058_cache.dat");
                
                if (playlist != null)
                {
                    // trackIndex may still be -1 here, in which case getItem is expected to give
                    // null and only the menu items are refreshed.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.url);
                        
                        // Don't restore the cached position if this track is the one being played
                        boolean isPlayingPlaylist = (audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex);
                        // When the service is playing this track the live position from
                        // setupSeekBar and progressUpdater wins over the stored one.
                        if (!isPlayingPlaylist)
                            restoreCachedProgress(item.url);
                    }
                    // Download, cancel and delete visibility all need audioCacheService, which is
                    // now available.
                    updateDownloadMenuItems();
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    
    /**
     * Ticks alternate the current-time text while playback is paused; stopBlinking restores it to
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service once a second, rescheduling itself
     * only while the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() 
        {
            // A null seekBar, set by onStop, ends the chain, because the runnable neither updates
            // nor reschedules.
            if (seekBar != null &&
                    audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused()))
            {
                // Update the seek bar, but only if we're playing/paused the current track
                boolean isPlayingPlaylist = (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));

                // The service must hold this playlist and be on the shown index, otherwise the
                // seek bar belongs to a different episode and is left alone.
                boolean isCurrentTrack = (isPlayingPlaylist &&
                                          audioService.currentTrackIndex == trackIndex);

                if (isCurrentTrack)
                {
                    int position = audioService.getCurrentPosition();
                    // A zero or negative position is shown as 0:00 instead of being formatted.
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                
                // Posting on the seek bar view ties the next update to it; once playback pauses or
                // stops the chain simply ends, and setupSeekBar starts a new one.
                if (audioService.isPlaying())
                {
                    // reschedule the update
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds; any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent serviceIntent;
        
        switch (item.getItemId())
        {
            // Download and play: queues a download whose completion notification opens playback of
            // this exact track.
            case 11:
                // Download and Play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Create the intent which will play this item when the download completes
                        int uniqueId = IdGenerator.nextId();
                        PendingIntent clickIntent = Podcast26058.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, uniqueId);
                        
                        // Bound: ask the cache service directly. Unbound: start it with a DOWNLOAD
                        // intent carrying the same URI, the autoplay flag and the pending intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(getCurrentUri(), false, true, clickIntent);
                        }
                        else
                        {
                            serviceIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", clickIntent);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast26058");
                    }
                }
                break;
            
            // Plain download without autoplay, by direct call when bound or by a DOWNLOAD intent
            // otherwise.
            case 12:
                // Download file only
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else
                {
                    serviceIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;

            // Cancelling has no intent fallback, so it does nothing while the cache service is
            // unbound.
            case 13:
                // Cancel download
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
                
            // Forces streaming regardless of the preferred playerType.
            case 14:
                // Stream
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast26058");
                break;

            case 15:
                // Play with the preferred player type
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast26058");
                break;
                
            // Only pauses when the service is on the shown track, so a long press cannot pause
            // another episode.
            case 16:
                // Pause
                if (isCurrentTrackPlaying())
                    pausePlayback();
                break;
                
            // Stop is sent as a STOP start intent, and only when the service holds this playlist.
            case 17:
                // Stop
                if (isPlayingPlaylist())
                {
                    serviceIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;
                
            // Rewind: isPlayingPlaylist guarantees audioService is non-null before seekTo.
            case 18:
                // Rewind
                if (isPlayingPlaylist())
                {
                    audioService.seekTo(0);
                    // Resets the stored position of the playlist's current item, which is the
                    // playing one and not necessarily the track on screen.
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setPosition(currentItem.url, 0);
                    }
                    // The on-screen bar is reset only when it shows the track the service is
                    // playing.
                    if (getSeekBar() != null &&
                            isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
                
            // Delete goes by direct call when bound, otherwise as a DELETE start intent with the
            // URI.
            case 19:
                // Delete
                if (audioCacheService != null)
                {
                    audioCacheService.delete(getCurrentUri());
                }
                else
                {
                    serviceIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }

    /**
     * Inflates the episode controls, wires the buttons and their context menus, resolves podcastId
     * and restores the saved track index before onStart loads the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast26058_activity_title);
        
        // The stub is swapped for the episode controls; NO_ID as inflated id lets the inflated
        // root keep the id from its own layout.
        ViewStub stub = ((ViewStub)findViewById(R.id.music_controls));
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            
            // If inflation returns nothing the stub is hidden so it takes no space.
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        
        // The button lookups are lazy, so they also cover views found earlier by
        // setPlayPauseVisibility.
        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or the container opens the menu
            // built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        
        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app255971.Podcast26058");
        
        // The saved index stays in trackIndex; onStart shows it once it has loaded the playlist.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26058_PlaylistManager.getPlaylist();
                showTrack(trackIndex);
            }
        }
        
        // Loads the content ad into its layout; onDelayedAdLoad repeats this later.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 resolves the tint from the toolbar theme
        applyTintColor(-1);
    }
    
    /**
     * Builds the long-press menu from the cache state of the shown episode and whether the service
     * is on it; nothing beyond the title is added unless both the cache service and the playlist
     * exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote and not yet cached: offer download, cancel, stream and the playback controls
            // that fit the current state.
            if (item != null &&
                    item.isRemote() &&
                    !audioCacheService.isCached(getCurrentUri()))
            {
                // File has not been downloaded
                if (downloadsEnabled && canDownload(getCurrentUri()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                
                CacheItem.CacheState cacheState = getCacheState(getCurrentUri());
                // Streaming is offered only when the cache reports no stream, download, finished
                // download, playback or pause for this URI.
                boolean canStream = (cacheState != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                        cacheState != CacheItem.CacheState.PLAYING &&
                        cacheState != CacheItem.CacheState.PAUSED);
                
                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                
                // isCurrentTrackPlaying is false when audioService is null, so the short-circuit
                // keeps the isPlaying call safe.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            else
            {
                // Local or already downloaded file
                if (audioService == null)
                {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                else
                {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind only makes sense once the bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            // Delete is offered for any cached URI, in either branch.
            if (audioCacheService.isCached(getCurrentUri()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inflates the options menu and keeps the items whose visibility onPrepareOptionsMenu and the
     * update helpers change later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (shareEnabled)
        {
            // This menu item is always shown on the action bar, and has an icon.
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
        
        // Hands the inflater and menu on to the superclass overload, whose result is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Loads the content ad again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Called when the activity is reused; setIntent makes later getIntent calls see the new
     * extras, and only a valid TRACK_INDEX switches the shown track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            // The playlist is replaced only if the manager has one, so a null there keeps the
            // current playlist.
            Playlist newPlaylist = Podcast26058_PlaylistManager.getPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Handles the options menu; rewind, stop, download, cancel and delete follow the same rules as
     * the matching context menu cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        Intent serviceIntent;

        // Handle item selection
        switch (id)
        {
            // Jumps to the playlist's current track; -1 means nothing is current and a toast says
            // so.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                        showTrack(currentTrack);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
                
            // Same rewind as the context item: service position, stored position and, for the
            // shown track only, the seek bar.
            case R.id.rewind:
                if (isPlayingPlaylist())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null)
                            audioCacheService.setPosition(item2.url, 0);
                    }
                    if (getSeekBar() != null &&
                            isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlayingPlaylist())
                {
                    serviceIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
                                
            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else
                {
                    serviceIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
                
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
                
            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.delete(getCurrentUri());
                }
                else
                {
                    serviceIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                return true;
                
            // Builds the shared text from the shown item, or shares the activity title when no
            // item is shown.
            case R.id.share:
            {
                // The activity title is shared unless a valid item is shown.
                String message = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Example: title Ep 5, track name Part 1, artist Ann, parseable date: Ep 5
                        // (Part 1, Ann, formatted date) followed by the URL. Without track name
                        // and artist the bracket holds only the date.
                        StringBuilder sb = new StringBuilder();
                        sb.append(audioItem.title);
                        boolean hasTrack = (audioItem.trackName != null && audioItem.trackName.length() > 0);
                        boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                        boolean hasDate = (audioItem.date != null && audioItem.date.length() > 0);
                        if (hasTrack || hasArtist || hasDate)
                        {
                            sb.append(" (");
                            if (hasTrack)
                            {
                                sb.append(audioItem.trackName);
                                if (hasArtist)
                                    sb.append(", ").append(audioItem.artist);
                                if (hasDate)
                                {
                                    Date broadcastDate = DateParser.parse(audioItem.date);
                                    // A date that does not parse is left out of the text instead
                                    // of showing the raw string.
                                    if (broadcastDate != null)
                                    {
                                        sb.append(", ").append(
                                            DateUtils.formatDateTime(this, broadcastDate.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            }
                            else if (hasArtist)
                            {
                                sb.append(audioItem.artist);
                                if (hasDate)
                                {
                                    Date broadcastDate = DateParser.parse(audioItem.date);
                                    if (broadcastDate != null)
                                    {
                                        sb.append(", ").append(
                                            DateUtils.formatDateTime(this, broadcastDate.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date broadcastDate = DateParser.parse(audioItem.date);
                                if (broadcastDate != null)
                                    sb.append(DateUtils.formatDateTime(this, broadcastDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                            }
                            sb.append(")");
                        }
                        sb.append(" ").append(audioItem.url);
                        message = sb.toString();
                    }
                }
                // Opens the system share chooser with plain text wrapped in the listening_to
                // string resource.
                serviceIntent = new Intent(Intent.ACTION_SEND);
                serviceIntent.setType("text/plain");
                serviceIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(serviceIntent);
            }
            return true;
            
            case R.id.preferences:
                serviceIntent = new Intent(this, PodcastPreferences.class);
                startActivity(serviceIntent);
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
     * Recomputes menu visibility each time the menu is prepared, using the same rules as
     * updateGotoTrackItem and updateDownloadMenuItems.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // A current index of -1 counts as current, which keeps the goto item hidden when
                // the playlist has no current track.
                boolean isCurrentTrack = (currentTrackIndex == -1 || currentTrackIndex == trackIndex);
                gotoTrackItem.setVisible(isPlaylistPlaying && !isCurrentTrack);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }
        
        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String currentFile = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Downloadable means remote and not cached; cancel and delete visibility both build on
            // this.
            boolean isDownloadableFile = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentFile));
            
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadableFile && canDownload(currentFile));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadableFile && isQueuedOrDownloading(currentFile));
            
            if (deleteItem != null)
            {
                boolean isDeletableFile = (audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri()));
                deleteItem.setVisible(isDeletableFile);
            }
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
    
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
    
            if (deleteItem != null)
                deleteItem.setVisible(false);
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
        // Saved under Track so onCreate can restore it after recreation.
        outState.putInt("Track", trackIndex);
    }
    
    /**
     * Loads the playlist, shows the track, reads the player preference, binds both services and
     * registers the receivers; onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        // The shared playlist manager is the source when no playlist is held yet.
        if (playlist == null)
            playlist = Podcast26058_PlaylistManager.getPlaylist();
        
        if (playlist != null)
        {
            // A known index (restored state or earlier showTrack) wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndexFromIntent != -1)
                        showTrack(trackIndexFromIntent);
                }
            }
        }
        
        // The player type is set when starting
        playerType = PodcastPreferences.getPlayerType(this);
        
        // The pending flags stop a second bind while the first is still connecting; onStop clears
        // them and undoes the bind whether or not it connected.
        if (!audioConnected && !audioBindPending)
        {
            // The START intent carries player type 2; BIND_AUTO_CREATE creates the service if it
            // is not running.
            audioBindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, getApplicationContext(), AudioService.class);
            
            serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBindPending)
        {
            // Starting the cache service before binding keeps it running after onStop unbinds.
            cacheBindPending = true;
            
            // Start and bind the service
            Intent i = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(i);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client.
            bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Already bound: reload both caches so changes made while stopped are picked up.
            audioCacheService.loadSharedCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast26058_cache.dat");
        }
        
        // Each receiver is created and registered only when its field is null, so repeated onStart
        // calls never register twice.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
        
        if (audioCacheReceiver == null)
        {
            // The filter lists every action the receiver handles.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }
        
        // Returns early until the playback service is connected; the connection callback runs it
        // again.
        setupSeekBar();
    }

    /**
     * Saves the cache, unbinds both services, unregisters all receivers and drops view references
     * that are re-resolved lazily.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The save request runs before the unbind so the bound cache service can still be passed
        // along.
        AudioCacheService.requestCacheSave(this, audioCacheService);
        
        // A bind still pending at stop is undone too, so the next onStart binds again.
        if (audioConnected || audioBindPending)
        {
            unbindService(audioServiceConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound || cacheBindPending)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        
        // Clear cached view references
        statusText = null;
        seekBar = null;
    }
    
    /**
     * Tells the superclass not to apply its own window colour.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * A toolbarColor of -1 means no colour was found, so only the tint is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
            
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(this.toolbarColor);
        }
        applyTintColor(tintColor);
    }
    
    /**
     * Colours the control icons and text views; -1 takes the contrast colour of the toolbar
     * theme's primary colour, and when no theme attribute resolves the previous iconColor stays.
     */
    private void applyTintColor(int tintColor)
    {
        if (tintColor == -1)
        {
            int theme = ColorUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                int primary = ColorUtils.getPrimaryColor(this, theme);
                iconColor = ColorUtils.getContrastColor(primary);
            }
        }
        else
        {
            iconColor = tintColor;
        }
        
        ImageView playButtonImage = (ImageView)findViewById(R.id.play);
        if (playButtonImage != null)
        {
            // SRC_IN keeps the icon shape and replaces its pixels with iconColor.
            playButtonImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
        if (pauseButtonImage != null)
        {
            pauseButtonImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
        {
            timeCurrentText.setTextColor(iconColor);
        }
        
        TextView statusTextText = (TextView)findViewById(R.id.status_text);
        if (statusTextText != null)
        {
            statusTextText.setTextColor(iconColor);
        }
        
        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
        {
            timeTotalText.setTextColor(iconColor);
        }
        
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(iconColor);
        }
        
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(iconColor);
        }
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the up button can reach a parent is decided by the shared helper for the
        // material style.
        return parentHelper.isParentReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast26058_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }
    
    /**
     * Looks up the seek bar once and caches it; after onStop clears the field the next call finds
     * it again.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        return seekBar;
    }
    
    /**
     * Lazy lookup; a missing view makes the call a no-op.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }
    
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(currentTime);
    }
    
    /**
     * Shows the playlist item at newTrackIndex and refreshes every part of the screen; an index
     * with no item leaves trackIndex and the screen unchanged.
     */
    private void showTrack(int newTrackIndex)
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(newTrackIndex);
            
            if (audioItem != null)
            {
                trackIndex = newTrackIndex;
                String description = null;
                String trackTitle = audioItem.title;
                String trackDescription = audioItem.description;
                // Empty means no date view; an unparseable date is shown as raw text, a parseable
                // one as a span relative to now with minute resolution.
                String trackDate = "";
                        
                if (audioItem.date != null && audioItem.date.length() > 0)
                {
                    Date broadcastDate = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (broadcastDate != null)
                        trackDate = DateUtils.getRelativeTimeSpanString(broadcastDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    else
                        trackDate = audioItem.date;
                }
                
                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackTitle);
                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    int trackCount = playlist.size();
                    // Shows a one-based position, so index 0 in a playlist of 12 passes 1 and 12
                    // to the x_of_y format.
                    String trackStr = getString(R.string.x_of_y,
                             trackIndex + 1,
                             trackCount);
                    if (trackText != null)
                    {
                        trackText.setText(trackStr);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }
                TextView dateText = (TextView)findViewById(R.id.date_text);
                
                if (trackDate != null && trackDate.length() > 0)
                {
                    if (dateText != null)
                    {
                        dateText.setText(trackDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null)
                {
                    description = trackDescription;
                    // A null description shows the no_description placeholder; an empty one is
                    // shown as is.
                    if (description == null)
                        description = getString(R.string.no_description);
                    descriptionText.setText(description);
                }
    
                String currentFile = audioItem.url;
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View dividerLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                
                String artist = "";
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    
                    if (dividerLine != null)
                        dividerLine.setVisibility(View.VISIBLE);
                    
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    
                    if (dividerLine != null)
                        dividerLine.setVisibility(View.GONE);
                    
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                
                // Status text first comes from the cache; the download progress bar stays visible
                // only while this URI is downloading.
                updateCacheStatus(currentFile);
                CacheItem.CacheState cacheState = getCacheState(currentFile);
                
                if (cacheState != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();
                
                restoreCachedProgress(currentFile);
                // Item duration is in seconds and the seek bar works in milliseconds, so 1800 s
                // gives a maximum of 1,800,000.
                if (audioItem.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(audioItem.duration * 1000);
                }
                updateGotoTrackItem();
                updateDownloadMenuItems();
                // The service's live state runs last so it overrides the cached values just shown.
                syncWithService();
                
                getActivityTitleForAnalytics();
                // Example: a podcast named Tech gives the category Podcast (Tech) with the track
                // title as label.
                String podcastName = AppUtils.getActivityName(this, podcastId);
                String podcastCategory = "Podcast (" + podcastName + ")";
                Analytics.trackEvent(podcastCategory, "Show Track", trackTitle);
            }
        }
    }
    
    /**
     * Shows the goto item only when the service holds this playlist and the playlist's current
     * index differs from the shown one; the menu is invalidated only on an actual change.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            boolean visible = gotoTrackItem.isVisible();
            boolean visibleNew = audioService != null && trackIndex != -1 && isPlayingPlaylist();
            visibleNew = visibleNew && !isCurrentTrack();
            
            if (visible != visibleNew)
            {
                gotoTrackItem.setVisible(visibleNew);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Re-finds the seek bar, fills it from the service when it is prepared on the shown track or
     * from the cached position otherwise, attaches the user seek listener and sets the play/pause
     * button.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null ||
                audioService == null)
        {
            return;
        }

        boolean isPlayingPlaylist = (playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        
        boolean isCurrentTrack = (isPlayingPlaylist &&
                audioService.currentTrackIndex == trackIndex);
        
        // Both position and duration come from the service in milliseconds, matching the max set
        // here.
        if (audioService.isPrepared() && isCurrentTrack)
        {
            // Take the position and duration from the audio service
            int maxTime = audioService.getDuration();
            seekBar.setMax(maxTime);
            
            String currentTime = "0:00";
            int position = audioService.getCurrentPosition();
            if (position > 0)
            {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.formatMillis(position);
            }
            else
            {
                seekBar.setProgress(0);
            }
            setCurrentTime(currentTime);
            
            // A duration of zero or less is shown as 0:00.
            String totalTime = "0:00";
            int duration = audioService.getDuration();
            if (duration > 0)
                totalTime = TimeFormatter.formatMillis(duration);
            setTotalTime(totalTime);
            
            if (audioService.isPlaying())
            {
                // Starts the once-a-second progress loop; progressUpdater keeps it going while
                // playback lasts.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            // Otherwise restore the position saved in the cache
            AudioItem currentAudioItem = null;
            if (playlist != null)
                currentAudioItem = playlist.getItem(trackIndex);
            
            if (audioCacheService != null && currentAudioItem != null)
            {
                int cachePosition = audioCacheService.getPosition(currentAudioItem.url);
                if (cachePosition > 0)
                {
                    seekBar.setProgress(cachePosition);
                    setCurrentTime(TimeFormatter.formatMillis(cachePosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags act; programmatic setProgress calls also fire this listener and
                // must not seek.
                if (fromUser && audioService != null)
                {
                    boolean isPlayingPlaylist = (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()));
                    
                    boolean isCurrentTrack = (isPlayingPlaylist &&
                            audioService.currentTrackIndex == trackIndex);
                    
                    if (isCurrentTrack)
                    {
                        // Seeks the service only for the shown track, but always stores the
                        // position so the next play starts there through getSeekPosition.
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null)
                        audioCacheService.setPosition(getCurrentUri(), progress);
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
        });
        
        // Pause is shown only when the service is actively playing the shown track.
        boolean isCurrentTrackPlaying = (audioService.isPlaying() &&
                                         isCurrentTrack);
        
        setPlayPauseVisibility(isCurrentTrackPlaying);
    }

    /**
     * Stops the blinker and forces the time text visible, since the blinker may have left it
     * hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeText != null)
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Compares against the playlist's own current index, not the service's.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True whenever the service holds this playlist at the shown index, whatever its playback
     * state.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }
    
    /**
     * Brings buttons, blinking, seek bar and status text in line with the service's state for the
     * shown track; any other track gets the play button and no blinking.
     */
    private void syncWithService()
    {
        if (audioService != null && !isCurrentTrackPlaying())
        {
            setPlayPauseVisibility(false);
            stopBlinking();
        }
        else if (audioService != null)
        {
            boolean playing = audioService.isPlaying();
            setPlayPauseVisibility(playing);

            // Playing and Stopped prefer the cache state and fall back to the service's state;
            // Paused is shown directly.
            CacheItem.CacheState cacheState = null;
            AudioService.PlaybackState audioState = audioService.getPlaybackState();
            if (audioState == AudioService.PlaybackState.Playing)
            {
                setupSeekBar();
                stopBlinking();
                cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
                showCacheStatus(cacheState);
            }
            else if (audioState == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                stopBlinking();
                cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                showCacheStatus(cacheState);
            }
            else if (audioState == AudioService.PlaybackState.Paused)
            {
                startBlinking();
                cacheState = CacheItem.CacheState.PAUSED;
                showCacheStatus(cacheState);
            }
            else if (audioState == AudioService.PlaybackState.Preparing)
            {
                stopBlinking();
                
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Buffering is shown only for a remote file that is not cached yet, or
                        // when the cache cannot be asked.
                        if (audioItem.isRemote())
                        {
                            if (audioCacheService == null || !audioCacheService.isCached(audioItem.url))
                                showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * true shows pause and hides play, false the reverse; the container's click switches to the
     * matching action.
     */
    private void setPlayPauseVisibility(boolean showPauseButton)
    {
        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Rewinds only the on-screen bar and time text; the service and the cache are not touched.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        
        setCurrentTime("0:00");
    }
    
    /**
     * Unbound cache service reads as neither queued nor downloading.
     */
    private boolean isQueuedOrDownloading(String fromUri)
    {
        if (audioCacheService == null)
            return false;
        
        CacheItem.CacheState cacheState = audioCacheService.getCacheState(fromUri);
        return (cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isDownloading(String fromUri)
    {
        if (audioCacheService == null)
            return false;
        
        CacheItem.CacheState cacheState = audioCacheService.getCacheState(fromUri);
        return (cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Any state except queued, downloading, downloaded or playing allows a download; without the
     * cache service nothing does.
     */
    private boolean canDownload(String fromUri)
    {
        if (audioCacheService == null)
            return false;
        
        CacheItem.CacheState cacheState = audioCacheService.getCacheState(fromUri);
        return (cacheState != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING);
    }
    
    /**
     * Adjusts download, cancel and delete visibility for the shown item and invalidates the
     * options menu only when one of them changed.
     */
    private void updateDownloadMenuItems()
    {
        boolean updated = false;
        
        if (audioCacheService != null && playlist != null)
        {
            String currentUri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadableItem = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentUri);
            
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean visibleNew = isDownloadableItem && canDownload(currentUri);
                if (visible != visibleNew)
                {
                    updated = true;
                    downloadItem.setVisible(visibleNew);
                }
            }
            
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                // Only an active download shows cancel here, while onPrepareOptionsMenu also
                // counts a queued one.
                boolean visibleNew = isDownloadableItem && isDownloading(currentUri);
                if (visible != visibleNew)
                {
                    updated = true;
                    cancelDownloadItem.setVisible(visibleNew);
                }
            }

            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean visibleNew = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri());
                if (visible != visibleNew)
                {
                    updated = true;
                    deleteItem.setVisible(visibleNew);
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    updated = true;
                    downloadItem.setVisible(false);
                }
            }
            
            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    updated = true;
                    cancelDownloadItem.setVisible(false);
                }
            }
            
            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    updated = true;
                    deleteItem.setVisible(false);
                }
            }
        }
        
        if (updated)
            supportInvalidateOptionsMenu();
    }

    /**
     * Pauses only the shown track; the cache state is set to PAUSED before the PAUSE intent so its
     * status is already right.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = (isPlayingPlaylist && audioService.currentTrackIndex == trackIndex);
            if (isCurrentTrack)
            {
                if (audioCacheService != null)
                    audioCacheService.setCacheState(getCurrentUri(), CacheItem.CacheState.PAUSED);
                Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }
        }        
    }
    
    /**
     * Starts the service with the intent and binds if needed; the connection callback then sets up
     * the seek bar, otherwise it is done at once.
     */
    private void startAudioService(Intent serviceIntent)
    {
        startService(serviceIntent);
        if (!audioConnected)
        {
            audioBindPending = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }
    
    /**
     * Plays the shown track: local files and resources play directly, cached remote files play
     * from the cache, remote files either stream or download first according to playerType.
     */
    private void startPlayback(PlayerType playerType)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // Hands over the playlist and autoplay only when bound; the PLAY intent still carries
            // the track index either way.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem == null)
                return;
            
            if (audioItem.isLocalFile() || audioItem.isResource())
            {
                Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                // The start position is the seek bar's progress, also written to the cache so it
                // survives if playback never begins.
                int position = getSeekPosition();
                serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", position);
                if (audioCacheService != null)
                    audioCacheService.setPosition(audioItem.url, position);
                showCacheStatus(CacheItem.CacheState.PLAYING);
                startAudioService(serviceIntent);
            }
            else if (!audioItem.isLiveStream() && audioItem.isRemote())
            {
                // Remote playback needs cache state, so an unbound cache service stops here with a
                // toast.
                if (audioCacheService == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                
                if (audioCacheService.isCached(audioItem.url))
                {
                    // Play the downloaded file
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", position);
                    audioCacheService.setPosition(audioItem.url, position);
                    // If the service is still streaming this same URL the status stays STREAMING
                    // even though a cached copy exists.
                    showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    startAudioService(serviceIntent);
                    return;
                }
                
                if (playerType == PlayerType.STREAM)
                {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", position);
                    audioCacheService.setPosition(audioItem.url, position);
                    // If the service is already playing this URL locally the status says PLAYING
                    // instead of STREAMING.
                    showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocal()
                            ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                    startAudioService(serviceIntent);
                    return;
                }
                
                // Download-first mode: the seek position is stored so playback can resume there,
                // and a false return from download shows an error toast.
                if (canDownload(audioItem.url))
                {
                    // Download the file and play it when done
                    String url = audioItem.url;
                    if (url != null && url.length() > 0)
                    {
                        if (StorageUtils.isExternalStorageAvailable())
                        {
                            audioCacheService.setPosition(audioItem.url, getSeekPosition());
                            if (!audioCacheService.download(url, true))
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Without the cache service the status text is left unchanged.
     */
    private void updateCacheStatus(String fileName)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState cacheState = audioCacheService.getCacheState(fileName);
            showCacheStatus(cacheState);
        }
    }

    /**
     * Example: cache NONE with service state PLAYING shows PLAYING; cache DOWNLOADED shows
     * DOWNLOADED whatever the service reports.
     */
    private CacheItem.CacheState resolveCacheState(String cacheFile, CacheItem.CacheState audioServiceState)
    {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
            cacheState = audioCacheService.getCacheState(cacheFile);
        
        // If no item found in cache, then use the state given by the audio service
        if (cacheState == CacheItem.CacheState.NONE)
            cacheState = audioServiceState;
        
        return cacheState;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its display text.
     */
    private void showCacheStatus(CacheItem.CacheState cacheState)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        
        if (statusText != null)
        {
            if (cacheState == CacheItem.CacheState.STOPPED ||
                    cacheState == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(cacheState.getDisplayText(this));
        }
    }
    
    private void showStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        
        if (statusText != null)
            statusText.setText(message);
    }
    
    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        
        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }
    
    /**
     * Only a positive stored position moves the bar, so zero or missing values leave it where it
     * is.
     */
    private void restoreCachedProgress(String fileName)
    {
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getPosition(fileName);
            if (progress > 0)
            {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }
    
    /**
     * Progress of the seek bar in milliseconds, or 0 when the view is missing.
     */
    private int getSeekPosition()
    {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }
    
    /**
     * Skips ids already in the menu, so one id is never listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int menuItem, int res)
    {
        if (menu.findItem(menuItem) == null)
            menu.add(0, menuItem, 0, res);
    }
    
    /**
     * URL of the shown item, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentUri()
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                return audioItem.url;
        }
        
        return "";
    }
    
    /**
     * Rejects null and empty input before comparing with the shown item's URL.
     */
    private boolean isCurrentFile(String file)
    {
        return (file != null && file.length() > 0 && file.equals(getCurrentUri()));
    }
    
    /**
     * NONE when unbound, which resolveCacheState treats as no cache information.
     */
    private CacheItem.CacheState getCacheState(String fromUri)
    {
        if (audioCacheService != null)
            return audioCacheService.getCacheState(fromUri);
        
        return CacheItem.CacheState.NONE;
    }
    
    /**
     * True only when bound and the service holds a playlist equal to this one, regardless of
     * track.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast26058");
        }
    }
    
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }
    
    /**
     * Follows playback broadcasts: state changes, position changes, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(action))
            {
                String audioState = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);
                boolean isCurrentTrack = false;
                
                AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app255971.extra.CURRENT_ITEM");
                
                // The broadcast concerns the shown track only for player type 2, when the
                // playlist's current index is the shown one and the broadcast item matches that
                // entry.
                if (playerType == 2 &&
                        playlist != null &&
                        audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioItem.isSameItem(playlist.getCurrentItem()))
                {
                    isCurrentTrack = true;
                }
                
                if (isCurrentTrack)
                {
                    setPlayPauseVisibility(AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Playing);
                    
                    if (AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        stopBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if (AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        stopBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Preparing)
                    {
                        stopBlinking();
                        
                        if (playlist != null)
                        {
                            AudioItem currentAudioItem = playlist.getItem(trackIndex);
                            if (currentAudioItem != null)
                            {
                                if (currentAudioItem.isRemote())
                                {
                                    if (audioCacheService == null || !audioCacheService.isCached(currentAudioItem.url))
                                        showStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    
                    // A track that starts playing may change whether the goto item should be
                    // shown.
                    if (AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else
                {
                    // Another player or track is active, so this screen shows the idle controls.
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileChanged = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
                // Position updates apply only to the shown file; the position is stored in the
                // cache too so it is restored later.
                if (isCurrentFile(fileChanged))
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    
                    if (audioCacheService != null)
                        audioCacheService.setPosition(fileChanged, seekPosition);
                }
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(action))
            {
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only when it plays this playlist and
                // the index differs.
                if (trackIndex != Podcast26058_Episode.this.trackIndex && isPlayingPlaylist())
                    showTrack(trackIndex);
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(action))
            {
                if (audioService != null)
                    showCacheStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Follows raw download broadcasts for the shown URI: byte progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows done and total plus a bar; with total 0
                    // only the downloaded amount is shown and the bar is untouched.
                    if (totalBytes > 0)
                    {
                        String message = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(message);
                        
                        // Both byte counts go through the same conversion, and the bar hides once
                        // progress reaches the maximum.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        
                        if (downloadProgressBar == null)
                            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                        
                        if (downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(max);
                            downloadProgressBar.setProgress(progress);
                            downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String message = TimeFormatter.formatByteProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(message);
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                    
                    // A broadcast message is shown wrapped in the error_message string; without
                    // one the generic ERROR state text is used.
                    if (errorMessage != null && errorMessage.length() > 0)
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }
    
    /**
     * Follows cache service broadcasts: cache loads, download start and finish, deletion,
     * cancellation, errors and status changes for the shown URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(action))
            {
                // Update our download menu items based on the current state
                String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                // Only loads of the two cache files this screen uses trigger a refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast26058_cache.dat")))
                {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // A finished or already cached download hides the progress bar and switches
                    // the menu to offer delete.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    
                    // Update the playing position
                    if (audioCacheService != null && playlist != null)
                    {
                        // -1 means no service or another track playing; any position it returns,
                        // even 0, is stored with the DOWNLOADED state.
                        int currentPosition = -1;
                        if (audioService != null && isCurrentTrackPlaying())
                            currentPosition = audioService.getCurrentPosition();
                        
                        if (currentPosition != -1)
                            audioCacheService.setPositionAndState(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms, then the status falls back to the
                    // service's playing or paused state or to the cache state.
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        else if (audioCacheService != null)
                                            showCacheStatus(audioCacheService.getCacheState(getCurrentUri()));
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        showCacheStatus(audioCacheService.getCacheState(getCurrentUri()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            },
                            4500);
                    }
                    // A toast confirms the deletion at once, independently of the delayed status
                    // restore.
                    Toast.makeText(Podcast26058_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()))
                {
                    String status = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATUS");
                    if (status != null)
                    {
                        // The status extra carries a CacheState constant name, turned back into
                        // the enum here.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                        showCacheStatus(cacheState);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
