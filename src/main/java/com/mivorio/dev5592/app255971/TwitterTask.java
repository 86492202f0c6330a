package com.mivorio.dev5592.app255971;

import android.os.AsyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.RateLimitStatus;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.ConfigurationBuilder;

/**
 * A call to the Twitter API in the background, its answer handed to the Callback on the main
 * thread. With no access token it signs in as the application alone (OAuth 2 bearer token); the
 * token is kept in the shared cache, so later tasks skip the token request. The API's addresses
 * come from twitter4j's own settings (twitter4j.properties or twitter4j.* system properties).
 */
public abstract class TwitterTask extends AsyncTask<String, Void, Void> {

    /** The screen that starts the task and receives its outcome. */
    public interface Callback {
        /** The stored time (milliseconds, as text) before which the API refuses calls; "" for none. */
        String getRetryTime();

        void setRetryTime(String retryTime);

        void onRateLimitExceeded(Date resetTime);

        /** cacheData holds the entries this task adds to the shared cache. */
        void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> cacheData, boolean sort, Paging paging);

        void showError(String error);
    }

    /** Cache key of the application's bearer token. */
    static final String BEARER_TOKEN = "oauth2_bearer_token";

    protected final ConcurrentHashMap<String, String> cache;
    protected final Callback callback;
    protected final HashMap<String, String> cacheData = new HashMap<>();
    private final String consumerKey;
    private final String consumerSecret;
    private final String accessToken;
    private final String accessTokenSecret;

    private long retryTime;
    private Date rateLimitReset;
    private boolean resetFromApi;
    private String error;

    protected TwitterTask(ConcurrentHashMap<String, String> cache, Callback callback, String consumerKey,
            String consumerSecret, String accessToken, String accessTokenSecret) {
        this.cache = cache;
        this.callback = callback;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }

    /** Runs in the background with a signed-in Twitter. */
    protected abstract void call(Twitter twitter, String... params) throws TwitterException;

    /** Runs on the main thread once call has succeeded. */
    protected abstract void deliver();

    @Override
    protected void onPreExecute() {
        String stored = callback.getRetryTime();
        retryTime = stored == null || stored.isEmpty() ? 0 : Long.parseLong(stored);
    }

    @Override
    protected final Void doInBackground(String... params) {
        if (retryTime > System.currentTimeMillis()) {
            // The API said when it answers again: don't ask before then.
            rateLimitReset = new Date(retryTime);
            return null;
        }
        try {
            call(signIn(), params);
        } catch (TwitterException ex) {
            if (ex.exceededRateLimitation()) {
                RateLimitStatus status = ex.getRateLimitStatus();
                rateLimitReset = status != null ? new Date(status.getResetTimeInSeconds() * 1000L) : new Date();
                resetFromApi = true;
            } else {
                error = ex.getErrorMessage() != null ? ex.getErrorMessage() : ex.getMessage();
            }
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        if (rateLimitReset != null) {
            if (resetFromApi) {
                callback.setRetryTime(String.valueOf(rateLimitReset.getTime()));
            }
            callback.onRateLimitExceeded(rateLimitReset);
        } else if (error != null) {
            callback.showError(error);
        } else {
            deliver();
        }
    }

    private Twitter signIn() throws TwitterException {
        ConfigurationBuilder configuration = new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret);
        if (accessToken != null && !accessToken.isEmpty()) {
            configuration.setOAuthAccessToken(accessToken).setOAuthAccessTokenSecret(accessTokenSecret);
            return new TwitterFactory(configuration.build()).getInstance();
        }
        Twitter twitter = new TwitterFactory(configuration.setApplicationOnlyAuthEnabled(true).build()).getInstance();
        String token = cache.get(BEARER_TOKEN);
        if (token != null) {
            twitter.setOAuth2Token(new OAuth2Token("bearer", token));
        } else {
            cacheData.put(BEARER_TOKEN, twitter.getOAuth2Token().getAccessToken());
        }
        return twitter;
    }
}
