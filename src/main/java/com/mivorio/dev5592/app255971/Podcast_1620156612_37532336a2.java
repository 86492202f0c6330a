/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through two
 * bound services, an audio player service and an audio cache service. onStart binds both services
 * and registers four local broadcast receivers, and onStop unbinds and unregisters them, so code
 * that uses a service reference checks it for null first. The playlist is built straight from
 * string-array resources, or, when it is expandable, comes from a playlist manager service whose
 * LOADED and EXPANDED broadcasts replace the playlist field, hand it to the player service and
 * rebuild the adapter. A background CacheSyncTask brings each item's cache status in line with the
 * files on disk and the player's state. Context-menu actions start downloads, playback, sharing
 * and ringtone setting after runtime permission requests.
 */
package com.mivorio.dev5592.app255971;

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
import android.content.res.AssetFileDescriptor;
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

public class Podcast_1620156612_37532336a2
  extends MivorioActivity
  implements View.OnClickListener, PodcastListAdapter.OnItemClickListener, PodcastListAdapter.ContextMenuCreator
{
  /**
   * Static, so one value is shared by every instance of this screen; onCreateItemContextMenu reads
   * it before offering the download entries.
   */
  private static boolean allowDownloads = true;
  /**
   * Used by isParentReachable to test whether the active theme is the material one.
   */
  private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
  /**
   * Last text passed to setStatusText, saved under "StatusText" and put back on the title view in
   * onCreate after recreation.
   */
  private String statusText;
  /**
   * Set when the player connection comes up and cleared only in onDestroy; unbinding in onStop
   * clears the bound flags but leaves this reference set.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * audioCacheBinding is set before bindService is called and both flags are cleared in onStop, so
   * onStart never binds twice and onStop unbinds only when a bind was requested.
   */
  private boolean audioCacheBound;
  private boolean audioCacheBinding;
  /**
   * Nulled in onStop after unbinding; until the next connection, the context-menu actions fall
   * back to sending intents to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one sync task is held; startCacheSync cancels the previous one before replacing it and
   * onStop cancels whatever remains.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied by
   * onPrepareDialog once the description view is laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo text fields feed the sections of dialog 2; fillTrackInfo writes them and
   * onSaveInstanceState keeps them so a recreated dialog shows the same text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while track info for this item is being fetched; it is saved as "GettingTrackInfo",
   * so a recreated activity knows a fetch was in progress.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Holds the uri of the last live stream whose stream-info lookup returned null. hasGood7Html
   * compares against it so the same stream is not looked up again, and it is saved as
   * "LastBad7Html".
   */
  volatile String lastTrackTitle;
  private boolean playlistExpandable;
  /**
   * When true and no explicit autoPlayTrack is set, the first track starts once both the playlist
   * and the player service are available; onCreate always resets it to false.
   */
  private boolean autoPlayPending;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Records that a refresh spinner was requested before the refresh menu item existed;
   * onCreateOptionsMenu replays the request once the item is created.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
   * and saved across recreation.
   */
  private boolean needRefreshAction;
  boolean trackInfoShowing;
  private Playlist playlist;
  private AudioCacheController cacheController;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private int toolbarColor;
  /**
   * -1 means the theme has not been resolved yet; onCreate fills it from AppUtils, and the share
   * fallback passes it when looking up the app name.
   */
  int themeId = -1;
  /**
   * The pending pair holds the request code (1 ringtone, 2 notification, 3 alarm) and the track
   * index across the rationale dialog, the write-settings screen and the permission callback; -1
   * means nothing is pending, and every outcome resets both.
   */
  private int pendingRingtoneRequest = -1;
  private int pendingRingtoneTrack = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayMode playerType = PlayMode.STREAM;
  private Toast toast = null;
  private int savedPosition = -536870913;
  private int savedDuration = -536870913;
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  private boolean allowRingtone = false;
  private boolean allowNotification = false;
  private boolean allowAlarm = false;
  private boolean allowShare = true;
  private boolean showShareAction = true;
  /**
   * Flipped by blinkTimer on each run; true means the next run makes the time label visible again.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, so posts from task callbacks run dialog work
   * on the main thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed, and
   * reset to -1, by the first code path that has both the playlist and the service.
   */
  private int autoPlayTrack = -1;
  
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a LocalBinder whose serviceRef holds the running service instance, so the
      // activity calls the service directly instead of through messages.
      audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
      audioServiceBound = true;
      hasPlayerControls();
      // If the service already holds a non-empty playlist that isSameAs this one, the service's
      // instance is adopted so the rows show its live current index and state. If it holds
      // nothing, this playlist is handed over. A different non-empty service playlist is left
      // untouched.
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setCacheEnabled(usesAudioCache());
            usesAudioCache();
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setCacheEnabled(usesAudioCache());
        }
        usesAudioCache();
        startCacheSync();
        // An explicit autoPlayTrack wins over autoPlayPending, and both are cleared so playback is
        // started only once per launch.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Rebuilding the options menu lets onPrepareOptionsMenu re-evaluate the go-to-current-track
      // item now that the service is known.
      supportInvalidateOptionsMenu();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared; the audioService reference stays set until onDestroy.
      audioServiceBound = false;
    }
  };
  
  private ServiceConnection audioCacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
      audioCacheBound = true;
      // The general cache file is selected before this screen's own cache file is merged into it;
      // onStart repeats the same pair when the service is already bound.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast_1620156612_37532336a2_cache.dat");
      usesAudioCache();
      // Caching is switched on in the player only when it is playing this same playlist, so
      // another screen's playback is not affected.
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
        audioService.setCacheEnabled(true);
      }
      // The adapter is null until refreshAdapter has run, which for an expandable playlist waits
      // for the playlist manager's broadcast.
      PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheController(audioCacheService);
      }
      // A sync is started now because CacheSyncTask does no work while the cache service reference
      // is null.
      startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioCacheBound = false;
      cacheController = null;
      usesAudioCache();
      // Rows stop querying the cache controller once the service has gone away.
      PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheController(null);
      }
    }
  };
  
  // Toggles the current time label on and off
  private RunnableTimer blinkTimer = new RunnableTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        TextView view;
        int visibility;
        // The label alternates between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the view's
        // space, so the row layout does not shift while it blinks.
        if (blinkVisible)
        {
          view = timeCurrentView;
          visibility = 0;
        }
        else
        {
          view = timeCurrentView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Reschedules itself every second through the seek bar while the service reports playing; it
      // stops when playback stops or pauses, or when there is no seek bar.
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // A position of -1 still goes to the seek bar, but the label shows "0:00" instead of
          // formatting a negative time.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(formatTime(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Podcast_1620156612_37532336a2.this.progressUpdater, 1000L);
          }
          return;
        }
        hasPlayerControls();
      }
    }
  };
  
  /**
   * PendingIntents that differ only in extras are treated as the same one by the platform, so
   * callers pass a fresh request code to keep each track's play intent distinct.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
  }
  
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
  {
    // The intent targets AudioService with the PLAY action and carries the track index, player
    // type 2, the playlist id when there is a playlist, the playlist manager's action prefix and
    // the title when it is non-empty.
    Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620156612_37532336a2_PlaylistManager.getActionPrefix());
    if ((title != null) && (!title.isEmpty())) {
      intent.putExtra("com.mivorio.dev5592.app255971.extra.TITLE", title);
    }
    // A second pending intent, with its own fresh request code, is embedded so the service holds
    // an intent that starts the playlist manager loading this screen's saved playlist file.
    Intent loadIntent = Podcast_1620156612_37532336a2_PlaylistManager.createLoadIntent(context, "Podcast_1620156612_37532336a2_playlist.json");
    intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return intent;
  }
  
  /**
   * Builds text such as "Title (Artist, Album, formatted date) uri". The details are added only
   * when at least one of artist, album or date is non-empty. With no title the bare uri is used.
   * With neither, an empty string is returned.
   */
  private String buildShareText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasDate = (date != null) && (date.length() > 0);
        if (hasArtist || hasAlbum || hasDate)
        {
          // Example: title "Ep 1", album "Show", no artist and no date gives "Ep 1 (Show)"; with
          // only a date the details read "Ep 1 (formatted date)". The uri is appended after a
          // space before the result is wrapped.
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
            }
          }
          else if (!hasAlbum)
          {
            if (hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
            }
          }
          else
          {
            details = details + album;
            if (hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
            }
          }
          title = details + ")";
        }
        // The title is non-empty on this path, so a single space always separates it from the uri.
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    // Non-empty text is wrapped in the listening_to string resource; callers that get "" fall back
    // to text built from the app name.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }
  
  private void requestStoragePermission(int request, int track)
  {
    // The pending values are stored first because the rationale dialog and
    // onRequestPermissionsResult read them later instead of receiving them as arguments.
    this.pendingRingtoneRequest = request;
    this.pendingRingtoneTrack = track;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // True when the user has already denied once; the explanation dialog's positive button (-1)
      // asks the system again with the stored request code, and any other button or a cancel
      // clears the pending values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case -1: 
              ActivityCompat.requestPermissions(Podcast_1620156612_37532336a2.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneRequest);
              return;
            default: 
              pendingRingtoneRequest = -1;
              pendingRingtoneTrack = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRingtoneRequest = -1;
            pendingRingtoneTrack = -1;
          }
        });
        return;
      }
      // The system permission dialog is shown directly; its result arrives in
      // onRequestPermissionsResult with request as the code.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, request);
      return;
    }
    // Permission is already held, so the work runs at once; request codes 1, 2 and 3 map to
    // ringtone types 1, 2 and 4, and any other code does nothing.
    switch (request)
    {
    case 1: 
      setRingtone(track, 1);
      break;
    case 2: 
      setRingtone(track, 2);
      break;
    case 3: 
      setRingtone(track, 4);
      break;
    default: 
      break;
    }
    this.pendingRingtoneRequest = -1;
    this.pendingRingtoneTrack = -1;
  }
  
  private void loadPlaylist(long maxAge)
  {
    // The manager answers asynchronously with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
    // which PlaylistManagerReceiver handles. Callers pass 86400000 ms, which is 24 hours, or 0.
    Intent intent = new Intent("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.action.LOAD", null, this, Podcast_1620156612_37532336a2_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", "Podcast_1620156612_37532336a2_playlist.json");
    intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  
  private void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    // Both fields are cleared before posting, so a state save after this point no longer records a
    // fetch in progress.
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      // The task listeners may call this from a worker thread, so the dialog swap is posted to the
      // main thread; the progress dialog 3 is removed before the info dialog 2 is shown.
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          trackInfoShowing = true;
          showDialog(2);
          // When a stream lookup returned null, lastTrackTitle was set to this uri just before, so
          // the event is labelled "Invalid 7.html".
          Analytics.logDetailEvent("Podcast", "Show Track Info", hasGood7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }
  
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // The mode is applied to the player, the in-memory playlist and shared preferences, so
    // getRepeatMode returns it after a restart; commit writes synchronously.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app255971.SoundBoardActivity", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0) && (message != null) && (message.length() > 0))
    {
      // One Toast is kept and reused, so rapid taps replace its text instead of queuing several
      // toasts. Menu callers pass null and show no toast.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  private void fillTrackInfo(AudioItem item, StreamInfo info)
  {
    String shoutcast;
    // Real stream info adds the stream's description to the title after a blank line and builds a
    // listener and bitrate block, one value per line. Otherwise the shoutcast text is empty, so
    // onPrepareDialog hides that section.
    if ((info != null) && (info != StreamInfo.none()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getDescription().length() > 0 ? item.title + separator + separator + info.getDescription() : item.title;
      shoutcast = new StringBuilder()
        .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    // Artist, album and year are always cleared to "", so their dialog sections are hidden.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
  }
  
  private static boolean hasPlayerControls()
  {
    return false;
  }
  
  private boolean isCachedFilePresent(String fileName)
  {
    // The file is tested only when the cache service is bound and the name is non-empty. Otherwise
    // the result is false, and CacheSyncTask then treats the download as missing. The field is read
    // once, since onStop may null it while CacheSyncTask runs this on its background thread.
    AudioCacheService service = this.audioCacheService;
    return (service != null) && (fileName != null) && (fileName.length() > 0) && (new File(service.getFilePath(fileName)).exists());
  }
  
  private boolean hasGood7Html(String uri)
  {
    // True for any non-null uri other than the one recorded after a failed stream lookup, so that
    // stream is shown without a lookup until lastTrackTitle changes.
    return (uri != null) && (!uri.equals(this.lastTrackTitle));
  }
  
  private static String formatTime(int millis)
  {
    return TimeUtils.formatTime(millis);
  }
  
  private void requestWriteSettingsPermission(int request, int track)
  {
    this.pendingRingtoneRequest = request;
    this.pendingRingtoneTrack = track;
    // The positive button opens the system write-settings screen for this package with request
    // code 50; onActivityResult then continues with the storage permission step using the pending
    // values.
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev5592.app255971"));
          startActivityForResult(intent, 50);
          return;
        default: 
          pendingRingtoneRequest = -1;
          pendingRingtoneTrack = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRingtoneRequest = -1;
        pendingRingtoneTrack = -1;
      }
    });
  }
  
  // Hands the loaded playlist to the service, keeping its current track if it plays the same list
  private void syncServicePlaylist(Playlist loaded)
  {
    if ((this.audioService != null) && (loaded != null))
    {
      // A null service playlist skips the index matching and hands the loaded list over directly.
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // If the service already plays a list with the same content as the current one, only the
        // state is copied. A service list that is not the same as the loaded one is left alone,
        // and nothing is handed over.
        if (!servicePlaylist.hasSameContent(this.playlist))
        {
          if (!servicePlaylist.isSameAs(loaded)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is kept when its item matches the item being played; otherwise
          // the playing item is looked up in the loaded list, first as an item and then by uri.
          // Example: index -1 with the playing uri at loaded position 2 gives 2.
          if ((index == -1) || (!AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null)
            {
              index = loaded.indexOfItem(current);
              if (index == -1) {
                index = loaded.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The copied state is what onCreateItemContextMenu reads for downloaded and local items
        // when choosing play, pause and stop.
        loaded.state = this.audioService.getState();
      }
      this.audioService.setPlaylist(loaded);
      this.audioService.playerType = 2;
    }
  }
  
  private void setStatusText(String text)
  {
    this.statusText = text;
    // The view lookup is cached; playTrack and onStop null it, so the next call looks it up again
    // in the current layout.
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  private static boolean showsNowPlayingText()
  {
    return false;
  }
  
  private void playTrack(int index)
  {
    // The item is taken from the adapter rather than the playlist, so nothing starts until
    // refreshAdapter has created the adapter.
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    } else {
      item = null;
    }
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setCacheEnabled(true);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", index);
      // A saved position of 0 or more is passed as SEEK_TO, so playback resumes where the cache
      // last recorded it; after a rewind it starts at 0.
      if (this.audioCacheService != null)
      {
        int position = this.audioCacheService.getSavedPosition(item.uri);
        if (position >= 0) {
          intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", position);
        }
      }
      // The service is started as well as bound, so playback continues after onStop unbinds;
      // binding is requested here only when no connection is up yet.
      startService(intent);
      this.trackTitleView = null;
      if (!this.audioServiceBound)
      {
        this.audioServiceBinding = true;
        bindService(intent, this.audioServiceConnection, 1);
      }
    }
  }
  
  private void setRingtone(int track, int type)
  {
    // Checks run in order: mounted external storage, a playlist, a valid index with an item, not a
    // live stream, and telephony for type 1; each failure shows its own toast and stops.
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(track)) {
          item = this.playlist.getItem(track);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.trackType.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 1).show();
            return;
          }
          if ((!hasTelephony()) && (type == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          // The request is carried out by SetRingtoneService with the item, the playlist folder
          // and the type; its completion broadcasts reach SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 1).show();
  }
  
  private static boolean usesAudioCache()
  {
    return true;
  }
  
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app255971.SoundBoardActivity", 0);
    String name = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
    if (name != null)
    {
      try
      {
        // A stored name that no longer matches a RepeatMode constant makes valueOf throw, and the
        // method falls back to OFF, as it does when nothing is stored.
        return Playlist.RepeatMode.valueOf(name);
      }
      catch (IllegalArgumentException e) {}
    }
    return Playlist.RepeatMode.OFF;
  }
  
  private String getRingtoneTypeName(int type)
  {
    int resId;
    // Types 1, 2 and 4 map to ringtone, notification and alarm names; any other value throws
    // IllegalArgumentException, so callers pass only those three.
    if (type != 4)
    {
      switch (type)
      {
      case 1: 
        resId = R.string.ringtone;
        break;
      case 2: 
        resId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  private static boolean isPlaylistAutoPlay()
  {
    return false;
  }
  
  private static String getEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }
  
  private void expandPlaylist()
  {
    // The application context is used for the intent; the manager starts from an empty template
    // playlist built here with the screen's fixed name, manual sort and repeat off.
    Intent intent = new Intent("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1620156612_37532336a2_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.name = "Podcast_1620156612_37532336a2/podcast_playlist_27";
    builder.sortMode = Playlist.SortMode.MANUAL;
    builder.shuffleMode = currentShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClass = "com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2_Episode";
    // The template travels through the manager's static setter while the resource array ids travel
    // in the intent; the result comes back as a PLAYLIST_EXPANDED broadcast.
    Podcast_1620156612_37532336a2_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620156612_37532336a2_track_files);
    intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620156612_37532336a2_track_titles);
    intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620156612_37532336a2_track_descriptions);
    intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620156612_37532336a2_track_types);
    intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", "Podcast_1620156612_37532336a2_playlist.json");
    intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner keeps turning until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
    // ERROR_EXPANDING status, or until onStop.
    startRefreshSpinner();
  }
  
  private void refreshAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    // The adapter is created on the first call and updated in place afterwards; the cache
    // controller is replaced only when one is bound.
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PodcastListAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1620156612_37532336a2));
    }
    else
    {
      PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
        if (this.audioCacheService != null) {
          adapter.setCacheController(this.audioCacheService);
        }
      }
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      // Auto-play starts only when the service is stopped, or paused on a different playlist, so
      // playback of this list is never interrupted. autoPlayTrack is consumed even if nothing
      // starts.
      if (this.autoPlayTrack >= 0)
      {
        boolean isActive = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isActive))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        boolean isActive = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isActive))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  private Playlist.ShuffleMode currentShuffleMode()
  {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null)
    {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  private void restoreListPosition()
  {
    // Reads the row index written by savePlayerState into the activity's private preferences; with
    // nothing stored it scrolls to row 0.
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }
  
  private void setTimeText(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }
  
  private void savePlayerState()
  {
    if (this.layoutManager != null)
    {
      // -1 means no row is fully visible, for example when one row is taller than the list, so
      // position 0 is stored instead.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            // The player state name and current index are stored next to the scroll position;
            // restoreListPosition reads back only the scroll position.
            editor.putString("playerState", this.playlist.state.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private boolean isPlaylistActive()
  {
    // True only when the player service is known and plays this same playlist; prev, next and
    // AudioServiceReceiver depend on it.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 no runtime permission exists for writing system settings, so the answer is
    // true.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * A new sync task starts on every call. Any earlier task is cancelled first, so the one held is
   * the only one left for onStop to cancel.
   */
  private void startCacheSync()
  {
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
    }
    this.cacheSyncTask = new CacheSyncTask();
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.execute(new Void[0]);
    }
  }
  
  private boolean hasTelephony()
  {
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE (0) blocks
    // setting a ringtone.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  private void startRefreshSpinner()
  {
    boolean pending;
    // With no refresh menu item yet, the request is only remembered; onCreateOptionsMenu calls
    // this again once the item exists.
    if (this.refreshItem != null)
    {
      android.support.v4.view.g.b(this.refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.startProgressWhenActionReady = pending;
  }
  
  private void stopRefreshSpinner()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.g.a(this.refreshItem);
    }
    this.startProgressWhenActionReady = false;
  }
  
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.action.SAVE", null, this, Podcast_1620156612_37532336a2_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", "Podcast_1620156612_37532336a2_playlist.json");
    // The intent carries only the file name; the playlist itself is handed over through the
    // manager's static setter just before the service is started.
    Podcast_1620156612_37532336a2_PlaylistManager.setPlaylist(this.playlist);
    startService(intent);
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView's -1 for a row being removed, are ignored.
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast_1620156612_37532336a2_Episode.class);
    // FLAG_ACTIVITY_CLEAR_TOP (67108864) makes the launch reuse an episode screen already on the
    // back stack instead of stacking another copy; the playlist reaches it through the manager's
    // static setter.
    intent.addFlags(67108864);
    intent.putExtra("TRACK_INDEX", position);
    Podcast_1620156612_37532336a2_PlaylistManager.setPlaylist(this.playlist);
    // The launch goes through AdLoader.showInterstitial, which receives an IntentLauncher wrapping
    // the detail intent.
    AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // The group id names the action and the item id carries the row position;
    // onContextItemSelected decodes both. Groups: 4 share, 11 download and play, 12 download, 13
    // cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.audioCacheService != null)
      {
        boolean isCurrent = true;
        // Remote items not yet downloaded get download and stream entries plus controls based on
        // the service's live state; local or downloaded items use the playlist's copied state
        // instead.
        if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!this.audioCacheService.isDownloaded(item.uri)))
        {
          if (allowDownloads)
          {
            String uri = item.uri;
            CacheItem.Status downloadStatus;
            // Downloading is offered unless the cache state is QUEUED, DOWNLOADING, DOWNLOADED or
            // PLAYING; "download and play" is also hidden while the item is STREAMING.
            boolean canDownload = (this.audioCacheService != null) && ((downloadStatus = this.audioCacheService.getItemState(uri)) != CacheItem.Status.QUEUED) && (downloadStatus != CacheItem.Status.DOWNLOADING) && (downloadStatus != CacheItem.Status.DOWNLOADED) && (downloadStatus != CacheItem.Status.PLAYING);
            if (canDownload)
            {
              if (this.audioCacheService.getItemState(item.uri) != CacheItem.Status.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          if ((this.audioCacheService != null) && (this.audioCacheService.getItemState(item.uri) == CacheItem.Status.DOWNLOADING)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          String streamUri = item.uri;
          CacheItem.Status streamStatus;
          // Streaming is offered unless the item is already STREAMING, DOWNLOADING, DOWNLOADED or
          // PLAYING.
          boolean canStream = (this.audioCacheService != null) && ((streamStatus = this.audioCacheService.getItemState(streamUri)) != CacheItem.Status.STREAMING) && (streamStatus != CacheItem.Status.DOWNLOADING) && (streamStatus != CacheItem.Status.DOWNLOADED) && (streamStatus != CacheItem.Status.PLAYING);
          if (canStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          // isCurrent stays true only when the service plays this playlist and this row is its
          // current index.
          if ((!((this.audioService != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())))) || (!this.playlist.isCurrent(position))) {
            isCurrent = false;
          }
          if ((isCurrent) && (this.audioService.isPlaying())) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if ((isCurrent) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((this.audioService != null) && (this.audioService.getCurrentPosition() > 0)) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (this.audioCacheService.getSavedPosition(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          if ((!((this.audioService != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())))) || (!this.playlist.isCurrent(position))) {
            isCurrent = false;
          }
          AudioService.State state = this.playlist.state;
          // Play is offered unless this row is current and the copied state is Playing; pause also
          // appears while it is Preparing.
          if ((!isCurrent) || (state != AudioService.State.Playing)) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrent)
          {
            if ((state == AudioService.State.Playing) || (state == AudioService.State.Preparing)) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.State.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if ((this.audioService != null) && (this.audioService.getCurrentPosition() > 0)) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (this.audioCacheService.getSavedPosition(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only when the cache reports a downloaded file for the row.
          if ((item != null) && (this.audioCacheService.isDownloaded(item.uri))) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Share is added for every valid row, whether or not the cache service is bound.
      if (this.allowShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast_1620156612_37532336a2_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return themeChecker.isTheme(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code used when opening the write-settings screen. If permission was
    // granted, the pending request resumes at the storage step; otherwise the pending values are
    // dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRingtoneRequest != -1) && (this.pendingRingtoneTrack != -1)) {
          requestStoragePermission(this.pendingRingtoneRequest, this.pendingRingtoneTrack);
        }
      }
      else
      {
        this.pendingRingtoneRequest = -1;
        this.pendingRingtoneTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      // The play button hands this playlist to the service and starts its current index, or index
      // 0 when there is no playlist.
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Play", "Podcast_1620156612_37532336a2");
      }
      return;
    }
    if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      return;
    }
    if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return;
    }
    if (id == R.id.prev)
    {
      // When the service plays this list it moves to the previous track itself; otherwise only the
      // playlist's cursor moves and the rows are redrawn, and no audio starts.
      if (isPlaylistActive())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    if (id == R.id.next)
    {
      if (isPlaylistActive())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    if (id == R.id.indicator_shuffle)
    {
      // Example: SEQUENTIAL becomes SHUFFLE with the "shuffle is on" toast, and any other mode
      // becomes SEQUENTIAL. Without a playlist nothing changes and no toast appears.
      if ((this.playlist != null ? this.playlist.shuffleMode : currentShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
      {
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
        String message = getString(R.string.audio_shuffle_is_on);
        if (this.playlist != null) {
          this.playlist.shuffleMode = newMode;
          Toast.makeText(this, message, 0).show();
        }
        return;
      }
      Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
      String message = getString(R.string.audio_shuffle_is_off);
      if (this.playlist != null) {
        this.playlist.shuffleMode = newMode;
        Toast.makeText(this, message, 0).show();
      }
      return;
    }
    if (id == R.id.indicator_repeat)
    {
      // Each tap advances from the current mode: off, one track, all tracks, then off again.
      Playlist.RepeatMode mode = (this.playlist != null) && (this.playlist.repeatMode != null) ? this.playlist.repeatMode : getRepeatMode();
      switch (mode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    // -1 means the item carries no row position, so it is passed to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Group 6 stores the item and shows progress dialog 3; onPrepareDialog starts the matching
    // info fetch when the dialog is shown.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          this.trackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Groups 1 to 3 act only when the matching allow flag is set; without write-settings
    // permission the user is sent to that screen first, and the storage permission step follows.
    case 1: 
      if (this.allowRingtone)
      {
        if (canWriteSettings()) {
          requestStoragePermission(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      break;
    case 2: 
      if (this.allowNotification)
      {
        if (canWriteSettings()) {
          requestStoragePermission(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      break;
    case 3: 
      if (this.allowAlarm)
      {
        if (canWriteSettings()) {
          requestStoragePermission(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      break;
    case 4: 
      if (this.allowShare)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
          {
            String text = buildShareText(item);
            // With no describable item text, the shared text is built from the app name instead.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : text;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    case 11: 
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if ((item != null) && (item.isRemote()) && (!item.trackType.isLiveStream()))
        {
          // A fresh request code keeps this track's play intent from matching an earlier
          // PendingIntent; the cache service fires it when the download is ready, per the AUTOPLAY
          // extras.
          int requestCode = RequestCodes.next();
          PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
          if (playIntent != null)
          {
            if (this.audioCacheService != null)
            {
              // When the cache service is bound it is called directly; otherwise a DOWNLOAD intent
              // starts it with the same uri and play intent.
              this.audioCacheService.downloadAndPlay(item.uri, false, true, playIntent);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", playIntent);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast_1620156612_37532336a2");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          }
        }
      }
      break;
    case 12: 
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if ((item != null) && (item.isRemote()) && (!item.trackType.isLiveStream()))
        {
          // Between onStop and the next connection the cache service reference is null, so the
          // download request is sent as an intent instead.
          if (this.audioCacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", item.uri);
            intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
            startService(intent);
          }
          else
          {
            this.audioCacheService.download(item.uri, false);
          }
        }
      }
      break;
    case 13: 
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null) {
          this.audioCacheService.cancelDownload(item.uri);
        }
      }
      break;
    case 14: 
    case 15: 
      // Stream and play both go through playTrack, which needs the adapter and a known player
      // service to start anything.
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Play", "Podcast_1620156612_37532336a2");
      break;
    case 16: 
      // Pause and stop act only on the current row of the active playlist; otherwise the tap does
      // nothing but still counts as handled.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)))
      {
        this.audioService.playerType = 2;
        this.audioService.setCacheEnabled(true);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)))
      {
        this.audioService.playerType = 2;
        this.audioService.setCacheEnabled(true);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean rewound = false;
        // On the playing row the service seeks to 0 and the saved position is zeroed. On any other
        // row only the saved position is zeroed, so the next playTrack passes SEEK_TO 0.
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)))
        {
          this.audioService.playerType = 2;
          this.audioService.setCacheEnabled(true);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setSavedPosition(this.playlist.getUri(itemId), 0);
          }
          rewound = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setSavedPosition(this.playlist.getUri(itemId), 0);
          rewound = true;
        }
        if (rewound)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19: 
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          if (this.audioCacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", item.uri);
            startService(intent);
          }
          else
          {
            // With the service unbound, a DELETE intent is sent instead; the DELETED broadcast
            // then shows a toast if the uri belongs to this playlist.
            this.audioCacheService.deleteCachedFile(item.uri);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1620156612_37532336a2_activity_title);
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeId == -1) {
      this.themeId = AppUtils.getThemeId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      // restoringTrackInfo is true when the dialog was showing or an info fetch was in progress,
      // and it later picks the playlist load age.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.trackInfoShowing = restoringTrackInfo;
      this.lastTrackTitle = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setStatusText(this.statusText);
      }
      this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // The auto-play index comes from the launching intent each time the activity is created,
      // including after recreation.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the manager is already loading or expanding, no new request is made; its broadcast is
    // picked up by the receiver registered in onStart.
    if (!Podcast_1620156612_37532336a2_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620156612_37532336a2_track_types, R.array.Podcast_1620156612_37532336a2_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A normal start accepts a saved playlist up to 24 hours old; while track info is being
        // restored the age passed is 0.
        loadPlaylist((!this.trackInfoShowing) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the four resource arrays, so the
        // adapter is filled before onCreate returns.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Podcast_1620156612_37532336a2/podcast_playlist_27";
        Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Podcast_1620156612_37532336a2_track_files, R.array.Podcast_1620156612_37532336a2_track_titles, R.array.Podcast_1620156612_37532336a2_track_descriptions, R.array.Podcast_1620156612_37532336a2_track_types);
        tracksBuilder.sortMode = Playlist.SortMode.MANUAL;
        tracksBuilder.shuffleMode = currentShuffleMode();
        tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
        tracksBuilder.detailActivityClass = "com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2_Episode";
        this.playlist = tracksBuilder.build();
        refreshAdapter();
      }
    }
    else
    {
      // The flags are recomputed only on a fresh start; after recreation the saved values from
      // onCreate are kept.
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620156612_37532336a2_track_types, R.array.Podcast_1620156612_37532336a2_track_files);
      }
      if (Podcast_1620156612_37532336a2_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    // Stream 3 is the music stream, so the volume keys adjust playback volume on this screen.
    setVolumeControlStream(3);
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    // Dialogs created here are cached by id and reused by showDialog until removeDialog;
    // onPrepareDialog fills them on each showing.
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          // Both closing paths clear the showing flag, so a later save does not reopen the dialog.
          trackInfoShowing = false;
        }
      }).a(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          trackInfoShowing = false;
        }
      }).b();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling the progress dialog stops the fetch and clears the item, so a state save
          // does not restart it; it is removed so the next request builds a fresh dialog.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default: 
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    // Show-as-action 2 keeps the share icon always on the toolbar; when sharing is turned off the
    // item is removed entirely.
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // A spinner requested before this menu existed is started now that the refresh item can be
    // referenced.
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenActionReady) {
        startRefreshSpinner();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onDestroy()
  {
    // The info task is cancelled so a late result does not post dialog work to a destroyed
    // activity.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      // Opens the episode screen only when the service plays this playlist and a current index
      // exists; otherwise the "no current track" toast is shown.
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean isActive = this.playlist.isSameAs(this.audioService.getPlaylist());
        int index = this.playlist.getCurrentIndex();
        if ((isActive) && (index != -1))
        {
          Intent intent = new Intent(this, Podcast_1620156612_37532336a2_Episode.class);
          intent.addFlags(67108864);
          intent.putExtra("TRACK_INDEX", index);
          Podcast_1620156612_37532336a2_PlaylistManager.setPlaylist(this.playlist);
          startActivity(intent);
          return true;
        }
      }
      Toast.makeText(this, R.string.no_current_track, 1).show();
      return true;
    case R.id.preferences: 
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    case R.id.refresh: 
      // The scroll position is saved before the playlist is rebuilt, so refreshAdapter can restore
      // it when the expanded list arrives.
      savePlayerState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Refresh", "Podcast_1620156612_37532336a2");
      Analytics.logDetailEvent("Podcast", "Refresh", null);
      return true;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        return true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        return true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        return true;
      }
      break;
    case R.id.share: 
      String text = "";
      // Example: now-playing text "Ep 3" and current uri u give the listening_to text for "Ep 3",
      // a space, then u. Text equal to the no-track string is not used, leaving only the uri.
      if ((this.audioService != null) && (this.audioService.hasNowPlaying()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem current = this.audioService.getCurrentItem();
        if (current != null)
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + current.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildShareText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      return true;
    case R.id.shuffle_mode_off: 
      {
        // The shuffle menu items change only the in-memory playlist and then fall through to the
        // superclass.
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (this.playlist != null) {
          this.playlist.shuffleMode = newMode;
        }
        break;
      }
    case R.id.shuffle_mode_on: 
      {
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
        if (this.playlist != null) {
          this.playlist.shuffleMode = newMode;
        }
        break;
      }
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return true;
    default: 
      break;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // The list position and player state are written on every pause, so restoreListPosition sees
    // the latest scroll.
    savePlayerState();
    this.retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section is shown (0) when its text is non-empty and removed (8) otherwise; removed
      // views take no space, so the dialog closes up around missing data.
      if ((this.trackInfoShowing) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            // The scroll is applied in a post because the ScrollView has no content height until
            // the new text is laid out.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Dialog 3 prepares by starting the fetch for the stored item; every path ends in
      // showTrackInfo, which swaps this dialog for dialog 2.
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        if (item.trackType.isLiveStream())
        {
          // A live stream is looked up only when its uri passes hasGood7Html; a null result
          // records the uri so the next request skips the lookup.
          if (hasGood7Html(item.uri))
          {
            this.trackInfoItem = item;
            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener()
            {
              @Override
              public void onStreamInfo(StreamInfo info)
              {
                if (info == null) {
                  lastTrackTitle = item.uri;
                }
                showTrackInfo(item, info);
              }
            });
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          // A stream that already failed is shown at once with empty stream info.
          showTrackInfo(item, StreamInfo.none());
          return;
        }
        this.trackInfoItem = item;
        // The listener ignores the fetched result and shows only the stored item's title and
        // description.
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
        {
          @Override
          public void onTrackInfo(AudioItem result)
          {
            showTrackInfo(item, null);
          }
        };
        if (item.isAsset())
        {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            // A restored dialog can get here before the asynchronously loaded playlist exists.
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Example: folder "pod" and uri "a.mp3" give "pod/a.mp3"; with no folder the uri is
            // opened as is.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the dialog still appears, with empty stream info,
            // posted to the main thread.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  showTrackInfo(item, StreamInfo.none());
                }
              });
            }
            return;
          }
        }
        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // With no stored item the progress dialog is removed on the next pass of the main thread and
      // an error event is logged.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(3);
          }
        });
      }
      Analytics.logDetailEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      boolean visible = false;
      if ((this.playlist != null) && (this.audioService != null))
      {
        // The go-to-current-track item is visible only when the service plays this playlist and it
        // has a current index.
        boolean isActive = this.playlist.isSameAs(this.audioService.getPlaylist());
        int index = this.playlist.getCurrentIndex();
        if ((isActive) && (index != -1)) {
          visible = true;
        }
      }
      item.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    // Codes 1, 2 and 3 map to ringtone types 1, 2 and 4 and run only when the first result is
    // granted (0); the pending values are cleared afterwards in every case, denial included.
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingRingtoneTrack, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingRingtoneTrack, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingRingtoneTrack, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRingtoneRequest = -1;
    this.pendingRingtoneTrack = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      // On return from the background the manager's saved status is checked: EXPANDED triggers a
      // fresh expansion and SAVED reloads the file with a 24-hour age limit.
      AdLoader.onActivityRestart();
      PlaylistStatus status = Podcast_1620156612_37532336a2_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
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
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated by a configuration change; onPause resets the
    // flag.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastTrackTitle);
    outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
    // The scroll offset is read only while the dialog is showing; otherwise the key is omitted and
    // onCreate falls back to 0.
    if ((this.trackInfoShowing) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // The play mode preference is re-read on each start, so changes made on the preferences screen
    // apply when returning.
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    // The player is bound without being started, with auto-create flag 1, so it exists only while
    // bound unless a play intent started it.
    if ((!this.audioServiceBound) && (!this.audioServiceBinding))
    {
      this.audioServiceBinding = true;
      Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
      bindService(intent, this.audioServiceConnection, 1);
    }
    if ((!this.audioCacheBound) && (!this.audioCacheBinding))
    {
      // The cache service is started before binding, so it keeps running after onStop unbinds.
      this.audioCacheBinding = true;
      Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, this.audioCacheConnection, 65);
    }
    else if ((this.audioCacheBound) && (this.audioCacheService != null))
    {
      // Already bound, so the cache files are reloaded directly instead of waiting for
      // onServiceConnected.
      this.audioCacheService.switchFile("audio_cache.dat");
      this.audioCacheService.loadAndMerge("Podcast_1620156612_37532336a2_cache.dat");
    }
    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field, so a receiver is never registered twice.
    if (this.audioCacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
      }
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev5592.app255971.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // The playlist is saved only when it is expandable and the manager is not already saving or
    // expanding.
    if ((this.playlistExpandable) && (!Podcast_1620156612_37532336a2_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if ((this.audioServiceBound) || (this.audioServiceBinding))
    {
      unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    // The adapter drops its cache controller before the service is unbound and its reference
    // nulled.
    PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheController(null);
    }
    // The save is requested while the cache service reference is still set, before the unbind
    // below clears it.
    AudioCacheService.requestCacheSave(this, this.audioCacheService);
    if ((this.audioCacheBound) || (this.audioCacheBinding))
    {
      unbindService(this.audioCacheConnection);
      this.audioCacheBound = false;
      this.audioCacheBinding = false;
      this.audioCacheService = null;
    }
    if (this.audioCacheReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // View references are dropped so the next lookups find the views of the current layout after a
    // restart.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshSpinner();
  }
  
  @Override
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    if (color != -1) {
      this.toolbarColor = color;
    }
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev5592.app255971.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // updateService is decided before the playlist field is replaced, so it compares against
        // the old playlist: the service is updated only when it has no playlist or was playing the
        // old one.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        // The saved repeat mode and current shuffle mode are reapplied, because the loaded
        // playlist comes from a file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist loaded = Podcast_1620156612_37532336a2_PlaylistManager.getLoadedPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          // The loaded playlist is written back through the manager right after being shown.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isPlaylistAutoPlay();
          hasPlayerControls();
          usesAudioCache();
          supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no usable saved playlist, the list is rebuilt from resources, and the result
        // returns as PLAYLIST_EXPANDED.
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist expanded = Podcast_1620156612_37532336a2_PlaylistManager.getLoadedPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          usesAudioCache();
          supportInvalidateOptionsMenu();
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshSpinner();
        return;
      }
      if ((!"com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev5592.app255971.Podcast_1620156612_37532336a2.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // The status extra has to be a PlaylistStatus constant name, since valueOf throws for
          // any other string; only ERROR_EXPANDING has an effect here.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING: 
            stopRefreshSpinner();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      usesAudioCache();
      String action = intent.getAction();
      // Any cache status change redraws every row so the download indicators follow the cache.
      if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ((!"com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(action)) && (!"com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
          // A deletion toast appears only when the deleted uri belongs to this playlist.
          if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1)) {
            Toast.makeText(Podcast_1620156612_37532336a2.this, R.string.downloaded_file_deleted, 1).show();
          }
          return;
        }
        if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(action))
        {
          String fileName = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
          // Only loads of the two files this screen merges trigger a new sync and a redraw.
          if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast_1620156612_37532336a2_cache.dat"))))
          {
            startCacheSync();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          return;
        }
        if ((!"com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(action)) && ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(action)))
        {
          String message = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0)) {
            Toast.makeText(Podcast_1620156612_37532336a2.this, message, 1).show();
          }
        }
        return;
      }
      String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
        playlist.indexOfUri(uri);
      }
    }
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service plays this playlist, so another screen's
      // playback does not redraw this list.
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
        intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The seek bar and time label follow the broadcast position when the bar exists.
          int position = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(formatTime(position));
          return;
        }
        hasPlayerControls();
        return;
      }
      if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        showsNowPlayingText();
        return;
      }
      if ((!"com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(action)))
      {
        // Player error messages replace the status text shown in the title view.
        String message = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
        if (message != null) {
          setStatusText(message);
        }
      }
    }
  }
  
  // Brings the cache status of every playlist item in line with the files on disk and the player state
  final class CacheSyncTask
    extends AsyncTask
  {
    public CacheSyncTask() {}
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // The playlist and cache service are copied into locals once, so a field replaced during the
      // pass does not change the list being walked; the loop stops early when the task is
      // cancelled.
      Playlist current = playlist;
      AudioCacheService cache = audioCacheService;
      boolean changed = false;
      if ((current != null) && (cache != null))
      {
        boolean storageReady = DownloadConditions.isStorageReady();
        boolean canDownload = DownloadConditions.canDownloadNow();
        if (audioService != null)
        {
          boolean isActive = current.isSameAs(audioService.getPlaylist());
          AudioItem playing = isActive ? audioService.getCurrentItem() : AudioItem.empty();
          int count = current.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = current.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.matches(playing);
              if (cache.hasItem(uri))
              {
                CacheItem cacheItem = cache.getItem(uri);
                // A downloaded flag is cleared when storage is not ready or the file is gone; a
                // DOWNLOADED status without the flag sets the flag if the file exists and
                // otherwise resets the status to NONE.
                if (cacheItem.downloaded)
                {
                  if (!((storageReady) && (isCachedFilePresent(cacheItem.fileName))))
                  {
                    cache.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  if ((storageReady) && (isCachedFilePresent(cacheItem.fileName))) {
                    cache.setDownloaded(uri, true);
                  } else {
                    cache.setStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // Queued remote, non-live items start downloading once downloads are allowed; a
                // PLAYING or STREAMING status on an item the player is not on becomes STOPPED.
                if ((canDownload) && (status == CacheItem.Status.QUEUED))
                {
                  if ((item.isRemote()) && (!item.trackType.isLiveStream())) {
                    cache.download(item.uri, false);
                  }
                }
                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && ((!isActive) || (!isCurrentItem)))
                {
                  cache.setStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The item the player is on gets STREAMING, PLAYING or PAUSED from the service.
              // Example: item 2 was PLAYING and the service now plays item 5, so item 2 becomes
              // STOPPED and item 5 PLAYING or STREAMING.
              if ((isActive) && (isCurrentItem))
              {
                AudioCacheService service;
                CacheItem.Status newStatus;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    service = cache;
                    newStatus = CacheItem.Status.STREAMING;
                  }
                  else
                  {
                    service = cache;
                    newStatus = CacheItem.Status.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  service = cache;
                  newStatus = CacheItem.Status.PAUSED;
                }
                service.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // With no player service, only the disk checks run, with the same rules as above.
          int count = current.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = current.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (cache.hasItem(uri))
              {
                CacheItem cacheItem = cache.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((storageReady) && (isCachedFilePresent(cacheItem.fileName))) {
                    continue;
                  }
                  cache.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if ((storageReady) && (isCachedFilePresent(cacheItem.fileName))) {
                    cache.setDownloaded(uri, true);
                  } else {
                    cache.setStatus(uri, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = audioCacheService;
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // Rows are redrawn only when the pass changed something and was not cancelled.
      Boolean changed = (Boolean) result;
      if ((!isCancelled()) && (changed) && (recyclerView != null))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
