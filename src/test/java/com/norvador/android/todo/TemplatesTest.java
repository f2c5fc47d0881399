/*
 * Robolectric tests for templates: creating, editing and deleting them in TemplatesList through
 * AddTemplate, filling AddTask and AddRecursiveTask from a chosen template, and turning a task
 * into a template. Each step reaches the next screen by reading the intent the previous activity
 * started and building the target from it, through next or TestSupport.startNext, so the flow
 * follows the app's own navigation. Results are checked in the rendered list, in editor fields, or
 * by querying TemplateOM's provider directly.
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
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norvador.android.todo.add.AddRecursiveTask;
import com.norvador.android.todo.add.AddTask;
import com.norvador.android.todo.add.AddTemplate;
import com.norvador.android.todo.db.TemplateOM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

/** Templates: TemplatesList, AddTemplate, picking a template into the editors, making one from a task. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    @Test
    public void templatesListAddsEditsAndDeletes() {
        Home home = home();
        shadowOf(home).clickMenuItem(R.id.action_templates);
        // The controller is kept because the list reloads only when it is paused and resumed after
        // each editor save.
        ActivityController<TemplatesList> controller = next(home, TemplatesList.class);
        TemplatesList list = controller.get();
        list.findViewById(R.id.fab).performClick();
        AddTemplate add = startNext(list, AddTemplate.class);
        save(add);
        // Saving with no title shows no_task_title and leaves the editor open; with a title the
        // editor finishes.
        assertTrue(texts(add.getWindow().getDecorView()).contains(add.getString(R.string.no_task_title)));
        title(add).setText("Weekly report");
        save(add);
        assertTrue(add.isFinishing());
        controller.pause().resume();
        assertEquals(Collections.singletonList("Weekly report"), listTitles(list));

        tapRow(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Edit
        AddTemplate edit = startNext(list, AddTemplate.class);
        assertEquals("Weekly report", title(edit).getText().toString());
        title(edit).setText("Monthly report");
        save(edit);
        controller.pause().resume();
        assertEquals(Collections.singletonList("Monthly report"), listTitles(list));

        tapRow(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Delete
        // Delete takes effect at once, without a pause and resume.
        assertEquals(Collections.emptyList(), listTitles(list));
    }

    @Test
    public void pickersLeaveOutDeletedTopLevelRowsAndPriceRefusesANonNumber() {
        TestSupport.addDeletedTopLevelProjectAndLabel();
        Home home = home();
        shadowOf(home).clickMenuItem(R.id.action_templates);
        TemplatesList list = next(home, TemplatesList.class).get();
        list.findViewById(R.id.fab).performClick();
        AddTemplate add = startNext(list, AddTemplate.class);
        // Both pickers must offer something and never the name Gone; the price dialog is then
        // checked to refuse non-numeric input.
        for (int row : new int[]{R.id.project_layout, R.id.label_layout}) {
            List<String> names = TestSupport.pickerNames(add.findViewById(row));
            assertFalse(names.toString(), names.isEmpty() || names.contains("Gone"));
        }
        TestSupport.assertPriceDialogRefusesANonNumber(add);
    }

    @Test
    public void pickingATemplateFillsTheTaskAndTheRecurringForm() {
        ContentValues v = new ContentValues();
        v.put("title", "Standup");
        v.put("description", "daily sync");
        v.put("is_starred", 1);
        // Empty location and quantity strings go into the template row as they are, and picking it
        // must still work.
        v.put("loc_lat", "");
        v.put("quantity", "");
        RuntimeEnvironment.getApplication().getContentResolver().insert(TemplateOM.CONTENT_URI, v);

        Home home = home();
        home.findViewById(R.id.fab).performClick();
        AddTask task = startNext(home, AddTask.class);
        pickTemplate(task);
        assertEquals("Standup", title(task).getText().toString());
        assertEquals("daily sync", ((EditText) task.findViewById(R.id.task_desc)).getText().toString());
        // The starred field shows the yes string, carried over from is_starred 1.
        assertEquals(task.getString(R.string.yes), ((TextView) task.findViewById(R.id.starred)).getText().toString());

        // The same template is then applied to a new recurring task, and its title and starred are
        // checked there.
        shadowOf(home).clickMenuItem(R.id.action_recurrent);
        RecursiveList recurring = next(home, RecursiveList.class).get();
        recurring.findViewById(R.id.fab).performClick();
        AddRecursiveTask art = startNext(recurring, AddRecursiveTask.class);
        pickTemplate(art);
        assertEquals("Standup", title(art).getText().toString());
        assertEquals(art.getString(R.string.yes), ((TextView) art.findViewById(R.id.starred)).getText().toString());
    }

    @Test
    public void makeTemplateFromATask() {
        addTask("Pay bills", "task_date", day(0, 10), "description", "water", "quantity", "", "loc_lat", "");
        Home home = home();
        tapRow(home, 0);
        // The task isn't completed, so its options start with Mark completed and Edit is item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Edit
        AddTask task = startNext(home, AddTask.class);
        // Make template opens AddTemplate filled from the task being edited.
        shadowOf(task).clickMenuItem(R.id.menu_make_template);
        AddTemplate template = startNext(task, AddTemplate.class);
        assertEquals("Pay bills", title(template).getText().toString());
        save(template);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(TemplateOM.CONTENT_URI, null, null, null, null);
        // Exactly one template row exists, so saving created one, and it keeps the task's
        // description and date.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("water", c.getString(c.getColumnIndex("description")));
        assertEquals(day(0, 10), c.getLong(c.getColumnIndex("task_date")));
        c.close();
    }

    /** Opens the template picker from an editor's menu, picks the first row and hands the result back. */
    private static void pickTemplate(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.menu_templates);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // The picker is started for a result; building TemplatesList from a copy of that request
        // intent gives it the same extras as a real launch.
        TemplatesList picker = Robolectric.buildActivity(TemplatesList.class, new Intent(request.intent)).setup().get();
        tapRow(picker, 0);
        assertTrue(picker.isFinishing());
        // Tapping a row in pick mode finishes the picker at once; its result code and intent are
        // then handed to the editor with receiveResult, as onActivityResult would receive them.
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static Home home() {
        // Home is whatever MainActivity starts on launch.
        return startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class check fails the test if a different screen was started.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static EditText title(Activity a) {
        // AddTask, AddRecursiveTask and AddTemplate all use R.id.task_title, so one helper serves
        // each of them.
        return a.findViewById(R.id.task_title);
    }

    private static void save(Activity a) {
        a.findViewById(R.id.fab).performClick();
        // Idling lets the save's posted work, such as the no-title message or the editor
        // finishing, run before the checks that follow.
        ShadowLooper.idleMainLooper();
    }
}
