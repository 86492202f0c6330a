/*
 * Runnable for one audio item that closes dialog 3 and opens dialog 2 showing only the item's
 * title and description.
 */
package com.mivorio.dev5592.app255971;

final class Podcast5659$17 implements Runnable
{
	final Podcast5659 podcast;
	final AudioItem item;

	Podcast5659$17(final Podcast5659 podcast, final AudioItem i)
	{
		this.podcast = podcast;
		this.item = i;
	}

	@Override
	public final void run()
	{
		// Remove the dialog
		podcast.removeDialog(3);

		// Show the track details
		podcast.updateMetadata();
		// Views are refreshed before the track-info fields are set here, the reverse of the
		// metadata listener's order.
		podcast.refreshViews();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfo();
		podcast.trackInfoShowing = true;

		podcast.showDialog(2);

		// Analytics
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
