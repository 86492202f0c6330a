/*
 * Base screen that lists the items of one RSS feed and keeps them current. refreshFeed inserts a
 * channel row for the subclass's feed URL, reads its last_update, skips the fetch when that is
 * under five minutes old, and otherwise starts RssService with a response receiver registered;
 * that receiver stamps last_update and removes itself when the service reports this URL done. A
 * CursorLoader passes the channel's items to the list through swapCursor, and taps open a detail
 * screen or the browser according to getLinkOpenMode. onPause unregisters both receivers, ends the
 * refresh indicator and stops the service, and onResume registers and refreshes again.
 */
package com.mivorio.dev5592.app255971;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        FeedAdapter.ItemClickListener,
        FeedAdapter.ItemShareListener {

    /**
     * -1 means unset; onCreate then fills it from AppUtils.getThemeId, and a value a subclass sets
     * before onCreate is kept.
     */
    int titleResId = -1;
    /**
     * This screen's own feed URL, which its receivers compare against.
     */
    private String feedUrl;
    /**
     * Id of the feed row, parsed from the uri returned by the insert in refreshFeed; it stays -1
     * until that row is read, and the item loader filters on it.
     */
    private long channelId = -1;
    /**
     * Non-null while a fetch is in flight; refreshFeed returns early then, so a screen starts at
     * most one fetch at a time.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    /**
     * Remembers a beginRefresh that came before the menu existed, so onCreateOptionsMenu can
     * replay it.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;

    /**
     * Registers at most once; onPause unregisters and nulls the field so onResume can register it
     * again.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter startFilter = new IntentFilter("com.mivorio.dev5592.app255971.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    protected abstract int getLinkOpenMode();

    @Override
    public final void onItemClick(final Cursor cursor, int adapterPosition) {
        // Negative positions are ignored.
        if (adapterPosition >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            Intent intent = null;

            // The two detail modes differ only in OPEN_LINK_IN_APP; BROWSER opens the link
            // directly and leaves intent null, and any other mode does nothing.
            switch (getLinkOpenMode()) {
                case LinkAction.DETAIL:
                    intent = new Intent(RSSActivityBase.this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;

                case LinkAction.DETAIL_IN_APP:
                    intent = new Intent(RSSActivityBase.this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;

                case LinkAction.BROWSER:
                    try {
                        BrowserLauncher.openInBrowser(RSSActivityBase.this, link);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(RSSActivityBase.this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            // The detail screen gets the tapped position and channelId, the same pair this list
            // uses for its rows.
            if (intent != null) {
                intent.putExtra("POSITION", adapterPosition);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppUtils.getSourceName(RSSActivityBase.this, titleResId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", getThemeResourceId());

                try {
                    ActivityLauncher.start(RSSActivityBase.this, intent);
                } catch (ActivityNotFoundException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * A forced refresh skips the age check and shows no progress from here; an unforced one
     * refreshes only when last_update is missing, unparsable or more than five minutes old.
     */
    public final void refreshFeed(final boolean force) {
        if (responseReceiver != null || feedUrl == null || feedUrl.equals("")) {
            return;
        }

        ContentResolver contentResolver = getContentResolver();
        boolean doRefresh = false;
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        // The row at the returned uri is read back for last_update, and its id becomes channelId.
        Uri uri = contentResolver.insert(FeedContract.FeedColumns.CONTENT_URI, values);
        String now = DateParser.getCurrentDate();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            channelId = ContentUris.parseId(uri);

            if (force) {
                doRefresh = true;
            } else {
                String lastUpdated = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

                if (lastUpdated == null || lastUpdated.equals("")) {
                    doRefresh = true;
                } else {
                    Date lastUpdateDate = DateParser.parse(lastUpdated);

                    if (lastUpdateDate == null) {
                        doRefresh = true;
                    } else {
                        // Refresh only when the last update is more than five minutes old
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(lastUpdateDate);
                        // Example: a last update at 10:00 gives nextUpdateDate 10:05; at 10:04
                        // compareTo is positive and nothing happens, at 10:06 it is negative and
                        // the feed refreshes. If now cannot be parsed, result is -1 and it
                        // refreshes.
                        calendar.add(Calendar.MINUTE, 5);
                        Date nextUpdateDate = calendar.getTime();
                        Date fromDate = DateParser.parse(now);
                        int result;

                        if (nextUpdateDate == null || fromDate == null) {
                            result = -1;
                        } else {
                            result = nextUpdateDate.compareTo(fromDate);
                        }

                        doRefresh = (result < 0);
                    }
                }
            }
            cursor.close();
        }

        if (doRefresh) {
            if (!force) {
                showProgress();
            }
            // The receiver is registered before the service starts, so the completion broadcast
            // for this URL cannot arrive unheard.
            IntentFilter respFilter = new IntentFilter("com.mivorio.dev5592.app255971.intent.action.FEED_PROCESSED");
            respFilter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new RSSResponseReceiver();
            registerReceiver(responseReceiver, respFilter);

            values = new ContentValues();
            // Clearing last_update before the fetch means that if the fetch never completes, the
            // next unforced refreshFeed sees an empty value and tries again; the receiver writes
            // the real time on completion.
            values.put("last_update", "");
            contentResolver.update(FeedContract.FeedColumns.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});
            Intent intent = new Intent(RSSActivityBase.this, RssService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            startService(intent);
        } else {
            unregisterResponseReceiver();
        }
    }

    protected abstract String getFeedUrl();

    @Override public final void onItemShare(Cursor cursor, int adapterPosition) {
        if (adapterPosition >= 0) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // A non-empty link is shared as the link followed by ": "; an empty link is shared as
            // is.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, !link.equals("") ? link + ": " : link);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
        }
    }

    protected abstract boolean isMediaSupported();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getFeedTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getFeedType();
    }

    protected abstract String getFeedType();

    protected abstract String getFeedTitle();

    protected abstract void onRefreshComplete();

    protected abstract void showProgress();

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract int getThemeResourceId();

    /**
     * Nulling the field is what lets refreshFeed start another fetch.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * The refresh menu item may not exist yet when a start broadcast arrives; the request is then
     * kept in refreshPending.
     */
    protected final void beginRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the indicator when the menu exists, and calls onRefreshComplete and clears any
     * pending begin in every case.
     */
    protected final void endRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        onRefreshComplete();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();

        if (titleResId == -1) {
            titleResId = AppUtils.getThemeId(this);
        }

        registerStartReceiver();
        // refreshFeed runs before initLoader so channelId is set when onCreateLoader builds its
        // selection.
        refreshFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
            // Loader id 1 is the id onLoadFinished checks for.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle loaderArgs) {
        String[] projection = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"};
        // channelId is read when the loader is created, so the selection uses the value set by the
        // refreshFeed call in onCreate.
        String[] selectionArgs = new String[]{Long.toString(channelId)};
        return new CursorLoader(this, FeedContract.ItemColumns.CONTENT_URI, projection,
                "channel_id = ?", selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Captured here for beginRefresh and endRefresh; a refresh requested before the menu
        // existed starts now.
        refreshItem = menu.findItem(R.id.refresh);

        if (refreshPending) {
            beginRefresh();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Only the item loader started in onCreate feeds the list; onLoaderReset clears it.
        if (loader.getId() == 1) {
            swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshFeed(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The receivers and the service are torn down together; when a fetch is stopped this way,
        // last_update stays empty and the refreshFeed in onResume fetches again.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        endRefresh();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public static final class LinkAction {
        public static final int DETAIL = 1;
        public static final int DETAIL_IN_APP = 2;
        public static final int BROWSER = 3;

        private static final int[] VALUES = {DETAIL, DETAIL_IN_APP, BROWSER};

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] getValues() {
            return VALUES.clone();
        }

        protected LinkAction() {
        }
    }

    /**
     * Registered by refreshFeed for FEED_PROCESSED broadcasts and removed once this feed finishes.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String broadcastUrl = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.mivorio.dev5592.app255971.intent.action.FEED_STARTING")) {
                beginRefresh();
            } else {
                // Results for other feeds are ignored, because every screen of this type receives
                // them.
                if (broadcastUrl == null || !broadcastUrl.equals(feedUrl)) {
                    return;
                }

                // A STARTING extra only shows the indicator; any other result for this URL ends
                // the refresh.
                if (starting) {
                    beginRefresh();
                } else {
                    endRefresh();
                    // Unregistering clears responseReceiver so later refreshFeed calls can start a
                    // new fetch; last_update then records the completion time used by the
                    // five-minute check.
                    unregisterResponseReceiver();
                    String now = DateParser.getCurrentDate();
                    ContentResolver contentResolver = RSSActivityBase.this.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", now);
                    contentResolver.update(FeedContract.FeedColumns.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});
                }
            }
        }
    }

    /**
     * Listens for FEED_STARTING from the service and shows the refresh indicator only for this
     * screen's URL.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String broadcastUrl = intent.getStringExtra("URL");

            if (broadcastUrl != null && broadcastUrl.equals(feedUrl)) {
                beginRefresh();
            }
        }
    }
}
