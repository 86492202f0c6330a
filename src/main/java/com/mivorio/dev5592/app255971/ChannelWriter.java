package com.mivorio.dev5592.app255971;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.Html;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The target that the feed parser's rules fill: it writes one channel's items into FeedContract.
 * An item already stored (same link, or same title when it has no link) is updated in place.
 * Every item written in an update is stamped with the time the update began.
 */
public class ChannelWriter {

    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ContentResolver resolver;
    private final long channelId;
    private final boolean mediaSupport;
    private final boolean isPinterest;
    private String stamp;
    private String channelTitle;
    private ContentValues item;

    /**
     * @param mediaSupport whether media links and thumbnails are kept
     * @param isPinterest whether the thumbnail is the first image of the description, where
     *                    Pinterest puts a pin's picture
     */
    public ChannelWriter(ContentResolver resolver, long channelId, boolean mediaSupport, boolean isPinterest) {
        this.resolver = resolver;
        this.channelId = channelId;
        this.mediaSupport = mediaSupport;
        this.isPinterest = isPinterest;
    }

    public void beginUpdate() {
        stamp = DateUtil.currentTimestamp();
        channelTitle = null;
        item = null;
    }

    public void setChannelTitle(String title) {
        if (channelTitle == null && title != null && !title.isEmpty()) {
            channelTitle = title;
        }
    }

    public void beginItem() {
        item = new ContentValues();
    }

    /** Sets a column of the open item; the first value that is not empty stays. */
    public void setItemValue(String column, String value) {
        if (item != null && value != null && !value.isEmpty() && item.getAsString(column) == null) {
            item.put(column, value);
        }
    }

    /** Writes the open item. */
    public void endItem() {
        ContentValues values = item;
        item = null;
        if (values == null) {
            return;
        }
        String description = values.getAsString(FeedContract.ItemColumns.DESCRIPTION);
        if (values.getAsString(FeedContract.ItemColumns.SUMMARY) == null) {
            setSummary(values, description != null ? description : values.getAsString(FeedContract.ItemColumns.CONTENT));
        } else {
            setSummary(values, values.getAsString(FeedContract.ItemColumns.SUMMARY));
        }
        Date date = DateParser.parse(values.getAsString(FeedContract.ItemColumns.PUBDATE));
        if (date != null) {
            values.put(FeedContract.ItemColumns.PUBDATE, DateUtil.format(date));
        }
        if (isPinterest && description != null) {
            Matcher image = IMAGE.matcher(description);
            if (image.find()) {
                values.put(FeedContract.ItemColumns.THUMB, image.group(1));
            }
        }
        if (!mediaSupport) {
            values.remove(FeedContract.ItemColumns.MEDIA_LINK);
            values.remove(FeedContract.ItemColumns.THUMB);
        }
        values.put(FeedContract.ItemColumns.CHANNEL_ID, channelId);
        values.put(FeedContract.ItemColumns.LAST_UPDATE, stamp);

        String keyColumn = values.getAsString(FeedContract.ItemColumns.LINK) != null
                ? FeedContract.ItemColumns.LINK : FeedContract.ItemColumns.TITLE;
        if (keyColumn.equals(FeedContract.ItemColumns.TITLE)) {
            // A missing link is stored as "", the text that sharing and the detail page expect.
            values.put(FeedContract.ItemColumns.LINK, "");
        }
        String key = values.getAsString(keyColumn);
        if (key == null) {
            return;
        }
        int updated = resolver.update(FeedContract.ItemColumns.CONTENT_URI, values,
                FeedContract.ItemColumns.CHANNEL_ID + "=? AND " + keyColumn + "=?",
                new String[]{String.valueOf(channelId), key});
        if (updated == 0) {
            resolver.insert(FeedContract.ItemColumns.CONTENT_URI, values);
        }
    }

    /** The summary is the plain text of the given HTML. */
    @SuppressWarnings("deprecation")
    private static void setSummary(ContentValues values, String html) {
        if (html != null) {
            String text = Html.fromHtml(html).toString().replace('\uFFFC', ' ').trim();
            values.put(FeedContract.ItemColumns.SUMMARY, text);
        }
    }

    /** Gives the channel the feed's title. */
    public void endUpdate() {
        item = null;
        if (channelTitle != null) {
            ContentValues values = new ContentValues();
            values.put(FeedContract.FeedColumns.TITLE, channelTitle);
            resolver.update(FeedContract.FeedColumns.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(channelId)});
        }
    }
}
