package android.app.wallpaper;

/**
 * Test-side patch of the host: Robolectric's WallpaperManager shadow names this SDK 36 class,
 * which SDK 35 lacks. On a phone the platform has it; here an empty class lets the shadow load.
 */
public class WallpaperDescription {
}
