package com.mivorio.dev804224.app974047;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app ships without an ad network, so no ad is requested and
 * the ad layout is left empty.
 */
final class AdBanner {
    private AdBanner() {
    }

    /**
     * Removes any views already in the layout, so it stays empty; a null layout is skipped and
     * nothing is requested.
     */
    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /**
     * Has no body, so calling it changes nothing.
     */
    static void refresh() {
    }
}
