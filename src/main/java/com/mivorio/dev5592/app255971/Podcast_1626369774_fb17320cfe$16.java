/*
 * When metadata for an item arrives, fills the player's track-info fields, shows the info dialog
 * and logs the event.
 */
package com.mivorio.dev5592.app255971;

final class Podcast_1626369774_fb17320cfe$16
	implements MetadataListener
{
	final Podcast_1626369774_fb17320cfe podcast;
	final AudioItem item;

	Podcast_1626369774_fb17320cfe$16(Podcast_1626369774_fb17320cfe parent, AudioItem item)
	{
		this.podcast = parent;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata)
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackTitle = item.title;
		// Null metadata blanks artist, album and year so that values from an earlier track do not
		// remain; the title and description always come from the item.
		if (metadata != null)
		{
			podcast.trackArtist = metadata.artist;
			podcast.trackAlbum = metadata.album;
			podcast.trackYear = metadata.year;
		}
		else
		{
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.updateTrackInfoDisplay();
		podcast.showingTrackInfo = true;
		podcast.startTrackInfoProgress();
		podcast.showDialog(2);
		Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
