/*
 * Hosts one WebView screen that shows bundled asset HTML or a start page from resources, and
 * passes links, downloads, load errors and location prompts on to other Android components.
 * onCreate sets up the WebView, picks the first page and attaches two inner clients.
 * HtmlWebViewClient decides for each link whether to load it in place or hand it to another app.
 * HtmlChromeClient answers storage quota and location prompts. Shared fields carry state between
 * them: currentUrl feeds refresh and retry, pageLoading and refreshMenuItem drive the loading
 * indicator, and the pending location fields hold a prompt across the runtime permission request.
 */
package com.mivorio.dev661033.app997082;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html149672 extends MivorioActivity {

    int defaultIndex = -1;
    private int spareIndex = -1;

    WebView webView;

    /**
     * Shared by every instance of this screen; isAdEnabled asks it with the key "none".
     */
    private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    protected final boolean isAdEnabled() {
        return adConfig.isEnabled(this, "none");
    }

    /**
     * Nothing in this class assigns these flags after construction. So links open inside the
     * WebView, location prompts are denied at once, and all zoom settings in onCreate are on.
     */
    private boolean openExternally = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Last page URL other than about:blank, kept so retry and refresh can return to a page after
     * an error has swapped in the blank page.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;
    /**
     * A location prompt waiting on the runtime permission result, answered and cleared in
     * onRequestPermissionsResult or by the rationale dialog.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html149672_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html149672_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume, which fail if no instance was created.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webSettings.setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie settings only exist from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives all four zoom settings. Display controls stay off, so pinch zoom works
        // without on-screen buttons.
        webSettings.setBuiltInZoomControls(zoomEnabled);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(zoomEnabled);
        webSettings.setLoadWithOverviewMode(zoomEnabled);
        webSettings.setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that views its MIME type; if none exists, the URL is
        // opened through IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html149672.this.webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }

        String navigationUrl = null;
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html149672" + navigationPage;
            if (staysInAssetFolder(url)) {
                navigationUrl = url;
            }
        }

        // A valid navigation extra wins over saved state, and saved state wins over the default
        // page string. When the extra is present, saved history is not restored.
        if (navigationUrl != null) {
            webView.loadUrl(navigationUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html149672_webview_content));
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Routes each navigation through handleUrl and turns load failures into a blank page plus a
     * retry dialog.
     */
    final class HtmlWebViewClient extends WebViewClient {

        /**
         * Last URL that handleUrl saw or sent out. A later about:blank navigation uses it to
         * replay that link.
         */
        String lastUrl = "";

        /**
         * After a renderer crash, the dead view is destroyed and the field nulled; returning true
         * tells WebView the app handled it. Other activity methods null-check webView for this
         * reason.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void handleLoadError(final WebView webView, String failingUrl) {
            // Acts only when the failing URL is the page itself, so failed images or scripts
            // inside a page show no dialog.
            if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                // No dialog is built while the activity is paused or closing; the blank page has
                // already replaced the error page.
                if (!resumed || isFinishing()) {
                    return;
                }
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html149672.this);
                alert.setTitle("No Internet connection");
                alert.setMessage("Please check your connection and try again.");
                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            // currentUrl still holds the failed page, because onPageStarted does
                            // not record about:blank.
                            webView.loadUrl(currentUrl);
                        }
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl pointing at the real page after an error.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // Expands the refresh action view as a loading indicator; onPageFinished collapses it.
            pageLoading = true;
            updateRefreshState();
        }

        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Writes the session's cookies to storage once each page finishes.
            CookieSyncManager.getInstance().sync();
            // After an error swaps in the blank page, history is cleared, so Back leaves the
            // screen rather than returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks pass the failing URL to handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is consumed by returning true, so the WebView loads nothing.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }
            Uri uri = Uri.parse(urlString);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based callback takes the same path as the string one, through handleUrl.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * Records lastUrl before trying, returns true only if an activity starts, and shows the
         * given message on any exception unless the resource id is 0. Callers ignore the result
         * and consume the link either way.
         */
        private boolean launchActivity(String action, Uri uri, int errorResourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT)
                            .show();
                }
            }
            return false;
        }

        /**
         * Like launchActivity, but IntentHelper builds the intent from the scheme, and failure
         * always shows the generic message.
         */
        private boolean launchWithScheme(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent smsIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(smsIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returning true stops the WebView from loading the URI; false lets it load. Checks run in
         * this order: app links, then fixed schemes, then the external-open branch, then in-place
         * loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            // App links are always consumed; a failed open only adds a message naming the link.
            if (UriUtils.isAppLink(uri)) {
                boolean success = IntentHelper.openAppUri(Html149672.this, uri);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // ACTION_DIAL opens the dialer with the number filled in and places no call. The
            // number is normalized by UriUtils, then passed through IntentFactory.prepareUri.
            if ("tel".equals(scheme)) {
                // Bring up a dialer
                launchActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchWithScheme(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Bring up the email
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Bring up the map
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // External mode loads local URLs, as judged by UriUtils.isLocalUrl, in the WebView.
            // Everything else is converted and opened elsewhere, and a missing app only produces a
            // message.
            if (openExternally) {
                Uri externalUri = null;
                String url = null;
                try {
                    if (UriUtils.isLocalUrl(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    url = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception e) {
                    // The message names the furthest form reached: the formatted local URI, the
                    // converted URI if conversion succeeded, or the original URI.
                    if (UriUtils.isLocalUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                }
                return true;
            } else {

                // This asset webkit URL loads in place without changing lastUrl.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }

                // An about:blank navigation is replaced by the previous link. A link with one of
                // these schemes goes through handleUrl again and relaunches its app; any other is
                // loaded in the WebView. Returning true keeps the blank page from showing.
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    uri = Uri.parse(lastUrl);
                    scheme = uri == null ? null : uri.getScheme();
                    if ("mivorio".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme)) {
                        handleUrl(view, uri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // An ordinary link is recorded and loaded by the WebView.
                lastUrl = urlString;
                return false;
            }
        }
    }

    /**
     * Answers WebView requests for more database storage and for location access.
     */
    final class HtmlChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a 5 MB estimate allows 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the origin is denied, and the last false argument means the
            // answer is not remembered.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // If both permissions are already held, access is granted at once, again without
            // remembering it.
            if (ContextCompat.checkSelfPermission(Html149672.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html149672.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Kept for the permission result; a newer prompt replaces any earlier one still
            // pending.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html149672.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html149672.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // When the system asks for an explanation, a dialog comes first. OK starts the
                // permission request, while Cancel or dismissing the dialog denies the pending
                // prompt.
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code 1 must match the check in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Html149672.this,
                                        locationPermissions,
                                        1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Html149672.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Html149672.this,
                        locationPermissions,
                        1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Handles only code 1 with a prompt pending. Access is granted only if the result array is
        // non-empty and every entry is granted, so an empty result from an interrupted request
        // counts as denial.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                // Check each returned grant to see if it was denied.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing both fields stops a second result from answering the same callback twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved history is used by onCreate when no navigation extra is given. It is skipped if a
        // renderer crash has already nulled the view.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Null until the options menu is created, so the indicator calls check it first.
     */
    MenuItem refreshMenuItem;

    protected final void updateRefreshState() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; the activity handles it only when there is
        // nothing to go back to.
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
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A page that began loading before the menu existed gets its indicator here.
        if (pageLoading) {
            updateRefreshState();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl goes back to the real page after an error, where reload would
                // only reload the blank page. reload is used when no page has been recorded.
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
        // Pauses the WebView and stops cookie syncing; onResume undoes both in reverse.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // The view is destroyed before super so the WebView is released while the activity
            // still exists.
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
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Uses the decoded path segments and splits each on slash or backslash, so "%2E%2E" or
     * "a%5C..%5Cb" still yields a ".." part. Any trimmed ".." part returns false; a path without
     * one returns true.
     */
    private static boolean staysInAssetFolder(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            for (String part : segment.split("[\\\\/]")) {
                if ("..".equals(part.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Calls the named no-argument WebView method by reflection. Lookup or invocation failures are
     * ignored, so when the method is missing nothing happens.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

}
