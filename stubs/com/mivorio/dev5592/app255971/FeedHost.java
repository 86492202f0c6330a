/*
 * Stand-in for the remote hosts of the feeds and episode files, which can't be reached here: a
 * small HTTP server on this machine that serves the files of one folder by name.
 */
package com.mivorio.dev5592.app255971;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class FeedHost implements HttpHandler {

    private static final Map<Integer, FeedHost> RUNNING = new HashMap<>();

    private final HttpServer server;

    private volatile File folder;

    private FeedHost(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Serves the folder on the port, starting the server or pointing the running one at it.
     */
    public static synchronized void serve(int port, File folder) throws IOException {
        FeedHost host = RUNNING.get(port);
        if (host == null) {
            RUNNING.put(port, new FeedHost(port, folder));
        } else {
            host.folder = folder;
        }
    }

    public static synchronized void stop(int port) {
        FeedHost host = RUNNING.remove(port);
        if (host != null) {
            host.server.stop(0);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".html") ? "text/html"
                : name.endsWith(".xml") || name.endsWith(".rss") || name.endsWith(".atom") ? "text/xml"
                : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
