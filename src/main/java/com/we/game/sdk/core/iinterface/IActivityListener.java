/*
 * Activity lifecycle hooks, including result and new-intent delivery, that a host activity
 * forwards to a plugin.
 */
package com.we.game.sdk.core.iinterface;

import android.content.Intent;

/**
 * activity 生命周期的回调，由 WeGameSdk 转发
 */
public interface IActivityListener {

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onPause();

	void onResume();

	void onNewIntent(Intent intent);

	void onStop();

	void onDestroy();

	void onRestart();

	void onStart();
}
