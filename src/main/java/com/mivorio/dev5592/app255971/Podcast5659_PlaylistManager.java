/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the status name, filename or playlist id.
 * Every step records a PlaylistStatus in the volatile status field and also in private
 * SharedPreferences through a synchronous commit, so the static readStatus helpers can check
 * progress from another context. The static loadedPlaylist passes a playlist from one request to
 * the next: a successful load or expansion stores it, and later expand and save requests read it,
 * so it must be set before either is sent. Cancel requests are caught in onStartCommand on the
 * main thread, which flags the running loader or builder, and onHandleIntent ignores them when
 * they reach the queue.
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

public class Podcast5659_PlaylistManager extends IntentService {
	
	// Key constants for Intent actions broadcast by this Service
	static final String ACTION_PLAYLIST_SAVED     = "com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_LOADED    = "com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED= "com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED  = "com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR 			  = "com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.broadcast.ERROR";
	
	// Key constants for Intent actions broadcast to this Service
	static final String ACTION_LOAD_PLAYLIST 	  = "com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST 	  = "com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST 	  = "com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.action.SAVE";
	/**
	 * Handled in onStartCommand, not onHandleIntent, so it takes effect while an earlier request
	 * is still running on the worker thread.
	 */
	static final String ACTION_CANCEL 			  = "com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.action.CANCEL";
	
	// Key constants for Intent extras data
	private static final String EXTRA_FILENAME     		= "com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID        = "com.mivorio.dev5592.app255971.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID      = "com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID     = "com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID= "com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Key constants for Intent data sent with this app's broadcast actions
	public static final String EXTRA_STATUS         = "com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS";

	// Persisted status of the current operation
	private static final String PREFS_NAME = "com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Holds the last value passed to setStatus, and the broadcasts read it, so each path sets the
	 * status before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request and never reset in this class, so for the rest of this instance's
	 * life any later load or expand request ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Builder from the most recent expansion; it is kept after that expansion ends, so load
	 * requests also check whether it was cancelled.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The most recent PlaylistFile used for loading or saving; savePlaylist replaces it, so
	 * onDestroy and cancel act on whichever ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Static, so it outlives this service instance; it is set through setLoadedPlaylist after a
	 * load or expansion and read by expand and save requests.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Created in onCreate; every outcome is broadcast through it, so the broadcasts stay inside
	 * this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Podcast5659_PlaylistManager() {
		super(Podcast5659_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Builds a load request with a max age of 0, which turns off the expiry check in loadPlaylist,
	 * so the saved file is accepted whatever its age.
	 */
	static Intent newLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Podcast5659_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stops work that is still running when the service is destroyed; a loader that is busy while
	 * status is SAVING is left alone, so the file write is not marked cancelled.
	 */
	@Override
	public void onDestroy () {
		// Cancel file load/save
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading()||loader.isSaving()))
			loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
		
		// Cancel playlist expansion
		if (expander != null && (expander.isRunning() || expander.isPaused()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING is set first so isLoadingOrExpanding reports true while the file is read,
			// and so the later check can tell whether loadPlaylist recorded a status of its own.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			Playlist newPlaylist = null;
			// A null or empty filename skips loading and goes straight to ERROR_LOADING.
			if (filename != null && !"".equals(filename)) {
				newPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation wins over any result, so a playlist loaded just before a cancel is
				// dropped; the expander check also catches a cancelled expansion run earlier by
				// this instance.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (newPlaylist == null) {
						// A loader that failed without throwing set no status of its own.
						if (status == PlaylistStatus.LOADING) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
						// Carries whatever status loadPlaylist left, for example STALE or
						// NOT_FOUND, so receivers can tell why nothing loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver that calls
							// getLoadedPlaylist sees the new playlist; the status stays FRESH as
							// loadPlaylist set it.
							Podcast5659_PlaylistManager.setLoadedPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} 
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read once into a local, so the whole expansion works on one reference even if
			// setLoadedPlaylist is called meanwhile.
			Playlist sourcePlaylist = loadedPlaylist;
			if (sourcePlaylist != null) {
				String playlistId = sourcePlaylist.playlistId;
				
				Playlist newPlaylist = null;
				// A missing resource id defaults to 0, which is passed to getStringArray
				// unchanged.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, so with the flag set the save still runs
				// and savePlaylist reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// A cancel that arrived before this point ends the request here, before anything
				// is built.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.playlistId);
					return;
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder is stored in the field before the long addTracks and build
						// call, so a cancel or onDestroy can reach it while that call runs.
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descResId);
							String[] types = res.getStringArray(typesResId);
							// The new playlist keeps the source playlist's id, name and sources;
							// only the tracks come from the four resource arrays.
							expander.fileSource = sourcePlaylist.folder;
							expander.descriptionSource = sourcePlaylist.descriptionSource;
							expander.titleSource = sourcePlaylist.titleSource;
							expander.trackTypeSource = sourcePlaylist.trackTypeSource;
							newPlaylist = expander.addTracks(files, titles, descs, types).build();
						}
					}
				}
				// If the builder was cancelled, whatever it produced is dropped and the request
				// ends as CANCELLED_EXPANDING.
				if (expander == null || !expander.isCancelled()) {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast; EXPANDED is recorded before
						// any save, which then moves the status to SAVING and then to SAVED or
						// ERROR_SAVING.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast5659_PlaylistManager.setLoadedPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);					
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else  {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} 
			} else {
				// No playlist has been loaded or expanded yet, so there is nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// SAVING is recorded even if savePlaylist rejects its input, and savePlaylist then
			// ends in SAVED or ERROR_SAVING; a null loadedPlaylist ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread as each request arrives, before it is queued, so a cancel reaches
	 * the loader and builder while onHandleIntent is busy on the worker thread; the cancel intent
	 * is still passed on and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads filename through a new PlaylistFile kept in loader so a cancel can reach it, and
	 * returns a playlist only when the file loaded and is young enough; every other outcome
	 * returns null, and only a loader left cancelled or finished records no status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward its age.
				final long expiryDateThreshold = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFinished()) {
					// Only use the saved playlist if it hasn't expired
					long age = expiryDateThreshold - loader.lastModified;
					// Example: with maxAge 86,400,000 (one day), a file modified two hours earlier
					// has age 7,200,000 and is FRESH, while one modified 25 hours earlier is
					// STALE; a lastModified in the future gives a negative age, which is STALE
					// unless maxAge is 0 or less.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						newPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch must come first to record
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Writes playlist to filename and broadcasts SAVED; a null playlist, a null or empty filename
	 * or an IOException all fall through to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader, so onDestroy finds a busy saver and, because status is SAVING,
			// leaves it alone.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory field and the stored copy in step; every status change in this class
	 * goes through here.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus saveStatus) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, saveStatus.name());
				// commit writes synchronously on the calling thread, so the stored status is up to
				// date before the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name; a null filename or id is left out of the intent, so receivers
	 * must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS))
			readStatus = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return readStatus;
	}

	/**
	 * Common prefix of every ACTION_ constant above; the EXTRA_ keys do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev5592.app255971.Podcast5659.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Podcast5659_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * These read the stored status, so they report the last committed status even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

}
