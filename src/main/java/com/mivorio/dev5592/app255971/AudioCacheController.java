package com.mivorio.dev5592.app255971;

/**
 * The read-only face of the audio cache: what the list and episode screens ask about an episode.
 */
public interface AudioCacheController {

    /** Receives every status change of a cache entry. */
    interface StatusListener {
        void setStatus(String fromUri, CacheItem.CacheState state);
    }

    /** The saved playback position of the URI in milliseconds, -1 when none is saved. */
    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);
}
