/*
 * Reads two grid layout settings from the app resources, so they can differ by device
 * configuration through resource qualifiers.
 */
package com.ralnonix.yanbuajildakhir;

import android.content.Context;

/**
 * Grid settings kept in the resources.
 */
public class ResourceUtils {
    public static boolean isColumnAdjustmentEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_adjustment_enabled);
    }

    /**
     * The width in pixels that the grid's columns together aim for.
     */
    public static int getDesiredGridWidth(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current screen
        // density.
        return context.getResources().getDimensionPixelSize(R.dimen.desired_grid_width);
    }
}
