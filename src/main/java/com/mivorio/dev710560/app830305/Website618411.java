/*
 * Hosts one WebView screen that loads a bundled asset page named by a launch extra, a saved
 * WebView state, or a default URL from resources, in that order of preference. WebViewUrlClient
 * decides for each navigation whether the WebView loads the URL or an Intent is sent to another
 * app, and records the last URL in lastUrl so a later about:blank can replay it.
 * GeolocationChromeClient and onRequestPermissionsResult share pendingGeoCallback and
 * pendingGeoOrigin to answer a page's location prompt once the runtime permission request returns.
 * Page start and finish toggle the loading flag and the refresh item's progress view, and pause
 * and resume are passed on to the WebView and the cookie sync manager.
 */
package com.mivorio.dev710560.app830305;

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

public class Website618411 extends MivorioActivity {
	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website618411_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;		
	}


	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows the page only if every returned entry is granted.
     */
    private static String[] locationPermissions = {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
	
	// Calls a WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only a public method with no parameters, and invoke passes no
				// arguments, so a name like "onPause" maps to WebView.onPause().
				WebView.class.getMethod(methodName).invoke(webView);
			} 
			catch (NoSuchMethodException | IllegalAccessException
					| InvocationTargetException ignore) {
			}
		}
	}

	// Tells whether a file URL points below the given asset folder without leaving it.
	private static boolean isInsideAssetFolder(String url, String folder) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith(folder)) {
			return false;
		}
		// The prefix alone would accept /android_asset/Website618411/../other.html, so any ".."
		// segment rejects the URL; both forward and back slashes count as separators.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * -1 marks the id as not yet looked up; onCreate fills it once from ActivityNames.indexOf.
	 */
	int appId = -1;
	private int initialState = -1;

	/**
	 * When true, sms and smsto links skip their own branch in handleUrl and, like any other
	 * unmatched non-web URL, go through the external-handler branch.
	 */
	private boolean externalHandlersEnabled = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;


	private final class WebViewUrlClient extends WebViewClient {
		/**
		 * Records the URI in lastUrl before trying, so an about:blank that follows can replay it;
		 * any exception from startActivity becomes a short toast unless errorMessageResName is 0,
		 * and the result tells whether the Intent started.
		 */
		private boolean startActivityOrToast(String action, Uri uri, int errorMessageResName) {
            lastUrl = uri.toString();

			boolean actionStarted = false;
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				actionStarted = true;
			} catch (Exception ex) {
				if (errorMessageResName != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResName, Toast.LENGTH_SHORT).show();
				}
			}

			return actionStarted;
		}
		
		/**
		 * Builds the Intent with IntentHelper.createIntent from the URI and its scheme; any
		 * failure there or in startActivity shows the generic no-app toast and returns false.
		 */
		private boolean startIntentForUri(Uri inUri, String scheme) {

            lastUrl = inUri.toString();

            boolean ret = false;
			try {
				Intent intent = IntentHelper.createIntent(inUri, scheme);
				startActivity(intent);
				ret = true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			
			return ret;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}


		@Override
		public void onPageFinished(WebView view, String url) {
            // Clears loading and removes the progress action view so the refresh item shows its
            // normal icon; then flushes cookies to storage.
            Website618411.this.loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            CookieSyncManager.getInstance().sync();
		}


		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
            // loading is set first so that, if the menu is not yet inflated, onCreateOptionsMenu
            // can still show the spinner later.
            Website618411.this.loading = true;
            Website618411.this.updateRefreshItem();
        }


		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl
		) {
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			// This overload serves API 24 and up with a request object; the string overload below
			// serves older releases, and both end in handleUrl.
			return handleUrl(webView, request.getUrl());
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
			// A null or empty URL is consumed by returning true, so the WebView loads nothing, and
			// lastUrl takes that value.
			if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
				return true;
			}
			
			return handleUrl(webView, Uri.parse(urlString));
		}
		
		/**
		 * Returns true when the activity handled the URL itself and false when the WebView should
		 * load it. Branch order matters: internal URIs, tel, sms and smsto (only with external
		 * handlers off), mailto, geo, market, vnd.youtube, the external-handler path, the asset
		 * root, about:blank, and finally any other URL loads in place.
		 */
		private boolean handleUrl(WebView webView, Uri inUri)
		{
			boolean ret = false;

			String scheme = inUri.getScheme();
			String urlString = inUri.toString();

            // Internal URIs are always consumed; if IntentHelper cannot handle one, a toast shows
            // its display form.
            if (UriInspector.isInternalUri(inUri)) {
                if (!IntentHelper.handleInternalUri(Website618411.this, inUri)) {
                    String originalUrl = UriInspector.getDisplayUrl(inUri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, originalUrl), Toast.LENGTH_SHORT).show();

                }

                lastUrl = inUri.toString();

                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and places no call; the
                // dial URI is passed through UriIntentFactory.rewrite first.
                Uri uri = UriIntentFactory.rewrite(UriInspector.toDialUri(inUri), 5432);
                startActivityOrToast(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            } else if (!externalHandlersEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri uri = UriIntentFactory.rewrite(inUri, 5432);
				startIntentForUri(uri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
                Uri uri = UriIntentFactory.rewrite(inUri, 5418);
                startActivityOrToast(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri uri = UriIntentFactory.rewrite(inUri, 5418);
                startActivityOrToast(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri uri = UriIntentFactory.rewrite(inUri, 5432);
                startActivityOrToast(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri uri = UriIntentFactory.rewrite(inUri, 5383);
                startActivityOrToast(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandlersEnabled) {
                Uri uri = null;
                String externalUrl = null;
                try {
                    if (UriInspector.isWebUri(inUri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    uri = UriIntentFactory.toExternalUri(inUri);
                    externalUrl = uri.toString();
                    try {
                        IntentHelper.openExternal(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    if (UriInspector.isWebUri(inUri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.formatUrl(UriInspector.getDisplayUrl(inUri))), Toast.LENGTH_SHORT).show();
                    } else if (uri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(inUri)), Toast.LENGTH_SHORT).show();
                    }
                }

                lastUrl = urlString;
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                boolean handled = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String scheme2 = lastUri.getScheme();
                    handled = "mivorio".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) || "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) || "sms".equals(scheme2) || "smsto".equals(scheme2);
                }

                // If the last URL was a custom one, handle it again.
                if (handled) {
                    handleUrl(webView, lastUri);
                } else {
                    webView.loadUrl(lastUrl);
                }

                return true;
            } else {
                lastUrl = urlString;
                ret = false;
            }
			
			return ret;
		}

        /**
         * Shared by all branches of handleUrl and starts empty, so an about:blank before any other
         * navigation reloads an empty URL.
         */
        String lastUrl = "";

	}

    WebView webView;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    MenuItem refreshItem;

    private final class GeolocationChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate whatever the current quota; for an estimate of 5 MB
            // the new quota is 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // While geolocationEnabled is false, every prompt is denied at once in the else branch
            // without asking the user.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website618411.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website618411.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // Both permissions already granted: the origin is allowed, and the false third
                    // argument keeps the choice from being remembered.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking because the answer arrives later, in the dialog
                    // listeners or in onRequestPermissionsResult.
                    Website618411.this.pendingGeoCallback = callback;
                    Website618411.this.pendingGeoOrigin = origin;

                    // If the system suggests explaining the request, a dialog asks first: OK
                    // requests the permissions, while Cancel or dismissing the dialog denies the
                    // page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            Website618411.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    Website618411.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Website618411.this,
                                                locationPermissions,
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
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


                        String message = getString(R.string.location_permission_request);
                        new android.support.v7.app.AlertDialog.Builder(Website618411.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website618411.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // Only request code 1 with a pending prompt is handled here; other results go to the
        // superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            if (grantResults.length > 0) {
                // A single denied entry denies the page and clears the pending state, so a later
                // result cannot reuse the callback.
                for (int granted : grantResults) {
                    if (granted != PackageManager.PERMISSION_GRANTED) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        pendingGeoCallback = null;
                        pendingGeoOrigin = null;
                        return;
                    }
                }
            }

            // An empty result counts as denied.
            pendingGeoCallback.invoke(pendingGeoOrigin, grantResults.length > 0, false);
            // Clearing both fields ends the prompt; a new one stores fresh values in
            // GeolocationChromeClient.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	protected void setContentView()
	{
        setContentView(R.layout.webview_main);
    }

	@Override
	protected boolean isParentReachable()
	{
        // Reachability goes through the one static ParentChecker shared by every instance of this
        // activity, with the fixed key "material".
        return Website618411.parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Website618411.this.appId == -1) {
			Website618411.this.appId = ActivityNames.indexOf(Website618411.this);
		}
		
		String navigationPage = "";
		
		setToolbarTitle(R.string.Website618411_activity_title);

		// The sync manager must exist before getInstance is used in onPageFinished, onPause and
		// onResume, so it is created before any page loads.
		CookieSyncManager.createInstance(this);
		
    	webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new GeolocationChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

    	webView.setWebViewClient(new WebViewUrlClient());
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept under this app's own package folder in the data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= 21) {
            // Allow http content inside pages served over https.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is only set where the SDK level is above 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
    	
    	// A download is first offered to any app that views its URL and MIME type; if none exists,
    	// the URL goes to IntentHelper.openExternal.
    	webView.setDownloadListener(new DownloadListener() {
    		@Override
    		public void onDownloadStart(String url, String userAgent, String contentDisposition,
    				String mimetype, long contentLength) {

    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openExternal(webView.getContext(), url);
                }
    		}
    	});
	
    	Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev710560.app830305.NAVIGATION_PAGE");
        }
        
        if (navigationPage != null && !navigationPage.equals("")
                && isInsideAssetFolder("file:///android_asset/" + "Website618411" + navigationPage, "/android_asset/" + "Website618411")) {
        	String url = "file:///android_asset/" + "Website618411" + navigationPage;
        	Website618411.this.webView.loadUrl(url);        	
        } else if (savedInstanceState != null) {
			// Restores the history written by onSaveInstanceState, so a recreated screen returns
			// to its last page instead of the default.
			webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website618411_webview_content));
        }
		
        // The content ad is loaded into its layout slot each time the screen is created.
        final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, linearLayout, AdConfig.AdPosition.CONTENT);
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // refreshItem is kept for the page callbacks; if a page started loading before the menu
        // existed, the spinner is shown now.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Swaps the refresh icon for the refresh_progress layout; before the menu is created it does
     * nothing.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    	// Loads the content ad into the same slot as onCreate once the delayed load fires.
    	final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, linearLayout, AdConfig.AdPosition.CONTENT);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through the WebView's history first and only leaves the activity when there
	    // is no earlier page.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloads the current page, which again runs onPageStarted and onPageFinished and
                // so the spinner.
                if (webView != null) {
                    webView.reload();
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");  // Stop animations, etc.
		// Cookie syncing stops while paused and restarts in onResume, matching the WebView's own
		// pause and resume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
        invokeWebViewMethod("onResume");  // Restart animations, etc.
		CookieSyncManager.getInstance().startSync();
	}


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the bundle so onCreate can restore it when no
        // navigation page is given.
        webView.saveState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
	
}
