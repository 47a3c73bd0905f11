/*
 * Shows one WebView screen and keeps its cookies in sync with the activity lifecycle. The page
 * comes from an intent extra, from saved state, or from a default string resource. onCreate gives
 * the view two nested clients: ChromeWebViewClient answers database-quota and geolocation prompts,
 * and LinkWebViewClient decides, for each navigation, whether the WebView loads it or an intent
 * hands it to another app. A geolocation prompt that needs a runtime permission stores its
 * callback and origin in fields until onRequestPermissionsResult answers it. Page start and finish
 * events set pageLoading and swap the refresh menu item's progress view, and onCreateOptionsMenu
 * applies that view again if the menu is built mid-load.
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

public class Website618412 extends MivorioActivity {
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    WebView webView;
    int activityIndex = -1; //Initialised to -1 to identify whether this has been initialised
    private static final int GEO_PERMISSION_REQUEST_CODE = 1;
    /**
     * Both permissions are requested together under GEO_PERMISSION_REQUEST_CODE, and
     * onRequestPermissionsResult counts the request as granted only when every returned result is
     * granted.
     */
    private static String[] LOCATION_PERMISSIONS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Stays null until onCreateOptionsMenu runs, so startRefreshAnimation and onPageFinished check
     * it, because page events can arrive before the menu exists.
     */
    MenuItem refreshItem;
    private int savedIndex = -1;
    /**
     * When false, sms and smsto links go through openIntentUri and unmatched URLs stay in the
     * WebView; when true, any non-web URI not caught earlier is converted and opened outside the
     * WebView.
     */
    private boolean externalLinks = false;
    private boolean pageLoading = false; //A flag to indicate if a page is loading
    /**
     * When false, onCreate leaves WebView geolocation off and ChromeWebViewClient denies every
     * prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Holds the pending prompt's callback, with geoOrigin, while a permission request is in
     * flight; both are cleared after the answer, so a later result with the same request code goes
     * to super.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate,
     * while the on-screen zoom buttons are always hidden.
     */
    private boolean zoomEnabled = true;

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView; if the method
     * is absent or the call throws, the exception is caught and nothing happens, and nothing is
     * called while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website618412_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed to the shared checker, which decides whether the parent
        // screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only fills the index while it still holds the -1 marker, so a value already set is kept.
        if (activityIndex == -1) {
            activityIndex = ActivityNames.indexOf(this);
        }

        setToolbarTitle(R.string.Website618412_activity_title);

        //Create a sync manager using this activity
        CookieSyncManager.createInstance(this);

        // The clients and settings below all act on this view, so it must be looked up first; if
        // the layout has no webView1, the settings calls that follow throw.
        webView = (WebView) findViewById(R.id.webView1);

        //Initialise the web view
        ChromeWebViewClient cwViewClient = new ChromeWebViewClient();

        webView.setWebChromeClient(cwViewClient);
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        LinkWebViewClient webViewClient = new LinkWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, for example package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the per-WebView third-party cookie switch exist only from API 21,
        // so older devices keep their defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Allow third party cookies in WebView.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // The same flag drives all the zoom-related settings, so a change to zoomEnabled turns
        // them on or off together.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads never run inside the WebView: an ACTION_VIEW intent carries the URL and MIME
        // type, and if no activity handles that type, IntentHelper.openExternal is tried with the
        // URL alone.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openExternal(Website618412.this.webView.getContext(), url);
                }
            }
        });

        // Source order is the navigation extra first, then saved state, then the default resource;
        // a non-empty extra wins even when the activity is recreated with saved state.
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev710560.app830305.NAVIGATION_PAGE");
        }
        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Website618412" + url;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                //None of the url sources were used
                webView.loadUrl(getString(R.string.Website618412_webview_content));
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Keeps the item so page events can swap its action view later.
        refreshItem = menu.findItem(R.id.refresh);
        // A load that started before the menu was inflated had no item to animate, so the progress
        // view is applied now.
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //This allows the webview to go back in history when the back button is pressed in the activity
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Consumes the key so the activity stays open while the WebView has history; with no
            // history the key goes to the default handling.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted again, which brings back the progress view.
                if (webView != null) webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing; onResume undoes both in
        // the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only handles the result when it matches the geolocation request and a prompt is still
        // pending; anything else goes to super.
        if (requestCode == GEO_PERMISSION_REQUEST_CODE && geoCallback != null && geoOrigin != null) {
            // An empty result array counts as denied; for example [GRANTED, DENIED] sets granted
            // to false at the second entry.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The final false tells the WebView not to remember this decision, so the origin is
            // asked again next time.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView state into the same bundle that onCreate restores when no navigation
        // extra is present.
        super.onSaveInstanceState(outState);
        //saves the state of the web view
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

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Replaces the refresh item's action view with the progress layout; onPageFinished sets it
     * back to null.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    private final class ChromeWebViewClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, for example an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If either location permission is missing, the callback and origin are stored so
            // onRequestPermissionsResult can answer after the system request.
            if (ContextCompat.checkSelfPermission(Website618412.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(Website618412.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Website618412.this.geoCallback = callback;
                Website618412.this.geoOrigin = origin;

                // When a rationale is due, a dialog comes first: OK starts the system request,
                // while Cancel or dismissing the dialog denies the prompt at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website618412.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website618412.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website618412.this, LOCATION_PERMISSIONS, GEO_PERMISSION_REQUEST_CODE);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Website618412.this.geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Website618412.this.geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Website618412.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, dialogClickListener)
                            .setNegativeButton(android.R.string.cancel, dialogClickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    ActivityCompat.requestPermissions(Website618412.this, LOCATION_PERMISSIONS, GEO_PERMISSION_REQUEST_CODE);
                }
            } else {
                // Both permissions are already held, so the origin is allowed without asking.
                callback.invoke(origin, true, false);
            }
        }
    }

    private final class LinkWebViewClient extends WebViewClient {
        /**
         * Records the most recent URL loaded or handed off, so that an about:blank navigation can
         * retry it.
         */
        String lastUrl = "";

        /**
         * Records the URL, then builds an intent with IntentHelper.createIntent and starts it; any
         * exception, including no matching app, shows a toast and returns false.
         */
        private boolean openIntentUri(Uri uri, String scheme) {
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
         * Returns true when the navigation is handled here and the WebView must not load it, and
         * false to let the WebView load it. Checks run in order: internal URIs, then fixed
         * schemes, then the externalLinks branch, then in-view rules.
         */
        private boolean shouldOpenUri(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            // Internal URIs are always consumed; if IntentHelper cannot handle one, a toast shows
            // its display URL.
            if (UriInspector.isInternalUri(uri)) {
                if (!IntentHelper.handleInternalUri(Website618412.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }


            // Telephone links always open the dialer, whatever externalLinks holds.
            if ("tel".equals(scheme)) {
                openUriWithAction(Intent.ACTION_DIAL, UriIntentFactory.rewrite(UriInspector.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsMessage = UriIntentFactory.rewrite(uri, 5432);
                openIntentUri(smsMessage, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                openUriWithAction(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                openUriWithAction(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                openUriWithAction(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                openUriWithAction(Intent.ACTION_VIEW, UriIntentFactory.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                Uri externalUri = null;
                String externalUrlString = null;
                try {
                    if (UriInspector.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    externalUri = UriIntentFactory.toExternalUri(uri);
                    externalUrlString = externalUri.toString();
                    try {
                        IntentHelper.openExternal(view.getContext(), externalUrlString);
                    } catch (ActivityNotFoundException ae) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrlString;
                    return true;
                } catch (Exception e) {
                    if (UriInspector.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.formatUrl(UriInspector.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                        return true;
                    }
                    if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrlString;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                    return true;
                }
            } else {
                // An exact match on the webkit asset folder is loaded in the WebView.
                if ("file:///android_asset/webkit/".equals(urlString)) { //Allow local assets
                    return false;
                }
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    //Retry the last URL, handing it off again if its scheme is one opened outside the web view
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean openNow = false;
                    if (lastUri != null) {
                        String lastUrlScheme = lastUri.getScheme();
                        openNow = "mivorio".equals(lastUrlScheme) ||
                                "tel".equals(lastUrlScheme) ||
                                "mailto".equals(lastUrlScheme) ||
                                "geo".equals(lastUrlScheme) ||
                                "market".equals(lastUrlScheme) ||
                                "vnd.youtube".equals(lastUrlScheme) ||
                                "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme);
                    }
                    if (openNow) {
                        shouldOpenUri(view, lastUri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    // Any other URL is recorded and left to the WebView.
                    lastUrl = urlString;
                    return false;
                }
            }
        }

        /**
         * Records the URL before trying, starts an intent with the given action, and on failure
         * shows errorResId unless it is 0; shouldOpenUri returns true whatever this returns.
         */
        private boolean openUriWithAction(String action, Uri uri, int errorResId) {
            lastUrl = uri.toString();

            try {
                Intent openIntent = new Intent(action, uri);
                startActivity(openIntent);
                return true;

            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, removes the progress view and flushes cookies so those set
            // by this page are written out.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag lets onCreateOptionsMenu restore the progress view if the menu is built
            // during this load.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later pass the request's URI straight to the shared routing.
            return shouldOpenUri(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and recorded as it is, without parsing.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);

            return shouldOpenUri(view, uri);
        }
    }
}
