/*
 * Shows HTML pages from bundled assets or a configured start page in a WebView, and sends links
 * with special schemes to other apps. onCreate sets up the WebView and picks the first page: a
 * path from an intent extra under the asset folder, else saved state, else a string resource. Two
 * inner clients share activity fields. The view client tracks currentUrl and loading, offers a
 * retry dialog when a main page fails, and decides in handleUrl which links leave the WebView. The
 * chrome client answers storage quota and location prompts, parking a pending callback until
 * onRequestPermissionsResult. Lifecycle methods forward pause and resume to the WebView and cookie
 * sync, and the refresh item reloads currentUrl.
 */
package com.mivorio.dev661033.app997082;

import android.Manifest;
import android.annotation.SuppressLint;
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

/**
 * 
 * An activity that loads HTML archive content into a web view.
 * 
 */
public class Html149688 extends MivorioActivity {
	
	/**
	 * Request code that onRequestPermissionsResult matches to tell location results apart from
	 * requests handled by the superclass.
	 */
	private static final int REQUEST_LOCATION_PERMISSION = 1;
	int unusedRequestCode = -1;

	/**
	 * Last non-blank page that started loading; onPageStarted skips about:blank so that Retry and
	 * refresh can return to a page that failed.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the error dialog is only shown while this is set.
	 */
	private boolean resumed;
    WebView webView;
    MenuItem refreshItem;
    private int unusedCode = -1;
    /**
     * When true, handleUrl opens every non-local http-style link outside the WebView and skips the
     * in-app SMS handling.
     */
    private boolean externalHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can start the
     * spinner for a load that began before the menu existed.
     */
    private boolean loading = false;
    private static String[] locationPermissions = {
	    Manifest.permission.ACCESS_FINE_LOCATION, 
	    Manifest.permission.ACCESS_COARSE_LOCATION};
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's location callback while a runtime permission request or rationale dialog
     * is open; set together with pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

	private static MivorioActivity.AdConfig appHelper = new MivorioActivity.AdConfig();

	@Override
	protected final boolean isAdEnabled() {
		return appHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html149688_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                        			        		        		
        setActivityTitle(R.string.Html149688_activity_title);
        
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        
        // Set web view client
        webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new AppWebViewClient());
        
        // Update web view settings
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage sits under the app's private data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings only exist from API 21, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= 21) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // All four zoom and viewport settings follow zoomEnabled, while on-screen zoom buttons
        // stay hidden and pinch zoom still works.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads go to any app that can view the URL with the reported MIME type; if none
        // exists, IntentHelper.openUrl gets the URL instead.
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

        String pageUrl = "";
        Intent intent = getIntent();   
        if (intent != null) {
        	pageUrl = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }
        if (pageUrl != null && !pageUrl.equals("")) {
        	pageUrl = "file:///android_asset/Html149688" + pageUrl;
        	// Open the page indicated in the intent extras
            webView.loadUrl(pageUrl);
        } else {
	        // Restore saved instance or home page
	        if (savedInstanceState != null) {
	        	// Restores the back/forward list written by onSaveInstanceState, so a recreated
	        	// activity keeps its pages without reloading the start page.
	        	webView.restoreState(savedInstanceState);
	        } else {
	        	webView.loadUrl(getString(R.string.Html149688_webview_content));
	        }
        }
        
        // Add content banner
        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAd, AdConfig.AdPlacement.CONTENT);
    }

    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView may already be null after a renderer crash or onDestroy, so its state is
		// only saved when it exists.
		if (webView != null) {
			webView.saveState(outState);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only a location result with a parked callback is handled here; any other result goes to
		// the superclass.
		if (requestCode == REQUEST_LOCATION_PERMISSION && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allowed = true;
			// Every requested permission must be granted: results [GRANTED, DENIED] give false,
			// and an empty array from a cancelled request also counts as denied.
			if (grantResults.length > 0) {
				for (int grantResult: grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			} else {
				allowed = false;
			}
	        // Answers the page once, without remembering the choice, then clears both fields so a
	        // later prompt starts fresh.
	        pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
	        pendingGeoCallback = null;
	        pendingGeoOrigin = null;
	    } else {
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}

	final class AppWebChromeClient extends WebChromeClient
	{
		@Override
	    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
	            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the size the page asked for, so an estimate of 5 MB gives a 10 MB quota
	        // and leaves room before the next quota request.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// geolocationEnabled is false from its initializer, so every page request is denied
			// without prompting.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html149688.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html149688.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			        callback.invoke(origin, true, false);
				} else {
					// The callback and origin are kept so the permission result, which arrives
					// later in onRequestPermissionsResult, can answer this page.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// If Android advises a rationale for either permission, a dialog explains it
					// first; OK starts the real request, while Cancel or dismissal denies the page
					// right away.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html149688.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Html149688.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				        String message = getString(R.string.location_permission_request);
				        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html149688.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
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

						new android.support.v7.app.AlertDialog.Builder(Html149688.this)
					        .setMessage(message)
					        .setPositiveButton(android.R.string.ok, listener)
					        .setNegativeButton(android.R.string.cancel, listener)
					        .setOnCancelListener(cancelListener)
					        .create().show();
					} else {
						// Request permissions
						ActivityCompat.requestPermissions(Html149688.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
					}
				}
		    } else {
		    	callback.invoke(origin, false, false);
		    }
		}
	}
	
	final class AppWebViewClient extends WebViewClient
	{
		String lastUrl = "";
		
		@Override
		public final boolean onRenderProcessGone(final WebView view,
												 RenderProcessGoneDetail detail) {
            // Destroys and nulls the WebView after its renderer dies; returning true tells the
            // system the app has handled the crash, and the null checks elsewhere skip the dead
            // view.
            if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showConnectionError(final WebView view, final String failingUrl) {
			// Only a failure of the page in currentUrl replaces the view with about:blank and
			// alerts the user; failed sub-resources such as images fall through silently.
			if (currentUrl != null) {
				// Clean up web view
				if (currentUrl.equals(failingUrl)) {
					view.loadUrl("about:blank");
					
					// Alert user to connection failure
					if (resumed && !isFinishing()) {
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149688.this);
						builder.setTitle("No Internet connection");
						builder.setMessage("Please check your connection and try again.");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								// Retry reloads currentUrl, which still names the failed page
								// because onPageStarted ignores the about:blank load.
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
						Dialog dialog = builder.create();
						dialog.show();
					}
				}
			}
		}

	    @Override
	    public final void onReceivedError(final WebView view, final int errorCode,
	    								  final String description, final String failingUrl) 
	    {
	    	// Older API path with the failing URL as a string; both overloads share the same error
	    	// handling.
	    	showConnectionError(view, failingUrl);
	    }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

	    @Override
	    public final void onLoadResource (final WebView view, final String url) {
	    	// Do Nothing
	    }

	    @Override
	    public final WebResourceResponse shouldInterceptRequest (final WebView view, final String url) {
	    	// Do Nothing
	    	return super.shouldInterceptRequest(view, url);
	    }
	    
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is recorded and blocked, so the WebView does not try to load it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returns true if an app accepted the intent; on any launch failure it shows the given
		 * message, unless the message ID is 0, and returns false. lastUrl is set before the
		 * attempt either way.
		 */
		private boolean launchActivity(final String action, final Uri uri, final int errorMessageId) {
			// Attempt to launch app to handle URL
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Show message to user
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like launchActivity, but IntentHelper builds the intent from the scheme and a failure
		 * always shows the generic no-app message.
		 */
		private boolean openUriWithApp(final Uri uri, final String scheme) {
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
		 * Returns true when the WebView must not load the URI itself. Checks run in order: app
		 * links, tel, SMS unless externalHandling is set, mailto, geo, market and YouTube, then
		 * the externalHandling branch, and finally plain loading.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
	        // Handle the app's own URLs if necessary
        	if (UriUtils.isAppLink(uri)) {
        		if (!IntentHelper.openAppUri(Html149688.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
        		}
        		lastUrl = uri.toString();
        		return true;
        	}
        	
	        // Handle special URLs if we need to
			if ("tel".equals(scheme)) {
				launchActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}
			if (!externalHandling) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					openUriWithApp(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				}
			}
			if ("mailto".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// A local URL stays in the WebView. Any other URL is converted and opened outside, and
			// a missing handler only shows a toast. If anything throws, the toast below names the
			// best URI available and the WebView still does not load it.
			if (externalHandling) {
				// Handle all URL types externally
				Uri filteredUri = null;
				String filteredUrl = null;
				try {
		        	if (UriUtils.isLocalUrl(uri)) {
		        		lastUrl = url;
		        		return false;
		        	}
					filteredUri = IntentFactory.toExternalUri(uri);
					filteredUrl = filteredUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), filteredUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
            		lastUrl = filteredUrl;
            		return true;
				} catch (Exception e) {
					// Fall through to the failure message below
				}
	        	if (UriUtils.isLocalUrl(uri)) {
	        		Toast.makeText(getApplicationContext(),
	        				getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
	        				Toast.LENGTH_SHORT).show();
	        		url = uri.toString();
	        	} else if (filteredUri != null) {
	        		Toast.makeText(getApplicationContext(),
	        				getString(R.string.failed_to_open_url, UriUtils.toDisplayString(filteredUri)),
	        				Toast.LENGTH_SHORT).show();
	        		url = filteredUrl;
	        	} else {
	        		Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
	        		url = uri.toString();
	        	}
        		lastUrl = url;
        		return true;
			}
        	
        	// The WebView's own internal asset page is always allowed to load.
        	if ("file:///android_asset/webkit/".equals(url)) {
        		return false;
        	} else if ("about:blank".equalsIgnoreCase(url)) {
        		Uri lastUri = Uri.parse(lastUrl);
        		boolean handlingRequired = false;
        		if (lastUri != null) {
        			String lastScheme = lastUri.getScheme();
        			if ("mivorio".equals(lastScheme) ||
        				"tel".equals(lastScheme) ||
        				"mailto".equals(lastScheme) ||
        				"geo".equals(lastScheme) ||
        				"market".equals(lastScheme) ||
        				"vnd.youtube".equals(lastScheme) ||
        				"sms".equals(lastScheme) ||
        				"smsto".equals(lastScheme)) {
        				handlingRequired = true;
        			}
        		}
        		if (handlingRequired) {
        			handleUrl(view, lastUri);
        		} else {
        			view.loadUrl(lastUrl);
        		}
        		return true;
        	} else {
            	// Ordinary URLs load in the WebView and become the new lastUrl for the about:blank
            	// branch above.
            	lastUrl = url;
        		return false;
        	}
		}

		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap icon) {
			// about:blank is the blank page shown after a load error, so it must not replace the
			// page that Retry or refresh should reload.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Pushes cookies from the finished page to storage at once, rather than waiting for
			// the periodic sync.
			CookieSyncManager.getInstance().sync();
			// Clearing history after the blank error page means Back cannot land on it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
	}

	/**
	 * Starts the refresh spinner animation.
	 * 
	 */
	protected final void startRefreshAnimation() {
		// refreshItem is null until onCreateOptionsMenu runs, so an early call does nothing; the
		// loading flag lets the menu start the spinner later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back first steps through the WebView history, and only leaves the activity when there is
		// nothing left to go back to.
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
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The refresh item is kept so page callbacks can expand it as a spinner while loading and
		// collapse it when done.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// currentUrl is used rather than reload because after an error the view shows
					// about:blank, and reload would only reload the blank page.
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
	public void onPause () {
		super.onPause();
		// Pauses the WebView and stops cookie syncing before resumed is cleared, which also keeps
		// error dialogs from opening in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onDestroy () {
		// The WebView is destroyed before the superclass teardown and then nulled, so later
		// callbacks see null and skip it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume () {
		super.onResume();
		// Resumes the WebView and cookie syncing that onPause stopped, and lets error dialogs show
		// again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. If the method is
	 * missing or the call fails, the exception is caught and nothing else happens, and a null
	 * WebView is skipped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				 // Do Nothing
			} catch (IllegalAccessException e) {
				 // Do Nothing
			} catch (InvocationTargetException e) {
				 // Do Nothing
			}
		}
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		// Reloads the content banner into the same layout slot that onCreate filled, after the
		// superclass reloads its own ads.
		LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAd, AdConfig.AdPlacement.CONTENT);
	}
}
