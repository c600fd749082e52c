/*
 * Hosts a web-based game: after checking the app configuration it initializes the platform SDK and
 * turns its login callbacks into a session request whose ID loads the game page into the web view.
 * onCreate registers a platform listener and calls checkLoginStatus. onSplashComplete and
 * onLoginComplete then drive a splash progress view and LoginSessionHandler.createSession, whose
 * error path ends in a blocking exit dialog. isShowLoginDialogPending, set when the SDK requests
 * login, is shared by both paths. Outside production, the options menu stores a chosen server slot
 * in AppConfig.nServer and restarts through BahamutDummyActvity.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.bahamut.BahamutDummyActvity;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class WebGameFrameworkActivity extends Activity {
	private static final String TAG = "WebGameFrameworkActivity";

	/**
	 * Named item IDs run from Menu.FIRST + 1 to Menu.FIRST + 16, so the literal IDs 999 and 1001
	 * used in onCreateOptionsMenu never match these constants.
	 */
	private static final int MENU_ID_MENU1 = Menu.FIRST + 1;

	/**
	 * onOptionsItemSelected maps each slot ID to AppConfig.nServer = ID - Menu.FIRST - 1, so
	 * bahamut_c (Menu.FIRST + 2) gives 1 and ba_c_stg5 (Menu.FIRST + 16) gives 15.
	 */
	private static final int bahamut_c 		= Menu.FIRST + 2;
	
	private static final int ba_c_dev1 		= Menu.FIRST + 3;
	private static final int ba_c_dev2 		= Menu.FIRST + 4;
	private static final int ba_c_dev3 		= Menu.FIRST + 5;
	private static final int ba_c_dev4 		= Menu.FIRST + 6;
	private static final int ba_c_dev5 		= Menu.FIRST + 7;
	private static final int ba_c_dev6 		= Menu.FIRST + 8;
	private static final int ba_c_dev7 		= Menu.FIRST + 9;
	private static final int ba_c_dev8 		= Menu.FIRST + 10;
	
	private static final int bahamut_c_sb2 	= Menu.FIRST + 11;
	
	private static final int ba_c_stg1 		= Menu.FIRST + 12;
	private static final int ba_c_stg2 		= Menu.FIRST + 13;
	private static final int ba_c_stg3 		= Menu.FIRST + 14;
	private static final int ba_c_stg4 		= Menu.FIRST + 15;
	private static final int ba_c_stg5 		= Menu.FIRST + 16;
		
	private GameViewController gameViewController;
	private LoginSessionHandler loginSessionHandler;
	/**
	 * Stored and returned as-is by the accessors at the end of the class.
	 */
	private String reloadUrl;
	/**
	 * Non-cancelable progress dialog built in onCreate and exposed through getDialog and
	 * setDialog.
	 */
	private ProgressDialog dialog;

	/**
	 * Collects splits at checkLoginStatus, at login completion and at session success to time the
	 * launch.
	 */
	private TimingLogger timingLogger;
	/**
	 * Set to true by the listener's onLoginRequired and never reset here; onSplashComplete and
	 * onLoginComplete read it to decide when the splash progress view shows and hides.
	 */
	private boolean isShowLoginDialogPending = false;

	/**
	 * Created lazily by whichever of onSplashComplete or onLoginComplete runs first, so both share
	 * one instance.
	 */
	private GameSplashScreen gameSplash;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timingLogger = new TimingLogger("RALNEVAN_TIMING", "appLaunchingLogger");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// With an invalid configuration only the exit dialog appears; nothing below runs, so
		// gameViewController and loginSessionHandler stay null.
		if (!AppConfig.hasAppConfigured(this)) {
			showInvalidConfigDialog();
		} else {
			// Initializing AppConfig values such as the server type and
			// game server URL
			AppConfig.init(this);

			// init screen size for only be used once.
			ScreenUtils.init(this);

			// Creates the CookieSyncManager singleton, which must exist before
			// CookieSyncManager.getInstance is used.
			CookieSyncManager.createInstance(this);
			// Registering the resource map. Call this before
			// Ralnevan.initialize()
			Ralnevan.registerRalnevanResource(this, "cn.ralnevan.g13000251.R");
			setContentView(R.layout.main);

			// Initialize Ralnevan Core
			try {
				// Only SANDBOX and PRODUCTION lead to Ralnevan.initialize. Any other mode, or a
				// failed read caught below, skips it.
				Ralnevan.ServerMode serverMode = Ralnevan.getPlatformEnvironment(this,R.xml.init);
				if (serverMode == Ralnevan.ServerMode.SANDBOX) {
					Ralnevan.initialize(Ralnevan.Region.CN,Ralnevan.ServerMode.SANDBOX,AppConfig.getConsumerKey(),AppConfig.getConsumerSecret(), AppConfig.getAppID(), this);
				} else if (serverMode == Ralnevan.ServerMode.PRODUCTION) {
					Ralnevan.initialize(Ralnevan.Region.CN,Ralnevan.ServerMode.PRODUCTION,AppConfig.getConsumerKey(),AppConfig.getConsumerSecret(), AppConfig.getAppID(), this);
				}
				Log.i(TAG, "################serverMode ########"	+ serverMode);
				Log.i(TAG, "################ServerType ########" + AppConfig.getServerType());
				Log.i(TAG, "################ConsumerKey #######"	+ AppConfig.getConsumerKey());
				// The secret is reported only as present or null, never written to the log.
				Log.i(TAG, "################ConsumerSecret ####"	+ (AppConfig.getConsumerSecret() != null ? "<hidden>" : "null"));
				Log.i(TAG, "################GameServerURL  ####"	+ AppConfig.getGameServerURL());

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setMessage("读取数据中...");
			setDialog(dialog);
			
			
			// Kept so the anonymous listener and dialog callbacks can reach the activity, since
			// inside them this is the anonymous object.
			final WebGameFrameworkActivity activity = this;
			// Register the platform listener
			final Ralnevan.PlatformListener platformListener = new Ralnevan.PlatformListener() {
				@Override
				public void onLoginComplete(String userID) {
					Log.i(TAG, "Login completed:" + userID);
					// The user ID reaches the game view before onLoginComplete starts the session
					// request.
					WebGameFrameworkActivity.this.getGameViewController()
							.setUserID(userID);
					Ralnevan.registerTick();
					WebGameFrameworkActivity.this.getTimingLogger().addSplit("onLoginComplete");
					activity.onLoginComplete(userID);
				}	
				@Override
				public void onLoginRequired() {
					Log.i(TAG, "Login required.");
					// Remember that a login dialog is being shown.
					isShowLoginDialogPending = true;
				}

				@Override
				public void onLoginError(com.ralnevan.android.Error error) {
					Log.e(TAG, "Login failed. " + error.toString());
					activity.onLoginError(error);
				}

				@Override
				public void onSwitchAccount() {
				    // Non-cancelable, so the button, which finishes the activity, is the only way
				    // out.
				    new AlertDialog.Builder(activity)
				    .setTitle("切换帐号")
				    .setMessage("帐号切换成功，请点击按钮关闭游戏并重新登入巴哈姆特的世界" )
				    .setIcon(R.drawable.icon_reina)
				    .setCancelable(false)
				    .setPositiveButton("好的，我知道了", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				            dialog.dismiss();
				            activity.finish();
				        }
				    })
				    .show();
				}
				
				@Override
				public void onDashboardClose() {
				}

				@Override
				public void onSplashComplete() {
					activity.onSplashComplete();
				}

				@Override
				public void onLoginCancel() {
					WebGameFrameworkActivity.this.finish();
				}

			};

			// Added before checkLoginStatus so any callback triggered by that check reaches the
			// listener.
			Ralnevan.addPlatformListener(platformListener);
			getTimingLogger().addSplit("calling checkLoginStatus");
			Ralnevan.checkLoginStatus();
			Ralnevan.onCreate();

			// Created after checkLoginStatus; the listener callbacks that use these objects depend
			// on arriving after this point.
			gameViewController = new GameViewController(this);
			loginSessionHandler = new LoginSessionHandler(this);
			Log.e(TAG , "######MenuButtonURLs#######　：　" + AppConfig.getServerURLs().length);
		}
	}

	public void setMenuBarVisibility(int value) {
	}

	public void onSplashComplete() {
		Log.i(TAG, "onSplashComplete");

		if (gameSplash == null)
			gameSplash = new GameSplashScreen(this, R.layout.game_splash);

		// Always shown here; it is hidden by the delayed runnable below when login is pending, or
		// by the session callbacks in onLoginComplete.
		gameSplash.showProgressView();

		if (isShowLoginDialogPending) {

			// A Handler built without arguments uses the calling thread's looper; the runnable
			// hides the progress view 1000 ms later.
			Handler handler = new Handler();
			// Delay platform splash completion so login dialog looks smoother.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					gameSplash.hideProgressView();
				}
			};
			handler.postDelayed(runnable, 1000);
		}
	}

	public void onLoginComplete(String userID) {
		Log.i(TAG, "onLoginComplete " + userID);

		if (gameSplash == null)
			gameSplash = new GameSplashScreen(this, R.layout.game_splash);

		// Show progress only if a login dialog was shown.
		if (isShowLoginDialogPending)
			gameSplash.showProgressView();
		// Exactly one of onSuccess or onError reports back, and each hides the progress view
		// first, whether or not it was shown above.
		loginSessionHandler.createSession(new LoginSessionHandler.OnCreateSessionComplete() {

			@Override
			public void onSuccess(String sessionID) {
				gameSplash.hideProgressView();
				WebGameFrameworkActivity.this.getTimingLogger().addSplit(
						"createSession onSuccess");

				// The platform splash is hidden only once a session ID exists; the game top page
				// is then loaded with that ID and shown.
				Ralnevan.hideSplashScreen();
				WebGameFrameworkActivity.this.getGameViewController()
						.loadGameTopWithSessionID(sessionID).show();
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				gameSplash.hideProgressView();
				Log.e(TAG, "onLoginError " + error.getDescription());
				WebGameFrameworkActivity.this.onLoginError(error);
			}
		});

	}

	public void onLoginError(com.ralnevan.android.Error error) {

		Log.i(TAG, "onLoginError ");
		String errMsg = "请检查您的网络，或稍后再试。";
		// Only codes 101 to 199 use the server's own description: code 150 shows it, while 100,
		// 200 or a negative code keep the default network message.
		if (error.getCode() > 100 && error.getCode() < 200) {
			errMsg = error.getDescription();
		}
		// Non-cancelable with a single button that finishes the activity, so every login or
		// session failure ends here.
		new AlertDialog.Builder(this)
				.setTitle("无法连接游戏服务器")
				.setIcon(R.drawable.icon_reina)
				.setMessage(errMsg)
				.setCancelable(false)
				.setPositiveButton("退出",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								WebGameFrameworkActivity.this.finish();
							}
						}).show();
	}

	public GameViewController getGameViewController() {
		return gameViewController;
	}

	public LoginSessionHandler getLoginSessionHandler() {
		return loginSessionHandler;
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause called");
		super.onPause();
		Ralnevan.onPause();
		// Both null checks cover the invalid-configuration path; pending session requests are
		// cancelled and web loading stopped while paused.
		if (loginSessionHandler != null)
			loginSessionHandler.cancelRequests();
		if (getGameViewController() != null) {
			getGameViewController().getWebView().stopLoading();
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume called");
		// The SDK learns the current activity before super.onResume and before its own onResume
		// hook.
		Ralnevan.setCurrentActivity(this);
		super.onResume();
		Ralnevan.onResume();

	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop called");
		super.onStop();
	}

	@Override
	public void onRestart() {
		Log.i(TAG, "onRestart called");
		super.onRestart();
		Ralnevan.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The SDK's stop hook runs on destroy; onStop above only logs.
		Ralnevan.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bRet = false;

		// Only key-down events are intercepted here; every other event goes to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Go back in the web view if possible, otherwise ask before leaving.
				if (!getGameViewController().getFlagTutorial()) {
					if (gameViewController.getWebView().canGoBack()){
						gameViewController.getWebView().goBack();
					}else{
						bahamutDialogMenu();
					}
				}
				// Returns false without calling super, so default back handling never sees this
				// down event; while the tutorial flag is set the key is swallowed with no action.
				return bRet;
			}
		}

		if (bRet != true) {
			bRet = super.dispatchKeyEvent(event);
		}
		return bRet;

	}
	
	/**
	 * The positive button only lets the dialog close; the negative one finishes the activity.
	 */
	public void bahamutDialogBack(){
		new AlertDialog.Builder(this)
		.setTitle("确定离开游戏？")
		.setIcon(R.drawable.icon_reina)
		.setMessage("记得每天登录游戏获取登录奖励哦！" )
		.setPositiveButton("继续游戏", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				}
            })
        .setNegativeButton("离开游戏", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	finish();
                }
            }).show();
	}
	
	/**
	 * Reached when the web view has no history and from the quit item outside production; only the
	 * negative button finishes the activity.
	 */
	public void bahamutDialogMenu(){

		new AlertDialog.Builder(this)
		.setTitle("真的要离开吗？您走了我会很寂寞的哟！")
		.setIcon(R.drawable.icon_reina)
		.setMessage("离开之前，不要忘记进化和强化您的卡片哦！" )
        .setPositiveButton("继续游戏", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        })
        .setNegativeButton("离开游戏", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	finish();
            }
        }).show();
	}

	// Only for performance measurement
	public TimingLogger getTimingLogger() {
		return timingLogger;
	}
	
	/**
	 * Non-cancelable, so Exit is the only way out of an unconfigured app.
	 */
	private void showInvalidConfigDialog() {
		new AlertDialog.Builder(this).setMessage(
				"App Configuration is invalid. Please check string.xml")
				.setCancelable(false).setPositiveButton("Exit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								WebGameFrameworkActivity.this.finish();
							}
						}).show();
	}
	
	
	
	
	// =================
	// Menu Overrides
	// =================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int groupId = 1;
		int menuPosition = 0;
		// Added in every build; in production, or with at most one server URL, it is the only
		// item.
		menu.add(groupId, MENU_ID_MENU1, menuPosition, "离开游戏");
		
		// Positions order the items: Clear Cache at 1, three separators sharing 2 since only the
		// third increments, the sandbox header at 3, Sandbox at 4 and ba_c_dev1 to ba_c_dev8 at 5
		// to 12.
		if ((AppConfig.getServerType() != Ralnevan.ServerMode.PRODUCTION)&&(AppConfig.getServerURLs().length > 1)) {
			menuPosition = 1;
			menu.add(groupId, 1001, menuPosition++, "Clear Cache And Cookies");
			menu.add(groupId, 999, menuPosition, "--------------");
			menu.add(groupId, 999, menuPosition, "--------------");
			menu.add(groupId, 999, menuPosition++, "--------------");
			
			menu.add(groupId, 999, menuPosition++, "--------SandBox--------");
			menu.add(groupId, bahamut_c, menuPosition++, "Sandbox");
			
			menu.add(groupId, ba_c_dev1, menuPosition++, "ba_c_dev1");
			menu.add(groupId, ba_c_dev2, menuPosition++, "ba_c_dev2");
			menu.add(groupId, ba_c_dev3, menuPosition++, "ba_c_dev3");
			menu.add(groupId, ba_c_dev4, menuPosition++, "ba_c_dev4");
			menu.add(groupId, ba_c_dev5, menuPosition++, "ba_c_dev5");
			menu.add(groupId, ba_c_dev6, menuPosition++, "ba_c_dev6");
			menu.add(groupId, ba_c_dev7, menuPosition++, "ba_c_dev7");
			menu.add(groupId, ba_c_dev8, menuPosition++, "ba_c_dev8");
			
			// Staging restarts at 100 to sort after the sandbox block: header 100, Staging 101,
			// ba_c_stg1 to ba_c_stg5 at 102 to 106.
			menuPosition = 100;
			menu.add(groupId, 999, menuPosition++, "--------Staging--------");
			menu.add(groupId, bahamut_c_sb2, menuPosition++, "Staging");	
			menu.add(groupId, ba_c_stg1, menuPosition++, "ba_c_stg1");
			menu.add(groupId, ba_c_stg2, menuPosition++, "ba_c_stg2");
			menu.add(groupId, ba_c_stg3, menuPosition++, "ba_c_stg3");
			menu.add(groupId, ba_c_stg4, menuPosition++, "ba_c_stg4");
			menu.add(groupId, ba_c_stg5, menuPosition++, "ba_c_stg5");
		}
			
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from being displayed during the tutorial.
		if (getGameViewController().getFlagTutorial()) {
			return false;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Checks server type only, not URL count, so outside production a single-URL menu's quit
		// item still opens bahamutDialogMenu.
		if (AppConfig.getServerType() != Ralnevan.ServerMode.PRODUCTION) {
			switch (item.getItemId()) {
			case MENU_ID_MENU1:
				bahamutDialogMenu();
				return false;
			case 1001:
				// clearCache(false) clears only the in-memory cache; every cookie is removed, then
				// the break falls into the restart below with nServer unchanged.
				getGameViewController().getWebView().clearCache(false);
				CookieManager cookieManager= CookieManager.getInstance();
				cookieManager.removeAllCookie();
				break;
			case bahamut_c:
				AppConfig.nServer = 1;
				break;
			case ba_c_dev1:
				AppConfig.nServer = 2;
				break;
			case ba_c_dev2:
				AppConfig.nServer = 3;
				break;
			case ba_c_dev3:
				AppConfig.nServer = 4;
				break;
			case ba_c_dev4:
				AppConfig.nServer = 5;
				break;
			case ba_c_dev5:
				AppConfig.nServer = 6;
				break;
			case ba_c_dev6:
				AppConfig.nServer = 7;
				break;
			case ba_c_dev7:
				AppConfig.nServer = 8;
				break;
			case ba_c_dev8:
				AppConfig.nServer = 9;
				break;
			case bahamut_c_sb2:
				AppConfig.nServer = 10;
				break;
			case ba_c_stg1:
				AppConfig.nServer = 11;
				break;
			case ba_c_stg2:
				AppConfig.nServer = 12;
				break;
			case ba_c_stg3:
				AppConfig.nServer = 13;
				break;
			case ba_c_stg4:
				AppConfig.nServer = 14;
				break;
			case ba_c_stg5:
				AppConfig.nServer = 15;
				break;
			default:
				// Separator items (ID 999) and unknown IDs return here before any restart is
				// scheduled.
				return true;
			}
						
			// Restart through the dummy activity with the selected server
			Handler hdl = new Handler();
			// After 1000 ms the dummy activity starts with the slot number as the int extra "type"
			// and this activity finishes.
			hdl.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent(getApplication(), BahamutDummyActvity.class);
								Log.v(TAG, "run AppConfig.nServer" + AppConfig.nServer);
								i.putExtra("type", AppConfig.nServer);
								startActivity(i);
								WebGameFrameworkActivity.this.finish();
							}
						}, 1000);
		} else {
			switch (item.getItemId()) {
				case MENU_ID_MENU1:
					showQuitGameDialog();
					break;
				default:
					break;
			}
		}
		return true;
	}

	/**
	 * Only the positive button finishes the activity; the negative one just lets the dialog close.
	 */
	private void showQuitGameDialog() {
		new AlertDialog.Builder(this)
           .setTitle("离开游戏")
           .setMessage("您确定要离开游戏?")
           .setPositiveButton("是", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   finish();
               }
           })
          .setNegativeButton("否", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  
              }
           })
          .show();
	}

	public final String getReloadUrl()
	{
		return reloadUrl;
	}
	
	public final void setReloadUrl(String reloadUrl)
	{
		this.reloadUrl = reloadUrl;
	}

	public final ProgressDialog getDialog()
	{
		return dialog;
	}
	
	public final void setDialog(ProgressDialog dialog)
	{
		this.dialog = dialog;
	}
}
