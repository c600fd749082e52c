/*
 * Rewrites page HTML so that src attributes pointing at the game server load images bundled in the
 * APK assets instead. On first use it walks the asset tree recursively with setImage and records
 * each file, remapped to its server path, as a key in the shared static localResources map.
 * getResourcePath then scans the HTML for server src URLs and swaps the host for the asset URL
 * when the path is a key. The static context must be set before setImage runs, and getResourcePath
 * sets it first.
 */
package com.ralnevan.android.sphybrid.utils;

import android.content.Context;
import android.net.Uri;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {
	
	private static WebGameFrameworkActivity context;
	public static String gameServerHost = "http://" + AppConfig.getGameServer();
	public static String assetsPath = "file:///android_asset/sphybrid/cn/pre_install";
	public static String basePath = "sphybrid/cn/pre_install/";
	
	/**
	 * Keys are server paths such as "/bahamut_c/img/a.png"; values are always empty, so only key
	 * presence matters.
	 */
	public static Map<String, String> localResources = new HashMap<String, String>();
	
	private static String TAG = "RegexUtil";
	/**
	 * 根据response内容，将已预装在本地的资源地址替换为本地路径，返回替换后的HTML代码
	 * @param response 页面HTML代码
	 * @param active 当前Activity
	 * @return 替换后的HTML代码
	 */
	public static String getResourcePath(String response, Context active) {
		if (context == null || localResources.keySet() == null) {
			context = (WebGameFrameworkActivity) active;
			setImage("sphybrid/cn/pre_install");
		}
		
		// Matches src, optional spaces, "=", a quote, the server host and a lazy path that ends at
		// the first quote, ">" or whitespace.
		Pattern pattern = Pattern.compile("src(\\s*)=(\\s*)(\"|')"+gameServerHost+"(.*?)((\"|')|>|\\s+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(response);
        String newResponse = response;
        while (matcher.find()) {
        	String src = matcher.group();
        	// Every match ends in one terminator character, so dropping it leaves the URL from
        	// "http" onward.
        	Uri uri = Uri.parse(src.substring(src.indexOf("http"), src.length() - 1));
        	// Scripts and stylesheets keep their server URLs even when bundled.
        	if (!uri.getPath().endsWith("js") && !uri.getPath().endsWith("css")) {
        		if (localResources.get(uri.getPath()) != null) {
        			String localSrc = src.replace(gameServerHost, assetsPath + "/");
                	// String.replace swaps every copy of this src text at once, so repeated
                	// references are all rewritten.
                	newResponse = newResponse.replace(src, localSrc);
        		}
        	}
        }
		return newResponse;
	}
	
	
	public static void setImage(String path) {
    	try {
    		// 没有扩展名的路径视为目录，递归遍历
    		if (path.indexOf(".") == -1) {
    			String[] filePath = context.getResources().getAssets().list(path);
    			for (int i = 0; i < filePath.length; i++) {
    				setImage(path + "/" + filePath[i]);
    			}
    		} else {
    			// For example, "sphybrid/cn/pre_install/img/a.png" becomes "/bahamut_c/img/a.png".
    			localResources.put(path.replaceFirst(basePath, "/bahamut_c/"), "");
    		}
		} catch (IOException e) {
			// A listing failure is printed and that subtree is left out of the map.
			e.printStackTrace();
		}
    }
}
