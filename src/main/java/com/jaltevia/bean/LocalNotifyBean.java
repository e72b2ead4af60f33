/*
 * Immutable record of one local push: the constructor fixes the id, the immediate flag, the alarm
 * time, channel, title, text and the two kinds of ids, and the getters only hand them back. The
 * tests read such beans from the manager's notify list and match them by push id.
 */
package com.jaltevia.bean;

/**
 * 一条本地推送
 */
public class LocalNotifyBean {

	private final int pushId;
	private final boolean justNowPush;
	private final long alarmTimeSeconds;
	private final String pushChannelId;
	private final String pushTitle;
	private final String pushText;
	private final String everyDayPushId;
	private final String oncePushId;

	/**
	 * Copies every argument as given, without checks, so null or empty strings stay null or empty.
	 */
	public LocalNotifyBean(int pushId, boolean justNowPush, long alarmTimeSeconds, String pushChannelId, String pushTitle,
			String pushText, String everyDayPushId, String oncePushId) {
		this.pushId = pushId;
		this.justNowPush = justNowPush;
		this.alarmTimeSeconds = alarmTimeSeconds;
		this.pushChannelId = pushChannelId;
		this.pushTitle = pushTitle;
		this.pushText = pushText;
		this.everyDayPushId = everyDayPushId;
		this.oncePushId = oncePushId;
	}

	public int getPushId() {
		return pushId;
	}

	public boolean isJustNowPush() {
		return justNowPush;
	}

	public long getAlarmTimeSeconds() {
		return alarmTimeSeconds;
	}

	public String getPushChannelId() {
		return pushChannelId;
	}

	public String getPushTitle() {
		return pushTitle;
	}

	public String getPushText() {
		return pushText;
	}

	public String getEveryDayPushId() {
		return everyDayPushId;
	}

	public String getOncePushId() {
		return oncePushId;
	}
}
