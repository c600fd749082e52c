/*
 * Turns edge coordinates into AbsoluteLayout parameters: setFrameBounds(10, 20, 110, 70) gives
 * width 100 and height 50 at x 10, y 20. A right below left gives a negative width.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * An AbsoluteLayout that can be placed by its frame inside an absolute parent such as a WebView.
 */
@SuppressWarnings("deprecation")
public class WGFAbsoluteLayout extends AbsoluteLayout {

	public WGFAbsoluteLayout(Context context) {
		super(context);
	}

	/**
	 * Places this layout at (left, top), sized to reach (right, bottom).
	 */
	public void setFrameBounds(int left, int top, int right, int bottom) {
		setLayoutParams(new LayoutParams(right - left, bottom - top, left, top));
	}

	public static class LayoutParams extends AbsoluteLayout.LayoutParams {
		public LayoutParams(int width, int height, int x, int y) {
			super(width, height, x, y);
		}
	}
}
