package com.mivorio.dev5592.app255971;

import java.util.Date;

/**
 * One tweet as the list shows it: who wrote it, what, and when.
 */
public class Tweet {

    private final long id;
    private final String userName;
    private final String screenName;
    private final String text;
    private final Date createdAt;

    public Tweet(long id, String userName, String screenName, String text, Date createdAt) {
        this.id = id;
        this.userName = userName;
        this.screenName = screenName;
        this.text = text;
        this.createdAt = createdAt;
    }

    /** Twitter's ids are positive; 0 or less means the tweet has none. */
    public boolean hasId() {
        return id > 0;
    }

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getText() {
        return text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
