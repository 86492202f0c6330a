/*
 * Shows one WebView screen that starts from a bundled asset page, from saved state, or from a
 * configured start URL, and sends links and downloads the WebView should not show itself to other
 * apps. PageClient routes every navigation through handleUrl, keeps lastUrl for refresh and retry,
 * replaces failed pages with about:blank and offers a retry dialog. ChromeClient answers database
 * quota and geolocation prompts. A geolocation prompt waiting on runtime permissions is held in
 * pendingGeoCallback and pendingOrigin until onRequestPermissionsResult answers request code 1.
 * The loading flag and refreshItem keep the toolbar refresh item in step with page loads, whether
 * the page starts loading before or after the menu is built.
 */
package com.mivorio.dev5592.app255971;

import android.Manifest;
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

public class Website136287 extends MivorioActivity {
    /**
     * Shared across instances and used only by isParentReachable, which checks the current theme
     * against "material".
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();


    MenuItem refreshItem;
    /**
     * Stays -1 until onCreate fills it from AppUtils; the -1 check keeps any value already set.
     */
    int themeId = -1;
    private int cachedId = -1;
    WebView webView;
    /**
     * No shown code sets this to true, so the openExternally branch of handleUrl is not reached
     * and sms/smsto links take the in-app intent path.
     */
    private boolean openExternally = false;
    /**
     * URL of the last page that started loading, other than about:blank; refresh and retryIfFailed
     * both rely on it still naming the failed page after the blank page replaces it.
     */
    private String lastUrl;

    /**
     * True only between onResume and onPause; the retry dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
     * can still show the refresh indicator.
     */
    private boolean loading = false;
    /**
     * While false, the WebView's geolocation setting stays off and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Holds one outstanding geolocation prompt at a time; a newer prompt overwrites the older one
     * before it is answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingOrigin = null;


    /**
     * Finds a public no-argument WebView method by name through reflection and calls it. Does
     * nothing when webView is null, for example after the render process is gone. A missing method
     * or a failure inside the call is swallowed.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore methods that aren't implemented in base WebView...
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem; the loading flag covers a
     * load that starts earlier.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website136287_activity_title);
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The -1 guard means a themeId assigned before onCreate is kept.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.Website136287_activity_title);
        // Must run before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) this.findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl, so the very first navigation already goes
        // through PageClient and ChromeClient.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g.
        // "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        android.webkit.CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies exist only from API 21, so older devices skip
        // them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives all five zoom settings together; on-screen zoom buttons stay hidden even
        // when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands the download URL and its mimetype to any app that handles ACTION_VIEW; when no app
        // matches, BrowserLauncher opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    BrowserLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });


        // The start page is chosen in this order: navigation extra, then saved state, then the
        // default resource.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev5592.app255971.NAVIGATION_PAGE");
        }

        if ((page != null) && (!page.equals(""))) {
            webView.loadUrl("file:///android_asset/Website136287" + page);
        } else if (savedInstanceState != null) {
            // Restores the back/forward list written by onSaveInstanceState, but only when no page
            // extra was given.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website136287_webview_content));
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing together, then clears resumed so no retry dialog
        // opens while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing, then allows retry dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the bundle that onCreate reads back.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history; the activity handles it only when there is
        // nothing to go back to. onPageFinished clears history after about:blank, so the blank
        // page is never a back target.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                if (webView != null) {
                    // lastUrl is used rather than reload() because after a failure the WebView is
                    // showing about:blank, which reload() would simply load again.
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Stored so later page events can update the refresh item.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a stored callback and origin is handled here; every other
        // result goes to the superclass.
        if (((requestCode == 1) && (pendingGeoCallback != null)) && (pendingOrigin != null)) {
            boolean allGranted = true;
            // An empty result array, as when the request was interrupted, counts as a denial.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            // retain is false, so the WebView asks again on the next prompt; the fields are
            // cleared so later results fall through to the superclass.
            pendingGeoCallback.invoke(pendingOrigin, allGranted, false);
            pendingGeoCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final class PageClient extends WebViewClient {
        /**
         * Last URL that handleUrl accepted or handed to another app. The about:blank branch
         * reopens it after a failure. Starts empty.
         */
        String currentUrl = "";

        /**
         * Acts only when the failing URL is the current page; failures of other resources don't
         * match lastUrl and are ignored. The dialog appears only while the activity is resumed and
         * not finishing.
         */
        private void retryIfFailed(final WebView view, String url) {
            if ((lastUrl != null) && lastUrl.equals(url)) {
                // Replace the failed page while the user is asked whether to retry it.
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website136287.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    // Retry reads lastUrl when clicked, not when the dialog was built.
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (lastUrl != null) {
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI as currentUrl before trying, so the about:blank recovery can handle it
         * again. Any exception, including no matching app, shows a toast and returns false.
         */
        private boolean openWithIntent(Uri uri, String schemeToAdd) {
            currentUrl = uri.toString();
            try {
                startActivity(BrowserLauncher.createIntent(uri, schemeToAdd));

                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Same pattern for a plain action intent; an errorMessageId of 0 skips the toast.
         */
        private boolean openIntentWithFallback(String type, Uri uri, int errorMessageId) {
            currentUrl = uri.toString();
            try {
                startActivity(new Intent(type, uri));

                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load. The
         * checks run in a fixed order: app URIs, tel, sms/smsto (only while not opening
         * externally), mailto, geo, market, vnd.youtube, then external opening, the webkit asset
         * folder, about:blank and plain loading. Each special scheme returns true even if no app
         * could open it, so the WebView never tries to render it.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String origUrl = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!BrowserLauncher.openAppLink(Website136287.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The URI is first converted to a dial URI; ACTION_DIAL opens the dialer without
                // placing the call.
                uri = UrlRewriter.rewrite(UriUtils.toDialUri(uri), 5432);
                openIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);

                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UrlRewriter.rewrite(uri, 5432);
                openWithIntent(uri, scheme);

                return true;
            } else if ("mailto".equals(scheme)) {
                uri = UrlRewriter.rewrite(uri, 5418);
                openIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);

                return true;
            } else if ("geo".equals(scheme)) {
                uri = UrlRewriter.rewrite(uri, 5418);
                openIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);

                return true;
            } else if ("market".equals(scheme)) {
                uri = UrlRewriter.rewrite(uri, 5432);
                openIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);

                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UrlRewriter.rewrite(uri, 5383);
                openIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);

                return true;
            } else if (openExternally) {
                Uri externalUri = null;
                String newUrl = null;
                try {
                    // Web URIs stay in the WebView even when links open externally.
                    if (UriUtils.isWebUrl(uri)) {
                        currentUrl = origUrl;
                        return false;
                    } else {
                        externalUri = UrlRewriter.rewriteForBrowser(uri);
                        newUrl = externalUri.toString();

                        try
                        {
                            BrowserLauncher.openInBrowser(view.getContext(), newUrl);
                        }
                        catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        currentUrl = newUrl;
                        return true;
                    }
                } catch (Exception e) {
                    if (UriUtils.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = newUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = origUrl;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(origUrl)) {
                return false;
            } else if("about:blank".equalsIgnoreCase(origUrl)) {
                // This will occur when we have failed to load a different page, usually because of a connection failure.
                // In these cases, we have a current URL here that we should either re-open (if it's normal http content)
                // or handle again (if it's a special URL)...
                uri = Uri.parse(currentUrl);
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                boolean isSpecial = "mivorio".equals(scheme) ||
                        "tel".equals(scheme) ||
                        "mailto".equals(scheme) ||
                        "geo".equals(scheme) ||
                        "market".equals(scheme) ||
                        "vnd.youtube".equals(scheme) ||
                        "sms".equals(scheme) ||
                        "smsto".equals(scheme);

                if (isSpecial) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(currentUrl);
                }
                return true;
            } else {
                // Any other URL is recorded and left to the WebView to load.
                currentUrl = origUrl;
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps lastUrl on the failed page, so refresh and Retry target
            // the real page.
            if (!url.equals("about:blank")) {
                // Remember the page URL for refresh and retry.
                lastUrl = url;
            }

            // The flag is set before showRefreshing so a menu built later also shows the
            // indicator.
            loading = true;
            showRefreshing();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are swallowed; nothing loads.
            if ((url == null) || (url.equals(""))) {
                currentUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        /**
         * On API 24 and above the WebView calls this overload, which uses the same routing.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies once the page has finished.
            CookieSyncManager.getInstance().sync();

            // Because the history is cleared, Back does not return to the blank page that replaced
            // a failed load.
            if (url.equals("about:blank")) {
                // If we loaded the about:blank page, we need to reset our history to clear it.
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older-API error callback; routes to the same retry check.
            retryIfFailed(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This is called for subresources too, but retryIfFailed ignores any URL that isn't
            // lastUrl.
            retryIfFailed(view, request.getUrl().toString());
        }

        /**
         * No per-resource handling; the superclass result for shouldInterceptRequest lets every
         * request load normally.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Destroys and drops the WebView; returning true reports the crash as handled. Code that
         * checks webView for null then skips its work.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Always grants twice the estimate, e.g. an estimatedSize of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Permission is granted at once only when both fine and coarse location are
                // already granted.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website136287.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Website136287.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, because the answer arrives later in
                    // onRequestPermissionsResult or in the dialog listeners.
                    pendingGeoCallback = callback;
                    pendingOrigin = origin;

                    // When no rationale is needed, the permissions are requested straight away;
                    // otherwise an explanatory dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website136287.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website136287.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website136287.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        // One listener serves both buttons; which tells them apart. Positive
                        // requests the permissions, negative denies the prompt.
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website136287.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog counts as a denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Website136287.this)).setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                // With geolocation disabled every origin is denied, and retain is false so nothing
                // is remembered.
                callback.invoke(origin, false, false);
            }
        }
    }
}
