/*
 * Alarm-launched activity that turns the id extra into a posted notification, then closes.
 */
package com.jaltevia.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * 闹钟触发时启动：按推送id取出缓存信息，发出通知后结束
 */
public class LocalPushActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int pushId = getIntent().getIntExtra(Params.CONSTVALUE[201], 0);
		//缓存数据共7段：[0]channelid [1]title [2]txt [3]everyday_id [6]once_id
		String[] infos = GameUtils.getValuefromSP(this, Params.CONSTVALUE[288] + pushId).split(Params.CONSTVALUE[291], -1);
		// The -1 limit in split keeps trailing empty fields, so empty ids still count toward the
		// seven parts; a missing entry reads as "" and splits to one part, so nothing is posted.
		if (infos.length == 7) {
			GameHelp.localPushNotify(this, pushId, infos[0], infos[1], infos[2], true, infos[3]);
		}
		finish();
	}
}
