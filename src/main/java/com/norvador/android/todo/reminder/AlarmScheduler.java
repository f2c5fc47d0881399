/*
 * Schedules or cancels a daily repeating broadcast to AlarmReceiver at a given hour and minute;
 * the activity itself only asks Utils to set the alarm and closes at once.
 */
package com.norvador.android.todo.reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvador.android.todo.Utils;

import java.util.Calendar;

public class AlarmScheduler extends Activity {
	public static final String AUTOMATIC_SCHEDULE_KEY = "scheduler";
	int AlarmHour;
	int AlarmMin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.setAlarm(this);
		finish();

	}

	/**
	 * When status is true, the receiver fires every day at hour:min. Otherwise the PendingIntent
	 * with the same receiver and request code 0 is cancelled in AlarmManager, and then the
	 * PendingIntent itself is cancelled.
	 */
	public static void SetAlarm(Context context, boolean status, int hour,
			int min) {
		context = context.getApplicationContext();
		if (status) {
			Intent intent = new Intent(context, AlarmReceiver.class);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			Calendar curr = Calendar.getInstance();
			Calendar calendar = Calendar.getInstance();
			curr.set(Calendar.SECOND, 0);
			curr.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			// At 14:30 with hour 9 and minute 0, today's 09:00 is not after now, so 24 hours are
			// added and the first alarm is tomorrow at 09:00; an exactly equal time also moves
			// forward.
			calendar.set(Calendar.MINUTE, min);
			// A time already passed today moves to tomorrow
			if (calendar.getTimeInMillis() <= curr.getTimeInMillis())
				calendar.add(Calendar.HOUR, 24);

			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, pendingIntent);
		} else {
			Intent intent = new Intent(context, AlarmReceiver.class);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}

}
