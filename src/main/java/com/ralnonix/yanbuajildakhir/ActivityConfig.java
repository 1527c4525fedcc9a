/*
 * Lets a dashboard's grid ask its hosting activity for the class names its items open and for the
 * binder that fills each item.
 */
package com.ralnonix.yanbuajildakhir;

import android.content.Context;

/**
 * What a dashboard tells its grid: the classes its items open and how an item is bound.
 */
public interface ActivityConfig {
    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
