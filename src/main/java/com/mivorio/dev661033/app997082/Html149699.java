/*
 * Runs a single WebView screen that shows either a bundled HTML asset named in the launching
 * intent, the saved page after a restart, or a start URL from resources. ChromeClient answers
 * storage-quota and geolocation prompts, and parks a geolocation callback in
 * pendingGeoCallback/pendingGeoOrigin until onRequestPermissionsResult or a dialog settles it.
 * PageClient keeps currentUrl and pageLoading up to date for the refresh menu item and the offline
 * dialog, and routes every link through handleUrlScheme, which hands web links and special schemes
 * to other apps through intents. lastOpenedUrl lets a later navigation to about:blank re-dispatch
 * the last link. The lifecycle callbacks pause and resume the WebView and cookie syncing, and set
 * the resumed flag that decides whether the offline dialog may appear.
 */
package com.mivorio.dev661033.app997082;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Html149699 extends MivorioActivity {

    WebView webView;

    /**
     * Static, so every instance of this screen shares one ad configuration; isAdEnabled asks it
     * with the key "none".
     */
    private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();

    MenuItem refreshItem;

    int retryCount = -1;

    private int pendingState = -1;

    /**
     * Last URL whose load started, with about:blank excluded. Refresh and Retry reload it, and
     * showOfflineDialog compares failing URLs against it.
     */
    private String currentUrl;

    /**
     * While false, sms and smsto links go to launchAppIntent. When true, they skip that branch and
     * fall into the custom-intent branch instead.
     */
    private boolean useCustomIntents = false;

    /**
     * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it so that a menu
     * built mid-load still shows the loading state.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting and the prompt answer. While it is false, every
     * page request for location is denied at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * One switch for five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    // javascript geolocation
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Request code used to tell the geolocation request apart from others in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_GEOLOCATION = 1;

    /**
     * Prompt callback and origin held while a runtime permission request or rationale dialog is
     * open. onRequestPermissionsResult answers them and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;

    private String pendingGeoOrigin = null;

    @Override
    protected final boolean isAdEnabled() {
        return adConfig.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html149699_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html149699_activity_title);

        // Creates the CookieSyncManager singleton before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        // Various database settings
        webView.getSettings().setDatabaseEnabled(true);
        // Places WebView databases under the app's private data folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content and third-party cookies (Android 5.0 or later only)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is only set on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden. Overview mode and
        // wide viewport follow the same flag, so pages fit the screen width only when zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as a view of the URL with its MIME type. When no app
        // takes that type, IntentHelper.openUrl opens the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Failed to load the URI
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }

        });

        String baseUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            baseUrl = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }
        // The extra wins over saved state. If the intent still carries it when the activity is
        // recreated, the asset page loads fresh and the restored history is not used.
        if (baseUrl != null && !baseUrl.equals("")) {
            baseUrl = "file:///android_asset/Html149699".concat(baseUrl);
            webView.loadUrl(baseUrl);
        } else {
            // Load the last state (e.g. device rotation)
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // With no extra and no saved state, the start URL comes from a string resource.
                webView.loadUrl(getString(R.string.Html149699_webview_content));
            }
        }
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state
        if (webView != null) {
            // Stores the WebView back/forward list. onCreate restores it only when no navigation
            // extra is present.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Only acts when a geolocation prompt is actually pending; any other request code goes to
        // the superclass.
        if (requestCode == PERMISSIONS_REQUEST_GEOLOCATION && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean permissionsGranted = false;
            // An empty result array, as from an interrupted request, counts as a denial. Otherwise
            // every entry must be granted: fine granted with coarse denied gives false.
            if (grantResults.length > 0) {
                permissionsGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
            }
            // The third argument false means the WebView does not remember the answer. The fields
            // are cleared so a stale callback cannot be answered twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
     * it again. Nothing happens before the menu exists.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. Only when there is nothing to go back to does the
        // activity handle the key.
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
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Store a reference to the refresh item
        refreshItem = menu.findItem(R.id.refresh);

        // Handle the situation where we're already loading a page
        if (pageLoading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // Reload the current page
            if (webView != null) {
                // Loading currentUrl rather than calling reload() matters after an error: the
                // WebView then shows about:blank, and reload() would only repeat the blank page.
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
    public void onPause() {
        super.onPause();

        // Forwards the pause to the WebView by reflection. If the method is missing, the call
        // silently does nothing.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        // Clearing this stops showOfflineDialog from opening a dialog while the activity is in the
        // background.
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the superclass teardown. The field is nulled so that
        // later null checks skip it.
        if (webView != null) {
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
        
        // Reloads the content ad after the superclass has reloaded its own ads.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT); 
    }

    /**
     * True only between onResume and onPause.
     */
    private boolean resumed;

    /**
     * Looks up a public no-argument WebView method by name and calls it. Every reflection failure
     * is swallowed, and nothing happens when webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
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

    final class ChromeClient extends WebChromeClient {

        /**
         * The quota is set to twice the estimated size. For example, an estimate of 5 MB gives the
         * database a 10 MB quota.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Set the Database quota to 2X the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Grant right away when both location permissions are already held
                if (ContextCompat.checkSelfPermission(Html149699.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Html149699.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, so that onRequestPermissionsResult can answer this
                    // callback once the user decides.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If no rationale is needed for either permission, the system request is made
                    // directly. Otherwise the explanation dialog is shown first, and its OK button
                    // makes the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html149699.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Html149699.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html149699.this, locationPermissions, PERMISSIONS_REQUEST_GEOLOCATION);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive starts the permission request, whose result answers the
                                // callback; negative denies the page straight away.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html149699.this, locationPermissions, PERMISSIONS_REQUEST_GEOLOCATION);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside tap also denies location
                        // to the page.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html149699.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                    }
                }
            } else {
                // With geolocation turned off, the page is refused without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageClient extends WebViewClient {

        /**
         * Last URL handed to another app or let through to the WebView, starting empty. A
         * navigation to about:blank uses it to recover.
         */
        String lastOpenedUrl = "";

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap icon) {
            // about:blank is skipped here, so currentUrl keeps the real page for Refresh and Retry
            // after showOfflineDialog blanks the view.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // Clear the history from a blank page so we don't get any dups
            if (url.equals("about:blank")) {
                // This drops the whole back list, so pressing back from a blank page leaves the
                // activity instead of returning to it.
                view.clearHistory();
            }
        }

        @Override
        public final boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // The WebView's render process crashed or was killed by the system
            // Return true to prevent the app from being killed
            // Cleanup the web view
            if (webView != null) {
                // After a renderer crash the WebView can no longer be used, so it is destroyed and
                // nulled. Returning true tells the system the app has handled the crash and keeps
                // the process alive.
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older callback passes the failing URL as a string. Both overloads end in
            // showOfflineDialog.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The newer callback also fires for subresources. showOfflineDialog ignores those
            // because their URL does not match currentUrl.
            showOfflineDialog(view, request.getUrl().toString());
        }

        private void showOfflineDialog(final WebView view, String failingUrl) {

            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // The error page is replaced by a blank page even when the dialog is suppressed
                // below.
                view.loadUrl("about:blank");

                // Bring up a dialog letting them know we're offline and give them the option to retry
                if (!resumed || isFinishing()) {
                    // Don't show dialogs when we're not ready
                    return;
                }

                // Build the dialog
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149699.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                // Retry works because currentUrl still holds the failed page: onPageStarted
                // ignores the blank page that replaced it.
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
       }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed and recorded, and the WebView loads nothing.
            if (url == null || url.equals("")) {
                lastOpenedUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            // The string overload parses the URL, and the request overload takes its Uri directly.
            // Both go through the same scheme routing.
            return handleUrlScheme(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();

            return handleUrlScheme(view, uri);
        }

        /**
         * Returns true when the app handles the link itself and false when the WebView should load
         * it. The checks run in order: web URLs, tel, sms/smsto, mailto, geo, market, the video
         * scheme, the custom-intent branch, the asset URL, about:blank, and finally the default.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Web URLs never load inside this WebView. They are offered to another app, a toast
            // reports failure, and true is returned either way.
            if (UriUtils.isWebUrl(uri)) {
                // Open the link outside the WebView
                if (!IntentHelper.openAppUri(Html149699.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                lastOpenedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Dial
                launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                // Like the branches below, it returns true without reading the launch result, so a
                // failed launch still blocks in-WebView loading.
                return true;
            } else if (!useCustomIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Text message
                launchAppIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Send an email
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Open the map
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Open the market
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Open the YouTube link
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (useCustomIntents) {
                String externalUrl = null;
                Uri customUri = null;
                try {
                    if (UriUtils.isLocalUrl(uri)) {
                        // Load this URL internally - default behavior
                        lastOpenedUrl = url;
                        return false;
                    }
                    // customUri is assigned before its string form, so the catch can tell whether
                    // conversion succeeded and show the most specific URI in its toast.
                    customUri = IntentFactory.toExternalUri(uri);
                    externalUrl = customUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                .show();
                    }
                    lastOpenedUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // Report the URL that could not be opened
                    if (UriUtils.isLocalUrl(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
                                .show();
                        lastOpenedUrl = url;
                    } else {
                        if (customUri != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UriUtils.toDisplayString(customUri)), Toast.LENGTH_SHORT)
                                    .show();
                            lastOpenedUrl = externalUrl;
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
                                    .show();
                            lastOpenedUrl = url;
                        }
                    }
                    return true;
                }
            }

            // Let the WebView handle its own asset URL
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // A blank navigation re-dispatches the last link. For example, if lastOpenedUrl is
            // "tel:123", the dialer opens again; for any other scheme, that URL is loaded into the
            // WebView.
            if ("about:blank".equalsIgnoreCase(url)) {
                // Parse the uri from the last non-blank link
                uri = Uri.parse(lastOpenedUrl);
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                // This list matches the schemes dispatched above, plus "mivorio". A scheme added
                // there belongs here too, or a blank navigation after it reloads the link in the
                // WebView instead of reopening the app.
                boolean internalScheme =
                        "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
                                "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
                                || "sms".equals(scheme) || "smsto".equals(scheme);
                if (internalScheme) {
                    // Recursion ends here, because the re-parsed URI has one of the listed schemes
                    // and so is not about:blank.
                    handleUrlScheme(view, uri);
                } else {
                    // Load the last opened URL again so we don't get blank page
                    view.loadUrl(lastOpenedUrl);
                }
                return true;
            }

            // Any other URL is remembered and loaded by the WebView itself.
            lastOpenedUrl = url;
            return false;
        }

        private boolean launchIntentWithFallback(String action, Uri data, int errorResourceId) {
            // Recorded before launching, so the link is remembered even when the launch fails. An
            // errorResourceId of 0 makes the failure silent.
            lastOpenedUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
            } catch (Exception e) {
                if (errorResourceId != 0) {
                    Toast.makeText(getApplicationContext(),
                            errorResourceId, Toast.LENGTH_SHORT)
                            .show();
                }
                return false;
            }

            return true;
        }

        /**
         * Launches an intent built for the given URI and scheme, showing a toast
         * when no app can handle it.
         */
        private boolean launchAppIntent(Uri data, String scheme) {
            // Recorded before the attempt, like launchIntentWithFallback. Any exception from
            // building or starting the intent becomes the generic toast, and the caller ignores
            // the boolean result.
            lastOpenedUrl = data.toString();
            try {
                Intent intent = IntentHelper.createIntent(data, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }

            return true;
        }

    }
}
