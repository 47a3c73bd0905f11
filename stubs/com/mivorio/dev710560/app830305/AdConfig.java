// Stand-in for the ad service's settings: where banners go, and whether an overlay may show.
package com.mivorio.dev710560.app830305;

import android.app.Activity;

public final class AdConfig {
    private AdConfig() {
    }

    /** Where a banner is placed. */
    public interface AdPosition {
        int TOP = 0;
        int BOTTOM = 1;
        int CONTENT = 2;
    }

    public static final class OverlayHelper {
        private OverlayHelper() {
        }

        /** No ads are shown, so no overlay banner may show. */
        public static boolean canShow(Activity activity) {
            return false;
        }
    }
}
