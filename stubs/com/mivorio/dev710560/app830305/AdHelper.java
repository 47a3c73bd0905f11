// Stand-in for the ad service's content-ad helper: this build shows no ads.
package com.mivorio.dev710560.app830305;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a content ad into the layout; shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would restart the content ads; nothing to restart. */
    public static void restart() {
    }
}
