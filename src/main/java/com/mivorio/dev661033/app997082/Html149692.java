/*
 * Shows HTML content in a WebView inside an activity that also hosts an ad slot and an options
 * menu with a refresh item. onCreate sets up the WebView with a chrome client that grants storage
 * quota and answers geolocation prompts, and a view client that routes each navigation: special
 * schemes go to other apps through intents, and other URLs either load in place or are opened
 * outside the WebView. The activity and both clients share state through fields. currentUrl and
 * pageLoading drive refresh and the loading indicator, resumed decides whether the offline dialog
 * may appear, and pendingGeoCallback and pendingGeoOrigin carry a geolocation request through the
 * runtime permission round trip. Lifecycle callbacks pass pause and resume on to the WebView and
 * the cookie sync manager, and destroy the WebView on exit.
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

public class Html149692 extends MivorioActivity {
    /**
     * Taken from the layout in onCreate and set back to null by onRenderProcessGone and onDestroy,
     * so every later use checks it for null first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; its action view is expanded while a page loads and
     * collapsed when the page finishes.
     */
    MenuItem refreshItem;
    /**
     * The last top-level URL whose load started, other than about:blank. It tells top-level load
     * failures apart from failed subresources, and it is the target for Retry and refresh.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the offline dialog is shown only while this is true.
     */
    private boolean resumed;
    int pendingRequestCode = -1;
    private int lastErrorCode = -1;
    /**
     * When true, sms and smsto lose their own branch and any non-local URL is opened outside the
     * WebView instead of loading in it.
     */
    private boolean externalIntentsOnly = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load can still show the loading state.
     */
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether the prompt handler
     * grants anything at all.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied to the zoom and wide-viewport settings in onCreate; the on-screen zoom buttons stay
     * hidden either way.
     */
    private boolean zoomEnabled = true;

    /**
     * Both permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();
    /**
     * Holds the WebView's geolocation callback while a rationale dialog or permission request is
     * open, so the answer can be given later.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Answers the WebView's storage-quota requests and geolocation prompts, asking for Android
     * location permissions when they are needed.
     */
    final class ContentChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Accept geolocation if geolocation is enabled on html pages
            if (!geolocationEnabled) {
                // Denies without remembering the choice, so the WebView asks again on the next
                // request.
                callback.invoke(origin, false /* allow */, false /* remember */);
                return;
            }
            // The request passes straight through only when both fine and coarse location are
            // granted. Otherwise the callback and origin are stored until the user answers.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html149692.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html149692.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                // we're already allowed by the user, pass through the geo request
                callback.invoke(origin, true, false);
            } else {
                // we're not allowed, need to request permission
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // A rationale dialog appears first if either permission calls for one; otherwise
                // the system request starts at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html149692.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html149692.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String rationale = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener permListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // OK starts the system request, whose answer comes to
                            // onRequestPermissionsResult with code 1. Cancel denies the request
                            // right away.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html149692.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog with back or an outside tap counts as a denial.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html149692.this)
                            .setMessage(rationale)
                            .setPositiveButton(android.R.string.ok, permListener)
                            .setNegativeButton(android.R.string.cancel, permListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    ActivityCompat.requestPermissions(Html149692.this, locationPermissions, 1);
                }
            }
        }
    }

    /**
     * Routes navigations and handles load errors. lastUrl records the last URL it handled so that
     * a later about:blank navigation can replay it.
     */
    final class ContentWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Once the WebView is destroyed and nulled, later calls skip it. Returning true reports
         * the render crash as handled, so the app process is not killed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // In this case the webview process has exited, which we need to handle
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Acts only when the failing URL is the current top-level page, so a failed image or
         * script does not blank the page. The page is replaced with about:blank to hide the error
         * page. Because onPageStarted ignores about:blank, currentUrl still holds the failed URL
         * for Retry.
         */
        private void showOfflineDialog(final WebView view, final String url) {
            if (currentUrl == null  || !currentUrl.equals(url)) {
                // not a top level URL
                return;
            }
            view.loadUrl("about:blank");
            // The page is blanked even when no dialog can be shown because the activity is paused
            // or finishing.
            if (!resumed || isFinishing()) {
                return;
            }
            android.support.v7.app.AlertDialog.Builder builder;

            builder = new android.support.v7.app.AlertDialog.Builder(Html149692.this);

            builder.setTitle("No Internet connection"); //title
            builder.setMessage("Please check your connection and try again."); //text

            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            // Shows the loading state on the refresh item, if the menu exists yet.
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies to storage at the end of each page load.
            CookieSyncManager.getInstance().sync();
            // Clearing history when the blank page loads means the back key's canGoBack check
            // finds no earlier pages to return to.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Callback used by older API levels; its handling is the same as the newer overload's.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The request URL is compared with currentUrl inside showOfflineDialog, so only
            // top-level failures show the dialog.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and dropped, because returning true stops the
            // WebView from loading it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later variant; it uses the same routing as the string overload.
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Records the URI in lastUrl before launching so an about:blank replay can find it. Any
         * exception shows the messageId toast unless the id is 0. The result says whether an
         * activity started, but handleUrlOverride ignores it and returns true either way.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int messageId)
        {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Works like launchIntentWithFallback, but IntentHelper builds the intent from the URI and
         * scheme, and the failure toast is fixed.
         */
        private boolean launchSmartIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when it consumed the navigation and false when the WebView should load the
         * URL itself. Checks run in order: app links, then the scheme table, then the
         * external-only branch, then special URLs, then a plain load. For example, a mailto link
         * starts ACTION_VIEW and returns true even when no email app exists.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Known URL schemes are handed to an appropriate intent
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppUri(Html149692.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number is normalized before it is prepared. ACTION_DIAL opens the dialer
                // without placing the call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalIntentsOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSmartIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }  else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // If intents are restricted, web URLs load in the WebView and other URLs
            // are opened externally. Otherwise, display a toast message about the failed URL.
            if (externalIntentsOnly) {
                Uri intentUri = null;
                String intentUriString = null;
                try {
                    // Local URLs still load inside the WebView even in external-only mode.
                    if (UriUtils.isLocalUrl(uri)) {
                        lastUrl  = url;
                        return false;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUriString = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUriString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl  = intentUriString;
                } catch (Exception e) {
                    // If all else fails, show the error and keep the URL.
                    if (UriUtils.isLocalUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUriString;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
                // In external-only mode every non-local URL is consumed, whether or not it opened.
                return true;
            }
            // This exact asset directory URL is left for the WebView to load as it is.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean restored = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                            "mailto".equals(lastUri.getScheme()) || "geo".equals(lastUri.getScheme())
                            || "market".equals(lastUri.getScheme()) || "vnd.youtube".equals(lastUri.getScheme())
                            ||"sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        restored = true;
                    }
                }
                if (restored) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Ordinary URLs are recorded and left for the WebView to load.
            lastUrl = url;
            return false;
        }
    }

    /**
     * Accepts a URL only when it has a path and no segment of that path is "..". For example, the
     * extra "/page.html" gives ".../Html149692/page.html", which passes, while "/../x" is
     * rejected.
     */
    private static boolean isAssetPath(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds a public no-argument WebView method by name through reflection and calls it. A missing
     * method or a failed call is silently ignored, and nothing happens when webView is null.
     */
    private void invokeNoArgWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }
        try {
            WebView.class.getMethod(methodName).invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html149692_activity_title);
        // Must come before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ContentChromeClient());
        // Geolocation is switched on in the WebView only when the flag allows it; the prompt
        // handler checks the same flag again.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ContentWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory for its package.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and later, mixed content is allowed in compatibility mode and third-party
        // cookies are accepted.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view its MIME type. If none is found, the URL
        // is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Check for navigation extra
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }
        String navigationUrl = null;
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html149692" + navigationPage;
            if (isAssetPath(url)) {
                navigationUrl = url;
            }
        }
        if (navigationUrl != null) {
            webView.loadUrl(navigationUrl);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html149692_webview_content));
            }
        }

        // Fills the content ad slot; reloadAds repeats the same call.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView's back and forward list, which onCreate restores only when no
            // navigation extra was given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Handles only request code 1 with a pending geolocation callback. Approval needs a
        // non-empty result list in which every entry is granted, so [GRANTED, DENIED] denies, and
        // an empty list, as from an interrupted request, also denies.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean approved = true;
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        approved = false;
                        break;
                    }
                }
            } else {
                approved = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, approved, false);
            // Clearing both fields means any later result with code 1 goes to the superclass.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected final boolean isAdEnabled() {
        // Asks the shared static ad config whether ads apply, passing "none" as its key.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Expanding the refresh item's action view shows the loading state; onPageFinished collapses
     * it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves through WebView history and leaves the activity only when no earlier
        // page remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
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
        refreshItem = menu.findItem(R.id.refresh);
        // Covers a menu created after a load had already started, so the indicator still appears.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loads currentUrl when it is known, so after an offline blank page refresh
                    // retries the failed URL instead of reloading about:blank.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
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
        // Pauses the WebView, stops cookie syncing and clears resumed, which keeps the offline
        // dialog from appearing while paused.
        invokeNoArgWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy()
    {
        // The WebView is destroyed before super runs and then nulled, so any callback that arrives
        // late skips it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing and sets resumed, which allows the offline dialog
        // again.
        invokeNoArgWebViewMethod("onResume");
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
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html149692_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // This layout supplies webView1 and contentAdLayout, which onCreate and reloadAds look up.
        setContentView(R.layout.webview_main);
    }

}
