package com.mivorio.dev5592.app255971;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Searches the tweets for the string it is executed with, newest first. The paging, when given,
 * bounds the search: its since id (newer than) and max id (at most), and its count. The paging and
 * the sort flag go back to the screen with the tweets.
 */
public class LoadTweetsTask extends TwitterTask {

    private final Paging paging;
    private final boolean sort;
    private final List<Tweet> tweets = new ArrayList<>();

    public LoadTweetsTask(ConcurrentHashMap<String, String> cache, Callback callback, String consumerKey,
            String consumerSecret, String accessToken, String accessTokenSecret, Paging paging, boolean sort) {
        super(cache, callback, consumerKey, consumerSecret, accessToken, accessTokenSecret);
        this.paging = paging;
        this.sort = sort;
    }

    @Override
    protected void call(Twitter twitter, String... params) throws TwitterException {
        Query query = new Query(params[0]);
        if (paging != null) {
            if (paging.getSinceId() > 0) {
                query.setSinceId(paging.getSinceId());
            }
            if (paging.getMaxId() > 0) {
                query.setMaxId(paging.getMaxId());
            }
            if (paging.getCount() > 0) {
                query.setCount(paging.getCount());
            }
        }
        for (twitter4j.Status status : twitter.search(query).getTweets()) {
            tweets.add(new Tweet(status.getId(), status.getUser().getName(), status.getUser().getScreenName(),
                    status.getText(), status.getCreatedAt()));
        }
    }

    @Override
    protected void deliver() {
        callback.onTweetsLoaded(tweets, cacheData, sort, paging);
    }
}
