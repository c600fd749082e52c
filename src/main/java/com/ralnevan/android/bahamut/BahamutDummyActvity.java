/*
 * A one-shot activity with no view of its own: all its work happens in onCreate, and it finishes
 * at once, leaving a fresh game activity in its place.
 */
package com.ralnevan.android.bahamut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

/**
 * Restarts the game against the server chosen in the options menu: the "type" extra becomes
 * AppConfig.nServer before the game activity starts again.
 */
public class BahamutDummyActvity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a "type" extra, nServer keeps its current value, for example 0 after launch.
		AppConfig.nServer = getIntent().getIntExtra("type", AppConfig.nServer);
		startActivity(new Intent(this, WebGameFrameworkActivity.class));
		finish();
	}
}
