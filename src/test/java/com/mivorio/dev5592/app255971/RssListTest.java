/*
 * Exercises the feed-list screens end to end: each test opens a list from the home screen, runs
 * the fetch service that the screen started on the test thread, and reads what the RecyclerView
 * shows. Feeds come from stubs/feeds/rss on port 8765, and serveInstead serves a temporary copy
 * with one file replaced, so refresh, sharing and error cases can change a feed between fetches.
 * Robolectric's record of started activities and services carries each step to the next, so each
 * test takes those intents in the order they were started. Detail, browser and chooser intents are
 * checked, as are the toasts shown for failed fetches.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The feed lists' jobs, each from the home screen, against the feeds of stubs/feeds/rss served on
 * port 8765 as the settings say.
 */
@RunWith(RobolectricTestRunner.class)
public class RssListTest {

    /**
     * Folder of shipped feed files; RssParserTest parses the same files directly.
     */
    static final File FEEDS = new File("stubs/feeds/rss");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void serveFeeds() throws Exception {
        // Started before each test; tests that stop it or serve another folder rely on stopFeeds
        // to shut it down.
        FeedHost.serve(8765, FEEDS);
    }

    @After
    public void stopFeeds() {
        FeedHost.stop(8765);
    }

    /** Opens the feed list with the title from the home screen. */
    static RSSActivityBase openList(String title) throws Exception {
        Activity home = AppStartTest.startApp();
        AppStartTest.open(home, title);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends RSSActivityBase> screen = (Class<? extends RSSActivityBase>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, by which point it has
        // requested the fetch that runStartedFetch picks up.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the fetch that the screen started, as the service's worker thread would. */
    static void runStartedFetch() {
        // Takes the oldest started service not yet taken, which must be the feed service; anything
        // else ahead of it fails this check.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RssService.class.getName(), started.getComponent().getClassName());
        ServiceController<RssService> service = Robolectric.buildService(RssService.class, started).create();
        // a collection before the fetch, as may come at any time: the error toasts must survive it
        System.gc();
        // Called directly so the fetch is finished when it returns; the service is then destroyed
        // and the main looper idled so toasts and list updates posted from it are delivered.
        service.get().onHandleIntent(started);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles the list shows once its loader has delivered the expected number of rows. */
    static List<String> titlesShown(RSSActivityBase screen, int expected) throws InterruptedException {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        FeedAdapter adapter = (FeedAdapter) recycler.getAdapter();
        // Polls up to 500 times, 10 ms apart, about 5 seconds in all, because the loader delivers
        // rows asynchronously; if the count never matches, the titles are returned anyway and the
        // caller's assertion shows the difference.
        for (int i = 0; i < 500 && adapter.getItemCount() != expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binds a fresh holder per position instead of reading laid-out rows, so every item is
            // read, including any that would be off screen.
            FeedAdapter.ViewHolder holder = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(holder, i);
            titles.add(holder.title.getText().toString());
        }
        return titles;
    }

    /** Serves the feeds with the named file's text in place of the one shipped. */
    void serveInstead(String file, String text) throws Exception {
        File folder = temp.newFolder();
        // Every shipped feed is copied so the other lists keep working; only the named file is
        // then overwritten.
        for (File feed : FEEDS.listFiles()) {
            Files.copy(feed.toPath(), new File(folder, feed.getName()).toPath());
        }
        Files.write(new File(folder, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Serves the new folder on the same port, so the next fetch sees the changed text.
        FeedHost.serve(8765, folder);
    }

    /** The text of a feed file as shipped. */
    static String shipped(String file) throws IOException {
        return new String(Files.readAllBytes(new File(FEEDS, file).toPath()), StandardCharsets.UTF_8);
    }

    /** The shipped news feed without the items of the titles. */
    static String newsWithout(String... titles) throws Exception {
        String news = shipped("news.xml");
        for (String title : titles) {
            // (?s) lets .*? cross line breaks and the lazy match stops at the first closing item
            // tag, so only the item with that title is removed; e.g. dropping "Snow expected this
            // weekend" leaves three of the four news items. Titles are placed into the pattern as
            // regex text.
            news = news.replaceAll("(?s)<item>\\s*<title>" + title + "</title>.*?</item>", "");
        }
        return news;
    }

    static RecyclerView.ViewHolder row(RSSActivityBase screen, int position) {
        // Returns null for a row that is not laid out, so callers first wait for the rows with
        // titlesShown.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void eachListShowsTheItemsOfItsFeed() throws Exception {
        // Each row holds the home-screen title, which is also the action-bar title, followed by
        // the item titles in the order shown.
        String[][] lists = {
                {"News", "New library opens", "Bridge works end", "Market moves to the square", "Snow expected this weekend"},
                {"Blog", "Our winter plans", "A year in photos", "How we started"},
                {"Events", "Winter concert", "Christmas fair", "New Year's run"},
                {"Articles", "The history of the river port", "A walk through the old town", "Recipes from the market"},
                {"Updates", "Version 2.1", "Version 2.0", "Version 1.9"}};
        for (String[] list : lists) {
            RSSActivityBase screen = openList(list[0]);
            assertEquals(list[0], screen.getSupportActionBar().getTitle());
            runStartedFetch();
            // subList(1, length) drops the list title, so News expects its four item titles.
            assertEquals(Arrays.asList(list).subList(1, list.length), titlesShown(screen, list.length - 1));
        }
    }

    @Test
    public void pullToRefreshAndTheRefreshMenuFetchAgainAndDropItemsNoLongerInTheFeed() throws Exception {
        RSSActivityBase news = openList("News");
        runStartedFetch();
        assertEquals(4, titlesShown(news, 4).size());

        serveInstead("news.xml", newsWithout("Snow expected this weekend"));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) news.findViewById(R.id.swipe_container);
        // The refresh listener is read from the layout's private mListener field and called
        // directly, as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        runStartedFetch();
        assertEquals(Arrays.asList("New library opens", "Bridge works end", "Market moves to the square"), titlesShown(news, 3));
        // The refresh spinner must be off once the fetch has finished.
        assertFalse(swipe.isRefreshing());

        serveInstead("news.xml", newsWithout("Snow expected this weekend", "New library opens"));
        // The menu path to a refresh, which must also drop the item removed from the feed.
        shadowOf(news).clickMenuItem(R.id.refresh);
        runStartedFetch();
        assertEquals(Arrays.asList("Bridge works end", "Market moves to the square"), titlesShown(news, 2));
    }

    @Test
    public void aListRefreshesItsOwnFeedAfterAnotherListWasOpened() throws Exception {
        RSSActivityBase news = openList("News");
        runStartedFetch();
        // A second list is opened and fetched; the refresh below must still fetch News, not the
        // list opened last.
        openList("Blog");
        runStartedFetch();

        serveInstead("news.xml", newsWithout("Snow expected this weekend"));
        shadowOf(news).clickMenuItem(R.id.refresh);
        runStartedFetch();
        assertEquals(Arrays.asList("New library opens", "Bridge works end", "Market moves to the square"), titlesShown(news, 3));
    }

    @Test
    public void anItemOpensInTheDetailScreenWhichPagesOnAndGoesUpToTheList() throws Exception {
        RSSActivityBase news = openList("News");
        runStartedFetch();
        titlesShown(news, 4);
        // Position 1 is the second row, "Bridge works end", so the detail pager must open on page
        // 1.
        row(news, 1).itemView.performClick();

        Intent detailIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, detailIntent).setup().get();
        assertEquals("News", detail.getSupportActionBar().getTitle());
        WebViewPager pager = (WebViewPager) detail.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // The page is shown with loadDataWithBaseURL, using the item's link as base URL.
        assertEquals("http://localhost:8765/news/bridge.html", pageShown(pager).baseUrl);
        pager.setCurrentItem(2);
        // Idles so the pager has built the page for position 2 before its content is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pageShown(pager).data.contains("Market moves to the square"));
        // in-app mode: a link stays in the page
        WebView page = (WebView) pager.findViewWithTag(2);
        // false means the WebView follows the link itself rather than handing it to another app.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:8765/other.html"));

        shadowOf(detail).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Up starts the list activity Rss84680 and finishes the detail screen.
        assertEquals(Rss84680.class.getName(), up.getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    static ShadowWebView.LoadDataWithBaseURL pageShown(WebViewPager pager) {
        // Pages are tagged with their position, so the current item's tag finds the WebView on
        // show.
        return shadowOf((WebView) pager.findViewWithTag(pager.getCurrentItem())).getLastLoadDataWithBaseURL();
    }

    @Test
    public void inDetailModeALinkOfTheDetailScreenOpensInTheBrowser() throws Exception {
        RSSActivityBase blog = openList("Blog");
        runStartedFetch();
        titlesShown(blog, 3);
        row(blog, 0).itemView.performClick();
        Intent detailIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, detailIntent).setup().get();
        WebView page = (WebView) ((WebViewPager) detail.findViewById(R.id.pager)).findViewWithTag(0);

        // In this mode true means the app takes the link itself and starts a VIEW intent for it,
        // read next.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:8765/blog/winter.html"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8765/blog/winter.html", browser.getDataString());
    }

    @Test
    public void anItemIsSharedThroughAChooser() throws Exception {
        RSSActivityBase articles = openList("Articles");
        runStartedFetch();
        titlesShown(articles, 3);
        // Clicks the share button inside the row, not the row itself, which would open the detail
        // screen.
        row(articles, 0).itemView.findViewById(R.id.share).performClick();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the item's link followed by ": " and an empty remainder.
        assertEquals("http://localhost:8765/articles/port.html: ", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anItemWithoutALinkIsSharedAsEmptyText() throws Exception {
        String articles = shipped("articles.xml");
        // Drops the first article's link element, leaving the other feeds and items as shipped.
        serveInstead("articles.xml", articles.replace("<link>http://localhost:8765/articles/port.html</link>", ""));
        RSSActivityBase screen = openList("Articles");
        runStartedFetch();
        titlesShown(screen, 3);
        row(screen, 0).itemView.findViewById(R.id.share).performClick();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Without a link the text is empty, not ": ", so the separator is left out together with
        // the link.
        assertEquals("", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anUnreachableHostShowsItsToastAndTheListStaysUsable() throws Exception {
        RSSActivityBase updates = openList("Updates");
        // Stopped after the screen asked for its fetch but before the fetch runs, so the
        // connection is refused.
        FeedHost.stop(8765);
        runStartedFetch();
        // The toast text doubles as the failure message if it lacks "refused".
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));

        // Serving again shows the failure left the screen able to fetch once more.
        FeedHost.serve(8765, FEEDS);
        shadowOf(updates).clickMenuItem(R.id.refresh);
        runStartedFetch();
        assertEquals(3, titlesShown(updates, 3).size());
    }

    @Test
    public void aFeedThatIsNotXmlShowsItsToastAndTheListStaysUsable() throws Exception {
        serveInstead("updates.xml", "This is not a feed.");
        RSSActivityBase updates = openList("Updates");
        runStartedFetch();
        // Plain text is reported with the parse-error string, not the connection error.
        assertEquals(updates.getString(R.string.error_parsing_xml), ShadowToast.getTextOfLatestToast());

        // Serves the shipped folder again in place of the one with the broken file.
        FeedHost.serve(8765, FEEDS);
        shadowOf(updates).clickMenuItem(R.id.refresh);
        runStartedFetch();
        assertEquals(3, titlesShown(updates, 3).size());
    }

    @Test
    public void aFeedCutOffInTheMiddleShowsTheParseErrorToastAndKeepsTheItems() throws Exception {
        RSSActivityBase screen = openList("Updates");
        runStartedFetch();
        assertEquals(3, titlesShown(screen, 3).size());

        String updates = shipped("updates.xml");
        // Cuts the file just before its first closing entry tag, so the document ends inside an
        // element.
        serveInstead("updates.xml", updates.substring(0, updates.indexOf("</entry>")));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runStartedFetch();
        assertEquals(screen.getString(R.string.error_parsing_xml), ShadowToast.getTextOfLatestToast());
        Thread.sleep(200); // the list reloads once the fetch is done
        // The three items from the earlier fetch remain, so a failed parse does not empty the
        // list.
        assertEquals(3, titlesShown(screen, 3).size());
    }
}
