/*
 * Stand-in for the bundled com.rss.parser library, which no registry serves: the error a feed
 * that is not well-formed XML raises.
 */
package com.rss.parser;

public class FeedParseException extends Exception {

    public FeedParseException(String message) {
        super(message);
    }

    public FeedParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
