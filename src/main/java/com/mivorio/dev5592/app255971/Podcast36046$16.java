/*
 * Metadata callback that removes dialog 3, fills the podcast's track-info fields from one
 * AudioItem and its metadata, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev5592.app255971;

final class Podcast36046$16
	implements MetadataListener
{
    final AudioItem item;
    final Podcast36046 podcast;

    Podcast36046$16(Podcast36046 podcast, AudioItem item)
    {
    	this.podcast = podcast;this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        podcast.removeDialog(3);
        Podcast36046.access$4700(podcast);
        podcast.trackInfoTitle = item.title;
        if(metadata != null)
        {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        } else
        {
        	podcast.trackInfoArtist = "";
        	podcast.trackInfoAlbum = "";
        	podcast.trackInfoYear = "";
        }
        // Always cleared on this path.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast36046.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast36046.access$4900(podcast);
        podcast.showDialog(2);
        // The MediaMetadata label separates this path from the error path that fills the same
        // dialog.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
