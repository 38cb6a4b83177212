/*
 * Hosts a web page viewer inside a MivorioActivity screen. onCreate configures the WebView,
 * attaches a ChromeClient for storage quota and location prompts and a PageViewClient for
 * navigation, then loads an asset page named by an intent extra, the saved state, or a default URL
 * from resources. PageViewClient sends each navigated URL through handleUrlScheme, which hands
 * non-web schemes to other apps through intents and lets the WebView load the rest; it records
 * lastUrl so a later about:blank can replay or reload it. Page start and finish toggle the loading
 * flag and the refresh item's action view, and reloadUrl keeps the last real page for the refresh
 * button and the offline retry dialog. Location prompts park the WebView callback until
 * onRequestPermissionsResult answers it for request code 1.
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

@SuppressWarnings("ConstantConditions")
public class Html149712 extends MivorioActivity {
    /**
     * Static, so every instance of this activity shares one config; isAdEnabled queries it with
     * the key "none".
     */
    private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();

    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches to answer a pending location prompt.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Assigned in onCreate and set to null by onDestroy or onRenderProcessGone, which is why later
     * uses check it for null first.
     */
    WebView webView;

    int pendingIndex = -1;

    private int menuIndex = -1;

    MenuItem refreshItem;

    /**
     * Last URL passed to onPageStarted other than about:blank. The refresh item loads it, and
     * showOfflineDialog compares failing URLs against it.
     */
    private String reloadUrl;

    /**
     * True between onResume and onPause; the offline dialog is shown only while it is true.
     */
    private boolean resumed;

    /**
     * When true, sms and smsto links skip their dedicated branch in handleUrlScheme, and every URL
     * not caught by an earlier branch goes to the external fallback branch instead of loading in
     * the WebView.
     */
    private boolean useFallbackIntents = false;

    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it because the
     * menu can be built after a load has already begun.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
     * while false every location prompt is denied at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives four WebView settings together: built-in zoom, zoom support, overview mode and wide
     * viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Filled by ChromeClient when a permission request must wait for the user, and answered and
     * cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected final boolean isAdEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html149712_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html149712_activity_title);

        // Creates the cookie sync instance that onPause, onResume and onPageFinished later fetch
        // with getInstance, so it must run before any of them.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database folder from the package name; for a package "a.b" this gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure content; this and the
            // third-party cookie call exist only from Lollipop on.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Enable third-party cookies.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above SDK 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable zoom controls.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom active through the built-in controls while hiding the on-screen zoom
        // buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is handed to any app that can view the URL with the reported MIME
                // type; if none exists, the URL is opened through IntentHelper instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is missing, so openPath can end up null,
        // which the check below covers along with the empty string.
        String openPath = "";
        Intent intent = getIntent();
        if (intent != null) {
            openPath = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }

        if (openPath != null && !openPath.equals("")) {
            String assetPath = "file:///android_asset/Html149712" + openPath;
            webView.loadUrl(assetPath);
        } else if (savedInstanceState != null) {
            // Reached only on recreation without an intent path; it pairs with saveState in
            // onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html149712_webview_content));
        }

        // Fills the content ad slot once at creation; reloadAds repeats the same call after the
        // base class reloads.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView back/forward list so onCreate can restore it when no intent path
            // is given.
            webView.saveState(outState);
        }
    }

    @SuppressWarnings("UnnecessaryBoxing")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a code 1 result with a parked callback and origin is handled here; anything else
        // goes to the base class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allGranted = false;
            // An empty result array, as when the request is interrupted, leaves allGranted false,
            // so the page is denied; one denied entry is enough to deny.
            if (grantResults.length > 0) {
                allGranted = true;
                for (int g : grantResults) {
                    if (g != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            // The last argument false means the WebView does not remember this decision. Both
            // fields are cleared afterwards so a later result cannot answer the same prompt twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, Boolean.valueOf(allGranted), false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing until the menu exists; onCreateOptionsMenu calls it again if a load was already
     * running.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is none does the activity handle
        // the key.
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

        // Kept so page start and finish can expand and collapse this item's action view.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // Prefers reloadUrl because after a load error the view shows about:blank, which
                // onPageStarted never stores there, so a plain reload would only reload the blank
                // page.
                if (reloadUrl != null) {
                    webView.loadUrl(reloadUrl);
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

        // Pauses the WebView through reflection, then stops cookie syncing; onResume reverses
        // both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onDestroy() {
        // Destroys the WebView before the base class tears down and nulls the field so the null
        // checks elsewhere skip it.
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
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        // The view may already have been destroyed by onDestroy or a lost renderer.
        if (webView == null) {
            return;
        }

        try {
            // getMethod finds only public no-argument methods; every listed exception is
            // swallowed, so a missing or failing method leaves the view unchanged.
            WebView.class.getMethod(methodName).invoke(webView);
        } catch (NoSuchMethodException ignored) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException ignored) {
        }
    }

    /**
     * Handles database quota requests and location permission prompts for pages in the WebView.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @SuppressWarnings("UnnecessaryBoxing")
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, Boolean.valueOf(false), false);
                return;
            }

            // When both permissions are already held the origin is allowed at once, with no dialog
            // and no stored state.
            if (ContextCompat.checkSelfPermission(Html149712.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html149712.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, Boolean.valueOf(true), false);
                return;
            }

            // Stored before asking so the asynchronous permission result or a dialog button can
            // answer this exact prompt.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // If neither permission needs a rationale, the system request is made directly;
            // otherwise an explanation dialog is shown first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html149712.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html149712.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html149712.this, locationPermissions, 1);
                return;
            }

            String msg = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK starts the system request, whose outcome arrives in
                            // onRequestPermissionsResult with code 1.
                            ActivityCompat.requestPermissions(Html149712.this, locationPermissions, 1);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel denies the origin without making a permission request.
                            pendingGeoCallback.invoke(pendingGeoOrigin, Boolean.valueOf(false), false);
                            break;

                        default:
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog by Back or an outside tap also denies the origin.
                    pendingGeoCallback.invoke(pendingGeoOrigin, Boolean.valueOf(false), false);
                }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149712.this);
            builder.setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
        }
    }

    /**
     * Routes navigation, tracks loading and cookies, shows the offline dialog on load errors and
     * handles a lost renderer.
     */
    final class PageViewClient extends WebViewClient {
        /**
         * URL most recently handled by handleUrlScheme or its launch helpers; the about:blank
         * branch replays or reloads it.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the app dealt with the lost renderer so the app
            // keeps running; the dead view is destroyed and the field nulled so later null checks
            // skip it.
            if (webView != null) {
                // The renderer crashed or was forcibly closed by the system.
                webView.destroy();
                webView = null;
            }

            return true;
        }

        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Show a dialog box suggesting to the user that they're not connected to the Internet and
            // offering to retry the last URL.
            if (reloadUrl != null && reloadUrl.equals(failingUrl)) {
                // Only a failure of the main page, which equals reloadUrl, triggers this;
                // subresource failures are ignored. The error page is replaced with about:blank.
                view.loadUrl("about:blank");

                // Skips the dialog when the activity is not in the foreground or is closing, since
                // there is no active screen to show it on.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149712.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Reads reloadUrl at click time, so Retry loads the latest real page.
                            if (reloadUrl != null) {
                                view.loadUrl(reloadUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        private boolean launchAppForUri(Uri uri, String scheme) {
            // Recorded before the launch so a later about:blank can replay the link even if the
            // launch fails.
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Starts an intent of the given action; a fallbackMessageId of 0 suppresses the failure
         * toast, and false is returned on any exception.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception ignored) {
                if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        }

        /**
         * Returns true when the URL was consumed here and false to let the WebView load it. Branch
         * order decides which rule wins: app links, then tel, sms, mailto, geo, market and
         * vnd.youtube, then the fallback branch, then the special local and blank pages.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                boolean result = IntentHelper.openAppUri(Html149712.this, uri);
                if (!result) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Specific handling for tel: url's.
                Uri phoneUri = IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432);
                // Launch results are ignored in these scheme branches; all of them fall through to
                // return true, so the WebView never loads such links.
                launchIntentWithFallback(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
            } else if (!useFallbackIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Specific handling for sms: and smsto: urls.
                Uri outgoingUri = IntentFactory.prepareUri(uri, 5432);
                launchAppForUri(outgoingUri, scheme);
            } else if ("mailto".equals(scheme)) {
                // Specific handling for mailto: url's.
                Uri outgoingUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, outgoingUri, R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                // Specific handling for geo: url's.
                Uri outgoingUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, outgoingUri, R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                // Specific handling for market: url's.
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                // Specific handling for vnd.youtube: uris.
                Uri youTubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
            } else if (useFallbackIntents) {
                String fallbackUrlString = null;
                Uri fallbackUri = null;
                try {
                    if (UriUtils.isLocalUrl(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackUrlString = fallbackUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), fallbackUrlString);
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrlString;
                } catch (Exception e) {
                    // The toast names the most useful address: the original formatted for a local
                    // URL, the converted one once it exists, or the original otherwise.
                    if (UriUtils.isLocalUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrlString;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // This exact asset address loads in the WebView and does not change lastUrl.
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Handle special processing for about:blank.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    boolean handleAgain = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    if (handleAgain) {
                        // The last url was an intent action; handle it again.
                        handleUrlScheme(view, lastUri);
                    } else {
                        // Reload last known good url.
                        view.loadUrl(lastUrl);
                    }
                } else {
                    // Reload last known good url.
                    view.loadUrl(lastUrl);
                }
            } else {
                // Any other URL is recorded as the last good one and loaded normally.
                lastUrl = urlString;

                // Otherwise allow the WebView to handle the url.
                return false;
            }

            // Every branch that did not return earlier consumed the URL, so the WebView must not
            // load it.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so refresh and Retry keep pointing at the real page.
            if (!url.equals("about:blank")) {
                reloadUrl = url;
            }

            loading = true;

            // Shows the refresh state; onPageFinished collapses it again.
            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clears all history once the blank page finishes, so canGoBack turns false and
                // the Back key falls through to the activity.
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; it reports only main page failures.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // This overload can also report subresource failures; the reloadUrl comparison in
            // showOfflineDialog keeps those from opening the dialog.
            String failingUrl = request.getUrl().toString();
            showOfflineDialog(view, failingUrl);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Leaves every request to the default handling.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked from loading and still recorded as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrlScheme(view, Uri.parse(url));
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload with the same routing as the string version above.
            return handleUrlScheme(view, request.getUrl());
        }
    }
    @Override
    protected final String getActivityType() {
        // Fixed type label this activity reports to its base class.
        return "HTML Archive";
    }
}
