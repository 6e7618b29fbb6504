// Stand-in for a host class, not the app's: Robolectric 4.18.1's wallpaper shadow names this
// SDK 36 class, which android-all 15 lacks. Test class path only.
package android.app.wallpaper;

public class WallpaperDescription {
}
