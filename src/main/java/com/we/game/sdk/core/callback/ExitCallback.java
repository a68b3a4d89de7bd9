/*
 * Receives the code that an exit request ends with.
 */
package com.we.game.sdk.core.callback;

/**
 * 退出的回调
 */
public interface ExitCallback {

	void onExit(int code);
}
