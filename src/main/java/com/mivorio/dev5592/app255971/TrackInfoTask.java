package com.mivorio.dev5592.app255971;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's details off the main thread and gives them to its listener on the main
 * thread. A cancelled task tells nothing.
 * <p>
 * Tasks that read a file's tags (AssetTrackInfoTask, RemoteTrackInfoTask) give a listener that is
 * also a MetadataListener the tags through onMetadata, in place of onTrackInfoReady.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    public interface Listener {
        /**
         * streamInfo is StreamInfo.empty() (or null) when there is no stream info to show.
         */
        void onTrackInfoReady(StreamInfo streamInfo);
    }

    protected final Listener listener;

    /** The tags read, for tasks that read them; null when reading failed. */
    protected MediaMetadata metadata;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        if (listener instanceof MetadataListener && readsMetadata()) {
            ((MetadataListener) listener).onMetadata(metadata);
        } else if (listener != null) {
            listener.onTrackInfoReady(streamInfo);
        }
    }

    /**
     * Whether this task reads a file's tags into metadata.
     */
    protected boolean readsMetadata() {
        return false;
    }

    /**
     * Reads artist, album and year from a retriever whose data source is set.
     */
    static MediaMetadata readMetadata(MediaMetadataRetriever retriever) {
        MediaMetadata result = new MediaMetadata();
        result.artist = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        result.album = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        result.year = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return result;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String valueOf(String tag) {
        return tag != null ? tag : "";
    }
}
