/*
 * Removes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.mivorio.dev5592.app255971;

import android.widget.Toast;

final class Podcast36046$18
	implements Runnable
{
	final Podcast36046 podcast;

	Podcast36046$18(Podcast36046 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
