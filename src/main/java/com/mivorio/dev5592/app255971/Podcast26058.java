/*
 * Drives a podcast episode list screen: it shows a Playlist in a RecyclerView, sends play, pause,
 * stop, skip, repeat and shuffle actions to a bound AudioService, and handles downloads, cached
 * files and saved positions through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded and expanded in the background by
 * Podcast26058_PlaylistManager, whose answers arrive as local broadcasts alongside audio, cache
 * and ringtone broadcasts. onStart binds both services and registers the receivers, and onStop
 * unbinds and unregisters them. A service connection and a loaded playlist can arrive in either
 * order, so both paths reconcile the activity's playlist with the service's and run any pending
 * auto-play. Track context menus encode the action as the group id and the track index as the item
 * id, track details pass from a progress dialog to an info dialog, and setting a ringtone goes
 * through write-settings and storage permission steps first.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast26058
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {
	/**
	 * Static, so every instance shares it; when false, the track context menu offers no download
	 * entries for remote tracks.
	 */
	private static boolean downloadActionsEnabled = true;
	private static ThemeChecker parentChecker = new ThemeChecker();
	/**
	 * Last text put on the track title view; it is saved in onSaveInstanceState and put back on
	 * the view in onCreate.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound is set when the connection reports in, while cacheBinding is set as soon as the
	 * bind is requested, so onStart does not bind twice and onStop still unbinds while a
	 * connection is pending.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciliation of cache states; startCacheSync cancels and replaces it, and
	 * onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated for dialog 2 in onCreateDialog and reused by onPrepareDialog and
	 * onSaveInstanceState to reach its text and scroll views.
	 */
	private View trackInfoView;
	/**
	 * Description scroll offset in the info dialog: saved in onSaveInstanceState, applied in
	 * onPrepareDialog, and reset to 0 whenever fresh details are shown.
	 */
	int trackInfoScrollY;
	/**
	 * Row texts for the info dialog, filled by fillTrackInfo and saved across recreation; a null
	 * or empty value hides its row.
	 */
	String trackInfoTitle, trackInfoAlbum;
	String trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose details are being fetched while progress dialog 3 is up; it is saved as a
	 * Parcelable, so a recreated activity sees that a fetch was interrupted.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * File name or URL of the live stream whose info last failed to load; volatile so a write from
	 * one thread is seen by reads on another.
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * True when the track arrays describe a playlist the manager can expand; it enables the save
	 * in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once both the playlist and the service are present; whichever
	 * of refreshAdapter or onServiceConnected acts on it clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfiguration;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when updateRefreshAction ran before the refresh menu item existed, so
	 * onCreateOptionsMenu must apply it once it finds the item.
	 */
	private boolean refreshActionReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while info dialog 2 is open; its OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController refreshTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * -1 means no colour was chosen yet; onCreate then fills in the app's default colour.
	 */
	int accentColor = -1;
	/**
	 * -1 means no ringtone request is pending. The request methods store the type code (1 to 3) in
	 * pendingRingtoneWriteIndex and the track index in pendingRingtoneType, and denials, cancels
	 * and completion reset both to -1.
	 */
	private int pendingRingtoneWriteIndex = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast, reused by setRepeatMode, so quick repeated taps replace its text instead of
	 * queueing a new toast each time.
	 */
	private Toast toast = null;
	private int unusedFlagValue = 0xdfffffff;
	private int unusedFlagValue2 = 0xdfffffff;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Context menu groups 1, 2 and 3 act only when their matching flag is true; all three start
	 * false here.
	 */
	private boolean ringtoneAllowedAlarm = false;
	private boolean ringtoneAllowedNotification = false;
	private boolean ringtoneAllowedRingtone = false;
	/**
	 * Gates both the share entry in the track context menu and its handler.
	 */
	private boolean shareEnabled = true;
	/**
	 * Read by onCreateOptionsMenu to decide whether the share item stays, pinned as an action, or
	 * is removed.
	 */
	private boolean refreshEnabled = true;
	private boolean statusBlinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so the runnables posted
	 * here let dialog callbacks return before dialogs are removed or shown.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when none; it is played
	 * once, when both the playlist and the service are available.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Player connection: reconciles this screen's playlist with whatever the service already holds
	 * and then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Podcast26058.this.audioService = (AudioService) ((LocalBinder) binder).service.get();
			Podcast26058.this.audioServiceBound = true;
			Podcast26058.hasPlayerControls();
			if (Podcast26058.this.playlist != null && Podcast26058.this.audioService != null) {
				Playlist servicePlaylist = Podcast26058.this.audioService.getPlaylist();
				// There are three cases. If the service holds this same list, its object, with its
				// current index and state, replaces the activity's. If it holds some other
				// non-empty list, that list is left alone. If it holds no list, it is given this
				// one.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Podcast26058.this.playlist.isSamePlaylist(servicePlaylist)) {
						Podcast26058.this.playlist = servicePlaylist;
						Podcast26058.this.audioService.playerType = 2;
						Podcast26058.this.audioService.setUseCache(Podcast26058.usesAudioCache());
						Podcast26058.usesAudioCache();
						PlaylistAdapter adapter = (PlaylistAdapter) Podcast26058.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Podcast26058.this.audioService.setPlaylist(Podcast26058.this.playlist);
					Podcast26058.this.audioService.playerType = 2;
					Podcast26058.this.audioService.setUseCache(Podcast26058.usesAudioCache());
				}
				Podcast26058.usesAudioCache();
				// Cache states depend on what the player is doing, so they are reconciled again
				// once the service is known.
				Podcast26058.this.startCacheSync();
				// The playlist is non-null here, so a pending auto-play runs at this point if the
				// playlist arrived first; the flags are cleared so refreshAdapter will not play it
				// again.
				if (Podcast26058.this.autoPlayTrack >= 0) {
					Podcast26058.this.playTrack(Podcast26058.this.autoPlayTrack);
					Podcast26058.this.autoPlayTrack = -1;
					Podcast26058.this.autoPlayPending = false;
				} else if (Podcast26058.this.autoPlayPending) {
					Podcast26058.this.playTrack(0);
					Podcast26058.this.autoPlayPending = false;
				}
			}
			// Whether goto_current_track is visible depends on the service, so the menu is
			// rebuilt.
			Podcast26058.this.supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; audioService keeps its reference until
			// onDestroy.
			Podcast26058.this.audioServiceBound = false;
		}
	};

	/**
	 * Cache connection: names the cache files, gives the adapter the controller so rows can show
	 * download state, and starts a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Podcast26058.this.cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
			Podcast26058.this.cacheBound = true;
			// These are the two file names that the LOADED cache broadcast handler accepts.
			Podcast26058.this.cacheService.setSharedCacheFile("audio_cache.dat");
			Podcast26058.this.cacheService.setCacheFile("Podcast26058_cache.dat");
			Podcast26058.usesAudioCache();
			// The player is switched to the cache only when it is playing this same list.
			if (Podcast26058.this.audioService != null && Podcast26058.this.playlist != null
					&& Podcast26058.this.playlist.isSamePlaylist(Podcast26058.this.audioService.getPlaylist())) {
				Podcast26058.this.audioService.setUseCache(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) Podcast26058.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(Podcast26058.this.cacheService);
			}
			Podcast26058.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Without a controller the adapter stops showing cache state until the service
			// connects again.
			Podcast26058.this.cacheBound = false;
			Podcast26058.this.refreshTask = null;
			Podcast26058.usesAudioCache();
			PlaylistAdapter adapter = (PlaylistAdapter) Podcast26058.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController((AudioCacheController) null);
			}
		}
	};

	// Toggles the visibility of the current time view.
	private PeriodicTask statusBlinkTask = new PeriodicTask(new Runnable() {
		@Override
		public final void run() {
			if (Podcast26058.this.currentTimeView != null) {
				// statusBlinkVisible holds the state to apply on this tick and then flips; since
				// it starts false, the first run hides the view and the next one shows it.
				if (Podcast26058.this.statusBlinkVisible) {
					Podcast26058.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Podcast26058.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Podcast26058.this.statusBlinkVisible = !Podcast26058.this.statusBlinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Podcast26058.this.audioService != null) {
				if (Podcast26058.this.seekBar != null) {
					// A position of -1 is treated as no position: the bar gets -1 and the time
					// reads 0:00.
					int position = Podcast26058.this.audioService.getPosition();
					if (position != -1) {
						Podcast26058.this.seekBar.setProgress(position);
						Podcast26058.this.setCurrentTimeText(Podcast26058.formatTime(position));
					} else {
						Podcast26058.this.seekBar.setProgress(position);
						Podcast26058.this.setCurrentTimeText("0:00");
					}
					// It reschedules itself a second later only while playing, so the loop ends on
					// pause or stop and has to be posted again to resume.
					if (Podcast26058.this.audioService.isPlaying()) {
						Podcast26058.this.seekBar.postDelayed(Podcast26058.this.seekBarUpdater, 1000L);
					}
					return;
				}
				Podcast26058.hasPlayerControls();
			}
		}
	};

	/**
	 * Builds an Intent that will load and play a playlist.
	 * This <i>does not</i> start the audio service.
	 *
	 * @param context    suitable context for calls to getString
	 * @param playlist   playlist object that contains state of player, playlist, etc.
	 * @param trackIndex index of track to play
	 * @param title      title to pass to the service; null or empty is not passed
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		// The intent targets AudioService with the PLAY action; the extras carry the track index,
		// player type, playlist id, the manager's prefix and, when given, the title.
		Intent playIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, context,
				AudioService.class);
		playIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
		if (playlist != null) playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_ID",
				playlist.id);
		playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast26058_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) playIntent
				.putExtra("com.mivorio.dev5592.app255971.extra.TITLE", title);
		// The manager's load intent for the saved playlist file is wrapped as a service
		// PendingIntent and attached as an extra.
		Intent loadServiceIntent = Podcast26058_PlaylistManager
				.getLoadIntent(context, "Podcast26058_playlist.json");
		// A fresh request code keeps this PendingIntent apart: PendingIntents whose intents differ
		// only in extras and share a request code match, and with flags 0 the existing one comes
		// back with its old extras.
		int requestCode = IdGenerator.next();
		PendingIntent loadService = PendingIntent.getService(context, requestCode, loadServiceIntent, 0);
		playIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_LOAD_INTENT", loadService);
		return playIntent;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26058_activity_title);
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
		return parentChecker.isEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override  // Activity
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 50 is the return from the write-settings screen. If writing is now allowed
		// and both pending values are set, the flow moves on to the storage permission step with
		// the stored type code and track index; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRingtoneWriteIndex != -1) {
					if (this.pendingRingtoneType != -1) {
						this.requestStoragePermissionAndSetRingtone
								(this.pendingRingtoneWriteIndex,
										this.pendingRingtoneType);
					}
				}
			} else {
				this.pendingRingtoneWriteIndex = -1;
				this.pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override  // from MivorioActivity
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override  // View.OnClickListener
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the whole playlist to the service and starts its current track, or track
			// 0 when there is no playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
							null,
							this,
							this.audioService.getClass());
					int trackIndex = 0;
					if (this.playlist != null) trackIndex = this.playlist.getCurrentIndex();
					serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX",
							trackIndex);
					serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE",
							2);
					this.startService(serviceIntent);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast",
							"Play",
							"Podcast26058");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
							null,
							this,
							this.audioService.getClass());
					this.startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent serviceIntent = new Intent(this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass());
					this.startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go through the service only when it holds this list. Otherwise
				// only the local current index moves and the list redraws to show it, without
				// starting playback.
				if (this.isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(this.audioService.getPreviousAction(),
							null,
							this,
							this.audioService.getClass());
					this.startService(serviceIntent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter rva = this.recyclerView.getAdapter();
					if (rva != null) rva.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(this.audioService.getNextAction(),
							null,
							this,
							this.audioService.getClass());
					this.startService(serviceIntent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter rva = this.recyclerView.getAdapter();
					if (rva != null) rva.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; with no playlist, nothing is stored and
				// no toast is shown.
				Playlist.ShuffleMode shuffleMode = this.playlist != null ? this.playlist.shuffleMode : this.getShuffleMode();
				String msg;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					msg = this.getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					msg = this.getString(R.string.audio_shuffle_is_off);
				}
				if (this.playlist != null) {
					this.playlist.shuffleMode = shuffleMode;
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles onward from the playlist's current repeat mode.
				Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : this.getRepeatMode();
				// The modes cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
				// toast; setRepeatMode also pushes the mode to the service and the preferences.
				switch (mode) {
					case OFF: setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;
					case ONE_TRACK: setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
							break;
					case ALL_TRACKS: setRepeatMode(
							Playlist.RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
							break;
				}
			}
		}
	}

	@Override  // Activity
	public boolean onContextItemSelected(MenuItem item) {
		// Items from onCreateTrackContextMenu carry the track index as item id and the action as
		// group id: 1 to 3 ringtone types, 4 share, 6 track info, 11 download and play, 12
		// download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			Intent serviceIntent;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// Each ringtone group first needs permission to write system settings. Without
					// it the user is sent through the settings dialog; with it the flow goes
					// straight to the storage permission check. The group number is passed on as
					// the type code.
					if (this.ringtoneAllowedAlarm) {
						if (this.canWriteSettings()) {
							this.requestStoragePermissionAndSetRingtone(1,
									trackIndex);
						} else {
							this.requestSettingsPermissionAndSetRingtone(1,
									trackIndex);
						}
					}
					break;
				case 2:
					if (this.ringtoneAllowedNotification) {
						if (this.canWriteSettings()) {
							this.requestStoragePermissionAndSetRingtone(2,
									trackIndex);
						} else {
							this.requestSettingsPermissionAndSetRingtone(2,
									trackIndex);
						}
					}
					break;
				case 3:
					if (this.ringtoneAllowedRingtone) {
						if (this.canWriteSettings()) {
							this.requestStoragePermissionAndSetRingtone(3,
									trackIndex);
						} else {
							this.requestSettingsPermissionAndSetRingtone(3,
									trackIndex);
						}
					}
					break;
				case 4: {
					if (this.shareEnabled) {
						String shareText;
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem item2 = this.playlist.getItem(trackIndex);
							if (item2 != null) {
								shareText = this.describeTrack(item2);
								// describeTrack returns an empty text for an item with no title
								// and no uri; the app name is shared instead.
								if (shareText.length() == 0) {
									String msg = this.getString(R.string.listening_to,
											AppUtils.getAppName(this, this.accentColor));
									shareText = msg;
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT",
										shareText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				}
				case 11:
					if (this.playlist != null) {
						AudioItem item3 = this.playlist.getItem(trackIndex);
						// Downloads apply only to remote tracks that are not live streams; other
						// items fall through with no action.
						if (item3 != null && item3.isRemote() && !item3.type
								.isLiveStream()) {
							// The pending intent plays this track when it runs, and a new request
							// code keeps it apart from intents built earlier.
							int key = IdGenerator.next();
							PendingIntent statusIntent = buildPlayPendingIntent(this,
									this.playlist,
									trackIndex,
									item3.title,
									key);
							if (statusIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent through startService, with
								// the auto-play extras.
								if (this.cacheService != null) {
									this.cacheService
											.startDownload(item3.fileName,
													false,
													true,
													statusIntent);
								} else {
									serviceIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI",
											item3.fileName);
									serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT",
											statusIntent);
									this.startService(serviceIntent);
								}
								getEventName();
								this.getActivityTitleForAnalytics();
								Analytics.logEvent("Podcast", "Play", "Podcast26058");
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem item4 = this.playlist.getItem(trackIndex);
						if (item4 != null && item4.isRemote() && !item4.type
								.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService
										.download(item4.fileName,
												false);
							} else {
								serviceIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI",
										item4.fileName);
								serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
								this.startService(serviceIntent);
							}
						}
					}
					break;
				case 13:
					if (this.playlist != null) {
						// Cancelling needs the bound service; there is no intent fallback.
						if (this.cacheService != null) {
							AudioItem item5 = this.playlist.getItem(trackIndex);
							if (item5 != null) {
								this.cacheService.cancelDownload(item5.fileName);
							}
						}
					}
					break;
				case 14:
				case 15: {
					this.playTrack(trackIndex);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast26058");
					break;
				}
				case 16: {
					// Pause and stop act only when the service holds this list and the chosen row
					// is its current track; any other row is ignored.
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
						if (isCurrent && this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.playerType = 2;
							this.audioService.setUseCache(true);
							serviceIntent = new Intent(this.audioService.getPauseAction(),
									null,
									this,
									this.audioService.getClass());
							this.startService(serviceIntent);
						}
					}
					break;
				}
				case 17: {
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
						if (isCurrent && this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.playerType = 2;
							this.audioService.setUseCache(true);
							serviceIntent = new Intent(this.audioService.getStopAction(),
									null,
									this,
									this.audioService.getClass());
							this.startService(serviceIntent);
						}
					}
					break;
				}
				case 18: {
					if (this.audioService != null && this.playlist != null) {
						// For the current track, rewind seeks to 0 and clears the saved position.
						// Any other track only has its saved position set to 0, which needs the
						// cache service. wasPlaying marks that something changed, so the list
						// redraws.
						boolean wasPlaying = false;
						boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
						if (isCurrent && this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.playerType = 2;
							this.audioService.setUseCache(true);
							this.audioService.seekTo(0);
							if (this.cacheService != null) this.cacheService.setSavedPosition(this.playlist
									.getFileName(trackIndex), 0);
							wasPlaying = true;
						} else {
							if (this.cacheService != null) {
								this.cacheService.setSavedPosition(this.playlist
										.getFileName(trackIndex), 0);
								wasPlaying = true;
							}
						}
						if (wasPlaying) {
							RecyclerView.Adapter rva = this.recyclerView.getAdapter();
							if (rva != null) rva.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19: {
					if (this.playlist != null) {
						AudioItem item6 = this.playlist.getItem(trackIndex);
						if (item6 != null) {
							if (this.cacheService != null) {
								this.cacheService.delete(item6.fileName);
							} else {
								serviceIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI",
										item6.fileName);
								this.startService(serviceIntent);
							}
						}
					}
					break;
				}
				case 6: {
					if (this.playlist != null) {
						AudioItem item7 = this.playlist.getItem(trackIndex);
						if (item7 != null) {
							// The item is parked in pendingTrackInfoItem; onPrepareDialog for
							// dialog 3 picks it up and starts the fetch.
							this.pendingTrackInfoItem = item7;
							this.showDialog(3);
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		// An item id of -1 carries no track and goes to the superclass.
		return super.onContextItemSelected(item);
	}

	@Override  // Activity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast26058_activity_title);
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Fills the colour only when no value was set earlier.
		if (this.accentColor == -1) this.accentColor = AppUtils.getDefaultColor(this);
		boolean isShowingTrackInfo;
		// Restores track-info state. A saved pending item means a fetch was interrupted, so this
		// start counts as showing track info.
		if (savedInstanceState != null) {
			isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = isShowingTrackInfo;
			this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) isShowingTrackInfo = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// setStatusText also puts the restored text back on the title view.
			if (this.statusText != null) this.setStatusText(this.statusText);
			this.refreshActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			isShowingTrackInfo = false;
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the launching intent did not ask for auto-play.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// There are three ways to start. With no playlist in the manager, expandable arrays
		// trigger a load of the saved file, while other arrays are built into a fixed playlist at
		// once. An existing manager playlist is reused.
		if (!Podcast26058_PlaylistManager.hasPlaylist(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast26058_track_types,
					R.array.Podcast26058_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours, the oldest saved playlist accepted on a normal start;
				// while track info is shown or being fetched, 0 is passed instead.
				this.loadPlaylist(!this.showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast26058/podcast_playlist_23";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Podcast26058_track_files,
						R.array.Podcast26058_track_titles,
						R.array.Podcast26058_track_descriptions,
						R.array.Podcast26058_track_types);
				trackBuilder.expandType = Playlist.ExpandType.MANUAL;
				trackBuilder.shuffleMode = this.getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.itemClassName = "com.mivorio.dev5592.app255971.Podcast26058_Episode";
				this.playlist = trackBuilder.build();
				this.refreshAdapter();
			}
		} else {
			this.playlist = Podcast26058_PlaylistManager.getPlaylist();
			this.refreshAdapter();
			// On recreation these flags came from the bundle, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast26058_track_types,
						R.array.Podcast26058_track_files);
			}
			// If an expansion is already running, the refresh progress is resumed.
			if (Podcast26058_PlaylistManager.isExpanding(this)) {
				this.updateRefreshAction();
			}
		}
		// Volume buttons control relative volume of audio output
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// lastRotation stays -1 when there is no default display.
		if (display != null) this.lastRotation = display.getRotation();
	}

	@Override  // Activity
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 shows the track details held in trackInfoView; onPrepareDialog fills its
			// content each time it is shown.
			case 2: {
				LayoutInflater li = LayoutInflater.from(this);
				this.trackInfoView = li.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener okClick =
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Podcast26058.this.showingTrackInfo = false;
							}
						};
				DialogInterface.OnCancelListener onCancel
						= new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				dialog = new AlertDialog.Builder(this).a().a(this.trackInfoView)
						.a(okClick)
						.a(onCancel)
						.b();
				break;
			}
			// Dialog 3 is the indeterminate progress shown while details load. Cancelling it stops
			// the task and drops the pending item, and removeDialog makes the next showDialog
			// build a fresh one.
			case 3: {
				String msg = this.getString(R.string.getting_track_info);
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(msg);
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							Podcast26058.this.removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override  // from MivorioActivity
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item stays, pinned as an action, when refreshEnabled is true, and is removed
		// otherwise.
		if (this.refreshEnabled) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists; progress requested before the item
		// existed is applied now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshActionReady) this.updateRefreshAction();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override  // from MivorioActivity
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override  // Activity
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override  // Activity
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		Intent intent;
		Playlist.RepeatMode rm;
		Playlist.ShuffleMode sm;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Opens the episode screen at the current track only when the service holds this
				// list and an index is set; otherwise a toast says there is no current track. Both
				// paths consume the item.
				if (this.playlist != null && this.audioService != null) {
					boolean currentlyPlayingThisList = this.playlist.isSamePlaylist(this.audioService
							.getPlaylist());
					int currentIndex = this.playlist.getCurrentIndex();
					if (currentlyPlayingThisList && currentIndex != -1) {
						intent = new Intent(this, Podcast26058_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast26058_PlaylistManager.setPlaylist(this.playlist);
						this.startActivity(intent);
						ret = true;
					}
				}
				if (!ret) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					ret = true;
				}
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				ret = true;
				break;
			case R.id.refresh:
				// The list position is saved first, because refreshAdapter restores it when the
				// expanded playlist arrives.
				this.saveListIndex();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast26058");
				Analytics.logAction("Podcast", "Refresh", null);
				ret = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					rm = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(rm, null);
					ret = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					rm = Playlist.RepeatMode.OFF;
					this.setRepeatMode(rm, null);
					ret = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					rm = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(rm, null);
					ret = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				// The share text prefers the service's now-playing title, as listening_to filled
				// with the title, then a space and the file name. With no service track it
				// describes the playlist's current item, and with neither it names the app.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getNowPlayingTitle();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to,
								trackTitle);
					}
					AudioItem item2 = this.audioService.getCurrentItem();
					if (item2 != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.fileName;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem item2 = this.playlist.getCurrentItem();
					shareText = this.describeTrack(item2);
				}
				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to,
							AppUtils.getAppName(this, this.accentColor));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT",
						shareText);
				this.startActivity(shareIntent);
				ret = true;
				break;
			// The selected shuffle mode goes to the playlist, and the item falls through to the
			// superclass.
			case R.id.shuffle_mode_off:
				sm = Playlist.ShuffleMode.SEQUENTIAL;
				if (this.playlist != null) this.playlist.shuffleMode = sm;
				break;
			case R.id.shuffle_mode_on:
				sm = Playlist.ShuffleMode.SHUFFLE;
				if (this.playlist != null) this.playlist.shuffleMode = sm;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent serviceIntent = new Intent(this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass());
					this.startService(serviceIntent);
				}
				ret = true;
				break;
			default:
				break;
		}
		// Items left with ret false, such as the shuffle modes, also reach the superclass.
		return ret || super.onOptionsItemSelected(item);
	}

	@Override  // Activity
	public void onPause() {
		super.onPause();
		// The list position and player state are written each time the screen pauses, before any
		// stop or destroy.
		this.saveListIndex();
		this.retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View container;
		TextView messageText;
		switch (id) {
			case 2:
				// Dialog 2 is filled only while showingTrackInfo is set. Each detail row's
				// heading, divider and text are shown when the value is non-empty and set to GONE
				// otherwise, and the title falls back to track_has_no_title.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					int msgId;
					String text;
					messageText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (messageText != null) {
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) text = this.trackInfoTitle;
						else {
							msgId = R.string.track_has_no_title;
							text = this.getString(msgId);
						}
						messageText.setText(text);
					}
					View heading = this.trackInfoView.findViewById(R.id.artist_heading);
					View line = this.trackInfoView.findViewById(R.id.artist_line);
					container = this.trackInfoView.findViewById(R.id.artist_text);
					messageText = (TextView) container;
					if (this.trackInfoArtist != null && this.trackInfoArtist
							.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (messageText != null) {
							messageText.setText(this.trackInfoArtist);
							messageText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (messageText != null) messageText.setVisibility(View.GONE);
					}
					heading = this.trackInfoView.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);
					container = this.trackInfoView.findViewById(R.id.album_text);
					messageText = (TextView) container;
					if (this.trackInfoAlbum != null && this.trackInfoAlbum
							.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (messageText != null) {
							messageText.setText(this.trackInfoAlbum);
							messageText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (messageText != null) messageText.setVisibility(View.GONE);
					}
					heading = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);
					container = this.trackInfoView.findViewById(R.id.year_text);
					messageText = (TextView) container;
					if (this.trackInfoYear != null && this.trackInfoYear
							.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (messageText != null) {
							messageText.setText(this.trackInfoYear);
							messageText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (messageText != null) messageText.setVisibility(View.GONE);
					}
					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
					container = this.trackInfoView.findViewById(R.id.shoutcast_text);
					messageText = (TextView) container;
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast
							.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (messageText != null) {
							messageText.setText(this.trackInfoShoutcast);
							messageText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (messageText != null) messageText.setVisibility(View.GONE);
					}
					heading = this.trackInfoView.findViewById(R.id.description_heading);
					line = this.trackInfoView.findViewById(R.id.description_line);
					container = this.trackInfoView.findViewById(R.id.description_text);
					messageText = (TextView) container;
					if (this.trackInfoDescription != null && this.trackInfoDescription
							.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (messageText != null) {
							messageText.setText(this.trackInfoDescription);
							messageText.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							// Posted so the scroll runs after the new text is laid out; a scroll
							// applied before layout would be clamped to the old content height.
							if (sv != null) sv.post(new Runnable() {
								public void run() {
									sv.scrollTo(0, Podcast26058.this.trackInfoScrollY);
								}
							});
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (messageText != null) messageText.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// Dialog 3 starts the fetch for pendingTrackInfoItem with one of three tasks:
				// LiveStreamInfoTask for live streams, AssetTrackInfoTask for items in the app's
				// assets, and RemoteTrackInfoTask for anything else. Each callback ends in
				// showTrackInfo.
				final AudioItem item = this.pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose info failed last time is not fetched again.
						if (this.isNewTrackInfoHtml(item.fileName)) {
							this.pendingTrackInfoItem = item;
							TrackInfoCallback callback = new TrackInfoCallback() {
								@Override
								public void onTrackInfo(StreamInfo streamInfo) {
									// A null result records this stream as bad and still shows the
									// dialog, using empty info.
									if (streamInfo == null) {
										Podcast26058.this.lastBadTrackInfoHtml = item.fileName;
										streamInfo = StreamInfo.empty();
									}
									Podcast26058.this.showTrackInfo(item, streamInfo);
								}
							};
							LiveStreamInfoTask liveTask = new LiveStreamInfoTask(callback);
							this.trackInfoTask = liveTask;
							liveTask.execute(new String[]{item.fileName});
						} else {
							// Same html as the last bad one, show the item without stream info.
							this.showTrackInfo(item, StreamInfo.empty());
						}
						break;
					}
					this.pendingTrackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(StreamInfo streamInfo) {
							Podcast26058.this.showTrackInfo(item, streamInfo);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						this.trackInfoTask = assetTask;
						try {
							String file = item.fileName;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Assets sit under the playlist folder when one is set: folder pods
							// and file a.mp3 open pods/a.mp3, and with no folder or an empty one
							// the file name is used as it is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.mainHandler != null) {
								this.mainHandler.post(new Runnable() {
									@Override
									public void run() {
										Podcast26058.this.removeDialog(3);
									}
								});
							}
						}
						break;
					}
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
					this.trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{item.fileName});
					break;
				}
				// With no pending item there is nothing to fetch, so the progress dialog is closed
				// the same way and the case is logged.
				if (this.mainHandler != null) {
					this.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Podcast26058.this.removeDialog(3);
						}
					});
				}
				Analytics.logAction("Podcast", "Show Track Info", "Error (AudioItem null)");
				break;
		}
	}

	@Override  // Activity
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show the item only when this playlist has a current track.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean hasCurrentTrack = false;
			if (this.playlist != null && this.audioService != null) {
				boolean currentlyPlayingThisList = this.playlist.isSamePlaylist(this.audioService
						.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				if (currentlyPlayingThisList && currentIndex != -1) {
					hasCurrentTrack = true;
				}
			}
			menuItem.setVisible(hasCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override  // Activity
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		int ringtoneWriteIndex;
		int ringtoneType;
		// Request codes 1, 2 and 3 map to ringtone, notification and alarm, and the track index is
		// read from pendingRingtoneType. A denial does nothing beyond the reset below.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					ringtoneWriteIndex = this.pendingRingtoneType;
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					this.setAsRingtone(ringtoneWriteIndex, ringtoneType);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					ringtoneWriteIndex = this.pendingRingtoneType;
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					this.setAsRingtone(ringtoneWriteIndex, ringtoneType);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					ringtoneWriteIndex = this.pendingRingtoneType;
					ringtoneType = RingtoneManager.TYPE_ALARM;
					this.setAsRingtone(ringtoneWriteIndex, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, including codes handed to the
		// superclass.
		this.pendingRingtoneWriteIndex = -1;
		this.pendingRingtoneType = -1;
	}

	@Override  // activity
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh on return: an EXPANDED status starts a new expansion,
		// and a SAVED one reloads the file with the one-day limit.
		if (this.playlistExpandable) {
			AdLoader.resetSession();
			PlaylistStatus playlistStatus = Podcast26058_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) this
					.loadPlaylist(86400000L);
		}
	}

	@Override  // Activity
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override  // activity
	public void onResume() {
		super.onResume();
	}

	@Override  // activity
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override  // activity
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// Save description scroll position
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View v = this.trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					this.trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState
				.putBoolean("StartProgressWhenActionReady", this.refreshActionReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override  // activity
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(
				this);
		// audioServiceBinding stops a second bind while the first connection is still pending;
		// onStop clears both flags.
		if (!this.audioServiceBound && this.audioServiceBinding != true) {
			this.audioServiceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
			this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound && this.cacheBinding != true) {
			this.cacheBinding = true;
			// The cache service is started as well as bound, so it keeps running after this screen
			// unbinds in onStop.
			Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START",
					null,
					this.getApplicationContext(),
					AudioCacheService.class);
			this.startService(serviceIntent);
			this.bindService(serviceIntent,
					this.cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.cacheBound && this.cacheService != null) {
			this.cacheService.setSharedCacheFile("audio_cache.dat");
			this.cacheService.setCacheFile("Podcast26058_cache.dat");
		}
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and sets the field back to null, so each start registers it once.
		if (this.cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.cacheServiceReceiver != null) {
				// Registered through LocalBroadcastManager, so only broadcasts sent through it
				// inside this app arrive here.
				this.broadcastManager.registerReceiver
						(this.cacheServiceReceiver, filter);
			}
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver
						(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev5592.app255971.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager
						.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
	}

	@Override  // activity
	public void onStop() {
		super.onStop();
		// An expandable playlist that is not yet saved is written out before the screen stops.
		if (this.playlistExpandable) {
			if (!Podcast26058_PlaylistManager.isSaved(this)) this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.audioServiceBound || this.audioServiceBinding) {
			this.unbindService(this.playerConnection);
			this.audioServiceBound = false;
			this.audioServiceBinding = false;
		}
		// The adapter drops its cache controller before the service is unbound and its reference
		// cleared, and requestCacheSave gets the service while cacheService still holds it.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
				.getAdapter();
		if (adapter != null) {
			adapter.setCacheController((AudioCacheController) null);
		}
		AudioCacheService.requestCacheSave(this,
				this.cacheService);
		if (this.cacheBound || this.cacheBinding) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBinding = false;
			this.cacheService = null;
		}
		if (this.cacheServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
			this.cacheServiceReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager
					.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached view references are dropped so the next use looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override  // Activity
	protected void onToolbarSwatchReady(int color, int colorLight) {
		// -1 means no colour was found; the previous value is kept.
		if (color != -1) this.toolbarColor = color;
	}

	@Override  // activity
	protected void onUserLeaveHint() {
	}

	@Override  // Activity
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	private void setStatusText(String statusText) {
		this.statusText = statusText;
		// The view is looked up once and kept; playTrack and onStop clear it so the next call
		// looks it up again.
		if (this.trackTitleView == null) this.trackTitleView
				= (TextView) this.findViewById(R.id.track_title);
		if (this.trackTitleView != null) this.trackTitleView
				.setText(statusText);
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) this.currentTimeView
				= (TextView) this.findViewById(R.id.time_current);
		if (this.currentTimeView != null) this.currentTimeView
				.setText(text);
	}

	private static boolean hasPlayerControls() {
		return false;
	}

	private static boolean showsNowPlayingText() {
		return false;
	}

	private static boolean usesAudioCache() {
		return true;
	}

	private static boolean autoPlaysOnLoad() {
		return false;
	}

	private Playlist.RepeatMode getRepeatMode() {
		String name = this.getSharedPreferences("com.mivorio.dev5592.app255971.SoundBoardActivity", 0)
				.getString("REPEAT_MODE", null);
		// Reads the name that setRepeatMode stores in the same preferences file, and OFF when none
		// is stored. Enum.valueOf throws IllegalArgumentException for a name that matches no
		// constant.
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it checks
	 * that the cache's path for the file exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService service = this.cacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getCachedFilePath(fileName)).exists();
	}

	/**
	 * A new task is started on each call, replacing the field. The older task is cancelled first,
	 * so onStop only has the stored one to cancel.
	 */
	private void startCacheSync() {
		if (this.cacheSyncTask != null) this.cacheSyncTask.cancel(true);
		this.cacheSyncTask = new CacheSyncTask();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Builds a pending intent that loads and plays a playlist when it is executed.
	 *
	 * @param context suitable context for calls to getString
	 * @param playlist playlist object that contains state of player, playlist, etc.
	 * @param trackIndex index of track to play
	 * @param title title passed to the audio service
	 * @param requestCode value included to prevent extras from being overwritten
	 * @return pending intent created with PendingIntent.getService
	 */
	static PendingIntent buildPlayPendingIntent( Context context,
			Playlist playlist,
			int trackIndex,
			String title,
			int requestCode ) {
		Intent playIntent = buildPlayIntent( context, playlist,
				trackIndex, title );
		// Flags 0 return an existing matching PendingIntent unchanged, which is why callers pass a
		// fresh request code.
		PendingIntent pendingIntent = PendingIntent.getService(
				context,
				requestCode,
				playIntent, 0 );
		return pendingIntent;
	}

	/**
	 * Describes a track for sharing.
	 */
	private String describeTrack( AudioItem item ) {
		// Example: title T, artist A and album B give "T (A, B) " and then the file name. With
		// only a year, the formatted date fills the parentheses with no leading comma. A titled
		// item always gets its file name appended.
		String shareText = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear ) {
					title += " (";
					if ( hasArtist ) {
						title += artist;
						if ( hasAlbum ) {
							title += ", " + album;
						}
						if ( hasYear ) {
							Date date = DateParser.parse( year );
							title += ", " +
									DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if ( hasAlbum ) {
							title += album;
							if ( hasYear ) {
								Date date = DateParser.parse( year );
								title += ", " +
										DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if ( hasYear ) {
								Date date = DateParser.parse( year );
								title +=
										DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					title += ")";
				}
				if ( title.length() > 0 ) shareText += title + " ";
				shareText += item.fileName;
			} else {
				// Without a title only the file name is used; with neither, the result stays
				// empty.
				String urlOrFilename = item.fileName;
				if ( urlOrFilename != null && urlOrFilename.length() > 0 )
					shareText = item.fileName;
			}
		}
		// An empty result is returned unwrapped, so callers can put the app name in its place.
		if ( shareText.length() == 0 ) return shareText;
		String msg = this.getString(R.string.listening_to,
				shareText);
		shareText = msg;
		return shareText;
	}

	/**
	 * Asks the user to allow this app to save to external storage, then sets the
	 * ringtone once the permission is granted.
	 *
	 * @param ringtonePermissionType 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 */
	private void requestStoragePermissionAndSetRingtone(
			int ringtonePermissionType, int trackIndex ) {
		// The type code goes to pendingRingtoneWriteIndex and the track index to
		// pendingRingtoneType. The type code doubles as the permission request code, which
		// onRequestPermissionsResult maps back to a ringtone type.
		this.pendingRingtoneWriteIndex = ringtonePermissionType;
		this.pendingRingtoneType = trackIndex;
		int permsRequestCode = ringtonePermissionType;
		if ( ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
				PackageManager.PERMISSION_GRANTED ) {

			// When a rationale should be shown, the app's explanation dialog comes first. Allowing
			// then requests the permission with the stored type code, while declining or
			// cancelling clears the pending request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				String permissionRequest = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener allowListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions
												(Podcast26058.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														Podcast26058.this.pendingRingtoneWriteIndex);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Podcast26058.this.pendingRingtoneWriteIndex = -1;
										Podcast26058.this.pendingRingtoneType = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener
						= new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneWriteIndex = -1;
						pendingRingtoneType = -1;
					}
				};
				this.showPermissionDialog(permissionRequest,
						allowListener,
						cancelListener);
				return;
			}
			// With no rationale the permission is requested directly, and the answer arrives in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permsRequestCode);
			return;
		}
		// The permission is already held, so the ringtone is set at once: code 1 maps to
		// TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
		switch ( ringtonePermissionType ) {
			case 1:
				this.setAsRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				this.setAsRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				this.setAsRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
				break;
		}
		this.pendingRingtoneWriteIndex = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAge maximum age in milliseconds of a saved playlist
	 */
	private void loadPlaylist( long maxAge ) {
		// PlaylistManagerReceiver handles the LOADED broadcast by adopting the list and NOT_LOADED
		// by starting an expansion.
		Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.action.LOAD",
				null, this,
				Podcast26058_PlaylistManager.class);
		serviceIntent.putExtra( "com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME",
				"Podcast26058_playlist.json" );
		serviceIntent.putExtra( "com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		this.startService(serviceIntent);
	}

	/**
	 * The task and pending item are cleared first, so onSaveInstanceState no longer saves a fetch
	 * in progress. The dialogs are swapped in a runnable on the main handler: progress dialog 3 is
	 * removed, the fields are filled, the scroll is reset and dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		Podcast26058.this.trackInfoTask = null;
		Podcast26058.this.pendingTrackInfoItem = null;
		if (Podcast26058.this.mainHandler != null) {
			Runnable onTrackInfo =
					new Runnable() {
						@Override
						public void run() {
							Podcast26058.this.removeDialog(3);
							Podcast26058.this.fillTrackInfo(item, streamInfo);
							Podcast26058.this.trackInfoScrollY = 0;
							Podcast26058.this.showingTrackInfo = true;
							Podcast26058.this.showDialog(2);
							// The label reads Invalid when this stream's info has just failed,
							// because the callback recorded its file name in lastBadTrackInfoHtml.
							Analytics.logAction("Podcast",
									"Show Track Info",
									Podcast26058.this.isNewTrackInfoHtml(item.fileName)
											? "Valid 7.html" : "Invalid 7.html");
						}
					};
			Podcast26058.this.mainHandler.post(onTrackInfo);
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		// Live-stream details are used only for a real StreamInfo, and the empty instance is told
		// apart by reference. Example: with a stream title, the dialog title becomes the item
		// title, two line breaks, then the stream title.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String nl = System.getProperty("line.separator");
			if (streamInfo.getTitle().length() > 0) {
				this.trackInfoTitle = item.title + nl + nl + streamInfo.getTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			// A non-zero status reads as online and zero as offline; the lines after it give
			// current and unique listeners, peak, maximum and bitrate.
			String statusOnline = this.getString(streamInfo.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast = statusOnline
					+ nl + this.getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
					+ nl + this.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(streamInfo.peakListeners))
					+ nl + this.getString(R.string.metadata_max_listeners,
					Integer.valueOf(streamInfo.maxListeners))
					+ nl + this.getString(R.string.metadata_bitrate,
					Integer.valueOf(streamInfo.bitrate));
		} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared, so onPrepareDialog hides their rows.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private void showPermissionDialog( String msg,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder(this)
				.b( msg )
				.a( okListener )
				.b( okListener )
				.a( cancelListener )
				.b()
				.show();
	}

	/**
	 * Returns true if the html differs from the last one that could not be parsed.
	 */
	private boolean isNewTrackInfoHtml( String html ) {
		// A null argument counts as not new. Example: once a stream URL is recorded as bad, asking
		// for the same URL returns false and the fetch is skipped.
		return html != null && !html.equals( this.lastBadTrackInfoHtml );
	}

	/**
	 * Applies the specified repeat mode to the playlist.
	 *
	 * @param repeatMode new repeat mode to apply to the playlist, the
	 *                   service and shared preferences
	 * @param msg        message to display; null or blank value is not displayed
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String msg ) {
		// The mode goes to the service, the playlist and the REPEAT_MODE preference, which
		// getRepeatMode reads back for later playlists.
		if ( this.audioService != null ) {
			this.audioService.setRepeatMode( repeatMode );
		}
		if ( this.playlist != null ) playlist.repeatMode = repeatMode;
		SharedPreferences sp = this.getSharedPreferences(
				"com.mivorio.dev5592.app255971.SoundBoardActivity", 0 );
		if ( sp != null ) {
			SharedPreferences.Editor ed = sp.edit();
			if ( ed != null ) {
				ed.putString( "REPEAT_MODE", repeatMode.name() );
				ed.commit();
			}
		}
		if ( msg != null && msg.length() > 0 ) {
			if ( msg != null && msg.length() > 0 ) {
				// The toast is created once with empty text and then reused.
				if ( this.toast == null ) toast = Toast.makeText(
						this, "", Toast.LENGTH_SHORT );
				if ( this.toast != null ) {
					toast.setText( msg );
					toast.show();
				}
			}
		}
	}

	/**
	 * Asks the user to allow this app to modify system settings, which is
	 * required to change the ringtone.
	 *
	 * @param ringtonePermissionType 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 */
	private void requestSettingsPermissionAndSetRingtone(
			int ringtonePermissionType, int trackIndex ) {
		// Stores the same pending pair as the storage step, so onActivityResult can carry on with
		// it.
		this.pendingRingtoneWriteIndex = ringtonePermissionType;
		this.pendingRingtoneType = trackIndex;
		String permissionRequest = this.getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener allowListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								// The result arrives in onActivityResult with request code 50.
								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI points the settings screen at this app's own
								// entry.
								writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev5592.app255971"));
								Podcast26058.this.startActivityForResult(writeSettingsIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneWriteIndex = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener
				= new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialogInterface ) {
				pendingRingtoneWriteIndex = -1;
				pendingRingtoneType = -1;
			}
		};
		this.showPermissionDialog(
				permissionRequest,
				allowListener,
				cancelListener );
	}

	/**
	 * Starts a service that will expand the playlist in the background.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Podcast26058_PlaylistManager.class);
		// A blank playlist with this screen's id and default modes goes to the manager before the
		// expansion starts; the extras pass the resource array ids, the playlist file and the
		// save-after-expanding flag.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast26058/podcast_playlist_23";
		builder.expandType = Playlist.ExpandType.MANUAL;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev5592.app255971.Podcast26058_Episode";
		Podcast26058_PlaylistManager.setPlaylist(builder.build());
		serviceIntent.putExtra( "com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast26058_track_files );
		serviceIntent.putExtra( "com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast26058_track_titles );
		serviceIntent.putExtra( "com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast26058_track_descriptions );
		serviceIntent.putExtra( "com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast26058_track_types );
		serviceIntent.putExtra( "com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME",
				"Podcast26058_playlist.json" );
		serviceIntent.putExtra( "com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		this.startService( serviceIntent );
		// Starts the refresh progress now, or defers it until the menu exists.
		this.updateRefreshAction();
	}

	private void refreshAdapter() {
		if ( this.recyclerView == null ) return;
		// The first call creates the adapter with this activity as click listener and menu
		// creator; later calls swap in the current playlist and, when bound, the cache controller.
		if ( this.recyclerView.getAdapter() == null ) {
			this.recyclerView.setAdapter( new PlaylistAdapter( this,
					this, this, this.playlist, this.cacheService,
					R.layout.podcast_list_row_podcast26058) );
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView
					.getAdapter();
			if ( playlistAdapter != null ) {
				playlistAdapter.setPlaylist( this.playlist );
				if ( this.cacheService != null ) playlistAdapter
						.setCacheController( this.cacheService );
			}
		}
		// The saved scroll position is restored each time the list is filled.
		this.restoreListIndex();
		// Auto-play runs here when the playlist arrives after the service. It plays only if the
		// service is stopped, or paused on another list, so active playback is not cut off; for
		// example, AutoPlayTrack 3 with a stopped service plays track 3. The flags are cleared
		// either way.
		if ( this.playlist != null && this.audioService != null ) {
			if ( this.autoPlayTrack >= 0 ) {
				boolean isCurrentlyPlayingThisPlaylist = this.playlist
						.isSamePlaylist( this.audioService.getPlaylist() );
				if ( this.audioService.isStopped()
						|| ( this.audioService.isPaused()
						&& !isCurrentlyPlayingThisPlaylist ) ) {
					this.playTrack( this.autoPlayTrack );
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else if ( this.autoPlayPending ) {
				boolean isCurrentlyPlayingThisPlaylist = this.playlist
						.isSamePlaylist( this.audioService.getPlaylist() );
				if ( this.audioService.isStopped()
						|| ( this.audioService.isPaused()
						&& !isCurrentlyPlayingThisPlaylist ) ) {
					this.playTrack( 0 );
				}
				this.autoPlayPending = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Returns SEQUENTIAL; the fallbacks below apply only to a null local.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if ( shuffleMode == null ) {
			if ( this.playlist != null ) {
				shuffleMode = this.playlist.shuffleMode;
			} else if ( this.audioService != null ) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Starts playback of the track at the given position.
	 *
	 * @param position position of track in the playlist
	 */
	private void playTrack( int position ) {
		// The index moves even when nothing can be played; playback needs both an adapter item at
		// that position and the service.
		if ( this.playlist != null ) playlist.setCurrentIndex( position );
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = ( playlistAdapter != null )
				? (AudioItem)playlistAdapter.getItem( position )
				: null;
		if ( item != null && this.audioService != null ) {
			this.audioService.setPlaylist( this.playlist );
			this.audioService.playerType = 2;
			this.audioService.setUseCache( true );
			Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null,
					this, this.audioService.getClass());
			serviceIntent.putExtra( "com.mivorio.dev5592.app255971.extra.TRACK_INDEX", position );
			if ( this.cacheService != null ) {
				// A saved position of 0 or more is sent as SEEK_TO, so the track resumes where it
				// was left; a negative value sends no seek.
				int lastPos = this.cacheService.getSavedPosition( item.fileName );
				if ( lastPos >= 0 )
					serviceIntent.putExtra( "com.mivorio.dev5592.app255971.extra.SEEK_TO",
							lastPos );
			}
			this.startService( serviceIntent );
			// Cleared so setStatusText looks the title view up again.
			this.trackTitleView = null;
			// Binds with the same intent when the connection is not yet up.
			if ( this.audioServiceBound != true ) {
				this.audioServiceBinding = true;
				this.bindService( serviceIntent, this.playerConnection, Context
						.BIND_AUTO_CREATE );
			}
		}
	}

	/**
	 * Restores the list position from preferences.
	 */
	private void restoreListIndex() {
		SharedPreferences sp = this.getPreferences( 0 );
		if ( sp != null ) {
			// Defaults to the top row when nothing was saved.
			int listIndex = sp.getInt( "listIndex", 0 );
			if ( this.layoutManager != null ) this.layoutManager
					.scrollToPosition( listIndex );
		}
	}

	/**
	 * Saves the list position, player state and current track in preferences.
	 */
	private void saveListIndex() {
		if ( this.layoutManager != null ) {
			int listIndex = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list, and is stored as 0.
			if ( listIndex == -1 ) {
				listIndex = 0;
			}
			SharedPreferences sp = this.getPreferences( 0 );
			if ( sp != null ) {
				SharedPreferences.Editor ed = sp.edit();
				if ( ed != null ) {
					ed.putInt( "listIndex", listIndex );
					if ( this.playlist != null ) {
						// The player state and current track are stored next to the position when
						// a playlist exists.
						ed.putString( "playerState", this.playlist.playerState
								.name() );
						ed.putInt( "currentTrack", this.playlist.getCurrentIndex() );
					}
					ed.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is connected and holds the same list as this screen, judged
		// by isSamePlaylist rather than by object identity.
		boolean currentlyPlayingThisList = this.audioService != null &&
				this.playlist != null &&
				this.playlist.isSamePlaylist( audioService.getPlaylist() );
		return currentlyPlayingThisList;
	}

	private void updateRefreshAction() {
		boolean ready;
		// With the refresh item present, it goes to the support-library helper now and ready is
		// false; without it, ready is true, so onCreateOptionsMenu calls back here once it finds
		// the item.
		if ( this.refreshMenuItem != null ) {
			android.support.v4.view.g.b( this.refreshMenuItem );
			ready = false;
		} else {
			ready = true;
		}
		this.refreshActionReady = ready;
	}

	private void hideRefreshProgress() {
		if ( this.refreshMenuItem != null ) {
			// Clearing refreshActionReady keeps a later menu build from restarting the progress.
			android.support.v4.view.g.a( this.refreshMenuItem );
		}
		this.refreshActionReady = false;
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.action.SAVE",
				null, this, Podcast26058_PlaylistManager.class);
		serviceIntent.putExtra( "com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME",
				"Podcast26058_playlist.json" );
		// The SAVE intent names the playlist file; the playlist itself reaches the manager through
		// setPlaylist.
		Podcast26058_PlaylistManager.setPlaylist( this.playlist );
		this.startService( serviceIntent );
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track when the playlists match.
	 */
	private void syncWithServicePlaylist( Playlist newPlaylist ) {
		// There are three outcomes when the service already has a list. If it holds this very
		// object, only the player state is copied. If it holds a different list, the method
		// returns and the service keeps it. If it holds an equal list as another object, its
		// current track carries over. With no list in the service, the new one is simply set.
		if ( this.audioService != null && newPlaylist != null ) {
			Playlist existingPlaylist = this.audioService.getPlaylist();
			if ( existingPlaylist != null ) {
				Playlist.checkConsistency();
				if ( !existingPlaylist.isSameInstance( (Object) this.playlist ) ) {
					if ( !existingPlaylist.isSamePlaylist( newPlaylist ) ) {
						return;
					}
					// The service's own index is kept when its item matches what is playing;
					// otherwise the playing item is looked up in the new list, by item and then by
					// URL. Example: the service index is -1 but X is playing, and X sits at 6 in
					// the new list, so 6 becomes current.
					int trackIndex = existingPlaylist.getCurrentIndex();
					if ( trackIndex == -1 || !AudioItem.areSame( existingPlaylist.getItem( trackIndex ),
							this.audioService.getCurrentItem() ) ) {
						AudioItem currentlyPlaying = this.audioService.getCurrentItem();
						if ( currentlyPlaying != null ) {
							trackIndex = newPlaylist.indexOfItem( currentlyPlaying );
							if ( trackIndex == -1 ) {
								trackIndex = newPlaylist.indexOfUrl( currentlyPlaying.fileName );
							}
						} else {
							trackIndex = -1;
						}
					}
					if ( newPlaylist.isValidIndex( trackIndex ) ) {
						newPlaylist.setCurrentIndex( trackIndex );
					}
				}
				// The new list takes on the service's playback state, which the track context menu
				// reads.
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist( newPlaylist );
			this.audioService.playerType = 2;
		}
	}

	private void setAsRingtone( int trackIndex, int ringtoneType ) {
		// The checks run in order: storage mounted, playlist present, valid index with an item,
		// not a live stream, and telephony for the ringtone type; each failure shows its own
		// toast.
		boolean isExternalStorageWriteable = Podcast26058.isExternalStorageMounted();
		if ( isExternalStorageWriteable ) {
			if ( this.playlist != null ) {
				AudioItem item = null;
				if ( this.playlist.isValidIndex( trackIndex ) ) item = this.playlist
						.getItem( trackIndex );
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						String trackTypeName = this.ringtoneTypeName( ringtoneType );
						String msg = this.getString( R.string
								.unable_to_set_live_stream,
								trackTypeName );
						Toast.makeText( this, msg,
								Toast.LENGTH_LONG ).show();
					} else {
						boolean hasTelephony = this.hasTelephony();
						// Notification and alarm sounds can be set without telephony; only
						// TYPE_RINGTONE needs it.
						if ( hasTelephony || ringtoneType
								!= RingtoneManager.TYPE_RINGTONE ) {
							Intent serviceIntent = new Intent( this,
									SetRingtoneService.class );
							serviceIntent.putExtra(
									"com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_ITEM", item );
							serviceIntent.putExtra(
									"com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_FOLDER", this.playlist
											.folder );
							serviceIntent.putExtra(
									"com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							this.startService( serviceIntent );
						} else {
							Toast.makeText( this, R.string
											.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG ).show();
						}
					}
				} else {
					Toast.makeText( this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG ).show();
			}
		} else {
			String trackTypeName = this.ringtoneTypeName( ringtoneType );
			String msg = this.getString( R.string
					.unable_to_set_no_external_storage,
					trackTypeName );
			Toast.makeText( this, msg,
					Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName( int ringtoneType ) {
		int stringId = 0;
		switch ( ringtoneType ) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				String argument = Integer.toString( ringtoneType );
				throw new IllegalArgumentException(
						"Invalid type: " + argument );
		}
		return this.getString( stringId );
	}

	private boolean canWriteSettings() {
		// Below VERSION_CODES.M there is no runtime grant for writing settings, so the answer is
		// true.
		boolean ok = Build.VERSION.SDK_INT <
				Build.VERSION_CODES.M || Settings.System
				.canWrite( this );
		return ok;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService(
				Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// without.
		return tm == null || tm.getPhoneType() != TelephonyManager
				.PHONE_TYPE_NONE;
	}

	/* Checks if external storage is available for read and write
	@return true if external storage is available for read and write */
	private static boolean isExternalStorageMounted() {
		// A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it yields false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals( state );
	}

	@Override  // from PlaylistAdapter.EpisodeClickListener
	public final void onEpisodeClick( int trackIndex ) {
		// Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
		if ( trackIndex < 0) return;
		Intent intent = new Intent( this, Podcast26058_Episode.class );
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.putExtra( "TRACK_INDEX", trackIndex );
		// The playlist goes to the manager before the episode screen starts through
		// AdLoader.runAction, and CLEAR_TOP reuses an episode screen already in the task by
		// clearing the activities above it.
		Podcast26058_PlaylistManager.setPlaylist( this.playlist );
		AdLoader.runAction( this, new IntentAction( this, intent ) );
	}

	@Override  // from PlaylistAdapter.ContextMenuCreator
	public final void onCreateTrackContextMenu( ContextMenu menu,
			int trackIndex ) {
		// The menu is built only for a valid index. Cache-related entries need the bound cache
		// service and share needs shareEnabled; every entry uses its action as group id and the
		// index as item id.
		if ( this.playlist != null && playlist.isValidIndex( trackIndex ) ) {
			AudioItem item = this.playlist.getItem( trackIndex );
			if ( item != null ) {
				menu.setHeaderTitle( item.title );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if ( this.cacheService != null ) {
				boolean playingThisItem = true;
				// Remote tracks not yet downloaded get entries for downloading; local or already
				// downloaded tracks get entries for playing.
				if ( item != null && item.isRemote() && !item.isLocal()
						&& !this.cacheService.isDownloaded( item.fileName ) ) {
					if ( downloadActionsEnabled ) {
						String pathOrUri = item.fileName;
						boolean canDownload = false;
						if ( this.cacheService != null ) {
							CacheItem.CacheState cacheState = this.cacheService.getState( pathOrUri );
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing, and download-and-play is also hidden while it
							// streams.
							canDownload = cacheState != CacheItem.CacheState.QUEUED
									&& cacheState != CacheItem.CacheState.DOWNLOADING
									&& cacheState != CacheItem.CacheState.DOWNLOADED
									&& cacheState != CacheItem.CacheState.PLAYING;
						}
						if ( canDownload ) {
							if ( this.cacheService.getState( item.fileName ) != CacheItem.CacheState.STREAMING ) {
								menu.add( 11, trackIndex, 0,
										R.string.audio_context_menu_download_and_play );
							}
							menu.add( 12, trackIndex, 0,
									R.string.audio_context_menu_download );
						}
					}
					boolean isDownloading = this.cacheService != null
							&& this.cacheService.getState( item.fileName ) == CacheItem.CacheState.DOWNLOADING;
					if ( isDownloading ) {
						menu.add( 13, trackIndex, 0,
								R.string.audio_context_menu_cancel_download );
					}
					boolean canStream = false;
					if ( this.cacheService != null ) {
						CacheItem.CacheState cacheState = this.cacheService.getState( item.fileName );
						// Streaming is offered when the item is not already streaming,
						// downloading, downloaded or playing.
						canStream = cacheState != CacheItem.CacheState.STREAMING
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED
								&& cacheState != CacheItem.CacheState.PLAYING;
					}
					if ( canStream ) {
						menu.add( 14, trackIndex, 0,
								R.string.audio_context_menu_stream );
					}
					// playingThisItem stays true only when the service holds this list and this
					// row is its current track.
					if ( !( this.audioService != null && this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) )
							|| !this.playlist.isCurrentIndex( trackIndex ) ) {
						playingThisItem = false;
					}
					// audioService is non-null here because playingThisItem required it. Pause
					// needs active playback and stop needs playing or paused; rewind needs a
					// position past 0, or for other tracks a saved position past 0.
					if ( playingThisItem && this.audioService.isPlaying() ) {
						menu.add( 16, trackIndex, 0,
								R.string.audio_context_menu_pause );
					}
					if ( playingThisItem && ( this.audioService.isPlaying() || this.audioService.isPaused() ) ) {
						menu.add( 17, trackIndex, 0,
								R.string.audio_context_menu_stop );
						if ( this.audioService != null && this.audioService.getPosition() > 0 ) {
							menu.add( 18, trackIndex, 0,
									R.string.audio_context_menu_rewind );
						}
					} else if ( this.cacheService.getSavedPosition( item.fileName ) > 0 ) {
						menu.add( 18, trackIndex, 0,
								R.string.audio_context_menu_rewind );
					}
				} else {
					if ( !( this.audioService != null && this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) )
							|| !this.playlist.isCurrentIndex( trackIndex ) ) {
						playingThisItem = false;
					}
					// This branch reads the playlist's stored player state rather than asking the
					// service. Example: the current row while Playing offers pause and stop, and
					// rewind when the position is past 0, but not play; any other row offers play,
					// plus rewind when it has a saved position.
					AudioService.PlaybackState playbackState = this.playlist.playerState;
					if ( !playingThisItem || playbackState != AudioService.PlaybackState.Playing ) {
						menu.add( 15, trackIndex, 0,
								R.string.audio_context_menu_play );
					}
					if ( playingThisItem ) {
						if ( playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing ) {
							menu.add( 16, trackIndex, 0,
									R.string.audio_context_menu_pause );
						}
						if ( playbackState != AudioService.PlaybackState.Stopped ) {
							menu.add( 17, trackIndex, 0,
									R.string.audio_context_menu_stop );
						}
						if ( this.audioService != null && this.audioService.getPosition() > 0 ) {
							menu.add( 18, trackIndex, 0,
									R.string.audio_context_menu_rewind );
						}
					} else if ( this.cacheService.getSavedPosition( item.fileName ) > 0 ) {
						menu.add( 18, trackIndex, 0,
								R.string.audio_context_menu_rewind );
					}
					// Delete appears only for files already downloaded.
					if ( item != null && this.cacheService.isDownloaded( item.fileName ) ) {
						menu.add( 19, trackIndex, 0,
								R.string.audio_context_menu_delete );
					}
				}
			}
			if ( shareEnabled ) {
				int itemId = R.string.audio_context_menu_share;
				menu.add( 4, trackIndex, 0, itemId );
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override  // from BroadcastReceiver
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( !"com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"com.mivorio.dev5592.app255971.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Handles playlist manager answers. A loaded or expanded list replaces the activity's, keeps
	 * the repeat and shuffle settings, and is reconciled with the service; NOT_LOADED falls back
	 * to expanding, and expansion errors end the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override  // from BroadcastReceiver
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals( action ) ) {
				// Decided before the playlist is replaced: resync is true when the service exists
				// and holds no list or the same list as the old activity playlist, so a service
				// playing a different list is left alone.
				boolean mustResync = true;
				if ( Podcast26058.this.audioService == null
						|| Podcast26058.this.audioService.getPlaylist() != null
						&& !Podcast26058.this.audioService.getPlaylist().isSamePlaylist( Podcast26058.this.playlist ) ) {
					mustResync = false;
				}
				Playlist.RepeatMode repeatMode = Podcast26058.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Podcast26058.this.getShuffleMode();
				Playlist newPlaylist = Podcast26058_PlaylistManager.getPlaylist();
				if ( newPlaylist != null ) {
					// Repeat and shuffle come from this activity's settings, not from the saved
					// file, so a loaded list starts with the saved repeat preference and the
					// current shuffle mode.
					Podcast26058.this.playlist = newPlaylist;
					Podcast26058.this.playlist.repeatMode = repeatMode;
					Podcast26058.this.playlist.shuffleMode = shuffleMode;
					Podcast26058.this.syncWithServicePlaylist( Podcast26058.this.playlist );
					Podcast26058.this.refreshAdapter();
					// The loaded list is saved again now that its repeat and shuffle modes have
					// been replaced.
					Podcast26058.this.savePlaylist();
					if ( mustResync ) {
						Podcast26058.this.audioService.setPlaylist( Podcast26058.this.playlist );
						Podcast26058.this.audioService.playerType = 2;
					}
					Podcast26058.autoPlaysOnLoad();
					Podcast26058.hasPlayerControls();
					Podcast26058.usesAudioCache();
					Podcast26058.this.supportInvalidateOptionsMenu();
				}
				return;
			}
			if ( "com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals( action ) ) {
				// When the saved playlist did not load, an expansion starts instead.
				Podcast26058.this.expandPlaylist();
				return;
			}
			if ( "com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals( action ) ) {
				boolean mustResync = true;
				if ( Podcast26058.this.audioService == null
						|| Podcast26058.this.audioService.getPlaylist() != null
						&& !Podcast26058.this.audioService.getPlaylist().isSamePlaylist( Podcast26058.this.playlist ) ) {
					mustResync = false;
				}
				Playlist.RepeatMode repeatMode = Podcast26058.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Podcast26058.this.getShuffleMode();
				Playlist newPlaylist = Podcast26058_PlaylistManager.getPlaylist();
				if ( newPlaylist != null ) {
					Podcast26058.this.playlist = newPlaylist;
					Podcast26058.this.playlist.repeatMode = repeatMode;
					Podcast26058.this.playlist.shuffleMode = shuffleMode;
					Podcast26058.this.syncWithServicePlaylist( Podcast26058.this.playlist );
					Podcast26058.this.refreshAdapter();
					if ( mustResync ) {
						Podcast26058.this.audioService.setPlaylist( Podcast26058.this.playlist );
						Podcast26058.this.audioService.playerType = 2;
					}
					Podcast26058.usesAudioCache();
					Podcast26058.this.supportInvalidateOptionsMenu();
				}
				// The progress ends whether or not a playlist came back.
				Podcast26058.this.hideRefreshProgress();
				return;
			}
			// Only the ERROR broadcast gets in here. Its status extra names a PlaylistStatus, for
			// which valueOf throws on an unknown name, and only ERROR_EXPANDING stops the refresh
			// progress.
			if ( !"com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.mivorio.dev5592.app255971.Podcast26058.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String statusText = intent.getStringExtra( "com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS" );
				if ( statusText != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf( statusText );
					switch ( status ) {
						case ERROR_EXPANDING:
							Podcast26058.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Cache broadcasts: status changes and reloaded cache files redraw the list, and a reloaded
	 * file also restarts the cache sync. Deleting a track of this list shows a toast, and errors
	 * show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override  // from BroadcastReceiver
		public void onReceive( Context context, Intent intent ) {
			Podcast26058.usesAudioCache();
			String action = intent.getAction();
			if ( "com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
				RecyclerView.Adapter rva = Podcast26058.this.recyclerView.getAdapter();
				if ( rva != null ) rva.notifyDataSetChanged();
			} else if ( "com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals( action )
					|| "com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.mivorio.dev5592.app255971.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( Podcast26058.this.playlist != null ) {
						Podcast26058.this.playlist.indexOfUrl( fromUri );
					}
				}
			} else if ( "com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.mivorio.dev5592.app255971.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( Podcast26058.this.playlist != null ) {
						int id = Podcast26058.this.playlist.indexOfUrl(
								fromUri );
						if ( id != -1 ) {
							Toast.makeText( Podcast26058.this, R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG ).show();
						}
					}
				}
			} else if ( "com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals( action ) ) {
				String fileName = intent.getStringExtra( "com.mivorio.dev5592.app255971.extra.FILENAME" );
				// Only the shared cache file and this screen's own file count; any other file name
				// is ignored.
				if ( fileName != null
						&& ( fileName.equals( "audio_cache.dat" ) ||
						fileName.equals( "Podcast26058_cache.dat" ) ) ) {
					Podcast26058.this.startCacheSync();
					RecyclerView.Adapter rva = Podcast26058.this.recyclerView.getAdapter();
					if ( rva != null ) rva.notifyDataSetChanged();
				}
			} else if ( "com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals( action ) ) {
			} else if ( "com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals( action ) ) {
				String msg = intent.getStringExtra( "com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE" );
				if ( msg != null && msg.length() > 0 ) {
					Toast.makeText( Podcast26058.this, msg, Toast.LENGTH_LONG ).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override  // from BroadcastReceiver
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			// Every audio broadcast is ignored unless the service holds this screen's list.
			boolean isPlaying = Podcast26058.this.isPlayingThisPlaylist();
			if ( !isPlaying ) {
				// This playlist is not active.
				return;
			}
			if ( "com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals( action ) ) {
				intent.getStringExtra( "com.mivorio.dev5592.app255971.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0 );
				RecyclerView.Adapter rva = Podcast26058.this.recyclerView.getAdapter();
				if ( rva != null ) rva.notifyDataSetChanged();
			} else if ( "com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( Podcast26058.this.seekBar != null ) {
					// The broadcast's SEEK_POSITION, or 0 when the extra is missing, drives both
					// the bar and the time text.
					int seekPosition = intent.getIntExtra( "com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0 );
					Podcast26058.this.seekBar.setProgress( seekPosition );
					Podcast26058.this.setCurrentTimeText( Podcast26058.formatTime( seekPosition ) );
				} else {
					Podcast26058.hasPlayerControls();
				}
			} else if ( "com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals( action ) ) {
				Podcast26058.showsNowPlayingText();
			} else if ( "com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals( action ) ) {
			} else if ( "com.mivorio.dev5592.app255971.broadcast.ERROR".equals( action ) ) {
				String msg = intent.getStringExtra( "com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE" );
				// An error message replaces the status text on the title view.
				if ( msg != null ) Podcast26058.this.setStatusText( msg );
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached
	 * files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override  // AsyncTask
		protected final Object doInBackground( Object[ ] params ) {
			// Runs off the main thread, reading the activity fields directly, and its loops stop
			// early once cancelled. The result says whether any cache entry changed.
			Playlist playlist = Podcast26058.this.playlist;
			AudioCacheService cacheService = Podcast26058.this.cacheService;
			boolean madeChange = false;
			if ( playlist != null && cacheService != null ) {
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean downloadEnabled = StorageUtils.isDownloadEnabled();
				// With the service connected, availability is checked and play states are set;
				// without it, the branch below reconciles availability only.
				if ( Podcast26058.this.audioService != null ) {
					boolean isCurrentlyPlayingThisPlaylist =
							Podcast26058.this.playlist.isSamePlaylist( Podcast26058.this.audioService.getPlaylist() );
					// When another list plays, AudioItem.empty() is compared instead, and
					// isCurrentItem matters only together with isCurrentlyPlayingThisPlaylist.
					AudioItem currentItem = ( isCurrentlyPlayingThisPlaylist )
							? Podcast26058.this.audioService.getCurrentItem()
							: AudioItem.empty();
					int playlistSize = Podcast26058.this.playlist.size();
					madeChange = false;
					for ( int i = 0; i < playlistSize && !this.isCancelled(); i++ ) {
						AudioItem item = Podcast26058.this.playlist.getItem( i );
						if ( item != null ) {
							String fromUri = item.fileName;
							boolean isCurrentItem = item.isSameAs( currentItem );
							if ( cacheService.contains( fromUri ) ) {
								CacheItem cacheItem = cacheService.getItem( fromUri );
								// Availability follows the disk. An available entry whose file is
								// gone, or whose storage is missing, becomes unavailable. An
								// unavailable DOWNLOADED entry becomes available if its file
								// exists, and resets to NONE if not.
								if ( cacheItem.available ) {
									if ( !( storageAvailable && Podcast26058.this.cachedFileExists( cacheItem.fileName ) ) ) {
										cacheService.setAvailable( fromUri, false );
										madeChange = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( storageAvailable && Podcast26058.this.cachedFileExists( cacheItem.fileName ) ) {
										cacheService.setAvailable( fromUri, true );
									} else {
										cacheService.setState( fromUri, CacheItem.CacheState.NONE );
									}
									madeChange = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued remote tracks that are not live streams start downloading
								// when downloads are enabled; a PLAYING or STREAMING mark on
								// anything but the current item of this list becomes STOPPED.
								if ( downloadEnabled && cacheState == CacheItem.CacheState.QUEUED ) {
									if ( item.isRemote() && !item.type.isLiveStream() ) {
										cacheService.download( item.fileName, false );
									}
								} else if ( ( cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING )
										&& ( !isCurrentlyPlayingThisPlaylist || !isCurrentItem ) ) {
									cacheService.setState( fromUri, CacheItem.CacheState.STOPPED );
									madeChange = true;
								}
							}
							// The current item's state follows the player: playing gives STREAMING
							// or PLAYING, paused gives PAUSED, and a stopped player leaves it
							// unchanged.
							if ( isCurrentlyPlayingThisPlaylist && isCurrentItem ) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if ( Podcast26058.this.audioService.isPlaying() ) {
									if ( Podcast26058.this.audioService.isStreaming() ) {
										service = cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if ( !Podcast26058.this.audioService.isPaused() ) {
										continue;
									}
									service = cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setState( fromUri, newState );
								madeChange = true;
							}
						}
					}
				} else {
					int playlistSize = Podcast26058.this.playlist.size();
					madeChange = false;
					for ( int i = 0; i < playlistSize && !this.isCancelled(); i++ ) {
						AudioItem item = Podcast26058.this.playlist.getItem( i );
						if ( item != null ) {
							String fromUri = item.fileName;
							if ( cacheService.contains( fromUri ) ) {
								CacheItem cacheItem = cacheService.getItem( fromUri );
								// Same availability rules as above; entries already consistent are
								// skipped without marking a change.
								if ( cacheItem.available ) {
									if ( storageAvailable && Podcast26058.this.cachedFileExists( cacheItem.fileName ) ) {
										continue;
									}
									cacheService.setAvailable( fromUri, false );
								} else {
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
										continue;
									}
									if ( storageAvailable && Podcast26058.this.cachedFileExists( cacheItem.fileName ) ) {
										cacheService.setAvailable( fromUri, true );
									} else {
										cacheService.setState( fromUri, CacheItem.CacheState.NONE );
									}
								}
								madeChange = true;
							}
						}
					}
				}
			} else if ( Podcast26058.this.playlist != null ) {
				AudioCacheService audioCacheService = Podcast26058.this.cacheService;
			}
			return madeChange;
		}

		@Override  // AsyncTask
		protected final void onCancelled() {
		}

		@Override  // AsyncTask
		protected final void onPostExecute( Object result ) {
			// The boolean from doInBackground arrives boxed; the list redraws only after a change
			// from a task that was not cancelled.
			Boolean changed = (Boolean) result;
			if ( !this.isCancelled() && changed && Podcast26058.this.recyclerView != null ) {
				RecyclerView.Adapter rva = Podcast26058.this.recyclerView.getAdapter();
				if ( rva != null ) rva.notifyDataSetChanged();
			}
		}
	}
}
