/*
 * Passes stream-info lookup results for one audio item to the player. Success shows the track
 * info, and errors -3 or -1 keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev5592.app255971;

final class Podcast_1626369774_fb17320cfe$15 
	implements LiveStreamInfoTask.TrackLoadListener
{
	final Podcast_1626369774_fb17320cfe podcast;
	final AudioItem item;

	Podcast_1626369774_fb17320cfe$15(Podcast_1626369774_fb17320cfe parent, AudioItem item)
	{
		this.podcast = parent;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int error)
	{
		if (error == -3
			|| error == -1)
			podcast.lastBadHtml = html;
	}
}
