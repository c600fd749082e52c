/*
 * STAND-IN for the Ralnevan platform SDK, a sign-in service that is not rebuilt here. It is
 * compiled into the app as the real SDK jar would be, and holds only what the app calls.
 * Who is signed in is the system property "ralnevan.user" (empty: nobody, so onLoginRequired).
 * "ralnevan.event" = cancel, switch or error makes the SDK report that instead of a login.
 * Callbacks arrive later on the main looper, never inside checkLoginStatus.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Ralnevan {

	public enum Region { CN }

	public enum ServerMode { SANDBOX, PRODUCTION }

	public interface PlatformListener {
		void onLoginComplete(String userID);

		void onLoginRequired();

		void onLoginError(Error error);

		void onSwitchAccount();

		void onDashboardClose();

		void onSplashComplete();

		void onLoginCancel();
	}

	/** Every call the app made, in order, for a look from outside. */
	public static final List<String> calls = new ArrayList<String>();

	private static PlatformListener listener;

	public static void registerRalnevanResource(Context context, String rClassName) {
		calls.add("registerRalnevanResource " + rClassName);
	}

	/**
	 * Reads the server_mode attribute of the given XML resource.
	 */
	public static ServerMode getPlatformEnvironment(Context context, int xmlId)
			throws PackageManager.NameNotFoundException, ClassNotFoundException,
			XmlPullParserException, IOException {
		XmlResourceParser parser = context.getResources().getXml(xmlId);
		for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
			String mode = e == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "server_mode") : null;
			if (mode != null) {
				return ServerMode.valueOf(mode);
			}
		}
		return null;
	}

	public static void initialize(Region region, ServerMode mode, String consumerKey,
			String consumerSecret, String appID, Activity activity) {
		calls.add("initialize " + region + " " + mode);
	}

	/** The stand-in holds one listener: the latest activity's. */
	public static void addPlatformListener(PlatformListener platformListener) {
		listener = platformListener;
	}

	public static void checkLoginStatus() {
		calls.add("checkLoginStatus");
		final PlatformListener l = listener;
		final String user = System.getProperty("ralnevan.user", "");
		final String event = System.getProperty("ralnevan.event", "");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (event.equals("cancel")) {
					l.onLoginCancel();
				} else if (event.equals("switch")) {
					l.onSwitchAccount();
				} else if (event.equals("error")) {
					l.onLoginError(new Error(500, "login refused"));
				} else if (user.isEmpty()) {
					l.onLoginRequired();
					l.onSplashComplete();
				} else {
					l.onSplashComplete();
					l.onLoginComplete(user);
				}
			}
		});
	}

	public static String getSdkVersion() {
		return "stand-in";
	}

	public static void registerTick() {
		calls.add("registerTick");
	}

	public static void hideSplashScreen() {
		calls.add("hideSplashScreen");
	}

	public static void setCurrentActivity(Activity activity) {
		calls.add("setCurrentActivity");
	}

	public static void onCreate() {
		calls.add("onCreate");
	}

	public static void onPause() {
		calls.add("onPause");
	}

	public static void onResume() {
		calls.add("onResume");
	}

	public static void onRestart() {
		calls.add("onRestart");
	}

	public static void onStop() {
		calls.add("onStop");
	}
}
