/*
 * Keeps the SDK's string values in one private preferences file, which sp opens anew on every
 * call; writes go through apply.
 */
package com.jaltevia.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的 SharedPreferences 读写
 */
public class GameUtils {

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences("karma_sdk", Context.MODE_PRIVATE);
	}

	public static String getValuefromSP(Context context, String key) {
		// Absent keys read as an empty string.
		return sp(context).getString(key, "");
	}

	public static void removeValueforSP(Context context, String key) {
		sp(context).edit().remove(key).apply();
	}

	// keyValue 为 key + Params.CONSTVALUE[4] + value，在第一个分隔符处分开
	public static void setValueforSP(Context context, String keyValue) {
		String separator = Params.CONSTVALUE[4];
		// For "a=b=c" the key is "a" and the value is "b=c"; without a separator, index is -1 and
		// substring throws.
		int index = keyValue.indexOf(separator);
		sp(context).edit().putString(keyValue.substring(0, index), keyValue.substring(index + separator.length())).apply();
	}
}
