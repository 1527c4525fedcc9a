package com.ralnonix.yanbuajildakhir;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.LinearLayout;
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

    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context paramContext, Intent paramIntent) {
            // The toast appears only when this activity started the change through
            // WallpaperManager; wallpaper changes from other sources arrive here with the flag
            // false and are ignored.
            if (wallpaperPending) {
                Toast.makeText(paramContext, R.string.wallpaper_set_successfully, 1).show();
                // Cleared so that one successful set produces exactly one toast.
                wallpaperPending = false;
            }
        }
    }
    private int storageRequestCode;
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references, keyed by page position, let the captions toggle reach fragments the
         * pager still holds without keeping destroyed pages alive.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        @Override
        public final void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject) {
            super.destroyItem(paramViewGroup, paramInt, paramObject);
            // Only the reference is cleared; the map entry stays until instantiateItem replaces
            // it, so lookups for this position return a null fragment.
            WeakReference<Fragment> localWeakReference = fragmentRefs.get(paramInt);
            if (localWeakReference != null) {
                localWeakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count follows photo_files. getItem indexes the titles and captions arrays
            // by the same position, so each must have at least as many entries.
            return getResources().getStringArray(R.array.Gallery182549_photo_files).length;
        }

        @Override
        public final Fragment getItem(int paramInt) {
            Resources localResources = getResources();
            if (localResources != null) {
                String[] arrayOfString1 = localResources.getStringArray(R.array.Gallery182549_photo_files);
                String[] arrayOfString2 = localResources.getStringArray(R.array.Gallery182549_photo_titles);
                String[] arrayOfString3 = localResources.getStringArray(R.array.Gallery182549_photo_captions);
                if ((arrayOfString1 != null) && (arrayOfString2 != null) && (arrayOfString3 != null)) {
                    // The asset path is the fixed folder prefix plus the file name, e.g. "a.jpg"
                    // becomes "Gallery182549/gallery_5/a.jpg". getPhotoAssetPath builds the same
                    // path.
                    return PhotoViewerFragment.newInstance("Gallery182549/gallery_5/" + arrayOfString1[paramInt], arrayOfString2[paramInt], arrayOfString3[paramInt], captionsVisible, captionHelper);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup paramViewGroup, int paramInt) {
            // The superclass hands back the fragment the manager already holds for this position
            // when there is one. Calls from updatePhotoFragment therefore also refresh the map
            // entry.
            Object localObject = super.instantiateItem(paramViewGroup, paramInt);
            if (localObject != null) {
                PhotoViewerFragment localPhotoViewerFragment = (PhotoViewerFragment)localObject;
                WeakReference<Fragment> localWeakReference = fragmentRefs.get(paramInt);
                if (localWeakReference != null)
                    localWeakReference.clear();
                fragmentRefs.put(Integer.valueOf(paramInt), new WeakReference<Fragment>(localPhotoViewerFragment));
            }
            return localObject;
        }

        public PhotoPagerAdapter(FragmentManager paramFragmentManager)
        {
            super(paramFragmentManager);
        }
    }
    PhotoPagerAdapter photoAdapter;
    PhotoViewPager photoPager;
    int initialIndex = -1;
    private boolean captionsEnabled;
    private boolean captionsVisible;
    private CaptionSettings captionHelper;
    private boolean shareEnabled;
    private final BroadcastReceiver wallpaperReceiver;
    private boolean wallpaperEnabled;
    private boolean wallpaperPending;
    private boolean useIndexExtra;

    private void checkStoragePermissionThenSetWallpaper() {
        // Request code 2 must match the check in onRequestPermissionsResult, which is the only
        // place that sets the wallpaper after a grant.
        this.storageRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 2);
                return;
            }else{
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        // -1 is DialogInterface.BUTTON_POSITIVE; any other button closes the
                        // rationale without asking again.
                        if (paramAnonymousInt == -1)
                            ActivityCompat.requestPermissions(Gallery182549.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, storageRequestCode);
                    }
                });
            }
        }else{
            setWallpaper(photoPager.getCurrentItem());
        }
    }

    private void updatePhotoFragment(int paramInt, boolean paramBoolean1, boolean paramBoolean2){
        // This range guard lets callers pass a position one past the last page, or -1, without
        // effect.
        if(paramInt >= 0 && paramInt <photoAdapter.getCount()){
            PhotoViewerFragment localPhotoViewerFragment = (PhotoViewerFragment)photoAdapter.instantiateItem(photoPager, paramInt);
            if(localPhotoViewerFragment != null){
                    localPhotoViewerFragment.setCaptionsVisible(paramBoolean1, paramBoolean2);
            }
        }
    }

    private Uri exportImageFile(int paramInt, boolean paramBoolean){
        String str1;
        Uri localUri1 = null;
        File localFile1 = null;
        str1 = getPhotoAssetPath(paramInt);
        if (str1== ""){
            return localUri1;
        }

        Uri localUri2 = Uri.parse(str1);

        if(localUri2 == null){
            return null;
        }

        String str2 = localUri2.getLastPathSegment();
        String str3= str2.substring(str2.lastIndexOf("."));
        if(paramBoolean){

            if ((str2 != null) && (!"".equals(str2)))
            {
                str3= str2.substring(str2.lastIndexOf("."));
                str2 = "wallpaper";
            }else{

                str2 = "wallpaper";
                str3 = ".jpg";
            }
        }else if ((str2 == null) || ("".equals(str2))){
            str2 = "image";
            str3 = ".jpg";
        }
        File localFile2;
        // getExternalStoragePublicDirectory exists from SDK 8; older builds assemble the same
        // Pictures path by hand.
        if (Build.VERSION.SDK_INT >= 8) {
            localFile2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "ngaji yanbua");

        }else{
            localFile2 = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"   + File.separator + "ngaji yanbua");
        }

        if (!localFile2.exists()){
            localFile2.mkdirs();
        }

        String str4 = localFile2.getAbsolutePath();
        if (str4 != null) {
            // Existing files are never overwritten: the first free name wins, e.g. wallpaper.jpg,
            // then wallpaper1.jpg, then wallpaper2.jpg.
            str4 = uniqueFileUri(str4, str2, str3);
        }

        if (str4 != null){
            localUri1 = Uri.parse(str4);
            if (localUri1 != null)
                localFile1 = new File(localUri1.getPath());
        }
        if (localFile1 != null) {
            try {
                copyAssetToFile(getResources().getAssets().openFd(str1), localFile1);
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri1));
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                // No partial copy is left to be offered; the caller then finds no MediaStore row.
                localFile1.delete();
            }
        }
        return localUri1;
    }

    /**
     * Copies in 8 KiB chunks. Both streams are closed in finally even after an error, and an error
     * while closing is rethrown.
     */
    private static void copyAssetToFile(AssetFileDescriptor paramAssetFileDescriptor, File paramFile) throws IOException {
        BufferedInputStream localBufferedInputStream = null;
        BufferedOutputStream localBufferedOutputStream = null;
        try {
            byte[] arrayOfByte = new byte[8192];
            localBufferedInputStream = new BufferedInputStream(paramAssetFileDescriptor.createInputStream());
            localBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(paramFile));
            while (true) {
                int i = localBufferedInputStream.read(arrayOfByte);
                if (i == -1)
                    break;
                localBufferedOutputStream.write(arrayOfByte, 0, i);
            }
        }catch (IOException localIOException1){
            localIOException1.printStackTrace();
            throw localIOException1;
        }finally{
            try {
                if (localBufferedInputStream != null)
                    localBufferedInputStream.close();
                if (localBufferedOutputStream != null)
                    localBufferedOutputStream.close();
            } catch (IOException localIOException2) {
                localIOException2.printStackTrace();
                throw localIOException2;
            }
        }
    }

    /**
     * Looks up the MediaStore row whose _data equals the file's absolute path. If none exists and
     * the file is on disk, a row holding only _data is inserted. Returns null when neither
     * applies.
     */
    private static Uri getMediaStoreUri(Context paramContext, File paramFile) {
        String str = paramFile.getAbsolutePath();
        Cursor localCursor = paramContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ", new String[] { str }, null);
        try {
            if ((localCursor != null) && (localCursor.moveToFirst()))
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(localCursor.getInt(localCursor.getColumnIndex("_id"))));
        } finally {
            if (localCursor != null)
                localCursor.close();
        }
        if (paramFile.exists()) {
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("_data", str);
            return paramContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
        }
        return null;
    }

    private static String uniqueFileUri(String paramString1, String paramString2, String paramString3) {
        String str1 = paramString2 + paramString3;
        File localFile = new File(paramString1, str1);
        int i = 0;
        while (localFile.exists()) {
            i++;
            str1 = paramString2 + i + paramString3;
            localFile = new File(paramString1, str1);
        }
        String str2 = "file://" + paramString1 + File.separator + str1;
        return str2;
    }

    private void showPermissionRationale(String paramString, DialogInterface.OnClickListener paramListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramListener).setNegativeButton(android.R.string.cancel, paramListener).create().show();
    }

    /**
     * Copies the asset into the app's private files directory under a millisecond-timestamp name
     * such as <millis>.jpg, so repeated shares never collide. The file is then exposed through
     * FileProvider; its authority, the package name plus ".provider", must match the provider
     * declared for the app.
     */
    private Intent createShareIntent(int paramInt) {
        if (this.shareEnabled) {
            Intent localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("image/*");
            String str1 = this.getPhotoAssetPath(paramInt);
            if (str1 != "") {
                String str2 = str1.substring(str1.lastIndexOf("."));
                String str3 = System.currentTimeMillis() + str2;
                File localFile = new File(getFilesDir(), str3);
                try (InputStream localInputStream = getAssets().open(str1);
                     FileOutputStream localFileOutputStream = new FileOutputStream(localFile)) {
                    byte[] arrayOfByte = new byte[1024];
                    while (true) {
                        int i = localInputStream.read(arrayOfByte, 0, 1024);
                        if (i <= 0)
                            break;
                        localFileOutputStream.write(arrayOfByte, 0, i);
                    }
                    Uri localUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", localFile);
                    // 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read the
                    // content URI.
                    localIntent.addFlags(1);
                    localIntent.putExtra("android.intent.extra.STREAM", localUri);
                    return localIntent;
                } catch (Exception localException) {
                    return null;
                }
            }
        }
        return null;
    }

    private Intent createShareChooser(int paramInt) {
        if (this.shareEnabled) {
            Intent localIntent = this.createShareIntent(paramInt);
            if (localIntent != null)
                return Intent.createChooser(localIntent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Returns "" when the index is out of range; callers check for that result before opening the
     * asset.
     */
    private String getPhotoAssetPath(int index){
        String[] arrayOfString = getResources().getStringArray(R.array.Gallery182549_photo_files);
        if ((index >= 0) && (index < arrayOfString.length) && (arrayOfString[index] != "")) {
            return "Gallery182549/gallery_5/" + arrayOfString[index];
        }
        return "";
    }

    private void setWallpaper(int paramInt){
        if(wallpaperEnabled){
            // From SDK 9 onward, or whenever WallpaperSupport requires a chooser, the image goes
            // to a "set as" chooser. The direct WallpaperManager write below runs only on older
            // builds.
            if ((Build.VERSION.SDK_INT >= 9) || (WallpaperSupport.supportsSetAsChooser())) {
                setAsWallpaperViaIntent(paramInt);
                return;
            }
            String str = getPhotoAssetPath(paramInt);
            if (str != ""){
                try {
                    // Set before the stream is written so that the WALLPAPER_CHANGED broadcast
                    // which follows finds it true and shows the success toast; the IOException
                    // path resets it so a later change made elsewhere stays silent.
                    wallpaperPending = true;
                    try (InputStream localInputStream = getResources().getAssets().open(str)) {
                        WallpaperManager.getInstance(this).setStream(localInputStream);
                    }
                    getActivityTitleForAnalytics();
                    return;
                }catch (IOException localIOException){
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, 1).show();
                    return;
                }
            }
        }
    }

    private void setAsWallpaperViaIntent(int paramInt){
        if(wallpaperEnabled) {
            String str1 = this.getPhotoAssetPath(paramInt);
            if (str1 != "") {
                // The image is first copied to shared Pictures storage, because the chooser
                // receives a MediaStore URI, which needs a real file on disk; this is why the
                // storage permission is checked before this path runs.
                Uri localUri = exportImageFile(paramInt, wallpaperEnabled);
                Uri mediaStoreURi = getMediaStoreUri(this, new File(localUri.getPath()));
                if (mediaStoreURi != null){
                    Intent localIntent = new Intent("android.intent.action.ATTACH_DATA");
                    localIntent.setDataAndType(mediaStoreURi, "image/*");
                    localIntent.putExtra("mimeType", "image/*");
                    // 3 combines FLAG_GRANT_READ_URI_PERMISSION and
                    // FLAG_GRANT_WRITE_URI_PERMISSION for the receiving app.
                    localIntent.addFlags(3);
                    Intent chooser = Intent.createChooser(localIntent, getString(R.string.set_as_chooser_title));
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK.
                    chooser.addFlags(268435456);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                        return;
                    } catch (ActivityNotFoundException localActivityNotFoundException) {
                        // Fallback order when no activity handles the chooser: first
                        // WallpaperSupport's alternative handler, then a direct WallpaperManager
                        // write from the asset.
                        if (WallpaperSupport.hasWallpaperFallback()) {
                            WallpaperSupport.launchWallpaperFallback(this);
                            return;
                        }
                        try {
                            if (str1 != ""){
                                try {
                                    wallpaperPending = true;
                                    try (InputStream localInputStream = getResources().getAssets().open(str1)) {
                                        WallpaperManager.getInstance(this).setStream(localInputStream);
                                    }
                                    getActivityTitleForAnalytics();
                                    return;
                                } catch (IOException localIOException) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, 1).show();
                                }
                            }
                        } catch (NullPointerException localNullPointerException) {
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, 1).show();
                }
            }

        }
    }

    @Override
    public final void onPageScrollStateChanged(int paramInt){}

    @Override
    public final void onPageScrolled(int paramInt1, float paramFloat, int paramInt2)
    {
        // Applies the current caption state to the page at paramInt1 and to the page after it; the
        // range check ignores a position past the end.
        this.updatePhotoFragment(paramInt1, this.captionsVisible, false);
        this.updatePhotoFragment(paramInt1 + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int paramInt)
    {
        this.photoPager.lastTouchEventXY = null;
        this.updatePhotoFragment(paramInt, this.captionsVisible, false);
    }

    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Gallery182549_activity_title);
    }

    protected String getActivityTypeForAnalytics(){
        return "Photo";
    }

    protected int getDetailOverridesResId(){
        int i  = super.getDetailOverridesResId();
        // Unpinned detail styles are swapped for their pinned counterparts; all other styles pass
        // through unchanged.
        if (i == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            i = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (i == R.style.DetailOverrides_UnpinnedNoImage)
            i = R.style.DetailOverrides_PinnedNoImage;
        return i;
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

    public boolean onContextItemSelected(MenuItem paramMenuItem){

        int index = this.photoPager.getCurrentItem();
        if(index != -1) {
            switch (paramMenuItem.getGroupId()) {
                default:
                    return super.onContextItemSelected(paramMenuItem);
                // Groups match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
                // Group 2 is consumed without any action.
                case 1:
                    if (this.wallpaperEnabled) {
                        checkStoragePermissionThenSetWallpaper();
                    }

                    return true;
                case 2:
                    return true;
                case 3:
                    if (this.shareEnabled) {
                        Intent localIntent = createShareChooser(index);
                        if (localIntent != null) {
                            startActivity(localIntent);
                        }
                    }

                    return true;
            }
        }else{
            return super.onContextItemSelected(paramMenuItem);
        }
    }
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery182549_activity_title);
        // A restored bundle takes priority, with true as the default when the key is absent; a
        // fresh start uses captionsEnabled.
        this.captionsVisible = (bundle != null ? bundle.getBoolean("CaptionState", true) : captionsEnabled);
        captionHelper = CaptionSettings.fromContext(this);
        IntentFilter localIntentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered before any wallpaper call can run, so the success broadcast is always
        // received, and unregistered in onDestroy.
        registerReceiver(this.wallpaperReceiver, localIntentFilter);
        photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = ((PhotoViewPager)findViewById(R.id.pager));
        // Converts 16dp to pixels (unit 1 is COMPLEX_UNIT_DIP), e.g. 32 px at density 2.0.
        int margin = (int)TypedValue.applyDimension(1, 16.0F, getResources().getDisplayMetrics());
        photoPager.setPageMargin(margin);
        photoPager.setAdapter(this.photoAdapter);
        photoPager.setOnPageChangeListener(this);
        // The constructor sets useIndexExtra to false and nothing shown changes it, so the
        // index_position extra is read only if that changes.
        if (this.useIndexExtra){
            int i = -1;
            Bundle localBundle = getIntent().getExtras();
            if (localBundle != null)
                i = localBundle.getInt("index_position", -1);
            if (i != -1){
                photoPager.setCurrentItem(i, false);
            }
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacementType.CONTENT);
    }

    public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo){
        super.onCreateContextMenu(paramContextMenu, paramView, paramContextMenuInfo);
        paramContextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled)
            paramContextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (this.shareEnabled)
            paramContextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    public boolean onCreateOptionsMenu(Menu paramMenu){

        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, paramMenu);
        if (paramMenu != null){
            if (!this.captionsEnabled)
                paramMenu.removeItem(R.id.captions);
            if (!this.wallpaperEnabled)
                paramMenu.removeItem(R.id.set_as_wallpaper);
        }
        // The share item is added in code rather than from the menu resource, and is always shown
        // as an action.
        if (this.shareEnabled){
            MenuItem localMenuItem = paramMenu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (localMenuItem != null){
                localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (localMenuItem != null) {
                    localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(paramMenu);
    }

    public boolean onOptionsItemSelected(MenuItem paramMenuItem){
        switch (paramMenuItem.getItemId()){
            default:
                return super.onOptionsItemSelected(paramMenuItem);
            case R.id.set_as_wallpaper:
                checkStoragePermissionThenSetWallpaper();
                return true;
            case R.id.share:
                Intent localIntent = createShareChooser(photoPager.getCurrentItem());
                if (localIntent != null)
                    startActivity(localIntent);
                return true;
            case R.id.captions:
                // The current page is updated with the second flag true and every other live page
                // with false. Positions whose fragment has already been collected are skipped.
                captionsVisible = (!captionsVisible);
                int i = this.photoPager.getCurrentItem();
                this.updatePhotoFragment(i, this.captionsVisible, true);
                for (int j = 0; ; j++)
                {
                    if (j >= this.photoAdapter.getCount())
                        return true;
                    PhotoPagerAdapter localPhotoPagerAdapter = this.photoAdapter;
                    Object localObject = null;
                    WeakReference<Fragment> localWeakReference = localPhotoPagerAdapter.fragmentRefs.get(Integer.valueOf(j));
                    if (localWeakReference != null)
                        localObject = localWeakReference.get();
                    PhotoViewerFragment localPhotoViewerFragment = (PhotoViewerFragment)localObject;
                    if ((j != i) && (localPhotoViewerFragment != null))
                        localPhotoViewerFragment.setCaptionsVisible(this.captionsVisible, false);
                }
        }
    }

    public void onPause()
    {
        super.onPause();
    }

    public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
    {
        // Only request code 2 is handled here; other codes go to the superclass.
        if (paramInt != 2) {
            super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
            return;
        }
        // A denial does nothing further; the user can try again from the menu.
        if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
            setWallpaper(this.photoPager.getCurrentItem());
    }

    protected void onRestoreInstanceState(Bundle paramBundle)
    {
        if (paramBundle != null)
            this.captionsVisible = paramBundle.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(paramBundle);
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle paramBundle){
        super.onSaveInstanceState(paramBundle);
        // The same key is read back in onCreate and in onRestoreInstanceState.
        if (paramBundle != null)
            paramBundle.putBoolean("CaptionState", this.captionsVisible);
    }

    public void onStart(){
        super.onStart();
    }

    public void onStop(){
        super.onStop();
    }

    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(this.wallpaperReceiver);
    }

    protected void setContentView(){
        setContentView(R.layout.photo_main);
    }

    /**
     * captionsVisible copies captionsEnabled so that a fresh start shows captions. Wallpaper
     * actions stay off whenever FeatureFlags disables them.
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
