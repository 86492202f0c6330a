/*
 * Shows track info for one AudioItem using only its title and description, clearing artist, album,
 * year and shoutcast, then opens dialog 2 and logs an analytics event labelled as the
 * AssetFileDescriptor error case.
 */
package com.mivorio.dev5592.app255971;

final class Podcast_1620156612_37532336a2$17 implements Runnable {

    final Podcast_1620156612_37532336a2 this$0;
    final AudioItem val$item;

    Podcast_1620156612_37532336a2$17(Podcast_1620156612_37532336a2 podcast_1620156612_37532336a2, AudioItem audioitem)
    {
        this$0 = podcast_1620156612_37532336a2;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 before dialog 2 is shown, in the same order as the metadata path in
        // $16.
        this$0.removeDialog(3);
        Podcast_1620156612_37532336a2.access$4700(this$0);
        Podcast_1620156612_37532336a2.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Emptied so values from a previously shown track are not displayed.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1620156612_37532336a2.access$4500(this$0);
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
