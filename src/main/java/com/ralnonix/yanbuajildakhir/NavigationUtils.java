/*
 * Starts an activity of this app by its fully qualified class name, passing no extras.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the activities that the dashboards name by class.
 */
public class NavigationUtils {
    public static void navigate(Activity from, String className) {
        from.startActivity(new Intent().setClassName(from, className));
    }
}
