/*
 * Shows one web page inside the app and keeps its WebView wired to the activity lifecycle.
 * onCreate configures the WebView, then loads a bundled asset named by the launching intent, the
 * saved WebView state, or the start page from a string resource. ChromeWebClient answers database
 * quota and geolocation prompts; a geolocation prompt that needs runtime permission is parked in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it.
 * PageWebViewClient sends each navigation either to the WebView or to another app, tracks
 * currentUrl, lastUrl and loading, and answers a failed load of the current page by blanking it
 * and offering a retry dialog.
 */
package com.mivorio.dev5592.app255971;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage93832 extends MivorioActivity {
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches; location
     * is allowed only when every entry comes back granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Created once in the static initializer and shared by all instances; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ThemeChecker themeChecker;
    /**
     * -1 means not yet resolved; onCreate fills it in from AppUtils on first creation.
     */
    int themeId;
    WebView webView;
    MenuItem refreshItem;
    /**
     * True only between onResume and onPause; showRetryDialog shows nothing while this is false.
     */
    private boolean resumed;
    /**
     * Last page URL other than about:blank that began loading; refresh and retry reload this
     * instead of the blank error page.
     */
    private String currentUrl;
    private int requestCode;
    /**
     * When true, links with unmatched non-web schemes are handed to a browser; when false they
     * stay in the WebView, and about:blank replays lastUrl.
     */
    private boolean launchExternalApps;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can still apply the
     * loading update to the refresh item.
     */
    private boolean loading;
    private boolean geolocationEnabled;
    private boolean zoomEnabled;
    /**
     * Held while a permission request or rationale dialog is open and cleared once
     * onRequestPermissionsResult answers the page.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;

    /**
     * Defaults: zoom on, geolocation off, external apps on, no pending geolocation prompt.
     */
    public Custompage93832() {
        themeId = -1;
        requestCode = -1;
        launchExternalApps = true;
        loading = false;
        geolocationEnabled = false;
        zoomEnabled = true;
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    static {
        themeChecker = new MivorioActivity.ThemeChecker();
    }


    /**
     * onPageStarted may run before the menu exists, when refreshItem is still null, so the loading
     * update is applied again here once the item is found.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            // webView is null after the render process is gone; the refresh is then consumed with
            // no effect.
            if (this.webView != null) {
                // After an error the view shows about:blank, so reload() would reload the blank
                // page; loading currentUrl retries the page that failed.
                if (this.currentUrl != null) {
                    this.webView.loadUrl(this.currentUrl);
                } else {
                    this.webView.reload();
                }
            }

            return true;
        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage93832_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved only once, so a theme id already set is kept.
        if (this.themeId == -1) {
            this.themeId = AppUtils.getThemeId(this);
        }

        this.setToolbarTitle(R.string.Custompage93832_activity_title);
        // Must run before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance(), which fails if no instance was created.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Custompage93832.ChromeWebClient());
        // geolocationEnabled starts false, so location stays off unless that field is changed
        // before this point.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new Custompage93832.PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Keeps the WebView database under the app's own data directory for its package.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookie settings exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives pinch zoom, overview mode and wide viewport together, while the
        // on-screen zoom buttons are always hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Each download goes to whatever app handles the URL and MIME type; if none matches, the
        // URL alone is opened through BrowserLauncher.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent browserIntent = new Intent("android.intent.action.VIEW");
                browserIntent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Custompage93832.this.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    BrowserLauncher.openInBrowser(Custompage93832.this.webView.getContext(), url);
                }

            }
        });
        String url = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev5592.app255971.NAVIGATION_PAGE");
        }

        // A missing or empty extra falls back to the saved WebView state when the activity is
        // recreated, else to the start content string.
        if (url != null && !url.equals("")) {
            this.webView.loadUrl("file:///android_asset/Custompage93832" + url);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Custompage93832_webview_content));
        }

        // onDelayedAdLoad repeats this same call for the same layout and placement.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key steps back through the WebView history first and leaves the activity only
     * when there is none.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Pauses the WebView by reflection, stops cookie syncing, and clears resumed so error dialogs
     * are not shown while paused.
     */
    public void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    /**
     * Handles code 1 only while a geolocation prompt is pending. An empty grantResults counts as
     * denial, and any non-granted entry denies, so [0, -1] gives false.
     */
    public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults) {
        if (permissionRequestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean allowed = true;
            if (grantResults.length > 0) {
                int count = grantResults.length;

                for (int index = 0; index < count; ++index) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }

            // retain is false, so the WebView asks again next time. Clearing the fields afterwards
            // sends later code-1 results to super.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
        }

    }

    /**
     * Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
     * again.
     */
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * Saves the WebView back/forward state that onCreate restores when no page extra is given;
     * nothing is saved once webView is null.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            this.webView.saveState(outState);
        }

    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen is reachable only when ThemeChecker matches the "material" theme.
     */
    protected boolean isParentReachable() {
        return themeChecker.matchesTheme(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    // Calls a WebView lifecycle method by reflection; failures are ignored.
    private void invokeWebViewMethod(String methodName) {
        // The method is looked up by name on every call, so only public no-argument WebView
        // methods work; if it is not found, the call does nothing.
        if (this.webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }

    }

    /**
     * Set on the WebView in onCreate; its prompts reach back into the activity's geolocation
     * fields.
     */
    final class ChromeWebClient extends WebChromeClient {
        private ChromeWebClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        /**
         * Denies at once when geolocation is off and allows at once when both permissions are
         * held; otherwise it parks the prompt and asks the user, with retain false on every
         * answer.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (Custompage93832.this.geolocationEnabled) {
                // Either permission not granted sends the prompt down the runtime permission
                // path.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage93832.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || android.support.v4.content.ContextCompat.checkSelfPermission(Custompage93832.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    Custompage93832.this.pendingGeoCallback = callback;
                    Custompage93832.this.pendingGeoOrigin = origin;
                    // When no rationale is needed for either permission, the system request is
                    // made directly; otherwise an explanation dialog goes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage93832.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage93832.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Custompage93832.this, locationPermissions, 1);
                    } else {
                        String msg = Custompage93832.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // The negative button denies the page, and the positive one asks
                                // the system; that answer arrives in onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Custompage93832.this.pendingGeoCallback.invoke(Custompage93832.this.pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage93832.this, locationPermissions, 1);
                                }

                            }
                        };
                        // Dismissing the dialog denies the page, as the negative button does.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                Custompage93832.this.pendingGeoCallback.invoke(Custompage93832.this.pendingGeoOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Custompage93832.this)).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Every navigation goes through handleUrl, which returns false to let the WebView load and
     * true when the link is handled elsewhere. lastUrl records the last URL handed off or allowed.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Starts empty; it is updated on nearly every handled navigation and replayed when the
         * page navigates to about:blank.
         */
        String lastUrl;

        private PageWebViewClient() {
            this.lastUrl = "";
        }

        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return this.handleUrl(webView, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
            // A null or empty URL is recorded in lastUrl and blocked.
            if (urlString != null && !urlString.equals("")) {
                return this.handleUrl(webView, Uri.parse(urlString));
            } else {
                this.lastUrl = urlString;
                return true;
            }
        }

        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            this.showRetryDialog(webView, request.getUrl().toString());
        }

        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            this.showRetryDialog(webView, failingUrl);
        }

        /**
         * Returning true keeps the app process alive after the renderer dies; the view is
         * destroyed and the field set to null, which the refresh handler, invokeWebViewMethod and
         * onSaveInstanceState check for.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Custompage93832.this.webView != null) {
                Custompage93832.this.webView.destroy();
                Custompage93832.this.webView = null;
            }

            return true;
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Ends the loading state, syncs cookies, and removes the blank error page from history so
         * the back key does not land on it.
         */
        public final void onPageFinished(WebView webView, String url) {
            Custompage93832.this.loading = false;
            if (Custompage93832.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage93832.this.refreshItem);
            }

            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }

        }

        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // about:blank is skipped so currentUrl keeps the failed page for refresh and retry.
            if (!url.equals("about:blank")) {
                Custompage93832.this.currentUrl = url;
            }

            Custompage93832.this.loading = true;
            Custompage93832.this.updateRefreshItem();
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records lastUrl before launching so an about:blank replay targets it; any launch
         * exception returns false and shows toastMsg unless it is 0. handleUrl ignores the result.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int toastMsg) {
            this.lastUrl = uri.toString();
            boolean started = true;

            try {
                Custompage93832.this.startActivity(new Intent(action, uri));
            } catch (Exception e) {
                started = false;
                if (toastMsg != 0) {
                    Toast.makeText(Custompage93832.this.getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
                }
            }

            return started;
        }

        /**
         * Like startIntentWithFallback, but BrowserLauncher builds the intent from the URI and
         * scheme, and any failure shows one fixed message.
         */
        private boolean startUriIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Custompage93832.this.startActivity(BrowserLauncher.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage93832.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * App links are checked first, then the fixed scheme list, then launchExternalApps decides
         * between handing off and loading inside the view.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!BrowserLauncher.openAppLink(Custompage93832.this, uri)) {
                    Toast.makeText(Custompage93832.this.getApplicationContext(), Custompage93832.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else {
                if ("tel".equals(scheme)) {
                    // The number is cleaned and rewritten, then opened in the dialer; ACTION_DIAL
                    // only fills in the number and does not place a call.
                    this.startIntentWithFallback("android.intent.action.DIAL", UrlRewriter.rewrite(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                    return true;
                } else if (!Custompage93832.this.launchExternalApps && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    this.startUriIntent(UrlRewriter.rewrite(uri, 5432), scheme);
                    return true;
                } else if ("mailto".equals(scheme)) {
                    this.startIntentWithFallback("android.intent.action.VIEW", UrlRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    this.startIntentWithFallback("android.intent.action.VIEW", UrlRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    this.startIntentWithFallback("android.intent.action.VIEW", UrlRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    this.startIntentWithFallback("android.intent.action.VIEW", UrlRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else {
                    String browserUrl = null;
                    if (Custompage93832.this.launchExternalApps) {
                        Uri rewrittenUri = null;
                        try {
                            // Web URLs stay in the WebView even when external apps are allowed.
                            if (UriUtils.isWebUrl(uri)) {
                                this.lastUrl = url;
                                return false;
                            }

                            // Other schemes are rewritten for a browser and opened outside; a
                            // missing browser only shows a toast, and the link is still consumed.
                            rewrittenUri = UrlRewriter.rewriteForBrowser(uri);
                            browserUrl = rewrittenUri.toString();

                            try {
                                BrowserLauncher.openInBrowser(webView.getContext(), browserUrl);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Custompage93832.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }

                            this.lastUrl = browserUrl;
                        } catch (Exception e) {
                            if (UriUtils.isWebUrl(uri)) {
                                Toast.makeText(Custompage93832.this.getApplicationContext(), Custompage93832.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                            } else if (rewrittenUri != null) {
                                Toast.makeText(Custompage93832.this.getApplicationContext(), Custompage93832.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(rewrittenUri)), Toast.LENGTH_SHORT).show();
                                this.lastUrl = browserUrl;
                                return true;
                            } else {
                                Toast.makeText(Custompage93832.this.getApplicationContext(), Custompage93832.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            }

                            this.lastUrl = url;
                        }

                        return true;
                    } else if (!"file:///android_asset/webkit/".equals(url)) {
                        // Navigating to about:blank replays lastUrl: if lastUrl has scheme geo,
                        // handleUrl fires the map intent again; an ordinary page URL is loaded
                        // back into the view.
                        if ("about:blank".equalsIgnoreCase(url)) {
                            boolean lastUrlIsSpecial = false;
                            Uri lastUri = Uri.parse(this.lastUrl);
                            if (lastUri != null) {
                                scheme = lastUri.getScheme();
                                lastUrlIsSpecial = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                            }

                            if (lastUrlIsSpecial) {
                                this.handleUrl(webView, lastUri);
                            } else {
                                webView.loadUrl(this.lastUrl);
                            }

                            return true;
                        } else {
                            this.lastUrl = url;
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }

        /**
         * Only a failure of currentUrl counts, so failed subresources with other URLs are ignored.
         * The page is blanked and the dialog shown only while resumed and not finishing; Cancel
         * leaves the blank page.
         */
        private void showRetryDialog(final WebView webView, String failingUrl) {
            if (Custompage93832.this.currentUrl != null && Custompage93832.this.currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                if (Custompage93832.this.resumed && !Custompage93832.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage93832.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    // Reads currentUrl when tapped, not when the dialog was built.
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Custompage93832.this.currentUrl != null) {
                                webView.loadUrl(Custompage93832.this.currentUrl);
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }

            }
        }
    }
}
