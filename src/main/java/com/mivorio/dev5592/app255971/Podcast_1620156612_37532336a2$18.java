/*
 * Removes dialog 3 on the owning activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev5592.app255971;

import android.widget.Toast;

final class Podcast_1620156612_37532336a2$18 implements Runnable {

    final Podcast_1620156612_37532336a2 this$0;

    Podcast_1620156612_37532336a2$18(Podcast_1620156612_37532336a2 podcast_1620156612_37532336a2)
    {
        this$0 = podcast_1620156612_37532336a2;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
