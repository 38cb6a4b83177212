/*
 * Hosts one WebView that shows bundled HTML asset pages or a start URL from resources, inside an
 * ad-showing base activity. onCreate sets up the view and picks the first page from an intent
 * extra, saved state or a string resource. It attaches ChromeClient for storage-quota and location
 * prompts and PageClient for load tracking, error dialogs and link routing. Links with dialer,
 * mail, map, store and similar schemes are sent out as intents, while ordinary links load in
 * place. reloadUrl, loading, resumed and refreshItem are shared by the clients and the menu and
 * lifecycle callbacks, which check webView for null because it can be destroyed early.
 */
package com.mivorio.dev661033.app997082;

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

public class Html149666 extends MivorioActivity {
	/**
	 * Identifies this activity's location request in onRequestPermissionsResult; any other code is
	 * passed to the superclass.
	 */
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
	/**
	 * Both location permissions are requested together, and the prompt only succeeds when every
	 * one is granted.
	 */
	private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Static, so one helper instance is shared by all instances of this activity.
	 */
	private static AdConfig activityHelper = new AdConfig();
	
	@Override
	protected final boolean isAdEnabled() {
		// Delegates the ad decision to the shared helper, passing this activity and the literal
		// key "none".
		return activityHelper.isEnabled(this, "none");
	}

    @Override
    public final String[] getActivityClasses() {
        Resources res = getResources();
        // The class list comes from a string-array resource, so it changes without code edits.
        return res.getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html149666_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	WebView webView;
	int unusedIndex = -1;
	private int unusedState = -1;
	private boolean useExternalHandling = false;

	MenuItem refreshItem;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restart
	 * the indicator if a page began loading before the menu existed.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom-related settings in onCreate, so one flag turns zoom and wide-viewport
	 * layout on or off together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Last main-frame URL other than about:blank; the Retry button, the refresh item and the error
	 * check all use it.
	 */
	private String reloadUrl;
	/**
	 * True between onResume and onPause; showConnectionError only shows its dialog while this is
	 * set.
	 */
	private boolean resumed;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html149666_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume, which fail if no instance has been created.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // Location access is switched on only when the flag is set, which also decides how
        // ChromeClient answers location prompts.
        if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Stores web databases in the app's private databases folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets secure pages load some insecure resources, and third-party
			// cookies are accepted for this view; both APIs exist only from Lollipop on.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons while pinch zoom stays available through
		// setBuiltInZoomControls.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app instead of being saved by the WebView.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, final String userAgent,
										final String contentDisposition, final String mimetype,
										final long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				// Passing the server's MIME type lets the system pick an app that handles that
				// content type.
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch(final ActivityNotFoundException e) {
					// When no app matches the URL and type pair, the plain URL is opened through
					// IntentHelper as a fallback.
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Stays empty if there is no intent; getStringExtra can also set it to null, so the check
		// below tests both.
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null)
			navPage = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");

		if (navPage != null && !navPage.equals("")) {
			String navUrl = "file:///android_asset/Html149666" + navPage;
			webView.loadUrl(navUrl);
		} else {
			// restore webview state
            if (savedInstanceState != null) {
                // Saved state is only used when no navigation page was requested, so an explicit
                // page always wins over restored history.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html149666_webview_content));
            }
		}

		// Loads the content-placement ad into the layout container; reloadAds repeats the same
		// call.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves WebView history into the bundle that onCreate later passes to restoreState.
		if (webView != null)
			webView.saveState(outState);
	}

	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Completes a location request that ChromeClient left pending in geoCallback and geoOrigin.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && geoCallback != null && geoOrigin != null) {
			boolean granted = false;
			// An empty result array, as when the request is interrupted, leaves granted false, so
			// the page is denied.
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					// One denial is enough to refuse: results of {GRANTED, DENIED} give false.
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}

			// The last argument false means the answer is not remembered, so the page is asked
			// again next time.
			geoCallback.invoke(geoOrigin, granted, false);
			// Clearing both fields makes a later result with the same code go to the superclass
			// instead of a stale callback.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    /**
     * Answers the WebView's quota and geolocation requests for this activity.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a database estimated at 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                int permissionCheckFineLocation = ContextCompat.checkSelfPermission(Html149666.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                int permissionCheckCoarseLocation = ContextCompat.checkSelfPermission(Html149666.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                // Allows access at once only when both fine and coarse permissions are already
                // granted.
                if (permissionCheckFineLocation == PackageManager.PERMISSION_GRANTED && permissionCheckCoarseLocation == PackageManager.PERMISSION_GRANTED) {
                    // we're good to allow access
                    callback.invoke(origin, true, false);
                } else {
                    // we need to request permissions
                    geoCallback = callback;
                    // Callback and origin are kept so that onRequestPermissionsResult or the
                    // dialog listeners below can answer the page later.
                    geoOrigin = origin;

                    // The system asks for an explanation first when the user has already denied
                    // either permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html149666.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html149666.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Starting the real request only after OK means a denial
                                        // from the system still arrives in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html149666.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                // Dismissing the dialog with back or an outside tap counts as a
                                // refusal.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html149666.this);
                        alertBuilder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);

                        alertBuilder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html149666.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                    }
                }
            } else {
                // With geolocation switched off, every prompt is refused without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

	protected final void startRefreshIndicator() {
		if (refreshItem != null) {
			// Expanding the refresh item's action view serves as the loading indicator; the null
			// check covers pages that start before the menu exists.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Tracks page loads, turns main-page failures into a retry dialog and decides which URLs the
	 * WebView loads itself.
	 */
	final class PageClient extends WebViewClient {

		@TargetApi(26)
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				// The view cannot be used after its renderer is gone, so it is destroyed and
				// nulled; returning true tells the system the app has handled the loss.
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showConnectionError(final WebView view, String failingUrl) {
			// Only a failure of the current main page counts, so errors from images or scripts on
			// other URLs are ignored.
			if (reloadUrl != null && reloadUrl.equals(failingUrl)) {
				// The blank page replaces the error page; onPageStarted does not store about:blank
				// in reloadUrl, so Retry still reloads the failed page.
				view.loadUrl("about:blank");

				// Showing a dialog on a paused or finishing activity can throw, so it is skipped
				// then.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html149666.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (reloadUrl != null) {
								view.loadUrl(reloadUrl);
							}
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertBuilder.create().show();
				}
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so it never replaces the real page to retry or refresh.
			if (!url.equals("about:blank"))
				reloadUrl = url;

			loading = true;
			startRefreshIndicator();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Writes the cookies collected during this load to storage.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clearing history after the blank page stops Back from returning to the failed
				// page.
				view.clearHistory();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Handles the older callback that delivers the failing URL as a string.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			final int errorCode = error.getErrorCode();

			// Hands over the request URL so the reloadUrl check in showConnectionError works the
			// same as the older callback.
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public final void onLoadResource(WebView view, String url) {

		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and blocked by returning true, which keeps the
			// WebView from loading it.
			if (url != null && !url.equals(""))
				return handleUrl(view, Uri.parse(url));
			else {
				lastUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer callback; it shares all routing with the string version through handleUrl.
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Last URL handled or left to the WebView; the about:blank branch of handleUrl reopens it.
		 */
		private String lastUrl = "";

		/**
		 * Returns true if an activity started; on any failure it shows msgId as a toast unless
		 * msgId is 0. Callers in handleUrl ignore the result and block the load either way.
		 */
		private boolean launchIntent(String action, Uri uri, int msgId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (msgId != 0) {
					Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

        /**
         * Like launchIntent, but IntentHelper builds the intent from the URI and scheme, and
         * failures always show the generic no-app message.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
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
		 * Returns true when the URL is handled here or blocked, and false to let the WebView load
		 * it. Order matters: app links and the dialer, mail, map, store and video schemes are
		 * checked before useExternalHandling, so they leave the WebView in both modes.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppUri(Html149666.this, uri)) {
					String displayName = UriUtils.toDisplayString(uri);
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayName), Toast.LENGTH_SHORT).show();
				}
				// Recorded even when opening failed, so the about:blank branch can try the same
				// link again.
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				String number = UriUtils.getPhoneNumber(uri);
				Uri telUri = IntentFactory.prepareUri(number, 5432);
				launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri msgUri = IntentFactory.prepareUri(uri, 5432);
				launchExternalIntent(msgUri, scheme);
				return true;
			}  else if ("mailto".equals(scheme)) {
				Uri emailUri = IntentFactory.prepareUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri mapUri = IntentFactory.prepareUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.prepareUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandling) {
				Uri resolved = null;
				String resolvedUrl = null;
				try {
					if (UriUtils.isLocalUrl(uri)) {
						lastUrl = url;
						// Returning false keeps local pages inside the WebView.
						return false;
					}

					resolved = IntentFactory.toExternalUri(uri);
					resolvedUrl = resolved.toString();
					try {
						IntentHelper.openUrl(view.getContext(), resolvedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = resolvedUrl;
					return true;
				} catch (Exception e) {
					// The failure message names the best URI at hand: the original if local, the
					// resolved one if resolution succeeded, otherwise the original.
					if (UriUtils.isLocalUrl(uri)) {
						String displayName = UriUtils.toDisplayString(uri);
						String normalizedName = UriUtils.formatForDisplay(displayName);
						String message = getString(R.string.failed_to_open_url, normalizedName);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (resolved != null) {
						String displayName = UriUtils.toDisplayString(resolved);
						String message = getString(R.string.failed_to_open_url, displayName);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = resolvedUrl;
					} else {
						String displayName = UriUtils.toDisplayString(uri);
						String message = getString(R.string.failed_to_open_url, displayName);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// This exact asset URL is always left for the WebView to load.
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// A jump to about:blank reopens lastUrl: a link with one of the listed schemes is
				// routed through handleUrl again, while anything else loads in the WebView.
				Uri prevUri = Uri.parse(lastUrl);

				boolean nativeScheme = false;
				if (prevUri != null) {
					String prevScheme = prevUri.getScheme();
					if ("mivorio".equals(prevScheme) || "tel".equals(prevScheme) || "mailto".equals(prevScheme) ||
							"geo".equals(prevScheme) || "market".equals(prevScheme) || "vnd.youtube".equals(prevScheme) ||
							"sms".equals(prevScheme) || "smsto".equals(prevScheme)) {
						nativeScheme = true;
					}
				}

				// The recursive call sees a non-blank URI, so it cannot re-enter this branch with
				// the same value.
				if (nativeScheme)
					handleUrl(view, prevUri);
				else
					view.loadUrl(lastUrl);

				return true;
			} else {
				// Ordinary links load in place and are recorded for the about:blank branch.
				lastUrl = url;
				return false;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through WebView history first and leaves the activity only when there is no
		// earlier page or the view is gone.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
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

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so PageClient can expand and collapse the indicator from its callbacks.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {

		case R.id.refresh:
			if (webView != null) {
				// Prefers reloadUrl, so refreshing from the blank error page reloads the page that
				// failed.
				if (reloadUrl != null)
					webView.loadUrl(reloadUrl);
				else
					webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onPause() {

		super.onPause();

		// activity paused
		invokeWebViewMethod("onPause");

		// Cookie syncing stops while the activity is not in the foreground and restarts in
		// onResume.
		CookieSyncManager.getInstance().stopSync();
		// Cleared after super.onPause so no retry dialog is shown until the activity resumes.
		resumed = false;
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			// Destroyed before super.onDestroy, and nulled so later callbacks and the reflective
			// calls skip it.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {

		super.onResume();

		// activity resumed
		invokeWebViewMethod("onResume");

		// Restarts the cookie syncing stopped in onPause.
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

	/**
	 * Calls a public no-argument WebView method by name through reflection; if it is missing or
	 * fails, the error is swallowed, so the call does nothing.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}
	}

	@Override
	protected final String getActivityType() {
		// Fixed type label reported for this activity through the base class hook.
		return "HTML Archive";
	}
}
