/*
 * Checks that the registry's rule sets for RSS 2.0, Atom and RDF feeds, run by the feed parser,
 * write the expected channel and item rows into the feed content provider. parse() inserts a new
 * channel row with a unique link, builds rules from the given handlers and parses through a
 * ChannelWriter between beginUpdate and endUpdate, as the service does. items() and channelTitle()
 * then read back only that channel's rows, and malformed documents must raise FeedParseException.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.rss.parser.FeedParseException;
import com.rss.parser.FeedParser;
import com.rss.parser.rules.ElementRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The registry's rules for each feed format, read by the parser into the feed provider.
 */
@RunWith(RobolectricTestRunner.class)
public class RssParserTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Id of the channel made by the last parse; items() and channelTitle() read only that channel.
     */
    private long channelId;

    /** Parses the document into a new channel with the handlers' rules, as RssService does. */
    private void parse(InputStream in, boolean media, FeedParserRegistry.Handler... handlers) throws Exception {
        ContentValues channel = new ContentValues();
        // System.nanoTime() makes each channel link unique, so two parses in one test get separate
        // channels and the second counts four items, not eight.
        channel.put("link", "http://localhost:8765/" + System.nanoTime());
        channelId = ContentUris.parseId(resolver.insert(FeedContract.FeedColumns.CONTENT_URI, channel));
        ArrayList<ElementRule> rules = new ArrayList<ElementRule>();
        for (FeedParserRegistry.Handler handler : handlers) {
            // Every handler appends its rules to the same list, so the RDF test combines the base
            // rules with the media rules.
            new FeedParserRegistry().addRules(rules, handler, media, true);
        }
        // The media flag is passed on here too, alongside the flag given to the rules.
        ChannelWriter writer = new ChannelWriter(resolver, channelId, media, false);
        writer.beginUpdate();
        try {
            new FeedParser<ChannelWriter>(rules.toArray(new ElementRule[0])).parse(in, writer);
        } finally {
            in.close();
            writer.endUpdate();
        }
    }

    private void parse(String feed, boolean media, FeedParserRegistry.Handler... handlers) throws Exception {
        parse(new FileInputStream(new File(RssListTest.FEEDS, feed)), media, handlers);
    }

    private Cursor items() {
        Cursor items = resolver.query(FeedContract.ItemColumns.CONTENT_URI, null, "channel_id = ?",
                new String[]{Long.toString(channelId)}, null);
        // Positioned on the first row so callers can read it at once; callers close the cursor
        // themselves.
        items.moveToFirst();
        return items;
    }

    private static String get(Cursor cursor, String column) {
        // getColumnIndexOrThrow fails on a misspelt column rather than reading index -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private String channelTitle() {
        Cursor channel = resolver.query(ContentUris.withAppendedId(FeedContract.FeedColumns.CONTENT_URI, channelId), null, null, null, null);
        channel.moveToFirst();
        String title = get(channel, "title");
        channel.close();
        return title;
    }

    @Test
    public void rss2ItemsTakeTheirTextDateAndMediaAndDropMediaWithoutMediaSupport() throws Exception {
        parse("news.xml", true, new FeedParserRegistry.RssHandler(true));
        assertEquals("Mivorio News", channelTitle());
        Cursor items = items();
        assertEquals(4, items.getCount());
        assertEquals("New library opens", get(items, "title"));
        assertEquals("http://localhost:8765/news/library.html", get(items, "link"));
        assertEquals("The new library opens on Monday.", get(items, "summary"));
        assertTrue(get(items, "content").contains("reading room"));
        // Dates are stored as text in year-month-day, hours:minutes:seconds.millis form.
        assertEquals("2026-12-17 09:00:00.000", get(items, "pubdate"));
        assertEquals("http://localhost:8765/thumb.png", get(items, "thumb"));
        items.moveToNext();
        assertEquals("an image enclosure is the thumbnail", "http://localhost:8765/thumb.png", get(items, "thumb"));
        assertEquals("2026-12-16 15:30:00.000", get(items, "pubdate"));
        items.moveToNext();
        // The third item has no image, so its thumb column is null.
        assertNull(get(items, "thumb"));
        items.close();

        // Without media support all four items are still written, but none gets a thumbnail.
        parse("news.xml", false, new FeedParserRegistry.RssHandler(false));
        items = items();
        assertEquals(4, items.getCount());
        assertNull(get(items, "thumb"));
        items.close();
    }

    @Test
    public void atomEntriesTakeTheAlternateLinkAndASummaryFromTheirContent() throws Exception {
        parse("blog.xml", true, new FeedParserRegistry.AtomHandler());
        assertEquals("Mivorio Blog", channelTitle());
        Cursor items = items();
        assertEquals(3, items.getCount());
        assertEquals("Our winter plans", get(items, "title"));
        assertEquals("http://localhost:8765/blog/winter.html", get(items, "link"));
        assertEquals("http://localhost:8765/thumb.png", get(items, "thumb"));
        // Without a summary element of its own, the entry's summary is taken from its content.
        assertEquals("What we will do when the days are short.", get(items, "summary"));
        assertEquals("2026-12-17 10:00:00.000", get(items, "pubdate"));
        // The last row is the oldest entry, whose summary and date are also taken from the feed.
        items.moveToLast();
        assertEquals("How we started", get(items, "title"));
        assertEquals("It all began in a small kitchen.", get(items, "summary"));
        assertEquals("2026-12-01 08:00:00.000", get(items, "pubdate"));
        items.close();
    }

    @Test
    public void rdfItemsStandNextToTheChannelAndTakeTheirMedia() throws Exception {
        // RDF items sit next to the channel rather than inside it; the media handler supplies the
        // thumbnail.
        parse("events.xml", true, new FeedParserRegistry.RdfHandler(), new FeedParserRegistry.RdfMediaHandler());
        assertEquals("Mivorio Events", channelTitle());
        Cursor items = items();
        assertEquals(3, items.getCount());
        assertEquals("Winter concert", get(items, "title"));
        assertEquals("http://localhost:8765/events/concert.html", get(items, "link"));
        assertEquals("The town choir sings in the old church.", get(items, "summary"));
        assertEquals("2026-12-20 19:00:00.000", get(items, "pubdate"));
        assertEquals("http://localhost:8765/thumb.png", get(items, "thumb"));
        items.close();
    }

    @Test
    public void badXmlIsAParseError() throws Exception {
        // Plain text and an item whose title is never closed must both be rejected.
        for (String document : new String[]{"This is not a feed.", "<rss><channel><item><title>x</channel></rss>"}) {
            try {
                parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)), true, new FeedParserRegistry.RssHandler(true));
                // Reached only when parse returned without throwing.
                fail("parsed: " + document);
            } catch (FeedParseException expected) {
                // the service shows its toast for this
            }
        }
    }
}
