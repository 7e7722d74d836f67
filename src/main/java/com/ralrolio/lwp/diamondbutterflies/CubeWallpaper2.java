/*
 * An Android live wallpaper that animates a population of randomly scaled bitmaps drifting
 * vertically over a chosen background. It adds optional sparkle overlays, a line of user text
 * riding on one image type, and bursts of particles when a graphic is tapped. The service keeps
 * the bitmap cache, the graphic lists and most settings, while its CubeEngine reads every setting,
 * seeds the population and runs a frame loop through a Handler: drawFrame calls updatePhysics,
 * then drawCube, then checkRefresh, and reposts itself while the wallpaper is visible. Settings
 * changes arrive through onSharedPreferenceChanged, which rebuilds the population and the
 * background. Static fields such as graphicCount, flakedir, usertext and globalCanvasSize are
 * shared by every engine the service creates.
 */
package com.ralrolio.lwp.diamondbutterflies;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import com.att.preference.colorpicker.ColorPickerDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class CubeWallpaper2 extends WallpaperService {
	private Graphic _currentGraphic;
	public Bitmap backgroundBitmap;
	/**
	 * Decoded bitmaps keyed by drawable resource id, filled by fillBitmapCache in the engine
	 * constructor. Each new floating graphic is built from one of these entries and then given a
	 * scaled copy, while the pop entries are drawn as they are for bursts.
	 */
	private Map<Integer, Bitmap> _bitmapCache = new HashMap<Integer, Bitmap>();

	public SensorManager mSensorManager;
	public ShakeEventListener mSensorListener;

	/**
	 * background2 holds the user's chosen image file or, when none is named, the system wallpaper;
	 * background3 is the system wallpaper drawable fetched in onCreate. drawCube paints one of
	 * them whenever the bundled backgroundBitmap is not in use.
	 */
	public Drawable background2,background3,backgroundSystem;
	public int systemX,systemY;

	/**
	 * Static counter used while the engine constructor seeds the population; onCreate,
	 * onSurfaceCreated and the quantity setting all reset it to zero.
	 */
	public static int graphicCount = 0;
	/**
	 * Name of the preferences file the engine listens to; it also stores the user image path under
	 * KEY_BACKGROUND.
	 */
	public static final String SHARED_PREFS_NAME = "cube2settings";
	public static final String KEY_BACKGROUND = "background";

	public static final String PREFERENCE_FPS = "preference_fps";
	public static final String PREFERENCE_CLR = "preference_clr";
	public static final String PREFERENCE_DIR = "preference_dir";
	public static final String PREFERENCE_BAK = "preference_bak";
	public static final String PREFERENCE_FNT = "preference_fnt";
	public static final String PREFERENCE_TXT = "preference_txt";
	public static final String PREFERENCE_USR = "preference_usr";
	public static final String PREFERENCE_SIZ = "preference_siz";
	public static final String PREFERENCE_SPD = "preference_spd";
	public static final String PREFERENCE_FWK = "preference_fwk";
	public static final String PREFERENCE_SPK = "preference_spk";
	public static final String PREFERENCE_VIS = "preference_vis";
	public static final String PREFERENCE_FLT = "preference_flt";
	public static final String PREFERENCE_BIT = "preference_bit";
	public static final String PREFERENCE_ROT = "preference_rot";

	public static final String PREFERENCE_ONE = "preference_one";
	public static final String PREFERENCE_TWO = "preference_two";
	public static final String PREFERENCE_THR = "preference_thr";
	public static final String PREFERENCE_FOU = "preference_fou";
	public static final String PREFERENCE_FIV = "preference_fiv";
	public static final String PREFERENCE_TFV = "preference_tfv";
	public static final String PREFERENCE_SEV = "preference_sev";
	public static final String PREFERENCE_EIG = "preference_eig";
	public static final String PREFERENCE_NIN = "preference_nin";
	public static final String PREFERENCE_TEN = "preference_ten";
	public static final String PREFERENCE_ELE = "preference_ele";
	public static final String PREFERENCE_TWE = "preference_twe";
	public static final String PREFERENCE_THT = "preference_tht";
	public static final String PREFERENCE_FOT = "preference_fot";
	public static final String PREFERENCE_FIT = "preference_fit";
	public static final String PREFERENCE_SIT = "preference_sit";
	public static final String PREFERENCE_SET = "preference_set";
	public static final String PREFERENCE_EIT = "preference_eit";
	public static final String PREFERENCE_ETN = "preference_etn";
	public static final String PREFERENCE_NIT = "preference_nit";
	public static final String PREFERENCE_TNF = "preference_tnf";
	public static final String PREFERENCE_TNE = "preference_tne";
	public static final String PREFERENCE_TNT = "preference_tnt";
	public static final String PREFERENCE_TNX = "preference_tnx";
	public static final String PREFERENCE_TNV = "preference_tnv";
	public static final String PREFERENCE_TYO = "preference_tyo";
	public static final String PREFERENCE_TWT = "preference_twt";
	public static final String PREFERENCE_TYE = "preference_tye";
	public static final String PREFERENCE_TYT = "preference_tyt";
	public static final String PREFERENCE_TTY = "preference_tty";
	public static final String PREFERENCE_TTH = "preference_tth";
	public static final String PREFERENCE_TNO = "preference_tno";
	public static final String PREFERENCE_TTN = "preference_ttn";
	public int newcreate = 1;
	public int bitmapX;
	public int bitmapY;
	public int unlockbmp = 1;
	public int shakeDetect = 1;
	/**
	 * Static flag that drawFrame sets back to zero after every frame.
	 */
	public static int replaceVal = 0;
	/**
	 * These display settings are static, so a value read by one engine is what every engine of the
	 * service draws with.
	 */
	public static String usertext = "Butterflies!";
	public static int textsize = 45;
	public static int showtext = 1;
	public boolean textset = true;
	public static String userbitmap = "two";
	public String userbit = "two";
	public int selectedFont;
	public Bitmap sparkle;
	public Bitmap sparkle2;
	public int sparkcount = 0;
	public int sparkanim = 1;
	public int sparkanim2 = 1;
	public int sparkX = 0;
	public int sparkY = 0;
	public int spark2X = 0;
	public int spark2Y = 0;
	public int varvalue = 0;
	/**
	 * Bundled background choice: 0 to 9 pick image1 to image10 in generateBackgroundGraphic, 10
	 * stands for the system wallpaper and 11 for a user image file; values 10 and 11 load nothing
	 * there.
	 */
	public int userbak = 0;
	public static int flowerSet = 0;
	/**
	 * When true and no user image is on, drawCube paints backgroundBitmap; when false it paints
	 * black and then the system wallpaper.
	 */
	public boolean userbg = true;
	public int imageCount = 10;
	/**
	 * Target size of the floating population, read from PREFERENCE_FPS; the constructor loop,
	 * checkRefresh and refeshFromPref all compare against it.
	 */
	public int flakenum = 20;
	public int speedVal = 3;
	public int colorChoice = ColorPickerDialog.userColor;
	public boolean fireWorks = true;
	/**
	 * Number of floating graphics drawCube drew in the last frame; checkRefresh adds one graphic
	 * whenever it is not above flakenum.
	 */
	public int images = flakenum;
	/**
	 * Direction code from PREFERENCE_DIR: 0 starts ordinary graphics above the top edge and moves
	 * them toward larger y, 1 starts them at the bottom edge and moves them toward smaller y;
	 * image18 graphics move the opposite way under both codes.
	 */
	public static int flakedir = 1;
	/**
	 * Shows the user text and also enables image slot 5 (graphic6), the only graphic drawCube
	 * decorates with that text.
	 */
	public boolean textVis = false;
	/**
	 * When true, drawCube paints background2 over black whatever userbak holds.
	 */
	public boolean userBackground = false;
	public boolean rotationVal = false;
	public int spin = 1;
	public int spin2 = 1;
	public int spinInc = 1;
	public int spinInc2 = 1;

	public int initialize = flakenum;
	/**
	 * Per-slot enable flags read from the PREFERENCE_ONE to PREFERENCE_ETN keys; slot n-1 follows
	 * heartn, except slot 5, which follows textVis.
	 */
	public boolean heart1 = true;
	public boolean heart2 = false;
	public boolean heart3 = true;
	public boolean heart4 = true;
	public boolean heart5 = true;
	public boolean heart6 = false;
	public boolean heart7 = true;
	public boolean heart8 = false;
	public boolean heart9 = false;
	public boolean heart10 = false;
	public boolean heart11 = true;
	public boolean heart12 = false;
	public boolean heart13 = false;
	public boolean heart14 = true;
	public boolean heart15 = false;
	public boolean heart16 = false;
	public boolean heart17 = false;
	public boolean heart18 = true;
	public float mOffset;
	public SharedPreferences mPrefs;
	public Matrix mMatrix = new Matrix();

	public static Point backgroundSize;

	/**
	 * Canvas size used for spawning, wrapping, sparkle placement and removal; it stays 320 by 480
	 * until generateBackgroundGraphic or the user-background reader copies the display size in.
	 */
	public static Point globalCanvasSize = new Point(320, 480);
	public static Point image = new Point();
	/**
	 * Slot index 0 to 17 that the next initialize call turns into graphic1 to graphic18; any other
	 * value makes those methods throw.
	 */
	public int heartVal = 1;
	/**
	 * When false, drawFrame skips physics and refills, and drawCube draws only the background and
	 * sparkles.
	 */
	public boolean floatVal = true;
	/**
	 * Set to 0 when a user image was decoded and 1 when the system wallpaper stands in;
	 * onOffsetsChanged picks its bounds layout from it.
	 */
	public int initialBackdrop = 1;
	/**
	 * Live floating graphics, moved in updatePhysics and drawn in drawCube. Removals are collected
	 * and applied after each loop, because removing from an ArrayList inside a for-each throws
	 * ConcurrentModificationException.
	 */
	private ArrayList<Graphic> _graphics = new ArrayList<Graphic>();
	/**
	 * Burst particles, moved by updatePhysics with their full speed on both axes and dropped once
	 * below the canvas.
	 */
	private ArrayList<Graphic> _explosions = new ArrayList<Graphic>();
	private ArrayList<Graphic> _explosions2 = new ArrayList<Graphic>();
	private ArrayList<Graphic> _explosions3 = new ArrayList<Graphic>();
	private ArrayList<Graphic> _explosions4 = new ArrayList<Graphic>();
	private ArrayList<Graphic> _explosions5 = new ArrayList<Graphic>();

	public static boolean LANDSCAPE = false;

	/**
	 * Fetches the current system wallpaper as a drawable, with its size, before any engine exists,
	 * and loads image1 as the starting bundled background, so drawCube has something to paint
	 * before generateBackgroundGraphic has run.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		WallpaperManager mWallpaperManager = WallpaperManager.getInstance(this);
		background3 = mWallpaperManager.getFastDrawable();
		systemX = background3.getIntrinsicWidth();
		systemY = background3.getIntrinsicHeight();
		
		newcreate = 1;
		graphicCount = 0;
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image1);

	}

	/**
	 * Registers mSensorListener for accelerometer readings at the UI delivery rate; both sensor
	 * fields must be set before this is called.
	 */
	protected void onResume() {

		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Removes the listener registered in onResume.
	 */
	protected void onStop() {
		mSensorManager.unregisterListener(mSensorListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Each call builds a new CubeEngine, but the bitmap cache, graphic lists and static settings
	 * belong to the service, so all engines act on the same population.
	 */
	@Override
	public Engine onCreateEngine() {
		return new CubeEngine();
	}

	/**
	 * Engine that reads the settings, owns the frame loop and handles taps and home-screen
	 * scrolling; it works on the service's shared lists and fields.
	 */
	class CubeEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		public int exValue;
		private float graphicscale;
		private Point newgraphicsize;
		/**
		 * Holds the last x pixel offset so onOffsetsChanged can derive how far the home screen
		 * moved.
		 */
		private int oldScreen;
		private boolean sparkState;
		/**
		 * The Handler posts mDrawCube onto the looper of the thread that built the engine;
		 * drawFrame reposts it while mVisible is true, which forms the animation loop.
		 */
		private final Handler mHandler = new Handler();
		private final Runnable mDrawCube = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		/**
		 * Visibility from onVisibilityChanged; cleared in onSurfaceDestroyed so a frame already
		 * running does not schedule another.
		 */
		private boolean mVisible;
		/**
		 * Text colour used by drawCube; it shadows the service field of the same name.
		 */
		public int colorChoice = -1;

		Resources res = getResources();
		/**
		 * Set to 1 when slot 17 is chosen and cleared by updatePhysics for each image18 graphic it
		 * moves, so slot 17 is not picked twice before the next physics pass.
		 */
		int reverseFlower = 0;

		/**
		 * Field initializers run before the constructor body, so the six fonts are loaded from
		 * assets before the bitmap cache is filled; drawCube picks one by selectedFont.
		 */
		Typeface userFont1 = Typeface.createFromAsset(getAssets(), "ayuma2k.ttf");
		Typeface userFont2 = Typeface.createFromAsset(getAssets(), "amazon.ttf");
		Typeface userFont3 = Typeface.createFromAsset(getAssets(), "dreamlover.ttf");
		Typeface userFont4 = Typeface.createFromAsset(getAssets(), "lucida.ttf");
		Typeface userFont5 = Typeface.createFromAsset(getAssets(), "hancock.ttf");
		Typeface userFont6 = Typeface.createFromAsset(getAssets(), "magneto.ttf");
		public Bitmap tempGraphic;

		/**
		 * The cache is filled first, because the settings block and the loop below take their
		 * bitmaps from it. Settings are read next because they set flakenum and the image flags.
		 */
		CubeEngine() {

			fillBitmapCache();
			SharedPreferences mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPrefs, null);

			// Seeds the population round-robin over the enabled slots, one graphic per slot per
			// pass, until graphicCount reaches flakenum. With the default flags (slots 0, 2, 3, 4,
			// 6, 10, 13, 17) and flakenum 20, two passes add 16 and the third adds slots 0, 2, 3
			// and 4, so those four get three graphics each. These come on top of the one graphic
			// refeshFromPref added while settings were read; a flakenum of zero or less adds none
			// here.
			while (graphicCount < flakenum) {
				// With no slot flag on the loop could never add a graphic, so slot 0 is switched
				// on; textVis is not part of this test, so heart1 is switched on even when the
				// text slot is enabled.
				if (heart1 == false & heart2 == false & heart3 == false & heart4 == false & heart5 == false & heart7 == false & heart8 == false & heart9 == false & heart10 == false & heart11 == false & heart12 == false & heart13 == false & heart14 == false & heart15 == false & heart16 == false & heart17 == false & heart18 == false) {
					heart1 = true;

				}
				if (graphicCount < flakenum & heart1 == true) {
					heartVal = 0;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart2 == true) {
					heartVal = 1;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart3 == true) {
					heartVal = 2;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart4 == true) {
					heartVal = 3;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart5 == true) {
					heartVal = 4;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				// Slot 5 follows textVis instead of a heart flag, so graphic6, the one that
				// carries the user text, is seeded only when the text is shown.
				if (graphicCount < flakenum & textVis == true) {
					heartVal = 5;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart7 == true) {
					heartVal = 6;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart8 == true) {
					heartVal = 7;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart9 == true) {
					heartVal = 8;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart10 == true) {
					heartVal = 9;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart11 == true) {
					heartVal = 10;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart12 == true) {
					heartVal = 11;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart13 == true) {
					heartVal = 12;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart14 == true) {
					heartVal = 13;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart15 == true) {
					heartVal = 14;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart16 == true) {
					heartVal = 15;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart17 == true) {
					heartVal = 16;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
				if (graphicCount < flakenum & heart18 == true) {
					heartVal = 17;
					initializeNewGraphicOne();
					graphicCount++;
				}
				if (graphicCount > flakenum) {
					graphicCount = flakenum + 2;
				}
			}
		}

		/**
		 * Decodes all eighteen slot images and the three pop images once; the initialize methods
		 * and onTouchEvent fetch from this map, and a resource id not put here would give them a
		 * null bitmap from the HashMap.
		 */
		private void fillBitmapCache() {
			_bitmapCache.put(R.drawable.graphic1, BitmapFactory.decodeResource(getResources(), R.drawable.graphic1));
			_bitmapCache.put(R.drawable.graphic2, BitmapFactory.decodeResource(getResources(), R.drawable.graphic2));
			_bitmapCache.put(R.drawable.graphic3, BitmapFactory.decodeResource(getResources(), R.drawable.graphic3));
			_bitmapCache.put(R.drawable.graphic4, BitmapFactory.decodeResource(getResources(), R.drawable.graphic4));
			_bitmapCache.put(R.drawable.graphic5, BitmapFactory.decodeResource(getResources(), R.drawable.graphic5));
			_bitmapCache.put(R.drawable.graphic6, BitmapFactory.decodeResource(getResources(), R.drawable.graphic6));
			_bitmapCache.put(R.drawable.graphic7, BitmapFactory.decodeResource(getResources(), R.drawable.graphic7));
			_bitmapCache.put(R.drawable.graphic8, BitmapFactory.decodeResource(getResources(), R.drawable.graphic8));
			_bitmapCache.put(R.drawable.graphic9, BitmapFactory.decodeResource(getResources(), R.drawable.graphic9));
			_bitmapCache.put(R.drawable.graphic10, BitmapFactory.decodeResource(getResources(), R.drawable.graphic10));
			_bitmapCache.put(R.drawable.graphic11, BitmapFactory.decodeResource(getResources(), R.drawable.graphic11));
			_bitmapCache.put(R.drawable.graphic12, BitmapFactory.decodeResource(getResources(), R.drawable.graphic12));
			_bitmapCache.put(R.drawable.graphic13, BitmapFactory.decodeResource(getResources(), R.drawable.graphic13));
			_bitmapCache.put(R.drawable.graphic14, BitmapFactory.decodeResource(getResources(), R.drawable.graphic14));
			_bitmapCache.put(R.drawable.graphic15, BitmapFactory.decodeResource(getResources(), R.drawable.graphic15));
			_bitmapCache.put(R.drawable.graphic16, BitmapFactory.decodeResource(getResources(), R.drawable.graphic16));
			_bitmapCache.put(R.drawable.graphic17, BitmapFactory.decodeResource(getResources(), R.drawable.graphic17));
			_bitmapCache.put(R.drawable.graphic18, BitmapFactory.decodeResource(getResources(), R.drawable.graphic18));
			_bitmapCache.put(R.drawable.pop1, BitmapFactory.decodeResource(getResources(), R.drawable.pop1));
			_bitmapCache.put(R.drawable.pop2, BitmapFactory.decodeResource(getResources(), R.drawable.pop2));
			_bitmapCache.put(R.drawable.pop3, BitmapFactory.decodeResource(getResources(), R.drawable.pop3));

		}

		private void invalidate() {
			
		}

		/**
		 * Re-reads every setting on each call; the key argument is not examined, which lets the
		 * constructor pass null to load everything at once. Values come from prefs, the
		 * listened-to file, and are copied through one editor taken from the PREFERENCE_SPK file
		 * before the first block; later assignments to mPrefs do not change where that editor
		 * writes. Any setting change therefore also runs the quantity block and rebuilds the
		 * population.
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			mPrefs = getSharedPreferences(PREFERENCE_SPK, MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mPrefs.edit();  
			// Each read sits in its own try so a stored value of another type, for which
			// SharedPreferences getters throw ClassCastException, only skips that one setting.
			try
			{     
			boolean sparkClr = prefs.getBoolean(PREFERENCE_SPK, true);  
			mEditor.putBoolean(PREFERENCE_SPK, sparkClr); mEditor.commit();
			sparkState = sparkClr;
			}
			catch(Exception e)
			{
			System.out.println("Spark Selection Error");
			}

			mPrefs = getSharedPreferences(PREFERENCE_VIS, MODE_PRIVATE);

			try
			{
			boolean visClr = prefs.getBoolean(PREFERENCE_VIS, false);
			mEditor.putBoolean(PREFERENCE_VIS, visClr); mEditor.commit();
			textVis = visClr;
			colorChoice = ColorPickerDialog.userColor;

			}
			catch(Exception e)
			{
			System.out.println("Vis Selection Error");
			}

			mPrefs = getSharedPreferences(PREFERENCE_FLT, MODE_PRIVATE);

			try
			{
			boolean fltClr = prefs.getBoolean(PREFERENCE_FLT, true);
			mEditor.putBoolean(PREFERENCE_FLT, fltClr); mEditor.commit();
			floatVal = fltClr;

			}
			catch(Exception e)
			{
			System.out.println("Float Selection Error");
			}

			mPrefs = getSharedPreferences(PREFERENCE_FWK, MODE_PRIVATE);

			try
			{
			boolean fwkClr = prefs.getBoolean(PREFERENCE_FWK, true);
			mEditor.putBoolean(PREFERENCE_FWK, fwkClr); mEditor.commit();
			fireWorks = fwkClr; 

			}
			catch(Exception e)
			{
			System.out.println("Pop Selection Error");
			}
			
			// The slot flags are read without try blocks, so an exception from one of them leaves
			// the method before quantity, direction, background, text and font are read. They come
			// before the quantity block because refeshFromPref picks its slot from them.
			mPrefs = getSharedPreferences(PREFERENCE_ONE, MODE_PRIVATE);  
			boolean oneClr = prefs.getBoolean(PREFERENCE_ONE, true); 
			mEditor.putBoolean(PREFERENCE_ONE, oneClr); mEditor.commit();
			heart1 = oneClr;

			mPrefs = getSharedPreferences(PREFERENCE_TWO, MODE_PRIVATE);  
			boolean twoClr = prefs.getBoolean(PREFERENCE_TWO, false); 
			mEditor.putBoolean(PREFERENCE_TWO, twoClr); mEditor.commit();
			heart2 = twoClr;

			mPrefs = getSharedPreferences(PREFERENCE_THR, MODE_PRIVATE);  
			boolean thrClr = prefs.getBoolean(PREFERENCE_THR, true); 
			mEditor.putBoolean(PREFERENCE_THR, thrClr); mEditor.commit(); 
			heart3 = thrClr;

			mPrefs = getSharedPreferences(PREFERENCE_FOU, MODE_PRIVATE);  
			boolean fouClr = prefs.getBoolean(PREFERENCE_FOU, true); 
			mEditor.putBoolean(PREFERENCE_FOU, fouClr); mEditor.commit();
			heart4 = fouClr;

			mPrefs = getSharedPreferences(PREFERENCE_FIV, MODE_PRIVATE);  
			boolean fivClr = prefs.getBoolean(PREFERENCE_FIV, true); 
			mEditor.putBoolean(PREFERENCE_FIV, fivClr); mEditor.commit();
			heart5 = fivClr;

			mPrefs = getSharedPreferences(PREFERENCE_SEV, MODE_PRIVATE);  
			boolean sevClr = prefs.getBoolean(PREFERENCE_SEV, true); 
			mEditor.putBoolean(PREFERENCE_SEV, sevClr); mEditor.commit();
			heart7 = sevClr;

			mPrefs = getSharedPreferences(PREFERENCE_EIG, MODE_PRIVATE);  
			boolean eigClr = prefs.getBoolean(PREFERENCE_EIG, false); 
			mEditor.putBoolean(PREFERENCE_EIG, eigClr); mEditor.commit();
			heart8 = eigClr;

			mPrefs = getSharedPreferences(PREFERENCE_NIN, MODE_PRIVATE);  
			boolean ninClr = prefs.getBoolean(PREFERENCE_NIN, false); 
			mEditor.putBoolean(PREFERENCE_NIN, ninClr); mEditor.commit();
			heart9 = ninClr;

			mPrefs = getSharedPreferences(PREFERENCE_TEN, MODE_PRIVATE);  
			boolean tenClr = prefs.getBoolean(PREFERENCE_TEN, false); 
			mEditor.putBoolean(PREFERENCE_TEN, tenClr); mEditor.commit();
			heart10 = tenClr;

			mPrefs = getSharedPreferences(PREFERENCE_ELE, MODE_PRIVATE);  
			boolean eleClr = prefs.getBoolean(PREFERENCE_ELE, true); 
			mEditor.putBoolean(PREFERENCE_ELE, eleClr); mEditor.commit();
			heart11 = eleClr;

			mPrefs = getSharedPreferences(PREFERENCE_TWE, MODE_PRIVATE);  
			boolean tweClr = prefs.getBoolean(PREFERENCE_TWE, false); 
			mEditor.putBoolean(PREFERENCE_TWE, tweClr); mEditor.commit();
			heart12 = tweClr;

			mPrefs = getSharedPreferences(PREFERENCE_THT, MODE_PRIVATE);  
			boolean thtClr = prefs.getBoolean(PREFERENCE_THT, false); 
			mEditor.putBoolean(PREFERENCE_THT, thtClr); mEditor.commit();
			heart13 = thtClr;

			mPrefs = getSharedPreferences(PREFERENCE_FOT, MODE_PRIVATE);  
			boolean fotClr = prefs.getBoolean(PREFERENCE_FOT, true); 
			mEditor.putBoolean(PREFERENCE_FOT, fotClr); mEditor.commit();
			heart14 = fotClr;

			mPrefs = getSharedPreferences(PREFERENCE_FIT, MODE_PRIVATE);  
			boolean fitClr = prefs.getBoolean(PREFERENCE_FIT, false); 
			mEditor.putBoolean(PREFERENCE_FIT, fitClr); mEditor.commit();
			heart15 = fitClr;

			mPrefs = getSharedPreferences(PREFERENCE_SIT, MODE_PRIVATE);  
			boolean sitClr = prefs.getBoolean(PREFERENCE_SIT, false); 
			mEditor.putBoolean(PREFERENCE_SIT, sitClr); mEditor.commit();
			heart16 = sitClr;

			mPrefs = getSharedPreferences(PREFERENCE_SET, MODE_PRIVATE);  
			boolean setClr = prefs.getBoolean(PREFERENCE_SET, false); 
			mEditor.putBoolean(PREFERENCE_SET, setClr); mEditor.commit();
			heart17 = setClr;

			mPrefs = getSharedPreferences(PREFERENCE_ETN, MODE_PRIVATE);  
			boolean etnClr = prefs.getBoolean(PREFERENCE_ETN, true); 
			mEditor.putBoolean(PREFERENCE_ETN, etnClr); mEditor.commit();
			heart18 = etnClr;
			
			mPrefs = getSharedPreferences(PREFERENCE_FPS, MODE_PRIVATE);
			try
			{
			int fpsClr = prefs.getInt(PREFERENCE_FPS, 20);
			mEditor.putInt(PREFERENCE_FPS, fpsClr); mEditor.commit();
			// Changing the quantity discards the whole population: counts reset, the list is
			// cleared and refeshFromPref adds one graphic. In the constructor the seeding loop
			// then fills the rest; on a later change checkRefresh adds one per frame, so with
			// flakenum 20 it takes about twenty frames to reach 21 graphics.
			flakenum = fpsClr; 
			graphicCount = 0; images = 0; 
			_graphics.clear();
			refeshFromPref();

			}
			catch(Exception e)
			{
			System.out.println("Quantity Selection Error");
			}

			mPrefs = getSharedPreferences(PREFERENCE_DIR, MODE_PRIVATE);

			try
			{
			// The default string matches neither "up" nor "down", so an unset key leaves flakedir
			// at its previous value, which starts at 1.
			String dirCategory = prefs.getString(PREFERENCE_DIR, "direction_values");
			mEditor.putString(PREFERENCE_DIR, dirCategory); mEditor.commit();
			if (dirCategory.equals("up")) { flakedir = 0; } else if (dirCategory.equals("down")) { flakedir = 1; } 

			}
			catch(Exception e)
			{
			System.out.println("Direction Selection Error");
			}

			mPrefs = getSharedPreferences(PREFERENCE_BAK, MODE_PRIVATE);
			try
			{
			// Maps the background choice to userbak and userbg; "user" selects the system
			// wallpaper through userbg false, and an unknown string leaves both unchanged.
			String bakCategory = prefs.getString(PREFERENCE_BAK, "background_values");
			mEditor.putString(PREFERENCE_BAK, bakCategory); mEditor.commit();
			if (bakCategory.equals("purple")) { userbak = 0; userbg = true; } else if (bakCategory.equals("blue")) { userbak = 1; userbg = true; } else if (bakCategory.equals("orange")) { userbak = 2; userbg = true; } else if (bakCategory.equals("green")) { userbak = 3; userbg = true; } else if (bakCategory.equals("five")) { userbak = 4; userbg = true; } else if (bakCategory.equals("six")) { userbak = 5; userbg = true; } else if (bakCategory.equals("seven")) { userbak = 6; userbg = true; } else if (bakCategory.equals("eight")) { userbak = 7; userbg = true; } else if (bakCategory.equals("nine")) { userbak = 8; userbg = true; } else if (bakCategory.equals("ten")) { userbak = 9; userbg = true; } else if (bakCategory.equals("user")) { userbak = 10; userbg = false; }

			// Runs before PREFERENCE_USR is read, so it uses userBackground from the previous
			// call; the block below and refreshUserBackground at the end bring the user image up
			// to date.
			generateBackgroundGraphic();

			}
			catch(Exception e)
			{
			System.out.println("Background Selection Error");
			}

			mPrefs = getSharedPreferences(PREFERENCE_USR, MODE_PRIVATE);

			try
			{
			// true switches drawCube to background2, the image whose file path is stored under
			// KEY_BACKGROUND.
			boolean usrClr = prefs.getBoolean(PREFERENCE_USR, false);
			mEditor.putBoolean(PREFERENCE_USR, usrClr); mEditor.commit();
			userBackground = usrClr;

			}
			catch(Exception e)
			{
			System.out.println("User Background Set Selection Error");
			}

			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

			try
			{
			// Only with the user image on does this block set userbak to 11, which makes
			// generateBackgroundGraphic's switch load nothing.
			if (userBackground == true) {
			String backgroundSD = prefs.getString(KEY_BACKGROUND, null);  
			// A stored value equal to the key name itself is replaced by text read from the image1
			// resource URI before being used as a file path.
			if (KEY_BACKGROUND.equals(backgroundSD)) { Uri uri= Uri.parse("android.resource://com.ralrolio.lwp.diamondbutterflies/drawable/image1");
				  
			  		InputStream is = getContentResolver().openInputStream(uri); 
			  		backgroundSD = convertStreamToString(is); }

			mEditor.putString(KEY_BACKGROUND, backgroundSD); 
			userbak = 11;   userbg = false;

			 if (backgroundSD != null) {  

			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// The display size is copied into globalCanvasSize on this path as well, so spawning
			// and wrapping use the screen size after a user image is loaded.
			int displayWidth = display.getWidth(); int displayHeight = display.getHeight(); globalCanvasSize = new Point(displayWidth, displayHeight);

			    System.gc();
			    Bitmap b = BitmapFactory.decodeFile(backgroundSD);
			    
			    // decodeFile returns null when the file cannot be decoded; getWidth then throws,
			    // and the catch below leaves background2, bitmapX and initialBackdrop as they
			    // were.
			    bitmapX = b.getWidth(); bitmapY = b.getHeight();
			    background2 = new BitmapDrawable(b);
			    // Centres the image horizontally at its own width and stretches it to screen
			    // height: with a 480-pixel-wide screen and an 800-pixel-wide image the bounds run
			    // from -160 to 640.
			    background2.setBounds(displayWidth / 2 - bitmapX / 2, 0, displayWidth / 2 + bitmapX / 2, displayHeight);
			    userbak = 11; userbg = false; initialBackdrop = 0;
			 }
			else {
				// With no path stored, the system wallpaper stands in and initialBackdrop 1
				// selects the matching scroll layout.
				background2 = background3;
				initialBackdrop = 1;
			}
			}

			}
			catch(Exception e)
			{
			System.out.println("User Background Selection Error");

			}

			mPrefs = getSharedPreferences(PREFERENCE_TXT, MODE_PRIVATE);

			try
			{
			// usertext is static, so new text shows in every engine on its next drawn frame.
			String txtClr = prefs.getString(PREFERENCE_TXT, "Butterflies");
			mEditor.putString(PREFERENCE_TXT, txtClr); mEditor.commit();
			usertext = txtClr; textset = true;

			}
			catch(Exception e)
			{
			System.out.println("Text Selection Error");
			}

			mPrefs = getSharedPreferences(PREFERENCE_CLR, MODE_PRIVATE);  

			try
			{
			// The colour comes from key "color1", not PREFERENCE_CLR, and defaults to white; it
			// replaces the ColorPickerDialog.userColor value set in the visibility block, and
			// PREFERENCE_CLR only receives a copy.
			colorChoice = prefs.getInt("color1", Color.WHITE);  
			mEditor.putInt(PREFERENCE_CLR, colorChoice); 
			mEditor.putInt("userColor", ColorPickerDialog.userColor);  
			  
			mEditor.commit();

			}
			catch(Exception e)
			{
			System.out.println("Color Selection Error");
			}

			mPrefs = getSharedPreferences(PREFERENCE_SIZ, MODE_PRIVATE);
			try
			{
			// The default 40 replaces the field's starting 45 on the first read; drawCube passes
			// it to Paint.setTextSize, which takes pixels.
			int txtsize = prefs.getInt(PREFERENCE_SIZ, 40); 
			mEditor.putInt(PREFERENCE_SIZ, txtsize); 
			mEditor.commit();
			textsize = txtsize;

			}
			catch(Exception e)
			{
			System.out.println("Text Size Selection Error");
			}

			mPrefs = getSharedPreferences(PREFERENCE_SPD, MODE_PRIVATE);
			try
			{
			// speedVal divides the vertical speed in updatePhysics: with the default 3, a speed of
			// 4.5 moves a graphic 1.5 pixels per frame, and larger values slow the drift.
			int spdInt = prefs.getInt(PREFERENCE_SPD, 3); 
			mEditor.putInt(PREFERENCE_SPD, spdInt); mEditor.commit();
			speedVal = spdInt;  

			}
			catch(Exception e)
			{
			System.out.println("Speed Selection Error");
			}

			mPrefs = getSharedPreferences(PREFERENCE_FNT, MODE_PRIVATE);

			try
			{
			// "1" to "6" select fonts 0 to 5; the default string matches none, so selectedFont
			// keeps its value, which starts at 0.
			String fntCategory = prefs.getString(PREFERENCE_FNT, "font_values");
			mEditor.putString(PREFERENCE_FNT, fntCategory); mEditor.commit();
			if (fntCategory.equals("1")) { selectedFont = 0; } 
			else if (fntCategory.equals("2")) { selectedFont = 1; } 
			else if (fntCategory.equals("3")) { selectedFont = 2; } 
			else if (fntCategory.equals("4")) { selectedFont = 3; } 
			else if (fntCategory.equals("5")) { selectedFont = 4; } 
			else if (fntCategory.equals("6")) { selectedFont = 5; }

			}
			catch(Exception e)
			{
			System.out.println("Font Selection Error");
			}

			// Same guard as in the constructor, applied after all flags are read; it turns slot 0
			// on and tells the user with a long toast.
			if (heart1 == false & heart2 == false & heart3 == false & heart4 == false & heart5 == false & heart7 == false & heart8 == false & heart9 == false & heart10 == false & heart11 == false & heart12 == false & heart13 == false & heart14 == false & heart15 == false & heart16 == false & heart17 == false & heart18 == false) {
				heart1 = true; 

			      Context context = getApplicationContext();
			      CharSequence text = "You must select at least one Image or turn off floating images. Selection set to default image: Butterfly 1";
			      int duration = Toast.LENGTH_LONG;

			      Toast toast = Toast.makeText(context, text, duration);
			      toast.show();
				}

				try
				{
				// Reloads the user image file last; any failure is printed and the earlier
				// background stays.
				refreshUserBackground();
				}
				catch (Exception e)
				{
				e.printStackTrace();
				}
			
		}

		
		/**
		 * Reads the stream line by line and joins the lines with no separator, so "a\nb" becomes
		 * "ab"; the stream is closed after the last line.
		 */
		public String convertStreamToString(InputStream is)
				    throws Exception {
				    BufferedReader reader = new BufferedReader(
				            new InputStreamReader(is));
				    StringBuilder sb = new StringBuilder();
				    String line = null;
				    while ((line = reader.readLine()) != null) {
				        sb.append(line);
				    }
				    is.close();
				    return sb.toString();
				}

		/**
		 * Reloads the user file named in SHARED_PREFS_NAME. The bounds use bitmapX from the last
		 * decode, not this bitmap's width. With no file named it keeps the system wallpaper, as the
		 * other two readers of the file do.
		 */
		public void refreshUserBackground() throws Exception
		{
		mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		String backgroundSD = mPrefs.getString(KEY_BACKGROUND, null);  
		if (backgroundSD == null) {
			background2 = background3;
			return;
		}
		if (KEY_BACKGROUND.equals(backgroundSD))
			{ 
			  Uri uri= Uri.parse("android.resource://com.ralrolio.lwp.diamondbutterflies/drawable/image1");
		  		InputStream is = getContentResolver().openInputStream(uri); 
		  		backgroundSD = convertStreamToString(is); 
			}

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth = display.getWidth(); int displayHeight = display.getHeight();

		// Unlike the two other readers it leaves userbak, initialBackdrop and globalCanvasSize
		// unchanged.
		Bitmap b = BitmapFactory.decodeFile(backgroundSD);
		    
		    background2 = new BitmapDrawable(b);
		    background2.setBounds(displayWidth / 2 - bitmapX / 2, 0, displayWidth / 2 + bitmapX / 2, displayHeight);
		}

		/**
		 * Builds one graphic for slot heartVal at a random scale, column and height and appends it
		 * to _graphics; the constructor uses it to scatter the starting population over the whole
		 * screen.
		 */
		public void initializeNewGraphicOne() {
			Random random = new Random();
			Graphic newGraphic;

			switch (heartVal) {
				case 0:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic1));
					newGraphic.setType("image1");
					break;
				case 1:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic2));
					newGraphic.setType("image2");
					break;
				case 2:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic3));
					newGraphic.setType("image3");
					break;
				case 3:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic4));
					newGraphic.setType("image4");
					break;
				case 4:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic5));
					newGraphic.setType("image5");
					break;
				case 5:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic6));
					newGraphic.setType("image6");
					break;
				case 6:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic7));
					newGraphic.setType("image7");
					break;
				case 7:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic8));
					newGraphic.setType("image8");
					break;
				case 8:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic9));
					newGraphic.setType("image9");
					break;
				case 9:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic10));
					newGraphic.setType("image10");
					break;
				case 10:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic11));
					newGraphic.setType("image11");
					break;
				case 11:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic12));
					newGraphic.setType("image12");
					break;
				case 12:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic13));
					newGraphic.setType("image13");
					break;
				case 13:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic14));
					newGraphic.setType("image14");
					break;
				case 14:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic15));
					newGraphic.setType("image15");
					break;
				case 15:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic16));
					newGraphic.setType("image16");
					break;
				case 16:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic17));
					newGraphic.setType("image17");
					break;
				case 17:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic18));
					newGraphic.setType("image18");
					break;
				default:
					throw new RuntimeException("ImageValue outside range: 3");
			}

			// Create new random scale for bitmap.
			graphicscale = (random.nextFloat() * 0.45f) + 0.5f;
			// The scale runs from 0.5 to just under 0.95, so a 100 by 60 image at 0.7 becomes 70
			// by 42; the int casts drop fractions.
			newgraphicsize = new Point((int) (newGraphic.getWidth() * graphicscale),
					(int) (newGraphic.getHeight() * graphicscale));
			int newgraphicx = newgraphicsize.x;
			int newgraphicy = newgraphicsize.y;

			// Scale the bitmap to the new size.
			Bitmap graphicToDraw = Bitmap.createScaledBitmap(newGraphic.getBitmap(), newgraphicx, newgraphicy, true);
			newGraphic.setBitmap(graphicToDraw);

			// x runs from -width to canvas width plus width minus one: for a 480-wide canvas and a
			// 70-wide graphic, nextInt(620) minus 70 gives -70 to 549, so some graphics start
			// partly or wholly off either side.
			float newX = random.nextInt(globalCanvasSize.x + newGraphic.getWidth() * 2) - newGraphic.getWidth();
			newGraphic.getCoordinates().setX(newX);

			// Edge placement by direction: bottom - (bottom + height) is just -height, one graphic
			// height above the top edge, so on an 800-high canvas a 70-high graphic starts at -70
			// or at 800.
			int bottom = globalCanvasSize.y;
			switch (flakedir) {
				case 0:
					if (newGraphic.getType().equals("image18")) {
						newGraphic.getCoordinates().setY(bottom);

					} else {
						float y = bottom - (bottom + newGraphic.getHeight());
						newGraphic.getCoordinates().setY(y);
					}
					break;

				case 1:
					if (newGraphic.getType().equals("image18")) {
						float y = bottom - (bottom + newGraphic.getHeight());
						newGraphic.getCoordinates().setY(y);
					} else {

						newGraphic.getCoordinates().setY(bottom);
					}
					break;
			}

			// This random y replaces the edge placement just made, so starting graphics appear
			// anywhere from -height to canvas height plus height minus one.
			float newY = random.nextInt(globalCanvasSize.y + newGraphic.getHeight() * 2) - newGraphic.getHeight();
			newGraphic.getCoordinates().setY(newY);

			// Horizontal speed is -2, -1, 0 or 1 and vertical speed runs from 3 to just under 6;
			// updatePhysics applies the sign for the direction and divides by speedVal.
			float newXSpeed = random.nextInt(4) - 2;
			float newYSpeed = random.nextFloat() * 3 + 3;
			
			_currentGraphic = newGraphic;

			_currentGraphic.getSpeed().setX(newXSpeed);
			_currentGraphic.getSpeed().setY(newYSpeed);

			_graphics.add(_currentGraphic);
			_currentGraphic = null;
		}

		/**
		 * Same construction as initializeNewGraphicOne except that y stays at the entry edge, so
		 * replacements enter from off-screen; updatePhysics, checkRefresh and refeshFromPref call
		 * it after setting heartVal.
		 */
		public void initializeReplaceGraphicOne() {
			Random random = new Random();
			Graphic newGraphic;

			switch (heartVal) {
				case 0:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic1));
					newGraphic.setType("image1");
					break;
				case 1:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic2));
					newGraphic.setType("image2");
					break;
				case 2:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic3));
					newGraphic.setType("image3");
					break;
				case 3:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic4));
					newGraphic.setType("image4");
					break;
				case 4:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic5));
					newGraphic.setType("image5");
					break;
				case 5:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic6));
					newGraphic.setType("image6");
					break;
				case 6:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic7));
					newGraphic.setType("image7");
					break;
				case 7:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic8));
					newGraphic.setType("image8");
					break;
				case 8:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic9));
					newGraphic.setType("image9");
					break;
				case 9:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic10));
					newGraphic.setType("image10");
					break;
				case 10:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic11));
					newGraphic.setType("image11");
					break;
				case 11:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic12));
					newGraphic.setType("image12");
					break;
				case 12:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic13));
					newGraphic.setType("image13");
					break;
				case 13:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic14));
					newGraphic.setType("image14");
					break;
				case 14:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic15));
					newGraphic.setType("image15");
					break;
				case 15:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic16));
					newGraphic.setType("image16");
					break;
				case 16:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic17));
					newGraphic.setType("image17");
					break;
				case 17:
					newGraphic = new Graphic(_bitmapCache.get(R.drawable.graphic18));
					newGraphic.setType("image18");
					break;
				default:
					throw new RuntimeException("ImageValue outside range: 3");
			}

			// Create new random scale for bitmap.
			graphicscale = (random.nextFloat() * 0.45f) + 0.5f;
			newgraphicsize = new Point((int) (newGraphic.getWidth() * graphicscale),
					(int) (newGraphic.getHeight() * graphicscale));
			int newgraphicx = newgraphicsize.x;
			int newgraphicy = newgraphicsize.y;

			// Scale the bitmap to the new size.
			Bitmap graphicToDraw = Bitmap.createScaledBitmap(newGraphic.getBitmap(), newgraphicx, newgraphicy, true);
			newGraphic.setBitmap(graphicToDraw);

			float newX = random.nextInt(globalCanvasSize.x + newGraphic.getWidth() * 2) - newGraphic.getWidth();
			newGraphic.getCoordinates().setX(newX);

			int bottom = globalCanvasSize.y;
			switch (flakedir) {
				case 0:
					if (newGraphic.getType().equals("image18")) {
						newGraphic.getCoordinates().setY(bottom);

					} else {
						float y = bottom - (bottom + newGraphic.getHeight());
						newGraphic.getCoordinates().setY(y);
					}
					break;

				case 1:
					if (newGraphic.getType().equals("image18")) {
						float y = bottom - (bottom + newGraphic.getHeight());
						newGraphic.getCoordinates().setY(y);
					} else {

						newGraphic.getCoordinates().setY(bottom);
					}
					break;
			}

			float newXSpeed = random.nextInt(4) - 2;
			float newYSpeed = random.nextFloat() * 3 + 3;

			_currentGraphic = newGraphic;

			_currentGraphic.getSpeed().setX(newXSpeed);
			_currentGraphic.getSpeed().setY(newYSpeed);

			_graphics.add(_currentGraphic);
			_currentGraphic = null;
		}

		/**
		 * Measures the display into globalCanvasSize, then either loads a bundled background
		 * scaled to the full screen or, with the user image on, decodes the file named in the
		 * preferences into background2. It runs on engine creation, surface creation and change,
		 * each time the wallpaper becomes visible and on each settings read, and every call
		 * decodes again.
		 */
		private void generateBackgroundGraphic() throws Exception   {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int displayWidth = display.getWidth(); int displayHeight = display.getHeight(); globalCanvasSize = new Point(displayWidth, displayHeight);

			if (userBackground == false)	{
			try {
				// Each bundled image is decoded at resource size and scaled to exactly the canvas
				// size, so its aspect ratio follows the screen, not the image.
				switch (userbak) {
					case 0:
					Bitmap backgroundTempBitmap = BitmapFactory.decodeResource(res, R.drawable.image1);
					backgroundBitmap = Bitmap.createScaledBitmap(backgroundTempBitmap, globalCanvasSize.x,
							globalCanvasSize.y, true);
					break;
				case 1:
					Bitmap originalBitmap = BitmapFactory.decodeResource(res, R.drawable.image2);
					backgroundBitmap = Bitmap.createScaledBitmap(originalBitmap, globalCanvasSize.x, globalCanvasSize.y,
							true);
					break;
				case 2:
					Bitmap bBitmap = BitmapFactory.decodeResource(res, R.drawable.image3);
					backgroundBitmap = Bitmap.createScaledBitmap(bBitmap, globalCanvasSize.x, globalCanvasSize.y, true);
					break;
				case 3:
					bBitmap = BitmapFactory.decodeResource(res, R.drawable.image4);
					backgroundBitmap = Bitmap.createScaledBitmap(bBitmap, globalCanvasSize.x, globalCanvasSize.y, true);
					break;
				case 4:
					bBitmap = BitmapFactory.decodeResource(res, R.drawable.image5);
					backgroundBitmap = Bitmap.createScaledBitmap(bBitmap, globalCanvasSize.x, globalCanvasSize.y, true);
					break;
				case 5:
					bBitmap = BitmapFactory.decodeResource(res, R.drawable.image6);
					backgroundBitmap = Bitmap.createScaledBitmap(bBitmap, globalCanvasSize.x, globalCanvasSize.y, true);
					break;
				case 6:
					bBitmap = BitmapFactory.decodeResource(res, R.drawable.image7);
					backgroundBitmap = Bitmap.createScaledBitmap(bBitmap, globalCanvasSize.x, globalCanvasSize.y, true);
					break;
				case 7:
					bBitmap = BitmapFactory.decodeResource(res, R.drawable.image8);
					backgroundBitmap = Bitmap.createScaledBitmap(bBitmap, globalCanvasSize.x, globalCanvasSize.y, true);
					break;
				case 8:
					bBitmap = BitmapFactory.decodeResource(res, R.drawable.image9);
					backgroundBitmap = Bitmap.createScaledBitmap(bBitmap, globalCanvasSize.x, globalCanvasSize.y, true);
					break;
				case 9:
					bBitmap = BitmapFactory.decodeResource(res, R.drawable.image10);
					backgroundBitmap = Bitmap.createScaledBitmap(bBitmap, globalCanvasSize.x, globalCanvasSize.y, true);
					break;
				// Value 10 loads nothing; it only records in the static LANDSCAPE flag whether the
				// canvas is wider than tall.
				case 10:
					if (globalCanvasSize.x > globalCanvasSize.y) {
						LANDSCAPE = true;
					} else {
						LANDSCAPE = false;
					}
					break;
				// Value 11, a user image, lands here and keeps the current backgroundBitmap.
				default:
					break;
			}
			}

			catch (NullPointerException e) {

				// Only NullPointerException is caught here; backgroundBitmap keeps its previous
				// image because the assignment is never reached.
				System.err.println("Caught NullPointerException: " + e.getMessage());

			}
			} else {

			// Reads the path from the listened-to file rather than from a listener argument;
			// otherwise it matches the user-image block of onSharedPreferenceChanged, including
			// the centred bounds and initialBackdrop. Exceptions from this branch reach the
			// caller, which prints them.
			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mPrefs.edit();

			String backgroundSD = mPrefs.getString(KEY_BACKGROUND, null);  
			if (KEY_BACKGROUND.equals(backgroundSD))
			{ 
			  Uri uri= Uri.parse("android.resource://com.ralrolio.lwp.diamondbutterflies/drawable/image1");
				  
			  		InputStream is = getContentResolver().openInputStream(uri); 
			  		backgroundSD = convertStreamToString(is); 
			}

			mEditor.putString(KEY_BACKGROUND, backgroundSD); 
			 if (backgroundSD != null) {  

			    System.gc();
			    // A file that fails to decode yields null, and getWidth then throws before
			    // background2 is replaced.
			    Bitmap b = BitmapFactory.decodeFile(backgroundSD);
			    
			    bitmapX = b.getWidth(); bitmapY = b.getHeight();
			    background2 = new BitmapDrawable(b);
			    background2.setBounds(displayWidth / 2 - bitmapX / 2, 0, displayWidth / 2 + bitmapX / 2, displayHeight);
			    userbak = 11; userbg = false;
			    initialBackdrop = 0;
			 }
			else {
				background2 = background3;
				initialBackdrop = 1;
			}

			}

		}

		/**
		 * Builds the background once the surface holder exists and enables touch delivery, which
		 * engines have off by default, so onTouchEvent receives taps.
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			try
			{
			generateBackgroundGraphic();
			}
			catch (Exception e)
			{
			e.printStackTrace();
			}
			setTouchEventsEnabled(true);
		}

		/**
		 * Stops listening for setting changes and removes any queued frame so the loop ends with
		 * the engine; getSharedPreferences returns the same instance per name, so this removes the
		 * listener the constructor registered.
		 */
		@Override
		public void onDestroy() {

			super.onDestroy();
			getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
			mHandler.removeCallbacks(mDrawCube);
		}

		/**
		 * Showing the wallpaper rebuilds the background and draws at once, and that frame restarts
		 * the loop; hiding it removes the queued frame, and drawFrame does not repost while
		 * mVisible is false.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				
				try
				{
				generateBackgroundGraphic();
				}

				catch (Exception e)
				{
				e.printStackTrace();
				}	

				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawCube);
			}
		}

		/**
		 * A size or format change remeasures the display through generateBackgroundGraphic and
		 * redraws, so spawning and wrapping use the new canvas size.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			try
			{
			generateBackgroundGraphic();
			}
			catch (Exception e)
			{
			e.printStackTrace();
			}	

			drawFrame();
		}

		/**
		 * Resets the static seeding counter, rebuilds the background and draws one frame; the loop
		 * keeps running only if mVisible is already true.
		 */
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

			graphicCount = 0;
			
			try
			{
			generateBackgroundGraphic();
			}
			catch (Exception e)
			{
			e.printStackTrace();
			}
			drawFrame();
		}

		/**
		 * Clears mVisible before removing the queued frame, so a frame already running will not
		 * post another after the surface is gone.
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawCube);
		}

		/**
		 * Scrolling the home screen moves the backgrounds and hands each graphic the change in
		 * pixel offset through changeDirection.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			// Together with the assignment at the end, this yields the previous offset minus the
			// new one, and the loop passes its negation: going from 0 to -120 gives oldScreen 120,
			// so changeDirection receives -120.
			oldScreen -= xPixelOffset;
			int i = 0;
			int displayWidth = globalCanvasSize.x; int displayHeight = globalCanvasSize.y;

			// With a decoded user image on a portrait screen, background2 sits at its own width
			// starting at the offset, and background3 spans from displayWidth + 2 * offset to
			// displayWidth: at offset -240 on a 480-wide screen that is 0 to 480. On a landscape
			// screen both fill the display; on a square one neither bound changes.
			if (initialBackdrop == 0) 
			{
			  if (displayHeight > displayWidth) { 
			    background2.setBounds(xPixelOffset, 0, xPixelOffset + bitmapX, displayHeight);
			    background3.setBounds(displayWidth + (xPixelOffset * 2), 0, displayWidth, displayHeight); 
			  } 
			  else if (displayWidth > displayHeight) { 
			    background2.setBounds(0, 0, displayWidth, displayHeight); 
			    background3.setBounds(0, 0, displayWidth, displayHeight); 
			  } 
			} 
			else if (initialBackdrop == 1) 
			{ 
			  // Without a user image both drawables take the shifted system-wallpaper bounds in
			  // portrait and the full display in landscape.
			  if (displayHeight > displayWidth) { 
			    background2.setBounds(displayWidth + (xPixelOffset * 2), 0, displayWidth, displayHeight);
			    background3.setBounds(displayWidth + (xPixelOffset * 2), 0, displayWidth, displayHeight);
			  } 
			  else if (displayWidth > displayHeight) { 
			    background2.setBounds(0, 0, displayWidth, displayHeight); 
			    background3.setBounds(0, 0, displayWidth, displayHeight); 
			  } 
			}

			// The for-each is repeated until i reaches flakenum. With 10 graphics and flakenum 20,
			// every graphic receives the shift twice; with 21 graphics it gets it once. An empty
			// list, as after the last graphic is tapped away, ends the loop at once.
			while (i < flakenum & !_graphics.isEmpty()) {
				for (Graphic _graphic : _graphics) {
					_graphic.changeDirection(-oldScreen);
					i++;
				}
			}
			// Stores the new offset for the next call's difference.
			oldScreen = xPixelOffset;
		}

		/**
		 * Draws two independent sparkles, each cycling through three bitmaps that are decoded from
		 * resources on every frame. The first changes image every 4 frames over a 20-frame cycle,
		 * the second every 12 frames over a 60-frame cycle, and at the end of each cycle a sparkle
		 * jumps to a random point on the canvas. Both start at the top-left corner.
		 */
		private void sparkleBitmap(Canvas c) {

			Random rand = new Random();

			// Counter values 1 to 20 map to spark1, spark2, spark3, spark2, spark1 in runs of
			// four; at 21 nothing is drawn, a new position is chosen, and the counter restarts at
			// 1 and is bumped to 2, so later cycles run from 2 to 21.
			if (sparkanim > 0 & sparkanim <= 4) {
				sparkle = BitmapFactory.decodeResource(res, R.drawable.spark1);
				c.drawBitmap(sparkle, sparkX, sparkY, null);
			}
			if (sparkanim > 4 & sparkanim <= 8) {
				sparkle = BitmapFactory.decodeResource(res, R.drawable.spark2);
				c.drawBitmap(sparkle, sparkX, sparkY, null);
			}
			if (sparkanim > 8 & sparkanim <= 12) {
				sparkle = BitmapFactory.decodeResource(res, R.drawable.spark3);
				c.drawBitmap(sparkle, sparkX, sparkY, null);
			}
			if (sparkanim > 12 & sparkanim <= 16) {
				sparkle = BitmapFactory.decodeResource(res, R.drawable.spark2);
				c.drawBitmap(sparkle, sparkX, sparkY, null);
			}
			if (sparkanim > 16 & sparkanim <= 20) {
				sparkle = BitmapFactory.decodeResource(res, R.drawable.spark1);
				c.drawBitmap(sparkle, sparkX, sparkY, null);
			}

			// The second counter draws nothing at 1 and 2, then runs of twelve from 3 to 60, and
			// at 61 relocates and restarts the same way.
			if (sparkanim2 > 2 & sparkanim2 <= 12) {
				sparkle2 = BitmapFactory.decodeResource(res, R.drawable.spark11);
				c.drawBitmap(sparkle2, spark2X, spark2Y, null);
			}
			if (sparkanim2 > 12 & sparkanim2 <= 24) {
				sparkle2 = BitmapFactory.decodeResource(res, R.drawable.spark21);
				c.drawBitmap(sparkle2, spark2X, spark2Y, null);
			}
			if (sparkanim2 > 24 & sparkanim2 <= 36) {
				sparkle2 = BitmapFactory.decodeResource(res, R.drawable.spark31);
				c.drawBitmap(sparkle2, spark2X, spark2Y, null);
			}
			if (sparkanim2 > 36 & sparkanim2 <= 48) {
				sparkle2 = BitmapFactory.decodeResource(res, R.drawable.spark21);
				c.drawBitmap(sparkle2, spark2X, spark2Y, null);
			}
			if (sparkanim2 > 48 & sparkanim2 <= 60) {
				sparkle2 = BitmapFactory.decodeResource(res, R.drawable.spark11);
				c.drawBitmap(sparkle2, spark2X, spark2Y, null);
			}

			// Positions are drawn from the whole canvas, so a sparkle's bitmap can extend past the
			// right or bottom edge.
			if (sparkanim == 21) {

				int displayWidth = globalCanvasSize.x; int displayHeight = globalCanvasSize.y;
				sparkX = rand.nextInt(displayWidth);
				sparkY = rand.nextInt(displayHeight);

				sparkanim = 1;
			}
			if (sparkanim2 == 61) {
				int displayWidth = globalCanvasSize.x; int displayHeight = globalCanvasSize.y;
				spark2X = rand.nextInt(displayWidth);
				spark2Y = rand.nextInt(displayHeight);

				sparkanim2 = 1;
			}

			sparkanim++;
			sparkanim2++;

		}

		/**
		 * Turns tapped graphics into bursts when fireWorks is on. Every graphic whose column
		 * contains the touch x yields two loose particles, and one whose box also contains y is
		 * itself turned into a pop particle and yields two more. Results are merged only when at
		 * least one graphic was hit, so column-only particles from a miss are dropped.
		 */
		public void onTouchEvent(MotionEvent event) {

			ArrayList<Graphic> toExplosion = new ArrayList<Graphic>();
			ArrayList<Graphic> toExplosion2 = new ArrayList<Graphic>();
			ArrayList<Graphic> toExplosion3 = new ArrayList<Graphic>();
			ArrayList<Graphic> toExplosion4 = new ArrayList<Graphic>();
			ArrayList<Graphic> toExplosion5 = new ArrayList<Graphic>();

			int x = (int) event.getX();
			int y = (int) event.getY();
			Random random = new Random();

			// Every motion event is handled, not only the first contact, so a drag across the
			// screen hits each graphic it crosses.
			if (fireWorks) {
				for (Graphic _graphic : _graphics) {
					int graphicWidth = _graphic.getWidth();
					int graphicHeight = _graphic.getHeight();

					int x1 = (int) _graphic.getCoordinates().getX();
					int x2 = x1 + graphicWidth;
					int y1 = (int) _graphic.getCoordinates().getY();
					int y2 = y1 + graphicHeight;

					// The box test is inclusive on all four sides: a 70 by 42 graphic at (100,
					// 200) is hit for x from 100 to 170 and y from 200 to 242.
					if (x >= x1 & x <= x2) {
						if (y >= y1 & y <= y2) {

							// The hit graphic itself becomes a pop1 particle with a horizontal
							// speed of 3 to 6 and a vertical speed of 3 to 7 pixels per frame,
							// each with a random sign.
							_graphic.setBitmap(_bitmapCache.get(R.drawable.pop1));
							_graphic.setType("tempex");

							switch (random.nextInt(4)) {
								case 0:
									_graphic.getSpeed().setX(6 - random.nextInt(2));
									break;
								case 1:
									_graphic.getSpeed().setX(random.nextInt(2) - 6);
									break;
								case 2:
									_graphic.getSpeed().setX(4 - random.nextInt(2));
									break;
								case 3:
									_graphic.getSpeed().setX(random.nextInt(2) - 4);
									break;
							}
							switch (random.nextInt(4)) {
								case 0:
									_graphic.getSpeed().setY(7 - random.nextInt(4));
									break;
								case 1:
									_graphic.getSpeed().setY(random.nextInt(4) - 7);
									break;
								case 2:
									_graphic.getSpeed().setY(6 - random.nextInt(4));
									break;
								case 3:
									_graphic.getSpeed().setY(random.nextInt(4) - 6);
									break;
							}
							// Collected rather than removed here, because removing from _graphics
							// during the for-each would throw ConcurrentModificationException.
							toExplosion.add(_graphic);

							// pop2 and pop3 particles start at the hit graphic's top-left corner
							// with random signed speeds between 2 and 7 pixels per frame on each
							// axis.
							Graphic speedGraphic2 = new Graphic(_bitmapCache.get(R.drawable.pop2));
							Graphic.Coordinates coordinates = _graphic.getCoordinates();

							speedGraphic2.setType("tempex");
							speedGraphic2.getCoordinates().setX(coordinates.getX());
							speedGraphic2.getCoordinates().setY(coordinates.getY());

							switch (random.nextInt(4)) {
								case 0:
									speedGraphic2.getSpeed().setX(6 - random.nextInt(4));
									break;
								case 1:
									speedGraphic2.getSpeed().setX(random.nextInt(4) - 6);
									break;
								case 2:
									speedGraphic2.getSpeed().setX(5 - random.nextInt(4));
									break;
								case 3:
									speedGraphic2.getSpeed().setX(random.nextInt(4) - 5);
									break;
							}
							switch (random.nextInt(4)) {
								case 0:
									speedGraphic2.getSpeed().setY(7 - random.nextInt(3));
									break;
								case 1:
									speedGraphic2.getSpeed().setY(random.nextInt(3) - 7);
									break;
								case 2:
									speedGraphic2.getSpeed().setY(6 - random.nextInt(3));
									break;
								case 3:
									speedGraphic2.getSpeed().setY(random.nextInt(3) - 6);
									break;
							}
							toExplosion2.add(speedGraphic2);

							Graphic speedGraphic3 = new Graphic(_bitmapCache.get(R.drawable.pop3));
							coordinates = _graphic.getCoordinates();

							speedGraphic3.setType("tempex");
							speedGraphic3.getCoordinates().setX(coordinates.getX());
							speedGraphic3.getCoordinates().setY(coordinates.getY());

							switch (random.nextInt(4)) {
								case 0:
									speedGraphic3.getSpeed().setX(6 - random.nextInt(3));
									break;
								case 1:
									speedGraphic3.getSpeed().setX(random.nextInt(3) - 6);
									break;
								case 2:
									speedGraphic3.getSpeed().setX(5 - random.nextInt(3));
									break;
								case 3:
									speedGraphic3.getSpeed().setX(random.nextInt(3) - 5);
									break;
							}
							switch (random.nextInt(4)) {
								case 0:
									speedGraphic3.getSpeed().setY(7 - random.nextInt(2));
									break;
								case 1:
									speedGraphic3.getSpeed().setY(random.nextInt(2) - 7);
									break;
								case 2:
									speedGraphic3.getSpeed().setY(6 - random.nextInt(2));
									break;
								case 3:
									speedGraphic3.getSpeed().setY(random.nextInt(2) - 6);
									break;
							}
							toExplosion3.add(speedGraphic3);

						}

						// These particles are made for every graphic in the touched column.
						Graphic speedGraphic4 = new Graphic(_bitmapCache.get(R.drawable.pop1));
						Graphic.Coordinates coordinates = _graphic.getCoordinates();

						speedGraphic4.setType("tempex");
						speedGraphic4.getCoordinates().setX(coordinates.getX());
						speedGraphic4.getCoordinates().setY(coordinates.getY());

						switch (random.nextInt(4)) {
							case 0:
								speedGraphic4.getSpeed().setX(6 - random.nextInt(4));
								break;
							case 1:
								speedGraphic4.getSpeed().setX(random.nextInt(4) - 6);
								break;
							case 2:
								speedGraphic4.getSpeed().setX(5 - random.nextInt(4));
								break;
							case 3:
								speedGraphic4.getSpeed().setX(random.nextInt(4) - 5);
								break;
						}
						switch (random.nextInt(4)) {
							case 0:
								speedGraphic4.getSpeed().setY(7 - random.nextInt(3));
								break;
							case 1:
								speedGraphic4.getSpeed().setY(random.nextInt(3) - 7);
								break;
							case 2:
								speedGraphic4.getSpeed().setY(6 - random.nextInt(3));
								break;
							case 3:
								speedGraphic4.getSpeed().setY(random.nextInt(3) - 6);
								break;
						}
						toExplosion4.add(speedGraphic4);

						Graphic speedGraphic5 = new Graphic(_bitmapCache.get(R.drawable.pop2));
						coordinates = _graphic.getCoordinates();

						speedGraphic5.setType("tempex");
						speedGraphic5.getCoordinates().setX(coordinates.getX());
						speedGraphic5.getCoordinates().setY(coordinates.getY());

						switch (random.nextInt(4)) {
							case 0:
								speedGraphic5.getSpeed().setX(6 - random.nextInt(3));
								break;
							case 1:
								speedGraphic5.getSpeed().setX(random.nextInt(3) - 6);
								break;
							case 2:
								speedGraphic5.getSpeed().setX(5 - random.nextInt(3));
								break;
							case 3:
								speedGraphic5.getSpeed().setX(random.nextInt(3) - 5);
								break;
						}
						switch (random.nextInt(4)) {
							case 0:
								speedGraphic5.getSpeed().setY(7 - random.nextInt(2));
								break;
							case 1:
								speedGraphic5.getSpeed().setY(random.nextInt(2) - 7);
								break;
							case 2:
								speedGraphic5.getSpeed().setY(6 - random.nextInt(2));
								break;
							case 3:
								speedGraphic5.getSpeed().setY(random.nextInt(2) - 6);
								break;
						}
						toExplosion5.add(speedGraphic5);
					}

				}
			}

			// Particles from column-only graphics join _explosions2 and _explosions3 alongside the
			// burst pieces, so every particle ends up in the first three lists.
			if (!toExplosion.isEmpty()) {
				_explosions.addAll(toExplosion);
				_explosions2.addAll(toExplosion2);
				_explosions3.addAll(toExplosion3);
				_explosions2.addAll(toExplosion4);
				_explosions3.addAll(toExplosion5);
				// Only the hit graphics were in _graphics; checkRefresh refills the population
				// afterwards, one graphic per frame.
				_graphics.removeAll(toExplosion);
				_graphics.removeAll(toExplosion2);
				_graphics.removeAll(toExplosion3);
				_graphics.removeAll(toExplosion4);
				_graphics.removeAll(toExplosion5);

			}

		}

		/**
		 * Advances every floating graphic and burst particle by one frame, wraps them
		 * horizontally, removes those that have left the canvas vertically, and adds one
		 * replacement when any floating graphic left.
		 */
		public void updatePhysics() {
			Random random = new Random();

			ArrayList<Graphic> toRemove = new ArrayList<Graphic>();
			ArrayList<Graphic> secToRemove = new ArrayList<Graphic>();

			Graphic.Speed speed;
			Graphic.Coordinates coordinates;

			for (Graphic _graphic : _graphics) {
				coordinates = _graphic.getCoordinates();
				speed = _graphic.getSpeed();

				// Only speeds above 3 in magnitude are damped, by 3% per frame: 6 becomes 5.82,
				// then about 5.65, and damping stops once the speed reaches 3 or below.
				if (Math.abs(speed.getX()) > 3) {
					_graphic.getSpeed().setX(speed.getX() * .97f);
				}

				float newX = coordinates.getX() + speed.getX();
				coordinates.setX(newX);

				// The vertical step is the speed divided by speedVal, with the sign set by
				// flakedir and by whether the graphic is image18, which moves against the rest.
				switch (flakedir) {
					case 0:
						if (_graphic.getType().equals("image18")) {
							float newY = coordinates.getY() - (speed.getY() / speedVal);
							coordinates.setY(newY);
						} else {
							float newY = coordinates.getY() + (speed.getY() / speedVal);
							coordinates.setY(newY);
						}
						break;

					case 1:
						if (_graphic.getType().equals("image18")) {
							float newY = coordinates.getY() + (speed.getY() / speedVal);
							coordinates.setY(newY);
						} else {
							float newY = coordinates.getY() - (speed.getY() / speedVal);
							coordinates.setY(newY);
						}
						break;
				}

				int width = _graphic.getWidth();

				// Horizontal wrap: passing the right edge re-enters at -width and passing -width
				// re-enters at the right edge; on a 480 canvas a 70-wide graphic at 481 jumps to
				// -70.
				int displayWidth = globalCanvasSize.x;
				if (coordinates.getX() > displayWidth)
					_graphic.getCoordinates().setX(-width);
				if (coordinates.getX() < -width)
					coordinates.setX(displayWidth);

				// Removal happens at the exit edge for the direction: ordinary graphics under
				// flakedir 0 once y passes the canvas height, under flakedir 1 once y is below
				// -height, so the whole graphic is off-screen first.
				switch (flakedir) {
					case 0:
						if (_graphic.getType().equals("image18")) {
							if (coordinates.getY() < -_graphic.getHeight()) {
								toRemove.add(_graphic);
							}
							reverseFlower = 0;
						} else {
							if (coordinates.getY() > globalCanvasSize.y) {
								toRemove.add(_graphic);
							}
							break;
						}
						// image18 also goes through the checks of case 1.

					case 1:
						if (_graphic.getType().equals("image18")) {
							if (coordinates.getY() > globalCanvasSize.y) {
								toRemove.add(_graphic);
							}
							reverseFlower = 0;
						} else {
							if (coordinates.getY() < -_graphic.getHeight()) {
								toRemove.add(_graphic);
							}
						}
						break;
				}

			}

			// However many graphics left this frame, only one replacement is made here;
			// checkRefresh tops the population up afterwards, one per frame.
			if (!toRemove.isEmpty()) {
				_graphics.removeAll(toRemove);
				// Picks a random slot and falls through the cases to the first enabled one at or
				// after it. With the default flags a draw of 8 passes slots 8 and 9 and takes 10,
				// and a draw of 14 runs down to slot 17. Slot 17 is taken only when heart18 is on
				// and reverseFlower is not 1; otherwise heartVal keeps the value from the previous
				// pick.
				switch (random.nextInt(18)) {
					case 0:
						if (heart1) {
							heartVal = 0;
							break;
						}
					case 1:
						if (heart2) {
							heartVal = 1;
							break;
						}
					case 2:
						if (heart3) {
							heartVal = 2;
							break;
						}
					case 3:
						if (heart4) {
							heartVal = 3;
							break;
						}
					case 4:
						if (heart5) {
							heartVal = 4;
							break;
						}
					case 5:
						if (textVis) {
							heartVal = 5;
							break;
						}
					case 6:
						if (heart7) {
							heartVal = 6;
							break;
						}
					case 7:
						if (heart8) {
							heartVal = 7;
							break;
						}
					case 8:
						if (heart9) {
							heartVal = 8;
							break;
						}
					case 9:
						if (heart10) {
							heartVal = 9;
							break;
						}
					case 10:
						if (heart11) {
							heartVal = 10;
							break;
						}
					case 11:
						if (heart12) {
							heartVal = 11;
							break;
						}
					case 12:
						if (heart13) {
							heartVal = 12;
							break;
						}
					case 13:
						if (heart14) {
							heartVal = 13;
							break;
						}
					case 14:
						if (heart15) {
							heartVal = 14;
							break;
						}
					case 15:
						if (heart16) {
							heartVal = 15;
							break;
						}
					case 16:
						if (heart17) {
							heartVal = 16;
							break;
						}

					case 17:
						if (heart18 & reverseFlower != 1) {
							heartVal = 17;
							reverseFlower = 1;
						}
						break;
					default:
						break;
				}

				// Uses heartVal as left by the switch, so a draw that selects nothing repeats the
				// previous slot.
				initializeReplaceGraphicOne();
			}

			// Particles move by their full speed on both axes, wrap horizontally like the floating
			// graphics, and are dropped only once their top edge is below the canvas.
			for (Graphic _graphic : _explosions) {
				coordinates = _graphic.getCoordinates();
				speed = _graphic.getSpeed();

				float newX = coordinates.getX() + speed.getX();
				float newY = coordinates.getY() + speed.getY();

				coordinates.setX(newX);
				coordinates.setY(newY);

				int width = _graphic.getWidth();

				int displayWidth = globalCanvasSize.x;
				if (coordinates.getX() > displayWidth)
					_graphic.getCoordinates().setX(-width);
				if (coordinates.getX() < -width)
					coordinates.setX(displayWidth);

				if (coordinates.getY() > globalCanvasSize.y) {
					secToRemove.add(_graphic);

				}
			}

			if (!secToRemove.isEmpty()) {
				_explosions.removeAll(secToRemove);
			}

			for (Graphic _graphic : _explosions2) {
				coordinates = _graphic.getCoordinates();
				speed = _graphic.getSpeed();

				float newX = coordinates.getX() + speed.getX();
				float newY = coordinates.getY() + speed.getY();

				coordinates.setX(newX);
				coordinates.setY(newY);

				int width = _graphic.getWidth();

				int displayWidth = globalCanvasSize.x;
				if (coordinates.getX() > displayWidth)
					_graphic.getCoordinates().setX(-width);
				if (coordinates.getX() < -width)
					coordinates.setX(displayWidth);

				if (coordinates.getY() > globalCanvasSize.y) {
					secToRemove.add(_graphic);

				}
			}

			if (!secToRemove.isEmpty()) {
				_explosions2.removeAll(secToRemove);
			}

			for (Graphic _graphic : _explosions3) {
				coordinates = _graphic.getCoordinates();
				speed = _graphic.getSpeed();

				float newX = coordinates.getX() + speed.getX();
				float newY = coordinates.getY() + speed.getY();

				coordinates.setX(newX);
				coordinates.setY(newY);

				int width = _graphic.getWidth();

				int displayWidth = globalCanvasSize.x;
				if (coordinates.getX() > displayWidth)
					_graphic.getCoordinates().setX(-width);
				if (coordinates.getX() < -width)
					coordinates.setX(displayWidth);

				if (coordinates.getY() > globalCanvasSize.y) {
					secToRemove.add(_graphic);

				}
			}

			if (!secToRemove.isEmpty()) {
				_explosions3.removeAll(secToRemove);
			}

			for (Graphic _graphic : _explosions2) {
				coordinates = _graphic.getCoordinates();
				speed = _graphic.getSpeed();

				float newX = coordinates.getX() + speed.getX();
				float newY = coordinates.getY() + speed.getY();

				coordinates.setX(newX);
				coordinates.setY(newY);

				int width = _graphic.getWidth();

				int displayWidth = globalCanvasSize.x;
				if (coordinates.getX() > displayWidth)
					_graphic.getCoordinates().setX(-width);
				if (coordinates.getX() < -width)
					coordinates.setX(displayWidth);

				if (coordinates.getY() > globalCanvasSize.y) {
					secToRemove.add(_graphic);

				}
			}

			if (!secToRemove.isEmpty()) {
				_explosions2.removeAll(secToRemove);
			}

			for (Graphic _graphic : _explosions3) {
				coordinates = _graphic.getCoordinates();
				speed = _graphic.getSpeed();

				float newX = coordinates.getX() + speed.getX();
				float newY = coordinates.getY() + speed.getY();

				coordinates.setX(newX);
				coordinates.setY(newY);

				int width = _graphic.getWidth();

				int displayWidth = globalCanvasSize.x;
				if (coordinates.getX() > displayWidth)
					_graphic.getCoordinates().setX(-width);
				if (coordinates.getX() < -width)
					coordinates.setX(displayWidth);

				if (coordinates.getY() > globalCanvasSize.y) {
					secToRemove.add(_graphic);

				}
			}

			if (!secToRemove.isEmpty()) {
				_explosions3.removeAll(secToRemove);
			}

		}

		/**
		 * One animation step: locks the canvas, advances and draws, posts the frame, then requeues
		 * itself on the Handler with no delay while visible, so the frame rate is set by how long
		 * each step takes.
		 */
		void drawFrame() {
			
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas returns null when the surface is not ready; such a frame draws
				// nothing but still reposts if visible.
				c = holder.lockCanvas();
				if (c != null) {
					if (floatVal == true) {
						updatePhysics();
					}
					
					drawCube(c);
					// This runs after drawCube so it reads this frame's drawn count; the graphic
					// it adds first appears on the next frame. While floating is off nothing is
					// drawn or counted, so no graphic is added.
					if (floatVal == true) {
						checkRefresh();
					}
				}
			} finally {
				// The canvas is released in finally even when drawing throws; the exception then
				// propagates and the loop is not reposted.
				if (c != null)
					holder.unlockCanvasAndPost(c);
				replaceVal = 0;
			}
			// Removing first keeps at most one queued frame, since drawFrame is also called
			// directly from onVisibilityChanged and the surface callbacks.
			mHandler.removeCallbacks(mDrawCube);

			
			if (mVisible) {
				mHandler.post(mDrawCube);
			}
		}

		/**
		 * Adds one graphic from a randomly chosen enabled slot while images is at most flakenum,
		 * then caps images at flakenum. onSharedPreferenceChanged calls it right after clearing
		 * the list, when images is 0, so it adds one there for any flakenum of zero or more.
		 */
		void refeshFromPref() {

			Random random = new Random();

			// Same fall-through slot pick as updatePhysics.
			if (images <= flakenum) {
				switch (random.nextInt(18)) {
					case 0:
						if (heart1) {
							heartVal = 0;
							break;
						}
					case 1:
						if (heart2) {
							heartVal = 1;
							break;
						}
					case 2:
						if (heart3) {
							heartVal = 2;
							break;
						}
					case 3:
						if (heart4) {
							heartVal = 3;
							break;
						}
					case 4:
						if (heart5) {
							heartVal = 4;
							break;
						}
					case 5:
						if (textVis) {
							heartVal = 5;
							break;
						}
					case 6:
						if (heart7) {
							heartVal = 6;
							break;
						}
					case 7:
						if (heart8) {
							heartVal = 7;
							break;
						}
					case 8:
						if (heart9) {
							heartVal = 8;
							break;
						}
					case 9:
						if (heart10) {
							heartVal = 9;
							break;
						}
					case 10:
						if (heart11) {
							heartVal = 10;
							break;
						}
					case 11:
						if (heart12) {
							heartVal = 11;
							break;
						}
					case 12:
						if (heart13) {
							heartVal = 12;
							break;
						}
					case 13:
						if (heart14) {
							heartVal = 13;
							break;
						}
					case 14:
						if (heart15) {
							heartVal = 14;
							break;
						}
					case 15:
						if (heart16) {
							heartVal = 15;
							break;
						}
					case 16:
						if (heart17) {
							heartVal = 16;
							break;
						}
					case 17:
						if (heart18 & reverseFlower != 1) {
							heartVal = 17;
							reverseFlower = 1;
						}
						break;
					default:
						break;
				}

				initializeReplaceGraphicOne();
				images++;
			}
			// The cap only holds until drawCube recounts images on the next frame.
			if (images > flakenum) {
				images = flakenum;
			}

		}

		/**
		 * Called after each drawn frame: with flakenum 20 and 20 graphics drawn it adds a 21st,
		 * and at 21 it stops, so a full population settles at flakenum + 1. Each graphic that
		 * leaves is replaced in updatePhysics, and the count is rechecked on the next frame.
		 */
		void checkRefresh() {

			Random random = new Random();

			if (images <= flakenum) {
				switch (random.nextInt(18)) {
					case 0:
						if (heart1) {
							heartVal = 0;
							break;
						}
					case 1:
						if (heart2) {
							heartVal = 1;
							break;
						}
					case 2:
						if (heart3) {
							heartVal = 2;
							break;
						}
					case 3:
						if (heart4) {
							heartVal = 3;
							break;
						}
					case 4:
						if (heart5) {
							heartVal = 4;
							break;
						}
					case 5:
						if (textVis) {
							heartVal = 5;
							break;
						}
					case 6:
						if (heart7) {
							heartVal = 6;
							break;
						}
					case 7:
						if (heart8) {
							heartVal = 7;
							break;
						}
					case 8:
						if (heart9) {
							heartVal = 8;
							break;
						}
					case 9:
						if (heart10) {
							heartVal = 9;
							break;
						}
					case 10:
						if (heart11) {
							heartVal = 10;
							break;
						}
					case 11:
						if (heart12) {
							heartVal = 11;
							break;
						}
					case 12:
						if (heart13) {
							heartVal = 12;
							break;
						}
					case 13:
						if (heart14) {
							heartVal = 13;
							break;
						}
					case 14:
						if (heart15) {
							heartVal = 14;
							break;
						}
					case 15:
						if (heart16) {
							heartVal = 15;
							break;
						}
					case 16:
						if (heart17) {
							heartVal = 16;
							break;
						}
					case 17:
						if (heart18 & reverseFlower != 1) {
							heartVal = 17;
							reverseFlower = 1;
						}
						break;
					default:
						break;
				}

				initializeReplaceGraphicOne();
				images++;
			}
			if (images > flakenum) {
				images = flakenum;
			}

		}

		/**
		 * Paints the background, the sparkles and, when floating is on, every graphic and
		 * particle, counting the floating graphics it draws into images for checkRefresh.
		 */
		void drawCube(Canvas c) {
			c.save();

			// images counts only what this call draws, so graphics removed by a tap or by
			// updatePhysics stop counting at once.
			images = 0;

			// Three backgrounds: the user image over black when userBackground is on; otherwise
			// the scaled bundled bitmap when userbg, or the system wallpaper over black.
			if (userBackground == false) {
				if (userbg) {
					c.drawBitmap(backgroundBitmap, 0, 0, null);
				} else {
					c.drawColor(Color.BLACK);
					background3.draw(c);
				}
			} else {
				c.drawColor(Color.BLACK);
				background2.draw(c);
			}

			// sparkState comes from PREFERENCE_SPK; the sparkles sit above the background and
			// below the graphics.
			if (sparkState) {
				sparkleBitmap(c);
			}

			if (floatVal == true) {

				for (Graphic _graphic : _graphics) {
					Bitmap graphicToDraw = _graphic.getBitmap();
					Graphic.Coordinates coordinates = _graphic.getCoordinates();
					float x = coordinates.getX();
					float y = coordinates.getY();

					// graphic6 is drawn, with the user text, only while textVis is on; while it is
					// off such graphics are neither drawn nor counted.
					if (_graphic.getType().equals("image6")) {
						if (textVis == true) {
							String text = usertext;
							// A new Paint is built for every text-carrying graphic on every frame,
							// from the engine's colorChoice, textsize and selectedFont.
							Paint textPaint = new Paint();
							textPaint.setColor(colorChoice);

							textPaint.setTextAlign(Paint.Align.CENTER);

							textPaint.setTextSize(textsize);

							// A selectedFont outside 0 to 5 matches no case and keeps the Paint's
							// default typeface.
							switch (selectedFont) {
								case 0:
									textPaint.setTypeface(userFont1);
									break;
								case 1:
									textPaint.setTypeface(userFont2);
									break;
								case 2:
									textPaint.setTypeface(userFont3);
									break;
								case 3:
									textPaint.setTypeface(userFont4);
									break;
								case 4:
									textPaint.setTypeface(userFont5);
									break;
								case 5:
									textPaint.setTypeface(userFont6);
									break;
							}

							c.drawBitmap(graphicToDraw, x, y, null);
							// With centre alignment the text is centred on a point 60 pixels right
							// of and 30 pixels below the graphic's top-left corner, whatever the
							// graphic's scaled size.
							c.drawText(text, x + 60, y + 30, textPaint);
							images++;
						}

					} else {
						c.drawBitmap(graphicToDraw, x, y, null);
						images++;
					}
				}

				for (Graphic _graphic : _explosions) {
					Bitmap graphicToDraw = _graphic.getBitmap();
					Graphic.Coordinates coordinates = _graphic.getCoordinates();

					float x = coordinates.getX();
					float y = coordinates.getY();
					c.drawBitmap(graphicToDraw, x, y, null);

				}

				for (Graphic _graphic : _explosions2) {
					Bitmap graphicToDraw = _graphic.getBitmap();
					Graphic.Coordinates coordinates = _graphic.getCoordinates();

					float x = coordinates.getX();
					float y = coordinates.getY();
					c.drawBitmap(graphicToDraw, x, y, null);

				}

				for (Graphic _graphic : _explosions3) {
					Bitmap graphicToDraw = _graphic.getBitmap();
					Graphic.Coordinates coordinates = _graphic.getCoordinates();

					float x = coordinates.getX();
					float y = coordinates.getY();
					c.drawBitmap(graphicToDraw, x, y, null);

				}

				for (Graphic _graphic : _explosions4) {
					Bitmap graphicToDraw = _graphic.getBitmap();
					Graphic.Coordinates coordinates = _graphic.getCoordinates();

					float x = coordinates.getX();
					float y = coordinates.getY();
					c.drawBitmap(graphicToDraw, x, y, null);

				}

				for (Graphic _graphic : _explosions5) {
					Bitmap graphicToDraw = _graphic.getBitmap();
					Graphic.Coordinates coordinates = _graphic.getCoordinates();
					float x = coordinates.getX();
					float y = coordinates.getY();
					c.drawBitmap(graphicToDraw, x, y, null);

				}

				if (_currentGraphic != null) {

					Bitmap graphicToDraw = _currentGraphic.getBitmap();
					Graphic.Coordinates coordinates = _currentGraphic.getCoordinates();

					float x = coordinates.getX();
					float y = coordinates.getY();
					c.drawBitmap(graphicToDraw, x, y, null);
					images++;
				}
			}
			c.restore();
		}
	}
}
