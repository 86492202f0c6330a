/*
 * Checks through the app's ContentResolver that inserting a channel whose link is already stored
 * returns the stored row's URI and leaves that row as it was, while a new link adds a row. The
 * test compares the three returned URIs, then queries the one row by its URI and the whole table
 * by the content URI.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The feed provider's upsert of channels, on which a list keeps its first channel id.
 */
@RunWith(RobolectricTestRunner.class)
public class RssProviderTest {

    /**
     * Resolver of the Robolectric application, through which the inserts and queries below reach
     * the feed provider registered for the app.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insertChannel(String link, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("link", link);
        return resolver.insert(FeedContract.FeedColumns.CONTENT_URI, values);
    }

    @Test
    public void insertingAStoredChannelAgainReturnsItsRowUnchanged() {
        // The first two inserts share a link but differ in title, and the third uses another link,
        // so the table should end with two rows.
        Uri first = insertChannel("http://localhost:8765/news.xml", "first");
        Uri again = insertChannel("http://localhost:8765/news.xml", "again");
        Uri other = insertChannel("http://localhost:8765/blog.xml", "other");

        assertEquals(first, again);
        assertNotEquals(first, other);
        Cursor channel = resolver.query(again, null, null, null, null);
        assertEquals(1, channel.getCount());
        channel.moveToFirst();
        // The title is still "first": the second insert found the link and did not overwrite the
        // row.
        assertEquals("first", channel.getString(channel.getColumnIndexOrThrow("title")));
        assertNull("a new channel has no last update, so it is fetched", channel.getString(channel.getColumnIndexOrThrow("last_update")));
        channel.close();
        // A query on the table URI with no selection returns every channel, here one per distinct
        // link.
        Cursor all = resolver.query(FeedContract.FeedColumns.CONTENT_URI, null, null, null, null);
        assertEquals(2, all.getCount());
        all.close();
    }
}
