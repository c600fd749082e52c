/*
 * Gathers device, telephony, network, sensor, build and display details into a string map in
 * getDeviceInfoParams. getUniqueId turns that map into one ampersand-joined key=value string.
 * getDeviceInfo copies the same map into a loopj RequestParams and adds verifier and oauth_token.
 * Both public methods are static synchronized, so calls on the class do not overlap. The context
 * passed in must be a WebGameFrameworkActivity, because it is cast and its window manager and game
 * view controller are used.
 */
package com.ralnevan.android.bahamut;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.loopj.android.http.RequestParams;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BahamutUniqueId {

	public static synchronized String getUniqueId(Context vc) {
		// The cast throws ClassCastException if the context is not a WebGameFrameworkActivity.
		return deviceInfo((WebGameFrameworkActivity) vc);
	}

	private static String deviceInfo(WebGameFrameworkActivity vc) {
		// Values are appended as they are, without URL encoding. A key missing from the map gives
		// null, and string concatenation appends the text "null". For example, if getSensorList
		// throws, "&sensor=null" and every later key appear this way.
		StringBuffer sbDeviceInfo = new StringBuffer();
		// Passes empty verifier and token, since this string does not include them.
		Map<String, String> params = getDeviceInfoParams(vc, "", "");
		sbDeviceInfo.append("device_id=" + params.get("device_id"));
		sbDeviceInfo.append("&line1Number=" + params.get("line1Number"));
		sbDeviceInfo.append("&tmDeviceId=" + params.get("tmDeviceId"));
		sbDeviceInfo.append("&tmSerialNumber=" + params.get("tmSerialNumber"));
		sbDeviceInfo.append("&androidId=" + params.get("androidId"));
		sbDeviceInfo.append("&macAddress=" + params.get("macAddress"));
		sbDeviceInfo.append("&serial_id=" + params.get("serial_id"));
		sbDeviceInfo.append("&device_name=" + params.get("device_name"));
		sbDeviceInfo.append("&sdk_version=" + params.get("sdk_version"));
		sbDeviceInfo.append("&client_type=" + params.get("client_type"));
		sbDeviceInfo.append("&platform_os_version="
				+ params.get("platform_os_version"));
		sbDeviceInfo.append("&app_version=" + params.get("app_version"));
		sbDeviceInfo.append("&sensor=" + params.get("sensor"));
		sbDeviceInfo.append("&product=" + params.get("product"));
		sbDeviceInfo.append("&user=" + params.get("user"));
		sbDeviceInfo.append("&tags=" + params.get("tags"));
		sbDeviceInfo.append("&device=" + params.get("device"));
		sbDeviceInfo.append("&type=" + params.get("type"));
		sbDeviceInfo.append("&host=" + params.get("host"));
		sbDeviceInfo.append("&manufacturer=" + params.get("manufacturer"));
		sbDeviceInfo.append("&id=" + params.get("id"));
		sbDeviceInfo.append("&fingerprint=" + params.get("fingerprint"));
		sbDeviceInfo.append("&brand=" + params.get("brand"));
		sbDeviceInfo.append("&board=" + params.get("board"));
		sbDeviceInfo.append("&version_release="
				+ params.get("version_release"));
		sbDeviceInfo.append("&version_incremental="
				+ params.get("version_incremental"));
		sbDeviceInfo.append("&density=" + params.get("density"));
		sbDeviceInfo.append("&density_dpi=" + params.get("density_dpi"));
		sbDeviceInfo.append("&scaled_density="
				+ params.get("scaled_density"));
		sbDeviceInfo
				.append("&width_pixels=" + params.get("width_pixels"));
		sbDeviceInfo
				.append("&height_pixels=" + params.get("height_pixels"));
		sbDeviceInfo.append("&xdpi=" + params.get("xdpi"));
		sbDeviceInfo.append("&ydpi=" + params.get("ydpi"));
		sbDeviceInfo.append("&useragent=" + params.get("useragent"));

		return sbDeviceInfo.toString();
	}

	public synchronized static RequestParams getDeviceInfo(
			WebGameFrameworkActivity vc, String verifier, String oauth_token) {
		// Unlike deviceInfo, this adds verifier and oauth_token and leaves out nothing else from
		// the map. Keys are read by name, so their order here does not matter.
		RequestParams params = new RequestParams();
		Map<String, String> paramsCommon = getDeviceInfoParams(
				vc, verifier, oauth_token);
		params.put("line1Number", paramsCommon.get("line1Number"));
		params.put("tmDeviceId", paramsCommon.get("tmDeviceId"));
		params.put("tmSerialNumber", paramsCommon.get("tmSerialNumber"));
		params.put("androidId", paramsCommon.get("androidId"));
		params.put("macAddress", paramsCommon.get("macAddress"));
		params.put("serial_id", paramsCommon.get("serial_id"));
		params.put("verifier", paramsCommon.get("verifier"));
		params.put("oauth_token", paramsCommon.get("oauth_token"));
		params.put("device_id", paramsCommon.get("device_id"));
		params.put("device_name", paramsCommon.get("device_name"));
		params.put("sdk_version", paramsCommon.get("sdk_version"));
		params.put("client_type", paramsCommon.get("client_type"));
		params.put("app_version", paramsCommon.get("app_version"));
		params.put("platform_os_version",
				paramsCommon.get("platform_os_version"));
		params.put("sensor", paramsCommon.get("sensor"));
		params.put("product", paramsCommon.get("product"));
		params.put("user", paramsCommon.get("user"));
		params.put("tags", paramsCommon.get("tags"));
		params.put("device", paramsCommon.get("device"));
		params.put("type", paramsCommon.get("type"));
		params.put("host", paramsCommon.get("host"));
		params.put("manufacturer", paramsCommon.get("manufacturer"));
		params.put("id", paramsCommon.get("id"));
		params.put("fingerprint", paramsCommon.get("fingerprint"));
		params.put("brand", paramsCommon.get("brand"));
		params.put("board", paramsCommon.get("board"));
		params.put("version_release", paramsCommon.get("version_release"));
		params.put("version_incremental",
				paramsCommon.get("version_incremental"));
		params.put("density", paramsCommon.get("density"));
		params.put("density_dpi", paramsCommon.get("density_dpi"));
		params.put("scaled_density", paramsCommon.get("scaled_density"));
		params.put("width_pixels", paramsCommon.get("width_pixels"));
		params.put("height_pixels", paramsCommon.get("height_pixels"));
		params.put("xdpi", paramsCommon.get("xdpi"));
		params.put("ydpi", paramsCommon.get("ydpi"));
		params.put("useragent", paramsCommon.get("useragent"));
		return params;
	}

	private static Map<String, String> getDeviceInfoParams(
			WebGameFrameworkActivity vc, String verifier, String oauth_token) {
		// The map order does not matter, because both callers read each key by name.
		Map<String, String> resMap = new HashMap<String, String>();

		String curVersion = Ralnevan.getSdkVersion();

		TelephonyManager tMgr = (TelephonyManager) vc.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Joining with "" turns a null result into the text "null", not an empty string. For
		// example, a device with no SIM gives tmSerialNumber "null", while objectToString would
		// give "".
		String deviceId = "" + tMgr.getDeviceId();

		String tmSerialNumber = "" + tMgr.getSimSerialNumber();

		String androidId = "" + Settings.Secure.getString(vc.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		WifiManager wifi = (WifiManager) vc.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();

		// Can be null, which objectToString turns into an empty string.
		String macAddress = info.getMacAddress();

		resMap.put("tmSerialNumber", tmSerialNumber);
		resMap.put("androidId", objectToString(androidId));
		resMap.put("macAddress", objectToString(macAddress));
		// serial_id holds the same ANDROID_ID value as androidId.
		resMap.put("serial_id", objectToString(androidId));

		resMap.put("verifier", verifier);
		resMap.put("oauth_token", oauth_token);

		resMap.put("device_id", deviceId);
		resMap.put("device_name", Build.DEVICE);
		resMap.put("sdk_version", curVersion);
		resMap.put("client_type", "native-android");

		// Taken from the game view controller's web view client. Code outside the try block, like
		// this line, passes any exception on to the caller.
		resMap.put("app_version",
				vc.getGameViewController().getWebViewClient().getVersion());

		resMap.put("platform_os_version", Build.VERSION.RELEASE);

		// Everything from here is inside the try. If one step throws, the keys after it are never
		// set, and the map is returned with only what was filled in before.
		try {
			SensorManager sensormanager = (SensorManager) vc
					.getSystemService(Context.SENSOR_SERVICE);
			// Names are joined with no separator, so sensors "Accel" and "Gyro" give "AccelGyro".
			List<Sensor> list = sensormanager.getSensorList(Sensor.TYPE_ALL);
			String strsensor = "";
			for (Sensor sensor : list) {
				strsensor = strsensor + objectToString(sensor.getName());
			}
			resMap.put("sensor", objectToString(strsensor));
			resMap.put("product", objectToString(android.os.Build.PRODUCT));
			resMap.put("user", objectToString(android.os.Build.USER));
			resMap.put("tags", objectToString(android.os.Build.TAGS));
			resMap.put("device", objectToString(android.os.Build.DEVICE));
			resMap.put("type", objectToString(android.os.Build.TYPE));
			resMap.put("host", objectToString(android.os.Build.HOST));
			resMap.put("manufacturer",
					objectToString(android.os.Build.MANUFACTURER));
			resMap.put("id", objectToString(android.os.Build.ID));
			resMap.put("fingerprint",
					objectToString(android.os.Build.FINGERPRINT));
			resMap.put("brand", objectToString(android.os.Build.BRAND));
			resMap.put("board", objectToString(android.os.Build.BOARD));
			resMap.put("version_release",
					objectToString(android.os.Build.VERSION.RELEASE));
			resMap.put("version_incremental",
					objectToString(android.os.Build.VERSION.INCREMENTAL));
			WindowManager wm = vc.getWindowManager();
			Display dis;

			DisplayMetrics dm;

			dis = wm.getDefaultDisplay();
			dm = new DisplayMetrics();
			dis.getMetrics(dm);
			// Numbers go through String.valueOf; for example, a density of 2.0f gives "2.0" and a
			// densityDpi of 320 gives "320".
			resMap.put("density", objectToString(dm.density));
			resMap.put("density_dpi", objectToString(dm.densityDpi));
			resMap.put("scaled_density", objectToString(dm.scaledDensity));
			resMap.put("width_pixels", objectToString(dm.widthPixels));
			resMap.put("height_pixels", objectToString(dm.heightPixels));
			resMap.put("xdpi", objectToString(dm.xdpi));
			resMap.put("ydpi", objectToString(dm.ydpi));
			// A temporary WebView is created only to read its default user agent string, then
			// destroyed straight after.
			WebView webView = new WebView(vc);
			String userAgent = webView.getSettings().getUserAgentString();
			webView.destroy();
			resMap.put("useragent", objectToString(userAgent));

		} catch (Exception e) {
			// The exception is only printed, and the caller gets the partly filled map.
			e.printStackTrace();
		}
		return resMap;
	}

	/**
	 * Null becomes an empty string; any other object becomes its String.valueOf text, so a Float
	 * 1.5f gives "1.5".
	 */
	private static String objectToString(Object obj) {
		String res = "";
		if (obj != null) {
			res = String.valueOf(obj);
		}
		return res;
	}

}
