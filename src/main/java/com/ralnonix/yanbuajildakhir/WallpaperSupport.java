/*
 * Tells which wallpaper paths the device offers and opens the SET_WALLPAPER picker when the app
 * falls back to it.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.Activity;
import android.content.Intent;

/**
 * What the device offers for setting a photo as wallpaper.
 */
public class WallpaperSupport {
    /**
     * The "set as" (ATTACH_DATA) chooser exists on every Android version the app runs on.
     */
    public static boolean supportsSetAsChooser() {
        return true;
    }

    /**
     * Whether some app picks a wallpaper (SET_WALLPAPER), for when no app takes the "set as"
     * chooser.
     */
    public static boolean hasWallpaperFallback() {
        // resolveActivity returns null when no installed activity handles the action, which is
        // what makes this false.
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }

    public static void launchWallpaperFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
