/*
 * A lazily created singleton that needs init with a context before initPlugin can build anything.
 * init reads the plugin class name from the asset config. initPlugin then instantiates that class
 * by reflection through its public no-argument constructor.
 */
package com.we.game.sdk.core.factory;

import android.content.Context;
import android.text.TextUtils;

import com.we.game.sdk.core.data.ApplicationBean;
import com.we.game.sdk.core.utils.LogUtil;
import com.we.game.sdk.core.utils.SDKTools;

/**
 * 插件工厂：从 assets/coalacofing.json 的 "sdkName" 读取用户插件类名，并通过反射创建插件
 */
public class PluginFactory {
	private static final String TAG = "PluginFactory";

	/** 用户插件类型 */
	private static final int TYPE_USER = 1;

	private static PluginFactory instance;

	private String mUserPluginName;

	private PluginFactory() {

	}

	public static PluginFactory getInstance() {
		if (instance == null) {
			instance = new PluginFactory();
		}
		return instance;
	}

	public void init(Context context) {
		ApplicationBean bean = SDKTools.getAssetPropConfig(context, "coalacofing.json");
		// A missing or unreadable config leaves the name null, so later initPlugin calls log and
		// return null.
		mUserPluginName = bean == null ? null : bean.getSdkClassName();
	}

	/**
	 * @return 插件对象；没有配置或无法创建时返回 null
	 */
	public Object initPlugin(int type) {
		// Only the user type is supported; any other type, or an unset name, gives null.
		if (type != TYPE_USER || TextUtils.isEmpty(mUserPluginName)) {
			LogUtil.e(TAG, "no plugin of type " + type);
			return null;
		}
		try {
			return Class.forName(mUserPluginName).newInstance();
		} catch (Exception e) {
			LogUtil.e(TAG, "init plugin " + mUserPluginName + " failed: " + e);
		}
		return null;
	}
}
