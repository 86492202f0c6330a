/*
 * Shows one podcast episode taken from a shared playlist, with play and pause controls, a seek
 * bar, download and cache status, and context and options menus for playing, streaming,
 * downloading, deleting and sharing. Playback is done by AudioService and cache state by
 * AudioCacheService; onStart binds both and registers three local broadcast receivers, and onStop
 * undoes all of it. trackIndex chooses the playlist item on screen, and loadTrack fills the views
 * from it and then syncs them with the service. Seek positions are stored per URL in the cache
 * service, so a later play can resume from the last position shown.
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

public class Podcast5659_Episode extends MivorioActivity {
	/**
	 * Used only to post the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	/**
	 * Static, so it is shared by every instance; when false, onCreateContextMenu and
	 * onPrepareOptionsMenu leave out the download entries.
	 */
	private static boolean downloadsEnabled = true;
	private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;
	/**
	 * A value of -1 means not yet resolved; onCreate looks it up, and loadTrack uses it to build
	 * the analytics label.
	 */
	int sourceId = -1;
	/**
	 * -1 means no track is shown. onSaveInstanceState saves it under "Track", and onStart uses it
	 * to reload the same item.
	 */
	private int trackIndex = -1;
	/**
	 * Starts with this default and is replaced by applyToolbarColor, which then tints the controls
	 * and time labels with it.
	 */
	private int tintColor = 0xdfffffff;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText, totalTimeText, statusText;
	/**
	 * Set by the ServiceConnection callbacks and cleared in onStop, which unbinds when the matching
	 * flag or its bind-pending flag is set.
	 */
	private boolean audioServiceConnected, cacheServiceConnected;
	private boolean timeBlinkVisible;
	/**
	 * Set before each bindService call so that onStart does not bind a second time while a bind is
	 * still in progress; only onStop clears it.
	 */
	private boolean audioBindPending;
	private boolean cacheBindPending;
	private boolean shareEnabled = true;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Reloaded from PodcastPreferences on every onStart; the play button and context item 15 use
	 * it to pick streaming or downloading.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private int toolbarColor;
	/**
	 * Static and shared by all instances; its answer for the "material" theme decides
	 * isParentReachable.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	@Override
	protected boolean isParentReachable() { return themeChecker.checkTheme(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * On connect, takes the service from the binder; if serviceRef yields null, the connection is
	 * not marked as up. With no playlist yet, it adopts the service's playlist only when it is
	 * non-empty, has player kind 2 and was created by this activity class (exact name or name
	 * fragment), then shows its current track. With a playlist, a matching service playlist
	 * replaces the local one so both share one object. A different playlist is replaced only when
	 * the service is not preparing, playing or paused, so current playback is never cut off.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder s) {
			audioService = (AudioService) ((ServiceBinder) s).serviceRef.get();
			if (audioService == null) return;

			audioServiceConnected = true;
			updateSeekBar();

			if (playlist == null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() > 0 && audioService.getPlayerKind() == 2) {
					String activityName = Podcast5659_Episode.this.getClass().getName();
					if (activityName.equals(p.activityClassName) || activityName.contains(p.activityNameFragment)) {
						playlist = p;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			} else {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.matches(p)) {
						playlist = p;
					} else if (p.playbackState != AudioService.PlaybackState.Preparing &&
							p.playbackState != AudioService.PlaybackState.Playing &&
							p.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// Applies only when the playlist's current index is the track on screen and the
				// service is paused on that same item; it then makes the same timer call
				// syncPlaybackState makes for Paused.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
							stopTimeBlink();
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connect, switches the service to the shared "audio_cache.dat" file and merges
		// "Podcast5659_cache.dat" into it before any status is read. It then shows the cache
		// status for the track on screen. It restores the stored seek position only when the audio
		// service is not on this exact track, because in that case the live position from the
		// player takes priority. Menu visibility is refreshed last, since it depends on cache
		// state.
		public void onServiceConnected(ComponentName className, IBinder s) {
			cacheService = (AudioCacheService) ((ServiceBinder) s).serviceRef.get();
			cacheServiceConnected = true;

			if (cacheService != null) {
				cacheService.switchFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast5659_cache.dat");
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						updateCacheStatus(currentItem.url);
						boolean isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						if (!isCurrentTrack || audioService == null) {
							restoreSeekProgress(currentItem.url);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceConnected = false;
			cacheService = null;
		}
	};

	/**
	 * Each tick applies timeBlinkVisible to the current-time label and then flips it, so the label
	 * alternates between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms through the seek bar for as long as the service is playing. The
	 * loop ends once playback pauses or stops, the service unbinds, or onStop clears seekBar. The
	 * bar and time change only when the service plays this playlist at the track on screen. A
	 * position of 0 or less shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null) return;
			if (audioService == null) return;
			if (!audioService.isPlaying() && !audioService.isPaused()) return;

			boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
			if (samePlaylist && audioService.currentTrackIndex == trackIndex) {
				int currentPos = audioService.getPosition();
				if (currentPos > 0) {
					seekBar.setProgress(currentPos);
					setCurrentTimeText(TimeFormatter.formatTime(currentPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Looks up the view lazily and caches it until onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache service's state for the URL, or defaultState when the service is unbound
	 * or reports NONE. For example, a playing track with no cache entry gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
		if (state == CacheItem.CacheState.NONE) {
			return defaultState;
		}
		return state;
	}

	/**
	 * The value 0xffffffff means no explicit colour: the tint then becomes the contrast colour of
	 * the theme's toolbar colour. If the theme attribute resolves to 0, the previous tint is kept.
	 * Any other value is used as is. The tint is then applied to the play and pause icons and to
	 * every status, time, track and date label that exists in the layout.
	 */
	private void applyToolbarColor(int color) {
		if (color == 0xffffffff) {
			int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int baseColor = ThemeUtils.resolveColor(this, toolbarTheme);
				tintColor = ThemeUtils.getContrastColor(baseColor);
			}
		} else {
			tintColor = color;
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(tintColor);
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) status.setTextColor(tintColor);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(tintColor);
		TextView trackLabel = (TextView) findViewById(R.id.track_text);
		if (trackLabel != null) trackLabel.setTextColor(tintColor);
		TextView dateLabel = (TextView) findViewById(R.id.date_text);
		if (dateLabel != null) dateLabel.setTextColor(tintColor);
	}

	/**
	 * startService is always called first so the service runs apart from the binding. It binds
	 * only when not yet connected; when already connected, the connection callback will not run
	 * again, so the seek bar is refreshed here instead.
	 */
	private void startAudioIntent(Intent serviceIntent) {
		startService(serviceIntent);
		if (!audioServiceConnected) {
			audioBindPending = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Skips an id that is already in the menu, so the several branches in onCreateContextMenu can
	 * add the same entry without making duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, 0, titleResId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label. The view is
	 * looked up again after onStop clears it.
	 */
	private void setStatusText(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Shows free text such as buffering, error and byte-progress messages in place of a state
	 * label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns false when the cache service is unbound. Otherwise it is true for every state except
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example, NONE or CANCELLED return true.
	 */
	private boolean isDownloadable(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return state != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Shows exactly one of the two buttons, and gives the surrounding container the opposite
	 * action, so a tap anywhere on it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Gives the playlist to the service first, so the TRACK_INDEX extra refers to it. The branches
	 * are checked in order. Local or stream-only items play at once. Invalid or non-downloadable
	 * items do nothing. An unbound cache shows a toast. Cached items play. STREAM mode streams. In
	 * any other mode the item is downloaded, if its state allows. Every play sends the seek bar
	 * position as SEEK_TO and also stores it as progress, so playback resumes where the bar is.
	 */
	private void playCurrentTrack(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayRequested(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		// Items that are local or stream-only skip the cache checks below; their status is shown
		// as PLAYING without looking at the cache.
		if ((item.isLocal() || item.isStreamOnly()) ) {
			Intent playIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekPosition);
			if (cacheService != null) {
				cacheService.setProgress2(item.url, seekPosition);
			}
			setStatusText(CacheItem.CacheState.PLAYING);
			startAudioIntent(playIntent);
		} else if (item.isInvalid() || !item.isDownloadable()) {
		} else if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		} else if (cacheService.isCached(item.url)) {
			Intent playIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekPosition);
			cacheService.setProgress2(item.url, seekPosition);
			// When the service reports that it is streaming the file on screen, the status reads
			// STREAMING even though the file is cached; otherwise it reads PLAYING.
			boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming();
			setStatusText(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAudioIntent(playIntent);
		} else if (playerType == PlayerType.STREAM) {
			Intent playIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekPosition);
			cacheService.setProgress2(item.url, seekPosition);
			// In STREAM mode the label is PLAYING only when the service is already playing this
			// file locally; otherwise it is STREAMING.
			boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocal();
			setStatusText(streaming ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAudioIntent(playIntent);
		} else if (!isDownloadable(item.url)) {
		} else {
			String url = item.url;
			if (url != null && url.length() > 0) {
				if (!StorageUtils.isExternalStorageMounted()) {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				} else {
					cacheService.setProgress2(item.url, getSeekPosition());
					if (!cacheService.download(url, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Checks only that the service holds a matching playlist, not which track it is on; the stop
	 * and rewind actions rely on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean isDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * An index with no item (such as -1 or one past the end) leaves the screen and trackIndex
	 * unchanged. A parseable date becomes a relative span at minute resolution; a date that cannot
	 * be parsed is shown as it is. The track label is 1-based: index 2 of 10 items shows the
	 * x_of_y string with 3 and 10. Afterwards it updates the cache status, seek position, menus
	 * and play state for the new track and logs a "Show Track" event.
	 */
	private void loadTrack(int index) {
		if (playlist == null) return;
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		this.trackIndex = index;
		String title = item.title;
		String description = item.description;
		String dateStr = "";
		{
			if (item.date != null && item.date.length() > 0) {
				Date date = DateParser.parse(item.date);
				Date now = new Date();
				if (date != null) {
					dateStr = DateUtils.getRelativeTimeSpanString(
					date.getTime(), now.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					dateStr = item.date;
				}
			}
		}
		String author = "";
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) titleText.setText(title);
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackLabel);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) trackText.setVisibility(View.GONE);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateStr != null && dateStr.length() > 0) {
			if (dateText != null) {
				dateText.setText(dateStr);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) dateText.setVisibility(View.GONE);
		}
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}
		TextView authorHeading = (TextView) findViewById(R.id.artist_heading);
		View authorLine = findViewById(R.id.artist_line);
		TextView authorText = (TextView) findViewById(R.id.artist_text);
		if (author.length() > 0) {
			if (authorHeading != null) authorHeading.setVisibility(View.VISIBLE);
			if (authorLine != null) authorLine.setVisibility(View.VISIBLE);
			if (authorText != null) {
				authorText.setText(author);
				authorText.setVisibility(View.VISIBLE);
			}
		} else {
			if (authorHeading != null) authorHeading.setVisibility(View.GONE);
			if (authorLine != null) authorLine.setVisibility(View.GONE);
			if (authorText != null) authorText.setVisibility(View.GONE);
		}
		updateCacheStatus(item.url);
		// The download progress bar stays only while this track is downloading; any other state
		// hides it.
		if (getCacheStatus(item.url) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreSeekProgress(item.url);
		// The seek bar max is item.duration times 1000, so a duration of 90 gives a max of 90000.
		// A duration of 0 or less leaves the total time and max unchanged.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		updateGotoTrackVisibility();
		updateMenuItems();
		syncPlaybackState();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getLabel(this, this.sourceId) + ")", "Show Track", title);
	}

	/**
	 * Compares the playlist's own current index with the track on screen; it does not consult the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True when the service is bound, holds a matching playlist and is on the track on screen,
	 * whether that track is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty URL never matches, so the "" that getCurrentUrl returns when nothing is
	 * shown cannot match an empty broadcast extra.
	 */
	private boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentUrl());
	}

	private CacheItem.CacheState getCacheStatus(String uri) {
		return cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
	}

	/**
	 * Acts only when the service is on this exact track. The cache status is set to PAUSED before
	 * the PAUSE intent is sent, so a status read right after already shows paused.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns "" when no playlist or item is selected; callers compare against it or pass it to
	 * the cache service.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}
		return "";
	}

	private void updateCacheStatus(String uri) {
		if (cacheService != null) {
			setStatusText(cacheService.getStatus(uri));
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

	/**
	 * Only a stored progress above 0 is applied; 0 or nothing stored leaves the bar where it is.
	 */
	private void restoreSeekProgress(String uri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * The "go to current track" item shows when the service is playing this playlist but the
	 * playlist's current index differs from the track on screen. The menu is invalidated only when
	 * visibility actually changes, to avoid needless rebuilds.
	 */
	private void updateGotoTrackVisibility() {
		if (gotoCurrentItem != null) {
			boolean wasVisible = gotoCurrentItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
			if (wasVisible != shouldBeVisible) {
				gotoCurrentItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Changes only the menu items whose visibility differs and invalidates the menu once at the
	 * end if anything changed. Without a cache service or playlist, all three download items are
	 * hidden. canDownload requires a downloadable item that is not cached yet.
	 * onPrepareOptionsMenu computes the same items again with its own rules whenever the menu is
	 * shown.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (cacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		} else {
			String currentUrl = getCurrentUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean canDownload = currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(currentUrl);
			if (downloadItem != null) {
				boolean shouldShow = canDownload && isDownloadable(currentUrl);
				if (downloadItem.isVisible() != shouldShow) {
					downloadItem.setVisible(shouldShow);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean shouldShow = canDownload && isDownloading(currentUrl);
				if (cancelDownloadItem.isVisible() != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean shouldShow = currentItem != null && currentItem.isDownloadable() && cacheService.isCached(getCurrentUrl());
				if (deleteItem.isVisible() != shouldShow) {
					deleteItem.setVisible(shouldShow);
					invalidate = true;
				}
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Brings the buttons, timer and status in line with the service's current state, using the
	 * same mapping as the STATE_CHANGED broadcast handler. Playing takes its label from the cache
	 * state, falling back to PLAYING, and Stopped falls back to STOPPED. Preparing shows
	 * "buffering" only for a downloadable item that is not cached yet.
	 */
	private void syncPlaybackState() {
		if (audioService == null) return;
		boolean isPlaying = audioService.isPlaying();
		updatePlayPauseButtons(isPlaying);
		AudioService.PlaybackState state = audioService.getState();
		CacheItem.CacheState cacheState;
		String url;
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startTimeBlink();
			url = getCurrentUrl();
			cacheState = resolveCacheStatus(url, CacheItem.CacheState.PLAYING);
			setStatusText(cacheState);
		} else if (state == AudioService.PlaybackState.Paused) {
			stopTimeBlink();
			cacheState = CacheItem.CacheState.PAUSED;
			setStatusText(cacheState);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startTimeBlink();
			url = getCurrentUrl();
			cacheState = resolveCacheStatus(url, CacheItem.CacheState.STOPPED);
			setStatusText(cacheState);
		} else if (state == AudioService.PlaybackState.Preparing) {
			startTimeBlink();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isDownloadable()) {
					boolean isCached = cacheService != null && cacheService.isCached(currentItem.url);
					if (!isCached) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Puts the seek bar at 0 and the time at "0:00" without touching any stored progress.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the view up again, because onStop clears the cached reference. When the service
	 * is prepared on this track, it takes the max and position from the player and starts the
	 * 1-second updater if playing. Otherwise it shows the stored progress for the item, or 0. The
	 * listener is replaced on each call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;
		boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
		boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
		if (audioService.isPrepared() && isCurrentTrack) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			int currentPos = audioService.getPosition();
			if (currentPos > 0) {
				seekBar.setProgress(currentPos);
				setCurrentTimeText(TimeFormatter.formatTime(currentPos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int totalDuration = audioService.getDuration();
			if (totalDuration > 0) {
				setTotalTimeText(TimeFormatter.formatTime(totalDuration));
			} else {
				setTotalTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && currentItem != null) {
				int progress = cacheService.getProgress(currentItem.url);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		// Only drags by the user count. A drag to 30000 calls seekTo(30000) only when the service
		// is on this track, but the value is always stored as the URL's progress, so a later play
		// starts from there.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean samePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
					if (isCurrentTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatTime(progress));
					if (cacheService != null) {
						cacheService.setProgress2(getCurrentUrl(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar s) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar s) {
			}
		});
		// Shows the pause button only when the service is playing this very track; a different
		// track playing still shows play.
		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
	}

	private void stopTimeBlink() {
		// Starts blinkTimer, which makes the current time flash; it is called for the paused
		// state.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void startTimeBlink() {
		// Stops blinkTimer and leaves the time visible. Nothing happens until currentTimeText has
		// been looked up.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast5659_activity_title);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 15:
				PlayerType playerType = playMode;
				playCurrentTrack(playerType);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast5659");
				return true;
			case 14:
				playCurrentTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast5659");
				return true;
			case 11:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Each call takes a new request code, so the system does not treat this as
						// the same PendingIntent as an earlier one and reuse it.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast5659.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						if (cacheService != null) {
							cacheService.startDownload(getCurrentUrl(), false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUrl());
							downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast5659");
					}
				}
				return true;
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case 19:
				// Rewinds the service to 0 and clears the stored progress of the playlist's
				// current item. The seek bar is reset only when the track on screen is the one the
				// service is on.
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUrl());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUrl());
					startService(deleteIntent);
				}
				return true;
			case 16:
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlayingThisPlaylist()) {
					Intent stopIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 18:
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress2(currentItem.url, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast5659_activity_title);
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated layout keep its own id instead of taking the stub's, so
			// later lookups use the layout's ids.
			controlStub.setInflatedId(View.NO_ID);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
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
		if (sourceId == -1) {
			sourceId = AppUtils.getSourceId(this, "com.mivorio.dev5592.app255971.Podcast5659");
		}
		if (savedInstanceState != null) {
			// The restored index is what onStart later uses to reload the same track after
			// recreation.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast5659_PlaylistManager.getLoadedPlaylist();
				loadTrack(trackIndex);
			}
		}
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(0xffffffff);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean canDownload = currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(getCurrentUrl());
			if (canDownload) {
				if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String url = getCurrentUrl();
				CacheItem.CacheState cacheState = cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
				boolean canStream = cacheState != CacheItem.CacheState.STREAMING &&
						cacheState != CacheItem.CacheState.DOWNLOADING &&
						cacheState != CacheItem.CacheState.DOWNLOADED &&
						cacheState != CacheItem.CacheState.PLAYING &&
						cacheState != CacheItem.CacheState.PAUSED;
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isCached(getCurrentUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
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
		return super.onCreateOptionsMenu(menuInflater, menu, true);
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

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist loadedPlaylist = Podcast5659_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUrl());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUrl());
					startService(deleteIntent);
				}
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.goto_current_track: {
				// Shows the playlist's current track when it has one; otherwise it shows a toast
				// saying there is no current track or no playlist.
				int errorResId;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
						break;
					}
					errorResId = R.string.no_current_track;
				} else {
					errorResId = R.string.error_no_playlist;
				}
				Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.preferences: {
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				break;
			}
			case R.id.rewind: {
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress2(currentItem.url, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case R.id.share: {
				// Builds the shared text as the title with an optional parenthetical of author,
				// album and formatted date, followed by the URL. For example, title "Episode",
				// author "Host", no album and a parseable date give "Episode (Host, <date>)
				// <url>". With no playlist or no track shown, the activity title is shared instead.
				String albumName;
				String trackTitle;
				Date date;

				String artistName = "";
				albumName = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						trackTitle = currentItem.title;
						String trackArtist = currentItem.author;
						String trackAlbum = currentItem.album;
						String trackDate = currentItem.date;
						boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
						boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
						boolean hasDate = trackDate != null && trackDate.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							trackTitle += " (";
							if (hasArtist) {
								trackTitle += trackArtist;
								if (hasAlbum) {
									trackTitle += ", " + trackAlbum;
								}
								if (hasDate && (date = DateParser.parse(trackDate)) != null) {
									trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasAlbum) {
								trackTitle += trackAlbum;
								if (hasDate && (date = DateParser.parse(trackDate)) != null) {
									trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasDate && (date = DateParser.parse(trackDate)) != null) {
								trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							trackTitle += ")";
						}
						artistName = trackTitle + " ";
						artistName += currentItem.url;
					}
					trackTitle = currentItem != null ? artistName : albumName;
				} else {
					trackTitle = albumName;
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, trackTitle));
				startActivity(shareIntent);
				break;
			}
			case R.id.stop: {
				if (isPlayingThisPlaylist()) {
					Intent stopIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
					break;
				}
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentItem.setVisible(false);
			} else {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
		}
		if (!downloadsEnabled || cacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String currentUrl = getCurrentUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean canDownload = currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(currentUrl);
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(currentUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && cacheService.isCached(getCurrentUrl()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast5659_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			int index;
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null &&
						((index = intent.getIntExtra("TRACK_INDEX", -1)) != -1)) {
					loadTrack(index);
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceConnected && !audioBindPending) {
			audioBindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceConnected && !cacheBindPending) {
			cacheBindPending = true;
			Intent cacheIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceConnected && cacheService != null) {
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast5659_cache.dat");
		}
		IntentFilter filter;
		if (audioReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestCacheSave(this, cacheService);
		if (audioServiceConnected || audioBindPending) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheServiceConnected || cacheBindPending) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	final class PauseClickListener implements View.OnClickListener {
		PauseClickListener() {
		}

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Uses the play mode read from preferences in onStart, then logs a play event.
		 */
		PlayClickListener() {
		}

		@Override
		public void onClick(View v) {
			playCurrentTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast5659");
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != 0xffffffff) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) header.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(textColor);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Every branch acts only when the broadcast's URI is the URL on screen, so events for
		 * other episodes are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String fromUri;
			String message;
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast5659_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			} else if (("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(action)) || "com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Besides updating the UI, it marks the URL DOWNLOADED in the cache. The service's
				// current position is stored with it when the audio service is playing or paused
				// on this track; otherwise only the status is set.
				fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						int progress2 = isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
						if (progress2 != -1) {
							cacheService.setItemStatusWithProgress(fromUri, progress2, CacheItem.CacheState.DOWNLOADED);
						} else {
							cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				// Shows a "deleted" message, then after 4500 ms puts back a status from playback
				// (playing or paused) or else from the cache state, and refreshes the menus.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentUrl()));
									}
								} else if (cacheService != null) {
									setStatusText(cacheService.getStatus(getCurrentUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast5659_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					message = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This branch reads the file from the FILE extra rather than FROM_URI. valueOf
				// needs an exact CacheState constant name and throws IllegalArgumentException for
				// any other string.
				fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					message = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATUS");
					if (message != null) {
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(message);
						setStatusText(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors service broadcasts onto this screen. A state change is applied only when it has
		 * player type 2, the playlist's current index is the track on screen and the broadcast
		 * item is the same as that item. Any other state change resets the controls to idle.
		 * Position updates for the file on screen move the bar and are stored as progress. A track
		 * change from the service loads the new track when the service plays this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);
				AudioItem intentCurrentItem = intent.getParcelableExtra("com.mivorio.dev5592.app255971.extra.CURRENT_ITEM");
				if (playerType != 2 || playlist == null || intentCurrentItem == null ||
						playlist.getCurrentIndex() != trackIndex ||
						!intentCurrentItem.isSameAs(playlist.getCurrentItem())) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startTimeBlink();
					return;
				}
				// The STATE extra must be an exact PlaybackState constant name, or valueOf throws
				// IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
				CacheItem.CacheState cacheState;
				String url;
				if (state == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					startTimeBlink();
					url = getCurrentUrl();
					cacheState = resolveCacheStatus(url, CacheItem.CacheState.PLAYING);
					setStatusText(cacheState);
					if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
						updateGotoTrackVisibility();
					}
				} else if (state == AudioService.PlaybackState.Paused) {
					stopTimeBlink();
					cacheState = CacheItem.CacheState.PAUSED;
					setStatusText(cacheState);
				} else if (state == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					startTimeBlink();
					url = getCurrentUrl();
					cacheState = resolveCacheStatus(url, CacheItem.CacheState.STOPPED);
					setStatusText(cacheState);
				} else if (state == AudioService.PlaybackState.Preparing) {
					startTimeBlink();
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null && currentItem.isDownloadable()) {
							boolean isCached = cacheService != null && cacheService.isCached(currentItem.url);
							if (!isCached) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			} else if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(action)) {
				String posFile = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
				if (isCurrentFile(posFile)) {
					int position = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (cacheService != null) {
						cacheService.setProgress2(posFile, position);
					}
				}
			} else if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1, which loadTrack ignores because no item exists at that
				// index.
				int newIndex = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex && isPlayingThisPlaylist()) {
					loadTrack(newIndex);
				}
			} else if ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(action) && audioService != null) {
				setStatusText(CacheItem.CacheState.ERROR);
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Tracks the download of the file on screen. With a known total, it shows both sizes and
		 * sets the bar from formatBytes of each value; the bar stays visible while progress is
		 * below the total and hides once they are equal. With an unknown total of 0, only the
		 * downloaded size is shown. Cancel and error messages hide the bar and refresh the menus.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String errorMessage;
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.TOTAL_BYTES", 0);
					if (total > 0) {
						String progressText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressText);
						int progressValue = TimeFormatter.formatBytes(progress);
						int totalValue = TimeFormatter.formatBytes(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressText = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressText);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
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
}
