/*
 * Fills the owning Podcast_1620156612_37532336a2's track-info fields once MediaMetadata for one
 * AudioItem arrives, then shows dialog 2 and logs an analytics event. Title and description always
 * come from the item, artist, album and year from the metadata.
 */
package com.mivorio.dev5592.app255971;

final class Podcast_1620156612_37532336a2$16 implements MetadataListener {

    final Podcast_1620156612_37532336a2 this$0;
    final AudioItem val$item;

    Podcast_1620156612_37532336a2$16(Podcast_1620156612_37532336a2 podcast_1620156612_37532336a2, AudioItem audioitem)
    {
        this$0 = podcast_1620156612_37532336a2;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediametadata)
    {
        this$0.removeDialog(3);
        Podcast_1620156612_37532336a2.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Null metadata gives empty strings, so the artist, album and year fields never keep
        // values from a previously shown track.
        if (mediametadata != null)
        {
            this$0.trackInfoArtist = mediametadata.artist;
            this$0.trackInfoAlbum = mediametadata.album;
            this$0.trackInfoYear = mediametadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path, since MediaMetadata does not fill it.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1620156612_37532336a2.access$4500(this$0);
        // Set before showDialog, and here after access$4500, whereas the error path in $17 calls
        // access$4900 before the fields are filled.
        this$0.trackInfoShowing = true;
        Podcast_1620156612_37532336a2.access$4900(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
