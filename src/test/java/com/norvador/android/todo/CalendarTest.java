/*
 * Exercises the calendar screen through its GridView adapter, whose items are
 * "day-kind-month-year" strings. Helpers find a cell by that string, build its view, and read its
 * event mark or click it. The first test reaches the calendar from Home's menu, checks marks for
 * days with and without tasks, taps a day to list its tasks, long-presses a day to open AddTask
 * with that day's midnight, and steps the month header forward and back. The second walks to
 * January, checks that moving on from day 31 selects February's last day, and checks that the
 * grid's final cell gets a mark.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.addTask;
import static com.norvador.android.todo.TestSupport.listTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import com.norvador.android.todo.add.AddTask;
import com.norvador.android.todo.db.DateSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The calendar (CalendarStyle), opened from a list's menu "calendar view". */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void calendarMarksDaysListsADayAndAddsOnLongPress() {
        DateSerializer now = new DateSerializer();
        int y = now.getYear(), m = now.getMonth();
        // Times are 09:00 and 18:00, not midnight, so the marks must match on the whole day, not
        // the exact start of the day.
        addTask("tenth", "task_date", new DateSerializer(y, m, 10, 9, 0).getSerializedDate());
        addTask("twentieth", "task_date", new DateSerializer(y, m, 20, 18, 0).getSerializedDate());

        Home home = TestSupport.startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        shadowOf(home).clickMenuItem(R.id.action_calendar_view);
        CalendarStyle calendar = TestSupport.startNext(home, CalendarStyle.class);
        // Day 10 has a task and so an indicator background; day 11 has none, so its background is
        // null.
        assertNotNull(mark(calendar, 10 + "-2-" + m + "-" + y));
        assertNull(mark(calendar, 11 + "-2-" + m + "-" + y));
        // a recycled cell of a marked day loses the mark when it shows a day without tasks
        GridView cells = calendar.findViewById(R.id.calendar);
        // Builds the day 10 cell fresh, then passes it as convertView for day 11; the mark must be
        // cleared on reuse.
        View marked = cells.getAdapter().getView(position(cells, 10 + "-2-" + m + "-" + y), null, cells);
        assertNull(cells.getAdapter().getView(position(cells, 11 + "-2-" + m + "-" + y), marked, cells)
                .findViewById(R.id.event_indicator).getBackground());
        tap(calendar, 20 + "-2-" + m + "-" + y);
        // Tapping day 20 lists only that day's task, not the task on the 10th.
        assertEquals(Collections.singletonList("twentieth"), listTitles(calendar));

        GridView grid = calendar.findViewById(R.id.calendar);
        int pos = position(grid, 10 + "-2-" + m + "-" + y);
        // Calls the long-click listener directly, passing pos as both the position and the id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(pos, null, grid), pos, pos);
        AddTask add = TestSupport.startNext(calendar, AddTask.class);
        // The date extra is day 10 at 00:00 as a string, not the 09:00 of the task on that day.
        assertEquals(String.valueOf(new DateSerializer(y, m, 10, 0, 0).getSerializedDate()), add.getIntent().getStringExtra("date"));

        calendar.findViewById(R.id.nextMonth).performClick();
        // The month index wraps: m = 11 gives month 0 in year y + 1.
        assertEquals(Utils.getMonthAsString((m + 1) % 12) + " " + (m == 11 ? y + 1 : y), header(calendar));
        calendar.findViewById(R.id.prevMonth).performClick();
        assertEquals(Utils.getMonthAsString(m) + " " + y, header(calendar));
    }

    @Test
    public void monthChangeKeepsTheDayInsideTheMonth() {
        CalendarStyle calendar = Robolectric.buildActivity(CalendarStyle.class).setup().get();
        // Clicks next until the header names month 0; the header reads "<month> <year>", which is
        // why the split below takes index 1 as the year.
        while (!header(calendar).startsWith(Utils.getMonthAsString(0)))
            calendar.findViewById(R.id.nextMonth).performClick();
        int y = Integer.parseInt(header(calendar).split(" ")[1]);
        // GregorianCalendar months start at 0, so month 1 here is February, with 28 or 29 days.
        int febDays = new java.util.GregorianCalendar(y, 1, 1).getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        addTask("end of february", "task_date", new DateSerializer(y, 1, febDays, 10, 0).getSerializedDate());
        // A date on day 31 of month 1; this task must not be listed for February's last day.
        addTask("march", "task_date", new DateSerializer(y, 1, 31, 10, 0).getSerializedDate());
        // Selects January 31 before the month change.
        tap(calendar, "31-2-0-" + y);
        calendar.findViewById(R.id.nextMonth).performClick();
        // The selected day 31 is clamped to February's last day, so only the task on that day is
        // listed.
        assertEquals(Collections.singletonList("end of february"), listTitles(calendar));

        // The grid's last cell gets its mark for a task later than 00:00 that day.
        GridView grid = calendar.findViewById(R.id.calendar);
        // The last cell can belong to the following month; its day, month and year are used for a
        // task at 10:00.
        String last = (String) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1);
        String[] d = last.split("-");
        addTask("last cell", "task_date", new DateSerializer(Integer.parseInt(d[3]), Integer.parseInt(d[2]),
                Integer.parseInt(d[0]), 10, 0).getSerializedDate());
        // Going back and forward again rebuilds the month, so the task added after the grid was
        // drawn is read.
        calendar.findViewById(R.id.prevMonth).performClick();
        calendar.findViewById(R.id.nextMonth).performClick();
        assertNotNull(mark(calendar, last));
    }

    private static String header(CalendarStyle calendar) {
        return ((TextView) calendar.findViewById(R.id.currentMonth)).getText().toString();
    }

    /** Grid position of a cell, by the adapter's "day-kind-month-year" item. */
    private static int position(GridView grid, String item) {
        // Searches linearly and throws with the missing item, so a wrong date fails with a clear
        // message.
        Adapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (item.equals(adapter.getItem(i))) return i;
        throw new AssertionError("no cell " + item);
    }

    private static void tap(CalendarStyle calendar, String item) {
        GridView grid = calendar.findViewById(R.id.calendar);
        int pos = position(grid, item);
        // performItemClick returns true only when an item click listener handled the tap.
        assertTrue(grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos));
    }

    /** The cell's event mark, null when the day shows none. */
    private static Object mark(CalendarStyle calendar, String item) {
        GridView grid = calendar.findViewById(R.id.calendar);
        // Builds a fresh cell with no view to reuse, so the mark reflects only that day.
        View cell = grid.getAdapter().getView(position(grid, item), null, grid);
        return cell.findViewById(R.id.event_indicator).getBackground();
    }
}
