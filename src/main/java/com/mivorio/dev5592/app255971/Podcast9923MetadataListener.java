/*
 * Receives track-info lookup results for one item: stream info goes straight to showTrackInfo,
 * while media metadata fills the podcast's track-info fields, opens the dialog and logs an
 * analytics event.
 */
package com.mivorio.dev5592.app255971;

final class Podcast9923MetadataListener implements MetadataListener, TrackInfoTask.Listener {

    final AudioItem item;
    final Podcast9923 podcast;

    Podcast9923MetadataListener(Podcast9923 podcast, AudioItem audioItem) {
        this.podcast=podcast;
        item=audioItem;
    }

    @Override
    public final void onTrackInfoReady(StreamInfo streamInfo) {
        podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        podcast.removeDialog(3);
        Podcast9923.clearTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // A null metadata leaves artist, album and year blank rather than null; the title and
        // description always come from item.
        if (metadata != null) {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast9923.refreshTrackInfoLabels(podcast);
        podcast.showingTrackInfo=true;
        Podcast9923.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }

}
