/*
 * Account operations that a user plugin implements; login and exit answer through their callbacks,
 * while user info is passed in as JSON.
 */
package com.we.game.sdk.core.iinterface;

import com.we.game.sdk.core.callback.ExitCallback;
import com.we.game.sdk.core.callback.LoginCallback;

import org.json.JSONObject;

/**
 * 用户插件：登录、登出、提交用户信息、退出游戏
 */
public interface IUserListener {

	void login(LoginCallback callback);

	void logout();

	void submitUserInfo(JSONObject json);

	void exitGame(ExitCallback callback);
}
