/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download or
 * delete it. onCreate inflates the playback controls, and onStart loads the playlist, shows the
 * track, binds AudioService and AudioCacheService, and registers three local broadcast receivers.
 * onStop saves the cache and undoes each of those steps. The shared state is playlist, trackIndex
 * and the two service references, which are null until a connection callback fills them. Every
 * status, menu and seek-bar update checks whether the service's playlist and track match the shown
 * one before touching the UI.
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
 * Overrides the base activity's hooks for layout, toolbar tinting, analytics and parent
 * navigation, and keeps all playback state in the fields declared further down.
 */
public class Podcast26063_Episode extends MivorioActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart runs, because onStart registers all three receivers through
		// this manager and onStop unregisters them through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast26063_activity_title);
		
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// -1 equals View.NO_ID, which makes the inflated view keep whatever id its own layout
			// gives it instead of taking a new one from the stub.
			controlsStub.setInflatedId(-1);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// The button fields are null on a new instance. The lookup result is cached so that
		// updatePlayPauseButtons can reuse it; that method does the same lazy lookup in case it
		// runs first.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the view makes a long press open the menu built by onCreateContextMenu.
			// The pause button and the buttons container are registered the same way below.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
		{
			buttonsView = (View)findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// Resolved only once. showTrack uses it to get the podcast title for its analytics event.
		if (podcastId == -1)
		{
			podcastId = AppUtils.getIdForClass(this, "com.mivorio.dev5592.app255971.Podcast26063");
		}
		
		// The "Track" key is written by onSaveInstanceState. On a new instance playlist is still
		// null at this point, so the restored index is shown later by onStart, which calls
		// showTrack whenever trackIndex is not -1.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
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
				// The index defaults to -1 when the extra is absent. showTrack changes nothing
				// when the playlist has no item for the index it is given.
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26063_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same load into the same layout.
		AdLoader.load(this, adLayout);
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front,
		// even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes applyTint take the tint from the toolbar theme until onToolbarSwatchReady
		// supplies a text color.
		applyTint(-1);
	}
	
	/**
	 * The result is cached in seekBar. onStop sets that field back to null, so the first call
	 * after a restart looks the view up again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar); 
		}
		return seekBar;
	}
	
	/**
	 * The cache's record takes priority over the fallback, and the fallback is used only when the
	 * record is NONE or no cache service is bound. For example, with fallback PLAYING, a file the
	 * cache reports as DOWNLOADED shows DOWNLOADED, while an unknown file shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String filePath, CacheItem.CacheState fallbackState)
	{
		CacheItem.CacheState cacheState;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getStatus(filePath);
		}
		else
		{
			cacheState = CacheItem.CacheState.NONE;
		}
		if (cacheState == CacheState.NONE)
		{
			cacheState = fallbackState;
		}
		return cacheState;
	}
	
	/**
	 * A color of -1 means no swatch is available, so the backgrounds are left alone. A textColor
	 * of -1 is passed on, and applyTint then falls back to the theme tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyTint(textColor);
	}

	/**
	 * With -1 the tint is read from the toolbar_theme attribute. If that attribute resolves to
	 * resource 0, tintColor keeps its previous value, which starts as the field initialiser. The
	 * result is applied to both button icons and to all five text views.
	 */
	private void applyTint(int textColor)
	{
		if (textColor == -1)
		{
			int tintResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (tintResId != 0)
			{
				tintColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, tintResId));
			}
		}
		else
		{
			tintColor = textColor;
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			// SRC_IN replaces the icon's colors with the tint while keeping the icon's alpha
			// shape, so the glyph takes exactly the tint color.
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(tintColor);
		}

		TextView statusText2 = (TextView)findViewById(R.id.status_text);
		if (statusText2 != null)
		{
			statusText2.setTextColor(tintColor);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(tintColor);
		}

		TextView titleText = (TextView)findViewById(R.id.track_text);
		if (titleText != null)
		{
			titleText.setTextColor(tintColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(tintColor);
		}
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
	
	/**
	 * Returns without doing anything when the shown index is not valid in the playlist. Otherwise
	 * the playlist is pushed to a bound service first, and then one of four routes is chosen.
	 * Streaming or local items play directly. Cached remote items play from the cache. Uncached
	 * remote items stream when playerType is STREAM and are downloaded otherwise. Each play route
	 * sends a PLAY intent carrying the track index, player type 2 and the seek bar position.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				// 2 is the player type this activity sends in every intent. AudioServiceReceiver
				// and onServiceConnected use it to recognise events and playlists as belonging to
				// this activity.
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isStreaming() || item.isLocalFile())
				{
					Intent playIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
					// The seek bar holds milliseconds (showTrack sets its max to duration * 1000),
					// so a bar left at 90000 makes the service start 90 seconds in. The same value
					// is stored as the item's saved progress so it survives a restart.
					int progress = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", progress);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress2(item.uri, progress);
					}
					setStatusState(CacheState.PLAYING);
					startAudioIntent(playIntent);
				}
				else
				{
					// Unavailable items, and items that are neither streaming, local nor remote,
					// are ignored without any message.
					if (item.isUnavailable() || !item.isRemote())
					{
						return;
					}
					if (audioCacheService != null)
					{
						if (audioCacheService.isCached(item.uri))
						{
							Intent playIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
							int progress = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", progress);
							audioCacheService.setProgress2(item.uri, progress);
							CacheState cacheState = CacheState.PLAYING;
							if (audioService != null)
							{
								// When the service is already streaming this same file, the status
								// keeps saying STREAMING even though a cached copy exists, because
								// the service keeps its current source.
								if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
								{
									cacheState = CacheState.STREAMING;
								}
							}
							setStatusState(cacheState);
							startAudioIntent(playIntent);
						}
						else if (playerType == PlayerType.STREAM)
						{
							Intent playIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
							int progress = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", progress);
							audioCacheService.setProgress2(item.uri, progress);
							CacheState cacheState = CacheState.STREAMING;
							if (audioService != null)
							{
								// The reverse case: the service is already playing this file from
								// local storage, so the status says PLAYING rather than STREAMING.
								if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
								{
									cacheState = CacheState.PLAYING;
								}
							}
							setStatusState(cacheState);
							startAudioIntent(playIntent);
						}
						else
						{
							// Download route. canDownload rejects files that are queued,
							// downloading, downloaded or playing, so a repeated tap does not queue
							// a second download.
							if (!canDownload(item.uri))
							{
								return;
							}
							String fromUri = item.uri;
							if (fromUri == null || fromUri.length() <= 0)
							{
								return;
							}
							if (StorageUtils.isMounted())
							{
								// The seek position is saved against the uri before the download
								// starts, so the saved progress matches the bar once the file
								// arrives.
								audioCacheService.setProgress2(item.uri, getSeekPosition());
								if (!audioCacheService.download(fromUri, true))
								{
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The service is started first so that it keeps running after an unbind, and it is bound only
	 * if not already bound. When a bind is needed, onServiceConnected later calls updateSeekBar.
	 * When already bound, the seek bar is refreshed here at once. audioBindRequested makes onStop
	 * unbind even if the connection never completed.
	 */
	private void startAudioIntent(Intent playIntent)
	{
		startService(playIntent);
		if (!audioServiceBound)
		{
			audioBindRequested = true;
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Checks the id before adding, so an id already in the menu is never added a second time.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * When either the cache service or the playlist is missing, the menu shows only the header.
	 * Remote uncached items get download, cancel, stream, pause and stop entries according to
	 * their cache state. Any other item gets play, pause and stop according to the service state.
	 * Rewind and delete are added last for any item that qualifies.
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
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile()))
			{
				if (downloadsEnabled)
				{
					if (canDownload(getCurrentFile()))
					{
						addMenuItem(menu, CTX_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CTX_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, CTX_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				String filePath = getCurrentFile();
				boolean canStream = false;
				if (audioCacheService != null)
				{
					CacheState cacheStatus = audioCacheService.getStatus(filePath);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused. For example, NONE or QUEUED
					// offers Stream, and DOWNLOADED does not.
					canStream = cacheStatus != CacheState.STREAMING && cacheStatus != CacheState.DOWNLOADING && cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING && cacheStatus != CacheState.PAUSED;
				}
				if (canStream)
				{
					addMenuItem(menu, CTX_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null)
			{
				// With no bound service, isPlayingCurrentTrack returns false, so the condition is
				// true and only Play is added; the isPlaying call is short-circuited and never
				// runs.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered only when the bar has moved past 0. The check reads the cached
			// seekBar field directly, which is null after onStop until some method looks the view
			// up again.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, CTX_MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentFile()))
			{
				addMenuItem(menu, CTX_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Cases that return true end here. Stream, play, and download-and-play with a valid item break
	 * out of the switch instead, and fall through to the shared analytics event below.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case CTX_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// Each download-and-play gets a new notification id from IdGenerator. The
					// PendingIntent built with it is handed to the cache, which uses it to start
					// playback once the file is complete.
					int notificationId = IdGenerator.next();
					PendingIntent playIntent = Podcast26063.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, notificationId);
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
					}
					else
					{
						// With no bound cache service the request goes as a DOWNLOAD intent. Its
						// extras carry the uri, the autoplay flag and the PendingIntent, which is
						// what the bound path passes as direct arguments.
						Intent downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", playIntent);
						startService(downloadIntent);
					}
					break;
				}
			}
			return true;
		case CTX_MENU_DOWNLOAD:
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentFile(), false);
			}
			else
			{
				Intent downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case CTX_MENU_CANCEL_DOWNLOAD:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case CTX_MENU_STREAM:
			startPlayback(PlayerType.STREAM);
			break;
		case CTX_MENU_PLAY:
			startPlayback(playerType);
			break;
		case CTX_MENU_DELETE:
			if (audioCacheService != null)
			{
				audioCacheService.deleteCachedFile(getCurrentFile());
			}
			else
			{
				Intent deleteIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}
			return true;
		case CTX_MENU_PAUSE:
			if (isPlayingCurrentTrack())
			{
				pausePlayback();
			}
			return true;
		case CTX_MENU_STOP:
			// STOP is sent only when the service holds this activity's playlist, so playback
			// started from another playlist is not stopped from here.
			if (isPlaylistActive())
			{
				Intent stopIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case CTX_MENU_REWIND:
			if (isPlaylistActive())
			{
				// Seeks the service to 0 and clears the saved progress of the playlist's current
				// item. The seek bar and time label are reset only when the service is on the
				// shown track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						audioCacheService.setProgress2(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		// Reached only from the cases that break: stream, play, and download-and-play with a valid
		// item. All three are recorded as a Play event.
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast26063");
		return true;
	}

	/**
	 * Runs only when the service is on this playlist and track, so the pause button cannot pause a
	 * different episode. The cache entry is marked PAUSED before the PAUSE intent goes out.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Returns false when no cache service is bound. Otherwise any status apart from QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING allows a download; for example NONE, PAUSED and
	 * CANCELLED all return true.
	 */
	private boolean canDownload(String filePath)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheItem.CacheState cacheStatus = audioCacheService.getStatus(filePath);
		if (cacheStatus != CacheState.QUEUED && cacheStatus != CacheState.DOWNLOADING && cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Used by the context menu and onPrepareOptionsMenu to decide whether cancel is shown.
	 * updateMenuItems uses isDownloading instead.
	 */
	private boolean isQueuedOrDownloading(String filePath)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheItem.CacheState cacheStatus = audioCacheService.getStatus(filePath);
		if (cacheStatus == CacheState.QUEUED || cacheStatus == CacheState.DOWNLOADING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * True only for DOWNLOADING; a queued file returns false. updateMenuItems uses this for the
	 * cancel item's visibility.
	 */
	private boolean isDownloading(String filePath)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheItem.CacheState cacheStatus = audioCacheService.getStatus(filePath);
		if (cacheStatus == CacheState.DOWNLOADING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whichever track it is on.
	 * Stop and rewind use this check.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Stricter than isPlaylistActive: the service's trackIndex must also equal the shown index.
	 */
	private boolean isPlayingCurrentTrack()
	{
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
		{
			return true;
		}
		return false;
	}

	/**
	 * Compares the playlist's own current index with the shown track and does not consult the
	 * service at all.
	 */
	private boolean isCurrentTrackSelected()
	{
		if (playlist != null && playlist.getCurrentIndex() == trackIndex)
		{
			return true;
		}
		return false;
	}

	/**
	 * The four looked-up items are kept in fields so that onPrepareOptionsMenu, updateMenuItems
	 * and updateGoToCurrentTrackItem can toggle their visibility later without inflating the menu
	 * again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled)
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
		
		// Passes the inflater and true on to the base class's three-argument overload, and returns
		// that overload's result.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Share and preferences break out of the switch to launch the intent held in i. Every other
	 * case returns directly, so i is assigned on every path that reaches startActivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;
	    switch (item.getItemId())
	    {
	        case R.id.share:
            {
	    		String title = "";
            	
            	// Used as the shared text when the playlist or the item is missing.
            	String sharedText = getTitle().toString();
	    		
            	if (playlist != null)
                {
            		AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null)
            		{
            			title = audioItem.title;
            			String author = audioItem.author;
            			String artist = audioItem.artist;
            			String date = audioItem.date;
            			
            			boolean hasAuthor = author != null && author.length() > 0;
            			boolean hasArtist = artist != null && artist.length() > 0;
            			boolean hasDate = date != null && date.length() > 0;
            			
            			// Builds "title (author, artist, date) uri", leaving out any part that is
            			// absent. For example, title "Ep 1" with author "A", no artist, and a date
            			// that parses gives "Ep 1 (A, <abbreviated date>) uri". A date that
            			// DateParser cannot parse is dropped, and when the date was the only part
            			// present the parentheses stay empty: "Ep 1 () uri".
            			if (hasAuthor || hasArtist || hasDate)
            			{
            				title += " (";
            				if (hasAuthor)
            				{
            					title += author;
            					if (hasArtist)
            					{
            						title += ", " + artist;
            					}
            					if (hasDate)
            					{
            						Date parsedDate = DateParser.parse(date);
            						if (parsedDate != null)
            						{
            							title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            						}
            					}
            				}
            				else if (hasArtist)
            				{
            					title += artist;
            					if (hasDate)
            					{
            						Date parsedDate = DateParser.parse(date);
            						if (parsedDate != null)
            						{
            							title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            						}
            					}
            				}
            				else if (hasDate)
            				{
            					Date parsedDate = DateParser.parse(date);
            					if (parsedDate != null)
            					{
            						title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            					}
            				}
            				title += ")";
            			}
            			title += " " + audioItem.uri;
            			sharedText = title;
            		}
                }
	    		
            	i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // The built text is wrapped in the listening_to format string before it is sent.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText));
                break;
            }
	        case R.id.rewind:
            {
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress2(currentItem.uri, 0);
						}
					}
          
          			if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
	        case R.id.stop:
            {
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}
	        case R.id.download:
            {
	        	if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
					
					startService(downloadIntent);
				}
				return true;
			}
	        case R.id.delete:
            {
	        	if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			}
	        case R.id.cancel_download:
            {
	        	if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			// Jumps to the playlist's current index when one is set. Otherwise it shows a toast,
			// choosing the message by whether a playlist exists at all.
			case R.id.goto_current_track:
			{
				int message = 0;
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
						return true;
					}
					message = R.string.no_current_track;
				}
				else
				{
					message = R.string.error_no_playlist;
				}
				
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				
				return true;
			}
	        case R.id.preferences:
            {
	            i = new Intent(this, PodcastPreferences.class);
	            break;
	        }
	        default:
            {
	    		return super.onOptionsItemSelected(item);
	        }
	    }

	    startActivity(i);
	
	    return true;
    }
	
	/**
	 * The "go to current track" item is shown only when the service holds this playlist, the
	 * playlist has a current index, and that index differs from the shown track. Without a
	 * playlist or a bound service it is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				goToCurrentTrackItem.setVisible(false);
			}
		}
		
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String filePath = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel are limited to remote, uncached items; delete to remote, cached ones.
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(filePath);
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(canDownload && canDownload(filePath));
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(filePath));
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(filePath));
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
	
	/**
	 * finish is called before the base handling, so the activity closes even when the base class
	 * would normally navigate somewhere else.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast26063_activity_title);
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
	 * Whether the parent screen is reachable depends only on the "material" theme check, done
	 * through the shared static ThemeChecker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.checkTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	private static ThemeChecker themeChecker = new ThemeChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource rather than being written in
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * -1 means no track is shown. showTrack changes it, and only ever to an index the playlist
	 * returns an item for.
	 */
	private int trackIndex = -1;
	/**
	 * STREAM is only the starting value; onStart replaces it with the user's default play mode
	 * from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service is read through get(). When
			// get() returns null nothing changes, and audioServiceBound stays false.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.service.get();
			if (audioService == null)
				return;
			audioServiceBound = true;
			
			// Refreshes the seek bar right after binding, because the live position and duration
			// are only readable once the service is known.
			updateSeekBar();
			
			if (playlist != null)
			{
				// Synchronize the current playlist, retrieving any new playlist from the service
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					// The audio service has no playlist or is empty - assign current one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// Already have a playlist assigned
					if (playlist.isSameAs(currentPlaylist))
					{
						// We are already attached to the same playlist, swap for the instance from the audio service
						playlist = currentPlaylist;
					}
					else
					{
						// The audio service holds a different playlist; leave it alone if it is preparing, playing or paused
						if (currentPlaylist.state != AudioService.PlaybackState.Preparing && currentPlaylist.state != AudioService.PlaybackState.Playing && currentPlaylist.state != AudioService.PlaybackState.Paused)
						{
							// The service's playlist is idle - replace it with the current one
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				
				// The service's playlist may have just changed, so the options menu is rebuilt to
				// recompute the visibility of "go to current track".
				supportInvalidateOptionsMenu();
				
				// If the service is paused on the shown track and holds the same item, the time
				// text starts blinking, matching what a Paused state broadcast would do.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					final AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
					{
						startBlink();
					}
				}
			}
			else
			{
				// If there is no playlist in this activity, try to retrieve it from the audio service
				// if it is a podcast playlist that matches this activity
				Playlist currentPlaylist = audioService.getPlaylist();
				// A playlist is taken over only if the service is using player type 2, which is
				// the value this activity sends. It must also name this activity's class exactly,
				// or give a hint contained in the class name.
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String className = getClass().getName();
					if (className.equals(currentPlaylist.className) || className.contains(currentPlaylist.classNameHint))
					{
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears both fields so that every check on audioService treats the service as gone
			// until it reconnects.
			audioServiceBound = false;
			audioService = null;
		}
	};
	private boolean audioServiceBound = false;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// cacheServiceBound is set before the null check on the service, so onStop unbinds in
			// either case.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.service.get();
			cacheServiceBound = true;
			
			if (audioCacheService != null)
			{
				// switchFile is called with the shared file name before loadAndMerge with this
				// podcast's file. onStart repeats the same pair when the service is already bound,
				// and the LOADED broadcast refreshes the menu for either name.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast26063_cache.dat");
				
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateStatusForFile(item.uri);

						// Restore progress if not current file
						boolean isPlayingCurrentFile = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						// When the service is on this track, updateSeekBar shows the live
						// position, so the saved progress is applied only when it is not.
						if (!isPlayingCurrentFile)
						{
							restoreProgress(item.uri);			
						}
					}
					
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	private boolean cacheServiceBound = false;
	/**
	 * The two requested flags are set as soon as bindService is called, so onStart does not bind
	 * twice while a connection is pending. onStop clears them after unbinding.
	 */
	private boolean audioBindRequested;
	private boolean cacheBindRequested;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A null receiver means it is not registered. onStart registers a receiver only when its field
	 * is null, and onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	// Menu items
	private MenuItem cancelDownloadItem;
	private MenuItem downloadItem;
	private MenuItem deleteItem;
	private MenuItem goToCurrentTrackItem;
	
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Flipped on each blinker tick and used as the visibility for the next tick.
	 */
	private boolean timeBlinkOn;
	
	/**
	 * Taken from Podcast26063_PlaylistManager. onServiceConnected may swap it for the service's
	 * own instance when the two are isSameAs.
	 */
	private Playlist playlist;
	
	/**
	 * Each branch reacts only when the broadcast's uri equals getCurrentFile(), so events for
	 * other episodes are ignored. The exception is LOADED, which is keyed by cache file name
	 * instead.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(action))
			{
				String loadedFilename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
				if (loadedFilename != null && (loadedFilename.equals("audio_cache.dat") || loadedFilename.equals("Podcast26063_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String localPlay = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (localPlay != null && localPlay.length() > 0)
				{
					if (localPlay.equals(getCurrentFile()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String localPlay = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (localPlay != null && localPlay.length() > 0)
				{
					if (localPlay.equals(getCurrentFile()))
					{
						hideDownloadProgress();
						updateMenuItems();
						setStatusState(CacheItem.CacheState.DOWNLOADED);
						
						if (audioCacheService != null && playlist != null)
						{
							// -1 marks "no live position". When the service is on this track, its
							// position is stored with the DOWNLOADED status; for example a
							// position of 120000 gives setItemStatusWithProgress(uri, 120000,
							// DOWNLOADED). Otherwise only the status is set.
							int progress = -1;
							if (isPlayingCurrentTrack())
							{
								progress = audioService.getPosition();
							}
							if (progress != -1)
							{
								audioCacheService.setItemStatusWithProgress(localPlay, progress, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(localPlay, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(action))
			{
				String deletedFilePath = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (deletedFilePath != null && deletedFilePath.length() > 0 && deletedFilePath.equals(getCurrentFile()))
				{
					// The "deleted" text stays for 4500 ms. After that the status is recomputed: a
					// playing or paused service wins, and otherwise the cache's own status for the
					// file is shown.
					setStatusText(context.getString(R.string.status_deleted));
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
									{
										setStatusState(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusState(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										setStatusState(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								else if (audioCacheService != null)
								{
									setStatusState(audioCacheService.getStatus(getCurrentFile()));
								}
								
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast26063_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String localPlay = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (localPlay != null && localPlay.length() > 0)
				{
					if (localPlay.equals(getCurrentFile()))
					{
						setStatusState(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(action))
			{
				String localPlay = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (localPlay != null && localPlay.length() > 0)
				{
					if (localPlay.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusState(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filePath = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
				if (filePath != null && filePath.length() > 0)
				{
					if (filePath.equals(getCurrentFile()))
					{
						String statusString = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATUS");
						if (statusString != null)
						{
							// The extra must be the exact name of a CacheState constant; valueOf
							// throws IllegalArgumentException for any other non-null string.
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusString);
							setStatusState(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Playback events are applied only when they concern the shown track. Position updates also
	 * update the saved progress, and track changes move the screen along with the service.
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
				
				boolean handleEvent = false;
				
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app255971.extra.CURRENT_ITEM");
				
				// An event is handled only when it comes from player type 2, the playlist's
				// current index is the shown track, and the broadcast item isSameAs the playlist's
				// current item. Any other STATE_CHANGED resets the controls to the idle look.
				if (playerType == 2)
				{
					if (playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
					{
						handleEvent = true;
					}
				}
				
				if (handleEvent && playlist != null)
				{
					// The STATE extra must be a PlaybackState constant name, or valueOf throws.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					
					CacheItem.CacheState cacheState;
					if (playbackState == PlaybackState.Playing)
					{
						updateSeekBar();
						stopBlink();
						cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
					}
					else if (playbackState == PlaybackState.Paused)
					{
						startBlink();
						cacheState = CacheItem.CacheState.PAUSED;
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						resetProgress();
						stopBlink();
						cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						stopBlink();
						AudioItem playlistCurrentItem = playlist.getItem(trackIndex);
						if (playlistCurrentItem != null && playlistCurrentItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(playlistCurrentItem.uri)))
						{
							setStatusText(getString(R.string.buffering));
						}
						return;
					}
					else
					{
						return;
					}
					
					setStatusState(cacheState);
					
					// Only a transition to Playing refreshes the "go to current track" item, since
					// that is when the service's track becomes the one to jump to.
					PlaybackState newState = PlaybackState.valueOf(state);
					if (newState == PlaybackState.Playing)
					{
						updateGoToCurrentTrackItem();
					}
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILE");
				// Updates both the bar and the cache's saved progress, so a later visit restores
				// the same position even if the activity stops mid-episode.
				if (isCurrentFile(file))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					
					if (audioCacheService != null)
					{
						audioCacheService.setProgress2(file, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local shadows the field, which is why the comparison below names the field
				// through the outer instance.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", -1);
				// Reloading is skipped when the broadcast names the track already shown, or when the
				// service plays another playlist.
				if (trackIndex != Podcast26063_Episode.this.trackIndex && isPlaylistActive())
				{
					showTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(action))
			{
				// Shows ERROR only while the service is bound. The broadcast carries no file, so
				// it is not checked against the shown track.
				if (audioService != null)
				{
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * A null or empty file never matches, even though getCurrentFile returns an empty string when
	 * no item is shown.
	 */
	private boolean isCurrentFile(String file)
	{
		return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
	}
	
	/**
	 * Starting tint, kept when the theme lookup in applyTint finds no resource.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;
	
	/**
	 * Single shared instances: updatePlayPauseButtons swaps which of the two is attached to
	 * buttonsView as the playing state changes.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Uses the user's default play mode, so a tap either streams or downloads an uncached
			// remote item, as startPlayback decides.
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast26063");
		}
	}
	
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Only PROGRESS, CANCELLED and ERROR are handled, and each only for the shown file. Cancel and
	 * error both hide the progress bar and refresh the menu.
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
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						long progress = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev5592.app255971.extra.TOTAL_BYTES", 0);
						// When the total is known, the status shows "x of y" and the progress bar
						// is driven in kilobytes, because ProgressBar takes int values while the
						// byte counts are long. When the total is unknown (0), only the byte count
						// is shown and the bar is not touched.
						if (total > 0)
						{
							setStatusText(TimeFormatter.formatProgressBytes(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							int progressKb = TimeFormatter.toKilobytes(progress);
							int totalKb = TimeFormatter.toKilobytes(total);
							
							setProgressBar(progressKb, totalKb);
						}
						else
						{
							setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						setStatusState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusState(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Only positive saved positions are applied. A saved 0 or a negative value leaves the bar and
	 * time label as they were.
	 */
	private void restoreProgress(String file)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(file);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The bar stays visible only while progress is below the total. For example, 500 of 1000 KB
	 * shows it, and 1000 of 1000 hides it.
	 */
	private void setProgressBar(int progressKb, int totalKb)
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setMax(totalKb);
			downloadProgress.setProgress(progressKb);
			downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
		}
	}

	private void setStatusText(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentFile
	 * and the receivers' length checks stop an empty uri from ever matching that value.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * STOPPED and READY clear the text, so an idle episode shows no status. Every other state
	 * shows its own label.
	 */
	private void setStatusState(CacheItem.CacheState cacheState)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Created on the activity's thread when the instance is built. The DELETED branch uses it to
	 * post its delayed status refresh.
	 */
	private final Handler handler = new Handler();
	// Toggles the current time text on each tick while blinking
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Does nothing until setCurrentTime has looked up and cached timeCurrentText.
			if (timeCurrentText != null)
			{
				timeCurrentText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	
	/**
	 * Reads the service state directly and applies the same button, blink and status rules as the
	 * STATE_CHANGED broadcast, so showTrack starts out consistent. Unlike that handler, the
	 * buttons follow audioService.isPlaying() whichever track is playing.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
	        updatePlayPauseButtons(audioService.isPlaying());
	        
			AudioService.PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing)
			{
				updateSeekBar();
				stopBlink();
		        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
			}
			else if (state == PlaybackState.Paused)
			{
				startBlink();
		        setStatusState(CacheItem.CacheState.PAUSED);
			}
			else if (state == PlaybackState.Stopped)
			{
				resetProgress();
				stopBlink();
		        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
			}
			else if (state == PlaybackState.Preparing)
			{
				stopBlink();
				
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/**
	 * Resets the bar and label to the start. Used on Stopped, both from the broadcast and from
	 * syncPlaybackState.
	 */
	private void resetProgress()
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
	
	private void setCurrentTime(String formattedTime)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null)
		{
			timeCurrentText.setText(formattedTime);
		}
	}
	
	private void setTotalTime(String formattedTime)
	{
		if (timeTotalText == null)
		{
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalText != null)
		{
			timeTotalText.setText(formattedTime);
		}
	}
	
	/**
	 * Always looks up the seek bar again. When the service holds media for the shown track, the
	 * bar takes the live duration and position and, while playing, schedules progressUpdater one
	 * second later. Otherwise it shows the cache's saved progress. In both cases a listener is
	 * installed and the buttons are updated.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean activePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean isPlayingCurrentTrack = activePlaylist && audioService.trackIndex == trackIndex; 
			if (audioService.hasMedia() && isPlayingCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
		
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && currentItem != null)
				{
					int savedPosition = audioCacheService.getProgress(currentItem.uri);
					if (savedPosition > 0)
					{
						seekBar.setProgress(savedPosition);
						setCurrentTime(TimeFormatter.formatTime(savedPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Without a cache service or an item there is no saved position, so only the
					// bar is reset and the time label keeps its text.
					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags count. The service is sought only when it is on this track,
					// but the label and saved progress always follow the drag. For example,
					// dragging to 30000 on an idle episode stores 30000, and the next play intent
					// carries SEEK_TO 30000.
					if (fromUser && audioService != null)
					{
						boolean activePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrentTrack = activePlaylist && audioService.trackIndex == trackIndex;
						if (isCurrentTrack)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(getCurrentFile(), progress);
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
			});
			
			// Shows pause only when the service is playing this exact track; playback of any other
			// track shows the play button.
			updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack);
		}
	}
	
	/**
	 * Exactly one of the two buttons is visible at a time. A tap on the container calls whichever
	 * action is currently offered.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = (View)findViewById(R.id.buttons);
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
	 * Reposts itself every 1000 ms while the service is playing, and stops rescheduling once
	 * playback pauses or stops. updateSeekBar starts it again. Position is written only when the
	 * service is on the shown track.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				final boolean isPlaying = audioService.isPlaying();
				if (isPlaying || audioService.isPaused())
				{
					boolean activePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					final boolean isCurrentTrack = activePlaylist && audioService.trackIndex == trackIndex;
					if (isCurrentTrack)
					{
						int progress = audioService.getPosition();
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Runs the steps in order: playlist, shown track, play mode, service binds, receivers, then a
	 * seek-bar refresh. The seek-bar refresh does nothing until the audio service has connected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (playlist == null)
		{
			playlist = Podcast26063_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					// Unlike onCreate, -1 is filtered out here before showTrack is called.
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binds without starting the service, using the START action and player type 2. The
		// service is started explicitly only when playback begins, in startAudioIntent.
		if (!audioServiceBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, getApplicationContext(), AudioService.class);
			bindIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started before binding, so the cache service keeps running after onStop unbinds.
			// BIND_IMPORTANT raises the service's priority while this activity is bound to it.
			startService(serviceIntent);
			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast26063_cache.dat");
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app255971.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		
		updateSeekBar();
	}
	
	/**
	 * Recomputes the visibility of the download, cancel and delete items and changes only those
	 * that differ. The menu is invalidated once, and only when at least one item actually changed.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;
		
		if (audioCacheService != null && playlist != null)
		{
			String filePath = getCurrentFile();	
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(filePath);

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean canBeVisible = canDownload && canDownload(filePath);
				if (visible != canBeVisible)
				{
					invalidate = true;
					downloadItem.setVisible(canBeVisible);
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean canBeVisible = canDownload && isDownloading(filePath);
				if (visible != canBeVisible)
				{
					invalidate = true;
					cancelDownloadItem.setVisible(canBeVisible);
				}
			}
			if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean canBeVisible = item != null && item.isRemote() && audioCacheService.isCached(filePath);
                if (visible != canBeVisible) {
                    invalidate = true;
                    deleteItem.setVisible(canBeVisible);
                }
            }
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				invalidate = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				invalidate = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				invalidate = true;
				deleteItem.setVisible(false);
			}
		}

		if (invalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Asks for the cache to be saved while audioCacheService still holds the bound instance;
		// it is set to null a few lines below.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		
		// Unbinds when a bind either completed or was only requested, then resets all three fields
		// so that the next onStart binds again.
		if (audioServiceBound || audioBindRequested)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Dropping these cached views makes the next lookup find the current views instead of
		// reusing the old ones.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Does nothing when the index has no item. Otherwise it sets trackIndex, fills in title,
	 * position, date and description, shows the cache status and saved progress, applies the
	 * item's duration, refreshes the menu items, and finally syncs with the service state.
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
				
				String dateString = "";
				String dateStr = item.date;
				if (dateStr != null && dateStr.length() > 0)
				{
					Date date = DateParser.parse(dateStr);
					Date currentDate = new Date();
					if (date != null)
					{
						// Relative date with one-minute resolution and abbreviated units and
						// month. A date that DateParser cannot parse is shown as the raw string.
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateString = dateStr;
					}
				}
				
				String artist = "";
				
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(title);
				}
				
				TextView trackText = (TextView)findViewById(R.id.track_text);
				
				if (Podcast26063_Episode.this.trackIndex != -1 && playlist != null)
				{
					// Shown with one-based numbering. For example, index 0 in a 12-item playlist
					// is formatted with the arguments 1 and 12.
					String trackLabel = getString(R.string.x_of_y, Podcast26063_Episode.this.trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(trackLabel);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else if (trackText != null)
				{
					trackText.setVisibility(View.GONE);
				}
				
				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else if (dateText != null)
				{
					dateText.setVisibility(View.GONE);
				}
				
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					descriptionText.setText((description != null) ? description : getString(R.string.no_description));
				}
				
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = (View)findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// artist is always the empty string here, so this check always fails and the
				// artist heading, line and text are hidden.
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
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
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
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				updateStatusForFile(item.uri);
				CacheState status = getCacheStatus(item.uri);
				// The download bar is hidden unless this file is downloading. With no cache
				// service the status is NONE, so the bar is hidden.
				if (status != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				restoreProgress(item.uri);
				
				// Duration is given in seconds while the bar works in milliseconds. For example,
				// 1800 seconds sets the max to 1800000, the same unit as the service positions and
				// SEEK_TO.
				if (item.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}
	
				updateGoToCurrentTrackItem();
				updateMenuItems();
				
				// Runs last so that live playback status overrides the cache status that
				// updateStatusForFile set above.
				syncPlaybackState();
				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getTitleForId(this, podcastId) + ")", "Show Track", title); 
			}
		}
	}

	/**
	 * NONE when no cache service is bound, which callers treat the same as "no record".
	 */
	private CacheItem.CacheState getCacheStatus(String filePath)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getStatus(filePath);
		}
		return CacheItem.CacheState.NONE;
	}

	private void updateStatusForFile(String filePath)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState cacheStatus = audioCacheService.getStatus(filePath);
			setStatusState(cacheStatus);
		}
	}

	/**
	 * Visible only when the service is bound, a track is shown, the service holds this playlist,
	 * and the playlist's current index is not the shown track. The menu is invalidated only when
	 * visibility actually changes.
	 */
	private void updateGoToCurrentTrackItem()
	{
		if (goToCurrentTrackItem != null)
		{
			boolean beVisible = goToCurrentTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrackSelected();
			if (beVisible != shouldBeVisible)
			{
				goToCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	 
	private void stopBlink()
	{
		// Requires the cached time text. It stops the blinker and forces the text visible again,
		// because a stop can come in the middle of the invisible half of a blink.
		if (blinker != null && timeCurrentText != null)
		{
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}
	
	/**
	 * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same "Track" key.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// The new intent replaces the stored one, so later getIntent calls see its
			// TRACK_INDEX. The playlist is replaced only when the manager has one.
			this.setIntent(intent);
			Playlist currentPlaylist = Podcast26063_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				showTrack(index);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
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
	public void onDelayedAdLoad()
	{
		// Loads into the same contentAdLayout that onCreate already filled.
		super.onDelayedAdLoad();
		
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
	}
	
	/**
	 * Context menu ids 11 to 19, all distinct, shared by addMenuItem and the switch in
	 * onContextItemSelected.
	 */
	private static final int CTX_MENU_PLAY = 15;
	private static final int CTX_MENU_STREAM = 14;
	private static final int CTX_MENU_PAUSE = 16;
	private static final int CTX_MENU_STOP = 17;
	private static final int CTX_MENU_REWIND = 18;
	private static final int CTX_MENU_DELETE = 19;
	private static final int CTX_MENU_DOWNLOAD = 12;
	private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CTX_MENU_DOWNLOAD_AND_PLAY = 11;

	/**
	 * Static, so it applies to every instance. It gates the context-menu download entries and the
	 * options menu's download, cancel and delete items.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = true;
	/**
	 * -1 until onCreate resolves it.
	 */
	int podcastId = -1;
}
