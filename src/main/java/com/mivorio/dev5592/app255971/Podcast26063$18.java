/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev5592.app255971;

import android.widget.Toast;

final class Podcast26063$18 implements Runnable {
	private final Podcast26063 podcast;

	Podcast26063$18(Podcast26063 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
