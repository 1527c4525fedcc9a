/*
 * Keeps an item's data binding next to its root view, so an adapter's binder reaches the item's
 * views through the binding instead of looking them up again.
 */
package com.ralnonix.yanbuajildakhir;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds an item view together with its data binding.
 */
public class BindableViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public BindableViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
