/*
 * Drives the Home screen's navigation drawer under Robolectric and checks which task titles each
 * drawer entry lists. The test seeds one task per category through TestSupport, starts
 * MainActivity so that it hands over to Home, then clicks drawer entries by their visible text and
 * reads the titles the list now shows. The same Home instance and drawer view serve every click,
 * so each check also depends on the drawer still working after the entry clicked before it.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.addTask;
import static com.norvador.android.todo.TestSupport.clickText;
import static com.norvador.android.todo.TestSupport.day;
import static com.norvador.android.todo.TestSupport.listTitles;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;

import com.norvador.android.todo.db.LabelOM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Each drawer entry of Home opens the list of exactly its category's tasks. */
@RunWith(RobolectricTestRunner.class)
public class DrawerNavigationTest {

    @Test
    public void eachDrawerEntryShowsItsCategory() {
        // Takes the alphabetically first label; moveToFirst's result is not checked, so at least
        // one label must exist before any task is added.
        Cursor labels = RuntimeEnvironment.getApplication().getContentResolver()
                .query(LabelOM.CONTENT_URI, null, null, null, "name ASC");
        labels.moveToFirst();
        long labelId = labels.getLong(labels.getColumnIndex("_id"));
        String labelName = labels.getString(labels.getColumnIndex("name"));
        labels.close();

        addTask("today", "task_date", day(0, 10));
        addTask("tomorrow", "task_date", day(1, 10));
        addTask("overdue", "task_date", day(-3, 10));
        // This task has the same date as "overdue" but is completed, so it must appear under
        // Completed and not under Overdue.
        addTask("done", "task_date", day(-3, 10), "status", Utils.TASK_STATE_COMPLETED);
        // A zero task_date leaves the task with no due date, so "starred" is expected under both
        // Starred and No due date.
        addTask("starred", "task_date", 0, "is_starred", 1);
        addTask("labelled", "task_date", day(5, 10), "label_id", labelId);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Home home = TestSupport.startNext(main, Home.class);
        View drawer = home.findViewById(R.id.menu_content);

        // Before any drawer click, Home opens on today's list.
        assertEquals(Collections.singletonList("today"), listTitles(home));
        check(home, drawer, R.string.tomorrow_tasks, "tomorrow");
        check(home, drawer, R.string.overdue_tasks, "overdue");
        check(home, drawer, R.string.completed_tasks, "done");
        check(home, drawer, R.string.starred_tasks, "starred");
        check(home, drawer, R.string.no_due_date, "starred");
        // Clicking Today again after the other entries must bring back only "today", which shows
        // that each entry replaces the list rather than adding to it.
        check(home, drawer, R.string.today_tasks, "today");
        clickText(drawer, "Labels");
        // Labels is clicked first and the label's own name second, because the label entries are
        // reached through the Labels item.
        clickText(drawer, labelName);
        assertEquals(Collections.singletonList("labelled"), listTitles(home));
    }

    private static void check(Home home, View drawer, int entry, String... titles) {
        clickText(drawer, home.getString(entry));
        List<String> shown = listTitles(home);
        // Sorting lets callers pass the expected titles in alphabetical order, and the assertion
        // message names the entry that failed.
        Collections.sort(shown);
        assertEquals(home.getString(entry), Arrays.asList(titles), shown);
    }
}
