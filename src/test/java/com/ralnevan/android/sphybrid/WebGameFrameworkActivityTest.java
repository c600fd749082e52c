/*
 * Drives the real activity through Robolectric while a local GameServer answers HTTP and
 * Ralnevan.calls records the SDK calls. setUp resets all shared static state so the tests can run
 * in any order: the request log, the three system properties, Ralnevan.calls, Configured.strings
 * and AppConfig. The helpers pump the main looper: idleUntil polls a condition for up to ten
 * seconds, awaitAlert waits for an alert with a given title, and page reads the last HTML passed
 * to the game WebView. Configured lets a test blank or replace a string resource before the
 * activity reads it.
 */
package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.bahamut.BahamutDummyActvity;
import com.ralnevan.android.bahamut.BahamutMenuDialog;
import com.ralnevan.android.bahamut.BahamutSnsDialog;
import com.ralnevan.android.sphybrid.utils.RegexUtil;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import gameserver.GameServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The app's jobs, each run from WebGameFrameworkActivity against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebGameFrameworkActivityTest {
	/**
	 * The alert title and message expected when no session can be made; they are compared
	 * literally, so any change to the app's wording must be made here too.
	 */
	static final String SERVER_ERROR = "无法连接游戏服务器";
	static final String NETWORK = "请检查您的网络，或稍后再试。";
	/**
	 * The expected AppConfig.getGameServerURL() for nServer 0; assertions on URLs the app builds
	 * use it as their prefix.
	 */
	static final String SERVER = "http://127.0.0.1:" + GameServer.PORT + "/bahamut_c/";
	/**
	 * One server shared by all tests; setUp creates it once, and whileServerDown replaces it after
	 * stopping it.
	 */
	static GameServer server;

	/** The game activity with some config strings replaced. */
	public static class Configured extends WebGameFrameworkActivity {
		/**
		 * Static so a test can fill it before Robolectric creates the activity; setUp clears it.
		 * Keys are R.string ids, and ids not in the map fall through to the real resources.
		 */
		static final Map<Integer, String> strings = new HashMap<Integer, String>();
		private Resources resources;

		@Override
		public Resources getResources() {
			// Built on first use and cached, so every lookup from one activity goes through the
			// same wrapper; only getString(int) is overridden, so getStringArray and the other
			// lookups return the base values.
			if (resources == null) {
				final Resources base = super.getResources();
				resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						return strings.containsKey(id) ? strings.get(id) : base.getString(id);
					}
				};
			}
			return resources;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Created only when missing, so one server answers every test until whileServerDown
		// replaces it.
		if (server == null) {
			server = new GameServer();
		}
		// Cleared so that each test's contains checks see only its own requests.
		server.requests.clear();
		System.setProperty("ralnevan.user", "player1");
		System.clearProperty("ralnevan.event");
		System.clearProperty("gameserver.refuse");
		Ralnevan.calls.clear();
		Configured.strings.clear();
		// Must go back to 0, because serverMenuRestartsAgainstTheChosenServer leaves it at 4
		// through BahamutDummyActvity.
		AppConfig.nServer = 0;
		// Run here as well, so AppConfig works before any activity exists.
		AppConfig.init(RuntimeEnvironment.getApplication());
		RegexUtil.gameServerHost = "http://" + AppConfig.getGameServer();
	}

	/** Runs the given step while the game server is down. */
	static void whileServerDown(Step step) throws Exception {
		// If the step throws, the finally block still starts a new server for the tests that
		// follow.
		server.stop();
		try {
			step.run();
		} finally {
			server = new GameServer();
		}
	}

	interface Step {
		void run() throws Exception;
	}

	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// A wall-clock limit of 10 s. AsyncHttpClient answers on its own threads, so each round
		// runs what they posted to the main looper, then sleeps 10 ms to let them progress.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Checked before every round, so a condition that is already true returns without any
			// idling.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static AlertDialog awaitAlert(String title) throws InterruptedException {
		// Waits on the title rather than on any alert, because an older dialog from the same test
		// may still be the latest; a null title becomes "null" and never matches.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * getButton gives null until the dialog has been shown; the idle afterwards lets work posted
	 * by the click handler, such as finish, run before the test asserts.
	 */
	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Null until the game WebView first receives HTML through loadDataWithBaseURL, which is what
	 * topPage waits for.
	 */
	static ShadowWebView.LoadDataWithBaseURL page(WebGameFrameworkActivity a) {
		return shadowOf(a.getGameViewController().getWebView()).getLastLoadDataWithBaseURL();
	}

	/**
	 * setup runs create, start, postCreate, resume and visible; Ralnevan posts its login callback
	 * to the looper, so login has not finished when this returns.
	 */
	static WebGameFrameworkActivity launch() {
		return Robolectric.buildActivity(WebGameFrameworkActivity.class).setup().get();
	}

	static WebGameFrameworkActivity topPage() throws InterruptedException {
		WebGameFrameworkActivity a = launch();
		idleUntil(() -> page(a) != null);
		return a;
	}

	@Test
	public void launchInitialisesSdkAndChecksLoginWithBothControllers() {
		WebGameFrameworkActivity a = launch();
		// The first four SDK calls must come in this order: registration, initialize with CN and
		// SANDBOX, then checkLoginStatus ahead of onCreate.
		assertEquals(Arrays.asList("registerRalnevanResource cn.ralnevan.g13000251.R", "initialize CN SANDBOX",
				"checkLoginStatus", "onCreate"), Ralnevan.calls.subList(0, 4));
		assertNotNull(a.getLoginSessionHandler());
		// The web view must be a direct child of main_layout, where GameViewController adds it.
		assertEquals(a.findViewById(R.id.main_layout), a.getGameViewController().getWebView().getParent());
	}

	@Test
	public void loginCreatesSessionAndShowsTopPageWithPreinstalledImages() throws Exception {
		WebGameFrameworkActivity a = topPage();
		assertTrue(server.requests.contains("POST /bahamut_c/session"));
		assertTrue(page(a).baseUrl.startsWith(SERVER + "top?session_id="));
		assertTrue(page(a).data.contains("top: player1"));
		// The test expects images under the pre_install path to point to local asset URLs, while
		// img/event.png keeps the server URL.
		assertTrue(page(a).data.contains("src=\"file:///android_asset/sphybrid/cn/pre_install/img/banner.png\""));
		assertTrue(page(a).data.contains("src=\"" + SERVER + "img/event.png\""));
		// The view starts INVISIBLE, so show() must have run by the time the top page arrives.
		assertEquals(View.VISIBLE, a.getGameViewController().getWebView().getVisibility());
	}

	@Test
	public void invalidConfigShowsDialogAndExitFinishes() {
		// An empty consumer_key makes AppConfig.hasAppConfigured false.
		Configured.strings.put(R.string.consumer_key, "");
		ActivityController<Configured> c = Robolectric.buildActivity(Configured.class).setup();
		// No waiting: the dialog is expected during setup itself, and checkLoginStatus must never
		// run.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App Configuration is invalid. Please check string.xml", message(d));
		assertFalse(Ralnevan.calls.contains("checkLoginStatus"));
		// The button is pressed only after a pause and resume, so its finish must not depend on
		// the activity staying in the foreground.
		c.pause().resume();
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void refusedSessionShowsServersDescriptionAndButtonFinishes() throws Exception {
		// The test expects the code set here to come back in the alert message as "(150)".
		System.setProperty("gameserver.refuse", "150");
		WebGameFrameworkActivity a = launch();
		AlertDialog d = awaitAlert(SERVER_ERROR);
		assertEquals("服务器拒绝了登录请求 (150)", message(d));
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void onlyCodesStrictlyBetween100And200ShowTheServersDescription() {
		// With nobody signed in no session request runs, so the only alerts are those this loop
		// causes by calling onLoginError directly.
		System.setProperty("ralnevan.user", "");
		WebGameFrameworkActivity a = launch();
		int[] codes = { 100, 101, 199, 200 };
		// 100 and 200 lie outside the open range and give the network text; 101 and 199 show the
		// error's own description.
		String[] shown = { NETWORK, "d101", "d199", NETWORK };
		for (int i = 0; i < codes.length; i++) {
			a.onLoginError(new Error(codes[i], "d" + codes[i]));
			assertEquals(shown[i], message(ShadowAlertDialog.getLatestAlertDialog()));
		}
	}

	@Test
	public void unreachableServerOrPlatformLoginErrorShowsNetworkMessage() throws Exception {
		// Two paths to the same alert: a refused connection during createSession, then an SDK
		// login error, which "error" turns into Error(500, "login refused").
		whileServerDown(() -> {
			launch();
			assertEquals(NETWORK, message(awaitAlert(SERVER_ERROR)));
		});
		// The second alert has the same title, so the first must be cleared or awaitAlert would
		// match it at once.
		ShadowAlertDialog.reset();
		System.setProperty("ralnevan.event", "error");
		launch();
		assertEquals(NETWORK, message(awaitAlert(SERVER_ERROR)));
	}

	@Test
	public void loginRequiredHidesSplashAfterASecondSignedInKeepsItUntilSession() throws Exception {
		System.setProperty("ralnevan.user", "");
		WebGameFrameworkActivity a = launch();
		assertEquals(View.VISIBLE, a.findViewById(R.id.splash_progress).getVisibility());
		// With nobody signed in, the splash is expected to be gone after one second of looper
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.GONE, a.findViewById(R.id.splash_progress).getVisibility());

		whileServerDown(() -> {
			WebGameFrameworkActivity b;
			// A socket that listens on the game port but never answers holds the session POST, so
			// the signed-in splash must still show after the same second. Closing the socket at
			// the end of the try fails the request, and the splash is then expected to hide.
			try (ServerSocket silent = new ServerSocket(GameServer.PORT, 50, InetAddress.getByName("127.0.0.1"))) {
				System.setProperty("ralnevan.user", "player1");
				b = launch();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
				assertEquals(View.VISIBLE, b.findViewById(R.id.splash_progress).getVisibility());
			}
			idleUntil(() -> b.findViewById(R.id.splash_progress).getVisibility() == View.GONE);
		});
	}

	@Test
	public void switchAccountDialogButtonFinishes() throws Exception {
		System.setProperty("ralnevan.event", "switch");
		WebGameFrameworkActivity a = launch();
		click(awaitAlert("切换帐号"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancelledLoginFinishes() {
		System.setProperty("ralnevan.event", "cancel");
		assertTrue(launch().isFinishing());
	}

	@Test
	public void backKeyGoesBackElseLeaveDialogFinishes() throws Exception {
		WebGameFrameworkActivity a = topPage();
		ShadowWebView web = shadowOf(a.getGameViewController().getWebView());
		// Two pushed history entries make going back possible, so the first back press must call
		// goBack exactly once.
		web.pushEntryToHistory(SERVER + "menu/01");
		web.pushEntryToHistory(SERVER + "menu/02");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web.getGoBackInvocations());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = awaitAlert("真的要离开吗？您走了我会很寂寞的哟！");
		click(d, AlertDialog.BUTTON_POSITIVE);
		// Positive keeps the game open; negative below leaves it.
		assertFalse(a.isFinishing());
		// Shown again because the click dismissed it.
		d.show();
		click(d, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void tutorialPageIgnoresBackKeyAndHidesOptionsMenu() throws Exception {
		WebGameFrameworkActivity a = topPage();
		GameViewController vc = a.getGameViewController();
		// Going through shouldOverrideUrlLoading reaches loadURL, just as a link tap on the page
		// would.
		vc.getWebViewClient().shouldOverrideUrlLoading(vc.getWebView(), SERVER + "tutorial");
		idleUntil(() -> page(a).baseUrl.equals(SERVER + "tutorial"));
		assertTrue(vc.getFlagTutorial());
		// Reset so that a null latest dialog proves the back key showed nothing.
		ShadowAlertDialog.reset();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Returning false from onPrepareOptionsMenu stops the options menu from showing.
		assertFalse(a.onPrepareOptionsMenu(new RoboMenu(a)));
	}

	@Test
	public void productionMenuHoldsOnlyQuitWhichFinishes() {
		Configured.strings.put(R.string.server_type, "PRODUCTION");
		WebGameFrameworkActivity a = Robolectric.buildActivity(Configured.class).setup().get();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// PRODUCTION leaves only the quit item, while the SANDBOX default lists 22.
		assertEquals(1, menu.size());
		a.onOptionsItemSelected(menu.getItem(0));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要离开游戏?", message(d));
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	/**
	 * Matches the exact title; a missing title fails the test with that title as the message.
	 */
	static MenuItem item(RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError(title);
	}

	@Test
	public void serverMenuRestartsAgainstTheChosenServer() throws Exception {
		WebGameFrameworkActivity a = launch();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals(22, menu.size());
		// ba_c_dev3 must map to type 4, the serverURLs entry whose path /ba_c_dev3/ the last wait
		// checks.
		a.onOptionsItemSelected(item(menu, "ba_c_dev3"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(a.isFinishing());
		Intent restart = shadowOf(a).getNextStartedActivity();
		assertEquals(4, restart.getIntExtra("type", 0));
		// Robolectric starts no activity on its own, so the hand-off is replayed here:
		// BahamutDummyActvity sets nServer to 4 and its intent then starts the game again.
		BahamutDummyActvity dummy = Robolectric.buildActivity(BahamutDummyActvity.class, restart).setup().get();
		Robolectric.buildActivity(WebGameFrameworkActivity.class, shadowOf(dummy).getNextStartedActivity()).setup();
		idleUntil(() -> server.requests.contains("POST /ba_c_dev3/session"));
	}

	@Test
	public void clearCacheRestartsLeaveAsksAndSeparatorDoesNothing() throws Exception {
		WebGameFrameworkActivity a = launch();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(item(menu, "离开游戏"));
		// Choosing leave only asks the question; nothing finishes yet.
		assertEquals("真的要离开吗？您走了我会很寂寞的哟！", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The separator is a selectable item that must do nothing, even after a second of looper
		// time.
		a.onOptionsItemSelected(item(menu, "--------SandBox--------"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(a.isFinishing());
		// A cookie is set first, so hasCookies returning false proves the clear removed it.
		CookieManager.getInstance().setCookie(SERVER, "sid=1");
		a.onOptionsItemSelected(item(menu, "Clear Cache And Cookies"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(shadowOf(a.getGameViewController().getWebView()).wasClearCacheCalled());
		assertFalse(CookieManager.getInstance().hasCookies());
		// Clearing restarts through BahamutDummyActvity.
		assertEquals(BahamutDummyActvity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void menuButtonsLoadTheirUrlsAndCloseOnlyDismisses() throws Exception {
		WebGameFrameworkActivity a = topPage();
		GameViewController vc = a.getGameViewController();
		// ids and paths are parallel: ids[i] must load SERVER + "menu/" + paths[i], following
		// AppConfig's menu indexes 0 to 13.
		int[] ids = { R.id.btn_menu_01, R.id.btn_menu_02, R.id.btn_menu_03, R.id.btn_menu_04, R.id.btn_menu_05,
				R.id.btn_menu_06, R.id.btn_menu_07, R.id.btn_menu_08, R.id.btn_menu_09, R.id.btn_menu_10,
				R.id.btn_menu_11, R.id.btn_menu_12, R.id.btn_menu_bazaar, R.id.btn_menu_cs };
		String[] paths = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "bazaar", "cs" };
		for (int i = 0; i < ids.length; i++) {
			// Reopened for every button, because each click dismisses the menu.
			vc.getWebViewClient().shouldOverrideUrlLoading(vc.getWebView(), GameViewController.MENU_URL);
			Dialog menu = ShadowDialog.getLatestDialog();
			assertTrue(menu instanceof BahamutMenuDialog);
			menu.findViewById(ids[i]).performClick();
			assertFalse(menu.isShowing());
			assertEquals(SERVER + "menu/" + paths[i], vc.getWebView().getCurrentUrl());
		}
		// Waits for the last page to arrive before testing close.
		idleUntil(() -> page(a).baseUrl.equals(SERVER + "menu/cs"));
		vc.getWebViewClient().shouldOverrideUrlLoading(vc.getWebView(), GameViewController.MENU_URL);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_menu_close).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Close must dismiss without loading anything, so the URL stays at menu/cs.
		assertEquals(SERVER + "menu/cs", vc.getWebView().getCurrentUrl());
	}

	@Test
	public void shareLinkOpensShareDialogWhichClosesOnSuccessOrHeader() throws Exception {
		WebGameFrameworkActivity a = topPage();
		GameViewController vc = a.getGameViewController();
		String share = "http://service.weibo.com/share/mobile?url=x";
		vc.getWebViewClient().shouldOverrideUrlLoading(vc.getWebView(), share);
		Dialog sns = ShadowDialog.getLatestDialog();
		assertTrue(sns instanceof BahamutSnsDialog);
		WebView view = sns.findViewById(R.id.web_view_center);
		ShadowWebView web = shadowOf(view);
		assertEquals(share, web.getLastLoadedUrl());
		// Page start and finish are called by hand, since the dialog's WebView loads nothing under
		// Robolectric.
		web.getWebViewClient().onPageStarted(view, share, null);
		web.getWebViewClient().onPageFinished(view, share);
		// Any other link loads inside the dialog and keeps it open; only the share/msuccess link
		// closes it.
		web.getWebViewClient().shouldOverrideUrlLoading(view, "http://service.weibo.com/public/login");
		assertEquals("http://service.weibo.com/public/login", web.getLastLoadedUrl());
		assertTrue(sns.isShowing());
		web.getWebViewClient().shouldOverrideUrlLoading(view, "http://service.weibo.com/share/msuccess?id=1");
		assertFalse(sns.isShowing());

		vc.getWebViewClient().shouldOverrideUrlLoading(vc.getWebView(), share);
		// The second way to close: a tap on the header of a new share dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.header).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loadFailureToastsAndReloadsInvokeJsRunsScriptAndNewerPageCancelsOlder() throws Exception {
		WebGameFrameworkActivity a = topPage();
		WGFWebView web = a.getGameViewController().getWebView();
		// With the server down, the load is expected to show the loading toast and call reload
		// once.
		whileServerDown(() -> {
			web.loadUrlConvert(SERVER + "menu/01");
			idleUntil(() -> shadowOf(web).getReloadInvocations() == 1);
		});
		assertEquals("读取数据中...", ShadowToast.getTextOfLatestToast());
		web.invokeJS("showMenu()");
		// invokeJS is expected to go through loadUrl with the "javascript:" prefix.
		assertEquals("javascript:showMenu()", shadowOf(web).getLastLoadedUrl());

		// A newer page cancels the one still loading: only the newest shows.
		String shop = SERVER + "menu/%E5%95%86%E5%BA%97";
		// Both sockets accept but hold their replies, so loads a and b stay pending. a is answered
		// after b has started, and b after the shop page has shown, and neither stale body may
		// replace the shop page.
		try (ServerSocket slowA = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
				ServerSocket slowB = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			// The five-second accept timeout makes the test fail instead of hang if the view never
			// connects.
			slowA.setSoTimeout(5000);
			slowB.setSoTimeout(5000);
			web.loadUrlConvert("http://127.0.0.1:" + slowA.getLocalPort() + "/a");
			Socket a1 = slowA.accept();
			web.loadUrlConvert("http://127.0.0.1:" + slowB.getLocalPort() + "/b");
			Socket b1 = slowB.accept();
			answer(a1);
			web.loadUrlConvert(shop);
			idleUntil(() -> page(a).baseUrl.equals(shop));
			answer(b1);
			// The page itself is the assertion message, so a failure prints what was shown.
			assertTrue(page(a).data, page(a).data.contains("<h1>/bahamut_c/menu/商店</h1>"));
		}
	}

	/** Answers a held request with a stale page, then lets its callbacks run. */
	static void answer(Socket s) throws Exception {
		// Content-Length 5 matches "stale"; the 500 ms that follow pump the looper so a callback
		// for this old request has its chance to overwrite the page.
		s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: 5\r\n\r\nstale".getBytes());
		long t = System.currentTimeMillis() + 500;
		idleUntil(() -> System.currentTimeMillis() > t);
	}

	@Test
	public void lifecycleReachesSdkAndPauseCancelsTheSessionRequest() throws Exception {
		// Only create, so login starts while the activity is not yet resumed.
		ActivityController<WebGameFrameworkActivity> c = Robolectric.buildActivity(WebGameFrameworkActivity.class)
				.create();
		// Lets the posted login callback run before the pause.
		shadowOf(Looper.getMainLooper()).idle();
		c.pause();
		assertTrue(Ralnevan.calls.contains("registerTick"));
		c.stop().restart().start().resume();
		// About 600 ms with the looper pumped, long enough for a surviving session reply to lead
		// to the top page.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The request log is the failure message.
		assertFalse(server.requests.toString(), server.requests.contains("GET /bahamut_c/top"));
		c.pause().stop().destroy();
		// Each lifecycle callback must reach the matching static Ralnevan method.
		assertTrue(Ralnevan.calls.containsAll(Arrays.asList("onPause", "onRestart", "onResume", "onStop")));
	}
}
