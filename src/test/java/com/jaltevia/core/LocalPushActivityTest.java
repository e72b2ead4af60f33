/*
 * Robolectric tests that a fired alarm leads through LocalPushActivity to a posted notification,
 * and that an id with no cached info posts nothing.
 */
package com.jaltevia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalPushActivityTest {

	private Application context;

	@Before
	public void start() {
		context = RuntimeEnvironment.getApplication();
		KarmaSDK.getInstance().init(context);
	}

	private NotificationManager notifications() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void firedAlarmPostsThePush() throws Exception {
		LocalNotificationManager.getInstance().SetAlarmNotification(context, 8, "news", "Later", "Body", 60, "", "once8");
		LocalNotificationManagerTest.waitForPool();
		// Sends the scheduled alarm's PendingIntent directly instead of waiting for its time;
		// Robolectric only records the activity start, so the test creates the activity itself.
		LocalNotificationManagerTest.alarms(context).get(0).operation.send();
		Intent started = shadowOf(context).getNextStartedActivity();
		Robolectric.buildActivity(LocalPushActivity.class, started).create();
		// The title and body come from the cached info, not from the intent.
		Notification n = shadowOf(notifications()).getNotification(8);
		assertEquals("Later", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void unknownPushPostsNothing() {
		// Id 99 has no cached entry, so the info string is empty and splits to one part; the
		// activity must still finish.
		Intent intent = new Intent(Params.CONSTVALUE[290]).putExtra(Params.CONSTVALUE[201], 99);
		assertTrue(Robolectric.buildActivity(LocalPushActivity.class, intent).create().get().isFinishing());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}
}
