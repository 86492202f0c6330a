/*
 * Removes dialog 3 and shows a toast saying that track info is unavailable; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev5592.app255971;

import android.widget.Toast;

final class Podcast_1626369774_fb17320cfe$18 implements Runnable
{

    final Podcast_1626369774_fb17320cfe podcast;

    Podcast_1626369774_fb17320cfe$18(Podcast_1626369774_fb17320cfe episodeplayer)
    {
        podcast = episodeplayer;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
