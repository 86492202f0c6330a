/*
 * Metadata listener for one podcast screen and audio item: when metadata arrives it closes dialog
 * 3, fills the track-info fields and opens dialog 2.
 */
package com.mivorio.dev5592.app255971;

// MediaMetadata
final class Podcast5659$16 implements MetadataListener
{
	final Podcast5659 podcast;
	final AudioItem item;

	Podcast5659$16(final Podcast5659 podcast, final AudioItem i)
	{
		this.podcast = podcast;
		this.item = i;
	}

	@Override
	public final void onMetadataLoaded(final MediaMetadata metadata)
	{
		// Remove the dialog always
		podcast.removeDialog(3);

		// Update metadata
		podcast.updateMetadata();

		// Show the track details
		podcast.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty so no
		// earlier track's values remain.
		if (metadata != null)
		{
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfo();
		podcast.trackInfoShowing = true;

		podcast.refreshViews();
		podcast.showDialog(2);

		// Analytics
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
