/*
 * Shows HTML content in a WebView and sends links the WebView should not load itself to other
 * apps. onCreate sets up the WebView and loads one of three things: a bundled asset page named by
 * an intent extra, the saved WebView state, or a default URL from resources. PageClient watches
 * every navigation: tel, sms, mailto, geo, market and vnd.youtube links, and app links, are
 * launched through intents. Load errors for the current page show a retry dialog. ChromeClient
 * answers geolocation prompts and keeps the WebView's callback in fields until
 * onRequestPermissionsResult answers it. Both clients share the activity's currentUrl, isLoading,
 * resumed and refreshMenuItem state, and the lifecycle methods pause and resume the WebView and
 * cookie syncing.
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
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html149680 extends MivorioActivity {
	/**
	 * Requested together under request code 1; onRequestPermissionsResult reports geolocation as
	 * allowed only if every entry in this array was granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so every instance of this activity shares one config; isAdEnabled queries it with
	 * the key "none".
	 */
	private static MivorioActivity.AdConfig activityHelper = new MivorioActivity.AdConfig();
	WebView webView;
	int loadIndex = -1;
	MenuItem refreshMenuItem;
	private int lastRequestId = -1;
    /**
     * When true, sms links skip launchUriWithPackage, and every non-local URL is handed to an
     * outside app instead of loading in the WebView.
     */
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
     * show the loading indicator.
     */
    private boolean isLoading = false;
    /**
     * The last non-blank URL a load started on; refresh and the error dialog's Retry reload it,
     * and showConnectionError ignores errors for any other URL, such as a failing image on the
     * page.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the connection error dialog is shown only while this
     * holds.
     */
    private boolean resumed;
    /**
     * Off by default, so onCreate leaves WebView geolocation disabled and ChromeClient denies each
     * prompt at once.
     */
    private boolean geolocationEnabled = false;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation answer callback while a permission dialog is up; it is
	 * answered and cleared in onRequestPermissionsResult, or answered when the rationale dialog is
	 * declined or cancelled.
	 */
	private android.webkit.GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	public Html149680() {
	}

	@Override
	protected final boolean isAdEnabled() {
		return activityHelper.isEnabled(this, "none");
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
        return getString(R.string.Html149680_activity_title);
    }

    @Override
    protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html149680_activity_title);
		// Must come before every CookieSyncManager.getInstance() call in onPageFinished, onPause
		// and onResume, which throws if no instance was created.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
		// Gives WebView databases a path inside this app's own data directory, built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		// From API 21 a secure page may load some insecure subresources in compatibility mode, and
		// third-party cookies, off by default there, are accepted for this WebView.
		if(Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom still works when zoomEnabled is true, but no on-screen zoom buttons are
		// drawn.
		webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to an app that views the reported MIME type; if none exists,
		// IntentHelper.openUrl gets the raw URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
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
		if (page == null || page.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html149680_webview_content));
			}
		} else {
			String pageUrl = "file:///android_asset/Html149680" + page;
			webView.loadUrl(pageUrl);
		}
		// Needs a LinearLayout with id contentAdLayout in the layout set by setContentLayout.
		AdHelper.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(webView != null) {
			// Stores the back/forward list that onCreate restores; webView is null-checked because
			// onRenderProcessGone or onDestroy may already have released it.
			webView.saveState(outState);
		}
	}

	final class PageClient extends WebViewClient {
		/**
		 * Last URL this client handled or let load; the about:blank branch of handleSpecialUri
		 * replays it.
		 */
		String lastUrl;
		public PageClient() {
			lastUrl = "";
		}
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if(webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/**
		 * Acts only when the error is for currentUrl. Loading about:blank replaces the error page,
		 * and onPageStarted ignores that URL, so currentUrl keeps the failed page for Retry. The
		 * dialog is skipped while paused or finishing.
		 */
		private void showConnectionError(final WebView view, String url) {
			if(currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if(resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149680.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							if(currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Keeps currentUrl on the real page when the error handler swaps in about:blank.
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}
			isLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			isLoading = false;
			if (refreshMenuItem != null) {
				// Collapsing the refresh item's action view ends the loading indicator that
				// showLoadingIndicator started.
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
			if(url.equals("about:blank")) {
				// Clearing history here stops Back from returning to the blank page or the failed
				// page before it.
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback; it reports the main page URL it failed on.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
            // This callback also fires for subresources; the currentUrl check in
            // showConnectionError filters those out.
            showConnectionError(view, request.getUrl().toString());
        }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true cancels a navigation with no URL; lastUrl is set to that null or
			// empty value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleSpecialUri(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleSpecialUri(view, request.getUrl());
        }

		/**
		 * Records lastUrl before launching so an about:blank load can replay the link. Any
		 * exception counts as failure: a toast is shown if notFoundMsg is non-zero, and false is
		 * returned, though current callers ignore the result.
		 */
		private boolean launchIntentWithAction(String action, Uri data, int notFoundMsg) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
                startActivity(intent);
			} catch (final Exception ex) {
				if(notFoundMsg != 0) {
					Toast.makeText(getApplicationContext(), notFoundMsg, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}
		
		/**
		 * Same contract as launchIntentWithAction, but the intent comes from
		 * IntentHelper.createIntent, and a failure always shows the no-app toast.
		 */
		private boolean launchUriWithPackage(Uri data, String scheme) {
			lastUrl = data.toString();
			try {
				Intent intent = null;
				intent = IntentHelper.createIntent(data, scheme);
				startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		/**
		 * Returns true when the WebView must not load the URL, false to let it load. App links are
		 * tested before any scheme, and sms links reach their own branch only when
		 * useExternalHandler is false; otherwise they fall into the external branch.
		 */
		private boolean handleSpecialUri(WebView view, Uri uri) {
	    	String scheme = uri.getScheme();
	    	String url = uri.toString();

            if(UriUtils.isAppLink(uri)) {
				if(!IntentHelper.openAppUri(Html149680.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
				// Tel links are normalized before being prepared, then opened in the dialer rather
				// than called directly.
				uri = IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432);
				launchIntentWithAction(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			} else if(!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = IntentFactory.prepareUri(uri, 5432);
				launchUriWithPackage(uri, scheme);
				return true;
			} else if("mailto".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithAction(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
				uri = IntentFactory.prepareUri(uri, 5432);
				launchIntentWithAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
				uri = IntentFactory.prepareUri(uri, 5383);
                launchIntentWithAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } else if(useExternalHandler) {
				String newUrl = null;
				Uri newUri = null;
				try {
					if(UriUtils.isLocalUrl(uri)) {
						lastUrl = url;
						return false;
					} else {
						newUri = IntentFactory.toExternalUri(uri);
						newUrl = newUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), newUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = newUrl;
						return true;
					}
				} catch (Exception ex) {
					if(UriUtils.isLocalUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if(newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = newUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
				}
				return true;
			} else if("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if("about:blank".equalsIgnoreCase(url)) {
				// A blank page follows a special link; retry the link that led here
				boolean launch = false;
				// Only the schemes handled by the branches above, plus "mivorio", are relaunched;
				// anything else is loaded back into the WebView. Those branches never reach this
				// one, so the relaunch cannot recurse.
				uri = Uri.parse(lastUrl);
				if(uri != null) {
					scheme = uri.getScheme();
					launch = "mivorio".equals(scheme) ||
							 "tel".equals(scheme) || 
							 "mailto".equals(scheme) || 
							 "geo".equals(scheme) || 
							 "market".equals(scheme) || 
							 "vnd.youtube".equals(scheme) ||
							 "sms".equals(scheme) ||
							 "smsto".equals(scheme);
				}
				if(launch) {
					handleSpecialUri(view, uri);
				} else {
					// A web page reached before the blank page is reloaded in place, so the user
					// lands back where they were.
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Ordinary URLs are recorded and left for the WebView to load.
			lastUrl = url;
			return false;
	    }
	}
	
	final class ChromeClient extends WebChromeClient {

		public ChromeClient() {
		}

		@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated, e.g. an estimate of 5 MB gets a quota of
            // 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback) {
			if(!geolocationEnabled) {
				// Denies without retaining the answer, so the WebView asks again next time.
				callback.invoke(origin, false, false);
			} else if(ContextCompat.checkSelfPermission(Html149680.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
					   ContextCompat.checkSelfPermission(Html149680.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Both permissions are already held, so access is allowed at once; it is not
				// retained, so each new origin prompt goes through this check again.
				callback.invoke(origin, true, false);
			} else {
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				// If the system says an explanation is due, a dialog comes first: OK makes the
				// request with code 1, while Cancel or dismissing denies the pending callback.
				if(ActivityCompat.shouldShowRequestPermissionRationale(Html149680.this,Manifest.permission.ACCESS_FINE_LOCATION) ||
				   ActivityCompat.shouldShowRequestPermissionRationale(Html149680.this,Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html149680.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								default:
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
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html149680.this);
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.ok, clickListener);
					builder.setNegativeButton(android.R.string.cancel, clickListener);
					builder.setOnCancelListener(cancelListener);
					builder.create().show();
				} else {
					// No explanation needed, so the system permission request is made directly
					// with code 1.
					ActivityCompat.requestPermissions(Html149680.this, locationPermissions, 1);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only handles code 1 while a prompt is pending. An empty result, which occurs when the
		// request was interrupted, counts as denied; fine denied with coarse granted also gives
		// false. The pending fields are cleared afterward.
		if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = true;
			if(grantResults.length > 0) {
				for(int r : grantResults) {
					if(r != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Does nothing before the menu exists; onCreateOptionsMenu catches up using isLoading.
	 */
	protected final void showLoadingIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history; only when there is none does the activity handle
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
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse this item's action view as a loading
        // indicator.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if(isLoading) {
            showLoadingIndicator();
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reloads currentUrl rather than calling reload(), because after an error the WebView
		// shows about:blank and reload() would only reload that page.
		case R.id.refresh:
			if (webView != null) {
                if(currentUrl != null) {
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
        // Pauses the WebView, stops cookie syncing and clears resumed so no error dialog appears
        // while in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync(); 
		resumed = false;
    }

	@Override
	public void onDestroy() {
		// Releases the WebView before the activity is torn down; the null check covers a WebView
		// already destroyed by onRenderProcessGone.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Mirrors onPause: the WebView and cookie syncing resume, and error dialogs are allowed
        // again.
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
		// Reloads the content-area ad after the base class reloads its own ads.
		AdHelper.loadAd(Html149680.this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	
	// Calls a no-argument WebView method by name, ignoring failures
	private void invokeWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				// Looks up a public no-argument method by name, so "onPause" resolves to
				// WebView.onPause() and is then invoked on this WebView.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch(NoSuchMethodException ex) {
			} catch(IllegalAccessException ex) {
			} catch(InvocationTargetException ex) {
			}
		}
	}
}
