package com.norvador.android.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norvador.android.todo.adapter.TaskListItemOM;
import com.norvador.android.todo.adapter.SlideMenuListItemOM;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.LabelOM;
import com.norvador.android.todo.db.ProjectOM;
import com.norvador.android.todo.db.TaskOM;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Small helpers shared by the tests: data made through the app's provider, and view look-ups. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Adds a top-level task through the app's content provider; pairs are column, value. */
    public static long addTask(String title, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("status", Utils.TASK_STATE_NOT_STARTED);
        values.put("parent_task_id", 0);
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(TaskOM.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Adds a deleted top-level project and a deleted top-level label, both named "Gone", whose parent id is NULL. */
    public static void addDeletedTopLevelProjectAndLabel() {
        for (Uri uri : new Uri[]{ProjectOM.CONTENT_URI, LabelOM.CONTENT_URI}) {
            ContentValues values = new ContentValues();
            values.put("name", "Gone");
            values.put("is_deleted", Utils.IS_DELETED);
            values.putNull(uri == ProjectOM.CONTENT_URI ? "parent_project_id" : "parent_label_id");
            RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
        }
    }

    /** Opens a project or label picker by clicking the view and returns the names of its top-level rows. */
    public static List<String> pickerNames(View opener) {
        opener.performClick();
        ShadowLooper.idleMainLooper();
        ExpandableListAdapter adapter = ((ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.expandable_list))
                .getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) names.add(((SlideMenuListItemOM) adapter.getGroup(i)).getName());
        return names;
    }

    /** Types an amount that is not a number into the editor's price dialog: the dialog stays open and no price is set. */
    public static void assertPriceDialogRefusesANonNumber(Activity editor) {
        editor.findViewById(R.id.price_layout).performClick();
        Dialog price = ShadowDialog.getLatestDialog();
        ((EditText) price.findViewById(R.id.amount)).setText(".");
        price.findViewById(R.id.ok).performClick();
        assertTrue(price.isShowing());
        assertEquals(editor.getString(R.string.no_price), ((TextView) editor.findViewById(R.id.price)).getText().toString());
    }

    /** Today at the given time, as the app stores dates; dayOffset moves it by whole days. */
    public static long day(int dayOffset, int hour) {
        DateSerializer now = new DateSerializer();
        return new DateSerializer(now.getYear(), now.getMonth(), now.getDay() + dayOffset, hour, 0).getSerializedDate();
    }

    /** Texts of every TextView under a view, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Clicks the nearest clickable view that holds a TextView showing exactly this text. */
    public static void clickText(View root, String text) {
        View found = find(root, text);
        assertNotNull("no view shows " + text, found);
        while (!found.isClickable() || !found.hasOnClickListeners()) found = (View) found.getParent();
        found.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Titles of the top-level rows of an activity's task list (R.id.expandable_list). */
    public static List<String> listTitles(Activity activity) {
        ExpandableListView list = activity.findViewById(R.id.expandable_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++)
            titles.add(((TaskListItemOM) adapter.getGroup(i)).getTitle());
        return titles;
    }

    /** Builds and resumes the activity that the given one started last, checking its class. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Opens Settings as a user does: Home, then the list's menu. */
    public static Preferences openSettings() {
        Home home = startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        Shadows.shadowOf(home).clickMenuItem(R.id.action_settings);
        return startNext(home, Preferences.class);
    }

    /** Clicks the Settings entry whose key is the given string resource. */
    public static void clickPref(Preferences p, int key) {
        ListAdapter adapter = p.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && p.getString(key).equals(((Preference) item).getKey())) {
                Shadows.shadowOf(p.getListView()).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + p.getString(key));
    }

    /** Clicks the row of a list that shows the given text. */
    public static void clickRow(AbsListView list, String text) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!texts(row).contains(text)) continue;
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            ShadowLooper.idleMainLooper();
            return;
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    /** Taps the top-level row at the given position of an activity's task list. */
    public static void tapRow(Activity a, int group) {
        ExpandableListView l = a.findViewById(R.id.expandable_list);
        ExpandableListAdapter ad = l.getExpandableListAdapter();
        l.performItemClick(ad.getGroupView(group, false, null, l),
                l.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), ad.getGroupId(group));
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the menu of an activity's toolbar. */
    public static void menu(Activity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }
}
