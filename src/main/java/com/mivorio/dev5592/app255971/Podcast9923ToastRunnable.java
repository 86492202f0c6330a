/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev5592.app255971;

import android.widget.Toast;

final class Podcast9923ToastRunnable implements Runnable {

    final Podcast9923 podcast;

    Podcast9923ToastRunnable(Podcast9923 podcast) {
        this.podcast=podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
