/*
 * Shows a WebView page with a banner ad and routes the page's links. onCreate configures the
 * WebView, then loads a page named by a navigation extra, else restores saved state, else loads a
 * default URL from resources. GeolocationChromeClient answers location prompts, holding the
 * WebView callback in pendingGeoCallback and pendingGeoOrigin until the permission dialog or
 * onRequestPermissionsResult replies. LinkWebViewClient tracks currentUrl and isPageLoading, which
 * drive the refresh menu item and the retry dialog, and sends links with special schemes to other
 * apps. The lifecycle overrides pass pause and resume on to the WebView and to cookie syncing.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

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

public class Html62389 extends AndromoActivity {
    /**
     * Static, so every instance of this activity shares one resolver.
     */
    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();

    @Override
    protected final boolean resolveTheme() {
        return helper.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html62389_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Answers storage-quota and geolocation requests from page scripts, using the outer activity's
     * permission state and pending-callback fields.
     */
    private final class GeolocationChromeClient extends WebChromeClient {
        private GeolocationChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater updater) {
            // Grants twice the size the page asked for and ignores the current and total quotas;
            // an estimate of 5 MB yields a 10 MB quota.
            updater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocationEnabled is false, the else branch below denies every origin without
            // prompting.
            if (Html62389.this.geolocationEnabled) {
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. OK
                        // goes on to the system permission request; Cancel denies the origin held
                        // in the pending fields.
                        switch (i) {
                            case -1:
                                ActivityCompat.requestPermissions(Html62389.this,Html62389.locationPermissions,1);
                                break;
                            case -2:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }

                    }
                };
                // Dismissing the rationale dialog by back or an outside touch counts as a denial,
                // so the WebView callback still gets an answer.
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                // 0 is PackageManager.PERMISSION_GRANTED, and both permissions must already be
                // held. The false third argument grants the origin without asking the WebView to
                // remember the choice.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html62389.this,"android.permission.ACCESS_FINE_LOCATION") == 0 && android.support.v4.content.ContextCompat.checkSelfPermission(Html62389.this,"android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                } else {
                    // The answer arrives later, from a dialog listener or
                    // onRequestPermissionsResult, so the callback and origin are parked here
                    // first. A second prompt before that answer replaces the first pair.
                    Html62389.this.pendingGeoCallback = callback;
                    Html62389.this.pendingGeoOrigin = origin;

                    // The rationale dialog appears when either permission was denied before and
                    // may still be asked for again; otherwise the system request is made directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html62389.this,"android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html62389.this,"android.permission.ACCESS_COARSE_LOCATION")) {
                        new android.support.v7.app.AlertDialog.Builder(Html62389.this).setMessage(getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                    } else {
                        // Request code 1 is the value onRequestPermissionsResult checks to find
                        // the parked callback.
                        ActivityCompat.requestPermissions(Html62389.this,locationPermissions,1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        // Does nothing until onCreate assigns webView. onPause and onResume call it with the
        // matching method names.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html62389_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, because getInstance fails if no instance has been created.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeolocationChromeClient());

        if (geolocationEnabled) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds a per-app path such as "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName()+ "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control are only available from API 21, so
        // older devices keep the defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // PluginState is only available from API 8.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag turns built-in zoom, zoom support, overview mode and wide viewport on or off
        // together. The on-screen zoom buttons stay hidden either way, so zooming is by gesture
        // only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands each download to a VIEW intent carrying the URL and MIME type. If no activity
        // accepts it, IntentUtils.openUrl is given the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(),url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for null as well as empty.
        String pageId = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageId = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.NAVIGATION_PAGE");
        }

        if (pageId != null && !pageId.equals("")) {
            String url = "file:///android_asset/Html62389" + pageId;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restores the back/forward list that onSaveInstanceState stored with
            // webView.saveState.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html62389_webview_content));
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, so rotation or process recreation keeps the WebView
        // history.
        webView.saveState(outState);
    }

    /**
     * Expands the refresh item's action view while a page loads. onPageFinished collapses it
     * again. Before onCreateOptionsMenu runs, refreshItem is null and this does nothing.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history. Only when there is none does the activity
        // handle it. History is cleared whenever about:blank finishes loading, so back never
        // returns to an error placeholder.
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

    /**
     * Null until onCreate finds the view; refreshItem stays null until the options menu is built.
     */
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last non-blank URL whose load started. Refresh and the error retry dialog reload it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;
    int pendingFlags = -1;
    private int pendingCount = -1;
    /**
     * When true, handleUrl skips its own sms handling and opens other links through the
     * external-handler branch.
     */
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. It lets onCreateOptionsMenu show the
     * loading state if the menu is built mid-load.
     */
    private boolean isPageLoading = false;

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * These two are set together before a permission request and cleared together once it is
     * answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for request code 1 with a parked callback is handled here; anything else
        // goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Access is granted only if the result array is non-empty and every entry is granted.
            // For example, [0, -1] denies, and an empty array from an interrupted request also
            // denies.
            boolean bool = false;
            if (grantResults.length > 0) {
                bool = true;
                int len = grantResults.length;
                for (int i = 0; i < len; ++i) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        continue;
                    bool = false;
                    break;
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, bool, false);
            // Clearing the pair means a later code-1 result with nothing parked falls through to
            // the superclass.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If a page is already loading when the menu is first built, the refresh item is put into
        // its loading state at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (isPageLoading) {
            refreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading currentUrl, not the WebView's current page, retries the failed URL
                    // after handleLoadError has swapped in about:blank. onPageStarted never stores
                    // about:blank as currentUrl.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing resumed stops load errors from opening the retry dialog while the activity is
        // not in the foreground.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the WebView and cookie syncing stopped in onPause; setting resumed re-enables
        // the error dialog.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Loads a fresh content-placement banner after the superclass refresh.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Tracks page-load state for the activity and decides, per link, whether the WebView loads it
     * or another app opens it.
     */
    private final class LinkWebViewClient extends WebViewClient {
        /**
         * Last URL this client let load or handed off. A later about:blank navigation replays it.
         */
        String lastNavigatedUrl;

        private LinkWebViewClient() {
            this.lastNavigatedUrl = "";
        }

        private void handleLoadError(WebView view, String url) {
            // Only a failure of the page in currentUrl acts. For example, a failing image whose
            // URL differs from the page URL is ignored.
            if (currentUrl == null || !currentUrl.equals(url)) {
                return;
            } else {
                // Replaces the error page with a blank one; onPageStarted does not overwrite
                // currentUrl for about:blank, so Retry still has the failed URL, and
                // onPageFinished clears history so back skips the blank page.
                view.loadUrl("about:blank");
                // The dialog is only built while the activity is resumed and not finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(Html62389.this);
                    dlgBuilder.setTitle("No Internet connection");
                    dlgBuilder.setMessage("Please check your connection and try again.");
                    dlgBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dlgBuilder.create().show();
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
            return;
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // about:blank is excluded so refresh and retry keep pointing at the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // Sets the loading flag and shows the loading state in the refresh item.
            isPageLoading = true;
            refreshMenuItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state and syncs cookies after each page.
            isPageLoading = false;
            if (Html62389.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html62389.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history here is what keeps the error placeholder out of the back stack.
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleLoadError(webView, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed by returning true, so the WebView does not navigate.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return this.handleUrl(webView, uri);
            }
            lastNavigatedUrl = url;
            return true;
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback; it passes the request's Uri through the same routing without the
            // empty check.
            return this.handleUrl(view, request.getUrl());
        }

        /**
         * n is a string resource shown when no activity can start; 0 means fail silently. The URL
         * is recorded before the attempt, so it is kept even on failure. Callers ignore the return
         * value.
         */
        private boolean launchIntent(String action, Uri uri, int n) {
            lastNavigatedUrl = uri.toString();
            try {
                Intent intent = new Intent(action,uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (n != 0) {
                    Toast.makeText(getApplicationContext(), n, 0).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but the intent comes from IntentUtils.createIntent with the scheme,
         * and any failure shows the generic no-app message.
         */
        private boolean launchSchemeIntent(Uri uri, String s) {
            Intent intent;
            this.lastNavigatedUrl = uri.toString();
            try {
                intent = IntentUtils.createIntent(uri,s);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                return false;
            }
        }

        /**
         * Returns true when the link is handled here and the WebView must not load it, and false
         * to let the WebView load it. App links are checked first, then tel, sms and smsto,
         * mailto, geo, market and vnd.youtube, then one of two fallbacks chosen by
         * useExternalHandler.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean result = false;

            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if (UrlUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Html62389.this, uri)) {
                    Toast.makeText(getApplicationContext(), Html62389.this.getString(R.string.failed_to_open_url, new Object[] { UrlUtils.getDisplayUrl(uri)}), 0).show();
                }
                this.lastNavigatedUrl = uri.toString();
                result = true;
            } else {
                if ("tel".equals(scheme)) {
                    // The number is rewritten by UrlUtils.toDialUri and opened with ACTION_DIAL,
                    // which shows the dialer without placing the call.
                    Uri intentUri = IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432);
                    this.launchIntent("android.intent.action.DIAL", intentUri, R.string.dialer_not_available);
                    result = true;
                } else {
                    // sms and smsto are handled here only when useExternalHandler is false;
                    // otherwise they reach the external-handler branch below.
                    if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                        Uri intentUri = IntentFactory.buildUri(uri, 5432);
                        this.launchSchemeIntent(intentUri,scheme);
                        result = true;
                    } else {
                        if ("mailto".equals(scheme)) {
                            Uri intentUri = IntentFactory.buildUri(uri, 5418);
                            this.launchIntent("android.intent.action.VIEW", intentUri,R.string.no_email_clients_configured);
                            result = true;
                        } else {
                            if ("geo".equals(scheme)) {
                                Uri intentUri = IntentFactory.buildUri(uri,5418);
                                this.launchIntent("android.intent.action.VIEW",intentUri,R.string.no_app_found_to_open_map_location);
                                result = true;
                            } else {
                                if ("market".equals(scheme)) {
                                    Uri intentUri = IntentFactory.buildUri(uri,5432);
                                    this.launchIntent("android.intent.action.VIEW",intentUri,R.string.no_app_found_to_open_market_link);
                                    result = true;
                                } else {
                                    if ("vnd.youtube".equals(scheme)) {
                                        Uri intentUri = IntentFactory.buildUri(uri,5383);
                                        this.launchIntent("android.intent.action.VIEW", intentUri,R.string.no_app_found_to_open_url);
                                        result = true;
                                    } else {
                                        // Links that UrlUtils.shouldLoadInWebView accepts return
                                        // false and load in the WebView. Any other link is
                                        // converted by IntentFactory.toExternalUri and opened
                                        // outside. This branch returns true for every link the
                                        // WebView does not keep.
                                        if (useExternalHandler) {
                                            String url = null;
                                            Uri intentUri = null;
                                            boolean opened = false;
                                            try {
                                                if (UrlUtils.shouldLoadInWebView(uri)) {
                                                    this.lastNavigatedUrl = urlString;
                                                    return false;
                                                }
                                                intentUri = IntentFactory.toExternalUri(uri);
                                                url = intentUri.toString();
                                                try {
                                                    IntentUtils.openUrl(view.getContext(), url);
                                                } catch (ActivityNotFoundException e) {
                                                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                                                }
                                                this.lastNavigatedUrl = url;
                                                opened = true;
                                            } catch (Exception e) {
                                                // Reported by the toast below.
                                            }
                                            // opened stays false only if something other than
                                            // ActivityNotFoundException was thrown. The toast then
                                            // names the best URL available: the original one if it
                                            // would load in the WebView, else the converted one if
                                            // conversion succeeded, else the original.
                                            if (!opened) {
                                                if (UrlUtils.shouldLoadInWebView(uri)) {
                                                    Toast.makeText(getApplicationContext(), Html62389.this.getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), 0).show();
                                                    this.lastNavigatedUrl = urlString;
                                                } else if (intentUri != null) {
                                                    Toast.makeText(getApplicationContext(), Html62389.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)), 0).show();
                                                    this.lastNavigatedUrl = url;
                                                } else {
                                                    Toast.makeText(getApplicationContext(), Html62389.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), 0).show();
                                                    this.lastNavigatedUrl = urlString;
                                                }
                                            }
                                            result = true;
                                        } else {
                                            // The asset webkit directory URL itself loads in the
                                            // WebView without changing lastNavigatedUrl.
                                            if (!"file:///android_asset/webkit/".equals(urlString)) {
                                                // A blank-page navigation replays lastNavigatedUrl.
                                                // For example, if that was "geo:0,0", its scheme is
                                                // on the list, so handleUrl runs again and reopens
                                                // the map app; an https URL is loaded back into the
                                                // WebView instead.
                                                if ("about:blank".equalsIgnoreCase(urlString)) {
                                                    // A blank page replaces the last URL: handle that URL again.
                                                    uri = Uri.parse(this.lastNavigatedUrl);
                                                    if (uri != null) {
                                                        String scheme1 = uri.getScheme();
                                                        if (!"andromo".equals(scheme1) && !"tel".equals(scheme1) && !"mailto".equals(scheme1) && !"geo".equals(scheme1) && !"market".equals(scheme1) && !"vnd.youtube".equals(scheme1) && !"sms".equals(scheme1) && !"smsto".equals(scheme1)) {
                                                            result = false;
                                                        } else {
                                                            result = true;
                                                        }
                                                    } else {
                                                        result = false;
                                                    }
                                                    if (result) {
                                                        this.handleUrl(view, uri);
                                                    } else {
                                                        view.loadUrl(this.lastNavigatedUrl);
                                                    }
                                                    // The blank page itself is always blocked in this
                                                    // branch.
                                                    result = true;
                                                } else {
                                                    // Any other URL loads in the WebView and becomes the
                                                    // URL a later about:blank replays.
                                                    this.lastNavigatedUrl = urlString;
                                                    result = false;
                                                }
                                            } else {
                                                result = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }
    }
}
