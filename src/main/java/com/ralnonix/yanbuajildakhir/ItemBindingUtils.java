/*
 * Implementations cast the binding to the layout type they expect, as DefaultItemBindingUtils
 * does.
 */
package com.ralnonix.yanbuajildakhir;

import android.databinding.ViewDataBinding;

/**
 * Fills a dashboard item's binding with its title and picture.
 */
public interface ItemBindingUtils {
    void bind(ViewDataBinding binding, String title);
}
