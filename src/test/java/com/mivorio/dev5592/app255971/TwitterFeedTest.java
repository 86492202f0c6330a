/*
 * Exercises the Twitter screen opened from the home screen against a local TwitterApiHost on a
 * fixed port, loaded from a JSON file, with tweets added or a rate limit set per test. Every
 * AsyncTask's background work runs on one single-thread executor, so settle waits for all queued
 * loads by waiting for a no-op placed after them, then idles the main looper to deliver their
 * results. Tests read the adapter's tweet ids in display order, newest first, and check the first
 * page, refresh, paging on scroll, the row menu, error toasts and cancellation on pause. tearDown
 * stops the host and shuts the executor down, interrupting any load still running.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The Twitter module from the home screen, against the Twitter API stand-in serving
 * stubs/twitter/tweets.json (five of its six tweets match the search string "mivorio").
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterFeedTest {

    /**
     * Fixed port, which otherErrorsShowTheirMessage stops and serves again to get a fresh server.
     */
    private static final int PORT = 8767;

    /** The tasks' background: one thread, so waiting for a no-op waits for every load before it. */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    private TwitterApiHost api;

    private ActivityController<Twitter14695> controller;

    @Before
    public void setUp() throws Exception {
        // The paused AsyncTask shadow then hands every task's background work to this executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        api = TwitterApiHost.serve(PORT, new File("stubs/twitter/tweets.json"));
    }

    @After
    public void tearDown() {
        TwitterApiHost.stop(PORT);
        background.shutdownNow();
    }

    /** Opens "Twitter" on the home screen and lets its first page load. */
    private Twitter14695 openTwitter() throws Exception {
        Activity home = AppStartTest.startApp();
        AppStartTest.open(home, "Twitter");
        Intent intent = shadowOf(home).getNextStartedActivity();
        // setup drives the activity through create, start, resume and visible, which starts the
        // first load; settle then finishes it.
        controller = Robolectric.buildActivity(Twitter14695.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Waits for the loads started so far, then runs their results on the main thread. */
    private void settle() throws Exception {
        // The no-op can run only after every earlier task, because the executor has one thread;
        // get waits at most 10 seconds.
        background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Long> ids(Twitter14695 screen) {
        List<Long> ids = new ArrayList<>();
        for (Tweet tweet : screen.adapter.tweets) {
            ids.add(tweet.getId());
        }
        return ids;
    }

    /** Twenty matching tweets older than the file's, ids 900 to 919. */
    private void addOlderTweets() {
        for (int i = 0; i < 20; i++) {
            // i from 0 to 19 gives ids 900 to 919 a minute apart, so 919 is the newest of them, at
            // 1700000000000 + 19 * 60000 ms.
            api.add(900 + i, "Old " + i, "old" + i, "An older mivorio tweet " + i, new Date(1700000000000L + i * 60000L));
        }
    }

    /** Long-presses the row and chooses the item of its context menu. */
    private void chooseFromRowMenu(Twitter14695 screen, int row, String item) {
        screen.recyclerView.getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Each list entry is a MenuItem; the one whose title matches is clicked, and if none
        // matches nothing is clicked.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (item.equals(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstPageShowsTheNewestTweetsForTheSearchString() throws Exception {
        addOlderTweets();
        Twitter14695 screen = openTwitter();
        // The first page holds 15 tweets: the file's five matching ones, without 1003, then the
        // ten newest older ones, 919 down to 910.
        assertEquals(Arrays.asList(1006L, 1005L, 1004L, 1002L, 1001L, 919L, 918L, 917L, 916L, 915L, 914L, 913L, 912L, 911L, 910L), ids(screen));
        assertEquals("Mivorio", ((TextView) screen.recyclerView.getChildAt(0).findViewById(R.id.tweet_name)).getText().toString());
        assertEquals("@mivorio", ((TextView) screen.recyclerView.getChildAt(0).findViewById(R.id.tweet_screen_name)).getText().toString());
        assertEquals("Thanks everyone for the feedback! #mivorio", ((TextView) screen.recyclerView.getChildAt(0).findViewById(R.id.tweet_text)).getText().toString());
    }

    @Test
    public void refreshAddsTheNewerTweetsAtTheTop() throws Exception {
        Twitter14695 screen = openTwitter();
        api.add(1007, "Ann Lee", "annlee", "Episode 12 of the mivorio podcast is out", new Date());
        api.add(1008, "Bob Stone", "bobstone", "Nothing to do with it", new Date());
        api.add(1009, "Mivorio", "mivorio", "New events this week", new Date());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        settle();
        // Only 1009 and 1007 contain the search string, so they go on top and 1008 is left out.
        assertEquals(Arrays.asList(1009L, 1007L, 1006L, 1005L, 1004L, 1002L, 1001L), ids(screen));
    }

    @Test
    public void scrollingToTheEndLoadsOlderTweetsBelow() throws Exception {
        addOlderTweets();
        Twitter14695 screen = openTwitter();
        screen.recyclerView.scrollBy(0, 100000);
        settle();
        // The 15 of the first page plus the ten remaining older tweets, 909 to 900, make 25.
        assertEquals(25, screen.adapter.getItemCount());
        assertEquals(Arrays.asList(909L, 908L, 907L, 906L, 905L, 904L, 903L, 902L, 901L, 900L), ids(screen).subList(15, 25));
    }

    @Test
    public void shareGivesNameTextAndScreenName() throws Exception {
        Twitter14695 screen = openTwitter();
        chooseFromRowMenu(screen, 0, "Share");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the name, " -- ", the tweet text, then the screen name with @ in
        // parentheses.
        assertEquals("Mivorio -- Thanks everyone for the feedback! #mivorio (@mivorio)", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void followOpensTheUsersPage() throws Exception {
        Twitter14695 screen = openTwitter();
        chooseFromRowMenu(screen, 1, "Follow");
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page address is the Twitter URL of row 1's screen name.
        assertEquals("https://twitter.com/caradiaz", page.getDataString());
    }

    @Test
    public void rateLimitShowsTheMinutesUntilTheReset() throws Exception {
        // The reset is the current time in whole seconds plus 330 seconds, 5.5 minutes ahead,
        // which the toast must show as 5 minutes.
        api.limitUntil(new Date((System.currentTimeMillis() / 1000 + 330) * 1000));
        Twitter14695 screen = openTwitter();
        assertEquals(screen.getString(R.string.twitter_rate_limit_exceeded_minutes, 5L), ShadowToast.getTextOfLatestToast());
        // A rate-limited load adds no tweets.
        assertEquals(0, screen.adapter.getItemCount());
    }

    @Test
    public void otherErrorsShowTheirMessage() throws Exception {
        Twitter14695 screen = openTwitter();
        // A new server has issued no tokens, so the one the screen keeps is refused.
        TwitterApiHost.stop(PORT);
        TwitterApiHost.serve(PORT, new File("stubs/twitter/tweets.json"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        settle();
        assertEquals("Invalid or expired token.", ShadowToast.getTextOfLatestToast());
        // The failed load has ended: the indicator stops, so a later refresh can start.
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void theStoredRetryTimeHoldsOffTheNextLoad() throws Exception {
        api.limitUntil(new Date((System.currentTimeMillis() / 1000 + 330) * 1000));
        Twitter14695 screen = openTwitter();
        // The server's limit is lifted before the refresh, so the 5-minute toast and empty list
        // that follow can only come from the retry time the screen stored.
        api.limitUntil(new Date(0));
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        settle();
        assertEquals(screen.getString(R.string.twitter_rate_limit_exceeded_minutes, 5L), ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.adapter.getItemCount());
    }

    @Test
    public void leavingTheScreenCancelsTheRunningLoad() throws Exception {
        Twitter14695 screen = openTwitter();
        api.add(1007, "Ann Lee", "annlee", "Episode 12 of the mivorio podcast is out", new Date());
        // The latch blocks the single background thread, so the refresh's load queues behind it
        // and cannot start before the pause.
        CountDownLatch held = new CountDownLatch(1);
        background.submit(() -> {
            held.await();
            return null;
        });
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The pause comes while the load still waits; once released and settled, its result is not
        // shown, so 1007 is absent.
        controller.pause();
        held.countDown();
        settle();
        assertEquals(Arrays.asList(1006L, 1005L, 1004L, 1002L, 1001L), ids(screen));
        // Back on the screen, the cancelled load has ended, so Refresh loads again.
        controller.resume();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        settle();
        assertEquals(Arrays.asList(1007L, 1006L, 1005L, 1004L, 1002L, 1001L), ids(screen));
    }
}
