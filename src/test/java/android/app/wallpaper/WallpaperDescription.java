package android.app.wallpaper;

/**
 * Host shim for the tests: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class,
 * which the SDK 35 framework jar lacks, so WallpaperManager cannot load without it. Never used.
 */
public final class WallpaperDescription {}
