/*
 * Handles the snooze button of a reminder notification without showing a screen. It stores a
 * snooze time of now plus the configured minutes on each listed task, adds recurring tasks,
 * re-arms the alarm and refreshes the widgets. It then dismisses the notification by its id and
 * finishes. AlarmReceiver.showNotification supplies the task ids and the notification id as string
 * extras.
 */
package com.norvador.android.todo.reminder;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.Utils;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.widgets.WidgetProvider;

public class SnoozeActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        Log.i("TAG", "SnoozeActivity SnoozeActivity");
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        String taskIdCSV = intent.getStringExtra(Utils.TASK_ID_CSV);
        String notificationId = intent.getStringExtra(Utils.NOTIFICATION_ID);
        DateSerializer now = new DateSerializer();
        // A 5-minute setting gives 300000 ms, added to the current serialized date and
        // re-serialized through DateSerializer before it is stored.
        long snoozeMillis = Preferences.getSnoozeMins(getBaseContext()) * 60 * 1000;
        DateSerializer snoozeUntil = new DateSerializer(now.getSerializedDate() + snoozeMillis);
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("snooze_date", snoozeUntil.getSerializedDate());

        // ",5,9" splits into "", "5" and "9"; the empty entry and any non-numeric entry are
        // skipped.
        String[] ids = taskIdCSV.split(",");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].trim().length() != 0) {
                long id = 0;

                try {
                    id = Long.parseLong(ids[i].trim());

                } catch (Exception e) {
                    continue;
                }
                resolver.update(ContentUris.withAppendedId(TaskOM.CONTENT_URI, id), values,
                        null, null);
            }
        }

        // The alarm is set only after the snooze times are stored, so scheduling can take them
        // into account.
        Utils.addNewRecursiveTasks(SnoozeActivity.this);
        Utils.setAlarm(SnoozeActivity.this);
        updateWidget();

        // Tapping an action button does not dismiss an auto-cancel notification, so it is
        // cancelled here by the id parsed from the string extra. A bad or missing id is only
        // logged, and the snooze has already been saved by then.
        try {
            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Integer.parseInt(notificationId.trim()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    /**
     * Broadcasts APPWIDGET_UPDATE to WidgetProvider with the ids of all its placed widgets so each
     * redraws with the new snooze state.
     */
    void updateWidget() {
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager mgr = AppWidgetManager.getInstance(getApplication());
        ComponentName cn = new ComponentName(getApplication(), WidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        this.sendBroadcast(intent);

    }

}
