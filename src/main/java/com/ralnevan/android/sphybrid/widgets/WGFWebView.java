/*
 * A WebView that fetches pages itself through an AsyncHttpClient, rewrites the HTML so bundled
 * images come from local assets, and shows the result with loadDataWithBaseURL under the page's
 * own URL. urlConnection cancels any request still in flight, then records the URL in currentUrl
 * and raises isRequesting. The response handler reads currentUrl when the reply arrives. A failure
 * shows a centered toast and reloads the view.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.utils.RegexUtil;

import java.io.IOException;
import java.net.ConnectException;

@SuppressLint("SetJavaScriptEnabled")
public class WGFWebView extends WebView {
	private Context context;
	private AsyncHttpClient pclient;
	private PersistentCookieStore cookieStore;
	
	private static String TAG = "WGFWebView";
	private String currentUrl;
	
	private boolean isRequesting = false;

	public WGFWebView(Context _context) {
		super(_context);
		this.setVerticalScrollbarOverlay(true);
		this.setHorizontalScrollbarOverlay(true);
		this.setVerticalScrollBarEnabled(true);
		this.setHorizontalScrollBarEnabled(false);
		
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		
		// createInstance must run before any CookieSyncManager.getInstance call.
		CookieSyncManager.createInstance(_context);
		context = _context;
		
		this.setBackgroundColor(Color.parseColor("#000000"));
		// Software rendering is switched on only for API levels after Honeycomb.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		
		pclient = new AsyncHttpClient();
		// The HTTP client sends the WebView's own user agent, so both kinds of request present the
		// same browser.
		pclient.setUserAgent(this.getSettings().getUserAgentString());
		
	}
	/**
	 * 重写了WebView的loadUrl方法
	 */
	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}

	public void loadUrlConvert(String url) {
		urlConnection(url);
	}
	
	/**
	 * 请求页面内容，在onSuccess中替换本地资源路径后加载。
	 * @param url 页面地址
	 */
	public void urlConnection(String url) {
		Log.d(TAG, url);
		// Only the newest page request is kept: older requests for this context are cancelled,
		// with interruption allowed.
		if (isRequesting) {
			pclient.cancelRequests(context, true);
		}
		
		isRequesting = true;
		// The callbacks read currentUrl when they run, so they always see the most recently
		// requested URL.
		this.currentUrl = url;
		
		pclient.get(context, url, new AsyncHttpResponseHandler() {
			
		    @Override
		    public void onSuccess(String response) {
		    	ProgressDialog dialog = ProgressDialog.show(context, "", "Loading. Please wait...", true);
		    	String newResponse = RegexUtil.getResourcePath(response, context);
		    	dialog.hide();
		    	dialog.dismiss();
				
		    	Uri uri = Uri.parse(getCurrentUrl());
		    	
		    	String baseUrl = getCurrentUrl().substring(0, getCurrentUrl().lastIndexOf(uri.getEncodedPath()));
		    	Log.d(TAG, baseUrl);
		    	
		    	// The current URL is both the base URL and the history URL, so relative links
		    	// resolve against the page.
		    	WGFWebView.this.loadDataWithBaseURL(uri.toString(), newResponse, "text/html", "UTF-8", getCurrentUrl());
		    }
		    
		    @Override
		    public void onFailure(Throwable error, String content) {
		    	String errMsg;
		    	if (error instanceof IOException) {
		    		errMsg = "读取数据中...";
		    	} else if (error instanceof ConnectException) {
		    		errMsg = "读取数据中...";
		    	} else {
		    		errMsg = "发生未知错误，请重新启动游戏。";
		    	}
		    	Toast errToast = Toast.makeText(WGFWebView.this.getAttachedContext(), errMsg, Toast.LENGTH_SHORT);
		    	errToast.setGravity(Gravity.CENTER, 0, 0);
		    	errToast.show();
		    	
		    	// reload acts on the WebView's loaded content and does not repeat the client
		    	// request.
		    	WGFWebView.this.reload();
		    }
		    
		    @Override
		    public void onFinish() {
		    	// A cancelled request still finishes: only the current one clears the flag.
		    	if (url.equals(getCurrentUrl())) {
		    		isRequesting = false;
		    	}
		    }
		});
	}
	
	/**
	 * 执行JavaScript方法
	 * @param jsCode 要执行的JavaScript代码
	 */
	public void invokeJS(String jsCode) {
		// Goes through loadUrl, so the code runs in the currently loaded page.
		loadUrl("javascript:"+jsCode);
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public Context getAttachedContext() {
		return context;
	}
	
	public AsyncHttpClient getPclient() {
		return pclient;
	}
	
	/**
	 * A replacement client does not get the user agent set in the constructor.
	 */
	public void setPclient(AsyncHttpClient _pclient) {
		this.pclient = _pclient;
	}

	/**
	 * The store is only held here; nothing in this class attaches it to pclient.
	 */
	public void setCookieStore(PersistentCookieStore _cookieStore) {
		this.cookieStore = _cookieStore;
	}
	
	public PersistentCookieStore getCookieStore() {
		return cookieStore;
	}
}
