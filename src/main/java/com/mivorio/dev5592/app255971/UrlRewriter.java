package com.mivorio.dev5592.app255971;

import android.net.Uri;

/**
 * The last step before a link leaves the app. The web screens pass each link through here with a
 * code for its kind; no rewriting is known for any code, so every link goes on as it came.
 */
public final class UrlRewriter {

    private UrlRewriter() {
    }

    /**
     * The link to hand on for the code (5432, 5418 or 5383, opaque); returns the link itself.
     */
    public static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    /**
     * The link to open in a browser; returns the link itself.
     */
    public static Uri rewriteForBrowser(Uri uri) {
        return uri;
    }
}
