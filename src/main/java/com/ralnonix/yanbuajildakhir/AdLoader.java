/*
 * Asking for an ad only hides the container passed in, whatever the activity or placement, so
 * screens that call it never show ad space.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: ad services are not rebuilt here, so no ad is loaded or shown and
 * the ad container stays hidden.
 */
public class AdLoader {
    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacementType placement) {
        container.setVisibility(View.GONE);
    }
}
