/*
 * Checks how the Website screens use their WebView: which asset page loads at start, how a
 * navigation extra picks the page, and what the WebViewClient does with tel, mailto, mivorio and
 * in-site file links. Each screen is built through its full lifecycle, with an optional
 * NAVIGATION_PAGE extra. The test then reads the loaded URL, started intents, toasts and WebView
 * call counts from Robolectric's shadows. Back walks the WebView's history while it can go back,
 * and the refresh menu item reloads the page.
 */
package com.mivorio.dev710560.app830305;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Extra that the screens read as a path inside their own asset folder, such as "/page2.html".
     */
    private static final String PAGE = "com.mivorio.dev710560.app830305.NAVIGATION_PAGE";

    /**
     * A null page leaves the extra out, and the screen then loads its index.html.
     */
    private static Activity start(Class<? extends Activity> type, String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (page != null) {
            intent.putExtra(PAGE, page);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    @Test
    public void startPageComesFromTheAssets() {
        Activity activity = start(Website618411.class, null);
        assertEquals("file:///android_asset/Website618411/index.html",
                shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void navigationPageMustStayInsideTheSite() {
        assertEquals("file:///android_asset/Website618411/page2.html",
                shadowOf(webView(start(Website618411.class, "/page2.html"))).getLastLoadedUrl());
        // A path that climbs with .. into another screen's folder is refused, and the screen falls
        // back to its own index: "/../Website618412/page2.html" on Website618411 loads
        // Website618411/index.html.
        assertEquals("file:///android_asset/Website618411/index.html",
                shadowOf(webView(start(Website618411.class, "/../Website618412/page2.html"))).getLastLoadedUrl());
    }

    @Test
    public void phoneAndMailLinksGoToOtherAppsOrToast() {
        Activity activity = start(Website618412.class, null);
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // From here, startActivity throws when no activity resolves the intent, as on a device; so
        // the dial link needs the dialer registered below, and the mail link, which has no
        // handler, ends in the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("dialer", "Dialer"));
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addDataScheme("tel");
        // startActivity resolves implicit intents only against filters that include the default
        // category.
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("dialer", "Dialer"), dial);
        // Returning true keeps the WebView from loading the link itself; the dialer intent carries
        // the number as the URI's scheme-specific part.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+155501002"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("+155501002", call.getData().getSchemeSpecificPart());

        // No activity handles mailto here, so the screen shows the no_email_clients_configured
        // toast instead and still reports the link as handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mivorioLinkOpensTheOtherScreen() {
        Activity activity = start(Website618411.class, null);
        WebView webView = webView(activity);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The host of a mivorio link names a screen class and its path becomes the page extra, so
        // host Website618412 with path /page2.html starts Website618412 with "/page2.html".
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "mivorio://Website618412/page2.html"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website618412.class.getName(), started.getComponent().getClassName());
        assertEquals("/page2.html", started.getStringExtra(PAGE));

        // An unknown host opens no screen, and the toast names the whole link through
        // failed_to_open_url.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mivorio://Nowhere/");
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://Nowhere/"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksInsideTheSiteLoadAndBackWalksTheHistory() {
        Activity activity = start(Website618411.class, null);
        WebView webView = webView(activity);
        // False lets the WebView load a link inside the site itself, so the page joins its
        // history.
        assertFalse(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "file:///android_asset/Website618411/page2.html"));

        // With history available, Back is consumed and calls goBack once rather than finishing the
        // screen.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refreshReloadsThePage() {
        Activity activity = start(Website618412.class, null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The refresh menu item must call reload on the WebView exactly once.
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
    }
}
