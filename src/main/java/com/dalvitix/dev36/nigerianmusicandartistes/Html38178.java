/*
 * Hosts a web page inside an AndromoActivity: onCreate configures a WebView, picks the first page
 * to show and attaches two inner clients. WebViewClientImpl tracks the page being shown in
 * currentUrl and the last intercepted link in lastUrl. It hands tel, sms, mailto, geo, market,
 * vnd.youtube and app links to other apps through intents, and replaces a failed main-page load
 * with a blank page and a retry dialog. ChromeClientImpl answers web geolocation prompts, keeping
 * the pending callback and origin in fields until onRequestPermissionsResult delivers the runtime
 * permission outcome. Lifecycle methods pause and resume the WebView and cookie syncing, while the
 * loading flag and refresh menu item keep an action-view indicator in step with page loads.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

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
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html38178 extends AndromoActivity {
	android.webkit.WebView webView;
	/**
	 * URL of the most recent page start other than about:blank; the offline dialog compares
	 * failures against it, and Retry and Refresh reload it, so the blank error page never replaces
	 * it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; showOfflineDialog opens its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * When false, sms and smsto links open through a chooser; when true they fall through to the
	 * generic external-URL branch of handleUrlScheme.
	 */
	private boolean customSchemeHandling = false;
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can show the
	 * indicator at once.
	 */
	private boolean loading = false;
	MenuItem refreshItem;
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether web location prompts can
	 * be granted at all.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Pending web geolocation answer, held while the permission request is open and cleared once
	 * onRequestPermissionsResult invokes it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private final class WebViewClientImpl extends WebViewClient {
		/**
		 * Last link handleUrlScheme saw or handed off; an about:blank navigation replays it.
		 */
		String lastUrl = "";

		/**
		 * Acts only when the failing URL is the current page, so a failed image or script does not
		 * blank the page. The WebView switches to about:blank, whose finished load clears back
		 * history, and the dialog appears only if the activity is resumed and not finishing.
		 */
		private void showOfflineDialog(final WebView view, String errorUrl) {
			if (currentUrl != null && currentUrl.equals(errorUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html38178.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// Reloads the remembered page rather than calling reload, which
								// would only reload the blank page now shown.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			// The refresh item stays expanded for the whole load; onPageFinished collapses it.
			loading = true;
			showLoading();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies after every page; CookieSyncManager.createInstance in onCreate must
			// have run before this call.
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				// With history gone after the blank error page, Back leaves the activity instead
				// of returning to the blank page.
				view.clearHistory();
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showOfflineDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// This overload also reports subresource failures, which the URL check in
			// showOfflineDialog filters out.
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		@SuppressWarnings("deprecation")
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading a missing or empty URL.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrlScheme(view, Uri.parse(url));
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrlScheme(view, request.getUrl());
		}

		/**
		 * Records the target in lastUrl before trying, so a later about:blank replays even a
		 * failed launch. On failure it returns false and shows the given message unless its id is
		 * 0; handleUrlScheme ignores the result and blocks the navigation either way.
		 */
		private boolean launchIntent(String action, Uri data, int errorMessageResourceId) {
			lastUrl = data.toString();
			try {
				Intent i = new Intent(action, data);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (errorMessageResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * IntentUtils builds the intent with the original scheme as default; any failure shows a
		 * generic no-app message.
		 */
		private boolean launchChooser(Uri uri, String defaultScheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, defaultScheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns false to let the WebView load the URL, true when it was handed to another app or
		 * dropped. Branches are tried in order, so app links win over every scheme check.
		 */
		private boolean handleUrlScheme(WebView view, Uri url) {
			String scheme = url.getScheme();
			String uriString = url.toString();

			if (UrlUtils.isAppLink(url)) {
				if (!IntentUtils.openAppLink(Html38178.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
				}
				// The navigation is blocked even if opening the app link failed; only the toast
				// reports it.
				lastUrl = url.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(url), 5432), R.string.dialer_not_available);
				return true;
			} else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchChooser(IntentFactory.buildUri(url, 5432),
					scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (customSchemeHandling) {
				String browserUrl = null;
				Uri browserUri = null;
				boolean shouldOverride = false;
				try {
					if (!UrlUtils.shouldLoadInWebView(url)) {
						browserUri = IntentFactory.toExternalUri(url);
						browserUrl = browserUri.toString();
					} else {
						// Internal URLs stay in the WebView
						lastUrl = uriString;
						return false;
					}
					IntentUtils.openUrl(view.getContext(), browserUrl);
					shouldOverride = true;
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					shouldOverride = true;
				} catch (Exception e) {
				}
				// Only a successful open or ActivityNotFoundException sets shouldOverride. Any
				// other exception reaches the toasts below, where a null browserUri means
				// toExternalUri itself failed.
				if (shouldOverride) {
					lastUrl = browserUrl;
				} else {
					if (UrlUtils.shouldLoadInWebView(url)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					} else if (browserUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
						lastUrl = browserUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					}
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Replay the last URL: re-dispatch handled schemes, otherwise load it again
				Uri lastUri = Uri.parse(lastUrl);
				// For example, a lastUrl of tel:123 opens the dialer again, while an http page is
				// simply loaded again.
				boolean isCustomHandled = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					isCustomHandled = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (isCustomHandled) {
					handleUrlScheme(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Every other URL loads normally and becomes the replay target.
				lastUrl = uriString;
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
	}

	private final class ChromeClientImpl extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated need; a 5 MB estimate yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html38178.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html38178.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Both permissions are already held, so the origin is granted without being
					// retained.
					callback.invoke(origin, true, false);
				} else {
					// Kept so onRequestPermissionsResult or the dialog buttons can answer the
					// prompt later.
					geoCallback = callback;
					geoOrigin = origin;
					// After an earlier denial a rationale dialog comes first: OK requests the
					// permissions, while Cancel or dismissing denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html38178.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html38178.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html38178.this, LOCATION_PERMISSIONS, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener listener1 = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html38178.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(listener1)
							.create().show();
					} else {
						// No rationale is needed, so the system request goes out directly.
						ActivityCompat.requestPermissions(Html38178.this, LOCATION_PERMISSIONS, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	protected final boolean resolveTheme() {
		// sharedHelper is static, so every instance resolves its theme through the same resolver.
		return sharedHelper.resolve(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html38178_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html38178_activity_title);

		// Must run before onPageFinished, onPause and onResume, which all call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) (findViewById(R.id.webView1));

		webView.setWebChromeClient(new ChromeClientImpl());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebViewClientImpl());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name; package com.example.app gives
		// /data/data/com.example.app/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to an app that can view the URL with its MIME type; if none
		// exists, the URL goes to IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// The first page comes, in priority order, from a NAVIGATION_PAGE extra, then the saved
		// WebView state, then the configured content URL string.
		String afterUrl = "";

		Intent i = getIntent();
		if (i != null) {
			afterUrl = i.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.NAVIGATION_PAGE");
		}

		String pageUrl = null;
		if (afterUrl != null && !afterUrl.equals("")) {
			pageUrl = "file:///android_asset/Html38178" + afterUrl;
			if (!isWithinAssetFolder(Uri.parse(pageUrl))) {
				pageUrl = null;
			}
		}

		if (pageUrl != null) {
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			String initialUrl = getString(R.string.Html38178_webview_content);
			webView.loadUrl(initialUrl);
		}

		AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	private static boolean isWithinAssetFolder(Uri uri) {
		// Rejects any path with a ".." part, splitting each decoded segment on both slash and
		// backslash and trimming spaces, so a segment "a\.." or " .. " fails too.
		for (String segment : uri.getPathSegments()) {
			for (String part : segment.split("[\\\\/]")) {
				if ("..".equals(part.trim())) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate restores this saved history when no usable NAVIGATION_PAGE extra is given.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Answers only a pending web prompt; request code 1 with nothing pending goes to
				// the superclass.
				if (geoCallback != null && geoOrigin != null) {
					boolean isGranted = true;
					// Every result must be granted, so {GRANTED, DENIED} denies; an empty array,
					// as from an interrupted request, also counts as denied.
					if (grantResults.length > 0) {
						isGranted = true;
						for (int x : grantResults) {
							if (x != PackageManager.PERMISSION_GRANTED) {
								isGranted = false;
								break;
							}
						}
					} else {
						isGranted = false;
					}
					geoCallback.invoke(geoOrigin, isGranted, false);
					// Cleared so a later result cannot answer the same prompt twice.
					geoCallback = null;
					geoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Does nothing before the menu exists; onCreateOptionsMenu catches up by checking the loading
	 * flag.
	 */
	protected final void showLoading() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	int navigationIndex = -1;

	private int requestCode = -1;

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back steps through WebView history first and leaves the activity only when there is
		// none.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showLoading();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Reloads the remembered page rather than the one on screen, which after a load
				// error is about:blank.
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

	@SuppressWarnings("deprecation")
	private void invokeWebViewMethod(String method) {
		// Calls the named no-argument WebView method through reflection; lookup and invocation
		// exceptions are caught and ignored, so lifecycle handling carries on either way.
		if(webView != null) {
			try {
				WebView.class.getMethod(method).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// With resumed false, showOfflineDialog opens no dialog while the activity is in the
		// background.
		resumed = false;
	}

	@Override
	protected void onDestroy()
	{
		// The WebView is destroyed before the superclass teardown runs.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	private static AndromoActivity.ThemeResolver sharedHelper = new AndromoActivity.ThemeResolver();

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// Reloads the banner into the same container that onCreate filled.
		AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
}
