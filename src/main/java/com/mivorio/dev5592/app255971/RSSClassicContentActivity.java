/*
 * Opens a cursor over the channel's items in onCreate and closes it in onDestroy; the pager
 * adapter takes its page count from that cursor and, for each page it builds, moves the cursor to
 * the page's position and renders that row into a new web view through pageHtml. An ad is loaded
 * below the pages unless SUPPRESS_ADS is set.
 */
package com.mivorio.dev5592.app255971;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * The detail screen of a feed list: pages through the items of the channel (CHANNELID) from the
 * one at POSITION, in the list's order. A link on a page opens in the page when OPEN_LINK_IN_APP,
 * else in the browser. Up returns through UP_INTENT.
 */
public class RSSClassicContentActivity extends MivorioActivity {

    private Cursor items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the views made from then on take the passed theme, AppTheme
        // when none is given.
        setTheme(getIntent().getIntExtra("ThemeResourceId", R.style.AppTheme));
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("FEED_LIST_ACTIVITY_TITLE");
        if (getSupportActionBar() != null && title != null) {
            getSupportActionBar().setTitle(title);
        }
        // With no sort order the rows come in the provider's default order, and POSITION indexes
        // into it; a missing CHANNELID queries for channel -1.
        items = getContentResolver().query(FeedContract.ItemColumns.CONTENT_URI, null, "channel_id = ?",
                new String[]{Long.toString(getIntent().getLongExtra("CHANNELID", -1))}, null);
        WebViewPager pager = (WebViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ItemPagerAdapter(getIntent().getBooleanExtra("OPEN_LINK_IN_APP", false)));
        // Called after setAdapter, since before it the pager has no pages to move to.
        pager.setCurrentItem(getIntent().getIntExtra("POSITION", 0));
        if (!getIntent().getBooleanExtra("SUPPRESS_ADS", false)) {
            AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The query may have returned null, so there can be nothing to close.
        if (items != null) {
            items.close();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_detail);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent up = getIntent().getParcelableExtra("UP_INTENT");
        if (item.getItemId() == android.R.id.home && up != null) {
            // CLEAR_TOP with SINGLE_TOP returns to an existing parent on the back stack, clearing
            // what lies above it, instead of stacking a new copy.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up is offered only when the caller passed UP_INTENT, the intent onOptionsItemSelected
        // starts.
        return getIntent().hasExtra("UP_INTENT");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getIntent().getStringExtra("FEED_LIST_ACTIVITY_TITLE");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS";
    }

    /** The page of an item: its title as a link, its date and its content. */
    private String pageHtml(Cursor item) {
        // Falls back from content to description to summary; content and description are inserted
        // as HTML, while summary is escaped as plain text.
        String content = item.getString(item.getColumnIndexOrThrow("content"));
        if (TextUtils.isEmpty(content)) {
            content = item.getString(item.getColumnIndexOrThrow("description"));
        }
        if (TextUtils.isEmpty(content)) {
            // String.valueOf turns a null column into the text "null", here and for link and
            // title.
            content = TextUtils.htmlEncode(String.valueOf(item.getString(item.getColumnIndexOrThrow("summary"))));
        }
        // The date string is shown escaped as stored, and its paragraph is left out when null.
        String pubdate = item.getString(item.getColumnIndexOrThrow("pubdate"));
        return "<html><body><h2><a href=\"" + TextUtils.htmlEncode(String.valueOf(item.getString(item.getColumnIndexOrThrow("link"))))
                + "\">" + TextUtils.htmlEncode(String.valueOf(item.getString(item.getColumnIndexOrThrow("title")))) + "</a></h2>"
                + (pubdate == null ? "" : "<p>" + TextUtils.htmlEncode(pubdate) + "</p>") + content + "</body></html>";
    }

    private final class ItemPagerAdapter extends PagerAdapter {
        private final boolean openLinkInApp;

        ItemPagerAdapter(boolean openLinkInApp) {
            this.openLinkInApp = openLinkInApp;
        }

        @Override
        public int getCount() {
            // With no cursor the pager shows no pages.
            return items == null ? 0 : items.getCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // One cursor serves every page, so every column for this page is read within this
            // call, before another page moves it.
            items.moveToPosition(position);
            ExtendedWebView page = new ExtendedWebView(RSSClassicContentActivity.this);
            page.setTag(position);
            page.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the page's own web view load the link.
                    if (openLinkInApp) {
                        return false;
                    }
                    try {
                        BrowserLauncher.openInBrowser(RSSClassicContentActivity.this, url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(RSSClassicContentActivity.this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    // Returning true keeps the page from loading the link, whether or not a
                    // browser was found.
                    return true;
                }
            });
            // The item's link is the base URL, so relative links and images in the content resolve
            // against it.
            page.loadDataWithBaseURL(items.getString(items.getColumnIndexOrThrow("link")), pageHtml(items),
                    "text/html", "utf-8", null);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Taken out of the container before being destroyed, as a destroyed web view must not
            // stay attached.
            container.removeView((View) object);
            ((WebView) object).destroy();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
