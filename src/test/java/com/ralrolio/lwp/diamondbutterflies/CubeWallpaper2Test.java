/*
 * Starts the wallpaper with default settings, except the direction set to "down", and checks what
 * a user would see. It expects no printed error, 21 graphics, and a 320-wide frame mostly covered
 * by the first preset background with graphic colours over it. Five frames must post five times
 * and move the graphics vertically. After hiding, losing the surface or destroying the engine, no
 * frame task may stay queued.
 */
package com.ralrolio.lwp.diamondbutterflies;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CubeWallpaper2Test extends WallpaperTestBase {

	@Test
	public void startsAndFloatsTheDefaultGraphicsOverThePresetBackground() throws Exception {
		start(CubeWallpaper2.PREFERENCE_DIR, "down");
		assertFalse(_printed.toString(), _printed.toString().contains("Error"));
		assertEquals(21, graphics().size());
		assertEquals(320, frame().getWidth());
		// 320 * 470 / 2 = 75200, so more than half of the frame must show the image1 colour.
		assertTrue(count(frame(), colourOf(R.drawable.image1)) > 320 * 470 / 2);
		int graphicPixels = 0;
		for (int id : new int[] { R.drawable.graphic1, R.drawable.graphic3, R.drawable.graphic4, R.drawable.graphic5,
				R.drawable.graphic7, R.drawable.graphic11, R.drawable.graphic14, R.drawable.graphic18 }) {
			graphicPixels += count(frame(), colourOf(id));
		}
		assertTrue(graphicPixels > 0);

		List<Float> before = new ArrayList<Float>();
		for (Graphic graphic : graphics()) {
			before.add(graphic.getCoordinates().getY());
		}
		// Reading the post count before and after makes the check independent of frames posted
		// during start.
		int posted = ShadowPhoneScreen._posted;
		frames(5);
		assertEquals(posted + 5, ShadowPhoneScreen._posted);
		List<Float> after = new ArrayList<Float>();
		for (Graphic graphic : graphics()) {
			after.add(graphic.getCoordinates().getY());
		}
		// Comparing the whole y lists needs only one graphic to have moved.
		assertNotEquals(before, after);

		_engine.onVisibilityChanged(false);
		// An idle main looper means hiding left no frame task queued, so drawing has stopped.
		assertTrue(shadowOf(getMainLooper()).isIdle());
		_engine.onVisibilityChanged(true);
		_engine.onSurfaceDestroyed(_engine.getSurfaceHolder());
		assertTrue(shadowOf(getMainLooper()).isIdle());
		_engine.onVisibilityChanged(true);
		_engine.onDestroy();
		assertTrue(shadowOf(getMainLooper()).isIdle());
	}
}
