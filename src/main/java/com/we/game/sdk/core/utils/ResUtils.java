/*
 * Looks up resource ids by name at runtime, within the app's own package.
 */
package com.we.game.sdk.core.utils;

import android.content.Context;

public class ResUtils {

	/**
	 * @return 应用里名为 name 的字符串资源 id，没有时为 0
	 */
	public static int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string",
				context.getPackageName());
	}
}
