/*
 * Runs playlist load, expand and save requests as intents on the IntentService worker thread. A
 * cancel intent is caught earlier, in onStartCommand on the main thread, and flags whichever
 * PlaylistFile or PlaylistBuilder is active. Each step records a PlaylistStatus both in the status
 * field and in private SharedPreferences under STATUS, so the static readStatus and is... helpers
 * can report progress elsewhere. Outcomes go out as local broadcasts carrying the filename,
 * playlist id or status name. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so those only have input after a successful LOAD or
 * a setCurrentPlaylist call.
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

/**
 * Saves, loads and expands the playlist and audios metadata.
 * This is an {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast26063_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread but read in onStartCommand and onDestroy on the main thread, so
	 * a cancel reaches the store currently in use.
	 */
	private volatile Playlist.PlaylistFile playlistStore;

	/**
	 * Like playlistStore, shared between the worker thread that builds and the main thread that
	 * cancels.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last value passed to updateStatus; the UNKNOWN set by the constructor
	 * is not persisted.
	 */
	private volatile PlaylistStatus status;

	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;


	public Podcast26063_PlaylistManager()
	{
		super("Podcast26063_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(context, Podcast26063_PlaylistManager.class);
		intent.setAction(getActionPrefix() + "action.LOAD");
		intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp, because
		// maxAgeMillis <= 0 skips the age test.
		intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are absent; otherwise it maps the
	 * stored enum name back with valueOf, which throws IllegalArgumentException for a name that is
	 * not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				String strStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(strStatus);
			}
		}

		return result;
	}
	
	/**
	 * Reads the persisted status rather than a live field, so it works from any component without
	 * a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}

		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return Podcast26063_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Podcast26063_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// stop a load that is still in progress
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
		{
			playlistStore.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		// cancel the expand
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns a Playlist only when the file loads, is neither cancelled nor failed, and is fresh
	 * enough; that case also sets FRESH and notifies AudioService. A stale file, a missing file or
	 * an IOException sets STALE, NOT_FOUND or ERROR_LOADING and returns null. A cancelled or
	 * failed store changes nothing, so the status stays LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		PlaylistStatus nextState = null;

		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null)
		{
			try
			{
				// Captured before load so the age is measured from when loading started.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long age = now - playlistStore.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// age is 90000000, which is over the limit, so the result is STALE. A
					// timestamp in the future gives a negative age and is also STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						result = playlistStore.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						nextState = PlaylistStatus.STALE;
					}
				}
			}
			catch (FileNotFoundException e)
			{
				nextState = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				nextState = PlaylistStatus.ERROR_LOADING;
			}

			if (nextState != null)
			{
				updateStatus(nextState);
			}
		}

		return result;
	}

	/**
	 * Sets SAVING before writing, which also stops onDestroy from marking the store cancelled. A
	 * null or empty filename, a null playlist or an IOException all leave nextState null. That
	 * case ends in ERROR_SAVING and an error broadcast; success gives SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		PlaylistStatus nextState = null;

		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistFile(playlistToSave);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					nextState = PlaylistStatus.SAVED;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (nextState == PlaylistStatus.SAVED)
			{
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
		}

		if (nextState == null)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the persisted value in step. commit writes synchronously, so readStatus
	 * sees the new state as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus nextState)
	{
		status = nextState;
		saveStatus("STATUS", nextState);
	}

	private void saveStatus(String statusKey, PlaylistStatus nextState)
	{
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev5592.app255971.Podcast26063.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(statusKey, nextState.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current status field, so each caller updates the status first.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}


	/**
     * Handles a cancel request right away, before queued work reaches the handler thread.
     *
     * @see IntentService
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Runs on the main thread while the worker may be busy, so it can interrupt a running
			// load or expand rather than waiting in the queue.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;

				if (playlistStore != null)
				{
					// Marks the store cancelled so the in-progress load and the later isCancelled
					// checks in onHandleIntent see it.
					playlistStore.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass, but onHandleIntent has no branch
		// for it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Asynchronously load/expand/save the playlist.
	 *
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Set first so isLoadingOrExpanding reports true for the whole load.
				updateStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename))
				{	
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is tested before the result, so a cancel reports
					// CANCELLED_LOADING even if a playlist was produced.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// loadPlaylist may already have set STALE, NOT_FOUND or ERROR_LOADING;
						// those are kept so the broadcast's STATUS extra tells receivers why. Only
						// a status still at LOADING becomes ERROR_LOADING.
						if (status == PlaylistStatus.LOADING)
						{
							updateStatus(PlaylistStatus.ERROR_LOADING);
						}
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored so that later EXPAND and SAVE intents work on this playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// Reached for a null or empty filename.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null)
				{
					String playlistId = playlistToExpand.id;

					// All four resource ids are required; each defaults to 0, which is not a valid
					// resource id for getStringArray.
					int filesResId = intent.getIntExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int tracksTypesResId = intent.getIntExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the save flag is still read and
					// savePlaylist later fails with ERROR_SAVING; only an empty filename turns
					// saving off.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist expandedPlaylist = null;

					// A cancel that arrived before expansion started stops here without building
					// anything.
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else
					{
						if (playlistToExpand != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// The builder takes the id and title; author, image URL,
								// description and link are copied onto it afterwards.
								playlistExpander = new Playlist.PlaylistBuilder(
										playlistToExpand.id,
										playlistToExpand.title);
								if (playlistExpander != null)
								{
									String[] filenames = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(tracksTypesResId);

									playlistExpander.author = playlistToExpand.author;
									playlistExpander.imageUrl = playlistToExpand.imageUrl;
									playlistExpander.description = playlistToExpand.description;
									playlistExpander.link = playlistToExpand.link;

									expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel during building wins over any result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// Ordered so that AudioService and the broadcast see EXPANDED. An optional
						// save then moves the status on to SAVED or ERROR_SAVING.
						updateStatus(PlaylistStatus.EXPANDED);

						// Passes the expanded result, not the playlist that existed before
						// expanding.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the one that was loaded.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Reached when no current playlist exists, so the error carries no playlist
					// id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME");

				savePlaylist(playlistToSave, filename);
			}
		}
    }

}
