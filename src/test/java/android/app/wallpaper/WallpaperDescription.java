package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this API 36 class, so any WallpaperManager
 * use at SDK 35 fails to load without it (Robolectric issue 11520). Test class path only.
 */
public final class WallpaperDescription {
}
