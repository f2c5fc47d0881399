/*
 * Robolectric tests of the AddTask editor, driven through its row click handlers and the dialogs
 * they open, with results checked in the row stored through the content resolver. openHome builds
 * MainActivity and then Home from the intent it started; edit opens a task from Home's list
 * through option 1 of the row dialog. Other tests reopen saved tasks, edit an occurrence of a
 * recurring series, add, change and delete comments, and use the options menu to share, make the
 * task recurring or a template, load a template and delete. click idles the main looper after each
 * click, so a dialog shown through posted work is already there when ShadowDialog.getLatestDialog
 * is read.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.addTask;
import static com.norvador.android.todo.TestSupport.day;
import static com.norvador.android.todo.TestSupport.listTitles;
import static com.norvador.android.todo.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norvador.android.todo.adapter.SlideMenuListItemOM;
import com.norvador.android.todo.add.AddRecursiveTask;
import com.norvador.android.todo.add.AddTask;
import com.norvador.android.todo.add.AddTemplate;
import com.norvador.android.todo.db.ContactOM;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.ProjectOM;
import com.norvador.android.todo.db.RecursiveTaskOM;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.db.TemplateOM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** The task editor (AddTask): its pickers, saving, comments and menu. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditorTest {
    /**
     * The application whose content resolver, alarm service and broadcasts the tests inspect.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void newTaskTakesEachPickerAndSaves() {
        // Two past "Pay rent" tasks and Trip tomorrow. The parent picker then offers two entries,
        // and its second (index 1) is Trip, as the saved parent_task_id shows.
        addTask("Pay rent", "task_date", day(-2, 9));
        addTask("Pay rent", "task_date", day(-1, 9));
        long trip = addTask("Trip", "task_date", day(1, 9));
        Home home = openHome().get();
        home.findViewById(R.id.fab).performClick();
        AddTask ed = TestSupport.startNext(home, AddTask.class);
        // Saving without a title shows the no-title message and keeps the editor open.
        click(ed, R.id.fab);
        assertTrue(texts(ed.getWindow().getDecorView()).contains(ed.getString(R.string.no_task_title)));
        assertFalse(ed.isFinishing());

        click(ed, R.id.icon_layout);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview)).performItemClick(null, 2, 0);
        click(ed, R.id.status_layout);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The first entry of each picker is taken, and its id is kept to compare with the saved
        // column.
        long project = pick(ed, R.id.project_layout);
        long label = pick(ed, R.id.label_layout);
        long priority = pick(ed, R.id.priority_layout);
        // Pressing OK on the date dialog without changes still sets a task_date greater than 0.
        click(ed, R.id.date_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        click(ed, R.id.parent_layout);
        ListView parents = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(2, parents.getAdapter().getCount());
        parents.performItemClick(parents.getAdapter().getView(1, null, parents), 1, 0);
        DateSerializer tomorrow = new DateSerializer(day(1, 0));
        setDateTime(ed, R.id.reminder_layout, tomorrow.getYear(), tomorrow.getMonth(), tomorrow.getDay(), 9, 0);
        // Contact flow: confirm, choose the first way of adding, then type a name in the contact
        // dialog. The name is shown in the row and a contact id is saved.
        click(ed, R.id.contact_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog contact = ShadowDialog.getLatestDialog();
        ((EditText) contact.findViewById(R.id.name)).setText("Ann");
        contact.findViewById(R.id.ok).performClick();
        click(ed, R.id.starred_layout);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Amount and quantity are shown as "Amount: 12.5, Qty: 3".
        click(ed, R.id.price_layout);
        Dialog price = ShadowDialog.getLatestDialog();
        ((EditText) price.findViewById(R.id.amount)).setText("12.5");
        ((EditText) price.findViewById(R.id.quantity)).setText("3");
        price.findViewById(R.id.ok).performClick();
        // With no attachments, the attachment dialog shows its empty message, and Close dismisses
        // it.
        click(ed, R.id.images_layout);
        Dialog attachment = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, attachment.findViewById(R.id.no_attachment).getVisibility());
        attachment.findViewById(R.id.close).performClick();
        assertFalse(attachment.isShowing());
        assertEquals("Ann", text(ed, R.id.contact));
        assertEquals("Amount: 12.5, Qty: 3", text(ed, R.id.price));

        ((EditText) ed.findViewById(R.id.task_title)).setText(" pack ");
        click(ed, R.id.fab);
        assertTrue(ed.isFinishing());
        ContentValues row = row("pack");
        assertEquals(Utils.getCategriesIcon()[2], row.getAsString("icon"));
        assertEquals(1, (int) row.getAsInteger("status"));
        assertEquals(project, (long) row.getAsLong("project_id"));
        assertEquals(label, (long) row.getAsLong("label_id"));
        assertEquals(priority, (long) row.getAsLong("priority_id"));
        assertTrue(row.getAsLong("task_date") > 0);
        assertEquals(trip, (long) row.getAsLong("parent_task_id"));
        assertEquals(day(1, 9), (long) row.getAsLong("reminder_date"));
        assertTrue(row.getAsLong("contact_id") > 0);
        assertEquals(1, (int) row.getAsInteger("is_starred"));
        assertEquals("3", row.getAsString("quantity"));
        // Saving must also schedule an alarm for the reminder and send a widget update broadcast.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        boolean refreshed = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            refreshed |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction());
        assertTrue(refreshed);
    }

    @Test
    public void pickersLeaveOutDeletedTopLevelRowsAndPriceRefusesANonNumber() {
        // TestSupport adds a deleted top-level project and a deleted top-level label named "Gone".
        // The pickers must still list entries, but never those two.
        TestSupport.addDeletedTopLevelProjectAndLabel();
        Home home = openHome().get();
        home.findViewById(R.id.fab).performClick();
        AddTask ed = TestSupport.startNext(home, AddTask.class);
        for (int row : new int[]{R.id.project_layout, R.id.label_layout}) {
            List<String> names = TestSupport.pickerNames(ed.findViewById(row));
            assertFalse(names.toString(), names.isEmpty() || names.contains("Gone"));
        }
        TestSupport.assertPriceDialogRefusesANonNumber(ed);
    }

    @Test
    public void editShowsTheStoredTaskAndSavesChanges() {
        ActivityController<Home> home = openHome();
        home.get().findViewById(R.id.fab).performClick();
        AddTask ed = TestSupport.startNext(home.get(), AddTask.class);
        ((EditText) ed.findViewById(R.id.task_title)).setText("late");
        // Sets today at 00:05, which the row shows in 12-hour form as "at 12:05 AM".
        DateSerializer now = new DateSerializer();
        setDateTime(ed, R.id.date_layout, now.getYear(), now.getMonth(), now.getDay(), 0, 5);
        assertTrue(text(ed, R.id.date), text(ed, R.id.date).endsWith(" at 12:05 AM"));
        click(ed, R.id.fab);
        // Pausing and resuming Home reloads its list so the new task can be tapped.
        home.pause().resume();

        ed = edit(home.get(), "late");
        assertEquals("late", text(ed, R.id.task_title));
        assertTrue(text(ed, R.id.date).endsWith(" at 12:05 AM"));
        // With no amount, the price row shows the no-price text.
        assertEquals(ed.getString(R.string.no_price), text(ed, R.id.price));
        // DateSerializer months count from 0, so 1 is added to build the "-MM-" part of the
        // last-edit date.
        String month = String.format("-%02d-", now.getMonth() + 1);
        assertTrue(text(ed, R.id.last_edit_date), text(ed, R.id.last_edit_date).contains(month));
        ((EditText) ed.findViewById(R.id.task_title)).setText("later");
        click(ed, R.id.fab);
        home.pause().resume();
        // Saving the edit must update the same row: the list holds only "later", not both titles.
        assertEquals(Arrays.asList("later"), listTitles(home.get()));
    }

    @Test
    public void recurringOccurrenceKeepsProjectPriceAndIcon() {
        // The first stored project is read first, so its name can be compared with the
        // occurrence's project row.
        Cursor p = app.getContentResolver().query(ProjectOM.CONTENT_URI, null, null, null, null);
        p.moveToFirst();
        long project = p.getLong(p.getColumnIndex("_id"));
        String projectName = p.getString(p.getColumnIndex("name"));
        p.close();
        ContentValues v = new ContentValues();
        v.put("title", "rent");
        v.put("project_id", project);
        v.put("icon", "icon_book");
        v.put("amount", "2.5");
        v.put("quantity", "3");
        v.put("loc_lat", "");
        // A daily series that started yesterday at 7:00 and continues today at 7:00, so Home lists
        // an occurrence titled "rent".
        v.put("reminder_date", Utils.REMINDER_BEFORE_SAME_DAY);
        v.put("recursive_type", Utils.REPEAT_DAILY);
        v.put("task_date", day(-1, 7));
        v.put("next_date", day(0, 7));
        v.put("rend_date", day(30, 7));
        app.getContentResolver().insert(RecursiveTaskOM.CONTENT_URI, v);

        AddTask ed = edit(openHome().get(), "rent");
        assertEquals("Amount: 2.5, Qty: 3", text(ed, R.id.price));
        assertEquals(projectName, text(ed, R.id.project));
        // The stored icon "icon_book" is shown as "book".
        assertEquals("book", text(ed, R.id.icon_text));
    }

    @Test
    public void commentsAreAddedEditedDeletedAndCounted() {
        // Empty location and quantity are stored so the editor opens on a task with no location or
        // price.
        addTask("t", "task_date", day(0, 10), "loc_lat", "", "quantity", "");
        AddTask ed = edit(openHome().get(), "t");
        assertEquals(ed.getString(R.string.no_comments), text(ed, R.id.comments));
        click(ed, R.id.comments_layout);
        // Adding a comment goes through a confirm button and then a text dialog; the comments row
        // then counts "1 Comment".
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.comment)).setText("first");
        add.findViewById(R.id.ok).performClick();
        assertEquals("1 Comment", text(ed, R.id.comments));

        View row = commentRow();
        assertEquals("first", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Each comment row in the list dialog has edit and delete buttons of its own.
        row.findViewById(R.id.edit).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.comment)).setText("second");
        change.findViewById(R.id.ok).performClick();
        assertEquals("second", ((TextView) commentRow().findViewById(R.id.title)).getText().toString());
        commentRow().findViewById(R.id.delete).performClick();
        // After the delete, the latest dialog's list is empty and the row falls back to the
        // no-comments text.
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(ed.getString(R.string.no_comments), text(ed, R.id.comments));
    }

    @Test
    public void menuSharesCopiesLoadsATemplateAndDeletes() {
        ContentValues v = new ContentValues();
        v.put("fname", "Ann");
        // The new contact's id is the last path segment of the URI returned by insert.
        long ann = Long.parseLong(app.getContentResolver().insert(ContactOM.CONTENT_URI, v).getLastPathSegment());
        long t = addTask("t", "task_date", day(0, 10), "loc_lat", "", "quantity", "", "contact_id", ann, "is_starred", 1);
        long gone = addTask("gone", "parent_task_id", t);
        app.getContentResolver().delete(ContentUris.withAppendedId(TaskOM.CONTENT_URI, gone), null, null);
        v = new ContentValues();
        v.put("title", "tpl");
        v.put("loc_lat", "");
        v.put("quantity", "");
        app.getContentResolver().insert(TemplateOM.CONTENT_URI, v);
        // The task-fields preference is set to an explicit list before the editor opens. With it,
        // the shared text below has contact and starred lines but no location or price line.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_task_fields), "1,2,3,4,5,6,7,8").apply();
        AddTask ed = edit(openHome().get(), "t");

        shadowOf(ed).clickMenuItem(R.id.menu_share);
        // Share is started through a chooser; the text to share is in its EXTRA_INTENT.
        Intent send = shadowOf(ed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("\nContact : Ann") && shared.contains("\nStarred : Yes"));
        assertFalse(shared, shared.contains("Location") || shared.contains("Price"));

        // Making the task recurring and making it a template each open their editor already filled
        // with this task's title.
        shadowOf(ed).clickMenuItem(R.id.menu_make_recurrent);
        assertEquals("t", text(TestSupport.startNext(ed, AddRecursiveTask.class), R.id.task_title));
        shadowOf(ed).clickMenuItem(R.id.menu_make_template);
        assertEquals("t", text(TestSupport.startNext(ed, AddTemplate.class), R.id.task_title));

        shadowOf(ed).clickMenuItem(R.id.menu_templates);
        // Templates are picked through an activity started for a result. The list is built from a
        // copy of that intent, and its result is sent back to the editor with receiveResult.
        ShadowActivity.IntentForResult pickTemplate = shadowOf(ed).getNextStartedActivityForResult();
        TemplatesList templates = Robolectric.buildActivity(TemplatesList.class, new Intent(pickTemplate.intent)).setup().get();
        TaskListTest.tap(templates.findViewById(R.id.expandable_list), "tpl");
        assertTrue(templates.isFinishing());
        shadowOf(ed).receiveResult(pickTemplate.intent, shadowOf(templates).getResultCode(), shadowOf(templates).getResultIntent());
        assertEquals("tpl", text(ed, R.id.task_title));

        shadowOf(ed).clickMenuItem(R.id.menu_delete);
        assertTrue(ed.isFinishing());
        // Delete finishes the editor and only marks the row as deleted, so the row can still be
        // found with is_mark_deleted set.
        Cursor c = app.getContentResolver().query(TaskOM.CONTENT_URI, null, "_id = " + t + " AND is_mark_deleted = " + Utils.IS_DELETED, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void newTemplateIsStoredWithoutAmount() {
        Home home = openHome().get();
        shadowOf(home).clickMenuItem(R.id.action_templates);
        TemplatesList templates = TestSupport.startNext(home, TemplatesList.class);
        templates.findViewById(R.id.fab).performClick();
        AddTemplate template = TestSupport.startNext(templates, AddTemplate.class);
        ((EditText) template.findViewById(R.id.task_title)).setText("tp");
        template.findViewById(R.id.fab).performClick();
        Cursor c = app.getContentResolver().query(TemplateOM.CONTENT_URI, null, "title = 'tp'", null, null);
        assertTrue(c.moveToFirst());
        // A template saved without an amount stores -1 in the amount column.
        assertEquals(-1, c.getDouble(c.getColumnIndex("amount")), 0);
        c.close();
    }

    private static View commentRow() {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The comments dialog must hold exactly one row. Its view is built straight from the
        // adapter, since nothing lays out the list.
        assertEquals(1, list.getAdapter().getCount());
        return list.getAdapter().getView(0, null, list);
    }

    /** Opens a not completed task of Home's list in the editor, as the row's "Edit" option does. */
    private static AddTask edit(Home home, String title) {
        TaskListTest.tap(home.findViewById(R.id.expandable_list), title);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return TestSupport.startNext(home, AddTask.class);
    }

    private ActivityController<Home> openHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home is built from the intent MainActivity started, then the looper is idled so the work
        // Home posts during setup is done.
        ActivityController<Home> c = Robolectric.buildActivity(Home.class, shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    private static void click(AddTask ed, int id) {
        ed.findViewById(id).performClick();
        // Idling runs what the click posted, including dialogs shown later, before the caller
        // reads ShadowDialog.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity ed, int id) {
        return ((TextView) ed.findViewById(id)).getText().toString();
    }

    /** Opens a picker of projects, labels or priorities and taps its first entry; returns its id. */
    private static long pick(AddTask ed, int row) {
        click(ed, row);
        ExpandableListView list = ShadowDialog.getLatestDialog().findViewById(R.id.expandable_list);
        // The first group of the expandable list is the picked entry; its item id is what the
        // editor saves.
        SlideMenuListItemOM first = (SlideMenuListItemOM) list.getExpandableListAdapter().getGroup(0);
        TaskListTest.tap(list, first.getName());
        return first.getItemId();
    }

    /** Opens a date-and-time dialog from a row, sets it and presses OK. */
    private static void setDateTime(AddTask ed, int row, int year, int month, int dayOfMonth, int hour, int minute) {
        click(ed, row);
        Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(year, month, dayOfMonth);
        ((TimePicker) d.findViewById(R.id.timePicker1)).setHour(hour);
        ((TimePicker) d.findViewById(R.id.timePicker1)).setMinute(minute);
        d.findViewById(R.id.ok).performClick();
    }

    private ContentValues row(String title) {
        Cursor c = app.getContentResolver().query(TaskOM.CONTENT_URI, null, "title = ?", new String[]{title}, null);
        assertTrue(c.moveToFirst());
        ContentValues v = new ContentValues();
        // Copies every column of the first matching row, so the test can check many fields from a
        // single query.
        DatabaseUtils.cursorRowToContentValues(c, v);
        c.close();
        return v;
    }
}
