/*
 * Routes login, logout, user-info submission and exit to the user plugin obtained from
 * PluginFactory during init. When no plugin was found, the isUseAccount flag given to init decides
 * the fallback. If the flag is false, the request completes locally. If it is true, a
 * "plugin_not_found" toast is shown and the callback is not called.
 */
package com.we.game.sdk.core.plugin;

import android.util.Log;

import com.we.game.sdk.core.WeGameSdk;
import com.we.game.sdk.core.callback.ExitCallback;
import com.we.game.sdk.core.callback.LoginCallback;
import com.we.game.sdk.core.factory.PluginFactory;
import com.we.game.sdk.core.iinterface.IUserListener;
import com.we.game.sdk.core.utils.ResUtils;
import com.we.game.sdk.core.utils.ToastUtil;

import org.json.JSONObject;

public class WeUser {
	private static final String TAG = "WeUser";

	private static WeUser instance;

	private IUserListener mUserPlugin;
	private LoginCallback mLoginCallback;

	/**
	 * Set by init; true means a user plugin is required, so its absence is treated as an error.
	 */
	private boolean mUseAccountSystem = false;

	private WeUser() {

	}

	public static WeUser getInstance() {
		if (instance == null) {
			instance = new WeUser();
		}
		return instance;
	}

	public void init(boolean isUseAccount) {
		mUseAccountSystem = isUseAccount;
		Log.d(TAG, "init plugin begin");
		// 1 为用户插件类型
		mUserPlugin = (IUserListener) PluginFactory.getInstance().initPlugin(
				1);
		Log.d(TAG, "init plugin success");

		if (mUserPlugin == null) {
			return;
		}
	}

	public boolean getBinded() {
		return mUseAccountSystem;
	}

	public void login(LoginCallback callback) {
		// Kept so that logout can later report through the same callback.
		mLoginCallback = callback;

		if (mUserPlugin == null) {

			// Without a required plugin, login succeeds at once with code 0 and no data.
			if (!mUseAccountSystem) {
				// do callback
				callback.onLogin(0, null);

			} else {
				// show error toast
				showErrorToast();
			}
		} else {
			mUserPlugin.login(callback);
		}
	}

	public void logout() {

		if (mUserPlugin == null) {

			if (!mUseAccountSystem) {
				// do callback
				if (mLoginCallback != null) {
					// Fires only if login was called earlier, since that is what stores the
					// callback.
					mLoginCallback.onLogout();
				}

			} else {
				// show error toast
				showErrorToast();
			}
		} else {
			mUserPlugin.logout();
		}
	}

	public void submitUserInfo(JSONObject json) {

		if (mUserPlugin == null) {

			if (!mUseAccountSystem) {
				// 无需处理

			} else {
				// show error toast
				showErrorToast();
			}
		} else {
			mUserPlugin.submitUserInfo(json);
		}
	}

	/* exit */
	public void exit(ExitCallback callback) {
		if (mUserPlugin == null) {

			// With no plugin required, exit reports code 1 straight away.
			if (!mUseAccountSystem) {
				// do callback
				callback.onExit(1);

			} else {
				// show error toast
				showErrorToast();
			}
		} else {
			mUserPlugin.exitGame(callback);
		}

	}

	private void showErrorToast() {
		// Needs WeGameSdk.init to have set the Activity, since both the toast and the string
		// lookup use its context.
		ToastUtil.toastInThread(WeGameSdk.getInstance().getContext(),
				ResUtils.getStringId(WeGameSdk.getInstance().getContext(),
						"plugin_not_found"));
	}

}
