/*
 * A RecyclerView that drops its adapter when removed from a window. After the normal detach work,
 * swapAdapter with null and true removes and recycles the current item views, so the view no
 * longer holds the adapter.
 */
package com.ralnonix.yanbuajildakhir;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release the adapter once detached
        swapAdapter(null, true);
    }
}
