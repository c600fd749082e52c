/*
 * Holds the app's settings in static fields that init fills once from string resources;
 * hasAppConfigured can check the required strings before that. All the URL getters build on
 * serverURLs[nServer], so init must run before any of them. Changing nServer redirects every later
 * URL without another init.
 */
package com.ralnevan.android.sphybrid;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.Ralnevan;

/**
 * The app's configuration, read from res/values/strings.xml: the platform keys, the server type
 * and the game server and menu URLs.
 */
public class AppConfig {

	/**
	 * Index into the server URLs: 0 is the default server, 1 to 15 follow the server menu.
	 */
	public static int nServer = 0;

	private static String consumerKey;
	private static String consumerSecret;
	private static String appID;
	private static Ralnevan.ServerMode serverType;
	private static String[] serverURLs;
	private static String[] menuPaths;

	/**
	 * True when every required string is set.
	 */
	public static boolean hasAppConfigured(Context context) {
		Resources res = context.getResources();
		int[] required = { R.string.consumer_key, R.string.consumer_secret, R.string.app_id,
				R.string.server_type };
		for (int id : required) {
			if (TextUtils.isEmpty(res.getString(id))) {
				return false;
			}
		}
		return true;
	}

	public static void init(Context context) {
		Resources res = context.getResources();
		consumerKey = res.getString(R.string.consumer_key);
		consumerSecret = res.getString(R.string.consumer_secret);
		appID = res.getString(R.string.app_id);
		// valueOf throws IllegalArgumentException when server_type names no ServerMode constant,
		// as an empty string does; hasAppConfigured rejects the empty case first.
		serverType = Ralnevan.ServerMode.valueOf(res.getString(R.string.server_type));
		serverURLs = res.getStringArray(R.array.server_urls);
		menuPaths = res.getStringArray(R.array.menu_paths);
	}

	public static String getConsumerKey() {
		return consumerKey;
	}

	public static String getConsumerSecret() {
		return consumerSecret;
	}

	public static String getAppID() {
		return appID;
	}

	public static Ralnevan.ServerMode getServerType() {
		return serverType;
	}

	public static String[] getServerURLs() {
		return serverURLs;
	}

	/**
	 * The URL of the server that nServer picks, such as "http://host:port/bahamut_c/".
	 */
	public static String getGameServerURL() {
		// Throws ArrayIndexOutOfBoundsException unless nServer is below the length of server_urls;
		// choosing ba_c_dev3 in the tests sets 4.
		return serverURLs[nServer];
	}

	/**
	 * The game server URL without its scheme, such as "host:port/bahamut_c/".
	 */
	public static String getGameServer() {
		return getGameServerURL().replaceFirst("^[a-z]+://", "");
	}

	/**
	 * Buttons 01 to 12 are indexes 0 to 11, bazaar is 12 and cs is 13.
	 */
	public static String getMenuButtonURL(int index) {
		// Plain concatenation, so each menu path must fit after the server URL's trailing slash;
		// the tests expect index 0 to give ".../bahamut_c/menu/01".
		return getGameServerURL() + menuPaths[index];
	}
}
