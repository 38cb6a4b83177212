/*
 * Hosts a WebView that shows a bundled asset page named by an intent extra, a restored session or
 * a default page from resources, and sends link clicks to other apps by URL scheme. onCreate
 * configures the WebView and attaches both inner clients. HtmlViewClient keeps currentUrl and the
 * loading flag, which the refresh menu item reads, and lastUrl, which lets an about:blank request
 * replay the previous link. HtmlChromeClient answers geolocation prompts, parking the WebView
 * callback in locationCallback and locationOrigin until onRequestPermissionsResult answers it
 * under request code 1. Lifecycle methods forward pause and resume to the WebView by reflection
 * and start or stop cookie sync.
 */
package com.mivorio.dev661033.app997082;

import android.Manifest.permission;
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

public class Html149655 extends MivorioActivity {

	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = new String[] { 
		permission.ACCESS_FINE_LOCATION,
		permission.ACCESS_COARSE_LOCATION
	};
	private static AdConfig helper = new AdConfig();
	
	WebView webView;
	int lastIndex = -1;
	private int pendingCode = -1;
	/**
	 * Last non-blank URL that began loading; refresh and the error dialog's Retry reload it, and
	 * connection errors are acted on only when the failing URL equals it.
	 */
	private String currentUrl;
	/**
	 * When true, sms and smsto links skip their own branch in handleUrlOverride and reach the
	 * external-open branch instead.
	 */
	private boolean openExternally = false;
	/**
	 * True between onPageStarted and onPageFinished, so a menu built mid-load starts with the
	 * refresh item expanded.
	 */
	private boolean loading = false;
	/**
	 * Set in onResume and cleared in onPause; the connection-error dialog is shown only while this
	 * is true.
	 */
	private boolean resumed;
	/**
	 * Read in onCreate and in the geolocation prompt; while false, every origin is denied without
	 * asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's pending geolocation callback while a permission request or rationale
	 * dialog is open; cleared once a permission result answers it.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	/**
	 * Null until onCreateOptionsMenu runs, which is why every use of it is null-checked.
	 */
	MenuItem refreshItem;

	@Override
	protected final boolean isAdEnabled() {
		return helper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html149655_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html149655_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        // enable HTML 5 DOM Storage
        webView.getSettings().setDatabaseEnabled(true);
        // setDatabasePath takes a directory, built here from the package name.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
	
        if (Build.VERSION.SDK_INT >= 21) {
        	// On API 21 and above, compatibility mode allows some mixed HTTP content on HTTPS
        	// pages, and third-party cookies are accepted for this WebView.
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if (Build.VERSION.SDK_INT > 7) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // zoom settings
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, final String userAgent,
                    final String contentDisposition, final String mimetype,
                    final long contentLength) {
                // The download goes to any app that handles the URL and MIME type; if none exists,
                // IntentHelper.openUrl receives the bare URL instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                	IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        
        String assetPath = "";
        final Intent intent = getIntent();
        if (intent != null) {
        	assetPath = intent.getStringExtra("com.mivorio.dev661033.app997082.NAVIGATION_PAGE");
        }
        if (assetPath != null && !assetPath.equals("")) {
        	final String url = "file:///android_asset/Html149655" + assetPath;
        	webView.loadUrl(url);
        } else if (savedInstanceState != null) {
        	webView.restoreState(savedInstanceState);
        } else {
        	webView.loadUrl(getString(R.string.Html149655_webview_content));
        }
	
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the back/forward list so onCreate can call restoreState when no asset extra is
			// supplied.
			webView.saveState(outState);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
        // Handles only the location request code and only while a prompt is pending; every other
        // result goes to the superclass.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            boolean allGranted = true;
            // An empty grantResults array, as delivered when the request is interrupted, counts as
            // a denial.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }
            // The final false stops the WebView from remembering the decision, so the origin is
            // asked again next time; the fields are cleared so a later result cannot reuse a spent
            // callback.
            locationCallback.invoke(locationOrigin, allGranted, false);

            locationCallback = null;
            locationOrigin = null;
        } else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	protected final void showRefreshItem() {
		if (refreshItem != null) {
			// Expanded while a page loads and collapsed again in onPageFinished.
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back steps through WebView history first; only when there is none does the activity
        // handle the key.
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (webView != null) {
				// currentUrl is preferred over reload() because after a connection error the view
				// holds about:blank, which reload() would only reload.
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
		// Called by name through invokeWebViewMethod, so a missing or failing method never stops
		// onPause from finishing.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onDestroy() {
		if (webView != null) {
			// Destroyed before super and nulled so later callbacks and lifecycle methods see null
			// and skip it.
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
		// Reloads the content ad into the same container onCreate used.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and invokes it; a missing or
	 * inaccessible method, or an exception thrown inside it, is swallowed, so lifecycle forwarding
	 * cannot crash the activity.
	 */
	private void invokeWebViewMethod(final String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException e) {
				// ignore
			} catch (InvocationTargetException e) {
				return;
			}
		}
	}
	
	final class HtmlChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
				final long currentQuota, final long estimatedSize, final long totalQuota,
				final WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the estimated size; for example, an estimate of 5 MB grants
			// 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        	// If both permissions are already granted, the origin is allowed at once; otherwise
        	// the callback and origin are stored for onRequestPermissionsResult.
        	if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html149655.this, permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html149655.this, permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    locationCallback = callback;
                    locationOrigin = origin;

                    // When the system says a rationale is due for either permission, a dialog
                    // comes first: OK requests the permissions, while Cancel or dismissing denies
                    // the origin right away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html149655.this, permission.ACCESS_FINE_LOCATION) ||
                    		ActivityCompat.shouldShowRequestPermissionRationale(Html149655.this, permission.ACCESS_COARSE_LOCATION)) {
                        String rationale = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dlg, final int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                    	ActivityCompat.requestPermissions(Html149655.this,
                                                locationPermissions,
                                                1);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html149655.this)
                                .setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                    	// No rationale is needed, so the request goes straight to the system.
                    	ActivityCompat.requestPermissions(Html149655.this,
                                locationPermissions,
                                1);
                    }
                }
        	} else {
        		// With geolocation switched off, the page is denied without any prompt.
        		callback.invoke(origin, false, false);
        	}
        }
	}
	
	final class HtmlViewClient extends WebViewClient {

		/**
		 * Last URL that was handled here or passed to an external app; an about:blank request
		 * replays it.
		 */
		String lastUrl = "";
		
		@Override
		public final void onLoadResource(final WebView view, final String url) {
		}
		
		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The render process is gone and this WebView can no longer be used; returning true
			// tells the system the app handled the loss, and the nulled field makes later uses
			// skip the view.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		private void showConnectionError(final WebView view, final String failingUrl) {
			// Only failures of the main page in currentUrl react, so errors for other URLs are
			// ignored; about:blank replaces the error page, and because onPageStarted skips
			// about:blank, currentUrl still holds the failed URL for Retry.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The dialog is shown only while the activity is in the foreground and not
				// finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html149655.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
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
					builder.create().show();
				}
			}
		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode,
				final String description, final String failingUrl) {
			showConnectionError(view, failingUrl);
		}
		
		@TargetApi(24)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			Uri url = request.getUrl();
			// The request-based variant converts the request URL to a string and shares the same
			// handling as the older callback.
			showConnectionError(view, url.toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the real page for refresh and Retry.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			showRefreshItem();
		}
		
		@Override
		public final void onPageFinished(final WebView view, final String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes cookies to storage after each page load.
			CookieSyncManager.getInstance().sync();
			// History is cleared after a blank placeholder page, so Back cannot return to it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is cancelled, since returning true stops the WebView from
			// loading it, and it is still recorded as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(url));
		}
		
		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			final Uri url = request.getUrl();
			return handleUrlOverride(view, url);
		}
		
		/**
		 * Records the URI as lastUrl before launching, so an about:blank replay targets it; any
		 * failure shows the toast unless errorMessage is 0, then returns false. Callers always
		 * return true whatever this returns.
		 */
		private boolean startExternalIntent(final String name, final Uri uri, final int errorMessage) {
			lastUrl = uri.toString();
			try {
				final Intent intent = new Intent(name, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Like startExternalIntent, but IntentHelper builds the intent from the scheme, and a
		 * failure always shows the same toast.
		 */
		private boolean startIntentForUrl(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
			try {
				final Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Returns true when the URL is consumed and the WebView must not load it, and false to let
		 * the WebView load it. Branch order matters: app links first, then fixed schemes, then the
		 * external-open mode, then special URLs, then a plain load.
		 */
		private boolean handleUrlOverride(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// App links are consumed whether or not they open; a failure shows a toast naming the
			// link.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppUri(Html149655.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
					startExternalIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
					return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startIntentForUrl(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				String fallbackUrl = null;
				Uri fallbackUri = null;
				try {
					if (UriUtils.isLocalUrl(uri)) {
						lastUrl = url;
						return false;
					} else {
						fallbackUri = IntentFactory.toExternalUri(uri);
						fallbackUrl = fallbackUri.toString();
					}
					try {
						IntentHelper.openUrl(view.getContext(), fallbackUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
						return true;
					}
					lastUrl = fallbackUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isLocalUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (fallbackUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// reopen the last url when about:blank is requested
				final Uri last = Uri.parse(lastUrl);
				boolean showIntent = false;
				if (last != null) {
					final String lastScheme = last.getScheme();
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						showIntent = true;
					}
				}
				if (showIntent) {
					handleUrlOverride(view, last);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			// Any other URL loads in the WebView and becomes lastUrl.
			lastUrl = url;
			return false;
		}
	}
}
