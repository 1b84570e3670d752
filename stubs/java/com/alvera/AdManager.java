/*
 * Loads no ad; a null container is skipped, and refresh does nothing.
 */
package com.alvera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad network, which can't be had here: no ad shows. The banner's container is hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, ViewGroup container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
