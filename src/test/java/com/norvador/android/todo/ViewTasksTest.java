/*
 * Tests of ViewTasks, the screen that lists the tasks matching a where extra under a title extra.
 * The first test reaches it from Home's drawer (Labels, Manage Labels, then the Books row's second
 * option). It checks the title, the live tasks, the Edit and Delete options and that Export shows
 * the upgrade dialog. The second test builds ViewTasks directly for an upgraded user and checks
 * the Export intent and the empty-list message. books() looks up the Books label by name and
 * expects a row, because getLong reads the first row. options() clicks a row and returns the
 * shadow of the dialog it opens.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.menu;
import static com.norvador.android.todo.TestSupport.clickRow;
import static com.norvador.android.todo.TestSupport.addTask;
import static com.norvador.android.todo.TestSupport.clickText;
import static com.norvador.android.todo.TestSupport.listTitles;
import static com.norvador.android.todo.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;

import androidx.appcompat.widget.Toolbar;

import com.norvador.android.todo.add.AddTask;
import com.norvador.android.todo.db.LabelOM;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** ViewTasks: the tasks of one label (project, priority, contact), their options and Export. */
@RunWith(RobolectricTestRunner.class)
public class ViewTasksTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void viewTasksOfALabelListsItsTasksWithEditDeleteAndExportForPaidUsers() {
        long books = books();
        // Only read and return should be listed. lost gets Books too but is deleted through its
        // own URI. other has no label.
        long read = addTask("read", "label_id", books);
        addTask("return", "label_id", books);
        app.getContentResolver().delete(ContentUris.withAppendedId(TaskOM.CONTENT_URI,
                addTask("lost", "label_id", books)), null, null);
        addTask("other");
        Home home = TestSupport.startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        View drawer = home.findViewById(R.id.menu_content);
        clickText(drawer, "Labels");
        clickText(drawer, "Manage Labels");
        // Item 1 of the Books row's options is expected to start ViewTasks.
        options(home.findViewById(R.id.expandable_list), "Books").clickOnItem(1);
        ViewTasks view = TestSupport.startNext(home, ViewTasks.class);
        assertEquals("Label - Books", view.getTitle().toString());
        List<String> titles = listTitles(view);
        // The list order is not under test, so the titles are sorted before comparing.
        Collections.sort(titles);
        assertEquals(Arrays.asList("read", "return"), titles);

        AbsListView list = view.findViewById(R.id.expandable_list);
        // Each options() call clicks the row again and gets a fresh dialog.
        assertEquals("[Edit, Delete]", Arrays.toString(options(list, "read").getItems()));
        options(list, "read").clickOnItem(0);
        Intent edit = shadowOf(view).getNextStartedActivity();
        // Class name and the "_id" string extra are joined so one assertion checks both. For
        // example, task 4 gives "…AddTask 4".
        assertEquals(AddTask.class.getName() + " " + read, edit.getComponent().getClassName() + " " + edit.getStringExtra("_id"));
        // Delete removes return from the list at once; no confirmation step is expected.
        options(list, "return").clickOnItem(1);
        assertEquals(Collections.singletonList("read"), listTitles(view));

        // The user is not upgraded here, so Export must show the download_pro dialog and start
        // nothing.
        menu(view, R.id.menu_export);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(view.getString(R.string.download_pro)));
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    @Test
    public void paidExportTakesTheListsFilterAndAnEmptyListHasNothingToExport() {
        // books() runs a new query on each call and returns the same id each time.
        Preferences.setIsUpgraded(app, true);
        addTask("read", "label_id", books());
        ViewTasks view = viewTasks("label_id = " + books());
        menu(view, R.id.menu_export);
        Intent export = shadowOf(view).getNextStartedActivity();
        assertEquals(Export.class.getName(), export.getComponent().getClassName());
        // The list's filter must come last in the export's where. With label id 5, the where must
        // end in "AND label_id = 5".
        assertTrue(export.getStringExtra("where").endsWith("AND label_id = " + books()));
        assertEquals("Label - Books", export.getStringExtra("title"));

        // With no task matching, Export must start nothing and show no_tasks_found.
        ViewTasks empty = viewTasks("label_id = -1");
        menu(empty, R.id.menu_export);
        // Idling one second lets delayed main-looper messages run before the window's texts are
        // searched.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(texts(empty.getWindow().getDecorView()).contains(empty.getString(R.string.no_tasks_found)));
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    private long books() {
        Cursor c = app.getContentResolver().query(LabelOM.CONTENT_URI, new String[]{"_id"}, "name = 'Books'", null, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private static ViewTasks viewTasks(String where) {
        // The intent carries the same title that the drawer path produced, so the Export title
        // check has a known value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewTasks.class)
                .putExtra("where", where).putExtra("title", "Label - Books");
        return Robolectric.buildActivity(ViewTasks.class, intent).setup().get();
    }

    private static ShadowAlertDialog options(AbsListView list, String text) {
        // clickRow idles before and after the click, so the dialog the row opened is the latest
        // alert dialog.
        clickRow(list, text);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }
}
