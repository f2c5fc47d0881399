/*
 * Tests the month list and the hide-completed preference under Robolectric. The first test seeds
 * dated tasks, opens ListStyle from Home's menu, pages between months and runs task options, while
 * it watches the not-started count of a home-screen widget. The second test checks that both
 * ListStyle and CalendarStyle hide completed tasks, and only those, when the preference is on.
 * option taps a row and picks from its options dialog, and status reads a task's status column.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.addTask;
import static com.norvador.android.todo.TestSupport.listTitles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norvador.android.todo.add.AddTask;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.widgets.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.Collections;

/** The month list (ListStyle), opened from a list's menu "list view". */
@RunWith(RobolectricTestRunner.class)
public class MonthListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void monthListStepsMonthsAndRunsTaskOptions() {
        DateSerializer now = new DateSerializer();
        // Months are used 0-based here, so m + 1 is the next month, and m == 11 rolls over into
        // the next year.
        int y = now.getYear(), m = now.getMonth();
        long id = addTask("first", "task_date", new DateSerializer(y, m, 15, 10, 0).getSerializedDate());
        addTask("second", "task_date", new DateSerializer(y, m, 16, 10, 0).getSerializedDate());
        addTask("next month", "task_date", new DateSerializer(y, m + 1, 1, 0, 0).getSerializedDate());
        // A mark-deleted task on the same day must never be listed or counted.
        addTask("deleted", "task_date", new DateSerializer(y, m, 15, 10, 0).getSerializedDate(), "is_mark_deleted", 1);
        // A widget is created so its not-started count can be checked as tasks change.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        TextView notStarted = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget_layout))
                .findViewById(R.id.widget_not_started_count);

        Home home = TestSupport.startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        shadowOf(home).clickMenuItem(R.id.action_list_view);
        ListStyle list = TestSupport.startNext(home, ListStyle.class);
        // Only the live tasks of this month are listed, in date order.
        assertEquals(Arrays.asList("first", "second"), listTitles(list));
        list.findViewById(R.id.nextMonth).performClick();
        // For example, when m is 11 in year y, the header shows month 0 of year y + 1.
        assertEquals(Utils.getMonthAsString((m + 1) % 12) + " " + (m == 11 ? y + 1 : y),
                ((TextView) list.findViewById(R.id.currentMonth)).getText().toString());
        assertEquals(Collections.singletonList("next month"), listTitles(list));
        // Two steps back from next month land on last month, which has no tasks; the step forward
        // afterwards returns to this month.
        list.findViewById(R.id.prevMonth).performClick();
        list.findViewById(R.id.prevMonth).performClick();
        assertEquals(Collections.emptyList(), listTitles(list));
        list.findViewById(R.id.nextMonth).performClick();

        // Three tasks are not started: first, second and next month; the deleted task is not
        // counted.
        assertEquals("3", notStarted.getText().toString());
        option(list, 0, 0); // mark completed
        assertEquals(Utils.TASK_STATE_COMPLETED, status(id));
        assertEquals("2", notStarted.getText().toString());
        // Row 0 is still first, now completed, and its first option opens AddTask with its id.
        option(list, 0, 0); // a completed task offers edit first
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(AddTask.class.getName(), edit.getComponent().getClassName());
        assertEquals(String.valueOf(id), edit.getStringExtra("_id"));
        // Item 2 on row 1 deletes second, so the month lists only first, and one not-started task
        // remains (next month).
        option(list, 1, 2); // delete
        assertEquals(Collections.singletonList("first"), listTitles(list));
        assertEquals("1", notStarted.getText().toString());
    }

    @Test
    public void hideCompletedHidesOnlyCompletedTasks() {
        // commit writes the preference synchronously, so both activities read it when they are
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_hide_is_completed), true).commit();
        addTask("open", "task_date", TestSupport.day(0, 10));
        addTask("done", "task_date", TestSupport.day(0, 11), "status", Utils.TASK_STATE_COMPLETED);
        ListStyle list = Robolectric.buildActivity(ListStyle.class).setup().get();
        assertEquals(Collections.singletonList("open"), listTitles(list));
        CalendarStyle calendar = Robolectric.buildActivity(CalendarStyle.class).setup().get();
        assertEquals(Collections.singletonList("open"), listTitles(calendar));
    }

    /** Taps a task row and picks an entry of its options dialog. */
    private static void option(ListStyle activity, int row, int item) {
        ExpandableListView list = activity.findViewById(R.id.expandable_list);
        list.performItemClick(list.getExpandableListAdapter().getGroupView(row, false, null, list), row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int status(long id) {
        // Reads the status column of the task with this id; the query is not filtered by deletion.
        Cursor c = app.getContentResolver().query(TaskOM.CONTENT_URI, null, "_id = " + id, null, null);
        c.moveToFirst();
        int status = c.getInt(c.getColumnIndex("status"));
        c.close();
        return status;
    }
}
