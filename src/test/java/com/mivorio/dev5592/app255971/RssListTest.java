package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The feed lists' jobs, each from the home screen, against the feeds of stubs/feeds/rss served on
 * port 8765 as the settings say.
 */
@RunWith(RobolectricTestRunner.class)
public class RssListTest {

    static final File FEEDS = new File("stubs/feeds/rss");

    @Before
    public void serveFeeds() throws Exception {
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
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the fetch that the screen started, as the service's worker thread would. */
    static void runStartedFetch() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RssService.class.getName(), started.getComponent().getClassName());
        ServiceController<RssService> service = Robolectric.buildService(RssService.class, started).create();
        service.get().onHandleIntent(started);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles the list shows once its loader has delivered the expected number of rows. */
    static List<String> titlesShown(RSSActivityBase screen, int expected) throws InterruptedException {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        FeedAdapter adapter = (FeedAdapter) recycler.getAdapter();
        for (int i = 0; i < 500 && adapter.getItemCount() != expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FeedAdapter.ViewHolder holder = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(holder, i);
            titles.add(holder.title.getText().toString());
        }
        return titles;
    }

    @Test
    public void eachListShowsTheItemsOfItsFeed() throws Exception {
        RSSActivityBase news = openList("News");
        runStartedFetch();
        assertEquals(Arrays.asList("New library opens", "Bridge works end", "Market moves to the square",
                "Snow expected this weekend"), titlesShown(news, 4));
    }
}
