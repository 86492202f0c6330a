/*
 * Builds the element rules that a rule-driven XML parser uses to fill a ChannelWriter from a feed.
 * Each Handler appends the rules for one format to a shared list. Each rule holds a path of
 * element names, and a namespaced name is written as its namespace in braces followed by the local
 * name. ItemRule's start calls beginItem and its end calls endItem, while the text, thumbnail,
 * media and link rules under the item path write columns through setItemValue. Media rules depend
 * on mediaSupport, and for RSS 2.0 also on the handler's own media flag.
 */
package com.mivorio.dev5592.app255971;

import com.rss.parser.rules.ElementRule;

import java.util.ArrayList;
import java.util.Map;

/**
 * Turns the feed format handlers into the parser's rules, which fill a ChannelWriter: RSS 2.0,
 * RSS 1.0 (RDF) with its media elements, and Atom.
 */
public class FeedParserRegistry {

    /**
     * These are namespace prefixes in the braced form that rule paths use, so a path step is a
     * prefix plus a local name, e.g. RSS1 + "item".
     */
    static final String RDF = "{http://www.w3.org/1999/02/22-rdf-syntax-ns#}";
    static final String RSS1 = "{http://purl.org/rss/1.0/}";
    static final String ATOM = "{http://www.w3.org/2005/Atom}";
    static final String MEDIA = "{http://search.yahoo.com/mrss/}";
    static final String DC = "{http://purl.org/dc/elements/1.1/}";
    static final String CONTENT = "{http://purl.org/rss/1.0/modules/content/}";

    /**
     * Adds the handler's rules. Media rules (media links, thumbnails) are added only with
     * mediaSupport. The last flag, true on the feed path and false on the Flickr path, changes
     * nothing here: no caller shows what it is for.
     */
    public void addRules(ArrayList<ElementRule> rules, Handler handler, boolean mediaSupport, boolean flag) {
        // Rules are appended to the caller's list rather than replacing it, so calls for several
        // handlers build one combined rule list.
        handler.addRules(rules, mediaSupport);
    }

    /** One feed format: the rules that read it. */
    public abstract static class Handler {
        abstract void addRules(ArrayList<ElementRule> rules, boolean mediaSupport);
    }

    /** RSS 2.0; with media, also enclosures and Media RSS elements of the items. */
    public static class RssHandler extends Handler {
        private final boolean media;

        public RssHandler(boolean media) {
            this.media = media;
        }

        @Override
        void addRules(ArrayList<ElementRule> rules, boolean mediaSupport) {
            rules.add(new ChannelTitleRule("rss", "channel", "title"));
            rules.add(new ItemRule("rss", "channel", "item"));
            rules.add(new TextRule(FeedContract.ItemColumns.TITLE, "rss", "channel", "item", "title"));
            rules.add(new TextRule(FeedContract.ItemColumns.LINK, "rss", "channel", "item", "link"));
            rules.add(new TextRule(FeedContract.ItemColumns.DESCRIPTION, "rss", "channel", "item", "description"));
            rules.add(new TextRule(FeedContract.ItemColumns.CONTENT, "rss", "channel", "item", CONTENT + "encoded"));
            // Both pubDate and dc:date write PUBDATE. When an item has both, the value kept
            // depends on element order and on how ChannelWriter.setItemValue treats a second
            // value.
            rules.add(new TextRule(FeedContract.ItemColumns.PUBDATE, "rss", "channel", "item", "pubDate"));
            rules.add(new TextRule(FeedContract.ItemColumns.PUBDATE, "rss", "channel", "item", DC + "date"));
            // Both flags must be set: an RssHandler built with media=false adds no media rules
            // even when mediaSupport is true.
            if (media && mediaSupport) {
                rules.add(new MediaRule("url", "rss", "channel", "item", "enclosure"));
                rules.add(new MediaRule("url", "rss", "channel", "item", MEDIA + "content"));
                // Media RSS content and thumbnails can appear directly in the item or wrapped in
                // media:group, so each gets a rule for both paths.
                rules.add(new MediaRule("url", "rss", "channel", "item", MEDIA + "group", MEDIA + "content"));
                rules.add(new ThumbnailRule("rss", "channel", "item", MEDIA + "thumbnail"));
                rules.add(new ThumbnailRule("rss", "channel", "item", MEDIA + "group", MEDIA + "thumbnail"));
            }
        }
    }

    /** RSS 1.0: the items stand next to the channel in the rdf:RDF root. */
    public static class RdfHandler extends Handler {
        @Override
        void addRules(ArrayList<ElementRule> rules, boolean mediaSupport) {
            rules.add(new ChannelTitleRule(RDF + "RDF", RSS1 + "channel", RSS1 + "title"));
            rules.add(new ItemRule(RDF + "RDF", RSS1 + "item"));
            rules.add(new TextRule(FeedContract.ItemColumns.TITLE, RDF + "RDF", RSS1 + "item", RSS1 + "title"));
            rules.add(new TextRule(FeedContract.ItemColumns.LINK, RDF + "RDF", RSS1 + "item", RSS1 + "link"));
            rules.add(new TextRule(FeedContract.ItemColumns.DESCRIPTION, RDF + "RDF", RSS1 + "item", RSS1 + "description"));
            rules.add(new TextRule(FeedContract.ItemColumns.CONTENT, RDF + "RDF", RSS1 + "item", CONTENT + "encoded"));
            // RSS 1.0 dates come only from dc:date; there is no pubDate rule here.
            rules.add(new TextRule(FeedContract.ItemColumns.PUBDATE, RDF + "RDF", RSS1 + "item", DC + "date"));
        }
    }

    /** The Media RSS elements of RSS 1.0 items. */
    public static class RdfMediaHandler extends Handler {
        @Override
        void addRules(ArrayList<ElementRule> rules, boolean mediaSupport) {
            // This handler adds only media rules, whose paths lie under the same rdf:RDF/item path
            // as RdfHandler's ItemRule. Without mediaSupport it adds nothing at all.
            if (mediaSupport) {
                rules.add(new MediaRule("url", RDF + "RDF", RSS1 + "item", MEDIA + "content"));
                rules.add(new ThumbnailRule(RDF + "RDF", RSS1 + "item", MEDIA + "thumbnail"));
            }
        }
    }

    /** Atom: entries, their alternate link, and with media their enclosure links. */
    public static class AtomHandler extends Handler {
        @Override
        void addRules(ArrayList<ElementRule> rules, boolean mediaSupport) {
            rules.add(new ChannelTitleRule(ATOM + "feed", ATOM + "title"));
            rules.add(new ItemRule(ATOM + "feed", ATOM + "entry"));
            rules.add(new TextRule(FeedContract.ItemColumns.TITLE, ATOM + "feed", ATOM + "entry", ATOM + "title"));
            rules.add(new TextRule(FeedContract.ItemColumns.SUMMARY, ATOM + "feed", ATOM + "entry", ATOM + "summary"));
            rules.add(new TextRule(FeedContract.ItemColumns.CONTENT, ATOM + "feed", ATOM + "entry", ATOM + "content"));
            rules.add(new TextRule(FeedContract.ItemColumns.PUBDATE, ATOM + "feed", ATOM + "entry", ATOM + "published"));
            rules.add(new TextRule(FeedContract.ItemColumns.PUBDATE, ATOM + "feed", ATOM + "entry", ATOM + "updated"));
            // This rule is added even without mediaSupport because it also supplies the entry's
            // link; the flag only stops enclosures from being treated as media.
            rules.add(new AtomLinkRule(mediaSupport, ATOM + "feed", ATOM + "entry", ATOM + "link"));
            if (mediaSupport) {
                rules.add(new ThumbnailRule(ATOM + "feed", ATOM + "entry", MEDIA + "thumbnail"));
            }
        }
    }

    static final class ChannelTitleRule extends ElementRule<ChannelWriter> {
        ChannelTitleRule(String... path) {
            super(path);
        }

        @Override
        public void end(ChannelWriter writer, String text) {
            writer.setChannelTitle(text);
        }
    }

    /**
     * Brackets one item: start opens it in the writer and end closes it, so the field rules whose
     * paths run through the item element write into that open item.
     */
    static final class ItemRule extends ElementRule<ChannelWriter> {
        ItemRule(String... path) {
            super(path);
        }

        @Override
        public void start(ChannelWriter writer, Map<String, String> attributes) {
            writer.beginItem();
        }

        @Override
        public void end(ChannelWriter writer, String text) {
            writer.endItem();
        }
    }

    /** The element's text into an item column. */
    static final class TextRule extends ElementRule<ChannelWriter> {
        /**
         * The item column the text goes to. Several rules can share one column, as the date rules
         * do.
         */
        private final String column;

        TextRule(String column, String... path) {
            super(path);
            this.column = column;
        }

        @Override
        public void end(ChannelWriter writer, String text) {
            writer.setItemValue(column, text);
        }
    }

    /**
     * Reads the url attribute when the element starts; the element's text is not used.
     */
    static final class ThumbnailRule extends ElementRule<ChannelWriter> {
        ThumbnailRule(String... path) {
            super(path);
        }

        @Override
        public void start(ChannelWriter writer, Map<String, String> attributes) {
            writer.setItemValue(FeedContract.ItemColumns.THUMB, attributes.get("url"));
        }
    }

    /** A media file of the item, from an attribute; an image is also its thumbnail. */
    static class MediaRule extends ElementRule<ChannelWriter> {
        /**
         * The attribute holding the URL is "url" for enclosure and media:content, and "href" for
         * AtomLinkRule.
         */
        private final String urlAttribute;

        MediaRule(String urlAttribute, String... path) {
            super(path);
            this.urlAttribute = urlAttribute;
        }

        @Override
        public void start(ChannelWriter writer, Map<String, String> attributes) {
            String url = attributes.get(urlAttribute);
            String type = attributes.get("type");
            // An image counts as a thumbnail, not as media: medium="image" or a type such as
            // "image/jpeg" goes to THUMB. A type such as "audio/mpeg", or no type and no medium,
            // goes to MEDIA_LINK.
            if ("image".equals(attributes.get("medium")) || (type != null && type.startsWith("image/"))) {
                writer.setItemValue(FeedContract.ItemColumns.THUMB, url);
            } else {
                writer.setItemValue(FeedContract.ItemColumns.MEDIA_LINK, url);
            }
        }
    }

    /** An Atom link: the alternate one is the item's link, an enclosure is its media. */
    static final class AtomLinkRule extends MediaRule {
        private final boolean media;

        AtomLinkRule(boolean media, String... path) {
            super("href", path);
            this.media = media;
        }

        @Override
        public void start(ChannelWriter writer, Map<String, String> attributes) {
            String rel = attributes.get("rel");
            // A link without rel counts as alternate. An enclosure passes to MediaRule with href
            // as its URL, so an image enclosure becomes the thumbnail, and any other rel such as
            // self is ignored.
            if (rel == null || rel.equals("alternate")) {
                writer.setItemValue(FeedContract.ItemColumns.LINK, attributes.get("href"));
            } else if (media && rel.equals("enclosure")) {
                super.start(writer, attributes);
            }
        }
    }
}
