/*
 * Feeds the dashboard grid: the title array sets the item count and each position's text, and the
 * binder from the hosting activity fills each item. Each view is made once per holder, with its
 * picture ratio and click listener attached, and is afterwards only bound again with another title
 * as the grid scrolls.
 */
package com.ralnonix.yanbuajildakhir;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnonix.yanbuajildakhir.databinding.ItemBinding;

/**
 * The dashboard's items, one per title, each picture shown at the given width:height ratio
 * (for example "16:9"). A tap is reported to the listener with the item's holder.
 */
public class AspectRatioAdapter extends RecyclerView.Adapter<BindableViewHolder> {
    private final ItemBindingUtils itemBindingUtils;
    private final ItemClickListener listener;
    private final String aspectRatio;
    private final String[] titles;

    public AspectRatioAdapter(Context context, ItemClickListener listener, String aspectRatio) {
        // The context must be an activity that implements ActivityConfig, or this cast throws
        // ClassCastException.
        this.itemBindingUtils = ((ActivityConfig) context).getItemBindingUtils();
        this.listener = listener;
        this.aspectRatio = aspectRatio;
        this.titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Ids stay the positions, so each item's transition names differ.
        setHasStableIds(true);
    }

    @Override
    public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each new view gets the ratio on its picture's ConstraintLayout params, so with "16:9" a
        // picture 320 px wide becomes 180 px tall.
        ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        ((ConstraintLayout.LayoutParams) binding.image.getLayoutParams()).dimensionRatio = aspectRatio;
        final BindableViewHolder holder = new BindableViewHolder(binding);
        // The listener is attached once per holder, not on each bind, and passes the holder itself
        // so the receiver can read the item's current position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BindableViewHolder holder, int position) {
        // position runs from 0 to titles.length - 1, as getItemCount() reports.
        itemBindingUtils.bind(holder.binding, titles[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
