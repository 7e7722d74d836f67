package com.ralrolio.lwp.diamondbutterflies;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for a phone's screen behind the engine's surface holder: each lockCanvas hands out a
 * canvas over a bitmap of the display's size, and unlockCanvasAndPost keeps it as the shown frame.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowPhoneScreen {
	static Bitmap _frame;
	static int _posted;
	private static Bitmap _drawing;

	@Implementation
	protected Canvas lockCanvas() {
		Point size = new Point();
		((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		_drawing = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
		return new Canvas(_drawing);
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
		_frame = _drawing;
		_posted++;
	}
}
