/*
 * Forwards application lifecycle events to an optional proxy object whose class name is read from
 * the "applicationName" key of the asset file coalacofing.json. attachBaseContext reads that file,
 * creates the proxy by reflection and stores it in one static field. onCreate,
 * onConfigurationChanged and onTerminate then forward to the proxy when it exists.
 * attachBaseContext therefore has to run first, as Android does for an Application, or the other
 * calls do nothing.
 */
package com.we.game.sdk.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.we.game.sdk.core.data.ApplicationBean;
import com.we.game.sdk.core.iinterface.IApplicationListener;
import com.we.game.sdk.core.utils.SDKTools;

/**
 * 代理application，当需要使用第三方分析时，把第三方application名称放在assets/coalacofing.json中
 * format:
 * {
 * "applicationName": "我们的application类名"
 * }
 * 释义：当需要自定义application时，在WeGameApplication中加载配置的第三方application类名，
 * <p/>
 * <application android:name="com.we.game.demo.MyApplication"
 * ...............
 * </application>
 * 在对应的应用application中调用此类的对应方法（生命周期）
 * 这里使用了反射，具体激活哪一个第三方application是在assets/coalacofing.json文件里面配置
 */
public class WeGameApplication {
	private final static String TAG = "WeGameApplication";

	/**
	 * 代理第三方的对应的Application创建对象
	 */
	private static IApplicationListener mAnalyticsListener = null;

	/**
	 * @param app application对象
	 */
	public static void onCreate(Application app) {
		if (mAnalyticsListener != null) {
			mAnalyticsListener.onProxyCreate(app);
		}
	}

	/**
	 * @param base application的context
	 */
	public static void attachBaseContext(Context base) {
		// Each call rereads the config and replaces the stored proxy, so a failed lookup here
		// clears any earlier proxy.
		mAnalyticsListener = initProxyApplication(base);
		if (mAnalyticsListener != null) {
			mAnalyticsListener.onProxyAttachBaseContext(base);
		}
	}

	/**
	 * @param newConfig application的系统参数配置
	 */
	public static void onConfigurationChanged(Configuration newConfig) {
		if (mAnalyticsListener != null) {
			mAnalyticsListener.onProxyConfigurationChanged(newConfig);
		}
	}

	/**
	 * application OnTerminate方法
	 * 适用于模拟环境应用终止时,application退出
	 * 在真实设备中,Application可能永远什么时候都不会终止,应为其一直给驻留在内存中
	 * 当程序内存不足时,android系统会自行杀死application
	 */
	public static void onTerminate() {
		if (mAnalyticsListener != null) {
			mAnalyticsListener.onProxyTerminate();
		}
	}

	/**
	 * @param context application的上下文
	 * @return 激活配置中具体的第三方application对象
	 */
	private static IApplicationListener initProxyApplication(Context context) {
		ApplicationBean bean = SDKTools.getAssetPropConfig(context,
				"coalacofing.json");
		// getAssetPropConfig stores "" for a missing or JSON-null key, so an absent, null or empty
		// applicationName all end here and no proxy is used.
		if (bean == null || TextUtils.isEmpty(bean.getApplicationClassName())) {
			return null;
		} else {
			String className = bean.getApplicationClassName();
			try {
				Class<?> cls = Class.forName(className);
				// The named class needs an accessible no-argument constructor; if it cannot be
				// found or built, the error is logged and null is returned.
				return (IApplicationListener) cls.newInstance();
			} catch (ClassNotFoundException e) {
				Log.d(TAG, "error : " + e);
			} catch (InstantiationException e) {
				Log.d(TAG, "error : " + e);
			} catch (IllegalAccessException e) {
				Log.d(TAG, "error : " + e);
			}
		}
		return null;
	}
}
