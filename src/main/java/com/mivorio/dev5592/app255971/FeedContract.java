package com.mivorio.dev5592.app255971;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The feed tables of FeedProvider: one row per channel (a feed URL) and one per item of a channel.
 */
public final class FeedContract {

    public static final String AUTHORITY = "com.mivorio.dev5592.app255971.feeds";

    private FeedContract() {
    }

    /**
     * The channels. Inserting a channel whose link is already stored returns that row's uri.
     * last_update is the time of the last fetch in DateParser's form, empty while one runs.
     */
    public static final class FeedColumns implements BaseColumns {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        public static final String TITLE = "title";
        public static final String LINK = "link";
        public static final String LAST_UPDATE = "last_update";

        private FeedColumns() {
        }
    }

    /**
     * The items, newest first unless a query asks otherwise. pubdate and last_update are in
     * DateUtil's form; last_update is when a fetch last found the item in its feed.
     */
    public static final class ItemColumns implements BaseColumns {
        public static final String TABLE = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        public static final String CHANNEL_ID = "channel_id";
        public static final String TITLE = "title";
        public static final String SUMMARY = "summary";
        public static final String DESCRIPTION = "description";
        public static final String CONTENT = "content";
        public static final String LINK = "link";
        public static final String MEDIA_LINK = "media_link";
        public static final String PUBDATE = "pubdate";
        /** A local copy of the media, if one is kept. */
        public static final String DATA = "_data";
        public static final String THUMB = "thumb";
        public static final String LAST_UPDATE = "last_update";
        public static final String DEFAULT_SORT_ORDER = PUBDATE + " DESC, " + _ID;

        private ItemColumns() {
        }
    }
}
