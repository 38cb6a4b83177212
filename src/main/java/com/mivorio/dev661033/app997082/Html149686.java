/*
 * Hosts a WebView activity that shows either a bundled HTML page, a restored session or a
 * configured start page. The WebView client passes each navigation through handleUrlScheme, which
 * sends phone, mail, map, store, video and app-link URLs to other apps and lets the remaining URLs
 * load in place. Two fields carry state between callbacks: currentUrl, set when a page starts
 * loading and used by refresh and by the load-error retry dialog, and lastUrl, set on each routed
 * navigation and replayed when the page asks for about:blank. The chrome client turns page
 * geolocation prompts into runtime permission requests with request code 1, and keeps the pending
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult answers it.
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

public class Html149686 extends MivorioActivity {
    WebView webView;
    int unusedIndex = -1;
    private int unusedCode = -1;
    /**
     * When true, handleUrlScheme opens every non-local URL outside the WebView and skips the sms
     * branch; it starts false and no code in this class assigns it.
     */
    private boolean externalAppsOnly = false;
    /**
     * Last non-blank URL that began loading; refresh reloads it, and handleLoadError only reacts
     * to failures of this URL.
     */
    private String currentUrl;

    /**
     * True between onPageStarted and onPageFinished, so a menu built in mid-load can still show
     * the loading state on the refresh item.
     */
    private boolean pageLoading = false;
    /**
     * True between onResume and onPause; the connection-error dialog is only built while this is
     * set.
     */
    private boolean resumed;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer held while the runtime permission request is open; cleared once
     * onRequestPermissionsResult invokes it.
     */
    private android.webkit.GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so every instance of this activity consults the same AdConfig.
     */
    private static AdConfig helper = new AdConfig();

    @Override
    protected final boolean isAdEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html149686_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html149686_activity_title);

        // The sync manager must exist before getInstance() runs in onResume, onPause and
        // onPageFinished, and all of those run after onCreate.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

         // Both clients are attached before any loadUrl below, so the first page's events already
         // go through them.
         webView.setWebChromeClient(new ChromeClient());

        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new HtmlWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Web SQL files go in the databases folder of this package's private data directory.
        webSettings.setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webSettings.setDomStorageEnabled(true);
        // Mixed content and third-party cookies are configured only from Lollipop on; older
        // versions keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled, pinch zoom works without the on-screen buttons, and the page fits its
        // width through overview mode and the wide viewport; otherwise all three are turned off.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        if(zoomEnabled) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        } else {
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setUseWideViewPort(false);
        }

        // Downloads go to any app that can view the URL with its MIME type; if none exists,
        // IntentHelper.openUrl gets the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Start page precedence is the navigation extra first, then the saved WebView state, then
        // the default string resource.
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }

        if (navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/Html149686" + navPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html149686_webview_content));

        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView's back/forward list goes into the bundle that onCreate passes to
        // restoreState; the null check covers a view already destroyed after a renderer crash.
        super.onSaveInstanceState(outState);
        if(webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a prompt is pending. Access is granted only if every
        // result is PERMISSION_GRANTED, and an empty result array (an interrupted request) counts
        // as a denial.
        boolean granted = true;
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            if (grantResults.length > 0) {
                for(int res : grantResults){
                    if(res != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The final false tells the WebView not to retain the decision, so the next prompt
            // from this origin asks again.
            geoCallback.invoke(geoOrigin, granted, false);
            // Clearing the pending prompt sends later results with code 1 to super instead of to a
            // stale callback.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    MenuItem refreshItem;

    /**
     * Expands the refresh item's action view to show loading; it does nothing until
     * onCreateOptionsMenu has cached the item.
     */
    protected final void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history and reaches the default handling only when there
        // is nothing to go back to or the view is gone.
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
        // The item is cached for the client callbacks. If a load began before the menu existed,
        // the earlier showRefreshItem found null, so it is expanded here.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // After a load error the view shows about:blank, so reload() would only reload
                    // the blank page; loading currentUrl retries the page that failed.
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
    public void onPause() {
        super.onPause();

        // WebView.onPause is called by name through reflection, and cookie syncing stops while the
        // activity is paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // The view is destroyed and the reference dropped; every later use of webView checks for
        // null first.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: the WebView resumes, cookie syncing restarts and resumed allows error
        // dialogs again.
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
        // Ads are reloaded into the same content layout and placement that onCreate uses.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view;
     * lookup, access and invocation exceptions are all ignored.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    final class HtmlWebViewClient extends WebViewClient {
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Reacts only to a failure of the main URL, so failed subresources are ignored. The view
         * is blanked, and because onPageStarted does not store about:blank, Retry reloads the URL
         * that failed.
         */
        private void handleLoadError(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                // No dialog is built for a paused or finishing activity; in that case the page is
                // just left blank.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149686.this);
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
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that the error placeholder does not overwrite the URL that
            // refresh and retry use.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            showRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are written to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank page stops back navigation from returning to the
            // failed entries.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Both onReceivedError overloads pass the failing URL to handleLoadError, which
            // compares it with currentUrl.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Gives the host application a chance to take control when a URL is about to be loaded in the
         * current WebView. If WebViewClient is not provided, by default WebView will ask
         * Activity Manager to choose the proper handler for the URL. If WebViewClient is provided,
         * return true means the host application handles the url, while return false means the current
         * WebView handles the url.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so nothing loads, and it is
            // recorded as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            // true means the app handled the URL itself and false means the WebView loads it.
            return handleUrlScheme(view, Uri.parse(url));

        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());

        }

        /**
         * URL of the last routed navigation; the about:blank branch of handleUrlScheme replays it.
         */
        private String lastUrl = "";

        /**
         * Records the URI and starts an intent with the given action. Any failure shows the given
         * message unless its id is 0, and returns false; its callers return true either way, so
         * the WebView never loads these URLs.
         */
        private boolean launchExternalIntent(String action, Uri uri, int errorMsgId) {
            lastUrl = uri.toString();

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
            } catch (Exception ex) {
                if(errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Like launchExternalIntent, but IntentHelper builds the intent from the URI and scheme,
         * and a failure always shows the no-app message.
         */
        private boolean openWithApp(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent newIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(newIntent);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Branches are tested in order and the first match wins. For example, a "tel:" link is
         * normalized, prepared and sent to the dialer with true returned, while an https link with
         * externalAppsOnly false reaches the last branch, is recorded and returns false so the
         * WebView loads it.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            Uri startUri;
            Uri telUri;
            String scheme = uri.getScheme();
            String urlText = uri.toString();

            // App links are always consumed; a failed open shows the link's display string in a
            // toast.
            if (UriUtils.isAppLink(uri)) {
                // trying to load
                if(!IntentHelper.openAppUri(Html149686.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                telUri = UriUtils.normalizeTelUri(uri);

                startUri = IntentFactory.prepareUri(telUri, 5432);
                launchExternalIntent(Intent.ACTION_DIAL, startUri, R.string.dialer_not_available);
                return true;
            } else if (!externalAppsOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startUri = IntentFactory.prepareUri(uri, 5432);
                openWithApp(startUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startUri = IntentFactory.prepareUri(uri, 5418);
                launchExternalIntent(Intent.ACTION_VIEW, startUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startUri = IntentFactory.prepareUri(uri, 5418);
                launchExternalIntent(Intent.ACTION_VIEW, startUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startUri = IntentFactory.prepareUri(uri, 5432);
                launchExternalIntent(Intent.ACTION_VIEW, startUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startUri = IntentFactory.prepareUri(uri, 5383);
                launchExternalIntent(Intent.ACTION_VIEW, startUri, R.string.no_app_found_to_open_url);
                return true;
            } else if(externalAppsOnly) {
                // Local pages stay in the WebView, everything else is opened outside the app
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    // Local URLs still load in the WebView even in this mode.
                    if (UriUtils.isLocalUrl(uri)) {
                        this.lastUrl = urlText;
                        return false;
                    }
                    // Any other URL is converted and opened outside the app. A missing handler
                    // only shows a toast, and the URL is still consumed.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception ex) {
                    if (UriUtils.isLocalUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlText;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlText;
                    }
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlText)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlText)) {
                boolean launchApp = false;
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    launchApp = "mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }
                if (launchApp) {
                    handleUrlScheme(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            } else {
                // Everything else is recorded and left to the WebView.
                this.lastUrl = urlText;
                return false;
            }
        }

    }

    final class ChromeClient extends WebChromeClient {
        /**
         * Doubles the quota when a Web SQL database runs out of space
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size, not the current quota; an estimate of
            // 1,048,576 bytes asks for 2,097,152.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
            // While geolocationEnabled is false, every prompt is denied at once.
            if(geolocationEnabled) {
                // With both permissions already granted, the origin is allowed without retaining
                // the decision and no request is made.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html149686.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html149686.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is held so that onRequestPermissionsResult, or the dialog
                    // below, can answer it later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When the system suggests a rationale, a dialog explains the request first;
                    // otherwise permissions are requested directly under code 1.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html149686.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html149686.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the permission request. Cancel, like dismissing the
                                // dialog, denies the origin without retaining the decision.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Html149686.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        String msg = getString(R.string.location_permission_request);
                        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html149686.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);
                        alert.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html149686.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

}
