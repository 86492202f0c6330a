package com.mivorio.dev5592.app255971;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast-style status page, /7.html on the stream's host and port, into
 * a StreamInfo. The page's body holds seven comma-separated fields: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and the title text (which may
 * itself hold commas). On any failure the listener is given StreamInfo.empty(); a listener that is
 * also a TrackLoadListener hears of the failure through onError first.
 */
public class LiveStreamInfoTask extends TrackInfoTask<String> {

    /** The status page's body has too few fields (the page was read). */
    public static final int ERROR_BAD_HTML = -1;
    /** The status page could not be fetched. */
    public static final int ERROR_CONNECTION = -2;
    /** A number field could not be read (the page was read). */
    public static final int ERROR_BAD_NUMBER = -3;

    public interface TrackLoadListener {
        void onStreamInfo(StreamInfo streamInfo);

        /**
         * streamUri is the URI of the stream whose status page failed; errorCode is one of the
         * ERROR_ constants.
         */
        void onError(String streamUri, int errorCode);
    }

    private String streamUri;
    private int errorCode;

    public LiveStreamInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        streamUri = uris[0];
        String html;
        try {
            URL stream = new URL(streamUri);
            html = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_CONNECTION;
            return StreamInfo.empty();
        }
        String[] fields = bodyOf(html).split(",", 7);
        if (fields.length < 7) {
            errorCode = ERROR_BAD_HTML;
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_BAD_NUMBER;
            return StreamInfo.empty();
        }
        info.stationName = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        if (errorCode != 0 && listener instanceof TrackLoadListener) {
            ((TrackLoadListener) listener).onError(streamUri, errorCode);
        }
        super.onPostExecute(streamInfo);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // SHOUTcast servers give the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The text between the body tags (the whole page when there are none), without other tags.
     */
    private static String bodyOf(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            start = lower.indexOf('>', start) + 1;
            int end = lower.indexOf("</body>", start);
            html = html.substring(start, end >= 0 ? end : html.length());
        }
        return html.replaceAll("<[^>]*>", "").trim();
    }
}
