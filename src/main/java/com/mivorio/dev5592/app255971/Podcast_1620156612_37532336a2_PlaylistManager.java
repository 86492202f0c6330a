/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. LOAD reads a file through loadPlaylist, EXPAND builds a new playlist from string-array
 * resources around the current playlist, and SAVE writes the current playlist through
 * savePlaylist. Each step records a PlaylistStatus both in a field and in SharedPreferences, so
 * the static helpers can check progress without a service instance. CANCEL is acted on in
 * onStartCommand so that it can interrupt work already running on the worker.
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

public class Podcast_1620156612_37532336a2_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance in the process and reached by callers through the static accessors.
	 * It is replaced on a successful load or expand and is kept after the service is destroyed.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Latest status of this instance. sendError and the not-loaded broadcast read it, so setStatus
	 * must run before them.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Reader or writer for the operation in progress; volatile so that a cancel set from
	 * onStartCommand on the main thread is seen by the worker.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * Builder for the expand in progress; onStartCommand and onDestroy cancel it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent; checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is delivered; the send methods depend on
	 * it being set.
	 */
	private LocalBroadcastManager broadcastManager;

    public Podcast_1620156612_37532336a2_PlaylistManager()
    {
		super("Podcast_1620156612_37532336a2_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; nothing is written to preferences until the
		// first setStatus.
		this.status = PlaylistStatus.UNKNOWN;
    }

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so the saved file is read
	 * however old it is. Without this extra, onHandleIntent would use its nonzero default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.action.LOAD", null, context, Podcast_1620156612_37532336a2_PlaylistManager.class);
		result.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

		return result;
	}

	/**
	 * Returns the last status any instance stored, or UNKNOWN if none has been stored yet.
	 * setStatus commits synchronously, so a status the worker sets is visible here as soon as
	 * setStatus returns.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Matches the start of both the action strings this service accepts and the broadcast actions
	 * it sends.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    /**
     * Updates the field and the stored copy together, so in-process reads and readStatus agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
		putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
		// Uses the same preferences file and key that readStatus reads. commit writes before
		// returning, so the status is stored before the next step runs.
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }

	/**
	 * Opens the file, checks its age, then reads it. It returns null when the load is cancelled,
	 * stale, missing or failing, and leaves the reason in status. A cancelled open sets no status
	 * here; onHandleIntent reports it instead. Only a fresh read hands the playlist to
	 * AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null)
		{
			try
			{
				long start = System.currentTimeMillis();
	    		playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
				    // Example: with start 10000, savedTime 4000 and a max age of 5000, age is
				    // 6000, which is over 5000, so the result is STALE and null. A negative age
				    // (saved time after start) is also stale, and a max age of 0 or less accepts
				    // any age.
				    long age = start - playlistLoader.savedTime;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Status moves from SAVING to SAVED and PLAYLIST_SAVED is broadcast. A null playlist, a null
	 * or empty filename, or an IOException gives ERROR_SAVING and an ERROR broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Kept in playlistLoader so that a CANCEL can reach it; onDestroy leaves it alone
			// while status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}
	
	private void sendPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The broadcast carries the current status name, so callers set the failing status first. The
	 * filename and playlist id are added only when non-null.
	 */
	private void sendError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager" + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the stored status, so they reflect the last step any instance recorded,
	 * not whether a worker is still running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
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
		// Cancels running work as the service goes away. The loader is skipped while status is
		// SAVING, so an unfinished write is not marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents are handled one after another on the worker, so a new LOAD waits for any EXPAND
		// or SAVE in progress.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME");
				// This default applies only when the extra is absent; intents from
				// createLoadIntent always carry 0.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over the load result: if a CANCEL arrived during the load,
					// any playlist read is dropped and not made current.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if (playlist == null)
					{
						// Covers outcomes such as STALE, NOT_FOUND and ERROR_LOADING; receivers
						// tell them apart by the STATUS extra.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// throws Resources.NotFoundException for 0, so callers must pass all four.
					int filesResId = intent.getIntExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					}
					else
					{
			    		Resources resources = getResources();
						if (resources != null)
						{
							// The new playlist keeps the current one's id, title and the
							// descriptive fields copied below; its tracks are added from the four
							// resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.description = playlist.description;
								builder.imageUrl = playlist.imageUrl;
								builder.author = playlist.author;
								builder.link = playlist.link;
								expandedPlaylist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Checked after building because a CANCEL during the build marks the builder.
					// The built playlist is then discarded and never made current.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is given the expanded playlist, which becomes current
						// just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so status moves through EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand; the ERROR broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if ("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is set before savePlaylist makes its own checks, so a missing playlist or
				// filename still ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the work it must stop. It flags the instance, marks the loader and builder
	 * cancelled, and stops the service. The intent still goes to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
