/*
 * Shows bundled HTML pages in a WebView and hands links with special schemes to other apps.
 * onCreate configures the WebView, attaches ChromeClient for storage quota and geolocation prompts
 * and PageViewClient for page events, errors and link routing, then loads a page in this order:
 * the page path from the launching intent, the saved WebView state, or the configured start page.
 * PageViewClient records currentUrl and lastUrl, which the refresh item, the retry dialog and the
 * about:blank handling reuse. A geolocation prompt parks its callback in geoCallback and geoOrigin
 * until onRequestPermissionsResult answers it. The lifecycle methods pause and resume the WebView
 * and cookie syncing, and isResumed decides whether the retry dialog may appear.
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

public class Html58015 extends AndromoActivity {
  WebView webView;
  MenuItem refreshItem;
  
  /**
   * Last URL whose load began, about:blank excluded; both the refresh item and the retry dialog
   * reload it.
   */
  private String currentUrl;
  /**
   * Set in onResume and cleared in onPause; the retry dialog is only shown while this is true.
   */
  private boolean isResumed;
  int pendingIndex = -1;
  private int lastIndex = -1;
  private boolean externalHandling = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a load
   * can still show the refresh item as expanded.
   */
  private boolean isLoading = false;
  private boolean geolocationEnabled = false;
  /**
   * Drives all four zoom and viewport settings in onCreate; the on-screen zoom buttons stay hidden
   * whatever its value.
   */
  private boolean zoomEnabled = true;
  
  @Override
  protected final boolean resolveTheme() {
    // Delegates to the static ThemeResolver shared by every instance, passing "none".
    return helper.resolve(this, "none");
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Html58015_activity_title);
  }
  @Override
  protected final String getActivityType() {
    return "HTML Archive";
  }
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.webview_main);
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActivityTitle(R.string.Html58015_activity_title);

    // The CookieSyncManager instance must exist before onPageFinished, onPause and onResume call
    // getInstance() on it.
    CookieSyncManager.createInstance(this);
    
    webView = (WebView)findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // The mixed-content and third-party cookie calls exist only from API 21, so older devices skip
    // them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    }
    
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    
    // Downloads never happen inside the WebView: a VIEW intent with the URL and MIME type is tried
    // first, and if no activity handles it the URL goes to IntentUtils.openUrl instead.
    webView.setDownloadListener(new DownloadListener() {
      
      @Override
      public void onDownloadStart(final String url, String userAgent,
          String contentDisposition, String mimetype,
          long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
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
    
    String pageUrl = "";
    Intent intent = this.getIntent();
    if (intent != null)
    {
      pageUrl = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.NAVIGATION_PAGE");
    }
    
    if (pageUrl != null && !pageUrl.equals(""))
    {
      pageUrl = "file:///android_asset/Html58015" + pageUrl;
      webView.loadUrl(pageUrl);
    }
    else
    {
      // Saved state is restored only when the intent named no page; it holds the WebView history
      // written by onSaveInstanceState.
      if (savedInstanceState != null)
      {
        webView.restoreState(savedInstanceState);
      }
      else
      {
        webView.loadUrl(getString(R.string.Html58015_webview_content));
      }
    }
    // The content banner goes into the same layout that refreshAds reloads later.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout); 
    AdManager.loadBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }
  
  private final class ChromeClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){  
          // Grants twice the size the page asked for; for example, an estimate of 5 MB raises the
          // quota to 10 MB.
          quotaUpdater.updateQuota(estimatedSize * 2);
  }
    
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      // When geolocation is on, the page gets location only if both location permissions are
      // already held; otherwise the answer waits for a dialog or a permission request.
      if (geolocationEnabled) {
        if (ContextCompat.checkSelfPermission(Html58015.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(Html58015.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          // Kept in activity fields so the dialog listeners and onRequestPermissionsResult can
          // answer later; a second prompt before an answer replaces the first one's callback.
          geoCallback = callback;
          geoOrigin = origin;
          
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html58015.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Html58015.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Request code 1 is the only code that onRequestPermissionsResult routes back
                    // to the WebView callback.
                    ActivityCompat.requestPermissions(Html58015.this, permissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };
            new AlertDialog.Builder(Html58015.this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
          } else {
            ActivityCompat.requestPermissions(Html58015.this, permissions, 1);
          }
        }
      } else {
        // With geolocation off, every origin is denied at once and nothing is remembered.
        callback.invoke(origin, false, false);
      }
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Writes the WebView history into the same bundle that onCreate passes to restoreState.
    webView.saveState(outState);
  }
  
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  
  /**
   * Both location permissions are requested together, so the result arrives with both in one
   * array.
   */
  private static String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Results for other request codes, or results with no pending prompt, go to the default
    // handling.
    if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    } else {
      // Access counts as granted only when the array is non-empty and every entry is granted; for
      // example {GRANTED, DENIED} gives false, and an empty array gives false as well.
      boolean granted = false;
      if (grantResults.length > 0) {
        granted = true;
        for (int grant : grantResults) {
          if (grant != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
          }
        }
      }
      geoCallback.invoke(geoOrigin, granted, false);
      // Cleared so that a later result cannot answer the same prompt twice.
      geoCallback = null;
      geoOrigin = null;
    }
  }
  
  private final class PageViewClient extends WebViewClient {
    
    /**
     * Last URL handled by the routing code or passed on to the WebView; the about:blank branch of
     * handleUrl replays it.
     */
    String lastUrl = "";

    private void showRetryDialog(final WebView view, final String url)
    {
      // Acts only when the failing URL is the page itself (currentUrl), so an error in a
      // sub-resource leaves the page alone. The error page is then replaced by about:blank. The
      // dialog appears only while the activity is resumed and not finishing.
      if (currentUrl != null && currentUrl.equals(url))
      {
        view.loadUrl("about:blank");
        if (isResumed && !isFinishing())
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(Html58015.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              if (currentUrl != null)
              {
                view.loadUrl(currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }
      }
    }
    
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // The blank page loaded by showRetryDialog must not overwrite currentUrl, or Retry and
      // refresh would reload the blank page instead of the page that failed.
      if (!url.equals("about:blank"))
      {
        currentUrl = url;
      }
      isLoading = true;
      // The expanded refresh action view serves as the loading indicator; onPageFinished collapses
      // it again.
      refreshMenuItem();
    }
    @Override
    public final void onPageFinished(WebView view, String url)
    {
      isLoading = false;
      if (refreshItem != null)
      {
        MenuItemCompat.collapseActionView(refreshItem);
      }
      // Cookies are synced after every finished page, not only when syncing stops in onPause.
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank"))
      {
        // Clears the history once the blank page shows, so the back key in onKeyDown cannot go
        // back to the page that failed.
        view.clearHistory();
      }
    }
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      showRetryDialog(view, failingUrl);
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
      int errorCode = error.getErrorCode();
      // Both error overloads go through showRetryDialog, where the currentUrl check decides
      // whether to react.
      showRetryDialog(view, request.getUrl().toString());
    }
    
    @Override
    public final void onLoadResource(WebView view, String url)
    {
    }
    
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
    {
      // A null or empty URL cancels the navigation by returning true and stores that value in
      // lastUrl.
      if (url != null && !url.equals(""))
      {
        Uri uri = Uri.parse(url);
        return handleUrl(view, uri);
      }
      else
      {
        lastUrl = url;
        return true;
      }
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }
    
    /**
     * Returns whether startActivity succeeded; any exception turns into a toast, unless the
     * message id is 0. handleUrl ignores the result and reports the URL as handled either way.
     */
    private boolean launchIntent(String action, Uri uri, int errorMessageResId) {
      boolean b = false;
      lastUrl = uri.toString();

      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        b = true;
      } catch (Exception e) {
        if (errorMessageResId != 0) {
          Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
        }
      }
      return b;
    }
    
    /**
     * Same pattern as launchIntent, but the intent comes from IntentUtils.createIntent and a
     * failure always shows the no-app message.
     */
    private boolean launchChooser(Uri uri, String scheme) {
      boolean b = false;
      lastUrl = uri.toString();

      try {
        Intent intent = IntentUtils.createIntent(uri, scheme);
        startActivity(intent);
        b = true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return b;
    }
    
    /**
     * Returns true when the URL was taken out of the WebView and false to let the WebView load it.
     * The checks run in order, so app links win over every scheme and the fixed schemes win over
     * externalHandling.
     */
    private boolean handleUrl(final WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();
      
      if (UrlUtils.isAppLink(uri)) {
        if (!IntentUtils.openAppLink(Html58015.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      
      if ("tel".equals(scheme)) {
        launchIntent("android.intent.action.DIAL", IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchChooser(IntentFactory.buildUri(uri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured );
        return true;
      } else if ("geo".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      } else if (externalHandling) {
        String intentUrl = null;
        Uri intentUri = null;
        try
        {
          if (UrlUtils.shouldLoadInWebView(uri))
          {
            lastUrl = url;
            return false;
          }
          intentUri = IntentFactory.toExternalUri(uri);
          intentUrl = intentUri.toString();
          try
          {
            IntentUtils.openUrl(view.getContext(), intentUrl);
          }
          catch (ActivityNotFoundException e)
          {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = intentUrl;
          return true;
        }
        catch (Exception e)
        {
          // fall through to the failure message below
        }
        // The message shows the original URL when it could load in the WebView, the converted URI
        // when conversion succeeded, and otherwise the original URI.
        if (UrlUtils.shouldLoadInWebView(uri))
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
          lastUrl = url;
        }
        else if (intentUri != null)
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
          lastUrl = intentUrl;
        }
        else
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
          lastUrl = url;
        }
        return true;
      } else if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      } else if ("about:blank".equalsIgnoreCase(url)) {
        boolean loadPreviousRequest = false;
        Uri lastUri = Uri.parse(lastUrl);
        
        if (lastUri != null)
        {
          String lastScheme = lastUri.getScheme();
          loadPreviousRequest = ( "andromo".equals(lastScheme) ||
                                  "tel".equals(lastScheme) || 
                                  "mailto".equals(lastScheme) || 
                                  "geo".equals(lastScheme) || 
                                  "market".equals(lastScheme) ||
                                  "vnd.youtube".equals(lastScheme) ||
                                  "sms".equals(lastScheme) ||
                                  "smsto".equals(lastScheme) );
        }
        
        if (loadPreviousRequest) {
          handleUrl(view, lastUri);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      } else {
        // Ordinary URLs are recorded and left for the WebView to load.
        lastUrl = url;
        return false;
      }
    }
  }
  
  /**
   * Has no effect until onCreateOptionsMenu has set refreshItem.
   */
  protected final void refreshMenuItem()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }
  
  @Override 
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  { 
    // The back key walks the WebView history first and falls back to the default behaviour when
    // there is nothing to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
    { 
      webView.goBack(); 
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
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Stored so the page callbacks can expand and collapse the item; a load already running
    // expands it at once.
    refreshItem = menu.findItem(R.id.refresh);
    if (isLoading)
    {
      refreshMenuItem();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == R.id.refresh)
    {
      if (webView != null)
      {
        // currentUrl is preferred because after an error the WebView shows about:blank, which
        // reload() would only reload; reload() is used only before any page has started.
        if (currentUrl != null)
        {
          webView.loadUrl(currentUrl);
        }
        else
        {
          webView.reload();
        }
      }
      return true;
    }
    else
    {
      return super.onOptionsItemSelected(item);
    }
  }
  
  @Override 
  protected void onPause() 
  { 
    super.onPause();

    // The WebView's own onPause is invoked by name through invokeWebViewMethod, and onResume below
    // does the same for onResume.
    invokeWebViewMethod("onPause");

    // Cookie syncing stops while the screen is paused and restarts in onResume.
    CookieSyncManager.getInstance().stopSync();
    isResumed = false;
  } 
  
  @Override 
  protected void onDestroy() 
  { 
    // The WebView is destroyed before the activity's own teardown runs.
    webView.destroy();
    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    invokeWebViewMethod("onResume");

    CookieSyncManager.getInstance().startSync();
    isResumed = true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  // Calls a public no-argument WebView method by name, ignoring any failure.
  private void invokeWebViewMethod(String name)
  {
    if (webView != null)
    {
      try
      {
        // getMethod finds only public methods; only the three checked reflection exceptions caught
        // below are ignored.
        Method method = WebView.class.getMethod(name);
        method.invoke(webView);
      }
      catch (NoSuchMethodException e)
      {
        // do nothing
      }
      catch (IllegalAccessException e)
      {
        // do nothing
      }
      catch (InvocationTargetException e)
      {
        // do nothing
      }
    }
  }
  
  @Override
  public final void refreshAds()
  {
    // Loads a new banner into the same layout that onCreate filled.
    super.refreshAds();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }
  /**
   * One static resolver serves resolveTheme for every instance of this screen.
   */
  static private ThemeResolver helper = new ThemeResolver();
}
