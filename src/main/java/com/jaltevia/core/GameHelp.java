/*
 * Helpers for reading the current time and posting a local notification at once. localPushNotify
 * gets the system NotificationManager, builds a notification with the app's own icon and the given
 * title and text, and posts it under pushId; LocalPushActivity calls it when an alarm fires.
 */
package com.jaltevia.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.jaltevia.log.ILogger;
import com.jaltevia.log.LogFactory;

public class GameHelp {

	private static final ILogger logger = LogFactory.getLogger();

	// 当前时间，13位毫秒时间戳
	public static long getThirteenTimeLong() {
		return System.currentTimeMillis();
	}

	public static void localPushNotify(Context context, int pushId, String channelId, String title, String text,
			boolean timing, String everyDayPushId) {
		logger.debug("post notify: " + pushId + ", timing: " + timing + ", everyDayId: " + everyDayPushId);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels exist from API 26 on; below that the builder takes no channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(text);
		// Posting again with the same pushId replaces the earlier notification.
		manager.notify(pushId, builder.build());
	}
}
