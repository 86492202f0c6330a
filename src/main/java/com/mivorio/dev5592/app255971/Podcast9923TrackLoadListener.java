/*
 * Routes two stream-info callbacks for one item to showTrackInfo, and on two specific parse errors
 * stores the failing stream URI on the podcast.
 */
package com.mivorio.dev5592.app255971;

final class Podcast9923TrackLoadListener implements LiveStreamInfoTask.TrackLoadListener, TrackInfoTask.Listener {

    final AudioItem item;
    final Podcast9923 podcast;

    Podcast9923TrackLoadListener(Podcast9923 podcast, AudioItem audioItem) {
        this.podcast=podcast;
        item=audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onTrackInfoReady(StreamInfo streamInfo) {
        // Both listener interfaces go through onStreamInfo, so track info is shown the same way
        // whichever one reports it.
        onStreamInfo(streamInfo);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only these two error codes keep the stream URI; other errors are ignored.
        if (errorCode == LiveStreamInfoTask.ERROR_BAD_NUMBER || errorCode == LiveStreamInfoTask.ERROR_BAD_HTML) {
            // Overwrites any earlier bad URI, so only the latest one is kept.
            podcast.lastBadStreamUri = streamUri;
        }
    }
}
