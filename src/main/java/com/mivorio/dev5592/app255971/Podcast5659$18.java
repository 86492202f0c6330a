/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev5592.app255971;

import android.widget.Toast;

final class Podcast5659$18 implements Runnable
{
	final Podcast5659 podcast;

	Podcast5659$18(final Podcast5659 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		// Remove the progress dialog
		podcast.removeDialog(3);

		// Alert user
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
