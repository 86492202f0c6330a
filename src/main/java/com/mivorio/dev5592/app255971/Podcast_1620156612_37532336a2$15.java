/*
 * Receives the outcome of a LiveStreamInfoTask track load for one AudioItem on behalf of
 * Podcast_1620156612_37532336a2. A ready StreamInfo is passed on with the item through
 * access$2700, and a failure may record its message on the owning object.
 */
package com.mivorio.dev5592.app255971;

final class Podcast_1620156612_37532336a2$15 implements LiveStreamInfoTask.TrackLoadListener {

    final Podcast_1620156612_37532336a2 this$0;
    final AudioItem val$item;

    Podcast_1620156612_37532336a2$15(Podcast_1620156612_37532336a2 podcast_1620156612_37532336a2, AudioItem audioitem)
    {
        this$0 = podcast_1620156612_37532336a2;
        val$item = audioitem;
    }

    @Override
    public final void onTrackReady(StreamInfo streaminfo)
    {
        Podcast_1620156612_37532336a2.access$2700(this$0, val$item, streaminfo);
    }

    @Override
    public final void onLoadFailed(String errorMessage, int responseCode)
    {
        // Only response codes -3 and -1 store the message; any other code leaves badTrackInfoHtml
        // unchanged.
        if (responseCode == -3 || responseCode == -1)
        {
            this$0.badTrackInfoHtml = errorMessage;
        }
    }
}
