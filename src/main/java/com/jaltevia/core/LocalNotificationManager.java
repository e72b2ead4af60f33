/*
 * Schedules, restores and cancels local push notifications through a single shared instance.
 * addNotify appends each LocalNotifyBean to an in-memory list and hands it to a LocalPushRunnable
 * on KarmaPushPool. That runnable either shows the notification at once or registers an exact
 * RTC_WAKEUP alarm. Each push's details are cached in SharedPreferences as a seven-field record
 * under a key built from the push ID. Alarm times are kept in a separate "id_time" list, which
 * updateNotifiDate uses to cancel and re-register alarms that have not expired and to drop those
 * that have.
 */
package com.jaltevia.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.jaltevia.bean.LocalNotifyBean;
import com.jaltevia.log.ILogger;
import com.jaltevia.log.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 本地推送
 */
public class LocalNotificationManager {

	private static final ILogger logger = LogFactory.getLogger();

	private static final LocalNotificationManager instance = new LocalNotificationManager();
	/**
	 * Copy-on-write, so deleteNotify can remove while iterating: the loop walks a snapshot and no
	 * ConcurrentModificationException occurs.
	 */
	private static final CopyOnWriteArrayList<LocalNotifyBean> mNotifyList = new CopyOnWriteArrayList<LocalNotifyBean>();

	public static LocalNotificationManager getInstance() {
		return instance;
	}

	// 获取通知列表
	public CopyOnWriteArrayList<LocalNotifyBean> getNotifyList() {
		// Returns the live shared list itself, so changes made by callers affect this manager.
		return mNotifyList;
	}

	public synchronized void addNotify(LocalNotifyBean lnb) {
		logger.debug("add notify: " + lnb.getPushId());
		mNotifyList.add(lnb);
		// The runnable runs asynchronously, so the alarm time may be recorded before the alarm is
		// actually registered.
		KarmaPushPool.execute(new LocalPushRunnable(lnb));
		if (!lnb.isJustNowPush()) {
			//记录闹铃时间，便于之后根据记录信息恢复闹铃
			addNotifiDate(lnb.getPushId(), lnb.getAlarmTimeSeconds(), KarmaSDK.getInstance().getContext());
		}
	}
	
	public void deleteNotify(LocalNotifyBean lnb) {
		//从通知列表中移除第一个pushId相同的通知
		logger.debug("delete notify: " + lnb.getPushId());
		for (LocalNotifyBean bean : mNotifyList) {
		    // Matches by push ID only, and only the first match is dropped; duplicates with the
		    // same ID stay in the list.
		    if(bean.getPushId() == lnb.getPushId()){
		    	mNotifyList.remove(bean);
		        break;
		    }
		}
	}

	public void SetAlarmNotification(Context context, int nPushID, String channelId, String strPushTitle, String strPushText,
			long nAlarmTimeSeconds, String everyDayId, String onceId) {
		//缓存推送信息，共7段：[0]channelid [1]title [2]txt [3]everyday_id [4]pushid [5]闹铃时间 [6]once_id
		String sep = Params.CONSTVALUE[291];
		// Fields are joined with CONSTVALUE[291]. Readers split on the same separator and reject
		// any record that does not yield exactly seven parts, so a title or text containing the
		// separator makes the record unusable.
		GameUtils.setValueforSP(context, Params.CONSTVALUE[288] + nPushID + Params.CONSTVALUE[4] + channelId + sep + strPushTitle
				+ sep + strPushText + sep + everyDayId + sep + nPushID + sep + nAlarmTimeSeconds + sep + onceId);
		//everyDayId为空时为单次推送，否则为每日推送
		if (TextUtils.isEmpty(everyDayId)) {
			// A zero delay builds an immediate bean (justNow true) with alarm time 0.
			if (nAlarmTimeSeconds == 0) {
				logger.debug("开始添加通知--单次实时推送");
				addNotify(new LocalNotifyBean(nPushID, true, nAlarmTimeSeconds, channelId, strPushTitle, strPushText,
						everyDayId, onceId));
			}
			else {	//定时推送：当前时间 + nAlarmTimeSeconds 秒为开始时间
				// Converts the delay into an absolute time in milliseconds. For example, a current
				// time of 5,000,000 ms and a delay of 60 s gives 5,060,000.
				long alarmTime = 1000 * nAlarmTimeSeconds + GameHelp.getThirteenTimeLong();
				logger.debug("开始添加通知--单次定时推送 " + alarmTime);
				addNotify(new LocalNotifyBean(nPushID, false, alarmTime, channelId,
						strPushTitle, strPushText, everyDayId, onceId));
			}
			
		} else {
			if (nAlarmTimeSeconds == 0) {
				logger.debug("开始添加通知--每日实时推送");
				addNotify(new LocalNotifyBean(nPushID, true, nAlarmTimeSeconds, channelId, strPushTitle, strPushText,
						everyDayId, onceId));
			}
			else {
				logger.debug("开始添加通知--每日定时推送");
				// For daily timed pushes, nAlarmTimeSeconds is passed through unchanged, and the
				// runnable hands that value directly to setExact as the trigger time.
				addNotify(new LocalNotifyBean(nPushID, false, nAlarmTimeSeconds, channelId, strPushTitle,
						strPushText, everyDayId, onceId));
			}
		} 
	}
	
	// 根据缓存信息重新添加本地推送
	public synchronized void UpdateAlarmNotification(int nPushID, long nAlarmTimeData, Context context) {
		String localPushInfo = GameUtils.getValuefromSP(context, Params.CONSTVALUE[288] + nPushID); // 取出已有缓存
		if (localPushInfo.isEmpty()) {
			logger.debug("localPushInfo is null");
			return;
		}
		logger.debug("localPushInfo: " + localPushInfo);
		//解析缓存数据，共7段：[0]channelid [1]title [2]txt [3]everyday_id [6]once_id
		String[] infos =  localPushInfo.split(Params.CONSTVALUE[291], -1);
		if (infos.length != 7) {
			logger.debug("localPushInfo require 7 parameters, but actual is: " + infos.length);
			return;
		}
		
		String everydayId = infos[3];
		String onceId = infos[6];
		logger.debug("everyDayId: " + everydayId + ", onceId: " + onceId);
		
		// Fields [4] and [5] of the record are ignored; the time comes from nAlarmTimeData.
		// Because the bean is timed, addNotify records that time again and registers a new alarm.
		addNotify(new LocalNotifyBean(nPushID, false, nAlarmTimeData, infos[0], infos[1], infos[2], everydayId, onceId));
	}

	public void CancelLocalNotification(int nPushID, Context context) {
		logger.debug("cancel notify: " + nPushID);
		// This overload always deletes the cached seven-field record as well.
		CancelLocalNotification(nPushID,context,true);
	}

	public void CancelLocalNotification(int nPushID, Context context, boolean bRemoveData) {
		logger.debug("cancel notify: " + nPushID + ", isClearCache: " + bRemoveData);
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction(Params.CONSTVALUE[290]);
		intent.putExtra(Params.CONSTVALUE[201], nPushID);
		//API 31 及以上需要 PendingIntent.FLAG_IMMUTABLE
		PendingIntent sender = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Uses request code 0. The per-push alarm registered with the database index is
			// cancelled later, by cancelAlarm, which is reached through removeNotifiDate.
			sender = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}else{
			sender = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		}
		alarmMgr.cancel(sender);
		removeNotifiDate(nPushID, context);
		//清理缓存的推送信息（cancelAlarm 读取它之后）
		if(bRemoveData)
			GameUtils.removeValueforSP(context, Params.CONSTVALUE[288] + nPushID);
	}

	//根据记录的闹铃时间恢复未过期的通知，并清理过期记录
	public void updateNotifiDate(Context context) {
		logger.debug("update notify data");
		// codes is a local copy, so the store rewrites made by the cancel and re-add calls below
		// do not disturb this iteration.
		Map<Integer,String> codes = getLocalNofyTimeData(context);
		Iterator<Map.Entry<Integer, String>> iterator = codes.entrySet().iterator();
		long timeNow = GameHelp.getThirteenTimeLong();
		ArrayList<Integer> list = new ArrayList<Integer>();
		while (iterator.hasNext()) {
			Map.Entry<Integer, String> entry = iterator.next();
			Integer key = entry.getKey();
			String value = entry.getValue();
			// A non-numeric stored time throws NumberFormatException, which is not caught here.
			long lvalue = Long.parseLong(value);
			// bRemoveData is false so the cached record survives for UpdateAlarmNotification. The
			// cancel still removes the time entry, and the re-add writes it back.
			CancelLocalNotification(key, context,false);
			// Anything more than one second overdue counts as expired. With timeNow 10,000, a
			// stored 8,500 is expired (1,500 > 1,000); a stored 9,500 is restored even though it
			// is already past.
			if(timeNow - lvalue > 1000){
				list.add(key);//已过期，无需执行
			}
			else{
				UpdateAlarmNotification(key, lvalue, context);
			}
		}
		logger.debug("当前时间 is " + timeNow);
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				codes.remove(list.get(i));
				logger.debug("过期key is " + list.get(i));
			}
			// Writes the local map minus expired keys. The store is only written here when
			// something expired.
			resaveLocalNofyTimeData(codes, context);
		}
	}

	//记录alert时间，便于之后根据记录恢复
	//key:pushid, value:alert时间
	public void addNotifiDate(int pushId, long time, Context context) {
		Map<Integer,String> map = getLocalNofyTimeData(context);
		// put replaces any earlier time for the same push ID, so each ID holds one time.
		map.put(pushId, time+"");
		resaveLocalNofyTimeData(map, context);
	}

	/**
	 * 删除本地待保存的通知
	 *
	 * @param pushId 推送id
	 */
	public void removeNotifiDate(int pushId, Context context) {
		logger.debug("remove notify: " + pushId);
		Map<Integer, String> map = getLocalNofyTimeData(context);
		map.remove(pushId);
		resaveLocalNofyTimeData(map, context);
		// Runs after the time entry is gone but depends on the cached record still being present,
		// so the record must be removed only after this call.
		cancelAlarm(context, pushId);//移除闹铃
	}

	/**
	 * 取消alarm
	 *
	 * @param context
	 * @param nPushID 推送id
	 */
	public void cancelAlarm(Context context, int nPushID){
		logger.debug("cancel alarm: " + nPushID);
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction(Params.CONSTVALUE[290]);
		intent.putExtra(Params.CONSTVALUE[201], nPushID);

		String localPushInfo = GameUtils.getValuefromSP(context, Params.CONSTVALUE[288] + nPushID); //取出已有缓存
		if (localPushInfo.isEmpty()) {
			logger.warn("localPushInfo is null");
			return;
		}
		//解析缓存数据，共7段：[0]channelid [1]title [2]txt [3]everyday_id [6]once_id
		String[] infos =  localPushInfo.split(Params.CONSTVALUE[291], -1);
		if (infos.length != 7) {
			logger.warn("localPushInfo require 7 parameter, but actual is: " + infos.length);
			return;
		}

		String everyDayPushId = infos[3];
		String oncePushId = infos[6];
		// Uses the same ID resolution as LocalPushRunnable: the literal "null" counts as empty,
		// and the once ID is preferred over the daily ID. This lets it look up the same database
		// index that registration used.
		if (TextUtils.isEmpty(everyDayPushId) || everyDayPushId.equals("null")) {
			everyDayPushId = "";
		}
		if (TextUtils.isEmpty(oncePushId) || oncePushId.equals("null")) {
			oncePushId = everyDayPushId;
		}
		if (TextUtils.isEmpty(oncePushId)) {
			// 没有配任何推送id，因此不需要取消闹钟
			return;
		}
		//闹钟在 KarmaPushPool 上注册，取消也排到池中，才能取消已提交但尚未注册的闹钟
		String gamePushId = oncePushId;
		KarmaPushPool.execute(() -> {
			// Looks up the index with false, where registration passes true.
			int pushIndex = KarmaSDK.getInstance().getDatabase(context).getGamePushIndex(gamePushId,false);
			//API 31 及以上需要 PendingIntent.FLAG_IMMUTABLE
			PendingIntent sender = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				sender = PendingIntent.getActivity(context, pushIndex, intent, PendingIntent.FLAG_IMMUTABLE);
			}else{
				sender = PendingIntent.getActivity(context, pushIndex, intent, PendingIntent.FLAG_ONE_SHOT);
			}
			alarmMgr.cancel(sender);
			logger.debug("cancel alarm " + pushIndex + " success");
		});
	}

	/**
	 * 获取待发送的本地通知
	 *
	 * @return key为推送id，value为闹铃时间
	 */
	public synchronized Map<Integer,String> getLocalNofyTimeData(Context context) {
		// Parses "id_time,id_time". Pieces without exactly one "_" are skipped, and a non-numeric
		// ID makes Integer.parseInt throw. For example, "7_5060000,9_6000000" gives {7="5060000",
		// 9="6000000"}.
		Map<Integer, String> _map = new HashMap<Integer, String>();
		String localNotifiData =  GameUtils.getValuefromSP(context, Params.CONSTVALUE[292]);//取出SP数据
		if (!localNotifiData.isEmpty()) {
			String[] strs = localNotifiData.split(",");
			for (int i = 0; i < strs.length; i++) {
				String[] s = strs[i].split("_");
				if(s.length != 2)
					continue;
				_map.put(Integer.parseInt(s[0]), s[1]);
			}
		}
		logger.debug("local notify cached data: " + _map);
		return _map;
	}

	public synchronized void resaveLocalNofyTimeData(Map<Integer,String> _map,Context context) {
		logger.debug("re-save local notify data: " + _map);
		// Entries follow HashMap iteration order, so the saved order is unspecified. {7="5060000"}
		// is saved as "7_5060000".
		Iterator<Map.Entry<Integer, String>> iterator = _map.entrySet().iterator();
		StringBuilder builder = new StringBuilder();
		int index = 0;
		while (iterator.hasNext()) {
			Map.Entry<Integer, String> entry = iterator.next();
			Integer key = entry.getKey();
			String value = entry.getValue();
			if (index > 0) {
				builder.append(String.format(",%d_%s", key, value));
			}
			else {
				builder.append(String.format("%d_%s", key, value));
			}
			index++;
		}
		// An empty map removes the key instead of storing an empty string.
		if (builder.length() == 0) {
			GameUtils.removeValueforSP(context, Params.CONSTVALUE[292]);
            return;
        }
		//kv间以","分割，k与v间以"_"分割
		GameUtils.setValueforSP(context, Params.CONSTVALUE[292] + Params.CONSTVALUE[4] + builder);
	}

	/**
	 * Runs on KarmaPushPool. It returns quietly if the SDK has no context yet, and it logs and
	 * swallows every exception, so a failed registration only shows up in the log.
	 */
	static class LocalPushRunnable implements Runnable {

		@Override
		public void run() {
			try {
				Context context = KarmaSDK.getInstance().getContext();
				if (context == null) {
					return;
				}
				if (this.lnb.isJustNowPush()) {
					// The final argument to localPushNotify is false when the time is 0 and true
					// otherwise. Immediate beans built by SetAlarmNotification carry 0.
					if (this.lnb.getAlarmTimeSeconds() == 0) {
						GameHelp.localPushNotify(context, this.lnb.getPushId(), lnb.getPushChannelId(), lnb.getPushTitle(), this.lnb.getPushText(), false, this.lnb.getEveryDayPushId());
					}
					else {
						GameHelp.localPushNotify(context, this.lnb.getPushId(), lnb.getPushChannelId(), lnb.getPushTitle(), this.lnb.getPushText(), true, this.lnb.getEveryDayPushId());
					}
				}
				else {
					AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					Intent intent = new Intent();
					// Extras do not take part in PendingIntent matching, so separate alarms are
					// kept apart by the request code pushIndex rather than by the "id" extra.
					intent.setAction("com.karma.localpush.timing");
					intent.putExtra("id", this.lnb.getPushId());

					//优先使用单次推送id，否则使用每日推送id
					String everyDayPushId = lnb.getEveryDayPushId();
					if (TextUtils.isEmpty(everyDayPushId) || everyDayPushId.equals("null"))
						everyDayPushId = "";

					String oncePushId = lnb.getOncePushId();
					if (TextUtils.isEmpty(oncePushId) || oncePushId.equals("null")) {
						oncePushId = everyDayPushId;
                    }

					logger.debug("添加闹钟- " + lnb.getAlarmTimeSeconds() +",onceId: "+lnb.getOncePushId()+", everyDayId: "+lnb.getEveryDayPushId() + ", gameID: " + oncePushId);
					if (TextUtils.isEmpty(oncePushId)) {
						// 没有配任何推送id，因此不需要注册闹钟
						return;
					}

					// Beans that resolve to the same game push ID get the same index, and
					// therefore an equal PendingIntent, so setExact replaces the earlier alarm
					// instead of adding a second one.
					int pushIndex = KarmaSDK.getInstance().getDatabase(context).getGamePushIndex(oncePushId,true);
					logger.debug("添加闹钟索引：" + pushIndex);
					//API 31 及以上需要 PendingIntent.FLAG_IMMUTABLE
					PendingIntent sender = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						sender = PendingIntent.getActivity(context, pushIndex, intent, PendingIntent.FLAG_IMMUTABLE);
					}else{
						sender = PendingIntent.getActivity(context, pushIndex, intent, PendingIntent.FLAG_ONE_SHOT);
					}

					logger.debug("pendingIntent packageName: "+context);
					// getAlarmTimeSeconds is used as a wall-clock time in milliseconds, and
					// RTC_WAKEUP wakes the device to deliver it.
					alarmMgr.setExact(AlarmManager.RTC_WAKEUP, lnb.getAlarmTimeSeconds(), sender);
				}
			} catch(Exception e) {
				logger.error("occur exception: " + e);
			}
		}

		/**
		 * Set once by the constructor and only read afterwards.
		 */
		LocalNotifyBean lnb;

		public LocalPushRunnable(LocalNotifyBean lnb) {
			this.lnb = lnb;
		}

	}

}
