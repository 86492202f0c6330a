package com.mivorio.dev5592.app255971;

/**
 * What a live stream's status page tells: whether the stream is on air, its listener counts,
 * bitrate and the title text it gives.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    /** 0 when the stream is off air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String stationName = "";

    /**
     * The shared "no stream info" value; callers compare with it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the page gave no title.
     */
    public String getStationName() {
        return stationName != null ? stationName : "";
    }
}
