/*
 * Shows a toast from any thread by posting it to the main looper.
 */
package com.we.game.sdk.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * 可在任意线程调用，Toast 在主线程显示
	 */
	public static void toastInThread(final Context context, final int resId) {
		// The Handler is bound to the main looper, so the calling thread needs no looper of its
		// own.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
