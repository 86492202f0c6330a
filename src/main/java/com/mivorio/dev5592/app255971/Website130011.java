/*
 * Shows one web page in a WebView inside the app's toolbar activity. The first page comes from an
 * asset path named by the launching intent, from saved state, or from a URL in resources.
 * PageViewClient decides for each navigation whether the WebView loads it or whether it goes to
 * another app through an intent, and it remembers the last address so that a later about:blank
 * load can be sent back to it. ChromeClient holds each geolocation prompt in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it under request code 1. Page start and
 * finish events drive the loading flag and the refresh item, and currentUrl feeds both refresh and
 * the offline dialog's retry.
 */
package com.mivorio.dev5592.app255971;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Website130011 extends MivorioActivity {

	/**
	 * Shared by every instance; only isParentReachable consults it.
	 */
	private static ThemeChecker themeChecker = new ThemeChecker();

	/**
	 * Set in onCreate; onRenderProcessGone destroys it and sets it to null, which is why several
	 * methods check for null first.
	 */
	WebView webView;

	/**
	 * Null until onCreateOptionsMenu runs, so the refresh helpers check it before use.
	 */
	MenuItem refreshItem;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeId only while it is still
	 * -1.
	 */
	int themeId = -1;

	private int savedId = -1;

	/**
	 * Never set to true in this class, so handleUrlLoad always takes the sms branch and the
	 * in-WebView branch, not the rewrite-and-open-in-browser branch.
	 */
	private boolean externalSchemesEnabled = false;

	/**
	 * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
	 * restart the refresh animation.
	 */
	private boolean loading = false;

	/**
	 * Never set to true here, so onCreate leaves WebView geolocation off and ChromeClient denies
	 * every prompt at once.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * One switch for the five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Last non-blank URL that began loading; error filtering, refresh and retry all use it.
	 */
	private String currentUrl;

	/**
	 * True between onResume and onPause; the error dialog is shown only while it is true.
	 */
	private boolean resumed;

	/**
	 * Pending answer for the page's location prompt, kept across the permission request and
	 * cleared once onRequestPermissionsResult invokes it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;

	private String geoOrigin = null;

	/**
	 * Both permissions are requested together, and the prompt is granted only if every result
	 * comes back granted.
	 */
	private static String[] locationPermissions = new String[]
	{
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String methodName) {
		// A null webView makes this a no-op. A method that cannot be found, or one that throws, is
		// silently ignored.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			}
		}
	}

	final class ChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, the else branch denies the origin without asking for any
			// permission.
			if (geolocationEnabled) {
				// Both permissions must already be granted for an immediate yes; the false third
				// argument asks the WebView not to remember the decision.
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website130011.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&& (android.support.v4.content.ContextCompat.checkSelfPermission(Website130011.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// Kept until the permission request is answered
					geoCallback = callback;
					geoOrigin = origin;
					// If either permission was declined before, a message is shown first and the
					// request is made only from its positive button; otherwise the request is made
					// straight away.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website130011.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Website130011.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						final String message = getString(R.string.location_permission_request);
						// One listener serves both buttons: positive starts the request, negative
						// denies through the stored callback.
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website130011.this, locationPermissions, 1);
										break;
									case Dialog.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						// Dismissing without pressing a button also denies, so the page still gets
						// an answer.
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Website130011.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create().show();
					} else {
						// Request code 1 is what onRequestPermissionsResult matches to resume the
						// stored callback.
						ActivityCompat.requestPermissions(Website130011.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
			long estimatedDatabaseSize, long totalQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size and ignores quota and totalQuota; for example, an
			// estimate of 3 MB gives a 6 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}
	}

	final class PageViewClient extends WebViewClient {

		/**
		 * Last address handled, whether loaded here or sent to another app; the about:blank branch
		 * of handleUrlLoad reloads it or dispatches it again.
		 */
		String lastUrl = "";

		private void showErrorDialog(final WebView view, String pageUrl) {
			// Only a failure of the page currently shown counts; failing subresources with other
			// URLs are ignored. Loading about:blank hides the error page, and onPageFinished then
			// clears history so that back skips the failed entry.
			if ((currentUrl != null) && (currentUrl.equals(pageUrl))) {
				view.loadUrl("about:blank");

				// The dialog is skipped while the activity is paused or finishing.
				if (resumed && (!Website130011.this.isFinishing())) {
					android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(Website130011.this);
					dlgAlert.setTitle("No Internet connection");
					dlgAlert.setMessage("Please check your connection and try again.");
					dlgAlert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// currentUrl still names the failed page, because onPageStarted does
							// not record about:blank.
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					dlgAlert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int which) {
								dialog.dismiss();
							}
						});
					dlgAlert.create().show();
				}
			}
		}

		private boolean openExternalUri(Uri uri, String scheme) {
			// Recorded before the attempt, so even a failed hand-off is what a later about:blank
			// load sends out again. The boolean result is ignored by its caller here.
			lastUrl = uri.toString();
			try {
				startActivity(BrowserLauncher.createIntent(uri, scheme));
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		private boolean launchIntent(String intentAction, Uri uri, int errorResourceID) {
			lastUrl = uri.toString();
			try {
				startActivity(new Intent(intentAction, uri));
				return true;
			} catch (Exception ex) {
				// An errorResourceID of 0 means a failure shows no toast.
				if (errorResourceID != 0) {
					Toast.makeText(getApplicationContext(), errorResourceID, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * Returns true when the navigation is consumed here (sent to an app, reported with a
		 * toast, or dispatched again) and false to let the WebView load it. Special schemes are
		 * checked first, then tel, sms and smsto, mailto, geo, market and one more app scheme.
		 * Anything else falls to the last branch.
		 */
		private boolean handleUrlLoad(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			final String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				// The navigation is consumed even when no app opens it; the user only sees a toast
				// naming the host.
				if (!BrowserLauncher.openAppLink(Website130011.this, uri)) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
						.show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The dialer receives only the path part of the tel URI, after it passes through
				// UrlRewriter.
				launchIntent(Intent.ACTION_DIAL, UrlRewriter.rewrite(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(UrlRewriter.rewrite(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UrlRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UrlRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UrlRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UrlRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else {
				if (externalSchemesEnabled) {
					String rewritten = null;
					Uri rewrittenUri = null;
					try {
						// Schemes the WebView supports load in place; all others are rewritten and
						// opened in an external browser.
						if (UriUtils.isWebUrl(uri)) {
							lastUrl = url;
							return false;
						}

						rewrittenUri = UrlRewriter.rewriteForBrowser(uri);
						rewritten = rewrittenUri.toString();
						try {
							BrowserLauncher.openInBrowser(view.getContext(), rewritten);
						} catch (ActivityNotFoundException nfe) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						// Still consumed when no browser is found; the toast is the only feedback.
						lastUrl = rewritten;
						return true;
					} catch (Exception ex) {
					}

					// Reached only when something in the try block threw other than
					// ActivityNotFoundException from openInBrowser. The host in the message comes
					// from the original URI if it is supported, otherwise from the rewritten URI
					// if rewriting got that far.
					String errorMessage;
					if (UriUtils.isWebUrl(uri)) {
						errorMessage = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri)));
					} else if (rewrittenUri != null) {
						errorMessage = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(rewrittenUri));
						Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
						lastUrl = rewritten;
						return true;
					} else {
						errorMessage = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
					}
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				} else {
					// The asset webkit folder URL is allowed to load unchanged.
					if ("file:///android_asset/webkit/".equals(url)) {
						return false;
					} else if ("about:blank".equalsIgnoreCase(url)) {
						// Re-dispatch the last address if an app handles it, otherwise load it again
						Uri sourceUri = Uri.parse(lastUrl);
						boolean isSpecial = false;
						if (sourceUri != null) {
							String sourceScheme = sourceUri.getScheme();
							// The same schemes handled above, so an address that belongs to an app
							// is routed to that app again rather than loaded in the WebView.
							isSpecial = "mivorio".equals(sourceScheme) || "tel".equals(sourceScheme) || "mailto".equals(sourceScheme) || "geo".equals(sourceScheme) || "market".equals(sourceScheme) || "vnd.youtube".equals(sourceScheme) || "sms".equals(sourceScheme) || "smsto".equals(sourceScheme);
						}
						if (isSpecial) {
							handleUrlLoad(view, sourceUri);
						} else {
							view.loadUrl(lastUrl);
						}
						return true;
					} else {
						// Ordinary pages load in the WebView and become the new lastUrl.
						lastUrl = url;
						return false;
					}

				}

			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state and writes cookies out through CookieSyncManager.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history while on the blank page means back does not return to the page that
			// failed.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Blank loads leave currentUrl alone, so refresh and retry keep pointing at the real
			// page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
			WebResourceError error) {
			error.getErrorCode();
			// Both onReceivedError versions end in showErrorDialog; the currentUrl check in there
			// filters out failures of subresources.
			showErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true keeps the app process alive after the renderer dies, but the dead
			// WebView must be destroyed and never used again, so the field is set to null.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
			String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
			WebResourceRequest request) {
			return handleUrlLoad(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything and stored as lastUrl.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}
			return handleUrlLoad(view, Uri.parse(url));
		}
	}

	@SuppressLint({ "ClickableViewAccessibility", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

		setToolbarTitle(R.string.Website130011_activity_title);

		// Must run before onResume and onPageFinished call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		// Both clients are attached before the first loadUrl below, so the very first navigation
		// already passes through them.
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps web databases in this app's own databases folder.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download opens in whatever app handles its URL and MIME type; if none does, the URL
		// goes to a browser.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, long contentLength) {
				Intent destination = new Intent(Intent.ACTION_VIEW);
				destination.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(destination);
				} catch (ActivityNotFoundException noBrowserException) {
					BrowserLauncher.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String initialPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			initialPage = intent.getStringExtra("com.mivorio.dev5592.app255971.NAVIGATION_PAGE");
		}

		if ((initialPage != null) && (!initialPage.equals(""))) {
			webView.loadUrl("file:///android_asset/Website130011" + initialPage);
		} else {
			// Saved state is restored only when the intent names no page.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website130011_webview_content));
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be built after a load has already started, so the animation is restarted
		// here.
		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back moves through the WebView's history first and leaves the activity only when
			// there is none.
			if ((webView != null) && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// After an error currentUrl still holds the failed page, so refresh retries it;
				// reload is used only if no page has started yet.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing and marks the activity paused so error dialogs
		// are held back.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here; every other result goes to
		// super.
		if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
			boolean allGranted = true;
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			} else {
				// An empty result array counts as a denial.
				allGranted = false;
			}

			geoCallback.invoke(geoOrigin, allGranted, false);
			// Cleared so that a later code-1 result with no pending prompt goes to super.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (webView != null) {
			// Saves the WebView's history into the bundle that onCreate later passes to
			// restoreState.
			webView.saveState(savedInstanceState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	protected void setContentView() {
		// This layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	protected final void startRefreshAnimation() {
		// Called from onPageStarted and onCreateOptionsMenu; does nothing until the menu exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website130011_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// True only when themeChecker reports the "material" theme for this activity.
		return themeChecker.matchesTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
