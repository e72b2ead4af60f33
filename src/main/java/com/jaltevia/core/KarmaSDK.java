/*
 * Process-wide singleton holding the application Context and a lazily built KarmaDatabase; until
 * init runs, getContext returns null.
 */
package com.jaltevia.core;

import android.content.Context;

public class KarmaSDK {

	private static final KarmaSDK instance = new KarmaSDK();

	private Context context;
	private KarmaDatabase database;

	public static KarmaSDK getInstance() {
		return instance;
	}

	// 游戏启动时首先调用，交给 SDK 使用的 Context
	public synchronized void init(Context context) {
		this.context = context.getApplicationContext();
		// Dropping the helper makes the next getDatabase build one for the newly given context.
		this.database = null;
	}

	public synchronized Context getContext() {
		return context;
	}

	public synchronized KarmaDatabase getDatabase(Context context) {
		if (database == null) {
			database = new KarmaDatabase(context.getApplicationContext());
		}
		return database;
	}
}
