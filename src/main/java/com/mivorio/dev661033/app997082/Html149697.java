/*
 * Hosts a WebView screen that shows bundled HTML pages or a default page, sends non-web link
 * schemes to other apps through intents, and answers page geolocation prompts with runtime
 * location permissions. onCreate configures the WebView and attaches PageClient for navigation and
 * load errors and ChromeClient for storage quota and geolocation. It then loads a page chosen from
 * the launching intent, the saved state or a string resource. PageClient and the activity share
 * lastUrl, loading and the refresh menu item, so the refresh action and the offline dialog both
 * return to the page that last started loading. ChromeClient parks a pending geolocation callback
 * in geoCallback and geoOrigin, which onRequestPermissionsResult completes and clears.
 */
package com.mivorio.dev661033.app997082;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Html149697 extends MivorioActivity {

    /**
     * Both location permissions are requested together under request code 1, and the prompt
     * handler treats location as granted only when every entry here is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    int lastErrorCode = -1;
    private int pendingCode = -1;

    WebView webView;
    /**
     * URL of the most recent page start other than about:blank. The refresh action and the offline
     * dialog read it to decide what to load again. It is null until the first page starts.
     */
    private String lastUrl;
    MenuItem refreshItem;
    /**
     * True between onResume and onPause. The offline dialog is built only while this is true, so
     * no dialog is shown for a paused activity.
     */
    private boolean resumed;

    /**
     * When true, handleUrl sends non-local links out of the WebView and skips the SMS chooser
     * branch. It starts false and nothing in this class assigns it.
     */
    private boolean externalLinks = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can expand the
     * refresh item when the menu is built in the middle of a load.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and ChromeClient's prompt handler.
     * With it false, every origin that asks is refused without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Static, so all instances share it. isAdEnabled queries it with this activity and the string
     * "none".
     */
    private static MivorioActivity.AdConfig adConfig = new MivorioActivity.AdConfig();

    /**
     * Pending WebView geolocation callback and its origin, held while the system permission dialog
     * or the rationale dialog is open. onRequestPermissionsResult invokes them and then resets
     * both to null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    ////////////////////////////////////////////////
    // METHODS
    ////////////////////////////////////////////////

    @Override
    protected final boolean isAdEnabled() {
        return Html149697.adConfig.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html149697_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        // Set title
        this.setActivityTitle(R.string.Html149697_activity_title);

        /////////////////////////////////////////////////////////////
        // Create webViews, load URL or webViews restored state
        /////////////////////////////////////////////////////////////
        CookieSyncManager.createInstance(this);
        // Looks the WebView up in the current content view. Every later setup step dereferences
        // it, so the layout must contain webView1.
        this.webView = (WebView) findViewById(R.id.webView1);
        // ChromeClient handles database quota and geolocation prompts, and PageClient handles
        // navigation, load errors and the refresh state.
        this.webView.setWebChromeClient(new ChromeClient());
        // The WebView setting follows the flag. ChromeClient checks the same flag again, so a
        // prompt is refused whenever it is false.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Scripts may open new windows without a user gesture.
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);

        this.webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, so it sits under the app's own
        // data folder.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Both calls exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // This check passes on every API level from 8 up.
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable Zoom
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom stays available through the built-in controls while the on-screen zoom
        // buttons are hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        // Overview mode with a wide viewport makes pages fit the screen width on first load
        // whenever zoom is enabled.
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Support file downloads
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is handed to any app that can view the URL with the reported MIME
                // type. No file is saved by this screen.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException err) {
                    // No app handles the download, open the URL instead
                    Context context = webView.getContext();
                    // Fallback when no app claims that URL and type combination: the URL is opened
                    // through IntentHelper instead.
                    IntentHelper.openUrl(context, url);
                }
            }
        });

        ////////////////////////////////////////////////
        // Load user specified page or restore state
        ////////////////////////////////////////////////
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, so navigationPage may end up null.
        // The check below treats null and empty the same way.
        String navigationPage = "";
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            // The extra is appended directly after the asset prefix, so a value of "/about.html"
            // loads about.html from the Html149697 asset folder.
            this.webView.loadUrl("file:///android_asset/Html149697" + navigationPage);
        } else {
            // A navigation extra takes priority over saved state. The back/forward list is
            // restored only when no page was requested and a bundle exists, and a fresh start
            // loads the page from the string resource.
            if (savedInstance != null) {
                // Restore webView instances
                this.webView.restoreState(savedInstance);
            } else {
                // Load the default content
                this.webView.loadUrl(getString(R.string.Html149697_webview_content));
            }
        }

        ////////////////////////////////////////////////
        // Show ad banner
        ////////////////////////////////////////////////
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        // Saves the WebView's back/forward list into the same bundle that onCreate restores from.
        // It is skipped once onDestroy or a render crash has set the field to null.
        if (this.webView != null) {
            this.webView.saveState(savedInstance);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean success = false;
        // Only request code 1 with a parked callback and origin is handled here, and everything
        // else goes to the superclass. success stays true only if every result is granted: for
        // results [GRANTED, DENIED] the second entry breaks out with false, and an empty array
        // leaves it false.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                        break;
                    }
                    success = true;
                }
            }

            // Passing false as the last argument means the WebView does not remember the answer.
            // Clearing the fields means a later result cannot reuse this callback.
            this.geoCallback.invoke(this.geoOrigin, success, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    ////////////////////////////////////////////////
    // PRIVATE METHODS
    ////////////////////////////////////////////////

    protected final void showRefreshButton() {
        // Expands the refresh item's action view while a page loads. refreshItem is null until
        // onCreateOptionsMenu has run, so earlier calls do nothing.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    ////////////////////////////////////////////////
    // OVERRIDE EVENTS
    ////////////////////////////////////////////////

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history. Only when there is nothing to go back to
        // does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so PageClient can expand and collapse this item as pages start and finish.
        this.refreshItem = menu.findItem(R.id.refresh);

        // Don't show the refresh icon if the page has already loaded
        if (this.loading) {
            // If a page is already loading when the menu is created, the item is expanded now,
            // because onPageStarted found refreshItem still null.
            showRefreshButton();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                // Refresh loads lastUrl rather than the page on screen, so after an error has
                // replaced the page with about:blank it returns to the page that failed. reload()
                // is used only before any page start has been recorded.
                if (this.lastUrl != null) {
                    this.webView.loadUrl(this.lastUrl);
                } else {
                    this.webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused through reflection, so a missing method is ignored instead of
        // failing. Cookie syncing stops, and resumed is cleared so the offline dialog stays
        // hidden.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // Destroyed before super.onDestroy and then set to null, so later calls such as
        // invokeWebViewMethod or onSaveInstanceState skip it.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirror of onPause: resumes the WebView through reflection, restarts cookie syncing and
        // allows the offline dialog again.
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
        // refresh ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    ////////////////////////////////////////////////
    // MY PRIVATE METHODS
    ////////////////////////////////////////////////
    private void invokeWebViewMethod(String methodName) {
        // Looks up a public no-argument WebView method by name and calls it on the current
        // WebView. Lookup failures, access errors and exceptions thrown by the method are all
        // swallowed, so nothing happens when webView is null or the method is absent.
        if (this.webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException noMethodFound) {
                // ignore
            } catch (IllegalAccessException noAccess) {
                // ignore
            } catch (InvocationTargetException methodError) {
                // ignore
            }
        }
    }

    ////////////////////////////////////////////////
    // CUSTOM WEBVIEWCLIENTS
    ////////////////////////////////////////////////

    final class PageClient extends WebViewClient {

        /**
         * Last URL this client acted on, whether it was loaded in the WebView or handed to another
         * app. When the WebView navigates to about:blank, handleUrl replays it. It starts as an
         * empty string.
         */
        String handledUrl = "";

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Clean up the WebView reference
            if (webView != null) {
                // Returning true tells the WebView framework that the app handled the renderer
                // loss. The field is set to null so the activity's null checks skip the destroyed
                // view from then on.
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showOfflineDialog(final WebView view, String url) {
            // Check if this was the main page
            if (lastUrl != null && lastUrl.equals(url)) {
                // about:blank replaces the error page. onPageStarted does not record this URL, so
                // lastUrl still names the failed page for Retry and refresh.
                view.loadUrl("about:blank");
                // The dialog is built only for a resumed activity that is not finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149697.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            if (lastUrl != null) {
                                // Retry reads lastUrl when it is clicked, not when the dialog is
                                // built.
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @Override
        public final void onPageStarted(final WebView view, String url, Bitmap favIcon) {
            // about:blank is never stored, so lastUrl keeps the real page across the blank page
            // that is loaded after an error.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            loading = true;
            // Expands the refresh item. Before the menu exists this does nothing, and
            // onCreateOptionsMenu catches up through the loading flag.
            showRefreshButton();
        }

        @Override
        public final void onPageFinished(final WebView view, String url)
        {
            loading = false;
            // Update menu animations
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are synced to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank"))
            {
                // Clearing history when about:blank finishes leaves only the blank page, so Back
                // exits the screen instead of stepping into the failed load.
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String url) {
            // Older error callback, which already supplies the failing URL as a string.
            showOfflineDialog(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Passes the request URL as a string so the same lastUrl comparison applies as in the
            // older overload.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest (final WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * A null or empty URL is cancelled by returning true, and handledUrl records it exactly as
         * given.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Extra safety check
            if ( (url == null) || (url.equals("")) ) {
                handledUrl = url;
                return true;
            }

            // Non-empty URLs are parsed and go through the same routing as the request-based
            // overload below.
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            // Recorded before the attempt, so even a failed launch becomes the replay target. An
            // errorMessageId of 0 suppresses the toast.
            handledUrl = uri.toString();
            try {
                // Any exception from startActivity is caught, not only a missing handler. The
                // method then returns false, but the handleUrl callers ignore the result and still
                // cancel the navigation.
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception noActivity) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        private boolean launchChooser(Uri uri, String scheme) {
            // Works like launchIntent, but IntentHelper builds the intent for the given scheme,
            // and any failure always shows the generic no-app toast.
            handledUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception noActivity) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView should not load the URL itself and false to let it load.
         * Checks run in this order: app links, tel, sms or smsto (only when externalLinks is off),
         * mailto, geo, market and the remaining custom scheme, then the external-link branch, the
         * webkit asset page, the about:blank replay, and finally plain loading. For example, a tel
         * link goes out through ACTION_DIAL while the WebView stays on its page.
         */
        private boolean handleUrl(WebView view, Uri parsedUri) {

            final String scheme = parsedUri.getScheme();
            final String url = parsedUri.toString();

            ///////////////////////////////////
            // Links opened by the app itself
            ///////////////////////////////////
            if (UriUtils.isAppLink(parsedUri)) {
                // App links are always consumed, even when opening fails. The toast shows the link
                // in display form.
                if (!IntentHelper.openAppUri(Html149697.this, parsedUri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
                }
                handledUrl = parsedUri.toString();
                return true;
            }

            ///////////////////////////////////
            // Start the dialer
            ///////////////////////////////////
            if ("tel".equals(scheme)) {
                // The tel URI is normalized and prepared before ACTION_DIAL. That action only
                // fills in the number and does not place a call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(parsedUri), 5432), R.string.dialer_not_available);
                return true;
            }
            ///////////////////////////////////
            // Start the SMS chooser
            ///////////////////////////////////
            if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto open through a chooser built for the scheme rather than a plain
                // ACTION_VIEW.
                launchChooser(IntentFactory.prepareUri(parsedUri, 5432), scheme);
                return true;
            }
            ///////////////////////////////////
            // Start the mail client intent
            ///////////////////////////////////
            if ("mailto".equals(scheme)) {
                // Each scheme branch returns true whatever launchIntent reports, so the WebView
                // never tries to load these schemes. The string id only picks the failure toast.
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(parsedUri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            ///////////////////////////////////
            // Start the maps intent
            ///////////////////////////////////
            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(parsedUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            ///////////////////////////////////
            // Start the Market intent
            ///////////////////////////////////
            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(parsedUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            ///////////////////////////////////
            // Start the youtube app
            ///////////////////////////////////
            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(parsedUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            ///////////////////////////////////
            // Handle launching external links
            ///////////////////////////////////
            if (externalLinks) {

                // Both are declared outside the try, so the fallback below can report the
                // converted address when conversion succeeded but a later step threw.
                String uriString = null;
                Uri resolvedUri = null;
                try {
                    // Local URLs stay in the WebView even in external mode.
                    if (UriUtils.isLocalUrl(parsedUri)) {
                        handledUrl = url;
                        return false;
                    }
                    resolvedUri = IntentFactory.toExternalUri(parsedUri);
                    uriString = resolvedUri.toString();
                    try {
                        Context context = view.getContext();
                        // A missing handler is reported by toast but still counts as handled. Any
                        // other exception skips ahead to the catch below.
                        IntentHelper.openUrl(context, uriString);
                    } catch (ActivityNotFoundException noActivity) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    handledUrl = uriString;
                    return true;

                } catch (Exception error) {
                    // ignore
                }

                // Reached only when the try block threw something it did not catch inside. The
                // toast shows the address for local URLs, the converted address if toExternalUri
                // finished, and otherwise the original address. handledUrl records the same
                // address.
                if (UriUtils.isLocalUrl(parsedUri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(parsedUri))), Toast.LENGTH_SHORT).show();
                    handledUrl = url;
                } else {
                    if (resolvedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resolvedUri)), Toast.LENGTH_SHORT).show();
                        handledUrl = uriString;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
                        handledUrl = url;
                    }
                }
                return true;
            }

            // The webkit asset directory URL loads in the WebView without being recorded in
            // handledUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // Go back to the last handled URL
            if ("about:blank".equalsIgnoreCase(url)) {

                // When the WebView navigates to about:blank, the last handled URL is replayed
                // instead. Listed custom schemes go back through handleUrl so the matching app
                // opens again, and anything else is loaded into the WebView. For example, a
                // handledUrl with the mailto scheme runs the mail branch again.
                Uri uri = Uri.parse(handledUrl);
                boolean shouldLaunchIntent = false;
                if (uri != null) {
                    final String lastScheme = uri.getScheme();
                    // Only launch custom schemes
                    shouldLaunchIntent = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (shouldLaunchIntent) {
                    // This recursion ends after one step, because uri here always carries one of
                    // the listed schemes and so never reaches this about:blank branch again.
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(handledUrl);
                }
                return true;
            }

            // Ordinary URLs are recorded so a later about:blank replay returns to them, and
            // returning false lets the WebView load them in place.
            handledUrl = url;
            return false;
        }
    }

    final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a page database outgrows its quota, the new quota is set to twice the
            // estimated size. For example, an estimate of 1,000,000 bytes gives a quota of
            // 2,000,000.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * Answers at once when the flag is off (deny) or when both permissions are already granted
         * (allow). Otherwise the callback is parked, and either the system request or a rationale
         * dialog runs first. Every answer passes false for retain, so the page's origin is asked
         * again next time.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // Check if geolocation is enabled
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Check for the location permissions
            boolean alreadyGranted = true;
            for (String permission : locationPermissions) {
                // A single missing permission is enough to send the flow to the request path.
                if (ContextCompat.checkSelfPermission(Html149697.this, permission) != PackageManager.PERMISSION_GRANTED) {
                    alreadyGranted = false;
                    break;
                }
            }
            if (alreadyGranted) {
                callback.invoke(origin, true, false);
                return;
            }

            // Store Geolocation permission callback
            geoCallback = callback;
            geoOrigin = origin;

            boolean shouldShowRationale = false;
            for (String permission : locationPermissions) {
                // If the system says a rationale is due for either permission, the explanation
                // dialog is shown before asking.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html149697.this, permission)) {
                    shouldShowRationale = true;
                    break;
                }
            }

            if (!shouldShowRationale) {
                // Request the location permission
                ActivityCompat.requestPermissions(Html149697.this, locationPermissions, 1);
            } else {
                // Display the permissions rationale dialog
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener btnClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        // OK forwards to the same system request as the direct path, and Cancel
                        // denies the page's request.
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the location permission
                                ActivityCompat.requestPermissions(Html149697.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without choosing a button counts as a denial.
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Html149697.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, btnClick)
                        .setNegativeButton(android.R.string.cancel, btnClick)
                        .setOnCancelListener(cancelClick)
                        .create()
                        .show();
            }
        }
    }
}
