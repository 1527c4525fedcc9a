/*
 * Starts Dashboard_000 on a fixed phone screen and checks its grid of tiles. There must be one
 * tile per entry of activity_000_classes, each with the matching title, and a tap must start the
 * listed class. The tests also check the column count for each screen width and that the adapter
 * is released on destroy. A last test checks how ActivityUtils reads the app bar layout from an
 * activity's theme.
 */
package com.ralnonix.yanbuajildakhir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DashboardTest {

    /**
     * setup runs create through resume, and idling the main looper lets the grid lay out its
     * children before the tests count them.
     */
    private ActivityController<Dashboard_000> start() {
        ActivityController<Dashboard_000> controller = Robolectric.buildActivity(Dashboard_000.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void showsOneTitledTilePerClass() {
        Dashboard_000 dashboard = start().get();
        RecyclerView grid = dashboard.findViewById(R.id.grid);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        // The resource arrays define three tiles, and every tile must be laid out as a child of
        // the grid.
        assertEquals(3, classes.length);
        assertEquals(classes.length, grid.getChildCount());
        for (int i = 0; i < classes.length; i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.title);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals("Yanbu'a Jilid Akhir", dashboard.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tappingTileOpensItsClass() {
        Dashboard_000 dashboard = start().get();
        RecyclerView grid = dashboard.findViewById(R.id.grid);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // Setting a non-zero index before each tap shows that the tap resets
            // DashboardState.itemIndex to 0.
            DashboardState.itemIndex = 5;
            grid.getChildAt(i).performClick();
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
            assertEquals(0, DashboardState.itemIndex);
        }
    }

    @Test
    public void tapWhileTheAdapterUpdatesOpensNothing() {
        Dashboard_000 dashboard = start().get();
        RecyclerView grid = dashboard.findViewById(R.id.grid);
        // notifyDataSetChanged with no layout pass afterwards leaves the children's adapter
        // positions unknown, so the click must be ignored.
        grid.getAdapter().notifyDataSetChanged();
        grid.getChildAt(0).performClick();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void phoneGridKeepsFourColumnsAndDetachedGridDropsAdapter() {
        ActivityController<Dashboard_000> controller = start();
        RecyclerView grid = controller.get().findViewById(R.id.grid);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Destroying the activity must detach the adapter, so the grid keeps no reference to it.
        controller.pause().stop().destroy();
        assertNull(grid.getAdapter());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void wideGridTakesColumnsNearestDesiredWidth() {
        // 720dp desired over 4 columns is 180dp; 1280dp holds 7 columns of about 182dp.
        RecyclerView grid = start().get().findViewById(R.id.grid);
        assertEquals(7, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void appBarLayoutComesFromTheTargetTheme() {
        Dashboard_000 dashboard = start().get();
        // resolveActivity finds the activity by class name; a name with no matching activity gives
        // a layout id of 0.
        assertEquals(R.layout.standard_app_bar_no_image, ActivityUtils.getLayoutId(
                ActivityUtils.resolveActivity(dashboard, Dashboard_000.class.getName()), R.attr.app_bar_layout));
        assertEquals(0, ActivityUtils.getLayoutId(
                ActivityUtils.resolveActivity(dashboard, "com.ralnonix.yanbuajildakhir.Missing"), R.attr.app_bar_layout));
    }
}
