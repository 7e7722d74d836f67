package com.ralrolio.lwp.diamondbutterflies;

import android.graphics.Bitmap;

/**
 * One floating graphic or burst particle: its bitmap, its type ("image1" .. "image18" or
 * "tempex"), its position and its speed per frame.
 */
public class Graphic {
	private Bitmap _bitmap;
	private String _type;
	private Coordinates _coordinates = new Coordinates();
	private Speed _speed = new Speed();

	public Graphic(Bitmap bitmap) {
		_bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return _bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		_bitmap = bitmap;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

	public int getWidth() {
		return _bitmap.getWidth();
	}

	public int getHeight() {
		return _bitmap.getHeight();
	}

	public Coordinates getCoordinates() {
		return _coordinates;
	}

	public Speed getSpeed() {
		return _speed;
	}

	/**
	 * Shifts the graphic sideways by the change of the home-screen offset, in pixels.
	 */
	public void changeDirection(int offset) {
		_coordinates.setX(_coordinates.getX() + offset);
	}

	/**
	 * Top-left corner of the graphic on the canvas.
	 */
	public static class Coordinates extends Axes {
	}

	/**
	 * Pixels moved per frame on each axis.
	 */
	public static class Speed extends Axes {
	}

	/**
	 * An x and a y value.
	 */
	static class Axes {
		private float _x;
		private float _y;

		public float getX() {
			return _x;
		}

		public void setX(float x) {
			_x = x;
		}

		public float getY() {
			return _y;
		}

		public void setY(float y) {
			_y = y;
		}
	}
}
