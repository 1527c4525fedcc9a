/*
 * AspectRatioAdapter calls it with the tapped view and that item's holder.
 */
package com.ralnonix.yanbuajildakhir;

import android.view.View;

/**
 * Told of a tap on an item of a dashboard grid.
 */
public interface ItemClickListener {
    void onItemClick(View view, BindableViewHolder holder);
}
