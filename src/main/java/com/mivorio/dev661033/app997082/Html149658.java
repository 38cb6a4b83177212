/*
 * Shows bundled HTML pages in a WebView inside the app's activity base class, opening a page named
 * by an intent extra, else the saved WebView state, else a page from a string resource.
 * ArchiveWebViewClient decides for each navigation whether the WebView loads the URL or another
 * app receives it, and keeps the last and current URLs used by refresh, retry and blank-page
 * replay. It also expands the refresh menu item while a page loads and collapses it when loading
 * ends. ArchiveChromeClient answers page geolocation prompts, parking the WebView callback in
 * activity fields until onRequestPermissionsResult resolves it. Lifecycle methods pause and resume
 * the WebView and cookie syncing, and the WebView can be released early, so later code checks
 * webView for null.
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

public class Html149658 extends MivorioActivity {

	WebView webView;
	String currentUrl;
	MenuItem refreshItem;
	int pageIndex = -1;

	/**
	 * True between onResume and onPause; showConnectionError reads it so the retry dialog is not
	 * built while the activity is in the background.
	 */
	private boolean resumed;
	/**
	 * Static, so every instance of this activity asks the same AdConfig object.
	 */
	private static AdConfig adConfig = new AdConfig();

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
		return getString(R.string.Html149658_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	/**
	 * When true, routeUrl skips the dedicated sms/smsto branch and sends any non-local URL not
	 * matched by an earlier scheme check out of the WebView.
	 */
	private boolean externalSchemesEnabled = false;

	/**
	 * Matched in onRequestPermissionsResult to tell the location request apart from requests the
	 * superclass handles.
	 */
	private static final int GEOLOCATION_REQUEST_CODE = 1;
	private boolean loadingPage = false;
	/**
	 * Gates both the WebView geolocation setting and prompt handling; while false, every page
	 * prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Pending prompt held by ArchiveChromeClient while a runtime permission request is open; both
	 * fields are cleared once the answer is passed back.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * One flag drives four zoom and viewport settings together; the on-screen zoom buttons stay
	 * hidden either way.
	 */
	private boolean zoomEnabled = true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html149658_activity_title);

		// Created first because onResume, onPause and onPageFinished all call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies are set only on API 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

		String pageToOpen;
		// A download is handed to any app that views the URL with the MIME type the server
		// reported; if none is found, IntentHelper.openUrl gets the same URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
				startActivity(i);
				} catch(ActivityNotFoundException ex) {
    				IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		pageToOpen = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageToOpen = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
		}
		if (pageToOpen != null && !pageToOpen.equals("")) {
			pageToOpen = "file:///android_asset/Html149658" + pageToOpen;
			webView.loadUrl(pageToOpen);
		} else if (savedInstanceState != null) {
		    webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html149658_webview_content));
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);

	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		// Paired with restoreState in onCreate; skipped once the WebView has been released after a
		// renderer crash.
		super.onSaveInstanceState(savedState);
		if (webView != null) {
			webView.saveState(savedState);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// A result is taken here only while a geolocation prompt is pending; any other result goes
		// to the superclass.
		if (requestCode == GEOLOCATION_REQUEST_CODE && geoCallback != null && geoOrigin != null) {
			boolean allow = false;
			// Access is allowed only when at least one result arrived and every result is granted.
			// An empty array denies, and so does {GRANTED, DENIED}.
			if (grantResults.length > 0) {
				allow = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED)
						allow = false;
				}
			}
			// The last argument is false, so the WebView does not remember this answer and will
			// prompt again next time.
			geoCallback.invoke(geoOrigin, allow, false);
			// Cleared so a later result with no pending prompt falls through to the superclass.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			// An expanded action view marks the refresh item as loading; onPageFinished collapses
			// it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first walks the WebView history; the activity handles the key only when there is
		// nothing to go back to.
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
		// The menu can be created after a load has started, so the item is synced with the current
		// loading state here.
		if (loadingPage) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Loads the last non-blank page that started, so after an error has replaced
					// the page with about:blank, refresh retries the failed page rather than the
					// blank one.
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
	public void onPause() {
		super.onPause();
		// Called through reflection, and reflection failures are swallowed, so a missing method
		// cannot crash the pause path.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onDestroy() {
		// Destroyed before super and nulled so later callbacks and handlers see that the WebView
		// is gone.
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

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);
	}

	// Calls a no-argument WebView method by name through reflection
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod with no parameter types finds only public methods that take no
				// arguments.
				java.lang.reflect.Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException ex) {
			} catch (IllegalAccessException ex) {
			} catch (java.lang.reflect.InvocationTargetException ex) {
				return;
			}
		}
	}

	final class ArchiveWebViewClient extends WebViewClient {

		/**
		 * The URL most recently routed or loaded; about:blank navigations replay it.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI as lastUrl before launching, so a blank replay can retry it. Any
		 * exception shows the toast unless the id is 0, and returns false.
		 */
		private boolean launchIntentAction(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Same pattern as launchIntentAction, but the intent is built by IntentHelper for the
		 * given scheme and the failure toast is fixed.
		 */
		private boolean openUriInApp(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URL itself. Checks run in order: app
		 * links, tel, sms/smsto (only when external schemes are off), mailto, geo, market,
		 * vnd.youtube, the external-scheme branch, the webkit asset URL, blank replay, then
		 * ordinary loading.
		 */
		private boolean routeUrl(WebView view, Uri rawUri) {
			String scheme = rawUri.getScheme();
			String url = rawUri.toString();

			if (UriUtils.isAppLink(rawUri)) {
				if (!IntentHelper.openAppUri(Html149658.this, rawUri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(rawUri)), Toast.LENGTH_SHORT).show();
				lastUrl = rawUri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// The tel URI is normalized before preparing; ACTION_DIAL opens the dialer with
				// the number but does not place the call.
				launchIntentAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(rawUri), 5432), R.string.dialer_not_available);
				return true;
			}

			if (!externalSchemesEnabled) {
				if (("sms".equals(scheme) || "smsto".equals(scheme))) {
					openUriInApp(IntentFactory.prepareUri(rawUri, 5432), scheme);
					return true;
				}
			}

			if ("mailto".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(rawUri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(rawUri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(rawUri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(rawUri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			if (externalSchemesEnabled) {
				Uri newUri = null;
				// Local URLs stay in the WebView; anything else is converted and opened outside.
				// Any exception thrown here falls through to the toasts below.
				try {
					String uriToLoad;
					if (UriUtils.isLocalUrl(rawUri)) {
						lastUrl = url;
						return false;
					}
					newUri = IntentFactory.toExternalUri(rawUri);
					uriToLoad = newUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), uriToLoad);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriToLoad;
					return true;
				} catch (Exception ex) {
				}
				// The failure toast shows the local URL, else the converted URI if conversion
				// succeeded, else the raw URI, and lastUrl follows the same choice.
				if (UriUtils.isLocalUrl(rawUri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(rawUri))), Toast.LENGTH_SHORT)
							.show();
					lastUrl = url;
				} else if (newUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUri.toString();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(rawUri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				return true;
			}

			// This exact URL loads in the WebView without changing lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// A blank navigation retries the last link: special schemes are routed again, others reloaded
			if ("about:blank".equalsIgnoreCase(url)) {
				boolean shouldIntercept = false;
				// For example, lastUrl "tel:123" is routed to the dialer again, while an http
				// lastUrl is simply reloaded into the WebView.
				Uri rawLoaded = Uri.parse(lastUrl);
				if (rawLoaded != null) {
					String loadedScheme = rawLoaded.getScheme();
					shouldIntercept = "mivorio".equals(loadedScheme)
						|| "tel".equals(loadedScheme)
						|| "mailto".equals(loadedScheme)
						|| "geo".equals(loadedScheme)
						|| "market".equals(loadedScheme)
						|| "vnd.youtube".equals(loadedScheme)
						|| "sms".equals(loadedScheme)
						|| "smsto".equals(loadedScheme);
				}
				if (shouldIntercept) {
					routeUrl(view, rawLoaded);						
				} else { 
					view.loadUrl(lastUrl);
				}
			} else {
				// Any other URL is recorded and left to the WebView to load.
				lastUrl = url;
				return false;
			}

			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return routeUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Empty or null navigations are swallowed and never reach routeUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return routeUrl(view, Uri.parse(url));
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so currentUrl keeps the real page that error handling
			// replaced with a blank one.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loadingPage = true;
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loadingPage = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// History is cleared after a blank page, so Back does not land on it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		private void showConnectionError(WebView view, String url) {
			// Only failures of the current main page are handled; failing subresources have other
			// URLs and are ignored. The page is blanked first, and the dialog is shown only while
			// the activity is resumed and not finishing.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (!resumed || isFinishing()) {
					return;
				}
				android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html149658.this);
				alert.setTitle("No Internet connection");
				alert.setMessage("Please check your connection and try again.");
				alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (currentUrl != null) {
							// Retry reloads currentUrl, which still holds the failed page because
							// blank loads never overwrite it.
							view.loadUrl(currentUrl);
						}
					}
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				alert.create().show();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the platform the crash was handled, so the app keeps running
			// without a WebView; methods that check webView for null treat it as gone.
			if (webView != null) {
			    webView.destroy();
			    webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

	} /// ArchiveWebViewClient

	final class ArchiveChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both location permissions are already granted, so the page is allowed at once.
				if (ContextCompat.checkSelfPermission(Html149658.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html149658.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					// When a rationale is due, a dialog explains it first. OK starts the
					// permission request; Cancel or dismissing the dialog denies the page.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html149658.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html149658.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Html149658.this, locationPermissions, GEOLOCATION_REQUEST_CODE);
												break;

											case DialogInterface.BUTTON_NEGATIVE:
												geoCallback.invoke(geoOrigin, false, false);
												break;
										}
									}
						};

					
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html149658.this)
								.setMessage(message)
										.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
										.setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Html149658.this, locationPermissions, GEOLOCATION_REQUEST_CODE);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is set to twice the estimated size, so an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

	} /// ArchiveChromeClient
}
