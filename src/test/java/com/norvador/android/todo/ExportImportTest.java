/*
 * Tests the Export and Import screens under Robolectric by answering the document pickers they
 * open with files in a temporary folder, then reading those files back as text or with Apache POI.
 * Tasks are seeded through task(), and the screens are reached either directly or through Home,
 * Settings and a preference entry, as open() does. answer() takes the pending picker request,
 * checks its action, delivers a file URI as the result and idles the main looper, so the file is
 * written or read before the assertions run. Imported rows are checked through the content
 * providers for tasks, comments, labels, contacts, projects and priorities.
 */
package com.norvador.android.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norvador.android.todo.db.CommentOM;
import com.norvador.android.todo.db.ContactOM;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.LabelOM;
import com.norvador.android.todo.db.PriorityOM;
import com.norvador.android.todo.db.ProjectOM;
import com.norvador.android.todo.db.TaskOM;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;

/** Export to HTML, CSV and Excel, and import of an .xls, with the document pickers answered. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * Every file these tests export or import lives here, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Test
    public void exportFromSettingsWritesTheChosenTasks() throws Exception {
        Preferences.setIsUpgraded(app, true);
        task("open");
        task("done", "status", Utils.TASK_STATE_COMPLETED);
        Export export = open(R.string.preference_export, Export.class);
        // Limits the export to completed tasks, so "open" must be absent from every format written
        // below.
        export.findViewById(R.id.completed_tasks).performClick();

        export.findViewById(R.id.csv_icon).performClick();
        // The picker is offered a default file name before it is answered.
        assertEquals("ToDo.csv", pending(export).getStringExtra(Intent.EXTRA_TITLE));
        String csv = text(answer(export, Intent.ACTION_CREATE_DOCUMENT, "t.csv"));
        // The header row starts with "Title", and "done" begins a later line.
        assertTrue(csv, csv.startsWith("Title,") && csv.contains("\ndone,") && !csv.contains("open"));
        export.findViewById(R.id.html_icon).performClick();
        String html = text(answer(export, Intent.ACTION_CREATE_DOCUMENT, "t.html"));
        assertTrue(html, html.startsWith("<html>") && html.contains(">done<") && !html.contains("open"));
        export.findViewById(R.id.excel_icon).performClick();
        Sheet sheet = sheet(answer(export, Intent.ACTION_CREATE_DOCUMENT, "t.xls"));
        // A last row index of 1 means one header row plus exactly one task row.
        assertEquals(1, sheet.getLastRowNum());
        assertEquals("done", sheet.getRow(1).getCell(0).getStringCellValue());
        // Opened from Settings, the export screen stays open after each file, so several formats
        // can be written one after another.
        assertFalse(export.isFinishing());
    }

    @Test
    public void listExportWaitsForThePicker() throws Exception {
        Preferences.setIsUpgraded(app, true);
        Cursor labels = cr.query(LabelOM.CONTENT_URI, null, null, null, "name ASC");
        labels.moveToFirst();
        long label = labels.getLong(labels.getColumnIndex("_id"));
        labels.close();
        task("in", "label_id", label);
        task("out");
        // ViewTasks takes a raw where clause, and an export started from its menu must cover only
        // the tasks in that list.
        Intent list = new Intent(app, ViewTasks.class).putExtra("where", "label_id = " + label)
                .putExtra("title", "Label - x");
        ViewTasks view = Robolectric.buildActivity(ViewTasks.class, list).setup().get();
        shadowOf(view).clickMenuItem(R.id.menu_export);
        Export export = TestSupport.startNext(view, Export.class);

        export.findViewById(R.id.csv_icon).performClick();
        // Nothing is written until the picker answers, so the screen is still open at this point.
        assertFalse(export.isFinishing());
        String csv = text(answer(export, Intent.ACTION_CREATE_DOCUMENT, "list.csv"));
        assertTrue(csv, csv.contains("\nin,") && !csv.contains("out"));
        // Opened from a list, the export screen closes itself once the file is written, unlike the
        // Settings route above.
        assertTrue(export.isFinishing());
    }

    @Test
    public void csvKeepsEachFieldAndAllCommentsInTheirColumn() throws Exception {
        // The title holds a comma and quotes, the description spans two lines, and amount and
        // quantity are set, so every quoting case shows up in one row.
        long id = task("Call, then \"write\"", "description", "line 1\nline 2", "amount", 12.5, "quantity", "3");
        for (int i = 1; i <= 2; i++) {
            ContentValues comment = new ContentValues();
            comment.put("task_id", id);
            comment.put("comment", "comment " + i);
            // Comments get comment_date 1 and 2, and the expected cell lists "comment 2" first, so
            // the comment with the higher date comes first.
            comment.put("comment_date", i);
            cr.insert(CommentOM.CONTENT_URI, comment);
        }
        Export export = Robolectric.buildActivity(Export.class).setup().get();
        export.findViewById(R.id.csv_icon).performClick();
        String csv = text(answer(export, Intent.ACTION_CREATE_DOCUMENT, "all.csv"));
        // Quotes inside a field are doubled, fields with commas or line breaks are wrapped in
        // quotes, amount and quantity share one column, and empty columns stay as bare commas.
        assertTrue(csv, csv.endsWith("\n\"Call, then \"\"write\"\"\",\"line 1\nline 2\",Not started,,,,,-,,No,"
                + "\"Amount: 12.5, Qty: 3\",\"comment 2, comment 1\"\n"));
    }

    @Test
    public void importCreatesTheSampleAndReadsRowsByColumn() throws Exception {
        Preferences.setIsUpgraded(app, true);
        Import imp = open(R.string.preference_import, Import.class);
        imp.findViewById(R.id.csv_icon).performClick();
        // On Import, the csv icon asks where to save a sample sheet, and its header row is read
        // back from that file.
        Row header = sheet(answer(imp, Intent.ACTION_CREATE_DOCUMENT, "sample.xls")).getRow(0);
        // POI's getLastCellNum is one past the last index, so 12 means columns 0 to 11, and the
        // comment heading sits in column 11.
        assertEquals(12, header.getLastCellNum());
        assertEquals(imp.getString(R.string.comment), header.getCell(11).getStringCellValue());

        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet s = wb.createSheet("t");
        s.createRow(0).createCell(0).setCellValue("Title");
        // no description cell: the status must still come from its own column
        cells(s.createRow(1), 0, "t1", 2, "Completed", 3, "Errands", 4, "Garden", 5, "Top", 6, "3 - 5 - 2024",
                8, "Ann\n555", 9, "Yes", 10, "Amount 12.5\nQty 3", 11, "first");
        // Sheet index 2 has no title; the error message calls it "Row No. 3" because reported rows
        // count from 1.
        cells(s.createRow(2), 1, "no title");
        // "bogus" is not a known status, so this row is reported as "Row No. 4: Invalid Status".
        cells(s.createRow(3), 0, "t3", 2, "bogus");
        // a true date cell, not text
        cells(s.createRow(4), 0, "t5", 2, "Completed");
        CellStyle dateStyle = wb.createCellStyle();
        dateStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy h:mm"));
        // A numeric cell with a date format, unlike the text date in row 1, so the import must
        // read a real date cell including its hours and minutes.
        s.getRow(4).createCell(6).setCellValue(new GregorianCalendar(2024, 2, 5, 9, 30).getTime());
        s.getRow(4).getCell(6).setCellStyle(dateStyle);
        File xls = tmp.newFile("import.xls");
        try (FileOutputStream out = new FileOutputStream(xls)) {
            wb.write(out);
        }
        // On Import, the html icon opens a picker for reading a sheet, which is why the expected
        // action is GET_CONTENT.
        imp.findViewById(R.id.html_icon).performClick();
        answer(imp, Intent.ACTION_GET_CONTENT, xls);

        String errors = ((TextView) imp.findViewById(R.id.error_message)).getText().toString();
        // Both bad rows are reported, while the valid rows are still imported.
        assertTrue(errors, errors.contains("Row No. 3: Invalid Title") && errors.contains("Row No. 4: Invalid Status"));
        Cursor t = cr.query(TaskOM.CONTENT_URI, null, "title = ?", new String[]{"t1"}, null);
        assertTrue(t.moveToFirst());
        assertEquals(Utils.TASK_STATE_COMPLETED, t.getInt(t.getColumnIndex("status")));
        assertEquals(1, t.getInt(t.getColumnIndex("is_starred")));
        assertEquals(12.5, t.getDouble(t.getColumnIndex("amount")), 0);
        assertEquals("3", t.getString(t.getColumnIndex("quantity")));
        // Label, contact, project and priority are stored as ids, so name() reads each one back to
        // compare its text.
        assertEquals("Errands", name(LabelOM.CONTENT_URI, "name", t.getLong(t.getColumnIndex("label_id"))));
        assertEquals("Ann", name(ContactOM.CONTENT_URI, "fname", t.getLong(t.getColumnIndex("contact_id"))));
        assertEquals("Garden", name(ProjectOM.CONTENT_URI, "name", t.getLong(t.getColumnIndex("project_id"))));
        assertEquals("Top", name(PriorityOM.CONTENT_URI, "name", t.getLong(t.getColumnIndex("priority_id"))));
        // The text date carries no time, so the expected value is at midnight; t5's date cell
        // below keeps its 9:30.
        assertEquals(new DateSerializer(2024, 2, 5, 0, 0).getSerializedDate(), t.getLong(t.getColumnIndex("task_date")));
        Cursor t5 = cr.query(TaskOM.CONTENT_URI, null, "title = ?", new String[]{"t5"}, null);
        assertTrue(errors, t5.moveToFirst());
        assertEquals(new DateSerializer(2024, 2, 5, 9, 30).getSerializedDate(), t5.getLong(t5.getColumnIndex("task_date")));
        t5.close();
        // Column 0 of the task cursor is read as its id, and the single comment cell must give
        // exactly one comment row.
        Cursor c = cr.query(CommentOM.CONTENT_URI, null, "task_id = ?", new String[]{"" + t.getLong(0)}, null);
        assertEquals(1, c.getCount());
        c.close();
        t.close();
    }

    @Test
    public void sampleIsWrittenAfterTheScreenIsRecreated() throws Exception {
        ActivityController<Import> imp = Robolectric.buildActivity(Import.class).setup();
        imp.get().findViewById(R.id.csv_icon).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(imp.get()).getNextStartedActivityForResult();
        // Recreating the activity between the request and its result checks that the new instance
        // still writes the sample for the old request code.
        imp.recreate();
        File xls = new File(tmp.getRoot(), "sample.xls");
        shadowOf(imp.get()).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xls)));
        assertEquals(12, sheet(xls).getRow(0).getLastCellNum());
    }

    @Test
    public void excelExportImportsBackWithItsPrice() throws Exception {
        task("priced", "amount", 12.5, "quantity", "3", "status", Utils.TASK_STATE_UNDER_PROGRESS);
        Export export = Robolectric.buildActivity(Export.class).setup().get();
        export.findViewById(R.id.excel_icon).performClick();
        File xls = answer(export, Intent.ACTION_CREATE_DOCUMENT, "all.xls");
        Import imp = Robolectric.buildActivity(Import.class).setup().get();
        imp.findViewById(R.id.html_icon).performClick();
        // Importing the exported sheet adds a second "priced" task.
        answer(imp, Intent.ACTION_GET_CONTENT, xls);

        Cursor t = cr.query(TaskOM.CONTENT_URI, null, "title = ?", new String[]{"priced"}, "_id DESC");
        // Sorted by _id descending, so the first row is the imported copy, which must keep the
        // status, amount and quantity of the original.
        assertEquals(2, t.getCount());
        t.moveToFirst();
        assertEquals(Utils.TASK_STATE_UNDER_PROGRESS, t.getInt(t.getColumnIndex("status")));
        assertEquals(12.5, t.getDouble(t.getColumnIndex("amount")), 0);
        assertEquals("3", t.getString(t.getColumnIndex("quantity")));
        t.close();
    }

    /** A task with the empty fields AddTask stores; later pairs override them. */
    private static long task(String title, Object... more) {
        // Column names alternate with values, so more has to hold pairs as well.
        Object[] base = {"description", "", "quantity", "", "amount", -1, "loc_lat", "", "loc_long", "",
                "location_name", ""};
        Object[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return TestSupport.addTask(title, all);
    }

    /** Opens a Settings entry the way a user does: Home, the list's menu, Settings, the entry. */
    private static <T extends Activity> T open(int key, Class<T> type) {
        Home home = TestSupport.startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), Home.class);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Preferences p = TestSupport.startNext(home, Preferences.class);
        ListAdapter adapter = p.getListView().getAdapter();
        // The preference is matched by key rather than by its position in the list.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Preference && p.getString(key).equals(((Preference) adapter.getItem(i)).getKey()))
                shadowOf(p.getListView()).performItemClick(i);
        return TestSupport.startNext(p, type);
    }

    private static Intent pending(Activity a) {
        // Peeking leaves the request pending, so answer() can still take it afterwards.
        return shadowOf(a).peekNextStartedActivityForResult().intent;
    }

    private File answer(Activity a, String action, String name) {
        return answer(a, action, new File(tmp.getRoot(), name));
    }

    /** Answers the document picker the activity opened with the given file. */
    private static File answer(Activity a, String action, File doc) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // Idling lets the activity finish handling the result before the caller reads the file.
        ShadowLooper.idleMainLooper();
        return doc;
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static Sheet sheet(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            // The workbook is read into memory while the stream is open; try-with-resources closes
            // the stream afterwards.
            return new HSSFWorkbook(in).getSheetAt(0);
        }
    }

    private static void cells(Row row, Object... columnsAndTexts) {
        // Arguments alternate a column index with its text, and columns left out get no cell at
        // all, which differs from an empty cell.
        for (int i = 0; i < columnsAndTexts.length; i += 2)
            row.createCell((Integer) columnsAndTexts[i]).setCellValue((String) columnsAndTexts[i + 1]);
    }

    private String name(Uri uri, String column, long id) {
        // Reads the named column of the row with this id; the row is expected to exist, since
        // moveToFirst is not checked.
        Cursor c = cr.query(uri, null, "_id = ?", new String[]{"" + id}, null);
        c.moveToFirst();
        String name = c.getString(c.getColumnIndex(column));
        c.close();
        return name;
    }
}
