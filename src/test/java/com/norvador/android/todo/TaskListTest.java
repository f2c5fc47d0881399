/*
 * Robolectric tests that seed tasks straight into the content provider with TestSupport.addTask
 * and open Home the way the app does, through MainActivity and then the activity it starts. They
 * then check what the expandable list, its option dialogs, the quick-add row and the provider
 * show. Row clicks go through tap, which finds a top-level row by its title and idles the main
 * looper so that dialogs and started activities exist before the next step. Preferences are
 * written with pref and reach the screen only after the Home controller is paused and resumed.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.addTask;
import static com.norvador.android.todo.TestSupport.day;
import static com.norvador.android.todo.TestSupport.listTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.norvador.android.todo.adapter.SlideMenuListItemOM;
import com.norvador.android.todo.adapter.TaskListItemOM;
import com.norvador.android.todo.add.AddTask;
import com.norvador.android.todo.add.QuickAddTask;
import com.norvador.android.todo.db.TaskOM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home's task list: its order, subtasks, the hide-completed option, row options, search and quick add. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
    /**
     * Application context shared by the provider queries and the preference writes, so the test
     * and the activities read the same database and default preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void listFollowsSortOrderSubtasksAndHideCompleted() {
        // The three top-level tasks differ only in the hour passed to day. The first expected
        // order, c then b then a, puts the lowest hour first, and c is already completed so the
        // hide option has something to remove.
        long a = addTask("a", "task_date", day(0, 10));
        addTask("b", "task_date", day(0, 9));
        addTask("c", "task_date", day(0, 8), "status", Utils.TASK_STATE_COMPLETED);
        // Because kid carries a's id as parent_task_id, it is expected as a child row under a
        // rather than among the top-level titles.
        addTask("kid", "task_date", day(0, 11), "parent_task_id", a, "icon", "icon_book");
        ActivityController<Home> home = openHome();
        assertEquals(Arrays.asList("c", "b", "a"), listTitles(home.get()));
        ExpandableListView list = home.get().findViewById(R.id.expandable_list);
        // a is group 2 in the c, b, a order, so its first child should be kid, with its icon kept.
        TaskListItemOM kid = (TaskListItemOM) list.getExpandableListAdapter().getChild(2, 0);
        assertEquals("kid", kid.getTitle());
        assertEquals("icon_book", kid.getIcon());

        // With the sort value "1" and completed tasks hidden, the expected order flips to a before
        // b and c drops out; turning hiding off brings c back at the end of that same order.
        pref(R.string.preference_sort_by, "1");
        pref(R.string.preference_hide_is_completed, true);
        // Pausing and resuming is what makes Home reload, so the new preferences show only after
        // it.
        home.pause().resume();
        assertEquals(Arrays.asList("a", "b"), listTitles(home.get()));
        pref(R.string.preference_hide_is_completed, false);
        home.pause().resume();
        assertEquals(Arrays.asList("a", "b", "c"), listTitles(home.get()));
    }

    @Test
    public void rowOptionsCompleteEditAndDelete() {
        long a = addTask("a", "task_date", day(0, 10));
        long kid = addTask("kid", "task_date", day(0, 11), "parent_task_id", a);
        // Empty strings in the location and quantity columns check that the editor still opens b
        // below.
        addTask("b", "task_date", day(0, 9), "loc_lat", "", "quantity", "");
        long p = addTask("p", "task_date", day(0, 12));
        // gone is p's only child and is deleted through the provider before Home opens.
        long gone = addTask("gone", "parent_task_id", p);
        app.getContentResolver().delete(ContentUris.withAppendedId(TaskOM.CONTENT_URI, gone), null, null);
        Home home = openHome().get();

        // options leaves its dialog as the latest AlertDialog, so the next line clicks that
        // dialog's first item.
        assertEquals(Arrays.asList("Mark completed", "Edit", "Delete"), options(home, "a"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Completing a parent also completes its child: both rows read status 2.
        assertEquals(2, status(a));
        assertEquals(2, status(kid));

        options(home, "b");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Edit starts AddTask for the tapped row, which the title it loads shows.
        AddTask editor = TestSupport.startNext(home, AddTask.class);
        assertEquals("b", ((TextView) editor.findViewById(R.id.task_title)).getText().toString());
        options(home, "b");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // b has no children, so Delete removes it with no prompt.
        assertEquals(Arrays.asList("a", "p"), listTitles(home));

        // a deleted child is no reason to ask; p goes at once, and the widget hears of it
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        options(home, "p");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Arrays.asList("a"), listTitles(home));
        // Broadcasts were cleared just before, so the first one recorded is the update sent by
        // this delete.
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // a is completed now, so Mark completed drops out of its options and Delete moves to index
        // 1.
        assertEquals(Arrays.asList("Edit", "Delete"), options(home, "a"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // a still has a live child, so Delete asks first; the first choice, delete_only_parent,
        // removes a and leaves kid, which then shows as a top-level row.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.delete_only_parent), shadowOf(prompt).getItems()[0].toString());
        shadowOf(prompt).clickOnItem(0);
        assertEquals(Arrays.asList("kid"), listTitles(home));
    }

    @Test
    public void searchFindsTitleOrNoteAmongLiveTasks() {
        // "milk" appears in the title of buy milk, the description of notes and the description of
        // the deleted old; only the first two are expected.
        addTask("buy milk", "task_date", day(0, 10));
        addTask("bread", "task_date", day(0, 9));
        addTask("notes", "task_date", day(3, 9), "description", "get milk");
        long gone = addTask("old", "task_date", day(0, 8), "description", "milk");
        app.getContentResolver().delete(ContentUris.withAppendedId(TaskOM.CONTENT_URI, gone), null, null);
        Home home = openHome().get();
        Toolbar bar = home.findViewById(R.id.toolbar);
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.menu_search).getActionView();
        // Passing false means no submit; the text change alone is expected to filter the list.
        search.setQuery("milk", false);
        assertEquals(Arrays.asList("buy milk", "notes"), listTitles(home));
        // Clearing the query returns to the usual list, which leaves out notes, dated with day(3,
        // 9), and lists bread before buy milk.
        search.setQuery("", false);
        assertEquals(Arrays.asList("bread", "buy milk"), listTitles(home));
    }

    @Test
    public void deletedTopLevelRowsStayOutOfTheListAndPickers() {
        // The row is marked deleted directly and given an empty parent_task_id, so it counts as
        // top-level.
        addTask("gone", "task_date", day(0, 10), "parent_task_id", "", "is_mark_deleted", Utils.IS_DELETED);
        TestSupport.addDeletedTopLevelProjectAndLabel();
        Home home = openHome().get();
        assertEquals(0, listTitles(home).size());
        // The quick-add row's project and label pickers must not offer the name Gone.
        View row = home.findViewById(R.id.quick_add_layout);
        for (int icon : new int[]{R.id.project_icon, R.id.label_icon})
            assertFalse(TestSupport.pickerNames(row.findViewById(icon)).contains("Gone"));
    }

    @Test
    public void quickAddRowSavesTheChosenFields() {
        Home home = openHome().get();
        View row = home.findViewById(R.id.quick_add_layout);
        // Saving with an empty title shows the no_task_title text once the looper runs, and stores
        // nothing.
        row.findViewById(R.id.save_icon).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.texts(home.getWindow().getDecorView()).contains(home.getString(R.string.no_task_title)));
        assertEquals(0, listTitles(home).size());

        ((EditText) row.findViewById(R.id.task_title)).setText("call");
        // Each pick takes the first entry of its picker, so the ids asserted below are whatever
        // comes first there.
        long project = pick(row, R.id.project_icon);
        long label = pick(row, R.id.label_icon);
        long priority = pick(row, R.id.priority_icon);
        // Confirming the date dialog without changes stores day(0, 0), as asserted below.
        row.findViewById(R.id.due_date).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // One tap turns starring on, stored as is_starred 1.
        row.findViewById(R.id.starred_icon).performClick();
        row.findViewById(R.id.save_icon).performClick();

        assertEquals(Arrays.asList("call"), listTitles(home));
        Cursor c = app.getContentResolver().query(TaskOM.CONTENT_URI, null, "title = 'call'", null, null);
        c.moveToFirst();
        assertEquals(project, c.getLong(c.getColumnIndex("project_id")));
        assertEquals(label, c.getLong(c.getColumnIndex("label_id")));
        assertEquals(priority, c.getLong(c.getColumnIndex("priority_id")));
        assertEquals(day(0, 0), c.getLong(c.getColumnIndex("task_date")));
        assertEquals(1, c.getInt(c.getColumnIndex("is_starred")));
        // No amount was entered and -1 is expected in the amount column; a delta of 0 demands it
        // exactly.
        assertEquals(-1, c.getDouble(c.getColumnIndex("amount")), 0);
        c.close();
    }

    @Test
    public void starIconFollowsTheStarredField() {
        addTask("s", "task_date", day(0, 10), "is_starred", 1);
        // The two field lists differ only in 8 versus 9: with 8 present the star icon shows on the
        // Home row and on a new QuickAddTask, and without it both are GONE.
        pref(R.string.preference_task_fields, "1,2,3,4,5,6,7,8");
        ActivityController<Home> home = openHome();
        assertEquals(View.VISIBLE, starIcon(home.get()));
        // A fresh QuickAddTask is built each time so it reads the preference as it stands.
        assertEquals(View.VISIBLE, Robolectric.buildActivity(QuickAddTask.class).setup().get()
                .findViewById(R.id.starred_icon).getVisibility());
        pref(R.string.preference_task_fields, "1,2,3,4,5,6,7,9");
        home.pause().resume();
        assertEquals(View.GONE, starIcon(home.get()));
        assertEquals(View.GONE, Robolectric.buildActivity(QuickAddTask.class).setup().get()
                .findViewById(R.id.starred_icon).getVisibility());
    }

    @Test
    public void quickAddScreenPickersLeaveOutDeletedTopLevelProjectsAndLabels() {
        TestSupport.addDeletedTopLevelProjectAndLabel();
        QuickAddTask quick = Robolectric.buildActivity(QuickAddTask.class).setup().get();
        for (int icon : new int[]{R.id.project_icon, R.id.label_icon}) {
            List<String> names = TestSupport.pickerNames(quick.findViewById(icon));
            // Each picker must list something and must not list Gone; names is the failure
            // message, so a failing run shows what was offered.
            assertFalse(names.toString(), names.isEmpty() || names.contains("Gone"));
        }
    }

    @Test
    public void quickAddScreenStoresNoAmount() {
        QuickAddTask quick = Robolectric.buildActivity(QuickAddTask.class).setup().get();
        ((EditText) quick.findViewById(R.id.task_title)).setText("q");
        quick.findViewById(R.id.save_icon).performClick();
        // Saving a titled task finishes QuickAddTask, and the stored row also gets amount -1.
        assertTrue(quick.isFinishing());
        Cursor c = app.getContentResolver().query(TaskOM.CONTENT_URI, null, "title = 'q'", null, null);
        c.moveToFirst();
        assertEquals(-1, c.getDouble(c.getColumnIndex("amount")), 0);
        c.close();
    }

    private static int starIcon(Activity activity) {
        ExpandableListView list = activity.findViewById(R.id.expandable_list);
        // Builds the first group's view straight from the adapter with no convertView, so the
        // star's visibility reflects the current data; with one task, that group is s.
        return list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.starred_icon).getVisibility();
    }

    /** Opens a quick-add picker and taps its first entry; returns that entry's id. */
    private static long pick(View row, int icon) {
        row.findViewById(icon).performClick();
        ExpandableListView list = ShadowDialog.getLatestDialog().findViewById(R.id.expandable_list);
        SlideMenuListItemOM first = (SlideMenuListItemOM) list.getExpandableListAdapter().getGroup(0);
        // tap scans from group 0 and takes the first match, so tapping by the first entry's name
        // always hits that entry itself.
        tap(list, first.getName());
        return first.getItemId();
    }

    @Test
    public void labelsViewTasksShowsIconsAndDeletesWithoutPrompt() {
        Home home = openHome().get();
        // Labels are opened from the side menu by their text; the first label then gets a task x
        // with an icon and a child that is deleted at once.
        TestSupport.clickText(home.findViewById(R.id.menu_content), "Manage Labels");
        ExpandableListView labels = home.findViewById(R.id.expandable_list);
        SlideMenuListItemOM label = (SlideMenuListItemOM) labels.getExpandableListAdapter().getGroup(0);
        long x = addTask("x", "label_id", label.getItemId(), "icon", "icon_book");
        long gone = addTask("gone", "parent_task_id", x, "label_id", label.getItemId());
        app.getContentResolver().delete(ContentUris.withAppendedId(TaskOM.CONTENT_URI, gone), null, null);
        tap(labels, label.getName());
        // The second item of the label's dialog opens ViewTasks as the next started activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ViewTasks view = TestSupport.startNext(home, ViewTasks.class);
        ExpandableListView list = view.findViewById(R.id.expandable_list);
        assertEquals("icon_book", ((TaskListItemOM) list.getExpandableListAdapter().getGroup(0)).getIcon());
        options(view, "x");
        // In ViewTasks, item 1 of the row options deletes; x has only a deleted child, so it goes
        // at once and the list ends empty.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(0, listTitles(view).size());
    }

    /** Taps the list row showing this title and returns the items of the options dialog it opens. */
    private static List<String> options(Activity activity, String title) {
        tap(activity.findViewById(R.id.expandable_list), title);
        List<String> items = new ArrayList<>();
        // Items come as CharSequence and are turned into Strings so they compare equal to the
        // expected string lists.
        for (CharSequence c : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) items.add(c.toString());
        return items;
    }

    /** Clicks the top-level row of an expandable list whose model shows this title. */
    static void tap(ExpandableListView list, String title) {
        ExpandableListAdapter ad = list.getExpandableListAdapter();
        // Only top-level groups are searched, so a child row can't be tapped this way.
        for (int g = 0; g < ad.getGroupCount(); g++) {
            if (title.equals(name(ad.getGroup(g)))) {
                // The click passes a fresh group view and the group's flat position, which counts
                // any expanded children above it.
                list.performItemClick(ad.getGroupView(g, false, null, list),
                        list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
                // Idling runs the work the click posts, so its dialog or started activity is there
                // when tap returns.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A title with no matching row fails the test and names the missing row.
        throw new AssertionError("no row " + title);
    }

    private static String name(Object model) {
        // Task rows are matched by title and side-menu rows by name; any other model type fails
        // the cast.
        return model instanceof TaskListItemOM ? ((TaskListItemOM) model).getTitle() : ((SlideMenuListItemOM) model).getName();
    }

    private int status(long id) {
        // Reads the status of the row with this _id; the id goes into the selection as text.
        Cursor c = app.getContentResolver().query(TaskOM.CONTENT_URI, null, "_id = " + id, null, null);
        c.moveToFirst();
        int s = c.getInt(c.getColumnIndex("status"));
        c.close();
        return s;
    }

    private ActivityController<Home> openHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home is built from the intent MainActivity starts, so it gets the same extras it would
        // at launch.
        ActivityController<Home> c = Robolectric.buildActivity(Home.class, shadowOf(main).getNextStartedActivity()).setup();
        // Idles so that work posted during setup, such as loading the list, has run before the
        // test reads the list.
        ShadowLooper.idleMainLooper();
        return c;
    }

    private void pref(int key, Object value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Only Boolean and String values are handled; anything else fails the String cast.
        if (value instanceof Boolean) e.putBoolean(app.getString(key), (Boolean) value);
        else e.putString(app.getString(key), (String) value);
        // apply updates the in-memory preferences at once, so the next resume already sees the
        // change.
        e.apply();
    }
}
