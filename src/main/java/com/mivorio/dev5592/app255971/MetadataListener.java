package com.mivorio.dev5592.app255971;

/**
 * Hears the tags a track-info task read from a file (see TrackInfoTask).
 */
public interface MetadataListener {

    /**
     * metadata is null when the file could not be read.
     */
    void onMetadata(MediaMetadata metadata);
}
