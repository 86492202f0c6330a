package com.mivorio.dev5592.app255971;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the tweet list: name, @screen name, text and time. A long press on a row opens its
 * context menu (follow_user, share), whose items carry the row's position as their group id.
 */
public class TweetAdapter extends RecyclerView.Adapter<TweetAdapter.TweetHolder> {

    /** The screen adds to this list itself and then notifies the adapter. */
    public final List<Tweet> tweets;

    private final Context context;

    public TweetAdapter(Context context, ArrayList<Tweet> tweets) {
        this.context = context;
        this.tweets = tweets;
    }

    public Tweet getTweet(int position) {
        return tweets.get(position);
    }

    /**
     * Opens the page of the user who wrote the tweet at position. The screen passes 1 as mode; no
     * other mode is known, so it is not read.
     */
    public void followUser(Activity activity, int position, int mode) {
        String page = activity.getString(R.string.twitter_user_page_url, getTweet(position).getScreenName());
        BrowserLauncher.openInBrowser(activity, page);
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    @Override
    public TweetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TweetHolder(LayoutInflater.from(context).inflate(R.layout.twitter_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TweetHolder holder, int position) {
        Tweet tweet = getTweet(position);
        holder.name.setText(tweet.getUserName());
        holder.screenName.setText("@" + tweet.getScreenName());
        holder.text.setText(tweet.getText());
        holder.time.setText(tweet.getCreatedAt() == null ? ""
                : DateUtils.getRelativeTimeSpanString(tweet.getCreatedAt().getTime()));
    }

    static class TweetHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        final TextView name;
        final TextView screenName;
        final TextView text;
        final TextView time;

        TweetHolder(View row) {
            super(row);
            name = (TextView) row.findViewById(R.id.tweet_name);
            screenName = (TextView) row.findViewById(R.id.tweet_screen_name);
            text = (TextView) row.findViewById(R.id.tweet_text);
            time = (TextView) row.findViewById(R.id.tweet_time);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(getAdapterPosition(), R.id.follow_user, 0, R.string.twitter_follow_user);
            menu.add(getAdapterPosition(), R.id.share, 1, R.string.twitter_share);
        }
    }
}
