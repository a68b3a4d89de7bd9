/*
 * Receives a login's code and result text, and any later logout.
 */
package com.we.game.sdk.core.callback;

/**
 * 登录的回调
 */
public interface LoginCallback {

	void onLogin(int code, String result);

	void onLogout();
}
