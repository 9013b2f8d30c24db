/*
 * Runs a single WebView screen that opens a bundled asset page named in the launching intent, a
 * configured start URL, or saved WebView state, and shows a content banner ad. The inner
 * WebChromeHandler grants storage quota and handles geolocation prompts through runtime
 * permissions, parking the page's callback in two fields until onRequestPermissionsResult answers
 * it. The inner UrlWebViewClient keeps homeUrl as the page to refresh or retry, drives the refresh
 * menu item through pageLoading, and replaces a failed page with about:blank plus a retry dialog.
 * It also routes schemes such as tel, mailto, geo and market to other apps. Lifecycle callbacks
 * pause and resume the WebView by reflection and stop and start cookie syncing to match.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Facebook57378 extends AndromoActivity {

    /**
     * Bound in onCreate from the layout; the later lifecycle, menu and key methods use it on the
     * assumption that onCreate has run.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu inflates the menu; its action view is expanded while a page
     * loads and collapsed when loading finishes.
     */
    MenuItem refreshItem;
    /**
     * The last non-blank URL whose load began; refresh and the retry dialog reload it, and
     * handleLoadError reacts only to failures of this URL.
     */
    private String homeUrl;
    /**
     * True between onResume and onPause; the no-connection dialog is shown only while it is true.
     */
    private boolean resumed;
    int defaultState = -1;
    private int lastIndex = -1;
    /**
     * When true, handleUrl sends web links to other apps unless UrlUtils keeps them in the
     * WebView, and sms links fall through to that branch; it starts false.
     */
    private boolean externalLinks = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can show the
     * loading state at once.
     */
    private boolean pageLoading = false;
    /**
     * Starts false, so onCreate leaves WebView geolocation off and the chrome handler denies every
     * page prompt immediately.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * These hold one page's geolocation request while the permission request or rationale dialog
     * is open; onRequestPermissionsResult answers the request and clears both fields.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;
    /**
     * Fine and coarse location are requested together under request code 1, which is the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private static AndromoActivity.ThemeResolver andromoHelper = new AndromoActivity.ThemeResolver();
    @Override protected final boolean resolveTheme() {return andromoHelper.resolve(this, "none");}

    @Override public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityTitle() {
        return getString(R.string.Facebook57378_activity_title);
    }

    /**
     * The webview_main layout must contain webView1 and contentAdLayout, because onCreate and
     * refreshAds look up both.
     */
    @Override protected final void setContentLayout() {setContentView(R.layout.webview_main);}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Facebook57378_activity_title);

        // The CookieSyncManager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());

        // Geolocation is enabled here only if the flag allows it.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // These two calls only exist from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // setPluginState first appeared at API 8.
        if (Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden, while pinch zoom follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that views the URL with its MIME type; if no app
        // matches, IntentUtils.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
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

        String assetPath = "";
        Intent intent = getIntent();
        if (intent != null) assetPath = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.NAVIGATION_PAGE");
        if (assetPath != null && !assetPath.equals("")) {
            String url = "file:///android_asset/" + "Facebook57378"  + assetPath;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState == null) webView.loadUrl(getString(R.string.Facebook57378_webview_content));
            else webView.restoreState(savedInstanceState);
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Saving the WebView's history into the bundle lets onCreate restore it instead of loading the
     * start URL again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {super.onSaveInstanceState(outState); webView.saveState(outState);}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResult) {
        // Code 1 is the location request made by WebChromeHandler; any other code, or code 1 with
        // nothing pending, goes to the base class.
        switch (requestCode) {
            case 1: {
                if (pendingLocationCallback != null && pendingLocationOrigin != null) {
                    boolean allow = false;
                    // Access is allowed only if the array is non-empty and every entry is granted.
                    // An empty array counts as denied, and {GRANTED, DENIED} also gives false.
                    if (grantResult.length > 0) {
                        allow = true;
                        for (int result : grantResult)
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allow = false;
                                break;
                            }
                    }
                    // The third argument false means WebView does not retain the decision; the
                    // fields are cleared so that a later result cannot be applied to this request
                    // again.
                    pendingLocationCallback.invoke(pendingLocationOrigin, allow, false);
                    pendingLocationCallback = null;
                    pendingLocationOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                break;
            }
        }
    }

    /**
     * The action view is expanded while a page loads, and onPageFinished collapses it.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; the activity handles Back only when there is
        // no history.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onStart() {super.onStart();}
    @Override protected void onStop() {super.onStop();}

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept for the loading-state updates, and it is expanded immediately if a page
        // is already loading when the menu is built.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads homeUrl rather than the current page, so after an error has put up
        // about:blank it returns to the failed page; reload() is used only before any page has
        // started.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (homeUrl != null) webView.loadUrl(homeUrl);
                else webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override protected void onPause() {

        super.onPause();

        // Pausing the WebView and stopping cookie sync mirror onResume; clearing resumed keeps
        // handleLoadError from showing its dialog in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * The WebView is destroyed before the activity finishes tearing down and must not be used
     * afterwards.
     */
    @Override protected void onDestroy() {webView.destroy(); super.onDestroy();}

    @Override protected void onResume() {

        super.onResume();

        // Resumes the WebView through the same reflective lookup and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override public void onBackPressed() {super.onBackPressed();}

    @Override public final void refreshAds() {

        super.refreshAds();

        // Loads a fresh content banner into the same layout that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    private void invokeWebViewMethod(String methodName) {
    // get access to the onPause/onResume methods if they exist in this version of
    // the WebView

        if (webView != null) {

            // Lookup, access and invocation failures are all swallowed, so a missing method leaves
            // the WebView as it was, and a null webView is skipped entirely.
            Class webViewClass = WebView.class;
            Method pause;

            try {
                pause = webViewClass.getMethod(methodName);
                pause.invoke(webView);

            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    @Override protected final String getActivityType() {
        return "Website";
    }

    /**
     * Answers the WebView's requests for extra database quota and for geolocation access on the
     * activity's behalf.
     */
    private final class WebChromeHandler extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the page is refused straight away and the refusal is not
            // retained.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // The page is allowed without asking only when both fine and coarse location are
            // already granted.
            if (ContextCompat.checkSelfPermission(Facebook57378.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Facebook57378.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // These are stored so that the permission result or the dialog buttons can answer
                // the page later.
                pendingLocationCallback = callback;
                pendingLocationOrigin = origin;
                // If a rationale is due for either permission, a dialog explains the request
                // first; OK makes the same code-1 request, and Cancel or dismissing the dialog
                // denies the page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook57378.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Facebook57378.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook57378.this);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Facebook57378.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface) {
                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        }
                    };

                    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                } else {
                    // When no rationale is needed, the system permission prompt is shown directly.
                    ActivityCompat.requestPermissions(Facebook57378.this, locationPermissions, 1);
                }
            }
        }
    }

    /**
     * Tracks page loads and decides for each navigation whether the WebView loads it or another
     * app handles it.
     */
    private final class UrlWebViewClient extends WebViewClient {

        /**
         * The most recent URL that was handled or allowed; when navigation reaches about:blank,
         * handleUrl replays this target.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {

            // about:blank is skipped so that the error placeholder never becomes the page that
            // refresh and retry return to.
            if (!url.equals("about:blank")) homeUrl = url;
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {

            pageLoading = false;
            if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
            // Flushes cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            // Landing on the blank placeholder empties the back list, so canGoBack becomes false
            // and Back goes to the activity.
            if (url.equals("about:blank")) view.clearHistory();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks reduce to the failing URL and share handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            // Only a failure of homeUrl itself is handled; a failed sub-resource such as an image
            // has a different URL and returns at once.
            if (homeUrl == null || !homeUrl.equals(failingUrl)) return;

            view.loadUrl("about:blank");

            // The page is blanked either way, but the dialog appears only while the activity is
            // resumed and not finishing.
            if (!resumed || isFinishing()) return;

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Facebook57378.this);
            alertBuilder.setTitle("No Internet connection");
            alertBuilder.setMessage("Please check your connection and try again.");
            alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Retry reloads homeUrl, which onPageStarted did not overwrite with
                    // about:blank.
                    if (homeUrl != null) view.loadUrl(homeUrl);
                }
            });
            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertBuilder.create().show();
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {

            // An empty URL is consumed and recorded in lastUrl without being loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Both overloads hand a Uri to handleUrl; returning true means the app handled the
            // link, and false lets the WebView load it.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        private boolean handleUrl(WebView view, Uri uri) {

            // Checks run in order and the first match wins: app links, then tel, sms/smsto while
            // externalLinks is false, mailto, geo, market and vnd.youtube go to other apps. Next
            // come general links when externalLinks is on, then the WebKit asset page and
            // about:blank. Anything else is loaded in the WebView, so a tel link opens the dialer
            // and returns true, while an ordinary http URL only updates lastUrl and returns false.
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UrlUtils.isAppLink(uri)) {
                // A failed app link shows a toast naming its display URL but is still consumed, so
                // the WebView never loads it.
                if (!IntentUtils.openAppLink(Facebook57378.this, uri)) {
                    String message = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The dial form from UrlUtils passes through IntentFactory.buildUri before
                // ACTION_DIAL, and a toast is shown if no dialer starts.
                uri = IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432);
                launchActionIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            }

            // While externalLinks is true, sms links skip this branch and reach the external-link
            // branch below.
            if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = IntentFactory.buildUri(uri, 5432);
                launchSchemeIntent(uri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5418);
                launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5418);
                launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5432);
                launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5383);
                launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }

            // Links that UrlUtils keeps in the WebView load normally, and others are converted by
            // IntentFactory.toExternalUri and opened elsewhere, with a toast if no app takes them.
            // Any other exception shows a failure toast naming the furthest-built URI, and the
            // link is still consumed.
            if (externalLinks) {
                Uri uri2 = null;
                String url2 = null;

                try {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    uri2 = IntentFactory.toExternalUri(uri);
                    url2 = uri2.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), url2);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url2;
                    return true;
                } catch (Exception e) {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        String message = getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri)));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }

                    if (uri2 != null) {
                        String message = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri2));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        lastUrl = url2;
                        return true;
                    }

                    String message = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    lastUrl = url;
                    return true;
                }
            }

            // The WebKit asset page loads untouched, and lastUrl is left as it was.
            if ("file:///android_asset/webkit/".equals(url)) return false;

            // about:blank is never recorded; instead lastUrl is replayed. The listed special
            // schemes go back through handleUrl, so a last tel link reopens the dialer, and
            // anything else is loaded again in the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {

                uri = Uri.parse(lastUrl);

                boolean handled = false;

                if (uri != null) {
                    scheme = uri.getScheme();
                    if ("andromo".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme)) handled = true;
                }

                if (handled) handleUrl(view, uri);
                else view.loadUrl(lastUrl);
                return true;
            }

            // A plain navigation is remembered and left for the WebView to load.
            lastUrl = url;
            return false;
        }

        /**
         * Records the target before launching so that a following about:blank can replay it; any
         * launch exception turns into the given toast, which is skipped when the id is 0, and the
         * method returns whether an activity started.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Facebook57378.this.startActivity(intent);
                return true;
            } catch (Exception e) {
            }
            if (errorMessageId != 0) {
                Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Like launchActionIntent, but IntentUtils.createIntent builds the intent from the URI and
         * scheme, and the failure toast is fixed.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Facebook57378.this.startActivity(intent);
                return true;
            } catch (Exception e) {
            }
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Every request is passed to the default behaviour without being intercepted.
            return super.shouldInterceptRequest(view, url);
        }

    }
}
