/*
 * Hosts a WebView that shows bundled HTML pages or a page named by a string resource, and decides
 * for each link whether the WebView loads it or another app handles it.
 * ArchiveWebViewClient.routeUrl is the hub: both shouldOverrideUrlLoading overloads feed it, it
 * sends special schemes to intents, and it records lastUrl so an about:blank navigation can replay
 * the previous target. The page callbacks share loading, currentUrl and refreshItem with the
 * options menu, so refresh reloads the last real page and its action view follows loading.
 * Geolocation prompts park their callback in two pending fields until a dialog or the runtime
 * permission result answers it.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html38661 extends AndromoActivity
{
	/**
	 * Geolocation callback and origin waiting for an answer; set by
	 * onGeolocationPermissionsShowPrompt, answered by the rationale dialog or consumed and cleared
	 * in onRequestPermissionsResult. A newer prompt replaces both values.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

	private final class ArchiveChromeClient
			extends
			WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice what the page estimates it needs whatever totalQuota is, e.g. an
			// estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// With geolocation off, every origin is denied at once and the decision is not
			// retained.
			if (geolocationEnabled == false) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both fine and coarse location must already be granted to allow the origin without
			// asking; if either is missing the flow moves on to a permission request.
			if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html38661.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(android.support.v4.content.ContextCompat.checkSelfPermission(Html38661.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				callback.invoke(origin, true, false);
				return;
			}
			// Stored before any request so the dialog listeners or onRequestPermissionsResult can
			// answer this same callback later.
			pendingLocationCallback = callback;
			pendingLocationOrigin = origin;

			// When a rationale is due for either permission it is explained first: OK requests the
			// permissions, while Cancel or dismissing the dialog denies the origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html38661.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html38661.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String rationale = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request code 1 is the value onRequestPermissionsResult checks to
								// match this request.
								ActivityCompat.requestPermissions(Html38661.this, locationPermissions, 1);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
								return;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
					}
				};
				new android.support.v7.app.AlertDialog.Builder(Html38661.this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
				return;
			}
			ActivityCompat.requestPermissions(Html38661.this, locationPermissions, 1);
		}
	}

	private final class ArchiveWebViewClient
			extends
			WebViewClient
	{
		/**
		 * Last URL routed or loaded; it starts empty, and the about:blank branch parses it to
		 * decide what to replay.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the navigation is handled here (intent, toast or replay) and the
		 * WebView must not load it, false to let the WebView load uri. Checks run in order, so app
		 * links and tel links are handled before openExternally is consulted, and sms or smsto
		 * links are only handled here while openExternally is off.
		 */
		private boolean routeUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Check for special scheme actions
			if (UrlUtils.isAppLink(uri)) {

				// A failed launch still returns true, so the WebView never loads the app link
				// itself; the user only sees a toast.
				boolean launched = IntentUtils.openAppLink(Html38661.this, uri);
				if (!launched) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Check for TEL URLs
			if ("tel".equals(scheme)) {
				Uri originalUri = UrlUtils.toDialUri(uri);
				Uri targetUri = IntentFactory.buildUri(originalUri, 5432);
				// launchIntentWithFallback stores the target as lastUrl before trying; its boolean
				// result is ignored and true is returned either way.
				launchIntentWithFallback(Intent.ACTION_DIAL, targetUri, R.string.dialer_not_available);
				return true;
			}

			// Check for SMS URLs
			if ((!openExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				Uri targetUri = IntentFactory.buildUri(uri, 5432);
				launchIntentWithType(targetUri, scheme);
				return true;
			}

			// Check for MAILTO URLs
			if ("mailto".equals(scheme)) {

				Uri targetUri = IntentFactory.buildUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, targetUri, R.string.no_email_clients_configured);
				return true;
			}

			// Check for GEO URLs
			if ("geo".equals(scheme)) {

				Uri targetUri = IntentFactory.buildUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Check for Market URLs
			if ("market".equals(scheme)) {

				Uri targetUri = IntentFactory.buildUri(uri, 5432);
				launchIntentWithFallback(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			// Check for YouTube URLs
			if ("vnd.youtube".equals(scheme)) {

				Uri targetUri = IntentFactory.buildUri(uri, 5383);
				launchIntentWithFallback(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_url);
				return true;
			}

			// If set, open all pages externally
			if (openExternally) {
				// Every URL that shouldLoadInWebView rejects leaves the app. Even on failure this
				// returns true, so WebView never loads it. lastUrl then records whichever URI was
				// reached before the exception.
				String externalUrl = null;
				Uri browserUri = null;
				try {

					// Even in external mode, URLs that UrlUtils keeps for the WebView load in
					// place and are tracked as lastUrl.
					if (UrlUtils.shouldLoadInWebView(uri)) {
						// Load the URL normally
						lastUrl = url;
						return false;
					}

					// Open the URL in an external app
					browserUri = IntentFactory.toExternalUri(uri);
					externalUrl = browserUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;

				} catch (Exception e) {

					// The three branches choose which URI the failure toast shows, based on how
					// far the try got: a WebView URL, an external URI already built, or neither.
					if (UrlUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (browserUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					return true;
				}
			}

			// This asset directory URL loads without being tracked, so lastUrl keeps its previous
			// value.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// Check for about:blank
			if ("about:blank".equalsIgnoreCase(url)) {
				// An about:blank navigation is not loaded; the previous target is replayed
				// instead, with special schemes sent back through routeUrl and anything else
				// reloaded in the WebView.
				uri = Uri.parse(lastUrl);
				boolean special = false;
				if (uri != null) {
					scheme = uri.getScheme();
					// Mirrors the schemes routeUrl hands to other apps, plus andromo; the
					// recursive routeUrl call cannot return here because its uri is no longer
					// about:blank.
					if (("andromo".equals(scheme)) || ("tel".equals(scheme)) || ("mailto".equals(scheme)) ||
							("geo".equals(scheme)) || ("market".equals(scheme)) || ("vnd.youtube".equals(scheme)) ||
							("sms".equals(scheme)) || ("smsto".equals(scheme))) {
						special = true;
					}
				}
				if (special) {
					// Re-route the last special URL
					routeUrl(view, uri);
				} else {
					// Reload the last tracked URL
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// For other types of URL, just track them and load them normally in the WebView
			lastUrl = url;
			return false;
		}

		/**
		 * Records the URI as lastUrl before launching, so even a failed launch is what about:blank
		 * replays. Any exception, not only ActivityNotFoundException, returns false, and a
		 * resultId of 0 suppresses the toast.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int resultId)
		{
			lastUrl = uri.toString();
			try {

				// Launch the intent
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;

			} catch (Exception e) {

				if (resultId != 0) {
					Toast.makeText(getApplicationContext(), resultId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Same contract as launchIntentWithFallback, but IntentUtils.createIntent builds the
		 * intent from the URI and scheme, and a failure always shows the generic no-app toast.
		 */
		private boolean launchIntentWithType(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try {

				// Launch the intent
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;

			} catch (Exception e) {

				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// API 24+ overload; the request URI goes straight to routeUrl.
			return routeUrl(view, request.getUrl());
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is swallowed and stored as lastUrl, so Uri.parse is never
			// reached with it.
			if ((url == null) || ("".equals(url))) {
				lastUrl = url;
				return true;
			}
			return routeUrl(view, Uri.parse(url));
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{

		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clears the loading flag and collapses the refresh action view that onPageStarted
			// expanded; onCreateOptionsMenu reads loading to restore the animation.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();

			// Once about:blank finishes, history is cleared, so onKeyDown finds nothing to go back
			// to and the back key leaves the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// currentUrl skips about:blank so that refresh and Retry reload the last real page
			// rather than the blank page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;

			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showConnectionError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError error)
		{
			error.getErrorCode();

			// Handle the error
			String failingUrl = webResourceRequest.getUrl().toString();
			showConnectionError(webView, failingUrl);
		}

		private void showConnectionError(final WebView webView, String failingUrl) {
			// Only a failure of the URL that onPageStarted recorded replaces the view with
			// about:blank; failures of other URLs are ignored. No dialog is shown while the
			// activity is paused or finishing.
			if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
				webView.loadUrl("about:blank");

				if ((resumed == true) && (!isFinishing())) {
					// Show error dialog
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html38661.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									// Retry reloads currentUrl, which still holds the failed URL
									// because about:blank is never stored there.
									if (currentUrl != null) {
										webView.loadUrl(currentUrl);
									}
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		}
	}

	private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	WebView webView;
	int requestCode = -1;
	private int requestId = -1;
	/**
	 * When true, routeUrl sends every URL that UrlUtils does not keep in the WebView to an
	 * external app, and sms links skip their own branch.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	/**
	 * Read by the chrome client and onCreate; while false, every geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Null until onCreateOptionsMenu runs; each use checks for null first.
	 */
	MenuItem refreshItem;
	private String currentUrl;


	@Override
	protected final boolean resolveTheme()
	{
		return themeResolver.resolve(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html38661_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * True between onResume and onPause; showConnectionError only shows its dialog while this is
	 * set.
	 */
	private boolean resumed;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		setActivityTitle(R.string.Html38661_activity_title);

		// CookieSyncManager must exist before onPageFinished, onPause and onResume call
		// getInstance.
		CookieSyncManager.createInstance(this);



		webView = ((WebView)findViewById(R.id.webView1));



		ArchiveChromeClient webChromeClient = new ArchiveChromeClient();
		webView.setWebChromeClient(webChromeClient);

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		WebViewClient webViewClient = new ArchiveWebViewClient();
		webView.setWebViewClient(webViewClient);



		webView.getSettings().setJavaScriptEnabled(true);


		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);


		webView.getSettings().setLightTouchEnabled(true);


		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");


		webView.getSettings().setDomStorageEnabled(true);


		if (Build.VERSION.SDK_INT >= 21) {

			webView.getSettings().setMixedContentMode(2);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}


		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);



		// Downloads go to any app that can view the URL with its MIME type; if none exists,
		// IntentUtils.openUrl gets the URL instead. Only ActivityNotFoundException is caught.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimeType);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		String path = "";
		Intent intent = getIntent();
		if (intent != null) {
			path = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.NAVIGATION_PAGE");
		}
		if ((path != null) && (!path.equals(""))) {

			String url = "file:///android_asset/" + "Html38661" + path;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {

			webView.restoreState(savedInstanceState);
		} else {

			webView.loadUrl(getString(R.string.Html38661_webview_content));
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves WebView history so onCreate can restore it when no navigation extra is present.
		webView.saveState(outState);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only request code 1 with a pending callback is handled here; any other result goes to
		// the superclass.
		if ((requestCode == 1) && (pendingLocationCallback != null) && (pendingLocationOrigin != null)) {
			{
				boolean granted = true;
				// An empty result array, as when the request is interrupted, counts as denied;
				// otherwise every entry must be granted.
				if (grantResults.length > 0) {
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				} else {
					granted = false;
				}
				pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
				// Clearing the pending pair makes a later duplicate result fall through to the
				// superclass.
				pendingLocationCallback = null;
				pendingLocationOrigin = null;
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected final void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks WebView history first; the activity only handles the key once there is no
		// history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Prefer currentUrl so a page replaced by about:blank after an error is
					// fetched again instead of reloading the blank page.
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

	protected void onPause()
	{
		super.onPause();
		// Pausing the WebView goes with stopping cookie sync and clearing resumed, the reverse of
		// onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	protected void onDestroy()
	{
		if (webView != null) {
			// destroy() expects the WebView to be detached from the view hierarchy first.
			if (webView.getParent() instanceof ViewGroup) {
				((ViewGroup)webView.getParent()).removeView(webView);
			}
			webView.destroy();
		}
		super.onDestroy();



	}

	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;

	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	final public void refreshAds()
	{
		super.refreshAds();

		// Reloads the banner into the same layout that onCreate used.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Calls a public no-argument WebView method by name; a missing, inaccessible or throwing
	 * method is skipped silently, so the lifecycle callbacks continue.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method pause = WebView.class.getMethod(name);
				pause.invoke(webView);
			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}
	}
}
