/*
 * Passes each tag and message unchanged to the android.util.Log method of the same level; nothing
 * is filtered or added.
 */
package com.ralnevan.android.sphybrid.utils;

/**
 * The app's log, written through android.util.Log.
 */
public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
