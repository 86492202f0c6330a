/*
 * Stand-in for the bundled com.rss.parser library, which no registry serves: a rule that the
 * parser applies to each element at one path of the document.
 */
package com.rss.parser.rules;

import java.util.List;
import java.util.Map;

public abstract class ElementRule<T> {

    private final String[] path;

    /**
     * The path runs from the root element down; a step is a local name, in Clark notation
     * ("{namespace}local") when the element has a namespace.
     */
    protected ElementRule(String... path) {
        this.path = path;
    }

    /** Whether the open elements, root first, are this rule's path. */
    public final boolean matches(List<String> openElements) {
        if (openElements.size() != path.length) {
            return false;
        }
        for (int i = 0; i < path.length; i++) {
            if (!path[i].equals(openElements.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** At the element's start tag; attributes are keyed by local name. */
    public void start(T target, Map<String, String> attributes) {
    }

    /** At the element's end tag, with its text (the text of child elements left out), trimmed. */
    public void end(T target, String text) {
    }
}
