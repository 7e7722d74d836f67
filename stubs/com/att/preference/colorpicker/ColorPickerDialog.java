package com.att.preference.colorpicker;

/**
 * Stand-in for the colour picker dialog of an outside library that no registry serves. It holds
 * only what the wallpaper reads: the colour last picked, opaque white until one is picked.
 */
public class ColorPickerDialog {
	public static int userColor = 0xFFFFFFFF;
}
