/*
 * Shows the track-info dialog for item using only its own title and description, with the artist,
 * album, year and shoutcast fields blanked, then logs an analytics event tagged as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev5592.app255971;

final class Podcast9923ErrorTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Podcast9923 podcast;

    Podcast9923ErrorTrackInfoRunnable(Podcast9923 podcast, AudioItem audioItem) {
        this.podcast=podcast;
        item=audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast9923.clearTrackInfo(podcast);
        Podcast9923.prepareTrackInfoDialog(podcast);
        // These fields are set after clearTrackInfo and prepareTrackInfoDialog, so they are the
        // values refreshTrackInfoLabels shows.
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast9923.refreshTrackInfoLabels(podcast);
        podcast.showingTrackInfo=true;
        podcast.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
