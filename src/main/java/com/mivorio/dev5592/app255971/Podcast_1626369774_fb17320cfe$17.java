/*
 * Shows track info using only the item's title and description, blanking the artist, album, year
 * and shoutcast fields, then opens the info dialog.
 */
package com.mivorio.dev5592.app255971;

final class Podcast_1626369774_fb17320cfe$17 implements Runnable
{

	final Podcast_1626369774_fb17320cfe podcast;
    final com.mivorio.dev5592.app255971.AudioItem item;

    Podcast_1626369774_fb17320cfe$17(Podcast_1626369774_fb17320cfe episodeplayer, com.mivorio.dev5592.app255971.AudioItem audioitem)
    {
        podcast = episodeplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.startTrackInfoProgress();
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.updateTrackInfoDisplay();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        // This analytics label sets the path apart from the metadata listener, which logs
        // MediaMetadata instead.
        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
