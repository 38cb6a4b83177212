/*
 * Hosts a WebView screen that shows bundled HTML pages or a configured start URL and routes link
 * clicks, downloads, geolocation prompts and lifecycle events. onCreate configures the WebView,
 * installs ChromeClient and UrlClient, then loads a page from an intent extra, from saved state or
 * from a string resource, in that order of preference. UrlClient records currentUrl as pages start
 * and toggles the loading flag that the refresh menu item reflects. It hands non-web schemes to
 * other apps through intents. When the current page fails to load, the view is blanked and a retry
 * dialog appears only while the activity is resumed. ChromeClient parks a geolocation callback in
 * pendingLocationCallback and pendingLocationOrigin until onRequestPermissionsResult answers it
 * under request code 1.
 */
package com.mivorio.dev661033.app997082;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html149696 extends MivorioActivity {
	
	
	/**
	 * Set in onCreate and set to null when destroyed, either in onDestroy or after the render
	 * process is lost, so later uses check it for null first.
	 */
	WebView webView;
    /**
     * Found in onCreateOptionsMenu and null before then. Its action view is expanded while a page
     * loads and collapsed when loading finishes.
     */
    MenuItem refreshItem;
	int pendingRequestCode = -1;
    /**
     * Last URL that started loading other than about:blank. Refresh and Retry use it, and load
     * errors for any other URL are ignored.
     */
    private String currentUrl;
    private int lastErrorCode = -1;
    /**
     * When true, links that match no earlier scheme branch in handleUri go to an external app
     * instead of the WebView, and sms/smsto links also take that path.
     */
    private boolean openInBrowser = false;
    /**
     * True from onPageStarted to onPageFinished, so a menu built mid-load can show the loading
     * state right away.
     */
    private boolean loading = false;
    /**
     * Gates both setGeolocationEnabled in onCreate and the prompt handler, which denies every
     * request at once while this is false.
     */
    private boolean locationEnabled = false;
    /**
     * One switch that drives the zoom, overview-mode and wide-viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Callback waiting for a runtime permission answer. It is paired with pendingLocationOrigin
     * and cleared once onRequestPermissionsResult invokes it.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

	
	@Override
	protected final boolean isAdEnabled() {
		return helper.isEnabled(this, "none");
	}

    @Override
    public final String[] getActivityClasses() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    final protected String getActivityTitle() {
        return getString(R.string.Html149696_activity_title);
    }

    @Override
    final protected void setContentLayout() {
        setContentView(R.layout.webview_main);
    }


    /**
     * Lets pages grow their database quota and answers geolocation requests from the location
     * flag, the current grants or a runtime permission request.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long quota, long estimatedDatabaseSize,
                long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate. For example, an estimated 5 MB database receives a
            // 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            if (!locationEnabled) {
                // The final false means the decision is not retained, so the page is asked again
                // on its next request.
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted for the page to be allowed
            // straight away.
            if ((ContextCompat.checkSelfPermission(Html149696.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(Html149696.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored so the dialog or onRequestPermissionsResult can answer the request later. A
            // second prompt that arrives before the first is answered overwrites both fields.
            pendingLocationCallback = callback;
            pendingLocationOrigin = origin;

            // The system reports that the user denied before, so an explanation dialog is shown
            // before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html149696.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Html149696.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request code 1 is the value onRequestPermissionsResult matches to
                            // find this pending callback.
                            ActivityCompat.requestPermissions(Html149696.this, locationPermissions, 1);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Declining the explanation denies the page without ever showing the
                            // system prompt.
                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            break;
                        }
                    }
                };
                // Dismissing the dialog with Back or an outside tap counts as a denial.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                    }
                };
                new AlertDialog.Builder(Html149696.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
            } else {
                // No explanation is needed, so the system prompt is shown directly and its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Html149696.this, locationPermissions, 1);
            }
        }
    }

    /**
     * Tracks page load state and decides for each navigation whether the WebView loads it or
     * another app handles it. lastUrl holds the last target routed, which the about:blank case
     * replays.
     */
    final class UrlClient extends WebViewClient {
        String lastUrl = "";

        @Override
        @TargetApi(26)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // On API 26+ a lost renderer leaves the WebView unusable. Destroying it and returning
            // true tells the system the app handled the loss, so the process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void handleLoadError(WebView view, String failingUrl) {
            // Failures for any URL other than currentUrl, such as an image or script, are ignored,
            // so only the page being shown triggers the dialog.
            if ((currentUrl == null) || (!currentUrl.equals(failingUrl))) {
                return;
            }
            // Replaces the WebView's built-in error page. onPageStarted skips about:blank, so
            // currentUrl still points at the failed page for Retry.
            view.loadUrl("about:blank");
            // No dialog appears while the activity is paused or finishing, but the page stays
            // blank either way.
            if (!resumed) {
                return;
            }
            if (isFinishing()) {
               return;
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(Html149696.this);
            alert.setTitle("No Internet connection");
            alert.setMessage("Please check your connection and try again.");
            alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (currentUrl != null) {
                        // Reloads currentUrl as it stands when the button is pressed, not when the
                        // error happened.
                        view.loadUrl(currentUrl);
                    }
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
        }

        @Override
        public void onLoadResource(WebView view, String url) {}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank serves as the error placeholder, so it never replaces currentUrl.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            refreshMenuItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies to storage after each page finishes, so they persist across restarts.
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank placeholder finishes leaves canGoBack false, so Back
            // in onKeyDown falls through to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks funnel into handleLoadError, which is keyed only on the failing
            // URL.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true cancels the load, and lastUrl
            // records the value.
            if ((url != null) && (!url.equals(""))) {
                return handleUri(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        /**
         * Starts an activity for action and uri. Any exception, such as no matching app, returns
         * false and shows errMsg as a toast unless errMsg is 0. lastUrl is set first, so it
         * records the target even when the launch fails.
         */
        private boolean launchIntent(String action, Uri uri, int errMsg) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (errMsg != 0)
                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Same pattern as launchIntent, but IntentHelper builds the intent from the uri and
         * scheme, and failure always shows the generic no-app toast.
         */
        private boolean launchWithPackage(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the navigation is handled outside the WebView or cancelled, and false
         * to let the WebView load it. Checks run in order: app links, tel, sms/smsto (only when
         * openInBrowser is off), mailto, geo, market, vnd.youtube, the openInBrowser catch-all,
         * then the asset root and about:blank. For example, tel:123 becomes a dial intent and
         * returns true.
         */
        private boolean handleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                // Shows a toast on failure; lastUrl is updated whether or not the open succeeded.
                if (!IntentHelper.openAppUri(Html149696.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call. Every scheme branch returns true whatever the launch result, so the
                // WebView never loads these schemes itself.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openInBrowser && ("sms".equals(scheme) || "smsto".equals(scheme)))   {
                launchWithPackage(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openInBrowser) {
                Uri externalUri = null;
                String externalUrl = null;

                try {
                    if (UriUtils.isLocalUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                } catch (Exception e) {
                    // The toast names the most specific known form: the local URI, the converted
                    // URI if conversion succeeded, or otherwise the original.
                    if (UriUtils.isLocalUrl(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
                return true;
            }
            // The asset root always loads inside the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                boolean handle = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    handle = "mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }
                if (handle) {
                    handleUri(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Ordinary web or asset URLs load in the WebView and are remembered as lastUrl.
            lastUrl = url;
            return false;
        }
   }


    @SuppressLint({"SetJavaScriptEnabled", "SdCardPath"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html149696_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (locationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21+, compatibility mode lets HTTPS pages load some HTTP content, and third-party
        // cookies, which are off by default there, are enabled for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Zoom gestures follow zoomEnabled, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to an app that can view the URL with its MIME type. If no such app exists,
        // the URL is opened through IntentHelper instead.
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

        String url = "";
		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			url = activityIntent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
		}
		if ((url != null) && (!url.equals(""))) {
			url = "file:///android_asset/Html149696" + url;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restores the back/forward list after recreation, but only when no explicit page was
            // requested.
            webView.restoreState(savedInstanceState);
        } else {
            url = getString(R.string.Html149696_webview_content);
            webView.loadUrl(url);
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView's history into the bundle that onCreate restores from.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode != 1) || (pendingLocationCallback == null) || (pendingLocationOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allGranted = false;

        if (grantResults.length > 0) {
            allGranted = true;
            for (int result: grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }

        pendingLocationCallback.invoke(pendingLocationOrigin, allGranted, false);
        pendingLocationCallback = null;
        pendingLocationOrigin = null;
    }


    /**
     * Shows the loading state on the refresh item and does nothing until the menu exists.
     */
    final protected void refreshMenuItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history before leaving the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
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
    /**
     * True between onResume and onPause; handleLoadError checks it before showing a dialog.
     */
    private boolean resumed;
    /**
     * Fine and coarse location are requested together under request code 1.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Shared by all instances and queried by isAdEnabled.
     */
    private static MivorioActivity.AdConfig helper = new MivorioActivity.AdConfig();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page is already loading when the menu is built, the loading state is shown at once.
        if (loading) {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading currentUrl rather than calling reload means that after an error
                    // blanked the view, the failed page is fetched again instead of about:blank.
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

        // Pauses the WebView through reflection, and cookie syncing stops while the activity is
        // not in the foreground.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // Destroyed before super and set to null, so any late callbacks hit their null checks.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    final public void reloadAds() {
        super.reloadAds();
        // Reloads the ad into the same content layout used by onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it on webView. Lookup or
     * invocation failures are skipped silently, and nothing happens when webView is null.
     */
    private void callWebViewMethod(String name) {
        if (webView != null)
            try {
                Method method = WebView.class.getMethod(name, new Class[0]);
                method.invoke(webView, new Object[0]);
            }
            catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
    }



	
	@Override
    final protected String getActivityType() {
		// Fixed type label reported for this screen.
		return "HTML Archive";
	}
}
