/*
 * Tests of the home-screen widget, run through Robolectric's ShadowAppWidgetManager. Tasks are
 * inserted through the provider, then a widget is created from WidgetProvider with widget_layout.
 * counts() reads its three numbers in a fixed order: overdue, under progress, not started. The
 * first test also follows the widget's two click targets and saves a task through QuickAddTask,
 * then expects the same view's counts to change. The second lays the widget out at the minimum
 * size declared in widget_info, using native graphics. The third checks that a blank title saves
 * nothing.
 */
package com.norvador.android.todo;

import static com.norvador.android.todo.TestSupport.addTask;
import static com.norvador.android.todo.TestSupport.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norvador.android.todo.add.QuickAddTask;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.widgets.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.List;

/** The home-screen widget: its counts, the broadcasts that refresh them, and its quick-add button. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetCountsFollowQuickAdd() {
        addTask("late", "task_date", day(-3, 10));
        addTask("busy", "status", Utils.TASK_STATE_UNDER_PROGRESS);
        addTask("todo");
        addTask("done late", "task_date", day(-3, 10), "status", Utils.TASK_STATE_COMPLETED);
        addTask("gone", "task_date", day(-3, 10), "is_mark_deleted", Utils.IS_DELETED);
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs the provider's update and gives the view it built.
        int id = host.createWidget(WidgetProvider.class, R.layout.widget_layout);
        View widget = host.getViewFor(id);
        assertEquals(Arrays.asList("1", "1", "2"), counts(widget));

        widget.findViewById(R.id.widget_counts).performClick();
        // Widget clicks are started from the application rather than an activity, so the intents
        // are read from the application's shadow.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.widget_add).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickAddTask.class.getName(), add.getComponent().getClassName());
        QuickAddTask quick = Robolectric.buildActivity(QuickAddTask.class, add).setup().get();
        ((EditText) quick.findViewById(R.id.task_title)).setText(" milk ");
        quick.findViewById(R.id.label_icon).performClick();
        ExpandableListView labels = ShadowDialog.getLatestDialog().findViewById(R.id.expandable_list);
        // This clicks the first label group at flat position 0 with id 0.
        labels.performItemClick(labels.getExpandableListAdapter().getGroupView(0, false, null, labels), 0, 0);
        quick.findViewById(R.id.starred_icon).performClick();
        quick.findViewById(R.id.save_icon).performClick();
        // Idling runs the work that the save posted before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(quick.isFinishing());
        Cursor c = app.getContentResolver().query(TaskOM.CONTENT_URI, null, "title = 'milk'", null, null);
        assertTrue(c.moveToFirst());
        // The saved row must carry a label, the star as 1 and some task date, although no date was
        // picked.
        assertTrue(c.getLong(c.getColumnIndex("label_id")) > 0);
        assertEquals(1, c.getInt(c.getColumnIndex("is_starred")));
        assertTrue(c.getLong(c.getColumnIndex("task_date")) > 0);
        c.close();
        // Only the not-started count rises, from 2 to 3. The already created widget view shows
        // this without being rebuilt.
        assertEquals(Arrays.asList("1", "1", "3"), counts(widget));
    }

    /** Native graphics, so that text is measured with real font metrics. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void widgetShowsCountsAndButtonAtDeclaredSize() throws Exception {
        XmlResourceParser xml = app.getResources().getXml(R.xml.widget_info);
        // This skips to the first start tag, the root element, whose attributes hold the declared
        // size.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        // obtainAttributes resolves the dimensions to pixels. A missing attribute falls back to 0.
        TypedArray size = app.getResources().obtainAttributes(Xml.asAttributeSet(xml),
                new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
        int width = size.getDimensionPixelSize(0, 0);
        int height = size.getDimensionPixelSize(1, 0);
        size.recycle();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        View widget = host.getViewFor(host.createWidget(WidgetProvider.class, R.layout.widget_layout));
        // Exact specs force the widget to the declared size, as a launcher cell of that size
        // would.
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);

        View counts = widget.findViewById(R.id.widget_counts);
        for (int id : new int[]{R.id.widget_overdue_count, R.id.widget_under_progress_count, R.id.widget_not_started_count}) {
            TextView count = widget.findViewById(id);
            // Each count must be at least one text line tall, and its parent must end inside the
            // counts area.
            assertTrue(count.getHeight() >= count.getLineHeight());
            assertTrue(((View) count.getParent()).getBottom() <= counts.getHeight());
        }
        View add = widget.findViewById(R.id.widget_add);
        // The add button must get its full measured height and end above the widget's bottom
        // padding.
        assertEquals(add.getMeasuredHeight(), add.getHeight());
        assertTrue(add.getBottom() <= height - widget.getPaddingBottom());
    }

    @Test
    public void quickAddRefusesBlankTitle() {
        // No intent is given, as with a launch that carries no extras.
        QuickAddTask quick = Robolectric.buildActivity(QuickAddTask.class).setup().get();
        ((EditText) quick.findViewById(R.id.task_title)).setText("   ");
        quick.findViewById(R.id.save_icon).performClick();
        assertFalse(quick.isFinishing());
        Cursor c = app.getContentResolver().query(TaskOM.CONTENT_URI, null, null, null, null);
        // The test starts with no tasks, so any row here would come from the refused save.
        assertEquals(0, c.getCount());
        c.close();
    }

    private static List<String> counts(View widget) {
        return Arrays.asList(
                ((TextView) widget.findViewById(R.id.widget_overdue_count)).getText().toString(),
                ((TextView) widget.findViewById(R.id.widget_under_progress_count)).getText().toString(),
                ((TextView) widget.findViewById(R.id.widget_not_started_count)).getText().toString());
    }
}
