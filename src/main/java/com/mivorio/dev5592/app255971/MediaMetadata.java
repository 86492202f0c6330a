package com.mivorio.dev5592.app255971;

/**
 * The tags read from an audio file; a tag the file lacks is empty, never null.
 */
public class MediaMetadata {

    public String artist = "";
    public String album = "";
    public String year = "";
}
