/*
 * Shows a swipeable pager of bundled photo assets, with a title and caption for each page taken
 * from parallel string arrays, and lets the user toggle captions, share the current photo or set
 * it as wallpaper. PhotoPagerAdapter builds one PhotoViewerFragment per asset and keeps weak
 * references to live pages, so caption toggles can reach them. Sharing copies the asset into the
 * app's files folder and sends it through a file provider. Setting wallpaper first passes a
 * storage permission check. It then either exports the asset to Pictures and offers it to an
 * ATTACH_DATA chooser, or streams it straight into WallpaperManager. The captionsVisible flag
 * survives recreation under "CaptionState", and wallpaperPending links a direct wallpaper set to
 * the success toast shown by the broadcast receiver.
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
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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

/**
 * Serves as its own page change listener, so caption visibility is pushed to pages as they scroll
 * into view or become selected.
 */
public class Gallery186471 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static and shared by every instance of this activity; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Both are assigned in onCreate, and the menu, permission and page callbacks that read them
     * rely on onCreate having run first.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;
    private boolean hasIndexExtra = false;
    /**
     * Read once at construction from the feature flag; it gates the wallpaper menu item, the
     * context menu entry and both wallpaper paths.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * The same instance must be passed to registerReceiver in onCreate and to unregisterReceiver
     * in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager set and cleared on failure; while it is true, the
     * next WALLPAPER_CHANGED broadcast shows the success toast and clears it.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in declaration order, so captionsEnabled already holds true when this
     * copies it.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Stays null until onCreate fills it, which happens before the adapter is attached, so every
     * page built by getItem receives the loaded settings.
     */
    private CaptionSettings captionSettings = null;

    /**
     * A state pager adapter can destroy and re-create fragments as pages leave and re-enter the
     * window, so pages holds only weak references to the latest fragment at each position.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position; entries are never removed, so a value may be a cleared reference
         * whose get returns null.
         */
        Map<Integer, WeakReference<Fragment>> pages = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Resources resources = getResources();
            if (resources != null) {
                String[] assetFiles = resources.getStringArray(R.array.Gallery186471_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery186471_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery186471_photo_captions);
                if (assetFiles != null && photoTitles != null && photoCaptions != null) {
                    // Same prefix as getPhotoAssetPath, so index 2 with file name b.jpg gives
                    // Gallery186471/gallery_4/b.jpg in both places.
                    String url = "Gallery186471/gallery_4/" + assetFiles[i];
                    String title = photoTitles[i];
                    String caption = photoCaptions[i];
                    // Passes the caption flag as it stands now, so pages created after a toggle
                    // already match it.
                    return PhotoViewerFragment.newInstance(url, title, caption, captionsVisible, captionSettings);
                }
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                WeakReference weakReference = pages.get(position);
                if (weakReference != null) {
                    // Clears the previous reference before replacing it, so the map never points
                    // at a replaced fragment.
                    weakReference.clear();
                }
                pages.put(position, new WeakReference(fragment));
            }
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Calls the superclass first so the fragment is removed, then clears the weak
            // reference while leaving the map entry in place.
            super.destroyItem(container, position, object);
            WeakReference weakReference = pages.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public int getCount() {
            // Reads the files array on each call; this count bounds updateFragmentCaption and the
            // options menu loop.
            return getResources().getStringArray(R.array.Gallery186471_photo_files).length;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery186471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int res = super.getDetailOverridesResId();
        if (res == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (res == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return res;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = this.pager.getCurrentItem();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        // Either sets the current page as wallpaper at once or starts the
                        // permission flow that finishes in onRequestPermissionsResult.
                        ensureStoragePermission();
                        break;
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (this.shareEnabled) {
                        // Returns null when the asset copy fails; nothing is launched then, but
                        // the item still counts as handled.
                        Intent intent = createShareChooser(index);
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: captionsVisible and captionSettings are set before the adapter is
        // attached, so the first pages are built with them.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery186471_activity_title);
        // A saved bundle without the key falls back to true, while a fresh start uses
        // captionsEnabled.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabled;
        this.captionSettings = CaptionSettings.fromContext(this);
        // Listens for the system wallpaper change broadcast that WallpaperChangeReceiver turns
        // into a success toast.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(this.wallpaperChangeReceiver, intentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = findViewById(R.id.pager);
        // 16 dp between pages, so a density of 2.0 gives 32 px, truncated by the cast.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        // A position of -1 marks a missing "index_position" extra; a valid one jumps to that page
        // without a smooth scroll.
        if (this.hasIndexExtra) {
            Bundle extras = getIntent().getExtras();
            int position = -1;
            if (extras != null) {
                position = extras.getInt("index_position", -1);
            }
            if (position != -1) {
                this.pager.setCurrentItem(position, false);
            }
        }
        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacementType.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the full menu, then removes items for disabled features.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            // Always shown as an action, keeping share in the toolbar instead of the overflow.
            MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Calls the superclass first, then reloads the content ad into the same layout slot.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacementType.CONTENT);
    }


    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate, pairing the two lifecycle calls.
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Captions toggles visibility, set_as_wallpaper starts the permission check, and share
        // starts the chooser for the current page.
        int itemId = item.getItemId();
        if (itemId != R.id.captions) {
            switch (itemId) {
                case R.id.set_as_wallpaper:
                    ensureStoragePermission();
                    return true;
                case R.id.share:
                    Intent intent = createShareChooser(pager.getCurrentItem());
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } else {
            // Flips the flag and then applies it to pages. The current page is recreated with the
            // new state, while other live pages are updated without recreation.
            this.captionsVisible = !this.captionsVisible;
            int currentItemIndex = pager.getCurrentItem();
            // Goes through instantiateItem, so the current page's fragment is fetched or created
            // even when its weak reference is gone.
            updateFragmentCaption(currentItemIndex, captionsVisible, true);
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PhotoViewerFragment fragment = null;
                // Skips positions that were never instantiated or whose fragment has been
                // collected; those pages get the flag later from getItem or onPageScrolled.
                WeakReference pageReference = pagerAdapter.pages.get(i);
                if (pageReference != null) {
                    fragment = (PhotoViewerFragment) pageReference.get();
                }
                if (i != currentItemIndex && fragment != null) {
                    fragment.setCaptionsVisible(captionsVisible, false);
                }
            }
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 comes from ensureStoragePermission. A grant in the first slot sets the page
        // shown now as wallpaper, which may differ from the page shown when the request started.
        // An empty result array, as after a cancelled request, does nothing.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int currentItemIndex = pager.getCurrentItem();
                setAsWallpaper(currentItemIndex);
                return;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Reads the same key with the same default as onCreate, so both restore paths agree.
        if (inState != null) {
            this.captionsVisible = inState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the key that onCreate and onRestoreInstanceState read back.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The photo_main layout must contain the pager and contentAdLayout views that onCreate
        // looks up.
        setContentView(R.layout.photo_main);
    }


    /**
     * Exports the photo to Pictures, resolves a MediaStore content Uri for it and offers it to any
     * app that accepts ATTACH_DATA. With no matching activity it tries the platform fallback, then
     * a direct WallpaperManager stream. A null MediaStore Uri shows the failure toast.
     */
    private void setImageAsWallpaperViaChooser(int index) {
        Intent wallpaperIntent;
        if (this.wallpaperEnabled) {
            String wallpaperAssetPath = getPhotoAssetPath(index);
            if (wallpaperAssetPath != "") {
                // wallpaperEnabled is true on this path, so the copy is named wallpaper,
                // wallpaper1 and so on, keeping the source extension.
                Uri imageUri = exportPhotoToPictures(index, wallpaperEnabled);
                File imageFile = new File(imageUri.getPath());
                Uri mediaStoreUri = insertIntoMediaStore(this, imageFile);
                if (mediaStoreUri != null) {
                    wallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
                    wallpaperIntent.setDataAndType(mediaStoreUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    // The read and write Uri grants let the receiving app open the MediaStore
                    // entry.
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    // The chooser is started with FLAG_ACTIVITY_NEW_TASK.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException exception) {
                        if (WallpaperSupport.hasWallpaperFallback()) {
                            WallpaperSupport.launchWallpaperFallback(this);
                        } else {
                            try {
                                if (wallpaperAssetPath != "") {
                                    try {
                                        // Set before setStream so the WALLPAPER_CHANGED broadcast
                                        // it triggers shows the success toast.
                                        this.wallpaperPending = true;
                                        try (InputStream fileInputStream = getResources().getAssets().open(wallpaperAssetPath)) {
                                            WallpaperManager.getInstance(this).setStream(fileInputStream);
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException exception2) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Skips indexes outside 0 to count minus 1; for example, on the last page onPageScrolled
     * passes index equal to count, and this check drops it. Otherwise instantiateItem returns the
     * live fragment or creates it.
     */
    private void updateFragmentCaption(int index, boolean visible, boolean forceRecreate) {
        PhotoViewerFragment fragment;
        if (index >= 0 && index < this.pagerAdapter.getCount() && (fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, index)) != null) {
            fragment.setCaptionsVisible(visible, forceRecreate);
        }
    }

    /**
     * Copies the asset through an 8192-byte buffer until read returns -1. Read and write errors
     * are logged and rethrown. The finally block closes input then output, and a close failure is
     * rethrown too; the caller deletes any partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor source, File destinationFile) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        byte data[] = new byte[8192];
        try {
            bufferedInputStream = new BufferedInputStream(source.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
            while (true) {
                int bytesRead = bufferedInputStream.read(data);
                if (bytesRead == -1) {
                    break;
                }
                bufferedOutputStream.write(data, 0, bytesRead);
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            throw e2;
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private Uri exportPhotoToPictures(int index, boolean asWallpaper) {
        // Copies the photo asset into the public Pictures folder, asks the media scanner
        // to index it and returns the file Uri of the copy
        Uri photoFileUri = null;
        String photoName = "image";
        String extension = ".jpg";
        String assetPath = getPhotoAssetPath(index);
        if (assetPath != "") {
            File pictureFile = null;
            // The last path segment is the asset file name, so Gallery186471/gallery_4/a.png gives
            // a.png and the extension .png.
            Uri sourceUri = Uri.parse(assetPath);
            if (sourceUri != null) {
                String photoNameTemp = sourceUri.getLastPathSegment();
                String extensionTemp = photoNameTemp.substring(photoNameTemp.lastIndexOf("."));
                // In wallpaper mode only the extension is taken from the source, so a.png is saved
                // as wallpaper.png.
                if (asWallpaper) {
                    photoName = "wallpaper";
                    if (photoNameTemp != null && !"".equals(photoNameTemp)) {
                        extension = photoNameTemp.substring(photoNameTemp.lastIndexOf("."));
                    }
                } else {
                    if (photoNameTemp != null && !"".equals(photoNameTemp)) {
                        photoName = photoNameTemp;
                        extension = extensionTemp;
                    }
                }
                // create destination folder under Pictures
                File directory;
                // On API 8 and later the public Pictures folder comes from the platform; earlier
                // versions build the same path by hand. Both add the same fixed subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "ngaji yanbua");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "ngaji yanbua");
                }
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                // create destination Uri
                String directoryPath = directory.getAbsolutePath();
                String destinationUri = null;
                if (directoryPath != null) {
                    destinationUri = buildUniqueFileUri(directoryPath, photoName, extension);
                }

                if (destinationUri != null) {
                    // The Uri is fixed before the copy, so it is returned even when the copy below
                    // throws. The partial file is then deleted, and insertIntoMediaStore inserts
                    // nothing for the missing file.
                    photoFileUri = Uri.parse(destinationUri);
                    if (photoFileUri != null) {
                        pictureFile = new File(photoFileUri.getPath());
                    }
                }

                if (pictureFile != null) {
                    try {
                        AssetFileDescriptor descriptor = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(descriptor, pictureFile);
                        // Asks the media scanner to index the new file so it appears in gallery
                        // apps.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", photoFileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        pictureFile.delete();
                    }
                }
            }
        }
        return photoFileUri;
    }

    /**
     * Looks up the file by its _data path and, on a hit, builds the content Uri from the row id;
     * for example, id 42 gives EXTERNAL_CONTENT_URI/42. With no row it inserts one only if the
     * file exists, and otherwise returns null. The cursor is closed on every path.
     */
    private static Uri insertIntoMediaStore(Context context, File imageFile) {
        Uri contentUri = null;

        // Check to see if the file Uri is already indexed in the Gallery
        String absolutePath = imageFile.getAbsolutePath();

        String[] projection = new String[]{"_id"};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_data=? ", new String[]{absolutePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(projection[0]));
            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put("_data", absolutePath);
            contentUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }
        return contentUri;
    }

    private static String buildUniqueFileUri(String directoryPath, String photoName, String extension) {
        int next = 0;
        String finalFileUri = "file://" + directoryPath + File.separator + photoName + extension;
        String finalPhotoName = photoName;
        File selectedPhotoFile = new File(directoryPath, finalPhotoName + extension);
        while (selectedPhotoFile.exists()) {
            next++;
            finalFileUri = "file://" + directoryPath + File.separator + photoName + next + extension;
            finalPhotoName = photoName + next;
            selectedPhotoFile = new File(directoryPath, finalPhotoName + extension);
        }
        return finalFileUri;
    }

    /**
     * Uses request code 2, which onRequestPermissionsResult matches. If permission is already
     * granted, it sets the current page as wallpaper at once. Otherwise it shows the rationale
     * dialog when the platform asks for one, or requests the permission directly.
     */
    private void ensureStoragePermission() {
        // The rationale dialog's listener reads this field later, so it is set before the dialog
        // is shown.
        this.permissionRequestCode = 2;
        String storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, storagePermission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to request the permission; any other
                        // button leaves the wallpaper unset.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery186471.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                        }
                    }
                });
            } else {
                // The literal 2 equals permissionRequestCode, so both request paths report back
                // under the same code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            int currentItemIndex = pager.getCurrentItem();
            setAsWallpaper(currentItemIndex);
        }
    }

    /**
     * Written by ensureStoragePermission and read by the rationale dialog's click listener.
     */
    private int permissionRequestCode;

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share one listener, and the listener tells them apart by the which
        // argument.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    @Override
    public final void onPageScrollStateChanged(int position) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, the page at position and the one to its right can both be visible, so
        // both get the current flag without recreation.
        updateFragmentCaption(position, captionsVisible, false);
        updateFragmentCaption(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Resets the pager's lastTouchEventXY before updating the newly selected page's captions.
        this.pager.lastTouchEventXY = null;
        updateFragmentCaption(position, captionsVisible, false);
    }

    /**
     * An inner class, so onReceive reads and clears the enclosing activity's wallpaperPending
     * flag.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared after the toast, so later wallpaper changes from elsewhere show nothing.
                wallpaperPending = false;
            }
        }
    }

    /**
     * Copies the asset into the files folder under the current time in milliseconds plus the asset
     * extension, so 123456789 and .jpg give 123456789.jpg. It streams through a 1024-byte buffer
     * until read returns zero or less. Any exception returns null.
     */
    private Intent createShareIntent(int index) {
        String shareAssetPath;
        File shareFile;
        if (this.shareEnabled) {
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("image/*");
            // The asset is copied into the app's files folder and shared through the file provider
            shareAssetPath = getPhotoAssetPath(index);
            if (shareAssetPath != "") {
                String postfix = shareAssetPath.substring(shareAssetPath.lastIndexOf("."));
                long time = System.currentTimeMillis();
                shareFile = new File(getFilesDir(), String.valueOf(time) + postfix);
                try (InputStream in = getAssets().open(shareAssetPath);
                     FileOutputStream out = new FileOutputStream(shareFile)) {
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int len = in.read(buffer, 0, 1024);
                        if (len <= 0) {
                            break;
                        }
                        out.write(buffer, 0, len);
                    }
                    // The authority, package name plus ".provider", must match the one the file
                    // provider is registered under.
                    Uri shareFileUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", shareFile);
                    // Lets the target app read the provider Uri.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra("android.intent.extra.STREAM", shareFileUri);
                    return shareIntent;
                } catch (Exception exception) {
                }
            }
        }
        return null;
    }

    private Intent createShareChooser(int index) {
        // Wraps the share intent in a chooser titled share_using, and passes a null intent through
        // as null.
        if (this.shareEnabled) {
            Intent shareIntent = createShareIntent(index);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    private String getPhotoAssetPath(int index) {
        // Returns an empty string for an index outside the files array; callers treat the empty
        // result as "no photo".
        String assetPath = "";
        String[] photoFileArray = getResources().getStringArray(R.array.Gallery186471_photo_files);
        if (index >= 0 && index < photoFileArray.length && photoFileArray[index] != "") {
            assetPath = "Gallery186471/gallery_4/" + photoFileArray[index];
        }
        return assetPath;
    }

    private void setAsWallpaper(int index) {
        String wallpaperAssetPath;
        if (this.wallpaperEnabled) {
            // Any device on API 9 or newer takes the chooser path; only older devices without
            // chooser support stream the asset directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.supportsSetAsChooser()) {
                setImageAsWallpaperViaChooser(index);
                return;
            }
            wallpaperAssetPath = getPhotoAssetPath(index);
            if (wallpaperAssetPath != "") {
                try {
                    // Set before the stream so the resulting WALLPAPER_CHANGED broadcast shows the
                    // success toast; try-with-resources closes the asset stream.
                    this.wallpaperPending = true;
                    try (InputStream stream = getResources().getAssets().open(wallpaperAssetPath)) {
                        WallpaperManager.getInstance(this).setStream(stream);
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException exception) {
                    // Clears the pending flag on failure so a later, unrelated wallpaper change
                    // does not show the success toast.
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
