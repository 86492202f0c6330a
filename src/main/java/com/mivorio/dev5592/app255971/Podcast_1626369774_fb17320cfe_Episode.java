/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete it. In onStart the activity binds to an audio playback service and an
 * audio cache service, and it unbinds from both in onStop. In the same start/stop window it
 * registers three local broadcast receivers, which push playback state, position, download
 * progress and cache changes back into the seek bar, status label, play/pause buttons and menus.
 * The playlist and trackIndex fields are the shared state: loadTrack fills the views from them,
 * and every command acts on the item at trackIndex. Commands go straight to a service when it is
 * bound, otherwise they are sent as intents through startService.
 */
package com.mivorio.dev5592.app255971;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

import com.mivorio.dev5592.app255971.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1626369774_fb17320cfe_Episode extends MivorioActivity {
	/**
	 * Shared by every instance of this activity; its only use is in isParentReachable.
	 */
	private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();

	//	Context menu item ids
	private static final int DOWNLOAD_AND_PLAY_FILE = 11;
	/**
	 * The context menu ids must stay distinct from each other. addMenuItem skips an id that is
	 * already in the menu, and onContextItemSelected passes any id it does not know to the
	 * superclass.
	 */
	private static final int DOWNLOAD_FILE = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int STREAM_FILE = 14;
	private static final int PLAY_LOCAL_FILE = 15;
	private static final int PAUSE_PLAYBACK = 16;
	private static final int STOP_PLAYBACK = 17;
	private static final int REWIND_PLAYBACK = 18;
	private static final int DELETE_DOWNLOADED_FILE = 19;

	/**
	 * Stays -1 until onCreate resolves it once. loadTrack then uses it to build the analytics
	 * category name.
	 */
	int episodeId = -1;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex. onCreate reads it back so that
	 * onStart can reopen the same episode after the activity is recreated.
	 */
	private static final String EXTRA_TRACK = "Track";

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Playlist shown by this screen. It may be the very instance the audio service holds, in which
	 * case its current index moves with playback.
	 */
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 before any track is loaded. Only
	 * loadTrack changes it, and only when the playlist has an item at the requested index.
	 */
	private int trackIndex = -1;

	private AudioService audioService;
	/**
	 * Set only in onServiceConnected, and only when the binder yielded a service. onStop clears it
	 * after unbinding.
	 */
	private boolean serviceBound;
    /**
     * Set as soon as bindService is called and cleared only in onStop. This stops a second onStart
     * or playback request from binding again while a connection is still pending.
     */
    private boolean audioBindRequested;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
    /**
     * Same role as audioBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;

	private MenuItem gotoCurrentTrackItem;
	/**
	 * Static, so it applies to every instance. It gates all download entries in both the context
	 * menu and the options menu.
	 */
	private static boolean downloadAllowed = true;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar; when false, it removes
     * the share item from the menu.
     */
    private boolean showShareOption = true;

	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private TextView timeCurrentText;
	private TextView timeTotalText;

	/**
	 * Default player type for the play button and the PLAY_LOCAL_FILE entry. onStart replaces it
	 * from preferences each time.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Uses the looper of the thread that constructs the activity. Its only use here is the delayed
	 * status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private BlinkTimer timeBlinker;
	/**
	 * Flipped on every blinker tick, so successive ticks alternate the time label between visible
	 * and invisible.
	 */
	private boolean blinkVisible;

	private int toolbarColor;
	/**
	 * Colour used to tint the controls until applyTint finds a text colour in the toolbar theme or
	 * receives one from the toolbar swatch.
	 */
	private int textColor = 0xDFFFFFFF;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * The blinker's runnable does nothing until setCurrentTimeText has looked up timeCurrentText.
     * Each tick sets the label's visibility from blinkVisible and then inverts that flag.
     */
    public Podcast_1626369774_fb17320cfe_Episode() {
		timeBlinker = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentText != null) {
					timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Polls the service once a second while it plays. It moves the seek bar only when the
	 * service's playlist and index match this screen, so another episode's position never shows
	 * here. It reposts itself only while isPlaying is true, which means a pause ends the loop;
	 * setupSeekBar starts it again.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean isCurrentTrack;
					isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					if (isCurrentTrack) {
						int seekPosition = audioService.getCurrentPosition();
						// A position of 0 or below, such as before the player has a position, is
						// shown as 0 and 0:00.
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // If the binder's reference yields no service, the connection is ignored and
            // serviceBound stays false; onStop still unbinds it because the bind was requested.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            setupSeekBar();

            // When the screen has no playlist yet, it adopts the service's playlist. That happens
            // only if the list is non-empty, the service reports player type 2, and the playlist's
            // owner class name equals this class or this class name contains its ownerKey; the
            // screen then shows the playlist's current track.
            if (playlist == null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    if (servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = getClass().getName();
                        if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerKey)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
            else {
                // If the service holds the same playlist, its instance is adopted so both share
                // one current index. A different playlist replaces the service's only when the
                // service is not Preparing, Playing or Paused, so active playback from another
                // playlist is never taken over here. An empty or missing service playlist is
                // always replaced by ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.state != AudioService.PlaybackState.Playing &&
                            servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current-track item depends on the service's playlist, which has only
                // now become known.
                supportInvalidateOptionsMenu();

                // When the service is paused on the track shown here, the time label starts
                // blinking again, just as a Paused state broadcast would make it.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * The cache service is switched to the shared cache file, and this podcast's own cache file is
     * merged into it. The status label is then refreshed, and the saved position is restored
     * unless the service is already on this very track; in that case setupSeekBar and
     * positionUpdater show the live position instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1626369774_fb17320cfe_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    boolean matchesCurrentService;
                    if (item != null) {
                        updateStatusForFile(item.url);
                        matchesCurrentService = audioService != null && (
                                playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!matchesCurrentService) {
                            restoreSavedProgress(item.url);
                        }
                    }

                    updateOptionsMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626369774_fb17320cfe_activity_title);

		//	Inflate the music player control view
		ViewStub musicPlayerControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicPlayerControls != null) {
			// The inflated view keeps the id from its own layout, because NO_ID tells the stub not
			// to override it. If inflation returns null, the control area is hidden.
			musicPlayerControls.setLayoutResource(R.layout.episode_controls);
			musicPlayerControls.setInflatedId(View.NO_ID);
			if (musicPlayerControls.inflate() == null) {
				musicPlayerControls.setVisibility(View.GONE);
			}
		}

		// Each control is registered for a context menu, so a long press on play, pause or the
		// button row opens the menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved only on the first onCreate of this instance; later calls keep the value already
		// found.
		if (episodeId == -1) {
			episodeId = AppUtils.getActivityId(this, "com.mivorio.dev5592.app255971.Podcast_1626369774_fb17320cfe");
		}

		if (savedInstanceState != null) {
			// onStart uses this restored index in preference to the intent's TRACK_INDEX, so a
			// recreated activity keeps showing the episode the user had open, not the one it was
			// launched with.
			trackIndex = savedInstanceState.getInt(EXTRA_TRACK);

			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent startedFrom = getIntent();
			if (startedFrom != null) {
				int startIndex = startedFrom.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1626369774_fb17320cfe_PlaylistManager.getCurrentPlaylist();
				loadTrack(startIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Hardware volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 means no colour was supplied, so applyTint reads the text colour from the toolbar
		// theme.
		applyTint(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the header is shown unless both the cache service is bound and a playlist is
		// loaded. With both present, there are two sets of entries: playback controls for a local
		// or already cached file, and download and stream choices for a remote file that is not
		// cached yet.
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem == null || !currentItem.isRemote() || audioCacheService.isCached(getCurrentFile())) {
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, PLAY_LOCAL_FILE, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, PLAY_LOCAL_FILE, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, PAUSE_PLAYBACK, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, STOP_PLAYBACK, R.string.audio_context_menu_stop);
					}
				}

				// Rewind appears only when the bar is past 0, for example at a saved position of
				// 65000 ms.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, REWIND_PLAYBACK, R.string.audio_context_menu_rewind);
				}

				if (audioCacheService.isCached(getCurrentFile())) {
					addMenuItem(menu, DELETE_DOWNLOADED_FILE, R.string.audio_context_menu_delete);
				}
			}
			else {
				// Download entries are offered only if the cache status is not QUEUED,
				// DOWNLOADING, DOWNLOADED or PLAYING. Cancel is offered only for QUEUED or
				// DOWNLOADING.
				if (downloadAllowed && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, DOWNLOAD_AND_PLAY_FILE, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, DOWNLOAD_FILE, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				if (shouldAddStreamingOption()) {
					addMenuItem(menu, STREAM_FILE, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, PAUSE_PLAYBACK, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, STOP_PLAYBACK, R.string.audio_context_menu_stop);
				}

				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, REWIND_PLAYBACK, R.string.audio_context_menu_rewind);
				}

				if (audioCacheService.isCached(getCurrentFile())) {
					addMenuItem(menu, DELETE_DOWNLOADED_FILE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Adds an entry only if its id is not yet in the menu, so one id can never appear twice in the
	 * list.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, 0, titleResId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent downloadIntent;

		switch (item.getItemId()) {
			case PLAY_LOCAL_FILE:
				// PLAY_LOCAL_FILE uses the preferred player type, while STREAM_FILE forces STREAM.
				// For an uncached remote item, that is the difference between streaming it and
				// starting a download.
				playWithType(playerType);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626369774_fb17320cfe");
				return true;
			case PAUSE_PLAYBACK:
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case STOP_PLAYBACK:
				// Stop is sent only while the service holds this playlist, so it never stops
				// playback that was started from another playlist.
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case STREAM_FILE:
				playWithType(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626369774_fb17320cfe");
				return true;
			case DOWNLOAD_FILE:
				// When bound, the cache service is called directly. Otherwise the same request
				// goes out as a DOWNLOAD intent carrying the file URL, with autoplay false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				}
				else {
					downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case DOWNLOAD_AND_PLAY_FILE:
				if (playlist != null) {
					AudioItem episodeItem = playlist.getItem(trackIndex);
					if (episodeItem != null) {
						// Each pending intent gets a fresh request code, so pending intents for
						// different episodes are not merged into one. The cache service receives
						// it together with the URL and autoplay true, either through the direct
						// call or as the AUTOPLAY_INTENT extra.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast_1626369774_fb17320cfe.createPlayPendingIntent(this,
								playlist, trackIndex, episodeItem.title,
								requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true,
									pendingIntent);
						}
						else {
							Intent downloadAndPlayIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadAndPlayIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFile());
							downloadAndPlayIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
							downloadAndPlayIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadAndPlayIntent);
						}
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626369774_fb17320cfe");
					}
				}
				return true;
			case CANCEL_DOWNLOAD:
				// Cancelling works only while the cache service is bound; otherwise the selection
				// is consumed and nothing happens.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case DELETE_DOWNLOADED_FILE:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFile());
					startService(downloadIntent);
				}
				return true;
			case REWIND_PLAYBACK:
				// Rewind seeks the service to 0 and resets the stored position of the playlist's
				// current item. The seek bar and time label are reset only when this screen shows
				// the service's current track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentPlaylistItem = playlist.getCurrentItem();
						if (currentPlaylistItem != null) {
							audioCacheService.setProgress2(currentPlaylistItem.url, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * References to the toggled items are kept here. This lets updateOptionsMenu and
	 * updateMenuVisibility change them later and invalidate the menu only when a visibility really
	 * changes.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto item shows only when the service plays this playlist and its current index is
		// set and differs from the episode on screen. For example, viewing track 3 while track 5
		// plays shows it; viewing track 5 hides it.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(
						activePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// canDownload needs a remote item that is not cached yet. Each menu item then adds its own
		// cache-status test, and without a bound cache service or a playlist all three items are
		// hidden.
		if (downloadAllowed && audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			boolean canDownload = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() &&
					!audioCacheService.isCached(filename)) {
				canDownload = true;
			}

			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(filename));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(filename));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent settingsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);
                return true;
            case R.id.stop:
			{
				if (isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			}
			case R.id.goto_current_track:
				// A missing playlist or a current index of -1 ends in a long toast with the
				// matching message instead of a track change.
				int msg = -1;
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						loadTrack(index);
						return true;
					}
					else {
						msg = R.string.no_current_track;
					}
				}
				else {
					msg = R.string.error_no_playlist;
				}

				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				return true;
			case R.id.download:
				// Same download path as the context menu: a direct call when bound, otherwise a
				// DOWNLOAD intent with autoplay false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentPlaylistItem = playlist.getCurrentItem();
						if (currentPlaylistItem != null) {
							audioCacheService.setProgress2(currentPlaylistItem.url, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			// The share text is the item title plus, in parentheses, whichever of artist, album
			// and short date are present, followed by the URL. For title T, artist A, album B and
			// a date that parses, it becomes "T (A, B, short date) url"; with no artist, album or
			// date it is just "T url".
			case R.id.share:
				String title = null;
				String currentTitle = "";

				title = getTitle().toString();
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						currentTitle = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							currentTitle += " (";
							if (hasArtist) {
								currentTitle += artist;
								if (hasAlbum) {
									currentTitle += ", " + album;
								}

								if (hasDate) {
									final Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										currentTitle += ", " + DateUtils.formatDateTime(this,
												parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								currentTitle += album;
								if (hasDate) {
									final Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										currentTitle += ", " + DateUtils.formatDateTime(this,
												parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								final Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									currentTitle += DateUtils.formatDateTime(this,
											parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							currentTitle += ")";
						}

						currentTitle += " ";

						currentTitle += currentItem.url;
						title = currentTitle;
					}
				}

				// The composed text is wrapped in the listening_to string and offered to any app
				// that accepts plain text through ACTION_SEND.
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by the shared helper's check for the
		// "material" key.
		return activityHelper.check(this,"material");
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast_1626369774_fb17320cfe_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores -1 when no track was ever loaded, so onCreate and onStart then fall back to the
		// launching intent.
		outState.putInt(EXTRA_TRACK, trackIndex);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist comes from the shared playlist manager the first time only. After that, the
		// field keeps whatever the service connection adopted.
		if (playlist == null) {
			playlist = Podcast_1626369774_fb17320cfe_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int trackIndex = -1;
			// A known trackIndex, from a restored state or an earlier start, wins over the intent.
			// For example, after rotation the screen keeps the episode that was open even if the
			// intent named another one.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			}
			else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
			}
		}

		//	Retrieve the default play mode from preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding happens at most once per start/stop cycle because of the requested flags. The
		// START action and player type 2 travel with the bind intent, and BIND_AUTO_CREATE creates
		// the service if it is not running.
		if (!serviceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev5592.app255971.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// This lets downloads continue while the screen is hidden. If the service is still bound,
		// only the cache files are reloaded.
		if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent(
                    "com.mivorio.dev5592.app255971.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
        else if (cacheBound && audioCacheService != null) {
            //	Load the default cache file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626369774_fb17320cfe_cache.dat");
        }

		// Receivers are registered only when their field is null. onStop unregisters them and
		// nulls the fields, so each start/stop cycle registers exactly one of each.
		if (audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
			}
		}

		if (audioCacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}

		// onStop cleared seekBar, so this looks the bar up again and resynchronises it with any
		// service that is already bound.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

        // Requested before the references are cleared below, so the save receives the currently
        // bound cache service, or null if it never connected.
        AudioCacheService.requestCacheSave(this, audioCacheService);

		// Unbinding also resets the requested flags and the service reference. This lets the next
		// onStart bind again and makes every command in between use the intent fallbacks.
		if (serviceBound || audioBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

        // These two views are looked up again lazily. The other cached views, and the listeners
        // set on them, are kept.
        statusText = null;
        seekBar = null;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * The cache service's status wins unless it is NONE or the service is unbound. For example,
	 * DOWNLOADED stays DOWNLOADED, but NONE with a fallback of PLAYING gives PLAYING.
	 */
	private CacheState resolveCacheState(String file, CacheState fallback) {
		CacheState result = (audioCacheService != null) ? audioCacheService.getStatus(file) : CacheState.NONE;
		return (result != CacheState.NONE) ? result : fallback;
	}

	private void applyTint(int tintColor) {
		// -1 is the sentinel for using the toolbar theme's text colour. If the theme has no
		// toolbar_theme attribute, the previous textColor is kept.
		if (tintColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			textColor = tintColor;
		}

		//	Tint the buttons (ImageView)
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN replaces the icon's colour but keeps its shape, so the buttons take exactly
			// the text colour.
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		//	Tint the labels (TextView)
		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(textColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(textColor);
		}
		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(textColor);
		}
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(textColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(textColor);
        }
	}

	@Override
	protected void onToolbarSwatchReady(int baseColor, int titleTextColor) {
		// A base colour of -1 leaves the backgrounds unchanged. A title colour of -1 makes
		// applyTint fall back to the theme colour.
		if (baseColor != -1) {
			toolbarColor = baseColor;
			LinearLayout playbackControl = (LinearLayout) findViewById(R.id.music_controls);
			if (playbackControl != null) {
				playbackControl.setBackgroundColor(toolbarColor);
			}
			LinearLayout titleLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (titleLayout != null) {
				titleLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTint(titleTextColor);
	}

	/**
	 * Single instances of these two listeners are reused, and updateControlButtons swaps them onto
	 * the button row so that a tap there does what the visible icon shows.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playWithType(playerType);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626369774_fb17320cfe");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	private void playWithType(PlayerType type) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service receives this playlist and autoplay before any play intent is sent, so
			// the TRACK_INDEX extra refers to this playlist's items.
			if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
			}

            AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				Intent playIntent = null;
				// Local and bundled items are played directly. A remote item is played directly if
				// cached, streamed if the type is STREAM, and otherwise downloaded for later
				// playback; the remote paths need a bound cache service, and without it the user
				// sees a toast.
				if (!item.isLocal() && !item.isBundled()) {
					if (!item.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							if (audioCacheService.isCached(item.url)) {
								playIntent =
										new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
								// Playback resumes from the bar's current position, in
								// milliseconds; a bar at 65000 makes the service seek to 1:05. The
								// same value is stored in the cache so that reopening the episode
								// restores it.
								int seekTo = getSeekProgress();
								playIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress2(item.url, seekTo);
								CacheState status = CacheState.PLAYING;
								// The label reads STREAMING rather than PLAYING when the service
								// is already streaming this same file.
								if (audioService != null &&
										isCurrentFile(audioService.getCurrentItem().url) &&
										audioService.isStreaming()) {
									status = CacheState.STREAMING;
								}
								setStatusState(status);
								startPlaybackService(playIntent);
							}
							else if (type == PlayerType.STREAM) {
								playIntent = 
										new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								playIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress2(item.url, seekTo);
								CacheState status = CacheState.STREAMING;
								if (audioService != null &&
										isCurrentFile(audioService.getCurrentItem().url) &&
										audioService.isPlayingLocal()) {
									status = CacheState.PLAYING;
								}
								setStatusState(status);
								startPlaybackService(playIntent);
							}
							else if (isDownloadable(item.url)) {
								String filename = item.url;
								if (filename != null && filename.length() > 0) {
									//	Ensure our storage exists and is writeable
									if (StorageUtils.isExternalStorageWritable()) {
										// The position is stored first, so that the next playback
										// can take it up through restoreSavedProgress. A false
										// return from download means it could not start and is
										// reported with a toast.
										audioCacheService.setProgress2(item.url, getSeekProgress());
										final boolean started = audioCacheService.download(filename, true);
										if (!started) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
                    playIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    playIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(item.url, seekTo);
                    }
                    setStatusState(CacheState.PLAYING);

					startPlaybackService(playIntent);
				}
			}
		}
	}

	private boolean shouldAddStreamingOption() {
		CacheState status = getCacheItemState(getCurrentFile());
		// Streaming is offered only when the file is in none of these states. With no cache
		// service the state is NONE, so the option would be offered.
		return !(status == CacheState.STREAMING ||
				status == CacheState.DOWNLOADING ||
				status == CacheState.DOWNLOADED ||
				status == CacheState.PLAYING ||
				status == CacheState.PAUSED);
	}

	private CacheState getCacheItemState(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(filename);
		}
		else {
			return CacheState.NONE;
		}
	}

	private void startPlaybackService(Intent intent) {
		// The service is started as well as bound, so it keeps playing after onStop unbinds. If it
		// is already bound, the seek bar is refreshed at once; otherwise onServiceConnected does
		// this once the connection arrives.
		startService(intent);

		if (!serviceBound) {
            audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}

	private boolean isPlaylistActive() {
		// True when the service holds this playlist, whatever the track; isPlayingCurrentTrack
		// below also requires the service's index to equal trackIndex.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}

	private void pausePlayback() {
		// Acts only on the track shown here. The cache status is set to PAUSED before the PAUSE
		// intent goes to the service.
		if (audioService != null && playlist != null && (
				playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev5592.app255971.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}

		// The empty result when no track is loaded never matches a broadcast, because every
		// filename comparison first demands a non-empty name.
		return "";
	}

	private void updateStatusForFile(String filename) {
		if (audioCacheService != null) {
			setStatusState(audioCacheService.getStatus(filename));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void restoreSavedProgress(String filename) {
		if (audioCacheService != null) {
			int savedProgress = audioCacheService.getProgress(filename);
			// Only a positive saved position is applied; 0 or less leaves the bar and the label as
			// they are.
			if (savedProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedProgress);
					setCurrentTimeText(TimeFormatter.formatMillis(savedProgress));
				}
			}
		}
	}

	//	Saves the service's playback position, if it is on this track, together with the file's status
	private void saveFileProgress(String filename, CacheState status) {
		if (filename != null && audioCacheService != null && playlist != null) {
			int position;
			if (isPlayingCurrentTrack()) {
				position = audioService.getCurrentPosition();
			}
			else {
				position = -1;
			}
			// A position of -1 means no service is bound or it is on another track. In that case
			// only the status is written, and the position stored earlier stays in the cache.
			if (position != -1) {
				audioCacheService.setProgressAndStatus(filename, position, status);
				return;
			}
			audioCacheService.setStatus(filename, status);
		}
	}

	private void updateMenuVisibility() {
		if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible =
				audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (isVisible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private int getSeekProgress() {
		// Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		else {
			return 0;
		}
	}

	private boolean isCurrentFile(String filename) {
		// Null and empty names never match, even when no track is loaded and getCurrentFile
		// returns "".
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
	}

	private boolean isQueuedOrDownloading(String filename) {
		// Each of these three checks reports false while the cache service is unbound, so download
		// and cancel entries stay hidden until it connects.
		if (audioCacheService == null) return false;
		CacheState status = audioCacheService.getStatus(filename);
		return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
	}

	private boolean isDownloading(String filename) {
		if (audioCacheService == null) return false;
		CacheState status = audioCacheService.getStatus(filename);
		return (status == CacheState.DOWNLOADING);
	}

	private boolean isDownloadable(String filename) {
		if (audioCacheService == null) return false;
		CacheState status = audioCacheService.getStatus(filename);
		return !(status == CacheState.QUEUED || status == CacheState.DOWNLOADING
				|| status == CacheState.DOWNLOADED || status == CacheState.PLAYING);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626369774_fb17320cfe_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		Resources r = getResources();
		return r.getStringArray(R.array.activity_000_classes);
	}
	
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags are handled. The service seeks only if it is on this track;
			// otherwise the new position is just shown and stored, and playWithType then reads it
			// from the bar when playback starts.
			if (fromUser && audioService != null) {
				boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (isCurrentTrack) {
					audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormatter.formatMillis(progress));

				if (audioCacheService != null) {
					audioCacheService.setProgress2(getCurrentFile(), progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private void setupSeekBar() {
		// The bar is looked up again on each call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				// With a prepared player on this track, the bar's maximum and position come from
				// the live service, and positionUpdater is started if it plays. Otherwise the
				// maximum set by loadTrack stays, and the position comes from the cache's saved
				// progress.
				if (audioService.isPrepared() && isCurrentTrack) {
					seekBar.setMax(audioService.getDuration());
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration > 0) {
						setTotalTimeText(TimeFormatter.formatMillis(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
				else {
					AudioItem currentItem = null;
					if (playlist != null) {
						currentItem = playlist.getItem(trackIndex);
					}
					if (audioCacheService != null && currentItem != null) {
						int savedProgress = audioCacheService.getProgress(currentItem.url);
						if (savedProgress > 0) {
							seekBar.setProgress(savedProgress);
							setCurrentTimeText(TimeFormatter.formatMillis(savedProgress));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					else {
						seekBar.setProgress(0);
					}
				}
				// The listener and the play/pause buttons are set up only while the service is
				// bound. Before that, the buttons keep their layout defaults.
				seekBar.setOnSeekBarChangeListener(seekBarListener);

				boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
				updateControlButtons(isPlaying);
			}
		}
	}

	private void setCurrentTimeText(String timeString) {
		// Looking the label up here is also what gives the blinker and stopTimeBlink a view to act
		// on.
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(timeString);
		}
	}

	private void loadTrack(int trackIndex) {
		// An index with no item is ignored entirely: trackIndex, the views and the analytics are
		// left untouched.
		if (playlist != null) {
            AudioItem playableItem = playlist.getItem(trackIndex);
			if (playableItem != null) {
				this.trackIndex = trackIndex;
				final String title = playableItem.title;
				final String description = playableItem.description;
				String date = "";
				if (playableItem.date != null && playableItem.date.length() > 0) {
					// A date that parses is shown relative to now, such as 3 days ago. A date that
					// does not parse is shown as raw text, and an empty date hides the row.
					Date parsedDate = DateParser.parse(playableItem.date);
					Date today = new Date();
					if (parsedDate != null) {
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
								today.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = playableItem.date;
					}
				}

                TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The label gets 1-based numbers; index 0 in a 12-item playlist passes 1 and
					// 12 to x_of_y.
					String track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(track);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);
                }

                final String artist = "";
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
                else {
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

				updateStatusForFile(playableItem.url);
                // The download bar stays visible only while this file is downloading, and later
                // PROGRESS broadcasts keep it updated.
                if (getCacheItemState(playableItem.url) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreSavedProgress(playableItem.url);

				// Item durations are in seconds but the bar works in milliseconds. For example,
				// 1800 gives a total text from formatSeconds and a bar maximum of 1800000.
				if (playableItem.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(playableItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(playableItem.duration * 1000);
					}
				}

				updateMenuVisibility();
				updateOptionsMenu();

				// Runs last, so the buttons, blink and status reflect the service's state on top
				// of the cached status set above.
				syncWithService();
				
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);
			}
		}
	}

	private void setStatusState(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
			// STOPPED and READY clear the label. Every other state shows its own label text.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
        }
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

    /**
     * Changes only the items whose visibility differs and invalidates the menu once at the end, so
     * broadcasts can call this often. Its rules match onPrepareOptionsMenu, except that cancel
     * needs DOWNLOADING rather than QUEUED or DOWNLOADING.
     */
    private void updateOptionsMenu() {
        boolean invalidateMenu = false;
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            boolean canDownload = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() &&
                    !audioCacheService.isCached(filename)) {
                canDownload = true;
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = canDownload && isDownloadable(filename);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = canDownload && isDownloading(filename);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }

        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

	private void syncWithService() {
		// Applies the service's current playback state the same way a STATE_CHANGED broadcast
		// would. This lets a freshly loaded track show Playing, Paused, Stopped or buffering
		// without waiting for the next broadcast.
		if (audioService != null) {
			boolean isPlaying = audioService.isPlaying();
			updateControlButtons(isPlaying);
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopTimeBlink();
                CacheState cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
				setStatusState(cacheState);
			}
			else if (state == AudioService.PlaybackState.Paused) {
				startTimeBlink();
                CacheState cacheState = CacheState.PAUSED;
				setStatusState(cacheState);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopTimeBlink();
                CacheState cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                setStatusState(cacheState);
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				stopTimeBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.url))) {
							// Buffering is shown only for a remote item that is not cached. Local
							// and cached files keep their current status.
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void resetProgress() {
		// Clears both the bar and the time label. The time label is reset even if the layout has
		// no seek bar.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateControlButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// Exactly one of play and pause is visible, and a tap on the button row runs the
			// action of the visible icon.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);
				AudioItem currentItem =
					(AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app255971.extra.CURRENT_ITEM");

                // A state change counts for this screen only if it comes with player type 2 and an
                // item is present. That item must be the same as the playlist's current item, and
                // the current index must be the track shown here; any other change resets the
                // progress, shows play and stops the blink.
                boolean isCurrentTrack =
						playerType == 2 &&
						playlist != null &&
						currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem());

				if (isCurrentTrack) {
					updateControlButtons(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					if (state == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopTimeBlink();
                        CacheState cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                        setStatusState(cacheState);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startTimeBlink();
                        CacheState cacheState = CacheState.PAUSED;
                        setStatusState(cacheState);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopTimeBlink();
                        CacheState cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                        setStatusState(cacheState);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.url))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Only a change to Playing can make the goto-current-track item appear or
					// disappear here.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateMenuVisibility();
					}
				}
				else {
					resetProgress();
					updateControlButtons(false);
					stopTimeBlink();
				}
			}
			else if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
				// Positions for other files are ignored. A matching position moves the bar and is
				// also stored, so it survives a restart of the screen.
				if (isCurrentFile(file)) {
					int progress = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress2(file, progress);
					}
				}
			}
			else if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", -1);
				// A new index is loaded only if it differs from the shown one and the service plays
				// this playlist. loadTrack ignores indexes with no item, including -1.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
                    CacheState status = CacheState.ERROR;
					setStatusState(status);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.TOTAL_BYTES", 0);
					// With a known total, bytes are scaled by bytesToProgress into the bar's
					// integer range, and the bar hides once progress reaches the total. A total of
					// 0, meaning unknown, shows only the downloaded byte count.
					if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.bytesToProgress(progressBytes);
						int total = TimeFormatter.bytesToProgress(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					}
					else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
					}
					updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // A cancelled or failed download clears the progress bar and re-evaluates the
                    // download, cancel and delete items. A failure shows the service's message
                    // when it sent one.
                    setStatusState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusState(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateOptionsMenu();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1626369774_fb17320cfe_cache.dat"))) {
					updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename =
					intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename =
					intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike. The progress bar is hidden,
				// the status becomes DOWNLOADED, and the service's position, when it is on this
				// track, is stored with that status.
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateOptionsMenu();

					CacheState status = CacheState.DOWNLOADED;
					setStatusState(status);
					saveFileProgress(filename, status);
				}
			}
			else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(action)) {
				String filename =
					intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// Deleted is shown for 4.5 seconds. After that, the label returns to PLAYING
					// or PAUSED from the service, or else to the cache status of the file.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
                                        CacheState cacheState = CacheState.PLAYING;
										setStatusState(cacheState);
									}
									else if (audioService.isPaused()) {
                                        CacheState cacheState = CacheState.PAUSED;
										setStatusState(cacheState);
									}
									else {
										if (audioCacheService != null) {
                                            CacheState cacheState = audioCacheService.getStatus(getCurrentFile());
											setStatusState(cacheState);
										}
									}
								}
								else {
									if (audioCacheService != null) {
                                        CacheState cacheState = audioCacheService.getStatus(getCurrentFile());
										setStatusState(cacheState);
									}
								}
								updateOptionsMenu();
							}
						}, 4500L);
					}

					Toast.makeText(Podcast_1626369774_fb17320cfe_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename =
					intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    setStatusState(CacheState.CANCELLED);
					updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(action)) {
				String filename =
					intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusState(CacheState.ERROR);
					}
					updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes name the file in the FILE extra rather than FROM_URI. The status
				// name is turned straight into the matching CacheState.
				String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String stateName =
						intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATUS");
					if (stateName != null) {
                        CacheState cacheState = CacheState.valueOf(stateName);
						setStatusState(cacheState);
						updateOptionsMenu();
					}
				}
			}
		}
	}

	//	Makes the current time label blink while playback is paused
    private void startTimeBlink() {
        // Starts blinking even before the time label is looked up; until then the ticks do
        // nothing.
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

	private void stopTimeBlink() {
		// Visibility is forced back on, so a stop that lands in the invisible half of a blink does
		// not leave the time hidden.
		if (timeBlinker != null && timeCurrentText != null) {
            timeBlinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the ad into the same layout that onCreate used.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}
}
