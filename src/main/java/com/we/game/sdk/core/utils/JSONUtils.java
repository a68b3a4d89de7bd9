/*
 * Helpers that read from and write to org.json objects without throwing. Lookups of a missing or
 * JSON-null key fall back to a default, and writes never replace an existing key.
 */
package com.we.game.sdk.core.utils;

import org.json.JSONObject;

public class JSONUtils {

	private static final String TAG = "JsonUtils";

	/**
	 * 提取json中不为null中的字段对应的值，不提取json中null字段对应的值 ： "id":null ，提取的时候 只有字段 ："id"
	 */
	public static String getJsonDataSafed(JSONObject obj, String key) {

		// A missing key, a JSON null or an exception, such as a null obj, all yield this empty
		// string.
		String value = "";
		try {
			if (obj.has(key)) {
				if (!obj.isNull(key)) {
					value = obj.getString(key);
				}
			}

		} catch (Exception e) {
			LogUtil.e(TAG, "Json get object err and e: " + e.toString());
		}

		return value;

	}

	public static String getJsonDataSafed(JSONObject obj, String key,
			String defaultValue) {

		try {
			if (obj.has(key)) {
				if (!obj.isNull(key)) {
					return obj.getString(key);
				}
			}

			return defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}

	}
	
	public static JSONObject  getJsonObjectSafed(JSONObject obj, String key) {

		try {
			if (obj.has(key)) {
				if (!obj.isNull(key)) {
					return obj.getJSONObject(key);
				}
			}

			return null;
		} catch (Exception e) {
			return null;
		}

	}

	public static void putJsonDataSafed(JSONObject json, String key,
			Object value) {

		try {
			// An existing key is left untouched and a null value is skipped, so {"a":1} stays
			// {"a":1} after putting "a" with 2.
			if (!json.has(key)) {
				if (null != value) {
					json.put(key, value);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "putJsonDataSafed error: " + e);
		}

	}
}
