/*
 * Configures a dashboard screen for the base DashboardActivity and turns taps on its grid items
 * into navigation. The base class gets its layout, decoration, ad, toolbar and analytics settings
 * from the fixed-value overrides here. This class implements ItemClickListener itself and passes
 * itself to the adapter. A click is resolved by adapter position against the activity_000_classes
 * string array. When shared-element transitions are on, transition names are first set on the
 * tapped item's views and paired with names chosen from the target activity's app bar layout.
 * After navigating, the static DashboardState fields are reset.
 */
package com.ralnonix.yanbuajildakhir;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnonix.yanbuajildakhir.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ActivityConfig {
    /**
     * Because this is true, isParentReachable returns false without consulting navigationHelper.
     */
    private static final boolean rootDashboard = true;
    /**
     * Static, so the one instance created lazily by getItemBindingUtils is shared by every
     * instance of this activity.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing instance of this dashboard in
     * the task are closed instead of a new copy being stacked on top.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void unbindDrawables(View view) {
        if (view == null) return;
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected AspectRatioAdapter createAdapter() {
        return new AspectRatioAdapter(this, this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    /**
     * Class.cast throws ClassCastException when the binding is not an ItemBinding, and passes null
     * through unchanged.
     */
    public ItemBinding getBinding(ViewDataBinding binding) {
        return ItemBinding.class.cast(binding);
    }

    /**
     * Reads from the given context's resources, while getParentClassNamesArray reads the same
     * array through this activity; both return the list that onItemClick indexes by position.
     */
    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public Class<ItemBinding> getItemBindingClass() {
        return ItemBinding.class;
    }

    /**
     * Created on the first call; later calls from any instance return the same object.
     */
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    /**
     * Short-circuits on isRootDashboard, which is always true here, so the result is false and
     * navigationHelper is never asked.
     */
    @Override
    protected boolean isParentReachable() {
        return !isRootDashboard() && navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    /**
     * Position indexes the classes array. Positions outside it, such as NO_POSITION (-1) while the
     * adapter updates, open nothing and leave the dashboard state unchanged.
     */
    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
        // Reread on each click so the position maps to the current resource array; for example,
        // position 2 navigates to the third class name.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        if (position >= 0 && position < classNames.length) {
            String className = classNames[position];
            if (sharedElementsEnabled) {
                // Pick shared element names from the app bar layout of the target activity
                boolean noImage = true;
                boolean collapsing;
                // The switch has four outcomes. Collapsing without an image gives collapsing and
                // noImage. Collapsing with an image gives collapsing only. Standard without an
                // image gives noImage only. Any other layout id gives neither.
                switch (ActivityUtils.getLayoutId(ActivityUtils.resolveActivity(this, className), R.attr.app_bar_layout)) {
                    case R.layout.collapsing_app_bar_no_image:
                        collapsing = true;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        collapsing = true;
                        noImage = false;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        collapsing = false;
                        break;
                    default:
                        collapsing = false;
                        noImage = false;
                        break;
                }
                ItemBinding itemBinding = (ItemBinding) binding;
                ConstraintLayout itemRoot = itemBinding.rootLayout;
                if (itemRoot != null) {
                    // Suffixing the item id gives each item its own name, so id 7 yields
                    // item_root_7 and names never clash between grid cells.
                    ViewCompat.setTransitionName(itemRoot, "item_root_" + id);
                }
                ImageView itemImage = itemBinding.image;
                if (itemImage != null) {
                    ViewCompat.setTransitionName(itemImage, "item_image_" + id);
                }
                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);
                List<Pair> pairList = new ArrayList<Pair>(8);
                if (itemImage != null) {
                    // The image is paired with activity_image only if the target layout has an
                    // image and the item's drawable is not a plain ColorDrawable; a color
                    // placeholder or an image-less target pairs it with app_bar_layout instead.
                    pairList.add(Pair.create(itemImage, !(itemImage.getDrawable() instanceof ColorDrawable) && !noImage ? "activity_image" : "app_bar_layout"));
                }
                TextView titleView = itemBinding.title;
                if (titleView != null) {
                    ViewCompat.setTransitionName(titleView, "item_title_" + id);
                    // The title is paired with the target's collapsing_toolbar when its app bar
                    // collapses, and with toolbar otherwise.
                    pairList.add(Pair.create(titleView, collapsing ? "collapsing_toolbar" : "toolbar"));
                }
                pairList.add(Pair.create(statusBar, "android:status:background"));
                pairList.add(Pair.create(navigationBar, "android:navigation:background"));
                pairList.add(Pair.create(toolbar, "toolbar"));
                pairList.toArray(new Pair[pairList.size()]);
            }
            // Navigation runs whether or not shared elements are enabled, but only for an in-range
            // position; DashboardState is reset after it.
            NavigationUtils.navigate(this, className);
            DashboardState.transitionEnabled = false;
            DashboardState.itemIndex = 0;
        }
    }

    /**
     * Forwards the holder's adapter position, item id and binding to the position-based overload,
     * which range-checks the position.
     */
    @Override
    public void onItemClick(View view, BindableViewHolder viewHolder) {
        onItemClick(view, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
    }

    /**
     * Inflates the vertical material dashboard layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
