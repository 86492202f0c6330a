package com.mivorio.dev5592.app255971;

import android.net.Uri;

/**
 * Questions the web screens ask of a link before they route it, and the text they show for it.
 */
public final class UriUtils {

    /** The scheme of links that belong to the app itself. */
    private static final String APP_SCHEME = "mivorio";

    private UriUtils() {
    }

    /**
     * Whether the link is one of the app's own (mivorio:), which goes to BrowserLauncher.openAppLink.
     */
    public static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Whether the WebView shows the address itself: web pages, files and assets, and the
     * about:, data: and javascript: addresses a page uses.
     */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        switch (scheme.toLowerCase()) {
            case "http":
            case "https":
            case "file":
            case "about":
            case "data":
            case "javascript":
                return true;
            default:
                return false;
        }
    }

    /**
     * The link as a message names it: its host, or the whole link when it has none.
     */
    public static String getDisplayUrl(Uri uri) {
        String host = uri.getHost();
        return host != null && !host.isEmpty() ? host : uri.toString();
    }

    /**
     * Text for a message, with %-escapes decoded.
     */
    public static String formatForDisplay(String text) {
        return Uri.decode(text);
    }

    /**
     * A tel: link reduced to its number, e.g. tel:+1-555-0100?x=y becomes tel:+1-555-0100.
     */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        if (number == null) {
            number = "";
        }
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        int end = number.indexOf('?');
        if (end >= 0) {
            number = number.substring(0, end);
        }
        return Uri.parse("tel:" + number);
    }
}
