package com.mivorio.dev5592.app255971;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm. Takes AUDIO_ITEM (the
 * AudioItem), AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE (RingtoneManager's
 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track is copied to the matching shared
 * folder (Ringtones, Notifications, Alarms) from the assets, from the download cache when it holds
 * the file, or else from its URL; then it is added to the media store and set as the default.
 * Broadcasts RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev5592.app255971.SetRingtoneService.";

    /** The cache file the podcast screens keep their downloads under. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        try {
            if (item != null && StorageUtils.isExternalStorageAvailable()) {
                File file = copyToSharedStorage(item, folder, type);
                if (file != null) {
                    Uri uri = addToMediaStore(file, item, type);
                    if (uri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        // The platform ignores, without an error, a URI it cannot read.
                        done = uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // SecurityException when the app may not write system settings.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Returns the copy, or null when the item's URI names no file.
     */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        String name = item.uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            return null;
        }
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
        directory.mkdirs();
        File file = new File(directory, name);

        InputStream in;
        HttpURLConnection connection = null;
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if (item.isAsset()) {
            // Asset names are relative to the playlist folder when there is one.
            in = getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri);
        } else if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).isFile()) {
            in = new FileInputStream(cache.getFilePath(item.uri));
        } else if (item.isLocalFile()) {
            in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        } else {
            connection = HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000);
            if (connection == null) {
                throw new IOException("not an HTTP URL: " + item.uri);
            }
            // An error page is not a sound.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || HttpHelper.hasContentTypeIn(connection, Collections.singletonList("text/html"))) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + item.uri);
            }
            in = connection.getInputStream();
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Adds the file to the media store as a sound of the type, in place of an earlier entry for
     * the same path; returns its content URI.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String title = item.title != null && item.title.length() > 0 ? item.title : file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        if (item.author != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.author);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return resolver.insert(contentUri, values);
    }

    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getMimeType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".m4a") || lower.endsWith(".aac")) {
            return "audio/mp4";
        } else if (lower.endsWith(".wav")) {
            return "audio/x-wav";
        }
        return "audio/mpeg";
    }
}
