/*
 * Feature switches as static methods with fixed answers; isWallpaperDisabled always returns false.
 */
package com.ralnonix.yanbuajildakhir;

/**
 * Switches for the app's features. They are read before a screen has a Context.
 */
public class FeatureFlags {
    /**
     * Setting a photo as wallpaper is on in this app.
     */
    public static boolean isWallpaperDisabled() {
        return false;
    }
}
