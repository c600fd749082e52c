/*
 * Runs the session step of login, and the listener hears one outcome per response. createSession
 * reads the user ID from the activity's GameViewController, so setUserID must have run first. A
 * reply with "session_id" counts as success. Any other JSON, unparseable text or transport failure
 * becomes an Error, with code 0 for the last two. The single AsyncHttpClient is shared by every
 * call, so cancelRequests stops all requests still pending for this activity.
 */
package com.ralnevan.android.sphybrid;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.Error;
import com.ralnevan.android.bahamut.BahamutUniqueId;
import com.ralnevan.android.sphybrid.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the game server for a session for the signed-in user. The server answers with JSON:
 * "session_id" on success, else "code" and "description".
 */
public class LoginSessionHandler {
	private static final String TAG = "LoginSessionHandler";

	public interface OnCreateSessionComplete {
		void onSuccess(String sessionID);

		void onError(Error error);
	}

	private WebGameFrameworkActivity activity;
	private AsyncHttpClient client = new AsyncHttpClient();

	public LoginSessionHandler(WebGameFrameworkActivity activity) {
		this.activity = activity;
	}

	/**
	 * Posts the device info and the user's ID to the game server's "session" URL.
	 */
	public void createSession(final OnCreateSessionComplete listener) {
		RequestParams params = BahamutUniqueId.getDeviceInfo(activity, "", "");
		params.put("user_id", activity.getGameViewController().getUserID());
		String url = AppConfig.getGameServerURL() + "session";
		Log.d(TAG, url);
		client.post(activity, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					if (json.has("session_id")) {
						listener.onSuccess(json.getString("session_id"));
					} else {
						// A missing field gives 0 from optInt and "" from optString, so {} becomes
						// Error(0, "").
						listener.onError(new Error(json.optInt("code"), json.optString("description")));
					}
				} catch (JSONException e) {
					listener.onError(new Error(0, e.getMessage()));
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// String.valueOf turns a null Throwable into the text "null".
				listener.onError(new Error(0, String.valueOf(error)));
			}
		});
	}

	public void cancelRequests() {
		client.cancelRequests(activity, true);
	}
}
