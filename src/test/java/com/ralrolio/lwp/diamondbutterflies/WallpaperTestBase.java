package com.ralrolio.lwp.diamondbutterflies;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the wallpaper as Android does: a system wallpaper set, the service created, an engine
 * made, created, given a surface and shown. Frames then run through drawFrame on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WallpaperTestBase {
	static final int SYSTEM_WALLPAPER = 0xFF336699;
	CubeWallpaper2 _service;
	CubeWallpaper2.CubeEngine _engine;
	ByteArrayOutputStream _printed = new ByteArrayOutputStream();
	private PrintStream _out = System.out, _err = System.err;

	@Before
	public void capturePrinted() {
		System.setOut(new PrintStream(_printed, true));
		System.setErr(new PrintStream(_printed, true));
	}

	@After
	public void restorePrinted() {
		System.setOut(_out);
		System.setErr(_err);
	}

	/** Writes the settings (key, value pairs) before the start, then starts the wallpaper. */
	void start(Object... settings) throws Exception {
		Bitmap wallpaper = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		wallpaper.eraseColor(SYSTEM_WALLPAPER);
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setBitmap(wallpaper);
		set(settings);
		_service = Robolectric.setupService(CubeWallpaper2.class);
		_engine = (CubeWallpaper2.CubeEngine) _service.onCreateEngine();
		SurfaceHolder holder = _engine.getSurfaceHolder();
		_engine.onCreate(holder);
		_engine.onSurfaceCreated(holder);
		_engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
		_engine.onVisibilityChanged(true);
	}

	/** Commits settings as the settings screen does; a running engine hears each changed key. */
	void set(Object... settings) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences(CubeWallpaper2.SHARED_PREFS_NAME, 0).edit();
		for (int i = 0; i < settings.length; i += 2) {
			String key = (String) settings[i];
			Object value = settings[i + 1];
			if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else {
				editor.putString(key, (String) value);
			}
		}
		editor.commit();
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			shadowOf(getMainLooper()).runOneTask();
		}
	}

	static Bitmap frame() {
		return ShadowPhoneScreen._frame;
	}

	static int count(Bitmap bitmap, int colour) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		int found = 0;
		for (int pixel : pixels) {
			if (pixel == colour) {
				found++;
			}
		}
		return found;
	}

	/** The colour at the centre of a drawable, as its placeholder is one solid shape. */
	static int colourOf(int drawable) {
		Bitmap bitmap = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@SuppressWarnings("unchecked")
	List<Graphic> list(String name) throws Exception {
		Field field = CubeWallpaper2.class.getDeclaredField(name);
		field.setAccessible(true);
		return new ArrayList<Graphic>((List<Graphic>) field.get(_service));
	}

	/** A picture file of one colour, as a user would pick from the phone's storage. */
	static String picture(int width, int height, int colour) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = File.createTempFile("picture", ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	List<Graphic> graphics() throws Exception {
		return list("_graphics");
	}
}
