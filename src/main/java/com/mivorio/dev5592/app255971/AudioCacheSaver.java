package com.mivorio.dev5592.app255971;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under the extra FILENAME (AudioCacheService.getCacheMap) to that file
 * in the app's files, and broadcasts SAVED, CANCELLED (no map registered) or ERROR with FILENAME.
 * It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.mivorio.dev5592.app255971.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev5592.app255971.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Enters foreground mode, as a service started with startForegroundService must, under the
     * cache's notification channel (made by AudioCacheService, which starts these services).
     */
    static void enterForeground(android.app.Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .build());
    }

    /** Replaces the named file of the app's files with the map, in one step. */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        byte[] json = map.toJson().getBytes("UTF-8");
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            out.write(json);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }
}
