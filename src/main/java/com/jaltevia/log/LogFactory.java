/*
 * Hands out one shared logger that forwards each level to android.util.Log under the fixed tag
 * KarmaSDK.
 */
package com.jaltevia.log;

import android.util.Log;

public class LogFactory {

	private static final String TAG = "KarmaSDK";

	private static final ILogger logger = new ILogger() {
		@Override
		public void debug(String msg) {
			Log.d(TAG, msg);
		}

		@Override
		public void warn(String msg) {
			Log.w(TAG, msg);
		}

		@Override
		public void error(String msg) {
			Log.e(TAG, msg);
		}
	};

	public static ILogger getLogger() {
		return logger;
	}
}
