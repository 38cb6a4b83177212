/*
 * Hosts a WebView that shows either a bundled page chosen by an intent extra or a default page
 * from a string resource, and routes its links, load errors, downloads and geolocation prompts.
 * UrlWebViewClient updates currentUrl and pageLoading as pages start and finish, drives the
 * refresh menu item, and hands non-web schemes to other apps through intents, recording lastUrl so
 * a later about:blank navigation can replay it. GeolocationChromeClient stores a pending callback
 * and origin while runtime location permission is requested, and onRequestPermissionsResult
 * answers and clears them. Lifecycle methods pass pause and resume to the WebView, switch cookie
 * syncing, set the resumed flag the error dialog checks, and destroy the WebView.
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

public class Html149664 extends MivorioActivity {

    int initialFlags = -1;
    private int lastKeyCode = -1;
    /**
     * Both location permissions are always requested together under request code 1, the code
     * onRequestPermissionsResult matches to answer a pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();
    /**
     * useExternalHandler decides whether ordinary links leave the WebView; geolocationEnabled is
     * false here, so onCreate never enables geolocation and every page prompt is denied;
     * zoomEnabled feeds five zoom settings in onCreate; resumed is set in onResume, cleared in
     * onPause, and gates the error dialog.
     */
    private boolean useExternalHandler = false, pageLoading = false, geolocationEnabled = false,
            zoomEnabled = true, resumed;
    /**
     * Last URL that started loading other than about:blank; used to match load errors and reloaded
     * by Retry and by the refresh menu item.
     */
    private String currentUrl;
    WebView webView;
    /**
     * Set only while a location permission request or its rationale dialog is pending, and cleared
     * once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem;

    final class UrlWebViewClient extends WebViewClient {
        /**
         * Last URL this client loaded or handed to another app; a navigation to about:blank
         * replays it.
         */
        String lastUrl = "";

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the crashed WebView; returning true reports the crash as handled
            // so the app process keeps running, and the later null checks on webView in this class
            // guard against this state.
            if (Html149664.this.webView != null) {
                Html149664.this.webView.destroy();
                Html149664.this.webView = null;
            }
            return true;
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            // Only failures of the current page count; the newer onReceivedError overload also
            // reports failed subresources such as an image, and those are ignored here.
            if ((Html149664.this.currentUrl == null) || (!Html149664.this.currentUrl.equals(failingUrl))) {
                return;
            }
            // Hides the error page. onPageStarted skips about:blank so currentUrl still names the
            // failed page for Retry, and onPageFinished clears history so Back does not land on
            // the blank page.
            view.loadUrl("about:blank");
            // No dialog while paused or finishing, since a dialog shown on an activity that is
            // going away could fail.
            if (!Html149664.this.resumed || Html149664.this.isFinishing()) {
                return;
            }
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149664.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (Html149664.this.currentUrl != null) {
                        // Reads currentUrl at click time, so it retries whatever page most
                        // recently started loading.
                        view.loadUrl(Html149664.this.currentUrl);
                        return;
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state that onPageStarted began, collapsing the refresh item's
            // action view that showRefreshItem expanded.
            Html149664.this.pageLoading = false;
            Html149664 activity = Html149664.this;
            if (activity.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(activity.refreshItem);
            }
            // Writes the cookies gathered during the page to storage after each finished load.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Pairs with handleLoadError: the blank page shown after an error leaves no
                // history entries behind it.
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeps about:blank from replacing the URL that Retry and refresh reload.
            if (!url.equals("about:blank")) {
                Html149664.this.currentUrl = url;
            }
            Html149664.this.pageLoading = true;
            showRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback, reached only for main page errors; both overloads funnel into
            // handleLoadError with the failing URL as a string.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded in lastUrl and the load is cancelled by returning
            // true; any other URL is decided by handleUrl.
            if ((url == null) || (url.equals("")))
                this.lastUrl = url;
            else
                return handleUrl(view, Uri.parse(url));
            return true;
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; hands the request URI straight to the same decision logic.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI before launching so an about:blank replay can re-dispatch it. On any
         * exception it shows the given toast unless the id is 0 and returns false; callers ignore
         * the result and still report the URL as handled.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent but builds the intent with IntentHelper.createIntent from the URI and
         * its scheme, and always shows the same toast on failure.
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
         * Returns true when the WebView must not load the URI itself and false to let it load.
         * Checks run in a fixed order: app links, then fixed schemes, then the external handler
         * branch, then the asset and about:blank cases, and finally a plain in-WebView load.
         */
        @SuppressWarnings("deprecation")
        private boolean handleUrl(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            final String urlString = uri.toString();
            // An app link is always consumed, whether or not another app opened it; failure only
            // adds a toast.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppUri(Html149664.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                   Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in without placing the call,
                // so no call permission is involved; the tel URI is normalised first.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // SMS links go to a messaging app here only when useExternalHandler is off; with it on
            // they fall into the external handler branch below.
            if ((!useExternalHandler) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                launchWithPackage(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // With the external handler on, every URL that UriUtils.isLocalUrl rejects is opened
            // in another app and only local URLs stay in the WebView.
            if (useExternalHandler) {
                String externalUrl = null;
                Uri parsedUri = null;
                try {
                    if (UriUtils.isLocalUrl(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    // Conversion comes before opening; a missing app only gives a toast and still
                    // counts as handled, while any other exception skips to the fallback messages
                    // below.
                    parsedUri = IntentFactory.toExternalUri(uri);
                    externalUrl = parsedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // Falls through to the failure messages below
                }
                // The toast names the best URI known: the formatted original for a local URL, the
                // converted URI when conversion succeeded but opening threw, otherwise the
                // original; either way the URL is consumed.
                if (UriUtils.isLocalUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                } else if (parsedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }
                return true;
            }
            // This exact asset URL is loaded in the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            // For example, after a tel: link lastUrl holds that tel URI, so an about:blank
            // navigation opens the dialer again instead of showing a blank page; if lastUrl held a
            // web URL it is loaded in the WebView.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                // Re-dispatch the previous URL if it was one handed to another app
                Uri lastUri = Uri.parse(lastUrl);
                String lastScheme;
                if (lastUri != null) {
                    lastScheme = lastUri.getScheme();
                } else {
                    lastScheme = null;
                }
                boolean externalLast = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                if (externalLast) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URL is recorded and left for the WebView to load.
            lastUrl = urlString;
            return false;
        }
    }

    final class GeolocationChromeClient extends WebChromeClient {
        GeolocationChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater) {
            // Grants twice the estimated size, so a request estimated at 5 MB gets a 10 MB quota.
            updater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is off the origin is refused at once; retain is false, so the
            // refusal is not remembered.
            if (Html149664.this.geolocationEnabled) {
                // Both fine and coarse location must be granted. Passing retain = false means the
                // decision is not remembered, so the page is asked again next time.
                if ((ContextCompat.checkSelfPermission(Html149664.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html149664.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                    return;
                }
                String message;
                DialogInterface.OnClickListener clickListener;
                DialogInterface.OnCancelListener cancelListener;
                // Kept on the activity because the permission result arrives later, in
                // onRequestPermissionsResult, outside this call.
                Html149664.this.pendingGeoCallback = callback;
                Html149664.this.pendingGeoOrigin = origin;
                // When Android asks for a rationale, a dialog explains first: OK requests both
                // permissions, while Cancel or dismissing the dialog denies the pending origin.
                if ((ActivityCompat.shouldShowRequestPermissionRationale(Html149664.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Html149664.this, "android.permission.ACCESS_COARSE_LOCATION"))) {
                    message = Html149664.this.getString(R.string.location_permission_request);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // One listener serves both buttons.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html149664.this, locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html149664.this.pendingGeoCallback.invoke(Html149664.this.pendingGeoOrigin, false, false);
                                    return;
                            }
                        }
                    };
                    cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Html149664.this.pendingGeoCallback.invoke(Html149664.this.pendingGeoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html149664.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                } else {
                    // No rationale needed, so the system permission dialog is shown at once.
                    ActivityCompat.requestPermissions(Html149664.this, locationPermissions, 1);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Html149664 activity = this;

        setActivityTitle(R.string.Html149664_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        webView = ((WebView) findViewById(R.id.webView1));
        webView.setWebChromeClient(new GeolocationChromeClient());
        // Geolocation stays off unless the flag is set, whatever the chrome client does.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The WebView database path is built from the package name.
        String dbPath = ("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDatabasePath(dbPath);
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and above, mixed content runs in compatibility mode and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled sets zoom support and wide viewport together; on-screen zoom buttons stay
        // hidden, leaving pinch zoom.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is first offered to any app that views its URL and MIME type; if none exists,
        // IntentHelper.openUrl opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(activity.webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }
        // A page whose path contains a ".." part is discarded, so the default content or saved
        // state is used instead.
        if ((navigationPage != null) && !isInsideAssetFolder(navigationPage)) {
            navigationPage = null;
        }
        // With no navigation page, a saved WebView state wins over the default content resource.
        if ((navigationPage == null) || (navigationPage.equals(""))) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html149664_webview_content));
            }
        } else {
            webView.loadUrl("file:///android_asset/Html149664" + navigationPage);
        }
        // Fills the content ad slot of the layout once the WebView is set up.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView history so onCreate can restore it when no navigation page is
            // given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        switch (requestCode) {
            case 1:
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    if (grantResults.length > 0) {
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                            }
                        }
                    } else {
                        granted = false;
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    protected final void showRefreshItem() {
        if (refreshItem != null) {
            // Called from onPageStarted and from onCreateOptionsMenu, because loading may start
            // before the menu exists.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when there is nothing
        // to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack())) {
            this.webView.goBack();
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
        refreshItem = menu.findItem(R.id.refresh);
        // Restores the loading indicator for a page that started before the menu was created.
        if (pageLoading) showRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Loading currentUrl instead of reload means that after an error, when the
                    // WebView shows about:blank, refresh retries the failed page.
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

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView before cookie syncing stops; resumed becomes false so load errors
        // while paused show no dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the activity and dropped so later callbacks see null.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing, then allows the error dialog again.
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
        // Reloads the content slot the same way onCreate first filled it.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected final boolean isAdEnabled() {
        // The ad setting is read from the shared static AdConfig with the key "none".
        return adConfig.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html149664_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Builds the same asset URL onCreate would load and splits each decoded path segment on
     * slashes and backslashes; any ".." part fails the check. "/sub/page.html" passes, "/../x"
     * does not.
     */
    private static boolean isInsideAssetFolder(String page) {
        Uri uri = Uri.parse("file:///android_asset/Html149664" + page);
        for (String segment : uri.getPathSegments()) {
            for (String part : segment.split("[\\\\/]")) {
                if ("..".equals(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; lookup and invocation
     * failures are ignored, so nothing happens where the method is missing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
