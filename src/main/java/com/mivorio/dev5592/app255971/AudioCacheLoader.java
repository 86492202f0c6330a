package com.mivorio.dev5592.app255971;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME, in the app's files) on its worker thread, registers the map
 * with AudioCacheService.registerCacheMap, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev5592.app255971.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, readMap(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev5592.app255971.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev5592.app255971.extra.FILENAME", filename);
        reply.putExtra("com.mivorio.dev5592.app255971.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev5592.app255971.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The map saved in the named file of the app's files. */
    static AudioCacheMap readMap(Context context, String filename) throws IOException, JSONException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        String json = new String(file.readFully(), "UTF-8");
        return AudioCacheMap.fromJson(json, AudioCacheService.getDefaultCacheSize(), null);
    }
}
