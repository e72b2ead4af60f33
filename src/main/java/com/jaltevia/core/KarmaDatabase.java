/*
 * SQLite table of push id strings, one row each, whose rowid gives a stable integer per id.
 * getGamePushIndex looks the id up and inserts it on demand; KarmaSDK keeps one instance.
 */
package com.jaltevia.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 游戏推送id表：行号用作闹钟的 PendingIntent 请求码
 */
public class KarmaDatabase extends SQLiteOpenHelper {

	private static final String TABLE = "game_push";

	public KarmaDatabase(Context context) {
		super(context, "karma_sdk.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The primary key keeps each push id to a single row.
		db.execSQL("CREATE TABLE " + TABLE + " (push_id TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// 返回推送id所在行号；没有该id时，create 为 true 则先添加，否则返回 -1（没有行的行号）
	public synchronized int getGamePushIndex(String pushId, boolean create) {
		SQLiteDatabase db = getWritableDatabase();
		try (Cursor cursor = db.rawQuery("SELECT rowid FROM " + TABLE + " WHERE push_id = ?", new String[] { pushId })) {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		}
		if (!create) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("push_id", pushId);
		// insert returns the new rowid, or -1 on failure, narrowed to int.
		return (int) db.insert(TABLE, null, values);
	}
}
