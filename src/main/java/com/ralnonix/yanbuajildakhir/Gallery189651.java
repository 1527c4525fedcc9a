/*
 * Shows a fixed list of photos bundled as assets in a swipeable pager, one fragment per photo,
 * with toolbar and context-menu actions that share the current photo, set it as wallpaper or
 * toggle captions. The photo list comes from string-array resources, and both the adapter and
 * getPhotoAssetPath prefix each entry with the same asset folder. Caption visibility is one
 * activity-wide flag. It is saved in the instance state and pushed to live fragments through the
 * adapter's weak-reference map and on every scroll. Setting a wallpaper first passes a
 * write-storage permission check. It then either writes the asset stream straight to
 * WallpaperManager or copies it to public Pictures storage, looks it up in MediaStore and offers
 * an attach-data chooser. A wallpaper-changed receiver shows a success toast only while a direct
 * write is pending.
 */
package com.ralnonix.yanbuajildakhir;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own page-change listener, so scrolling and page selection can reapply the
 * caption flag to the pages involved.
 */
public class Gallery189651 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Besides supplying pages, the adapter holds fragmentRefs, which the caption toggle walks to
     * reach fragments that are still alive.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Static, so one helper is shared by every instance of this activity; it answers
     * isParentReachable with the key "material".
     */
    private static NavigationHelper parentHelper = new NavigationHelper();

    int lastPosition = -1;
    /**
     * Gates the jump in onCreate to the page named by the index_position intent extra.
     */
    private boolean openAtIndex = false;
    /**
     * Set to 2 by ensureStoragePermission and used when the rationale dialog requests the
     * permission; onRequestPermissionsResult matches on the same value 2.
     */
    private int permissionRequestCode;
    /**
     * Gates the wallpaper menu item, the wallpaper context-menu entry and both wallpaper routes.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    /**
     * The caption state for a fresh launch; when false, onCreateOptionsMenu also removes the
     * captions toggle.
     */
    private boolean captionsDefault = true;

    /**
     * Final, so the same receiver instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on IOException or when the
     * receiver fires, so the success toast appears once per direct write; the chooser route never
     * sets it.
     */
    private boolean wallpaperSetPending = false;

    private boolean captionsShown = captionsDefault;
    /**
     * Built once in onCreate and handed to every fragment the adapter creates.
     */
    private CaptionSettings captionSettings = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery189651_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts and returns any other id
     * unchanged; for example, UnpinnedNoImage becomes PinnedNoImage.
     */
    @Override
    protected int getDetailOverridesResId() {
        int id = super.getDetailOverridesResId();
        if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            id = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
            id = R.style.DetailOverrides_PinnedNoImage;
        }
        return id;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery189651_activity_title);

        // Get the caption state from the bundle savedInstanceState, default to true if empty
        if (savedInstanceState!=null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsShown = captionsDefault;
        }
        // getItem reads this whenever the pager creates a page, so it is built before the adapter
        // is attached below.
        captionSettings = CaptionSettings.fromContext(this);
        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(wallpaperReceiver, wallpaperChangedFilter);

        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        this.pager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; at a display density of 2.0 this
        // gives 32 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        this.pager.setPageMargin(pageMargin);
        this.pager.setAdapter(pagerAdapter);
        this.pager.setOnPageChangeListener(this);

        if (openAtIndex) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 is the default when the extra is absent, and the check below then skips the
                // jump.
                index = extras.getInt("index_position", -1);
            }
            if (index!=-1) {
                // false jumps straight to the page without a scroll animation.
                this.pager.setCurrentItem(index, false);
            }
        }
        LinearLayout mContainerLayout = findViewById(R.id.contentAdLayout);
        // Fills contentAdLayout with a content ad; onDelayedAdLoad repeats the same call when the
        // base class triggers a delayed load.
        AdLoader.loadAd(this, mContainerLayout, AdConfig.AdPlacementType.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout mContainerLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, mContainerLayout, AdConfig.AdPlacementType.CONTENT);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Get the caption state from the bundle savedInstanceState, default to true if empty
        if (savedInstanceState!=null) {
            // This callback runs after onCreate, so the flag is read again from the same
            // "CaptionState" key, defaulting to true when the key is absent.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; without it the activity would stay
        // registered after it is destroyed.
        this.unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle!=null) {
            // Uses the key that onCreate and onRestoreInstanceState read back.
            bundle.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                // Shares the page currently shown; a null chooser (sharing off or the copy failed)
                // starts nothing, but the item still counts as handled.
                final Intent chooserIntent = createShareChooser(pager.getCurrentItem());
                if (chooserIntent != null) {
                    startActivity(chooserIntent);
                }
                return true;
            case R.id.set_as_wallpaper:
                // The wallpaper is set either right inside ensureStoragePermission or later in
                // onRequestPermissionsResult once the permission is granted.
                ensureStoragePermission();
                return true;
            case R.id.captions:
                // Flips the single flag that every fragment's caption state follows.
                captionsShown = !captionsShown;
                final int currentPosition = pager.getCurrentItem();
                // Only the visible page animates its caption change; the loop below updates the
                // others without animation.
                setFragmentCaptions(currentPosition, captionsShown, true);
                // Reaches only fragments still held by a weak reference; pages created later get
                // the flag through getItem or onPageScrolled instead.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> weakRef = pagerAdapter.fragmentRefs.get(i);
                    if (weakRef != null) {
                        cachedFragment = weakRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    // Skips the current page, which was already updated with animation above.
                    if (i != currentPosition && fragment != null) {
                        fragment.setCaptionsVisible(captionsShown, false);
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Entries are told apart by group id (1 wallpaper, 3 share), because both use item id
            // 0; onContextItemSelected switches on getGroupId.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Actions always apply to the page currently shown in the pager.
        int currentSelected = pager.getCurrentItem();
        if (currentSelected!=-1) {
            switch (item.getGroupId()) {
                case 1:
                    // The flag is checked again, so a disabled feature does nothing even if its
                    // entry was chosen.
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        final Intent chooserIntent = createShareChooser(currentSelected);
                        if (chooserIntent != null) {
                            startActivity(chooserIntent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu!=null) {
            // Drops the XML-defined items whose features are switched off.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        // The share item is added in code rather than in the menu XML, pinned to the toolbar with
        // the share icon.
        if (shareEnabled) {
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem!=null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem!=null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Indexes outside 0..count-1 are ignored, so callers can pass a neighbour index freely.
     * instantiateItem returns the fragment the adapter already holds for that position, creating
     * it if needed, and refreshes its weak reference.
     */
    private void setFragmentCaptions(int imageNum, boolean captionsShown, boolean animate) {
        if (imageNum>=0 && imageNum<pagerAdapter.getCount()) {
            PhotoViewerFragment currentFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, imageNum);
            if (currentFragment != null) {
                currentFragment.setCaptionsVisible(captionsShown, animate);
            }
        }
    }

    /**
     * One page per entry of the photo-files array; fragmentRefs maps each position to a weak
     * reference so the activity can reach live fragments without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads the array again on every call; the titles and captions arrays are indexed by
            // the same positions.
            return getResources().getStringArray(R.array.Gallery189651_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            String smallPhoto = "";
            String photoName = "";
            String photoCaption = "";
            final Resources res=getResources();
            if (res!=null) {
                final String[] photos = res.getStringArray(R.array.Gallery189651_photo_files);
                final String[] photoTitles = res.getStringArray(R.array.Gallery189651_photo_titles);
                final String[] photoCaptions = res.getStringArray(R.array.Gallery189651_photo_captions);
                if (photos != null && photoTitles != null && photoCaptions != null) {
                    // The titles and captions arrays must be at least as long as the photo-files
                    // array, or the lookups below throw for the last positions.
                    smallPhoto = "Gallery189651/gallery_3/" + photos[position];
                    photoName = photoTitles[position];
                    photoCaption = photoCaptions[position];
                    // The caption state at creation time is captionsShown, so a page built after a
                    // toggle starts in the new state.
                    return PhotoViewerFragment.newInstance(smallPhoto, photoName, photoCaption, captionsShown, captionSettings);
                }
            }
            // Reached only when resources or one of the arrays is unavailable.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Create a weak reference to the fragment
            final Fragment f = (Fragment) super.instantiateItem(container, position);
            if (f != null) {
                // The previous reference for this position is cleared and replaced, so the map
                // holds exactly one reference per position.
                WeakReference<Fragment> refreshWeakRef = new WeakReference((PhotoViewerFragment)f);

                WeakReference<Fragment> weakRef = fragmentRefs.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }

                fragmentRefs.put(position, refreshWeakRef);
            }
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key stays in the map but its reference is cleared, so the caption loop gets null
            // from get() and skips that position.
            super.destroyItem(container, position, object);
            WeakReference objectWeakRef = fragmentRefs.get(position);
            if (objectWeakRef != null) {
                objectWeakRef.clear();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int index) {
        // Not needed
    }

    @Override
    public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
        // Updates both pages that a swipe can show, the one at index and the one after it. With 5
        // photos, a scroll at index 4 also passes 5, which the bounds check ignores.
        setFragmentCaptions(index, captionsShown, false);
        setFragmentCaptions(index + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int index) {
        // Drops the pager's stored last touch point whenever a new page becomes current.
        pager.lastTouchEventXY=null;
        setFragmentCaptions(index, captionsShown, false);
    }

    /**
     * Three outcomes: if the permission is already granted, the wallpaper is set now; if a
     * rationale is due, a dialog requests it on OK; otherwise it is requested directly. Both
     * requests use code 2, which onRequestPermissionsResult handles.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Cancel receives the same listener, but only BUTTON_POSITIVE leads to a request,
                // so cancelling ends the flow with nothing set.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive button clicked
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Gallery189651.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequestCode);
                                }
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        2);
            }
        } else {
            // Permission has already been granted
            setWallpaperFromAsset(pager.getCurrentItem());
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 2 belongs to the wallpaper flow; every other code goes to the base class.
        switch (requestCode) {
            case 2: {
                // An empty results array, which is what a cancelled request returns, and a denial
                // both leave the wallpaper unchanged.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, yay!
                    setWallpaperFromAsset(pager.getCurrentItem());
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    /**
     * Copies the asset into the app's private files directory under a name made of the current
     * time in milliseconds plus the original extension, for example "<millis>.jpg". It then shares
     * that file through a FileProvider URI with a read grant. Any exception during the copy
     * returns null, and no chooser opens.
     */
    private Intent buildShareIntent(int imagePosition) {
        if (shareEnabled) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");

            String imageFile = getPhotoAssetPath(imagePosition);
            if (imageFile != "") {
                // Keeps the extension including its dot, so the shared copy keeps the image type
                // of the asset.
                String imageFileExtension = imageFile.substring(imageFile.lastIndexOf("."));
                String imageFileName = Long.toString(System.currentTimeMillis()) + imageFileExtension;
                File filesDir = this.getFilesDir();
                File file = new File(filesDir, imageFileName);
                try (InputStream stream = getAssets().open(imageFile);
                     FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // Copies in 1 KB chunks until read reports no more bytes.
                    while ((bytesRead = stream.read(buffer, 0, buffer.length)) > 0) {
                        output.write(buffer, 0, bytesRead);
                    }
                    // The authority is the package name plus ".provider" and must match a provider
                    // declared for the app, or getUriForFile fails and the catch returns null.
                    Uri imageUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), getPackageName() + ".provider", file);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, imageUri);
                    return share;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a system chooser titled with share_using; returns null whenever
     * buildShareIntent does.
     */
    private Intent createShareChooser(int position) {
        if (shareEnabled) {
            final Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Fires on every wallpaper change, but toasts only while a direct write is pending, so changes
     * made through the chooser or by other apps show nothing.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Buffered copy in 8 KB chunks until read returns -1. I/O errors are printed and rethrown to
     * the caller, and both streams are closed in finally, input first.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File file) throws IOException {
        int bufferSize = 1024 * 8;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(assetFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));

            // Copy data from in to out.
            byte[] buffer = new byte[bufferSize];
            int nread = 0;
            while ((nread = in.read(buffer)) != -1) {
                out.write(buffer, 0, nread);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private Uri saveImageToStorage(int imagePosition, boolean asWallpaper) {
        String imageFile = getPhotoAssetPath(imagePosition);
        if (imageFile != "") {
            final Uri baseImageUri = Uri.parse(imageFile);
            if (baseImageUri != null) {
                String imagePath;
                File storageDirectory;
                String imageFileName = baseImageUri.getLastPathSegment();
                // The extension is taken from the asset name before any of the fallbacks below.
                String imageFileExtension = imageFileName.substring(imageFileName.lastIndexOf("."));

                // With asWallpaper, the asset "gallery_3/beach.png" is saved as "wallpaper.png",
                // or "wallpaper1.png" if that already exists; otherwise it keeps its own name, and
                // "image.jpg" is used only when no name could be read.
                if (asWallpaper) {
                    if (imageFileName != null && !"".equals(imageFileName)) {
                        imageFileExtension = imageFileName.substring(imageFileName.lastIndexOf("."));
                        imageFileName = "wallpaper";
                    } else {
                        imageFileName = "wallpaper";
                        imageFileExtension = ".jpg";
                    }
                } else if (imageFileName == null || "".equals(imageFileName)) {
                    imageFileName = "image";
                    imageFileExtension = ".jpg";
                }
                // Newer platforms resolve the public Pictures directory through Environment; older
                // ones build the same path by hand under external storage.
                if (Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.FROYO) {
                    storageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "ngaji yanbua");
                } else {
                    storageDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "ngaji yanbua");
                }

                if (!storageDirectory.exists()){
                    // Creates the whole folder chain on first use.
                    storageDirectory.mkdirs();
                }
                imagePath = storageDirectory.getAbsolutePath();
                if (imagePath!=null) {
                    imagePath = buildUniqueFileUri(imagePath, imageFileName, imageFileExtension);
                }
                Uri contentImageUri = null;
                File imageFileToSave = null;
                if (imagePath!=null) {
                    contentImageUri = Uri.parse(imagePath);
                    if (contentImageUri != null) {
                        imageFileToSave = new File(contentImageUri.getPath());
                    }
                }
                if (imageFileToSave!=null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws, and the catch below removes the target file.
                        AssetFileDescriptor imageAsset = getResources().getAssets().openFd(imageFile);
                        copyAssetToFile(imageAsset, imageFileToSave);
                        // Send the scan broadcast so that the image is added to the Media Store.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentImageUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // No partial copy is left to be offered; the caller then finds no
                        // MediaStore row.
                        imageFileToSave.delete();
                    }
                }
                // After a failed copy the file no longer exists, so getMediaStoreUri then finds no
                // row and inserts none.
                return contentImageUri;
            }
        }
        return null;
    }

    /**
     * Looks up the MediaStore row whose DATA column equals the file's absolute path and returns a
     * content URI built from its _ID. The scan broadcast sent after saving runs asynchronously, so
     * the row can be missing right after a save; in that case a row is inserted if the file
     * exists, and otherwise null is returned.
     */
    private static Uri getMediaStoreUri(Context context, File imageFile){
        String imagePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { imagePath },
                null);
        if (cursor != null && cursor.moveToFirst()) {
            // Only the first matching row is used.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();

            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imagePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);
            } else {
                return null;
            }
        }
    }

    private static String buildUniqueFileUri(String directory, String filename, String extension) {
        String name = filename+extension;
        File tryUnique = new File(directory, name);
        int tries=0;
        while (tryUnique.exists()) {
            tries++;
            name = filename+tries+extension;
            tryUnique = new File(directory, name);
        }
        return "file://"+directory+File.separator+name;
    }

    private void setWallpaperFromAsset(int imagePosition) {
        if (wallpaperEnabled) {
            // The direct WallpaperManager write is used only below Gingerbread when no set-as
            // chooser is supported; every other case goes through the chooser.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.supportsSetAsChooser()) {
                String imageFile = getPhotoAssetPath(imagePosition);
                if (imageFile != "") {
                    try {
                        // Set before the write, so the receiver, which can fire as soon as the
                        // wallpaper changes, finds it true and shows the toast.
                        wallpaperSetPending = true;
                        try (InputStream imageStream = getResources().getAssets().open(imageFile)) {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(imageStream);
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Reset so that a later, unrelated wallpaper change does not show a
                        // success toast.
                        wallpaperSetPending=false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setWallpaperViaChooser(imagePosition);
            }
        }
    }

    /**
     * Saves a copy to public storage, resolves its MediaStore content URI and offers an
     * ATTACH_DATA chooser with read and write grants. If no activity can handle it, it uses the
     * fallback launcher if one exists, or else writes the stream to WallpaperManager directly. A
     * missing MediaStore URI ends in the failure toast.
     */
    private void setWallpaperViaChooser(int imagePosition) {
        if (wallpaperEnabled) {
            String imageFile = getPhotoAssetPath(imagePosition);
            if (imageFile != "") {
                // Passes wallpaperEnabled, which is true here, so the copy is named "wallpaper"
                // plus the extension.
                final Uri uriToSaveTo = saveImageToStorage(imagePosition, wallpaperEnabled);
                final Uri editUri;
                File uriFile = new File(uriToSaveTo.getPath());
                editUri = getMediaStoreUri(this, uriFile);
                if (editUri!=null) {
                    final Intent editIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    editIntent.setDataAndType(editUri, "image/*");
                    editIntent.putExtra("mimeType", "image/*");
                    editIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    editIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    final Intent chooserIntent = Intent.createChooser(editIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen app run in its own task, apart from this activity.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        // Reached only when no app accepts the attach-data intent.
                        if (WallpaperSupport.hasWallpaperFallback()) {
                            WallpaperSupport.launchWallpaperFallback(this);
                        } else {
                            try {
                                // Back to the old route.
                                if (imageFile != "") {
                                    try {
                                        wallpaperSetPending = true;
                                        try (InputStream imageStream = getResources().getAssets().open(imageFile)) {
                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                            wallpaperManager.setStream(imageStream);
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException nex) {
                                // Ignore
                            }
                        }
                    }
                } else {
                    // No MediaStore URI was found or inserted, typically because the copy failed.
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns the asset path for a position, or "" when the position is out of range or its entry
     * is empty; callers check for "" before doing anything. The folder prefix matches the one
     * getItem uses.
     */
    private String getPhotoAssetPath(int imagePosition) {
        String imageFile = "";
        final String[] photos = getResources().getStringArray(R.array.Gallery189651_photo_files);
        if (imagePosition>=0 && imagePosition<photos.length) {
            if (photos[imagePosition] != "") {
                imageFile = "Gallery189651/gallery_3/"+photos[imagePosition];
            }
        }
        return imageFile;
    }

}
