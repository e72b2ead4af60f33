/*
 * Robolectric tests of LocalNotificationManager's scheduling, cancelling and restoring of local
 * pushes. Manager calls are checked only after waitForPool drains KarmaPushPool, and results are
 * read back from the shadow AlarmManager, the shadow NotificationManager, preferences and the time
 * record. Each test reruns KarmaSDK.init so the SDK holds the fresh application.
 */
package com.jaltevia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.jaltevia.bean.LocalNotifyBean;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {

	private final LocalNotificationManager manager = LocalNotificationManager.getInstance();
	private Application context;

	@Before
	public void start() {
		context = RuntimeEnvironment.getApplication();
		KarmaSDK.getInstance().init(context);
	}

	// 等待 KarmaPushPool 执行完之前提交的任务
	static void waitForPool() throws InterruptedException {
		// Because the pool has one thread and runs tasks in order, the latch counts down only
		// after every earlier task; the assertion fails if that takes over ten seconds.
		CountDownLatch done = new CountDownLatch(1);
		KarmaPushPool.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static List<ScheduledAlarm> alarms(Context context) {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void pushNowPostsNotification() throws Exception {
		// A time of 0 with both ids empty is expected to post at once under id 7, in the given
		// channel.
		manager.SetAlarmNotification(context, 7, "news", "Title", "Text", 0, "", "");
		waitForPool();
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("news", n.getChannelId());
	}

	@Test
	public void deleteNotifyLeavesTheOtherPush() throws Exception {
		manager.SetAlarmNotification(context, 11, "news", "a", "a", 0, "", "");
		manager.SetAlarmNotification(context, 12, "news", "b", "b", 0, "", "");
		waitForPool();
		LocalNotifyBean first = manager.getNotifyList().stream().filter(b -> b.getPushId() == 11).findFirst().get();
		// Beans are matched by push id; deleting one must leave the other in the list.
		manager.deleteNotify(first);
		assertFalse(manager.getNotifyList().stream().anyMatch(b -> b.getPushId() == 11));
		assertTrue(manager.getNotifyList().stream().anyMatch(b -> b.getPushId() == 12));
	}

	@Test
	public void timedPushSetsAlarmAndRecord() throws Exception {
		long before = System.currentTimeMillis();
		// Here 60 is seconds from now: with before at 1000 ms, the trigger must lie between 61000
		// and after plus 60000.
		manager.SetAlarmNotification(context, 1, "news", "t", "x", 60, "", "once1");
		long after = System.currentTimeMillis();
		waitForPool();
		ScheduledAlarm alarm = alarms(context).get(0);
		assertEquals(1, alarms(context).size());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);
		// The time record maps push id 1 to the trigger time in milliseconds, as a string.
		assertEquals(alarm.getTriggerAtMs() + "", manager.getLocalNofyTimeData(context).get(1));
	}

	@Test
	public void dailyPushSetsAlarmAtGivenTime() throws Exception {
		long time = System.currentTimeMillis() + 3600000;
		// With an every-day id, the time is taken as absolute milliseconds and used unchanged as
		// the trigger.
		manager.SetAlarmNotification(context, 2, "news", "t", "x", time, "day1", "");
		waitForPool();
		assertEquals(1, alarms(context).size());
		assertEquals(time, alarms(context).get(0).getTriggerAtMs());
	}

	@Test
	public void cancelRemovesAlarmInfoAndRecord() throws Exception {
		manager.SetAlarmNotification(context, 1, "news", "t", "x", 60, "", "once1");
		manager.SetAlarmNotification(context, 2, "news", "t", "x", System.currentTimeMillis() + 3600000, "day1", "");
		waitForPool();
		manager.CancelLocalNotification(1, context);
		manager.CancelLocalNotification(2, context);
		waitForPool();
		assertTrue(alarms(context).isEmpty());
		// Cancelled info keys read back as the empty default.
		assertEquals("", GameUtils.getValuefromSP(context, Params.CONSTVALUE[288] + 1));
		assertEquals("", GameUtils.getValuefromSP(context, Params.CONSTVALUE[288] + 2));
		assertTrue(manager.getLocalNofyTimeData(context).isEmpty());
	}

	@Test
	public void cancelBeforeThePoolRegistersStillStopsTheAlarm() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		// Blocks the single worker so the following registration stays queued while cancel is
		// issued; the alarm must still end up absent.
		KarmaPushPool.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		manager.SetAlarmNotification(context, 1, "news", "t", "x", 60, "", "once1");
		manager.CancelLocalNotification(1, context);
		hold.countDown();
		waitForPool();
		assertTrue(alarms(context).isEmpty());
	}

	@Test
	public void restoreKeepsFuturePushAndDropsPastRecord() throws Exception {
		long time = System.currentTimeMillis() + 3600000;
		manager.SetAlarmNotification(context, 3, "news", "t", "x", time, "day1", "");
		// A record 1.5 seconds in the past; updateNotifiDate is expected to drop it while keeping
		// push 3 and its future alarm.
		manager.addNotifiDate(4, System.currentTimeMillis() - 1500, context);
		waitForPool();
		manager.updateNotifiDate(context);
		waitForPool();
		assertEquals(1, alarms(context).size());
		assertEquals(time, alarms(context).get(0).getTriggerAtMs());
		Map<Integer, String> record = manager.getLocalNofyTimeData(context);
		assertEquals(time + "", record.get(3));
		assertFalse(record.containsKey(4));
	}

	@Test
	public void pushWithoutAnyIdSetsNoAlarm() throws Exception {
		// Time 60 with neither id set is expected to schedule nothing.
		manager.SetAlarmNotification(context, 5, "news", "t", "x", 60, "", "");
		waitForPool();
		assertTrue(alarms(context).isEmpty());
	}

	@Test
	public void timeRecordSkipsMalformedEntries() {
		// Raw record of comma-separated entries: "bad" has no underscore and "4_1_2" has three
		// parts, so only 3 mapping to "65000" is kept.
		GameUtils.setValueforSP(context, Params.CONSTVALUE[292] + Params.CONSTVALUE[4] + "3_65000,bad,4_1_2");
		assertEquals(Map.of(3, "65000"), manager.getLocalNofyTimeData(context));
	}

	@Test
	public void pushIndexIsStablePerId() {
		KarmaDatabase db = KarmaSDK.getInstance().getDatabase(context);
		int a = db.getGamePushIndex("a", true);
		// Asking again for "a" returns its existing row instead of adding one.
		assertEquals(a, db.getGamePushIndex("a", true));
		int b = db.getGamePushIndex("b", true);
		assertNotEquals(a, b);
		// With create false, an unknown id gets -1 on every call, never a real row.
		int missing = db.getGamePushIndex("c", false);
		assertTrue(missing != a && missing != b && missing == db.getGamePushIndex("c", false));
	}
}
