/*
 * Default binder for dashboard items; it casts the binding to ItemBinding, so only items made from
 * that layout may be passed in.
 */
package com.ralnonix.yanbuajildakhir;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;

import com.ralnonix.yanbuajildakhir.databinding.ItemBinding;

/**
 * Binds an ItemBinding: the title, and a plain colour where the item has no picture.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bind(ViewDataBinding binding, String title) {
        ItemBinding itemBinding = (ItemBinding) binding;
        itemBinding.title.setText(title);
        // The colour is set on every bind, whatever the item, and no picture is loaded.
        itemBinding.image.setImageDrawable(new ColorDrawable(
                ContextCompat.getColor(itemBinding.image.getContext(), R.color.item_no_image)));
    }
}
