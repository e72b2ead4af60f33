/*
 * Table of string constants read by index: separators, keys and the alarm action shared by the
 * preferences, alarm intent and activity code.
 */
package com.jaltevia.core;

/**
 * 常量表，按下标读取；只有代码读取的下标有值
 */
public class Params {

	/**
	 * Slots not assigned below stay null.
	 */
	public static final String[] CONSTVALUE = new String[293];

	static {
		CONSTVALUE[4] = "=";                            // SP 键与值之间的分隔符
		CONSTVALUE[201] = "id";                         // 闹钟 Intent 中推送id的 extra
		CONSTVALUE[288] = "local_push_info_";           // 推送缓存信息的键前缀
		CONSTVALUE[290] = "com.karma.localpush.timing"; // 闹钟 Intent 的 action
		CONSTVALUE[291] = "#@#";                        // 推送缓存信息7段之间的分隔符
		CONSTVALUE[292] = "local_push_time";            // 闹铃时间记录的键
	}
}
