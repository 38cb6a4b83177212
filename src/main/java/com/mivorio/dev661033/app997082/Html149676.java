/*
 * An activity hosts a WebView that shows bundled HTML pages from the app's assets, or a page named
 * in the string resources, and hands links with non-web schemes to other apps through intents.
 * onCreate configures the WebView and attaches two clients. ChromeClient answers geolocation
 * prompts and database quota requests. WebPageClient tracks page loads, reacts to errors and
 * routes URLs. The clients share activity fields: currentUrl and loading are written by page
 * callbacks and read by the refresh item and the error dialog. The pending geolocation callback
 * and origin are stored by the prompt and consumed in onRequestPermissionsResult. onDestroy or a
 * lost render process destroys the WebView and sets the field to null, and most later code checks
 * for that.
 */
package com.mivorio.dev661033.app997082;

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

public class Html149676 extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows location only if every one of them is granted.
     */
    private static String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so every instance of the activity shares it; isAdEnabled asks it with the key
     * "none".
     */
    private static MivorioActivity.AdConfig appHelper = new MivorioActivity.AdConfig();

    WebView webView;
    MenuItem refreshItem;
    /**
     * Last URL whose load started, except about:blank; the refresh item reloads it and the error
     * dialog compares failing URLs against it.
     */
    private String currentUrl;
    int savedIndex = -1;
    private int savedState = -1;
    /**
     * Private and only read in this class, so it keeps its initial false: sms links go through
     * launchWithPackage and handleUrl's branch that opens links outside the app is not reached.
     */
    private boolean externalHandling = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu built during a load can still show
     * the loading indicator.
     */
    private boolean loading = false;
    /**
     * Private and only read here, so it stays false: the WebView's geolocation setting is left
     * unchanged and every prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Tracks whether the activity is between onResume and onPause; the connection error dialog is
     * shown only while this is true.
     */
    private boolean resumed;

    /**
     * Set when a page asks for location and permission is not yet granted;
     * onRequestPermissionsResult answers it with the result and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingOrigin = null;

    @Override
    protected final boolean isAdEnabled() {
        return appHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html149676_activity_title);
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

        setActivityTitle(R.string.Html149676_activity_title);

        // Must run before any CookieSyncManager.getInstance() call in onResume, onPause or
        // onPageFinished, because getInstance fails if no instance was created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Builds the app's private databases directory from the package name, for example
        // "/data/data/<package>/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and the third-party cookie setting are only called on Lollipop and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The four zoom and viewport settings all follow zoomEnabled; the on-screen zoom buttons
        // stay hidden even when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to another app as ACTION_VIEW with its URL and MIME type; if no
        // activity accepts that pair, IntentHelper.openUrl is tried with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // The start page is chosen in this order: the navigation extra, then the saved WebView
        // state, then the page from the string resources.
        String startingUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            startingUrl = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }

        if (startingUrl != null && !startingUrl.equals("")) {
            startingUrl = "file:///android_asset/Html149676" + startingUrl;
            webView.loadUrl(startingUrl);
        } else {
            if (savedInstanceState != null) {
                // Saved history is restored only when no extra was passed; an extra wins even when
                // the activity is recreated.
                webView.restoreState(savedInstanceState);
            } else {
                // Load the page given in the string resources
                startingUrl = getString(R.string.Html149676_webview_content);
                webView.loadUrl(startingUrl);
            }
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT_AD);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the WebView's back/forward list into the same bundle that onCreate restores;
            // this is skipped once the WebView has been destroyed.
            this.webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requests made by ChromeClient; other results, or results with no
        // pending callback, go to the superclass.
        if (requestCode == 1 && pendingLocationCallback != null && pendingOrigin != null) {
            boolean allowed = true;
            // An empty grantResults array counts as a denial, and one denied permission is enough
            // to deny location.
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

            // The third argument is false, so WebView does not remember the decision and asks
            // again on the next prompt.
            pendingLocationCallback.invoke(pendingOrigin, allowed, false);
            pendingLocationCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; nothing happens
     * until onCreateOptionsMenu has stored the item.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first; the activity handles it only when there
        // is no history or the WebView is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a page has started loading, so the indicator is restored
        // from the loading flag.
        if (loading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl rather than calling reload() means that after an error
                    // has replaced the page with about:blank, the failed page is requested again.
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
        // WebView's own pause call is made by name through invokeWebViewMethod.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared here so that connection errors arriving while paused do not show a dialog.
        resumed = false;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Destroyed before super.onDestroy; the field is nulled so that key, menu, state and
            // lifecycle code that checks for null skips it.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Ads for the content placement are reloaded into the same layout that onCreate fills.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT_AD);

    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // Exceptions from the lookup, access or the called method are swallowed, so pause and
        // resume continue even if the call fails.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * WebChromeClient that decides geolocation prompts from pages and grows the web database quota
     * on request.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation on, an origin is allowed at once if both permissions are already
            // held; otherwise the callback is parked and either a system request or a rationale
            // dialog follows.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html149676.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                                                == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html149676.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                                                    == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingLocationCallback = callback;
                    pendingOrigin = origin;

                    // With no rationale needed for either permission, the system request is made
                    // directly; otherwise a dialog explains why first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html149676.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html149676.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html149676.this, permissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        // OK starts the system request, whose result arrives in
                        // onRequestPermissionsResult; Cancel denies the origin at once.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html149676.this, permissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog with Back or a touch outside denies the origin
                        // like Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html149676.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier,
                                            long currentQuota,
                                            long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size, for example an estimate of 5 MB yields
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * WebViewClient that tracks loading state, turns failed page loads into a retry dialog, and
     * decides which URLs the WebView loads itself.
     */
    final class WebPageClient extends WebViewClient {        
        
        /**
         * Last URL routed or opened from this client; a navigation to about:blank retries it.
         */
        String lastUrl = "";
        
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the render process is gone the WebView cannot be used, so it is destroyed and
            // the field nulled; returning true reports the crash as handled so the app process is
            // not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showConnectionErrorDialog(final WebView view, String failingUrl) {
            // Only a failure of the current page counts, so errors for other URLs do not blank the
            // page.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Blanking the page hides the WebView's error page; onPageFinished then clears the
                // history.
                view.loadUrl("about:blank");

                // The dialog needs a resumed, non-finishing activity; Retry reloads currentUrl,
                // which still holds the failed page because about:blank is never stored there.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149676.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not stored so that currentUrl keeps the page that failed, for Retry
            // and refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies collected during the load to storage.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clearing history after the blank page means Back does not return to it or the
                // failed page.
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; newer devices use the request-based overload below, and both
            // feed the same dialog.
            showConnectionErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showConnectionErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are recorded and consumed, so the WebView does not try to load
            // them.
            if (url == null || url.equals(""))
            {
              this.lastUrl = url;
              return true;
            }
            
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Request-based overload on newer devices; it routes through the same handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI in lastUrl, then starts the intent; on any failure it toasts
         * errorResourceId unless it is 0 and returns false.
         */
        private boolean launchIntent(String action, Uri uri, int errorResourceId) {
            lastUrl = uri.toString();
            
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (errorResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but the intent is built by IntentHelper.createIntent from the URI and
         * scheme, and every failure shows the same fixed toast.
         */
        private boolean launchWithPackage(Uri uri, String scheme) {
            lastUrl = uri.toString();
            
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL is consumed here and false when the WebView should load it;
         * for example "tel:123" opens the dialer and returns true, while an http URL with
         * externalHandling false reaches the last branch and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String strUri = uri.toString();
            boolean handled = false;

            // App links are consumed even when opening them fails; the failure only shows a toast
            // with a display form of the URI.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppUri(Html149676.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Only the phone number is passed to ACTION_DIAL, which opens the dialer without
                // placing a call.
                Uri telUri = IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432);
                // The launch result is ignored in each scheme branch; handled is set to true
                // anyway, so the WebView never tries to load these schemes.
                launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                handled = true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                launchWithPackage(smsUri, scheme);
                handled = true;
            } else if ("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                handled = true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                handled = true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                handled = true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                handled = true;
            } else if (externalHandling) {
                // Open the link outside the app, reporting any failure
                Uri uriNormalized = null;
                String strUriNormalized = null;
                try {
                    // URIs accepted by UriUtils.isLocalUrl are returned as not handled, so
                    // WebView loads them itself.
                    if (UriUtils.isLocalUrl(uri)) {
                        lastUrl = strUri;
                        return false;
                    }

                    // An exception from normalizing or opening the URI goes to the catch below; a
                    // missing app to open it only shows a toast and still counts as handled.
                    uriNormalized = IntentFactory.toExternalUri(uri);
                    strUriNormalized = uriNormalized.toString();
                    
                    try {
                        IntentHelper.openUrl(view.getContext(), strUriNormalized);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = strUriNormalized;
                    handled = true;
                } catch (Exception e) {
                    // The toast shows the most suitable form of the URI: a formatted local URL,
                    // else the normalized URI, else the raw one; the link is consumed either way.
                    boolean sent = false;
                    if (UriUtils.isLocalUrl(uri)) {
                        // Display sanitized url
                        String safeString = UriUtils.toDisplayString(uri);
                        safeString = UriUtils.formatForDisplay(safeString);
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, safeString), Toast.LENGTH_SHORT).show();
                        lastUrl = strUri;
                        sent = true;
                    } else if (uriNormalized != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(uriNormalized)), Toast.LENGTH_SHORT).show();
                        lastUrl = strUriNormalized;
                        sent = true;
                    }
                    if (!sent) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = strUri;
                    }
                    
                    handled = true;
                }
            } else if ("file:///android_asset/webkit/".equals(strUri)) {
                // The WebView loads this exact asset URL itself.
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(strUri)) {
                // Retry the last URL: app links are handled again, pages are reloaded
                Uri lastUri = Uri.parse(lastUrl);
                // A blank navigation retries lastUrl: schemes with their own branches above, plus
                // one more fixed scheme, are routed through handleUrl again, and anything else is
                // loaded into the WebView.
                boolean isAppLink = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if (    "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme)) {
                        isAppLink = true;
                    }
                }
                if (isAppLink) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                
                handled = true;
            } else {
                // Any other URL is recorded and left for the WebView to load, since handled is
                // still false.
                lastUrl = strUri;
            }

            return handled;
        }
    }
}
