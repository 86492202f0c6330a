/*
 * Loads, expands and saves playlists on an IntentService worker thread, driven by action intents
 * and answered by local broadcasts. onHandleIntent handles each action in turn: a load reads a
 * file through Playlist.PlaylistFile, an expand builds a fuller playlist from string-array
 * resources with Playlist.PlaylistBuilder, and a save writes the current playlist back to a file.
 * Each status change is stored in a field and committed to SharedPreferences, so static helpers
 * such as isLoadingOrExpanding can read it from other components. The static currentPlaylist is
 * the shared result: a successful load or expand replaces it, and a save writes it out. A cancel
 * is seen in onStartCommand on the main thread, which can flag the loader or expander while a job
 * is still running on the worker thread.
 */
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

public class Podcast26061_PlaylistManager extends IntentService {
	/**
	 * Also names the SharedPreferences file that holds the STATUS key; getPrefix returns it with a
	 * trailing dot.
	 */
	private static final String prefix = "com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager";
	// Extras use a shorter prefix than actions, broadcasts and preferences
	private static final String extraPrefix = "com.mivorio.dev5592.app255971.PlaylistManager";

	/**
	 * Static, so the playlist outlives each service instance; an IntentService stops itself when
	 * its queue empties, yet getCurrentPlaylist still returns the last loaded or expanded
	 * playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onStartCommand and onDestroy read it on the
	 * main thread; it holds the file used by the last load or save.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * it as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and not reset on this instance, so any later load or expand on
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	// Actions
	public static final String ACTION_CANCEL = prefix + ".action.CANCEL";
	public static final String ACTION_EXPAND = prefix + ".action.EXPAND";
	public static final String ACTION_LOAD = prefix + ".action.LOAD";
	public static final String ACTION_SAVE = prefix + ".action.SAVE";

	// Broadcasts
	public static final String BROADCAST_ERROR = prefix + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = prefix + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = prefix + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = prefix + ".broadcast.PLAYLIST_SAVED";

	// Extras
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = extraPrefix + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = extraPrefix + ".extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = extraPrefix + ".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = extraPrefix + ".extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + ".extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + ".extra.TRACK_TYPES_RES_ID";

	public Podcast26061_PlaylistManager() {
		super("Podcast26061_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
	 * would use a default of one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast26061_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist only when the file loads without error, is not expired and
	 * passes the age check; every other path returns null. An error that is not expiry returns
	 * null without setting a status here.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// Taken before reading, so age is measured from the moment the load began.
				long start = System.currentTimeMillis();
				loader.load(this, fileName);

				if (loader.hasError() || loader.isExpired()) {
					if (loader.isExpired())
						setStatus(PlaylistStatus.STALE);
					return null;
				}

				long age = start - loader.lastModified;
				// With maxAgeMilliSecs 86400000, a file modified two days earlier gives an age of
				// about 172800000 and is STALE. A modification time in the future gives a negative
				// age, which is also STALE. A max age of 0 or less skips the check.
				if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status saved by setStatus and returns UNKNOWN when the key was never written.
	 * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getPrefix() {
		return prefix + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status moves from SAVING to SAVED or ERROR_SAVING, and loader is
	 * replaced by a PlaylistFile that wraps the playlist.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null)
			return;

		// Stays true unless save returns normally, so any IOException leads to the error branch.
		boolean error = true;

		try {
			loader.save(this, fileName);
			error = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
	}

	/**
	 * Updates the field first and then commits synchronously, so getStatus called from another
	 * component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(prefix, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The file name and id extras are both optional. The status extra comes from the field, so
	 * callers call setStatus first to report the right cause.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so any
	 * ContextWrapper can call them without a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any handler broadcasts; the service calls onCreate before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless a save is in progress, a loader left in error or stale is marked CANCELLED, and
		// an expander that is still running or pending is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isError() || loader.isStale()))
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; createLoadIntent always supplies 0.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			Playlist playlist = null;
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			playlist = loadPlaylist(fileName, maxAgeMilliSecs);

			// Cancellation is checked before the result. A set cancel flag, a loader reporting an
			// error, or an expander cancelled earlier on this instance all lead to
			// CANCELLED_LOADING.
			if (cancelled ||
					(loader != null && loader.hasError()) ||
						(expander != null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (playlist != null) {
				// Send a broadcast back indicating success
				if (playlist != null) {
					Intent intentSuccess = new Intent();
					intentSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
					intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on this successful path.
					currentPlaylist = playlist;
					intentSuccess.putExtra(EXTRA_FILENAME, fileName);
					intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(intentSuccess);
				}
			} else {
				// Carries the status that loadPlaylist recorded, such as STALE or NOT_FOUND, so
				// listeners can tell the causes apart.
				Intent intentError = new Intent();
				intentError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intentError.addCategory(Intent.CATEGORY_DEFAULT);
				intentError.putExtra(EXTRA_STATUS, status.name());
				intentError.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intentError);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			String playlistId = null;

			// A local copy of the static field, so a concurrent setCurrentPlaylist cannot change
			// the base halfway through the build.
			final Playlist basePlaylist = currentPlaylist;

			if (basePlaylist != null) {
				// Each id must name a string-array resource; the four arrays are passed together
				// to withEntries.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off saving even when it was requested. A null name does
				// not, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (("".equals(savedFileName)) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				playlistId = basePlaylist.playlistId;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.playlistId);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the base playlist's id and title; the
						// assignments below copy its source URL, type, description and sort order
						// into the expanded playlist.
						expander = new Playlist.PlaylistBuilder(basePlaylist.playlistId, basePlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.sourceUrl = basePlaylist.sourceUrl;
							expander.playlistType = basePlaylist.playlistType;
							expander.description = basePlaylist.description;
							expander.sortOrder = basePlaylist.sortOrder;
							playlist = expander.withEntries(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after the build because onStartCommand may cancel the expander while
				// entries are being added.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which becomes currentPlaylist
					// below.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent intentSuccess = new Intent();
						intentSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(intentSuccess);
					}
					
					// Runs after the expanded broadcast, so listeners see that broadcast before
					// any SAVED or save-error broadcast.
					if (saveAfterExpanding)
						savePlaylist(playlist, savedFileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// No playlist has been loaded or set, so there is nothing to expand and playlistId
				// is still null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and then the outcome; with no current playlist the
			// result is ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL reaches the loader and expander of the job in
		// progress instead of waiting in the queue; super still queues the intent, and
		// onHandleIntent ignores it there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
