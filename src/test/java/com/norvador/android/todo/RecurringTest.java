/*
 * Covers recurring tasks: the list of recurring definitions, the editor that creates them, and the
 * task occurrences generated from them. Tests either drive RecursiveList and AddRecursiveTask
 * through the UI, or insert definitions directly with addDefinition and then start Home so that
 * the occurrences due so far are added. Rows are read back with query, which always excludes
 * mark-deleted rows and sorts by task_date, so the counts here are counts of live rows. The
 * remaining helpers click rows, dialog items, buttons and the date picker.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.tapRow;
import static com.norvador.android.todo.TestSupport.addTask;
import static com.norvador.android.todo.TestSupport.day;
import static com.norvador.android.todo.TestSupport.listTitles;
import static com.norvador.android.todo.TestSupport.startNext;
import static com.norvador.android.todo.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norvador.android.todo.add.AddRecursiveTask;
import com.norvador.android.todo.add.AddTemplate;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.RecursiveTaskOM;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.db.TemplateOM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Recurring tasks: RecursiveList, AddRecursiveTask and the occurrences of Utils.addNewRecursiveTasks. */
@RunWith(RobolectricTestRunner.class)
public class RecurringTest {
    /**
     * Milliseconds in one day; occurrence dates are checked as multiples of this from the due
     * date.
     */
    private static final long DAY = 86400000L;

    @Test
    public void recurringListAddsEditsAndDeletes() {
        // The controller is kept so that the list can be paused and resumed, which reloads it.
        ActivityController<RecursiveList> controller = openList();
        RecursiveList list = controller.get();
        list.findViewById(R.id.fab).performClick();
        AddRecursiveTask art = startNext(list, AddRecursiveTask.class);

        // Saving with no title must show the no_task_title message.
        save(art);
        assertTrue(shown(art, R.string.no_task_title));
        ((EditText) art.findViewById(R.id.task_title)).setText("Rent");
        pickItem(art, R.id.repeat_layout, 1);      // weekly
        pickItem(art, R.id.reminder_layout, 2);    // 1 day before
        art.findViewById(R.id.date_layout).performClick();
        // Cancelling the date dialog leaves no due date, which save refuses.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();   // no due date
        save(art);
        assertTrue(shown(art, R.string.invalid_due_date));
        // The start is 14 days ago, and an end one day earlier than the start is refused, with
        // nothing stored.
        pickDate(art, R.id.date_layout, -14);
        pickDate(art, R.id.end_date_layout, -15);
        save(art);
        assertTrue(shown(art, R.string.invalid_end_date));
        assertEquals(0, count(RecursiveTaskOM.CONTENT_URI, null));
        pickDate(art, R.id.end_date_layout, 30);
        save(art);
        assertTrue(art.isFinishing());

        // the definition keeps its codes; the first task and the occurrences up to today follow it
        Cursor def = query(RecursiveTaskOM.CONTENT_URI, null);
        def.moveToFirst();
        assertEquals(Utils.REPEAT_WEEKLY, def.getInt(def.getColumnIndex("recursive_type")));
        assertEquals(Utils.REMINDER_BEFORE_ONE_DAY, def.getInt(def.getColumnIndex("reminder_date")));
        long due = def.getLong(def.getColumnIndex("task_date"));
        def.close();
        Cursor tasks = query(TaskOM.CONTENT_URI, null);
        // A weekly series starting 14 days ago yields tasks on days -14, -7 and 0, so position p
        // is due + 7·p days, and each reminder falls one day before its task.
        assertEquals(3, tasks.getCount());
        while (tasks.moveToNext()) {
            long date = tasks.getLong(tasks.getColumnIndex("task_date"));
            assertEquals(due + 7 * DAY * tasks.getPosition(), date);
            assertEquals(date - DAY, tasks.getLong(tasks.getColumnIndex("reminder_date")));
        }
        tasks.close();

        // The list reloads on resume and shows the one definition, not its three tasks.
        resume(controller);
        assertEquals(Collections.singletonList("Rent"), listTitles(list));
        tapRow(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Edit
        art = startNext(list, AddRecursiveTask.class);
        assertEquals("Rent", ((EditText) art.findViewById(R.id.task_title)).getText().toString());
        assertEquals(art.getString(R.string.repeat_weekly), text(art, R.id.repeat));
        assertEquals(art.getString(R.string.remind_before_one_day), text(art, R.id.reminder));
        ((EditText) art.findViewById(R.id.task_title)).setText("Rent due");
        save(art);
        resume(controller);
        assertEquals(Collections.singletonList("Rent due"), listTitles(list));

        tapRow(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Delete
        assertEquals(list.getString(R.string.recursive_delete_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The negative button keeps the series; the positive button then deletes it together with
        // all of its tasks.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, listTitles(list).size());
        tapRow(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.emptyList(), listTitles(list));
        assertEquals(0, count(TaskOM.CONTENT_URI, null));
    }

    @Test
    public void seriesWithoutEndDateSavesRepeatsAndSavesAgain() {
        ActivityController<RecursiveList> controller = openList();
        RecursiveList list = controller.get();
        list.findViewById(R.id.fab).performClick();
        AddRecursiveTask art = startNext(list, AddRecursiveTask.class);
        ((EditText) art.findViewById(R.id.task_title)).setText("Gym");
        pickItem(art, R.id.repeat_layout, 1);      // weekly
        pickDate(art, R.id.date_layout, -14);
        save(art);
        assertTrue(art.isFinishing());
        // Without an end date the series still yields the three occurrences up to today.
        assertEquals(3, count(TaskOM.CONTENT_URI, null));

        resume(controller);
        tapRow(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Edit
        art = startNext(list, AddRecursiveTask.class);
        // Reopening shows no_end_date, and saving again unchanged must succeed.
        assertEquals(art.getString(R.string.no_end_date), text(art, R.id.end_date));
        save(art);
        assertTrue(art.isFinishing());
    }

    @Test
    public void pickersLeaveOutDeletedTopLevelRowsAndPriceRefusesANonNumber() {
        TestSupport.addDeletedTopLevelProjectAndLabel();
        RecursiveList list = openList().get();
        list.findViewById(R.id.fab).performClick();
        AddRecursiveTask art = startNext(list, AddRecursiveTask.class);
        for (int row : new int[]{R.id.project_layout, R.id.label_layout}) {
            List<String> names = TestSupport.pickerNames(art.findViewById(row));
            // Each picker must list something, and must leave out the deleted rows named "Gone".
            assertFalse(names.toString(), names.isEmpty() || names.contains("Gone"));
        }
        TestSupport.assertPriceDialogRefusesANonNumber(art);
    }

    @Test
    public void occurrencesAtStartFollowTheDefinitionAndStopAtItsEnd() {
        // day(offset, hour) gives a time on the day offset days from today; here the start is
        // 09:00, 14 days back.
        long start = day(-14, 9);
        // Bills' next date is start + 7 days, and its end is yesterday at 23:59, so of start + 7
        // and start + 14 (today), only start + 7 comes before the end.
        long bills = addDefinition("Bills", start, start + 7 * DAY, day(-1, 23) + 59 * 60000,
                Utils.REMINDER_BEFORE_ONE_DAY, "label_id", 2, "priority_id", 3, "is_starred", 1, "description", "gas");
        // Water ends in 30 days, so both start + 7 and today are generated.
        long water = addDefinition("Water", start, start + 7 * DAY, day(30, 23),
                Utils.REMINDER_BEFORE_NO_REMINDER);

        startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        // Bills ends yesterday: only the occurrence of a week ago, not today's
        Cursor c = query(TaskOM.CONTENT_URI, "recursive_id = " + bills);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(start + 7 * DAY, c.getLong(c.getColumnIndex("task_date")));
        // The reminder is the occurrence date minus one day, from REMINDER_BEFORE_ONE_DAY.
        assertEquals(start + 6 * DAY, c.getLong(c.getColumnIndex("reminder_date")));
        // Each occurrence copies title, description, label, priority and star from its definition.
        assertEquals(Arrays.asList("Bills", "gas", "2", "3", "1"), Arrays.asList(c.getString(c.getColumnIndex("title")),
                c.getString(c.getColumnIndex("description")), c.getString(c.getColumnIndex("label_id")),
                c.getString(c.getColumnIndex("priority_id")), c.getString(c.getColumnIndex("is_starred"))));
        c.close();
        // Water goes on to today, with no reminder
        c = query(TaskOM.CONTENT_URI, "recursive_id = " + water);
        assertEquals(2, c.getCount());
        while (c.moveToNext()) assertEquals(0, c.getLong(c.getColumnIndex("reminder_date")));
        c.close();
        // a second start adds nothing more
        startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        // One Bills task plus two Water tasks make 3; the second start adds nothing.
        assertEquals(3, count(TaskOM.CONTENT_URI, null));
    }

    @Test
    public void makeTemplateCopiesTheRecurringDefinition() {
        // The unrelated task takes _id 1 in the tasks table, and the definition also gets _id 1 in
        // its own table, so the template must be built from the definition and not from a task
        // with that id.
        addTask("Unrelated task", "quantity", "", "loc_lat", "");
        long id = addDefinition("Gym", day(0, 7), day(7, 7), day(60, 23), Utils.REMINDER_BEFORE_TWO_DAYS,
                "description", "legs", "is_starred", 1, "quantity", "");
        assertEquals(1, id);   // the same _id as the unrelated task
        RecursiveList list = openList().get();
        tapRow(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddRecursiveTask art = startNext(list, AddRecursiveTask.class);
        shadowOf(art).clickMenuItem(R.id.menu_make_template);
        AddTemplate template = startNext(art, AddTemplate.class);
        assertEquals("Gym", ((EditText) template.findViewById(R.id.task_title)).getText().toString());
        assertEquals("legs", ((EditText) template.findViewById(R.id.task_desc)).getText().toString());
        // The template shows no_reminder even though the definition reminds two days before.
        assertEquals(template.getString(R.string.no_reminder), text(template, R.id.reminder));
        template.findViewById(R.id.fab).performClick();
        Cursor c = query(TemplateOM.CONTENT_URI, null);
        c.moveToFirst();
        assertEquals("Gym", c.getString(c.getColumnIndex("title")));
        assertEquals(1, c.getInt(c.getColumnIndex("is_starred")));
        assertEquals(0, c.getLong(c.getColumnIndex("reminder_date")));
        c.close();
    }

    /**
     * Reaches RecursiveList through Home's menu, checks the intent, and builds the list from that
     * intent so the returned controller can pause and resume it.
     */
    private static ActivityController<RecursiveList> openList() {
        Home home = startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        shadowOf(home).clickMenuItem(R.id.action_recurrent);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RecursiveList.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RecursiveList.class, next).setup();
    }

    /**
     * Every definition repeats weekly; more holds column and value pairs, each value stored as a
     * string, and the new id comes from the last path segment of the inserted Uri.
     */
    private static long addDefinition(String title, long start, long next, long end, int reminder, Object... more) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("task_date", start);
        v.put("next_date", next);
        v.put("rend_date", end);
        v.put("recursive_type", Utils.REPEAT_WEEKLY);
        v.put("reminder_date", reminder);
        v.put("loc_lat", "");
        // more must have an even length, since each column name is read together with the value
        // after it.
        for (int i = 0; i < more.length; i += 2) v.put((String) more[i], String.valueOf(more[i + 1]));
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(RecursiveTaskOM.CONTENT_URI, v);
        return Long.parseLong(uri.getLastPathSegment());
    }

    private static Cursor query(Uri uri, String where) {
        // The same live-row filter and task_date order are applied to every table queried here,
        // including definitions and templates.
        String live = "( is_mark_deleted IS NULL OR is_mark_deleted != " + Utils.IS_DELETED + " )";
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, where == null ? live : live + " AND " + where, null, "task_date ASC");
    }

    private static int count(Uri uri, String where) {
        Cursor c = query(uri, where);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Runs the list through onPause and onResume so that it re-reads its data.
     */
    private static void resume(ActivityController<?> c) {
        c.pause().resume();
    }

    /**
     * Fails unless the latest alert is still showing, then presses the button and idles so that
     * its result is applied.
     */
    private static void confirm(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void save(Activity a) {
        // Save is the fab; idling afterwards lets any refusal message appear before the caller
        // checks it.
        a.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int message) {
        // Unlike the label tests, this reads the window without idling first, so it relies on the
        // caller having idled.
        return texts(a.getWindow().getDecorView()).contains(a.getString(message));
    }

    private static void pickItem(Activity a, int row, int item) {
        a.findViewById(row).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void pickDate(Activity a, int row, int dayOffset) {
        // Sets the dialog's picker to the day dayOffset days from today and presses OK; the hour
        // 10 only serves to build the date, since only year, month and day are used.
        a.findViewById(row).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        DateSerializer ds = new DateSerializer(day(dayOffset, 10));
        ((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(ds.getYear(), ds.getMonth(), ds.getDay());
        d.findViewById(R.id.ok).performClick();
    }
}
