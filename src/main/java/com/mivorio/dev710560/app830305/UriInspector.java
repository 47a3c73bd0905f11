package com.mivorio.dev710560.app830305;

import android.net.Uri;

/**
 * What kind of link a URI is, and how it is shown to the user.
 */
public final class UriInspector {
    private UriInspector() {
    }

    /** A link to another screen of this app. */
    public static boolean isInternalUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A link the WebView can load itself. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /** The URI as the user would type it, with escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A display URL without its web scheme. */
    public static String formatUrl(String url) {
        return url.replaceFirst("^https?://", "");
    }

    /** The number of a tel: URI as a plain "tel:" URI, as the dialer takes it. */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceFirst("^//", ""), null);
    }
}
