package com.mivorio.dev5592.app255971;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP downloads for FileDownloader.
 */
public final class HttpHelper {

    /** Added to a file's name while its download is written. */
    static final String TEMP_SUFFIX = ".tmp";

    /** Told the size and progress of a download; it chooses how often. */
    public interface ProgressCallback {
        /** Bytes between two progress reports. */
        int getBufferSize();

        /** The length the server announced, 0 when unknown. */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);
    }

    private HttpHelper() {
    }

    /**
     * An HTTP connection to the URL, not yet connected, with the Accept header and any further
     * request headers set; null when the URL is not an HTTP one.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectTimeoutMs);
        http.setReadTimeout(readTimeoutMs);
        http.setInstanceFollowRedirects(true);
        if (accept != null) {
            http.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return http;
    }

    /** True when the answer's content type, without parameters, is one of the types. */
    public static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int parameters = contentType.indexOf(';');
        if (parameters >= 0) {
            contentType = contentType.substring(0, parameters);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type.toLowerCase(Locale.US).equals(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the answer's body to the file. The body goes to a temporary file first, renamed to the
     * file when complete, so a stopped or failed download leaves no partial file under the name.
     * An answer that is not 2xx (FileNotFoundException for 404), or one shorter than its announced
     * length, throws.
     */
    public static void download(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        File temp = new File(file.getPath() + TEMP_SUFFIX);
        try {
            InputStream in = connection.getInputStream();
            long total = Math.max(connection.getContentLengthLong(), 0);
            callback.setTotalBytes(total);
            long step = callback.getBufferSize();
            long done = 0;
            long reported = 0;
            boolean stopped = false;
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= step) {
                        reported = done;
                        if (callback.onProgress(done)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            } finally {
                in.close();
            }
            if (!stopped && reported != done) {
                stopped = callback.onProgress(done);
            }
            if (stopped) {
                temp.delete();
                return;
            }
            // A connection dropped early ends the body without an error of its own.
            if (total > 0 && done < total) {
                throw new IOException("Download ended after " + done + " of " + total + " bytes");
            }
            if (file.exists()) {
                file.delete();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to rename " + temp + " to " + file);
            }
        } catch (IOException e) {
            temp.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
