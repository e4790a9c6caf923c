package com.pelnedor.AstroTab.Services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps ZodiaComputeService computing while no client is bound: the service sets a repeating
 * alarm when its last client unbinds and cancels it on rebind. Each alarm starts the service with
 * a plain intent, which makes it recompute the current mode at the current speed; a running chart's
 * date is then brought up to the alarm's time, so CancelAlarm counts only the time after it.
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

	/**
	 * One minute, the service's compute step at real-time speed.
	 */
	private static final long INTERVAL = 60 * 1000L;

	private long mAlarmSetTime = 0;

	/**
	 * Time of the last alarm; static, since the system makes a new receiver for each broadcast.
	 */
	private static long sLastAlarmTime = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		sLastAlarmTime = System.currentTimeMillis();
		context.startService(new Intent(context, ZodiaComputeService.class));
	}

	public void SetAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mAlarmSetTime = System.currentTimeMillis();
		am.setRepeating(AlarmManager.RTC_WAKEUP, mAlarmSetTime + INTERVAL, INTERVAL, getPendingIntent(context));
	}

	/**
	 * Returns the milliseconds since the last alarm, or since SetAlarm on this instance when no
	 * alarm came after it, or 0 if it was never set.
	 */
	public long CancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getPendingIntent(context));
		long elapsed = mAlarmSetTime == 0 ? 0 : System.currentTimeMillis() - Math.max(mAlarmSetTime, sLastAlarmTime);
		mAlarmSetTime = 0;
		return elapsed;
	}

	private PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
}
