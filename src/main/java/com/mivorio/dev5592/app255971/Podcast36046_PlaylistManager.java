package com.mivorio.dev5592.app255971;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handling load, expand and save requests one at a time on a worker thread; each
 * step's status is mirrored into SharedPreferences so other components can read it through
 * readStatus.
 */
public class Podcast36046_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.";
	}

	/* Holds the most recently loaded or expanded playlist so that it can be handed back to
	 * the playlist activity.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a playlist built this way
	 * loads regardless of file age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(com.mivorio.dev5592.app255971.Podcast36046_PlaylistManager.ACTION_LOAD,
				null, context, Podcast36046_PlaylistManager.class);
		i.putExtra(com.mivorio.dev5592.app255971.Podcast36046_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(com.mivorio.dev5592.app255971.Podcast36046_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public Podcast36046_PlaylistManager() {
		super("Podcast36046_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Destroy loader or expander if running
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isStarting() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		if(expander != null && (expander.isStarting() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Cancel is handled here on the main thread because onHandleIntent would only see it after
	 * earlier queued intents had finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel asap, without waiting for files to load or whatever
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Flag cancellation
				cancelled = true;

				// Try to cancel loading file via loader
				if(loader != null)
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;

				// Try to cancel expanding playlist via expander
				if(expander != null)
					expander.cancel();

				// Stop service
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			// Load a playlist
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than one day (86400000 ms) are treated as
				// stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename != null && !"".equals(filename)) {
					// Try to load playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// If the service, the loader or the expander was cancelled, report cancellation
					if(cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// Playlist was (probably) successfully loaded
					else if(playlist != null) {
						if(playlist != null) {
							// Broadcast load completed
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep loaded playlist to pass back to player
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.a(broadcast);
						}
					// Playlist was (probably) NOT successfully loaded
					} else {
						// A loader that stopped without an error of its own leaves LOADING
						if(status == PlaylistStatus.LOADING)
							setStatus(PlaylistStatus.ERROR_LOADING);
						// Broadcast failed load
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Tell client what the most recent status was
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.a(broadcast);
					}
				// Couldn't load 
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			// Expand a playlist
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the playList
				final Playlist playlist = getLoadedPlaylist();
				// If we have a valid playlist
				if(playlist != null) {
					// Save the playlist ID (for the broadcasts below)
					final String playlistId = playlist.id;
					// Get embedded resource IDs from Intent
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing resource ID defaults to 0; passing that to getStringArray throws
					// Resources.NotFoundException.
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Get filename request extra
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Get (and validate) save after expand request extra
					final boolean saveAfterExpand = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					/* Check to see if we've been cancelled before making "formal" expand/build
					 * request 
					 */
					Playlist expandedPlaylist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// Let's attempt to build an expanded playlist
					else if(playlist != null) {
						// Get our resources
						final Resources resources = getResources();
						if(resources != null) {
							// Instantiate playlist builder
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if(expander != null) {
								// Load in raw resource arrays
								String[] filenames = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResourceId);
								// Copy over other playlist fields
								expander.description = playlist.description;
								expander.artworkUrl = playlist.artworkUrl;
								expander.author = playlist.author;
								expander.websiteUrl = playlist.websiteUrl;
								// Pass unprocessed resources to playlist expander instance and expand
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
							}
						}
					}

					// If cancelled make no further attempts to retrieve an expanded playlist
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					// We have an expanded playlist (presumably no serious error(s)
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							// Broadcast expand completed
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep expanded playlist to pass back to player
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.a(broadcast);
						}
						if(saveAfterExpand)
							savePlaylist(expandedPlaylist, filename);
					// Some sort of error happened
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				// No loaded playlist to expand
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			// Save an expanded playlist
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is currently held in the static field; if nothing is loaded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				savePlaylist
					(playlist, intent.getStringExtra(EXTRA_FILENAME));
			// Cancel (handled earlier, as it needs to happen ASAP)
			} else if(ACTION_CANCEL.equals(action)) {
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status so callers outside the service can check it. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

		// Get preferences (if possible)
		final SharedPreferences prefs = context.getSharedPreferences
			(PREFS_NAME, Context.MODE_PRIVATE);

		// If we've got SharedPreferences and a status (+ valid state), ...
		return (prefs != null && prefs.contains(PREF_STATUS))
			// ..., get status
			? (PlaylistStatus.valueOf
			   (prefs.getString(PREF_STATUS, defaultStatus.name())))
			// ..., otherwise default to UNKNOWN state
			: defaultStatus;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared loader field, which is why onDestroy skips cancelling the
			// loader while status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if(loader != null) {
				try {
					loader.writeFile(this, filename);
					// Flag status saved
					setStatus(PlaylistStatus.SAVED);
					// Broadcast successful save
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// Broadcast failed save
					broadcastError(filename, null);
				}
			}
		// Couldn't save
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if(loader != null) {
			try {
				// Attempt to load the playlist
				final long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				// If loading was cancelled or stopped
				if(loader.isCancelled() || loader.isStopped())
					return playlist;
				// Check to see if playlist is too old
				final long fileAgeMillisecs =
					(now - loader.lastModified);
				// A negative age means a modification time in the future, which is also rejected.
				// Example: max age 86400000 with a file modified 90000000 ms ago gives STALE.
				if(maxAgeMillisecs > 0 && (fileAgeMillisecs < 0
						|| fileAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Playlist is built only after the age check passes, so stale files never reach
				// AudioService.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return playlist;
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name so receivers can tell cancellation
		// from failure.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.a(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// Get preferences (if possible)
		final SharedPreferences prefs = getSharedPreferences
			(PREFS_NAME, Context.MODE_PRIVATE);

		// If we've got SharedPreferences, save status
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the following
				// broadcast goes out.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus st) {
		status = st;
		saveStatus(PREF_STATUS, st);
	}

	// Shared preferences name and name/results pairs
	static private final String PREFS_NAME = "com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager";
	static private final String PREF_STATUS = "STATUS";

	// Actions
	final static public String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	final static public String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	final static public String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	final static public String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	// Broadcasts
	final static public String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	final static public String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final static public String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	final static public String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	final static public String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// Extras
	final static public String EXTRA_FILENAME = "com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME";
	final static public String EXTRA_STATUS = "com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS";
	final static public String EXTRA_PLAYLIST_ID = "com.mivorio.dev5592.app255971.PlaylistManager.extra.PLAYLIST_ID";
	final static public String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static public String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static public String EXTRA_FILES_RES_ID = "com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID";
	final static public String EXTRA_TITLES_RES_ID = "com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID";
	final static public String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static public String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
