// Stand-in for the ad service: this build shows no ads, so every call leaves the layout empty.
package com.mivorio.dev710560.app830305;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load a banner into the layout; shows nothing. */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /** Would load a banner into the layout at an AdConfig.AdPosition; shows nothing. */
    public static void loadAd(Activity activity, LinearLayout layout, int position) {
    }

    /** Would resume the banners after a pause; nothing to resume. */
    public static void resume() {
    }
}
