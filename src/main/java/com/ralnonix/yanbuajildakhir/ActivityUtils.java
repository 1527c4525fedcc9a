/*
 * Turns a class name into the manifest's entry for that activity, then reads a layout reference
 * from that activity's own theme. A null from resolveActivity passes straight into getLayoutId,
 * which answers 0 for it, so callers can chain the two calls without their own check.
 */
package com.ralnonix.yanbuajildakhir;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Looks up the activities that the dashboards open, by class name.
 */
public class ActivityUtils {

    /**
     * The manifest's entry for the named activity, or null when the manifest has none.
     */
    public static ActivityInfo resolveActivity(Context context, String className) {
        try {
            // The ComponentName pairs this app's package with the class name, and flags 0 ask for
            // no extra metadata.
            return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The layout that the activity's theme gives for a reference attribute, or 0 when the
     * activity is unknown or its theme leaves the attribute unset.
     */
    public static int getLayoutId(ActivityInfo activity, int attrResId) {
        if (activity == null) return 0;
        // A new theme built from the application's resources, so the caller's theme plays no part
        // in the lookup; this needs AndromoApplication.onCreate to have run first.
        Resources.Theme theme = AndromoApplication.getInstance().getResources().newTheme();
        theme.applyStyle(activity.getThemeResource(), true);
        TypedArray values = theme.obtainStyledAttributes(new int[] { attrResId });
        // Index 0 because exactly one attribute was asked for; the default 0 comes back when the
        // theme has no resource for it.
        int layoutId = values.getResourceId(0, 0);
        // The TypedArray must be recycled once read.
        values.recycle();
        return layoutId;
    }
}
