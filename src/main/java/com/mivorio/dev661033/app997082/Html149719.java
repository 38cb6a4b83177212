/*
 * Shows HTML content in a WebView, loading a bundled asset page named by an intent extra, the
 * saved WebView state, or a default URL from resources, in that order of preference.
 * PageViewClient tracks the current and last URLs, sends telephone, SMS, mail, map, market and
 * video links to other apps, and replaces a failed main page with a blank page and a retry dialog.
 * PageChromeClient answers geolocation prompts, and the runtime permission result comes back
 * through onRequestPermissionsResult. The clients share activity state with the lifecycle methods:
 * currentUrl, loading, resumed, refreshItem and the pending location callback.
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

public class Html149719 extends MivorioActivity {
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks before
     * answering a pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so every instance of this activity uses the same ad configuration object.
     */
    private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();

    /**
     * Set to null by onDestroy and by the render-process-gone handler, which is why later callers
     * check it first.
     */
    WebView webView;
    /**
     * Stays null until the options menu is inflated, so the loading indicator methods check it
     * before use.
     */
    MenuItem refreshItem;

    int defaultIndex = -1;
    private int lastRequestIndex = -1;
    private boolean handleLinksExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * indicator for a page that began loading before the menu existed.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt while the runtime permission request is open; set together with
     * locationOrigin and cleared once the result is delivered.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    @Override
    protected boolean isAdEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Html149719_activity_title);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Html149719_activity_title);
        
        // The sync manager must exist before the CookieSyncManager.getInstance calls in onPause,
        // onResume and onPageFinished.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled)
        	webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The databases directory under the app's private data folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings exist only from API level 21.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT <= 7) {
        	//Do Nothing
        } else {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives five zoom settings; the on-screen zoom buttons stay hidden while pinch
        // zoom follows the flag.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to any app that handles the URL with the reported MIME type; if no such app
        // exists, the URL is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navPage = "";
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            navPage = callingIntent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }
        if (navPage != null && !navPage.equals("")) {
	        String htmlContentFilePath = "file:///android_asset/Html149719" + navPage;
            this.webView.loadUrl(htmlContentFilePath);
        } else {
	        // Restoring state on recreation keeps the back history; a fresh start loads the URL
	        // from the string resource.
	        if (savedInstanceState != null)
	        	this.webView.restoreState(savedInstanceState);
	        else
	        	this.webView.loadUrl(getString(R.string.Html149719_webview_content));
        }

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Pairs with restoreState in onCreate; skipped once the WebView has been destroyed.
    	super.onSaveInstanceState(outState);
    	if (this.webView != null)
    		this.webView.saveState(outState);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	// Only request code 1 with a pending prompt is handled here; any other result goes to the
    	// superclass.
    	if (requestCode != 1 || locationCallback == null || locationOrigin == null) {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		return;
    	}
    	
    	// Access counts as granted only if results exist and every entry is granted; [GRANTED,
    	// DENIED] gives false, and an empty array, as from an interrupted request, also gives
    	// false.
    	boolean granted = false;
    	if (grantResults.length > 0) {
    		granted = true;
    		for (int r : grantResults)
    			if (r != PackageManager.PERMISSION_GRANTED) {
    				granted = false;
    				break;
    			}
    	}
    	
    	// Passing false for retain means the WebView asks again next time; clearing both fields
    	// keeps a later result from answering this prompt twice.
    	locationCallback.invoke(locationOrigin, granted, false);
    	locationCallback = null;
    	locationOrigin = null;
    }
    
    /**
     * The expanded refresh item serves as the progress indicator; onPageFinished collapses it.
     */
    protected void showLoadingIndicator() {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back walks the WebView history first and reaches the activity only when there is nothing
	    // to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack())
	    {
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
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.webview_options_menu, menu);

        this.refreshItem = menu.findItem(R.id.refresh);
        
        // A page may already be loading when the menu is created, so the indicator is shown at
        // once.
        if (this.loading)
            showLoadingIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
	                // currentUrl never holds about:blank, so after a failed page is blanked,
	                // refresh reloads the failed URL rather than the blank page.
	                if (this.currentUrl != null)
	                	this.webView.loadUrl(this.currentUrl);
	                else
	                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause is looked up by name; if the call fails, it is silently skipped.
        invokeWebViewMethod("onPause");
        
        CookieSyncManager.getInstance().stopSync();

        // showRetryDialog reads this flag and shows no dialog while the activity is not in the
        // foreground.
        this.resumed = false;
    }

    @Override
    public void onDestroy() {
        // Destroyed before super.onDestroy and set to null so later callbacks and menu actions
        // skip it.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        this.resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
	public void reloadAds() {
		super.reloadAds();
		
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
    
    /**
     * Calls a public no-argument WebView method by name; a missing method, denied access or an
     * exception inside the call are all ignored.
     */
    private void invokeWebViewMethod(String methodName) {
    	if (this.webView != null) {
	        try {
	            WebView.class.getMethod(methodName).invoke(this.webView);
	        } catch (NoSuchMethodException ignoreNotFound) { // OK
	        } catch (IllegalAccessException ignoreNoAccess) { // OK
	        } catch (InvocationTargetException ignoreInvocation) { // OK
	        }
    	}
    }

    //WebView related calls
    private boolean resumed;
    /**
     * The last URL whose load started, excluding about:blank; refresh and the retry dialog reload
     * it.
     */
    private String currentUrl;
    @Override
	protected String getActivityType() {
		return "HTML Archive";
	}
    /**
     * Decides for each navigation whether the WebView loads it (return false) or the app handles
     * it (return true), records URLs for recovery, and drives the loading indicator and error
     * dialog.
     */
    final private class PageViewClient extends WebViewClient {
        /**
         * The last URL handled or passed through; a later navigation to about:blank replays it.
         */
        String lastUrl = "";

        @Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        	// The render process has crashed.  Clean-up or recovery should be performed here.
        	if (Html149719.this.webView != null) {
        		// Returning true tells the system the crash was handled so the app keeps running;
        		// the nulled field makes later lifecycle calls skip the dead view.
        		Html149719.this.webView.destroy();
        		Html149719.this.webView = null;
        	}
        	
        	return true;
        }
        private void showRetryDialog(final WebView view, final String failingUrl) {
            //Only try to reload the current url
            if (Html149719.this.currentUrl == null || !Html149719.this.currentUrl.equals(failingUrl))
                return;

            // The blank page replaces the browser error page; onPageStarted does not record it, so
            // currentUrl still holds the failing URL for Retry.
            view.loadUrl("about:blank");

            // The page is still blanked, but no dialog is shown when the activity is paused or
            // finishing.
            if (!Html149719.this.resumed || Html149719.this.isFinishing())
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(Html149719.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Html149719.this.currentUrl != null)
                        view.loadUrl(Html149719.this.currentUrl);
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

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) Html149719.this.currentUrl = url;
            Html149719.this.loading = true;
            // Show the indicator on every page start; onPageFinished hides it.
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Html149719.this.loading = false;
            if (Html149719.this.refreshItem != null)
                MenuItemCompat.collapseActionView(Html149719.this.refreshItem);

            // Cookies are written to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing the back/forward list after the blank replacement keeps Back from landing
            // on the blank page, though earlier history is dropped as well.
            if (url.equals("about:blank"))
            	view.clearHistory();
        }

        @SuppressWarnings("deprecation")
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Handle the error
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
		@Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            final int errorCode = error.getErrorCode();
        	showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource (WebView view, String url) {

        }

        @SuppressWarnings("deprecation")
		@Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and recorded in lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return this.handleUrlScheme(view, uri);
        }

        @SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.N)
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();

            return this.handleUrlScheme(view, uri);
        }

        @SuppressWarnings("deprecation")
		private boolean handleUrlScheme(WebView view, Uri uri) {
            String urlScheme = uri.getScheme();
            
            String urlString = uri.toString();

            if (UriUtils.isAppLink(uri)) {
            	// The link counts as handled even when opening it fails; the user sees a toast
            	// instead.
            	if (!IntentHelper.openAppUri(Html149719.this, uri))
            		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            	this.lastUrl = uri.toString();
            	return true;
            }
            if ("tel".equals(urlScheme)) {
            	// The number is normalized before ACTION_DIAL, which opens the dialer without
            	// placing the call.
            	startExternalActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
            	return true;
            }
            // In external-links mode, SMS links skip the chooser and fall through to the external
            // branch below.
            if (!handleLinksExternally && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
            	startChooserIntent(IntentFactory.prepareUri(uri, 5432), urlScheme);
            	return true;
            }
            if ("mailto".equals(urlScheme)) {
            	startExternalActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
            	return true;
            }
            if ("geo".equals(urlScheme)) {
            	startExternalActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            	return true;
            }
            if ("market".equals(urlScheme)) {
            	startExternalActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            	return true;
            }
            if ("vnd.youtube".equals(urlScheme)) {
            	startExternalActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
            	return true;
            }
        	// External mode: local URLs stay in the WebView, and all others are converted and
        	// handed to another app.
        	if (handleLinksExternally) {
        		Uri convertedUri = null;
        		String convertedUrl = null;
        		
        		try {
        			if (UriUtils.isLocalUrl(uri)) {
        				this.lastUrl = urlString;
        				return false;
        			}
        			convertedUri = IntentFactory.toExternalUri(uri);
        			convertedUrl = convertedUri.toString();
        		
	        		try {
	        			IntentHelper.openUrl(view.getContext(), convertedUrl);
	        		} catch (ActivityNotFoundException e) {
	            		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	            	}
        		
        			this.lastUrl = convertedUrl;
        			return true;
        		} catch (Exception e) { /* This error will be handled below */ }
        		
        		// Any other exception lands here; a non-null convertedUri means conversion
        		// succeeded and opening failed, so the toast shows the converted address.
        		if (UriUtils.isLocalUrl(uri)) {
	            	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
	            	this.lastUrl = urlString;
        		} else if (convertedUri != null) { 
        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
	            	this.lastUrl = convertedUrl;
        		} else {
        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
	            	this.lastUrl = urlString;
        		}
        		
        	    return true;
        	}

            // This exact asset URL is always loaded in the WebView.
            if ("file:///android_asset/webkit/".equals(urlString)) {
            	return false;
            }

            if ("about:blank".equalsIgnoreCase(urlString)) {
                // Navigating to about:blank replays the last URL: for example, lastUrl "tel:123"
                // re-dispatches the dial, while an http URL is loaded again; either way the blank
                // page itself is not loaded.
                Uri lastUri = Uri.parse(lastUrl);

                boolean shouldOverride = false;
                if (lastUri != null) {
                    String scheme = lastUri.getScheme();

                    shouldOverride = ("mivorio".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme) );
                }

                if (shouldOverride) {
                    this.handleUrlScheme(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Ordinary URLs are recorded and left for the WebView to load.
                this.lastUrl = urlString;
                return false;
            }
        }

        /**
         * Records the URI in lastUrl before launching, so blank-page recovery can replay it; a
         * toast appears only for a non-zero resource id, and the return value says whether an
         * activity started.
         */
        private boolean startExternalActivity(String intentAction, Uri externalUri, int toastMessageResId) {
            this.lastUrl = externalUri.toString();
            try {
            	Intent i = new Intent(intentAction, externalUri);
	            startActivity(i);
	        	return true;
            } catch (Exception toastEx) {
            	if (toastMessageResId != 0)
            		Toast.makeText(getApplicationContext(), toastMessageResId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Like startExternalActivity, but builds the intent through IntentHelper with the scheme
         * and always uses the generic toast.
         */
        private boolean startChooserIntent(Uri externalUri, String scheme) {
            this.lastUrl = externalUri.toString();
            try {
                Intent i = IntentHelper.createIntent(externalUri, scheme);
                startActivity(i);
                return true;
            } catch (Exception toastEx) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    /**
     * Handles the WebView's database quota requests and geolocation permission prompts.
     */
    final private class PageChromeClient extends WebChromeClient {

        /**
         * The new quota depends only on estimatedSize; currentQuota and totalUsedQuota are not
         * used.
         */
        @Override
        public void onExceededDatabaseQuota(String url,  String databaseIdentifier, long currentQuota,  long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)  {

            // Put 2x calculated estimated size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * With the feature off, access is denied at once. If both location permissions are already
         * held, access is granted; otherwise the callback is stored and a runtime request follows,
         * with a rationale dialog first if the system asks for one.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        	if (geolocationEnabled) {
	            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(Html149719.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
	            		PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(Html149719.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	        		callback.invoke(origin, true, false);
	        	} else {
	        		// Stored before any dialog or request so the button handlers and
	        		// onRequestPermissionsResult can answer the same prompt.
	        		locationCallback = callback;
	        		locationOrigin = origin;
	        		
	        		if (ActivityCompat.shouldShowRequestPermissionRationale(Html149719.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
	            			ActivityCompat.shouldShowRequestPermissionRationale(Html149719.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	        			String message = getString(R.string.location_permission_request);
	        			DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// OK starts the system request with code 1; Cancel or
										// dismissing the dialog denies without remembering the
										// choice.
										ActivityCompat.requestPermissions(Html149719.this, locationPermissions, 1);
										break;
									
									case DialogInterface.BUTTON_NEGATIVE:
										locationCallback.invoke(locationOrigin, false, false);
										break;
								}
							}
						};
						new AlertDialog.Builder(Html149719.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								locationCallback.invoke(locationOrigin, false, false);
							}
						}).create().show();
	            	} else {
	            		ActivityCompat.requestPermissions(Html149719.this, locationPermissions, 1);
	            	}
	            }
        	} else {
        		// Denied without retention, so the page can ask again later.
        		callback.invoke(origin, false, false);
        	}
        }
    }
}
