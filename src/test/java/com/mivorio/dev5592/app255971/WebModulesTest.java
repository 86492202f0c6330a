/*
 * Opens each web module from the home screen and checks the screen's WebViewClient, menu, dialogs
 * and download listener by calling them directly and reading what the shadow WebView was told to
 * load. openModule starts whatever activity the home screen's intent names; pageLoaded records a
 * history entry and then calls onPageStarted and onPageFinished; tap asks shouldOverrideUrlLoading
 * first and loads the URL only when the client declines. Tests cover the start asset page, the
 * refresh action view, back through history, app links with and without an app to take them, web
 * and other schemes, the retry dialog after a main-frame error, downloads and the page kept across
 * recreation.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * The web modules, each opened from the home screen. Robolectric's WebView loads nothing, so the
 * tests play the WebView's part: they call the screen's own WebViewClient as a WebView would and
 * read what the screen asked the WebView to load.
 */
@RunWith(RobolectricTestRunner.class)
public class WebModulesTest {

    /** Opens the module with the title on the home screen and starts the screen it asks for. */
    private static ActivityController<? extends Activity> openModule(String title) throws Exception {
        Activity home = AppStartTest.startApp();
        AppStartTest.open(home, title);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The class comes from the intent's component name, so each module's own activity is built
        // without the test naming it.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        // above the home screen in its task, as on a device
        shadowOf(controller.get()).setIsTaskRoot(false);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /** What a WebView does once it has loaded a page: a history entry, page started, finished. */
    private static void pageLoaded(WebView view, String url) {
        // The entry is pushed before the callbacks, so the WebView's history already holds the
        // page when back navigation or canGoBack reads it later.
        shadowOf(view).pushEntryToHistory(url);
        client(view).onPageStarted(view, url, null);
        client(view).onPageFinished(view, url);
    }

    /** A tap on a link: loaded in the WebView unless the client takes it; true when it took it. */
    private static boolean tap(WebView view, String url) {
        // A true answer means the client handled the link itself, for example by starting another
        // app, and the WebView loads nothing.
        if (client(view).shouldOverrideUrlLoading(view, request(url))) {
            return true;
        }
        view.loadUrl(url);
        pageLoaded(view, url);
        return false;
    }

    /**
     * Both requests in the error test come from here and are main-frame, so only the URL tells the
     * failing page apart from its failing image.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * Host-lookup error code with a disconnected description, the form a failed load takes when
     * offline.
     */
    private static WebResourceError offline() {
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_INTERNET_DISCONNECTED";
            }
        };
    }

    private static void pressBack(Activity screen) {
        // Both key events are sent, as a real press gives both, and the main looper then runs
        // anything the screen posted.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The screen loads its start page, the setting, which is a page shipped in the assets. */
    private static void assertStartPage(String title, String module) throws Exception {
        Activity screen = openModule(title).get();
        String start = "file:///android_asset/" + module + "/index.html";
        assertEquals(start, shadowOf(webView(screen)).getLastLoadedUrl());
        // The path is relative to the working directory of the test run, the module root.
        assertTrue(new File("src/main/assets/" + module + "/index.html").isFile());
        assertEquals(title, screen.getTitle().toString());
    }

    @Test
    public void websiteLoadsItsStartPage() throws Exception {
        assertStartPage("Website", "Website130011");
    }

    @Test
    public void shopLoadsItsStartPage() throws Exception {
        assertStartPage("Shop", "Website136287");
    }

    @Test
    public void aboutLoadsItsStartPage() throws Exception {
        assertStartPage("About", "Custompage93832");
    }

    @Test
    public void refreshShowsWhileAPageLoadsAndReloadsTheCurrentPage() throws Exception {
        Website130011 screen = (Website130011) openModule("Website").get();
        WebView view = webView(screen);
        pageLoaded(view, "file:///android_asset/Website130011/index.html");
        MenuItem refresh = screen.refreshItem;
        // After onPageFinished the refresh item's action view is collapsed.
        assertFalse(refresh.isActionViewExpanded());

        // a page the WebView goes to by itself (a script, a redirect)
        String more = "file:///android_asset/Website130011/more.html";
        // Only client callbacks run here, no loadUrl, so the refresh below can take this URL only
        // from the page last started, not from the last loaded URL.
        client(view).onPageStarted(view, more, null);
        assertTrue(refresh.isActionViewExpanded());
        client(view).onPageFinished(view, more);
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(more, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughThePageHistoryBeforeLeaving() throws Exception {
        Activity screen = openModule("Shop").get();
        WebView view = webView(screen);
        String start = "file:///android_asset/Website136287/index.html";
        pageLoaded(view, start);
        assertFalse(tap(view, "file:///android_asset/Website136287/more.html"));

        // The first back press goes back to the start page inside the WebView, and the screen
        // stays open.
        pressBack(screen);
        assertEquals(start, view.getOriginalUrl());
        assertFalse(screen.isFinishing());

        // With no history left, back finishes the activity.
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void appLinksStartTheirAppAndAToastSaysWhenNoneTakesThem() throws Exception {
        Activity screen = openModule("Website").get();
        WebView view = webView(screen);

        assertTrue(tap(view, "tel:+15550100"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        assertTrue(tap(view, "sms:+15550100?body=Hello"));
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The data keeps only the number; the body query moves into the sms_body extra.
        assertEquals("sms:+15550100", sms.getDataString());
        assertEquals("Hello", sms.getStringExtra("sms_body"));

        for (String link : new String[] { "mailto:contact@example.com", "geo:0,0?q=1+Main+Street", "market://details?id=x" }) {
            assertTrue(tap(view, link));
            Intent viewIntent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
            assertEquals(link, viewIntent.getDataString());
        }

        // no app on the device takes any of them
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] toasts = {
            { "tel:+15550100", "No dialer is available" },
            { "sms:+15550100", "No app found to open the link" },
            { "mailto:contact@example.com", "No email app is set up" },
            { "geo:0,0?q=1+Main+Street", "No app found to open the map location" },
            { "market://details?id=x", "No app found to open the store link" },
            { "mivorio://home", "Failed to open home" },
        };
        // Each link still counts as handled, and none of them starts an activity.
        for (String[] linkAndToast : toasts) {
            assertTrue(tap(view, linkAndToast[0]));
            assertEquals(linkAndToast[1], ShadowToast.getTextOfLatestToast());
        }
        assertNull(nextStarted());
    }

    @Test
    public void webLinksStayInTheWebViewAndOtherSchemesGoOutOnlyFromTheCustomPage() throws Exception {
        WebView website = webView(openModule("Website").get());
        assertFalse(tap(website, "https://example.com/"));
        assertEquals("https://example.com/", shadowOf(website).getLastLoadedUrl());
        // On Website an unknown scheme is not taken by the client and starts nothing.
        assertFalse(tap(website, "whatsapp://send?text=Hello"));
        assertNull(nextStarted());

        // launchExternalApps: what the WebView cannot show goes to a browser, sms: links too
        WebView custom = webView(openModule("About").get());
        assertFalse(tap(custom, "https://example.com/"));
        // Both are taken and sent out as browsable VIEW intents with the link unchanged.
        for (String link : new String[] { "whatsapp://send?text=Hello", "sms:+15550100" }) {
            assertTrue(tap(custom, link));
            Intent browser = nextStarted();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(link, browser.getDataString());
        }
    }

    @Test
    public void aFailedLoadShowsTheRetryDialogAndRetryReloads() throws Exception {
        Activity screen = openModule("About").get();
        WebView view = webView(screen);
        pageLoaded(view, "file:///android_asset/Custompage93832/index.html");
        String page = "https://example.com/";
        client(view).onPageStarted(view, page, null);

        // a failing image of the page is not the page
        client(view).onReceivedError(view, request("https://example.com/logo.png"), offline());
        assertNull(ShadowDialog.getLatestDialog());

        client(view).onReceivedError(view, request(page), offline());
        // The failed page is replaced by about:blank before the retry dialog shows.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button reloads the page that failed, not about:blank.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aDownloadLinkIsHandedOn() throws Exception {
        WebView view = webView(openModule("Shop").get());
        String url = "https://example.com/brochure.pdf";
        // The arguments are URL, user agent, content disposition, MIME type and content length.
        shadowOf(view).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 1024);
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(url, download.getDataString());
        // The MIME type given to the listener becomes the intent's type.
        assertEquals("application/pdf", download.getType());
    }

    @Test
    public void thePageSurvivesRecreation() throws Exception {
        ActivityController<? extends Activity> controller = openModule("Website");
        WebView view = webView(controller.get());
        pageLoaded(view, "file:///android_asset/Website130011/index.html");
        String more = "file:///android_asset/Website130011/more.html";
        tap(view, more);

        // recreate builds a new activity from the saved state, so a new WebView must come back at
        // the more page with back history.
        controller.recreate();
        WebView restored = webView(controller.get());
        assertTrue(restored != view);
        assertEquals(more, shadowOf(restored).getLastLoadedUrl());
        assertTrue(restored.canGoBack());
    }
}
