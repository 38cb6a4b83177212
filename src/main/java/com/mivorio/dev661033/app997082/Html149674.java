/*
 * Shows bundled HTML pages or a configured content address in a WebView, and passes the WebView's
 * links, downloads, load errors and location requests on to the rest of the app. PageClient
 * decides for each URL whether the WebView loads it or an Intent hands it to another app. It also
 * records currentUrl and the loading flag, which the refresh menu item and the error dialog read.
 * ChromeClient answers storage quota and geolocation prompts, parking a geolocation callback in
 * fields until onRequestPermissionsResult settles it under request code 1. Lifecycle methods
 * pause, resume and destroy the WebView and turn cookie syncing on and off, and the resumed flag
 * decides whether the error dialog may appear.
 */
package com.mivorio.dev661033.app997082;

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

public class Html149674 extends MivorioActivity {
    /**
     * Static, so one config is shared by every instance of this activity; only isAdEnabled reads
     * it.
     */
    private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem = null;
    int pendingIndex = -1;
    private int lastIndex = -1;
    /**
     * The last URL other than about:blank that began loading. Retry, refresh and error matching
     * all depend on it surviving the switch to the blank page after a failure.
     */
    private String currentUrl = null;
    /**
     * Starts false; when true, handleUrl sends every non-local URL it reaches to an external app
     * instead of the WebView.
     */
    private boolean nativeIntentsEnabled = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
     * still show the indicator.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and ChromeClient's prompt
     * handling; while false, every origin is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds all five zoom and viewport settings in onCreate with the same value.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin while a runtime permission request is in flight; both are
     * cleared once onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * True between onResume and onPause; handleLoadError reads it to avoid showing a dialog while
     * the activity is not in the foreground.
     */
    private boolean resumed = false;
    /**
     * Both permissions are requested in one call with request code 1, and
     * onRequestPermissionsResult only settles the geolocation callback when every one is granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    final class PageClient extends WebViewClient {
        /**
         * The last URL this client loaded, handed off or refused, kept so that a later about:blank
         * navigation can replay it.
         */
        String lastNavigatedUrl;

        private PageClient() {
            this.lastNavigatedUrl = "";
        }

        @Override // android.webkit.WebViewClient
        public final void onLoadResource(WebView view, String url) {
        }

        @Override // android.webkit.WebViewClient
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the WebView and nulls the field. Returning true reports the crash as
            // handled so the app process is not killed. Later code that checks webView for null
            // then skips its work.
            if (Html149674.this.webView != null) {
                Html149674.this.webView.destroy();
                Html149674.this.webView = null;
            }
            return true;
        }

        /**
         * Acts only when the failing URL equals currentUrl, so errors for other URLs are ignored.
         * Loading about:blank replaces the error page; onPageStarted ignores the blank URL, so
         * currentUrl still holds the failed address for Retry.
         */
        private void handleLoadError(final WebView view, String url) {
            if (Html149674.this.currentUrl != null && Html149674.this.currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // A dialog is shown only while the activity is resumed and not finishing.
                if (Html149674.this.resumed && !Html149674.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html149674.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public final void onClick(DialogInterface dialog, int which) {
                            // Reads currentUrl when the button is clicked, so it reloads whatever
                            // page most recently began loading.
                            if (Html149674.this.currentUrl != null) {
                                view.loadUrl(Html149674.this.currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }

        @Override // android.webkit.WebViewClient
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl pointing at the real page after
            // handleLoadError blanks the view.
            if (!url.equals("about:blank")) {
                Html149674.this.currentUrl = url;
            }
            // The indicator is expanded here and collapsed in onPageFinished; if the menu does not
            // exist yet, onCreateOptionsMenu catches up using this flag.
            Html149674.this.loading = true;
            Html149674.this.showLoadingIndicator();
        }

        @Override // android.webkit.WebViewClient
        public final void onPageFinished(WebView view, String url) {
            Html149674.this.loading = false;
            if (Html149674.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html149674.this.refreshItem);
            }
            // Writes cookies to storage after every page; needs the instance created in onCreate.
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank page finishes means Back cannot return to the blank
            // or failed page. It also drops every earlier entry.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override // android.webkit.WebViewClient
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback; it passes the failing URL straight to the shared handler.
            handleLoadError(view, failingUrl);
        }

        @Override // android.webkit.WebViewClient
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override // android.webkit.WebViewClient
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override // android.webkit.WebViewClient
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so the WebView loads nothing, and
            // lastNavigatedUrl takes that value.
            if (url == null || url.equals("")) {
                this.lastNavigatedUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override // android.webkit.WebViewClient
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback; unlike the string overload, it goes to handleUrl without the
            // empty-URL check.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true if the activity started and false on any exception. A toast appears only
         * when errorMessageId is non-zero. Callers ignore the result and consume the URL either
         * way.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            this.lastNavigatedUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Html149674.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                    return false;
                }
                return false;
            }
        }

        /**
         * Same pattern as launchIntent, except the Intent comes from IntentHelper and failure
         * always shows the fixed toast.
         */
        private boolean launchViewerIntent(Uri uri, String scheme) {
            this.lastNavigatedUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html149674.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL is consumed (handed off or refused) and false to let the
         * WebView load it. The checks run in order: app links, then each listed scheme, then
         * native-intent mode, then the asset webkit URL, then the about:blank replay, and finally
         * a normal load. Because schemes come first, a tel: link always goes to the dialer even in
         * native-intent mode.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppUri(Html149674.this, uri)) {
                    Toast.makeText(Html149674.this.getApplicationContext(), Html149674.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // Recorded even when opening failed, so an about:blank replay tries the same app
                // link again.
                this.lastNavigatedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The DIAL action opens the dialer with the number filled in rather than placing
                // the call.
                launchIntent("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html149674.this.nativeIntentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchViewerIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html149674.this.nativeIntentsEnabled) {
                String convertedUrl = null;
                Uri convertedUri = null;
                try {
                    if (UriUtils.isLocalUrl(uri)) {
                        this.lastNavigatedUrl = url;
                        return false;
                    }
                    // convertedUri is assigned before toString, so if a later step throws, the
                    // catch block can still name the converted address.
                    convertedUri = IntentFactory.toExternalUri(uri);
                    convertedUrl = convertedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), convertedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html149674.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastNavigatedUrl = convertedUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isLocalUrl(uri)) {
                        Toast.makeText(Html149674.this.getApplicationContext(), Html149674.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        this.lastNavigatedUrl = url;
                    } else if (convertedUri != null) {
                        Toast.makeText(Html149674.this.getApplicationContext(), Html149674.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
                        this.lastNavigatedUrl = convertedUrl;
                    } else {
                        Toast.makeText(Html149674.this.getApplicationContext(), Html149674.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        this.lastNavigatedUrl = url;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // Compared case-insensitively. For example, after a tel: link, lastNavigatedUrl
                // holds that tel URI, so a following about:blank request dials again; after an
                // http page, that page is loaded into the WebView instead.
                if ("about:blank".equalsIgnoreCase(url)) {
                    // Replay the last navigation that was handed to an external app, otherwise reload it in the WebView
                    Uri parsedUri = Uri.parse(this.lastNavigatedUrl);
                    boolean viaExternal = false;
                    if (parsedUri != null) {
                        String lastScheme = parsedUri.getScheme();
                        if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            viaExternal = true;
                        }
                    }
                    if (viaExternal) {
                        // parsedUri is never about:blank here, so this recursive call cannot
                        // re-enter the replay branch.
                        handleUrl(view, parsedUri);
                    } else {
                        view.loadUrl(this.lastNavigatedUrl);
                    }
                    return true;
                }
                // Ordinary URLs are recorded and returned as not handled, so the WebView loads
                // them itself.
                this.lastNavigatedUrl = url;
                return false;
            }
        }
    }

    @Override // com.mivorio.dev661033.app997082.MivorioActivity
    public final String[] getActivityClasses() {
        // Comes from a string-array resource, so the list changes with resources rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override // com.mivorio.dev661033.app997082.MivorioActivity
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override // com.mivorio.dev661033.app997082.MivorioActivity
    protected final String getActivityTitle() {
        return getString(R.string.Html149674_activity_title);
    }

    @Override // com.mivorio.dev661033.app997082.MivorioActivity
    protected final boolean isAdEnabled() {
        // Delegates to the shared static config with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override // com.mivorio.dev661033.app997082.MivorioActivity
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override // com.mivorio.dev661033.app997082.MivorioActivity, android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        String address;
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html149674_activity_title);
        // The sync instance must exist before the CookieSyncManager.getInstance calls in
        // onPageFinished, onPause and onResume.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name under the app's data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting are only called on API 21 and
        // above.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads first try a VIEW intent carrying the URL and MIME type; if no app accepts
        // that, the bare URL goes to IntentHelper.openUrl.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override // android.webkit.DownloadListener
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html149674.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html149674.this.webView.getContext(), url);
                }
            }
        });
        Intent intent = getIntent();
        String navigationPage = "";
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("") || !isAssetPage("file:///android_asset/Html149674" + navigationPage)) {
            address = getString(R.string.Html149674_webview_content);
            // Saved state is restored only on the default-content path; a navigation-page extra
            // reloads its page even when the activity is recreated.
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(address);
            }
        } else {
            address = "file:///android_asset/Html149674" + navigationPage;
            this.webView.loadUrl(address);
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // reloadAds repeats this same load into the same layout.
        AdHelper.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Returns false when the path is null or any segment is "..", and otherwise true only when the
     * path starts with the bundled page directory.
     */
    private static boolean isAssetPage(String address) {
        String path = Uri.parse(address).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return path.startsWith("/android_asset/Html149674");
    }

    @Override // android.app.Activity
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Writes the WebView history into the same bundle that onCreate passes to
            // restoreState.
            this.webView.saveState(outState);
        }
    }

    @Override // com.mivorio.dev661033.app997082.MivorioActivity, android.app.Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or code 1 with no parked callback, are passed on to the superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean permissionsGranted = true;
        // Every permission must be granted. An empty result array, as when the request is
        // interrupted, counts as denial.
        if (grantResults.length > 0) {
            int i = 0;
            while (true) {
                if (i >= grantResults.length) {
                    break;
                } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    i++;
                } else {
                    permissionsGranted = false;
                    break;
                }
            }
        } else {
            permissionsGranted = false;
        }
        // The last argument false asks the WebView not to remember the decision. Clearing both
        // fields afterwards keeps a later result from reusing this callback.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, permissionsGranted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            // Expanding the refresh item's action view acts as the loading indicator;
            // onPageFinished collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override // android.webkit.WebChromeClient
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so a 5 MB estimate receives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override // android.webkit.WebChromeClient
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Order of checks: disabled means deny; both permissions already held means allow;
            // otherwise park the callback and ask for the permissions, with an explanation dialog
            // first when Android says one is due.
            if (!Html149674.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            if (ContextCompat.checkSelfPermission(Html149674.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html149674.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Parked before any dialog or request so that onRequestPermissionsResult and the
            // dialog listeners can find the callback.
            Html149674.this.pendingGeoCallback = callback;
            Html149674.this.pendingGeoOrigin = origin;
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html149674.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html149674.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                String permissionStatement = Html149674.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other button leaves the callback pending.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The answer arrives asynchronously in onRequestPermissionsResult
                                // with request code 1.
                                ActivityCompat.requestPermissions(Html149674.this, Html149674.locationPermissions, 1);
                                return;
                            case 0:
                            default:
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Denies the origin right away without asking the system for the
                                // permissions.
                                Html149674.this.pendingGeoCallback.invoke(Html149674.this.pendingGeoOrigin, false, false);
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog with Back or an outside tap also denies the
                        // origin.
                        Html149674.this.pendingGeoCallback.invoke(Html149674.this.pendingGeoOrigin, false, false);
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149674.this);
                builder.setMessage(permissionStatement);
                builder.setPositiveButton(android.R.string.ok, dialogClickListener);
                builder.setNegativeButton(android.R.string.cancel, dialogClickListener);
                builder.setOnCancelListener(cancelListener);
                builder.create().show();
                return;
            }
            // No explanation is needed, so the system permission request goes out directly.
            ActivityCompat.requestPermissions(Html149674.this, Html149674.locationPermissions, 1);
        }
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and only leaves the activity when there is no
        // history.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override // android.app.Activity
    public void onStart() {
        super.onStart();
    }

    @Override // android.app.Activity
    public void onStop() {
        super.onStop();
    }

    @Override // com.mivorio.dev661033.app997082.MivorioActivity, android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is captured here. If a page was already loading, showLoadingIndicator found no
        // item earlier, so it is expanded now.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Loads currentUrl rather than calling reload because, after a load error, the
                    // WebView shows about:blank and a reload would only reload the blank page.
                    if (this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                    } else {
                        this.webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // Looks up a public WebView method with no parameters; any failure is ignored, so
                // a method that is missing or throws leaves the WebView unchanged.
                Method method = WebView.class.getMethod(methodName, new Class[0]);
                method.invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override // android.app.Activity
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing until onResume starts it
        // again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared so that load errors while the activity is in the background do not try to show a
        // dialog.
        this.resumed = false;
    }

    @Override // android.app.Activity
    public void onDestroy() {
        // Skipped when onRenderProcessGone has already destroyed the WebView and set the field to
        // null.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override // com.mivorio.dev661033.app997082.MivorioActivity, android.app.Activity
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override // com.mivorio.dev661033.app997082.MivorioActivity
    public final void reloadAds() {
        // After the superclass reload, the content ad is loaded again into the same layout that
        // onCreate used.
        super.reloadAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }
}
