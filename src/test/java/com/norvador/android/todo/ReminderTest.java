/*
 * Robolectric tests of the reminder flow, each storing tasks through TestSupport.addTask, the
 * editor or the content resolver, then scheduling with Utils.setAlarm or firing AlarmReceiver.
 * Each test then checks the shadow AlarmManager, the NotificationManager, the started activities
 * and the stored rows. The helpers turn clock times into expected values: nextAt maps a time to
 * its next daily occurrence, alarmTime reads the single AlarmReceiver alarm or 0, and column reads
 * one stored value by task title. Tests that need a task due now call now() before inserting it
 * and fireAlarm right after, so the insert and the firing fall in the same minute. Preferences
 * that change the flow (snooze length, reminder type, reminders on) are committed before the alarm
 * fires.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.addTask;
import static com.norvador.android.todo.TestSupport.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.norvador.android.todo.add.AddTask;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.RecursiveTaskOM;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.reminder.AlarmReceiver;
import com.norvador.android.todo.reminder.ScheduledActivity;
import com.norvador.android.todo.reminder.SnoozeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;

/** Reminders: the alarm Utils.setAlarm schedules, what AlarmReceiver shows when it fires, and snooze. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * One minute in milliseconds, the unit stored dates use here: day(1, 9) + 30 * MIN is the 9:30
     * reminder checked below.
     */
    private static final long MIN = 60 * 1000L;
    /**
     * The one application whose content resolver, alarm service and notification service every
     * helper reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startAndSavingATaskScheduleTheEarliestReminder() {
        // A reminder two days out at 8:00 must be scheduled just by starting MainActivity. The
        // alarm repeats daily, so the expected trigger is the next 8:00 by time of day, not the
        // date two days ahead.
        addTask("later", "reminder_date", day(2, 8));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(nextAt(8, 0), alarmTime());

        // Saving a task with a reminder tomorrow at 9:30 moves the alarm from 8:00 to the next
        // 9:30, because tomorrow 9:30 comes before the reminder two days out, even though 8:00 is
        // earlier within a day.
        Home home = TestSupport.startNext(main, Home.class);
        home.findViewById(R.id.fab).performClick();
        AddTask add = TestSupport.startNext(home, AddTask.class);
        ((EditText) add.findViewById(R.id.task_title)).setText("Call bank");
        add.findViewById(R.id.reminder_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // DateSerializer only splits tomorrow into year, month and day for the picker. Its month
        // goes straight into DatePicker.updateDate, which counts months from 0.
        DateSerializer tomorrow = new DateSerializer(day(1, 9));
        ((DatePicker) dialog.findViewById(R.id.datePicker1))
                .updateDate(tomorrow.getYear(), tomorrow.getMonth(), tomorrow.getDay());
        TimePicker time = dialog.findViewById(R.id.timePicker1);
        time.setHour(9);
        time.setMinute(30);
        dialog.findViewById(R.id.ok).performClick();
        add.findViewById(R.id.fab).performClick();
        // The stored reminder is the picked date plus the picked 9:30.
        assertEquals(day(1, 9) + 30 * MIN, column("Call bank", "reminder_date"));
        assertEquals(nextAt(9, 30), alarmTime());
    }

    @Test
    public void alarmTakesTheEarlierOfReminderAndSnoozeAndIsCancelledWhenNoneIsLeft() {
        // A reminder tomorrow at 9:00, a snooze tomorrow at 7:00 and a reminder yesterday at 6:00.
        // The past one must be skipped, or the alarm would be set for 6:00.
        long remind = addTask("remind", "reminder_date", day(1, 9));
        long snooze = addTask("snooze", "snooze_date", day(1, 7));
        addTask("past", "reminder_date", day(-1, 6));
        Utils.setAlarm(app);
        assertEquals(nextAt(7, 0), alarmTime());
        // Writing 0 clears a date, so each step drops the earliest pending time: first 7:00 wins,
        // then 9:00, then nothing is left and the alarm is cancelled.
        update(snooze, "snooze_date", 0);
        Utils.setAlarm(app);
        assertEquals(nextAt(9, 0), alarmTime());
        update(remind, "reminder_date", 0);
        Utils.setAlarm(app);
        assertEquals(0, alarmTime());
    }

    @Test
    public void alarmPostsANotificationOfTheTasksDueNow() {
        // Taken before the inserts so every task due "now" is still due when the alarm fires in
        // the same minute.
        long now = now();
        addTask("Buy milk", "reminder_date", now);
        addTask("Snoozed", "snooze_date", now);
        // Completed and deleted tasks are due too, but must not appear in the notification. The
        // task due one minute later must not appear either, and becomes the next alarm instead.
        addTask("Done", "reminder_date", now, "status", Utils.TASK_STATE_COMPLETED);
        addTask("Deleted", "reminder_date", now, "is_mark_deleted", Utils.IS_DELETED);
        addTask("Next", "reminder_date", now + MIN);
        fireAlarm();

        List<Notification> all = notifications().getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        // Each due title is on its own line with a trailing newline, reminders and snoozes alike,
        // in insertion order.
        assertEquals("Buy milk\nSnoozed\n", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The snooze action comes first and the go-to-app action second; the second one's pending
        // intent opens MainActivity.
        assertEquals(app.getString(R.string.snooze), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.go_to_app), n.actions[1].title.toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        // Firing clears the snooze date of the snoozed task it reported, so the same snooze does
        // not fire again.
        assertEquals(0, column("Snoozed", "snooze_date"));
        assertEquals(nextAt(now + MIN), alarmTime());
        assertTrue(widgetRefreshed());
    }

    @Test
    public void snoozeFromTheNotificationSnoozesTheTasksAndRemovesIt() {
        // The snooze length preference is stored as a string; "5" is read as the 5 minutes checked
        // by snoozedBy below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_snooze), "5").commit();
        long now = now();
        addTask("Buy milk", "reminder_date", now);
        fireAlarm();
        Notification n = notifications().getAllNotifications().get(0);
        // The snooze action's saved intent is launched directly, just as tapping the action would
        // launch it.
        Intent snooze = shadowOf(n.actions[0].actionIntent).getSavedIntent();

        // Read before SnoozeActivity runs, so snoozedBy can require the snooze to start between
        // this minute and the end of the call.
        long before = new DateSerializer().getSerializedDate();
        SnoozeActivity activity = Robolectric.buildActivity(SnoozeActivity.class, snooze).setup().get();
        // SnoozeActivity does its work during setup and finishes at once, without showing
        // anything.
        assertTrue(activity.isFinishing());
        long snoozed = snoozedBy("Buy milk", 5, before);
        assertEquals(0, notifications().size());
        assertEquals(nextAt(snoozed), alarmTime());
    }

    /**
     * The popup is checked through three separate ScheduledActivity instances built from the same
     * intent, one for each button.
     */
    @Test
    public void popupShowsTheTasksWithGoToAppCloseAndSnooze() {
        // Reminder type "1" makes the alarm start an activity instead of posting a notification,
        // as the next assertions show.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_reminder_type), "1").commit();
        long now = now();
        addTask("Buy milk", "reminder_date", now);
        fireAlarm();
        assertEquals(0, notifications().size());
        Intent popup = shadowOf(app).getNextStartedActivity();

        ActivityController<ScheduledActivity> close = Robolectric.buildActivity(ScheduledActivity.class, popup).setup();
        List<String> shown = TestSupport.texts(close.get().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Buy milk\n"));
        TestSupport.clickText(close.get().getWindow().getDecorView(), app.getString(R.string.close));
        assertTrue(close.get().isFinishing());
        // The effect of a button is stored on pause. Close must leave the snooze date at 0, so
        // closing does not snooze.
        close.pause();
        assertEquals(0, column("Buy milk", "snooze_date"));

        ActivityController<ScheduledActivity> open = Robolectric.buildActivity(ScheduledActivity.class, popup).setup();
        TestSupport.clickText(open.get().getWindow().getDecorView(), app.getString(R.string.go_to_app));
        TestSupport.startNext(open.get(), MainActivity.class);

        // No snooze preference is set in this test, so the expected length is 15 minutes.
        ActivityController<ScheduledActivity> later = Robolectric.buildActivity(ScheduledActivity.class, popup).setup();
        TestSupport.clickText(later.get().getWindow().getDecorView(), app.getString(R.string.snooze));
        // Read after the click but before pause, so snoozedBy's lower bound requires the snooze to
        // be computed no earlier than this minute.
        long before = new DateSerializer().getSerializedDate();
        later.pause();
        assertEquals(nextAt(snoozedBy("Buy milk", 15, before)), alarmTime());
    }

    @Test
    public void withRemindersOffOnlyRecurringTasksAlarmAndWidgetAreRefreshed() {
        // Reminders are switched off. The alarm must still fire for recurring tasks and for the
        // widget, but it must show nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_remind), false).commit();
        long now = now();
        addTask("Buy milk", "reminder_date", now);
        // A plain task two minutes ahead, which must still become the next alarm while reminders
        // are off.
        addTask("Next", "reminder_date", now + 2 * MIN);
        // A daily series without a reminder, running from today at midnight for 30 days. Firing
        // must create its occurrence for today as a task row.
        ContentValues series = new ContentValues();
        series.put("title", "Water plants");
        series.put("recursive_type", Utils.REPEAT_DAILY);
        series.put("reminder_date", Utils.REMINDER_BEFORE_NO_REMINDER);
        series.put("task_date", day(0, 0));
        series.put("next_date", day(0, 0));
        series.put("rend_date", day(30, 0));
        app.getContentResolver().insert(RecursiveTaskOM.CONTENT_URI, series);
        fireAlarm();

        assertEquals(0, notifications().size());
        // Neither a notification nor a popup is shown.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(day(0, 0), column("Water plants", "task_date"));
        assertEquals(nextAt(now + 2 * MIN), alarmTime());
        assertTrue(widgetRefreshed());
    }

    /** The current minute as the app stores it, waiting out the last seconds of a minute. */
    private static long now() {
        // At 45 seconds or later, this waits a second at a time until the next minute begins,
        // leaving at least 15 seconds before the minute changes. For example, at 12:00:50 it
        // sleeps until about 12:01:00.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 45) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked so the test fails instead of going on near a
                // minute boundary.
                throw new RuntimeException(e);
            }
        }
        return new DateSerializer().getSerializedDate();
    }

    /** The task's snooze time, checked to be the given minutes after the minute of the snooze. */
    private long snoozedBy(String title, int minutes, long before) {
        // Subtracts the snooze length from the stored snooze date to get the minute the snooze was
        // taken. With 5 minutes and a stored 10:05, the start is 10:00, which must lie between
        // before and the current minute.
        long snoozed = column(title, "snooze_date") - minutes * MIN;
        assertTrue(snoozed + " from " + before, snoozed >= before && snoozed <= new DateSerializer().getSerializedDate());
        // Adds the length back, so the return value is the stored snooze date itself, ready for
        // nextAt.
        return snoozed + minutes * MIN;
    }

    private void fireAlarm() {
        // An explicit broadcast reaches AlarmReceiver without any real alarm. Idling the main
        // looper runs the receiver and the work it posts before the assertions.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        ShadowLooper.idleMainLooper();
    }

    /** The next time of day at the given hour and minute, as AlarmScheduler sets it. */
    private static long nextAt(int hour, int minute) {
        // Builds today's date at the given hour and minute. If that time is not strictly in the
        // future, a day is added. At 14:00, nextAt(9, 0) gives tomorrow 9:00 and nextAt(15, 0)
        // gives today 15:00; a time equal to now also moves to tomorrow.
        long now = new DateSerializer().getSerializedDate();
        DateSerializer at = new DateSerializer(now);
        at.setHours(hour);
        at.setMinutes(minute);
        long t = at.getSerializedDate();
        return t <= now ? t + AlarmManager.INTERVAL_DAY : t;
    }

    /**
     * Keeps only the time of day of a timestamp, so a reminder due now expects the trigger one day
     * later and one due in a minute expects today.
     */
    private static long nextAt(long when) {
        DateSerializer d = new DateSerializer(when);
        return nextAt(d.getHours(), d.getMinutes());
    }

    /** The trigger time of the one alarm set for AlarmReceiver, or 0 when there is none. */
    private long alarmTime() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> all = alarms.getScheduledAlarms();
        // An empty list means setAlarm cancelled the alarm or never set one, reported as 0.
        if (all.isEmpty()) return 0;
        // Any alarm must be exactly one, repeating every day and targeting AlarmReceiver.
        assertEquals(1, all.size());
        ShadowAlarmManager.ScheduledAlarm a = all.get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        return a.triggerAtTime;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private boolean widgetRefreshed() {
        // Scans every broadcast sent during the test, so once a widget update is sent this stays
        // true.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())) return true;
        return false;
    }

    private void update(long id, String column, long value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        // Updates a single column of the row whose id is appended to the task URI.
        app.getContentResolver().update(ContentUris.withAppendedId(TaskOM.CONTENT_URI, id), v, null, null);
    }

    private long column(String title, String column) {
        // Reads the column from the first row with that title; a missing title fails with the
        // title as its message.
        Cursor c = app.getContentResolver().query(TaskOM.CONTENT_URI, new String[]{column},
                "title = ?", new String[]{title}, null);
        assertTrue(title, c.moveToFirst());
        long v = c.getLong(0);
        c.close();
        return v;
    }
}
