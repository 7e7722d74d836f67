package com.ralrolio.lwp.diamondbutterflies;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Stands in for a phone's system wallpaper: getFastDrawable returns the bitmap set with setBitmap,
 * as a phone returns its wallpaper. Robolectric's own shadow returns null.
 */
@Implements(WallpaperManager.class)
public class ShadowPhoneWallpaperManager extends ShadowWallpaperManager {

	@Implementation
	protected Drawable getFastDrawable() {
		Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
		return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
	}
}
