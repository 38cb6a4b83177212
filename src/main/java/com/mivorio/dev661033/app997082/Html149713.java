/*
 * Shows HTML content in a WebView with an ad banner below it, and sends links with special schemes
 * to other apps. onCreate sets up the WebView and picks the start page: an asset page named by an
 * intent extra, then saved WebView state, then a default URL from a string resource.
 * PageViewClient stores lastUrl for refresh and retry and lastHandledUrl for recovering from
 * about:blank, and shows a retry dialog when the main page fails to load. ChromeClient answers
 * geolocation prompts, parking the callback in geoCallback and geoOrigin while a runtime
 * permission request is open, and onRequestPermissionsResult completes it. The pause and resume
 * handlers pause the WebView and stop or restart cookie syncing.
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
import android.webkit.WebChromeClient;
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

public class Html149713 extends MivorioActivity {
	/**
	 * Both permissions are requested together, and onRequestPermissionsResult counts the request
	 * as granted only if every returned result is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private static MivorioActivity.AdConfig helper = new MivorioActivity.AdConfig();
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last non-blank URL a page load started on. The refresh item and the retry button reload it,
	 * and showNoConnectionDialog reacts only to errors for this URL.
	 */
	private String lastUrl;
	/**
	 * True between onResume and onPause, so the no-connection dialog is only built while the
	 * activity is in the foreground.
	 */
	private boolean resumed;
	int pageIndex = -1;
	private int lastIndex = -1;
	/**
	 * When false, sms and smsto links go to launchUriIntent and ordinary web links load in the
	 * WebView. When true, any non-local URL not matched earlier in handleUrl is opened outside the
	 * app.
	 */
	private boolean intentHandlingEnabled = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load still shows
	 * the loading indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and ChromeClient's answer. While
	 * false, every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation answer, kept while a permission request or rationale dialog is open and
	 * cleared by onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	protected final boolean isAdEnabled() {
		return helper.isEnabled(this, "none");
	}

	@Override
	public final String getActivityClasses()[] {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html149713_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html149713_activity_title);

		// The instance must exist before CookieSyncManager.getInstance is called in onResume,
		// onPause and onPageFinished.
		android.webkit.CookieSyncManager.createInstance(this);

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
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie settings exist only from Lollipop, so older
		// devices skip both.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to any app that can view the URL with its MIME type. If no such app exists,
		// the URL is opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
			                            String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			String startPage = "file:///android_asset/Html149713".concat(String.valueOf(page));
			webView.loadUrl(startPage);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html149713_webview_content));
		}
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	public void onSaveInstanceState(Bundle stateBundle) {
		super.onSaveInstanceState(stateBundle);
		if (webView != null) {
			// Saves the back/forward history, which onCreate restores when no page extra is given.
			webView.saveState(stateBundle);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first, and the activity handles the key only when
		// there is nothing to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so showLoadingIndicator and onPageFinished can expand and collapse the refresh
		// action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Reloads lastUrl rather than the current page, because after an error the WebView
				// shows about:blank. reload() is used only before any page has started.
				if (lastUrl != null) {
					webView.loadUrl(lastUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");

		// Cookie syncing stops while the activity is paused, and onResume restarts it.
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	public void onDestroy() {
		// webView can also be nulled by onRenderProcessGone, which is why other methods check it
		// for null.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				// getMethod resolves only public methods with no parameters. An exception thrown
				// inside the call arrives as InvocationTargetException and is dropped as well.
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException e) { //OK
			} catch (IllegalAccessException e) { //OK
			} catch (InvocationTargetException e) { //OK
			}
		}
	}

	final class PageViewClient extends
	        WebViewClient {
		/**
		 * Last URL routed by handleUrl. When a navigation to about:blank arrives, this URL is
		 * routed again in its place.
		 */
		String lastHandledUrl = "";

		@Override
		public final boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
			// Returning true reports the crash as handled. The WebView is destroyed and nulled so
			// the activity stops using it.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showNoConnectionDialog(final WebView view, String url) {
			// Only a failure of the main page URL triggers the dialog. The WebView is switched to
			// about:blank, and onPageFinished then clears its history.
			if (lastUrl != null && lastUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html149713.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {
							if (lastUrl != null) {
								view.loadUrl(lastUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so the blank page loaded after an error does not overwrite
			// the URL that refresh and retry reload.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}

			pageLoading = true;
			showLoadingIndicator();
		}

		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();

			// Clearing history here leaves no back entry that would return to the blank error
			// page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode,
		                                  String description, String failingUrl) {
			// Both error callbacks lead to the same check in showNoConnectionDialog.
			showNoConnectionDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
			error.getErrorCode();
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is cancelled by returning true, and is recorded as the last
			// handled URL.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			} else {
				lastHandledUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/**
		 * Stores the URI as handled before launching. On failure it shows errorMessage unless the
		 * value is 0, and returns false. handleUrl ignores this result and still returns true, so
		 * the WebView never loads these schemes itself.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage) {
			lastHandledUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean launchUriIntent(Uri uri, String scheme) {
			lastHandledUrl = uri.toString();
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
		 * Returns true when the URL was handled outside the WebView and false to let the WebView
		 * load it. The checks run in this order: app links, fixed schemes, external opening when
		 * intentHandlingEnabled, about:blank recovery, then a normal load.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlStr = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppUri(Html149713.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastHandledUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				launchIntent(
					Intent.ACTION_DIAL,
					IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432),
					R.string.dialer_not_available
				);
				return true;
			}
			// sms and smsto are handled here only while intentHandlingEnabled is false. Otherwise
			// they fall through to the external-opening branch below.
			if (!intentHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchIntent(
					Intent.ACTION_VIEW,
					IntentFactory.prepareUri(uri, 5418),
					R.string.no_email_clients_configured
				);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntent(
					Intent.ACTION_VIEW,
					IntentFactory.prepareUri(uri, 5418),
					R.string.no_app_found_to_open_map_location
				);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntent(
						Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5432),
						R.string.no_app_found_to_open_market_link
						);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(
						Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5383),
						R.string.no_app_found_to_open_url
						);
				return true;
			}

			if (intentHandlingEnabled) {
				Uri openUri = null;
				String openUrl = null;
				try {
					// Local URLs still load in the WebView even when external opening is on.
					if (UriUtils.isLocalUrl(uri)) {
						lastHandledUrl = urlStr;
						return false;
					}
					openUri = IntentFactory.toExternalUri(uri);
					openUrl = openUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), openUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastHandledUrl = openUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isLocalUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastHandledUrl = urlStr;
					} else if (openUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(openUri)), Toast.LENGTH_SHORT).show();
						lastHandledUrl = openUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastHandledUrl = urlStr;
					}
					return true;
				}
			}

			// This exact URL loads in the WebView without updating lastHandledUrl.
			if ("file:///android_asset/webkit/".equals(urlStr)) {
				return false;
			}
			// The blank navigation is cancelled. If lastHandledUrl uses one of the listed schemes,
			// it goes back through handleUrl; otherwise it is loaded into the WebView.
			if ("about:blank".equalsIgnoreCase(urlStr)) {
				boolean isIntent = false;
				Uri uriLast = Uri.parse(lastHandledUrl);
				if (uriLast != null) {
					scheme = uriLast.getScheme();
					if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
						isIntent = true;
					}
				}
				if (isIntent) {
					handleUrl(view, uriLast);
				} else {
					view.loadUrl(lastHandledUrl);
				}
				return true;
			}
			lastHandledUrl = urlStr;
			return false;
		}
	}

	final class ChromeClient extends WebChromeClient {

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
		                                          long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each overflow grants double the estimated size. For example, an estimate of 5 MB
			// gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Shared with onRequestPermissionsResult so the activity can recognise the location
		 * request.
		 */
		private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

		@SuppressLint("InlinedApi")
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html149713.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				        && ContextCompat.checkSelfPermission(Html149713.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The origin is granted immediately when both permissions are already held.
					// The last argument false means the decision is not kept, so the page is asked
					// again next time.
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					// A rationale dialog is shown only when the system asks for one. OK requests
					// the permissions, while Cancel or dismissing the dialog denies the pending
					// origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html149713.this, Manifest.permission.ACCESS_FINE_LOCATION)
					        || ActivityCompat.shouldShowRequestPermissionRationale(Html149713.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String text = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int btnId) {
								switch (btnId) {
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html149713.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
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
						AlertDialog.Builder builder = new AlertDialog.Builder(Html149713.this);
						builder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
						builder.create().show();
					} else {
						ActivityCompat.requestPermissions(Html149713.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case ChromeClient.LOCATION_PERMISSION_REQUEST_CODE:
			// Acts only when a prompt is pending. Empty grantResults, as happens when the request
			// is interrupted, counts as denial. Clearing the fields afterwards sends any later
			// result with this code to the superclass.
			if (geoCallback != null && geoOrigin != null) {
				boolean granted = true;
				if (grantResults.length > 0) {
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				} else {
					granted = false;
				}
				geoCallback.invoke(geoOrigin, granted, false);
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// fall through when no geolocation request is pending
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		// Loads the content banner again after the base class has reloaded its ads.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

}
