/*
 * Schedules a one-shot RTC alarm that later sends a broadcast with the send action to
 * FaSdkReceiver.
 */
package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.utils.TimeUtils;

public class SendAlarmScheduler {

	/** Sets an alarm to send data after five minutes */
	public static void scheduleSend(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, FaSdkReceiver.class);
		i.setAction("com.dorbevex.android.send");
		int requestCode = 0;
		// Request code 0 with FLAG_CANCEL_CURRENT makes each call replace the pending alarm, so
		// the five-minute countdown restarts.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_CANCEL_CURRENT);
		long triggerTime = TimeUtils.currentTimeMillis() + 5 * 60 * 1000; // 5 min

		if (am == null) {
			return;
		}
		am.set(AlarmManager.RTC, triggerTime, pendingIntent);
	}

}
