package com.mivorio.dev710560.app830305;

import android.net.Uri;

/**
 * The URIs handed to other apps.
 */
public final class UriIntentFactory {
    private UriIntentFactory() {
    }

    /**
     * The URI handed to the app that takes the link. The code tags the kind of link (call and
     * store links, mail and map links, video links); the URI goes out as it came.
     */
    public static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    /** The URI an outside app is given for a link the WebView does not load. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
