/*
 * Shows a podcast playlist in a RecyclerView and connects its rows to two bound services:
 * AudioService for playback and AudioCacheService for downloads and saved play progress. The
 * playlist is either built directly from resource arrays or, when it is expandable, loaded,
 * expanded and saved through the Podcast36046_PlaylistManager service. That service hands the
 * result back through the static setLoadedPlaylist/getLoadedPlaylist pair and a local broadcast.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves,
 * unbinds and unregisters them in turn. Row long-presses build a context menu whose group id names
 * the command and whose item id is the row position, and onContextItemSelected dispatches on both.
 * Setting a track as a sound first passes a write-settings check and then a storage permission
 * check, and pendingPermissionType and pendingPermissionItem carry the request across those
 * asynchronous steps.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

/**
 * One activity fills three roles: it handles transport button clicks, opens an episode screen when
 * a row is tapped, and builds each row's context menu. PlaylistAdapter receives this same instance
 * for all three roles when refreshAdapter creates it.
 */
public class Podcast36046 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Static, so every instance shares one checker. It is read only by isParentReachable.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	/**
	 * The saved playlist's file name is passed to the manager by loadPlaylist, savePlaylist and
	 * expandPlaylist, and also to the load PendingIntent built in createPlayIntent. All of these
	 * must use the same name for a saved playlist to be found again.
	 */
	private static final String playlistFileName = "Podcast36046_playlist.json";
    /**
     * The cache file names are passed to switchFile and loadAndMerge whenever the cache service
     * connects or onStart finds it already bound. The LOADED cache broadcast is acted on only when
     * its FILENAME extra matches one of these two names.
     */
    private static final String cacheAudioFileName = "audio_cache.dat";
    private static final String cachePlaylistFileName = "Podcast36046_cache.dat";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Row to start playing once the playlist and the service are both ready, or -1 for none. It
     * comes from the "AutoPlayTrack" intent extra. refreshAdapter or onServiceConnected sets it
     * back to -1 after one use, so the track is started only once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started once the playlist and service are both available. onCreate
     * sets it to false, and both consumers clear it after use.
     */
    private boolean startPlaybackOnLoad;
    private Playlist playlist;
    /**
     * At most one sync task is referenced at a time. startCacheSync cancels the previous one
     * before starting another, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Null until onCreateOptionsMenu keeps the refresh action. The spinner helpers use it only
     * when it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before the options menu existed. onCreateOptionsMenu
     * starts the spinner when this is set, and the flag is kept across rotation through the saved
     * state bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable, and it is restored from saved state after rotation.
     */
    private boolean needRefreshAction;

    /**
     * One Toast is created lazily and reused by setRepeatMode. Tapping the repeat indicator
     * several times therefore replaces the text of a single toast instead of queuing new ones.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Sound kind 1, 2 or 3 (ringtone, notification or alarm) together with the row position of a
     * set-sound request that is waiting on a permission dialog or the system settings screen. Both
     * are -1 when nothing is pending. Every decline, cancel or completion path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * -1 means not yet read. onCreate fills it from the theme, and it is then passed to
     * AppUtils.getDefaultName when share text has to fall back to a default name.
     */
    int defaultSwatchColor = -1;
    private int toolbarColor;

    private int savedFlags = -536870913;
    private int defaultFlags = -536870913;

    /**
     * Reference taken from the binder in onServiceConnected. serviceBound becomes true on
     * connection, and serviceStarting becomes true as soon as a bind is requested. Together they
     * stop onStart or playTrack from binding twice and let onStop unbind even if the connection
     * has not arrived yet.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each flag gates one set-sound context group in onContextItemSelected. While a flag is false,
     * that group's selection is accepted but nothing happens.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates both adding the Share context entry and acting on it. shareMenuEnabled
     * decides whether the toolbar share item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track resources say the playlist is expandable. It selects loading through the
     * manager rather than building in place, makes onStop save the playlist, and makes onRestart
     * reload or re-expand it.
     */
    private boolean playlistExpandable;
    private static boolean downloadMenuEnabled = true;
    /**
     * Runs the toggle below on each tick. Each run flips currentTimeView between visible and
     * invisible, but only after some other code has already looked that view up.
     */
    private BlinkTimer titleBlinker;
    private boolean titleBlinkOn = false;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread. Task
     * callbacks use it to change dialogs and show toasts.
     */
    private final Handler mainHandler = new Handler();
    private Runnable progressUpdater;
    /**
     * Display rotation captured at the end of onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Cache-side counterparts of the audio service fields. audioCacheBound and audioCacheStarting
     * work like serviceBound and serviceStarting, and onStop clears audioCacheService when it
     * unbinds.
     */
    private AudioCacheController itemCacheListener;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Both runnables are created here because they capture the instance fields. Neither touches a
     * view until it actually runs.
     */
    public Podcast36046() {
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run () {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });

        // Pulls the position from the service and reschedules itself through seekBar every 1000 ms
        // while the service reports playing. When playback stops or pauses it runs one last time
        // and does not reschedule, so the updates stop on their own.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null && seekBar != null) {
                    int progress = audioService.getPosition();
                    // The service returns -1 when it has no position. In that case the bar
                    // receives -1 and the time text is reset to "0:00" instead of being formatted.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

            // Looks up R.id.time_current once and caches it in currentTimeView. The audio
            // broadcast receiver and the blinker share that cached view.
            private void setCurrentTimeText(String time) {
                if (currentTimeView == null) {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(time);
                }
            }
        };
    }

    /**
     * Builds "title (artist, album, date) uri", leaving out missing parts and the parentheses when
     * none are present. With no title, only the uri is used. A non-empty result is wrapped in the
     * listening_to string; with neither title nor uri, an empty string is returned.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String date = item.date;

            if (title != null && title.length() > 0) {
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                // For example, title "Ep 1", artist "Ann", an empty album and a date give "Ep 1
                // (Ann, " followed by the date with an abbreviated month and ")". The uri "a.mp3"
                // is then appended after a space.
                if (haveArtist || haveAlbum || haveDate) {
                    String metadata = title + " (";
                    if (haveArtist) {
                        metadata += artist;
                        if (haveAlbum) {
                            metadata += ", " + album;
                        }
                        if (haveDate) {
                            // The item's date string is parsed into a Date and rendered by the
                            // system with an abbreviated month name, so the displayed format
                            // follows the device locale.
                            Date d = DateParser.parse(date);
                            metadata += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveAlbum) {
                        metadata += album;
                        if (haveDate) {
                            Date d = DateParser.parse(date);
                            metadata += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveDate) {
                        Date d = DateParser.parse(date);
                        metadata += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }

                    metadata += ")";
                    title = metadata;
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;

                result = title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }

        // An empty result is returned as-is, not wrapped. The share handlers test for length 0 and
        // substitute the app's default name in that case.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

	/**
	 * Stores kind and menuId before anything else, so the dialog listeners,
	 * onRequestPermissionsResult and onActivityResult can resume or cancel the request later. If
	 * storage write permission is missing, it asks for it, showing a rationale dialog first when
	 * the system requests one, and returns. The permission request code equals kind, so the result
	 * handler can map codes 1, 2 and 3 back to a ringtone type.
	 */
	private void setSoundWithPermission(int kind, int menuId) {
        pendingPermissionType = kind;
        pendingPermissionItem = menuId;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending kind is used as the request code, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm requests apart.
                                        ActivityCompat.requestPermissions(Podcast36046.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    }
                                    // Declining clears the pending request, so a later permission
                                    // result cannot act on a stale row.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside tap is treated like
                            // declining.
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(Podcast36046.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
            }
            return ;
        }
        // Reached only when permission is already granted. Kinds 1, 2 and 3 map to RingtoneManager
        // types, and any other value does nothing, although the pending fields are still cleared.
        switch (kind) {
			case 1: {
				setSoundAs(menuId, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setSoundAs(menuId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setSoundAs(menuId, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }
	
	/**
	 * Starts the manager's LOAD action for the saved playlist file and passes maxAgeMillis as an
	 * extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver. Callers pass 86400000 ms, which is 24 hours, or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.action.LOAD", null, this, Podcast36046_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    /**
     * Contents of the track info dialog. They are written by showTrackInfo, stored and restored
     * through the instance state bundle so the dialog survives rotation, and rendered by
     * onPrepareDialog into trackInfoView.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved as a
     * Parcelable so a fetch in progress during rotation is known after onCreate.
     */
    AudioItem gettingTrackInfoItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of a live item whose info fetch failed. It is volatile because the failure
     * callback writes it, and isNewHtml returns false for that uri, so later requests show empty
     * info without fetching again.
     */
    volatile String lastBadHtml;

    /**
     * Called from fetch callbacks. It clears the fetch state and then posts to the main thread,
     * where the progress dialog is removed and the info dialog is shown. StreamInfo.empty() is
     * compared by identity to decide whether there are stream statistics to show.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        gettingTrackInfoItem = null;
        trackInfoTask = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Dialog_GettingTrackInfo);
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle =
                                (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // A non-zero streamStatus selects the online label. Listener counts, peak,
                        // maximum and bitrate each follow on their own line.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly shown dialog starts at the top. A saved scroll offset is used only
                    // when the state is restored after rotation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialog_TrackInfo);
                    // After a live fetch fails, the failure callback sets lastBadHtml to this uri
                    // before calling showTrackInfo, so the event is logged with the invalid label.
                    Analytics.logEventWithLabel("Podcast", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    static private final int Dialog_TrackInfo = 2;
    static private final int Dialog_GettingTrackInfo = 3;

    /**
     * Applies the mode to the service and the playlist, then stores its name under "REPEAT_MODE",
     * where savedRepeatMode reads it back. commit writes synchronously. A null or empty toastTitle
     * shows no toast, and the options menu passes null for that reason.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastTitle) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app255971.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastTitle != null && toastTitle.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastTitle);
                toast.show();
            }
        }

    }

    /**
     * Builds the shared permission alert. The caller's click listener has to switch on the button
     * value to tell the positive button from the negative one.
     */
    private void showPermissionDialog (String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .b(message)
                .a(onClick)
                .b(onClick)
                .a(onCancel)
                .b()
                .show();
    }

    /**
     * The last text shown in the track title view. It is saved in instance state and shown again
     * by onCreate.
     */
    private String statusText;

    /**
     * Returns false for null and for the uri recorded in lastBadHtml, so a live stream whose fetch
     * failed is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The cache service resolves the filename into a path and the file's existence is then
     * checked. A null or empty filename, or no service, gives false.
     */
    private boolean isFileOnDevice(AudioCacheService service, String filename) {
        return service != null && filename != null && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }

    /**
     * Before API 23 (M) there is no runtime grant for system settings, so the check passes without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending request, then offers to open the system write-settings screen. That
     * screen returns through onActivityResult with Request_WriteSettings, which checks the
     * permission again and continues into the storage permission step.
     */
    private void requestWriteSettings (int kind, final int menuId) {
        pendingPermissionType = kind;
        pendingPermissionItem = menuId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri tells the system settings screen which app's
                                // toggle to show.
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app255971"));
                                startActivityForResult(intent, Request_WriteSettings);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Caches the text in statusText for state saving and looks up the title view lazily. playTrack
     * and onStop set trackTitleView to null so the next call finds the view again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView trackTitleView;

    @Override
    public final void createContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // This branch covers remote items that are not local and not cached. It offers
                // download, cancel and stream commands along with the playback controls.
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        boolean showDownloadCommands = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                            // The download commands appear only while the cache state is none of
                            // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. For example, a fresh
                            // item in state NONE shows both download entries.
                            showDownloadCommands = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        }
                        if (showDownloadCommands) {
                            // "Download and play" is hidden while the item is streaming, but plain
                            // Download stays available.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(Menu_CompleteDownloadAndPlay, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(Menu_Download, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean showCancelDownload = audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (showCancelDownload) {
                        menu.add(Menu_CancelDownload, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean showStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        // Stream is offered only when the item is not already streaming,
                        // downloading, downloaded or playing.
                        showStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    }
                    if (showStream) {
                        menu.add(Menu_Stream, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause and Stop act on the service, so they are offered only when the service
                    // holds this same playlist and the row is playable.
                    boolean playingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlayTrack = playingThisPlaylist && playlist.isPlayable(position);
                    if (canPlayTrack && audioService.isPlaying()) {
                        menu.add(Menu_AudioPause, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (canPlayTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(Menu_AudioStop, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(Menu_Rewind, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // When the service is not playing this row, Rewind depends on the progress
                        // the cache service saved for the uri.
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) {
                            menu.add(Menu_Rewind, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    // This branch covers local or already cached items. Here the playlist's own
                    // playbackState decides the entries, not the service's flags.
                    boolean playingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlayTrack = playingThisPlaylist && playlist.isPlayable(position);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is in the playing playlist and the state is
                    // Playing.
                    if (!canPlayTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(Menu_AudioPlay, position, 0, R.string.audio_context_menu_play);
                    }
                    boolean showStopCommand = canPlayTrack;
                    if (showStopCommand) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(Menu_AudioPause, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(Menu_AudioStop, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(Menu_Rewind, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) {
                            menu.add(Menu_Rewind, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Only a cached file can be deleted, so this entry depends on isCached rather
                    // than on the download state.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(Menu_DeleteDownload, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share goes last and is added whenever a valid row is long-pressed and sharing is
            // enabled, whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(Menu_Share, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast36046_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast36046_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentAction(this, intent));
    }

    /**
     * Supplies the shuffle mode given to playlists built in onCreate and expandPlaylist, and
     * applied again in applyPlaylistFromManager.
     */
    private Playlist.ShuffleMode currentPlayOrder() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * The repeat mode last stored by setRepeatMode; OFF when none is stored or the name is unknown.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app255971.SoundBoardActivity", Context.MODE_PRIVATE);
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (name != null) {
            try {
                repeat = Playlist.RepeatMode.valueOf(name);
            }
            catch (IllegalArgumentException e) {
            }
        }
        return repeat;
    }

    /**
     * Creates the adapter the first time, passing this activity for all three callback roles.
     * Later calls swap the playlist and cache service into the existing adapter. After restoring
     * the scroll row, it starts a pending autoplay only if the service is still loading or is
     * paused on another playlist. Both autoplay requests are cleared only when the playlist and
     * the service both exist, and otherwise onServiceConnected handles them.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.podcast_list_row_podcast36046;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, layoutId));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setAudioCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisService = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on this same playlist does not restart, but the
                // request is still cleared. A service paused on a different playlist switches to
                // this one.
                if (audioService.isLoading() || (audioService.isPaused() && !isThisService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startPlaybackOnLoad) {
                boolean isThisService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !isThisService)) {
                    playTrack(0);
                }
            }
            startPlaybackOnLoad = false;
        }
    }

    /**
     * Reads the activity-private preferences written by saveListState and scrolls there. With
     * nothing saved it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, which is -1 when no row is fully visible and is stored as
     * 0. It also saves the playlist's playback state name and current index. onPause calls it, and
     * so does the refresh action, which saves the position before expanding so the list can return
     * to it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        edit.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    final static private String PREF_LIST_INDEX = "listIndex";
    final static private String PREF_PLAYER_STATE = "playerState";
    final static private String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Moves the playlist cursor, fetches the row from the adapter, and sends the service a play
     * intent for that index. Saved progress from the cache service goes along as SEEK_TO, so
     * playback resumes where it stopped; progress 0 is sent too, while a negative value is left
     * out. A bind follows if the service is not bound, so the connection callback still runs.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Guards run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and for ringtones only, phone hardware. Each failure shows a toast. On success the
     * item, the playlist folder and the type go to SetRingtoneService, which reports through the
     * broadcasts SetRingtoneReceiver listens for.
     */
    private void setSoundAs(int adapterIndex, int whichRingtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(whichRingtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(adapterIndex)) {
                item = playlist.getItem(adapterIndex);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(whichRingtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without telephony, and only the
                // ringtone type is refused.
                if (!hasPhoneHardware() && whichRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_TYPE", whichRingtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Maps the three RingtoneManager types to user-facing labels for error toasts. Any other type
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int id = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(id);
    }

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		if (id != -1) {
            Intent intent;
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // The write-settings permission is checked first. Only when it is held does the
                // flow move on to the storage permission in setSoundWithPermission.
                case Menu_SetRingtone:
                    if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, id);
						}
						else {
							requestWriteSettings(1, id);
						}
					}
                    break;
                case Menu_SetNotification:
                    if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, id);
						}
						else {
							requestWriteSettings(2, id);
						}
					}
                    break;
                case Menu_SetAlarm:
                    if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, id);
						}
						else {
							requestWriteSettings(3, id);
						}
					}
                    break;
                case Menu_Share:
                    intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String sendText = buildListeningText(item);
                                // An item with neither title nor uri gives empty text. That case
                                // falls back to "listening to" followed by the app's default name.
                                if (sendText.length() == 0) {
                                    sendText = getString(R.string.listening_to, AppUtils.getDefaultName(this, defaultSwatchColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // This only shows the progress dialog. The fetch itself starts in onPrepareDialog,
                // which reads gettingTrackInfoItem.
                case Menu_TrackInfo: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            gettingTrackInfoItem = item;
                            showDialog(Dialog_GettingTrackInfo);
                        }
                    }
                    break;
                }
                // Builds a PLAY PendingIntent for this row so playback can start after the
                // download finishes. IdGenerator supplies a fresh request code so pending intents
                // for different rows stay distinct. The download goes straight to the bound cache
                // service, or else through a DOWNLOAD intent that carries the AUTOPLAY extras.
                case Menu_CompleteDownloadAndPlay:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isRemote() && !item.source.isLive()) {
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, id, item.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast36046");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same route as download-and-play, but without autoplay and without a pending play
                // intent.
                case Menu_Download:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isRemote() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service. Without it the selection does nothing.
                case Menu_CancelDownload:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case Menu_DeleteDownload:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app255971.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stream and Play both go through playTrack.
                case Menu_Stream:
                case Menu_AudioPlay: {
                    playTrack(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast36046");
                    break;
                }
                // Stop and Pause reach the service only when the row belongs to the playlist the
                // service currently holds.
                case Menu_AudioStop: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case Menu_AudioPause: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When this row is playing, the service seeks to 0. In either case the saved
                // progress for the uri is reset to 0, so the next playTrack sends SEEK_TO 0. The
                // list is redrawn so the row's progress display updates.
                case Menu_Rewind: {
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canPlayTrack = playingThisPlaylist && playlist.isPlayable(id);
                        boolean updateProgress = false;
                        if (canPlayTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                            }
                            updateProgress = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                            updateProgress = true;
                        }

                        if (updateProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
		}
		else {
			return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}

    /**
     * Context menu group ids written in createContextMenu and switched on in
     * onContextItemSelected. Each value must stay distinct.
     */
    static private final int Menu_SetRingtone = 1;
    static private final int Menu_SetNotification = 2;
    static private final int Menu_SetAlarm = 3;
    static private final int Menu_Share = 4;
    static private final int Menu_TrackInfo = 6;
    static private final int Menu_CompleteDownloadAndPlay = 11;
    static private final int Menu_Download = 12;
    static private final int Menu_CancelDownload = 13;
    static private final int Menu_Stream = 14;
    static private final int Menu_AudioPlay = 15;
    static private final int Menu_AudioPause = 16;
    static private final int Menu_AudioStop = 17;
    static private final int Menu_Rewind = 18;
    static private final int Menu_DeleteDownload = 19;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	static private final int Request_WriteSettings = 50;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36046_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

	/**
	 * Returns the lowercased activity type plus a suffix, which gives "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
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
        // The up navigation target counts as reachable only under a material theme, as reported by
        // themeChecker.
        return themeChecker.isMaterialTheme(this, "material");
    }

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Hands the manager an empty playlist configured from the resource path via setLoadedPlaylist,
     * then starts EXPAND with the track resource array ids and SAVE_AFTER_EXPANDING set.
     * Completion arrives as PLAYLIST_EXPANDED, which applies the result without saving again and
     * stops the spinner started here. Repeat is set to OFF here, but applyPlaylistFromManager
     * replaces it with the stored mode.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36046_PlaylistManager.class);

        Playlist.ShuffleMode shuffle = currentPlayOrder();
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.resourcePath = "Podcast36046/podcast_playlist_24";
        builder.expandType = Playlist.ExpandType.MANUAL;
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        builder.itemClassName = "com.mivorio.dev5592.app255971.Podcast36046_Episode";
        Playlist newPlaylist = builder.build();
        Podcast36046_PlaylistManager.setLoadedPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36046_track_files);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36046_track_titles);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36046_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36046_track_types);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case Request_WriteSettings: {
				if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id = -1;
		if (view != null) {
			id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast36046");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
    				startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			}
			else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			}
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, treating any mode other than SEQUENTIAL
                // as on. The change stays on this playlist object, is not stored or pushed to the
                // service, and is ignored without a playlist.
                Playlist.ShuffleMode newMode = (playlist != null ? playlist.shuffleMode : currentPlayOrder()) == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String newShuffleText = newMode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                    Toast.makeText(this, newShuffleText, Toast.LENGTH_SHORT).show();
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts from the stored
                // mode when there is no playlist or the playlist has no mode.
                Playlist.RepeatMode rep = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : savedRepeatMode();
                switch (rep) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36046_activity_title);

        // This local becomes true when restored state shows the info dialog was open or a fetch
        // was in progress. It then forces a maximum age of 0 for the playlist load below.
        boolean showingTrackInfo = false;

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (defaultSwatchColor == -1) {
            defaultSwatchColor = AppUtils.getThemeColor(Podcast36046.this);
        }

        // Restores the dialog contents, status text and menu flags written by onSaveInstanceState,
        // using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // A caller can ask for a row to play automatically. The value is used by
            // refreshAdapter or onServiceConnected, whichever has both the playlist and the
            // service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackOnLoad = false;

        // If the manager is already loading or expanding, for example after rotation, no second
        // request is started. The result will arrive through PlaylistManagerReceiver. The
        // expandable flag is computed only on a fresh start, because saved state already carries
        // it.
        if (Podcast36046_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36046_track_types, R.array.Podcast36046_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast36046_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        else {
            // With no manager work running, an expandable playlist is loaded from its saved file,
            // accepting one up to 24 hours old, or with maximum age 0 while the info dialog is
            // involved. A fixed playlist is built straight from the resource arrays and shown
            // right away.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36046_track_types, R.array.Podcast36046_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.resourcePath = "Podcast36046/podcast_playlist_24";
                builder = builder.setResources(this, R.array.Podcast36046_track_files, R.array.Podcast36046_track_titles, R.array.Podcast36046_track_descriptions, R.array.Podcast36046_track_types);
                builder.expandType = Playlist.ExpandType.MANUAL;
                builder.shuffleMode = currentPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev5592.app255971.Podcast36046_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        }

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
	}

	@Override
	protected android.app.Dialog onCreateDialog(int id) {
		switch (id) {
			case Dialog_TrackInfo: {
                LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.a()
						.a(trackInfoView)
				        .a(new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								showingTrackInfo = false;
							}
						})
						.a(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.b();
			}
			case Dialog_GettingTrackInfo: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(Dialog_GettingTrackInfo);
                        }
                    }
                });
                return dlg;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		Intent intent = null;
		switch (menuItem.getItemId()) {
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast36046");
                Analytics.logEventWithLabel("Podcast", "Refresh", null);
                handled = true;
				break;
			}
			case R.id.goto_current_track: {
				boolean showCurrent = playlist != null && audioService != null;
				if (showCurrent) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					showCurrent = playingThisPlaylist && trackIndex != -1;
					if (showCurrent) {
                        intent = new Intent(this, Podcast36046_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast36046_PlaylistManager.setLoadedPlaylist(playlist);
                    }
				}
				if (!showCurrent) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.share: {
				String sendText = "";
				// The service's title is used unless it is empty or equals the no_track
				// placeholder, and the item's uri follows after a space. For example, title "Ep 1"
				// with uri "a.mp3" gives the listening_to text for "Ep 1" followed by " a.mp3".
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						sendText = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (sendText.length() > 0) {
							sendText += " ";
						}
						sendText += item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					sendText = buildListeningText(item);
				}
                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to, AppUtils.getDefaultName(this, defaultSwatchColor));
                }
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = mode;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = mode;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

		}
		if (intent != null) {
			startActivity(intent);
			handled = true;
		}
		return (handled || super.onOptionsItemSelected(menuItem));
	}
	
	@Override
	public void onPause() {
		super.onPause();

        saveListState();

		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		switch (id) {
            case Dialog_TrackInfo: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title is replaced by the track_has_no_title string.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View listItem = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (listItem != null) {
                            listItem.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (listItem != null) {
                            listItem.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    listItem = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (listItem != null) {
                            listItem.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (listItem != null) {
                            listItem.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    listItem = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (listItem != null) {
                            listItem.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (listItem != null) {
                            listItem.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    listItem = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (listItem != null) {
                            listItem.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (listItem != null) {
                            listItem.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    listItem = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (listItem != null) {
                            listItem.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                final ScrollView scrollView = sv;
                                // The scroll offset is applied in a posted runnable so it runs
                                // after the dialog's content has been laid out.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (listItem != null) {
                            listItem.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case Dialog_GettingTrackInfo: {
                AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // For live items, stream info is fetched unless the uri already failed once. A
                    // failure records the uri in lastBadHtml and shows the dialog with empty info.
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            final AudioItem liveItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback() {
                                @Override
                                public void failure(boolean canRetry) {
                                    lastBadHtml = liveItem.uri;
                                    showTrackInfo(liveItem, StreamInfo.empty());
                                }

                                @Override
                                public void success(StreamInfo info) {
                                    showTrackInfo(liveItem, info);
                                }
                            };
                            LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {liveItem.uri});
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        final AudioItem trackItem = item;
                        StreamInfoCallback callback2 = new StreamInfoCallback() {
                            @Override
                            public void failure(boolean canRetry) {
                                showTrackInfo(trackItem, StreamInfo.empty());
                            }

                            @Override
                            public void success(StreamInfo info) {
                                showTrackInfo(trackItem, info);
                            }
                        };

                        // Assets are opened as file descriptors for AssetTrackInfoTask. Other
                        // items go to RemoteTrackInfoTask with their uri.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task2 = new AssetTrackInfoTask(callback2);
                            trackInfoTask = task2;
                            try {
                                String assetFilePath = item.uri;
                                // A non-empty playlist folder is prefixed to the asset name. For
                                // example, folder "sounds" and uri "ep1.mp3" open
                                // "sounds/ep1.mp3".
                                if (playlist != null && playlist.folder != null && !((String)"").equals(playlist.folder)) {
                                    assetFilePath = playlist.folder + "/" + assetFilePath;
                                }
                                task2.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFilePath)});
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(Dialog_GettingTrackInfo);
                                            Toast.makeText(Podcast36046.this, trackItem.uri, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask task3 = new RemoteTrackInfoTask(callback2);
                            trackInfoTask = task3;
                            task3.execute(new String[] {item.uri});
                        }
                    }
                }
                else {
                    // No item to fetch, for example when the dialog is re-prepared without a
                    // pending request: the dialog is removed, an error toast is shown and the case
                    // is logged.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(Dialog_GettingTrackInfo);
                                Toast.makeText(Podcast36046.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.logEventWithLabel("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				enabled = playingThisPlaylist && trackIndex != -1;
			}
			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast36046_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate. A key changed on only one side makes
	 * that value come back as null, false or 0.
	 */
	static private final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static private final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	static private final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static private final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static private final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	static private final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static private final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	static private final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	static private final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static private final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static private final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static private final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    static private final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
    static private final String SAVED_STATUS_TEXT = "StatusText";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

	@Override
	public void onStart() {
		super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent intent = new Intent("com.mivorio.dev5592.app255971.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to rank the cache service as important to this client
            // while it is bound.
            bindService(intent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchFile(cacheAudioFileName);
            audioCacheService.loadAndMerge(cachePlaylistFileName);
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app255971.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
	}

    /**
     * Hands the current playlist to the manager through the static field, then starts SAVE. The
     * manager's PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.action.SAVE", null, this, Podcast36046_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.FILENAME", playlistFileName);
        Podcast36046_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable && !Podcast36046_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// serviceStarting also covers a bind that was requested but has not connected yet, so that
		// binding is released here too.
		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCacheService((AudioCacheController) null);
        }

        AudioCacheService.requestCacheSave(this, audioCacheService);
        if (audioCacheBound || audioCacheStarting) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		trackTitleView = null;
		seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
	protected void onUserLeaveHint() {
	}

    /**
     * isThisService is computed before the playlist is replaced, so it compares the service
     * against the old playlist. It is also true when the service has no playlist. With no playlist
     * from the manager nothing changes. Otherwise the stored repeat mode and current shuffle mode
     * are applied, the playlist is synced with the service, shown, optionally saved, and the menu
     * is rebuilt.
     */
    private void applyPlaylistFromManager(boolean saveAfterApply) {
        boolean isThisService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat = savedRepeatMode();
        Playlist.ShuffleMode shuffle = currentPlayOrder();
        Playlist existingPlaylist = Podcast36046_PlaylistManager.getLoadedPlaylist();
        if (existingPlaylist != null) {
            playlist = existingPlaylist;
            // Repeat follows the mode last chosen by the user, as stored in the preferences.
            playlist.repeatMode = repeat;
            playlist.shuffleMode = shuffle;

            applyPlaylist(playlist);
            refreshAdapter();
            if (saveAfterApply) {
                savePlaylist();
            }
            if (isThisService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }
            supportInvalidateOptionsMenu();
        }
    }

    // Keeps the service's current track and playback state when it is already playing this playlist.
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // If the service's playlist is not this activity's current one, it must at least
                // match the new playlist. Otherwise the service is busy with other content and the
                // early return leaves it untouched.
                if (!servicePlaylist.isSame((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it still points at the item
                    // the service is playing. Otherwise that item is searched for in the new
                    // playlist, by item and then by uri. For example, a track moved from row 3 to
                    // row 5 ends up current at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist, so rows show
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * An AsyncTask can run only once, so a new task is created for each sync after any running one
     * is cancelled with interruption.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app255971.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app255971.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED applies the playlist and saves it. NOT_LOADED falls back to expanding from resources.
     * EXPANDED applies without saving, since the expand request already asked the manager to save,
     * and stops the spinner. An ERROR with status ERROR_EXPANDING only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                applyPlaylistFromManager(true);
            }
            else if ("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                applyPlaylistFromManager(false);
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev5592.app255971.Podcast36046.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev5592.app255971.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. State changes redraw the
     * list, position changes update the seek bar and time text when a seek bar exists, and errors
     * replace the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }

            if ("com.mivorio.dev5592.app255971.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev5592.app255971.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String progressText = TimeFormatter.format(progress);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(progressText);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app255971.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list. DELETED shows a toast only if the uri belongs to this
     * playlist. LOADED for one of this activity's two cache files starts a resync and a redraw.
     * ERROR shows a non-empty message in a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app255971.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexUri(uri);
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast36046.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
                if (fileName != null && (fileName.equals(cacheAudioFileName) || fileName.equals(cachePlaylistFileName))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app255971.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast36046.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * True only when both references exist and the service holds the same playlist as this
     * activity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      }

    /**
     * Reconciles the cache service's records with the playlist and the current playback on a
     * background thread, and returns whether any record changed. Each loop pass checks
     * isCancelled, so cancelling stops it early. onPostExecute redraws the list only for a change
     * on a task that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled (){
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground (Object ... params) {
            boolean changed = false;
            AudioCacheService audioCacheService = Podcast36046.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean keepCacheSetting = StorageUtils.isKeepCached();
                boolean autoCacheSetting = StorageUtils.isAutoDownload();

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int listCount = playlist.size();
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A pinned entry is unpinned when the keep-cached setting is off or
                            // its file is missing on disk.
                            if (cacheItem.pinned) {
                                boolean isOnDevice = keepCacheSetting && isFileOnDevice(audioCacheService, cacheItem.filename);
                                if (!isOnDevice) {
                                    audioCacheService.setPersistent(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isOnDevice = keepCacheSetting && isFileOnDevice(audioCacheService, cacheItem.filename);
                                if (isOnDevice) {
                                    audioCacheService.setPersistent(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a queued remote item that is not live starts
                            // downloading. A PLAYING or STREAMING mark left on a row that is no
                            // longer current is reset to STOPPED.
                            if (autoCacheSetting && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.source.isLive()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's cache state follows the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused.
                        if (playingThisPlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int listCount = playlist.size();
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                boolean isOnDevice = keepCacheSetting && isFileOnDevice(audioCacheService, cacheItem.filename);
                                if (!isOnDevice) {
                                    audioCacheService.setPersistent(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isOnDevice = keepCacheSetting && isFileOnDevice(audioCacheService, cacheItem.filename);
                                if (isOnDevice) {
                                    audioCacheService.setPersistent(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute (Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A service with no playlist or an empty one receives this playlist. A service that already
     * holds the same playlist keeps its own instance, which the activity and adapter then adopt,
     * so both share one cursor and one state. A service holding a different playlist is left
     * alone. A cache sync and any pending autoplay follow.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }

                startCacheSync();

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                }
                else if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here, and the audioService reference is kept.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to this activity's cache files and merges them in,
     * then is attached to the adapter and followed by a sync.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.switchFile(cacheAudioFileName);
            audioCacheService.loadAndMerge(cachePlaylistFileName);

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCacheService(audioCacheService);
            }

            startCacheSync();

        }

        // On disconnection the adapter is detached from the cache service so rows stop querying
        // it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            itemCacheListener = null;
            PlaylistAdapter adapterR = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapterR != null) {
                adapterR.setAudioCacheService((AudioCacheController) null);
            }
        }
    };

    /**
     * If the menu item does not exist yet, startProgressWhenReady is set instead, and
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending start request is cleared whether or not the menu item exists.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wraps the play intent for the service with the given request code. Callers pass a fresh code
     * so pending intents for different tracks are not merged.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        PendingIntent result = PendingIntent.getService(context, requestCode, intent, 0);
        return result;
    }

    /**
     * Builds a PLAY intent carrying the track index, player type, playlist id, manager prefix and
     * an optional title. It also embeds a second PendingIntent, with its own fresh request code,
     * that starts the manager's load of playlistFileName.
     */
    static private Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev5592.app255971.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_MANAGER_PREFIX", Podcast36046_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app255971.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast36046_PlaylistManager.createLoadIntent(context, playlistFileName);
        int requestCode = IdGenerator.nextId();
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app255971.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * A missing TelephonyManager counts as having phone hardware. Only a phone type of NONE, as on
     * Wi-Fi-only devices, returns false.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state. A read-only mount does not
     * count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }
}
