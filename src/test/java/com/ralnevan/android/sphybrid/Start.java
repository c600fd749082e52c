/*
 * A manual launcher rather than an assertion test. It starts a GameServer, builds
 * WebGameFrameworkActivity through its whole startup and waits with the shared idleUntil helper.
 * Then it prints either the first visible alert or the last HTML the game WebView received.
 */
package com.ralnevan.android.sphybrid;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric against the game server stand-in, signs in the player of
 * -Dralnevan.user (default player1) on the SDK stand-in, runs the main looper until the top page
 * or a dialog is shown, and prints what the screen shows. Kept out of the default test run:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is itself an AlertDialog, so a loading spinner must be skipped here or it
		// would end the wait early.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	@Test
	public void start() throws Exception {
		GameServer server = new GameServer();
		// Writing the property back to itself makes checkLoginStatus in Ralnevan see player1
		// whenever -Dralnevan.user was not given.
		System.setProperty("ralnevan.user", System.getProperty("ralnevan.user", "player1"));
		WebGameFrameworkActivity a = Robolectric.buildActivity(WebGameFrameworkActivity.class).setup().get();
		WebGameFrameworkActivityTest.idleUntil(() -> dialog() != null
				|| (a.getGameViewController() != null && WebGameFrameworkActivityTest.page(a) != null));
		if (dialog() != null) {
			System.out.println("Dialog: " + shadowOf(dialog()).getTitle() + "\n" + shadowOf(dialog()).getMessage());
		} else {
			ShadowWebView.LoadDataWithBaseURL page = WebGameFrameworkActivityTest.page(a);
			System.out.println("Game view URL: " + page.baseUrl + "\nHTML:\n" + page.data);
		}
		// Not reached if idleUntil times out, because its assertTrue throws first.
		server.stop();
	}
}
