/*
 * Forwards stream info loaded for one AudioItem to the podcast, and on error code -3 or -1 only
 * keeps the HTML response in lastBadHtml.
 */
package com.mivorio.dev5592.app255971;

final class Podcast36046$15
	implements LiveStreamInfoTask.TrackLoadListener
{
	final AudioItem item;
	final Podcast36046 podcast;

	Podcast36046$15(Podcast36046 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo info) 
	{
		Podcast36046.access$2700(podcast, item, info);
	}

	@Override
	public final void onError(String htmlResponse, int error)
	{
		if (error == -3 || error == -1)
		{
			podcast.lastBadHtml = htmlResponse;
		}
	}
}
