/*
 * Stand-in for the Twitter API (api.twitter.com), which can't be reached here: a small HTTP server
 * on this machine that answers the application-only token request (POST /oauth2/token) and the
 * search (GET /1.1/search/tweets.json) from the tweets it is given, in the API's JSON. twitter4j
 * is pointed at it by its own settings (src/main/resources/twitter4j.properties).
 */
package com.mivorio.dev5592.app255971;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import twitter4j.JSONArray;
import twitter4j.JSONException;
import twitter4j.JSONObject;

public final class TwitterApiHost implements HttpHandler {

    /** The API's count when a search names none, and its most. */
    private static final int DEFAULT_COUNT = 15;
    private static final int MAX_COUNT = 100;

    private static final Map<Integer, TwitterApiHost> RUNNING = new HashMap<>();

    private final HttpServer server;

    /** The tweets in the API's status form, any order. */
    private final List<JSONObject> tweets = new ArrayList<>();

    private final Set<String> issuedTokens = new HashSet<>();

    /** Until this time (milliseconds) searches answer 429; 0 for none. */
    private long limitedUntil;

    private TwitterApiHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Serves the tweets of the file (a JSON array of statuses) on the port, starting the server or
     * giving the running one these tweets instead of its own.
     */
    public static synchronized TwitterApiHost serve(int port, File tweetsFile) throws IOException {
        TwitterApiHost host = RUNNING.get(port);
        if (host == null) {
            host = new TwitterApiHost(port);
            RUNNING.put(port, host);
        }
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(tweetsFile.toPath()), StandardCharsets.UTF_8));
            synchronized (host) {
                host.tweets.clear();
                host.limitedUntil = 0;
                for (int i = 0; i < array.length(); i++) {
                    host.tweets.add(array.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            throw new IOException(tweetsFile + ": " + e.getMessage(), e);
        }
        return host;
    }

    public static synchronized void stop(int port) {
        TwitterApiHost host = RUNNING.remove(port);
        if (host != null) {
            host.server.stop(0);
        }
    }

    /** Adds a tweet, as if the user had just posted it. */
    public synchronized void add(long id, String name, String screenName, String text, Date createdAt) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            JSONObject user = new JSONObject().put("id", screenName.hashCode() & 0x7fffffff).put("name", name).put("screen_name", screenName);
            tweets.add(new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text)
                    .put("created_at", format.format(createdAt)).put("user", user));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Makes searches answer 429 (rate limit exceeded) until the time, which the answers name. */
    public synchronized void limitUntil(Date reset) {
        limitedUntil = reset.getTime();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/oauth2/token")) {
                token(exchange);
            } else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/1.1/search/tweets.json")) {
                search(exchange);
            } else {
                error(exchange, 404, 34, "Sorry, that page does not exist.");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    /** Issues a bearer token to a client that gives its key and secret (Basic) for client_credentials. */
    private void token(HttpExchange exchange) throws IOException, JSONException {
        String body = new String(readAll(exchange), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any Basic credentials are accepted here and only the grant type is checked, unlike the
        // Twitter API, which issues a token only for a valid consumer key and secret.
        if (authorization == null || !authorization.startsWith("Basic ")
                || !"client_credentials".equals(parameters(body).get("grant_type"))) {
            error(exchange, 403, 99, "Unable to verify your credentials");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (this) {
            issuedTokens.add(token);
        }
        send(exchange, 200, new JSONObject().put("token_type", "bearer").put("access_token", token));
    }

    private void search(HttpExchange exchange) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
        String q = parameters.get("q");
        synchronized (this) {
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || !issuedTokens.contains(URLDecoder.decode(authorization.substring(7), "UTF-8"))) {
                error(exchange, 401, 89, "Invalid or expired token.");
                return;
            }
            // Searches are not counted here: a 429 comes only while a time set by limitUntil lies
            // ahead, and the X-Rate-Limit headers come only with it. The Twitter API instead
            // counts each request against its window and sends these headers with every answer.
            if (System.currentTimeMillis() < limitedUntil) {
                exchange.getResponseHeaders().set("X-Rate-Limit-Limit", "180");
                exchange.getResponseHeaders().set("X-Rate-Limit-Remaining", "0");
                exchange.getResponseHeaders().set("X-Rate-Limit-Reset", String.valueOf(limitedUntil / 1000));
                error(exchange, 429, 88, "Rate limit exceeded");
                return;
            }
        }
        if (q == null || q.trim().isEmpty()) {
            error(exchange, 400, 25, "Query parameters are missing.");
            return;
        }
        long sinceId = parameters.containsKey("since_id") ? Long.parseLong(parameters.get("since_id")) : 0;
        long maxId = parameters.containsKey("max_id") ? Long.parseLong(parameters.get("max_id")) : Long.MAX_VALUE;
        int count = parameters.containsKey("count") ? Math.min(Integer.parseInt(parameters.get("count")), MAX_COUNT) : DEFAULT_COUNT;

        List<JSONObject> found = new ArrayList<>();
        synchronized (this) {
            // Every stored tweet can be found here whatever its age, while the Twitter API's
            // standard search covers only roughly the last week.
            for (JSONObject tweet : tweets) {
                long id = tweet.getLong("id");
                if (id > sinceId && id <= maxId && matches(tweet, q)) {
                    found.add(tweet);
                }
            }
        }
        // Newest first, as the API answers.
        found.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        JSONArray statuses = new JSONArray();
        for (JSONObject tweet : found.subList(0, Math.min(count, found.size()))) {
            statuses.put(tweet);
        }
        long newest = found.isEmpty() ? 0 : found.get(0).getLong("id");
        String encoded = URLEncoder.encode(q, "UTF-8");
        // completed_in is a fixed value here, where the Twitter API reports the time the search
        // took.
        JSONObject metadata = new JSONObject().put("completed_in", 0.001).put("max_id", newest)
                .put("since_id", sinceId).put("query", encoded).put("count", count)
                .put("refresh_url", "?since_id=" + newest + "&q=" + encoded);
        if (found.size() > count) {
            long next = statuses.getJSONObject(statuses.length() - 1).getLong("id") - 1;
            metadata.put("next_results", "?max_id=" + next + "&q=" + encoded + "&count=" + count);
        }
        send(exchange, 200, new JSONObject().put("statuses", statuses).put("search_metadata", metadata));
    }

    /** Every word of the query stands in the tweet's text or is its author's screen name (case ignored). */
    private static boolean matches(JSONObject tweet, String q) throws JSONException {
        String text = tweet.getString("text").toLowerCase(Locale.ROOT);
        String screenName = tweet.getJSONObject("user").getString("screen_name").toLowerCase(Locale.ROOT);
        // A word here matches any substring of the text, and search operators such as OR, quotes
        // or from: are taken as plain words. The Twitter API's search understands these operators.
        for (String word : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!text.contains(word) && !screenName.equals(word.replace("@", ""))) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> parameters(String encoded) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException, JSONException {
        JSONObject error = new JSONObject().put("code", code).put("message", message);
        send(exchange, status, new JSONObject().put("errors", new JSONArray().put(error)));
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = exchange.getRequestBody().read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
