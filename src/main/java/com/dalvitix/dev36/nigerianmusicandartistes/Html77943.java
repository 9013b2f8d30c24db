/*
 * Shows bundled HTML pages or a configured start address in a WebView, with a banner ad below it.
 * onCreate sets up the WebView (JavaScript, storage, cookies, zoom, downloads) and then picks what
 * to load: a page named by the launching intent, the saved state, or a string resource. The inner
 * WebViewClient records the current URL and a loading flag, which the refresh menu item and the
 * loading indicator read. It also sends each link either into the WebView or out to another app,
 * based on the link's scheme. The inner WebChromeClient answers web geolocation prompts by keeping
 * the callback and origin in fields until onRequestPermissionsResult finishes request code 1.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html77943 extends AndromoActivity
{
	/**
	 * One resolver is shared by every instance of this activity; resolveTheme hands it this
	 * activity on each call.
	 */
	private static AndromoActivity.ThemeResolver activityHelper = new AndromoActivity.ThemeResolver();
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Holds the last URL whose load started, excluding about:blank. The refresh item reloads it,
	 * and handleLoadError reacts only to errors on this URL.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause. handleLoadError checks it so the error dialog appears
	 * only while the screen is in the foreground.
	 */
	private boolean resumed;
	int pendingIndex = -1;
	private int pendingCode = -1;
	/**
	 * As initialised here, every link not caught by an earlier scheme check goes through the
	 * external-URI branch of handleUrl. The sms and smsto links skip the app-chooser branch.
	 */
	private boolean handleExternalIntents = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so that a
	 * menu built during a load still shows the indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * Left false here, so onCreate keeps WebView geolocation off and the chrome client denies
	 * every prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives built-in zoom, zoom support, overview mode and the wide viewport together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Non-null only while a location permission request is waiting. onRequestPermissionsResult
	 * uses these two fields to answer the page, then clears them.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Fine and coarse location are always requested together, under request code 1, which
	 * onRequestPermissionsResult checks.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	@Override
	protected final boolean resolveTheme()
	{
		return Html77943.activityHelper.resolve(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return(this.getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected final String getActivityTitle()
	{
		return(getString(R.string.Html77943_activity_title));
	}

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}	

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html77943_activity_title);

		// The sync manager must exist before getInstance is called in onPause, onResume and
		// onPageFinished, so it is created before any of them can run.
		CookieSyncManager.createInstance(this);

		this.webView = (WebView) this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new AppWebChromeClient());
		if (this.geolocationEnabled) this.webView.getSettings().setGeolocationEnabled(true);
		this.webView.setWebViewClient(new AppWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		// Database, DOM storage and cookies
		this.webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under the app's private data directory, built from the package
		// name.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from API 21, so older
		// devices skip both.
		if (Build.VERSION.SDK_INT >= 21) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
		{
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Zoom
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// When zoom is on, pinch zoom still works but no on-screen zoom buttons are drawn.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads
		this.webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					Html77943.this.startActivity(intent);
				} catch(ActivityNotFoundException e)
				{
					IntentUtils.openUrl(Html77943.this.webView.getContext(), url);
				}
			}});

		String page = "";

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// Returns null when the extra is absent; the check below treats null and empty the
			// same way.
			page = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.NAVIGATION_PAGE");
		}

		if (page != null && !page.equals(""))
		{
			final String pageUrl = "file:///android_asset/Html77943" + page;
			this.webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null)
		{
			// Saved history is restored only when the intent names no page, so an explicit
			// navigation page wins over restored state.
			this.webView.restoreState(savedInstanceState);
		} else
		{
			this.webView.loadUrl(getString(R.string.Html77943_webview_content));
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate so back history survives recreation, such as a
		// rotation.
		this.webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Code 1 matches the requests made by the chrome client. Other codes, or a result with no
		// waiting callback, go to the superclass.
		if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Location is granted only if at least one result came back and every result is granted.
		// For example, [GRANTED, DENIED] gives false, and an empty array, as from an interrupted
		// request, counts as denial.
		boolean permissionGranted = false;
		if (grantResults.length > 0)
		{
			permissionGranted = true;
			for (int grantResult : grantResults)
			{
				if (grantResult != PackageManager.PERMISSION_GRANTED)
				{
					permissionGranted = false;
					break;
				}
			}
		}
		// The false third argument tells the WebView not to keep the decision, so the page will
		// prompt again next time.
		this.pendingGeoCallback.invoke(this.pendingGeoOrigin, permissionGranted, false);
		// Clearing both fields makes a later stray result with code 1 fall through to the
		// superclass.
		this.pendingGeoCallback = null;
		this.pendingGeoOrigin = null;
	}

	protected final void showLoadingIndicator()
	{
		// Before the menu exists refreshItem is null and nothing happens; onCreateOptionsMenu
		// replays the indicator if a load is still running.
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView's history. Only when no page is left behind does the
		// activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack())
		{
			this.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		this.refreshItem = menu.findItem(R.id.refresh);
		// A page that started loading before the menu was built would otherwise show no indicator.
		if (this.pageLoading)
		{
			this.showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			if (this.webView != null)
			{
				// loadUrl is used instead of reload because, after an error, the WebView shows
				// about:blank. currentUrl still holds the failed address, so refresh retries the
				// real page.
				if (this.currentUrl != null)
				{
					this.webView.loadUrl(this.currentUrl);
				} else
				{
					this.webView.reload();
				}
			}
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Called by name through reflection, so the call is simply skipped if the method cannot be
		// found.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	protected void onDestroy()
	{
		// The WebView is torn down before the superclass finishes destroying the activity.
		this.webView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		
    	// The banner is reloaded into the same container that onCreate filled.
    	AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	// Calls a no-argument WebView method by name, ignoring it where it is not available
	private void invokeWebViewMethod(String methodName)
	{
		if (this.webView != null)
		{
			try
			{
				// getMethod finds public methods only. All three failures are swallowed so the
				// lifecycle callback still completes.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(this.webView);
			} catch(NoSuchMethodException e)
			{
			} catch(IllegalAccessException e)
			{
			} catch(InvocationTargetException e)
			{
			}
		}
	}

	private final class AppWebChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Each quota request is granted at twice the estimate; for example, an estimatedSize
			// of 5 MB is granted a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("InlinedApi")
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}

			// If both location permissions are already held, the page is allowed at once without
			// any dialog.
			if (ContextCompat.checkSelfPermission(Html77943.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(Html77943.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any request is made so that onRequestPermissionsResult, or the dialog
			// buttons, can answer this origin later.
			Html77943.this.pendingGeoCallback = callback;
			Html77943.this.pendingGeoOrigin = origin;

			// If no rationale is needed, the system request is made directly. Otherwise an
			// explanation dialog comes first, and its OK button makes the same request.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html77943.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
				!ActivityCompat.shouldShowRequestPermissionRationale(Html77943.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				ActivityCompat.requestPermissions(Html77943.this, Html77943.locationPermissions, 1);
			} else
			{
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html77943.this, Html77943.locationPermissions, 1);
								break;

							case Dialog.BUTTON_NEGATIVE:
								Html77943.this.pendingGeoCallback.invoke(Html77943.this.pendingGeoOrigin, false, false);
								break;
						}
					};
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						// Dismissing the dialog by back or by touching outside it denies location,
						// the same as the Cancel button.
						Html77943.this.pendingGeoCallback.invoke(Html77943.this.pendingGeoOrigin, false, false);
					};
				};

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html77943.this);
				dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
				dialogBuilder.create().show();
			}
		}
	}

	private final class AppWebViewClient extends WebViewClient
	{
		/**
		 * The last link this client handled or passed on. An about:blank navigation replays it
		 * when external intents are off.
		 */
		String lastUrl = "";

		private void handleLoadError(final WebView view, String url)
		{
			// Errors on other URLs, such as a failing image inside the page, are ignored; only a
			// failure of the page being loaded replaces the view.
			if (Html77943.this.currentUrl == null || !Html77943.this.currentUrl.equals(url)) return;

			// The blank page does not overwrite currentUrl in onPageStarted, so Retry and refresh
			// still know the failed address.
			view.loadUrl("about:blank");

			// The dialog is shown only while the activity is in the foreground and not finishing,
			// so no dialog is built for a screen that is going away.
			if (Html77943.this.resumed && !Html77943.this.isFinishing())
			{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html77943.this);
				dialogBuilder.setTitle("No Internet connection");
				dialogBuilder.setMessage("Please check your connection and try again.");
				dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (Html77943.this.currentUrl != null) view.loadUrl(Html77943.this.currentUrl);
					}
				});
				dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				dialogBuilder.create().show();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (!url.equals("about:blank")) Html77943.this.currentUrl = url;
			Html77943.this.pageLoading = true;
			Html77943.this.showLoadingIndicator();
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			Html77943.this.pageLoading = false;
			if (Html77943.this.refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(Html77943.this.refreshItem);
			}
			// Cookies are flushed to storage after every finished page.
			CookieSyncManager.getInstance().sync();

			// Clearing history when the blank placeholder finishes keeps back navigation from
			// landing on it; all earlier entries are dropped as well.
			if (url.equals("about:blank")) view.clearHistory();
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error callbacks lead to handleLoadError. The older form supplies the URL as a
			// string, and the per-request form supplies it through the request.
			this.handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			int code = error.getErrorCode();
			this.handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed, so the WebView loads nothing.
			if (url == null || url.equals(""))
			{
				this.lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return this.handleUrl(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri uri = request.getUrl();
			return this.handleUrl(view, uri);
		}

		/**
		 * Returns whether an activity was started. lastUrl is recorded before the attempt, and an
		 * errorMessageRes of 0 means failures stay silent.
		 */
		private boolean launchExternalAction(String action, Uri uri, int errorMessageRes)
		{
			boolean success = false;

			this.lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				Html77943.this.startActivity(intent);
				success = true;
			} catch(Exception e)
			{
				if(errorMessageRes != 0) Toast.makeText(Html77943.this.getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
			}

			return success;
		}

		private boolean launchAppChooser(Uri uri, String action)
		{
			boolean success = false;

			this.lastUrl = uri.toString();
			try
			{
				Intent intent = IntentUtils.createIntent(uri, action);
				Html77943.this.startActivity(intent);
				success = true;
			} catch(Exception e)
			{
				// Any failure to start the intent shows the same generic no-app message.
				Toast.makeText(Html77943.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return success;
		}

		/**
		 * Returns true when the WebView must not load the URL itself, because it was sent
		 * elsewhere or dropped, and false to let the WebView load it. App links come first, then
		 * the fixed schemes, then either the external branch or the about:blank and default
		 * handling.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UrlUtils.isAppLink(uri))
			{
				if (!IntentUtils.openAppLink(Html77943.this, uri))
				{
					Toast.makeText(Html77943.this.getApplicationContext(),
									getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
									Toast.LENGTH_SHORT).show();
				}

				this.lastUrl = uri.toString();
				return true;
			}

			// Phone links are always sent to the dialer and never loaded in the page.
			if("tel".equals(scheme))
			{
				this.launchExternalAction(Intent.ACTION_DIAL,
						IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if(!Html77943.this.handleExternalIntents && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				this.launchAppChooser(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			if("mailto".equals(scheme))
			{
				this.launchExternalAction(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if("geo".equals(scheme))
			{
				this.launchExternalAction(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if("market".equals(scheme))
			{
				this.launchExternalAction(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if("vnd.youtube".equals(scheme))
			{
				this.launchExternalAction(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// With the flag as initialised, this branch always returns, so the about:blank replay
			// and default branches below are not reached.
			if(Html77943.this.handleExternalIntents)
			{
				Uri builtUri = null;
				String builtUrl = null;
				try
				{
					// Addresses that UrlUtils judges web-loadable stay in the WebView.
					if(UrlUtils.shouldLoadInWebView(uri))
					{
						this.lastUrl = url;
						return false;
					}

					// Any other address is converted and opened in another app. An
					// ActivityNotFoundException only shows a toast, while other exceptions jump to
					// the warning below.
					builtUri = IntentFactory.toExternalUri(uri);
					builtUrl = builtUri.toString();

					try
					{
						IntentUtils.openUrl(view.getContext(), builtUrl);
					} catch(android.content.ActivityNotFoundException e)
					{
						Toast.makeText(Html77943.this.getApplicationContext(),
										R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					this.lastUrl = builtUrl;
					return true;
				} catch(Exception e)
				{
					// Falls through to the warning below
				}

				// Warn that the link could not be opened
				if (UrlUtils.shouldLoadInWebView(uri))
				{
					Toast.makeText(	Html77943.this.getApplicationContext(),
									getString(R.string.failed_to_open_url,
									UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))),
									Toast.LENGTH_SHORT).show();
					this.lastUrl = url;
				} else if(builtUri != null)
				{
					// A non-null builtUri means the conversion succeeded and the failure came
					// later, so the message shows the converted address.
					Toast.makeText(	Html77943.this.getApplicationContext(),
									getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(builtUri)),
									Toast.LENGTH_SHORT).show();
					this.lastUrl = builtUrl;
				} else
				{
					Toast.makeText(	Html77943.this.getApplicationContext(),
									getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
									Toast.LENGTH_SHORT).show();
					this.lastUrl = url;
				}

				return true;
			} else if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			} else if ("about:blank".equalsIgnoreCase(url))
			{
				// Re-handle the last link if it used an external scheme
				boolean handleExternally = false;
				// A blank navigation replays the previous link: an external scheme is routed
				// through handleUrl again, and anything else is reloaded in the WebView.
				Uri lastUri = Uri.parse(this.lastUrl);
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme)
						|| "tel".equals(lastScheme)
						|| ("mailto".equals(lastScheme))
						|| ("geo".equals(lastScheme))
						|| ("market".equals(lastScheme))
						|| ("vnd.youtube".equals(lastScheme))
						|| ("sms".equals(lastScheme))
						|| ("smsto".equals(lastScheme)))
					{
						handleExternally = true;
					}
				}

				if (handleExternally)
				{
					this.handleUrl(view, lastUri);
				} else
				{
					view.loadUrl(this.lastUrl);
				}
				return true;
			} else
			{
				// Return to webview
				this.lastUrl = url;
				return false;
			}
		}
	}
}
