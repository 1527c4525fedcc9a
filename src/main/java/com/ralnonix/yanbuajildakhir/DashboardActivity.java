/*
 * Adds the grid to the base screen's onCreate: once the subclass's layout is in place, it finds
 * R.id.grid and gives it a column layout manager and the subclass's adapter. The many abstract
 * getters describe background, decoration, spans, ads and sharing for subclasses; this code itself
 * reads only getLayoutColumns() and createAdapter().
 */
package com.ralnonix.yanbuajildakhir;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the dashboards: a grid of the items that createAdapter() builds, laid out in the column
 * count that ColumnGridLayoutManager picks from getLayoutColumns().
 */
public abstract class DashboardActivity extends AndromoActivity {

    protected abstract RecyclerView.Adapter<BindableViewHolder> createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must come first, because it runs setContentView(); before that there is
        // no grid to find.
        super.onCreate(savedInstanceState);
        // The layout must hold a RecyclerView with id grid, or the next line throws
        // NullPointerException.
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
        // createAdapter() runs once per onCreate, so a recreated activity gets a fresh adapter.
        grid.setAdapter(createAdapter());
    }
}
