/*
 * Shows a menu dialog with fourteen navigation buttons and a close button. Each navigation button
 * maps to a fixed index, which AppConfig.getMenuButtonURL turns into a URL. That URL is loaded
 * into the GameViewController passed to the constructor, and then the dialog closes. Buttons only
 * answer clicks after onCreate has inflated the layout and registered the listeners.
 */
package com.ralnevan.android.bahamut;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameViewController;

public class BahamutMenuDialog extends Dialog implements
		android.view.View.OnClickListener {

	/**
	 * Supplied by the constructor and never replaced; every menu URL is loaded through it.
	 */
	private GameViewController gameViewController;

	public BahamutMenuDialog(Context context, GameViewController vc) {
		super(context, R.style.Theme_CustomDialog);
		gameViewController = vc;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_menu);

		// Every button shares this one listener, and onClick tells them apart by view id.
		findViewById(R.id.btn_menu_01).setOnClickListener(this);
		findViewById(R.id.btn_menu_02).setOnClickListener(this);
		findViewById(R.id.btn_menu_03).setOnClickListener(this);
		findViewById(R.id.btn_menu_04).setOnClickListener(this);

		findViewById(R.id.btn_menu_05).setOnClickListener(this);
		findViewById(R.id.btn_menu_06).setOnClickListener(this);
		findViewById(R.id.btn_menu_07).setOnClickListener(this);
		findViewById(R.id.btn_menu_08).setOnClickListener(this);

		findViewById(R.id.btn_menu_09).setOnClickListener(this);
		findViewById(R.id.btn_menu_10).setOnClickListener(this);
		findViewById(R.id.btn_menu_11).setOnClickListener(this);
		findViewById(R.id.btn_menu_12).setOnClickListener(this);

		findViewById(R.id.btn_menu_bazaar).setOnClickListener(this);
		findViewById(R.id.btn_menu_cs).setOnClickListener(this);

		findViewById(R.id.btn_menu_close).setOnClickListener(this);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Buttons 01 to 12 map to indices 0 to 11, bazaar to 12 and cs to 13; for example,
		// btn_menu_05 loads the URL for index 4.
		case R.id.btn_menu_01:
			GameViewLoadUrl(0);
			break;
		case R.id.btn_menu_02:
			GameViewLoadUrl(1);
			break;
		case R.id.btn_menu_03:
			GameViewLoadUrl(2);
			break;
		case R.id.btn_menu_04:
			GameViewLoadUrl(3);
			break;
		case R.id.btn_menu_05:
			GameViewLoadUrl(4);
			break;
		case R.id.btn_menu_06:
			GameViewLoadUrl(5);
			break;
		case R.id.btn_menu_07:
			GameViewLoadUrl(6);
			break;
		case R.id.btn_menu_08:
			GameViewLoadUrl(7);
			break;
		case R.id.btn_menu_09:
			GameViewLoadUrl(8);
			break;
		case R.id.btn_menu_10:
			GameViewLoadUrl(9);
			break;
		case R.id.btn_menu_11:
			GameViewLoadUrl(10);
			break;
		case R.id.btn_menu_12:
			GameViewLoadUrl(11);
			break;
		case R.id.btn_menu_bazaar:
			GameViewLoadUrl(12);
			break;
		case R.id.btn_menu_cs:
			GameViewLoadUrl(13);
			break;
		// The close button and any id not listed only dismiss the dialog, without loading
		// anything.
		case R.id.btn_menu_close:
		default:
			dismiss();
			break;
		}
	}

	/**
	 * Looks up the URL for the index, logs it, hands it to the game view controller and then
	 * closes the menu, so each navigation click also closes the dialog.
	 */
	private void GameViewLoadUrl(int menuIndex) {
		Log.d("getMenuButtonURL", AppConfig.getMenuButtonURL(menuIndex));
		gameViewController.loadURL(AppConfig.getMenuButtonURL(menuIndex));
		dismiss();

	}
}
