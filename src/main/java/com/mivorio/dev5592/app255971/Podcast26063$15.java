/*
 * Listener for one track's stream-info lookup: on success it passes the track and its info to the
 * podcast screen, and on error code -3 or -1 it keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev5592.app255971;

final class Podcast26063$15 implements LiveStreamInfoTask.TrackLoadListener {
	private final Podcast26063 podcast;
	private final AudioItem track;
	
	Podcast26063$15(Podcast26063 podcast, AudioItem track) {
		this.podcast = podcast;
		this.track = track;
	}
	
	@Override
	public void onLoaded(StreamInfo streamInfo) {
		podcast.showTrackInfo(track, streamInfo);
	}
	
	@Override
	public void onError(String streamHtml, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			podcast.lastBadHtml = streamHtml;
		}
	}
}
