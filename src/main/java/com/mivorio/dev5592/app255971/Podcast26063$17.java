/*
 * Shows the track-info dialog when no metadata could be read. Only the track's title and
 * description are filled, the other info fields are cleared, and the event is logged under the
 * AssetFileDescriptor error label.
 */
package com.mivorio.dev5592.app255971;

final class Podcast26063$17 implements Runnable {
	private final Podcast26063 podcast;
	private final AudioItem track;
	
	Podcast26063$17(Podcast26063 podcast, AudioItem track) {
		this.podcast = podcast;
		this.track = track;
	}
	
	@Override
	public void run() {
		podcast.removeDialog(3);
		
		podcast.saveScrollPosition();
		
		podcast.startRefreshIndicator();

		podcast.trackInfoTitle = track.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = track.description;

		podcast.refreshPlaylistFromResources();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);

		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
