/*
 * Caches the display metrics in static fields on the first init; later calls return at once while
 * screenWidth is nonzero, so a later rotation does not update them.
 */
package com.ralnevan.android.sphybrid.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The screen size, read once at launch.
 */
public class ScreenUtils {
	public static int screenWidth;
	public static int screenHeight;
	public static float density;

	public static void init(Activity activity) {
		if (screenWidth != 0) {
			return;
		}
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;
	}
}
