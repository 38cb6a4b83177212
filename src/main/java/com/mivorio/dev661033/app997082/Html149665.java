/*
 * Hosts a WebView that shows either a bundled asset page, a restored session or a configured start
 * URL, with ads, an options menu and Android lifecycle hooks around it. Link clicks pass through
 * PageWebViewClient.handleUrl, which hands tel, sms, mail, map, market and video links to other
 * apps and lets the rest load in place. A load error on the current page blanks the view and
 * offers a Retry dialog. Geolocation prompts from pages go through the runtime permission flow,
 * with the pending callback held in fields until onRequestPermissionsResult answers it.
 * currentUrl, pageLoading, resumed and refreshItem are shared between the WebView callbacks and
 * the activity's menu and lifecycle methods.
 */
package com.mivorio.dev661033.app997082;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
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

public class Html149665 extends MivorioActivity
{
    int mode = -1;
    private int counter = -1;
    /**
     * Set by onPageStarted to the last URL other than about:blank; the Retry dialog and the
     * refresh menu item both reload it.
     */
    private String currentUrl;
    /**
     * Static, so one instance serves every instance of this activity; isAdEnabled asks it with the
     * key "none".
     */
    private static AdConfig activityHelper = new AdConfig();
    /**
     * Only assigned here. When true, sms links skip the chooser and any other non-local scheme is
     * opened outside the WebView.
     */
    private boolean externalHandlingEnabled = false;

    @Override
    protected final boolean isAdEnabled() {
        return activityHelper.isEnabled(this, "none");
    }
    @Override
    public final String[] getActivityClasses() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html149665_activity_title);
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * True from onPageStarted until onPageFinished, so a menu created in the middle of a load can
     * still show the refresh item as busy.
     */
    private boolean pageLoading = false;

    WebView webView;
    /**
     * Gates both the WebView setting and the prompt handler; while it is false, every page request
     * for location is denied.
     */
    private boolean geolocationEnabled=false;
    /**
     * One flag drives all five zoom and viewport settings below.
     */
    private boolean zoomEnabled=true;
    /**
     * Set in onResume and cleared in onPause; the retry dialog is only shown while the activity is
     * in the foreground.
     */
    private boolean resumed;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html149665_activity_title);
        // Initialize CookieSyncManager
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebViewClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are only set from API 21 on.
        if (Build.VERSION.SDK_INT>=21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays active while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type; if none
        // exists, IntentHelper.openUrl is used instead.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        // The start page comes from the intent extra first, then from saved state, then from the
        // resource URL.
        String navPage = "";
        Intent startIntent = getIntent();
        if (startIntent != null) {
            navPage = startIntent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }
        if(navPage != null && !navPage.equals("")) {
            final String newUrl = "file:///android_asset/" + "Html149665" + navPage;
            webView.loadUrl(newUrl);
        } else if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(this.getString(R.string.Html149665_webview_content));
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null once the render process has gone, so saving state must be skipped then.
        if (webView != null) {
            webView.saveState(outState);
        }
    }
    final class ChromeWebViewClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Each quota request is met with twice the estimated size; for example an estimate of
            // 5 MB is granted 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Html149665.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Html149665.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED)) {
                    // Both location permissions are already held, so the origin is allowed at once
                    // and the choice is not retained.
                    callback.invoke(origin, true, false);
                } else {
                    // The answer arrives later in onRequestPermissionsResult, so the callback and
                    // origin are kept until then.
                    geolocationCallback = callback;
                    geolocationOrigin = origin;
                    // The system says to explain first, so a dialog asks before the permission
                    // request is made.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html149665.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html149665.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html149665.this, locationPermissions,
                                                MY_PERMISSIONS_REQUEST_LOCATION_FOR_WEBVIEW);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining must still answer the page, or its location
                                        // request would never complete.
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Closing the dialog with Back or by tapping outside it counts as
                                // a denial for the same reason.
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149665.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No explanation is needed, so the system permission dialog opens
                        // directly.
                        ActivityCompat.requestPermissions(Html149665.this, locationPermissions,
                                MY_PERMISSIONS_REQUEST_LOCATION_FOR_WEBVIEW);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    private final static String[] locationPermissions = new String [] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Request code that links onRequestPermissionsResult back to the WebView location prompt.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION_FOR_WEBVIEW = 1;
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for other requests, or results that arrive with no pending prompt, go to the
        // superclass.
        if (requestCode != MY_PERMISSIONS_REQUEST_LOCATION_FOR_WEBVIEW
                || geolocationCallback == null || geolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // The page is allowed only if the result array is non-empty and every entry is granted;
        // {GRANTED, DENIED} gives false, and an empty array from a cancelled request also gives
        // false.
        boolean allowed = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allowed = false;
                break;
            }
        }
        geolocationCallback.invoke(geolocationOrigin, allowed, false);
        // Clearing the pending prompt makes later results fall through to the superclass.
        geolocationCallback = null;
        geolocationOrigin = null;
    }
    final class PageWebViewClient extends WebViewClient
    {
        /**
         * Records the URL that handleUrl last acted on, so a later about:blank navigation can
         * replay it.
         */
        String lastRequestedUrl = "";
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the crash is handled; the WebView is destroyed and
            // the field nulled, which the null checks elsewhere rely on.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
        /**
         * Acts only when the failing URL is the current page, so failed subresources are ignored.
         */
        private void showRetryDialog(final WebView webView, String failingUrl) {
            if (currentUrl != null) {
                if (currentUrl.equals(failingUrl)) {
                    // onPageStarted skips about:blank, so currentUrl still holds the failing URL
                    // for Retry.
                    webView.loadUrl("about:blank");
                    // A dialog is not shown from the background or while the activity is
                    // finishing.
                    if (resumed && !isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder builder;
                        builder = new android.support.v7.app.AlertDialog.Builder(Html149665.this);
                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                if (currentUrl != null) {
                                    webView.loadUrl(currentUrl);
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank must never replace currentUrl, or Retry and refresh would reload the
            // blank page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            // Shows the refresh item as busy by expanding its action view; onPageFinished
            // collapses it again.
            showRefreshItem();
        }
        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history here stops Back from landing on the blank page loaded after an
                // error.
                view.clearHistory();
            }
        }
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Both error callbacks go to the same retry logic.
            showRetryDialog(view,failingUrl);
        }
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view,request.getUrl().toString());
        }
        @Override
        public void onLoadResource(WebView view, String url)
        {

        }
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,String url)
        {
            // A non-empty URL is dispatched by handleUrl; an empty or null one returns true, so
            // nothing is loaded.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastRequestedUrl = url;
            return true;
        }
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based variant uses the same dispatcher.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI before trying, returns true only if an activity started, and on any
         * exception shows a toast unless errorMessage is 0. The callers ignore the result and
         * return true.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            lastRequestedUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (final Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Same contract as launchIntent, but builds its intent with IntentHelper.createIntent and
         * always reports a failure.
         */
        private boolean openWithChooser(Uri uri, String uriScheme) {
            lastRequestedUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.createIntent(uri, uriScheme);
                startActivity(intent);
                return true;
            } catch (final Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returning true stops the WebView from loading the URI; returning false lets it load. The
         * checks run in order, so app links win over every scheme, and sms goes to the chooser
         * only while externalHandlingEnabled is false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String uriScheme = uri.getScheme();
            String uriString = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppUri(Html149665.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastRequestedUrl = uri.toString();
                return true;
            }else if ("tel".equals(uriScheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }else if ((!externalHandlingEnabled) &&("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
                openWithChooser(IntentFactory.prepareUri(uri, 5432), uriScheme);
                return true;
            }else if ("mailto".equals(uriScheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(uriScheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(uriScheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(uriScheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }else if (externalHandlingEnabled){
                // Open other schemes externally; on failure report the URL that could not be opened
                Uri externalUri = null;
                String intentUrl = null;
                try {
                    if (UriUtils.isLocalUrl(uri)) {
                        lastRequestedUrl = uriString;
                        return false;
                    } else {
                        externalUri = IntentFactory.toExternalUri(uri);
                        intentUrl = externalUri.toString();
                    }
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastRequestedUrl = intentUrl;
                    return true;
                } catch (Exception ignored) {}
                // The toast shows the most processed form of the URI reached before the failure:
                // the local form, the converted URI, or the raw URI.
                if (UriUtils.isLocalUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastRequestedUrl = uriString;
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    lastRequestedUrl = intentUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastRequestedUrl = uriString;
                }
                return true;
            }else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if("about:blank".equalsIgnoreCase(uriString)) {
                // Re-handle the last requested URL if it used one of the handled schemes, otherwise load it
                Uri lastUri = Uri.parse(lastRequestedUrl);
                boolean processed = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    processed = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }
                if (processed) {
                    handleUrl(view, lastUri);
                }else{
                    view.loadUrl(lastRequestedUrl);
                }
                return true;
            }
            // Any other URL is recorded and loaded by the WebView.
            lastRequestedUrl = uriString;
            return false;
        }
    }
    MenuItem refreshItem;
    /**
     * refreshItem is null until onCreateOptionsMenu runs, so early calls do nothing.
     */
    protected final void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back moves through the WebView history first and only leaves the activity when there is
        // none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Keeps the item so the WebView callbacks can expand and collapse it later.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl, not reload(), retries a failed page even when the view
                    // is showing about:blank.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }else{
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and marks the activity as not resumed, so no
        // retry dialog is shown while it is paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    @Override
    public void onDestroy()
    {
        // Releases the WebView before the superclass teardown; the null field also stops later
        // calls into it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Mirrors onPause: the WebView resumes, cookie syncing restarts, and retry dialogs are
        // allowed again.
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
    public final void reloadAds() {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. It does nothing when the
     * view is gone, and any lookup or call failure is ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }

        }
    }
    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }
}
