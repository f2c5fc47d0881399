package com.norvador.android.todo.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.norvador.android.todo.MainActivity;
import com.norvador.android.todo.R;
import com.norvador.android.todo.Utils;
import com.norvador.android.todo.add.QuickAddTask;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.TaskOM;

/**
 * Home screen widget. "Overview" shows how many not-deleted tasks are overdue, under progress and
 * not started; a tap on the counts opens the app. "Quick Add" is a button that opens QuickAddTask.
 * Screens that change tasks send APPWIDGET_UPDATE with every id, and each is redrawn here.
 */
public class WidgetProvider extends AppWidgetProvider {

    private static final String NOT_DELETED = "( is_mark_deleted IS NULL OR is_mark_deleted != ? )";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        String deleted = String.valueOf(Utils.IS_DELETED);
        // Overdue as in TasksListView: a real date before today's 00:00 and not completed.
        DateSerializer today = new DateSerializer();
        long todayStart = new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 0, 0)
                .getSerializedDate();

        int overdue = count(context, NOT_DELETED + " AND task_date > 0 AND task_date < ? AND status != ?",
                new String[]{deleted, String.valueOf(todayStart), String.valueOf(Utils.TASK_STATE_COMPLETED)});
        int underProgress = count(context, NOT_DELETED + " AND status = ?",
                new String[]{deleted, String.valueOf(Utils.TASK_STATE_UNDER_PROGRESS)});
        int notStarted = count(context, NOT_DELETED + " AND status = ?",
                new String[]{deleted, String.valueOf(Utils.TASK_STATE_NOT_STARTED)});

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        views.setTextViewText(R.id.widget_overdue_count, String.valueOf(overdue));
        views.setTextViewText(R.id.widget_under_progress_count, String.valueOf(underProgress));
        views.setTextViewText(R.id.widget_not_started_count, String.valueOf(notStarted));

        PendingIntent quickAdd = PendingIntent.getActivity(context, 0,
                new Intent(context, QuickAddTask.class), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_add, quickAdd);
        PendingIntent openApp = PendingIntent.getActivity(context, 1,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_counts, openApp);

        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Number of task rows matching the selection; 0 when the query returns no cursor.
     */
    private int count(Context context, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(TaskOM.CONTENT_URI,
                new String[]{TaskOM._ID}, selection, selectionArgs, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
