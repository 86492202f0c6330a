/*
 * Fallback that fills track info with only the item's title and description, blanks every other
 * field, shows dialog 2 and logs an event labelled as an error.
 */
package com.mivorio.dev5592.app255971;

final class Podcast36046$17
	implements Runnable
{
	final AudioItem item;
	final Podcast36046 podcast;

	Podcast36046$17(Podcast36046 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Podcast36046.access$4700(podcast);
		// Called here before the fields are assigned, whereas the metadata callback calls it after
		// them.
		Podcast36046.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast36046.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
