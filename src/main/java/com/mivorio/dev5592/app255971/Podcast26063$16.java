/*
 * When metadata for a track arrives, fills the podcast screen's track-info fields from it and from
 * the track, using empty strings for artist, album and year when the metadata is null. It then
 * refreshes the playlist, shows dialog 2 in place of dialog 3 and logs an analytics event.
 */
package com.mivorio.dev5592.app255971;

final class Podcast26063$16 implements MetadataListener {
	private final Podcast26063 podcast;
	private final AudioItem track;

	Podcast26063$16(Podcast26063 podcast, AudioItem track) {
		this.podcast = podcast;
		this.track = track;
	}

	@Override
	public void onMetadata(MediaMetadata metadata) {
		podcast.removeDialog(3);

		podcast.saveScrollPosition();

		podcast.trackInfoTitle = track.title;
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
		podcast.trackInfoDescription = track.description;

		podcast.refreshPlaylistFromResources();
		podcast.showingTrackInfo = true;

		podcast.startRefreshIndicator();
		podcast.showDialog(2);

		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
