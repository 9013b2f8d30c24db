/*
 * Shows a WebView screen that opens one of three things: a bundled asset page named in the launch
 * intent, the saved WebView state, or a default URL taken from resources. Special links are sent
 * to other apps, and ordinary pages stay in the WebView. onCreate sets up the WebView and installs
 * ChromeClient, which handles database quota and geolocation prompts, and PageClient, which
 * handles page events, load errors and URL routing. PageClient stores the current page in
 * currentUrl, and the error dialog, the retry button and the refresh menu item reload it. A
 * geolocation callback waiting on a runtime permission is held in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it for request code 1. The lifecycle
 * methods pause and resume the WebView and cookie syncing, and set resumed so that error dialogs
 * appear only while the screen is in front.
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

public class Html59614 extends AndromoActivity {
    /**
     * One resolver shared by every instance; resolveTheme passes it this activity and the theme
     * name "none".
     */
    private static AndromoActivity.ThemeResolver andromoHelper = new AndromoActivity.ThemeResolver();

    @Override
    protected final boolean resolveTheme() {
        return andromoHelper.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html59614_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    /**
     * Stays null until onCreateOptionsMenu runs, so each use of it checks for null first.
     */
    MenuItem refreshItem;
    WebView webView;

    /**
     * The last URL whose load started, other than about:blank; the error check, the retry button
     * and the refresh item all use it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;
    int requestCode = -1;
    private int pendingState = -1;
    /**
     * Chooses which of the two routing branches at the end of handleUrl runs; when true, sms and
     * smsto links also skip their own branch and go through the intercepting branch.
     */
    private boolean interceptIntents = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
     * can still start the refresh animation.
     */
    private boolean loading = false;

    /**
     * Decides both the WebView geolocation setting in onCreate and whether ChromeClient refuses
     * every prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five WebView settings in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Set while a permission request or rationale dialog is open; onRequestPermissionsResult
     * answers the callback and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Both permissions are requested together with request code 1, and a prompt is allowed only
     * when both are granted.
     */
    private static String locationPermissions[] = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html59614_activity_title);

        // The sync manager must exist before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if(geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's private data folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From API 21 on, mixed content uses compatibility mode and third-party cookies are
        // accepted for this WebView.
        if(Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Pinch zoom follows zoomEnabled, while the next line always hides the on-screen zoom
        // buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Handle download requests by handing them to another app
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download becomes a view intent with the URL and the server's MIME type, so
                // whichever app handles that type receives it.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(android.net.Uri.parse(url), mimetype);
                try {
                    // If no app handles the MIME type, the URL alone is handed to
                    // IntentUtils.openUrl.
                    startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is missing, which is why the check below
        // tests for null as well as for an empty string.
        String url = "";

        Intent intent = getIntent();
        if(intent != null)
            url = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.NAVIGATION_PAGE");

        if((url != null) && !url.equals("") && isAssetPage(url)) {
            url = "file:///android_asset/Html59614" + url;
            webView.loadUrl(url);
        } else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else {
            url = getString(R.string.Html59614_webview_content);
            webView.loadUrl(url);
        }
        // refreshAds repeats this call to load the banner again.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Checks that a navigation page resolves to a location within the activity's asset folder
    private static boolean isAssetPage(String page) {
        // The page is joined to the asset prefix and checked one path segment at a time, and each
        // segment is also split on backslashes. For "/a/../b" the segments include "..", so the
        // method returns false; "/a/b.html" passes.
        Uri uri = Uri.parse("file:///android_asset/Html59614" + page);
        for(String segment : uri.getPathSegments()) {
            for(String part : segment.split("\\\\")) {
                if(part.equals(".."))
                    return false;
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back history into the bundle, which onCreate restores when no
        // navigation page is given.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a geolocation callback still waiting is handled here; any other
        // result goes to the superclass.
        if(requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allowed = false;
        // The request counts as allowed only if at least one result came back and every result is
        // granted, so an empty array counts as a denial.
        if(grantResults.length > 0) {
            allowed = true;
            for(int r : grantResults)
                if(r != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
        }

        // The last argument false tells the WebView not to remember the decision. Clearing both
        // fields afterwards sends later unrelated results to the superclass.
        pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Raises the quota to twice the estimated size; for example, an estimate of 5 MB
            // becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            if(!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // The prompt is allowed at once only when both fine and coarse location are already
            // granted.
            if((android.support.v4.content.ContextCompat.checkSelfPermission(Html59614.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (android.support.v4.content.ContextCompat.checkSelfPermission(Html59614.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                callback.invoke(origin, true, false);
            else {
                // The callback is stored before asking, because the answer arrives later in
                // onRequestPermissionsResult.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                boolean showRationale = false;
                if(ActivityCompat.shouldShowRequestPermissionRationale(Html59614.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html59614.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    showRationale = true;

                // The rationale dialog is shown only when the system asks for one for either
                // permission; otherwise the request is made directly.
                if(!showRationale)
                    ActivityCompat.requestPermissions(Html59614.this, locationPermissions, 1);
                else {
                    String rationale = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener clickListener = (new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Cancel denies the page right away. OK requests the permissions and
                            // leaves the pending fields for onRequestPermissionsResult to answer.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html59614.this, locationPermissions, 1);
                                    return;
                                default:
                                    break;
                            }
                        }
                    });

                    // Dismissing the dialog, for example with the back key, also denies the page.
                    new android.support.v7.app.AlertDialog.Builder(Html59614.this).setMessage(rationale).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                }
            }
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * The last URL that handleUrl routed or let load; when the intercepting branch is off and
         * about:blank is reached, handleUrl returns to it.
         */
        String lastOverriddenUrl = "";

        private void handleLoadError(final WebView view, final String url) {
            // Only a failure of the page in currentUrl is handled, so errors for images, scripts
            // or other resources are ignored.
            if((currentUrl == null) || !currentUrl.equals(url))
                return;

            // The blank page replaces the browser's error page. onPageStarted skips about:blank,
            // so currentUrl still holds the failed URL for Retry.
            view.loadUrl("about:blank");

            // No dialog is shown when the activity is paused or finishing.
            if(!resumed || isFinishing())
                return;

            new android.support.v7.app.AlertDialog.Builder(Html59614.this)
                .setTitle("No Internet connection")
                .setMessage("Please check your connection and try again.")
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if(currentUrl != null)
                            view.loadUrl(currentUrl);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and retry still point at the real page.
            if(!url.equals("about:blank"))
                currentUrl = url;

            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;

            // Collapsing the action view stops the animation that startRefreshAnimation started.
            if(refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            // Writes cookies to storage once each page finishes loading.
            CookieSyncManager.getInstance().sync();

            // After the blank error page, history is cleared so canGoBack in onKeyDown finds no
            // earlier pages.
            if(url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older and newer error callbacks both pass the failing URL to handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is compared with currentUrl inside handleLoadError, so subresource
            // errors from this callback are filtered out there.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A non-empty URL goes through handleUrl; a null or empty URL is blocked by returning
            // true.
            if((url != null) && !url.equals(""))
                return(handleUrl(view, Uri.parse(url)));

            lastOverriddenUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 variant sends the request URL through the same routing.
            return(handleUrl(view, request.getUrl()));
        }

        private boolean launchIntent(final String action, final Uri uri, final int errorMessageId) {
            // The URI is recorded before the attempt. Any exception is caught and, if
            // errorMessageId is not 0, shown as a toast. The callers in handleUrl ignore the
            // result and return true.
            lastOverriddenUrl = uri.toString();

            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;

            } catch (final Exception e) {
                if (errorMessageId != 0)
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean startIntentWithType(Uri uri, String type) {
            lastOverriddenUrl = uri.toString();

            try {
                // The link scheme, such as "sms", is passed as the type to
                // IntentUtils.createIntent.
                Intent i = IntentUtils.createIntent(uri, type);
                Html59614.this.startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true stops the WebView from loading the URL; false lets it load. The scheme
         * checks run in order, so UrlUtils.isAppLink is tested before tel, sms, mailto and the
         * others.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            String url;
            String scheme;

            scheme = uri.getScheme();
            url = uri.toString();

            // App links are checked first and always consumed; if opening one fails, a toast shows
            // its display URL.
            if(UrlUtils.isAppLink(uri)) {
                if(!IntentUtils.openAppLink(Html59614.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastOverriddenUrl = uri.toString();
                return true;
            }

            if("tel".equals(scheme)) {
                // A tel link is converted with UrlUtils.toDialUri and opened in the dialer. The
                // WebView never loads it, even when no dialer is available.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // This branch applies only when interception is off; with interception on, sms links
            // fall through to the intercepting block below.
            if(!interceptIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentWithType(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            // mailto, geo, market and vnd.youtube links each open with ACTION_VIEW and their own
            // error message, and all return true.
            if("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // With interceptIntents true, any URL not matched above is handed to an external app
            // through its fallback. Only URLs for which UrlUtils.shouldLoadInWebView is true are left for
            // the WebView to load.
            if(interceptIntents) {
                // These are declared outside the try so the catch block can tell whether a
                // fallback URI was already built.
                String fallbackUrl = null;
                Uri fallbackUri = null;
                try {
                    // Returning false lets the WebView load the URL itself.
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastOverriddenUrl = url;
                        return false;
                    }

                    // Every other URL is converted to an external URI and opened. A missing app
                    // only shows a toast, and the link is still consumed.
                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), fallbackUrl);
                    }
                    catch(ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastOverriddenUrl = fallbackUrl;
                    return true;

                } catch (Exception e) {
                    // For any other exception, the toast shows the original URL (formatted) if it
                    // could load in the WebView, the fallback URI if one was built, or else the
                    // original URL. All three cases return true.
                    if(UrlUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastOverriddenUrl = url;
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastOverriddenUrl = fallbackUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastOverriddenUrl = url;
                    }

                    return true;
                }
            } else // !interceptIntents...
                if ("file:///android_asset/webkit/".equals(url))
                    return false;
                else if("about:blank".equalsIgnoreCase(url)) {
                    // Go back to the last overridden URL instead of staying on the blank page
                    Uri overriddenUri = Uri.parse(lastOverriddenUrl);
                    // On reaching about:blank, the last routed URL is checked. If its scheme is
                    // one of the external ones listed, it goes through handleUrl again; otherwise
                    // the WebView loads it. For example, a last value of "mailto:x" opens the mail
                    // app again.
                    boolean isExternal = false;

                    if (overriddenUri != null) {
                        String scheme2 = overriddenUri.getScheme();
                        if ("andromo".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) ||
                                "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) ||
                                "sms".equals(scheme2) || "smsto".equals(scheme2))
                            isExternal = true;
                    }

                    if (isExternal)
                        handleUrl(view, overriddenUri);
                    else
                        view.loadUrl(lastOverriddenUrl);

                    return true;
                } else {
                    // Any other URL loads in the WebView and becomes the new lastOverriddenUrl.
                    lastOverriddenUrl = url;
                    return false;
                }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when there is no history does the key
        // go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else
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
        refreshItem = menu.findItem(R.id.refresh);

        // If a load started before the menu existed, onPageStarted found refreshItem null, so the
        // animation is started here.
        if(loading)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    protected final void startRefreshAnimation() {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if(webView != null) {
                    // Reloading currentUrl rather than calling reload() retries the failed page
                    // even while the WebView shows about:blank after an error; reload() is used
                    // only when no page has started yet.
                    if(currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Invokes a no-argument WebView method by name, ignoring failures
    private void callWebViewMethod(String methodName) {
        // Looks up a public no-argument WebView method by name and calls it. A missing method or a
        // failed call is ignored, so onPause and onResume never throw.
        if(webView == null)
            return;

        try {
            WebView.class.getMethod(methodName).invoke(webView);
        } catch(final NoSuchMethodException e) {
        } catch(final IllegalAccessException e) {
        } catch(final InvocationTargetException e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        callWebViewMethod("onPause");

        // Cookie syncing stops while the activity is paused and starts again in onResume.
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass tears down the activity.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the superclass refresh, the content banner is loaded again into the same layout
        // used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
