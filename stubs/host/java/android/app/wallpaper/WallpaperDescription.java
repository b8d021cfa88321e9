/*
 * Stand-in for Android 16's android.app.wallpaper.WallpaperDescription, which the Android 15 that
 * Robolectric runs here lacks: Robolectric 4.18.1's WallpaperManager shadow names it in a method
 * signature, and WallpaperManager cannot load without it. Nothing uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
    private WallpaperDescription() {}
}
