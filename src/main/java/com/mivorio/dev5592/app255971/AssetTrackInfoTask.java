package com.mivorio.dev5592.app255971;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (artist, album, year) of an audio file bundled in the assets. An asset has no
 * stream info, so a plain listener is given StreamInfo.empty().
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            metadata = readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            metadata = null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return StreamInfo.empty();
    }

    @Override
    protected boolean readsMetadata() {
        return true;
    }
}
