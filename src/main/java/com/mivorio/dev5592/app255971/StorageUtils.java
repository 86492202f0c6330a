package com.mivorio.dev5592.app255971;

import android.os.Environment;

import java.io.File;

/**
 * Where downloaded episodes are kept, and the app's fixed cache settings.
 */
public final class StorageUtils {

    /** Downloaded files are kept between runs; false would forget them at the next sync. */
    private static final boolean KEEP_CACHE = true;
    /** Downloads left queued are started again when the episode list syncs its cache. */
    private static final boolean AUTO_DOWNLOAD = true;

    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isKeepCache() {
        return KEEP_CACHE;
    }

    public static boolean isAutoDownload() {
        return AUTO_DOWNLOAD;
    }

    /** The app's own folder for downloaded episodes on shared storage. */
    public static File getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + StorageUtils.class.getPackage().getName() + "/files/AudioCache");
    }
}
