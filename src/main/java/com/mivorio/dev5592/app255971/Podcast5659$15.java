/*
 * Track-load listener bound to one podcast screen and audio item; a successful load shows that
 * item's stream info.
 */
package com.mivorio.dev5592.app255971;

final class Podcast5659$15 implements TrackLoader.TrackLoadListener
{
	final Podcast5659 podcast;
	final AudioItem item;

	Podcast5659$15(final Podcast5659 podcast, final AudioItem i)
	{
		this.podcast = podcast;
		this.item = i;
	}

	@Override
	public final void onLoaded(final StreamInfo streamInfo)
	{
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int status)
	{
		// Only statuses -3 and -1 keep the HTML; other errors leave the last stored value.
		if
		(
			status == -3
			|| status == -1
		)
		{
			podcast.lastBadHtml = html;
		}
	}
}
