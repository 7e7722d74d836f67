/*
 * Tests each wallpaper feature by committing settings as the settings screen would, running frames
 * on the main looper, and then checking the posted frame pixel by pixel or reading the service's
 * graphic and particle lists by reflection. Each colour is the centre pixel of a drawable, so a
 * count of one colour measures how much of that drawable or background was drawn. onlyImages
 * builds settings that switch the image keys off before any given pairs. firstPixel and
 * assertSteps turn a frame, or one frame's movement, into a number that can be checked.
 */
package com.ralrolio.lwp.diamondbutterflies;

import static com.ralrolio.lwp.diamondbutterflies.CubeWallpaper2.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the wallpaper, driven through its settings the way the settings screen writes them.
 */
public class WallpaperJobsTest extends WallpaperTestBase {
	/**
	 * 320 * 470 = 150400, which is every pixel of the surface that start sets up.
	 */
	static final int ALL = 320 * 470;
	static final String[] IMAGE_KEYS = { PREFERENCE_ONE, PREFERENCE_TWO, PREFERENCE_THR, PREFERENCE_FOU,
			PREFERENCE_FIV, PREFERENCE_SEV, PREFERENCE_EIG, PREFERENCE_NIN, PREFERENCE_TEN, PREFERENCE_ELE,
			PREFERENCE_TWE, PREFERENCE_THT, PREFERENCE_FOT, PREFERENCE_FIT, PREFERENCE_SIT, PREFERENCE_SET,
			PREFERENCE_ETN };
	/**
	 * Index i holds graphic i + 1, so index 3 is graphic4 and index 17 is graphic18.
	 */
	static final int[] GRAPHICS = { R.drawable.graphic1, R.drawable.graphic2, R.drawable.graphic3,
			R.drawable.graphic4, R.drawable.graphic5, R.drawable.graphic6, R.drawable.graphic7, R.drawable.graphic8,
			R.drawable.graphic9, R.drawable.graphic10, R.drawable.graphic11, R.drawable.graphic12,
			R.drawable.graphic13, R.drawable.graphic14, R.drawable.graphic15, R.drawable.graphic16,
			R.drawable.graphic17, R.drawable.graphic18 };

	/** Settings that turn every image off, then the given pairs. */
	static Object[] onlyImages(Object... more) {
		// The image keys come first as key, false pairs, and the extra pairs follow. A later put
		// of the same key in the editor replaces the earlier one, so PREFERENCE_ONE, true in the
		// extras turns image 1 back on. With 17 keys and two extra pairs, the array holds 38
		// entries.
		Object[] settings = new Object[IMAGE_KEYS.length * 2 + more.length];
		for (int i = 0; i < IMAGE_KEYS.length; i++) {
			settings[i * 2] = IMAGE_KEYS[i];
			settings[i * 2 + 1] = false;
		}
		System.arraycopy(more, 0, settings, IMAGE_KEYS.length * 2, more.length);
		return settings;
	}

	@Test
	public void backgroundIsAPresetTheSystemWallpaperOrAPictureFile() throws Exception {
		// Floating and sparkles are off, so each frame holds only the background and every pixel
		// count can be exact.
		start(PREFERENCE_DIR, "down", PREFERENCE_FLT, false, PREFERENCE_SPK, false);
		String[] names = { "purple", "blue", "orange", "green", "five", "six", "seven", "eight", "nine", "ten" };
		int[] presets = { R.drawable.image1, R.drawable.image2, R.drawable.image3, R.drawable.image4,
				R.drawable.image5, R.drawable.image6, R.drawable.image7, R.drawable.image8, R.drawable.image9,
				R.drawable.image10 };
		for (int i = 0; i < names.length; i++) {
			set(PREFERENCE_BAK, names[i]);
			frames(1);
			assertEquals(names[i], ALL, count(frame(), colourOf(presets[i])));
		}

		set(PREFERENCE_BAK, "user");
		// xPixels of -160 scrolls the home screen to its middle before the system wallpaper is
		// drawn.
		_engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -160, 0);
		frames(1);
		assertEquals(ALL, count(frame(), SYSTEM_WALLPAPER));

		// A picture 200 x 100 is centred at its own width and stretched to the display height.
		set(PREFERENCE_USR, true, KEY_BACKGROUND, picture(200, 100, Color.RED));
		frames(1);
		assertEquals(200 * 470, count(frame(), Color.RED));
		assertEquals(120 * 470, count(frame(), Color.BLACK));
		assertEquals(Color.RED, frame().getPixel(60, 469));
		assertFalse(_printed.toString(), _printed.toString().contains("Error"));

		set(KEY_BACKGROUND, "/no/such/picture.png");
		// A path with no file must print both error messages, and the next frame must be all
		// black.
		assertTrue(_printed.toString().contains("Background Selection Error"));
		assertTrue(_printed.toString().contains("User Background Selection Error"));
		frames(1);
		assertEquals(ALL, count(frame(), Color.BLACK));
		set(PREFERENCE_USR, false, PREFERENCE_BAK, "green");
		frames(1);
		assertEquals(ALL, count(frame(), colourOf(R.drawable.image4)));
	}

	@Test
	public void tappingAGraphicBurstsItIntoParticles() throws Exception {
		start(PREFERENCE_DIR, "down");
		// The loop keeps the last graphic that lies wholly inside the frame, so a tap one pixel in
		// from its corner lands on it. If none were inside, hit would stay null and the next line
		// would throw.
		Graphic hit = null;
		for (Graphic graphic : graphics()) {
			float x = graphic.getCoordinates().getX(), y = graphic.getCoordinates().getY();
			if (x >= 0 && y >= 0 && x + graphic.getWidth() < 320 && y + graphic.getHeight() < 470) {
				hit = graphic;
			}
		}
		float x = hit.getCoordinates().getX() + 1, y = hit.getCoordinates().getY() + 1;
		// The arguments are down time, event time, action, x, y and meta state.
		_engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		int left = graphics().size();
		// A tapped graphic leaves _graphics, joins _explosions as type "tempex" and takes on the
		// pop1 bitmap.
		assertFalse(graphics().contains(hit));
		assertTrue(list("_explosions").contains(hit));
		assertEquals("tempex", hit.getType());
		assertTrue(count(hit.getBitmap(), colourOf(R.drawable.pop1)) > 0);
		// Sampling (16, 16) from the particles in the other two lists must find both the pop2 and
		// the pop3 colours.
		Set<Integer> beside = new HashSet<Integer>();
		for (Graphic particle : list("_explosions2")) {
			beside.add(particle.getBitmap().getPixel(16, 16));
		}
		for (Graphic particle : list("_explosions3")) {
			beside.add(particle.getBitmap().getPixel(16, 16));
		}
		assertTrue(beside.contains(colourOf(R.drawable.pop2)));
		assertTrue(beside.contains(colourOf(R.drawable.pop3)));

		frames(1);
		assertTrue(count(frame(), colourOf(R.drawable.pop1)) > 0);
		// After one frame the burst has moved away from the x it had when tapped.
		assertNotEquals(x - 1, hit.getCoordinates().getX());
		// The list may grow by at most one graphic in that frame.
		assertTrue(graphics().size() <= left + 1);
		frames(40);
		// After 40 more frames the list is back to at least the 21 graphics of a default start.
		assertTrue(graphics().size() >= 21);
		// No particle is below the bottom edge at y 470.
		for (String name : new String[] { "_explosions", "_explosions2", "_explosions3" }) {
			for (Graphic particle : list(name)) {
				assertTrue(particle.getCoordinates().getY() <= 470);
			}
		}

		// A tap in a graphic's column, clear of every graphic, adds no particle.
		int particles = list("_explosions").size() + list("_explosions2").size();
		Graphic column = graphics().get(0);
		// The tap's x lies within the first graphic's column, but a y of -1000 is above
		// everything, so only a hit test that checks both axes adds no particle.
		_engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, column.getCoordinates().getX() + 1, -1000, 0));
		assertEquals(particles, list("_explosions").size() + list("_explosions2").size());

		set(PREFERENCE_FWK, false);
		frames(40);
		List<Graphic> before = graphics();
		particles = list("_explosions").size() + list("_explosions2").size();
		hit = before.get(0);
		_engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, hit.getCoordinates().getX() + 1,
				hit.getCoordinates().getY() + 1, 0));
		assertEquals(before, graphics());
		assertEquals(particles, list("_explosions").size() + list("_explosions2").size());
	}

	@Test
	public void sparklesCycleTheirFramesAtRandomSpotsWhenOn() throws Exception {
		// Floating is off so that no graphic covers a sparkle.
		start(PREFERENCE_DIR, "down", PREFERENCE_FLT, false);
		int[] sparks = { colourOf(R.drawable.spark1), colourOf(R.drawable.spark2), colourOf(R.drawable.spark3),
				colourOf(R.drawable.spark11), colourOf(R.drawable.spark21), colourOf(R.drawable.spark31) };
		Set<Integer> seen = new HashSet<Integer>();
		Set<Integer> spots = new HashSet<Integer>();
		// Over 60 frames, each of the six sparkle colours must appear at least once, and spark1
		// must be found at more than two positions. An absent spark1 counts as the position -1.
		for (int i = 0; i < 60; i++) {
			frames(1);
			for (int spark : sparks) {
				if (count(frame(), spark) > 0) {
					seen.add(spark);
				}
			}
			spots.add(firstPixel(frame(), sparks[0]));
		}
		assertEquals(6, seen.size());
		assertTrue(spots.size() > 2);

		set(PREFERENCE_SPK, false);
		// With sparkles off, none of the six colours may appear in any of 60 frames.
		for (int i = 0; i < 60; i++) {
			frames(1);
			for (int spark : sparks) {
				assertEquals(0, count(frame(), spark));
			}
		}
	}

	/**
	 * Returns the row-major index y * width + x of the first pixel of the colour, or -1 if there
	 * is none. For example, at width 320, pixel (5, 2) gives 645.
	 */
	static int firstPixel(Bitmap bitmap, int colour) {
		for (int i = 0; i < bitmap.getWidth() * bitmap.getHeight(); i++) {
			if (bitmap.getPixel(i % bitmap.getWidth(), i / bitmap.getWidth()) == colour) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void floatingTextIsDrawnInThePickedFontSizeAndColour() throws Exception {
		int green = 0xFF00FF00;
		// Only image 1 is left on, and the text "Wave" is shown with font "4", size 50 and opaque
		// green under the "color1" key.
		start(onlyImages(PREFERENCE_DIR, "down", PREFERENCE_ONE, true, PREFERENCE_VIS, true, PREFERENCE_TXT, "Wave",
				PREFERENCE_FNT, "4", PREFERENCE_SIZ, 50, "color1", green, PREFERENCE_SPK, false));
		frames(1);
		Bitmap expected = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(expected);
		Paint paint = new Paint();
		paint.setColor(green);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(50);
		// The expected drawing uses lucida.ttf for font "4" and centres the text at each image6
		// graphic's position plus (60, 30).
		paint.setTypeface(Typeface.createFromAsset(RuntimeEnvironment.getApplication().getAssets(), "lucida.ttf"));
		int texts = 0;
		for (Graphic graphic : graphics()) {
			if (graphic.getType().equals("image6")) {
				canvas.drawText("Wave", graphic.getCoordinates().getX() + 60, graphic.getCoordinates().getY() + 30, paint);
				texts++;
			}
		}
		assertTrue(texts >= 10);
		int drawn = 0;
		for (int y = 0; y < 470; y++) {
			for (int x = 0; x < 320; x++) {
				if (frame().getPixel(x, y) == green) {
					// Every green pixel in the frame must fall where the expected drawing put some
					// ink. Green that is missing from the frame, for example at anti-aliased
					// edges, does not fail the test.
					assertTrue(Color.alpha(expected.getPixel(x, y)) > 0);
					drawn++;
				}
			}
		}
		assertTrue(drawn > 100);
		assertTrue(count(frame(), colourOf(R.drawable.graphic6)) > 0);

		set(PREFERENCE_VIS, false);
		frames(30);
		assertEquals(0, count(frame(), green));
		assertEquals(0, count(frame(), colourOf(R.drawable.graphic6)));
	}

	@Test
	public void chosenImagesFloatInTheChosenQuantity() throws Exception {
		// With images 4 and 18 on and PREFERENCE_FPS at 7, the list must hold 8 graphics of only
		// those two types, and only graphic4 and graphic18 may be drawn. This is checked in three
		// rounds, 20 frames apart.
		start(onlyImages(PREFERENCE_DIR, "down", PREFERENCE_FOU, true, PREFERENCE_ETN, true, PREFERENCE_FPS, 7));
		for (int round = 0; round < 3; round++) {
			Set<String> types = new HashSet<String>();
			for (Graphic graphic : graphics()) {
				types.add(graphic.getType());
			}
			assertEquals(8, graphics().size());
			assertTrue(types.toString(), Set.of("image4", "image18").containsAll(types));
			for (int i = 0; i < GRAPHICS.length; i++) {
				int drawn = count(frame(), colourOf(GRAPHICS[i]));
				assertTrue("graphic" + (i + 1), i == 3 || i == 17 || drawn == 0);
			}
			frames(20);
		}
	}

	@Test
	public void directionAndSpeedSetTheVerticalStep() throws Exception {
		// Checks the direction "up" at speed 2, then "down" at speed 4.
		start(PREFERENCE_DIR, "up", PREFERENCE_SPD, 2);
		assertSteps(2, true);
		set(PREFERENCE_DIR, "down", PREFERENCE_SPD, 4);
		frames(25);
		assertSteps(4, false);
	}

	/** "up" sends ordinary graphics down the screen and image18 up; "down" the other way. */
	void assertSteps(int speed, boolean up) throws Exception {
		Map<Graphic, Float> before = new HashMap<Graphic, Float>();
		for (Graphic graphic : graphics()) {
			before.put(graphic, graphic.getCoordinates().getY());
		}
		frames(1);
		int checked = 0;
		boolean sawImage18 = false;
		for (Graphic graphic : graphics()) {
			// Only graphics present both before and after the frame are compared, since graphics
			// can be added or removed in between.
			if (before.containsKey(graphic)) {
				boolean image18 = graphic.getType().equals("image18");
				sawImage18 |= image18;
				// The step is the graphic's y speed divided by the speed setting. It is positive
				// (down the screen) when up differs from image18. For example, a y speed of 6 at
				// setting 2 gives +3 for an ordinary graphic under "up" and -3 for image18.
				float step = graphic.getSpeed().getY() / speed * (up != image18 ? 1 : -1);
				assertEquals(step, graphic.getCoordinates().getY() - before.get(graphic), 0.001f);
				checked++;
			}
		}
		assertTrue(checked > 10);
		// Under "up", at least one image18 graphic must have been checked.
		assertTrue(sawImage18 || !up);
	}

	@Test
	public void floatingOffStopsMovingAndDrawingAndKeepsTheListSize() throws Exception {
		start(PREFERENCE_DIR, "down");
		set(PREFERENCE_FLT, false);
		List<Graphic> before = graphics();
		List<Float> where = new ArrayList<Float>();
		for (Graphic graphic : before) {
			where.add(graphic.getCoordinates().getY());
		}
		// In 300 frames with floating off, the list keeps its size, no y changes, and no graphic
		// colour is drawn.
		frames(300);
		assertEquals(before.size(), graphics().size());
		for (int i = 0; i < before.size(); i++) {
			assertEquals(where.get(i), before.get(i).getCoordinates().getY(), 0);
		}
		for (int graphic : GRAPHICS) {
			assertEquals(0, count(frame(), colourOf(graphic)));
		}

		set(PREFERENCE_FLT, true);
		// Turning floating back on refills the list to 21 graphics within 30 frames.
		frames(30);
		assertEquals(21, graphics().size());
	}

	@Test
	public void turningEveryImageOffBringsImageOneBackWithAToast() throws Exception {
		start(onlyImages(PREFERENCE_DIR, "down"));
		// With every image off, a toast appears, and at most one graphic may have a type other
		// than image1.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You must select at least one Image"));
		// The one graphic made before image 1 is forced on keeps the previous pick.
		int ones = 0;
		for (Graphic graphic : graphics()) {
			ones += graphic.getType().equals("image1") ? 1 : 0;
		}
		assertTrue(ones >= graphics().size() - 1);
	}

	@Test
	public void scrollingShiftsTheGraphicsAndLaysOutTheBackgrounds() throws Exception {
		start(PREFERENCE_DIR, "down");
		List<Graphic> graphics = graphics();
		List<Float> xs = new ArrayList<Float>();
		for (Graphic graphic : graphics) {
			xs.add(graphic.getCoordinates().getX());
		}
		// Shifts follow each change in xPixels: -160 and then +80 give a net -80 for every
		// graphic.
		_engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -160, 0);
		_engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -80, 0);
		for (int i = 0; i < graphics.size(); i++) {
			assertEquals(xs.get(i) - 80, graphics.get(i).getCoordinates().getX(), 0);
		}

		// A change leaves one graphic; a swipe once it is tapped away still returns.
		set(PREFERENCE_BAK, "user", PREFERENCE_FLT, false, PREFERENCE_SPK, false);
		Graphic last = graphics().get(0);
		_engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, last.getCoordinates().getX() + 1,
				last.getCoordinates().getY() + 1, 0));
		// Tapping the single remaining graphic empties the list.
		assertTrue(graphics().isEmpty());
		// The swipe runs on its own thread with a 10-second join, so the test fails instead of
		// hanging if the call never returns on an empty list. As a daemon, a stuck thread cannot
		// keep the JVM alive.
		Thread swipe = new Thread(() -> _engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -80, 0));
		swipe.setDaemon(true);
		swipe.start();
		swipe.join(10000);
		assertFalse(swipe.isAlive());
		frames(1);
		// At xPixels -80, the system wallpaper must cover exactly 160 of the 320 columns, 160 *
		// 470 = 75200 pixels, including column 160 in the top row.
		assertEquals(160 * 470, count(frame(), SYSTEM_WALLPAPER));
		assertEquals(SYSTEM_WALLPAPER, frame().getPixel(160, 0));

		set(PREFERENCE_USR, true, KEY_BACKGROUND, picture(200, 470, Color.RED));
		_engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -80, 0);
		frames(1);
		// 120 of the picture's 200 columns, 120 * 470 = 56400 pixels, must show, starting at
		// column 0.
		assertEquals(120 * 470, count(frame(), Color.RED));
		assertEquals(Color.RED, frame().getPixel(0, 0));
	}
}
