/*
 * Shows one podcast's episode list and drives playback, download caching and ringtone setting from
 * it. onStart binds AudioService and AudioCacheService and registers four local broadcast
 * receivers, and onStop saves state, unbinds and unregisters them. Both service references are
 * null until the matching connection callback runs. The playlist is either built from resource
 * arrays in onCreate or comes from Podcast26061_PlaylistManager, which loads or expands it and
 * answers with broadcasts. Buttons and menus become intents or calls for the services, and
 * CacheSyncTask reconciles cache records with files and player state after a service connects or a
 * cache file loads.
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.mivorio.dev5592.app255971.AudioService.PlaybackState;
import com.mivorio.dev5592.app255971.CacheItem.CacheState;
import com.mivorio.dev5592.app255971.Playlist.RepeatMode;
import com.mivorio.dev5592.app255971.Playlist.ShuffleMode;
import com.mivorio.dev5592.app255971.Playlist.TriggerType;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Receives row taps and context-menu requests from PlaylistAdapter, which setupAdapter creates
 * with this activity passed in for its listener roles; View.OnClickListener serves the transport
 * and mode buttons handled in onClick.
 */
public class Podcast26061 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator  {

    /**
     * When false, onCreateTrackContextMenu leaves out the download and download-and-play entries;
     * being static, the value is shared by every instance of this screen.
     */
    private static boolean cacheActionsEnabled = true;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * One static checker is shared by all instances; isParentReachable asks it with this activity
     * and the "material" key.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast26061_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared in onDestroy; a
     * disconnect clears only playerBound, not this reference.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected and nulled in onStop after unbinding;
     * CacheSyncTask and the context menu read it to learn each episode's download state.
     */
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null, and is unregistered and nulled in onStop, so at most one of each is
     * registered at a time.
     */
    private BroadcastReceiver cacheReceiver, audioReceiver, ringtoneReceiver, playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private View trackInfoView;
    /**
     * trackInfoScrollY keeps the description scroll offset of the info dialog across recreation;
     * toolbarSwatch stays -1 until onCreate fetches it, and is passed to AppUtils.getAppName for
     * the share fallback text.
     */
    int trackInfoScrollY, toolbarSwatch = -1;
    /**
     * Filled by showTrackInfo, written to and read back from the saved-state bundle, and shown
     * section by section in onPrepareDialog, where a null or empty value hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private String statusText;

    /**
     * Remembers which ringtone-type action (1 ringtone, 2 notification, 3 alarm) and which row are
     * waiting on a permission or settings screen; -1 in either means nothing is pending. Both are
     * cleared when the user cancels or declines, or when the result has been handled.
     */
    private int pendingRequestCode = -1, pendingRequestTrack = -1;

    /**
     * The running fetch for the info dialog; it is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared by showTrackInfo once a result comes back.
     */
    TrackInfoTask currentTask;
    /**
     * The episode whose info is being fetched; it is saved as a parcelable so a recreated activity
     * knows a fetch was under way, and a non-null value counts as a wanted info dialog in
     * onCreate.
     */
    AudioItem pendingItem;

    /**
     * Compared by isDifferentFromBad and carried through saved state under "LastBad7Html"; being
     * volatile, a write made on one thread is visible to the next read on another.
     */
    volatile String lastBadHtml;

    /**
     * autoPlayPending asks the player connection or setupAdapter to start row 0; retainingInstance
     * is set when a configuration-change instance is retained and cleared in onPause;
     * playlistExpandable says the list comes from the playlist manager; startProgressWhenReady
     * records a refresh animation requested before the menu item existed; needRefreshAction keeps
     * the refresh item in the options menu.
     */
    private boolean autoPlayPending, retainingInstance, playlistExpandable, startProgressWhenReady, needRefreshAction;
    /**
     * Held only while needRefreshAction keeps the item in the menu and null otherwise;
     * startRefreshAnimation falls back to setting startProgressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown and handed to the player; replaced by the service's own instance when both
     * describe the same playlist, and by the playlist manager's instance when a load or expand
     * broadcast arrives.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Both views are looked up lazily with findViewById on first use; titleView is reset to null
     * in playTrack and onStop so the next use looks it up again.
     */
    private TextView titleView, timeCurrentView;
    private AudioCacheController metadataTask;

    /**
     * Wraps the runnable built in the constructor, which flips the current-time text between
     * visible and invisible on each run.
     */
    private BlinkTimer blinkTask;
    /**
     * Track index passed in the launching intent as "AutoPlayTrack"; -1 means none. It is consumed
     * once, either when the player connects or in setupAdapter, and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Starts as STREAM and is refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType;
    /**
     * A single Toast reused by setRepeatMode, so repeated taps on the repeat button update one
     * toast's text rather than creating a new toast each time.
     */
    private Toast toast;

    /**
     * Display rotation read in onCreate; it stays -1 if no default display is returned.
     */
    private int rotation;

    /**
     * True while the track info dialog (id 2) is meant to be visible; cleared by its button or a
     * cancel, and saved so onCreate can restore it.
     */
    boolean showingTrackInfo;

    /**
     * onStop cancels and clears it; the loops in doInBackground stop at their next isCancelled
     * check, and onPostExecute skips the redraw for a cancelled task.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the info fetch error paths post their dialog work through it.
     */
    private final Handler handler;

    /**
     * Connections to the player and cache services, built once in the constructor and reused by
     * every bindService and unbindService call on this instance.
     */
    private ServiceConnection playerConnection, cacheConnection;

    /**
     * The *Binding flags are raised just before bindService and the *Bound flags in
     * onServiceConnected; onStart binds only when both are false, and onStop unbinds if either is
     * set.
     */
    private boolean playerBound, cacheBound, playerBinding, cacheBinding;

    /**
     * Updates the seek bar and current-time text from the player and reposts itself every second
     * while the player is playing.
     */
    private Runnable progressUpdater;

    /**
     * The three *WriteGranted flags gate the ringtone, notification and alarm actions in
     * onContextItemSelected; shareEnabled gates the share entry of the row menu and its action,
     * showShareAction keeps the share item in the options menu, and timeVisible is the blink phase
     * of the current-time text.
     */
    private boolean ringtoneWriteGranted, notificationWriteGranted, alarmWriteGranted, shareEnabled = true,
            showShareAction = true, timeVisible = false;

    private int pendingSeekA = -536870913, pendingSeekB = -536870913;

    /**
     * Primary toolbar colour reported by onToolbarSwatchReady; reports of -1 are ignored.
     */
    private int toolbarColor;

    /**
     * Builds the service connections and runnables once per instance; each captures this activity
     * and reads its fields at run time, so a callback sees whatever the fields hold when it fires,
     * not when it was built.
     */
    public Podcast26061() {
        playerType = PlayerType.STREAM;
        playerBound = false;
        playerBinding = false;
        cacheBound = false;
        cacheBinding = false;
        toast = null;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;

        // Each run shows the time text if timeVisible is true, hides it otherwise, and then flips
        // the flag, so successive runs alternate between visible and invisible.
        blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility((timeVisible) ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });

        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName arg0, IBinder binder) {
                // The binder is the app's ServiceBinder; its serviceRef yields the service object,
                // and the null check below guards the alignment work against a missing one.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                playerBound = true;

                // Nothing is aligned until both a playlist and the service exist; if the playlist
                // arrives later, PlaylistManagerReceiver aligns it through setPlaylistPosition
                // instead.
                if ((playlist != null) && (audioService != null)) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // An empty service takes this screen's playlist outright. If the service
                    // already holds the same playlist, this screen adopts the service's instance
                    // instead, so the current index and playback state shown match what is
                    // playing, and the adapter is pointed at it. A different non-empty playlist in
                    // the service is left alone.
                    if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        // 2 is the value this screen writes to sourceType each time it hands the
                        // service a playlist.
                        audioService.sourceType = 2;
                        audioService.setPlaylistActive(true);
                    } else if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.sourceType = 2;
                        audioService.setPlaylistActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }

                    // A new sync runs now that the service's current item is known, so rows can
                    // get PLAYING, STREAMING or PAUSED marks; the task's constructor cancels any
                    // sync still running.
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null)
                        cacheTask.execute();

                    // An explicit AutoPlayTrack index wins over autoPlayPending: with
                    // AutoPlayTrack 3 the fourth row plays and both requests are consumed; with no
                    // index but a pending request, row 0 plays.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track
                // now that audioService is set.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                playerBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Same ServiceBinder scheme as the player connection.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;

                // The shared cache file is selected first and this podcast's own file merged into
                // it; AudioCacheServiceReceiver starts another sync when a LOADED broadcast names
                // either file.
                cacheService.switchFile(CACHE_FILE);
                cacheService.loadAndMerge(PODCAST_CACHE_FILE);
                // Re-marks the playlist active when the player already holds this same playlist.
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
                    audioService.setPlaylistActive(true);

                // Gives the adapter the cache controller so rows can show each episode's cache
                // state; onStop and the disconnect callback take it away again.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setCacheController(cacheService);

                // Syncs once the cache records are available; if a player connection already
                // started a sync, this task's constructor cancels it.
                cacheTask = new CacheSyncTask();
                if (cacheTask != null)
                    cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // When the connection is lost, the adapter gives up the controller so rows stop
                // querying the lost service; cacheService itself is only cleared in onStop.
                cacheBound = false;
                metadataTask = null;

                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setCacheController((AudioCacheController) null);
            }
        };

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Does nothing until both the service and a seek bar exist.
                if ((audioService == null) || (seekBar == null))
                    return;

                int position = audioService.getPosition();
                // -1 from getPosition means no position; the bar then gets -1 and the text shows
                // "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    if (timeCurrentView != null) {
                        String s = TimeFormatter.format(position);
                        timeCurrentView.setText(s);
                    }
                } else {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText("0:00");
                }
                // The repost happens only while playing, so after a pause or stop the updates end
                // with this run.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };

    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the row index, player type 2, the
     * playlist id, the playlist manager prefix, an optional title and a PendingIntent that starts
     * a load of PLAYLIST_FILENAME through the playlist manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_MANAGER_PREFIX", Podcast26061_PlaylistManager.getPrefix());

        // The title extra is left out when it is null or empty.
        if ((title != null) && (!title.isEmpty()))
            intent.putExtra("com.mivorio.dev5592.app255971.extra.TITLE", title);

        Intent loadIntent = Podcast26061_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // RequestCodes.next() supplies the request code, so this PendingIntent is not merged with
        // one made earlier for an equal intent; with flags 0 an existing match would be returned
        // with its old extras.
        PendingIntent loadPending = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_LOAD_INTENT", loadPending);

        return intent;
    }

    /**
     * Wraps the play intent so another component can start playback later; the caller passes a
     * fresh request code for the same reason as in buildPlayIntent, so each download-and-play
     * keeps its own row index.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Produces "title (artist, album, date) uri", leaving out absent parts. For example, artist
     * "A" with no album and a year yields "T (A, <date>) uri". Without a title only the uri is
     * used. A non-empty result is wrapped in R.string.listening_to; an empty one is returned as is,
     * so callers can fall back to the app name.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.c;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.f;
                String album = item.g;
                String year = item.h;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear) {
                            // DateParser turns the stored year string into a Date, which
                            // formatDateTime shows as an abbreviated date in the device locale.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                if (title.length() > 0)
                    title += " ";
                // The uri always comes last, after a single space.
                title += item.uri;

                shareText = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    shareText = item.uri;
            }
        }

        if (shareText.length() > 0)
            shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Records the action code (1, 2 or 3) and the row before anything else, because the rationale
     * dialog and the permission result resolve them later through these fields. With storage
     * already granted, the ringtone is set at once; otherwise which doubles as the permission
     * request code that onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(int which, int index) {
        pendingRequestCode = which;
        pendingRequestTrack = index;

        if (android.support.v4.content.c.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Maps the action code to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm;
            // any other value sets nothing.
            switch (which) {
                case 1:
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Nothing is left pending once setRingtone has been called.
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        } else {
            // True once the user has declined before; the dialog then explains the need, and only
            // its positive button issues the request, using pendingRequestCode as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Negative, an unknown button id and a cancel all drop the pending action.
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast26061.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request), ocl,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        which);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as
     * MAX_AGE_MILLISECS; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts that follow.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.action.LOAD", null, this, Podcast26061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the info fetch callbacks and the error paths in onPrepareDialog. The pending
     * request is cleared first, so a state save after this point no longer records a fetch in
     * progress; the dialog work is posted to handler so it runs on the thread that created the
     * activity.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one.
                    removeDialog(3);

                    String shoutcast = "";
                    // No stream data, or the marker from StreamInfo.empty(), leaves only the title
                    // and an empty stats text, which hides that section.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.c;
                    } else {
                        String newline = System.getProperty("line.separator");

                        String stationName = info.getStationName();
                        // A non-empty station name goes below the title after one blank line, made
                        // by two separators in a row.
                        if (stationName.length() > 0)
                            trackInfoTitle = item.c + newline + newline + stationName;
                        else
                            trackInfoTitle = item.c;

                        // The stats text has five lines: online or offline, current listeners with
                        // sessions, peak, maximum and bitrate; any non-zero online value counts as
                        // online.
                        shoutcast = "";
                        shoutcast += getString((info.online != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.sessions)
                                + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are reset to empty, so those sections stay hidden for
                    // info built here; the description is taken from item.d.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.d;
                    // A new dialog starts scrolled to the top; onSaveInstanceState overwrites this
                    // with the live offset while the dialog shows.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether the item's uri differs from lastBadHtml.
                    Analytics.logEventDetail("Podcast", "Show Track Info", isDifferentFromBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for null and for a match with lastBadHtml; while lastBadHtml is null, every non-null
     * string counts as different, since equals(null) is false.
     */
    private boolean isDifferentFromBad(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Builds and shows the rationale dialog with the given text; ocl receives button clicks by
     * their DialogInterface button id and occl a cancel, and both callers use them to act on or
     * drop the pending request.
     */
    private void showPermissionRationale(String request, DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener occl) {
        new android.support.v7.app.c.a(this)
                .b(request)
                .a(ocl)
                .b(ocl)
                .a(occl)
                .b()
                .show();
    }

    /**
     * Used when the app lacks system write-settings access. The pending action is stored, and a
     * rationale dialog offers the system screen for this package; that screen returns to
     * onActivityResult with request code 50, which continues to requestStoragePermission if
     * writing is now allowed.
     */
    private void requestWriteSettings(int which, int index) {
        pendingRequestCode = which;
        pendingRequestTrack = index;

        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app255971"));
                        // 50 is the request code onActivityResult matches to resume the pending
                        // ringtone action.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request), ocl,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Reads the stored repeat mode by enum name, with OFF when none is stored; RepeatMode.valueOf
     * throws IllegalArgumentException for a stored name that is not a constant.
     */
    private RepeatMode getRepeatModeDefault() {
        String name = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREF_REPEAT_MODE, null);
        return (name != null) ? RepeatMode.valueOf(name) : RepeatMode.OFF;
    }

    /**
     * Applies the mode to the player and the visible playlist and persists its name, so
     * getRepeatModeDefault returns it later; commit writes synchronously. The options menu passes
     * null and gets no toast, while the repeat button passes a message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Kept in statusText so onSaveInstanceState can store it and onCreate can show it again.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(statusText);
    }

    /**
     * Lines a freshly loaded playlist up with what the player holds. If the player's playlist is
     * the same one under another instance, the player's current item is located in the new list
     * and made current; the playback state is then copied and the new list handed over. If the
     * player holds an unrelated playlist, the method returns and leaves it alone; if it holds
     * none, the new list is simply handed over.
     */
    private void setPlaylistPosition(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureLoaded();
                if (!svcPlaylist.matches((Object) this.playlist)) {
                    if (svcPlaylist.isSamePlaylist(playlist)) {
                        // The player's own index is trusted only when it points at the item the
                        // player reports as current. Otherwise the current item is searched in the
                        // new list, first as an item and then by uri: if the player's index is 4
                        // but its current item sits at 6 in the new list, index becomes 6. No
                        // current item gives -1, and the index is set only if isValidIndex accepts
                        // it.
                        int index = svcPlaylist.currentIndex();
                        if ((index == -1) || !AudioItem.isSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1)
                                    index = playlist.indexOfUri(currentItem.uri);
                            } else
                                index = -1;
                        }
                        if (playlist.isValidIndex(index))
                            playlist.setCurrentIndex(index);
                    } else
                        return;
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.sourceType = 2;
        }
    }

    /**
     * Makes the row current, then starts it through the service with the saved listening progress
     * as SEEK_TO; a negative progress means none, and no seek is sent. The item comes from the
     * adapter, so nothing plays before an adapter is set. The same intent binds the service if it
     * is not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.sourceType = 2;
            audioService.setPlaylistActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0)
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", progress);
            }
            startService(intent);
            // The title view is dropped so the next status text looks it up again.
            titleView = null;
            if (!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid row with an item,
     * not a live stream, and telephony when the type is ringtone; each failure shows its own
     * toast. Only then does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index))
                audioItem = playlist.getItem(index);
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent srs = new Intent(this, SetRingtoneService.class);
                srs.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_ITEM", audioItem);
                srs.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                srs.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_TYPE", type);
                startService(srs);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have labels; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneLabel(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
     * now allowed and an action is pending, the flow continues to the storage permission step;
     * otherwise the pending action is dropped. Every code is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestTrack != -1))
                        requestStoragePermission(pendingRequestCode, pendingRequestTrack);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Pause and stop reach the service only once it is
     * bound, as intents with the service's own action strings; prev and next fall back to moving
     * the list's selection when the player is not on this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                break;
            case R.id.play:
                // Hands this playlist to the player and plays its current row, or row 0 when there
                // is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.sourceType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast26061");
                }
                break;
            case R.id.prev:
                // With the player on this playlist, the service changes track; otherwise only the
                // list's current index moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.playPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(TriggerType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                ShuffleMode shuffleMode;
                String message;
                // Toggles between SEQUENTIAL and SHUFFLE, reading the list's mode or the resolved
                // default when no list exists; the new mode is applied and announced only when a
                // list exists, and it is not written to preferences.
                if (((playlist != null) ? playlist.shuffleMode : resolveShuffleMode()) == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the list's mode
                // or the stored default; setRepeatMode applies, saves and announces the next mode.
                switch ((playlist != null) ? playlist.repeatMode : getRepeatModeDefault()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Negative positions are ignored. The episode screen receives only the row index, so the
     * playlist itself is passed through Podcast26061_PlaylistManager.setCurrentPlaylist before
     * launch; CLEAR_TOP removes any screens above an existing episode screen in the task. The
     * launch goes through AdLoader.openEpisode with an IntentLauncher.
     */
    @Override
    public final void onTrackClick(int pos) {
        if (pos < 0)
            return;

        Intent intent = new Intent(this, Podcast26061_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", pos);

        Podcast26061_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.openEpisode(this, new IntentLauncher(this, intent));
    }

    /**
     * Each entry uses its action as group id and the row position as item id, which is how
     * onContextItemSelected recovers the row. Without a bound cache service, only the share entry
     * can appear.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        if ((playlist != null) && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);

            if (audioItem != null)
                menu.setHeaderTitle(audioItem.c);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null) {
                // Ends up true only for a non-null, cacheable, non-local item that the cache
                // service does not yet hold; those rows get the download-oriented entries, and all
                // others get the play-oriented ones.
                boolean isCached = (audioItem != null);
                if (isCached) {
                    isCached = (audioItem.isCacheable() &&
                            (!audioItem.isLocal()) && (!cacheService.isCached(audioItem.uri)));
                }
                boolean isPlaying = false;
                if (isCached) {
                    if (cacheActionsEnabled) {
                        boolean isQueued;

                        String uri = audioItem.uri;
                        if (cacheService != null) {
                            CacheState status = cacheService.getStatus(uri);
                            // True when the status is none of QUEUED, DOWNLOADING, DOWNLOADED or
                            // PLAYING, so the download entries are offered only for episodes not
                            // already queued, fetched or playing; download-and-play is also left
                            // out while STREAMING.
                            isQueued = !((status == CacheState.QUEUED) ||
                                    (status == CacheState.DOWNLOADING) ||
                                    (status == CacheState.DOWNLOADED) ||
                                    (status == CacheState.PLAYING));
                        } else
                            isQueued = false;

                        if (isQueued) {
                            if (cacheService.getStatus(audioItem.uri) != CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, pos, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, pos, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    String uri = audioItem.uri;
                    // Cancel appears only while the status is DOWNLOADING.
                    boolean isDownloading = (cacheService != null) &&
                            (cacheService.getStatus(uri) == CacheState.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, pos, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    String uri2 = audioItem.uri;
                    boolean isQueued = false;
                    if (cacheService != null) {
                        CacheState status = cacheService.getStatus(uri2);
                        // The stream entry appears unless the status is STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING.
                        isQueued = !((status == CacheState.STREAMING) ||
                                (status == CacheState.DOWNLOADING) ||
                                (status == CacheState.DOWNLOADED) ||
                                (status == CacheState.PLAYING));
                    }
                    if (isQueued)
                        menu.add(MENU_GROUP_STREAM, pos, Menu.NONE, R.string.audio_context_menu_stream);

                    isPlaying = false;
                    // A row counts as playing only if the player holds this same playlist and that
                    // row is its playing index.
                    if (audioService != null) {
                        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistSame)
                            isPlaying = playlist.isPlayingIndex(pos);
                    }
                    // Pause needs the player to be playing; stop also accepts paused, and with it
                    // comes rewind when the position is past 0. A row that is not playing offers
                    // rewind when its saved progress is above 0.
                    if (isPlaying && audioService.isPlaying())
                        menu.add(MENU_GROUP_PAUSE, pos, Menu.NONE, R.string.audio_context_menu_pause);
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, pos, Menu.NONE, R.string.audio_context_menu_stop);
                        boolean isStarted = (audioService != null) && (audioService.getPosition() > 0);
                        if (isStarted)
                            menu.add(MENU_GROUP_REWIND_TRACK, pos, Menu.NONE, R.string.audio_context_menu_rewind);
                    } else {
                        if (cacheService.getProgress(audioItem.uri) > 0)
                            menu.add(MENU_GROUP_REWIND_TRACK, pos, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Same playing test as above, but the entries follow the playlist's
                    // playbackState: play unless this row is Playing, pause while Playing or
                    // Preparing, stop unless Stopped, rewind by position or saved progress, and
                    // delete when the episode is cached.
                    isPlaying = false;
                    if (audioService != null) {
                        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistSame)
                            isPlaying = playlist.isPlayingIndex(pos);
                    }
                    PlaybackState pbState = playlist.playbackState;
                    if (!isPlaying || (pbState != PlaybackState.Playing))
                        menu.add(MENU_GROUP_PLAY, pos, Menu.NONE, R.string.audio_context_menu_play);
                    if (isPlaying) {
                        if ((pbState == PlaybackState.Playing) || (pbState == PlaybackState.Preparing))
                            menu.add(MENU_GROUP_PAUSE, pos, Menu.NONE, R.string.audio_context_menu_pause);
                        if (pbState != PlaybackState.Stopped)
                            menu.add(MENU_GROUP_STOP, pos, Menu.NONE, R.string.audio_context_menu_stop);
                        boolean isStarted = (audioService != null) && (audioService.getPosition() > 0);
                        if (isStarted)
                            menu.add(MENU_GROUP_REWIND_TRACK, pos, Menu.NONE, R.string.audio_context_menu_rewind);
                    } else {
                        if (cacheService.getProgress(audioItem.uri) > 0)
                            menu.add(MENU_GROUP_REWIND_TRACK, pos, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    if ((audioItem != null) && (cacheService.isCached(audioItem.uri))) {
                        menu.add(MENU_GROUP_DELETE, pos, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share comes last and is added for any valid row while sharing is enabled, with or
            // without a cache service.
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, pos, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the row back from the item id set in onCreateTrackContextMenu; -1 and unknown groups
     * go to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Stores the row's item and shows the progress dialog; onPrepareDialog(3) then
                // starts the fetch that ends in showTrackInfo.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioInfo = playlist.getItem(pos);
                        if (audioInfo != null) {
                            pendingItem = audioInfo;
                            showDialog(3);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    // Each ringtone-type action first needs write-settings access; without it the
                    // user is sent to that screen, and the storage step follows from
                    // onActivityResult. The codes 1, 2 and 3 are the action codes shared with
                    // requestStoragePermission.
                    if (ringtoneWriteGranted) {
                        if (canWriteSettings())
                            requestStoragePermission(1, pos);
                        else
                            requestWriteSettings(1, pos);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationWriteGranted) {
                        if (canWriteSettings())
                            requestStoragePermission(2, pos);
                        else
                            requestWriteSettings(2, pos);
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmWriteGranted) {
                        if (canWriteSettings())
                            requestStoragePermission(3, pos);
                        else
                            requestWriteSettings(3, pos);
                    }
                    break;
                // Play and stream both go through playTrack, which sends the saved progress as the
                // start position.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_STREAM:
                    playTrack(pos);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast26061");
                    break;
                case MENU_GROUP_PAUSE:
                    // Acts only when the chosen row is the one the player is playing from this
                    // playlist; for any other row nothing is sent.
                    if ((audioService != null) && (playlist != null)) {
                        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistSame && playlist.isPlayingIndex(pos)) {
                            audioService.sourceType = 2;
                            audioService.setPlaylistActive(true);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistSame && playlist.isPlayingIndex(pos)) {
                            audioService.sourceType = 2;
                            audioService.setPlaylistActive(true);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_REWIND_TRACK:
                    // For the playing row, the player seeks to 0 and the saved progress resets;
                    // for any other row only the saved progress resets, which needs the cache
                    // service. The list redraws when either happened, so progress shown in rows
                    // updates.
                    if ((audioService != null) && (playlist != null)) {
                        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean shouldRefresh = false;
                        if (playlistSame && playlist.isPlayingIndex(pos)) {
                            audioService.sourceType = 2;
                            audioService.setPlaylistActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            shouldRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            shouldRefresh = true;
                        }
                        if (shouldRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    // Shares buildShareText's text, or the listening_to text with the app name
                    // when that is empty; a missing item or playlist shows a toast, and nothing is
                    // sent.
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioInfo = playlist.getItem(pos);
                            if (audioInfo != null) {
                                String shareText = buildShareText(audioInfo);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarSwatch));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    // Only cacheable, non-live items qualify. A fresh request code keeps this play
                    // PendingIntent distinct from earlier ones. With the cache service bound, the
                    // download starts directly; otherwise a DOWNLOAD intent to AudioCacheService
                    // carries the uri, AUTOPLAY true and the PendingIntent.
                    if (playlist != null) {
                        AudioItem audioInfo = playlist.getItem(pos);
                        if ((audioInfo != null) && audioInfo.isCacheable() && (!audioInfo.source.isLive())) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playPending = buildPlayPendingIntent(this, playlist, pos, audioInfo.c, requestCode);
                            if (playPending != null) {
                                if (cacheService != null)
                                    cacheService.startDownload(audioInfo.uri, false, true, playPending);
                                else {
                                    intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", audioInfo.uri);
                                    intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", playPending);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast26061");
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    // Same eligibility as download-and-play, but AUTOPLAY is false and no play
                    // intent is attached.
                    if (playlist != null) {
                        AudioItem audioInfo = playlist.getItem(pos);
                        if ((audioInfo != null) && (audioInfo.isCacheable()) && (!audioInfo.source.isLive())) {
                            if (cacheService != null)
                                cacheService.download(audioInfo.uri, false);
                            else {
                                intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", audioInfo.uri);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; there is no intent fallback for it.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioInfo = playlist.getItem(pos);
                        if (audioInfo != null) {
                            cacheService.cancelDownload(audioInfo.uri);
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    // Deletes through the bound service or a DELETE intent;
                    // AudioCacheServiceReceiver shows a toast when the matching DELETED broadcast
                    // names a uri in this playlist.
                    if (playlist != null) {
                        AudioItem audioInfo = playlist.getItem(pos);
                        if (audioInfo != null) {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioInfo.uri);
                            else {
                                intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", audioInfo.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else
            return super.onContextItemSelected(item);
        return true;
    }

    /**
     * Sets up the list view, restores saved fields, reads the auto-play request and then decides
     * where the playlist comes from; the services are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean wasShowingTrackInfo = false;
        setToolbarTitle(R.string.Podcast26061_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The swatch is fetched only once per instance.
        if (toolbarSwatch == -1)
            toolbarSwatch = AppUtils.getToolbarSwatch(this);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch in progress counts as showing info too, which makes the playlist load
            // below pass a max age of 0.
            wasShowingTrackInfo |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back on the title view.
            if (statusText != null)
                showStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle, an expandable playlist is requested from it and arrives later
        // through a broadcast, and a plain one is built from resource arrays and shown at once.
        // While the manager is busy, no second request is made; on a fresh start the expandable
        // flags are set, and the refresh animation runs if an expansion is under way.
        if (!Podcast26061_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26061_track_types, R.array.Podcast26061_track_files);
            if (playlistExpandable) {
                // Expandable; load expanded playlist file
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = ((wasShowingTrackInfo) ? 0 : 86400000L);
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Not expandable
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The list built here uses the resource arrays for files, titles, descriptions and
                // types, MANUAL expansion, repeat OFF and the resolved shuffle mode.
                builder.path = "Podcast26061/podcast_playlist_29";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Podcast26061_track_files, R.array.Podcast26061_track_titles,
                        R.array.Podcast26061_track_descriptions, R.array.Podcast26061_track_types);
                resourceBuilder.expandType = Playlist.ExpandType.MANUAL;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.episodeClassName = "com.mivorio.dev5592.app255971.Podcast26061_Episode";
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast26061_track_types, R.array.Podcast26061_track_files);
            if (Podcast26061_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats this.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info dialog, built around an inflated view kept in trackInfoView so
     * onPrepareDialog can fill it; its button and a cancel both clear showingTrackInfo. Dialog 3
     * is the indeterminate progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog so
                // the next request builds a new one; with no task running, nothing else happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is pinned to the action bar with its icon while showShareAction is true and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and an
     * animation requested before this point starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument onCreateOptionsMenu receives the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops pendingItem and audioService before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * handled starts true and is cleared for items this screen leaves to the base class; an intent
     * set by a case is started after the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        Intent intent = null;
        boolean handled = true;

        switch (item.getItemId()) {
            // The shuffle items only set the mode on the list and report unhandled, so super also
            // receives them.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                if (playlist != null)
                    playlist.shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a list exists; setRepeatMode gets no
                // message, so no toast appears.
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track: {
                // Opens the episode screen for the current row when the player holds this
                // playlist; the inner break leaves the switch with intent set, and it is started
                // after the switch. Otherwise a toast says there is no current track.
                boolean done = false;
                if (!done) {
                    if ((playlist != null) && (audioService != null)) {
                        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        int index = playlist.currentIndex();
                        if (playlistSame && (index != -1)) {
                            done = true;
                            intent = new Intent(this, Podcast26061_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", index);

                            Podcast26061_PlaylistManager.setCurrentPlaylist(playlist);
                            break;
                        }
                    }
                }
                if (!done) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    done = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt by expansion.
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast26061");
                Analytics.logEventDetail("Podcast", "Refresh", null);
                break;
            }
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                break;
            case R.id.share:
                // Prefers the player's now-playing text while it is active and the text is not the
                // no_track string, followed by the current item's uri. Otherwise the list's
                // current item gives buildShareText's text, and an empty result falls back to the
                // app name.
                message = "";

                if ((audioService != null) && (audioService.isActive())) {
                    String s = audioService.getNowPlayingText();
                    if ((s != null) && (s.length() > 0) && (!s.equals(getString(R.string.no_track)))) {
                        s = getString(R.string.listening_to, s);
                        message = s;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildShareText(currentItem);
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarSwatch));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                break;
            default:
                handled = false;
                break;
        }

        if (intent != null)
            startActivity(intent);

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback details every time the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills only while showingTrackInfo is set and the view exists. Each section's
                // heading, divider and text are shown for a non-empty value and set GONE for a
                // null or empty one, so the layout collapses around missing fields; an empty title
                // shows track_has_no_title.
                if (!showingTrackInfo || (trackInfoView == null))
                    break;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String t = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(t);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.VISIBLE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.GONE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.VISIBLE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.GONE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.VISIBLE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.GONE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out,
                            // when the restored offset can be reached.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.GONE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
                break;

            case 3:
                // Chooses the fetch by source. A live stream whose uri differs from lastBadHtml
                // gets LiveStreamInfoTask, and a live uri equal to it shows empty info at once. A
                // local asset is read through AssetTrackInfoTask, and others through
                // RemoteTrackInfoTask. Each task reports to showTrackInfo for the same item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isDifferentFromBad(item.uri)) {
                            pendingItem = item;
                            TrackInfoResponder response = new TrackInfoResponder() {
                                @Override
                                public void onTrackInfoReceived(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };

                            LiveStreamInfoTask task = new LiveStreamInfoTask(response);
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoResponder response = new TrackInfoResponder() {
                            @Override
                            public void onTrackInfoReceived(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        if (item.isLocalAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(response);
                            currentTask = task;

                            try {
                                String fileName = item.uri;
                                // Asset paths are relative to the playlist folder when it has one:
                                // folder "x" and uri "y.mp3" open "x/y.mp3".
                                if ((playlist != null) && (playlist.folder != null) && (!playlist.folder.equals("")))
                                    fileName = playlist.folder + "/" + fileName;

                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);

                                            StreamInfo info = StreamInfo.empty();
                                            showTrackInfo(item, info);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(response);
                            currentTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item, the progress dialog is removed and the failure logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.logEventDetail("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;

        }
    }

    /**
     * Shows goto_current_track only when the player holds this playlist and the list has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.currentIndex();

                visible = playlistSame && (index != -1);
            }
            gotoTrack.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the action codes used as request codes in requestStoragePermission; on a
     * grant, the pending row gets that ringtone type. The pending fields are cleared afterwards
     * for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * For expandable lists, re-checks the manager's status on return: EXPANDED triggers another
     * expansion, and SAVED a load with 86400000 ms (one day) as its max age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast26061_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here match the reads in onCreate. The scroll offset is taken from the live view only
     * while the info dialog is showing; otherwise it is not written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The player is bound with a START intent and BIND_AUTO_CREATE; the cache service is also
     * started, so it keeps running after onStop unbinds it. If the cache is still bound, its files
     * are switched and merged again instead. The receivers are registered with
     * LocalBroadcastManager, so they hear only broadcasts sent through the app's local manager.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The play mode preference is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && (cacheService != null)) {
                cacheService.switchFile(CACHE_FILE);
                cacheService.loadAndMerge(PODCAST_CACHE_FILE);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app255971.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down in order: cancel the sync, unbind the player, detach the cache controller, request a
     * cache save, unbind the cache and drop it, unregister the receivers, drop cached views and
     * stop the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast26061_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheController((AudioCacheController) null);

        // Runs before cacheService is set to null below, so the save request gets the bound
        // instance.
        AudioCacheService.requestCacheSave(this, cacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorHighlight) {
        // -1 is ignored, so toolbarColor keeps its earlier value.
        if (primaryColor != -1)
            toolbarColor = primaryColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * From API level M on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier levels return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Treats the device as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * External storage counts as usable only when its state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, the animation starts now; otherwise startProgressWhenReady is
     * set, and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Clears the deferred request even when no item exists, so a later menu creation does not
     * start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.action.SAVE", null, this, Podcast26061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast26061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a template playlist built with this podcast's path and modes, the four
     * resource array ids and the file name, and sets SAVE_AFTER_EXPANDING. PlaylistManagerReceiver
     * stops the animation started here on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast26061_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast26061/podcast_playlist_29";
        builder.expandType = Playlist.ExpandType.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.episodeClassName = "com.mivorio.dev5592.app255971.Podcast26061_Episode";
        Podcast26061_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26061_track_files);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26061_track_titles);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26061_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26061_track_types);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and later only swaps its playlist and cache controller. It then
     * restores the saved scroll position and serves a pending auto-play.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    cacheService, R.layout.podcast_list_row_podcast26061));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCacheController(cacheService);
            }
        }

        restoreListPosition();

        // An auto-play request is served only when the player is buffering, or paused on a
        // different playlist; an explicit track is consumed even when it does not play.
        // AutoPlayTrack 2 while the player is paused on another playlist plays row 2; while the
        // player plays this one, nothing starts.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !playlistSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !playlistSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private ShuffleMode resolveShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return  shuffleMode;
    }

    /**
     * True when the player is bound and holds this same playlist, compared with isSamePlaylist
     * rather than by instance.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 if none was
     * saved; getPreferences uses a file private to this activity class.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index =	prefs.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Also records the playback state name and the current index when a list exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 is returned when no item is completely visible
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFERENCE_TRACK_INDEX, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app255971.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Loaded and expanded playlists are handled alike: the manager's instance becomes playlist,
     * takes the stored repeat mode and the resolved shuffle mode, is aligned with the player and
     * goes into the adapter. NOT_LOADED falls back to expanding from resources. Only a loaded list
     * is saved again; an expanded one is not, its expand request having set SAVE_AFTER_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the player's playlist with
                // the previous list; it decides whether the new list is handed to the player after
                // setupAdapter.
                boolean serviceHasPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist currentPlaylist = Podcast26061_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistPosition(playlist);

                    setupAdapter();

                    savePlaylist();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.sourceType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist currentPlaylist = Podcast26061_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistPosition(playlist);

                    setupAdapter();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.sourceType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app255971.Podcast26061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING stops the refresh animation.
                    PlaylistStatus pmState = PlaylistStatus.valueOf(statusName);
                    switch (pmState) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache bookkeeping in line with the files on disk and with the player. Persistent
     * entries whose file is gone lose persistence. DOWNLOADED entries become persistent or fall
     * back to NONE. Stale PLAYING/STREAMING marks become STOPPED. The current track is marked by
     * player state. Returns whether anything changed, so the list redraws. A new task cancels the
     * one before it, so the task in cacheTask is the only one that can still be running.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        CacheSyncTask() {
            if (cacheTask != null)
                cacheTask.cancel(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed = false;
            // Copied once, so the loop keeps the same reference even if onStop clears the field
            // while it runs.
            final AudioCacheService cacheService = Podcast26061.this.cacheService;
            if ((playlist != null) && (cacheService == null) && (playlist != null)) {
            } else if ((playlist != null) && (cacheService != null)) {
                int count = playlist.size();
                AudioItem currentItem;
                String uri;
                // Whether the cache is used and whether queued items download automatically are
                // both read once per run.
                boolean isSamePlaylist, isSameItem, storageUseCache = StorageUtils.shouldUseCache(),
                        autoDownload = StorageUtils.shouldAutoDownload();
                CacheItem cacheItem;

                // With a player, currentItem is its current item only when it holds this playlist;
                // otherwise AudioItem.empty() is used. Each pass checks isCancelled, so a
                // cancelled sync stops at the next row.
                if (audioService != null) {
                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist)
                        currentItem = audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            uri = audioItem.uri;

                            isSameItem = audioItem.matches(currentItem);

                            if (cacheService.isTracked(uri)) {
                                cacheItem = cacheService.getCacheItem(uri);
                                // A persistent entry keeps persistence only if the cache is in use
                                // and its non-empty path resolves to an existing file; an entry
                                // with an empty path, for example, loses it and marks the list as
                                // changed.
                                if (cacheItem.persistent) {
                                    boolean fileExists = false;
                                    if (storageUseCache) {
                                        if ((cacheService != null) && (cacheItem.filePath != null) &&
                                                (cacheItem.filePath.length() > 0)) {
                                            String filePath = cacheService.getFilePath(cacheItem.filePath);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        changed = true;
                                        cacheService.setPersistent(uri, false);
                                    }
                                } else {
                                    // A non-persistent DOWNLOADED entry becomes persistent if its
                                    // file exists and falls back to NONE otherwise; either way the
                                    // list counts as changed.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageUseCache) {
                                            if ((cacheService != null) && (cacheItem.filePath != null) &&
                                                    (cacheItem.filePath.length() > 0)) {
                                                String filePath = cacheService.getFilePath(cacheItem.filePath);
                                                File file = new File(filePath);
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            cacheService.setPersistent(uri, true);
                                        } else
                                            cacheService.setStatus(uri, CacheState.NONE);
                                        changed = true;
                                    }
                                }
                                // status comes from cacheItem as read at the top of this row. With
                                // auto-download on, a QUEUED cacheable non-live episode starts
                                // downloading; a PLAYING or STREAMING mark on a row that is not
                                // the player's current item becomes STOPPED.
                                CacheState status = cacheItem.state;
                                if (autoDownload && (status == CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && (!audioItem.source.isLive()))
                                        cacheService.download(audioItem.uri, false);
                                } else if ((status == CacheState.PLAYING) || (status == CacheState.STREAMING)) {
                                    boolean isPlaying;
                                    if (!isSamePlaylist)
                                        isPlaying = false;
                                    else
                                        isPlaying = isSameItem;
                                    if (!isPlaying) {
                                        cacheService.setStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current row is then marked from live state: STREAMING
                            // or PLAYING while playing, and PAUSED while paused; in any other
                            // state its mark is left as is.
                            if (isSamePlaylist && isSameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(uri, CacheState.STREAMING);
                                    else
                                        cacheService.setStatus(uri, CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run. A tracked row that needs nothing
                    // (persistent with its file, or not DOWNLOADED) continues early, and every
                    // other tracked row marks the list as changed.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            uri = audioItem.uri;

                            if (cacheService.isTracked(uri)) {
                                cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    boolean fileExists = false;
                                    if (storageUseCache) {
                                        if ((cacheService != null) && (cacheItem.filePath != null) &&
                                                (cacheItem.filePath.length() > 0)) {
                                            String filePath = cacheService.getFilePath(cacheItem.filePath);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) continue;
                                    cacheService.setPersistent(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED)
                                        continue;
                                    boolean fileExists = false;
                                    if (storageUseCache) {
                                        if ((cacheService != null) && (cacheItem.filePath != null) &&
                                                (cacheItem.filePath.length() > 0)) {
                                            String filePath = cacheService.getFilePath(cacheItem.filePath);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists)
                                        cacheService.setPersistent(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * A cancelled task skips the redraw, and the list is refreshed only when some record
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled())
                return;
            if (result && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * STATUS_CHANGE redraws the rows. DELETED shows a toast when the uri belongs to this playlist.
     * A LOADED broadcast for either cache file starts a new sync and redraws. ERROR shows its
     * message when it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast26061.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                if ((file != null) && (file.equals(CACHE_FILE) ||
                        file.equals(PODCAST_CACHE_FILE))) {
                    // The constructor cancels any sync already running, so only this one keeps
                    // updating records.
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null)
                        cacheTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                if ((msg != null) && (msg.length() > 0))
                    Toast.makeText(Podcast26061.this, msg, Toast.LENGTH_LONG)
                            .show();
            }
        }

    }

    /**
     * Broadcasts are ignored unless the player holds this same playlist. STATE_CHANGED redraws the
     * rows; POSITION_CHANGED moves the seek bar and time text and does nothing while no seek bar
     * exists; ERROR shows its message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null)
                    return;
                // A missing position extra reads as 0.
                int pos = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);

                seekBar.setProgress(pos);

                if (timeCurrentView == null)
                    timeCurrentView = (TextView)findViewById(R.id.time_current);
                if (timeCurrentView != null) {
                    String s = TimeFormatter.format(pos);
                    timeCurrentView.setText(s);
                }
            } else if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }

    }

    /**
     * PREFS_NAME names the preferences file holding the repeat mode. CACHE_FILE is the cache
     * record file selected first, and PODCAST_CACHE_FILE is merged into it; PLAYLIST_FILENAME is
     * passed to the playlist manager for loading, saving and expanding.
     */
    private static final String PREFS_NAME = "com.mivorio.dev5592.app255971.SoundBoardActivity",
            PREF_REPEAT_MODE = "REPEAT_MODE", PLAYLIST_FILENAME = "Podcast26061_playlist.json",
            CACHE_FILE = "audio_cache.dat", PODCAST_CACHE_FILE = "Podcast26061_cache.dat";

    /**
     * Group ids of the row context menu; onContextItemSelected switches on them, so each must be
     * distinct, as Java requires for case labels.
     */
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13, MENU_GROUP_PAUSE = 16,
            MENU_GROUP_DELETE = 19, MENU_GROUP_PLAY = 15,
            MENU_GROUP_DOWNLOAD = 12, MENU_GROUP_DOWNLOAD_AND_PLAY = 11,
            MENU_GROUP_STREAM = 14, MENU_GROUP_REWIND_TRACK = 18, MENU_GROUP_SHARE = 4,
            MENU_GROUP_RINGTONE = 1, MENU_GROUP_NOTIFICATION = 2, MENU_GROUP_ALARM = 3,
            MENU_GROUP_STOP = 17, MENU_GROUP_TRACK_INFO = 6;

    /**
     * Keys in this activity's own preferences file, written by saveListState; the list index is
     * read back by restoreListPosition.
     */
    private static final String PREFERENCE_LIST_INDEX = "listIndex",
            PREFERENCE_PLAYER_STATE = "playerState", PREFERENCE_TRACK_INDEX = "currentTrack";
}
