/*
 * Creates the game WGFWebView, adds it to the main layout and sends every link the page opens
 * through the inner client. Share links and the menu link open dialogs that are given this
 * controller; every other link goes back through loadURL and so through loadUrlConvert. The
 * activity stores the user ID here, and LoginSessionHandler reads it when it builds the session
 * request. The constructor needs R.id.main_layout to be in the activity's views already, or
 * findViewById gives null and addView throws.
 */
package com.ralnevan.android.sphybrid;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.bahamut.BahamutMenuDialog;
import com.ralnevan.android.bahamut.BahamutSnsDialog;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

/**
 * Owns the game's WGFWebView inside R.layout.main. The view stays hidden until show().
 */
public class GameViewController {
	private static final String TAG = "GameViewController";
	/** The game page's link that opens the menu dialog. */
	public static final String MENU_URL = "bahamut://menu";
	private static final String TUTORIAL_PATH = "/tutorial";

	private WebGameFrameworkActivity activity;
	private WGFWebView webView;
	private GameWebViewClient webViewClient;
	private String userID;

	public GameViewController(WebGameFrameworkActivity activity) {
		this.activity = activity;
		webView = new WGFWebView(activity);
		webViewClient = new GameWebViewClient();
		webView.setWebViewClient(webViewClient);
		// INVISIBLE, unlike GONE, keeps the view laid out at full size while the first page loads.
		webView.setVisibility(View.INVISIBLE);
		((ViewGroup) activity.findViewById(R.id.main_layout)).addView(webView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserID() {
		return userID;
	}

	public GameViewController loadGameTopWithSessionID(String sessionID) {
		// For example, session "abc" gives SERVER + "top?session_id=abc"; the ID is appended
		// without URL-encoding.
		loadURL(AppConfig.getGameServerURL() + "top?session_id=" + sessionID);
		return this;
	}

	public void show() {
		webView.setVisibility(View.VISIBLE);
	}

	public void loadURL(String url) {
		webView.loadUrlConvert(url);
	}

	public WGFWebView getWebView() {
		return webView;
	}

	/**
	 * True while the page shown is a tutorial page.
	 */
	public boolean getFlagTutorial() {
		String url = webView.getUrl();
		// A substring test, so any URL containing "/tutorial" counts, such as ".../tutorial_end";
		// before the first load getUrl is null and the result is false.
		return url != null && url.contains(TUTORIAL_PATH);
	}

	public GameWebViewClient getWebViewClient() {
		return webViewClient;
	}

	public class GameWebViewClient extends WebViewClient {

		/**
		 * The app's versionName, or "" when the package cannot be read.
		 */
		public String getVersion() {
			try {
				return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				return "";
			}
		}

		/**
		 * Share links open the share dialog, the menu link opens the menu dialog, and every
		 * other link is fetched through loadURL.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "shouldOverrideUrlLoading:" + url);
			// The share test runs first, so a URL that matches both checks opens the share dialog.
			if (url.contains(BahamutSnsDialog.WEIBO_SINA)) {
				new BahamutSnsDialog(activity, GameViewController.this, url).show();
			} else if (url.startsWith(MENU_URL)) {
				new BahamutMenuDialog(activity, GameViewController.this).show();
			} else {
				loadURL(url);
			}
			// Always true, so the WebView never follows a link itself; loadURL decides how each
			// link is fetched.
			return true;
		}
	}
}
