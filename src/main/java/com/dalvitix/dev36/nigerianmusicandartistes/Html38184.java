/*
 * Shows bundled or configured web content in a WebView and decides, link by link, whether the
 * WebView loads it or another app opens it. onCreate sets up the WebView, attaches the two inner
 * clients and picks a start page: an asset path from the launching intent, then saved WebView
 * state, then a URL string resource. The chrome client handles location prompts by holding the
 * WebView callback in two fields until onRequestPermissionsResult answers it. The view client
 * tracks currentUrl and lastLoadedUrl, uses the refresh menu item as a loading indicator through
 * pageLoading, and replaces a failed page with a retry dialog shown only while isResumed is true.
 * Lifecycle callbacks pass pause and resume on to the WebView and to cookie syncing.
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
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Html38184 extends AndromoActivity {
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * Position of this class in the activity class list; -1 means not found yet, and it stays -1
     * if no entry matches.
     */
    int activityIndex = -1;
    /**
     * Last non-blank URL whose load started; used to match load errors to the page and as the
     * target for refresh and retry.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; while false the connection error dialog is skipped.
     */
    private boolean isResumed;
    private int pendingIndex = -1;
    private static ThemeResolver appHelper = new ThemeResolver();
    /**
     * When true, links outside the fixed schemes go through the external-URI branch of
     * handleUrlLoading, and sms links lose their own branch and go there too.
     */
    private boolean handleExternalSchemes = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
     * show the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * While false, every geolocation prompt is denied at once and the WebView geolocation setting
     * is left off.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final int PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Geolocation callback and origin held across a runtime permission request; they are set
     * together, and onRequestPermissionsResult answers only when both are non-null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected final boolean resolveTheme() {
        return appHelper.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The same array is scanned in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html38184_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An entry X matches only if the full class name equals the package name plus "." plus X;
        // the first match wins and ends the scan.
        if (activityIndex == -1) {
            String[] cnArr = getResources().getStringArray(R.array.activity_000_classes);
            String cn = getClass().getName();
            String cnPrefix = getPackageName() + ".";
            for (int i = 0, len = cnArr.length; i < len; i++) {
                if (cn.equals(cnPrefix + cnArr[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        setActivityTitle(R.string.Html38184_activity_title);

        // The sync manager must exist before getInstance() is called in onPageFinished, onPause
        // and onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookies are set only on API 21 and later, where these
        // calls exist.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All four zoom settings follow zoomEnabled; the on-screen zoom buttons stay hidden even
        // when pinch zoom is allowed.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are passed to another app by URL and MIME type; if no app takes that type, the
        // URL is opened through IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.NAVIGATION_PAGE");
        }

        // A missing extra yields null, and null or empty falls through to restored state or the
        // default page.
        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Html38184" + url;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html38184_webview_content));
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when the intent has no page to
        // open.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION:
                // Only a held geolocation request is answered here; otherwise the result goes to
                // the superclass. Empty grantResults, as when the request is interrupted, counts
                // as denied, and one denied permission denies the origin. The last argument false
                // tells the WebView not to remember the decision.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allowed = true;
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                        }
                    } else {
                        allowed = false;
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    // Cleared so a later result for the same request code cannot reuse a stale
                    // callback.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private final class AppChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: the feature is off and the origin is denied, both permissions are
            // already granted and it is allowed, or permission must be requested and the callback
            // is held.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Html38184.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Html38184.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // The explanatory dialog is shown when either permission calls for a rationale;
                // otherwise the system request goes out directly.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html38184.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html38184.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html38184.this, LOCATION_PERMISSIONS, PERMISSIONS_REQUEST_LOCATION);
                } else {
                    String ms = getString(R.string.location_permission_request);
                    // OK repeats the system request with the same request code, while Cancel or
                    // dismissing the dialog denies the origin at once without a system request.
                    DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface i, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html38184.this, LOCATION_PERMISSIONS, PERMISSIONS_REQUEST_LOCATION);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface d) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Html38184.this);
                    b.setMessage(ms).setPositiveButton(android.R.string.ok, dl).setNegativeButton(android.R.string.cancel, dl).setOnCancelListener(cl).create().show();
                }
            }
        }

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size whatever the current quota; for example an estimate
            // of 5 MB gives a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

    }

    private final class AppWebViewClient extends WebViewClient {
        /**
         * Last URL routed by handleUrlLoading, whether to the WebView or to another app; it is
         * replayed when a link asks for about:blank.
         */
        String lastLoadedUrl = "";

        /**
         * Errors for any URL other than the current page, such as a failing image, are ignored.
         * For the current page the view switches to about:blank, which onPageStarted does not
         * record and whose completion clears history in onPageFinished. The Retry/Cancel dialog
         * appears only while the activity is resumed and not finishing.
         */
        private void showConnectionErrorDialog(final WebView view, String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }
            view.loadUrl("about:blank");
            if (!isResumed || isFinishing()) {
                return;
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html38184.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry reloads the recorded page, not about:blank, because onPageStarted
                    // never stores about:blank.
                    if (currentUrl != null) {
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

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Older callback, reported for main-page load failures.
            showConnectionErrorDialog(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This overload fires for subresources as well, so the URL check in
            // showConnectionErrorDialog limits the dialog to the main page.
            final String failingUrl = request.getUrl().toString();
            showConnectionErrorDialog(view, failingUrl);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Bypass any custom processing in the app, let WebView handle 'url' as it normally would
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and retry go back to the real page after an
            // error.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Collapsing the action view ends the indicator that showLoadingIndicator expanded.
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();

            // After the blank error page, clearing history leaves canGoBack false, so onKeyDown
            // passes Back to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is dropped: returning true cancels the load, and lastLoadedUrl
            // takes that value.
            if (url != null && !url.equals("")) {
                return handleUrlLoading(view, Uri.parse(url));
            } else {
                lastLoadedUrl = url;
                return true;
            }
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; the request already carries a parsed Uri.
            return handleUrlLoading(view, request.getUrl());
        }

        /**
         * Records the URI as lastLoadedUrl before trying, so it is kept even if no app handles it.
         * On failure it shows the given message unless the id is 0, then returns false. Callers
         * ignore the result and still return true, so the WebView never loads these schemes
         * itself.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errMsgResourceId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errMsgResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errMsgResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through IntentUtils.createIntent, passing the scheme as the default
         * MIME type; any exception gives a generic toast and false.
         */
        private boolean openWithIntent(Uri uri, String defaultMimeType) {
            lastLoadedUrl = uri.toString();
            try {
                final Intent intent = IntentUtils.createIntent(uri, defaultMimeType);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link was opened elsewhere or dropped, and false when the WebView
         * should load it. Checks run in order: app links come first, then the fixed schemes tel,
         * mailto, geo, market and vnd.youtube, which are handled whatever handleExternalSchemes
         * says.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriStr = uri.toString();

            if (UrlUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Html38184.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openWithIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternalSchemes) {
                Uri newUri = null;
                try {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastLoadedUrl = uriStr;
                        return false;
                    }
                    newUri = IntentFactory.toExternalUri(uri);
                    String newUriStr = newUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), newUriStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = newUriStr;
                    return true;
                } catch (Exception e) {

                }
                // newUri is non-null only if the conversion succeeded before the failure, so the
                // message shows the URI that was actually tried.
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = uriStr;
                } else if (newUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = newUri.toString();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = uriStr;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(uriStr)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriStr)) {
                boolean processAsAndromoScheme = false;
                Uri lastLoadedUri = Uri.parse(lastLoadedUrl);
                if (lastLoadedUri != null) {
                    String lastScheme = lastLoadedUri.getScheme();
                    processAsAndromoScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (processAsAndromoScheme) {
                    handleUrlLoading(view, lastLoadedUri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            } else {
                lastLoadedUrl = uriStr;
                return false;
            }
        }
    }

    /**
     * Before onCreateOptionsMenu has run, refreshMenuItem is null and nothing is shown;
     * onCreateOptionsMenu makes up for this through pageLoading.
     */
    protected final void showLoadingIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and only reaches the activity when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the view client can expand and collapse it as page loads start and
        // finish.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // Refresh prefers currentUrl so that after an error, with about:blank on screen, the
            // real page loads again; reload() is used only when no page has started yet.
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused by reflection, and cookie syncing stops until onResume starts it
        // again.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy(), and the activity does not touch it
        // after this.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. The three reflection
     * exceptions are swallowed, so a missing method makes the call do nothing.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // NOOP
            } catch (IllegalAccessException e) {
                // NOOP
            } catch (InvocationTargetException e) {
                // NOOP
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the banner into the same layout and placement used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
