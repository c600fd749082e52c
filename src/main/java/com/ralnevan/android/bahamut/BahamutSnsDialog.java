/*
 * Shows a full-screen dialog whose WebView opens the URL given to the constructor, for sharing to
 * a Weibo service. Callback keeps every followed link inside this WebView, except a link to the
 * WEIBO_SINA host plus the WEIBO_COMPLETE path, which closes the dialog. A spinner overlay is
 * built on the first window focus change, once the WebView's width can be read. Callback shows the
 * overlay when a page starts and hides it when the page finishes, and does nothing while the
 * overlay is still null. A click on the header or on linearLayout1 closes the dialog.
 */
package com.ralnevan.android.bahamut;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

public class BahamutSnsDialog extends Dialog implements
				android.view.View.OnClickListener{
		private final String TAG = "BahamutSnsDialog";
        /**
         * A public, non-final static field; shouldOverrideUrlLoading joins it with WEIBO_COMPLETE
         * to recognise the page that closes the dialog.
         */
        public static String WEIBO_SINA = "service.weibo.com";
		private final String WEIBO_LOGIN = "/public/login";
		private final String WEIBO_SHARE = "/share/mobile";
		private final String WEIBO_COMPLETE = "/share/msuccess";

		private WebView wvCenter;
		
		/**
		 * Set once by the constructor and loaded once in onCreate.
		 */
		private String mUrl ;
		private String mParam;
        private ProgressBar progressBar;

        /**
         * Stays null until onWindowFocusChanged builds it, which is why both Callback hooks check
         * it first.
         */
        private WGFAbsoluteLayout progressView;
        private GameViewController gameController;
	
		public BahamutSnsDialog(Context context,
                                GameViewController gameController,
				              String url) {
			super(context, R.style.Theme_CustomDialog);
			// A window feature must be requested before any content is added, so this call comes
			// before the setContentView in onCreate.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.gameController = gameController;
			mUrl = url;
			Log.v(TAG,"BahamutSnsDialog:"+url);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_webview);
			// Called after setContentView, so the window fills the screen instead of taking the
			// theme's default size.
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			Log.v(TAG, "onCreate");
			wvCenter = (WebView) findViewById(R.id.web_view_center);
			wvCenter.setWebViewClient(new Callback());
			wvCenter.requestFocus(View.FOCUS_DOWN);
			wvCenter.setHorizontalScrollBarEnabled(false);
			WebSettings webSettings = wvCenter.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setPluginsEnabled(true);
			wvCenter.setWebChromeClient(new WebChromeClient());
			wvCenter.setWebViewClient(new Callback());
			wvCenter.requestFocus(View.FOCUS_DOWN);
			// The page is loaded only after the clients are set, so the first page's start and
			// finish events reach Callback.
			wvCenter.loadUrl(mUrl);
			findViewById(R.id.header).setOnClickListener(this);
			findViewById(R.id.linearLayout1).setOnClickListener(this);
            // The dialog starts with no overlay; onWindowFocusChanged creates one later.
            progressView = null;
            progressBar = null;

			// Swallow move events so the page cannot be scrolled
			wvCenter.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {

					// Only move events are consumed; down and up events return false, so taps
					// still reach the page.
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						return true;
					} else {
						return false;
					}
				}
			});
        }

		// //////////////////////////// ProgressBar
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);

            // The overlay is built here, not in onCreate, because its size depends on the
            // WebView's width, which a view does not have before layout. The null check limits
            // this to the first focus change.
            if(progressView == null ) {
                final int width = wvCenter.getWidth();
                Log.v(TAG, "W:"+width);

                progressView = new WGFAbsoluteLayout(getContext());
                wvCenter.addView(progressView);

                progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLargeInverse);
                progressBar.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(width, 200, 50, 50));
                progressView.setFrameBounds(0, 200, width, 300);
                progressView.addView(progressBar);
                // An alpha of 0 makes the overlay's background fully transparent, so only the
                // spinner covers the page.
                progressView.setBackgroundColor(Color.argb(0,0,0,0));
                progressBar.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);

            }
        }

		/**
		 * Shared by the header and by linearLayout1; any click on either closes the dialog.
		 */
		public void onClick(View v) {
			dismiss();
		}

		private class Callback extends WebViewClient {
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The overlay does not exist until the first window focus change.
				if (progressView == null) {
					return;
				}
				Log.v(TAG, "onPageStarted(progressBar.isShown()"+progressView.isShown());
				if (!progressView.isShown()) {
                    progressView.setVisibility(View.VISIBLE);
				}
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
				Log.v(TAG, "shouldOverrideUrlLoading:"+strUrl);
				String strSubUrl = strUrl.replace("https", "");
				strSubUrl = strSubUrl.replace("http", "");
				strSubUrl = strSubUrl.substring(3);

				// For any other URL the method loads the link into this same WebView and returns
				// true, so the page never leaves the dialog. The completion URL returns false
				// after closing the dialog.
				boolean ret = true;
				if(strSubUrl.startsWith(WEIBO_SINA + WEIBO_COMPLETE)){
					ret = false;
					BahamutSnsDialog.this.dismiss();
				} else {
					view.loadUrl(strUrl);
				}

				return ret;
			}

			public void onPageFinished(WebView view, String url) {
				Log.v(TAG, "onPageFinished:"+url);
				if (progressView == null) {
					return;
				}
				Log.v(TAG,"onPageFinished(progressBar.isShown()"+progressView.isShown());
				// Uses INVISIBLE, not GONE, so the overlay keeps its place in the layout for the
				// next time it is shown.
				if (progressView.isShown()) {
                    progressView.setVisibility(View.INVISIBLE);
				}
			}
		}

	}
