/*
 * Shows a swipeable pager of photos bundled as app assets, with a title and caption per photo
 * taken from three parallel string arrays, and lets the user toggle captions, share the current
 * photo or set it as wallpaper. The nested adapter builds one PhotoViewerFragment per asset path
 * and keeps weak references by position, so caption toggles can reach pages that are still alive.
 * A wallpaper request first passes a storage-permission check. It then either exports the asset to
 * the public Pictures directory and hands its MediaStore URI to an ATTACH_DATA chooser, or streams
 * the asset straight into WallpaperManager. While a pending flag is set, a receiver registered in
 * onCreate turns the WALLPAPER_CHANGED broadcast into a success toast, and caption visibility
 * survives recreation under the "CaptionState" bundle key.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery182549 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Shows a toast only while wallpaperPending is set, so wallpaper changes made elsewhere stay
     * silent; clearing the flag limits it to one toast per request.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
    /**
     * Set to 2 before each permission request so the rationale dialog's listener asks with the
     * same code that onRequestPermissionsResult checks.
     */
    private int storageRequestCode;
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to its fragment; weak references let the FragmentManager drop pages
         * freely, and entries are cleared rather than removed.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        /**
         * Clears the reference so the caption toggle loop in onOptionsItemSelected no longer
         * reaches a destroyed page.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakRef = fragmentRefs.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // The file array sets the page count, so the titles and captions arrays must be at
            // least as long or getItem indexes past their end.
            return getResources().getStringArray(R.array.Gallery182549_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] photos = resources.getStringArray(R.array.Gallery182549_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery182549_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery182549_photo_captions);
                if ((photos != null) && (photoTitles != null) && (photoCaptions != null)) {
                    // captionsVisible and captionHelper are read when the page is created, so a
                    // page built after a toggle starts in the current caption state.
                    return PhotoViewerFragment.newInstance("Gallery182549/gallery_5/" + photos[position], photoTitles[position], photoCaptions[position], captionsVisible, captionHelper);
                }
            }
            // Null only when resources are unavailable.
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment it already holds for this position or creates
            // one through getItem, which is why updatePhotoFragment can use this method as a
            // lookup.
            Object page = super.instantiateItem(container, position);
            if (page != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)page;
                WeakReference<Fragment> weakRef = fragmentRefs.get(position);
                if (weakRef != null)
                    weakRef.clear();
                fragmentRefs.put(Integer.valueOf(position), new WeakReference<Fragment>(fragment));
            }
            return page;
        }

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
    }
    PhotoPagerAdapter photoAdapter;
    PhotoViewPager photoPager;
    int initialIndex = -1;
    /**
     * Whether the captions menu item exists at all; captionsVisible is the current on/off state.
     */
    private boolean captionsEnabled;
    private boolean captionsVisible;
    private CaptionSettings captionHelper;
    private boolean shareEnabled;
    private final BroadcastReceiver wallpaperReceiver;
    private boolean wallpaperEnabled;
    /**
     * True between a wallpaper request and the WALLPAPER_CHANGED broadcast that confirms it; reset
     * on failure.
     */
    private boolean wallpaperPending;
    private boolean useIndexExtra;

    /**
     * Sets the wallpaper for the current page only once WRITE_EXTERNAL_STORAGE is granted. Without
     * the grant it either asks straight away or first shows a rationale dialog; the answer arrives
     * in onRequestPermissionsResult, which then calls setWallpaper.
     */
    private void checkStoragePermissionThenSetWallpaper() {
        this.storageRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 2);
                return;
            }else{
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button other than the positive one closes the rationale without
                        // asking again.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            ActivityCompat.requestPermissions(Gallery182549.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, storageRequestCode);
                    }
                });
            }
        }else{
            setWallpaper(photoPager.getCurrentItem());
        }
    }

    private void updatePhotoFragment(int position, boolean visible, boolean animate){
        // The bounds check absorbs the position + 1 passed from onPageScrolled on the last page,
        // as well as negative positions.
        if(position >= 0 && position <photoAdapter.getCount()){
            PhotoViewerFragment fragment = (PhotoViewerFragment)photoAdapter.instantiateItem(photoPager, position);
            if(fragment != null){
                    fragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    private Uri exportImageFile(int position, boolean asWallpaper){
        String assetPath;
        Uri fileUri = null;
        File file = null;
        assetPath = getPhotoAssetPath(position);
        if (assetPath== ""){
            return fileUri;
        }

        Uri assetUri = Uri.parse(assetPath);

        if(assetUri == null){
            return null;
        }

        String fileName = assetUri.getLastPathSegment();
        // The extension keeps its dot, e.g. ".png", so it can be appended directly to a base name.
        String extension= fileName.substring(fileName.lastIndexOf("."));
        if(asWallpaper){

            if ((fileName != null) && (!"".equals(fileName)))
            {
                extension= fileName.substring(fileName.lastIndexOf("."));
                fileName = "wallpaper";
            }else{

                fileName = "wallpaper";
                extension = ".jpg";
            }
        }else if ((fileName == null) || ("".equals(fileName))){
            fileName = "image";
            extension = ".jpg";
        }
        File directory;
        // From API 8 the platform supplies the public Pictures directory; older builds assemble
        // the same path from the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "ngaji yanbua");

        }else{
            directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"   + File.separator + "ngaji yanbua");
        }

        if (!directory.exists()){
            // mkdirs also creates any missing parent directories.
            directory.mkdirs();
        }

        String path = directory.getAbsolutePath();
        if (path != null) {
            path = uniqueFileUri(path, fileName, extension);
        }

        if (path != null){
            fileUri = Uri.parse(path);
            if (fileUri != null)
                file = new File(fileUri.getPath());
        }
        if (file != null) {
            try {
                copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
                // Asks the media scanner to index the new file so gallery apps and the MediaStore
                // lookup in getMediaStoreUri can find it.
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
            } catch (IOException e) {
                e.printStackTrace();
                // No partial copy is left to be offered; the caller then finds no MediaStore row.
                file.delete();
            }
        }
        return fileUri;
    }

    /**
     * Streams the asset into file through an 8 KB buffer until read returns -1. An IOException is
     * logged and rethrown so exportImageFile can delete the partial file, and both streams are
     * closed in finally.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File file) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int bytesRead = in.read(buffer);
                if (bytesRead == -1)
                    break;
                out.write(buffer, 0, bytesRead);
            }
        }catch (IOException e){
            e.printStackTrace();
            throw e;
        }finally{
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Finds the MediaStore row whose _data column equals the file's absolute path and returns its
     * content URI, e.g. id 42 gives EXTERNAL_CONTENT_URI/42. With no row but an existing file, it
     * inserts a row holding only the path and returns that URI; otherwise it returns null.
     */
    private static Uri getMediaStoreUri(Context context, File imageFile) {
        String imagePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ", new String[] { imagePath }, null);
        // The cursor is closed in finally even when the lookup returns early.
        try {
            if ((cursor != null) && (cursor.moveToFirst()))
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put("_data", imagePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }

    /**
     * Appends a counter until no file of that name exists: with wallpaper.jpg and wallpaper1.jpg
     * present, it returns .../wallpaper2.jpg. Only the name is chosen; no file is created.
     */
    private static String uniqueFileUri(String directory, String filename, String extension) {
        String name = filename + extension;
        File file = new File(directory, name);
        int tries = 0;
        while (file.exists()) {
            tries++;
            name = filename + tries + extension;
            file = new File(directory, name);
        }
        return "file://" + directory + File.separator + name;
    }

    /**
     * Both buttons get the same listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Copies the asset into the app's private files directory under the current time in
     * milliseconds plus the asset's extension, then shares it as a content URI with read
     * permission granted to the receiver. It returns null when sharing is off, position has no
     * asset, or any step throws, so the callers start nothing.
     */
    private Intent createShareIntent(int position) {
        if (this.shareEnabled) {
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("image/*");
            String assetPath = this.getPhotoAssetPath(position);
            if (assetPath != "") {
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), fileName);
                try (InputStream in = getAssets().open(assetPath);
                     FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int bytesRead = in.read(buffer, 0, 1024);
                        // A read of -1 at end of stream, or 0, ends the copy.
                        if (bytesRead <= 0)
                            break;
                        out.write(buffer, 0, bytesRead);
                    }
                    // The content URI uses the authority "<package>.provider", so the receiving
                    // app can read a file that lives in private storage.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra("android.intent.extra.STREAM", uri);
                    return shareIntent;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled share_using, or returns null whenever
     * createShareIntent does.
     */
    private Intent createShareChooser(int position) {
        if (this.shareEnabled) {
            Intent shareIntent = this.createShareIntent(position);
            if (shareIntent != null)
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Callers treat the returned empty string as "no photo" for an out-of-range index or an empty
     * array entry.
     */
    private String getPhotoAssetPath(int index){
        String[] photos = getResources().getStringArray(R.array.Gallery182549_photo_files);
        if ((index >= 0) && (index < photos.length) && (photos[index] != "")) {
            return "Gallery182549/gallery_5/" + photos[index];
        }
        return "";
    }

    /**
     * Does nothing when wallpaper is disabled. On Gingerbread and later, or when WallpaperSupport
     * reports a set-as chooser, it goes through setAsWallpaperViaIntent; otherwise it streams the
     * asset directly into WallpaperManager.
     */
    private void setWallpaper(int position){
        if(wallpaperEnabled){
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperSupport.supportsSetAsChooser())) {
                setAsWallpaperViaIntent(position);
                return;
            }
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != ""){
                try {
                    // Raised before setStream so the receiver recognises the resulting broadcast
                    // as this request's success.
                    wallpaperPending = true;
                    try (InputStream stream = getResources().getAssets().open(assetPath)) {
                        WallpaperManager.getInstance(this).setStream(stream);
                    }
                    getActivityTitleForAnalytics();
                    return;
                }catch (IOException e){
                    wallpaperPending = false;
                    // A duration of 1 is Toast.LENGTH_LONG.
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, 1).show();
                    return;
                }
            }
        }
    }

    /**
     * Exports the photo, resolves its MediaStore URI and offers an ATTACH_DATA "set as" chooser
     * with read and write grants. If no activity can take it, WallpaperSupport's fallback is
     * launched when one exists, and otherwise the asset is streamed into WallpaperManager.
     */
    private void setAsWallpaperViaIntent(int position){
        if(wallpaperEnabled) {
            String assetPath = this.getPhotoAssetPath(position);
            if (assetPath != "") {
                // wallpaperEnabled is true inside this branch, so the export always uses the
                // "wallpaper" base name.
                Uri fileUri = exportImageFile(position, wallpaperEnabled);
                Uri mediaStoreUri = getMediaStoreUri(this, new File(fileUri.getPath()));
                if (mediaStoreUri != null){
                    Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                    attachIntent.setDataAndType(mediaStoreUri, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen app start in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                        return;
                    } catch (ActivityNotFoundException ex) {
                        if (WallpaperSupport.hasWallpaperFallback()) {
                            WallpaperSupport.launchWallpaperFallback(this);
                            return;
                        }
                        try {
                            if (assetPath != ""){
                                try {
                                    wallpaperPending = true;
                                    try (InputStream stream = getResources().getAssets().open(assetPath)) {
                                        WallpaperManager.getInstance(this).setStream(stream);
                                    }
                                    getActivityTitleForAnalytics();
                                    return;
                                } catch (IOException e) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException nex) {
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    @Override
    public final void onPageScrollStateChanged(int state){}

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Applies the current caption state to the page at position and to the page after it; the
        // range check ignores a position past the end.
        this.updatePhotoFragment(position, this.captionsVisible, false);
        this.updatePhotoFragment(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position)
    {
        // Each page change clears the pager's stored last touch position.
        this.photoPager.lastTouchEventXY = null;
        // Reapplies the current caption state without animation, since the new page may have been
        // built before the last toggle.
        this.updatePhotoFragment(position, this.captionsVisible, false);
    }

    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Gallery182549_activity_title);
    }

    protected String getActivityTypeForAnalytics(){
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts; any other style id is
     * returned unchanged.
     */
    protected int getDetailOverridesResId(){
        int id  = super.getDetailOverridesResId();
        if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            id = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (id == R.style.DetailOverrides_UnpinnedNoImage)
            id = R.style.DetailOverrides_PinnedNoImage;
        return id;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity(){
        return true;
    }

    protected boolean isParentReachable(){
        return parentChecker.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled(){
        return true;
    }

    public void onBackPressed(){
        super.onBackPressed();
    }

    public boolean onContextItemSelected(MenuItem item){

        int index = this.photoPager.getCurrentItem();
        if(index != -1) {
            // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share;
            // group 2 is consumed without any action.
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);
                case 1:
                    if (this.wallpaperEnabled) {
                        checkStoragePermissionThenSetWallpaper();
                    }

                    return true;
                case 2:
                    return true;
                case 3:
                    if (this.shareEnabled) {
                        Intent chooserIntent = createShareChooser(index);
                        if (chooserIntent != null) {
                            startActivity(chooserIntent);
                        }
                    }

                    return true;
            }
        }else{
            return super.onContextItemSelected(item);
        }
    }
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery182549_activity_title);
        // After recreation the saved state wins, defaulting to true; on a fresh start captions
        // follow captionsEnabled.
        this.captionsVisible = (bundle != null ? bundle.getBoolean("CaptionState", true) : captionsEnabled);
        // Must be set before the adapter is attached, because getItem passes captionHelper to
        // every new page.
        captionHelper = CaptionSettings.fromContext(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered before any wallpaper call can run, so the success broadcast is always
        // received, and unregistered in onDestroy.
        registerReceiver(this.wallpaperReceiver, filter);
        photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = findViewById(R.id.pager);
        // Converts 16dp to pixels, e.g. 32 px at density 2.0.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics());
        photoPager.setPageMargin(margin);
        photoPager.setAdapter(this.photoAdapter);
        photoPager.setOnPageChangeListener(this);
        // The constructor leaves useIndexExtra false, so the "index_position" extra only picks the
        // starting page when that flag is turned on.
        if (this.useIndexExtra){
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                index = extras.getInt("index_position", -1);
            if (index != -1){
                photoPager.setCurrentItem(index, false);
            }
        }
        // Loads an ad into the layout's contentAdLayout view.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacementType.CONTENT);
    }

    /**
     * The group id of each entry encodes its action for onContextItemSelected; both entries use
     * item id 0.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (this.shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    /**
     * Removes the captions and wallpaper items when those features are off, then adds the share
     * item in code so it can be pinned to the action bar with its own icon.
     */
    public boolean onCreateOptionsMenu(Menu menu){

        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null){
            if (!this.captionsEnabled)
                menu.removeItem(R.id.captions);
            if (!this.wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }
        if (this.shareEnabled){
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null){
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            default:
                return super.onOptionsItemSelected(item);
            case R.id.set_as_wallpaper:
                checkStoragePermissionThenSetWallpaper();
                return true;
            case R.id.share:
                Intent chooserIntent = createShareChooser(photoPager.getCurrentItem());
                if (chooserIntent != null)
                    startActivity(chooserIntent);
                return true;
            case R.id.captions:
                // The current page animates the change; the loop then updates every other cached
                // page without animation and returns true once j reaches the page count.
                captionsVisible = (!captionsVisible);
                int currentPosition = this.photoPager.getCurrentItem();
                this.updatePhotoFragment(currentPosition, this.captionsVisible, true);
                for (int j = 0; ; j++)
                {
                    if (j >= this.photoAdapter.getCount())
                        return true;
                    Object cachedFragment = null;
                    WeakReference<Fragment> weakRef = this.photoAdapter.fragmentRefs.get(Integer.valueOf(j));
                    if (weakRef != null)
                        cachedFragment = weakRef.get();
                    PhotoViewerFragment fragment = (PhotoViewerFragment)cachedFragment;
                    if ((j != currentPosition) && (fragment != null))
                        fragment.setCaptionsVisible(this.captionsVisible, false);
                }
        }
    }

    public void onPause()
    {
        super.onPause();
    }

    /**
     * Only request code 2 is handled here; a cancelled request has an empty grantResults, so no
     * wallpaper is set.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            setWallpaper(this.photoPager.getCurrentItem());
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restored before super so the caption state is in place when the restored pages are
        // refreshed.
        if (savedInstanceState != null)
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Pairs with onCreate and onRestoreInstanceState, which read the same key.
     */
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if (outState != null)
            outState.putBoolean("CaptionState", this.captionsVisible);
    }

    public void onStart(){
        super.onStart();
    }

    public void onStop(){
        super.onStop();
    }

    public void onDestroy(){
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(this.wallpaperReceiver);
    }

    protected void setContentView(){
        // The layout must contain the pager and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    /**
     * Captions and sharing are on by default and wallpaper follows FeatureFlags. Captions start
     * visible exactly when they are enabled, and captionHelper stays null until onCreate.
     */
    public Gallery182549()
    {
        this.captionsEnabled = true;
        this.wallpaperEnabled = (!FeatureFlags.isWallpaperDisabled());
        this.shareEnabled = true;
        this.wallpaperReceiver = new WallpaperChangeReceiver();
        this.wallpaperPending = false;
        this.useIndexExtra = false;
        this.captionsVisible = this.captionsEnabled;
        this.captionHelper = null;
    }
}
