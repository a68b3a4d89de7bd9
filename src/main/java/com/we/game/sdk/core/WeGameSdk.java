/*
 * Gives the game one shared entry point. init stores the Activity, initialises PluginFactory with
 * it, and then initialises WeUser with the bindPlugin flag. After that, login, logout, exitGame
 * and submitUserInfo are handed to WeUser. The activity lifecycle methods forward to the
 * IActivityListener registered through setActivityCallback and do nothing while none is
 * registered. getContext returns null until init has run, and WeUser reads it to show its error
 * toast.
 */
package com.we.game.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.we.game.sdk.core.callback.ExitCallback;
import com.we.game.sdk.core.callback.LoginCallback;
import com.we.game.sdk.core.factory.PluginFactory;
import com.we.game.sdk.core.iinterface.IActivityListener;
import com.we.game.sdk.core.plugin.WeUser;
import com.we.game.sdk.core.utils.LogUtil;

import org.json.JSONObject;

/*
 * 
 * SDK 功能类，包含了SDK的一些基本操作，当调用SDK的相关功能方法时，所有的方法都会通过此类转发到SDK内部的方法
 * 里面。
 * 
 */
public class WeGameSdk {

	private static final String TAG = "WeGameSdk";

	private static WeGameSdk sInstance;

	private Activity mContext;
	private IActivityListener mActivityCallback;

	private Handler mainThreadHandler;

	private WeGameSdk() {
		mainThreadHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Creates the single instance on first use; later calls return the same object.
	 */
	public static WeGameSdk getInstance() {
		if (sInstance == null) {
			sInstance = new WeGameSdk();
		}

		return sInstance;
	}

	public Context getContext() {
		return mContext;
	}

	/* activity生命周期的回调 */
	public void setActivityCallback(IActivityListener callbackListener) {
		mActivityCallback = callbackListener;
	}

	/**
	 * sdk初始化，Activity里面一般在OnCreate方法里面调用
	 * 
	 * @param context
	 *            只能是Activity 初始化插件和用户系统
	 */
	public void init(Activity context, boolean bindPlugin) {

		Log.d(TAG, "init begin");

		// 初始化sdk的context
		this.mContext = context;
		PluginFactory factory = PluginFactory.getInstance();
		// The factory must be initialised before WeUser.init, because that call asks the factory
		// for the user plugin.
		factory.init(mContext);

		// 初始化用户中心
		try {
			// Any exception from setting up the user system is logged and swallowed, so init still
			// returns normally.
			WeUser.getInstance().init(bindPlugin);
		} catch (Exception e) {
			LogUtil.d(TAG, "error : " + e);
		}

		Log.d(TAG, "init end");

	}

	/**
	 * 退出游戏
	 * 
	 * @param callback
	 *            退出的回调
	 */

	public void exitGame(ExitCallback callback) {
		WeUser.getInstance().exit(callback);
	}

	/**
	 * 登录
	 * 
	 * @param callback
	 *            登录的回调
	 */

	public void login(LoginCallback callback) {
		WeUser.getInstance().login(callback);
	}

	/**
	 * 退出登陆
	 */

	public void logout() {

		WeUser.getInstance().logout();
	}

	public void submitUserInfo(JSONObject json) {
		WeUser.getInstance().submitUserInfo(json);

	}

	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Each forwarding method below checks for a registered listener first, so calling it
		// before setActivityCallback does nothing.
		if (mActivityCallback != null) {
			mActivityCallback.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onPause() {
		if (mActivityCallback != null) {
			mActivityCallback.onPause();
		}
	}

	public void onResume() {
		if (mActivityCallback != null) {
			mActivityCallback.onResume();
		}
	}

	public void onNewIntent(Intent intent) {
		if (mActivityCallback != null) {
			mActivityCallback.onNewIntent(intent);
		}
	}

	public void onStop() {
		if (mActivityCallback != null) {
			mActivityCallback.onStop();
		}
	}

	public void onDestroy() {
		if (mActivityCallback != null) {
			mActivityCallback.onDestroy();
		}
	}

	public void onRestart() {
		if (mActivityCallback != null) {
			mActivityCallback.onRestart();
		}
	}

	public void onStart() {
		if (mActivityCallback != null) {
			mActivityCallback.onStart();
		}
	}

}
