package android.app.wallpaper;

/**
 * Stand-in for an Android 16 class that Robolectric 4.18.1's WallpaperManager shadow names in
 * its method signatures; without it WallpaperManager cannot load on SDK 35. Never used.
 */
public final class WallpaperDescription {
}
