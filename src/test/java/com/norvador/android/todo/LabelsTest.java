/*
 * Exercises the Manage Labels, Manage Projects and Manage Priority screens and the AddLabel,
 * AddProject and AddPriority editors under Robolectric, and checks the stored rows through the
 * content resolver. Most tests seed rows with add, open a screen with manage or editor, act on
 * views and dialogs, and then read single columns or SQL expressions back with value. Deletion is
 * soft, so the tests check is_deleted instead of expecting rows to disappear. Several helpers idle
 * the main looper before they read a dialog or the screen text, so that queued UI work has already
 * run.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.clickRow;
import static com.norvador.android.todo.TestSupport.menu;
import static com.norvador.android.todo.TestSupport.clickText;
import static com.norvador.android.todo.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.norvador.android.todo.add.AddLabel;
import com.norvador.android.todo.add.AddPriority;
import com.norvador.android.todo.add.AddProject;
import com.norvador.android.todo.db.LabelOM;
import com.norvador.android.todo.db.PriorityOM;
import com.norvador.android.todo.db.ProjectOM;
import com.norvador.android.todo.db.TaskOM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Labels, projects and priorities: their Manage screens in Home's drawer and their editors. */
@RunWith(RobolectricTestRunner.class)
public class LabelsTest {
    /**
     * add tells labels from projects by comparing the Uri reference with LABELS, so callers must
     * pass these constants and not an equal Uri built elsewhere.
     */
    private static final Uri LABELS = LabelOM.CONTENT_URI, PROJECTS = ProjectOM.CONTENT_URI;

    @Test
    public void manageLabelsShowsTopLevelLabelsWithChildrenAndTheirOptions() {
        // The "Aa" and "Ab" prefixes sort these rows ahead of seeded labels such as Books, which
        // is why the parent is group 0 below.
        long parent = add(LABELS, "Aa parent", 0);
        long child = add(LABELS, "Ab child", parent);
        // TestSupport adds a soft-deleted top-level project and label; the check on "Gone" below
        // makes sure the deleted label stays hidden.
        TestSupport.addDeletedTopLevelProjectAndLabel();
        Home home = manage("Labels", "Manage Labels");
        ExpandableListView list = home.findViewById(R.id.expandable_list);
        // The child is read from the adapter at group 0, child 0, because the collapsed list shows
        // only top-level rows, as the next check confirms.
        assertEquals("Ab child", texts(list.getExpandableListAdapter().getChildView(0, 0, true, null, list)).get(0));
        assertFalse(texts(list).contains("Ab child"));
        assertFalse(texts(list).contains("Gone"));

        // options taps the row again for every choice, so each pick starts from a newly opened
        // dialog.
        assertEquals("[Edit, View tasks, Delete]", Arrays.toString(options(list, "Aa parent").getItems()));
        options(list, "Aa parent").clickOnItem(0);
        // next fails unless the started intent targets the expected class, and it consumes that
        // intent so the following pick can be checked on its own.
        assertEquals("" + parent, next(home, AddLabel.class).getStringExtra("_id"));
        options(list, "Aa parent").clickOnItem(1);
        assertEquals("label_id = " + parent, next(home, ViewTasks.class).getStringExtra("where"));
        options(list, "Aa parent").clickOnItem(2);
        ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[Delete only this, Delete with subtasks]", Arrays.toString(prompt.getItems()));
        // Item 1 deletes the parent together with its child, so both rows read 1 in is_deleted.
        prompt.clickOnItem(1);
        assertEquals("1 1", value(LABELS, parent, "is_deleted") + " " + value(LABELS, child, "is_deleted"));
        // The list changes only after the main looper runs; a seeded top-level label such as Books
        // must still be listed afterwards.
        ShadowLooper.idleMainLooper();
        assertFalse(texts(list).contains("Aa parent"));
        assertTrue(texts(list).contains("Books"));
    }

    @Test
    public void homeButtonAddsLabelWithPaletteColourParentAndDescription() {
        long parent = add(LABELS, "Aa parent", 0);
        Home home = manage("Labels", "Manage Labels");
        // The fab starts AddLabel, and startNext builds the activity from that started intent.
        home.findViewById(R.id.fab).performClick();
        AddLabel add = TestSupport.startNext(home, AddLabel.class);
        ((EditText) add.findViewById(R.id.name)).setText("Errands");
        ((EditText) add.findViewById(R.id.description)).setText("out and about");
        // Colour and parent are each chosen from a list dialog by the text of a row.
        add.findViewById(R.id.color_name).performClick();
        clickRow(dialogList(), "Red");
        add.findViewById(R.id.parent).performClick();
        clickRow(dialogList(), "Aa parent");
        menu(add, R.id.menu_save);
        assertTrue(add.isFinishing());
        // The three values are read as one SQL-concatenated string in the order colour, parent id,
        // description, so a mismatch in any of them fails this one comparison.
        assertEquals(Color.parseColor("#F44336") + " " + parent + " out and about",
                value(LABELS, "name = 'Errands'", "color || ' ' || parent_label_id || ' ' || description"));
    }

    @Test
    public void labelEditorWantsAUniqueNameAndKeepsACustomColour() {
        add(LABELS, "Aa taken", 0);
        long id = add(LABELS, "Ab mine", 0);
        AddLabel edit = editor(AddLabel.class, id);
        EditText name = edit.findViewById(R.id.name);
        assertEquals("Ab mine", name.getText().toString());
        // A name made only of whitespace counts as empty.
        name.setText("  ");
        menu(edit, R.id.menu_save);
        assertTrue(shown(edit).contains(edit.getString(R.string.label_name_empty)));
        // Uniqueness ignores case: "AA TAKEN" clashes with "Aa taken".
        name.setText("AA TAKEN");
        menu(edit, R.id.menu_save);
        assertTrue(shown(edit).contains(edit.getString(R.string.label_name_exists)));
        // Neither refused save may close the editor.
        assertFalse(edit.isFinishing());

        // Keeping its own name must not count as a clash with itself.
        name.setText("Ab mine");
        customColour(edit, 0xFF123456);
        menu(edit, R.id.menu_save);
        assertTrue(edit.isFinishing());
        // The colour is stored as a signed int, and 0xFF123456 is negative, so the test compares
        // the decimal text of that negative value.
        assertEquals("" + 0xFF123456, value(LABELS, id, "color"));
        // A fresh editor on the same id shows a colour that is outside the palette as Custom.
        assertEquals("Custom", ((TextView) editor(AddLabel.class, id).findViewById(R.id.color_name)).getText().toString());
    }

    @Test
    public void parentPickerOffersOtherTopLevelLabelsOnlyToLabelsWithoutChildren() {
        long parent = add(LABELS, "Aa parent", 0);
        long child = add(LABELS, "Ab child", parent);
        // The picker of a childless top-level label offers other top-level labels, but not itself
        // and not any child label.
        AddLabel lone = editor(AddLabel.class, add(LABELS, "Ac single", 0));
        lone.findViewById(R.id.parent).performClick();
        List<String> offered = texts(dialogList());
        assertTrue(offered.contains("Aa parent"));
        assertFalse(offered.contains("Ab child") || offered.contains("Ac single"));

        // A label that has a child cannot become a child itself: tapping parent shows a message
        // instead of opening the picker.
        AddLabel withChild = editor(AddLabel.class, parent);
        withChild.findViewById(R.id.parent).performClick();
        assertTrue(shown(withChild).contains(withChild.getString(R.string.parent_cannot_be_child)));
        menu(withChild, R.id.menu_delete);
        ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The wording of the delete prompt in the editor differs from the wording of the Manage
        // screen prompt.
        assertEquals("[Delete Only Parent, Delete Child Also]", Arrays.toString(prompt.getItems()));
        // "Delete Only Parent" soft-deletes the parent and detaches the child, which stays live
        // with parent_label_id 0; ifnull covers a child whose is_deleted was never set.
        prompt.clickOnItem(0);
        assertTrue(withChild.isFinishing());
        assertEquals("1 0 0", value(LABELS, parent, "is_deleted") + " "
                + value(LABELS, child, "ifnull(is_deleted, 0)") + " " + value(LABELS, child, "parent_label_id"));
    }

    /** S13: a deleted child no longer blocks the parent picker nor asks about children on delete. */
    @Test
    public void deletedChildLabelsNoLongerCount() {
        // Books is the other top-level label that the picker must offer once the only child is
        // deleted.
        deletedChildrenNoLongerCount(LABELS, AddLabel.class, "Labels", "Manage Labels", "Books");
    }

    @Test
    public void manageProjectsAddsANestedProjectWithACustomColourAndOffersOptions() {
        long parent = add(PROJECTS, "Aa parent", 0);
        Home home = manage("Project", "Manage Projects");
        home.findViewById(R.id.fab).performClick();
        AddProject add = TestSupport.startNext(home, AddProject.class);
        ((EditText) add.findViewById(R.id.name)).setText("Garden");
        ((EditText) add.findViewById(R.id.description)).setText("spring");
        // The custom colour is set before the parent is picked, and both must survive the save.
        customColour(add, 0xFF123456);
        add.findViewById(R.id.parent).performClick();
        clickRow(dialogList(), "Aa parent");
        menu(add, R.id.menu_save);
        assertTrue(add.isFinishing());
        assertEquals(0xFF123456 + " " + parent + " spring",
                value(PROJECTS, "name = 'Garden'", "color || ' ' || parent_project_id || ' ' || description"));

        // Manage Projects reuses the expandable_list id; the AbsListView type is all that options
        // and texts need.
        AbsListView list = home.findViewById(R.id.expandable_list);
        assertEquals("[Edit, View tasks, Delete]", Arrays.toString(options(list, "Aa parent").getItems()));
        options(list, "Aa parent").clickOnItem(0);
        assertEquals("" + parent, next(home, AddProject.class).getStringExtra("_id"));
        options(list, "Aa parent").clickOnItem(1);
        assertEquals("project_id = " + parent, next(home, ViewTasks.class).getStringExtra("where"));
        options(list, "Aa parent").clickOnItem(2);
        // Item 0 deletes only the parent: Garden stays live with parent_project_id 0, and the list
        // still shows it after the refresh.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("1 0", value(PROJECTS, parent, "is_deleted") + " "
                + value(PROJECTS, "name = 'Garden'", "parent_project_id"));
        ShadowLooper.idleMainLooper();
        assertTrue(texts(list).contains("Garden"));
    }

    @Test
    public void projectEditorWantsAUniqueNameAndAsksAboutChildrenOnDelete() {
        add(PROJECTS, "Aa taken", 0);
        long parent = add(PROJECTS, "Ab parent", 0);
        long child = add(PROJECTS, "Ac child", parent);
        AddProject edit = editor(AddProject.class, parent);
        EditText name = edit.findViewById(R.id.name);
        name.setText("");
        menu(edit, R.id.menu_save);
        assertTrue(shown(edit).contains(edit.getString(R.string.project_name_empty)));
        // The project name check also ignores case.
        name.setText("aa taken");
        menu(edit, R.id.menu_save);
        assertTrue(shown(edit).contains(edit.getString(R.string.project_name_exists)));
        // This project has a child, so choosing a parent is refused.
        edit.findViewById(R.id.parent).performClick();
        assertTrue(shown(edit).contains(edit.getString(R.string.parent_cannot_be_child)));
        assertFalse(edit.isFinishing());

        menu(edit, R.id.menu_delete);
        // Item 1 of the delete prompt removes the child as well.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(edit.isFinishing());
        assertEquals("1 1", value(PROJECTS, parent, "is_deleted") + " " + value(PROJECTS, child, "is_deleted"));
    }

    /** S13 at the project sites. */
    @Test
    public void deletedChildProjectsNoLongerCount() {
        // Bills is the other top-level project that the picker must offer.
        deletedChildrenNoLongerCount(PROJECTS, AddProject.class, "Project", "Manage Projects", "Bills");
    }

    @Test
    public void managePriorityAddsAPriorityAndOffersOptions() {
        Home home = manage("Priority", "Manage Priority");
        home.findViewById(R.id.fab).performClick();
        AddPriority add = TestSupport.startNext(home, AddPriority.class);
        // Priorities have no hierarchy, so the editor hides the parent row.
        assertEquals(View.GONE, add.findViewById(R.id.parent).getVisibility());
        ((EditText) add.findViewById(R.id.name)).setText(" Someday ");
        add.findViewById(R.id.color_name).performClick();
        clickRow(dialogList(), "Red");
        menu(add, R.id.menu_save);
        assertTrue(add.isFinishing());
        assertEquals("" + Color.parseColor("#F44336"), value(PriorityOM.CONTENT_URI, "name = 'Someday'", "color"));

        // High is a seeded priority, so its id is looked up instead of being assumed.
        long high = Long.parseLong(value(PriorityOM.CONTENT_URI, "name = 'High'", "_id"));
        AbsListView list = home.findViewById(R.id.expandable_list);
        assertEquals("[Edit, View tasks, Delete]", Arrays.toString(options(list, "High").getItems()));
        options(list, "High").clickOnItem(0);
        assertEquals("" + high, next(home, AddPriority.class).getStringExtra("_id"));
        options(list, "High").clickOnItem(1);
        assertEquals("priority_id = " + high, next(home, ViewTasks.class).getStringExtra("where"));
        // Delete on a priority asks no question, so is_deleted reads 1 straight away.
        options(list, "High").clickOnItem(2);
        assertEquals("1", value(PriorityOM.CONTENT_URI, high, "is_deleted"));
        ShadowLooper.idleMainLooper();
        assertFalse(texts(list).contains("High"));
        assertTrue(texts(list).contains("Low"));
    }

    @Test
    public void priorityEditorWantsAUniqueNameKeepsACustomColourAndDeletes() {
        Uri priorities = PriorityOM.CONTENT_URI;
        long high = Long.parseLong(value(priorities, "name = 'High'", "_id"));
        AddPriority edit = editor(AddPriority.class, high);
        EditText name = edit.findViewById(R.id.name);
        assertEquals("High", name.getText().toString());
        name.setText("");
        menu(edit, R.id.menu_save);
        assertTrue(shown(edit).contains(edit.getString(R.string.priority_name_empty)));
        // "normal" clashes, ignoring case, with an existing priority.
        name.setText("normal");
        menu(edit, R.id.menu_save);
        assertTrue(shown(edit).contains(edit.getString(R.string.priority_name_exists)));
        assertFalse(edit.isFinishing());

        name.setText("Top");
        customColour(edit, 0xFF123456);
        menu(edit, R.id.menu_save);
        assertTrue(edit.isFinishing());
        // The rename and the custom colour land on the same row, which is read back as "name
        // color".
        assertEquals("Top " + 0xFF123456, value(priorities, high, "name || ' ' || color"));
        AddPriority again = editor(AddPriority.class, high);
        assertEquals("Custom", ((TextView) again.findViewById(R.id.color_name)).getText().toString());
        // Delete from the priority editor also needs no confirmation before it finishes.
        menu(again, R.id.menu_delete);
        assertTrue(again.isFinishing());
        assertEquals("1", value(priorities, high, "is_deleted"));
    }

    @Test
    public void deletingLabelsBySelectionClearsThemFromTheirTasks() {
        long gone = add(LABELS, "Aa gone", 0), kept = add(LABELS, "Aa kept", 0);
        long task = TestSupport.addTask("tagged", "label_id", gone), other = TestSupport.addTask("other", "label_id", kept);
        // Deleting by selection instead of by id Uri still soft-deletes the label and resets
        // label_id to 0 on its tasks, while tasks of other labels keep their label_id.
        RuntimeEnvironment.getApplication().getContentResolver().delete(LABELS, "name = ?", new String[]{"Aa gone"});
        assertEquals("1 0", value(LABELS, gone, "is_deleted") + " " + value(TaskOM.CONTENT_URI, task, "label_id"));
        assertEquals(kept + "", value(TaskOM.CONTENT_URI, other, "label_id"));
    }

    /**
     * Shared by the label and project tests: a parent whose only child is soft-deleted must behave
     * as childless, both in its editor and on the Manage screen.
     */
    private void deletedChildrenNoLongerCount(Uri uri, Class<? extends Activity> editorClass,
                                              String heading, String entry, String otherTopLevel) {
        long parent = add(uri, "Aa parent", 0);
        delete(uri, add(uri, "Ab child", parent));
        Activity edit = editor(editorClass, parent);
        // With no live child, tapping parent opens the picker instead of showing the message.
        edit.findViewById(R.id.parent).performClick();
        assertFalse(shown(edit).contains(edit.getString(R.string.parent_cannot_be_child)));
        assertTrue(texts(dialogList()).contains(otherTopLevel));
        // Delete finishes at once, with no prompt about children.
        menu(edit, R.id.menu_delete);
        assertTrue(edit.isFinishing());
        assertEquals("1", value(uri, parent, "is_deleted"));

        long other = add(uri, "Aa other", 0);
        delete(uri, add(uri, "Ab gone", other));
        // On the Manage screen, item 2 (Delete) likewise deletes without asking about children.
        options(manage(heading, entry).findViewById(R.id.expandable_list), "Aa other").clickOnItem(2);
        assertEquals("1", value(uri, other, "is_deleted"));
    }

    /**
     * Launches MainActivity, follows it to Home, then clicks the drawer heading and then the entry
     * under it, each by its visible text.
     */
    private static Home manage(String heading, String entry) {
        Home home = TestSupport.startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        View drawer = home.findViewById(R.id.menu_content);
        clickText(drawer, heading);
        clickText(drawer, entry);
        return home;
    }

    /**
     * Opens an editor directly, with the id passed as the same string _id extra that the Manage
     * screen's Edit sends.
     */
    private static <T extends Activity> T editor(Class<T> type, long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("_id", "" + id);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Colour field → Custom → the colour wheel reports a colour → OK. */
    private static void customColour(Activity editor, int colour) {
        editor.findViewById(R.id.color_view).performClick();
        // The yes button of the colour dialog picks Custom, which opens the colour wheel as the
        // latest alert dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
        ((ColorPicker) wheel.findViewById(R.id.picker)).getOnColorChangedListener().onColorChanged(colour);
        wheel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the editor has taken the new colour before the caller saves.
        ShadowLooper.idleMainLooper();
    }

    private static ShadowAlertDialog options(AbsListView list, String text) {
        clickRow(list, text);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Idles first so that the picker dialog is the latest dialog before its list is fetched.
     */
    private static AbsListView dialogList() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    private static List<String> shown(Activity activity) {
        // Runs one second of main-looper time so that delayed messages appear, then collects every
        // text in the window.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return texts(activity.getWindow().getDecorView());
    }

    private static Intent next(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Inserts a row with only a name and a parent, where parent 0 means top level, and returns the
     * new id parsed from the inserted Uri.
     */
    private static long add(Uri uri, String name, long parent) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put(uri == LABELS ? "parent_label_id" : "parent_project_id", parent);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values));
    }

    private static void delete(Uri uri, long id) {
        RuntimeEnvironment.getApplication().getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
    }

    private static String value(Uri uri, long id, String column) {
        return value(uri, "_id = " + id, column);
    }

    /**
     * column may be any SQL expression; the first matching row is returned as text, and the test
     * fails, with the where clause as its message, when no row matches.
     */
    private static String value(Uri uri, String where, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{column}, where, null, null);
        assertTrue(where, c.moveToFirst());
        String value = c.getString(0);
        c.close();
        return value;
    }
}
