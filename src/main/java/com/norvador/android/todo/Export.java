/*
 * Exports the app's tasks to a CSV, HTML or Excel (.xls) file chosen by button, with one row per
 * task and twelve columns. The activity runs in one of two modes. If the launching intent carries
 * a "where" clause, the task cursor is queried once in onCreate and the filter checkboxes are
 * hidden. Otherwise each export queries tasks afresh, using a filter built from those checkboxes.
 * A button records the format in selectedFormat and passes through the storage-permission flow to
 * proceedAfterPermission, which calls the matching export method. Each export method resolves
 * label, project, priority and contact ids through lookup maps and renders the rows. Below Android
 * R the file is written at once; from R on, the text is held in fileContent or the workbook in wb,
 * and onActivityResult writes it to the document the user picks.
 */
package com.norvador.android.todo;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.norvador.android.todo.db.CommentOM;
import com.norvador.android.todo.db.ContactOM;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.LabelOM;
import com.norvador.android.todo.db.PriorityOM;
import com.norvador.android.todo.db.ProjectOM;
import com.norvador.android.todo.db.TaskOM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Keeps its state in fields because the permission dialogs and the document picker return
 * asynchronously. The choice made on a button click, the query mode and the rendered content must
 * still be there when control comes back through onRequestPermissionsResult or onActivityResult.
 */
public class Export extends AppCompatActivity {

    /**
     * Base name for the output file, without an extension; each export appends ".csv", ".html" or
     * ".xls". It defaults to the app name and is replaced by the caller's "title" extra in
     * filtered mode.
     */
    String fileName = "";

    /**
     * True only when the intent had a "where" extra. It decides whether proceedAfterPermission
     * reuses the cursor from onCreate or builds a new query from the checkboxes, and whether the
     * activity finishes after writing.
     */
    boolean hasWhereCondition = false;

    /**
     * In filtered mode this is the managed cursor opened in onCreate and reused by every export.
     * Otherwise proceedAfterPermission overwrites it with a new query for each export and closes
     * it afterwards.
     */
    Cursor cursor;

    Resources resources;
    Context context;

    /**
     * Every export method reads these columns by name through getColumnIndex, which returns -1 for
     * a column left out of the projection. Both task queries use this array, so a column added to
     * an export must be added here too.
     */
    String[] TASK_PROJECTION = new String[]{
            "_id", "title", "parent_task_id", "task_date", "reminder_date",
            "amount", "contact_id", "description", "is_starred", "is_mark_deleted",
            "label_id", "loc_lat", "loc_long", "location_name",
            "priority_id", "project_id", "quantity", "quantity_units",
            "status"};

    /**
     * Only _id, fname and contact are read when the contact lookup map is built; the other columns
     * are fetched but not used in this class.
     */
    String[] CONTACT_PROJECTION = new String[]{"_id", "fname",
            "lname", "contact", "emails", "is_deleted"};

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise the
     * answer to the storage permission request.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;
    /**
     * Used when the app-details settings screen is opened; onActivityResult checks the permission
     * again when a result with this code arrives.
     */
    private static final int REQUEST_PERMISSION_SETTING = 101;

    /**
     * Columns for the per-task comment queries. Only "comment" is read, and task_id, is_deleted
     * and comment_date are used in the where clause and the sort order.
     */
    final String[] COMMENT_PROJECTION = new String[]{"_id",
            "task_id", "comment_date", "comment",
            "is_deleted"};

    /**
     * Set once the ad view has been inflated and a request sent, so that later onResume calls do
     * not add a second ad view to the container.
     */
    boolean isAdLoaded = false;
    /**
     * Limits the reload after a failed ad load to one retry for the life of the activity.
     */
    boolean isAdLoadFailedOnce = false;

    /**
     * 0 is CSV, 1 is HTML and 2 is Excel. The initial -1 matches no case in
     * proceedAfterPermission, so nothing is exported before a button has been pressed.
     */
    int selectedFormat = -1;

    /**
     * Request code for the text-document picker; onActivityResult sends its result to
     * writeFileContent. It must differ from the workbook code below, because that is the only
     * thing that tells the two results apart.
     */
    private static final int REQUEST_PERMISSION_SETTING_ANDROID_R_WRITE = 2296;
    /**
     * Request code for the workbook picker, whose result goes to writeWorkbook.
     */
    private static final int REQUEST_PERMISSION_SETTING_ANDROID_WB_R_WRITE = 2299;
    /**
     * Holds the rendered CSV or HTML text from the moment the picker is launched until
     * writeFileContent writes it. A second text export started before the picker returns
     * overwrites it.
     */
    String fileContent = "";
    /**
     * Replaced by a new workbook in each exportExcel call. From R on, writeWorkbook writes
     * whatever this field holds when the picker returns.
     */
    Workbook wb = new HSSFWorkbook();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so that the layout is inflated with it.
        setTheme(R.style.AppTheme);

        setContentView(R.layout.export);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setClickable(true);
        // The toolbar's navigation icon closes the activity, the same action onOptionsItemSelected
        // takes for the home item.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent = getIntent();


        resources = getResources();
        // Default file name used when the activity opens without a caller-supplied title.
        fileName = resources.getString(R.string.app_name);
        context = Export.this;


        Button export_html = (Button) findViewById(R.id.html_icon);
        Button export_csv = (Button) findViewById(R.id.csv_icon);
        Button export_excel = (Button) findViewById(R.id.excel_icon);


        // Filtered mode: the caller decides which tasks are exported, and the checkbox filter is
        // not used.
        if (intent.hasExtra("where")) {

            String where = intent.getStringExtra("where");

            // Soft-deleted tasks are always excluded. The caller's clause is joined with AND
            // exactly as given, so AND binds before any OR inside it: "a OR b" becomes "(deleted
            // test) AND a OR b".
            String searchWhere = "( is_mark_deleted IS NULL  OR is_mark_deleted != "
                    + Utils.IS_DELETED + " )  AND " + where;

            setTitle(resources.getString(R.string.export) + " "
                    + intent.getStringExtra("title"));

            // The same title is shown in the activity title and used as the output file's base
            // name.
            fileName = intent.getStringExtra("title");

            hasWhereCondition = true;
            ((LinearLayout) findViewById(R.id.checkbox_layout)).setVisibility(View.GONE);

            // managedQuery ties the cursor's lifecycle to the activity, which is why
            // proceedAfterPermission does not close it in filtered mode. Rows are sorted by
            // task_date and then by title, and every format keeps that order.
            cursor = managedQuery(TaskOM.CONTENT_URI, TASK_PROJECTION, searchWhere,
                    null, "task_date ASC , title ASC ");

        }

        // Each button only records its format and enters the permission flow. The export itself
        // runs later in proceedAfterPermission, possibly after a permission dialog or a return
        // from settings.
        export_html.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFormat = 1;
                CheckPermissions();
            }
        });

        export_csv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFormat = 0;
                CheckPermissions();
            }
        });

        export_excel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFormat = 2;
                CheckPermissions();
            }
        });

    }

    /**
     * Builds a where clause from the eight filter checkboxes. Checked filters are joined with OR,
     * so each extra box widens the result rather than narrowing it. Example: "not started" plus
     * "starred" gives "( is_mark_deleted IS NULL  OR is_mark_deleted != D ) AND ( status = 0 OR
     * is_starred = 1 ) ", where D is Utils.IS_DELETED. With no box checked, only the deleted-row
     * exclusion remains, so every task that is not soft-deleted is exported.
     */
    private String getWhereCondition() {

        CheckBox overdue_tasks = (CheckBox) findViewById(R.id.overdue_tasks);
        CheckBox not_started_tasks = (CheckBox) findViewById(R.id.not_started_tasks);
        CheckBox incomplete_tasks = (CheckBox) findViewById(R.id.incomplete_tasks);
        CheckBox completed_tasks = (CheckBox) findViewById(R.id.completed_tasks);
        CheckBox no_due_date = (CheckBox) findViewById(R.id.no_due_date);
        CheckBox due_date = (CheckBox) findViewById(R.id.due_date);
        CheckBox starred = (CheckBox) findViewById(R.id.starred);
        CheckBox not_starred = (CheckBox) findViewById(R.id.not_starred);

        String statusQuery = "";

        // "Overdue" means a real date (not NULL and not 0) earlier than today's midnight and a
        // status other than 2. DateSerializer is rebuilt with hour 0 and minute 0 to get that
        // midnight.
        if (overdue_tasks.isChecked()) {
            DateSerializer curDate = new DateSerializer();
            DateSerializer startOFGivenDate = new DateSerializer(
                    curDate.getYear(), curDate.getMonth(), curDate.getDay(), 0,
                    0);
            String onDaySearchQuery = " ( task_date IS NOT NULL  AND task_date > 0  AND task_date < "
                    + startOFGivenDate.getSerializedDate() + " AND status != 2 ) ";

            // This is the first filter checked, so it can assign the string directly; every later
            // filter has to test whether text is already present before adding " OR ".
            statusQuery = onDaySearchQuery;

        }

        // The raw status codes 0, 1 and 2 used in these clauses are the same values the overdue
        // clause excludes with "status != 2".
        if (not_started_tasks.isChecked()) {
            if (statusQuery.length() > 0) {
                statusQuery += " OR status = 0";
            } else {
                statusQuery = "status = 0";
            }
        }

        if (incomplete_tasks.isChecked()) {
            if (statusQuery.length() > 0) {
                statusQuery += " OR status = 1";
            } else {
                statusQuery = "status = 1";
            }
        }

        if (completed_tasks.isChecked()) {
            if (statusQuery.length() > 0) {
                statusQuery += " OR status = 2";
            } else {
                statusQuery = "status = 2";
            }
        }

        // A task_date of 0 counts as "no date", the same rule the export methods apply with their
        // time > 0 test.
        if (no_due_date.isChecked()) {
            if (statusQuery.length() > 0) {
                statusQuery += " OR ( task_date IS NULL  OR task_date = 0 ) ";
            } else {
                statusQuery = "( task_date IS NULL  OR task_date = 0 ) ";
            }
        }

        // This clause is the exact complement of the "no due date" clause, so checking both boxes
        // selects every non-deleted task.
        if (due_date.isChecked()) {
            if (statusQuery.length() > 0) {
                statusQuery += " OR ( task_date IS NOT NULL  AND task_date > 0 ) ";
            } else {
                statusQuery = "( task_date IS NOT NULL  AND task_date > 0 ) ";
            }
        }

        if (starred.isChecked()) {
            if (statusQuery.length() > 0) {
                statusQuery += " OR is_starred = 1";
            } else {
                statusQuery = "is_starred = 1";
            }
        }

        // Under SQL NULL rules, a row whose is_starred is NULL makes "!= 1" unknown, so such a row
        // matches neither "starred" nor "not starred".
        if (not_starred.isChecked()) {
            if (statusQuery.length() > 0) {
                statusQuery += " OR is_starred != 1";
            } else {
                statusQuery = "is_starred != 1";
            }
        }

        // The OR group is wrapped in parentheses so that the deleted-row exclusion applies to
        // every alternative, not only to the first one.
        if (statusQuery.length() > 0) {
            return "( is_mark_deleted IS NULL  OR is_mark_deleted != "
                    + Utils.IS_DELETED + " ) AND ( "
                    + statusQuery + " ) ";
        } else {
            return "( is_mark_deleted IS NULL  OR is_mark_deleted != "
                    + Utils.IS_DELETED + " ) ";
        }
    }

    /**
     * One CSV field: a field holding a comma, quote or line break is quoted, with its quotes
     * doubled, so it stays one column of one row.
     */
    private static String csvField(String field) {
        // String.valueOf turns a null field into the four-character text "null", so a NULL
        // description appears as "null" in the CSV.
        field = String.valueOf(field);
        if (field.contains(",") || field.contains("\"") || field.contains("\n") || field.contains("\r")) {
            // Example: he said "hi", x becomes "he said ""hi"", x", which a CSV reader takes back
            // as one field with the original text.
            return "\"" + field.replace("\"", "\"\"") + "\"";
        }
        return field;
    }

    /**
     * Writes the tasks as CSV with a localized header row and twelve columns per task. Deleted
     * contacts, labels, projects and priorities are loaded first into id-to-name maps, so each
     * task row needs map lookups and only one extra query, the one for its comments. An empty
     * cursor produces a toast and no file.
     */
    void exportCSV(Cursor cursor) {

        HashMap<Long, String> contactMap = new HashMap<Long, String>();
        HashMap<Long, String> labelMap = new HashMap<Long, String>();
        HashMap<Long, String> priorityMap = new HashMap<Long, String>();
        HashMap<Long, String> projectMap = new HashMap<Long, String>();

        Cursor contactCursor = null;
        String CONTACT_WHERE_CONDITION = "( is_deleted IS NULL  OR is_deleted != "
                + Utils.IS_DELETED + " ) ";
        // Deleted contacts are left out of the map, so a task that points to one gets an empty
        // contact cell rather than stale data.
        contactCursor = getContentResolver().query(ContactOM.CONTENT_URI,
                CONTACT_PROJECTION, CONTACT_WHERE_CONDITION, null,
                "fname ASC ");

        // Each of these lookup loops positions on the first row and then counts rows. With an
        // empty result the loop body never runs and the map stays empty.
        contactCursor.moveToFirst();

        // Map contact ids to name and contact details
        for (int ji = 0; ji < contactCursor.getCount(); ji++) {
            long id = contactCursor
                    .getLong(contactCursor.getColumnIndex("_id"));

            // A contact's cell text is its first name, with newlines flattened to spaces, then a
            // line break, then the contact field. The line break remains, so csvField quotes this
            // value.
            String value = contactCursor
                    .getString(contactCursor
                            .getColumnIndex("fname")).replace("\n", " ")
                    + "\n"
                    + contactCursor.getString(contactCursor
                    .getColumnIndex("contact"));

            contactMap.put(id, value);
            contactCursor.moveToNext();
        }

        if (contactCursor != null) {
            contactCursor.close();
        }

        String labels_condition = "( is_deleted IS NULL  OR is_deleted != "
                + Utils.IS_DELETED + " ) ";
        // The label, project and priority queries borrow their projections from other classes.
        // Those projections must include _id and name for these loops to read.
        Cursor labelCursor = getContentResolver().query(
                LabelOM.CONTENT_URI, LabelsList.PROJECTION,
                labels_condition, null, "name ASC");

        labelCursor.moveToFirst();

        for (int i = 0; i < labelCursor.getCount(); i++) {
            long id = labelCursor.getLong(labelCursor
                    .getColumnIndex("_id"));
            String name = labelCursor.getString(labelCursor
                    .getColumnIndex("name"));

            labelMap.put(id, name);
            labelCursor.moveToNext();
        }

        if (labelCursor != null) {
            labelCursor.close();
        }

        // Load Projects
        String project_where_condition = "( is_deleted IS NULL  OR is_deleted != "
                + Utils.IS_DELETED + " ) ";
        // Projects are handled exactly like labels: non-deleted rows only, mapped id to name.
        Cursor projectCursor = getContentResolver().query(
                ProjectOM.CONTENT_URI, ProjectsList.PROJECTION,
                project_where_condition, null, "name ASC");

        projectCursor.moveToFirst();

        for (int ji = 0; ji < projectCursor.getCount(); ji++) {
            long id = projectCursor.getLong(projectCursor
                    .getColumnIndex("_id"));
            String name = projectCursor.getString(projectCursor
                    .getColumnIndex("name"));

            projectMap.put(id, name);
            projectCursor.moveToNext();
        }

        if (projectCursor != null) {
            projectCursor.close();
        }

        String priority_where_condition = "( is_deleted IS NULL  OR is_deleted != "
                + Utils.IS_DELETED + " ) ";
        // Priorities are mapped the same way. A task whose priority_id is missing from the map
        // gets an empty cell.
        Cursor priorityCursor = getContentResolver().query(
                PriorityOM.CONTENT_URI, PriorityList.PROJECTION,
                priority_where_condition, null, "name ASC");

        priorityCursor.moveToFirst();

        for (int ji = 0; ji < priorityCursor.getCount(); ji++) {

            long id = priorityCursor.getLong(priorityCursor
                    .getColumnIndex("_id"));
            String priority = priorityCursor.getString(priorityCursor
                    .getColumnIndex("name"));

            priorityMap.put(id, priority);
            priorityCursor.moveToNext();
        }

        if (priorityCursor != null) {
            priorityCursor.close();
        }

        // The header order must match the field order in the row built further down; a column
        // added in one place has to be added in the other.
        String csv = resources.getString(R.string.title) + ","
                + resources.getString(R.string.description) + " ,"
                + resources.getString(R.string.status) + ","
                + resources.getString(R.string.label) + ","
                + resources.getString(R.string.project) + ","
                + resources.getString(R.string.priority) + ","
                + resources.getString(R.string.date) + ","
                + resources.getString(R.string.location) + ","
                + resources.getString(R.string.contact) + ","
                + resources.getString(R.string.starred) + ","
                + resources.getString(R.string.price) + ","
                + resources.getString(R.string.comment) + "\n";

        // The task cursor is checked before anything is written. An empty selection produces a
        // toast instead of a file that holds only a header.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The loop runs on a count and moves the cursor by hand; moveToFirst has just reset
            // it, which lets the reused filtered-mode cursor be exported more than once.
            for (int i = 0; i < cursor.getCount(); i++) {

                long task_id = cursor.getLong(cursor.getColumnIndex("_id"));

                String title = cursor.getString(cursor
                        .getColumnIndex("title"));

                String description = cursor.getString(cursor
                        .getColumnIndex("description"));

                int status = cursor.getInt(cursor
                        .getColumnIndex("status"));

                // A status that matches none of the three Utils states leaves the status cell
                // empty.
                String statusName = "";
                if (status == Utils.TASK_STATE_NOT_STARTED) {
                    statusName = getString(R.string.status_not_started);
                } else if (status == Utils.TASK_STATE_UNDER_PROGRESS) {
                    statusName = getString(R.string.status_under_progress);
                } else if (status == Utils.TASK_STATE_COMPLETED) {
                    statusName = getString(R.string.status_completed);
                }

                // The id read from the task is looked up in the map built above. A missing or
                // deleted entry returns null, which is replaced by "" so no cell reads "null".
                String project = projectMap
                        .get(cursor.getLong(cursor
                                .getColumnIndex("project_id")));
                if (project == null)
                    project = "";

                String label_name = labelMap.get(cursor.getLong(cursor
                        .getColumnIndex("label_id")));
                if (label_name == null)
                    label_name = "";

                String priority = priorityMap.get(cursor.getLong(cursor
                        .getColumnIndex("priority_id")));
                if (priority == null)
                    priority = "";

                String contact = contactMap.get(cursor.getLong(cursor
                        .getColumnIndex("contact_id")));
                if (contact == null)
                    contact = "";

                String date = "";
                long time = cursor.getLong(cursor
                        .getColumnIndex("task_date"));

                // Only positive timestamps are dates. The month gets +1 because getMonth is
                // treated as zero-based: month index 0, day 9 and year Y become "1 - 9 - Y".
                if (time > 0) {

                    DateSerializer ds = new DateSerializer(time);
                    int year = ds.getYear();
                    int month = ds.getMonth() + 1;
                    int day = ds.getDay();
                    date = month + " - " + day + " - " + year;

                }

                String location = cursor.getString(cursor
                        .getColumnIndex("location_name"));

                // A blank or whitespace-only location name is treated like a missing one.
                if (location == null || location.trim().length() == 0) {
                    location = "";
                }

                // Latitude and longitude are read as text and written unchanged. In the CSV the
                // location cell is name + latitude + "-" + longitude, with no separator between
                // the name and the latitude.
                String latitude = cursor.getString(cursor
                        .getColumnIndex("loc_lat"));

                String longitude = cursor.getString(cursor
                        .getColumnIndex("loc_long"));

                String starred = "";
                int is_starred = cursor.getInt(cursor
                        .getColumnIndex("is_starred"));
                if (is_starred == Utils.TASK_STARRED_YES) {
                    starred = getString(R.string.yes);
                } else {
                    starred = getString(R.string.no);
                }

                // The amount counts as set whenever it is greater than -1, so 0 still prints as
                // "0.0". Example: amount 12.5 and quantity "3" give "Amount: 12.5, Quantity: 3",
                // using the localized labels.
                String amount = "";
                double amt = cursor.getDouble(cursor
                        .getColumnIndex("amount"));
                String qty = cursor.getString(cursor
                        .getColumnIndex("quantity"));

                // A blank quantity string adds nothing; when both parts are present they are
                // joined with ", ".
                if (amt > -1 || qty.length() > 0) {
                    if (amt > -1) {
                        amount = getString(R.string.amount) + ": " + amt;
                    }

                    if (qty.length() > 0) {

                        if (amount.length() > 0) {
                            amount += ", ";
                        }

                        amount += getString(R.string.quantity) + ": "
                                + qty;
                    }
                }

                String comments = "";

                // One comment query runs for every exported task, filtered to that task's
                // non-deleted comments and ordered newest first.
                String where_condition = " ( is_deleted IS NULL  OR is_deleted != "
                        + Utils.IS_DELETED + " ) AND task_id = "
                        + task_id;

                Cursor commentCursor = getBaseContext().getContentResolver()
                        .query(CommentOM.CONTENT_URI, COMMENT_PROJECTION,
                                where_condition, null,
                                "comment_date DESC");

                // Each non-blank comment has its newlines replaced by spaces and is joined to the
                // others with ", ". csvField then quotes the joined text because it contains
                // commas.
                for (int j = 0; j < commentCursor.getCount(); j++) {

                    commentCursor.moveToPosition(j);
                    String comment = commentCursor.getString(commentCursor
                            .getColumnIndex("comment"));
                    if (comment != null
                            && comment.trim().length() != 0) {

                        comments += (comments.length() > 0 ? ", " : "") + comment.replace("\n", " ");

                    }

                }

                // The comment cursor is closed inside a try so that a failure to close cannot stop
                // the rest of the export.
                try {
                    commentCursor.close();
                } catch (Exception e) {

                }

                // Every field passes through csvField, so commas, quotes and newlines in user text
                // cannot shift columns or split rows.
                csv += csvField(title) + "," + csvField(description) + "," + csvField(statusName) + "," + csvField(label_name) + ","
                        + csvField(project) + "," + csvField(priority) + "," + csvField(date) + "," + csvField(location
                        + latitude + "-" + longitude) + "," + csvField(contact) + "," + csvField(starred)
                        + ","
                        + csvField(amount) + "," + csvField(comments) + "\n";

                cursor.moveToNext();

            }

            // From Android R on, the text is kept in fileContent and the document picker opens;
            // the actual write happens later in writeFileContent. On older versions
            // Utils.SaveToFile writes it at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                fileContent = csv;
                SaveToFile_API30(fileName + ".csv", "text/csv");
            } else {
                Utils.SaveToFile(getBaseContext(), resources,
                        fileName + ".csv", csv);
            }


        } else {
            Toast.makeText(getBaseContext(), R.string.empty_file_content,
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Renders the same twelve columns as exportCSV as a styled HTML table, with a heading showing
     * the app name and alternating row colours. Field values are joined into the cells as they
     * are, and the file is saved by the same two paths as the CSV.
     */
    void exportHTML(Cursor cursor) {


        // These four lookup maps are built exactly as in exportCSV and exportExcel. A change to
        // how one of them is loaded has to be made in all three methods.
        HashMap<Long, String> contactMap = new HashMap<Long, String>();
        HashMap<Long, String> labelMap = new HashMap<Long, String>();
        HashMap<Long, String> priorityMap = new HashMap<Long, String>();
        HashMap<Long, String> projectMap = new HashMap<Long, String>();

        Cursor contactCursor = null;

        String CONTACT_WHERE_CONDITION = "( is_deleted IS NULL  OR is_deleted != "
                + Utils.IS_DELETED + " ) ";
        contactCursor = getContentResolver().query(ContactOM.CONTENT_URI,
                CONTACT_PROJECTION, CONTACT_WHERE_CONDITION, null,
                "fname ASC ");

        contactCursor.moveToFirst();

        // Map contact ids to name and contact details
        for (int ji = 0; ji < contactCursor.getCount(); ji++) {
            long id = contactCursor
                    .getLong(contactCursor.getColumnIndex("_id"));

            String value = contactCursor
                    .getString(contactCursor
                            .getColumnIndex("fname")).replace("\n", " ")
                    + "\n"
                    + contactCursor.getString(contactCursor
                    .getColumnIndex("contact"));

            contactMap.put(id, value);
            contactCursor.moveToNext();
        }

        if (contactCursor != null) {
            contactCursor.close();
        }

        String labels_condition = "( is_deleted IS NULL  OR is_deleted != "
                + Utils.IS_DELETED + " ) ";
        Cursor labelCursor = getContentResolver().query(
                LabelOM.CONTENT_URI, LabelsList.PROJECTION,
                labels_condition, null, "name ASC");

        labelCursor.moveToFirst();

        for (int i = 0; i < labelCursor.getCount(); i++) {
            long id = labelCursor.getLong(labelCursor
                    .getColumnIndex("_id"));
            String name = labelCursor.getString(labelCursor
                    .getColumnIndex("name"));

            labelMap.put(id, name);
            labelCursor.moveToNext();
        }

        if (labelCursor != null) {
            labelCursor.close();
        }

        // Load Projects
        String project_where_condition = "( is_deleted IS NULL  OR is_deleted != "
                + Utils.IS_DELETED + " ) ";
        Cursor projectCursor = getContentResolver().query(
                ProjectOM.CONTENT_URI, ProjectsList.PROJECTION,
                project_where_condition, null, "name ASC");

        projectCursor.moveToFirst();

        for (int ji = 0; ji < projectCursor.getCount(); ji++) {
            long id = projectCursor.getLong(projectCursor
                    .getColumnIndex("_id"));
            String name = projectCursor.getString(projectCursor
                    .getColumnIndex("name"));

            projectMap.put(id, name);
            projectCursor.moveToNext();
        }

        if (projectCursor != null) {
            projectCursor.close();
        }

        String priority_where_condition = "( is_deleted IS NULL  OR is_deleted != "
                + Utils.IS_DELETED + " ) ";
        Cursor priorityCursor = getContentResolver().query(
                PriorityOM.CONTENT_URI, PriorityList.PROJECTION,
                priority_where_condition, null, "name ASC");

        priorityCursor.moveToFirst();

        for (int ji = 0; ji < priorityCursor.getCount(); ji++) {

            long id = priorityCursor.getLong(priorityCursor
                    .getColumnIndex("_id"));
            String priority = priorityCursor.getString(priorityCursor
                    .getColumnIndex("name"));

            priorityMap.put(id, priority);
            priorityCursor.moveToNext();
        }

        if (priorityCursor != null) {
            priorityCursor.close();
        }

        // The page is written as one string, starting with the heading and the opening table tag.
        String html = "<html><body><center><h1 style='color:#168da5;'>"
                + resources.getString(R.string.app_name) + "</h1><br/><br/>";
        html += "<table style='border:1px solid #e3e3e3;border-collapse:collapse;' "
                + "cellpadding='10' cellspacing='0'>";
        html += "<tr  bgcolor='#168da5' style='color: white;'>";
        // Twelve header cells, in the same order as the data cells added for each task below.
        html += "<td style='border:1px solid #30475b;'><b>" + resources.getString(R.string.title) + "</b></td>" +
                "<td style='border:1px solid #30475b;'><b>" + resources.getString(R.string.description) + "</b></td>" +
                "<td style='border:1px solid #30475b;'><b>" + resources.getString(R.string.status) + "</b></td>" +
                "<td style='border:1px solid #30475b;'><b>" + resources.getString(R.string.label) + "</b></td>" +
                "<td style='border:1px solid #30475b;'><b>" + resources.getString(R.string.project) + "</b></td>" +
                "<td style='border:1px solid #30475b;'><b>" + resources.getString(R.string.priority) + "</b></td>" +
                "<td style='border:1px solid #30475b;'><b>" + resources.getString(R.string.date) + "</b></td>" +
                "<td style='border:1px solid #30475b;'><b>" + resources.getString(R.string.location) + "</b></td>" +
                "<td style='border:1px solid #30475b;'><b>" + resources.getString(R.string.contact) + "</b></td>" +
                "<td style='border:1px solid #30475b;'><b>" + resources.getString(R.string.starred) + "</b></td>" +
                "<td style='border:1px solid #30475b;'><b>" + resources.getString(R.string.price) + "</b></td>" +
                "<td style='border:1px solid #30475b;'><b>" + resources.getString(R.string.comment) + "</b></td>";

        html += "</tr>";

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {

                long task_id = cursor.getLong(cursor.getColumnIndex("_id"));

                String title = cursor.getString(cursor
                        .getColumnIndex("title"));

                String description = cursor.getString(cursor
                        .getColumnIndex("description"));

                int status = cursor.getInt(cursor
                        .getColumnIndex("status"));

                String statusName = "";
                if (status == Utils.TASK_STATE_NOT_STARTED) {
                    statusName = getString(R.string.status_not_started);
                } else if (status == Utils.TASK_STATE_UNDER_PROGRESS) {
                    statusName = getString(R.string.status_under_progress);
                } else if (status == Utils.TASK_STATE_COMPLETED) {
                    statusName = getString(R.string.status_completed);
                }

                String project = projectMap
                        .get(cursor.getLong(cursor
                                .getColumnIndex("project_id")));
                if (project == null)
                    project = "";

                String label_name = labelMap.get(cursor.getLong(cursor
                        .getColumnIndex("label_id")));
                if (label_name == null)
                    label_name = "";

                String priority = priorityMap.get(cursor.getLong(cursor
                        .getColumnIndex("priority_id")));
                if (priority == null)
                    priority = "";

                String contact = contactMap.get(cursor.getLong(cursor
                        .getColumnIndex("contact_id")));
                if (contact == null)
                    contact = "";

                String date = "";
                long time = cursor.getLong(cursor
                        .getColumnIndex("task_date"));

                if (time > 0) {

                    DateSerializer ds = new DateSerializer(time);
                    int year = ds.getYear();
                    int month = ds.getMonth() + 1;
                    int day = ds.getDay();
                    date = month + " - " + day + " - " + year;

                }

                String location = cursor.getString(cursor
                        .getColumnIndex("location_name"));

                if (location == null || location.trim().length() == 0) {
                    location = "";
                }

                String latitude = cursor.getString(cursor
                        .getColumnIndex("loc_lat"));

                String longitude = cursor.getString(cursor
                        .getColumnIndex("loc_long"));

                String starred = "";
                int is_starred = cursor.getInt(cursor
                        .getColumnIndex("is_starred"));
                if (is_starred == Utils.TASK_STARRED_YES) {
                    starred = getString(R.string.yes);
                } else {
                    starred = getString(R.string.no);
                }

                String amount = "";
                double amt = cursor.getDouble(cursor
                        .getColumnIndex("amount"));
                String qty = cursor.getString(cursor
                        .getColumnIndex("quantity"));

                if (amt > -1 || qty.length() > 0) {
                    if (amt > -1) {
                        amount = getString(R.string.amount) + ": " + amt;
                    }

                    if (qty.length() > 0) {

                        if (amount.length() > 0) {
                            amount += ", ";
                        }

                        amount += getString(R.string.quantity) + ": "
                                + qty;
                    }
                }

                String comments = "";

                String where_condition = " ( is_deleted IS NULL  OR is_deleted != "
                        + Utils.IS_DELETED + " ) AND task_id = "
                        + task_id;

                Cursor commentCursor = getBaseContext().getContentResolver()
                        .query(CommentOM.CONTENT_URI, COMMENT_PROJECTION,
                                where_condition, null,
                                "comment_date DESC");

                for (int j = 0; j < commentCursor.getCount(); j++) {

                    commentCursor.moveToPosition(j);
                    String comment = commentCursor.getString(commentCursor
                            .getColumnIndex("comment"));
                    if (comment != null
                            && comment.trim().length() != 0) {

                        // Each comment is preceded by "<br/> ", so in the rendered table every
                        // comment starts on its own line, the first one included.
                        comments += "<br/> " + comment.replace("\n", " ");

                    }

                }

                try {
                    commentCursor.close();
                } catch (Exception e) {

                }

                // Rows are striped by index: i starts at 0, so the first task row is white and the
                // next one grey.
                if (i % 2 == 0) {
                    html += "<tr bgcolor='#ffffff'>";
                } else {
                    html += "<tr bgcolor='#f6f6f6'>";
                }

                // In this format the location cell shows the name, a line break, then
                // "latitude,longitude".
                html += "<td style='border:1px solid #30475b;'>" + title
                        + "</td><td style='border:1px solid #30475b;'>"
                        + description + "</td><td style='border:1px solid #30475b;'>" + statusName + "</td><td style='border:1px solid #30475b;'>" + label_name
                        + "</td><td style='border:1px solid #30475b;'>" + project + "</td><td style='border:1px solid #30475b;'>" + priority
                        + "</td><td style='border:1px solid #30475b;'>" + date + "</td><td style='border:1px solid #30475b;'>" + location + "<br/>"
                        + latitude + "," + longitude + "</td><td style='border:1px solid #30475b;'>" + contact + "</td><td style='border:1px solid #30475b;'>" + starred
                        + "</td><td style='border:1px solid #30475b;'>"
                        + amount + "</td><td style='border:1px solid #30475b;'>" + comments + "</td>";

                html += "</tr>";

                cursor.moveToNext();

            }

            // The table and the page are closed only in the non-empty branch; an empty selection
            // shows a toast and no file.
            html += "</table>";

            html += "</center></body></html>";

            // The save follows the same split as in the CSV export, with the text/html MIME type
            // passed to the picker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                fileContent = html;
                SaveToFile_API30(fileName + ".html", "text/html");
            } else {
                Utils.SaveToFile(getBaseContext(), resources,
                        fileName + ".html", html);
            }


        } else {
            Toast.makeText(getBaseContext(), R.string.empty_file_content,
                    Toast.LENGTH_SHORT).show();
        }

    }

    void exportExcel(Cursor cursor) {


        HashMap<Long, String> contactMap = new HashMap<Long, String>();
        HashMap<Long, String> labelMap = new HashMap<Long, String>();
        HashMap<Long, String> priorityMap = new HashMap<Long, String>();
        HashMap<Long, String> projectMap = new HashMap<Long, String>();

        Cursor contactCursor = null;

        String CONTACT_WHERE_CONDITION = "( is_deleted IS NULL  OR is_deleted != "
                + Utils.IS_DELETED + " ) ";
        contactCursor = getContentResolver().query(ContactOM.CONTENT_URI,
                CONTACT_PROJECTION, CONTACT_WHERE_CONDITION, null,
                "fname ASC ");

        contactCursor.moveToFirst();

        // Map contact ids to name and contact details
        for (int ji = 0; ji < contactCursor.getCount(); ji++) {
            long id = contactCursor
                    .getLong(contactCursor.getColumnIndex("_id"));

            String value = contactCursor
                    .getString(contactCursor
                            .getColumnIndex("fname")).replace("\n", " ")
                    + "\n"
                    + contactCursor.getString(contactCursor
                    .getColumnIndex("contact"));

            contactMap.put(id, value);
            contactCursor.moveToNext();
        }

        if (contactCursor != null) {
            contactCursor.close();
        }

        String labels_condition = "( is_deleted IS NULL  OR is_deleted != "
                + Utils.IS_DELETED + " ) ";
        Cursor labelCursor = getContentResolver().query(
                LabelOM.CONTENT_URI, LabelsList.PROJECTION,
                labels_condition, null, "name ASC");

        labelCursor.moveToFirst();

        for (int i = 0; i < labelCursor.getCount(); i++) {
            long id = labelCursor.getLong(labelCursor
                    .getColumnIndex("_id"));
            String name = labelCursor.getString(labelCursor
                    .getColumnIndex("name"));

            labelMap.put(id, name);
            labelCursor.moveToNext();
        }

        if (labelCursor != null) {
            labelCursor.close();
        }

        // Load Projects
        String project_where_condition = "( is_deleted IS NULL  OR is_deleted != "
                + Utils.IS_DELETED + " ) ";
        Cursor projectCursor = getContentResolver().query(
                ProjectOM.CONTENT_URI, ProjectsList.PROJECTION,
                project_where_condition, null, "name ASC");

        projectCursor.moveToFirst();

        for (int ji = 0; ji < projectCursor.getCount(); ji++) {
            long id = projectCursor.getLong(projectCursor
                    .getColumnIndex("_id"));
            String name = projectCursor.getString(projectCursor
                    .getColumnIndex("name"));

            projectMap.put(id, name);
            projectCursor.moveToNext();
        }

        if (projectCursor != null) {
            projectCursor.close();
        }

        String priority_where_condition = "( is_deleted IS NULL  OR is_deleted != "
                + Utils.IS_DELETED + " ) ";
        Cursor priorityCursor = getContentResolver().query(
                PriorityOM.CONTENT_URI, PriorityList.PROJECTION,
                priority_where_condition, null, "name ASC");

        priorityCursor.moveToFirst();

        for (int ji = 0; ji < priorityCursor.getCount(); ji++) {

            long id = priorityCursor.getLong(priorityCursor
                    .getColumnIndex("_id"));
            String priority = priorityCursor.getString(priorityCursor
                    .getColumnIndex("name"));

            priorityMap.put(id, priority);
            priorityCursor.moveToNext();
        }

        if (priorityCursor != null) {
            priorityCursor.close();
        }


        // A new workbook is created for each export so that the rows of an earlier run do not
        // carry over.
        wb = new HSSFWorkbook();
        // The header style combines a solid fill with a bold font, and every header cell below is
        // given this style.
        CellStyle headerStyle = wb.createCellStyle();
        headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        headerStyle.setFillForegroundColor((short) 55);
        org.apache.poi.ss.usermodel.Font headerFont = wb.createFont();
        headerFont.setBoldweight(org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD);
        headerStyle.setFont(headerFont);

        CellStyle greenStyle = wb.createCellStyle();
        org.apache.poi.ss.usermodel.Font greenFont = wb.createFont();
        greenFont.setColor((short) 17);
        greenStyle.setFont(greenFont);


        CellStyle redStyle = wb.createCellStyle();
        org.apache.poi.ss.usermodel.Font redFont = wb.createFont();
        redFont.setColor(org.apache.poi.ss.usermodel.Font.COLOR_RED);
        redStyle.setFont(redFont);

        // The single sheet is named after the app; data rows start at index 1 because row 0 holds
        // the header.
        Sheet sheet1 = wb.createSheet(getString(R.string.app_name));

        org.apache.poi.ss.usermodel.Row row = sheet1.createRow(0);
        Cell cell = row.createCell(0);
        cell.setCellValue(resources.getString(R.string.title));
        cell.setCellStyle(headerStyle);
        Cell cell2 = row.createCell(1);
        cell2.setCellValue(resources.getString(R.string.description));
        cell2.setCellStyle(headerStyle);
        Cell cell3 = row.createCell(2);
        cell3.setCellValue(resources.getString(R.string.status));
        cell3.setCellStyle(headerStyle);
        Cell cell4 = row.createCell(3);
        cell4.setCellValue(resources.getString(R.string.label));
        cell4.setCellStyle(headerStyle);
        Cell cell5 = row.createCell(4);
        cell5.setCellValue(resources.getString(R.string.project));
        cell5.setCellStyle(headerStyle);
        Cell cell6 = row.createCell(5);
        cell6.setCellValue(resources.getString(R.string.priority));
        cell6.setCellStyle(headerStyle);
        Cell cell7 = row.createCell(6);
        cell7.setCellValue(resources.getString(R.string.date));
        cell7.setCellStyle(headerStyle);
        Cell cell8 = row.createCell(7);
        cell8.setCellValue(resources.getString(R.string.location));
        cell8.setCellStyle(headerStyle);
        Cell cell9 = row.createCell(8);
        cell9.setCellValue(resources.getString(R.string.contact));
        cell9.setCellStyle(headerStyle);
        Cell cell10 = row.createCell(9);
        cell10.setCellValue(resources.getString(R.string.starred));
        cell10.setCellStyle(headerStyle);
        Cell cell11 = row.createCell(10);
        cell11.setCellValue(resources.getString(R.string.price));
        cell11.setCellStyle(headerStyle);
        Cell cell12 = row.createCell(11);
        cell12.setCellValue(resources.getString(R.string.comment));
        cell12.setCellStyle(headerStyle);

        // POI measures column width in 1/256 of a character, so 30 * 250 = 7500 units is about 29
        // characters for each of the twelve columns.
        sheet1.setColumnWidth(0, (30 * 250));
        sheet1.setColumnWidth(1, (30 * 250));
        sheet1.setColumnWidth(2, (30 * 250));
        sheet1.setColumnWidth(3, (30 * 250));
        sheet1.setColumnWidth(4, (30 * 250));
        sheet1.setColumnWidth(5, (30 * 250));
        sheet1.setColumnWidth(6, (30 * 250));
        sheet1.setColumnWidth(7, (30 * 250));
        sheet1.setColumnWidth(8, (30 * 250));
        sheet1.setColumnWidth(9, (30 * 250));
        sheet1.setColumnWidth(10, (30 * 250));
        sheet1.setColumnWidth(11, (30 * 250));

        // As in the other formats, an empty task cursor produces a toast and no file.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {

                long task_id = cursor.getLong(cursor.getColumnIndex("_id"));

                String title = cursor.getString(cursor
                        .getColumnIndex("title"));

                String description = cursor.getString(cursor
                        .getColumnIndex("description"));

                int status = cursor.getInt(cursor
                        .getColumnIndex("status"));

                String statusName = "";
                if (status == Utils.TASK_STATE_NOT_STARTED) {
                    statusName = getString(R.string.status_not_started);
                } else if (status == Utils.TASK_STATE_UNDER_PROGRESS) {
                    statusName = getString(R.string.status_under_progress);

                } else if (status == Utils.TASK_STATE_COMPLETED) {
                    statusName = getString(R.string.status_completed);
                }

                String project = projectMap
                        .get(cursor.getLong(cursor
                                .getColumnIndex("project_id")));
                if (project == null)
                    project = "";

                String label_name = labelMap.get(cursor.getLong(cursor
                        .getColumnIndex("label_id")));
                if (label_name == null)
                    label_name = "";

                String priority = priorityMap.get(cursor.getLong(cursor
                        .getColumnIndex("priority_id")));
                if (priority == null)
                    priority = "";

                String contact = contactMap.get(cursor.getLong(cursor
                        .getColumnIndex("contact_id")));
                if (contact == null)
                    contact = "";

                String date = "";
                long time = cursor.getLong(cursor
                        .getColumnIndex("task_date"));

                if (time > 0) {

                    DateSerializer ds = new DateSerializer(time);
                    int year = ds.getYear();
                    int month = ds.getMonth() + 1;
                    int day = ds.getDay();
                    date = month + " - " + day + " - " + year;

                }

                String location = cursor.getString(cursor
                        .getColumnIndex("location_name"));

                if (location == null || location.trim().length() == 0) {
                    location = "";
                }

                String latitude = cursor.getString(cursor
                        .getColumnIndex("loc_lat"));

                String longitude = cursor.getString(cursor
                        .getColumnIndex("loc_long"));

                String starred = "";
                int is_starred = cursor.getInt(cursor
                        .getColumnIndex("is_starred"));
                if (is_starred == Utils.TASK_STARRED_YES) {
                    starred = getString(R.string.yes);
                } else {
                    starred = getString(R.string.no);
                }

                String amount = "";
                double amt = cursor.getDouble(cursor
                        .getColumnIndex("amount"));
                String qty = cursor.getString(cursor
                        .getColumnIndex("quantity"));

                // Unlike the CSV and HTML exports, an amount of -1 or less with a non-blank
                // quantity still writes the amount label. Amount -1 with quantity "2" gives
                // "Amount: ", a newline, then " Quantity: 2".
                if (amt > -1 || qty.length() > 0) {
                    if (amt > -1) {
                        amount = getString(R.string.amount) + ": " + amt;
                    } else {
                        amount = getString(R.string.amount) + ": ";
                    }

                    if (qty.length() > 0) {

                        if (amount.length() > 0) {
                            // Inside a cell, the parts are separated by a newline instead of the
                            // ", " the CSV uses.
                            amount += "\n ";
                        }

                        amount += getString(R.string.quantity) + ": "
                                + qty;
                    }
                }

                String comments = "";

                String where_condition = " ( is_deleted IS NULL  OR is_deleted != "
                        + Utils.IS_DELETED + " ) AND task_id = "
                        + task_id;

                Cursor commentCursor = getBaseContext().getContentResolver()
                        .query(CommentOM.CONTENT_URI, COMMENT_PROJECTION,
                                where_condition, null,
                                "comment_date DESC");

                for (int j = 0; j < commentCursor.getCount(); j++) {

                    commentCursor.moveToPosition(j);
                    String comment = commentCursor.getString(commentCursor
                            .getColumnIndex("comment"));
                    if (comment != null
                            && comment.trim().length() != 0) {

                        // Each comment is preceded by "\n ", so the comment cell begins with a
                        // line break, mirroring the "<br/>" prefix in the HTML export.
                        comments += "\n " + comment.replace("\n", " ");
                    }

                }

                try {
                    commentCursor.close();
                } catch (Exception e) {

                }

                // Task i goes to sheet row i + 1, just below the header in row 0.
                org.apache.poi.ss.usermodel.Row row1 = sheet1.createRow(i + 1);
                Cell c1 = row1.createCell(0);
                c1.setCellValue(title);
                Cell c2 = row1.createCell(1);
                c2.setCellValue(description);
                Cell c3 = row1.createCell(2);
                c3.setCellValue(statusName);
                Cell c4 = row1.createCell(3);
                c4.setCellValue(label_name);
                Cell c5 = row1.createCell(4);
                c5.setCellValue(project);
                Cell c6 = row1.createCell(5);
                c6.setCellValue(priority);
                Cell c7 = row1.createCell(6);
                c7.setCellValue(date);
                Cell c8 = row1.createCell(7);
                // The location cell holds the name, a newline, then "latitude,longitude".
                c8.setCellValue(location + "\n" + latitude + "," + longitude);
                Cell c9 = row1.createCell(8);
                c9.setCellValue(contact);
                Cell c10 = row1.createCell(9);
                c10.setCellValue(starred);
                Cell c11 = row1.createCell(10);
                c11.setCellValue(amount);
                Cell c12 = row1.createCell(11);
                c12.setCellValue(comments);

                cursor.moveToNext();

            }

            // Spaces and the characters \ / : * ? " ' < > | become underscores. Example: "Work:
            // Q1/Q2" turns into "Work__Q1_Q2.xls". The CSV and HTML exports pass fileName plus the
            // extension without this step.
            String workbook_name = (fileName + ".xls").trim()
                    .replace(" ", "_").replace("\\", "_").replace("/", "_")
                    .replace(":", "_").replace("*", "_").replace("?", "_")
                    .replace("\"", "_").replace("'", "_").replace("<", "_")
                    .replace(">", "_").replace("|", "_");

            // From Android R on, the picker is launched, and the workbook already held in wb is
            // written when the result comes back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                SaveTo_WBFile_API30(workbook_name);
            } else {
                // The direct write is attempted only when external storage reports MEDIA_MOUNTED;
                // otherwise a toast says so.
                Boolean isSDPresent = Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED);
                FileOutputStream fileOut = null;

                if (isSDPresent) {
                    try {
                        Toast.makeText(context, R.string.saving,
                                Toast.LENGTH_SHORT).show();
                        String path = Environment.getExternalStorageDirectory()
                                .getPath()
                                + File.separator
                                + "ToDo"
                                + File.separator;

                        File exportDirectory = new File(path);
                        if (!exportDirectory.exists()) {
                            exportDirectory.mkdir();
                        }

                        // FileOutputStream truncates an existing file, so exporting under the same
                        // name replaces the earlier workbook.
                        File myFile = new File(path + workbook_name);
                        if (!myFile.exists()) {
                            myFile.createNewFile();
                        }

                        fileOut = new FileOutputStream(myFile);
                        wb.write(fileOut);

                        fileOut.close();
                        // The success toast shows the absolute path of the file, because on this
                        // path the app picked the location itself.
                        Toast.makeText(context,
                                resources.getString(R.string.saved_at)
                                        + myFile.getAbsolutePath(), Toast.LENGTH_SHORT)
                                .show();

                    } catch (Exception e) {
                        // Any failure while creating or writing the file is reported to the user
                        // through a toast showing the exception message.
                        Toast.makeText(context, e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                        System.err.println(e.getStackTrace());
                    }
                } else {
                    Toast.makeText(context, "No SD card found.",
                            Toast.LENGTH_SHORT).show();
                }
            }


        } else {
            Toast.makeText(getBaseContext(), R.string.empty_file_content,
                    Toast.LENGTH_SHORT).show();
        }

    }

    void exportPDF(Cursor cursor) {
    }

    /**
     * The home item closes the activity, the same as the toolbar's navigation click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a banner ad unless the user has upgraded. The whole block is wrapped in a try that
     * swallows exceptions, so ad problems cannot affect exporting.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {

            RelativeLayout relative_layout = (RelativeLayout) findViewById(R.id.ad_layout);

            if (Preferences.getIsUpgraded(context)) {
                relative_layout.setVisibility(View.GONE);
            } else {

                // The ad view is inflated and requested once per activity instance; later resumes
                // skip this block.
                if (!isAdLoaded) {


                    MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });


                    relative_layout.setVisibility(View.VISIBLE);

                    LayoutInflater layoutInflater = (LayoutInflater) context
                            .getApplicationContext().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);

                    View adView = layoutInflater
                            .inflate(R.layout.ad_layout, null);

                    relative_layout.addView(adView);

                    final AdView mAdView = (AdView) adView.findViewById(R.id.adView);
                    // The AdView stays hidden until onAdLoaded, so the container never shows an
                    // empty ad slot.
                    mAdView.setVisibility(View.GONE);

                    mAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mAdView.setVisibility(View.VISIBLE);

                        }

                        // The first failure sends one new request; because the flag is set right
                        // after, a second failure does not retry. The view is hidden either way,
                        // and a successful retry makes it visible again through onAdLoaded.
                        public void onAdFailedToLoad(int errorCode) {

                            // Retry once before hiding the ad
                            if (!isAdLoadFailedOnce) {
                                AdRequest adRequest = new AdRequest.Builder().build();
                                mAdView.loadAd(adRequest);
                            }

                            isAdLoadFailedOnce = true;
                            mAdView.setVisibility(View.GONE);

                        }
                    });

                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);

                    // The flag is set once the request is sent, not once the ad loads, so a slow
                    // or failed load still prevents duplicate views.
                    isAdLoaded = true;


                }
            }
        } catch (Exception e) {
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The resultCode test comes first, so data is only dereferenced when the picker returned
        // RESULT_OK. A cancelled picker leaves nothing written and the activity stays open.
        if (requestCode == REQUEST_PERMISSION_SETTING_ANDROID_R_WRITE) {
            if (resultCode == RESULT_OK && data.getData() != null)
                writeFileContent(data.getData());
        } else if (requestCode == REQUEST_PERMISSION_SETTING_ANDROID_WB_R_WRITE) {
            if (resultCode == RESULT_OK && data.getData() != null)
                writeWorkbook(data.getData());
        } else {

            // Back from the app settings screen, the permission is checked again. If it is now
            // granted, the export resumes with the format chosen before settings opened.
            if (requestCode == REQUEST_PERMISSION_SETTING) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //Got Permission
                    proceedAfterPermission();
                }
            }
        }
    }

    /**
     * Entry point after a format button. From R on, no storage permission is needed because the
     * output goes through the document picker. Below R, WRITE_EXTERNAL_STORAGE must be granted
     * before proceedAfterPermission runs.
     */
    private void CheckPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            proceedAfterPermission();
        } else {
            if (isPermissionGranted()) {
                proceedAfterPermission();
            } else {
                requestPermission();
            }
        }

    }

    private boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(Export.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {

        CheckPermissionsForOldVersions();
    }

    /**
     * Below Android M the permission is granted at install, so the export proceeds at once.
     * Otherwise there are three cases. If the system suggests showing a rationale, the dialog
     * offers to ask again. If the stored flag shows the app has asked before, but no rationale is
     * suggested, the request counts as permanently denied and the dialog leads to settings.
     * Otherwise the system dialog is shown.
     */
    void CheckPermissionsForOldVersions() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat
                            .shouldShowRequestPermissionRationale(Export.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionsDialog(true);
                    } else if (Preferences
                            .getWritePermission(context)) {
                        showPermissionsDialog(false);
                    } else {
                        ActivityCompat
                                .requestPermissions(
                                        Export.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                    }

                    // The flag is recorded after any of those branches, so the next denial without
                    // a rationale leads to the settings screen rather than a system prompt that
                    // will not appear.
                    Preferences.saveWritePermission(context, true);

                } else {
                    proceedAfterPermission();
                }
            } else {
                proceedAfterPermission();
            }
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With firstTime true, "grant" asks for the permission again inside the app. With false, it
     * opens the app's details in system settings under REQUEST_PERMISSION_SETTING, and
     * onActivityResult checks the result.
     */
    void showPermissionsDialog(final boolean firstTime) {
        final Dialog dialog = new Dialog(context, R.style.Default_Popup);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);

        // This local shadows the resources field; context is this activity, so both refer to the
        // same activity's resources.
        Resources resources = context.getResources();
        TextView title = dialog.findViewById(R.id.title);
        TextView content = dialog.findViewById(R.id.tvmessagedialogtext);
        Button btnYes = dialog.findViewById(R.id.bmessageDialogYes);
        Button btnNo = dialog.findViewById(R.id.bmessageDialogNo);

        title.setText(R.string.perms_title);
        content.setText(resources.getString(R.string.perms_content));
        btnYes.setText(resources.getString(R.string.grant));
        btnNo.setText(resources.getString(R.string.cancel));

        btnYes.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light);
        btnYes.setTextColor(Color.WHITE);
        btnNo.setTextColor(resources.getColor(R.color.text_color));

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (firstTime) {

                    ActivityCompat
                            .requestPermissions(
                                    Export.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    EXTERNAL_STORAGE_PERMISSION_CONSTANT);

                } else {
                    // Permission was denied permanently, send the user to the app settings
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The "package" URI points the settings screen at this app's own details page.
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING);

                    Toast.makeText(getBaseContext(), "Go to Permissions to Grant Storage",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Cancelling only closes the dialog; selectedFormat remains set, but nothing is exported
        // until the user taps a format again.
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Runs the export for selectedFormat. In filtered mode the managed cursor from onCreate is
     * reused and not closed. Below R the activity then finishes, because the write has already
     * finished; from R on, finishing waits for the write after the picker returns.
     */
    private void proceedAfterPermission() {

        switch (selectedFormat) {
            case 0:
                if (hasWhereCondition) {
                    exportCSV(cursor);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) finish();
                } else {
                    // In unfiltered mode the checkboxes are read now, at export time, so changing
                    // them between exports changes what is exported.
                    cursor = getContentResolver().query(TaskOM.CONTENT_URI, TASK_PROJECTION, getWhereCondition(), null,
                            "task_date ASC , title ASC ");
                    exportCSV(cursor);

                    // Closing here is harmless from R on, because the export method has already
                    // copied all rows into fileContent or wb before the picker opens.
                    try {
                        cursor.close();
                    } catch (Exception e) {

                    }
                }


                break;
            case 1:
                if (hasWhereCondition) {
                    exportHTML(cursor);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) finish();
                } else {
                    // Same query and cleanup as the CSV case, with the HTML renderer.
                    cursor = getContentResolver().query(TaskOM.CONTENT_URI, TASK_PROJECTION, getWhereCondition(), null,
                            "task_date ASC , title ASC ");
                    exportHTML(cursor);

                    try {
                        cursor.close();
                    } catch (Exception e) {

                    }
                }


                break;
            case 2:
                if (hasWhereCondition) {
                    exportExcel(cursor);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) finish();
                } else {
                    // Same query and cleanup again, for the workbook export.
                    cursor = getContentResolver().query(TaskOM.CONTENT_URI, TASK_PROJECTION, getWhereCondition(), null,
                            "task_date ASC , title ASC ");
                    exportExcel(cursor);

                    try {
                        cursor.close();
                    } catch (Exception e) {

                    }
                }


                break;
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A granted result continues the export. An empty grantResults array, which Android
        // returns when the request was interrupted, is treated as a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_CONSTANT) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermission();
            } else {
                // A denial for which the system still suggests a rationale reopens the in-app
                // dialog; a denial without one only shows a toast.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        Export.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionsDialog(true);
                } else {
                    Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Opens the system picker so the user can choose where to create the CSV or HTML document. The
     * suggested name can be changed there. EXTRA_INITIAL_URI is set only from API 26, which
     * introduced that extra. The result comes back under
     * REQUEST_PERMISSION_SETTING_ANDROID_R_WRITE.
     */
    private void SaveToFile_API30(String fileName, String mimeType) {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
        }
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING_ANDROID_R_WRITE);
    }


    /**
     * Same picker flow for the workbook, using the Excel MIME type and the workbook request code
     * so that onActivityResult sends the result to writeWorkbook.
     */
    private void SaveTo_WBFile_API30(String fileName) {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.ms-excel");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
        }
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING_ANDROID_WB_R_WRITE);
    }

    /**
     * Writes fileContent to the document the user picked, opened in "w" mode. getBytes() encodes
     * with the platform default charset. The toast shows only the saved_at text, because a
     * document Uri has no file path to add.
     */
    private void writeFileContent(Uri uri) {
        try {
            ParcelFileDescriptor pfd = getContentResolver().
                    openFileDescriptor(uri, "w");

            if (pfd != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                fileOutputStream.write(fileContent.getBytes());
                fileOutputStream.close();
                pfd.close();
                Toast.makeText(context, resources.getString(R.string.saved_at),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // In filtered mode the activity finishes after the attempt, whether or not the write
        // succeeded. In unfiltered mode it stays open so the user can export again.
        if (hasWhereCondition) finish();
    }

    /**
     * Same write sequence as writeFileContent, except that POI serializes the workbook held in wb
     * straight into the stream.
     */
    private void writeWorkbook(Uri uri) {
        try {
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");

            if (pfd != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                wb.write(fileOutputStream);
                fileOutputStream.close();
                pfd.close();
                Toast.makeText(context, resources.getString(R.string.saved_at),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Finishes in filtered mode for the same reason as writeFileContent.
        if (hasWhereCondition) finish();
    }
}
