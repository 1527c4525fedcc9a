/*
 * Opens each gallery by clicking its dashboard tile, then checks its pager, menus and storage
 * handling under Robolectric. Every test starts from openFromDashboard, which builds the gallery
 * activity from the intent the dashboard started. The tests share the controller and activity
 * fields with helpers that find the visible pager page, fire toolbar or long-press menu items, and
 * unwrap the chooser intents the gallery starts. Started activities, dialogs, toasts and content
 * inserts are read back from Robolectric shadows, and the started-activity queue is consumed in
 * the order the gallery produced it. After each test, Glide and the FileProvider path cache are
 * reset so the next test's app starts fresh.
 */
package com.ralnonix.yanbuajildakhir;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The three galleries, each opened by its dashboard tile, run the same checks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryTest {
    /**
     * Each row holds the dashboard tile index, the resource ids of that gallery's title and
     * caption arrays, and the asset path of its first photo, which share and save copies must
     * match byte for byte.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "tile {0}")
    public static List<Object[]> galleries() {
        return Arrays.asList(
                new Object[] { 0, R.array.Gallery182549_photo_titles, R.array.Gallery182549_photo_captions, "Gallery182549/gallery_5/photo_1.jpg" },
                new Object[] { 1, R.array.Gallery186471_photo_titles, R.array.Gallery186471_photo_captions, "Gallery186471/gallery_4/photo_1.jpg" },
                new Object[] { 2, R.array.Gallery189651_photo_titles, R.array.Gallery189651_photo_captions, "Gallery189651/gallery_3/photo_1.jpg" });
    }

    private final int tile;
    private final int titles;
    private final int captions;
    private final String firstPhoto;
    /**
     * Kept so that tests can recreate the activity or drive it through pause, stop and destroy;
     * after recreate, gallery must be reassigned from controller.get().
     */
    private ActivityController<AndromoActivity> controller;
    private AndromoActivity gallery;

    public GalleryTest(int tile, int titles, int captions, String firstPhoto) {
        this.tile = tile;
        this.titles = titles;
        this.captions = captions;
        this.firstPhoto = firstPhoto;
    }

    /**
     * The grid child index is used as the tile position, which holds only while the freshly set up
     * grid is unscrolled and all three tiles are laid out on the fixed 360x640dp screen.
     */
    @Before
    @SuppressWarnings("unchecked")
    public void openFromDashboard() throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        ((RecyclerView) dashboard.findViewById(R.id.grid)).getChildAt(tile).performClick();
        // getNextStartedActivity removes the intent from the queue; its component names the
        // gallery class that the tile opens.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // Building with the same intent hands the gallery whatever extras the dashboard put on it,
        // and setup() runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity((Class<AndromoActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        gallery = controller.get();
        // Work the gallery posted during setup, such as pager layout, runs here before any test
        // looks at pages.
        idle();
        // The MediaStore that this code was written for takes a _data column; Robolectric's SDK 35
        // stand-in refuses it, so inserts are only recorded.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    /** Glide 3 and FileProvider keep state per class loader, but each test has its own app. */
    @After
    public void tearDownGlideAndFileProvider() throws Exception {
        // tearDown is private and static, so it is made accessible and invoked with a null
        // receiver.
        Method tearDown = com.bumptech.glide.Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        // Clearing the authority-to-paths cache makes the next FileProvider lookup build its roots
        // again from the new app's directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Runs every task that is due on the paused main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PhotoViewPager pager() {
        return gallery.findViewById(R.id.pager);
    }

    /**
     * ViewPager lays page n out at left = n * (width + page margin), so the child at that offset
     * is the current page whatever its child index; for example, with a 720 px pager and no
     * margin, item 1 sits at left 720. Returns null if that page has not been laid out.
     */
    private View currentPage() {
        PhotoViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * (pager.getWidth() + pager.getPageMargin())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Fires the toolbar menu item as if it were tapped; an id that is not in the menu does
     * nothing.
     */
    private void optionsItem(int id) {
        ((Toolbar) gallery.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * The long-click must be consumed, and the dialog it opens is expected to be a framework
     * AlertDialog with a list. Every row whose label equals the string is clicked, and a label
     * that is not there clicks nothing and fails no assertion.
     */
    private void contextItem(int title) {
        assertTrue(currentPage().performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(gallery.getString(title))) {
                items.performItemClick(null, i, i);
            }
        }
    }

    /**
     * The folder in the public Pictures directory where the wallpaper copies are expected.
     */
    private static File pictures() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ngaji yanbua");
    }

    private byte[] photoBytes() throws Exception {
        return gallery.getAssets().open(firstPhoto).readAllBytes();
    }

    /** The next started activity is a chooser; returns the intent it offers. */
    private Intent chosen(String action) {
        // Each call consumes one started intent, so two choosers are read in the order they were
        // started; if nothing was started, the next line throws.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, offered.getAction());
        return offered;
    }

    /**
     * Checks the newest recorded insert only. Because the media provider was unregistered in
     * setup, inserts are recorded but not executed, so the Uri handed to ATTACH_DATA can only be
     * compared by authority.
     */
    private void assertSetAsOffered(String savedName) throws Exception {
        Intent setAs = chosen(Intent.ACTION_ATTACH_DATA);
        File saved = new File(pictures(), savedName);
        assertArrayEquals(photoBytes(), Files.readAllBytes(saved.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(gallery.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(saved.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(), setAs.getData().getAuthority());
    }

    @Test
    public void showsPhotoTitleAndCaptionSwipesAndOffersUpToDashboard() throws Exception {
        String[] titleTexts = gallery.getResources().getStringArray(titles);
        View page = currentPage();
        ImageView photo = page.findViewById(R.id.photo);
        // Glide decodes off the main thread: each pass sleeps 20 ms of real time for the worker,
        // then advances the paused looper 20 ms so the result is delivered, giving up after about
        // 5 s.
        for (int i = 0; i < 250 && photo.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNotNull(photo.getDrawable());
        assertEquals(titleTexts[0], text(page, R.id.title));
        assertEquals(gallery.getResources().getStringArray(captions)[0], text(page, R.id.caption));

        PhotoViewPager pager = pager();
        // The drag moves the content left by 0.6 of a page width, well past halfway, so on release
        // the pager settles on page 1 rather than snapping back.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(titleTexts[1], text(currentPage(), R.id.title));

        // The up arrow must be shown, and its target resolves to the dashboard, so up navigation
        // returns to the screen that opened the gallery.
        assertTrue((gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(Dashboard_000.class.getName(), gallery.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void captionsToggleOnCachedPagesAndSurviveRecreation() {
        // Hiding captions must reach every page the pager holds, including the offscreen ones it
        // keeps cached, not just the visible one.
        optionsItem(R.id.captions);
        for (int i = 0; i < pager().getChildCount(); i++) {
            assertEquals(View.GONE, pager().getChildAt(i).findViewById(R.id.caption).getVisibility());
        }
        // After recreation the caption setting must come back hidden, and toggling again must show
        // it on the new current page.
        controller.recreate();
        gallery = controller.get();
        idle();
        assertEquals(View.GONE, currentPage().findViewById(R.id.caption).getVisibility());
        optionsItem(R.id.captions);
        assertEquals(View.VISIBLE, currentPage().findViewById(R.id.caption).getVisibility());
    }

    @Test
    public void sharesCopyOfCurrentPhotoFromOptionsAndContextMenu() throws Exception {
        // Both routes start a chooser, so two are queued, and the loop consumes them in that
        // order.
        optionsItem(R.id.share);
        contextItem(R.string.photo_context_menu_share);
        for (int i = 0; i < 2; i++) {
            Uri shared = chosen(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
            // The shared Uri must come from the app's own FileProvider authority, and reading it
            // through the resolver must give the photo's exact bytes.
            assertEquals(gallery.getPackageName() + ".provider", shared.getAuthority());
            assertArrayEquals(photoBytes(), gallery.getContentResolver().openInputStream(shared).readAllBytes());
        }
    }

    @Test
    public void shareWhoseCopyFailsStartsNothing() throws Exception {
        File files = gallery.getFilesDir();
        // Replacing the empty files directory with a plain file makes any copy into it fail, so
        // neither share route may start a chooser.
        assertTrue(files.delete() && files.createNewFile());
        optionsItem(R.id.share);
        contextItem(R.string.photo_context_menu_share);
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void wallpaperAsksForStorageThenSavesPhotoAndOffersSetAs() throws Exception {
        optionsItem(R.id.set_as_wallpaper);
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        // Robolectric records the request and also starts the permission-request activity; nothing
        // else, such as a chooser, may have started yet.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        shadowOf(gallery.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Robolectric answers no permission request on its own, so the grant is applied and then
        // the result callback is called directly.
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertSetAsOffered("wallpaper.jpg");
    }

    @Test
    public void storageRationaleAsksOnlyAfterOk() {
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // The first pass checks that nothing was requested at the start; the second checks that
        // the negative button requested nothing. Only the positive button may lead to the request
        // asserted after the loop.
        for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
            assertNull(shadowOf(gallery).getLastRequestedPermission());
            optionsItem(R.id.set_as_wallpaper);
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idle();
        }
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void wallpaperCopyTakesFirstFreeName() throws Exception {
        pictures().mkdirs();
        new File(pictures(), "wallpaper.jpg").createNewFile();
        new File(pictures(), "wallpaper2.jpg").createNewFile();
        // Granting up front skips the permission request, so both menu routes save straight away.
        shadowOf(gallery.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        contextItem(R.string.photo_context_menu_wallpaper);
        assertSetAsOffered("wallpaper1.jpg");
        optionsItem(R.id.set_as_wallpaper);
        assertSetAsOffered("wallpaper3.jpg");
    }

    @Test
    public void withoutSetAsAppWallpaperIsWrittenDirectlyAndChangeIsToasted() {
        shadowOf(gallery.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With activity checking on, no installed activity handles ATTACH_DATA, and the gallery is
        // expected to set the system wallpaper itself through WallpaperManager.
        shadowOf(gallery.getApplication()).checkActivities(true);
        optionsItem(R.id.set_as_wallpaper);
        assertNotNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The success toast must wait for the wallpaper-changed broadcast rather than appear when
        // the bitmap is written.
        assertNull(ShadowToast.getLatestToast());
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

        // Destroying the gallery must unregister its receiver, or it would outlive the activity.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(gallery.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_WALLPAPER_CHANGED)).isEmpty());
    }
}
