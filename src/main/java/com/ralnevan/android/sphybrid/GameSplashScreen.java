/*
 * Inflates the layout once and adds it, hidden, over the whole content area; after that only its
 * visibility changes, so show and hide may be called any number of times, in any order.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A progress view laid over the activity's content while the game is being prepared.
 */
public class GameSplashScreen {
	private View progressView;

	public GameSplashScreen(Activity activity, int layoutId) {
		progressView = activity.getLayoutInflater().inflate(layoutId, null);
		progressView.setVisibility(View.GONE);
		activity.addContentView(progressView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void showProgressView() {
		progressView.setVisibility(View.VISIBLE);
	}

	public void hideProgressView() {
		progressView.setVisibility(View.GONE);
	}
}
