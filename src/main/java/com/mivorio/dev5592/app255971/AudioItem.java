package com.mivorio.dev5592.app255971;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode file, a live stream, or an asset in the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * FILE has an end and can be downloaded; LIVE is a stream without one.
     */
    public enum StreamType {
        FILE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "");

    /**
     * An http(s) URL, a file path, or for an asset a name relative to the playlist's folder.
     */
    public String uri;
    public String title;
    public String description;
    public String author;
    public String album;
    /**
     * The date as the feed writes it (DateParser reads it).
     */
    public String date;
    /**
     * In seconds; 0 when unknown.
     */
    public int duration;
    public StreamType streamType = StreamType.FILE;
    /**
     * Set by AudioService on the item it plays; every other item stays Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public AudioItem(String uri, String title, String description) {
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        author = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        streamType = StreamType.valueOf(in.readString());
        playbackState = AudioService.PlaybackState.valueOf(in.readString());
    }

    /**
     * The shared item that stands for "no item"; compare with ==.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    private boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only remote files can be downloaded; live streams have no end.
     */
    public boolean isDownloadable() {
        return isRemote() && !streamType.isLive();
    }

    /**
     * A file on the device: a path, a file: or content: URI, or an asset.
     */
    public boolean isLocalFile() {
        return uri != null && uri.length() > 0 && !isRemote();
    }

    /**
     * An asset is named by a relative path without a scheme, inside the playlist's folder.
     */
    public boolean isAsset() {
        return isLocalFile() && !uri.startsWith("/") && !uri.contains(":");
    }

    public boolean isPlayingItem() {
        return playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing;
    }

    public boolean isPausedItem() {
        return playbackState == AudioService.PlaybackState.Paused;
    }

    /**
     * The same track, by URI (a reloaded playlist has new objects for the same tracks).
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(author);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(streamType.name());
        dest.writeString(playbackState.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
