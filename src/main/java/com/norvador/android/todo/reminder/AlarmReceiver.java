/*
 * Handles each reminder alarm broadcast. It collects the tasks whose reminder or snooze time
 * equals the current serialized time, then alerts the user in one of two ways: a system
 * notification, or a dialog opened through ScheduledActivity. While the message is built, the
 * matching task ids are gathered into the taskIdCSV field. That field is handed to the snooze
 * paths so they know which tasks to snooze. Every path ends by adding recurring tasks, re-arming
 * the next alarm through Utils and refreshing the home screen widgets, so the alarm chain
 * continues even when nothing is due or reminders are off.
 */
package com.norvador.android.todo.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvador.android.todo.MainActivity;
import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.R;
import com.norvador.android.todo.TasksListView;
import com.norvador.android.todo.Utils;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.widgets.WidgetProvider;

import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";
    public static final String ALARM_ALERT_ACTION = "com.android.alarmclock.ALARM_ALERT";
    /**
     * Set at the start of onReceive and used by the helpers that take no context argument, so
     * onReceive must run before updateAlarmAndData, showNotification or the sound methods.
     */
    Context context;
    /**
     * Ids of the tasks in the current alert, each preceded by a comma: tasks 5 and 9 give ",5,9".
     * The empty first entry is skipped when ScheduledActivity and SnoozeActivity split the string.
     */
    String taskIdCSV = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // With reminders switched off nothing is shown, but recurring tasks are still added and
        // the next alarm is still set.
        if (!Preferences.getIsReminderOn(context)) {
            updateAlarmAndData();
            return;
        }
        // Building the message also fills taskIdCSV and resets snooze_date on snoozed tasks that
        // fire, so it must run before any alert uses the ids.
        String alertMsg = getAlertMessage(context);
        // An empty message means no task has a reminder or snooze time equal to the current
        // serialized time, so only the rescheduling runs.
        if (alertMsg == null || alertMsg.length() <= 0) {
            updateAlarmAndData();
            return;
        }

        // Reminder type 2 selects the notification path; any other value opens the dialog
        // activity.
        if (Preferences.getReminderType(context) == 2) {

            // A NoSuchMethodError from the notification calls is only logged, so sound, vibration
            // and rescheduling still run even if no notification appears.
            try {
                showNotification(context.getString(R.string.app_name), alertMsg);
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            // Silent mode gives no feedback, vibrate mode a 300 ms buzz, and normal mode the tone
            // plus the buzz; any other mode value matches no case.
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    // Do nothing
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    onlyVibrate();
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    playSoundAndVibrate();
                    break;
            }

            updateAlarmAndData();
        } else {
            // On this path the alarm is re-armed before the dialog starts, and the dialog plays
            // its own sound or vibration.
            updateAlarmAndData();
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity;
            // NO_HISTORY keeps the dialog off the back stack once the user leaves it.
            Intent alertIntent = new Intent(context, ScheduledActivity.class);
            alertIntent.putExtra(Utils.TASK_ID_CSV, taskIdCSV);
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alertIntent.putExtra(Utils.ALERT_MESSAGE, alertMsg);
            context.startActivity(alertIntent);
        }
    }

    /**
     * Called on every path out of onReceive, so the next alarm is set whether or not an alert was
     * shown.
     */
    void updateAlarmAndData() {
        Utils.addNewRecursiveTasks(context);
        Utils.setAlarm(context);
        updateWidget(context);
    }

    /**
     * Runs two exact-match queries: due reminders in the user's sort order, then due snoozes,
     * oldest first. The titles are joined one per line. For reminder task 5 "Buy milk" and snoozed
     * task 9 "Call", it returns "Buy milk\nCall\n" and leaves taskIdCSV as ",5,9". It returns ""
     * when neither query matches.
     */
    private String getAlertMessage(Context context) {
        DateSerializer now = new DateSerializer();
        // This is an exact match against the current serialized date, so a task fires only when
        // its stored value equals what DateSerializer gives now. Tasks marked deleted, completed
        // tasks and tasks with no reminder (0) are excluded.
        String selection = " ( is_mark_deleted IS NULL  OR is_mark_deleted != "
                + Utils.IS_DELETED + " )  AND reminder_date = "
                + now.getSerializedDate()
                + " AND reminder_date != 0 AND status != " + Utils.TASK_STATE_COMPLETED;

        Cursor reminderCursor = context.getContentResolver().query(
                TaskOM.CONTENT_URI, TasksListView.PROJECTION, selection, null,
                Preferences.getSortBy(context));
        String returnMsg = "";
        if (reminderCursor.getCount() > 0) {
            reminderCursor.moveToFirst();
            for (int i = 0; i < reminderCursor.getCount(); i++) {
                // Each id is prefixed with a comma, so the list starts with an empty entry that
                // its readers skip.
                taskIdCSV = taskIdCSV
                        + ","
                        + reminderCursor.getLong(reminderCursor
                        .getColumnIndex("_id"));
                returnMsg = returnMsg
                        + reminderCursor.getString(reminderCursor
                        .getColumnIndex("title")) + "\n";
                reminderCursor.moveToNext();
            }

        }

        // Same filters as the reminder query but on snooze_date, so a snoozed task fires when its
        // stored snooze time equals the current serialized date.
        selection = " ( is_mark_deleted IS NULL  OR is_mark_deleted != "
                + Utils.IS_DELETED + " )  AND snooze_date = "
                + now.getSerializedDate()
                + " AND snooze_date != 0 AND status != " + Utils.TASK_STATE_COMPLETED;

        Cursor snoozeCursor = context.getContentResolver().query(
                TaskOM.CONTENT_URI, TasksListView.PROJECTION, selection, null,
                "snooze_date ASC  ");
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Shared by every update in the loop below. A fired snooze is set back to 0 so the
        // snooze_date != 0 filter excludes it and it does not fire a second time.
        values.put("snooze_date", 0);

        if (snoozeCursor.getCount() > 0) {
            snoozeCursor.moveToFirst();
            for (int i = 0; i < snoozeCursor.getCount(); i++) {
                taskIdCSV = taskIdCSV
                        + ","
                        + snoozeCursor.getLong(snoozeCursor
                        .getColumnIndex("_id"));
                returnMsg = returnMsg
                        + snoozeCursor.getString(snoozeCursor
                        .getColumnIndex("title")) + "\n";
                resolver.update(
                        ContentUris.withAppendedId(TaskOM.CONTENT_URI,
                                snoozeCursor.getLong(snoozeCursor
                                        .getColumnIndex("_id"))), values, null,
                        null);
                snoozeCursor.moveToNext();
            }
        }

        // Errors while closing are ignored; the message is returned either way.
        try {
            if (reminderCursor != null)
                reminderCursor.close();
        } catch (Exception e) {
        }
        try {
            if (snoozeCursor != null)
                snoozeCursor.close();
        } catch (Exception e) {
        }
        return returnMsg;
    }

    /**
     * Sends APPWIDGET_UPDATE directly to WidgetProvider with the ids of all its placed widgets, so
     * each one redraws; with no widgets placed, the id array is empty.
     */
    void updateWidget(Context context) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);

    }

    /**
     * Posts the alert under a random id. The snooze action carries the id as a string so
     * SnoozeActivity can cancel this notification.
     */
    private void showNotification(String title, String message) {
        // The id ranges from 0 to Integer.MAX_VALUE - 1, so separate alerts normally get separate
        // notifications instead of replacing one another.
        Random generator = new Random();
        int notificationId = generator.nextInt(Integer.MAX_VALUE);
        final int sdkVersion = Build.VERSION.SDK_INT;
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is the clock time cast to int. PendingIntents from separate alerts
        // therefore normally differ, and FLAG_UPDATE_CURRENT does not overwrite an earlier alert's
        // extras.
        PendingIntent appPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent snoozeIntent = new Intent(context, SnoozeActivity.class);
        // Carries this alert's task ids so SnoozeActivity snoozes exactly the tasks listed in this
        // notification.
        snoozeIntent.putExtra(Utils.TASK_ID_CSV, taskIdCSV);
        snoozeIntent.putExtra(Utils.NOTIFICATION_ID, notificationId + "");
        PendingIntent snoozePendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // From Jelly Bean on, the platform Notification.Builder is used; older releases take the
        // NotificationCompat branch.
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            Log.i("Tag", "Greater or equal to 14 : " + sdkVersion);
            Notification.Builder builder;

            // From Android O a notification must name a channel, so the channel is created with
            // high importance, lights and vibration before the builder refers to it by its id.
            if (sdkVersion >= Build.VERSION_CODES.O) {

                String channelName = "Notification Channel One";
                // Initializes NotificationChannel.
                NotificationChannel notificationChannel = new NotificationChannel("Channel One", channelName, NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                manager.createNotificationChannel(notificationChannel);
                builder = new Notification.Builder(context, "Channel One");

            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setContentIntent(appPendingIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setAutoCancel(true);
            // Snooze opens SnoozeActivity; "go to app" opens the same MainActivity intent as
            // tapping the notification body.
            builder.addAction(R.drawable.ic_action_alarms, context.getString(R.string.snooze), snoozePendingIntent);
            builder.addAction(R.drawable.ic_action_collection, context.getString(R.string.go_to_app), appPendingIntent);
            Notification notification = builder.build();
            // From Lollipop on, visibility and the large icon are set directly on the built
            // Notification object.
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                notification.visibility = Notification.VISIBILITY_PRIVATE;
                notification.largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            }
            manager.notify(notificationId, notification);
        } else {
            Log.i("Tag", "ShowNotification: TESTTTT");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // Wear and car extenders, priority, action buttons and lights are set only from Ice
            // Cream Sandwich up; below that the notification has no action buttons.
            if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                NotificationCompat.WearableExtender wearableExtender =
                        new NotificationCompat.WearableExtender()
                                .setHintHideIcon(true)
                                .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.title_gradient_bg));
                NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender();

                builder.extend(wearableExtender);
                builder.extend(carExtender);
                builder.setSmallIcon(R.drawable.icon);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.addAction(R.drawable.ic_action_alarms, context.getString(R.string.snooze), snoozePendingIntent);
                builder.addAction(R.drawable.ic_action_collection, context.getString(R.string.go_to_app), appPendingIntent);

                builder.setLights(Color.BLUE, 100, 300);
            }
            // The second setStyle call replaces the first, so the expanded text shows the message.
            builder.setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setContentIntent(appPendingIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true);

            manager.notify(notificationId, builder.build());
        }

        // Below O there is no channel, so the ringer mode chooses sound, vibration or nothing
        // here.
        if (sdkVersion < Build.VERSION_CODES.O) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    // Do nothing
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    onlyVibrate();
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    playSoundAndVibrate();
                    break;
            }
        }

    }

    /**
     * Falls back to the default alarm tone, then the ringtone, when there is no default
     * notification tone. The tone plays on the alarm stream only in normal ringer mode with a
     * non-zero alarm volume. The 300 ms vibration runs either way; on an exception the player is
     * released and the phone only vibrates.
     */
    void playSoundAndVibrate() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alert == null) {
            // alert is null, using backup
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alert == null) {
                // alert backup is null, using 2nd backup
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            }
        }

        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);

            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    && audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {

                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                mp.setLooping(false);
                // prepare() is synchronous and may throw, which sends control to the catch block
                // below.
                mp.prepare();
                mp.start();
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                    public void onSeekComplete(MediaPlayer mp) {
                        mp.stop();
                    }
                });
                // The player is kept in no field: it is released on completion, or at once when it
                // does not play.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

            } else {
                mp.release();
            }
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 300 milliseconds
            vibrator.vibrate(300);

        } catch (Exception e) {
            mp.release();
            onlyVibrate();
        }

    }

    /**
     * Any exception, including a null vibrator service on a device without one, is swallowed so
     * the caller carries on.
     */
    void onlyVibrate() {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 300 milliseconds
            vibrator.vibrate(300);

        } catch (Exception e) {

        }
    }
}
