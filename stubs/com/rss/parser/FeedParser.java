/*
 * Stand-in for the bundled com.rss.parser library, which no registry serves: a pull parser that
 * walks a feed document and hands each element to the rules whose path it is at.
 */
package com.rss.parser;

import com.rss.parser.rules.ElementRule;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedParser<T> {

    /** Makes the namespace-aware pull parsers; null if the platform offers none. */
    public static final XmlPullParserFactory factory = newFactory();

    /** Set to false from another thread to stop a parse at the next element. */
    public volatile boolean keepParsing = true;

    private final ElementRule<T>[] rules;

    public FeedParser(ElementRule<T>[] rules) {
        this.rules = rules;
    }

    private static XmlPullParserFactory newFactory() {
        try {
            XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
            pullFactory.setNamespaceAware(true);
            return pullFactory;
        } catch (XmlPullParserException e) {
            return null;
        }
    }

    /**
     * Parses the document into the target; the encoding comes from the XML declaration.
     *
     * @throws FeedParseException when the document is not well-formed XML, or ends with elements open
     */
    public void parse(InputStream in, T target) throws FeedParseException, IOException {
        if (factory == null) {
            throw new FeedParseException("no XML parser");
        }
        List<String> open = new ArrayList<String>();
        List<StringBuilder> texts = new ArrayList<StringBuilder>();
        boolean sawRoot = false;
        try {
            XmlPullParser xml = factory.newPullParser();
            xml.setInput(in, null);
            int event = xml.getEventType();
            while (keepParsing && event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    sawRoot = true;
                    String ns = xml.getNamespace();
                    open.add(ns == null || ns.isEmpty() ? xml.getName() : "{" + ns + "}" + xml.getName());
                    texts.add(new StringBuilder());
                    Map<String, String> attributes = new HashMap<String, String>();
                    for (int i = 0; i < xml.getAttributeCount(); i++) {
                        attributes.put(xml.getAttributeName(i), xml.getAttributeValue(i));
                    }
                    for (ElementRule<T> rule : rules) {
                        if (rule.matches(open)) {
                            rule.start(target, attributes);
                        }
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if (!texts.isEmpty()) {
                        texts.get(texts.size() - 1).append(xml.getText());
                    } else if (!xml.isWhitespace()) {
                        throw new FeedParseException("text outside the root element");
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String text = texts.remove(texts.size() - 1).toString().trim();
                    for (ElementRule<T> rule : rules) {
                        if (rule.matches(open)) {
                            rule.end(target, text);
                        }
                    }
                    open.remove(open.size() - 1);
                }
                event = xml.next();
            }
        } catch (XmlPullParserException e) {
            throw new FeedParseException(e.getMessage(), e);
        }
        if (keepParsing && !sawRoot) {
            throw new FeedParseException("no root element");
        }
        if (keepParsing && !open.isEmpty()) {
            throw new FeedParseException("the document ends inside " + open.get(open.size() - 1));
        }
    }
}
