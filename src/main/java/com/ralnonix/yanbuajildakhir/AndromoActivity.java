/*
 * Every screen's onCreate runs in a fixed order that subclasses rely on: the detail style goes
 * onto the theme before super.onCreate, the subclass's setContentView() then inflates its layout,
 * and only after that is the toolbar looked up and made the action bar. Subclasses answer the
 * abstract questions, and isParentReachable() alone decides whether the Up arrow shows;
 * NavigationHelper offers one way to answer it.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of every screen. onCreate applies the detail style, lets the subclass set its layout
 * through setContentView(), and sets up the toolbar with Up navigation when the parent is
 * reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    /** Shared element transitions exist from Lollipop on. */
    protected boolean sharedElementsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Answers whether the parent screen can be reached by Up navigation.
     */
    public static class NavigationHelper {
        /**
         * The "material" style navigates Up to the parent that the manifest names for the
         * activity.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // Any other style, or an activity with no parent entry in the manifest, answers false.
            return "material".equals(style) && NavUtils.getParentActivityName(activity) != null;
        }
    }

    /**
     * Must set a layout; onCreate looks up R.id.toolbar in it right after this call, and a layout
     * without one simply gets no toolbar set up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The style laid over the theme for detail screens; subclasses may return another.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * Called when ads are to be loaded late. Subclasses load their ads again here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The override goes onto the theme before super.onCreate and before any view is inflated,
        // so everything inflated afterwards takes its values.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = findViewById(R.id.toolbar);
        // Both a toolbar in the layout and isToolbarEnabled() are needed; otherwise the screen
        // keeps whatever action bar its theme gives.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar() has a value here because setSupportActionBar just ran.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    public void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }
}
