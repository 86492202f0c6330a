package com.mivorio.dev5592.app255971;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer, bound by the podcast screens (ServiceBinder)
 * and started with the audio.action.* intents. It plays the downloaded copy of a track when the
 * cache has one, else the stream (or the asset / local file), moves on at the end of a track by
 * the playlist's repeat and shuffle modes, shows an ongoing notification while playing, and
 * reports through local broadcasts: STATE_CHANGED, POSITION_CHANGED (every second while
 * playing), TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel as text (STATE extra, saved screen state), so they must not change.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.mivorio.dev5592.app255971.";

    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final long POSITION_INTERVAL_MS = 1000L;

    /**
     * The running service, for the playlist manager's static calls.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * Which kind of screen drives the player (2 = podcast); sent with each state change.
     */
    public int playerType;
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean cachedPlayback;
    private boolean active = true;
    /**
     * Where to start once the player is prepared; -1 for the start.
     */
    private int seekOnPrepared = -1;
    /**
     * A PLAY request waiting for its playlist to be loaded (PLAYLIST_LOAD_INTENT).
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private int pendingSeek = -1;

    /**
     * Bound in onCreate to look up downloaded copies.
     */
    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = new WeakReference<>(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        Intent cacheIntent = new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            boolean haveIt = playlist != null && playlist.size() > 0
                    && (playlistId == null || playlistId.equals(playlist.id));
            if (!haveIt && loadIntent != null) {
                // Played from a notification or a finished download with no screen around: the
                // playlist manager loads the saved playlist and onPlaylistLoaded plays it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                pendingSeek = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    reportError(getString(R.string.audio_service_no_playlist));
                }
            } else {
                play(trackIndex, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // Ends once no screen is bound either.
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceTrigger.MANUAL)) {
                play(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the index from seekTo ms (-1: from the start, or where it was paused
     * when it is the paused track).
     */
    private void play(int trackIndex, int seekTo) {
        if (trackIndex == -1) {
            // No track chosen yet (the list's play button): the playlist starts at its first.
            trackIndex = 0;
        }
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            reportError(getString(playlist == null ? R.string.audio_service_no_playlist : R.string.audio_service_no_track));
            return;
        }
        if (player != null && trackIndex == currentTrackIndex && item.isSameItem(currentItem)) {
            // The track is already loaded: go on from where it is (or from seekTo).
            if (state == PlaybackState.Preparing) {
                if (seekTo >= 0) {
                    seekOnPrepared = seekTo;
                }
                active = true;
                return;
            }
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            if (state != PlaybackState.Playing) {
                startPlayer();
            }
            return;
        }
        releasePlayer();
        if (currentItem != null) {
            currentItem.playbackState = PlaybackState.Stopped;
        }
        playlist.setCurrentIndex(trackIndex);
        currentTrackIndex = trackIndex;
        currentItem = item;
        seekOnPrepared = seekTo;
        broadcastTrackChanged();

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Can't play " + item.uri, e);
            releasePlayer();
            setState(PlaybackState.Stopped);
            reportError(getString(R.string.audio_service_cannot_play, item.title != null ? item.title : item.uri));
            return;
        }
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * The downloaded copy when there is one, else the asset in the playlist's folder, else the
     * URI itself (a stream or a local file).
     */
    private void setDataSource(AudioItem item) throws IOException {
        cachedPlayback = false;
        String cachedPath = getCachedPath(item);
        if (cachedPath != null) {
            cachedPlayback = true;
            player.setDataSource(cachedPath);
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            String name = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(name);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            player.setDataSource(item.uri);
        }
    }

    /**
     * The path of the downloaded copy of a remote track, or null.
     */
    private String getCachedPath(AudioItem item) {
        if (audioCacheService == null || !item.isDownloadable() || !audioCacheService.isCached(item.uri)) {
            return null;
        }
        String path = audioCacheService.getFilePath(item.uri);
        return new File(path).isFile() ? path : null;
    }

    private void startPlayer() {
        if (active) {
            player.start();
            setState(PlaybackState.Playing);
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(getPosition());
        } else if (state == PlaybackState.Preparing) {
            // Not playing yet: it stays paused once prepared.
            active = false;
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Preparing) {
            // The prepare is dropped: the next track starts at once again.
            active = true;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (seekOnPrepared > 0) {
            player.seekTo(seekOnPrepared);
        }
        startPlayer();
        active = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        releasePlayer();
        if (playlist != null && playlist.advance(Playlist.AdvanceTrigger.END_OF_TRACK)) {
            play(playlist.getCurrentIndex(), -1);
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) {
            return true;
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        String name = currentItem != null ? (currentItem.title != null ? currentItem.title : currentItem.uri) : "";
        reportError(getString(R.string.audio_service_cannot_play, name));
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (currentItem != null) {
            currentItem.playbackState = newState;
        }
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (audioCacheService != null && currentItem != null && newState != PlaybackState.Preparing) {
            // The cache follows the player as the list's sync has it: streaming or playing,
            // paused, stopped.
            audioCacheService.setStatus(currentItem.uri, newState == PlaybackState.Playing
                    ? (isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
                    : newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
        }
        updateNotification();
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        broadcaster.sendBroadcast(intent);
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_TITLE, getTrackTitle());
        broadcaster.sendBroadcast(text);
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : null);
        broadcaster.sendBroadcast(intent);
    }

    private void reportError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Ongoing (in the foreground) while preparing or playing, a dismissable one while paused,
     * none when stopped.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped || currentItem == null) {
            stopForeground(true);
            return;
        }
        Intent open = new Intent();
        if (playlist != null && playlist.activityClassName != null) {
            open.setClassName(this, playlist.activityClassName);
        }
        open.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        boolean ongoing = state != PlaybackState.Paused;
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(ongoing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getTrackTitle())
                .setContentText(getString(ongoing ? R.string.audio_service_notification_playing : R.string.audio_service_notification_paused))
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .build();
        if (ongoing) {
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, notification);
        }
    }

    /**
     * The playlist manager loaded a playlist (on its worker thread): a running service adopts it
     * when it is the one it plays or waits for.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        adopt(loaded);
    }

    /**
     * The playlist manager expanded a playlist again: a running service adopts it like a loaded
     * one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        adopt(expanded);
    }

    private static void adopt(final Playlist reloaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                if (service != null && reloaded != null) {
                    service.adoptPlaylist(reloaded);
                }
            }
        });
    }

    /**
     * Takes a reloaded copy of the playlist it plays (keeping the current track, found by URI),
     * or the playlist a waiting PLAY request asked for, which it then plays.
     */
    private void adoptPlaylist(Playlist reloaded) {
        if (pendingPlaylistId != null && (pendingPlaylistId.equals(reloaded.id))) {
            pendingPlaylistId = null;
            setPlaylist(reloaded);
            play(pendingTrackIndex, pendingSeek);
        } else if (reloaded.matches(playlist)) {
            setPlaylist(reloaded);
        } else if (playlist == null || playlist.size() == 0) {
            setPlaylist(reloaded);
        }
    }

    /**
     * Takes the playlist; when it holds the track now playing (by URI), that track stays current
     * in it, with the playback state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        playlist = newPlaylist;
        if (playlist == null) {
            return;
        }
        if (currentItem != null) {
            int index = playlist.indexOf(currentItem.uri);
            if (index >= 0) {
                AudioItem item = playlist.getItem(index);
                item.playbackState = currentItem.playbackState;
                currentItem = item;
                currentTrackIndex = index;
                playlist.setCurrentIndex(index);
                playlist.playbackState = state;
            } else if (state != PlaybackState.Stopped) {
                // The track playing is not in the new playlist.
                stop();
                currentItem = null;
                currentTrackIndex = -1;
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Whether a prepared track starts playing at once (the default) or waits paused.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * In ms; -1 when there is no prepared track.
     */
    public int getPosition() {
        return hasMedia() ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 when there is no prepared track.
     */
    public int getDuration() {
        return hasMedia() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Preparing a track, or waiting for the playlist of a PLAY request.
     */
    public boolean isLoading() {
        return state == PlaybackState.Preparing || pendingPlaylistId != null;
    }

    /**
     * The current track comes from the network (not a downloaded copy or a local file).
     */
    public boolean isStreaming() {
        return currentItem != null && !cachedPlayback && !currentItem.isLocalFile();
    }

    public boolean isCachedPlayback() {
        return currentItem != null && cachedPlayback;
    }

    /**
     * A track is prepared (playing or paused).
     */
    public boolean hasMedia() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : null;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void seekTo(int ms) {
        if (hasMedia()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        } else if (state == PlaybackState.Preparing) {
            seekOnPrepared = ms;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
