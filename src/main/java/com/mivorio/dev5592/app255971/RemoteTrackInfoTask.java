package com.mivorio.dev5592.app255971;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of an audio file at a URL (or a local path). A file has
 * no stream info, so a plain listener is given StreamInfo.empty().
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            metadata = readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            metadata = null;
        } finally {
            release(retriever);
        }
        return StreamInfo.empty();
    }

    @Override
    protected boolean readsMetadata() {
        return true;
    }
}
