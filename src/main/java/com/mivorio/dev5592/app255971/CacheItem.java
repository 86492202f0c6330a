package com.mivorio.dev5592.app255971;

import android.content.Context;

/**
 * One entry of the audio cache: the state of one episode URI, the file it is downloaded to and
 * the playback position saved for it.
 */
public class CacheItem {

    /**
     * Download and playback state of an entry. The names travel as strings in the cache's
     * broadcasts and files, so they must not change.
     */
    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /** The status text shown for this state. */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    private static final CacheItem EMPTY = new CacheItem("");

    /** The file the download lands in; set when the entry is made. */
    public String path;
    /** Where the download is written until it is complete. */
    String tempPath = "";
    public CacheState state = CacheState.NONE;
    /** Set while the downloaded file is kept in the cache. */
    public boolean persistent;
    /** Saved playback position in milliseconds, -1 when none was saved. */
    int progress = -1;
    /** Wall-clock time of the last change; the newer entry wins a merge. */
    long timestamp;

    CacheItem(String path) {
        this.path = path;
    }

    /** The shared entry returned for a URI the cache does not track; never change it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
