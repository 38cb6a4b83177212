/*
 * Hosts a WebView that shows bundled HTML pages and sends links with special schemes out to other
 * apps through intents. AppWebViewClient picks one path per navigation in handleUrl and records
 * the last handled URL, so a later about:blank navigation can replay it. It also tracks the
 * current page in currentUrl so load errors can offer a retry. AppChromeClient answers geolocation
 * prompts: when permission is missing, it parks the WebView callback in pendingGeoCallback and
 * pendingGeoOrigin, and onRequestPermissionsResult completes it. The lifecycle methods forward
 * pause and resume to the WebView, toggle cookie syncing, and set the resumed flag that error
 * dialogs check.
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

public class Html149717 extends MivorioActivity {
	
	/**
	 * Static, so all instances share it; isAdEnabled queries it.
	 */
	private static MivorioActivity.AdConfig appHelper = new MivorioActivity.AdConfig();
	
	WebView webView;
	
	int pendingRequestCode = -1;
	private int pendingErrorCode = -1;
	private boolean useExternalHandlers = false;
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling in
	 * AppChromeClient; while false, every geolocation prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
    final class AppWebViewClient extends WebViewClient {

		/**
		 * Last URL that handleUrl or its helpers dispatched, so an about:blank navigation can
		 * re-run or reload it.
		 */
		String lastLoadedUrl = "";
		
		@Override
		public void onLoadResource(final WebView view, final String url) {}
		
		@Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The render process has crashed, but our app did not because
            // we returned "true".

            // Destroy this WebView and free any associated resources
            // we must do this before returning true, as any further
            // access to the WebView will cause a crash!
            if (webView != null) {
                webView.destroy();
                webView = null;    // Dispose of our object too
            }
            return true;
        }
		
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// about:blank is skipped so that after handleLoadError swaps in the blank page,
        	// currentUrl still names the page that failed, and both Retry and the refresh item
        	// reload that page.
        	if (!url.equals("about:blank")) {
        		currentUrl = url;
        	}
        	
        	// onCreateOptionsMenu also reads this flag, so the refresh item is expanded if the
        	// menu is built while a page is still loading.
        	loading = true;
        	updateRefreshItem();
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	loading = false;
        	
        	if (refreshItem != null) {
        		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        	}
        	
        	// Flushes cookies to storage after every finished page, using the instance created in
        	// onCreate.
        	CookieSyncManager.getInstance().sync();
        	
        	// Once the error placeholder has loaded, the back history is wiped, so canGoBack fails
        	// and the back key falls through to super.onKeyDown instead of returning to the failed
        	// page.
        	if (url.equals("about:blank")) {
        		// clear any other history items
        		view.clearHistory();
        	}
        }

        /**
         * Acts only when the failing URL equals currentUrl, so errors on other resources are
         * ignored. The dialog is skipped while the activity is paused or finishing, but the blank
         * page is still loaded.
         */
        private void handleLoadError(final WebView view, final String url) {
        	if (currentUrl != null && currentUrl.equals(url)) {
    			view.loadUrl("about:blank");
    			
        		if (resumed && !isFinishing()) {
        			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149717.this);
        			builder.setTitle("No Internet connection");
        			builder.setMessage("Please check your connection and try again.");
        			
        			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
		            			// currentUrl still holds the failed page here, because
		            			// onPageStarted did not overwrite it with about:blank.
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
    		}
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	handleLoadError(view, failingUrl);
        }
        @Override
        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        	error.getErrorCode();
        	// API 24+ overload; both overloads reduce to the failing URL and share
        	// handleLoadError.
        	final String url = request.getUrl().toString();
        	handleLoadError(view, url);
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is swallowed by returning true, so the WebView does not
        	// navigate.
        	if (url == null || url.equals(""))
    		{
    			lastLoadedUrl = url;
    			return true;
    		}
        	
        	Uri uri = Uri.parse(url);
        	return handleUrl(view, uri);
        }
        
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	Uri uri = request.getUrl();
        	return handleUrl(view, uri);
        }
        
        /**
         * Records the URI before launching, so an about:blank navigation can dispatch it again.
         * Returns false on any launch exception, and an errorToast of 0 suppresses the message.
         */
        private boolean openIntent(String action, Uri uri, int errorToast) {
        	lastLoadedUrl = uri.toString();
        	
        	try {
            	Intent intent = new Intent(action, uri);
            	startActivity(intent);
            	return true;
			} catch (Exception ex) {
				if (errorToast != 0)
					Toast.makeText(getApplicationContext(), errorToast, Toast.LENGTH_SHORT).show();
			}
        	return false;
        }
        
        /**
         * Unlike openIntent, a failure always shows the no-app toast.
         */
        private boolean openInApp(Uri uri, String scheme) {
        	
        	lastLoadedUrl = uri.toString();
        	
        	try {
        		Intent intent = IntentHelper.createIntent(uri, scheme);
        		startActivity(intent);
        		return true;
        	} catch (Exception ex) {
        		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        	}
        	return false;
        }
        
        /**
         * Returning true keeps the WebView from loading the URI. Checks run in order: app links,
         * tel, sms/smsto, mailto, geo, market and vnd.youtube. After that comes external-handler
         * mode, the asset URL, about:blank, and finally a plain WebView load.
         */
        @SuppressLint("DefaultLocale")
        @SuppressWarnings("deprecation")
        private boolean handleUrl(WebView view, Uri uri) {
        	
        	String scheme = uri.getScheme();
        	String uriStr = uri.toString();
        	
        	if (UriUtils.isAppLink(uri)) {
        		if (!IntentHelper.openAppUri(Html149717.this, uri)) {
        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        		}

        		lastLoadedUrl = uri.toString();
        		return true;
        	} else if ("tel".equals(scheme)) {
        		// The tel URI is normalized before prepareUri; the dial screen opens, and the call
        		// is not placed directly.
        		Uri telUri = IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432);
        		openIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
        		return true;
        	} else if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        		openInApp(IntentFactory.prepareUri(uri, 5432), scheme);
        		return true;
        	} else if ("mailto".equals(scheme)) {
        		Uri mailtoUri = IntentFactory.prepareUri(uri, 5418);
        		openIntent(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
        		return true;
        	} else if ("geo".equals(scheme)) {
        		Uri geoUri = IntentFactory.prepareUri(uri, 5418);
        		openIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
        		return true;
        	} else if ("market".equals(scheme)) {
        		Uri marketUri = IntentFactory.prepareUri(uri, 5432);
        		openIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
        		return true;
        	} else if ("vnd.youtube".equals(scheme)) {
        		openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        		return true;
        	}
        	
        	// In this mode, local URLs stay in the WebView and everything else is converted and
        	// opened outside. A missing handler only toasts and still returns true. Any other
        	// exception drops to the toast chain below.
        	if (useExternalHandlers) {
        		String originalUrl = uriStr;
        		Uri resolvedUri = null;
        		
        		try {
        			if (UriUtils.isLocalUrl(uri)) {
        				lastLoadedUrl = originalUrl;
        				return false;
        			}
        			
    				resolvedUri = IntentFactory.toExternalUri(uri);
        			
        			uriStr = resolvedUri.toString();
        			try {
        				IntentHelper.openUrl(view.getContext(), uriStr);
        			} catch (android.content.ActivityNotFoundException ex) {
        				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        			}
            		lastLoadedUrl = uriStr;
            		return true;
        		} catch (Exception e) {}
        		
        		// The toast names the URI the exception is attributed to. Because of this, a
        		// non-null resolvedUri means conversion succeeded and a later step threw.
        		if (UriUtils.isLocalUrl(uri)) {
        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
            				UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();

        			lastLoadedUrl = originalUrl;
        		} else if (resolvedUri != null) {
        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                			UriUtils.toDisplayString(resolvedUri)), Toast.LENGTH_SHORT).show();
        			lastLoadedUrl = uriStr;
        		} else {
        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                			UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        			lastLoadedUrl = originalUrl;
        		}
        		
        		return true;
        	} else if ("file:///android_asset/webkit/".equals(uriStr)) {
        		return false;
        	} else if ("about:blank".equalsIgnoreCase(uriStr)) {
        		Uri lastUri = Uri.parse(lastLoadedUrl);
    			boolean intentReroute = false;
    			if (lastUri != null) {
    				String lastScheme = lastUri.getScheme();
    				intentReroute = "mivorio".equals(lastScheme)
    						|| "tel".equals(lastScheme)
    						|| "mailto".equals(lastScheme)
    						|| "geo".equals(lastScheme)
    						|| "market".equals(lastScheme)
    						|| "vnd.youtube".equals(lastScheme)
    						|| "sms".equals(lastScheme)
    						|| "smsto".equals(lastScheme);
    			}

    			if (intentReroute) {
    				handleUrl(view, lastUri);
    			} else {
    				view.loadUrl(lastLoadedUrl);
    			}
    			return true;
    		} else {
    			lastLoadedUrl = uriStr;
    			return false;
    		}
        }
    }

	final class AppChromeClient extends WebChromeClient {

		@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
							                long currentQuota, long estimatedSize, long totalUsedQuota,
							                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
		
		@Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// When both location permissions are already granted, the origin is allowed at once.
			// Retain is false, so the WebView does not remember the grant.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html149717.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
	    				&& ContextCompat.checkSelfPermission(Html149717.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
	    			// Kept until onRequestPermissionsResult or the rationale dialog's Cancel or
	    			// dismissal invokes it.
	    			pendingGeoCallback = callback;
	    			pendingGeoOrigin = origin;
	    			
	    			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html149717.this, Manifest.permission.ACCESS_FINE_LOCATION)
	    					&& !ActivityCompat.shouldShowRequestPermissionRationale(Html149717.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
		                // Request code 1 must match the check in onRequestPermissionsResult.
		                ActivityCompat.requestPermissions(Html149717.this, locationPermissions, 1);
	    			} else {
		    			// A rationale dialog is shown first: OK issues the same request, while
		    			// Cancel or dismissing the dialog denies the origin.
		    			String message = getString(R.string.location_permission_request);
		                
		                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        switch (which) {
		                            case DialogInterface.BUTTON_POSITIVE:
		                                ActivityCompat.requestPermissions(Html149717.this, locationPermissions, 1);
		                                break;
		                            case DialogInterface.BUTTON_NEGATIVE:
		                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
		                                break;
		                        }
		                    }
		                };
		                
		                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		                	public void onCancel(DialogInterface dialog) {
		                		pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
		                    }
		                };
		                
		                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149717.this);
		                builder.setMessage(message)
		                    .setPositiveButton(android.R.string.ok, clickListener)
		                    .setNegativeButton(android.R.string.cancel, clickListener)
		                    .setOnCancelListener(cancelListener)
		                    .create()
		                    .show();
	    			}
				}
			} else {
    			callback.invoke(origin, false, false);
    		}
        }
	}
	@Override
	protected final boolean isAdEnabled() {
		return appHelper.isEnabled(this, "none");
	}
	@Override
	public final String[] getActivityClasses() {
		// Names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html149717_activity_title);
	}
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	@SuppressLint({ "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html149717_activity_title);

		// Creates the CookieSyncManager instance that onPageFinished, onPause and onResume later
		// fetch with getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		// java script pop-ups
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		// Lighten the touch interactivity
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// Database path is built from the package name under the app's data directory.
		webView.getSettings().setDatabasePath("/data/data/"
				+ getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and third-party cookies are set only on API 21 and later.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden even when zoomEnabled allows pinch zoom.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to an app that can view the URL's MIME type. If none exists, the URL is
		// opened through IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		// Start page priority: the navigation extra comes first, then saved state, then the
		// resource URL. A navigation extra therefore wins even when saved state exists.
		String pageName = "";
    	Intent intent = getIntent();
        if (intent != null) {
        	pageName = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")) {
        	String pageUrl = "file:///android_asset/Html149717" + pageName;
        	webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
        	webView.loadUrl(getString(R.string.Html149717_webview_content));
		}

    	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	// Same ad loading as reloadAds.
    	AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Both permissions are requested together, so one result array covers fine and coarse
	 * location.
	 */
	private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // webView is null after onDestroy or a render-process crash, so nothing is saved then.
	    if (webView != null)
	    	webView.saveState(outState);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Allowed only when results are non-empty and every entry is granted. An empty array, as
		// from an interrupted request, denies. The pending fields are cleared so the callback is
		// invoked only once.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
    		boolean allowed = grantResults.length > 0;
    		if (allowed) {
    			for (int grantResult : grantResults) {
    				if (grantResult != PackageManager.PERMISSION_GRANTED) {
    					allowed = false;
	    				break;
    				}
    			}
    		}
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
		} else {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Null until onCreateOptionsMenu runs, which is why updateRefreshItem and onPageFinished check
	 * it.
	 */
	MenuItem refreshItem;
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first, and leaves the activity only when there is
		// none.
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
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Last non-blank page started, used by Retry, handleLoadError and the refresh item.
	 */
	private String currentUrl;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Loading currentUrl rather than reloading means that after an error the real page
				// is retried, not the about:blank placeholder.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	// Calls a no-argument WebView method by name via reflection
	private void invokeWebViewMethod(final String name) {
		if (webView != null) {
			try {
				// Lookup and access failures are ignored, and so are exceptions thrown by the
				// invoked method itself, so a missing method does nothing.
				final Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (final NoSuchMethodException e) {
				// ignored
			} catch (IllegalAccessException e) {
				// ignored
			} catch (InvocationTargetException e) {
				return;
			}
		}
	}
	
	/**
	 * Cleared in onPause and set in onResume; handleLoadError shows its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	
	@Override
	public void onPause() {
		super.onPause();
		
		invokeWebViewMethod("onPause");
		
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	@Override
	public void onDestroy() {
		if (webView != null) {
			// Nulling the field lets the null checks in onSaveInstanceState, onKeyDown and the
			// refresh handler skip a destroyed view.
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
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}
	@Override
	protected final String getActivityType() {
		// Fixed type string returned to the base activity.
		return "HTML Archive";
	}
	
}
